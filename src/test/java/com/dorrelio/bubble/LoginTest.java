/*
 * Tests login status, per-user private values, sharing and the Amazon build, all through
 * MainActivity's static calls. The tests assert on the exact userLoginStatusChanged events, and
 * the dialog's positive or negative button picks the outcome. logIn turns the network on before
 * starting, because a login without a network ends logged out.
 */
package com.dorrelio.bubble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestBase
{
	private void logIn()
	{
		setNetwork(true);
		start();
		// The login dialog opens here and the positive button confirms it.
		MainActivity.doUserLogin();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void loginGoesFromLoggedOutThroughLoggingInToLoggedInAndLogoutBack() throws Exception
	{
		logIn();
		assertEquals(asList("userLoginStatusChanged LOGGED_OUT", "userLoginStatusChanged LOGGING_IN", "userLoginStatusChanged LOGGED_IN"), events());
		assertEquals("LOGGED_IN", MainActivity.getUserLoginStatus());
		String photoUrl = new JSONObject(MainActivity.getSignedInUserDetails()).getString("userPhotoUrl");
		// The user details are JSON, and the photo URL asks for a 100 by 100 picture.
		assertTrue(photoUrl.endsWith("/picture?width=100&height=100"));
		MainActivity.doUserLogout();
		assertEquals(asList("userLoginStatusChanged LOGGED_OUT"), events());
	}

	@Test
	public void loginCancelledOrWithoutNetworkForFirebaseEndsLoggedOut()
	{
		start();
		MainActivity.doUserLogin();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(asList("userLoginStatusChanged LOGGED_OUT", "userLoginStatusChanged LOGGING_IN", "userLoginStatusChanged LOGGED_OUT"), events());
		MainActivity.doUserLogin();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// No network since @Before, so even a confirmed login falls back to LOGGED_OUT.
		assertEquals(asList("userLoginStatusChanged LOGGING_IN", "userLoginStatusChanged LOGGED_OUT"), events());
	}

	@Test
	public void valuesOfTheSignedInUserAreReadBackAndAKeyNeverWrittenHasNoData()
	{
		logIn();
		// Drains the login events, so the next check sees only value events.
		events();
		MainActivity.writeSignedInUserPrivateValue("level", "7");
		MainActivity.requestSignedInUserPrivateValue("level");
		MainActivity.requestSignedInUserPrivateValue("coins");
		// A key never written still sends its event, with data null.
		assertEquals(asList("userPrivateDataChanged_level 7", "userPrivateDataChanged_coins null"), events());
	}

	@Test
	public void valuesWithNoUserSignedInAreLoggedAndSendNoEvent()
	{
		start();
		events();
		MainActivity.writeSignedInUserPrivateValue("level", "7");
		MainActivity.requestSignedInUserPrivateValue("level");
		assertTrue(events().isEmpty());
		// With no user signed in, the failure is logged under Grumpy and no event is sent.
		assertTrue(logged("Grumpy").stream().anyMatch(m -> m.startsWith("error in requestSignedInUserPrivateValue")));
	}

	@Test
	public void shareUsesTheChooserWithoutTheFacebookAppAndItsDialogWithIt()
	{
		start();
		events();
		MainActivity.doShare();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share intent sits inside the chooser as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.dorrelio.bubble"));

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		MainActivity.doShare();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The success event has empty data, which events() shows as the trailing space.
		assertEquals(asList("shareSucceeded "), events());
	}

	@Test
	public void amazonBuildHasNoUserLogin()
	{
		StoreTest.setStore("amazon");
		start();
		assertFalse(MainActivity.hasUserLogin());
	}
}
