package jp.xdg.and.cljj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soldevel.passport.model.MainActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: the Lua side starts the game, signs in as guest, and prints what Lua gets. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void initThenGuestSignIn() throws Exception {
        GameRun game = new GameRun();
        System.out.println("init: answered by the passport stand-in");
        GameActivity.getChannel().doSdkLogin(7);
        GameRun.await(() -> shadowOf(game.activity).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(game.activity).getNextStartedActivity();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, signIn).setup().get();
        screen.findViewById(R.id.btn_guest).performClick();
        GameRun.await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        System.out.println("Lua got: " + Cocos2dxLuaJavaBridge.CALLS);
    }
}
