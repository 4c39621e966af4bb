// Stand-in for Google Play Billing (not to be had here).
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike Play Billing's class, this one offers no getSkusList or getSkuType getters.
 */
public class SkuDetailsParams {
    List<String> m_skus;
    String m_skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams m_params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            m_params.m_skus = skus;
            return this;
        }

        public Builder setType(String skuType) {
            m_params.m_skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return m_params;
        }
    }
}
