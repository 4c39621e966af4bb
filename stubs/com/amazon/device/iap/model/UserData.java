// Stand-in for Amazon's in-app purchasing (not to be had here).
package com.amazon.device.iap.model;

public class UserData {
    private final String m_marketplace;

    public UserData(String marketplace) {
        m_marketplace = marketplace;
    }

    public String getMarketplace() {
        return m_marketplace;
    }
}
