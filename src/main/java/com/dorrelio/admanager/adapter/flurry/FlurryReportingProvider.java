/*
 * Sends app events and activity sessions to the Flurry SDK. initialize reads api_key from the JSON
 * config and, on API 16 or newer, configures and starts FlurryAgent. Storing that key is what
 * turns on every later call, because each of them does nothing while m_apiKey is null. Activity
 * start and stop open and close a Flurry session, and the event calls log any Throwable instead of
 * throwing it.
 */
package com.dorrelio.admanager.adapter.flurry;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dorrelio.admanager.provider.ReportingProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlurryReportingProvider extends ReportingProvider {

    @Override
    public String getId() {
        return "flurry";
    }

    @Override
    public boolean isConsentRequired() {
        // Marks this provider as one that needs user consent; the code that reads this flag is
        // outside this class.
        return true;
    }

    @Override
    public void initialize(Activity activity, JSONObject jsonObject) {

        logDebugSecret("initialize with: " + jsonObject.toString());

        if (jsonObject.has("api_key")) {

            // On devices below API 16 m_apiKey stays null, so the sessions and events below never
            // reach FlurryAgent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    String api_key = jsonObject.getString("api_key");

                    if (api_key != null) {
                        // The key is stored before FlurryAgent.init runs, so if init throws, the
                        // key stays set and later calls still go to FlurryAgent.
                        m_apiKey = api_key;

                        // initialize flurry agent
                        FlurryAgent.setReportLocation(false);
                        FlurryAgent.setLogEnabled(true);
                        FlurryAgent.setLogLevel(Log.VERBOSE);
                        FlurryAgent.init(activity,m_apiKey);
                    }
                } catch (Throwable t) {
                    logError("error initializing: " + t.toString(), t);
                }
            }
            else {
                logDebug("SDK 16 required");
            }
        }
        else {
            logDebug("not initialized");
        }

    }

    @Override
    public void onActivityStart(Activity activity) {
        if (m_apiKey!=null) {
            // Each start should be matched by onActivityStop for the same activity, so that every
            // session opened here is ended.
            FlurryAgent.onStartSession(activity,m_apiKey);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        if (m_apiKey!=null) {
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public void reportEvent(String event) {

        if (m_apiKey!=null) {

            try {
                FlurryAgent.logEvent(event);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }

    }

    @Override
    public void reportEventWithData(String event, String param, String value) {

        if (m_apiKey!=null) {

            try {
                Map<String, String> params = new HashMap<>();
                // The single param/value pair becomes a one-entry map, so ("score", "42") sends
                // {score=42}.
                params.put(param,value);
                FlurryAgent.logEvent(event,params);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }

    }

    /**
     * Null until initialize reads an api_key on API 16 or newer; it also serves as the on/off
     * switch for sessions and events.
     */
    private String m_apiKey;
}
