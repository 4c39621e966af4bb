package com.dorrelio.bubble;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * What the stores share: whether the store connected and purchases are possible, and the product
 * details that arrived. Each subclass binds it to its store's billing library. What the store
 * answers reaches the game as the user events inAppPurchaseInfoReceived, inAppPurchaseInfoFailed,
 * inAppPurchaseSucceeded, inAppPurchaseFailed and inAppPurchaseCancelled, with the product id as
 * data.
 */
public abstract class AndroidStore
{
	protected final MainActivity m_activity;

	/** The store answered the connection. */
	protected boolean m_isInitialized = false;

	/** Purchases are possible. */
	protected boolean m_isEnabled = false;

	protected boolean m_areSubscriptionsSupported = false;

	private static class ProductDetails
	{
		String price;
		String currencyCode;
		long priceAmountMicros;
	}

	/** By product id, once they arrived. */
	private final Map<String, ProductDetails> m_productDetails = new HashMap<>();

	protected AndroidStore(MainActivity activity)
	{
		m_activity = activity;
	}

	public void onStart() {}

	public void onStop() {}

	public void onPause() {}

	public void onResume() {}

	public void onDestroy() {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public boolean isInitialized()
	{
		return m_isInitialized;
	}

	public boolean isEnabled()
	{
		return m_isEnabled;
	}

	public boolean areSubscriptionsSupported()
	{
		return m_areSubscriptionsSupported;
	}

	/** Answers whether the request went out; the details arrive later. */
	public abstract boolean requestStoreProductInfo(String productId);

	/** Answers whether the purchase flow started. */
	public abstract boolean purchaseStoreProduct(String productId);

	public abstract boolean subscribeToStoreProduct(String productId);

	public String getStoreProductPrice(String productId)
	{
		ProductDetails details = m_productDetails.get(productId);
		return details != null ? details.price : "";
	}

	public String getStoreProductPriceCurrencyCode(String productId)
	{
		ProductDetails details = m_productDetails.get(productId);
		return details != null ? details.currencyCode : null;
	}

	public int getStoreProductPriceAmountMicros(String productId)
	{
		ProductDetails details = m_productDetails.get(productId);
		return details != null ? (int) details.priceAmountMicros : 0;
	}

	protected void onProductInfoReceived(String productId, String price, String currencyCode, long priceAmountMicros)
	{
		ProductDetails details = new ProductDetails();
		details.price = price;
		details.currencyCode = currencyCode;
		details.priceAmountMicros = priceAmountMicros;
		m_productDetails.put(productId, details);
		m_activity.enqueueUserEvent("inAppPurchaseInfoReceived", productId);
	}
}
