// Stand-in for Amazon's in-app purchasing (not to be had here).
package com.amazon.device.iap.model;

public class Receipt {
    private final String m_sku;

    public Receipt(String sku) {
        m_sku = sku;
    }

    public String getSku() {
        return m_sku;
    }
}
