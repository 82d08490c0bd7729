package jp.xdg.and.cljj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SocialSignIn;
import standin.SocialSignIn.Account;

/** Google, Facebook and Twitter sign-in from the screen, and binding a guest to them. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {
    /**
     * The order matters: the binding test reads this array by the same index i as its accounts,
     * choices, buttons and messages arrays.
     */
    private static final SocialSignIn[] ALL = {SocialSignIn.GOOGLE, SocialSignIn.FACEBOOK, SocialSignIn.TWITTER};

    @After
    public void tearDown() {
        // Every service loses its account and is signed out, so no sign-in from one test is still
        // active when the next test starts.
        for (SocialSignIn service : ALL) {
            service.setAccount(null);
            service.signOut();
        }
    }

    private static Bundle settings() {
        // Tests write keys into the Bundle this returns and undo the change in finally, because
        // later tests read the same settings.
        return GameRun.settings();
    }

    private static JSONObject signInWith(GameRun game, int button) throws Exception {
        // The list is cleared first, so get(0) below is the call this click caused and not an
        // earlier one, such as a guest sign-in.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        MainActivity screen = game.openSignIn(7);
        screen.findViewById(button).performClick();
        GameRun.await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        assertTrue(screen.isFinishing());
        // The bridge stub records "handle:text", so for handle 7 a call looks like "7:{...}".
        // substring(2) drops "7:" and leaves the JSON. This holds only while the handle has one
        // digit.
        return new JSONObject(Cocos2dxLuaJavaBridge.CALLS.get(0).substring(2));
    }

    @Test
    public void googleAndFacebookSignInStoreTheirIds() throws Exception {
        GameRun game = new GameRun();
        SocialSignIn.GOOGLE.setAccount(new Account("g1", "id-token", "g1@example.com"));
        // An isGuest of 0 marks a third-party sign-in rather than a guest one.
        assertEquals(0, signInWith(game, R.id.btn_google).getInt("isGuest"));
        assertEquals("g1@example.com", SP.getString(game.activity, Constants.EMAIL, ""));
        assertEquals("google", SP.getString(game.activity, Constants.INTYPE, ""));

        // The Google session is ended here, before the Facebook round on the same game.
        GameActivity.getChannel().doSdkQuit();
        SocialSignIn.FACEBOOK.setAccount(new Account("f1", "fb-token", "tfb-f1"));
        assertEquals(0, signInWith(game, R.id.btn_third).getInt("isGuest"));
        assertEquals("f1", SP.getString(game.activity, Constants.FACEBOOK_ID, ""));
        assertEquals("tfb-f1", SP.getString(game.activity, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, ""));
    }

    @Test
    public void theTwitterSettingSignsInWithTwitter() throws Exception {
        // This setting chooses which service btn_third signs in with. Facebook is used elsewhere,
        // and the finally block restores it.
        settings().putString("txwy_login_facebook_or_twitter", "twitter");
        try {
            GameRun game = new GameRun();
            SocialSignIn.TWITTER.setAccount(new Account("t1", "tw-token", ""));
            assertEquals(0, signInWith(game, R.id.btn_third).getInt("isGuest"));
            assertEquals("t1", SP.getString(game.activity, Constants.TWITTER_ID, ""));
        } finally {
            settings().putString("txwy_login_facebook_or_twitter", "facebook");
        }
    }

    @Test
    public void noAccountLeavesTheScreenAndLuaGetsNothing() throws Exception {
        GameRun game = new GameRun();
        MainActivity screen = game.openSignIn(7);
        screen.findViewById(R.id.btn_google).performClick();
        screen.findViewById(R.id.btn_third).performClick();
        // With no account set, neither click yields a result. settle lets queued work run before
        // the test checks that the screen stays open and Lua got no call.
        GameRun.settle();
        assertFalse(screen.isFinishing());
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
    }

    @Test
    public void aBoundGuestSignsInWithTheThirdPartyAccountAsTheSameUser() throws Exception {
        GameRun game = new GameRun();
        Account[] accounts = {new Account("g2", "t", "g2@example.com"), new Account("f2", "t", "tfb-f2"), new Account("t2", "t", "")};
        // Round i uses index i of each array. For example, i=1 gives Facebook the account f2,
        // clicks the dialog's neutral button, waits for "Bound to Facebook." and then clicks
        // btn_third.
        int[] choices = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEUTRAL};
        int[] buttons = {R.id.btn_google, R.id.btn_third, R.id.btn_third};
        String[] messages = {"Bound to Google.", "Bound to Facebook.", "Bound to Twitter."};
        SocialSignIn.TWITTER.configure("jp.xdg.and.cljj");
        try {
            for (int i = 0; i < 3; i++) {
                settings().putString("txwy_login_facebook_or_twitter", i == 2 ? "twitter" : "facebook");
                GameActivity.getChannel().doSdkQuit();
                // Each round starts from a new guest sign-in and keeps its userId for the check at
                // the end of the round.
                String guestUid = new JSONObject(game.guestSignIn(7).substring(2)).getString("userId");
                SP.putLong(game.activity, Constants.TIMESTAMP, 100L);
                ALL[i].setAccount(accounts[i]);
                // Resetting makes getLatestAlertDialog return the dialog opened by this round's
                // screen, not one left over from a previous round.
                ShadowAlertDialog.reset();
                MainActivity screen = game.openSignIn(7);
                ShadowAlertDialog.getLatestAlertDialog().getButton(choices[i]).performClick();
                String message = messages[i];
                // message is copied into a local so the lambda can capture it. The failure text
                // shows i and the toast that was actually shown.
                assertTrue(i + " " + ShadowToast.getTextOfLatestToast(), GameRun.await(() -> message.equals(ShadowToast.getTextOfLatestToast())));
                assertFalse(screen.isFinishing());

                Cocos2dxLuaJavaBridge.CALLS.clear();
                screen.findViewById(buttons[i]).performClick();
                GameRun.await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
                JSONObject json = new JSONObject(Cocos2dxLuaJavaBridge.CALLS.get(0).substring(2));
                // A matching userId shows that signing in with the bound account returns the
                // guest's own user, now with isGuest 0.
                assertEquals(guestUid, json.getString("userId"));
                assertEquals(0, json.getInt("isGuest"));
            }
        } finally {
            settings().putString("txwy_login_facebook_or_twitter", "facebook");
        }
    }

    @Test
    public void signOutLeavesFacebookAndGoogleUnlessGoogleIsTheOldWay() throws Exception {
        GameRun game = new GameRun();
        SocialSignIn.GOOGLE.setAccount(new Account("g3", "t", "g3@example.com"));
        SocialSignIn.FACEBOOK.setAccount(new Account("f3", "t", "tfb"));
        signInWith(game, R.id.btn_google);
        SocialSignIn.FACEBOOK.signIn();
        GameActivity.getChannel().doSdkQuit();
        // After quitting, both services have no current account and the stored Google openid reads
        // as empty.
        assertNull(SocialSignIn.GOOGLE.current());
        assertNull(SocialSignIn.FACEBOOK.current());
        assertEquals("", SP.getString(game.activity, Constants.GOOGLE_OPENID, ""));

        // With google_login_way set to "old", quitting leaves the Google account signed in. The
        // finally block removes the key again.
        settings().putString("google_login_way", "old");
        try {
            SocialSignIn.GOOGLE.signIn();
            GameActivity.getChannel().doSdkQuit();
            assertNotNull(SocialSignIn.GOOGLE.current());
        } finally {
            settings().remove("google_login_way");
        }
    }
}
