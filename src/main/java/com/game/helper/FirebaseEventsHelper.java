/*
 * Sends purchases and custom events to Firebase Analytics, sets its user id, and records non-fatal
 * Crashlytics reports tagged with player details. init must run first, since every analytics
 * method uses the FirebaseAnalytics instance it creates. Purchase prices come from the
 * AppsFlyerHelper table, so no purchase is logged until that table is loaded.
 */
package com.game.helper;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseEventsHelper {
    private static String LOG_TAG = "FirebaseEvents";
    private static boolean _isInit = false;
    private static FirebaseAnalytics mFirebaseAnalytics = null;

    public static void init(Cocos2dxActivity activity) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		_isInit = true;
	}

	public static void dealPurchase(Purchase purchase) {
		JSONObject priceItem = AppsFlyerHelper.getPriceItem();
		if (priceItem == null) {
			return;
		}

		ArrayList<String> skuList = purchase.getSkus();

		// only the first sku is reported
		int loopCount = Math.min(1, skuList.size());
		// With an empty SKU list the loop bound is 0 and no event is sent.
		for (int i = 0; i < loopCount; i++) {
			String sku = skuList.get(i);
			// Table prices are in cents, for example 499 gives a value of 4.99.
			float price = Float.valueOf(priceItem.optString(sku));

			Bundle params = new Bundle();
			params.putString("currency", "USD");   // 货币种类
			params.putDouble("value", price / 100.0);
			// The order id is sent as the transaction id, so each buy of one SKU counts.
			params.putString("transaction_id", purchase.getOrderId());
			// Logged under Firebase's standard purchase event name with currency, value and
			// transaction_id.
			mFirebaseAnalytics.logEvent("purchase", params);

		}
	}

	/**
	 * Logs the name with an empty Bundle; any Throwable, including one from calling before init,
	 * is printed and swallowed.
	 */
	public static void trackCustomEvent(String eventName) {
		try {
			Log.d(LOG_TAG, "Firebase trackCustomEvent " + eventName);
			Bundle eventValue = new Bundle();
			mFirebaseAnalytics.logEvent(eventName, eventValue);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    /**
     * Flattens eventValue into a Bundle of strings: {"eventName":"win","eventValue":{"stage":3}}
     * logs win with stage="3". A missing eventValue object throws, and only JSON errors are
     * caught.
     */
    public static void trackCustomEventJson(String json) {
		Log.w("###### FirebaseEvents", json);
        try {
            JSONObject jsonOjbct = new JSONObject(json);
            String eventName = jsonOjbct.optString("eventName");
            JSONObject eventValueJson = jsonOjbct.getJSONObject("eventValue");

            // convert to bundle
            Iterator<String> keys = eventValueJson.keys();
			Bundle eventValue = new Bundle();
            while (keys.hasNext()) {
                String key = keys.next();
				eventValue.putString(key, eventValueJson.getString(key));
            }

            mFirebaseAnalytics.logEvent(eventName, eventValue);
            Log.d(LOG_TAG, "Firebase trackCustomEventJson 111 $$$$ " + eventValue.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public static void setCustomerUserId(String customerUserId) {
		try {
			Log.d(LOG_TAG, "Firebase setCustomerUserId " + customerUserId);
			mFirebaseAnalytics.setUserId(customerUserId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the five player fields as custom keys and the detail as a log line. It then records
	 * the detail as a non-fatal exception, so it shows up in Crashlytics without a crash.
	 */
	public static void logCrashlytics(String detail, String Username, String UserId, String ServerId, String LuaVersion, String VipCode) {
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCustomKey("Username", Username);
		crashlytics.setCustomKey("UserId", UserId);
		crashlytics.setCustomKey("ServerId", ServerId);
		crashlytics.setCustomKey("LuaVersion", LuaVersion);
		crashlytics.setCustomKey("VipCode", VipCode);
		crashlytics.log(detail);

		// Throwing and catching gives the exception a stack trace from this call site before
		// recordException sends it.
		try {
			throw new CustomNetworkException(detail);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

}
