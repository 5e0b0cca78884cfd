/*
 * Passes rewarded-ad calls from Lua to the activity and reports ad events back to registered Lua
 * functions as JSON strings. init must run before any other call, since every method uses the
 * stored activity. Each event method posts its work to the GL thread, where the matching handler
 * id is checked and the serialized object is passed to it. A failure to post is caught and
 * printed, so the event is dropped.
 */
package com.game.helper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MaxAdHelper {
	public static AppActivity _activity = null;

	public static void init(AppActivity activity) {
		_activity = activity;
	}

	public static void showMaxAd() {
		_activity.showRewardedAd();
	}
	public static boolean isMaxRewardedAdReady() {
		return _activity.isMaxRewardedAdReady();
	}

	/**
	 * A handler id of zero or below means none is registered, and the matching callback then skips
	 * the Lua call. Setting a new id replaces the old one.
	 */
	public static int _luaMaxAdRevenuePaidHandler = 0;
	public static void setMaxAdRevenuePaidHandler(int luaObj) {
		_luaMaxAdRevenuePaidHandler = luaObj;
	}

	public static int _luaMaxAdRewardedHandler = 0;
	public static void setMaxAdRewardedHandler(int luaObj) {
		_luaMaxAdRewardedHandler = luaObj;
	}

	public static int _luaMaxAdDisplayFailedHandler = 0;
	public static void setMaxAdDisplayFailedHandler(int luaObj) {
		_luaMaxAdDisplayFailedHandler = luaObj;
	}

	//delegate
	public static void callLuaMaxAdDisplayFailedHandler(final int code, String message) {
		try {
			// The handler id is read when the runnable runs on the GL thread, not when it is
			// posted, so a handler set in between still receives the event.
			_activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (_luaMaxAdDisplayFailedHandler <= 0)
						return;
					JSONObject jsonObj = new JSONObject();
					try {
						// For example, code -1 and message "x" give {"code":-1,"message":"x"}. A
						// null message leaves its key out.
						jsonObj.put("code", code);
						jsonObj.put("message", message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String arg = jsonObj.toString();
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaMaxAdDisplayFailedHandler, arg);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void callLuaMaxAdRewardedHandler(final double revenue) {
		try {
			_activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (_luaMaxAdRewardedHandler <= 0)
						return;
					JSONObject jsonObj = new JSONObject();
					try {
						// JSONObject rejects NaN or infinite doubles with a JSONException. It is
						// caught here, so the handler then receives "{}".
						jsonObj.put("revenue", revenue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String arg = jsonObj.toString();
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaMaxAdRewardedHandler, arg);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void callLuaMaxAdRevenuePaidHandler(final double revenue) {
		try {
			_activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (_luaMaxAdRevenuePaidHandler <= 0)
						return;
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("revenue", revenue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String arg = jsonObj.toString();
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaMaxAdRevenuePaidHandler, arg);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
