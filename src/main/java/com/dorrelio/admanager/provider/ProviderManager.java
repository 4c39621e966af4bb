/*
 * A single instance drives the ad manager. onCreate registers the providers, hooks up the sequence
 * and cross-promo clients and starts the GDPR consent check. Providers are initialized only once
 * both the downloaded sequence and the consent answer are in, and ad providers start loading at
 * once. Load results keep a set of ready placements, each backed by a waterfall of providers taken
 * from the sequence. showAd walks that waterfall with a random percent draw, and the cross-promo
 * wall is a view added over the activity's content.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrelio.admanager.adapter.admob.AdmobCoreProvider;
import com.dorrelio.admanager.adapter.firebase.FirebaseAnalyticsReportingProvider;
import com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ProviderManager : drives the workers and the providers, and tells the app through its
 * EventListener.
 */

public class ProviderManager implements SequenceClient.SequenceListener, CrossPromoClient.CrossPromoListener {

    private static final String TAG = "ProviderManager";

    // singleton
    private static ProviderManager m_singleton = null;

    /**
     * Private, so getInstance is the only way to reach the manager, and providers use it from
     * their callbacks.
     */
    private ProviderManager() {}

    public static ProviderManager getInstance() {
        // The instance is created on first use, so every provider callback and
        // registerSubProviders call reaches the same object.
        if (m_singleton==null) m_singleton = new ProviderManager();
        return m_singleton;
    }

    public boolean isCreated() { return m_isCreated; }

    /**
     * Every callback below calls m_listener without a null check, so this must run before the
     * servers, the consent check or any ad can answer.
     */
    public void setEventListener(EventListener eventListener) {
        m_listener = eventListener;
    }

    /**
     * The activity must implement GDPR.IGDPRCallback: the consent check answers through it.
     */
    public void onCreate(Activity activity, String storageBucket) {
        m_isCreated = true;
        m_activity = activity;

        // Providers are registered before the worker loop so that each receives onActivityCreate.
        // The consent check runs last, so its answer finds every provider registered.
        registerProvider(new FlurryCoreProvider());
        registerProvider(new FirebaseAnalyticsReportingProvider());
        registerProvider(new AdmobCoreProvider());

        // Both clients share the storage bucket and report back through the listener methods of
        // this class.
        SequenceClient.getInstance().setStorageBucket(storageBucket);
        SequenceClient.getInstance().addListener(this);
        CrossPromoClient.getInstance().setStorageBucket(storageBucket);
        CrossPromoClient.getInstance().addListener(this);

        for (Worker worker : getWorkers()) {
            worker.onActivityCreate(activity);
        }

        // initializeProviders does nothing until onConsentInfoUpdate has run after this check.
        GDPR.getInstance().init(activity);
        GDPR.getInstance().checkIfNeedsToBeShown(activity);
    }

    /**
     * A core provider registers its sub providers in turn.
     */
    public void registerProvider(Provider provider) {
        // Adding the provider before calling registerSubProviders puts a core provider ahead of
        // its sub providers. For example, the order becomes AdmobCoreProvider, then
        // AdmobInterstitialProvider, then AdmobRewardedProvider, and this is the order of
        // initialization and of lifecycle calls.
        m_providers.add(provider);
        if (provider instanceof CoreProvider) {
            ((CoreProvider) provider).registerSubProviders();
        }
    }

    private List<Worker> getWorkers() {
        // The list is built fresh on each call: the three network singletons first, then every
        // registered provider in registration order.
        List<Worker> workers = new ArrayList<>();
        workers.add(NetworkMonitor.getInstance());
        workers.add(SequenceClient.getInstance());
        workers.add(CrossPromoClient.getInstance());
        workers.addAll(m_providers);
        return workers;
    }

    public void onStart(Activity activity) {
        // The stored activity is refreshed so that later initializations, loads and reloads use
        // the activity that has just started.
        m_activity = activity;
        for (Worker worker : getWorkers()) {
            worker.onActivityStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (Worker worker : getWorkers()) {
            worker.onActivityStop(activity);
        }
    }

    // No worker has a pause, resume or destroy hook.
    public void onPause(Activity activity) {}

    public void onResume(Activity activity) {}

    public void onDestroy(Activity activity) {}

    @Override
    public void onSequenceServerSuccess() {
        m_listener.onMediationServerSuccess();
    }

    @Override
    public void onSequenceServerError(String sReason) {
        m_listener.onMediationServerError(sReason);
    }

    @Override
    public void onSequenceDownloaded(JSONObject jsonObject) {
        // A new sequence replaces the old one. Providers already initialized are not initialized
        // again, but ids newly enabled by this sequence are.
        m_sequence = jsonObject;
        initializeProviders();
    }

    /**
     * Runs once both the sequence and the consent are known, and again when consent changes: each
     * provider that "enabled" turns on, and that has consent where it needs it, is initialized
     * once with its object from "config".
     */
    private void initializeProviders() {
        // The sequence and the consent answer can arrive in either order; whichever comes second
        // triggers the real work.
        if ((m_sequence==null) || !m_isConsentKnown) return;

        JSONObject enabled = m_sequence.optJSONObject("enabled");
        JSONObject config = m_sequence.optJSONObject("config");
        boolean userConsent = getUserConsent();

        for (Provider provider : m_providers) {
            String id = provider.getId();
            // A provider is skipped if it is already initialized, if its id is not true under
            // "enabled" (optBoolean gives false for a missing key), or if it needs consent the
            // user has not given. For example, with {"admob":true} and consent false, providers
            // with id "admob" that don't require consent still pass.
            if (m_initialized.contains(provider) || (enabled==null) || !enabled.optBoolean(id) || (provider.isConsentRequired() && !userConsent)) {
                continue;
            }
            // Missing settings become an empty object, so initialize can read keys without a null
            // check.
            JSONObject settings = (config!=null) ? config.optJSONObject(id) : null;
            try {
                provider.initialize(m_activity, (settings!=null) ? settings : new JSONObject());
                // The provider is marked only after initialize returns. If initialize throws, the
                // catch logs it and the provider stays out of m_initialized, so the next run tries
                // it again.
                m_initialized.add(provider);
                Log.d(TAG, "initialized " + provider.getClass().getSimpleName());
                // Ad providers start loading right away, and their callbacks then drive the ready
                // placements.
                if (provider instanceof AdProvider) {
                    ((AdProvider) provider).load(m_activity);
                }
            } catch (Throwable t) {
                Log.e(TAG, "error initializing " + id + ": " + t.toString(), t);
            }
        }

        // onInitialize fires once, on the first run that leaves at least one provider initialized;
        // later runs stay silent.
        if (!m_initialized.isEmpty() && !m_isInitializeReported) {
            m_isInitializeReported = true;
            m_listener.onInitialize();
        }
    }

    public void onConsentNeedsToBeRequested(Activity activity, GDPRPreperationData preperationData) {
        GDPR.getInstance().showDialog(activity, preperationData);
    }

    public void onConsentInfoUpdate(Activity activity, GDPRConsentState consentState, boolean canRequestAds) {
        m_isConsentKnown = true;
        for (Provider provider : m_providers) {
            // Every registered provider, initialized or not, receives the answer before
            // initializeProviders runs. So a provider initialized just below has already had
            // setUserConsent.
            provider.setUserConsent(activity, consentState.hasConsent());
        }
        initializeProviders();
    }

    public boolean getIsGDPRSubject() {
        return GDPR.getInstance().isEEA();
    }

    /**
     * The user's answer; before any answer, consent is assumed outside the EEA only.
     */
    public boolean getUserConsent() {
        GDPRConsentState consentState = GDPR.getInstance().getConsentState();
        // With no stored state, a user outside the EEA gives true and one inside it gives false
        // until the user answers.
        return (consentState!=null) ? consentState.hasConsent() : !getIsGDPRSubject();
    }

    public void showConsentDialog(Activity activity) {
        GDPR.getInstance().showDialog(activity, new GDPRPreperationData());
    }

    /**
     * providerId "default" reaches every initialized reporting provider, any other id only the
     * one with that id.
     */
    private List<ReportingProvider> getReportingProviders(String providerId) {
        List<ReportingProvider> reportingProviders = new ArrayList<>();
        for (Provider provider : m_initialized) {
            // Only m_initialized is searched, so a reporting provider that was never initialized
            // receives nothing.
            if ((provider instanceof ReportingProvider) && (providerId.equals("default") || providerId.equals(provider.getId()))) {
                reportingProviders.add((ReportingProvider) provider);
            }
        }
        return reportingProviders;
    }

    public void reportEvent(Activity activity, String providerId, String event) {
        for (ReportingProvider provider : getReportingProviders(providerId)) {
            provider.reportEvent(event);
        }
    }

    public void reportEventWithData(Activity activity, String providerId, String event, String param, String value) {
        for (ReportingProvider provider : getReportingProviders(providerId)) {
            provider.reportEventWithData(event, param, value);
        }
    }

    public void reportEventForAttribution(Activity activity, String event) {
        reportEvent(activity, "default", event);
    }

    public void reportPurchaseForAttribution(Activity activity, String productId, String currencyCode, double price) {
        // The purchase goes to every initialized reporting provider as the event "purchase", with
        // the product id as the parameter and "currency price" as the value, for example "USD
        // 1.99".
        reportEventWithData(activity, "default", "purchase", productId, currencyCode + " " + price);
    }

    /**
     * After that many seconds an alarm posts the notification through NotificationReceiver.
     */
    public void enableLocalNotification(Activity activity, String title, String message, int seconds) {
        Intent intent = new Intent(activity, NotificationReceiver.class).putExtra("title", title).putExtra("message", message);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call yields the same PendingIntent
        // with the newest extras. AlarmManager.set then replaces the earlier alarm, so only one
        // notification is pending at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Seconds are multiplied as a long, so large values don't overflow int; 3600 gives
        // 3,600,000 ms past elapsedRealtime. That clock keeps running during sleep, and the WAKEUP
        // type wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, pendingIntent);
        Log.d(TAG, "local notification in " + seconds + " s");
    }

    /**
     * Posts the local notification; a tap on it opens the app.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            // From Android O on, a notification needs a channel; creating "local" on each call is
            // allowed even if it already exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("local", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, "local");
            }
            // A tap on the notification starts the app's launcher activity.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Every notification uses id 1, so a new one replaces the one shown before.
            notificationManager.notify(1, builder.build());
        }
    }

    private static boolean isRewarded(String kind) {
        return kind.equals("rewarded");
    }

    private static String getKind(AdProvider provider) {
        // Any AdProvider that is not a RewardedProvider counts as "interstitial", matching the two
        // kind keys under "ads".
        return (provider instanceof RewardedProvider) ? "rewarded" : "interstitial";
    }

    /**
     * The sequence's placements of one kind of ad ("interstitial" or "rewarded"), or null.
     */
    private JSONObject getPlacements(String kind) {
        // The expected shape is {"ads": {"interstitial": {"level_end": [{"admob": 100}]},
        // "rewarded": {...}}}.
        JSONObject ads = (m_sequence!=null) ? m_sequence.optJSONObject("ads") : null;
        return (ads!=null) ? ads.optJSONObject(kind) : null;
    }

    private List<String> getPlacementNames(String kind) {
        List<String> placementNames = new ArrayList<>();
        JSONObject placements = getPlacements(kind);
        if (placements!=null) {
            // Placement names are the keys of the kind's object, in JSONObject's iteration order.
            for (Iterator<String> it = placements.keys(); it.hasNext(); ) {
                placementNames.add(it.next());
            }
        }
        return placementNames;
    }

    /**
     * A placement's waterfall in its order: each initialized provider that an entry names, with
     * the entry's share in percent. Entries of providers that aren't there are left out.
     */
    private Map<AdProvider, Integer> getWaterfall(String kind, String placement) {
        Map<AdProvider, Integer> waterfall = new LinkedHashMap<>();
        JSONObject placements = getPlacements(kind);
        JSONArray entries = (placements!=null) ? placements.optJSONArray(placement) : null;
        for (int i = 0; (entries!=null) && (i < entries.length()); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // Only the entry's first key is read, and its int value is the share. optInt gives 0
            // for a non-number, and such an entry is never drawn in showAd.
            String id = entry.keys().next();
            for (Provider provider : m_initialized) {
                // Providers are matched by both kind and id, so an "admob" entry under
                // "interstitial" picks AdmobInterstitialProvider and not the rewarded one. A
                // repeated id keeps its first position but takes the later share.
                if ((provider instanceof AdProvider) && getKind((AdProvider) provider).equals(kind) && provider.getId().equals(id)) {
                    waterfall.put((AdProvider) provider, entry.optInt(id));
                }
            }
        }
        return waterfall;
    }

    /**
     * Tells the listener of each placement of that kind that became ready or stopped being ready.
     */
    private void updatePlacements(String kind) {
        for (String placement : getPlacementNames(kind)) {
            boolean isReady = false;
            for (AdProvider provider : getWaterfall(kind, placement).keySet()) {
                // A placement is ready when any provider of its waterfall is ready; the percent
                // shares play no part here.
                isReady |= provider.isReady();
            }
            // Set.add and Set.remove return whether membership changed, so each change is reported
            // once and repeated loads stay silent. Keys such as "rewarded/level_end" keep the two
            // kinds apart.
            if (isReady && m_readyPlacements.add(kind + "/" + placement)) {
                if (isRewarded(kind)) m_listener.onRewardedAdReady(placement); else m_listener.onInterstitialReady(placement);
            }
            else if (!isReady && m_readyPlacements.remove(kind + "/" + placement)) {
                if (isRewarded(kind)) m_listener.onRewardedAdUnavailable(placement); else m_listener.onInterstitialUnavailable(placement);
            }
        }
    }

    void onAdLoaded(AdProvider provider) {
        // A successful load takes the provider out of the failed set, so its placements fail to
        // fill again only after it fails anew.
        m_failedProviders.remove(provider);
        updatePlacements(getKind(provider));
    }

    /**
     * A placement all of whose providers failed to load did not fill, and is unavailable.
     */
    void onAdFailedToLoad(AdProvider provider) {
        m_failedProviders.add(provider);
        String kind = getKind(provider);
        for (String placement : getPlacementNames(kind)) {
            Set<AdProvider> waterfall = getWaterfall(kind, placement).keySet();
            // This fires only for placements that contain this provider and whose every provider
            // is in the failed set. With a waterfall {A, B}, a failure of A alone reports nothing;
            // when B then fails too, FailedToFill is reported and then Unavailable. An empty
            // waterfall never fires.
            if (waterfall.contains(provider) && m_failedProviders.containsAll(waterfall)) {
                boolean isConnected = NetworkMonitor.getInstance().isNetworkConnected();
                // Unavailable follows FailedToFill whether or not the placement had been reported
                // ready before.
                m_readyPlacements.remove(kind + "/" + placement);
                if (isRewarded(kind)) {
                    m_listener.onRewardedAdFailedToFill(placement, isConnected);
                    m_listener.onRewardedAdUnavailable(placement);
                } else {
                    m_listener.onInterstitialFailedToFill(placement, isConnected);
                    m_listener.onInterstitialUnavailable(placement);
                }
            }
        }
    }

    void onAdOpened(AdProvider provider) {
        // m_showingPlacement is the placement most recently passed to showAd that found a provider
        // to show.
        if (provider instanceof RewardedProvider) m_listener.onRewardedAdOpened(m_showingPlacement, provider.getId()); else m_listener.onInterstitialOpened(m_showingPlacement, provider.getId());
    }

    /**
     * After the close the placements follow what is still ready, and the provider loads again.
     */
    void onAdClosed(AdProvider provider, boolean rewardGranted) {
        if (provider instanceof RewardedProvider) m_listener.onRewardedAdClosed(m_showingPlacement, provider.getId(), rewardGranted); else m_listener.onInterstitialClosed(m_showingPlacement, provider.getId());
        // The placements are updated before the reload, so a placement whose only provider was
        // just shown turns unavailable; load then fetches the next ad.
        updatePlacements(getKind(provider));
        // The reload uses m_activity, the activity from the latest onStart or onCreate.
        provider.load(m_activity);
    }

    public void showInterstitialAd(Activity activity, String placement) {
        showAd(activity, "interstitial", placement);
    }

    public void showRewardedAd(Activity activity, String placement) {
        showAd(activity, "rewarded", placement);
    }

    /**
     * Shows the first ready provider of the waterfall whose entry is drawn: an entry is used on its
     * share, in percent, of the tries.
     */
    private void showAd(final Activity activity, final String kind, final String placement) {
        // Both the walk over the waterfall and the show run on the activity's UI thread.
        activity.runOnUiThread(() -> {
            for (Map.Entry<AdProvider, Integer> entry : getWaterfall(kind, placement).entrySet()) {
                // Each ready entry draws a new number from 0 to 99, so a share of 100 always
                // passes and 0 never does; an entry that is not ready draws nothing. With A at 50
                // and B at 100, both ready, A is shown about half the time and B otherwise.
                if (entry.getKey().isReady() && (m_random.nextInt(100) < entry.getValue())) {
                    // The placement is set before show, so that onAdOpened and onAdClosed report
                    // it.
                    m_showingPlacement = placement;
                    entry.getKey().show(activity);
                    return;
                }
            }
            // This is reached when the waterfall is empty, no entry was ready, or every draw
            // missed.
            if (isRewarded(kind)) m_listener.onRewardedAdFailedToShow(placement, ""); else m_listener.onInterstitialFailedToShow(placement, "");
        });
    }

    @Override
    public void onCrossPromoServerSuccess() {
        m_listener.onCrossPromoServerSuccess();
    }

    @Override
    public void onCrossPromoServerError(String sReason) {
        m_listener.onCrossPromoServerError(sReason);
    }

    @Override
    public void onCrossPromoFeedDownloaded(JSONObject jsonObject) {
        // The wall counts as ready only when the downloaded feed holds at least one app.
        if (getCrossPromoApps() != null) m_listener.onCrossPromoWallReady(); else m_listener.onCrossPromoWallUnavailable();
    }

    /**
     * The feed's "apps", or null when there is no feed or no app in it.
     */
    private JSONArray getCrossPromoApps() {
        JSONObject feed = CrossPromoClient.getInstance().getJSONObject();
        JSONArray apps = (feed!=null) ? feed.optJSONArray("apps") : null;
        return ((apps!=null) && (apps.length() > 0)) ? apps : null;
    }

    /**
     * A wall over the activity's content: a button for each app of the feed, which opens its url,
     * and a Close button.
     */
    public void showCrossPromoWall(final Activity activity) {
        activity.runOnUiThread(() -> {
            JSONArray apps = getCrossPromoApps();
            // Showing also fails while a wall is already up, so at most one wall exists at a time.
            if ((apps==null) || (m_crossPromoWall!=null)) {
                m_listener.onCrossPromoWallFailedToShow();
                return;
            }
            LinearLayout wall = new LinearLayout(activity);
            wall.setOrientation(LinearLayout.VERTICAL);
            wall.setBackgroundColor(Color.WHITE);
            // The wall is clickable so that taps on its empty parts stay on it and don't reach the
            // views beneath.
            wall.setClickable(true);
            for (int i = 0; i < apps.length(); i++) {
                final JSONObject app = apps.optJSONObject(i);
                Button button = new Button(activity);
                button.setText(app.optString("name"));
                // Each button captures its own app and opens that app's "url" with an ACTION_VIEW
                // intent.
                button.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("url")))));
                wall.addView(button);
            }
            Button closeButton = new Button(activity);
            closeButton.setText("Close");
            closeButton.setOnClickListener(v -> closeCrossPromoWall());
            wall.addView(closeButton);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(wall, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The wall is stored so that closeCrossPromoWall and onBackPressed can find and remove
            // it.
            m_crossPromoWall = wall;
            m_listener.onCrossPromoWallOpened();
        });
    }

    private void closeCrossPromoWall() {
        ((ViewGroup) m_crossPromoWall.getParent()).removeView(m_crossPromoWall);
        // Clearing the field lets showCrossPromoWall build a wall again.
        m_crossPromoWall = null;
        m_listener.onCrossPromoWallClosed();
    }

    /**
     * True when the key closed the cross-promo wall.
     */
    public boolean onBackPressed(Activity activity) {
        // With no wall up this returns false, so the activity handles the back key itself.
        if (m_crossPromoWall==null) return false;
        closeCrossPromoWall();
        return true;
    }

    /**
     * Set by onCreate only.
     */
    private boolean m_isCreated;
    /**
     * Set by onConsentInfoUpdate; initializeProviders waits for it.
     */
    private boolean m_isConsentKnown;
    /**
     * Limits onInitialize to a single call.
     */
    private boolean m_isInitializeReported;
    private Activity m_activity;
    private EventListener m_listener;
    private JSONObject m_sequence;
    /**
     * The placement of the ad being shown, used in the open and close reports.
     */
    private String m_showingPlacement;
    /**
     * Non-null exactly while a wall is attached.
     */
    private LinearLayout m_crossPromoWall;
    /**
     * Source of the percent draws in showAd.
     */
    private final Random m_random = new Random();
    private final List<Provider> m_providers = new ArrayList<>();
    /**
     * The subset of m_providers whose initialize returned, in order of initialization; waterfalls
     * and reporting look only here.
     */
    private final List<Provider> m_initialized = new ArrayList<>();
    /**
     * Ad providers whose latest load failed; onAdLoaded removes them.
     */
    private final Set<AdProvider> m_failedProviders = new HashSet<>();
    /**
     * Holds "kind/placement" entries that were last reported ready.
     */
    private final Set<String> m_readyPlacements = new HashSet<>();
}
