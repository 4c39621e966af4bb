// Stand-in for Amazon's in-app purchasing (not to be had here): products come from
// appstore.StoreCatalog; a purchase fails, as a cancel does, unless a test marked the product
// paid. Answers come on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import appstore.StoreCatalog;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PurchasingService {
    private static PurchasingListener s_listener;
    private static final Handler s_handler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored in this stub, whereas Amazon's SDK uses it.
     */
    public static void registerListener(Context context, PurchasingListener listener) {
        s_listener = listener;
    }

    public static RequestId getUserData() {
        final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(Locale.getDefault().getCountry()));
        s_handler.post(() -> s_listener.onUserDataResponse(response));
        return new RequestId();
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> productData = new HashMap<>();
        Set<String> unavailableSkus = new HashSet<>();
        for (String sku : skus) {
            JSONObject product = StoreCatalog.find(sku);
            if (product != null) productData.put(sku, new Product(sku, product.optString("price"))); else unavailableSkus.add(sku);
        }
        final ProductDataResponse response = new ProductDataResponse(productData, unavailableSkus);
        s_handler.post(() -> s_listener.onProductDataResponse(response));
        return new RequestId();
    }

    /**
     * No purchase screen appears here: the result depends only on the catalog and markPaid.
     */
    public static RequestId purchase(String sku) {
        Log.d("PurchasingService", "purchase " + sku);
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        if (StoreCatalog.find(sku) == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (StoreCatalog.isPaid(sku)) {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(status, (status == PurchaseResponse.RequestStatus.SUCCESSFUL) ? new Receipt(sku) : null);
        s_handler.post(() -> s_listener.onPurchaseResponse(response));
        return new RequestId();
    }
}
