package jp.xdg.and.cljj;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: the Lua side starts the game, signs in as guest, and prints what Lua gets. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void initThenGuestSignIn() throws Exception {
        GameRun game = new GameRun();
        System.out.println("init: answered by the passport stand-in, pubkey stored");
        // Lua: doSdkLogin(7); the player presses the guest button on the sign-in screen
        game.guestSignIn(7);
        System.out.println("Lua got: " + Cocos2dxLuaJavaBridge.CALLS);
    }
}
