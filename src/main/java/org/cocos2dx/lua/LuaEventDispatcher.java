/*
 * Passes messages from Java to a Lua callback. sendMsg wraps a type and a content string in JSON.
 * Once feedLuaHandler has registered the Lua function handle, each message is queued to that
 * handle on the GL thread. Messages sent before registration are cached and replayed in order when
 * the handle arrives. All state is static, and init, called on any instance, stores the activity
 * that sendToLua relies on.
 */
package org.cocos2dx.lua;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaEventDispatcher {

    private static LuaEventDispatcher _instance;
    private static Cocos2dxActivity _actiActivity;
    /**
     * A value of 0 or below means no Lua handler has been registered yet.
     */
    private static int _luaListener = 0;
    /**
     * Holds pending JSON strings in send order until a handler is registered.
     */
    private static List<String> _cache = new ArrayList<>();

    public void init(Cocos2dxActivity actiActivity) {
        _actiActivity = actiActivity;
	}
	
	public static LuaEventDispatcher getInstance() {
        if(_instance == null)
            _instance = new LuaEventDispatcher();
        return _instance;
	}
	
	/**
	 * Stores the handle and flushes the cache through sendToLua, so init must have run first. A
	 * later call replaces the handle, and messages sent after that go to the new one.
	 */
	public static void feedLuaHandler(int luaListener) {
        _luaListener = luaListener;

        if(!_cache.isEmpty()){
            for(int i = 0; i < _cache.size(); ++i){
                sendToLua(_cache.get(i));
            }
            _cache.clear();
        }
    }

    private static void sendToLua(final String jsonString) {
        try{
            // Lua functions must be called on the GL thread, so the call is posted there rather
            // than made directly.
            _actiActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaListener, jsonString);
                }
            });
        }
        catch (Exception e) {}
	}
	
	/**
	 * Returns true when the message is dispatched and false when it is cached. For example,
	 * sendMsg("pay","ok") produces {"msgType":"pay","msgContent":"ok"}.
	 */
	public static boolean sendMsg(String msgType, String msgContent) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgType", msgType);
            jsonObject.put("msgContent", msgContent);        	
        } catch (JSONException e) {
			e.printStackTrace();
		}

        if(_luaListener <= 0)
        {
            Log.e("LuaEventDispatcher:", "luaHandler not setup");
            _cache.add(jsonObject.toString());
            return false;
        }

        sendToLua(jsonObject.toString());
        return true;
	}
}
