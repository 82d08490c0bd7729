/*
 * Reads settings from the app's manifest meta-data, looks up resources by name, and shows toasts
 * and the store review dialog. getThirdParty is the meta-data reader that ConfigInfoUtil and
 * ThirdParty build on. Every dialog text here comes from a string resource found by name through
 * getIdentifier, so each name used must exist in the app's resources.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldevel.passport.sdk.SDKTxwyPassport;

public class XDHelper {
    /** The app's manifest meta-data setting under key, "" when absent. */
    public static String getThirdParty(Context ctx, String key) {
        try {
            // GET_META_DATA is needed or metaData stays null; an app with no meta-data at all also
            // gives null.
            Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf turns non-string values into text, so an integer 1 becomes "1" and a
            // boolean true becomes "true".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** "facebook" or "twitter": the third-party sign-in the settings choose. */
    public static String getFacebookOrTwitter(Context ctx, String key) {
        // Returns the setting as stored; nothing here limits it to those two values.
        return getThirdParty(ctx, key);
    }

    public static int getIdentifier(Context ctx, String name, String defType) {
        // Gives 0 when no resource has that name and type; passing 0 to getString throws
        // Resources.NotFoundException.
        return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    public static void showToast(Context ctx, String msg) {
        // A null context, or a null or empty message, shows nothing.
        if (ctx != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The store review dialog: review now (opens the app's store page), later, or refuse.
     * fromGame tells the game's listener ({@link SDKTxwyPassport#storeReview}) which was chosen.
     */
    public static void showReviewAlert(final Activity ctx, final boolean fromGame) {
        // Read once when the dialog is built; without fromGame, or with no listener set, the
        // buttons tell no one, and only review-now does anything.
        final SDKTxwyPassport.storeReviewListener listener = fromGame ? SDKTxwyPassport.mStoreReviewListener : null;
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(getIdentifier(ctx, "REVIEW_TITLE", "string")))
                .setPositiveButton(ctx.getString(getIdentifier(ctx, "REVIEW_NOW", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CometUtility.startBrower(ctx, Uri.parse("market://details?id=" + ctx.getPackageName()));
                        if (listener != null) {
                            listener.onClickReview();
                        }
                    }
                })
                .setNeutralButton(ctx.getString(getIdentifier(ctx, "REVIEW_LATER", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickWait();
                        }
                    }
                })
                .setNegativeButton(ctx.getString(getIdentifier(ctx, "REVIEW_REFUSE", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickRefuse();
                        }
                    }
                })
                .create().show();
    }
}
