/*
 * Base game activity that connects the billing singleton to the activity lifecycle and hosts an
 * in-app WebView for a web payment page. onCreate registers the purchase listener with
 * GooglePlayBillingHelper, and every resume queries owned purchases, retrying after 5 seconds
 * while setup is not done; PURCHASED results reach subclasses through buyItemFinished. SKU queries
 * follow the same delayed-retry pattern. The WebView starts hidden, is shown by
 * openPingPongPaymentUrl, and is closed when a page matching the stored result or cancel URL
 * starts, or on Back.
 */
package com.game.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.game.idle.fantasy.R;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class PurchaseActivity extends Cocos2dxActivity {
    /**
     * Passed to retryInitPurchase and then decremented after each attempt made while setup is not
     * done; only a value of exactly zero skips scheduling. Example: starting at 5, the first five
     * unready calls each schedule a retry, and the sixth, seeing 0, schedules none. It is never
     * reset.
     */
    private int retryInitPurchaseCount = 5;
    /**
     * Same retry budget as retryInitPurchaseCount, used by querySkuDetails.
     */
    private int retryGetSkuDetailsCount = 5;

    /**
     * URL fragments that mark the end of the web payment. Empty means no match is wanted, which is
     * why onPageStarted checks for emptiness: every URL contains the empty string.
     */
    private String payResultUrl = "";
    private String payCancelUrl = "";
    private WebView webView;
    private ImageButton webViewCloseBtn;

    /**
     * Keyed by product id and read by confirmPurchaseOnline and getPurchaseOnline; nothing in this
     * class adds entries, but it is protected, so subclasses can.
     */
    protected Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public PurchaseActivity() {
        super();
        // Runs in the constructor, before onCreate, so PurchaseHelper receives the activity before
        // its window or views exist.
        PurchaseHelper.init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers on the shared singleton, replacing any listener set earlier.
        GooglePlayBillingHelper.getInstance().setPurchaseListener(mPurchaseFinishedListener);
        createWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so owned purchases that were never consumed are reported again
        // through buyItemFinished.
        queryPurchases();
    }

    @Override
    protected void onDestroy() {
        removeWebView();
        mPurchaseMap.clear();
        super.onDestroy();
    }

    protected abstract void buyItemFinished(Purchase purchase);
    protected abstract void querySkuDetailsFinished(List<SkuDetails> skuDetails, boolean succeed);
    protected abstract void queryInventoryStarted();
    protected abstract void queryInventoryFinished(boolean succeed);
    protected abstract void logPurchase(String eventName, String storeName);

    /**
     * Consumes directly; unlike confirmPurchaseOnline it neither checks nor updates mPurchaseMap.
     */
    protected void confirmPurchase(Purchase purchase) {
        GooglePlayBillingHelper.getInstance().consumeAsync(purchase);
    }
    /**
     * Consumes only when the stored purchase's token equals transactionId, then drops it from the
     * map. Example: if the map holds product "gem_100" with token T, a call with ("gem_100", T)
     * consumes and removes it, while any other token or product does nothing.
     */
    public void confirmPurchaseOnline(String productId, final String transactionId) {
        Purchase purchase = mPurchaseMap.get(productId);
        if(purchase != null) {
            String purchaseToken = purchase.getPurchaseToken();
            if(purchaseToken.equals(transactionId)) {
                GooglePlayBillingHelper.getInstance().consumeAsync(purchase);
                mPurchaseMap.remove(productId);
            }
        }
    }
    /**
     * Uses the same product and token match as confirmPurchaseOnline but returns the purchase
     * without consuming it, or null when nothing matches.
     */
    public Purchase getPurchaseOnline(String productId, String transactionId) {
        Purchase purchase = mPurchaseMap.get(productId);
        if(purchase != null) {
            String purchaseToken = purchase.getPurchaseToken();
            if (purchaseToken.equals(transactionId)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Schedules one queryPurchases call 5000 ms later on a Handler bound to the calling thread's
     * looper; the count's value only decides whether to schedule at all.
     */
    private void retryInitPurchase(final int retryCount) {
        if(retryCount == 0) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PurchaseActivity.this.queryPurchases();
                                }
                            },
                5000);
    }

    /**
     * DataProvider.init runs on every call, retries included.
     */
    protected void queryPurchases() {
        DataProvider.init(this);

        GooglePlayBillingHelper purchaseHelper = GooglePlayBillingHelper.getInstance();

        if (purchaseHelper.isSetupDone()) {
            // queryInventoryStarted is called before the async query so subclasses see the start
            // before any purchase callbacks.
            queryInventoryStarted();
            purchaseHelper.queryPurchases();
        }
        else {
            retryInitPurchase(retryInitPurchaseCount);
            --retryInitPurchaseCount;
        }
    }

    /**
     * Same delayed-retry pattern as retryInitPurchase, rerunning querySkuDetails with the same
     * skuList after 5000 ms.
     */
    protected void retryQuerySkuDetails(final int retryCount,
                                        final ArrayList<String> skuList) {
        if(retryCount == 0) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PurchaseActivity.this.querySkuDetails(skuList);
                                }
                            },
                5000);
    }

    /**
     * When the helper is ready, the result returns through mGetSkuDetailsListener; otherwise a
     * delayed retry is scheduled with the current budget, which is then decremented.
     */
    protected void querySkuDetails(final ArrayList<String> skuList) {
        GooglePlayBillingHelper purchaseHelper = GooglePlayBillingHelper.getInstance();

        if (purchaseHelper.isSetupDone()) {
            purchaseHelper.querySkuDetailsAsync(mGetSkuDetailsListener, skuList);
        }
        else {
            retryQuerySkuDetails(retryGetSkuDetailsCount, skuList);
            --retryGetSkuDetailsCount;
        }
    }

    /**
     * Launches the flow only when setup is done and otherwise shows the not-supported dialog. Any
     * exception thrown inside is caught and discarded, so this method never throws, and an
     * uncached productId launches nothing.
     */
    public void buyItemInMainThread(final String productId, String transactionId) {

        try {
            GooglePlayBillingHelper purchaseHelper = GooglePlayBillingHelper.getInstance();
            if (purchaseHelper.isSetupDone()) {
                purchaseHelper.launchPurchaseFlow(this, productId, transactionId);
            }
            else {
                alertBillingNotSupport();
            }
        }
        catch (Exception e) {
        }
    }

    void alertBillingNotSupport() {
        // The help URL string gets its locale placeholders filled before parsing.
        final Uri helpUri = Uri.parse(replaceLanguageAndRegion(getString(R.string.help_url)));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.billing_not_supported_title);
        builder.setMessage(R.string.billing_not_supported_message);
        // The dialog cannot be dismissed with Back; OK just closes it, and the negative button
        // opens the help URL in a viewing app.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param url the string to replace the language/region within
     * @return the string with replaced content
     */
    private String replaceLanguageAndRegion(String url) {
        // Substitute language and or region if present in string
        if (url.contains("%lang%") || url.contains("%region%")) {
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage().toLowerCase();
            String region = locale.getCountry().toLowerCase();

            // Example: with a default locale of French in Canada, "hl=%lang%&gl=%region%" becomes
            // "hl=fr&gl=ca".
            url = url.replace("%lang%", language).replace("%region%", region);
        }
        return url;
    }

    private GooglePlayBillingHelper.QuerySkuDetailsFinishedListener mGetSkuDetailsListener
            = new GooglePlayBillingHelper.QuerySkuDetailsFinishedListener() {
        @Override
        public void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // On failure, subclasses receive a null list with succeed false, so
            // querySkuDetailsFinished must handle null.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                PurchaseActivity.this.querySkuDetailsFinished(null,  false);
                return;
            } else {
                PurchaseActivity.this.querySkuDetailsFinished(skuDetailsList,  true);
            }
        }
    };

    // Callback when a purchase is finished
    private GooglePlayBillingHelper.OnGPPurchaseFinishedListener mPurchaseFinishedListener
            = new GooglePlayBillingHelper.OnGPPurchaseFinishedListener() {
        @Override
        public void onGPPurchaseFinished(BillingResult billingResult, Purchase purchase) {
            // Non-OK results, user cancellation included, end here, so subclasses get no callback
            // for failed or cancelled purchases; only a non-null PURCHASED purchase reaches
            // buyItemFinished.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                PurchaseActivity.this.buyItemFinished(purchase);
            }
        }
    };

    /**
     * Builds the payment WebView once, adds it full-size to the inherited mFrameLayout and hides
     * it; the early return keeps repeated calls from adding a second view. It runs from onCreate
     * after super.onCreate and needs mFrameLayout to be non-null.
     */
    private void createWebView() {
        if(webView != null) {
            return ;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        webView = new WebView(this);
        webView.setLayoutParams(params);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        // Blocks mixed content, so an HTTPS payment page cannot load HTTP resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Below Android O the URL is loaded into this same view by hand and the navigation
                // is marked handled; on O and above returning false lets the WebView load it
                // itself, so either way links stay inside the view.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // True when the URL contains the non-empty result URL or the non-empty cancel URL,
                // so a cancel page also ends the flow. Example: with payResultUrl "/pay/done", a
                // page starting at a URL ending in "/pay/done?id=1" matches.
                boolean isPaySuccess =
                        (url.contains(PurchaseActivity.this.payResultUrl) &&
                                !PurchaseActivity.this.payResultUrl.equals(""))
                                ||
                                (url.contains(PurchaseActivity.this.payCancelUrl) &&
                                        !PurchaseActivity.this.payCancelUrl.equals(""));

                // Hidden before the base call so the end page is never seen; closeWebView then
                // blanks and resets the view after it.
                if (isPaySuccess) {
                    PurchaseActivity.this.webView.setVisibility(View.GONE);
                }

                super.onPageStarted(view, url, favicon);

                if(isPaySuccess) {
                    PurchaseActivity.this.closeWebView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // Starts with an empty page so nothing stale shows when the view first becomes visible.
        this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);

        mFrameLayout.addView(this.webView);

        this.webView.setVisibility(View.GONE);
    }
    /**
     * Blanks and clears the view, detaches it from its parent and destroys it; setting the field
     * to null makes closeWebView and dispatchKeyEvent skip it afterwards.
     */
    private void removeWebView() {
        if(this.webView != null) {
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.clearCache(true);

            ViewGroup viewGroup = (ViewGroup) (this.webView.getParent());
            viewGroup.removeView(this.webView);

            this.webView.destroy();
            this.webView = null;
        }
    }
    /**
     * Blanks, clears and hides the view but keeps it for reuse, then notifies PurchaseHelper even
     * if no view exists.
     */
    private void closeWebView() {
        if(this.webView != null) {
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.clearCache(true);
            this.webView.setVisibility(View.GONE);
        }

        PurchaseHelper.onPingPongWebViewClosed();
    }

    /**
     * Stores the end URLs before loading so onPageStarted can match them; webView must be
     * non-null, which holds between onCreate and onDestroy.
     */
    public void openPingPongPaymentUrl(String url, String payResultUrl, String payCancelUrl) {
        this.payResultUrl = payResultUrl;
        this.payCancelUrl = payCancelUrl;
        this.webView.setVisibility(View.VISIBLE);
        this.webView.loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes a visible payment page instead of going to the activity. Only the key-up is
        // consumed and closes the page; the key-down still goes through the base dispatch.
        if(this.webView != null && this.webView.getVisibility() == View.VISIBLE) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    this.closeWebView();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent me) {
        // Each touch is reported with a fixed tag before normal dispatch; the return value comes
        // only from the base class.
        DetectTouchUtils.activityOnTouch("org.coco2dx", me);
        return super.dispatchTouchEvent(me);
    }

}
