/*
 * Keeps one lazily created instance and configures Twitter sign-in with the app's package name. It
 * hands the signed-in account's id to the passport, either to sign in with it or to bind the
 * signed-in guest to it. A null account from signIn ends the call with nothing sent.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;

import standin.SocialSignIn;

/** Twitter sign-in, and binding a guest to a Twitter account. */
public class TwitterHelper {
    private static TwitterHelper m_obj = null;

    public static TwitterHelper getInstance() {
        if (m_obj == null) {
            m_obj = new TwitterHelper();
        }
        return m_obj;
    }

    public void initialize(Context ctx) {
        SocialSignIn.TWITTER.configure(ctx.getPackageName());
    }

    public void login(Activity ctx) {
        SocialSignIn.Account account = SocialSignIn.TWITTER.signIn();
        if (account != null) {
            CometPassport.model().signWithTwitter(ctx, account.id);
        }
    }

    public void bindTwitter(Activity ctx) {
        SocialSignIn.Account account = SocialSignIn.TWITTER.signIn();
        if (account != null) {
            CometPassport.model().guestbindingwithTwitter(ctx, account.id);
        }
    }
}
