package com.soldevel.passport.xdsdk.utils;

import android.content.Context;

import com.soldevel.passport.xdsdk.XDHelper;

public class ConfigInfoUtil {
    /** The app's default SDK language setting, "" when it has none. */
    public static String getConfigDefaultLanguage(Context ctx) {
        return XDHelper.getThirdParty(ctx, "txwysdk_default_language");
    }
}
