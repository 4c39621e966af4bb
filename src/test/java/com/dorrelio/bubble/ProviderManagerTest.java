/*
 * Tests how ProviderManager routes events, milestones and consent to the reporting providers,
 * judged by what those providers log. setSimCountry picks the country and so whether the GDPR
 * dialog applies. Each test starts with a sequence already in storage, connects, and then reads
 * the log lines through logged. The last test covers a local notification scheduled with the alarm
 * shadow.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.dorrelio.admanager.provider.ProviderManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ProviderManagerTest extends AppTestBase
{
	private static void setSimCountry(String country)
	{
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(country);
	}

	@Test
	public void eventsReachEveryReportingProviderOrTheOneNamed() throws Exception
	{
		startInitialized(SEQUENCE);
		MainActivity.reportEvent("level_up");
		MainActivity.reportEventWithData("level_up", "score", "10");
		ProviderManager.getInstance().reportEvent(activity, "flurry", "only_flurry");
		// The first FirebaseAnalytics line and the first four FlurryAgent lines come before these
		// events and are skipped; only_flurry is sent to flurry alone, so Firebase shows two
		// events and Flurry three.
		assertEquals(asList("event level_up Bundle[{}]", "event level_up Bundle[{score=10}]"), logged("FirebaseAnalytics").subList(1, 3));
		assertEquals(asList("event level_up", "event level_up {score=10}", "event only_flurry"), logged("FlurryAgent").subList(4, 7));
	}

	@Test
	public void installMilestoneGoesToAttributionAndTheReportingProviders() throws Exception
	{
		startInitialized(SEQUENCE);
		MainActivity.reportInstallMilestone("2LevelsMilestone");
		MainActivity.reportInstallMilestone("3LevelsMilestone");
		// The two milestones give one attribution event, and Firebase's second line is the 3-level
		// event.
		assertEquals(asList("event EVENT_LEVEL_ACHIEVED"), logged("AITrackingReceiver"));
		assertEquals("event 3_levels_completed Bundle[{}]", logged("FirebaseAnalytics").get(1));
	}

	@Test
	public void onlyEnabledProvidersInitializeWithTheirConfigAndConsentRequiredOnesWaitForConsent() throws Exception
	{
		setSimCountry("de");
		startInitialized("{\"enabled\":{\"flurry\":true,\"firebase\":false},\"config\":{\"flurry\":{\"api_key\":\"K\"},\"firebase\":{\"analytics_enabled\":true}}}");
		List<String> calls = listenToProviderManager();
		// Declining keeps both silent. After consent, flurry initializes, but firebase stays
		// silent because the sequence disables it, and the listener still records onInitialize
		// only once.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(logged("FlurryAgent").isEmpty());
		assertTrue(logged("FirebaseAnalytics").isEmpty());
		assertEquals(asList("onInitialize"), calls);

		MainActivity.showGDPRConsentDialog();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(logged("FlurryAgent").contains("init"));
		assertTrue(logged("FirebaseAnalytics").isEmpty());
		assertEquals(asList("onInitialize"), calls);
	}

	@Test
	public void providerWithoutConfigIsInitializedWithAnEmptyObject() throws Exception
	{
		startInitialized("{\"enabled\":{\"flurry\":true}}");
		// Flurry has no config, so its provider logs "not initialized" and the agent is never
		// called.
		assertTrue(logged("FlurryReportingProvider").contains("not initialized"));
		assertTrue(logged("FlurryAgent").isEmpty());
	}

	@Test
	public void consentDialogInTheEEAAnswersEveryProvider() throws Exception
	{
		setSimCountry("fr");
		startInitialized(SEQUENCE);
		// A French SIM makes the user a GDPR subject, with consent false until accepted; each
		// dialog answer turns Firebase collection off or on.
		assertTrue(MainActivity.isGDPRSubject());
		assertFalse(ProviderManager.getInstance().getUserConsent());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(asList("collection off"), logged("FirebaseAnalytics"));
		MainActivity.showGDPRConsentDialog();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("collection off", "collection on"), logged("FirebaseAnalytics"));
		assertTrue(ProviderManager.getInstance().getUserConsent());
	}

	@Test
	public void outsideTheEEAConsentIsGivenUntilTheUserDeclines() throws Exception
	{
		setSimCountry("us");
		startInitialized(SEQUENCE);
		assertFalse(MainActivity.isGDPRSubject());
		// Outside the EEA, consent is true from the start and collection is on until the user
		// declines.
		assertTrue(ProviderManager.getInstance().getUserConsent());
		assertEquals(asList("collection on"), logged("FirebaseAnalytics"));
		MainActivity.showGDPRConsentDialog();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ProviderManager.getInstance().getUserConsent());
		assertEquals(asList("collection on", "collection off"), logged("FirebaseAnalytics"));
	}

	@Test
	public void localNotificationIsPostedAfterItsSeconds()
	{
		// Alarms fire when their time passes, so moving the clock 4 seconds posts nothing, and 1
		// more second reaches the 5 seconds and posts the notification.
		ShadowAlarmManager.setAutoSchedule(true);
		start();
		MainActivity.enableLocalNotification("Come back", "The bubbles miss you", 5);
		NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
		idleFor(4000);
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
		idleFor(1000);
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The bubbles miss you", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
