// Stand-in for Amazon's in-app purchasing (not to be had here).
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Unlike Amazon's class, this stub carries no request status or request id.
 */
public class ProductDataResponse {
    private final Map<String, Product> m_productData;
    private final Set<String> m_unavailableSkus;

    public ProductDataResponse(Map<String, Product> productData, Set<String> unavailableSkus) {
        m_productData = productData;
        m_unavailableSkus = unavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return m_productData;
    }

    public Set<String> getUnavailableSkus() {
        return m_unavailableSkus;
    }
}
