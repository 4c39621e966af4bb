// Stand-in for Google Play Billing (not to be had here): the details of a catalog entry.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject m_product;

    SkuDetails(JSONObject product) {
        m_product = product;
    }

    public String getPrice() {
        return m_product.optString("price");
    }

    public String getPriceCurrencyCode() {
        return m_product.optString("currency");
    }

    public long getPriceAmountMicros() {
        return m_product.optLong("micros");
    }
}
