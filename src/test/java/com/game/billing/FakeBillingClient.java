/*
 * A BillingClient subclass put into GooglePlayBillingHelper's private billingClient field by
 * reflection. It keeps the last SKU query, billing flow and purchases query with their listeners,
 * so a test answers by calling the listener itself, and it lists every consumed token in order. It
 * always reports connected and ready. Calls the tests do not use throw
 * UnsupportedOperationException, so an unexpected path fails at once.
 */
package com.game.billing;

import android.app.Activity;

import com.android.billingclient.api.*;

import java.util.ArrayList;
import java.util.List;

/** Plays the Play billing service for a test: records what the code asks and lets the test answer. */
class FakeBillingClient extends BillingClient {
    /**
     * An OK result that tests pass to listeners and callbacks.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    /**
     * Each holds only the latest request and stays null until the code asks, which lets tests
     * assert that nothing was asked.
     */
    SkuDetailsParams skuParams;
    SkuDetailsResponseListener skuListener;
    BillingFlowParams flowParams;
    QueryPurchasesParams purchasesParams;
    PurchasesResponseListener purchasesListener;
    /**
     * Filled by consumeAsync in call order; duplicates are kept, so a token consumed twice appears
     * twice.
     */
    final List<String> consumedTokens = new ArrayList<>();

    /** Puts this in the running billing helper's place, set up. */
    static FakeBillingClient install() throws Exception {
        FakeBillingClient fake = new FakeBillingClient();
        client().set(GooglePlayBillingHelper.getInstance(), fake);
        // With setup marked done, the helper uses the client without calling startConnection,
        // which throws here.
        GooglePlayBillingHelper.getInstance().mSetupDone = true;
        return fake;
    }

    /** The billing helper's client field. */
    static java.lang.reflect.Field client() throws Exception {
        // Found by the name billingClient, so renaming that field breaks every test that installs
        // the fake.
        java.lang.reflect.Field client = GooglePlayBillingHelper.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        return client;
    }

    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        skuParams = params;
        skuListener = listener;
    }
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        flowParams = params;
        // Nothing is shown and no purchase follows; tests deliver purchases through
        // onPurchasesUpdated.
        return OK;
    }
    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        purchasesParams = params;
        purchasesListener = listener;
    }
    /**
     * The listener is never called, so nothing that waits for a consume result runs.
     */
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        consumedTokens.add(params.getPurchaseToken());
    }
    /**
     * Connected and ready on every call, so the helper never tries to reconnect.
     */
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public boolean isReady() { return true; }
    @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
    /**
     * Does nothing, so closing the connection is the one lifecycle call that cannot throw.
     */
    @Override public void endConnection() { }
    @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void startConnection(BillingClientStateListener l) { throw new UnsupportedOperationException(); }
}
