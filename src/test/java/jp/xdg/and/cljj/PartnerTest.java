/*
 * Runs the sign-in screen with the txwysdk_platform setting switched to a partner platform. on()
 * writes the platform and the wegames keys into the manifest meta-data before building GameRun, so
 * the SDK reads them during init. press() drives one fresh screen per attempt and returns the
 * parsed Lua answer, or null when the attempt ends in a toast or a captcha dialog. tearDown puts
 * the platform back to txwy and clears the google account.
 */
package jp.xdg.and.cljj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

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

/** The partner platforms, chosen by the txwysdk_platform setting. */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    private GameRun game;

    /**
     * settings() returns the live meta-data Bundle, so these writes must come before new GameRun
     * for init to see them.
     */
    private void on(String platform) throws Exception {
        GameRun.settings().putString("txwysdk_platform", platform);
        GameRun.settings().putString("wegames_game_code", "cljj");
        GameRun.settings().putString("wegames_secret", "wg-secret");
        game = new GameRun();
    }

    @After
    public void tearDown() {
        GameRun.settings().putString("txwysdk_platform", "txwy");
        SocialSignIn.GOOGLE.setAccount(null);
    }

    /** Types the account on a new sign-in screen and presses the button; what Lua got, or null. */
    private JSONObject press(String name, String password, int button) throws Exception {
        Cocos2dxLuaJavaBridge.CALLS.clear();
        // Quitting first makes doSdkLogin open the screen, rather than answering from the session
        // the previous press left behind.
        GameActivity.getChannel().doSdkQuit();
        MainActivity screen = game.openSignIn(7);
        ((EditText) screen.findViewById(R.id.et_account)).setText(name);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        // Resetting the toast and dialog records means the wait below can only stop on what this
        // click produced.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        screen.findViewById(button).performClick();
        String captchaTitle = game.activity.getString(R.string.CAPTCHA_TITLE);
        // The wait stops on the first of three outcomes: a Lua call, any toast, or a dialog titled
        // CAPTCHA_TITLE. Other dialogs do not end it.
        GameRun.await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty() || ShadowToast.getTextOfLatestToast() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null && captchaTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // substring(2) drops the "7:" prefix; this only works because the handle from
        // openSignIn(7) is a single digit.
        return Cocos2dxLuaJavaBridge.CALLS.isEmpty() ? null : new JSONObject(Cocos2dxLuaJavaBridge.CALLS.get(0).substring(2));
    }

    @Test
    public void xindongRegistersSignsInAndAsksForTheCaptchaAfterAFailure() throws Exception {
        on("xindong");
        JSONObject registered = press("xdplayer", "pw", R.id.btn_register);
        assertEquals("xdplayer", registered.getString("uname"));
        assertEquals("xdplayer", SP.getString(game.activity, Constants.LOGIN_UNAME, ""));
        // Signing in again with the same account gives the userId that registration returned.
        assertEquals(registered.getString("userId"), press("xdplayer", "pw", R.id.btn_signin).getString("userId"));

        assertEquals(null, press("xdplayer", "bad", R.id.btn_signin));
        assertEquals(game.activity.getString(R.string.XD_ERROR_PASSWORD), ShadowToast.getTextOfLatestToast());
        // After a failed attempt, even the right password gives no Lua call; the server asks for a
        // captcha instead.
        assertEquals(null, press("xdplayer", "pw", R.id.btn_signin));
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.activity.getString(R.string.CAPTCHA_TITLE), String.valueOf(shadowOf(captcha).getTitle()));
        // The code is read from the server once it has issued one.
        GameRun.await(() -> game.server.lastCaptcha != null);
        // The captcha dialog's view is a LinearLayout whose second child is the code field.
        EditText code = (EditText) ((LinearLayout) shadowOf(captcha).getView()).getChildAt(1);
        code.setText(game.server.lastCaptcha);
        // Confirming resends the sign-in with the code, and the Lua answer carries the registered
        // userId.
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRun.await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.get(0).contains("\"userId\":\"" + registered.getString("userId") + "\""));
    }

    @Test
    public void wegamesRegistersSignsInAndShowsThePartnersMessage() throws Exception {
        on("wegames");
        // The '+' in the name is stored unchanged in LAST_LOGIN_NAME.
        JSONObject registered = press("ren+wg", "pw", R.id.btn_register);
        assertEquals("ren+wg", SP.getString(game.activity, Constants.LAST_LOGIN_NAME, ""));
        assertEquals(SP.getString(game.activity, Constants.WEGAMES_PLATFORM_UID, ""),
                com.soldevel.passport.sdk.SDKTxwyPassport.getPassportInfo(game.activity).platform_uid);
        assertEquals(registered.getString("userId"), press("ren+wg", "pw", R.id.btn_signin).getString("userId"));
        assertEquals(null, press("ren+wg", "bad", R.id.btn_signin));
        // For wegames, the server's message text is shown in the toast as it arrives.
        assertEquals("Wrong account or password.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, press("ren+wg", "pw", R.id.btn_register));
        assertEquals("This account already exists.", ShadowToast.getTextOfLatestToast());

        SocialSignIn.GOOGLE.setAccount(new SocialSignIn.Account("g9", "t", "g9@example.com"));
        // The google button needs no typed account; it signs in with the account set just above.
        JSONObject google = press("", "", R.id.btn_google);
        assertEquals(0, google.getInt("isGuest"));
        assertEquals("wegames", SP.getString(game.activity, Constants.INTYPE, ""));
        // The last login name is "google" followed by the stored WEGAMES_PLATFORM_UID.
        assertEquals("google" + SP.getString(game.activity, Constants.WEGAMES_PLATFORM_UID, ""),
                SP.getString(game.activity, Constants.LAST_LOGIN_NAME, ""));
    }
}
