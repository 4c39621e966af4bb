// Stand-in for Flurry Analytics (a service, not to be had here): logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each method only writes a debug log line and ignores the context and API key, unlike Flurry,
 * which starts sessions and records and sends events.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean reportLocation) {
        Log.d(TAG, "report location: " + reportLocation);
    }

    public static void setLogEnabled(boolean logEnabled) {
        Log.d(TAG, "log enabled: " + logEnabled);
    }

    public static void setLogLevel(int logLevel) {
        Log.d(TAG, "log level: " + logLevel);
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init");
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
