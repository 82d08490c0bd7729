package com.soldevel.passport.xdsdk.utils;

import android.util.Log;

/**
 * Logs only when {@link #isOutLog} is on (test apps, or the clipboard switch); d_permission logs
 * answers that may hold account data, so it follows the same switch.
 */
public class LogUtil {
    public static boolean isOutLog = false;

    public static void d(String tag, String msg) {
        if (isOutLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isOutLog) {
            Log.e(tag, msg);
        }
    }

    public static void d_permission(String tag, String msg) {
        d(tag, msg);
    }
}
