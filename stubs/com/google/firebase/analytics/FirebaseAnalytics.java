// Stand-in for Firebase Analytics (a service, not to be had here): logs the events that it is given
// while collection is on.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_instance;
    private boolean m_isCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_instance == null) s_instance = new FirebaseAnalytics();
        return s_instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        m_isCollectionEnabled = enabled;
        Log.d(TAG, "collection " + (enabled ? "on" : "off"));
    }

    public void logEvent(String name, Bundle params) {
        if (m_isCollectionEnabled) Log.d(TAG, "event " + name + " " + params);
    }
}
