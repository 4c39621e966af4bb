/*
 * Forwards app events to Firebase Analytics once the JSON config turns analytics on. initialize
 * creates the FirebaseAnalytics instance only when analytics_enabled is true, and starts
 * collection with the consent that ProviderManager holds at that moment. Every later report or
 * consent call does nothing while that instance is null. Each SDK call is wrapped so that any
 * Throwable is logged instead of reaching the caller.
 */
package com.dorrelio.admanager.adapter.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.ReportingProvider;

import org.json.JSONObject;

public class FirebaseAnalyticsReportingProvider extends ReportingProvider {

    @Override
    public String getId() {
        return "firebase";
    }

    @Override
    public void initialize(Activity activity, JSONObject jsonObject) {

        logDebugSecret("initialize with: " + jsonObject.toString());

        // A missing key logs "not initialized"; a key that is present but false skips setup
        // silently, which leaves reporting off.
        if (jsonObject.has("analytics_enabled")) {
            try {
                if (jsonObject.getBoolean("analytics_enabled")) {

                    // init and register
                    m_firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                    // Later consent changes arrive through setUserConsent.
                    m_firebaseAnalytics.setAnalyticsCollectionEnabled(ProviderManager.getInstance().getUserConsent());

                }
            } catch (Throwable t) {
                logError("error initializing: " + t.toString(), t);
            }
        }
        else {
            logDebug("not initialized");
        }

    }

    @Override
    public void reportEvent(String event) {

        if (m_firebaseAnalytics!=null) {

            try {
                // An empty bundle, so the event is logged with no parameters.
                Bundle bundle = new Bundle();
                m_firebaseAnalytics.logEvent(event,bundle);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }

    }

    @Override
    public void reportEventWithData(String event, String param, String value) {

        if (m_firebaseAnalytics!=null) {

            try {
                Bundle bundle = new Bundle();
                // Carries exactly one parameter: ("level_end", "level", "3") logs level_end with
                // level set to "3".
                bundle.putString(param,value);
                m_firebaseAnalytics.logEvent(event,bundle);
            } catch (Throwable t) {
                logError("error in reportEvent: " + t.toString(), t);
            }
        }

    }

    @Override
    public void setUserConsent(Activity activity, boolean userConsent) {
        try {
            // A consent change made before initialize, or while analytics is disabled, is dropped;
            // it is not stored for later.
            if (m_firebaseAnalytics!=null) {
                m_firebaseAnalytics.setAnalyticsCollectionEnabled(userConsent);
            }
        } catch (Throwable t) {
            logError("error in setUserConsent: " + t.toString(), t);
        }
    }

    /**
     * Null until initialize succeeds with analytics enabled, and checked by every other method
     * before it calls the SDK.
     */
    private FirebaseAnalytics m_firebaseAnalytics;
}
