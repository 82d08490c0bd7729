package com.soldevel.passport.xdsdk;

import android.app.Activity;

public class GameInfo {
    /** The xindong partner's error message in the SDK's language; unknown messages as they are. */
    public static String getXdLanguage(Activity ctx, String error) {
        String name;
        switch (error) {
            case "密码错误":
                name = "XD_ERROR_PASSWORD";
                break;
            case "验证码错误":
                name = "XD_ERROR_CAPTCHA";
                break;
            case "用户名已存在":
                name = "XD_ERROR_USER_EXISTS";
                break;
            default:
                return error;
        }
        return ctx.getString(XDHelper.getIdentifier(ctx, name, "string"));
    }
}
