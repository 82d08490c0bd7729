package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.SP;

import standin.SocialSignIn;

/** Facebook sign-in: stores the account's id and token for business. */
public class FacebookHelper {
    private static FacebookHelper m_obj = null;
    /** Set when a sign-in should go on to the passport (signWithFb). */
    public static boolean islogin = false;

    public interface FacebookInviteListener {
        void onFinish(boolean b);
    }

    public static FacebookHelper model() {
        if (m_obj == null) {
            m_obj = new FacebookHelper();
        }
        return m_obj;
    }

    /** Sets Facebook up with the app's Facebook app id. */
    public void onCreate(Activity ctx) {
        SocialSignIn.FACEBOOK.configure(SP.getString(ctx, Constants.FACEBOOK_APP_ID, ""));
    }

    private SocialSignIn.Account store(Activity ctx, SocialSignIn.Account account) {
        if (account != null) {
            SP.putString(ctx, Constants.FACEBOOK_ID, account.id);
            SP.putString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, account.email);
        }
        return account;
    }

    public void doLogin(Activity ctx) {
        SocialSignIn.Account account = store(ctx, SocialSignIn.FACEBOOK.signIn());
        if (account != null && islogin) {
            islogin = false;
            CometPassport.model().signWithFb(ctx, account.id, account.token);
        }
    }

    /** The signed-in profile (signing in first when needed); false when there is none. */
    public void me(Activity ctx, FacebookInviteListener listener) {
        SocialSignIn.Account account = SocialSignIn.FACEBOOK.current();
        if (account == null) {
            account = SocialSignIn.FACEBOOK.signIn();
        }
        listener.onFinish(store(ctx, account) != null);
    }

    public void logout() {
        SocialSignIn.FACEBOOK.signOut();
    }
}
