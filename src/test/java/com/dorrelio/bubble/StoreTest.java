package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import appstore.StoreCatalog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoreTest extends AppTestBase
{
	/**
	 * Writes the "dorrelio.store" meta-data into the installed package info of
	 * com.dorrelio.bubble.
	 */
	static void setStore(String store)
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.dorrelio.bubble").applicationInfo.metaData.putString("dorrelio.store", store);
	}

	@Test
	public void googlePlayPurchaseFlowEndsCancelledWithNothingDelivered()
	{
		start();
		events();
		assertTrue(MainActivity.areInAppPurchasesInitialized() && MainActivity.hasInAppPurchases());
		assertTrue(MainActivity.requestInAppPurchaseInfo("coins"));
		assertEquals(asList("inAppPurchaseInfoReceived coins"), events());
		// The price is the formatted price string that the catalog holds for coins.
		assertEquals("$0.99", MainActivity.getInAppPurchasePrice("coins"));
		assertTrue(MainActivity.doInAppPurchase("coins"));
		// Coins was never marked paid in this test, so the flow ends as a cancel.
		assertEquals(asList("inAppPurchaseCancelled coins"), events());
	}

	@Test
	public void amazonPurchaseFlowDeliversOnlyWhatIsPaidAndLogsItsPrice()
	{
		setStore("amazon");
		StoreCatalog.markPaid("coins");
		start();
		events();
		assertTrue(MainActivity.areInAppPurchasesInitialized() && MainActivity.hasInAppSubscriptions());
		assertTrue(MainActivity.requestInAppPurchaseInfo("coins"));
		assertTrue(MainActivity.doInAppPurchase("coins"));
		assertTrue(MainActivity.doInAppSubscription("vip"));
		// Under Amazon, coins succeeds because it was marked paid, while the unpaid subscription
		// vip comes back cancelled. The events arrive in call order.
		assertEquals(asList("inAppPurchaseInfoReceived coins", "inAppPurchaseSucceeded coins", "inAppPurchaseCancelled vip"), events());
		MainActivity.logPurchase("coins");
		assertTrue(logged("Grumpy").contains("purchased coins for USD 0.99"));
	}

	@Test
	public void unknownProductHasNoInfoNorPrice()
	{
		start();
		events();
		assertTrue(MainActivity.requestInAppPurchaseInfo("nope"));
		// An id missing from the catalog fails its info request, has an empty price, and cannot
		// start a purchase.
		assertEquals(asList("inAppPurchaseInfoFailed nope"), events());
		assertEquals("", MainActivity.getInAppPurchasePrice("nope"));
		assertFalse(MainActivity.doInAppPurchase("nope"));
	}

	@Test
	public void paidPurchaseReachesTheGameAndIsReportedForAttribution() throws Exception
	{
		StoreCatalog.markPaid("coins");
		startInitialized(SEQUENCE);
		MainActivity.requestInAppPurchaseInfo("coins");
		MainActivity.doInAppPurchase("coins");
		assertTrue(events().contains("inAppPurchaseSucceeded coins"));
		MainActivity.logPurchase("coins");
		assertTrue(logged("FirebaseAnalytics").contains("event purchase Bundle[{coins=USD 0.99}]"));
	}

	@Test
	public void subscriptionIsBoughtAsASubscriptionOnly()
	{
		start();
		events();
		assertTrue(MainActivity.hasInAppSubscriptions());
		assertTrue(MainActivity.requestInAppPurchaseInfo("vip"));
		assertEquals(asList("inAppPurchaseInfoReceived vip"), events());
		assertTrue(MainActivity.doInAppSubscription("vip"));
		// Coins is not a subscription, so buying it as one is refused at once with false and adds
		// no event. The only event is vip's cancel.
		assertFalse(MainActivity.doInAppSubscription("coins"));
		assertEquals(asList("inAppPurchaseCancelled vip"), events());
	}

	@Test
	public void storeThatIsNotConnectedStartsNothing()
	{
		start();
		// A store built directly is never connected, so each request returns false; after
		// onDestroy and a settle, the purchase still returns false.
		AndroidStore store = new AndroidStoreGoogle(activity);
		assertFalse(store.isInitialized());
		assertFalse(store.requestStoreProductInfo("coins"));
		assertFalse(store.purchaseStoreProduct("coins"));
		store.onDestroy();
		settle();
		assertFalse(store.purchaseStoreProduct("coins"));
	}
}
