package com.dorrelio.bubble;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorrelio.grumpy.Log;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

/**
 * Amazon through its in-app purchasing library. Products carry only a formatted price, so the
 * currency comes from the user's marketplace and the micros from the price's digits.
 */
public class AndroidStoreAmazon extends AndroidStore implements PurchasingListener
{
	private final static String TAG = "AndroidStoreAmazon";

	private String m_currencyCode = null;

	/** The product whose purchase runs, as the failure answers carry no receipt. */
	private String m_purchasingProductId = null;

	public AndroidStoreAmazon(MainActivity activity)
	{
		super(activity);
		m_areSubscriptionsSupported = true;
		PurchasingService.registerListener(activity.getApplicationContext(), this);
	}

	@Override
	public void onResume()
	{
		PurchasingService.getUserData();
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		Log.d(TAG, "user data: " + response.getRequestStatus());
		m_isInitialized = true;
		m_isEnabled = (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL);
		if ( m_isEnabled )
		{
			m_currencyCode = Currency.getInstance(new Locale("", response.getUserData().getMarketplace())).getCurrencyCode();
		}
	}

	@Override
	public boolean requestStoreProductInfo(String productId)
	{
		if ( !m_isEnabled )
		{
			return false;
		}
		PurchasingService.getProductData(Collections.singleton(productId));
		return true;
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		for ( Product product : response.getProductData().values() )
		{
			String price = product.getPrice();
			long priceAmountMicros = new BigDecimal(price.replaceAll("[^0-9.,]", "").replace(',', '.')).movePointRight(6).longValue();
			onProductInfoReceived(product.getSku(), price, m_currencyCode, priceAmountMicros);
		}
		for ( String productId : response.getUnavailableSkus() )
		{
			m_activity.enqueueUserEvent("inAppPurchaseInfoFailed", productId);
		}
	}

	@Override
	public boolean purchaseStoreProduct(String productId)
	{
		if ( !m_isEnabled )
		{
			return false;
		}
		m_purchasingProductId = productId;
		PurchasingService.purchase(productId);
		return true;
	}

	/**
	 * A subscription is bought as its parent product.
	 */
	@Override
	public boolean subscribeToStoreProduct(String productId)
	{
		return purchaseStoreProduct(productId);
	}

	/**
	 * Only SUCCESSFUL carries a receipt, the store's word that it is paid. FAILED is also how a
	 * cancel by the user comes back.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		Log.d(TAG, "purchase response: " + response.getRequestStatus());
		switch ( response.getRequestStatus() )
		{
			case SUCCESSFUL:
				m_activity.enqueueUserEvent("inAppPurchaseSucceeded", response.getReceipt().getSku());
				break;
			case FAILED:
				m_activity.enqueueUserEvent("inAppPurchaseCancelled", m_purchasingProductId);
				break;
			default:
				m_activity.enqueueUserEvent("inAppPurchaseFailed", m_purchasingProductId);
		}
	}
}
