/*
 * Robolectric tests that drive ChannelJP through a running GameActivity and check what reaches the
 * outside: loaded pages, browser and settings intents, analytics events, Lua calls, dialogs and
 * saved state. Each test starts from a fresh game signed in as a guest, with started intents and
 * logged events cleared, so assertions see only what the test caused. Asynchronous effects are
 * waited for with GameRun.await on a condition rather than assumed done when a call returns.
 */
package jp.xdg.and.cljj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seltarel.channel.ChannelJP;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppEvents;

/** ChannelJP's pages, role info, events, store review, push switch, lifecycle and permissions. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private GameRun game;
    private GameActivity act;
    private ChannelJP channel;

    /**
     * Each test gets a new game signed in as a guest; clearing started activities and logged
     * events afterwards keeps the sign-in's own effects out of the assertions.
     */
    @Before
    public void setUp() throws Exception {
        game = new GameRun();
        act = game.activity;
        channel = GameActivity.getChannel();
        game.guestSignIn(7);
        shadowOf(act).clearNextStartedActivities();
        AppEvents.LOGGED.clear();
    }

    private ViewGroup content() {
        return act.findViewById(android.R.id.content);
    }

    /**
     * Counts the content view's children, runs the call, waits until a child is added, then
     * returns the URL last loaded by the page found in the content view. Pages open
     * asynchronously, so a plain check right after run could miss them.
     */
    private Uri pageOpenedBy(Runnable call) throws InterruptedException {
        int before = content().getChildCount();
        call.run();
        GameRun.await(() -> content().getChildCount() > before);
        return Uri.parse(shadowOf(GameRun.page(content())).getLastLoadedUrl());
    }

    @Test
    public void userCenterAndServiceCentrePagesCarryTheRoleAndSignature() throws Exception {
        // serverID, roleName and clientVersion come back as the query parameters s and nickname,
        // and as "|ver=1.2" inside i.
        String data = "{\"serverID\":\"s1\",\"roleName\":\"r\",\"clientVersion\":\"1.2\"}";
        // Both pages get the same data; they differ only in host.
        for (boolean userCenter : new boolean[]{true, false}) {
            Uri url = pageOpenedBy(() -> {
                if (userCenter) {
                    channel.callUserCenter(data);
                } else {
                    channel.callCustomerService(data);
                }
            });
            assertEquals(userCenter ? "user.passport-host.example" : "service.passport-host.example", url.getHost());
            assertEquals(act.getString(R.string.jp_AppID), url.getQueryParameter("appid"));
            assertEquals("s1", url.getQueryParameter("s"));
            assertEquals("r", url.getQueryParameter("nickname"));
            String uid = url.getQueryParameter("uid");
            assertEquals(String.valueOf(SP.getInt(act, Constants.UID, 0)), uid);
            // The signature is recomputed from the URL's own time, appid, uid and uname, so the
            // check holds whatever the clock read when the page was built.
            assertEquals(CometUtility.getBugReportSig(act, "s1", "r", Long.parseLong(url.getQueryParameter("time")),
                    url.getQueryParameter("appid"), uid, url.getQueryParameter("uname")), url.getQueryParameter("sig"));
            // getQueryParameter removes one level of encoding; the extra Uri.decode expects i to
            // be encoded twice.
            assertTrue(Uri.decode(url.getQueryParameter("i")).contains("|ver=1.2"));
        }
        // Malformed JSON must open no page; settle lets any pending work finish before the count
        // is compared.
        int pages = content().getChildCount();
        channel.callUserCenter("{not json");
        channel.callCustomerService("{not json");
        GameRun.settle();
        assertEquals(pages, content().getChildCount());
    }

    @Test
    public void iLikeOpensItsPageInTheBrowser() {
        // This page goes to the browser as an intent rather than into the content view.
        com.soldevel.passport.xdsdk.CometPassport.model().iLikeWithSvrID(act, "s1", "r");
        Uri url = shadowOf(act).getNextStartedActivity().getData();
        assertEquals("apps.passport-host.example", url.getHost());
        assertEquals("s1", url.getQueryParameter("svrid"));
        assertEquals(String.valueOf(SP.getInt(act, Constants.UID, 0)), url.getQueryParameter("uid"));
    }

    @Test
    public void roleLevelAndEventsReachTheAnalyticsService() throws Exception {
        // The second call has a level that is not a number: SERVER_ID keeps "s1" and no level
        // event is logged for it, so that call is dropped as a whole.
        channel.updateRoleInfo("{\"serverID\":\"s1\",\"roleLevel\":\"12\"}");
        channel.updateRoleInfo("{\"serverID\":\"s2\",\"roleLevel\":\"x\"}");
        channel.eventTutorialComplete("{}");
        channel.eventAchievementUnlock("{}");
        assertEquals("s1", SP.getString(act, Constants.SERVER_ID, ""));
        // Events are compared in order as name=value; the tutorial and achievement events always
        // log the value 1.
        assertEquals("[fb_mobile_level_achieved=12, fb_mobile_tutorial_completion=1, fb_mobile_achievement_unlocked=1]",
                AppEvents.LOGGED.toString());
    }

    @Test
    public void storeReviewTellsLuaTheChoiceAndNowOpensTheStore() throws Exception {
        // Indexed by type - 1: type 1 is review now (positive), 2 is later (neutral), 3 is refuse
        // (negative).
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        for (int type = 1; type <= 3; type++) {
            Cocos2dxLuaJavaBridge.CALLS.clear();
            channel.storeReview(4);
            // The dialog appears asynchronously; waiting on its title tells this round's dialog
            // apart from having none yet.
            GameRun.await(() -> act.getString(R.string.REVIEW_TITLE).equals(
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Reset after taking the dialog, so the next round's wait cannot match this one.
            ShadowAlertDialog.reset();
            shadowOf(act).clearNextStartedActivities();
            dialog.getButton(buttons[type - 1]).performClick();
            GameRun.await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
            // The 4 given to storeReview comes back as the prefix of the Lua call, followed by the
            // chosen type as JSON.
            assertEquals("4:{\"storeReviewType\":" + type + "}", Cocos2dxLuaJavaBridge.CALLS.get(0));
            Intent store = shadowOf(act).getNextStartedActivity();
            // Only review now starts an activity, the store page of the game's package.
            if (type == 1) {
                assertEquals("market://details?id=jp.xdg.and.cljj", store.getDataString());
            } else {
                assertNull(store);
            }
        }
    }

    @Test
    public void aSignInAnswerAskingForReviewShowsTheDialog() throws Exception {
        // Makes the server's sign-in answer carry storeReview 1; the finally clears it even if an
        // assertion fails.
        game.server.signinExtras.put("storeReview", 1);
        try {
            ShadowAlertDialog.reset();
            // Quits the session from setUp before signing in again.
            channel.doSdkQuit();
            game.guestSignIn(5);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(act.getString(R.string.REVIEW_TITLE), String.valueOf(shadowOf(dialog).getTitle()));
        } finally {
            game.server.signinExtras.clear();
        }
    }

    @Test
    public void pushSwitchFollowsTheGame() {
        // Turning push off both stops Firebase auto-init and saves false; the read uses default
        // true, so only a real write passes.
        channel.firebaseMessageSwitch(false);
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertFalse(SP.getBoolean(act, Constants.FIREBASE_PUSH, true));
        channel.firebaseMessageSwitch(true);
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void lifecycleReachesTheAnalyticsSession() {
        assertTrue(AppEvents.active);
        // Pausing and stopping ends the analytics session; restarting and resuming starts it
        // again.
        game.controller.pause().stop();
        assertFalse(AppEvents.active);
        game.controller.restart().resume();
        assertTrue(AppEvents.active);
    }

    @Test
    public void aDeniedPermissionOpensTheAppSettingsAndItsAnswerIsTheGames() {
        // The permission request was made during start-up, under REQUEST_PERMISSION.
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(Constants.REQUEST_PERMISSION, request.requestCode);
        shadowOf(act).clearNextStartedActivities();
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial opens this app's details page in system settings, for a result under 10011.
        ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(10011, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:jp.xdg.and.cljj", settings.intent.getDataString());

        // That settings result and an unknown code are left to the activity (false); each SDK code
        // is claimed (true).
        assertFalse(channel.onActivityResult(10011, Activity.RESULT_OK, null));
        assertFalse(channel.onActivityResult(4242, Activity.RESULT_OK, null));
        for (int sdkCode : new int[]{Constants.REQUEST_PURCHASE, Constants.REQUEST_GOOGLE, Constants.REQUEST_FACEBOOK, Constants.REQUEST_TWITTER}) {
            assertTrue(channel.onActivityResult(sdkCode, Activity.RESULT_OK, null));
        }
        // A grant starts nothing.
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(act).getNextStartedActivityForResult());
    }
}
