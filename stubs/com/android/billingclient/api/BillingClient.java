// Stand-in for Google Play Billing (not to be had here): products come from appstore.StoreCatalog;
// a purchase flow ends cancelled unless a test marked the product paid. Answers come on the main
// thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import appstore.StoreCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BillingClient {
    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    /**
     * The context is ignored, and build() checks nothing, whereas Play Billing's build() throws
     * IllegalArgumentException when the context or listener is missing.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_listener;
    private boolean m_isConnected;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    /**
     * Setup always succeeds here and connects at once, whereas the real client can report errors
     * such as BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener listener) {
        m_isConnected = true;
        m_handler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        m_isConnected = false;
    }

    /**
     * The feature is ignored: while connected, every feature counts as supported.
     */
    public int isFeatureSupported(String feature) {
        return m_isConnected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    }

    private static JSONObject findProduct(String sku, String skuType) {
        JSONObject product = StoreCatalog.find(sku);
        return ((product != null) && skuType.equals(product.optString("type"))) ? product : null;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.m_skus) {
            JSONObject product = findProduct(sku, params.m_skuType);
            if (product != null) skuDetailsList.add(new SkuDetails(product));
        }
        final int responseCode = m_isConnected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        m_handler.post(() -> listener.onSkuDetailsResponse(responseCode, skuDetailsList));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!m_isConnected) return BillingResponse.SERVICE_DISCONNECTED;
        if (findProduct(params.m_sku, params.m_skuType) == null) return BillingResponse.ITEM_UNAVAILABLE;
        final String sku = params.m_sku;
        Log.d("BillingClient", "purchase flow for " + sku);
        m_handler.post(() -> {
            if (StoreCatalog.isPaid(sku)) {
                m_listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(sku)));
            } else {
                m_listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
