package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorrelio.admanager.worker.Worker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * CrossPromoClient : client to download and persist the cross promotion feed.
 */

public class CrossPromoClient extends Worker {

    /**
     * Each attempt produces exactly one server callback, either success or error.
     * onCrossPromoFeedDownloaded follows only when that attempt installed the feed.
     */
    public interface CrossPromoListener {
        void onCrossPromoServerSuccess();
        /**
         * sReason is one of firebaseFailure, firebaseException, downloadRemoteJSON or
         * parseRemoteJSON.
         */
        void onCrossPromoServerError(String sReason);
        void onCrossPromoFeedDownloaded(JSONObject jsonObject);
    }

    private static final String TAG = "CrossPromoClient";

    // singleton
    private static CrossPromoClient m_singleton = null;
    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static CrossPromoClient getInstance() {
        if (m_singleton==null) m_singleton = new CrossPromoClient();
        return m_singleton;
    }
    private CrossPromoClient() {
    }

    /**
     * Must be set before the first download. A null bucket makes the URL build throw, and download
     * reports that as firebaseException.
     */
    public void setStorageBucket(String storageBucket) {
        m_storageBucket = storageBucket;
    }

    /**
     * Listeners stay for the life of the singleton; nothing removes them.
     */
    public void addListener(CrossPromoListener crossPromoListener) {
        m_listeners.add(crossPromoListener);
    }

    @Override
    public void onActivityCreate(final Activity activity) {
        // Each call registers another network listener. Repeated connected events do nothing here
        // while a fetch is running or a feed is held, because of the guard in download.
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                download(activity);
            }
        });
    }

    public void reload(Activity activity) {
        synchronized (this) {
            // Clearing the feed lets download pass its guard. If a fetch is already running,
            // nothing new starts, and the running fetch installs its result into the now-empty
            // field.
            m_jsonObject = null;
            download(activity);
        }
    }

    private void download(final Activity activity) {

        synchronized (this) {

            // Returns without doing anything when a feed is already held or a fetch is in flight.
            if ((m_jsonObject==null) && (!m_isDownloadingFeed)) {

                // parseCrossPromoFeed reads shared preferences through this activity, and every
                // path into it passes through here first.
                m_activity = activity;

                // Only parseCrossPromoFeed clears this flag. Every failure path below therefore
                // ends there; otherwise no later download could start.
                m_isDownloadingFeed = true;

                try {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    final String storageUrl = "gs://%bucket%/crosspromo/android/crosspromo.json".replace("%bucket%",m_storageBucket);
                    StorageReference storageReference = storage.getReferenceFromUrl(storageUrl);
                    storageReference.getDownloadUrl()
                            .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri downloadUrl) {

                                    String downloadUrlString = downloadUrl.toString();

                                    // execute our download task in the background (api 11 pool)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        // THREAD_POOL_EXECUTOR runs this fetch alongside other
                                        // AsyncTasks instead of waiting in the serial default
                                        // queue.
                                        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrlString);
                                    } else {
                                        new DownloadTask().execute(downloadUrlString);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    Log.d(TAG, "error getting Firebase storage url for: " + storageUrl + ": " + exception.toString());
                                    // A null json skips the remote parse and tries the saved copy,
                                    // while listeners still get this reason.
                                    parseCrossPromoFeed(null,"firebaseFailure");
                                }
                            });
                } catch (Throwable t) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error getting Firebase storage url: " + t.toString());
                    parseCrossPromoFeed(null,"firebaseException");
                }
            }

        }
    }

    public JSONObject getJSONObject() {
        return m_jsonObject;
    }

    private void parseCrossPromoFeed(String json, String sErrorMessage) {

        JSONObject jsonObject = null;

        // m_activity was set by download before any path could reach this method.
        SharedPreferences sharedPreferences = m_activity.getSharedPreferences("admanager_prefs",Context.MODE_PRIVATE);
        boolean isDownloadSuccess = false;
        boolean isFeedUpdated = false;

        // if provided, try and save to shared prefs for next app session
        if (json!=null) {
            try {
                jsonObject = new JSONObject(json);
                // The raw text is stored only after it has parsed, so the saved copy is always
                // valid JSON. commit writes synchronously.
                sharedPreferences.edit().putString("crosspromo",json).commit();
                isDownloadSuccess = true;
                com.dorrelio.admanager.utils.Log.d(TAG, "cross-promo feed downloaded");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error parsing cross-promo feed as json: " + t.toString(), t);
                jsonObject = null;
                // A downloaded feed that fails to parse is reported as "parseRemoteJSON", even
                // when the saved copy then loads.
                sErrorMessage = "parseRemoteJSON";
            }

        }

        // now try and load the last known good one from shared prefs
        if ((jsonObject==null) && sharedPreferences.contains("crosspromo")) {
            // Reached both when no text was passed in and when the downloaded text failed to
            // parse.
            json = sharedPreferences.getString("crosspromo",null);

            try {
                jsonObject = new JSONObject(json);
                com.dorrelio.admanager.utils.Log.d(TAG,"loaded last known good cross-promo feed");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error parsing cross-promo feed as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        // if we don't have cross-promo data yet, set it
        synchronized (this) {
            // Clearing the flag lets a later network event or reload start a new fetch.
            m_isDownloadingFeed = false;
            // The first good result is installed; isFeedUpdated records that this call did it, so
            // the feed callback fires once per install.
            if ((jsonObject!=null) && (m_jsonObject==null)) {
                m_jsonObject = jsonObject;
                isFeedUpdated = true;
            }
        }

        // Success means freshly downloaded text parsed. Example: the fetch fails but the saved
        // copy loads, so listeners get onCrossPromoServerError("downloadRemoteJSON") and then
        // onCrossPromoFeedDownloaded with the saved feed.
        if (isDownloadSuccess) {

            // notify our listeners about success
            try {
                // One try covers the whole loop, so a listener that throws stops the listeners
                // after it from being called.
                for (CrossPromoListener listener : m_listeners) {
                    listener.onCrossPromoServerSuccess();
                }
            }
            catch(Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in parseCrossPromoFeed: " + t.toString(), t);
            }
        }
        else {

            try {
                for (CrossPromoListener listener : m_listeners) {
                    listener.onCrossPromoServerError(sErrorMessage);
                }
            }
            catch(Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in parseCrossPromoFeed: " + t.toString(), t);
            }

        }

        if (isFeedUpdated) {

            try {
                for (CrossPromoListener listener : m_listeners) {
                    // Listeners receive the field itself, the same object that getJSONObject
                    // returns.
                    listener.onCrossPromoFeedDownloaded(m_jsonObject);
                }
            }
            catch(Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in parseCrossPromoFeed: " + t.toString(), t);
            }
        }

    }

    /**
     * Fetches the resolved URL off the main thread. doInBackground returns the body text, or null
     * on any error, and onPostExecute passes it to parseCrossPromoFeed on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... url) {

            try {

                String urlString = url[0];

                com.dorrelio.admanager.utils.Log.d(TAG, "download cross-promo feed");
                URL downloadUrl = new URL(urlString);
                URLConnection conn = downloadUrl.openConnection();
                conn.setUseCaches(false);
                // Limits of 15000 ms apply to connecting and to each read. A timeout lands in the
                // catch below, so the result is null instead of a task that hangs.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.connect();
                InputStream connInputStream = conn.getInputStream();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] byteBuff = new byte[4096];
                int bytesRead = 0;

                try {
                    // Copies the body in chunks of up to 4096 bytes until the end of the stream.
                    while ((bytesRead = connInputStream.read(byteBuff)) > 0) {
                        out.write(byteBuff, 0, bytesRead);
                    }
                } finally {
                    // The stream is closed even if a read throws; the exception still reaches the
                    // outer catch.
                    connInputStream.close();
                }

                // Decodes all collected bytes as UTF-8 into the JSON text.
                return out.toString("UTF-8");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error downloading cross-promo feed: " + t.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {

            // Listeners get "downloadRemoteJSON" as the reason when json is null, and
            // "parseRemoteJSON" when it fails to parse.
            parseCrossPromoFeed(json, "downloadRemoteJSON");
        }
    }

    private Activity m_activity;
    private String m_storageBucket;
    /**
     * The current feed: null until a parse succeeds, and null again after reload.
     */
    private JSONObject m_jsonObject;
    private final List<CrossPromoListener> m_listeners = new ArrayList<>();
    /**
     * True from the start of download until parseCrossPromoFeed runs for that attempt.
     */
    private boolean m_isDownloadingFeed;
}
