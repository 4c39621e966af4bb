// Stand-in for Crashlytics (a crash-report service, not to be had here): its log lines go to the
// Android log under the tag "Crashlytics".
package com.crashlytics.android;

public class Crashlytics {
    public static void log(int priority, String tag, String message) {
        android.util.Log.println(priority, "Crashlytics", tag + ": " + message);
    }
}
