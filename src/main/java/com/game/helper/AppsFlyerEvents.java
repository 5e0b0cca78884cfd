/*
 * Forwards game analytics events to the AppsFlyer SDK, each as a fixed AppsFlyer event name plus a
 * map of parameters. init must run first: it stores the dev key and Application, registers a
 * listener that only logs attribution results, and starts the SDK. Most event methods return early
 * with an error log while the init flag is false. logPurchase, both trackCustomEvent overloads and
 * setCustomerUserId skip that check and instead catch any Throwable. trackCustomEventJson takes an
 * event name and its parameters packed into one JSON string.
 */
package com.game.helper;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerEvents {
    private static String LOG_TAG = "AppsFlyerEvents";
    /**
     * Set true by init; the guarded event methods check it before touching the SDK.
     */
    private static boolean _isInit = false;
    private static String _af_dev_key;
	/**
	 * Application captured in init and passed to every logEvent call in this class; null until
	 * init runs.
	 */
	public static Application _application = null;

    public static void init(Activity activity, String devKey) {
		// The flag is raised before the SDK is initialised, so it stays true even if the init or
		// start calls below throw.
		_isInit = true;
        _af_dev_key = devKey;
		_application = activity.getApplication();
		// The conversion and attribution callbacks only write each received key and value, or the
		// error text, to the debug log.
		AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				for (String attrName : conversionData.keySet()) {
					Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
				}
			}

			@Override
			public void onConversionDataFail(String errorMessage) {
				Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				for (String attrName : attributionData.keySet()) {
					Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
				}
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage); 
			}
		};

		// Initialises the SDK with the key, listener and application context; start on the next
		// line runs only after that.
		AppsFlyerLib.getInstance().init(devKey, conversionDataListener, _application.getApplicationContext());
        AppsFlyerLib.getInstance().start(_application);
    }

	public static void achievementUnlock(String achievementId) {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
        Log.d(LOG_TAG, "AppsFlyer achievementUnlock " + achievementId);
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_achievement_id", achievementId);
        AppsFlyerLib.getInstance().logEvent(_application, "af_achievement_unlocked", eventValues);
	}

	public static void registrationComplete(String registrationMethod) {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
		Log.d(LOG_TAG, "AppsFlyer registrationComplete " + registrationMethod);
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_registration_method", registrationMethod);
		AppsFlyerLib.getInstance().logEvent(_application, "af_complete_registration", eventValues);
	}

	/**
	 * Reports a content view with the shared currency code from MobilerEventsUtil alongside the
	 * given price.
	 */
	public static void contentView(String contentId, String contentType, Double price) {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
		Log.d(LOG_TAG, "AppsFlyer contentView " + contentId + " " + contentType + " " + price);
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_content_id", contentId);
		eventValues.put("af_content_type", contentType);
		eventValues.put("af_currency", MobilerEventsUtil.CURRENCY_TYPE);
		eventValues.put("af_price", price);
		AppsFlyerLib.getInstance().logEvent(_application, "af_content_view", eventValues);
	}

	public static void levelAchieved(int level) {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
		Log.d(LOG_TAG, "AppsFlyer levelAchieved " + level);
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_level", level);
		AppsFlyerLib.getInstance().logEvent(_application, "af_level_achieved", eventValues);
	}

	/**
	 * Reuses the content keys for spend data: itemName goes under af_content_id, vipLevel under
	 * af_content_type and levelBeforeSpend under af_price.
	 */
	public static void spendCredits(String itemName, String vipLevel, double levelBeforeSpend) {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
		Log.d(LOG_TAG, "AppsFlyer spendCredits " + itemName + " " + vipLevel + " " + levelBeforeSpend);
		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_content_id", itemName);
		eventValues.put("af_content_type", vipLevel);
		eventValues.put("af_price", levelBeforeSpend);
		AppsFlyerLib.getInstance().logEvent(_application, "af_spent_credits", eventValues);
	}

	/**
	 * Sends the event with an empty parameter map.
	 */
	public static void tutorialComplete() {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
		Log.d(LOG_TAG, "AppsFlyer tutorialComplete");
		Map<String, Object> eventValues = new HashMap<>();
		AppsFlyerLib.getInstance().logEvent(_application, "af_tutorial_completion", eventValues);
	}

	/**
	 * The event name comes from MobilerEventsUtil rather than a literal here; the parameter map is
	 * empty.
	 */
	public static void trackFirstPurchase() {
		if (_isInit == false) {
			Log.e(LOG_TAG, "plz init first");
			return;
		}
		Log.d(LOG_TAG, "AppsFlyer trackFirstPurchase");
		Map<String, Object> eventValues = new HashMap<>();
		AppsFlyerLib.getInstance().logEvent(_application, MobilerEventsUtil.FIRST_PURCHASE, eventValues);
	}

    /**
     * Logs an af_purchase with the price passed as af_revenue unchanged, so the caller supplies
     * the final amount, not cents. This method does not check the init flag; any Throwable is
     * printed and swallowed.
     */
    public static void logPurchase(String productID, float price) {
		try {
			Log.d(LOG_TAG, "AppsFlyer logPurchase " + productID + " " + price);
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue", price);
			eventValue.put("af_content_id", productID);
			eventValue.put("af_currency", MobilerEventsUtil.CURRENCY_TYPE);
			AppsFlyerLib.getInstance().logEvent(_application, "af_purchase", eventValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void trackCustomEvent(String eventName) {
		try {
			Log.d(LOG_TAG, "AppsFlyer trackCustomEvent " + eventName);
            HashMap<String, Object> eventValue = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(_application, eventName, eventValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the caller's map as the event parameters as given; the overload above sends an empty
	 * map.
	 */
	public static void trackCustomEvent(String eventName, HashMap<String, Object> eventValue) {
		try {
            Log.d(LOG_TAG, "AppsFlyer trackCustomEvent " + eventName);
            AppsFlyerLib.getInstance().logEvent(_application, eventName, eventValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    /**
     * Expects JSON such as {"eventName":"win","eventValue":{"stage":3}}, which is sent as event
     * win with {stage="3"}: every parameter value becomes a string through getString.
     */
    public static void trackCustomEventJson(String json) {
		Log.w("###### AppsFlyerEvents", json);
        try {
            Map<String, Object> eventValue = new HashMap<>();
            JSONObject jsonOjbct = new JSONObject(json);
            // optString yields an empty name when eventName is absent. A missing or non-object
            // eventValue makes getJSONObject throw, and then no event is sent.
            String eventName = jsonOjbct.optString("eventName");
            JSONObject eventValueJson = jsonOjbct.getJSONObject("eventValue");

            // convert to map
            Iterator<String> keys = eventValueJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                eventValue.put(key, eventValueJson.getString(key));
            }

            AppsFlyerLib.getInstance().logEvent(_application, eventName, eventValue);
            Log.d(LOG_TAG, "AppsFlyer trackCustomEventJson 111 $$$$ " + eventValue.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Passes the id straight to the SDK without checking the init flag; any Throwable is printed
	 * and swallowed.
	 */
	public static void setCustomerUserId(String customerUserId) {
		try {
			Log.d(LOG_TAG, "AppsFlyer setCustomerUserId " + customerUserId);
			AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
