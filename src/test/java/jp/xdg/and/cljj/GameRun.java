package jp.xdg.and.cljj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldevel.passport.model.MainActivity;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PassportServer;

/** The start as the game runs it: the passport stand-in up, then the launcher activity, init answered. */
public class GameRun {
    public final PassportServer server;
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;

    public GameRun() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        server = PassportServer.start(app.getString(R.string.jp_AppID), app.getString(R.string.jp_AppKey));
        Cocos2dxLuaJavaBridge.CALLS.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();
        await(() -> !SP.getString(activity, Constants.PUBKEY, "").isEmpty());
    }

    /** Lua's doSdkLogin(handle): the sign-in screen it opens, created from the started intent. */
    public MainActivity openSignIn(int handle) throws InterruptedException {
        GameActivity.getChannel().doSdkLogin(handle);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The screen's guest button, answered: what Lua got. */
    public String guestSignIn(int handle) throws InterruptedException {
        Cocos2dxLuaJavaBridge.CALLS.clear();
        openSignIn(handle).findViewById(R.id.btn_guest).performClick();
        await(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        return Cocos2dxLuaJavaBridge.CALLS.get(0);
    }

    /** The WebView of the page last shown in the container (a fragment's view is wrapped once). */
    public static android.webkit.WebView page(android.view.ViewGroup container) {
        android.view.ViewGroup wrapper = (android.view.ViewGroup) container.getChildAt(container.getChildCount() - 1);
        return (android.webkit.WebView) wrapper.getChildAt(0);
    }

    /** The app's manifest settings (meta-data), as the SDK reads them. */
    public static android.os.Bundle settings() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 500);
    }

    /** Runs the main looper for a second, for calls that should answer nothing. */
    public static void settle() throws InterruptedException {
        await(() -> false, 50);
    }

    private static boolean await(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
