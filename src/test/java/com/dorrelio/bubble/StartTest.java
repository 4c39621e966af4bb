/*
 * Tests MainActivity's start-up and the static calls the game makes on it. Each test begins with
 * start() and then checks the view tree, the events queue or the log lines that logged() returns,
 * all helpers of AppTestBase. The simulated network is off at first, so tests that depend on it
 * switch it on with setNetwork(true) partway through and compare what happens before and after.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.Log;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase
{
	@Test
	public void startShowsTheWhiteSplashAndSetsUpStoreLoginAndAds()
	{
		start();
		// The splash is the root layout's first child: a RelativeLayout with a white background
		// that holds a StretchyImageView.
		RelativeLayout splash = (RelativeLayout) activity.getRootLayout().getChildAt(0);
		assertEquals(Color.WHITE, ((ColorDrawable) splash.getBackground()).getColor());
		assertTrue(splash.getChildAt(0) instanceof MainActivity.StretchyImageView);
		assertTrue(MainActivity.areInAppPurchasesInitialized());
		assertTrue(MainActivity.hasUserLogin());
		assertTrue(ProviderManager.getInstance().isCreated());
		// After start the only event is the login status, reported as logged out.
		assertEquals(asList("userLoginStatusChanged LOGGED_OUT"), events());
	}

	@Test
	public void removeSplashScreenFadesTheSplashOutThenRemovesIt()
	{
		start();
		MainActivity.removeSplashScreen();
		// Frames are drawn between clock steps so that the fade animation advances. After 100 ms
		// the splash is still attached; only after 300 ms in all, plus a settle, has it been
		// removed.
		drawFrame();
		idleFor(100);
		drawFrame();
		assertEquals(1, activity.getRootLayout().getChildCount());
		idleFor(200);
		drawFrame();
		settle();
		assertEquals(0, activity.getRootLayout().getChildCount());
	}

	@Test
	public void loadingIndicatorIsOneSpinnerAtTheBottomCentreUntilHidden()
	{
		start();
		MainActivity.showLoadingIndicator();
		// A second show must not add a second spinner, so the root still holds just the splash and
		// one indicator, a count of 2.
		MainActivity.showLoadingIndicator();
		RelativeLayout root = activity.getRootLayout();
		assertEquals(2, root.getChildCount());
		int[] rules = ((RelativeLayout.LayoutParams) root.getChildAt(1).getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
		MainActivity.hideLoadingIndicator();
		// Hiding the indicator leaves only the splash.
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void appFactsAndQuit()
	{
		start();
		assertEquals("com.dorrelio.bubble", MainActivity.getAppPackageName());
		assertEquals("bubble", MainActivity.getAppArtSetName());
		assertTrue(MainActivity.getPicturesPath().endsWith("Pictures"));
		// Reachability follows the simulated network, which stays off until setNetwork(true).
		assertFalse(MainActivity.isNetworkReachable());
		setNetwork(true);
		assertTrue(MainActivity.isNetworkReachable());
		MainActivity.quitApp();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveImageAsPhotoAddsAnImagesRowForTheFile() throws Exception
	{
		start();
		File photo = write("Shots/photo.jpg", "jpeg");
		MainActivity.saveImageAsPhoto(photo.getPath());
		// The first insert on the content resolver is the gallery row. Its bucket name is the
		// parent folder "Shots" in lower case, and its size of 4 is the length of the content
		// "jpeg".
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("shots", values.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		assertEquals(4L, (long) values.getAsLong(MediaStore.Images.Media.SIZE));
		assertEquals(photo.getPath(), values.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertTrue(logged("Grumpy").stream().noneMatch(m -> m.startsWith("exception")));
	}

	@Test
	public void gameAnalyticsReachAnswersOnlyOnceFabricIsInstalled() throws Exception
	{
		start();
		MainActivity.logLevelStart("1", "classic");
		// With the network off, the first level start writes no Answers line. Only the last three
		// Answers lines, logged after the network came on, are compared.
		assertTrue(logged("Answers").isEmpty());
		setNetwork(true);
		MainActivity.logLevelStart("2", "classic");
		MainActivity.logLevelEnd("2", "classic", 300, true);
		MainActivity.logGoldSpent(5);
		List<String> answers = logged("Answers");
		assertEquals(asList("LevelStartEvent{levelName=2, mode=classic}", "LevelEndEvent{levelName=2, score=300, success=true, mode=classic}",
				"CustomEvent{name=goldSpent, amount=5}"), answers.subList(answers.size() - 3, answers.size()));
	}

	@Test
	public void afterInitializeTheLogGoesToCrashlytics()
	{
		start();
		Log.d("Test", "before");
		setNetwork(true);
		Log.e("Test", "after", new RuntimeException("boom"));
		// Only the error logged after the network came on reaches Crashlytics, with the
		// exception's class and message after a newline. The earlier debug line does not appear.
		assertEquals(1, logged("Crashlytics").stream().filter(m -> m.startsWith("Test: after\njava.lang.RuntimeException: boom")).count());
		assertTrue(logged("Crashlytics").stream().noneMatch(m -> m.contains("before")));
	}
}
