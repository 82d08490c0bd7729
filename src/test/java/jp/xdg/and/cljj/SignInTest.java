/*
 * Tests signing in from the game, mostly through the sign-in screen opened by doSdkLogin. Each
 * test gets a new GameRun from setUp, and tearDown clears the server's nextCode, which sets the
 * code of the server's next sign-in answer. lua(i) parses the i-th recorded call after its first
 * ':', so it works for handles of any length. A few tests call CometPassport.model() methods
 * directly, and one reaches the private processSignin through reflection to feed it answers the
 * server never sends.
 */
package jp.xdg.and.cljj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.utils.SP;

import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the game through the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private GameRun game;
    private GameActivity act;

    @Before
    public void setUp() throws Exception {
        game = new GameRun();
        act = game.activity;
    }

    @After
    public void tearDown() {
        game.server.nextCode = null;
    }

    /**
     * Splitting at the first ':' keeps any later colons in the JSON part.
     */
    private JSONObject lua(int i) throws Exception {
        String call = Cocos2dxLuaJavaBridge.CALLS.get(i);
        return new JSONObject(call.substring(call.indexOf(':') + 1));
    }

    private void type(MainActivity screen, String name, String password) {
        ((EditText) screen.findViewById(R.id.et_account)).setText(name);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
    }

    @Test
    public void guestSignInAnswersLuaAndADaysSessionSkipsTheScreen() throws Exception {
        // The guest answer holds platform 1, the UID as a string in userId, the SID, isGuest 1 and
        // isBindPhoneNum 0.
        String call = game.guestSignIn(7);
        assertTrue(call.startsWith("7:"));
        JSONObject json = lua(0);
        assertEquals(1, json.getInt("platform"));
        assertEquals(String.valueOf(SP.getInt(act, Constants.UID, 0)), json.getString("userId"));
        assertEquals(SP.getString(act, Constants.SID, ""), json.getString("sid"));
        assertEquals(1, json.getInt("isGuest"));
        assertEquals(0, json.getInt("isBindPhoneNum"));

        // While the session is fresh, a second doSdkLogin answers Lua directly with the same
        // userId and starts no sign-in screen.
        GameActivity.getChannel().doSdkLogin(8);
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(json.getString("userId"), lua(1).getString("userId"));
    }

    @Test
    public void noPassportInfoGivesTheLogoutHandleLoginFail() throws Exception {
        game.guestSignIn(7);
        // Removing UID leaves no passport info; doSdkLogin then answers the logout handle 3 with
        // "loginFail" and leaves the channel signed out.
        SP.remove(act, Constants.UID);
        // The logout handle has to be set before doSdkLogin, since that answer goes to it.
        GameActivity.getChannel().setLogoutCallbackFunc(3);
        GameActivity.getChannel().doSdkLogin(8);
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2);
        assertEquals("3:loginFail", Cocos2dxLuaJavaBridge.CALLS.get(1));
        assertFalse(GameActivity.getChannel().isLogin());
    }

    @Test
    public void registerThenSignInWithTheAccount() throws Exception {
        MainActivity screen = game.openSignIn(7);
        type(screen, "hanako", "pw1");
        screen.findViewById(R.id.btn_register).performClick();
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 1);
        // A successful registration finishes the screen, and the answer has isGuest 0 and the
        // typed name.
        assertTrue(screen.isFinishing());
        assertEquals(0, lua(0).getInt("isGuest"));
        assertEquals("hanako", lua(0).getString("uname"));

        GameActivity.getChannel().doSdkQuit();
        screen = game.openSignIn(7);
        type(screen, "hanako", "wrong");
        screen.findViewById(R.id.btn_signin).performClick();
        GameRun.await(() -> "Wrong account or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password shows a toast and sends nothing to Lua, so the count stays at 1.
        assertEquals(1, Cocos2dxLuaJavaBridge.CALLS.size());
        type(screen, "hanako", "pw1");
        screen.findViewById(R.id.btn_signin).performClick();
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2);
        assertEquals(lua(0).getString("userId"), lua(1).getString("userId"));
        assertEquals("hanako", SP.getString(act, Constants.LOGIN_UNAME, ""));
    }

    @Test
    public void deviceSignInIsAGuestSession() throws Exception {
        // The device sign-in is called directly; success shows as a non-zero UID, stored as a
        // guest login with INTYPE txwy.
        CometPassport.model().signWithDevice(act);
        GameRun.await(() -> SP.getInt(act, Constants.UID, 0) != 0);
        assertTrue(SP.getBoolean(act, Constants.IS_GUEST_LOGIN, false));
        assertEquals("txwy", SP.getString(act, Constants.INTYPE, ""));
    }

    @Test
    public void phonePageThenPhoneSignInStoresThePhone() throws Exception {
        MainActivity screen = game.openSignIn(7);
        screen.findViewById(R.id.btn_phone).performClick();
        // The phone page is added on top of the screen's own child, so the container then has 2
        // children.
        GameRun.await(() -> ((ViewGroup) screen.findViewById(R.id.fl_content)).getChildCount() == 2);
        WebView page = GameRun.page(screen.findViewById(R.id.fl_content));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://api.passport-host.example/api/phone?appid="));
        WebViewsShow.PageBridge bridge = (WebViewsShow.PageBridge) shadowOf(page).getJavascriptInterface("txwy");
        // The page hands back the phone number and a code; the number is stored in PHONENUMBER and
        // the answer has isBindPhoneNum 1.
        bridge.phoneLogin("09012345678", "1234");
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 1);
        assertEquals("09012345678", SP.getString(act, Constants.PHONENUMBER, ""));
        assertEquals(1, lua(0).getInt("isBindPhoneNum"));
    }

    @Test
    public void tokenSignInsKeepTheAccount() throws Exception {
        game.guestSignIn(7);
        int uid = SP.getInt(act, Constants.UID, 0);
        // Each of the three token sign-ins adds one Lua call, hence the waits for 2, 3 and 4
        // calls, and each keeps the same userId.
        CometPassport.model().testTokenSignin(act, SP.getString(act, Constants.TOKEN, ""));
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2);
        CometPassport.model().autoSignin(act, "guest", uid, SP.getString(act, Constants.TOKEN, ""));
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 3);
        CometPassport.model().autoSigninAgain(act, "guest");
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 4);
        for (int i = 1; i < 4; i++) {
            assertEquals(String.valueOf(uid), lua(i).getString("userId"));
        }
        // A token the server does not know ends in the "Please sign in again." toast.
        CometPassport.model().autoSignin(act, "guest", uid, "stale");
        GameRun.await(() -> "Please sign in again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDayOldAccountSessionSignsInAgainWithTheSavedPassword() throws Exception {
        MainActivity screen = game.openSignIn(7);
        type(screen, "taro", "pw");
        screen.findViewById(R.id.btn_register).performClick();
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 1);
        GameActivity.getChannel().doSdkQuit();
        screen = game.openSignIn(7);
        type(screen, "taro", "pw");
        screen.findViewById(R.id.btn_signin).performClick();
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2);
        // A timestamp of 100 puts the session far more than a day back; opening sign-in then signs
        // in again with the saved password, and the third answer names taro.
        SP.putLong(act, Constants.TIMESTAMP, 100L);
        game.openSignIn(8);
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 3);
        assertEquals("taro", lua(2).getString("uname"));
    }

    @Test
    public void termsComeFirstThenTheLastWaySignsInAgain() throws Exception {
        game.guestSignIn(7);
        // A new terms value with TERMS_AGREE false makes openSignIn show the terms dialog before
        // anything else; no new Lua call is made yet.
        SP.putString(act, Constants.MD5_TERMS, "t2");
        SP.putBoolean(act, Constants.TERMS_AGREE, false);
        game.openSignIn(8);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.TERMS_TEXT), shadowOf(terms).getMessage().toString());
        assertEquals(1, Cocos2dxLuaJavaBridge.CALLS.size());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != terms);
        // Pressing the negative button on the dialog that follows still signs in again the last
        // way, and agreement is stored as true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2));
        assertTrue(SP.getBoolean(act, Constants.TERMS_AGREE, false));
    }

    @Test
    public void verifyCodeIsAskedThenSentAndAnotherSignInFollows() throws Exception {
        MainActivity screen = game.openSignIn(7);
        // The code is set after the screen is open, so only the guest click's answer uses it.
        // nextCode turning null shows that the server has used it.
        game.server.nextCode = "8899";
        screen.findViewById(R.id.btn_guest).performClick();
        GameRun.await(() -> game.server.nextCode == null && ShadowAlertDialog.getLatestAlertDialog() != null
                && act.getString(R.string.VERIFY_CODE).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("5678");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 1);

        game.server.nextCode = "8898";
        // With the next code set, this direct guest sign-in is expected to complete as well,
        // giving the second Lua call.
        CometPassport.model().signWithGuest(act, "", "1");
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == 2);
    }

    @Test
    public void specialAnswers() throws Exception {
        MainActivity screen = game.openSignIn(7);
        // The three forced codes give three different results: a dialog whose message names the
        // code, a dialog with ERROR_QUIT_INFO, and a page whose URL contains the code. None of
        // them answers Lua.
        game.server.nextCode = "32203";
        screen.findViewById(R.id.btn_guest).performClick();
        GameRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "answer 32203".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        game.server.nextCode = "92001";
        screen.findViewById(R.id.btn_guest).performClick();
        GameRun.await(() -> act.getString(R.string.ERROR_QUIT_INFO).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        game.server.nextCode = "32204";
        screen.findViewById(R.id.btn_guest).performClick();
        GameRun.await(() -> ((ViewGroup) screen.findViewById(R.id.fl_content)).getChildCount() == 2);
        WebView page = GameRun.page(screen.findViewById(R.id.fl_content));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://pq.passport-host.example/r/sdk/32204?appid="));
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
    }

    @Test
    public void aBadSignatureOrAnEmptyAnswerIsShownAsSuch() throws Exception {
        // processSignin is private, so it is looked up by its parameter types (Activity,
        // JSONObject, long, String, String) and made accessible.
        Method processSignin = CometPassport.class.getDeclaredMethod("processSignin",
                android.app.Activity.class, JSONObject.class, long.class, String.class, String.class);
        processSignin.setAccessible(true);
        // An empty answer gives the ERROR_NETWORD_FAILED toast.
        processSignin.invoke(CometPassport.model(), act, new JSONObject(), 1L, "guest", "");
        assertEquals(act.getString(R.string.ERROR_NETWORD_FAILED), ShadowToast.getTextOfLatestToast());
        JSONObject forged = new JSONObject().put("ret", "").put("msg", "").put("uid", "5").put("username", "u")
                .put("pid", "").put("passport", "u").put("time", "1").put("sign", "forged");
        // A complete answer whose sign does not match gives ERROR_SIGNAUTH_FAILED and stores no
        // UID.
        processSignin.invoke(CometPassport.model(), act, forged, 1L, "guest", "");
        assertEquals(act.getString(R.string.ERROR_SIGNAUTH_FAILED), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SP.getInt(act, Constants.UID, 0));
    }
}
