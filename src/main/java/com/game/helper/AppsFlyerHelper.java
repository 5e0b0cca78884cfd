/*
 * Holds a SKU-to-price table parsed from JSON and turns Play Billing purchases into AppsFlyer
 * af_purchase events in USD. The Facebook and Firebase purchase helpers also read this table
 * through getPriceItem. initPriceItem must therefore run before any of their dealPurchase calls
 * report anything.
 */
package com.game.helper;

import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerHelper {
	public static Cocos2dxActivity _actiActivity = null;
	public static JSONObject priceItem = null;

	public static void init(Cocos2dxActivity activity) {
		_actiActivity = activity;
	}

	/**
	 * On malformed JSON the error is printed and the previous table, possibly null, stays in
	 * place.
	 */
	public static void initPriceItem(String json) {
		try {
			priceItem = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static final JSONObject getPriceItem() {
		return priceItem;
	}

	public static void dealPurchase(Purchase purchase) {
		if (priceItem == null) {
			return;
		}
		ArrayList<String> skuList = purchase.getSkus();

		// only the first sku is reported
		int loopCount = Math.min(1, skuList.size());
		for (int i = 0; i < loopCount; i++) {
			String sku = skuList.get(i);
			// Table values are cents held as strings: "499" becomes 499 and gives an af_revenue of
			// 4.99. A SKU absent from the table gives an empty string, which Float.valueOf rejects
			// with a NumberFormatException that is not caught here.
			float price = Float.valueOf(priceItem.optString(sku));
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue", price / 100.0f);
			eventValue.put("af_content_id", sku);
			eventValue.put("af_currency", "USD");
			AppsFlyerLib.getInstance().logEvent(_actiActivity.getApplicationContext(), "af_purchase", eventValue);
		}
	}

	/**
	 * Sends the price string as given, with no conversion from cents.
	 */
	public static void luatTrackPurchase(String productId, String price) {
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_revenue", price);
		eventValue.put("af_content_id", productId);
		eventValue.put("af_currency", "USD");
		AppsFlyerLib.getInstance().logEvent(_actiActivity.getApplicationContext(), "af_purchase", eventValue);
	}

	public static String getAppsFlyerUId() {
		return AppsFlyerLib.getInstance().getAppsFlyerUID(_actiActivity);
	}

}
