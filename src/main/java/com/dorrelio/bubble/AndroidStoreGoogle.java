/*
 * Connects the app to Google Play through the Play Billing library and turns its answers into user
 * events on the activity's queue. The constructor opens the connection, and its callback sets the
 * enabled and subscription flags that guard every request. A product-info request asks for the
 * product as an in-app item first and falls back to a subscription query. A purchase launches the
 * billing flow and remembers the product id. The result arrives in onPurchasesUpdated, which
 * reports success, cancel or failure.
 */
package com.dorrelio.bubble;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dorrelio.grumpy.Log;

import java.util.Collections;
import java.util.List;

/**
 * Google Play through the Play Billing library. Product info is asked for as an in-app product,
 * then as a subscription.
 */
public class AndroidStoreGoogle extends AndroidStore implements PurchasesUpdatedListener
{
	private final static String TAG = "AndroidStoreGoogle";

	/**
	 * One client for the object's whole life, with this object as its purchases listener, so every
	 * purchase result reaches onPurchasesUpdated; onDestroy ends its connection.
	 */
	private final BillingClient m_billingClient;

	/** The product whose purchase flow runs, as the cancel and failure answers name none. */
	private String m_purchasingProductId;

	public AndroidStoreGoogle(MainActivity activity)
	{
		super(activity);
		m_billingClient = BillingClient.newBuilder(activity).setListener(this).build();
		m_billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(int responseCode)
			{
				Log.d(TAG, "billing setup finished: " + responseCode);
				m_isInitialized = true;
				// m_isInitialized is set on any outcome, but requests run only after an OK setup.
				m_isEnabled = (responseCode == BillingClient.BillingResponse.OK);
				// The && skips the feature query when setup failed, so subscriptions count as
				// unsupported then.
				m_areSubscriptionsSupported = m_isEnabled && m_billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				Log.d(TAG, "billing service disconnected");
				// Only disables the store: requests return false until m_isEnabled is set again.
				m_isEnabled = false;
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// Cleared before the connection ends, so later requests return false instead of using the
		// ended client.
		m_isEnabled = false;
		m_billingClient.endConnection();
	}

	@Override
	public boolean requestStoreProductInfo(String productId)
	{
		if ( !m_isEnabled )
		{
			return false;
		}
		queryProduct(productId, BillingClient.SkuType.INAPP);
		return true;
	}

	/**
	 * Asks for one product; an error code, a null list or an empty list counts as a miss. Example:
	 * for a subscription id, the INAPP query misses, the retry as SUBS finds it, and its details
	 * are reported. A miss on SUBS ends with inAppPurchaseInfoFailed, so no more than two queries
	 * run per request.
	 */
	private void queryProduct(final String productId, final String skuType)
	{
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(productId)).setType(skuType).build();
		m_billingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) ->
		{
			if ( responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && !skuDetailsList.isEmpty() )
			{
				// The query names a single id, so the first entry is that product.
				SkuDetails details = skuDetailsList.get(0);
				onProductInfoReceived(productId, details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros());
			}
			else if ( skuType.equals(BillingClient.SkuType.INAPP) )
			{
				queryProduct(productId, BillingClient.SkuType.SUBS);
			}
			else
			{
				m_activity.enqueueUserEvent("inAppPurchaseInfoFailed", productId);
			}
		});
	}

	@Override
	public boolean purchaseStoreProduct(String productId)
	{
		return launchBillingFlow(productId, BillingClient.SkuType.INAPP);
	}

	@Override
	public boolean subscribeToStoreProduct(String productId)
	{
		return launchBillingFlow(productId, BillingClient.SkuType.SUBS);
	}

	private boolean launchBillingFlow(String productId, String skuType)
	{
		if ( !m_isEnabled )
		{
			return false;
		}
		BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setType(skuType).build();
		int responseCode = m_billingClient.launchBillingFlow(m_activity, params);
		Log.d(TAG, "launchBillingFlow " + productId + ": " + responseCode);
		// A launch that fails leaves the earlier product id in place and returns false to the
		// caller.
		if ( responseCode != BillingClient.BillingResponse.OK )
		{
			return false;
		}
		// Set only after a successful launch; the cancel and failure events name this id, which
		// stays null until a flow has launched.
		m_purchasingProductId = productId;
		return true;
	}

	/**
	 * Purchases come only with OK, which is the store's word that they are paid.
	 */
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
	{
		// OK with a null list falls through to the failure branch; each purchase in the list gets
		// its own success event.
		if ( responseCode == BillingClient.BillingResponse.OK && purchases != null )
		{
			for ( Purchase purchase : purchases )
			{
				m_activity.enqueueUserEvent("inAppPurchaseSucceeded", purchase.getSku());
			}
		}
		else if ( responseCode == BillingClient.BillingResponse.USER_CANCELED )
		{
			m_activity.enqueueUserEvent("inAppPurchaseCancelled", m_purchasingProductId);
		}
		else
		{
			m_activity.enqueueUserEvent("inAppPurchaseFailed", m_purchasingProductId);
		}
	}
}
