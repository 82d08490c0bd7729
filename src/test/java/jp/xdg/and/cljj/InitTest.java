/*
 * Tests the SDK's start-up and the helpers under it. The stateful tests build a GameRun, which
 * starts PassportServer and launches GameActivity, and then read what init stored in SP. They call
 * CometPassport.model().init again to see how a second init answer and a saved SID are handled,
 * and they check how quit and a -1 login callback behave. The other tests call CometUtility and
 * HttpHelper directly on the application context. tearDown empties the server's initExtras
 * whenever a GameRun was built.
 */
package jp.xdg.and.cljj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.seltarel.channel.ChannelJP;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** initSdk, quit, isLogin and the callbacks, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
    /**
     * Stays null in the tests that never build a GameRun, which is why tearDown checks it before
     * touching the server.
     */
    private GameRun game;

    @After
    public void tearDown() {
        if (game != null) {
            game.server.initExtras.clear();
        }
    }

    @Test
    public void initSdkStoresTheAppAndTheServersAnswer() throws Exception {
        // The constructor returns only once PUBKEY is non-empty, or after its 10 s of looper
        // rounds, so init's answer has been handled before the reads below.
        game = new GameRun();
        GameActivity act = game.activity;
        assertEquals(act.getString(R.string.jp_AppID), SP.getString(act, Constants.APPID, ""));
        assertEquals(act.getString(R.string.jp_AppKey), SP.getString(act, Constants.APPKEY, ""));
        assertEquals(act.getString(R.string.jp_fuid), SP.getString(act, Constants.FUID, ""));
        assertEquals("jp", SP.getString(act, Constants.LANGUAGE, ""));
        assertFalse(SP.getString(act, Constants.DEVICEID, "").isEmpty());
        assertFalse(SP.getString(act, Constants.CUSTOM_DEVICE_ID, "").isEmpty());
        // PUBKEY is expected to be the exact key from PlayBilling.publicKeyBase64(), the one
        // handed back in init's answer.
        assertEquals(standin.PlayBilling.publicKeyBase64(), SP.getString(act, Constants.PUBKEY, ""));
        // A fresh init with no sign-in leaves the channel signed out.
        assertFalse(GameActivity.getChannel().isLogin());
    }

    @Test
    public void initAnswerWithUpdateCodeAndTermsShowsTheDialogAndAsksForTerms() throws Exception {
        GameRun first = new GameRun();
        // The extras are put after the first init, so they shape only the answer to the init call
        // below.
        first.server.initExtras.put("update_code", 1);
        first.server.initExtras.put("update_url", "https://store.example/cljj");
        first.server.initExtras.put("update_msg", "Version 2 is out");
        first.server.initExtras.put("md5terms", "t1");
        // Set to true first, so the false read further down shows that init cleared it.
        SP.putBoolean(first.activity, Constants.TERMS_AGREE, true);
        CometPassport.model().init(first.activity);
        // The dialog appears asynchronously, so the test waits for its message before reading it.
        GameRun.await(() -> "Version 2 is out".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        game = first;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        // Read with a default of true, so only a stored false passes: an md5terms value in the
        // answer resets TERMS_AGREE and stores the new value in MD5_TERMS.
        assertFalse(SP.getBoolean(first.activity, Constants.TERMS_AGREE, true));
        assertEquals("t1", SP.getString(first.activity, Constants.MD5_TERMS, ""));
        // The positive button is expected to start an ACTION_VIEW intent with update_url as its
        // data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRun.await(() -> shadowOf(first.activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(first.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.example/cljj", browser.getDataString());
    }

    @Test
    public void initKeepsAKnownSessionAndClearsAnUnknownOne() throws Exception {
        game = new GameRun();
        GameActivity act = game.activity;
        // A guest sign-in gives a SID that the server knows.
        game.guestSignIn(7);
        String sid = SP.getString(act, Constants.SID, "");
        CometPassport.model().init(act);
        assertEquals(sid, SP.getString(act, Constants.SID, ""));
        // The server does not know this SID, so init clears SID and UID, leaving the empty and 0
        // defaults.
        SP.putString(act, Constants.SID, "no-such-session");
        CometPassport.model().init(act);
        assertEquals("", SP.getString(act, Constants.SID, ""));
        assertEquals(0, SP.getInt(act, Constants.UID, 0));
    }

    @Test
    public void quitClearsTheSessionAndMinusOneDisablesTheCallback() throws Exception {
        game = new GameRun();
        ChannelJP channel = GameActivity.getChannel();
        game.guestSignIn(7);
        assertTrue(channel.isLogin());
        // Quitting signs the channel out and clears the passport info that getPassportInfo reads.
        channel.doSdkQuit();
        assertFalse(channel.isLogin());
        assertNull(SDKTxwyPassport.getPassportInfo(game.activity));

        Cocos2dxLuaJavaBridge.CALLS.clear();
        // The click starts a guest sign-in; the callback is set to -1 before its answer is
        // handled.
        game.openSignIn(8).findViewById(R.id.btn_guest).performClick();
        channel.setloginCallbackFunc(-1);
        // The test waits on the passport info rather than on CALLS, because CALLS is meant to stay
        // empty: the sign-in completes, but -1 stops the Lua call.
        GameRun.await(() -> SDKTxwyPassport.getPassportInfo(game.activity) != null);
        assertTrue(channel.isLogin());
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
    }

    @Test
    public void aNullContextLeavesTheSdkUnset() {
        // With a null context initSdk stores nothing, so APPID reads back as the empty default.
        new ChannelJP().initSdk(null);
        assertEquals("", SP.getString(RuntimeEnvironment.getApplication(), Constants.APPID, ""));
    }

    @Test
    public void signaturesAndEncoding() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CometUtility.md5("abc"));
        // getSig is the md5 of the parameters with the key appended directly, with no separator:
        // md5 of "appid=1&time=2" followed by "key".
        assertEquals(CometUtility.md5("appid=1&time=2key"), CometUtility.getSig("appid=1&time=2", "key"));
        // Space becomes '+', '&' becomes %26, '=' becomes %3D, and the non-ASCII character becomes
        // its UTF-8 bytes; null gives "".
        assertEquals("a+b%26c%3D%E3%81%82", CometUtility.urlencode("a b&c=あ"));
        assertEquals("", CometUtility.urlencode(null));
    }

    @Test
    public void aSavedPasswordHoldsOnlyForTheSessionItSignedIn() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        SP.putString(ctx, Constants.SID, "s1");
        // calcBind of the current SID is stored as LOGIN_PASSWORD; verifyPassword is expected to
        // accept it only while SID still holds the same value.
        SP.putString(ctx, Constants.LOGIN_PASSWORD, CometUtility.calcBind("s1"));
        assertTrue(CometUtility.verifyPassword(ctx));
        SP.putString(ctx, Constants.SID, "s2");
        assertFalse(CometUtility.verifyPassword(ctx));
        assertNotEquals(CometUtility.calcBind("s1"), CometUtility.calcBind("s2"));
    }

    @Test
    public void everyRequestCarriesLanguageAdvertisingIdAndInstallId() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        SP.putString(ctx, Constants.LANGUAGE, "jp");
        SP.putString(ctx, Constants.ADVERTISING_ID, "ad-1");
        SP.putString(ctx, Constants.CUSTOM_DEVICE_ID, "c 1");
        // setPost appends language, advertising_id and custom_device_id in that order after the
        // given parameters and url-encodes each value, so "c 1" is sent as "c+1".
        assertEquals("a=1&language=jp&advertising_id=ad-1&custom_device_id=c+1", CometUtility.setPost(ctx, "a=1"));
    }

    @Test
    public void anUnreachableHostGivesAnEmptyAnswer() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Neither a host that cannot be resolved nor a closed port throws; post and get both give
        // an empty answer.
        assertEquals(0, HttpHelper.post("https://nowhere.passport-host.example/api/init", "a=1", ctx).length());
        assertEquals(0, HttpHelper.get("https://127.0.0.1:1/", ctx).length());
    }
}
