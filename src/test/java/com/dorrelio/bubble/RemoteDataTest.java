/*
 * Tests downloading the mediation sequence and cross-promo feed, with fallback to saved copies,
 * and tests the network monitor. Downloads start when setNetwork(true) connects. A good download
 * is saved in the admanager_prefs preferences and a bad one leaves the saved copy in place. The
 * monitor test checks that connect notices reach listeners only while at least one activity is
 * started.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RemoteDataTest extends AppTestBase
{
	private SharedPreferences preferences()
	{
		return activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void sequenceAndFeedDownloadAndAreSavedWhenTheNetworkConnects() throws Exception
	{
		writeFeed("{\"apps\":[]}");
		startInitialized("{\"enabled\":{}}");
		// Each download is stored as its exact JSON text under the keys sequence and crosspromo.
		assertEquals("{\"enabled\":{}}", preferences().getString("sequence", null));
		assertEquals("{\"apps\":[]}", preferences().getString("crosspromo", null));
		assertTrue(logged("Grumpy").containsAll(asList("onMediationServerSuccess", "onCrossPromoServerSuccess")));
	}

	@Test
	public void sequenceFallsBackToTheSavedCopyThenTheBuiltInOne() throws Exception
	{
		start();
		List<String> calls = new ArrayList<>();
		SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener()
		{
			public void onSequenceServerSuccess()
			{
				calls.add("success");
			}

			public void onSequenceServerError(String reason)
			{
				calls.add("error " + reason);
			}

			public void onSequenceDownloaded(JSONObject sequence)
			{
				calls.add("sequence " + sequence.optJSONObject("enabled").keys().next());
			}
		});
		setNetwork(true);
		// With no file written, the download fails and the built-in sequence, whose first enabled
		// provider is admob, is delivered.
		assertEquals(asList("error firebaseFailure", "sequence admob"), calls);
		assertTrue(logged("Grumpy").contains("onMediationServerError: firebaseFailure"));

		calls.clear();
		writeSequence("{\"enabled\":{\"flurry\":true}}");
		SequenceClient.getInstance().reload(activity);
		settle();
		writeSequence("not json");
		SequenceClient.getInstance().reload(activity);
		settle();
		// The second reload gets "not json", so it reports parseRemoteJSON and delivers the saved
		// flurry copy; the preference keeps that copy.
		assertEquals(asList("success", "sequence flurry", "error parseRemoteJSON", "sequence flurry"), calls);
		assertEquals("{\"enabled\":{\"flurry\":true}}", preferences().getString("sequence", null));
	}

	@Test
	public void feedThatFailsToParseIsReportedAndTheSavedCopyLoads() throws Exception
	{
		start();
		// Seeds a saved feed, so a download that fails to parse falls back to it and the offerwall
		// is ready.
		preferences().edit().putString("crosspromo", "{\"apps\":[{\"name\":\"A\",\"url\":\"u\"}]}").commit();
		writeFeed("not json");
		setNetwork(true);
		assertTrue(logged("Grumpy").contains("onCrossPromoServerError: parseRemoteJSON"));
		assertEquals("A", CrossPromoClient.getInstance().getJSONObject().getJSONArray("apps").getJSONObject(0).getString("name"));
		assertTrue(MainActivity.isOfferwallReady());
	}

	@Test
	public void networkMonitorListensWhileAnyActivityIsStartedAndTellsOnlyConnects()
	{
		NetworkMonitor monitor = NetworkMonitor.getInstance();
		List<String> notices = new ArrayList<>();
		monitor.addListener(() -> notices.add("connected"));
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		monitor.onActivityStart(first);
		monitor.onActivityStart(second);
		setNetwork(false);
		setNetwork(true);
		monitor.onActivityStop(first);
		setNetwork(true);
		monitor.onActivityStop(second);
		monitor.onActivityStop(second);
		setNetwork(true);
		// Two notices: from the connects at 1052 and 1054, while the second activity is still
		// started. Going offline sends nothing, and after both activities stop the last connect
		// sends nothing, while the monitor still reports the network as connected.
		assertEquals(asList("connected", "connected"), notices);
		assertTrue(monitor.isNetworkConnected());
	}
}
