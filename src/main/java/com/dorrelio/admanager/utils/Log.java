/*
 * Thin static wrappers that pass the tag, the message and an optional throwable straight to
 * android.util.Log at debug or error level, so the ad manager logs through one class.
 */
package com.dorrelio.admanager.utils;

/**
 * The ad manager's log, over android.util.Log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        android.util.Log.d(tag, message, t);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }
}
