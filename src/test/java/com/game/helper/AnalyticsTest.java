/*
 * Checks the exact events the analytics helpers send to AppsFlyer, Facebook, Firebase and
 * Crashlytics, with those SDKs replaced by SdkSpy shadows. Each shadow appends one line to
 * SdkSpy.calls, which start clears after launching the app, so each test compares a full ordered
 * list. The tests cover purchase revenue from the price table, Facebook login reaching Lua and the
 * mapping of event names, and Firebase events, user id and crash reports.
 */
package com.game.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadows replace the SDK classes with recorders, so each SDK call becomes a line in
 * SdkSpy.calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SdkSpy.AppsFlyer.class, SdkSpy.Facebook.class, SdkSpy.Firebase.class, SdkSpy.Crashlytics.class})
public class AnalyticsTest {
    @Before
    public void start() {
        Start.app();
        // Cleared after launch so calls made at startup do not count.
        SdkSpy.calls.clear();
    }

    @Test
    public void purchaseRevenueComesFromThePriceTableInDollars() throws Exception {
        // The signature is not checked by these helpers; only order id, product id and state
        // matter.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"gem1\",\"purchaseState\":0}", "sig");
        // With no price table, none of the three dealPurchase calls sends an event.
        AppsFlyerHelper.priceItem = null;
        AppsFlyerHelper.dealPurchase(purchase);
        FacebookPurchaseHelper.dealPurchase(purchase);
        FirebaseEventsHelper.dealPurchase(purchase);
        assertEquals(Collections.emptyList(), SdkSpy.calls);

        // Prices are in cents: 499 for gem1 becomes revenue 4.99 in USD. The bad JSON after it
        // does not clear the table, since gem1 is still priced below.
        AppsFlyerHelper.initPriceItem("{\"gem1\":499}");
        AppsFlyerHelper.initPriceItem("not json");
        AppsFlyerHelper.dealPurchase(purchase);
        FacebookPurchaseHelper.dealPurchase(purchase);
        FirebaseEventsHelper.dealPurchase(purchase);
        // Prices from Lua pass through as given: AppsFlyer keeps "1.99" as a string and Facebook
        // logs 1.5.
        AppsFlyerHelper.luatTrackPurchase("gem2", "1.99");
        FacebookPurchaseHelper.luaLogPurchase("1.5");
        assertEquals(Arrays.asList(
                "af af_purchase {af_content_id=\"gem1\", af_currency=\"USD\", af_revenue=4.99}",
                "fb purchase 4.99 USD",
                "firebase purchase {currency=\"USD\", transaction_id=\"GPA.1\", value=4.99}",
                "af af_purchase {af_content_id=\"gem2\", af_currency=\"USD\", af_revenue=\"1.99\"}",
                "fb purchase 1.5 USD"), SdkSpy.calls);
        // An AppsFlyer uid is available once the app has started.
        assertFalse(AppsFlyerHelper.getAppsFlyerUId().isEmpty());
    }

    @Test
    public void facebookLoginReachesLuaAndEventsAreMapped() {
        // With handler id 0 a login reaches no Lua handler: received(0) stays empty.
        FacebookLuaHelper.setOnFacebookLoginHandler(0);
        // The arguments are token, application id and user id; setting the current token fires the
        // tracker.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "1234567890", "fb-9", null, null, null, null, null, null, null));
        // Runs the posted callbacks so the login reaches Lua before the checks.
        Start.idle();
        FacebookLuaHelper.setOnFacebookLoginHandler(21);
        AccessToken.setCurrentAccessToken(new AccessToken("token-2", "1234567890", "fb-7", null, null, null, null, null, null, null));
        Start.idle();
        assertEquals(Collections.emptyList(), Cocos2dxLuaJavaBridge.received(0));
        // Only the second login, made after handler 21 was set, reaches Lua, with its token and
        // Facebook id.
        assertEquals(Collections.singletonList("{\"isSuccess\":true,\"accessToken\":\"token-2\",\"facebookId\":\"fb-7\"}"),
                Cocos2dxLuaJavaBridge.received(21));

        // The level is sent as the string "5"; the price 30 becomes the event's value 30.0, with
        // content id and type as parameters.
        FacebookLuaHelper.logEvent("achieveLevel", "{\"level\":5}");
        FacebookLuaHelper.logEvent("spentCredits", "{\"contentId\":\"sword\",\"contentType\":\"weapon\",\"price\":\"30\"}");
        FacebookLuaHelper.logEvent("completeTutorial", "");
        // custom_join_group passes under its own name, while unknown_event sends nothing.
        FacebookLuaHelper.logEvent("custom_join_group", "");
        FacebookLuaHelper.logEvent("unknown_event", "");
        // eventName gives the event name and each field of eventValue becomes a parameter, sent as
        // a string.
        FacebookLuaHelper.trackCustomEventJson("{\"eventName\":\"raid\",\"eventValue\":{\"stage\":5}}");
        assertEquals(Arrays.asList(
                "fb fb_mobile_level_achieved {fb_level=\"5\"}",
                "fb fb_mobile_spent_credits 30.0 {fb_content_id=\"sword\", fb_content_type=\"weapon\"}",
                "fb fb_mobile_tutorial_completion",
                "fb custom_join_group",
                "fb raid {stage=\"5\"}"), SdkSpy.calls);
    }

    @Test
    public void firebaseEventsUserIdAndCrashReport() {
        // A plain event is sent with empty parameters.
        FirebaseEventsHelper.trackCustomEvent("open_shop");
        FirebaseEventsHelper.trackCustomEventJson("{\"eventName\":\"raid\",\"eventValue\":{\"stage\":5}}");
        FirebaseEventsHelper.setCustomerUserId("user-42");
        // Sets five custom keys in order, logs the message, then records a non-fatal
        // CustomNetworkException that carries the same message.
        FirebaseEventsHelper.logCrashlytics("socket closed", "hero", "42", "s1", "1.0.3", "vip2");
        assertEquals(Arrays.asList(
                "firebase open_shop {}",
                "firebase raid {stage=\"5\"}",
                "firebase user user-42",
                "crashlytics Username=hero", "crashlytics UserId=42", "crashlytics ServerId=s1",
                "crashlytics LuaVersion=1.0.3", "crashlytics VipCode=vip2",
                "crashlytics log socket closed",
                "crashlytics non-fatal com.game.helper.CustomNetworkException: socket closed"), SdkSpy.calls);
    }
}
