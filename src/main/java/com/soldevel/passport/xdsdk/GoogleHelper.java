package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.soldevel.passport.xdsdk.utils.SP;

import standin.SocialSignIn;

/** Google sign-in: stores the account's id, id token and email, then signs in or binds with it. */
public class GoogleHelper {

    private static SocialSignIn.Account signIn(Activity ctx) {
        SocialSignIn.Account account = SocialSignIn.GOOGLE.signIn();
        if (account != null) {
            SP.putString(ctx, Constants.GOOGLE_OPENID, account.id);
            SP.putString(ctx, Constants.GOOGLE_ID_TOKEN, account.token);
            SP.putString(ctx, Constants.EMAIL, account.email);
        }
        return account;
    }

    /** Signs in with Google, then to the passport with that account; a cancel does nothing. */
    public static void getUsername(Activity ctx) {
        SocialSignIn.Account account = signIn(ctx);
        if (account != null) {
            CometPassport.model().signWithGoogle(ctx, account.email);
        }
    }

    /** Signs in with Google, then binds the signed-in guest to that account. */
    public static void geteEmail(Activity ctx) {
        SocialSignIn.Account account = signIn(ctx);
        if (account != null) {
            CometPassport.model().guestbindingwithGoogle(ctx, account.email);
        }
    }

    /** The passport's Google sign-in URL, to be filled with host and api. */
    public static String getGoogleApi(Context ctx) {
        return "https://%s/%s/google";
    }

    public static void logout(Context ctx) {
        SocialSignIn.GOOGLE.signOut();
        SP.remove(ctx, Constants.GOOGLE_OPENID);
        SP.remove(ctx, Constants.GOOGLE_ID_TOKEN);
        SP.remove(ctx, Constants.EMAIL);
    }
}
