/*
 * Starts the game's Android side: after the purchase base class's setup it starts the Facebook and
 * Firebase SDKs, passes this activity to each helper, connects billing and prepares a rewarded ad.
 * Billing results reach the game as named messages to Lua, each carrying a JSON or plain string;
 * purchase events go to AppsFlyer and Firebase. The rewarded ad first loads once the AppLovin SDK
 * is initialized and is loaded again after each time it is hidden, while reward, revenue and
 * display failures are passed to MaxAdHelper.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.FacebookSdk;
import com.game.billing.GooglePlayBillingHelper;
import com.game.billing.PurchaseOfflineActivity;
import com.game.helper.AliyunNetworkDiagnosisHelper;
import com.game.helper.AppsFlyerEvents;
import com.game.helper.AppsFlyerHelper;
import com.game.helper.ContextHelper;
import com.game.helper.FacebookLuaHelper;
import com.game.helper.FacebookPurchaseHelper;
import com.game.helper.FirebaseEventsHelper;
import com.game.helper.GPlusHelper;
import com.game.helper.MaxAdHelper;
import com.game.helper.NotificationHelper;
import com.game.helper.RateHelper;
import com.game.helper.obb.ObbManager;
import com.game.idle.fantasy.R;
import com.google.firebase.FirebaseApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: sets every helper up with itself, starts billing and loads the rewarded ad.
 */
public class AppActivity extends PurchaseOfflineActivity implements MaxRewardedAdListener, MaxAdRevenueListener {
    /**
     * Set in onCreate, so showRewardedAd and isMaxRewardedAdReady need onCreate to have run.
     */
    private MaxRewardedAd mRewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the purchase base class's setup before any SDK or helper below is started.
        super.onCreate(savedInstanceState);
        // FacebookHelper requires the SDK to be initialized before a handler is set, so this comes
        // before the helpers.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FirebaseApp.initializeApp(this);

        AppUtil.init(this);
        LuaEventDispatcher.getInstance().init(this);
        ContextHelper.init(this);
        NotificationHelper.init(this);
        ObbManager.init(this);
        AliyunNetworkDiagnosisHelper.init(this);
        AppsFlyerHelper.init(this);
        // The AppsFlyer dev key is read from string resources.
        AppsFlyerEvents.init(this, getString(R.string.appsflyer_dev_key));
        FacebookLuaHelper.init(this);
        FacebookPurchaseHelper.init(this);
        FirebaseEventsHelper.init(this);
        GPlusHelper.init(this);
        MaxAdHelper.init(this);
        RateHelper.init(this);

        // init gives the helper this activity before startSetup begins connecting; onDestroy
        // disposes of it.
        GooglePlayBillingHelper.getInstance().init(this);
        GooglePlayBillingHelper.getInstance().startSetup();

        // This activity listens for both ad events and revenue, so the callbacks below drive
        // reloading and reporting to Lua.
        mRewardedAd = MaxRewardedAd.getInstance(getString(R.string.max_rewarded_ad_unit_id), this);
        mRewardedAd.setListener(this);
        mRewardedAd.setRevenueListener(this);
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        // The first load waits for SDK initialization; after that, onAdHidden starts each reload.
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                mRewardedAd.loadAd();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases billing on destroy; a relaunch installs a new client, as the billing test's
        // relaunch check shows.
        GooglePlayBillingHelper.getInstance().dispose();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GPlusHelper.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first so the purchase base class also sees the result.
        GPlusHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void showRewardedAd() {
        // When no ad is ready the call is dropped without starting a load.
        if (mRewardedAd.isReady()) {
            mRewardedAd.showAd();
        }
    }

    public boolean isMaxRewardedAdReady() {
        return mRewardedAd.isReady();
    }

    @Override
    protected void buyItemFinished(String itemId, String orderId, String payLoad) {
        // A JSONException only prints its trace; whatever was put before it is still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("itemId", itemId);
            json.put("orderId", orderId);
            json.put("payLoad", payLoad);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Lua receives this as msgType "buyItemFinished" with the JSON text as msgContent.
        LuaEventDispatcher.sendMsg("buyItemFinished", json.toString());
    }

    @Override
    protected void querySkuDetailsFinished(List<SkuDetails> skuDetails, boolean succeed) {
        JSONObject json = new JSONObject();
        try {
            JSONArray skus = new JSONArray();
            // A null list still sends an empty skus array. Example: gem1 at $0.99 with succeed
            // true becomes {"succeed":true,"skus":[{"sku":"gem1","price":"$0.99"}]}.
            if (skuDetails != null) {
                for (SkuDetails details : skuDetails) {
                    skus.put(new JSONObject().put("sku", details.getSku()).put("price", details.getPrice()));
                }
            }
            json.put("succeed", succeed);
            json.put("skus", skus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaEventDispatcher.sendMsg("querySkuDetailsFinished", json.toString());
    }

    @Override
    protected void queryInventoryStarted() {
        LuaEventDispatcher.sendMsg("queryInventoryStarted", "");
    }

    @Override
    protected void queryInventoryFinished(boolean succeed) {
        // The flag travels as the text "true" or "false".
        LuaEventDispatcher.sendMsg("queryInventoryFinished", String.valueOf(succeed));
    }

    @Override
    protected void logPurchase(String eventName, String storeName) {
        // storeName is ignored; only the event name goes to AppsFlyer and Firebase.
        AppsFlyerEvents.trackCustomEvent(eventName);
        FirebaseEventsHelper.trackCustomEvent(eventName);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Reports the ad's revenue, not the reward's amount or type.
        MaxAdHelper.callLuaMaxAdRewardedHandler(ad.getRevenue());
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        MaxAdHelper.callLuaMaxAdRevenuePaidHandler(ad.getRevenue());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        MaxAdHelper.callLuaMaxAdDisplayFailedHandler(error.getCode(), error.getMessage());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Reloading after each hide keeps an ad ready for the next show; onAdLoadFailed starts no
        // new load.
        mRewardedAd.loadAd();
    }

    /**
     * Left empty: readiness is read through isReady when needed.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
    }
}
