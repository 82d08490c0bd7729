/*
 * Tests paying from the game through doSdkPay. setUp signs in as a guest and empties CALLS and the
 * server's orders, so each test starts signed in with nothing recorded. pay() sends an order with
 * handle 9 and returns the next Lua call, in the form "9:" plus JSON with ret, productID (from
 * itemId) and payLoad (from appExt1). PlayBilling keeps the paid flag and the owned purchases, and
 * tearDown resets both along with signinExtras.
 */
package jp.xdg.and.cljj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seltarel.channel.ChannelJP;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.utils.SP;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlayBilling;

/** Paying from the game: Google Play purchases and the web pay route. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * level "10" matters in the web-pay test, where thirdpaylevel is 10; serverId and appExt1 come
     * back there as the s and mark query values.
     */
    private static final String ORDER = "{\"itemId\":\"p1\",\"serverId\":\"s1\",\"appExt1\":\"x\",\"level\":\"10\"}";
    private GameRun game;
    private ChannelJP channel;

    @Before
    public void setUp() throws Exception {
        game = new GameRun();
        channel = GameActivity.getChannel();
        game.guestSignIn(7);
        Cocos2dxLuaJavaBridge.CALLS.clear();
        game.server.orders.clear();
    }

    @After
    public void tearDown() {
        game.server.signinExtras.clear();
        PlayBilling.setNextPurchasePaid(false);
        // Consumes every leftover purchase, so owned() starts empty in the next test.
        for (PlayBilling.Purchase p : PlayBilling.owned()) {
            new PlayBilling().consume(p.purchaseToken);
        }
    }

    private String pay(String order) throws InterruptedException {
        // The count is taken before paying, so the call returned is the first new one even if
        // earlier calls are still in CALLS.
        int before = Cocos2dxLuaJavaBridge.CALLS.size();
        channel.doSdkPay(order, 9);
        GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() > before);
        return Cocos2dxLuaJavaBridge.CALLS.get(before);
    }

    @Test
    public void unpaidFailsAndPaidIsVerifiedConsumedAndSucceeds() throws Exception {
        // With no paid purchase the answer is FAIL; once a paid one is set up, the purchase is
        // verified, reported to the server as one order, consumed, and answered with SUCCESS.
        assertEquals("9:{\"ret\":\"FAIL\",\"productID\":\"p1\",\"payLoad\":\"x\"}", pay(ORDER));
        PlayBilling.setNextPurchasePaid(true);
        assertEquals("9:{\"ret\":\"SUCCESS\",\"productID\":\"p1\",\"payLoad\":\"x\"}", pay(ORDER));
        assertEquals(1, game.server.orders.size());
        // The order line ends with the item, the UID and the payload, separated by spaces.
        assertTrue(game.server.orders.get(0).endsWith(" p1 " + SP.getInt(game.activity, Constants.UID, 0) + " x"));
        assertTrue(PlayBilling.owned().isEmpty());
    }

    @Test
    public void aPurchaseWithAForeignSignatureFailsAndIsRemediedAtTheNextSignIn() throws Exception {
        String pubkey = SP.getString(game.activity, Constants.PUBKEY, "");
        // A different public key is put in PUBKEY, so the purchase's signature does not verify
        // against it.
        SP.putString(game.activity, Constants.PUBKEY, "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKj34GkxFhD90vcNLYLInFEX6Ppy1tPf9Cnzj4p4WGeKLs1Pt8QuKUpRKfFLfRYC9AIKjbJTWit+CqvjWYzvQwECAwEAAQ==");
        PlayBilling.setNextPurchasePaid(true);
        assertEquals("9:{\"ret\":\"FAIL\",\"productID\":\"p1\",\"payLoad\":\"x\"}", pay(ORDER));
        // The failed purchase stays owned and is not reported to the server.
        assertEquals(1, PlayBilling.owned().size());
        assertTrue(game.server.orders.isEmpty());

        // With the right key back, signing in again reports and consumes the pending purchase.
        // This happens after the sign-in answer, hence the wait for owned() to empty.
        SP.putString(game.activity, Constants.PUBKEY, pubkey);
        channel.doSdkQuit();
        game.guestSignIn(7);
        GameRun.await(() -> PlayBilling.owned().isEmpty());
        assertEquals(1, game.server.orders.size());
        assertTrue(PlayBilling.owned().isEmpty());
    }

    @Test
    public void aLevelThatIsNoNumberPaysNothing() throws Exception {
        PlayBilling.setNextPurchasePaid(true);
        // Both orders have a level that is empty or not a number: no Lua call and no purchase
        // follow. settle runs the looper for about a second (50 rounds of 20 ms).
        channel.doSdkPay("{\"itemId\":\"p1\",\"level\":\"\"}", 9);
        channel.doSdkPay("{\"itemId\":\"p1\",\"level\":\"abc\"}", 9);
        GameRun.settle();
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        assertTrue(PlayBilling.owned().isEmpty());
    }

    @Test
    public void thirdPayFromItsLevelOpensTheWebPayPageWhichAnswersLua() throws Exception {
        // The extras are added to the sign-in answer, so quitting and signing in again is needed
        // for them to take effect.
        game.server.signinExtras.put("thirdpay", 1);
        game.server.signinExtras.put("thirdpaylevel", 10);
        channel.doSdkQuit();
        game.guestSignIn(7);
        Cocos2dxLuaJavaBridge.CALLS.clear();
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // The first pass pays on the page and the second closes it; each pass adds a page to the
        // content view.
        for (boolean paid : new boolean[]{true, false}) {
            int pages = content.getChildCount();
            channel.doSdkPay(ORDER, 9);
            GameRun.await(() -> content.getChildCount() > pages);
            WebView page = GameRun.page(content);
            // The page URL carries the app id as t, serverId as s, appExt1 as mark, the level, the
            // language as l, and the stored username, UID as passportid, and token.
            Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
            assertEquals("pay.passport-host.example", url.getHost());
            assertEquals(game.activity.getString(R.string.jp_AppID), url.getQueryParameter("t"));
            assertEquals("s1", url.getQueryParameter("s"));
            assertEquals("x", url.getQueryParameter("mark"));
            assertEquals("10", url.getQueryParameter("level"));
            assertEquals("jp", url.getQueryParameter("l"));
            assertEquals(SP.getString(game.activity, Constants.USERNAME, ""), url.getQueryParameter("username"));
            assertEquals(String.valueOf(SP.getInt(game.activity, Constants.UID, 0)), url.getQueryParameter("passportid"));
            assertEquals(SP.getString(game.activity, Constants.TOKEN, ""), url.getQueryParameter("token"));
            // Calls come from the page through the JavaScript interface named "txwy": paySuccess
            // answers SUCCESS and close answers FAIL.
            WebViewsShow.PageBridge bridge = (WebViewsShow.PageBridge) shadowOf(page).getJavascriptInterface("txwy");
            if (paid) {
                bridge.paySuccess("{\"productId\":\"p1\"}");
            } else {
                bridge.close();
            }
            // CALLS was cleared after the sign-in, so it holds 1 call after the first pass and 2
            // after the second.
            GameRun.await(() -> Cocos2dxLuaJavaBridge.CALLS.size() == (paid ? 1 : 2));
        }
        assertEquals("9:{\"ret\":\"SUCCESS\",\"productID\":\"p1\",\"payLoad\":\"x\"}", Cocos2dxLuaJavaBridge.CALLS.get(0));
        assertEquals("9:{\"ret\":\"FAIL\",\"productID\":\"p1\",\"payLoad\":\"x\"}", Cocos2dxLuaJavaBridge.CALLS.get(1));
        // Level 9 is below the thirdpaylevel of 10; the answer is the same FAIL that an unpaid
        // purchase gives.
        channel.doSdkPay("{\"itemId\":\"p1\",\"serverId\":\"s1\",\"appExt1\":\"x\",\"level\":\"9\"}", 9);
        GameRun.settle();
        assertEquals("9:{\"ret\":\"FAIL\",\"productID\":\"p1\",\"payLoad\":\"x\"}", Cocos2dxLuaJavaBridge.CALLS.get(2));
    }
}
