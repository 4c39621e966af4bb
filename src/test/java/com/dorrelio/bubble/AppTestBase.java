/*
 * Common Robolectric base for the app tests. Before each test it resets the static state of the
 * app and SDK classes, sets the storage and store-catalog paths, and starts offline. The helpers
 * write the remote sequence and feed into a temporary folder, start the activity and toggle the
 * network. Each one then calls Start.settle, so assertions run on settled state. events, logged
 * and listenToProviderManager collect the three outputs the tests assert on: user events, log
 * lines and ProviderManager listener calls.
 */
package com.dorrelio.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import appstore.StoreCatalog;

import com.amazon.device.iap.PurchasingService;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.michaelflisar.gdprdialog.GDPR;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	/**
	 * Enables firebase, flurry and admob with their config, and puts one admob entry at share 100
	 * in each ad placement.
	 */
	static final String SEQUENCE = "{\"enabled\":{\"firebase\":true,\"flurry\":true,\"admob\":true},\"config\":{\"firebase\":{\"analytics_enabled\":true},"
			+ "\"flurry\":{\"api_key\":\"K\"},\"admob\":{\"interstitial_ad_unit_id\":\"i\",\"rewarded_ad_unit_id\":\"r\"}},"
			+ "\"ads\":{\"interstitial\":{\"default\":[{\"admob\":100}]},\"rewarded\":{\"default\":[{\"admob\":100}]}}}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MainActivity activity;

	/**
	 * Each test is a new process: Robolectric keeps the classes' static state between tests.
	 */
	@Before
	public void newProcess() throws Exception
	{
		for ( Class<?> type : new Class<?>[] { MainActivity.class, GrumpyActivity.class, Log.class, ProviderManager.class, SequenceClient.class,
				CrossPromoClient.class, NetworkMonitor.class, FirebaseAnalytics.class, GDPR.class, FacebookSdk.class, AccessToken.class, Profile.class,
				LoginManager.class, FirebaseAuth.class, FirebaseDatabase.class, StoreCatalog.class, PurchasingService.class } )
		{
			for ( Field field : type.getDeclaredFields() )
			{
				field.setAccessible(true);
				// Collections are checked first and cleared in place, so final ones such as
				// GrumpyActivity's event queue are emptied as well.
				if ( Modifier.isStatic(field.getModifiers()) && Collection.class.isAssignableFrom(field.getType()) )
				{
					((Collection<?>) field.get(null)).clear();
				}
				else if ( Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) )
				{
					// Booleans become false and any other non-final static becomes null; for
					// example, Log's s_logger goes back to null, so logging falls back to
					// android.util.Log.
					field.set(null, field.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		System.setProperty("firebase.storage.dir", folder.getRoot().getPath());
		// Catalog of one in-app product and one subscription, each with a price string, a currency
		// and micros; for example, 0.99 gives 990000 micros.
		System.setProperty("store.catalog", write("catalog.json", "[{\"id\":\"coins\",\"price\":\"$0.99\",\"currency\":\"USD\",\"micros\":990000,\"type\":\"inapp\"},"
				+ "{\"id\":\"vip\",\"price\":\"$4.99\",\"currency\":\"USD\",\"micros\":4990000,\"type\":\"subs\"}]").getPath());
		Start.countBackgroundTasks();
		// Every test starts offline; a test turns the network on when it needs a download.
		setNetwork(false);
	}

	File write(String path, String text) throws Exception
	{
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	void writeSequence(String json) throws Exception
	{
		// Path in the temp folder where the test's mediation sequence is written.
		write("game-backend.example/mediation/android/com-dorrelio-bubble.json", json);
	}

	void writeFeed(String json) throws Exception
	{
		write("game-backend.example/crosspromo/android/crosspromo.json", json);
	}

	MainActivity start()
	{
		// setup takes the activity through create, start and resume before settling.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/**
	 * Starts with the sequence in storage and connects, so that the providers initialize.
	 */
	MainActivity startInitialized(String sequence) throws Exception
	{
		writeSequence(sequence);
		start();
		// Connects only after the sequence is written and the activity is up, so the first
		// download finds the file.
		setNetwork(true);
		return activity;
	}

	void setNetwork(boolean on)
	{
		Start.setNetwork(RuntimeEnvironment.getApplication(), on);
		settle();
	}

	static void settle()
	{
		Start.settle();
	}

	static void idleFor(long ms)
	{
		// Moves the main looper clock forward by the given time, then settles whatever that time
		// set off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/**
	 * The user events queued since the last call, as "name data".
	 */
	static List<String> events()
	{
		// Settles first so pending events are queued. Polling drains the queue, so each call
		// returns only new events; null data reads as "null", for example
		// "providerManagerOnInterstitialReady null".
		settle();
		List<String> events = new ArrayList<>();
		for ( String[] event; (event = GrumpyActivity.pollUserEvent()) != null; )
		{
			events.add(event[0] + " " + event[1]);
		}
		return events;
	}

	/**
	 * What was logged under the tag, also through Crashlytics once the game's Log goes there.
	 */
	static List<String> logged(String tag)
	{
		List<String> messages = new ArrayList<>();
		for ( ShadowLog.LogItem item : ShadowLog.getLogs() )
		{
			if ( item.tag.equals(tag) )
			{
				messages.add(item.msg);
			}
			else if ( item.tag.equals("Crashlytics") && item.msg.startsWith(tag + ": ") )
			{
				// Strips the tag and ": " from a forwarded line; for example, with tag Grumpy,
				// "Grumpy: hello" becomes "hello" through substring(8).
				messages.add(item.msg.substring(tag.length() + 2));
			}
		}
		return messages;
	}

	void drawFrame()
	{
		Start.drawFrame(activity);
	}

	static Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	static void clickDialogButton(int which)
	{
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	/**
	 * Takes ProviderManager's listener calls instead of MainActivity, as "name[arguments]".
	 */
	static List<String> listenToProviderManager()
	{
		List<String> calls = new ArrayList<>();
		// Every listener method is recorded and returns null; for example,
		// onInterstitialFailedToFill("default", true) becomes "onInterstitialFailedToFill[default,
		// true]", and a call with no arguments becomes just "onInitialize".
		ProviderManager.getInstance().setEventListener((EventListener) Proxy.newProxyInstance(EventListener.class.getClassLoader(),
				new Class<?>[] { EventListener.class }, (proxy, method, args) ->
				{
					calls.add(method.getName() + (args != null ? Arrays.toString(args) : ""));
					return null;
				}));
		return calls;
	}
}
