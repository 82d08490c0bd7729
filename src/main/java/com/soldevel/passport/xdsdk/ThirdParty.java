package com.soldevel.passport.xdsdk;

import android.content.Context;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.utils.SP;

import standin.AppEvents;

/** The partner platform setting, and the analytics events the SDK reports (through app events). */
public class ThirdParty {

    /** True when the app's platform setting (meta-data txwysdk_platform) names this platform. */
    public static boolean isPlatform(Context ctx, String name) {
        return TextUtils.equals(XDHelper.getThirdParty(ctx, "txwysdk_platform"), name);
    }

    public static void startUp(Context ctx, String fuid) {
        AppEvents.logEvent("fb_mobile_activate_app", fuid);
    }

    public static void didSignIn(Context ctx) {
        AppEvents.logEvent("sign_in", String.valueOf(SP.getInt(ctx, Constants.UID, 0)));
    }

    public static void levelAchieved(Context ctx, int level) {
        AppEvents.logEvent("fb_mobile_level_achieved", String.valueOf(level));
    }

    public static void tutorialCompleted(Context ctx) {
        AppEvents.logEvent("fb_mobile_tutorial_completion", "1");
    }

    public static void achievementUnlocked(Context ctx) {
        AppEvents.logEvent("fb_mobile_achievement_unlocked", "1");
    }
}
