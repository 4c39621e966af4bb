/*
 * Hosts the game in one Android activity and gives it a static bridge to platform services: the
 * in-app store, Facebook login and sharing, Firebase auth and per-user database values, ad
 * placements, analytics and attribution events. onCreate stores the instance in the static
 * m_activity, shows a splash overlay, picks the store from manifest metadata and sets up each SDK,
 * and the static helpers then reach the activity through that field. Results arrive
 * asynchronously: SDK callbacks update login state or ad readiness flags and enqueue named user
 * events. Lifecycle calls are forwarded to the store and to the ProviderManager singleton, and
 * Answers logging starts only once installFabric has run from the ad manager's initialize
 * callback.
 */
package com.dorrelio.bubble;

import ai_sdk.AITrackingReceiver;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.dorrelio.grumpy.Logger;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends GrumpyActivity implements GDPR.IGDPRCallback
{
	
	/**
	 * Tag used for every log line this class writes.
	 */
	private final static String TAG             = "Grumpy";

	/**
	 * Spinner created by showLoadingIndicator and removed by hideLoadingIndicator; it is only
	 * touched inside runnables posted to the UI thread.
	 */
	private static ProgressBar m_loadingSpinnerView;
	/**
	 * True from the moment the splash overlay is attached until removeSplashScreenInternal first
	 * runs; it makes later removal calls no-ops.
	 */
	private boolean     m_splashVisible;

	/**
	 * Ad readiness flags, written only by the ProviderManager event listener and read by the
	 * is*Ready getters. They start false and change only when a ready or unavailable callback
	 * arrives.
	 */
	private static boolean m_isInterstitialAdReady;
	private static boolean m_isOfferwallReady;
	private static boolean m_isRewardedAdReady;

	/**
	 * The instance that every static helper goes through. Before the first onCreate it is null,
	 * and most helpers then return a default such as "", false or "{}", or do nothing.
	 */
	private static MainActivity m_activity;
	/**
	 * Guards against adding a second spinner or removing one that is not attached.
	 */
	private static boolean m_isLoadingSpinnerShowing = false;

	/**
	 * The white full-screen container and the image it holds; both are set to null once the
	 * fade-out has detached the container.
	 */
	private RelativeLayout m_splashImageOuterLayout;
	private StretchyImageView m_splashImageView;

	/**
	 * Null when the store metadata names a market other than Google Play or Amazon, or when store
	 * setup throws. Every store helper checks for null and then returns false or "".
	 */
	private static AndroidStore m_store;
	/**
	 * Raw "dorrelio.store" metadata value. It is compared case-insensitively with "amazon" to pick
	 * the store, to hide user login and to choose the share link.
	 */
	private String m_market;

	/**
	 * Receives activity results for both Facebook login and the share dialog; null if the Facebook
	 * SDK failed to initialize.
	 */
	private CallbackManager m_fbCallbackManager = null;
	/**
	 * Null if Firebase setup threw, in which case hasUserLogin reports false and login and logout
	 * do nothing.
	 */
	private FirebaseAuth    m_auth                = null;
	private FirebaseAuth.AuthStateListener m_authListener = null;

	/**
	 * Read by getUserLoginStatus: LOGGING_IN while this is true, otherwise LOGGED_IN while a uid
	 * is set, else LOGGED_OUT.
	 */
	private boolean m_isUserLoggingIn = false;
	private String m_signedInUserId = null;
	private String m_signedInUserPhotoUrl = null;

	/**
	 * Set at the start of initializeEngageEvents, so the metadata lookup and the advertising id
	 * fetch happen once per process.
	 */
	private static boolean m_engageEventsInitialized = false;
	/**
	 * The offer id comes from the "engage_postback_id" metadata and the advertising id from a
	 * background fetch; PostEngageEventTask sends nothing while either one is null.
	 */
	private static String  m_engagePostbackOfferId	   = null;
	private static String  m_advertisingId	   	   = null;

	/**
	 * Set once by installFabric; every Answers call in this class is skipped while it is false.
	 */
	private static boolean m_isFabricInitialized		= false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned first so that the static helpers used later in this method, such as
		// getAppArtSetName through getAppPackageName, already resolve to this instance.
		m_activity = this;

		super.onCreate(savedInstanceState);
		
		// Locks the screen to portrait, letting the sensor choose between normal and upside-down
		// portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Show a splashscreen
		try
		{
			// The image is centered in a white full-screen layout that is added after the root
			// layout's existing children, so it covers them. Any failure here is logged and the
			// game starts without a splash.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			m_splashImageView = new StretchyImageView(this);
			m_splashImageView.setWeight(1.0f);
			m_splashImageView.setLayoutParams(params);
			// The splash is read from the app's assets as "splash.jpg"; bitmap filtering smooths
			// it when it is scaled.
			InputStream splashStream = this.getAssets().open("splash.jpg");
			Drawable splash = Drawable.createFromStream(splashStream, null);
			splashStream.close();
			splash.setFilterBitmap(true);
			m_splashImageView.setImageDrawable(splash);
			m_splashImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			m_splashImageOuterLayout= new RelativeLayout(this);
			m_splashImageOuterLayout.setLayoutParams(params);
			m_splashImageOuterLayout.setBackgroundColor(Color.WHITE);
			m_splashImageOuterLayout.addView(m_splashImageView, params);


			m_activity.getRootLayout().addView(m_splashImageOuterLayout, outerParams);

			Log.d(TAG, "splashscreen is visible");
			// Set only after the overlay is attached, so a failure above leaves removeSplashScreen
			// with nothing to do.
			m_splashVisible = true;
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "exception adding splashscreen view: " + t.toString(), t);
		}

		// Get the store
		String market = null;
		try
		{
			// When the metadata or the key is missing, this either throws or returns null. Either
			// way market stays null, which selects the Google Play store below.
			market = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("dorrelio.store");
		}
		catch ( Exception e )
		{
		}
		m_market = market;

		// Setup in-app purchases
		try
		{
			// A null market or "googleplay" selects Google and "amazon" selects Amazon. Any other
			// value creates no store here.
			if ( market != null && !market.equalsIgnoreCase("googleplay") )
			{
				if ( market != null && market.equalsIgnoreCase("amazon") )
				{
					Log.d(TAG, "initialize amazon store");
					m_store = new AndroidStoreAmazon(m_activity);
				}
			}
			else
			{
				Log.d(TAG, "initialize google play store");
				m_store = new AndroidStoreGoogle(m_activity);
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "exception setting up in-app purchases: " + t.toString(), t);
			m_store = null;
		}

		try
		{
			// Each SDK block has its own guard, so a Facebook failure does not stop the Firebase
			// or ad manager setup.
			FacebookSdk.sdkInitialize(getApplicationContext());
			// The suffix is the last package segment, e.g. "com.dorrelio.bubble" gives
			// "bubble".
			FacebookSdk.setApplicationSuffix(getAppArtSetName());
			AppEventsLogger.activateApp(getApplicationContext());
			m_fbCallbackManager = CallbackManager.Factory.create();
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "exception initializing Facebook SDK: " + t.toString(), t);
		}

		try
		{
			m_auth = FirebaseAuth.getInstance();
			// Fires on sign-in and sign-out while registered, from onStart to onStop. It is what
			// ends LOGGING_IN after a successful sign-in, and both branches enqueue the new login
			// status.
			m_authListener = new FirebaseAuth.AuthStateListener()
			{
				@Override
				public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
				{
					FirebaseUser user = firebaseAuth.getCurrentUser();
					if ( user != null )
					{
						m_signedInUserId = user.getUid();
						m_isUserLoggingIn = false;

						// start with the photo url from firebase, in case no facebook picture is available
						m_signedInUserPhotoUrl = (user.getPhotoUrl() != null) ? user.getPhotoUrl().toString() : null;

						// try to get a facebook player photo url
						try
						{
							Profile fbProfile = Profile.getCurrentProfile();
							if ( fbProfile != null )
							{
								String fbUserId = fbProfile.getId();
								if ( fbUserId != null && fbUserId.length() != 0 )
								{
									// Requests a 100 x 100 profile picture URI; it replaces the
									// Firebase photo only when the string is non-empty.
									String s = fbProfile.getProfilePictureUri(100, 100).toString();
									if ( s != null && s.length() != 0 )
									{
										m_signedInUserPhotoUrl = s;
									}
								}
							}
						}
						catch ( Error e )
						{
						}

						Log.d(TAG, "Firebase onAuthStateChanged: signed_in with uid " + m_signedInUserId );
						enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
					}
					else
					{
						m_signedInUserId = null;
						m_isUserLoggingIn = false;

						Log.d(TAG, "Firebase onAuthStateChanged: signed_out");
						enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
					}
				}
			};
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "exception initializing Firebase SDK: " + t.toString(), t);
		}

		// Mobile Ad Manager
		if ( !ProviderManager.getInstance().isCreated() )
		{
			ProviderManager.getInstance().setEventListener(getProviderManagerEventListener());
			ProviderManager.getInstance().onCreate(this, "game-backend.example");
		}

		// Reads the postback metadata once per process and starts the advertising id fetch.
		initializeEngageEvents(this);
	}


	@Override
	protected void onDestroy()
	{
		// The store is torn down before super.onDestroy and the static reference cleared, so the
		// static store helpers report no store afterwards.
		if ( m_store != null )
		{
			m_store.onDestroy();
		}
		m_store = null;
		super.onDestroy();

		ProviderManager.getInstance().onDestroy(this);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			// The auth listener is attached only while the activity is started. Firebase calls a
			// newly added listener with the current state, so a change made while stopped is
			// reported here on the next onStart.
			if ( m_auth != null && m_authListener != null )
			{
				m_auth.addAuthStateListener(m_authListener);
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "exception starting Firebase auth state listener: " + t.toString(), t);
		}
		if ( m_store != null )
		{
			m_store.onStart();
		}
		ProviderManager.getInstance().onStart(this);
	}


	@Override
	protected void onStop()
	{
		// The store and the auth listener are stopped before super.onStop, the reverse of onStart,
		// where they start after super.onStart.
		if ( m_store != null )
		{
			m_store.onStop();
		}
		try
		{
			if ( m_auth != null && m_authListener != null )
			{
				m_auth.removeAuthStateListener(m_authListener);
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "exception starting Firebase auth state listener: " + t.toString(), t);
		}
		super.onStop();

		ProviderManager.getInstance().onStop(this);
	}


	@Override
	protected void onPause()
	{
		// The store is paused before super.onPause and resumed after super.onResume;
		// ProviderManager is notified last in both.
		if ( m_store != null )
		{
			m_store.onPause();
		}
		super.onPause();

		ProviderManager.getInstance().onPause(this);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		if ( m_store != null )
		{
			m_store.onResume();
		}

		ProviderManager.getInstance().onResume(this);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go to the store and to the Facebook callback manager before super; this is how
		// purchase, Facebook login and share dialog results reach their callbacks.
		if ( m_store != null )
		{
			m_store.onActivityResult(requestCode, resultCode, data);
		}
		if ( m_fbCallbackManager != null )
		{
			m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// The ad manager gets the back press first, and the default back handling runs only when
		// it returns false.
		if ( ProviderManager.getInstance().onBackPressed(this) == false )
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onConsentNeedsToBeRequested(GDPRPreperationData preperationData) {
		// Both GDPR consent callbacks go straight to the ad manager, which also answers
		// getUserConsent and isGDPRSubject.
		ProviderManager.getInstance().onConsentNeedsToBeRequested(this, preperationData);
	}

	@Override
	public void onConsentInfoUpdate(GDPRConsentState consentState, boolean canRequestAds) {
		ProviderManager.getInstance().onConsentInfoUpdate(this, consentState, canRequestAds);
	}


	/**
	 * Called from the ad manager's onInitialize callback, and the static flag makes later calls
	 * no-ops. Once it has run, Answers logging in this class is enabled and Log output is routed
	 * to Crashlytics through BubbleLogger.
	 */
	private void installFabric()
	{
		if ( !m_isFabricInitialized )
		{
			m_isFabricInitialized = true;
			Fabric.with(this, new Crashlytics());
			Log.setLogger(new BubbleLogger());
			try
			{
				// Records the Play services version as "v" plus its versionCode; a failure here
				// does not undo the initialization.
				Answers.getInstance().logCustom(new CustomEvent("playAppVersion").putCustomAttribute("playAppVersion", getGooglePlayServicesAppVersion()));
			}
			catch ( Throwable ignored )
			{
			}
			Log.d(TAG, "Fabric initialized");
		}
	}


	private void doUserLoginInternal()
	{
		try
		{
			List<String> FACEBOOK_PERMISSIONS = Arrays.asList("public_profile", "email");

			Log.d(TAG, "facebook: start login");
			// LOGGING_IN is published before the Facebook UI opens. Success does not clear it here
			// but passes the token to handleFacebookAccessToken, while cancel and error reset the
			// flag and enqueue the status again.
			m_isUserLoggingIn = true;
			enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
			// Login results come back through onActivityResult and m_fbCallbackManager, which then
			// calls this callback.
			LoginManager.getInstance().registerCallback(m_fbCallbackManager, new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					Log.d(TAG, "facebook: login successful: " + loginResult);
					handleFacebookAccessToken(loginResult.getAccessToken());
				}
				@Override
				public void onCancel()
				{
					Log.e(TAG, "facebook: login canceled");
					m_isUserLoggingIn = false;
					enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
				}
				@Override
				public void onError(FacebookException exception)
				{
					Log.e(TAG, "facebook: login failed error");
					m_isUserLoggingIn = false;
					enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
				}
			});
			LoginManager.getInstance().logInWithReadPermissions(this, FACEBOOK_PERMISSIONS);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in doUserLoginInternal: " + t.toString(), t);
		}
	}


	private void doUserLogoutInternal()
	{
		try
		{
			// Only Firebase is signed out here. The auth listener then clears m_signedInUserId and
			// enqueues LOGGED_OUT, provided the activity is started.
			if ( m_auth != null )
			{
				Log.d(TAG, "facebook: start logout");
				m_auth.signOut();
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in doUserLogoutInternal: " + t.toString(), t);
		}
	}


	/**
	 * Exchanges the Facebook token for a Firebase credential. A successful sign-in is picked up by
	 * the auth listener; a failed one ends LOGGING_IN here. The completion listener is bound to
	 * this activity and is dropped when it stops.
	 */
	private void handleFacebookAccessToken(AccessToken token)
	{
		try
		{
			Log.d(TAG, "handleFacebookAccessToken:" + token);

			// Builds a Firebase credential from the raw Facebook access token string.
			AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
			if ( m_auth != null )
			{
				m_auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
				{
					@Override
					public void onComplete(@NonNull Task<AuthResult> task)
					{
						Log.d(TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful());
						if ( !task.isSuccessful() )
						{
							Log.e(TAG, "signInWithCredential failed: ", task.getException());
							m_isUserLoggingIn = false;
							enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());
						}
					}
				});
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in handleFacebookAccessToken: " + t.toString(), t);
		}
	}


	public static String getAppPackageName()
	{
		// Returns the package name, or "" before the first onCreate.
		if ( m_activity != null )
		{
			return m_activity.getPackageName();
		}
		return "";
	}


	/**
	 * "com.dorrelio.bubble" gives "bubble", and a name without a dot is returned whole. With
	 * no activity this returns "". The result also names the per-app node under users/<uid>.
	 */
	public static String getAppArtSetName()
	{
		String packageName = getAppPackageName();
		int lastDotIndex = packageName.lastIndexOf('.');
		if ( lastDotIndex >= 0 )
		{
			return packageName.substring(lastDotIndex + 1);
		}
		return packageName;
	}


	public static void showLoadingIndicator()
	{
		// Requires an activity, since m_activity is dereferenced before posting; the view work is
		// posted to the UI thread, so callers on other threads are fine.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if ( !m_isLoadingSpinnerShowing )
				{
					Log.d(TAG, "showLoadingIndicator");

					// A large indeterminate spinner pinned to the bottom center of the root
					// layout.
					m_loadingSpinnerView = new ProgressBar(m_activity, null, android.R.attr.progressBarStyleLarge);
					m_loadingSpinnerView.setIndeterminate(true);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					m_activity.getRootLayout().addView(m_loadingSpinnerView, params);

					m_isLoadingSpinnerShowing = true;
				}
			}
		});
	}


	public static void hideLoadingIndicator()
	{
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if ( m_isLoadingSpinnerShowing )
				{
					Log.d(TAG, "hideLoadingIndicator");

					// The flag is cleared before the view is removed, so a second queued hide does
					// nothing.
					m_isLoadingSpinnerShowing = false;

					if ( m_loadingSpinnerView != null )
					{
						((ViewGroup) m_loadingSpinnerView.getParent()).removeView(m_loadingSpinnerView);
						m_loadingSpinnerView = null;
					}
				}
			}
		});
	}


	public static void removeSplashScreen()
	{
		if ( m_activity != null )
		{
			m_activity.removeSplashScreenInternal();
		}
	}


	private void removeSplashScreenInternal()
	{
		// The flag is checked and cleared on the caller's thread before posting, so only the first
		// call schedules the fade.
		if ( !m_splashVisible )
		{
			return;
		}
		m_splashVisible = false;
		Log.d(TAG, "removeSplashScreen");

		runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if ( m_splashImageOuterLayout != null && m_splashImageView != null )
						{
							// Fades the overlay from opaque to transparent over 250 ms; fillAfter
							// keeps it transparent until it is detached.
							Animation animation = new AlphaAnimation(1.0f, 0.0f);
							animation.setDuration(250);
							animation.setInterpolator(new LinearInterpolator());
							animation.setFillAfter(true);
							animation.setAnimationListener(
									new Animation.AnimationListener()
									{
										public void onAnimationStart(Animation animation)
										{
										}

										public void onAnimationRepeat(Animation animation)
										{
										}

										public void onAnimationEnd(Animation animation)
										{
											// Detaching is posted to the UI thread's queue instead
											// of being done inside the animation callback. Nulling
											// both fields afterwards means a later call finds no
											// overlay.
											Handler mainHandler = new Handler();
											mainHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													try
													{
														if ( m_splashImageOuterLayout != null )
														{
															((ViewGroup) m_splashImageOuterLayout.getParent()).removeView(m_splashImageOuterLayout);
															m_splashImageOuterLayout = null;
															m_splashImageView = null;
														}
													}
													catch ( Exception e )
													{
														Log.d(TAG, "exception in removeSplashscreen: " + e.toString());
														e.printStackTrace();
													}
												}
											});
										}
									}
							);
							m_splashImageOuterLayout.startAnimation(animation);
						}
					}
				}
		);
	}


	public static String getPicturesPath()
	{
		try
		{
			// Absolute path of the public pictures directory; "" if the lookup throws.
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		}
		catch (Exception e)
		{
		}
		return "";
	}


	public static void saveImageAsPhoto(String filePath)
	{
		if ( m_activity != null )
		{
			try
			{
				Log.v(TAG, "save image to photo roll: " + filePath);

				// Registers an existing JPEG file with the media store so that it shows in the
				// gallery; the file itself is not written here.
				ContentValues content = new ContentValues();
				content.put(MediaStore.Images.ImageColumns.TITLE, "Bubble Quest");
				content.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Bubble Quest");
				content.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
				content.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				content.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
				content.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
				File file = new File(filePath);
				File folder = file.getParentFile();
				// The bucket fields group the image by its folder. For
				// "/sdcard/Pictures/Bubble/shot.jpg" the bucket name is "bubble" and the id is the
				// hash of the lowercased folder path.
				String path = folder.toString().toLowerCase();
				String name = folder.getName().toLowerCase();
				content.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
				content.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
				// File.length returns 0 when the file does not exist, so SIZE is then 0.
				content.put(MediaStore.Images.Media.SIZE, file.length());
				content.put(MediaStore.Images.ImageColumns.DATA, filePath);
				m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
			}
			catch (Exception e)
			{
				Log.v(TAG, "exception while saving the image: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}


	public static void quitApp()
	{
		Log.d(TAG, "quitApp");
		if ( m_activity != null )
		{
			m_activity.finish();
		}
	}


	public static boolean areInAppPurchasesInitialized()
	{
		// Like the other store helpers below, this returns false when no store was created.
		return m_store != null && m_store.isInitialized();
	}


	public static boolean hasInAppPurchases()
	{
		return m_store != null && m_store.isEnabled();
	}


	public static boolean requestInAppPurchaseInfo(String productId)
	{
		Log.d(TAG, "requestInAppPurchaseInfo: " + productId);
		if ( m_store != null )
		{
			return m_store.requestStoreProductInfo(productId);
		}
		return false;
	}


	public static String getInAppPurchasePrice(String productId)
	{
		if ( m_store != null )
		{
			return m_store.getStoreProductPrice(productId);
		}
		return "";
	}


	public static boolean doInAppPurchase(String productId)
	{
		Log.d(TAG, "doInAppPurchase: " + productId);
		if ( m_store != null )
		{
			return m_store.purchaseStoreProduct(productId);
		}
		return false;
	}


	public static boolean hasInAppSubscriptions()
	{
		return m_store != null && m_store.areSubscriptionsSupported();
	}


	public static boolean doInAppSubscription(String productId)
	{
		Log.d(TAG, "doInAppSubscription: " + productId);
		if ( m_store != null )
		{
			return m_store.subscribeToStoreProduct(productId);
		}
		return false;
	}


	public static void logLevelStart(String levelName, String levelType)
	{
		try
		{
			Log.d(TAG, "start level " + levelName + " " + levelType);
			if ( m_isFabricInitialized )
			{
				// The level type goes to Answers as the "mode" attribute.
				Answers.getInstance().logLevelStart(new LevelStartEvent().putLevelName(levelName).putCustomAttribute("mode", levelType));
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logLevelStart: " + t.toString(), t);
		}
	}


	public static void logLevelEnd(String levelName, String levelType, int score, boolean completed)
	{
		try
		{
			if ( completed )
			{
				Log.d(TAG, "completed level " + levelName + " (" + levelType + "), score: " + score);
			}
			else
			{
				Log.d(TAG, "abandoned level " + levelName + " (" + levelType + ")");
			}

			if ( m_isFabricInitialized )
			{
				Answers.getInstance().logLevelEnd(new LevelEndEvent().putLevelName(levelName)
						.putScore(score)
						.putSuccess(completed)
						.putCustomAttribute("mode", levelType));
			}
			if ( completed )
			{
				// Posted only for completed levels, named "level_completed_" plus the level name,
				// e.g. "level_completed_12".
				postEngageEvent("level_completed_" + levelName);
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logLevelEnd: " + t.toString(), t);
		}
	}


	public static void logPurchase(String productId)
	{
		try
		{
			if ( m_store != null )
			{
				String currencyCode = m_store.getStoreProductPriceCurrencyCode(productId);
				// The price arrives in micros, so 990000 with "USD" gives 0.99. A purchase with no
				// currency code or a price of zero or less is not logged anywhere.
				int microPrice = m_store.getStoreProductPriceAmountMicros(productId);
				if ( currencyCode != null && microPrice > 0 )
				{
					double price = microPrice / 1000000.0;

					// Rooted devices skip the Answers purchase event, the engage postback and the
					// attribution report.
					boolean isDeviceRooted = (m_activity != null && CommonUtils.isRooted(m_activity));

					Log.d(TAG, "purchased " + productId + " for " + currencyCode + " " + price);
					if ( !isDeviceRooted )
					{
						if ( m_isFabricInitialized )
						{
							Answers.getInstance().logPurchase(new PurchaseEvent()
									.putItemPrice(BigDecimal.valueOf(price))
									.putCurrency(Currency.getInstance(currencyCode))
									.putItemId(productId));
						}
						// Engage event name is "purchase_" plus the product id.
						postEngageEvent("purchase_" + productId);
						ProviderManager.getInstance().reportPurchaseForAttribution(m_activity, productId, currencyCode, price);
					}
					else if ( m_isFabricInitialized )
					{
						// on rooted devices the purchase is only reported as a custom event
						Answers.getInstance().logCustom(new CustomEvent("rootedPurchase")
								.putCustomAttribute("price", price)
								.putCustomAttribute("currency", currencyCode)
								.putCustomAttribute("itemId", productId));
					}
				}
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logPurchase: " + t.toString(), t);
		}
	}


	public static void logInterstitialAdView(String reason)
	{
		try
		{
			if ( m_isFabricInitialized )
			{
				// The placement goes only to Answers; the engage event name is fixed for every
				// placement.
				Answers.getInstance().logCustom(new CustomEvent("interstitialAdView").putCustomAttribute("placement", reason));
			}
			postEngageEvent("interstitial_ad_view");
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logInterstitialAdView: " + t.toString(), t);
		}
	}


	public static void logRewardedAdView(String reason)
	{
		try
		{
			if ( m_isFabricInitialized )
			{
				Answers.getInstance().logCustom(new CustomEvent("rewardedAdView").putCustomAttribute("placement", reason));
			}
			// Rewarded views likewise post a fixed engage event whatever the placement.
			postEngageEvent("rewarded_ad_view");
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logRewardedAdView: " + t.toString(), t);
		}
	}


	public static void logGoldEarned(int amount)
	{
		try
		{
			if ( m_isFabricInitialized )
			{
				// Gold amounts are reported only to Answers, never as engage events.
				Answers.getInstance().logCustom(new CustomEvent("goldEarned").putCustomAttribute("amount", amount));
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logGoldEarned: " + t.toString(), t);
		}
	}


	public static void logGoldSpent(int amount)
	{
		try
		{
			if ( m_isFabricInitialized )
			{
				Answers.getInstance().logCustom(new CustomEvent("goldSpent").putCustomAttribute("amount", amount));
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in logGoldSpent: " + t.toString(), t);
		}
	}


	public static boolean hasUserLogin()
	{
		// Login is offered only when Firebase auth exists and the build is not for Amazon.
		boolean isAmazonBuild = (m_activity != null && m_activity.m_market != null && m_activity.m_market.equalsIgnoreCase("amazon"));
		return (m_activity != null && m_activity.m_auth != null && !isAmazonBuild);
	}


	public static String getUserLoginStatus()
	{
		if ( m_activity != null )
		{
			// LOGGING_IN takes priority over a set uid, so starting a new login while signed in
			// reports LOGGING_IN.
			if ( m_activity.m_isUserLoggingIn )
			{
				return "LOGGING_IN";
			}
			else if ( m_activity.m_signedInUserId != null )
			{
				return "LOGGED_IN";
			}
		}
		return "LOGGED_OUT";
	}


	public static String getSignedInUserDetails()
	{
		try
		{
			if ( m_activity != null )
			{
				// With a null photo URL, JSONObject.put removes the key and the result is "{}".
				// "{}" is also returned with no activity or on error.
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("userPhotoUrl", m_activity.m_signedInUserPhotoUrl);

				return jsonObject.toString();
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in getSignedInUserDetails: " + t.toString(), t);
		}
		return "{}";
	}


	static void doUserLogin()
	{
		if ( m_activity != null )
		{
			m_activity.doUserLoginInternal();
		}
	}


	static void doUserLogout()
	{
		if ( m_activity != null )
		{
			m_activity.doUserLogoutInternal();
		}
	}


	static void requestSignedInUserPrivateValue(final String key)
	{
		try
		{
			Log.d(TAG, "requestSignedInUserPrivateValue: " + key);
			// Reads users/<uid>/<artSetName>/<key> once. It needs a signed-in user: a missing
			// activity, auth or user makes this chain throw, which is only logged, and no event is
			// enqueued. The answer arrives as the event "userPrivateDataChanged_" plus the key,
			// e.g. "userPrivateDataChanged_progress".
			FirebaseDatabase.getInstance().getReference().child("users/" + m_activity.m_auth.getCurrentUser().getUid()).child(MainActivity.getAppArtSetName()).child(key).addListenerForSingleValueEvent(new ValueEventListener()
			{
				@Override
				public void onDataChange(DataSnapshot dataSnapshot)
				{
					String key = dataSnapshot.getKey();
					// getValue gives null for an absent node, so a missing value and a cancelled
					// read both deliver null to the game.
					String data = dataSnapshot.getValue(String.class);
					Log.d(TAG, "onDataChange: " + key);
					m_activity.enqueueUserEvent("userPrivateDataChanged_" + key, data);
				}
				@Override
				public void onCancelled(DatabaseError databaseError)
				{
					Log.d(TAG, "onCancelled for " + key + ", error: " + databaseError.toString());
					m_activity.enqueueUserEvent("userPrivateDataChanged_" + key, null);
				}
			});
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in requestSignedInUserPrivateValue: " + t.toString(), t);
		}
	}


	static void writeSignedInUserPrivateValue(String key, String value)
	{
		try
		{
			Log.d(TAG, "writeSignedInUserPrivateValue: " + key);
			// Writes to the same path the read uses. No completion listener is attached, so the
			// game gets no event for the write.
			FirebaseDatabase.getInstance().getReference().child("users/" + m_activity.m_auth.getCurrentUser().getUid()).child(MainActivity.getAppArtSetName()).child(key).setValue(value);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in writeSignedInUserDatabaseValue: " + t.toString(), t);
		}
	}


	static void doShare()
	{
		if ( m_activity != null )
		{
			try
			{
				// The link is the app's store page built from the package name; the Amazon page
				// replaces it when the market is "amazon".
				String shareUrl = "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName();
				if ( m_activity.m_market != null && m_activity.m_market.equalsIgnoreCase("amazon") )
				{
					shareUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + m_activity.getPackageName();
				}

				ShareDialog shareDialog = new ShareDialog(m_activity);

				// The Facebook dialog is used when link sharing can be shown, and otherwise a
				// plain-text system chooser carrying the same link. Only Facebook success enqueues
				// "shareSucceeded"; cancel, error and the chooser enqueue nothing.
				final boolean canShow = ShareDialog.canShow(ShareLinkContent.class);

				Log.d(TAG, "doShare: canShow: " + canShow);
				if ( canShow )
				{
					ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).build();
					shareDialog.registerCallback(m_activity.m_fbCallbackManager, new FacebookCallback<Sharer.Result>()
					{
						@Override
						public void onSuccess(Sharer.Result result)
						{
							Log.d(TAG, "doShare: onSuccess");
							try
							{
								m_activity.enqueueUserEvent("shareSucceeded", "");
							}
							catch ( Throwable t )
							{
								Log.e(TAG, "error in doShare: " + t.toString(), t);
							}
						}
						@Override
						public void onCancel()
						{
							Log.d(TAG, "doShare: onCancel");
						}
						@Override
						public void onError(FacebookException exception)
						{
							Log.e(TAG, "doShare: onError: " + exception.toString());
						}
					});
					shareDialog.show(content);
				}
				else
				{
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy popping bubbles!\n\nGet it from " + shareUrl);
					m_activity.startActivity(Intent.createChooser(shareIntent, "Share..."));
				}
			}
			catch ( Throwable t )
			{
				Log.e(TAG, "error in doShare: " + t.toString(), t);
			}
		}
	}


	public static boolean isNetworkReachable()
	{
		// Defaults to true, so a missing activity or a failed lookup reports the network as
		// reachable.
		boolean networkReachable = true;
		try
		{
			if ( m_activity != null )
			{
				ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				networkReachable = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in isNetworkReachable: " + t.toString());
		}
		return networkReachable;
	}


	static void reportInstallMilestone(String milestoneId)
	{
		try
		{
			if ( m_activity != null )
			{
				// Only "3LevelsMilestone" is acted on and other ids are ignored. The two reports
				// sit in separate try blocks, so a failure in the first still lets the
				// "3_levels_completed" attribution event go out.
				if ( ( (milestoneId != null) && (milestoneId.equals("3LevelsMilestone")) ) )
				{
					Log.d(TAG, "reportInstallMilestone: " + milestoneId);
				    AITrackingReceiver.newEvent(m_activity.getApplicationContext(), AITrackingReceiver.AIEvents.EVENT_LEVEL_ACHIEVED);
					Log.d(TAG, "install milestone reported");
				}
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in reportInstallMilestone: " + t.toString());
		}
		try
		{
			if ( m_activity != null )
			{
				if ( ( (milestoneId != null) && (milestoneId.equals("3LevelsMilestone")) ) )
				{
					ProviderManager.getInstance().reportEventForAttribution(m_activity, "3_levels_completed");

				}
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in reportInstallMilestone: " + t.toString());
		}
	}


	public static boolean isGDPRSubject()
	{
		try
		{
			// Reports false when the ad manager throws.
			return ProviderManager.getInstance().getIsGDPRSubject();
		}
		catch (Throwable t)
		{

		}
		return false;
	}


	static void showGDPRConsentDialog()
	{
		try
		{
			if ( m_activity != null )
			{
				ProviderManager.getInstance().showConsentDialog(m_activity);
			}
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in showGDPRConsentDialog: " + t.toString(), t);
		}
	}


	static void initializeEngageEvents(Activity activity)
	{
		try
		{
			if ( !m_engageEventsInitialized )
			{
				// The flag is set before the lookup, so a missing or empty "engage_postback_id"
				// turns postbacks off for the rest of the process.
				m_engageEventsInitialized = true;

				String postbackId = null;
				try
				{
					postbackId = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("engage_postback_id");
				}
				catch ( Exception e )
				{
				}

				if ( postbackId != null && postbackId.length() != 0 )
				{
					m_engagePostbackOfferId = postbackId;
					// The advertising id is fetched off the UI thread. Postbacks requested before
					// the fetch finishes are dropped by PostEngageEventTask, because
					// m_advertisingId is still null.
					new InitializeEngageEventsTask().execute();
				}
			}
		}
		catch ( Throwable t )
		{
		}
	}


	static void postEngageEvent(String eventName)
	{
		try
		{
			// Requires initialization, an offer id and the user's consent from the ad manager; the
			// request itself runs in an AsyncTask.
			if ( m_engageEventsInitialized && m_engagePostbackOfferId != null && ProviderManager.getInstance().getUserConsent() )
			{
				new PostEngageEventTask().execute(eventName);
			}
		}
		catch ( Throwable t )
		{
		}
	}


	static String getGooglePlayServicesAppVersion()
	{
		// "v0" when there is no activity or the Play services package is missing; otherwise
		// versionCode 12345 gives "v12345".
		int playAppVersion = 0;
		try
		{
			if ( m_activity != null )
			{
				playAppVersion = m_activity.getPackageManager().getPackageInfo("com.google.android.gms", 0 ).versionCode;
			}
		}
		catch ( Throwable t )
		{
		}
		return "v" + playAppVersion;
	}


	/**
	 * Image view whose height follows the drawable's aspect ratio at a weighted width. Example:
	 * width 1080, weight 1, a 720 x 1280 image and no padding give an aspect ratio of 0.5625 and
	 * height 1080 / 0.5625 = 1920.
	 */
	class StretchyImageView extends AppCompatImageView
	{
		/**
		 * Fraction of the measured width the view takes; 1 keeps the full width.
		 */
		private float mWeight = 1;

		public StretchyImageView(Context context)
		{
			super(context);
		}

		public StretchyImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public StretchyImageView(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
		}

		public void setWeight(float weight)
		{
			mWeight = weight;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			Drawable drawable = getDrawable();

			if ( drawable == null )
			{
				return; // nothing to do
			}

			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);

			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			// Intrinsic sizes are -1 for drawables without one; clamping to 1 keeps the ratio
			// finite.
			if ( drawableWidth <= 0 )
				drawableWidth = 1;
			if ( drawableHeight <= 0 )
				drawableHeight = 1;
			float aspectRatio = (float) drawableWidth / drawableHeight;

			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();

			// The height comes from the width alone and heightMeasureSpec is not consulted.
			// Padding is removed before scaling by the aspect ratio and added back afterwards.
			int weightedWidth = (int) (getMeasuredWidth() * mWeight);
			int stretchedHeight = (int) ((weightedWidth - paddingLeft - paddingRight) / aspectRatio);
			int heightAlongWidth = stretchedHeight + paddingTop + paddingBottom;
			setMeasuredDimension(weightedWidth, heightAlongWidth);
		}
	}


	public static void enableLocalNotification(String title, String message, int seconds)
	{
		// Forwards title, message and delay in seconds unchanged to the ad manager.
		ProviderManager.getInstance().enableLocalNotification(m_activity, title, message, seconds);
	}


	public static boolean isInterstitialAdReady()
	{
		// Reflects the last ready or unavailable callback; showing an ad does not change it here.
		return m_isInterstitialAdReady;
	}


	public static void showInterstitialAd()
	{
		try
		{
			String placement = "default";
			// Every ad call here uses the "default" placement.
			ProviderManager.getInstance().showInterstitialAd(m_activity, placement);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in showInterstitial: " + t.toString(), t);
		}
	}


	public static boolean isRewardedAdReady()
	{
		return m_isRewardedAdReady;
	}


	public static void showRewardedAd()
	{
		try
		{
			String placement = "default";
			ProviderManager.getInstance().showRewardedAd(m_activity, placement);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in showInterstitial: " + t.toString(), t);
		}
	}


	public static boolean isOfferwallReady()
	{
		return m_isOfferwallReady;
	}


	public static void showOfferwall()
	{
		try
		{
			// The offerwall is the ad manager's cross-promo wall.
			ProviderManager.getInstance().showCrossPromoWall(m_activity);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in showInterstitial: " + t.toString(), t);
		}
	}


	public static void reportEvent(String eventId)
	{
		try
		{
			// Forwarded with the "default" placement, as is reportEventWithData with its two data
			// strings.
			ProviderManager.getInstance().reportEvent(m_activity, "default", eventId);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in reportEvent: " + t.toString(), t);
		}
	}


	public static void reportEventWithData(String eventId, String data1, String data2)
	{
		try
		{
			ProviderManager.getInstance().reportEventWithData(m_activity, "default", eventId, data1, data2);
		}
		catch ( Throwable t )
		{
			Log.e(TAG, "error in reportEventWithData: " + t.toString(), t);
		}
	}


	private static String getDeviceSdkVersion()
	{
		String androidVersion = "Unknown";
		try
		{
			// The API level as a decimal string, e.g. "28".
			androidVersion = Integer.toString(Build.VERSION.SDK_INT);
		}
		catch ( Throwable t )
		{
		}
		return androidVersion;
	}


	private static EventListener getProviderManagerEventListener()
	{
		// Each ready or unavailable callback updates its static flag before enqueueing its event,
		// so the flag already holds the new value when the event is queued.
		return new EventListener()
		{
			@Override
			public void onInterstitialReady(String placement)
			{
				Log.d(TAG, "onInterstitialReady: " + placement);
				m_isInterstitialAdReady = true;
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnInterstitialReady", null);
				}
			}

			@Override
			public void onInterstitialUnavailable(String placement)
			{
				Log.d(TAG, "onInterstitialUnavailable: " + placement);
				m_isInterstitialAdReady = false;
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnInterstitialUnavailable", null);
				}
			}

			@Override
			public void onInterstitialOpened(String placement, String provider)
			{
				Log.d(TAG, "onInterstitialOpened: " + placement);
			}

			@Override
			public void onInterstitialClosed(String placement, String provider)
			{
				Log.d(TAG, "onInterstitialClosed: " + placement);
				// A closed interstitial is counted as served, tagged with the provider that showed
				// it.
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("interstitialServed").putCustomAttribute("provider", provider));
				}
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnInterstitialClosed", null);
				}
			}

			@Override
			public void onInterstitialFailedToFill(String placement, boolean networkReachable)
			{
				Log.d(TAG, "onInterstitialFailedToFill: " + placement + ", network connected: " + networkReachable);
				if ( m_isFabricInitialized )
				{
					// The reachability flag is sent as "true" or "false" so fill failures can be
					// split by connectivity.
					Answers.getInstance().logCustom(new CustomEvent("interstitialFailedToFill").putCustomAttribute("networkConnected", Boolean.toString(networkReachable)));
				}
			}

			@Override
			public void onInterstitialFailedToShow(String placement, String provider)
			{
				Log.d(TAG, "onInterstitialFailedToShow: " + placement + ", provider: " + provider);
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("interstitialFailedToShow").putCustomAttribute("provider", provider));
				}
			}

			@Override
			public void onRewardedAdReady(String placement)
			{
				Log.d(TAG, "onRewardedAdReady: " + placement);
				m_isRewardedAdReady = true;
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnRewardedAdReady", null);
				}
			}

			@Override
			public void onRewardedAdUnavailable(String placement)
			{
				Log.d(TAG, "onRewardedAdUnavailable: " + placement);
				m_isRewardedAdReady = false;
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnRewardedAdUnavailable", null);
				}
			}

			@Override
			public void onRewardedAdOpened(String placement, String provider)
			{
				Log.d(TAG, "onRewardedAdOpened: " + placement + ", provider: " + provider);
			}

			@Override
			public void onRewardedAdClosed(String placement, String provider, boolean rewardGranted)
			{
				Log.d(TAG, "onRewardedAdClosed: " + placement + ", provider: " + provider);
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("rewardedAdServed").putCustomAttribute("provider", provider)
							.putCustomAttribute("rewardGranted", Boolean.toString(rewardGranted)));
				}
				if ( m_activity != null )
				{
					// The reward outcome is passed to the game as "1" when granted, else "0".
					String rewardGrantedString = rewardGranted ? "1" : "0";
					m_activity.enqueueUserEvent("providerManagerOnRewardedAdClosed", rewardGrantedString);
				}
			}

			@Override
			public void onRewardedAdFailedToFill(String placement, boolean networkReachable)
			{
				Log.d(TAG, "onRewardedAdFailedToFill: " + placement);
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("rewardedAdFailedToFill").putCustomAttribute("networkConnected", Boolean.toString(networkReachable)));
				}
			}

			@Override
			public void onRewardedAdFailedToShow(String placement, String provider)
			{
				Log.d(TAG, "onRewardedAdFailedToShow: " + placement + ", provider: " + provider);
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("rewardedAdFailedToShow").putCustomAttribute("provider", provider));
				}
			}

			@Override
			public void onCrossPromoWallReady()
			{
				Log.d(TAG, "onCrossPromoWallReady");
				m_isOfferwallReady = true;
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallReady", null);
				}
			}

			@Override
			public void onCrossPromoWallUnavailable()
			{
				Log.d(TAG, "onCrossPromoWallUnavailable");
				m_isOfferwallReady = false;
				if ( m_activity != null )
				{
					m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallUnavailable", null);
				}
			}

			@Override
			public void onCrossPromoWallOpened()
			{
				Log.d(TAG, "onCrossPromoWallOpened");
			}

			@Override
			public void onCrossPromoWallClosed()
			{
				Log.d(TAG, "onCrossPromoWallClosed");
			}

			@Override
			public void onCrossPromoWallFailedToShow()
			{
				Log.d(TAG, "onCrossPromoWallFailedToShow");
			}

			@Override
			public void onAppRatingAccepted()
			{
				Log.d(TAG, "onAppRatingAccepted");
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("appRatingRequested").putCustomAttribute("accepted", Boolean.toString(true)));
				}
			}

			@Override
			public void onAppRatingDeclined()
			{
				Log.d(TAG, "onAppRatingDeclined");
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom(new CustomEvent("appRatingRequested").putCustomAttribute("accepted", Boolean.toString(false)));
				}
			}

			@Override
			public void onInitialize()
			{
				Log.d(TAG, "onInitialize");
				if ( m_activity != null )
				{
					// Fabric and Crashlytics are installed here, once the ad manager reports that
					// it is initialized.
					m_activity.installFabric();
				}
			}

			@Override
			public void onMediationServerSuccess()
			{
				Log.d(TAG, "onMediationServerSuccess");
			}

			@Override
			public void onMediationServerError(String reason)
			{
				Log.d(TAG, "onMediationServerError: " + reason);
				if ( m_isFabricInitialized )
				{
					// Server errors are tagged with the device SDK level and the Play services
					// version.
					Answers.getInstance().logCustom(
							new CustomEvent("mediationServerError")
								.putCustomAttribute("reason", reason)
								.putCustomAttribute("androidVersion", getDeviceSdkVersion())
								.putCustomAttribute("playAppVersion", getGooglePlayServicesAppVersion())
					);
				}
			}

			@Override
			public void onCrossPromoServerSuccess()
			{
				Log.d(TAG, "onCrossPromoServerSuccess");
			}

			@Override
			public void onCrossPromoServerError(String reason)
			{
				Log.d(TAG, "onCrossPromoServerError: " + reason);
				if ( m_isFabricInitialized )
				{
					Answers.getInstance().logCustom( new CustomEvent("crossPromoServerError")
							.putCustomAttribute("reason", reason)
							.putCustomAttribute("androidVersion", getDeviceSdkVersion())
							.putCustomAttribute("playAppVersion", getGooglePlayServicesAppVersion()) );
				}
			}
		};
	}


	/**
	 * Installed by installFabric as the Log backend. Each call goes to Crashlytics.log at the
	 * matching Android priority; wtf maps to ERROR, and a throwable is appended as a full stack
	 * trace after a newline.
	 */
	public class BubbleLogger implements Logger
	{
		@Override
		public void i(String tag, String message)
		{
			Crashlytics.log(android.util.Log.INFO, tag, message);
		}

		@Override
		public void i(String tag, String message, Throwable t)
		{
			Crashlytics.log(android.util.Log.INFO, tag, message + "\n" + android.util.Log.getStackTraceString(t));
		}

		@Override
		public void v(String tag, String message)
		{
			Crashlytics.log(android.util.Log.VERBOSE, tag, message);
		}

		@Override
		public void v(String tag, String message, Throwable t)
		{
			Crashlytics.log(android.util.Log.VERBOSE, tag, message + "\n" + android.util.Log.getStackTraceString(t));
		}

		@Override
		public void w(String tag, String message)
		{
			Crashlytics.log(android.util.Log.WARN, tag, message);
		}

		@Override
		public void w(String tag, Throwable t)
		{
			Crashlytics.log(android.util.Log.WARN, tag, android.util.Log.getStackTraceString(t));
		}

		@Override
		public void w(String tag, String message, Throwable t)
		{
			Crashlytics.log(android.util.Log.WARN, tag, message + "\n" + android.util.Log.getStackTraceString(t));
		}

		@Override
		public void d(String tag, String message)
		{
			Crashlytics.log(android.util.Log.DEBUG, tag, message);
		}

		@Override
		public void d(String tag, String message, Throwable t)
		{
			Crashlytics.log(android.util.Log.DEBUG, tag, message + "\n" + android.util.Log.getStackTraceString(t));
		}

		@Override
		public void e(String tag, String message)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, message);
		}

		@Override
		public void e(String tag, String message, Throwable t)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, message + "\n" + android.util.Log.getStackTraceString(t));
		}

		@Override
		public void wtf(String tag, String message)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, message);
		}

		@Override
		public void wtf(String tag, Throwable t)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, android.util.Log.getStackTraceString(t));
		}

		@Override
		public void wtf(String tag, String message, Throwable t)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, message + "\n" + android.util.Log.getStackTraceString(t));
		}
	}


	/**
	 * Sends one GET with the offer id, the advertising id and the URL-encoded event name, e.g.
	 * "purchase_gold pack" becomes "purchase_gold+pack". The response is read to the end and
	 * discarded, and failures are only logged.
	 */
	private static class PostEngageEventTask extends AsyncTask<String, Void, Void>
	{
		protected Void doInBackground(String... params)
		{
			if ( m_activity != null && m_engageEventsInitialized && m_engagePostbackOfferId != null && m_advertisingId != null )
			{
				try
				{
					String urlString = "https://engage-postbacks.influencemobile.com/api/v1/postbacks/global?network_id=YOUR_NETWORK_ID&offer_id=" + m_engagePostbackOfferId + "&advertising_id=" + m_advertisingId + "&event=" + URLEncoder.encode(params[0], "UTF-8");
					java.net.URL url = new java.net.URL(urlString);
					URLConnection urlConnection = url.openConnection();
					urlConnection.setUseCaches(false);
					// Connect and read timeouts of 15 seconds each bound how long the background
					// thread waits.
					urlConnection.setConnectTimeout(15000);
					urlConnection.setReadTimeout(15000);
					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					try
					{
						while ( true )
						{
							// read returns -1 at the end of the stream; the loop also stops on 0.
							int readCount = inputStream.read(buffer);
							if ( readCount <= 0 )
							{
								break;
							}
							byteArrayOutputStream.write(buffer, 0, readCount);
						}
					}
					finally
					{
						// The stream is closed even when a read fails.
						inputStream.close();
					}
				}
				catch (Throwable t)
				{
					Log.e(TAG, "error in PostEngageEventTask: " + t.toString());
				}
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
		}
	}


	/**
	 * Fetches the advertising id once. It stays null if Play services cannot provide one, which
	 * keeps every postback off.
	 */
	private static class InitializeEngageEventsTask extends AsyncTask<Void, Void, Void>
	{
		protected Void doInBackground(Void... params)
		{
			if ( m_activity != null )
			{
				try
				{
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity.getApplicationContext());
					if ( idInfo != null )
					{
						String s = idInfo.getId();
						if ( s != null )
						{
							m_advertisingId = s;
						}
					}
				}
				catch (Throwable t)
				{
				}
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{
		}
	}

}
