// Stand-in for Google Play Billing (not to be had here).
package com.android.billingclient.api;

public class Purchase {
    private final String m_sku;

    Purchase(String sku) {
        m_sku = sku;
    }

    public String getSku() {
        return m_sku;
    }
}
