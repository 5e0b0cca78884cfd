/*
 * Reports Play Billing purchases and Lua-supplied prices as Facebook purchase events in USD,
 * reading SKU prices from the AppsFlyerHelper table.
 */
package com.game.helper;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class FacebookPurchaseHelper {
	public static Cocos2dxActivity _actiActivity = null;
    public static JSONObject priceItem = null;

	public static void init(Cocos2dxActivity activity) {
		_actiActivity = activity;
	}

	public static void dealPurchase(Purchase purchase) {
		JSONObject priceItem = AppsFlyerHelper.getPriceItem();
        if (priceItem == null) {
            return;
        }

        try {
            ArrayList<String> skuList = purchase.getSkus();

            // only the first sku is reported
            int loopCount = Math.min(1, skuList.size());
            for (int i = 0; i < loopCount; i++) {
				// Table prices are whole cents, so "499" gives a BigDecimal of 4.99. A non-integer
				// or missing value throws and is caught below, and then nothing is logged.
				int price = Integer.parseInt(priceItem.optString(skuList.get(i)));
                // A new logger bound to the stored activity is created on each call.
                AppEventsLogger
                        .newLogger(_actiActivity)
                        .logPurchase(BigDecimal.valueOf(price / 100.0), Currency.getInstance("USD"));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
	}

    /**
     * price is already in currency units, such as "4.99", and is not divided; parse failures are
     * printed and swallowed.
     */
    public static void luaLogPurchase(String price) {
        try {
            float price_value = Float.valueOf(price);

            AppEventsLogger
                    .newLogger(_actiActivity)
                    .logPurchase(BigDecimal.valueOf(price_value), Currency.getInstance("USD"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
