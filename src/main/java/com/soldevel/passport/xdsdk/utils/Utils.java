/*
 * Small lookups: clipboard text, whether terms are pending, and the app's label.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.Constants;

public class Utils {
    public static String getClipboardContent(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        // An empty clipboard, no items, or a first item without text all give ""; only the first
        // item is ever read.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    /** The server sent terms (md5terms) that the player has not agreed to yet. */
    public static boolean isNeedTerms(Context ctx) {
        // Example: md5_terms "ab12" with terms_agree false gives true; once terms_agree is true it
        // gives false; with md5_terms empty it gives false either way.
        return !TextUtils.isEmpty(SP.getString(ctx, Constants.MD5_TERMS, ""))
                && !SP.getBoolean(ctx, Constants.TERMS_AGREE, false);
    }

    public static String getAppName(Context ctx) {
        // loadLabel gives the app's label, falling back to the package name when none is set.
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
