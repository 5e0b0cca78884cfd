/*
 * Runs AppActivity and the purchase base classes under Robolectric, with FakeBillingClient swapped
 * into the billing helper and a local HTTP server, started per test, checking purchases. The tests
 * build and RSA-sign purchases themselves so the server can accept or refuse them. Delivery is
 * judged by what the Lua bridge records for a handler id, by the DataProvider table and by the
 * fake's consumed tokens. Time moves through Robolectric's main looper, and the shared state
 * (setup flag, server) is reset after each test.
 */
package com.game.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import verifyserver.VerifyServer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaEventDispatcher;
import org.cocos2dx.lua.Start;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric supplies the Android classes, so activities, dialogs, WebView and SQLite run on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @After
    public void tearDown() {
        // The billing helper is a singleton shared by all tests and install sets this flag, so it
        // is cleared to keep the next test starting without setup.
        GooglePlayBillingHelper.getInstance().mSetupDone = false;
    }

    static void waitSeconds(int seconds) {
        // idleFor moves the main looper's clock and runs the tasks due in that span, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void unavailableBillingShowsNotSupportedDialogWithHelpLink() {
        // No fake is installed and setup is undone, so billing counts as unavailable and buying
        // shows the not-supported dialog.
        AppActivity activity = Start.app();
        activity.buyItemInMainThread("gem1", "tx-1");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.game.idle.fantasy.R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
        // The negative button starts a help page; idle lets that start happen, and it is read back
        // as the next started intent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idle();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://support.gamestudio.example/billing?lang=en&region=us", help.getDataString());
    }

    @Test
    public void skuQueryRetriesUntilSetUpThenAsksForInAppSkus() throws Exception {
        AppActivity activity = Start.app();
        // Handler id 11 collects what LuaEventDispatcher sends, read back through
        // Cocos2dxLuaJavaBridge.received(11).
        LuaEventDispatcher.feedLuaHandler(11);
        activity.querySkuDetails(new ArrayList<>(Arrays.asList("gem1", "gem2")));
        // After 10 seconds without setup the query is still waiting, so installing the fake shows
        // no request yet.
        waitSeconds(10);
        FakeBillingClient billing = FakeBillingClient.install();
        assertNull(billing.skuParams);
        // Within 5 more seconds a retry finds setup done and sends the query for in-app SKUs with
        // the ids given.
        waitSeconds(5);
        assertEquals(BillingClient.SkuType.INAPP, billing.skuParams.getSkuType());
        assertEquals(Arrays.asList("gem1", "gem2"), billing.skuParams.getSkusList());

        // The test answers as Play would; the message Lua gets is the JSON from
        // querySkuDetailsFinished, escaped inside msgContent.
        billing.skuListener.onSkuDetailsResponse(FakeBillingClient.OK,
                Collections.singletonList(new SkuDetails("{\"productId\":\"gem1\",\"type\":\"inapp\",\"price\":\"$0.99\"}")));
        Start.idle();
        assertTrue(Cocos2dxLuaJavaBridge.received(11).contains("{\"msgType\":\"querySkuDetailsFinished\",\"msgContent\":"
                + "\"{\\\"succeed\\\":true,\\\"skus\\\":[{\\\"sku\\\":\\\"gem1\\\",\\\"price\\\":\\\"$0.99\\\"}]}\"}"));
    }

    @Test
    public void skuQueryStopsRetryingAfterFiveTries() throws Exception {
        AppActivity activity = Start.app();
        activity.querySkuDetails(new ArrayList<>(Collections.singletonList("gem1")));
        // By 25 seconds the retries are used up, so a client installed then gets no query in the
        // next 30 seconds.
        waitSeconds(25);
        FakeBillingClient billing = FakeBillingClient.install();
        waitSeconds(30);
        assertNull(billing.skuParams);
    }

    @Test
    public void buyLaunchesFlowForQueriedSkuWithAccount() throws Exception {
        AppActivity activity = Start.app();
        FakeBillingClient billing = FakeBillingClient.install();
        GooglePlayBillingHelper.getInstance().setPurchaseUserAccount("uid-7");
        activity.querySkuDetails(new ArrayList<>(Collections.singletonList("gem3")));
        billing.skuListener.onSkuDetailsResponse(FakeBillingClient.OK,
                Collections.singletonList(new SkuDetails("{\"productId\":\"gem3\",\"type\":\"inapp\",\"price\":\"$1.99\"}")));

        // An id missing from the queried SKU details launches no flow.
        activity.buyItemInMainThread("unknown", "tx-0");
        assertNull(billing.flowParams);
        // A queried SKU launches the flow with the account set above and the transaction id passed
        // as the flow's ids.
        activity.buyItemInMainThread("gem3", "tx-9");
        assertEquals("uid-7", billing.flowParams.zzb()); // obfuscated account id
        assertEquals("tx-9", billing.flowParams.zzc()); // obfuscated profile id
        assertEquals("gem3", ((SkuDetails) billing.flowParams.zze().get(0)).getSku());
        // A launched flow shows no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Generated once and shared, so the pair that signs purchases is the one whose public key the
     * server gets.
     */
    static KeyPair keys;
    static HttpServer server;

    static KeyPair keys() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        return keys;
    }

    /** A purchase of gem1 signed as Play signs it, with the test's key. */
    static Purchase purchase(String orderId, String token, boolean goodSignature) throws Exception {
        // purchaseState 0 and developerPayload "payload-1" are what DELIVERED expects back.
        String json = new JSONObject().put("orderId", orderId).put("packageName", "com.game.idle.fantasy")
                .put("productId", "gem1").put("purchaseState", 0).put("purchaseToken", token)
                .put("developerPayload", "payload-1").toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys().getPrivate());
        // A bad signature is made by signing the JSON plus a trailing space, so it does not match
        // the JSON the purchase carries.
        signer.update((goodSignature ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** Starts the verify server stand-in and points the activity at it; stopped before use when !listening. */
    static void pointAtVerifyServer(PurchaseOfflineActivity activity, boolean listening) throws Exception {
        // Port 0 lets the system choose a free port; the server gets the public key as Base64 of
        // its encoded form.
        server = VerifyServer.start(0, Base64.getEncoder().encodeToString(keys().getPublic().getEncoded()));
        activity.VERIFY_URL_DEFAULT = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        if (!listening) {
            // Stopping at once leaves the port closed, so verification gets no answer.
            server.stop(0);
        }
    }

    /** Hands the purchase on as Play does and waits for its verification to end. */
    static void deliver(Purchase purchase) throws Exception {
        // Calls the helper's purchase callback with an OK result, as Play would after a purchase.
        GooglePlayBillingHelper.getInstance().onPurchasesUpdated(FakeBillingClient.OK, Collections.singletonList(purchase));
        waitForVerification();
    }

    static void waitForVerification() throws Exception {
        // The latest dialog is taken to be the verification progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 500 times 20 ms, about 10 seconds, idling the main looper each round so
        // results posted from the request reach the UI.
        for (int i = 0; i < 500 && progress != null && progress.isShowing(); i++) {
            Thread.sleep(20);
            Start.idle();
        }
        // Fails when the progress dialog is still showing after the polling.
        assertFalse(progress != null && progress.isShowing());
        // Runs what was posted after the dialog closed, such as the message to Lua.
        Start.idle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * %s is the order id; the inner JSON is escaped twice because msgContent is itself a JSON
     * string.
     */
    static final String DELIVERED = "{\"msgType\":\"buyItemFinished\",\"msgContent\":"
            + "\"{\\\"itemId\\\":\\\"gem1\\\",\\\"orderId\\\":\\\"%s\\\",\\\"payLoad\\\":\\\"payload-1\\\"}\"}";

    @Test
    public void verifiedPurchaseIsDeliveredOnceRecordedAndConsumed() throws Exception {
        AppActivity activity = Start.app();
        pointAtVerifyServer(activity, true);
        FakeBillingClient billing = FakeBillingClient.install();
        LuaEventDispatcher.feedLuaHandler(12);

        // A good signature is accepted: delivered to Lua once, recorded in DataProvider, logged to
        // AppsFlyer with the product id, and its token consumed.
        deliver(purchase("GPA.100", "tok-100", true));
        assertEquals(Collections.singletonList(String.format(DELIVERED, "GPA.100")), Cocos2dxLuaJavaBridge.received(12));
        assertTrue(DataProvider.getDP().isExist("GPA.100"));
        assertEquals("AppsFlyer trackCustomEvent gem1", ShadowLog.getLogsForTag("AppsFlyerEvents").get(0).msg); // logged
        assertEquals(Collections.singletonList("tok-100"), billing.consumedTokens);

        // a known order is only consumed again
        GooglePlayBillingHelper.getInstance().onPurchasesUpdated(FakeBillingClient.OK,
                Collections.singletonList(purchase("GPA.100", "tok-100", true)));
        // Only Start.idle runs here, yet the token is consumed, so a recorded order needs no
        // server round trip.
        Start.idle();
        assertEquals(1, Cocos2dxLuaJavaBridge.received(12).size());
        assertEquals(Arrays.asList("tok-100", "tok-100"), billing.consumedTokens);
    }

    @Test
    public void refusedPurchaseDeliversNothingAndShowsNoAlert() throws Exception {
        AppActivity activity = Start.app();
        pointAtVerifyServer(activity, true);
        FakeBillingClient billing = FakeBillingClient.install();
        LuaEventDispatcher.feedLuaHandler(13);

        // A refused signature leaves nothing delivered, recorded or consumed.
        deliver(purchase("GPA.200", "tok-200", false));
        assertEquals(Collections.emptyList(), Cocos2dxLuaJavaBridge.received(13));
        assertFalse(DataProvider.getDP().isExist("GPA.200"));
        assertEquals(Collections.emptyList(), billing.consumedTokens);
        // ProgressDialog is an AlertDialog, so finding it as the latest alert shows no error alert
        // came after it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void unansweredVerificationShowsVerifyErrorAlert() throws Exception {
        AppActivity activity = Start.app();
        // With the port closed, verification fails and the verify-error message is shown.
        pointAtVerifyServer(activity, false);
        FakeBillingClient.install();

        deliver(purchase("GPA.300", "tok-300", true));
        assertEquals(activity.getString(com.game.idle.fantasy.R.string.purchase_verify_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The order is not recorded, so a later delivery of it still counts as new.
        assertFalse(DataProvider.getDP().isExist("GPA.300"));
    }

    @Test
    public void ownedPurchasesAreQueriedOnResumeAndDelivered() throws Exception {
        ActivityController<AppActivity> controller = Start.launch();
        pointAtVerifyServer(controller.get(), true);
        FakeBillingClient billing = FakeBillingClient.install();
        LuaEventDispatcher.feedLuaHandler(14);

        // Resuming queries owned in-app purchases and tells Lua queryInventoryStarted first.
        controller.pause().resume();
        Start.idle();
        assertEquals(BillingClient.ProductType.INAPP, billing.purchasesParams.zza());
        assertEquals("{\"msgType\":\"queryInventoryStarted\",\"msgContent\":\"\"}", Cocos2dxLuaJavaBridge.received(14).get(0));
        // Answering the stored listener puts the owned purchase through the same verification and
        // delivery.
        billing.purchasesListener.onQueryPurchasesResponse(FakeBillingClient.OK,
                Collections.singletonList(purchase("GPA.400", "tok-400", true)));
        waitForVerification();
        assertEquals(String.format(DELIVERED, "GPA.400"), Cocos2dxLuaJavaBridge.received(14).get(1));

        controller.pause().stop().destroy(); // Back, then the launcher icon
        Start.launch();
        // After destroy and a fresh launch the helper's client field holds a new object, so the
        // installed fake is no longer used.
        assertNotSame(billing, FakeBillingClient.client().get(GooglePlayBillingHelper.getInstance()));
    }

    /** The game's side of server delivery. */
    public static class OnlineGame extends PurchaseOnlineActivity {
        /**
         * Records each purchase handed on as data|signature and each logPurchase call as
         * event|store, in place of Lua.
         */
        final List<String> handedOn = new ArrayList<>();
        final List<String> logged = new ArrayList<>();
        @Override protected void buyItemFinishedOnline(String purchaseData, String signature) { handedOn.add(purchaseData + "|" + signature); }
        @Override protected void logPurchase(String eventName, String storeName) { logged.add(eventName + "|" + storeName); }
        @Override protected void querySkuDetailsFinished(List<SkuDetails> skuDetails, boolean succeed) { }
        @Override protected void queryInventoryStarted() { }
        @Override protected void queryInventoryFinished(boolean succeed) { }
    }

    @Test
    public void serverDeliveryKeepsPurchaseUntilConfirmedWithItsToken() throws Exception {
        OnlineGame game = Robolectric.buildActivity(OnlineGame.class).setup().get();
        FakeBillingClient billing = FakeBillingClient.install();
        Purchase purchase = purchase("GPA.500", "tok-500", true);

        // The purchase reaches the game both through the Play callback and through a direct
        // buyItemFinished call, so it is handed on twice.
        GooglePlayBillingHelper.getInstance().onPurchasesUpdated(FakeBillingClient.OK, Collections.singletonList(purchase));
        game.buyItemFinished(purchase);
        assertEquals(Collections.nCopies(2, purchase.getOriginalJson() + "|" + purchase.getSignature()), game.handedOn);
        // logPurchase gets the product id and order id once.
        assertEquals(Collections.singletonList("gem1|GPA.500"), game.logged);

        // A held purchase is found by product id and token; any other token finds nothing.
        assertSame(purchase, game.getPurchaseOnline("gem1", "tok-500"));
        assertNull(game.getPurchaseOnline("gem1", "tok-other"));
        // Confirming with a token that matches nothing consumes nothing.
        game.confirmPurchaseOnline("gem1", "tok-other");
        assertEquals(Collections.emptyList(), billing.consumedTokens);
        // The matching token is consumed and the purchase is no longer held.
        game.confirmPurchaseOnline("gem1", "tok-500");
        assertEquals(Collections.singletonList("tok-500"), billing.consumedTokens);
        assertNull(game.getPurchaseOnline("gem1", "tok-500"));
    }

    @Test
    public void webPaymentPageClosesOnResultCancelOrBack() {
        AppActivity activity = Start.app();
        LuaEventDispatcher.feedLuaHandler(15);
        // The engine layout is the first child of the content view and holds the payment WebView
        // as its first child.
        ViewGroup engineLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) engineLayout.getChildAt(0);
        // The client is read once and used for every page event below.
        WebViewClient browser = shadowOf(page).getWebViewClient();

        activity.openPingPongPaymentUrl("https://pay.example/start", "https://pay.example/result", "https://pay.example/cancel");
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://pay.example/start", shadowOf(page).getLastLoadedUrl());
        // A page other than the result or cancel page keeps the view shown.
        browser.onPageStarted(page, "https://pay.example/card", null);
        assertEquals(View.VISIBLE, page.getVisibility());
        // A page whose address starts with the result address, query included, hides the view.
        browser.onPageStarted(page, "https://pay.example/result?order=1", null);
        assertEquals(View.GONE, page.getVisibility());

        activity.openPingPongPaymentUrl("https://pay.example/start", "https://pay.example/result", "https://pay.example/cancel");
        browser.onPageStarted(page, "https://pay.example/cancel", null);
        assertEquals(View.GONE, page.getVisibility());

        activity.openPingPongPaymentUrl("https://pay.example/start", "https://pay.example/result", "https://pay.example/cancel");
        // Back is consumed while the page is open and hides it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, page.getVisibility());
        Start.idle();
        // Each of the three closings sends one pingPongWebViewClosed message to Lua.
        assertEquals(Collections.nCopies(3, "{\"msgType\":\"pingPongWebViewClosed\",\"msgContent\":\"\"}"),
                Cocos2dxLuaJavaBridge.received(15));
    }
}
