/*
 * Robolectric tests of interstitial, rewarded and cross-promo ads, run through MainActivity's
 * static calls. The tests check the user events from events() and the ProviderManager listener
 * calls recorded by listenToProviderManager. Each test writes the mediation sequence and then
 * turns the network on, because providers load only after a connect. TestProvider gives a test a
 * provider whose fill it fixes, so it can check how entries are chosen by share and how failures
 * are reported.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderManager;

import java.util.List;

import org.junit.Test;

public class AdsTest extends AppTestBase
{
	/**
	 * An interstitial provider of the test's own, which fills or not.
	 */
	static class TestProvider extends InterstitialProvider
	{
		private final String m_id;
		private final boolean m_fills;
		/**
		 * True only between a filling load and the next show.
		 */
		private boolean m_isLoaded;

		TestProvider(String id, boolean fills)
		{
			m_id = id;
			m_fills = fills;
			// Registers itself on construction, so creating one is enough to make its id known to
			// the sequence.
			ProviderManager.getInstance().registerProvider(this);
		}

		public String getId()
		{
			return m_id;
		}

		public void load(Activity activity)
		{
			m_isLoaded = m_fills;
			if ( m_fills ) onAdLoaded(); else onAdFailedToLoad("no fill");
		}

		public boolean isReady()
		{
			return m_isLoaded;
		}

		public void show(Activity activity)
		{
			// Cleared on show, so a second show finds this provider not ready until it loads
			// again.
			m_isLoaded = false;
			onAdOpened();
		}
	}

	@Test
	public void interstitialAndRewardedAdsShowCloseAndLoadAgain() throws Exception
	{
		startInitialized(SEQUENCE);
		assertTrue(events().containsAll(asList("providerManagerOnInterstitialReady null", "providerManagerOnRewardedAdReady null")));
		assertTrue(MainActivity.isInterstitialAdReady() && MainActivity.isRewardedAdReady());

		MainActivity.showInterstitialAd();
		assertTrue(dialog().isShowing());
		dialog().onBackPressed();
		// Closing the interstitial sends three events in this order: closed, then unavailable,
		// then ready once it has loaded again.
		assertEquals(asList("providerManagerOnInterstitialClosed null", "providerManagerOnInterstitialUnavailable null", "providerManagerOnInterstitialReady null"), events());

		MainActivity.showRewardedAd();
		// The rewarded ad stays open for 5 seconds before the close, and the close then reports 1;
		// the close at 462 comes at once and reports 0.
		idleFor(5000);
		dialog().onBackPressed();
		assertEquals("providerManagerOnRewardedAdClosed 1", events().get(0));
		MainActivity.showRewardedAd();
		dialog().onBackPressed();
		assertEquals("providerManagerOnRewardedAdClosed 0", events().get(0));
	}

	@Test
	public void crossPromoWallOpensTheAppsAndTheBackKeyClosesIt() throws Exception
	{
		writeFeed("{\"apps\":[{\"name\":\"Golf\",\"url\":\"https://example.com/golf\"},{\"name\":\"Chess\",\"url\":\"https://example.com/chess\"}]}");
		start();
		setNetwork(true);
		assertTrue(events().contains("providerManagerOnCrossPromoWallReady null"));
		assertTrue(MainActivity.isOfferwallReady());
		MainActivity.showOfferwall();
		ViewGroup content = activity.findViewById(android.R.id.content);
		LinearLayout wall = (LinearLayout) content.getChildAt(1);
		// The wall has three children for the feed's two apps, and clicking child 1 opens the URL
		// of the second app.
		assertEquals(3, wall.getChildCount());
		wall.getChildAt(1).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/chess", started.getDataString());

		// The first back press only removes the wall, leaving one child in the content view; the
		// second finishes the activity.
		activity.onBackPressed();
		assertEquals(1, content.getChildCount());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showTakesTheFirstReadyEntryOnItsShareAndSkipsProvidersThatAreNotThere() throws Exception
	{
		start();
		new TestProvider("unity", true);
		new TestProvider("vungle", true);
		List<String> calls = listenToProviderManager();
		// facebook is listed first but no such provider is registered, so it is skipped; unity has
		// share 0, so vungle at 100 is the entry shown.
		writeSequence("{\"enabled\":{\"unity\":true,\"vungle\":true},\"ads\":{\"interstitial\":{\"default\":[{\"facebook\":100},{\"unity\":0},{\"vungle\":100}]}}}");
		setNetwork(true);
		MainActivity.showInterstitialAd();
		assertEquals("onInterstitialOpened[default, vungle]", calls.get(calls.size() - 1));
		MainActivity.showInterstitialAd();
		// show cleared vungle's ready flag, so nothing is ready and the failure names an empty
		// provider.
		assertEquals("onInterstitialFailedToShow[default, ]", calls.get(calls.size() - 1));
	}

	@Test
	public void placementWhoseProvidersAllFailDoesNotFillAndIsUnavailable() throws Exception
	{
		start();
		new TestProvider("unity", false);
		List<String> calls = listenToProviderManager();
		writeSequence("{\"enabled\":{\"unity\":true,\"admob\":true},\"config\":{\"admob\":{\"rewarded_ad_unit_id\":\"r\"}},"
				+ "\"ads\":{\"interstitial\":{\"default\":[{\"unity\":100}]},\"rewarded\":{\"default\":[{\"admob\":100}]}}}");
		setNetwork(true);
		assertTrue(calls.containsAll(asList("onInterstitialFailedToFill[default, true]", "onInterstitialUnavailable[default]")));

		// Offline from here, so after the rewarded close the admob reload fails, which gives the
		// four calls, ending in unavailable.
		setNetwork(false);
		MainActivity.showRewardedAd();
		dialog().onBackPressed();
		settle();
		assertEquals(asList("onRewardedAdClosed[default, admob, false]", "onRewardedAdUnavailable[default]", "onRewardedAdFailedToFill[default, false]",
				"onRewardedAdUnavailable[default]"), calls.subList(calls.size() - 4, calls.size()));
	}
}
