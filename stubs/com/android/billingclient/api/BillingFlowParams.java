// Stand-in for Google Play Billing (not to be had here).
package com.android.billingclient.api;

/**
 * Unlike Play Billing's class, this one offers no getSku or getSkuType getters.
 */
public class BillingFlowParams {
    String m_sku;
    String m_skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams m_params = new BillingFlowParams();

        public Builder setSku(String sku) {
            m_params.m_sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            m_params.m_skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return m_params;
        }
    }
}
