/*
 * Wraps android.util.Log: shortens tags and writes error, warning and debug lines, the debug ones
 * only when the tag allows DEBUG.
 */
package com.bradelin.appinstallerex.free;

import android.util.Log;

// Logging helpers.
public class AppLog {
    // The max length of logcat tags is 23.
    public static String truncateTag(String tag) {
        // Tags of 24 or more characters come back as their first 22; shorter tags are returned
        // unchanged.
        return (tag.length() > 23) ? tag.substring(0, 22) : tag;
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }
}
