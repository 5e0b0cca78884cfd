/*
 * Bridges Facebook login, sharing and app event logging between the Java Facebook helper and Lua
 * scripts. init must run first: it registers callbacks with FacebookHelper, activates app events
 * and creates the shared logger used by logEvent and trackCustomEventJson. The login and token
 * callbacks fill the static token and id fields. luaOnLogin then posts a JSON result to the Lua
 * handler on the GL thread. Lua registers handlers by function id, and an id of zero or less means
 * none is registered.
 */
package com.game.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.game.framework.facebook.FacebookHelper;
import com.game.framework.facebook.FacebookHelperCustomHandler;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLuaHelper {
    public static Cocos2dxActivity _actiActivity = null;
    /**
     * Lua function id that receives login results; 0 means no handler is registered.
     */
    public static int _luaOnLoginHandler = 0;
    public static int _luaOnShareHandler = 0;
    /**
     * Filled by the setToken and setUser callbacks and read when building the login JSON; empty
     * strings until then.
     */
    public static String _accessToken = "";
    public static String _facebookId = "";

    public static void init(Cocos2dxActivity activity) {
        _actiActivity = activity;

        FacebookHelperCustomHandler facebookHelperCustomHandler = new FacebookHelperCustomHandler() {
            @Override
            public void setUser(String fb_id, String email, String name) {
                // Only the Facebook id is kept; email and name are dropped.
                _facebookId = fb_id;
            }
            @Override
            public void setFriends(String[] listbaseUserName, String[] listFbName, String[] listProfile) {
            }

            @Override
            public void onGameRequestPost(int total) {

            }

            @Override
            public void onGameRequestFetched(String jmessage) {
            }

            @Override
            public void onRequestDeleted(String message, boolean result) {
            }

            @Override
            public void setToken(String token) {
                setAcccessToken(token);
            }

            @Override
            public void onLogin(boolean isSuccess) {
                luaOnLogin(isSuccess);
            }

            @Override
            public void onLogout(boolean isSuccess) {
                // Do Nothing
            }

            @Override
            public void onShare(int status) {
                // only a failed share is reported to Lua
                if (status != 1) {
                    return;
                }
                try {
                    // The Lua call is posted to the Cocos2d-x GL thread, where the Lua bridge
                    // runs, rather than made on the Facebook callback thread.
                    _actiActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // The handler id is checked inside the runnable, so a handler
                            // registered before the runnable runs is still honoured.
                            if (_luaOnShareHandler <= 0) {
                                return;
                            }

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("result", "failed");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaOnShareHandler, jsonObject.toString());
                        }
                    });
                } catch (Exception ex) {
                }
            }
        };
        FacebookHelper.getInstance().setFacebookHelperCustomHandler(facebookHelperCustomHandler);
        // Activates app event logging for the Application before creating the activity-bound
        // logger used by the logging methods.
        AppEventsLogger.activateApp(_actiActivity.getApplication());
        _logger = AppEventsLogger.newLogger(_actiActivity);
        AppLinkData.fetchDeferredAppLinkData(activity,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                });

        doFbDeepLink(_actiActivity, _actiActivity.getIntent());
    }

    public static void doFbDeepLink(Context mContext, Intent intent) {
        Log.e("doFbDeepLink", "query");
    }

    public static void setOnFacebookLoginHandler(int luaFunctionId) {
        _luaOnLoginHandler = luaFunctionId;
    }

    public static void setOnFacebookShareHandler(int luaFunctionId) {
        _luaOnShareHandler = luaFunctionId;
    }

    /**
     * Sends {isSuccess, accessToken, facebookId} as a JSON string. The token and id are read when
     * the runnable runs on the GL thread, not when luaOnLogin is called.
     */
    public static void luaOnLogin(final boolean isSuccess) {
        try {
            _actiActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if (_luaOnLoginHandler <= 0) {
                        return;
                    }

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("isSuccess", isSuccess);
                        jsonObject.put("accessToken", _accessToken);
                        jsonObject.put("facebookId", _facebookId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaOnLoginHandler, jsonObject.toString());
                }
            });
        } catch (Exception ex) {
        }
    }

    public static void setAcccessToken(String accessToken) {
        _accessToken = accessToken;
    }
    
	/**
	 * Dispatches by name: achieveLevel and spentCredits parse eventValue as JSON, while
	 * completeTutorial and custom_join_group log fixed events without parameters. Any other name
	 * is ignored. eventName must not be null, and _logger must already exist from init.
	 */
	public static void logEvent(String eventName, String eventValue) {
		if (eventName.equals("achieveLevel")) {
			logAchievedLevelEvent(eventValue);
		} else if (eventName.equals("spentCredits")) {
			logSpentCredits(eventValue);
		} else if (eventName.equals("completeTutorial")) {
			_logger.logEvent("fb_mobile_tutorial_completion");
		} else if (eventName.equals("custom_join_group")) {
        	_logger.logEvent("custom_join_group");
		}
	}

    /**
     * Uses the same JSON shape as the AppsFlyer and Firebase versions, turning eventValue entries
     * into string Bundle entries: {"eventName":"win","eventValue":{"stage":3}} logs win with
     * stage="3".
     */
    public static void trackCustomEventJson(String json) {
        try {
            Bundle bundle = new Bundle();
            JSONObject jsonOjbct = new JSONObject(json);
            String eventName = jsonOjbct.optString("eventName");
            JSONObject eventValueJson = jsonOjbct.getJSONObject("eventValue");

            // convert to bundle
            Iterator<String> keys = eventValueJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, eventValueJson.getString(key));
            }
            _logger.logEvent(eventName, bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Expects {"level":"7"}, which is logged as fb_level "7"; a missing level becomes an empty
	 * string.
	 */
	private static void logAchievedLevelEvent(String eventValue) {
		try {
			JSONObject jsonObject = new JSONObject(eventValue);
			String level = jsonObject.optString("level");
			Bundle params = new Bundle();
			params.putString("fb_level", level);
			_logger.logEvent("fb_mobile_level_achieved", params);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	private static void logSpentCredits(String eventValue) {
		try {
			JSONObject jsonObject = new JSONObject(eventValue);
			String contentId = jsonObject.optString("contentId");
			String contentType = jsonObject.optString("contentType");
			// price must be an integer string: "50" logs a value of 50. "4.5" or a missing price
			// throws a NumberFormatException, which the JSONException catch does not cover.
			int price = Integer.valueOf(jsonObject.optString("price"));

			Bundle params = new Bundle();
			params.putString("fb_content_id", contentId);
			params.putString("fb_content_type", contentType);

			// contentId and contentType go in the parameters; price is passed as the event's value
			// to sum.
			_logger.logEvent("fb_mobile_spent_credits", price, params);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Created in init; null before that.
     */
    public static AppEventsLogger _logger = null;
}
