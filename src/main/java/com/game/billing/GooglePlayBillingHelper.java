/*
 * Wraps one shared BillingClient for one-time (INAPP) products behind a singleton. Callers run
 * init with a context, then startSetup; the connection callback sets mSetupDone, and consumeAsync,
 * querySkuDetailsAsync, launchPurchaseFlow and queryPurchases all pass through checkSetupDone,
 * which throws until setup has reported OK. SKU details from querySkuDetailsAsync pile up in
 * mSkuDetailsList, and launchPurchaseFlow can only start a flow for a product already cached
 * there. Purchase outcomes from the flow and from queryPurchases both go to the single registered
 * OnGPPurchaseFinishedListener.
 */
package com.game.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayBillingHelper implements PurchasesUpdatedListener, ConsumeResponseListener {
    /**
     * Created eagerly at class load; with a private constructor, getInstance is the only access
     * path, so every caller shares these fields.
     */
    private static GooglePlayBillingHelper INSTANCE = new GooglePlayBillingHelper();

    /**
     * Holds the application context rather than the one passed in, so the singleton keeps no
     * activity alive; startSetup needs it set, and dispose clears it.
     */
    Context mContext;
    // Is setup done?
    boolean mSetupDone = false;

    private BillingClient billingClient;
    /**
     * Grows with every SKU details response, and nothing in this class removes entries;
     * launchPurchaseFlow searches it linearly by SKU.
     */
    private List<SkuDetails> mSkuDetailsList = new ArrayList<SkuDetails>();
    private String mAccount = "";

    private OnGPPurchaseFinishedListener mPurchaseListener;
    public static GooglePlayBillingHelper getInstance() {
        return INSTANCE;
    }

    private GooglePlayBillingHelper() {
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds a client with this object as purchase listener and pending purchases enabled, then
     * connects. mSetupDone turns true only later, in the callback, so guarded calls made right
     * after this returns still throw. A second call after a successful setup throws; after a
     * disconnect the flag is false again, so it can be rerun and builds a fresh client.
     */
    public void startSetup() {
        if (mSetupDone) {
            throw new IllegalStateException("GooglePlayBillingHelper is already set up.");
        }
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK setup result leaves mSetupDone false, so guarded operations keep
                // throwing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                mSetupDone = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, guarded operations throw until a later setup callback
                // reports OK.
                mSetupDone = false;
            }
        };

        billingClient.startConnection(listener);
    }

    /**
     * Resets the flag and drops the context and listener, but leaves billingClient and the cached
     * SKU list as they are; init must run again before another startSetup.
     */
    public void dispose() {
        mSetupDone = false;
        mContext = null;
        mPurchaseListener = null;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        billingResult.getResponseCode();
    }

    /**
     * Consumes by purchase token, which for INAPP products lets the same item be bought again; the
     * outcome arrives in onConsumeResponse.
     */
    public void consumeAsync(Purchase purchase) {
        checkSetupDone("consume");
        String purchaseToken = purchase.getPurchaseToken();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, this);
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("GooglePlayBillingHelper is not set up. Can't perform operation: " + operation);
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Called by the billing library after a purchase flow; results arriving while mSetupDone is
     * false are dropped. With OK and a list, the listener gets one call per purchase; a user
     * cancel or any other code gives one call with a null purchase, so listeners must check the
     * code first.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (!mSetupDone) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                if (mPurchaseListener != null) {
                    mPurchaseListener.onGPPurchaseFinished(billingResult, purchase);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (mPurchaseListener != null) {
                mPurchaseListener.onGPPurchaseFinished(billingResult, null);
            }
        } else {
            if (mPurchaseListener != null) {
                mPurchaseListener.onGPPurchaseFinished(billingResult, null);
            }
        }
    }

    public void querySkuDetailsAsync(QuerySkuDetailsFinishedListener listener, List<String> skuList) {
        checkSetupDone("querySkuDetailsAsync");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if(skuDetailsList != null) {
                            for(int i = 0; i < skuDetailsList.size(); ++i) {
                                SkuDetails skuDetails = skuDetailsList.get(i);
                                mSkuDetailsList.add(skuDetails);
                            }
                            listener.onQuerySkuDetailsFinished(billingResult, skuDetailsList);
                        }
                    }
                });
    }

    public void setPurchaseListener(OnGPPurchaseFinishedListener listener) {
        mPurchaseListener = listener;
    }

    /**
     * Uses the first cached SkuDetails whose SKU equals productId, passing mAccount as account id
     * and transactionId as profile id. With no match, no flow starts and no listener is called, so
     * the product must have been queried first.
     */
    public void launchPurchaseFlow(Activity activity, final String productId, String transactionId) {
        checkSetupDone("launchPurchaseFlow");

        BillingFlowParams flowParams;

        for(int i = 0; i < mSkuDetailsList.size(); ++i) {
            SkuDetails skuDetail = mSkuDetailsList.get(i);
            if(skuDetail.getSku().equals(productId)) {
                flowParams = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(mAccount)
                        .setObfuscatedProfileId(transactionId)
                        .setSkuDetails(skuDetail)
                        .build();
                billingClient.launchBillingFlow(activity, flowParams);
                break;
            }
        }
    }

    /**
     * Only purchases in PURCHASED state are forwarded, one listener call each with the query's
     * result, so pending purchases are skipped.
     */
    public void queryPurchases() {
        checkSetupDone("queryPurchases");

        QueryPurchasesParams queryPurchasesParams  = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(list == null) {
                    return;
                }
                for(int i = 0; i < list.size(); ++i) {
                    Purchase purchase = list.get(i);
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if(mPurchaseListener != null) {
                            mPurchaseListener.onGPPurchaseFinished(billingResult, purchase);
                        }
                    }
                }
            }
        };

        billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
    }

    public void setPurchaseUserAccount(String uid) {
        mAccount = uid;
    }

    /**
     * Receives every purchase outcome; purchase is null for cancelled or failed flows.
     */
    public interface OnGPPurchaseFinishedListener {
        void onGPPurchaseFinished(BillingResult billingResult, Purchase purchase);
    }
    public interface QuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }
}
