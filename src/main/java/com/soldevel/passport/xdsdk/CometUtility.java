package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.utils.SP;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

public class CometUtility {

    /** UTF-8 form encoding; null is "". */
    public static String urlencode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The request signature: md5 of the post as sent, followed by the app key. */
    public static String getSig(String post, String appKey) {
        return md5(post + appKey);
    }

    /** The wegames request signature: md5 of the post followed by the game's secret. */
    public static String getWegamesSig(String post, String secret) {
        return md5(post + secret);
    }

    /** The signature of the user-center and service-centre pages. */
    public static String getBugReportSig(Context ctx, String svrId, String nickname, long timestamp, String appid, String uid, String uname) {
        return md5(appid + svrId + uid + uname + nickname + timestamp + SP.getString(ctx, Constants.APPKEY, ""));
    }

    /** Adds what every request carries: language, advertising id and the SDK's install id. */
    public static String setPost(Context ctx, String post) {
        return post + String.format(Locale.CHINESE, "&language=%s&advertising_id=%s&custom_device_id=%s",
                urlencode(SP.getString(ctx, Constants.LANGUAGE, "")),
                urlencode(SP.getString(ctx, Constants.ADVERTISING_ID, "")),
                urlencode(SP.getString(ctx, Constants.CUSTOM_DEVICE_ID, "")));
    }

    public static String getIMEI(Context ctx) {
        try {
            String imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocalMacAddress(Context ctx) {
        try {
            String mac = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    /** Ties a saved password to the session it signed in: kept as LOGIN_PASSWORD. */
    public static String calcBind(String sid) {
        return md5(sid);
    }

    /** The saved password still belongs to the current session. */
    public static boolean verifyPassword(Context ctx) {
        String sid = SP.getString(ctx, Constants.SID, "");
        return !TextUtils.isEmpty(sid) && TextUtils.equals(calcBind(sid), SP.getString(ctx, Constants.LOGIN_PASSWORD, ""));
    }

    /** The app's signing key hash, as Facebook asks for it. */
    public static String getHashKey(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            StringBuilder keys = new StringBuilder();
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keys.append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
            return keys.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Keeps the SDK's language ("jp", "en", "tw" …) and the locale it shows. */
    public static void setLanguage(Context ctx, String language) {
        SP.putString(ctx, Constants.LANGUAGE, language);
        CometOptions.lang = toLocale(language);
    }

    /** Shows the SDK's strings in the kept language. */
    public static void setDefaultLanguage(Context ctx) {
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        if (!TextUtils.isEmpty(language)) {
            CometOptions.lang = toLocale(language);
        }
        Configuration config = ctx.getResources().getConfiguration();
        config.locale = CometOptions.lang;
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
    }

    private static Locale toLocale(String language) {
        switch (language) {
            case "jp":
                return Locale.JAPANESE;
            case "tw":
                return Locale.TRADITIONAL_CHINESE;
            case "cn":
                return Locale.SIMPLIFIED_CHINESE;
            default:
                return new Locale(language);
        }
    }

    public static void startBrower(Context ctx, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Shows the bundle's url in a web view: in fl_content on the sign-in screen, else over the
     * activity's content. May be called from any thread.
     */
    public static void webView(final FragmentActivity ctx, final Bundle bundle) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int container = XDHelper.getIdentifier(ctx, "fl_content", "id");
                boolean signIn = ctx.findViewById(container) != null;
                WebViewsShow webShow = new WebViewsShow(signIn);
                webShow.setArguments(bundle);
                FragmentTransaction t = ctx.getSupportFragmentManager().beginTransaction();
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                t.add(signIn ? container : android.R.id.content, webShow);
                t.addToBackStack(null);
                if (!ctx.isFinishing()) {
                    t.commitAllowingStateLoss();
                }
            }
        });
    }

    /** The phone-number sign-in page; it hands the number and code back to signInWithPhoneNumber. */
    public static void openPhoneNumberHtml(FragmentActivity ctx) {
        long timestamp = System.currentTimeMillis() / 1000;
        String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s",
                urlencode(SP.getString(ctx, Constants.APPID, "")),
                CometOptions.version,
                timestamp,
                urlencode(SP.getString(ctx, Constants.FUID, "")),
                urlencode(SP.getString(ctx, Constants.DEVICEID, "")));
        post = setPost(ctx, post);
        post += "&sig=" + getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
        Bundle bundle = new Bundle();
        bundle.putString("url", String.format(Locale.CHINESE, "https://%s/%s/phone?%s", CometOptions.getHost(ctx), CometOptions.getApi(ctx), post));
        webView(ctx, bundle);
    }
}
