/*
 * Wraps one private SharedPreferences file that holds all SDK state. Its typed reads return the
 * given default for a missing key, and each write commits a single-key edit.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved state, keyed by {@link com.soldevel.passport.xdsdk.Constants}.
 */
public class SP {
    /**
     * The file name; under a different name the SDK would start from empty state.
     */
    private static final String NAME = "txwy_passport";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String def) {
        return sp(ctx).getString(key, def);
    }

    public static void putString(Context ctx, String key, String value) {
        // commit writes to disk synchronously and blocks the caller until done; each put is its
        // own write.
        sp(ctx).edit().putString(key, value).commit();
    }

    /**
     * Reading a key stored with another type throws ClassCastException rather than returning def.
     */
    public static int getInt(Context ctx, String key, int def) {
        return sp(ctx).getInt(key, def);
    }

    public static void putInt(Context ctx, String key, int value) {
        sp(ctx).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return sp(ctx).getBoolean(key, def);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        sp(ctx).edit().putBoolean(key, value).commit();
    }

    public static long getLong(Context ctx, String key, long def) {
        return sp(ctx).getLong(key, def);
    }

    public static void putLong(Context ctx, String key, long value) {
        sp(ctx).edit().putLong(key, value).commit();
    }

    /**
     * Removing a key that is absent changes nothing.
     */
    public static void remove(Context ctx, String key) {
        sp(ctx).edit().remove(key).commit();
    }
}
