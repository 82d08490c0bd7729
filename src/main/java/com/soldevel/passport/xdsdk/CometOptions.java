package com.soldevel.passport.xdsdk;

import android.content.Context;
import android.text.TextUtils;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Locale;

/** The SDK's options: protocol version, language, delegates and the hosts it talks to. */
public class CometOptions {
    public static int version = 3;
    public static Locale lang = Locale.TRADITIONAL_CHINESE;
    public static SDKTxwyPassport.SignInDelegete m_signin_delegete = null;
    public static SDKTxwyPassport.PaymentListener m_payment_delegete = null;

    public static String getHost(Context ctx) {
        return "api.passport-host.example";
    }

    public static String getApi(Context ctx) {
        return "api";
    }

    public static String getServiceCenterHost(Context ctx) {
        return "service.passport-host.example";
    }

    public static String getUserCenterHost(Context ctx) {
        return "user.passport-host.example/center";
    }

    /** The web pay page host the sign-in answer gave, else the default one. */
    public static String getThirdPayHost(Context ctx) {
        String host = SP.getString(ctx, Constants.THIRD_PAY_HOST, "");
        return TextUtils.isEmpty(host) ? "pay.passport-host.example" : host;
    }

    /** Where purchases are verified: the sign-in answer's pay host, else the passport host. */
    public static String getPayHost(Context ctx) {
        String host = SP.getString(ctx, Constants.PAY_HOST, "");
        return TextUtils.isEmpty(host) ? getHost(ctx) : host;
    }

    public static String getWegamesGameCode(Context ctx) {
        return XDHelper.getThirdParty(ctx, "wegames_game_code");
    }

    public static String getWegamesSecret(Context ctx) {
        return XDHelper.getThirdParty(ctx, "wegames_secret");
    }
}
