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
 * SequenceClient : client to download the current Firebase-based mediation sequence.
 */

public class SequenceClient extends Worker {

    /**
     * Each attempt produces exactly one server callback, either success or error.
     * onSequenceDownloaded follows only when that attempt installed the sequence.
     */
    public interface SequenceListener {
        void onSequenceServerSuccess();
        /**
         * sReason is one of firebaseFailure, firebaseException, downloadRemoteJSON or
         * parseRemoteJSON.
         */
        void onSequenceServerError(String sReason);
        void onSequenceDownloaded(JSONObject jsonObject);
    }

    private static final String TAG = "SequenceClient";

    // singleton
    private static SequenceClient m_singleton = null;
    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static SequenceClient getInstance() {
        if (m_singleton==null) m_singleton = new SequenceClient();
        return m_singleton;
    }
    private SequenceClient() {
    }

    /**
     * Must be set before the first download. A null bucket makes the URL build throw, and download
     * reports that as firebaseException.
     */
    public void setStorageBucket(String storageBucket) {
        m_storageBucket = storageBucket;
    }

    public void addListener(SequenceListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void onActivityCreate(final Activity activity) {
        // Each call registers another network listener. Repeated connected events do nothing here
        // while a fetch is running or a sequence is held.
        NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected() {
                download(activity);
            }
        });
    }

    public void reload(Activity activity) {
        synchronized (this) {
            // Clearing the sequence lets download pass its guard. If a fetch is already running,
            // nothing new starts, and that fetch fills the now-empty field.
            m_jsonObject = null;
            download(activity);
        }
    }

    private void download(final Activity activity) {

        synchronized (this) {

            // Returns without doing anything when a sequence is already held or a fetch is in
            // flight.
            if ((m_jsonObject==null) && (!m_isDownloadingSequence)) {

                // parseSequence reads shared preferences through this activity.
                m_activity = activity;

                // Only parseSequence clears this flag, and the failure paths below each end there,
                // so later downloads are not blocked.
                m_isDownloadingSequence = true;

                String packageName = m_activity.getPackageName();
                // Dots become dashes, so com.example.game becomes com-example-game.
                packageName = packageName.replace('.','-');

                try {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    final String storageUrl = "gs://%bucket%/mediation/android/%package%.json".replace("%bucket%",m_storageBucket).replace("%package%",packageName);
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
                                    // A null json skips the remote parse and moves on to the saved
                                    // and built-in sequences, while listeners still get this
                                    // reason.
                                    parseSequence(null,"firebaseFailure");
                                }
                            });
                } catch (Throwable t) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error getting Firebase storage url: " + t.toString());
                    parseSequence(null,"firebaseException");
                }
            }

        }
    }

    public JSONObject getJSONObject() {
        return m_jsonObject;
    }

    private void parseSequence(String json, String sErrorMessage) {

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
                sharedPreferences.edit().putString("sequence",json).commit();
                isDownloadSuccess = true;
                com.dorrelio.admanager.utils.Log.d(TAG, "sequence downloaded");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error parsing sequence as json: " + t.toString(), t);
                jsonObject = null;
                // Unparseable downloaded text replaces the reason, whichever source is loaded
                // afterwards.
                sErrorMessage = "parseRemoteJSON";
            }

        }

        // now try and load the last known good one from shared prefs
        if ((jsonObject==null) && sharedPreferences.contains("sequence")) {
            // Reached both when no text was passed in and when the downloaded text failed to
            // parse.
            json = sharedPreferences.getString("sequence",null);

            try {
                jsonObject = new JSONObject(json);
                com.dorrelio.admanager.utils.Log.d(TAG,"loaded last known good sequence");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error parsing sequence as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        // if all that failed, fall back to the built-in default sequence
        if (jsonObject==null) {

            // full house
            String defaultSequence = "{ " +
                                "\"enabled\" : { " +
                                "\"admob\": true," +
                                "\"facebook\": true," +
                                "\"unity\": true " +
                                "}, " +
                                "\"ads\" : { " +
                                "\"interstitial\" : { \"default\" : [{\"admob\":100},{\"facebook\":100},{\"unity\":100}] }, " +
                                "\"rewarded\" : { \"default\" : [{\"admob\":100},{\"facebook\":100},{\"unity\":100}] } " +
                                "} " +
                                "}";

            // The literal is valid JSON, so after this block jsonObject is non-null. It enables
            // admob, facebook and unity, and for both interstitial and rewarded lists them in that
            // order, each with 100, under "default".
            try {
                jsonObject = new JSONObject(defaultSequence);
                com.dorrelio.admanager.utils.Log.d(TAG,"loaded fallback sequence");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error parsing sequence as json: " + t.toString(), t);
                jsonObject = null;
            }
        }

        // if we don't have sequence data yet, set it
        synchronized (this) {
            // Clearing the flag lets a later network event or reload start a new fetch.
            m_isDownloadingSequence = false;
            // Because of the built-in fallback, this installs a sequence on every call made while
            // none is held. Example: a fetch fails and there is no saved copy, so listeners get
            // onSequenceServerError("firebaseFailure") and then onSequenceDownloaded with the
            // built-in sequence.
            if ((jsonObject!=null) && (m_jsonObject==null)) {
                m_jsonObject = jsonObject;
                isFeedUpdated = true;
            }
        }

        // Success means freshly downloaded text parsed; loading a saved or built-in sequence still
        // counts as an error.
        if (isDownloadSuccess) {

            // notify our listeners about success
            try {
                // One try covers the whole loop, so a listener that throws stops the listeners
                // after it from being called.
                for (SequenceListener listener : m_listeners) {
                    listener.onSequenceServerSuccess();
                }
            }
            catch(Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in parseSequence: " + t.toString(), t);
            }
        }
        else {

            try {
                for (SequenceListener listener : m_listeners) {
                    listener.onSequenceServerError(sErrorMessage);
                }
            }
            catch(Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in parseSequence: " + t.toString(), t);
            }

        }

        if (isFeedUpdated) {

            try {
                for (SequenceListener listener : m_listeners) {
                    // Listeners receive the field itself, the same object that getJSONObject
                    // returns.
                    listener.onSequenceDownloaded(m_jsonObject);
                }
            }
            catch(Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in parseSequence: " + t.toString(), t);
            }
        }

    }

    /**
     * Fetches the resolved URL off the main thread. doInBackground returns the body text, or null
     * on any error, and onPostExecute passes it to parseSequence on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... url) {

            try {

                String urlString = url[0];

                com.dorrelio.admanager.utils.Log.d(TAG, "download sequence");
                URL downloadUrl = new URL(urlString);
                URLConnection conn = downloadUrl.openConnection();
                conn.setUseCaches(false);
                // Limits of 15000 ms apply to connecting and to each read. A timeout lands in the
                // catch below, so the result is null.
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

                return out.toString("UTF-8");

            } catch (Throwable t) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error downloading sequence: " + t.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {

            // A null json from a failed fetch reports downloadRemoteJSON; parseSequence changes
            // the reason to parseRemoteJSON when the text does not parse.
            parseSequence(json, "downloadRemoteJSON");
        }
    }

    private Activity m_activity;
    private String m_storageBucket;
    /**
     * The current sequence: null until parseSequence installs one, and null again after reload.
     */
    private JSONObject m_jsonObject;
    private final List<SequenceListener> m_listeners = new ArrayList<>();
    /**
     * True from the start of download until parseSequence runs for that attempt.
     */
    private boolean m_isDownloadingSequence;
}
