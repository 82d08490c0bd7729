/*
 * Gives the game one static entry point that hands each call to the SDK's singletons:
 * CometPassport for accounts and web pages, PayHelper for Google Play, ThirdParty for game events.
 * A payment picks between the web pay page and Google Play using flags kept in preferences.
 * Permission results and activity results are matched against the SDK's own request codes, so the
 * game can pass every result through and learn which ones the SDK handled. storeReview keeps the
 * game's listener in a static field for the review dialog to call later.
 */
package com.soldevel.passport.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import standin.AppEvents;

/** The SDK's static facade: what the game calls. */
public class SDKTxwyPassport {

    public interface SignInDelegete {
        void txwyDidPassport();
    }

    public interface PaymentListener {
        void onPayment(SkuDetails skuDetails);

        void onCancel();
    }

    public interface storeReviewListener {
        void onClickReview();

        void onClickWait();

        void onClickRefuse();
    }

    /** The game's listener of the review dialog that {@link #storeReview} shows. */
    public static storeReviewListener mStoreReviewListener = null;

    public static void setAppInfo(Activity act, String appId, String appKey, String fuid) {
        CometPassport.model().setAppInfo(act, appId, appKey, fuid);
    }

    public static void setLanguage(Activity act, String language) {
        // Order matters: setLanguage stores the code and locale first, then setDefaultLanguage
        // reads the stored code back and applies the locale to the app's resources.
        CometUtility.setLanguage(act, language);
        CometUtility.setDefaultLanguage(act);
    }

    /** Tells the player why the game asks for permissions. */
    public static void startPermissionsAlert(Activity act) {
        // The button has no action; the dialog only informs the player.
        new AlertDialog.Builder(act)
                .setMessage(act.getString(XDHelper.getIdentifier(act, "PERMISSION_ALERT", "string")))
                .setPositiveButton(act.getString(XDHelper.getIdentifier(act, "ERROR_CONFIRM", "string")), null)
                .create().show();
    }

    /** Asks for the permission when it isn't granted yet; the answer comes to onRequestPermissionsResult. */
    public static void requstPermissionForResult(Activity act, String permission) {
        // An already-granted permission sends no request, so onRequestPermissionsResult gets no
        // callback for it.
        if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{permission}, Constants.REQUEST_PERMISSION);
        }
    }

    /** A denied permission of the SDK's request opens the app's settings screen (request code 10011). */
    public static void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
        // Results of the game's own permission requests are left alone.
        if (requestCode != Constants.REQUEST_PERMISSION) {
            return;
        }
        // The first denial in the batch opens the settings screen once and stops; an empty result
        // array opens nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.getPackageName(), null));
                act.startActivityForResult(intent, Constants.REQUEST_APP_SETTINGS);
                return;
            }
        }
    }

    public static void signIn(Activity act, SignInDelegete delegete) {
        CometPassport.model().showSignIn(act, delegete, false);
    }

    public static SDKTxwyPassportInfo getPassportInfo(Activity act) {
        return CometPassport.model().getPassportInfo(act);
    }

    public static void signOut(Activity act) {
        CometPassport.model().signOut(act);
    }

    public static void userCenter(FragmentActivity act, String serverID, String roleName, String clientVersion) {
        CometPassport.model().userCenter(act, serverID, roleName, clientVersion);
    }

    public static void bugReport(FragmentActivity act, String serverID, String roleName, String clientVersion) {
        CometPassport.model().bugReport(act, serverID, roleName, clientVersion);
    }

    /**
     * Buys the product with Google Play; when the server turned third pay on and the role level
     * reaches its level, the web pay page opens instead.
     */
    public static void payWithProductID(FragmentActivity act, String productID, String serverID, String payLoad, int roleLevel, PaymentListener listener) {
        // Example: with THIRD_PAY 1 and THIRD_PAY_LEVEL 10, a level-10 role goes to the web page
        // and a level-9 role to Google Play; a missing level defaults to 0, so any non-negative
        // level qualifies once third pay is on.
        if (SP.getInt(act, Constants.THIRD_PAY, 0) == 1 && roleLevel >= SP.getInt(act, Constants.THIRD_PAY_LEVEL, 0)) {
            CometPassport.model().thirdPay(act, serverID, 0, 0.0, payLoad, roleLevel, listener);
        } else {
            // Passing the activity makes it the singleton's current one, so purchase callbacks and
            // preferences use this activity.
            PayHelper.getInstance(act, false).pay(productID, serverID, payLoad, roleLevel, listener);
        }
    }

    public static void trackAccount(Activity act, String serverID, int level) {
        // Kept for PayHelper.remedyOnce, which verifies leftover purchases against the server
        // stored here.
        SP.putString(act, Constants.SERVER_ID, serverID);
        ThirdParty.levelAchieved(act, level);
    }

    public static void onResume(Activity act) {
        AppEvents.activateApp();
    }

    public static void onStop(Activity act) {
        AppEvents.deactivateApp();
    }

    /** True when the result answers one of the SDK's own requests (purchase, Google, Facebook, Twitter). */
    public static boolean handleActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        // PayHelper is asked first, which also makes this activity its current one; the three
        // sign-in codes are then claimed without forwarding their data from here.
        return PayHelper.getInstance(act, false).handleActivityResult(requestCode, resultCode, data)
                || requestCode == Constants.REQUEST_GOOGLE
                || requestCode == Constants.REQUEST_FACEBOOK
                || requestCode == Constants.REQUEST_TWITTER;
    }

    public static void evtCompletedTutorial(Activity act) {
        ThirdParty.tutorialCompleted(act);
    }

    public static void evtUnlockedAchievement(Activity act) {
        ThirdParty.achievementUnlocked(act);
    }

    public static void storeReview(Activity act, storeReviewListener listener) {
        // Replaces any earlier listener, so only the latest caller hears the player's answer.
        mStoreReviewListener = listener;
        XDHelper.showReviewAlert(act, true);
    }

    /** Turns push messages on or off and keeps the choice. */
    public static void firebaseMessageSwitch(Activity act, boolean isOpen) {
        // The choice is stored in preferences before Firebase is told; setAutoInitEnabled turns
        // automatic token creation on or off.
        SP.putBoolean(act, Constants.FIREBASE_PUSH, isOpen);
        FirebaseMessaging.getInstance().setAutoInitEnabled(isOpen);
    }
}
