/*
 * Entry point of a login SDK, reached through the singleton returned by model(). setAppInfo stores
 * the app credentials in the SP key-value store, then a worker thread fetches the advertising id
 * and calls init, which loads server settings such as update prompts and the terms hash. Each
 * sign-in method follows the same path: it builds a url-encoded form, passes it through
 * CometUtility.setPost, signs it with the stored app key, posts it on a worker thread, and hands
 * the JSON reply to processSignin on the UI thread. processSignin checks a reply signature tied to
 * the client timestamp, saves session fields through saveSP, and finishes through alertDialog,
 * loginCallback and loginSuccess. Session state lives mostly in SP keys rather than in fields.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.helper.http.RequestParams;
import com.soldevel.passport.xdsdk.utils.ConfigInfoUtil;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.soldevel.passport.xdsdk.wight.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CometPassport {
    private static final String TAG = "SDK CometPassport";
    /**
     * Shared instance, created lazily by model(). Worker-thread callbacks in this class go back to
     * processSignin through it rather than through the object that started the request.
     */
    private static CometPassport m_obj = null;
    /**
     * Used only when a reply that passes the signature check carries ret 32203; stopService then
     * receives the server message. When it is null, that code is handled silently.
     */
    ILoginEventListener mILoginEventListener;
    /**
     * Used when a checked reply carries ret 8899. processSignin sets it to null right after that
     * one use, so a caller that wants the next 8899 reported must register a listener again.
     */
    IVerifyListener mIVerifyListener;

    public static String SDK_Ver = "2019-3-18 16:00:00";

    /**
     * Activity last passed to setAppInfo or showSignIn. loginCallback uses it for billing setup
     * and loginSuccess uses it for the store-review prompt, so both keep working after
     * loginSuccess has finished the ctx it was given. It stays null if neither method has run.
     */
    private Activity mBaseAct;

    /**
     * Creates the instance on the first call and returns that same object afterwards; no shown
     * code resets m_obj.
     */
    public static CometPassport model() {//返回自己的实例
        if (m_obj == null) {
            m_obj = new CometPassport();
        }
        return m_obj;
    }

    /**
     * Must run before any sign-in or binding call, because it writes APPID, APPKEY, FUID and
     * DEVICEID, which every later request reads back from SP. Values configured through
     * XDHelper.getThirdParty take priority over the arguments. For example, if the app id entry is
     * configured, the appId argument is ignored; if that entry is empty, the argument is kept.
     */
    public void setAppInfo(final Activity ctx, String appId, String appKey, String fuid) {
        final String set_appid = XDHelper.getThirdParty(ctx, "txwysdk_config_appid");
        String set_fuid = XDHelper.getThirdParty(ctx, "txwysdk_config_fuid");
        if (!TextUtils.isEmpty(set_appid)) {
            appId = set_appid;
        }
        if (!TextUtils.isEmpty(set_fuid)) {
            fuid = set_fuid;
        }
        // A configured default language is applied only when no language has ever been stored, so
        // an existing choice is left alone on later launches.
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        if (TextUtils.isEmpty(language)) {
            String defaultLanguage = ConfigInfoUtil.getConfigDefaultLanguage(ctx);
            if (!TextUtils.isEmpty(defaultLanguage)) {
                CometUtility.setLanguage(ctx, defaultLanguage);
            }
        }
        // 主线程 初始化适当的LogUtil.d
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and decides whether LogUtil output is turned on. The log
                // calls below it on the calling thread may therefore run before this switch
                // happens.
                initLogUtilClip(ctx);
            }
        });
        LogUtil.d(TAG, "sdk date:" + CometPassport.SDK_Ver);
        LogUtil.d(TAG, "sdk appid:" + appId);
        // Stored for loginCallback and loginSuccess, which may later be called with a different
        // activity as ctx.
        mBaseAct = ctx;
        // Written before the worker thread below starts, because init reads these keys from SP to
        // build and sign its request.
        saveInit(ctx, appId, appKey, fuid);
        // If no language is stored even after the earlier step, the options fall back to
        // traditional Chinese before setDefaultLanguage runs.
        if (SP.getString(ctx, Constants.LANGUAGE, "").isEmpty()) {
            CometOptions.lang = Locale.TRADITIONAL_CHINESE;
        }
        CometUtility.setDefaultLanguage(ctx);

        // Overwrites the FACEBOOK_APP_ID that saveInit has just taken from string resources.
        // Whatever the configured lookup returns wins, because this write comes after saveInit.
        SP.putString(ctx, Constants.FACEBOOK_APP_ID, XDHelper.getThirdParty(ctx, "facebook_app_id"));

        //初始化sign in
        SP.putBoolean(ctx, Constants.IS_SIGN, false);
        // IS_SIGN is set to false on every setAppInfo call. getPassportInfo therefore returns null
        // until loginCallback sets it again, even when a UID from an earlier run is still stored.
        LogUtil.d(TAG, "IS_SIGN_SET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));

        // The advertising id lookup blocks and init makes a synchronous HTTP call, so both run on
        // this worker thread and not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is fetched only while ADVERTISING_ID is empty, so once a value has
                    // been stored, later launches skip the lookup.
                    if (SP.getString(ctx, Constants.ADVERTISING_ID, "").length() == 0) {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext());
                        if (adInfo != null) {
                            LogUtil.d(TAG, "adInfo.getId(): " + adInfo.getId());
                            SP.putString(ctx, Constants.ADVERTISING_ID, adInfo.getId());
                        } else {
                            LogUtil.e(TAG, "Warning：AdvertisingIdClient.Info getId is null !!!!!!");
                        }
                    }
                } catch (IOException e) {
                    // The three caught failures are only printed. Execution continues to init
                    // below, which then runs without an advertising id.
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
                // Reached after the lookup whether it succeeded or threw one of the caught
                // exceptions, so server settings load in both cases.
                CometPassport.this.init(ctx);
            }
        }).start();
        LogUtil.d(TAG, "Facebook Hash Key:" + CometUtility.getHashKey(ctx));
        // Twitter is set up only when the configured login choice is exactly "twitter". The
        // Facebook setup on the next lines runs for every choice.
        if (TextUtils.equals(XDHelper.getFacebookOrTwitter(ctx, "txwy_login_facebook_or_twitter"), "twitter")) {
            // 初始化Twitter sdk
            TwitterHelper.getInstance().initialize(ctx);
        }
        FacebookHelper.model().onCreate(ctx);
        // Receives fuid after the configured override, not necessarily the argument the caller
        // passed.
        ThirdParty.startUp(ctx, fuid);

        try {
            initCafeSdk(ctx);
        } catch (Throwable cafe) {
            LogUtil.d(TAG, "cafe exception :" + cafe.toString());
        }

        // 保存Custom Device Id
        CustomDeviceIdHelper.saveCustomDeviceId(ctx);

        LogUtil.d(TAG, "setAppInfo over");
    }

    /**
     * 根据当前SDK的配置决定是否需要输出日志
     */
    private void initLogUtilClip(Activity ctx) {
        // Turns LogUtil output on when the clipboard holds a fixed phrase or the stored app id
        // equals one of two listed values. It never turns output off, so an earlier true value
        // stays set.
        String appid = SP.getString(ctx, Constants.APPID, "");
        if (TextUtils.equals(Utils.getClipboardContent(ctx), "X.D.G Chicken Dinner")
                || TextUtils.equals(appid, "10000000")
                || TextUtils.equals(appid, "32204")) {
            LogUtil.isOutLog = true;
            LogUtil.d(TAG, "输出日志");
        }
    }


    public static void initCafeSdk(Activity ctx) {
    }

    public void userControllerGlink() {
    }

    private static String screenshot(Activity activity) {
        // 获取根视图的截屏
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap b = view.getDrawingCache(true);
        String filename = "screenshot" + System.currentTimeMillis() + ".jpeg";
        String file = "";

        try {
            // /data/data/包名/files/filename
            File f = new File(activity.getFilesDir(), filename);
            f.createNewFile();
            file = f.getPath();
            OutputStream outStream = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
        } catch (IOException e) {
            LogUtil.d(TAG, "发生错误：");
            e.printStackTrace();
        }
        view.setDrawingCacheEnabled(false);
        return file;
    }

    /**
     * Decides between the full login screen and a silent resume. MainActivity opens with request
     * code 1 when terms must be accepted, when no SID is stored, or when the last sign-in is too
     * old. Otherwise the stored LOGIN_MSG is shown and loginCallback runs at once.
     */
    public void showSignIn(final Activity ctx, SDKTxwyPassport.SignInDelegete delegete, boolean reviewMode) {
        mBaseAct = ctx;
        String sid = SP.getString(ctx, Constants.SID, "");
        String msg = SP.getString(ctx, Constants.LOGIN_MSG, "");

        // Stored globally so loginCallback can reach the game's delegate even when it runs from
        // the login activity.
        CometOptions.m_signin_delegete = delegete;
        LogUtil.d(TAG, "sdk IS_SIGN_SHOW:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));

        if (Utils.isNeedTerms(ctx) || TextUtils.isEmpty(sid)) {
            //显示works sign in
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra("autologin", "true");
            intent.putExtra("reviewMode", reviewMode);
            ctx.startActivityForResult(intent, 1);//1 request code
        } else {
            // TIMESTAMP is written in seconds by saveSP. For example, a stored value of 1000 and a
            // current time of 86000 give 85000, which exceeds 84600, so the login screen opens. A
            // missing value defaults to 100, which gives a very large elapsed time and the same
            // result.
            long elapsed = System.currentTimeMillis() / 1000 - SP.getLong(ctx, Constants.TIMESTAMP, 100L);
            if (elapsed > 84600) {
                //显示works sign in
                Intent intent = new Intent(ctx, MainActivity.class);
                intent.putExtra("autologin", "true");
                intent.putExtra("reviewMode", reviewMode);
                ctx.startActivityForResult(intent, 1);//1 request code

            } else {
                //上次登录仍在有效期内
                XDHelper.showToast(ctx, msg);
                // Only loginCallback runs on this path, not loginSuccess, so the calling activity
                // is not finished.
                CometPassport.model().loginCallback(ctx);
            }
        }
    }

    /**
     * Signs in with a test token through the speciallogin endpoint. The reply goes to
     * processSignin with an empty inType, so saveSP records no specific login type and sets no
     * per-type keys.
     */
    public void testTokenSignin(final Activity ctx, final String testToken) {
        new Thread() {
            public void run() {
                String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                String m_appid = SP.getString(ctx, Constants.APPID, "");
                String m_fuid = SP.getString(ctx, Constants.FUID, "");
                String dev_id = SP.getString(ctx, Constants.DEVICEID, "");

                // Captured once and later passed to processSignin, because the reply signature is
                // checked against this same client time and not against the time the reply
                // arrives.
                long timestamp = System.currentTimeMillis() / 1000;//时间戳

                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&token=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s",
                        CometUtility.urlencode(m_appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(testToken),
                        CometUtility.urlencode(m_fuid),
                        CometUtility.urlencode(dev_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)));
                // setPost may rewrite the form, so the signature is computed after it and after
                // every field is in place. sig is appended last and is not part of the data it
                // signs.
                post = CometUtility.setPost(ctx, post);

                String sys_sig = CometUtility.getSig(post, m_appKey);

                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/speciallogin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));

                final JSONObject json = HttpHelper.postQueue(url, post, ctx);

                LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));

                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // processSignin shows toasts, dialogs and fragments, so it is posted to
                        // the UI thread instead of running on this worker.
                        m_obj.processSignin(ctx, json, timestamp, "", "");
                    }
                });
            }
        }.start();
    }

    /**
     * Resumes a session from a stored uid and token through the auth endpoint. inType is passed
     * through so that saveSP records the original login type and an 8898 answer replays that same
     * method.
     */
    public void autoSignin(final Activity ctx, final String inType, final int uid, final String token) {
        new Thread() {
            public void run() {
                String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                String m_appid = SP.getString(ctx, Constants.APPID, "");
                String m_fuid = SP.getString(ctx, Constants.FUID, "");
                String dev_id = SP.getString(ctx, Constants.DEVICEID, "");

                long timestamp = System.currentTimeMillis() / 1000;//时间戳

                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&uid=%s&token=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s",
                        CometUtility.urlencode(m_appid),
                        CometOptions.version,
                        timestamp,
                        uid,
                        CometUtility.urlencode(token),
                        CometUtility.urlencode(m_fuid),
                        CometUtility.urlencode(dev_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)));
                post = CometUtility.setPost(ctx, post);

                String sys_sig = CometUtility.getSig(post, m_appKey);

                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/auth", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                final JSONObject json = HttpHelper.postQueue(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // third_id is empty here, so the per-type keys that saveSP writes for
                        // google, facebook or twitter logins are set to an empty string on this
                        // path.
                        m_obj.processSignin(ctx, json, timestamp, inType, "");
                    }
                });
            }
        }.start();
    }

    /**
     * Repeats a login for the given type; processSignin calls it when the server answers 8898. A
     * type not listed in the switch does nothing.
     */
    public void autoSigninAgain(Activity ctx, String inType) {
        switch (inType) {
            case "guest":
                // Sends an empty captcha and autologin "1", which signWithGuest documents as an
                // automatic login.
                CometPassport.model().signWithGuest(ctx, "", "1");
                break;
            case "google":
                GoogleHelper.getUsername(ctx);
                break;
            case "facebook":
                FacebookHelper.islogin = true;
                FacebookHelper.model().doLogin(ctx);
                break;
            case "twitter":
                TwitterHelper.getInstance().login(ctx);
                break;
            case "txwy":
                // When verifyPassword fails there is no break, so control falls through into the
                // phone-number case below.
                if (CometUtility.verifyPassword(ctx)) {
                    String username = SP.getString(ctx, Constants.LOGIN_UNAME, "");
                    String password = SP.getString(ctx, Constants.LOGIN_PASSWORD_TEXT, "");
                    // 若本地的密码是明文的情况，则先进行 md5 加密
                    if (!TextUtils.isEmpty(password) && password.length() < 32) {
                        String appid = SP.getString(ctx, Constants.APPID, "");
                        if (TextUtils.isEmpty(appid)) {
                            break;
                        }
                        password = CometUtility.md5(appid + password);
                    }
                    // If either value is empty, for example after clearSP has removed
                    // LOGIN_PASSWORD_TEXT, nothing is sent and the phone-number fallback is not
                    // tried either.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        CometPassport.model().signIn(ctx, username, password, "", "", 0, "1");
                    }
                    break;
                }
                // 密码校验未通过时改走手机号登录
            case "phonenumber":
                // The phone-number page needs a FragmentActivity. With any other activity type
                // this case does nothing.
                if (ctx instanceof FragmentActivity) {
                    CometUtility.openPhoneNumberHtml((FragmentActivity) ctx);
                }
                break;
        }
    }

    /**
     * Account-and-password login, routed by platform and by a leading "@". A name starting with
     * "@" always uses the native signin endpoint with the "@" removed. Other names go to the first
     * or second partner platform when one is configured, and to the native endpoint otherwise.
     * md5Password is sent as given, so the caller hashes it first.
     */
    public void signIn(final Activity ctx, final String username, final String md5Password, final String verifycode, final String captcha, final int captcha_identifier, final String autologin) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        // The dialog is shown unless the first partner platform is active or the name starts with
        // "@". Every later dismiss first checks isShowing, so a dialog that was never shown is not
        // touched.
        if (!ThirdParty.isPlatform(ctx, "xindong") && username.indexOf("@") != 0) {
            mDialog.show();
        }

        // Stored before the request so that autoSigninAgain can replay it after an 8898 answer.
        // clearSP deletes it when the session is reset.
        SP.putString(ctx, Constants.LOGIN_PASSWORD_TEXT, md5Password);

        new Thread() {
            @Override
            public void run() {
                // First partner platform: the credentials go in a GET query. The reply's user
                // field becomes the openid passed to xinDong.
                if (ThirdParty.isPlatform(ctx, "xindong") && username.indexOf("@") != 0) {
                    //码云账号密码登录
                    RequestParams params = new RequestParams();
                    params.put("data[User][username]", username);
                    params.put("data[User][password]", md5Password);
                    params.put("data[User][remember_me]", "true");
                    params.put("captcha", "");
                    params.put("captcha_identifier", captcha_identifier + "");
                    params.put("twoauth", "true");

                    String post = String.format(Locale.CHINESE, "data[User][username]=%s&data[User][password]=%s&data[User][remember_me]=%s&captcha=%s&captcha_identifier=%d&twoauth=%s",
                            CometUtility.urlencode(username),
                            CometUtility.urlencode(md5Password),
                            true,
                            CometUtility.urlencode(captcha),
                            captcha_identifier,
                            false);
                    String url = "https://partner-a.example/users/loginService?" + post;
                    final JSONObject json = HttpHelper.get(url, ctx);
                    // Only the part of the URL before '?' is logged, so the query with the
                    // credentials does not reach this log line.
                    LogUtil.d_permission(TAG, url.substring(0, url.indexOf('?')));
                    LogUtil.d_permission(TAG, json.toString());
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            try {
                                // A captcha demand arrives as needCaptcha together with an error
                                // equal to the captcha-error text. The name and hashed password
                                // are kept under temporary SP keys, then XDCaptcha opens in login
                                // mode.
                                if (json.has("needCaptcha") && json.has("error") && json.getString("error").contentEquals("验证码错误")) {
                                    //需要弹出验证码界面
                                    //显示验证码
                                    SP.putString(ctx, "xd_temp_uname", username);
                                    SP.putString(ctx, "xd_temp_password", md5Password);
                                    XDCaptcha.getInstance(ctx).show("login");
                                } else if (json.has("error")) {
                                    XDHelper.showToast(ctx, GameInfo.getXdLanguage(ctx, json.getString("error")));
                                } else {//登录过程 ，码云接口处理成功
                                    // Success here is only a partner login; xinDong makes a second
                                    // request that turns the partner user id into a passport
                                    // session.
                                    CometPassport.this.xinDong(ctx, json.getString("user"), username);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if (ThirdParty.isPlatform(ctx, "wegames") && username.indexOf("@") != 0) {
                    // wegames -- 账号密码登录
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Moved to the UI thread because signWithWegames may create and show a
                            // dialog. That method starts its own worker thread for the request.
                            signWithWegames(ctx, username, md5Password, mDialog);
                        }
                    });
                } else {
                    String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                    String m_appid = SP.getString(ctx, Constants.APPID, "");
                    String m_fuid = SP.getString(ctx, Constants.FUID, "");
                    String dev_id = SP.getString(ctx, Constants.DEVICEID, "");

                    long timestamp = System.currentTimeMillis() / 1000;//时间戳
                    String firebaseToken = getFirebaseToken(ctx);
                    // A leading "@" is removed in the username field, so "@bob" is sent as "bob".
                    // This is the only path that "@" names take.
                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&autologin=%s&device_token=%s",
                            CometUtility.urlencode(m_appid),
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username),
                            CometUtility.urlencode(md5Password),
                            CometUtility.urlencode(m_fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(autologin),
                            CometUtility.urlencode(firebaseToken));
                    post = CometUtility.setPost(ctx, post);
                    // The optional captcha is appended before signing so that sig covers it.
                    if (!verifycode.isEmpty()) {
                        post += "&captcha=" + verifycode;
                    }
                    String sys_sig = CometUtility.getSig(post, m_appKey);

                    post += "&sig=" + sys_sig;
                    String url = String.format(Locale.CHINESE, "https://%s/%s/signin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                    final JSONObject json = HttpHelper.postQueue(url, post, ctx);

                    LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            // The reply is saved with the native login type whether or not the
                            // name had an "@" prefix.
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Logs in with a phone number and a one-time code through phonelogin. The reply is processed
     * as the phone-number type, so saveSP stores the returned phone field.
     */
    public void signInWithPhoneNumber(final Activity ctx, final String phoneNumber, final String code) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        new Thread() {
            public void run() {
                String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                String m_appid = SP.getString(ctx, Constants.APPID, "");
                String m_fuid = SP.getString(ctx, Constants.FUID, "");
                String dev_id = SP.getString(ctx, Constants.DEVICEID, "");

                long timestamp = System.currentTimeMillis() / 1000;//时间戳

                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&num=%s&code=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s",
                        CometUtility.urlencode(m_appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(phoneNumber),
                        CometUtility.urlencode(code),
                        CometUtility.urlencode(m_fuid),
                        CometUtility.urlencode(dev_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, m_appKey);
                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/phonelogin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                final JSONObject json = HttpHelper.postQueue(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // The phone-number inType is also what an 8898 answer replays, and that
                        // replay opens the phone-number page instead of resending the code.
                        m_obj.processSignin(ctx, json, timestamp, "phonenumber", "");
                    }
                });
            }
        }.start();
    }

    /**
     * Exchanges the first partner's user id (openid) for a passport session at api2/xindong,
     * sending an empty uid. saveSP later stores openid as XD_OPENID and expects xd_uname in the
     * reply.
     */
    public void xinDong(final Activity ctx, final String openid, final String username) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;//时间戳
                // uid is always sent empty here; the partner openid and username identify the
                // account instead.
                String uid = "";
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%s&openid=%s&username=%s&binding=1",
                        CometUtility.urlencode(appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid,
                        CometUtility.urlencode(openid),
                        CometUtility.urlencode(username));
                post = CometUtility.setPost(ctx, post);

                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/api2/xindong?", CometOptions.getHost(ctx));

                final JSONObject json = HttpHelper.post(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // The openid is passed as third_id, which saveSP stores under XD_OPENID
                        // for this inType.
                        m_obj.processSignin(ctx, json, timestamp, "xindong", openid);
                    }
                });
            }
        }.start();
    }

    /**
     * Registers an account on whichever backend the platform selects. Each success path ends in
     * processSignin, either directly or through a partner login, so a successful registration also
     * signs the user in.
     */
    public void registSubmit(final Activity ctx, final String username, final String password, final String captcha, final String confirm) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        if (!ThirdParty.isPlatform(ctx, "xindong") && username.indexOf("@") != 0) {
            mDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // First partner platform: registration is a GET with username, password and
                // confirm. A captcha demand keeps the username and confirm under temporary keys
                // and opens XDCaptcha in register mode. Success passes the returned user id to
                // xinDong.
                if (ThirdParty.isPlatform(ctx, "xindong")) {
                    //码云注册流程
                    String get = String.format(Locale.CHINESE, "username=%s&password=%s&confirm=%s",
                            CometUtility.urlencode(username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(confirm));
                    String url = "https://partner-a.example/users/registerService?" + get;
                    // === 注册进码云 ===
                    final JSONObject json = HttpHelper.get(url, ctx);
                    LogUtil.d_permission(TAG, url.substring(0, url.indexOf('?')));
                    LogUtil.d_permission(TAG, json.toString());
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            try {
                                if (json.has("needCaptcha") && json.has("error") && json.getString("error").contentEquals("验证码错误")) {
                                    //需要弹出验证码界面
                                    //显示验证码

                                    SP.putString(ctx, "xd_temp_uname", username);
                                    SP.putString(ctx, "xd_temp_confirm", confirm);
                                    XDCaptcha.getInstance(ctx).show("register");
                                } else if (json.has("error")) {
                                    XDHelper.showToast(ctx, GameInfo.getXdLanguage(ctx, json.getString("error")));
                                } else {//登录过程 ，码云接口处理成功
                                    CometPassport.this.xinDong(ctx, json.getString("user"), username);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (ThirdParty.isPlatform(ctx, "wegames")) {
                    // wegames 注册接入
                    registWegames(ctx, username, password, mDialog);

                } else {
                    String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                    String m_appid = SP.getString(ctx, Constants.APPID, "");
                    String m_fuid = SP.getString(ctx, Constants.FUID, "");
                    String dev_id = SP.getString(ctx, Constants.DEVICEID, "");

                    long timestamp = System.currentTimeMillis() / 1000;//时间戳

                    // As in signIn, a leading "@" is removed from the name. The password is sent
                    // exactly as the caller passed it.
                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s",
                            CometUtility.urlencode(m_appid),
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(m_fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)));
                    post = CometUtility.setPost(ctx, post);
                    // The optional captcha is appended before signing so that sig covers it.
                    if (!captcha.isEmpty()) {
                        post += "&captcha=" + captcha;
                    }


                    String sys_sig = CometUtility.getSig(post, m_appKey);

                    post += "&sig=" + sys_sig;
                    String url = String.format(Locale.CHINESE, "https://%s/%s/reg", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                    final JSONObject json = HttpHelper.post(url, post, ctx);
                    LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Makes its HTTP call synchronously, so it must run off the UI thread, as it does from
     * registSubmit's worker. The password is url-encoded and then md5-hashed. That hash is sent
     * with the registration and also reused for the follow-up login.
     */
    private void registWegames(final Activity ctx, final String username, final String password, final Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->registWegames");
        long timestamp = System.currentTimeMillis() / 1000;//时间戳
        final String md5Password = CometUtility.md5(CometUtility.urlencode(password));
        // Fields are joined in alphabetical order of their names and signed with the partner
        // secret through getWegamesSig, not with the passport app key.
        String post = String.format(Locale.CHINESE, "wg_game_code=%s&wg_method=user.register&wg_password=%s&wg_time=%s&wg_username=%s",
                CometOptions.getWegamesGameCode(ctx),
                md5Password,
                timestamp,
                CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring(1, username.length()) : username));

        String sys_sig = CometUtility.getWegamesSig(post, CometOptions.getWegamesSecret(ctx));

        post += "&wg_sign=" + sys_sig;
        String url = "https://partner-b.example/api/";
        final JSONObject json = HttpHelper.post(url, post, ctx);
        LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // Parsing runs on the UI thread because a successful registration continues into
                // signWithWegames, which handles dialogs.
                m_obj.parseWegamesRegisted(ctx, json, md5Password);
            }
        });
    }

    /**
     * Must be called on the UI thread, since it may create and show a dialog. On success the
     * dialog stays open and is handed to wegamesPassport, which dismisses it after the passport
     * exchange. On status 0 it is closed here.
     */
    public void signWithWegames(final Activity ctx, final String username, final String md5Passport, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->signWithWegames");
        if (mDialog == null) {
            mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        final Dialog finalMDialog = mDialog;
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;//时间戳
                String post = String.format(Locale.CHINESE, "wg_game_code=%s&wg_method=user.login&wg_password=%s&wg_time=%s&wg_username=%s",
                        CometOptions.getWegamesGameCode(ctx),
                        md5Passport,
                        timestamp,
                        CometUtility.urlencode(username));

                String sys_sig = CometUtility.getWegamesSig(post, CometOptions.getWegamesSecret(ctx));

                post += "&wg_sign=" + sys_sig;
                String url = "https://partner-b.example/api/";
                final JSONObject json = HttpHelper.post(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int status = (Integer) json.get("status");//失败返回结果值为0，成功返回结果值为1。
                            String msg = json.get("msg") + "";//提示信息
                            if (status == 1) {//当result返回1时，说明返回成功。返回结果有2层。第1层是直接返回的值，第2层是该数据以json方式写在data的值里面。
                                JSONObject obj = json.getJSONObject("data");
                                String platform_uid = obj.get("platform_uid") + "";//平台会员的用户ID（这个ID是平台ＩＤ不是會員ＩＤ）
                                obj.get("existThisGame").toString();//该用户是否存在于本游戏。
                                // The partner platform_uid becomes the openid for the passport
                                // exchange. type is empty for password logins.
                                wegamesPassport(ctx, platform_uid, username, "", finalMDialog);
                            }
                            // Status 0 carries an errcode, which is only logged; the user sees the
                            // server's msg text.
                            if (status == 0) {
                                int errcode = json.getInt("errcode");
                                LogUtil.d(TAG, "parseWegamesSign --errcode:" + errcode);
                                XDHelper.showToast(ctx, msg);
                                if (finalMDialog != null && finalMDialog.isShowing()) {
                                    finalMDialog.dismiss();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * Turns a partner platform uid into a passport session at api2/wegames. type holds the
     * third-party source, or is empty for password logins. The reply is processed as the partner
     * login type, with openid as third_id.
     */
    public void wegamesPassport(final Activity ctx, final String openid, final String userName, final String type, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->wegamesPassport");
        if (mDialog == null) {
            mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        final Dialog finalMDialog = mDialog;
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String uid = "";
                // The form follows the native field layout plus type; uid is always empty here, as
                // in xinDong.
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%s&openid=%s&username=%s&binding=1&type=%s",
                        CometUtility.urlencode(appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid,
                        CometUtility.urlencode(openid),
                        CometUtility.urlencode(userName),
                        CometUtility.urlencode(type));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/api2/wegames?", CometOptions.getHost(ctx));

                final JSONObject json = HttpHelper.post(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalMDialog != null && finalMDialog.isShowing()) {
                            finalMDialog.dismiss();
                        }
                        // The inType ends with the partner suffix, so saveSP also stores the
                        // reply's platform_uname as LAST_LOGIN_NAME.
                        m_obj.processSignin(ctx, json, timestamp, "wegames", openid);
                    }
                });
            }
        }.start();
    }

    /**
     * Partner login through Facebook or Google. It reads the ids that those helpers saved earlier,
     * asks the partner API for a platform uid, and then continues in wegamesPassport with the same
     * dialog.
     */
    public void wegameThirdPassport(final Activity ctx, final String thirdSource) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        LogUtil.d(TAG, "CometPassport-->wegameThirdPassport");
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String uniqueId = "";
                String openId = "";
                // Only "facebook" and "google" fill in the ids; any other source sends both of
                // them empty.
                if (TextUtils.equals(thirdSource, "facebook")) {
                    uniqueId = SP.getString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, "");
                    openId = SP.getString(ctx, Constants.FACEBOOK_ID, "");
                }
                if (TextUtils.equals(thirdSource, "google")) {
                    //Google 用户邮箱
                    uniqueId = SP.getString(ctx, Constants.EMAIL, "");
                    openId = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
                }
                // openId, thirdSource and uniqueId are placed in this form without url-encoding,
                // unlike the fields in the passport forms.
                String post = String.format(Locale.CHINESE, "wg_game_code=%s&wg_method=user.third&wg_open_id=%s&wg_source=%s&wg_time=%s&wg_unique_id=%s&wg_version=1",
                        CometOptions.getWegamesGameCode(ctx),
                        openId,
                        thirdSource,
                        timestamp,
                        uniqueId);
                String sys_sig = CometUtility.getWegamesSig(post, CometOptions.getWegamesSecret(ctx));
                post += "&wg_sign=" + sys_sig;
                String url = "https://partner-b.example/api/";
                final JSONObject json = HttpHelper.post(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int status = json.getInt("status");//失败返回结果值为0，成功返回结果值为1。
                            if (status == 1) {//当result返回1时，说明返回成功。返回结果有2层。第1层是直接返回的值，第2层是该数据以json方式写在data的值里面。
                                JSONObject obj = json.getJSONObject("data");
                                String platform_uid = obj.get("platform_uid") + "";//平台会员的用户ID（这个ID是平台ＩＤ不是會員ＩＤ）
                                // The dialog created above is passed along and stays open until
                                // wegamesPassport finishes.
                                wegamesPassport(ctx, platform_uid, "", thirdSource, mDialog);
                            }
                            if (status == 0) {
                                int errcode = json.getInt("errcode");
                                LogUtil.d(TAG, "parseWegamesSign --errcode:" + errcode);
                                XDHelper.showToast(ctx, json.get("msg") + "");
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 登陆
     *
     * @param ctx        用来获取数据
     * @param verifyCode 验证码
     * @param autologin  是否自动登录。
     *                   1 -- 自动登陆
     *                   0 -- 不自动登录
     */
    public void signWithGuest(final Activity ctx, final String verifyCode, final String autologin) {
        // Guest login, keyed by the device and by any stored uid. A loading dialog is shown for
        // the length of the request and dismissed before the reply is processed.
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();

        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        // The Firebase token is read on the calling thread, before the worker starts.
        String firebaseToken = getFirebaseToken(ctx);
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;//时间戳
                // A device with no stored UID sends uid 0. After a guest login, saveSP stores the
                // returned uid, so later calls send that account's id.
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&autologin=%s&device_token=%s",
                        CometUtility.urlencode(appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid,
                        CometUtility.urlencode(autologin),
                        CometUtility.urlencode(firebaseToken));

                String url = String.format(Locale.CHINESE, "https://%s/%s/guest", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                post = CometUtility.setPost(ctx, post);

                // The optional captcha is appended before signing so that sig covers it.
                if (!verifyCode.isEmpty()) {
                    post += "&captcha=" + verifyCode;
                }
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

                post += "&sig=" + sys_sig;

                final JSONObject json = HttpHelper.postQueue(url, post, ctx);

                LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // The guest inType makes processSignin set IS_ALERT_GUEST_LOGIN when ret
                        // is empty.
                        m_obj.processSignin(ctx, json, timestamp, "guest", "");
                    }
                });
            }
        }.start();
    }

    /**
     * Device-based login at api2/device. It sends the stored uid with a fixed type value, and the
     * reply is saved as a native login.
     */
    public void signWithDevice(final Activity ctx) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;//时间戳
                // Defaults to 0 when no UID is stored, the same convention signWithGuest uses.
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&type=%s",
                        CometUtility.urlencode(appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid,
                        CometUtility.urlencode("txwy"));
                String url = String.format(Locale.CHINESE, "https://%s/api2/device", CometOptions.getHost(ctx));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

                post += "&sig=" + sys_sig;
                final JSONObject json = HttpHelper.post(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                    }
                });
            }
        }.start();
    }

    /**
     * On the second partner platform this hands off to wegameThirdPassport. Otherwise it posts the
     * stored Google id and id token, with LOGIN_TYPE as isguest. No loading dialog is shown on
     * this path.
     */
    public void signWithGoogle(final Activity ctx, final String mEmail) {
        if (ThirdParty.isPlatform(ctx, "wegames")) {
            wegameThirdPassport(ctx, "google");
        } else {
            final String googleId = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
            final String appid = SP.getString(ctx, Constants.APPID, "");
            final String fuid = SP.getString(ctx, Constants.FUID, "");
            final String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
            // LOGIN_TYPE is read as a string and sent as is; an empty value sends an empty
            // isguest.
            final String is_guest = SP.getString(ctx, Constants.LOGIN_TYPE, "");
            final String firebaseToken = getFirebaseToken(ctx);
            final String googleIdToken = SP.getString(ctx, Constants.GOOGLE_ID_TOKEN, "");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    long timestamp = System.currentTimeMillis() / 1000;//时间戳

                    String post = String.format(Locale.CHINESE, "id=%s&appid=%s&ver=%d&time=%d&email=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&isguest=%s&device_token=%s&idToken=%s",
                            CometUtility.urlencode(googleId),
                            CometUtility.urlencode(appid),
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(mEmail),
                            CometUtility.urlencode(fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(is_guest),
                            CometUtility.urlencode(firebaseToken),
                            CometUtility.urlencode(googleIdToken));
                    post = CometUtility.setPost(ctx, post);

                    String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

                    post += "&sig=" + sys_sig;
                    // The endpoint template comes from GoogleHelper and is filled with the host
                    // and then the api segment, so it needs two %s slots in that order.
                    String url = String.format(Locale.CHINESE, GoogleHelper.getGoogleApi(ctx), CometOptions.getHost(ctx),
                            CometOptions.getApi(ctx));

                    final JSONObject json = HttpHelper.postQueue(url, post, ctx);
                    LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The email, not the Google id, is passed as third_id, and saveSP
                            // stores it under EMAIL.
                            m_obj.processSignin(ctx, json, timestamp, "google", mEmail);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Twitter login: it posts the Twitter id, then reports that id as third_id so that saveSP
     * keeps it under TWITTER_ID. No loading dialog is shown.
     */
    public void signWithTwitter(final Activity ctx, final String twitterId) {
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
        String firebaseToken = getFirebaseToken(ctx);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;//时间戳
                String post = String.format(Locale.CHINESE, "id=%s&appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&device_token=%s",
                        CometUtility.urlencode(twitterId),
                        CometUtility.urlencode(appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(dev_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        CometUtility.urlencode(firebaseToken));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/twitter?", CometOptions.getHost(ctx), CometOptions.getApi(ctx));

                final JSONObject json = HttpHelper.postQueue(url, post, ctx);
                LogUtil.d_permission(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs without a dialog to dismiss, unlike the password and guest paths.
                        m_obj.processSignin(ctx, json, timestamp, "twitter", twitterId);
                    }
                });
            }
        }).start();
    }

    /**
     * Facebook login. On the second partner platform it hands off to wegameThirdPassport.
     * Otherwise it posts the Facebook id, the access token and the stored Facebook app id, and
     * saveSP stores the id as FACEBOOK_ID.
     */
    public void signWithFb(final Activity ctx, final String id, final String accesstoken) {
        if (ThirdParty.isPlatform(ctx, "wegames")) {
            model().wegameThirdPassport(ctx, "facebook");
        } else {
            // This is the value setAppInfo wrote last, from the configured lookup, not necessarily
            // the resource value.
            final String m_facebook_app_id = SP.getString(ctx, Constants.FACEBOOK_APP_ID, "");
            final String appid = SP.getString(ctx, Constants.APPID, "");
            final String fuid = SP.getString(ctx, Constants.FUID, "");
            final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
            String firebaseToken = getFirebaseToken(ctx);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long timestamp = System.currentTimeMillis() / 1000;//时间戳

                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fbid=%s&fuid=%s&device_id=%s&binding=1&imei=%s&mac=%s&accesstoken=%s&fbappid=%s&device_token=%s",
                            CometUtility.urlencode(appid),
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(id),
                            CometUtility.urlencode(fuid),
                            CometUtility.urlencode(device_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(accesstoken),
                            CometUtility.urlencode(m_facebook_app_id),
                            CometUtility.urlencode(firebaseToken));
                    post = CometUtility.setPost(ctx, post);
                    String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

                    post += "&sig=" + sys_sig;
                    String url = String.format(Locale.CHINESE, "https://%s/%s/fb", CometOptions.getHost(ctx), CometOptions.getApi(ctx));

                    final JSONObject json = HttpHelper.postQueue(url, post, ctx);
                    LogUtil.d_permission(TAG, String.format("%s\r\n%s", url, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // id is the third_id that saveSP writes to FACEBOOK_ID.
                            m_obj.processSignin(ctx, json, timestamp, "facebook", id);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Opens the external charge page in the SDK web view. The URL is built from session values in
     * SP: app id, language, uid, name and token.
     */
    public void thirdPay(FragmentActivity ctx, String svrId, Integer golds, Double totalfee, String mark, Integer level, SDKTxwyPassport.PaymentListener delegete) {
        String appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String token = SP.getString(ctx, Constants.TOKEN, "");
        // The payment delegate is stored globally before the page opens.
        CometOptions.m_payment_delegete = delegete;
        // The host comes from CometOptions.getThirdPayHost. level and uid are formatted as
        // integers, and the other fields are url-encoded.
        String url = String.format(Locale.CHINESE, "https://%s/charge.ashx?t=%s&s=%s&mark=%s&level=%d&l=%s&username=%s&passportid=%d&source=sdk&token=%s",
                CometOptions.getThirdPayHost(ctx),
                CometUtility.urlencode(appid),
                CometUtility.urlencode(svrId),
                CometUtility.urlencode(mark),
                level,
                CometUtility.urlencode(language),
                CometUtility.urlencode(uname),
                uid,
                CometUtility.urlencode(token));
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(ctx, bundle);
    }

    /**
     * 点击游客升级按钮.
     *
     * @param ctx        context上下文.
     * @param thirdparty google,facebook,twitter.
     */
    public static void guestbinding(final Activity ctx, String thirdparty) {
        // Starts binding a guest account to a third party. Facebook binding waits until
        // FacebookHelper.me reports success before guestbindingwithFB runs. Any name other than
        // google, facebook or twitter does nothing.
        LogUtil.d(TAG, "sdk:guestbinding" + thirdparty);
        if (thirdparty.equals("google")) {
            GoogleHelper.geteEmail(ctx);
        } else {
            if (thirdparty.equals("facebook")) {
                FacebookHelper.model().me(ctx, new FacebookHelper.FacebookInviteListener() {
                    @Override
                    public void onFinish(boolean b) {
                        if (b) {
                            CometPassport.model().guestbindingwithFB(ctx);
                        }
                    }
                });
            }

            if (thirdparty.equals("twitter")) {
                TwitterHelper.getInstance().bindTwitter(ctx);
            }
        }
    }

    /**
     * 提供游客升级使用
     */
    public void guestbindingwithGoogle(final Activity ctx, final String email) {
        // Binds the stored guest uid to Google through guestbindgoogle2, using the stored Google
        // id and id token. The device id is taken fresh from DeviceHelper rather than from SP. The
        // reply's msg is only shown; nothing is saved.
        final String m_appid = SP.getString(ctx, Constants.APPID, "");
        final String googleId = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
        final String googleIdToken = SP.getString(ctx, Constants.GOOGLE_ID_TOKEN, "");
        final String m_fuid = SP.getString(ctx, Constants.FUID, "");
        final int m_uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;
        new Thread() {

            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String dev_id = DeviceHelper.getDeviceID(ctx);
                String post = String.format(Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&openid=%s&uid=%s&fuid=%s&device_id=%s&email=%s&idToken=%s",
                        CometUtility.urlencode(m_appid),
                        ver,
                        timestamp,
                        CometUtility.urlencode(googleId),
                        m_uid,
                        CometUtility.urlencode(m_fuid),
                        CometUtility.urlencode(dev_id),
                        CometUtility.urlencode(email),
                        CometUtility.urlencode(googleIdToken));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/guestbindgoogle2", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                LogUtil.d_permission(TAG, "guestbindgoogle:" + url);
                final JSONObject json = HttpHelper.post(url, post, ctx);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply without msg throws and is only printed, so in that case the
                            // user sees no result.
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 提供游客升级使用
     */
    public void guestbindingwithTwitter(final Activity ctx, final String twitterId) {
        // Same flow as the Google binding, but it posts the Twitter id as openid to bindtwitter.
        // Only the reply's msg is shown.
        final String m_appid = SP.getString(ctx, Constants.APPID, "");
        final String m_fuid = SP.getString(ctx, Constants.FUID, "");
        final int m_uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String dev_id = DeviceHelper.getDeviceID(ctx);
                String post = String.format(Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&openid=%s&uid=%s&fuid=%s&device_id=%s",
                        CometUtility.urlencode(m_appid),
                        ver,
                        timestamp,
                        CometUtility.urlencode(twitterId),
                        m_uid,
                        CometUtility.urlencode(m_fuid),
                        CometUtility.urlencode(dev_id));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/bindtwitter", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                LogUtil.d_permission(TAG, "guestbindTwitter:" + url + "?" + post);
                final JSONObject json = HttpHelper.post(url, post, ctx);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 提供游客升级使用
     */
    public void guestbindingwithFB(final Activity ctx) {
        // Same flow again, posting the stored FACEBOOK_ID as fid to guestbinding. It runs only
        // after FacebookHelper.me has reported success in guestbinding.
        final String m_appid = SP.getString(ctx, Constants.APPID, "");
        final String m_facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
        final String m_fuid = SP.getString(ctx, Constants.FUID, "");
        final int m_uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;
        new Thread() {

            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String dev_id = DeviceHelper.getDeviceID(ctx);
                String post = String.format(Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&fid=%s&uid=%s&fuid=%s&device_id=%s",
                        CometUtility.urlencode(m_appid),
                        ver,
                        timestamp,
                        CometUtility.urlencode(m_facebook_id),
                        m_uid,
                        CometUtility.urlencode(m_fuid),
                        CometUtility.urlencode(dev_id));
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post += "&sig=" + sys_sig;
                String url = String.format(Locale.CHINESE, "https://%s/%s/guestbinding", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                LogUtil.d_permission(TAG, "guestbindingwithFB:" + url + "?" + post);
                final JSONObject json = HttpHelper.post(url, post, ctx);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the support page in the web view with identity, session and device details in its
     * query. The server id is saved first as SERVER_ID.
     */
    public void bugReport(FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);
        long timestamp = System.currentTimeMillis() / 1000;
        String appid = SP.getString(ctx, Constants.APPID, "");
        // uid is sent as text. A missing UID becomes "0", and xd_uid below follows the same rule.
        String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");

        String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";
        String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");
        String token = SP.getString(ctx, Constants.TOKEN, "");
        String appver = String.format(Locale.CHINESE, "%s", CometUtility.getVersion(ctx));// 版本号
        int vc = CometUtility.getVersionCode(ctx);// 构建号
        String buildnumber = String.format(Locale.CHINESE, "%s", vc);

        // The signature comes from CometUtility.getBugReportSig over the server id, nickname,
        // time, app id, uid and name, so it must use these same values as the query.
        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);
        DisplayMetrics displayMetrics = new DisplayMetrics();// fbl
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen size is written as width_height; for example, 1080 by 1920 pixels gives
        // "1080_1920".
        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        String info = "";
        String deviceID = DeviceHelper.getDeviceID(ctx);
        try {
            // The pipe-separated info string is encoded with UTF-8 here and encoded once more when
            // urlencode places it in the query.
            info = URLEncoder.encode(String.format(Locale.CHINESE, "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s",
                    fbl, deviceID, fuid, os, cpu, 0, version), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String m_info = info;
        new Thread() {
            public void run() {
                String url = String.format(Locale.CHINESE, "https://%s/?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&i=%s&l=%s" +
                                "&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s&gname=%s&sys=%s" +
                                "&token=%s&device_id=%s",
                        CometOptions.getServiceCenterHost(ctx),
                        CometUtility.urlencode(appid),
                        CometUtility.urlencode(svrId),
                        uid,
                        CometUtility.urlencode(uname),
                        CometUtility.urlencode(nickname),
                        CometUtility.urlencode(sig),
                        timestamp,
                        CometUtility.urlencode(m_info),
                        CometUtility.urlencode(language),

                        CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid),
                        CometUtility.urlencode(platform_uid),
                        CometUtility.urlencode(platform_uname),
                        CometUtility.urlencode(appver),
                        CometUtility.urlencode(buildnumber),
                        CometUtility.urlencode(Utils.getAppName(ctx)),
                        CometUtility.urlencode("android"),

                        CometUtility.urlencode(token),
                        CometUtility.urlencode(deviceID));
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }

    /**
     * Builds the same query as bugReport but points it at the user-center host, and adds the
     * system locale to the info string.
     */
    public void userCenter(FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);
        long timestamp = System.currentTimeMillis() / 1000;
        String appid = SP.getString(ctx, Constants.APPID, "");
        String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");

        String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";

        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);
        String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");
        String appver = String.format(Locale.CHINESE, "%s", CometUtility.getVersion(ctx));// 版本号
        int vc = CometUtility.getVersionCode(ctx);// 构建号
        String buildnumber = String.format(Locale.CHINESE, "%s", vc);
        String token = SP.getString(ctx, Constants.TOKEN, "");

        String deviceID = DeviceHelper.getDeviceID(ctx);

        DisplayMetrics displayMetrics = new DisplayMetrics();// fbl
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // sysln
        Locale l = ctx.getResources().getConfiguration().locale;
        // The locale is written as language_country, for example "en_US".
        String sysln = l.getLanguage() + "_" + l.getCountry();

        String info = "";
        try {
            info = URLEncoder.encode(String.format(Locale.CHINESE, "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s|sysln=%s",
                    fbl, deviceID, fuid, os, cpu, 0, version, sysln), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String m_info = info;

        new Thread() {
            public void run() {
                // Unlike bugReport, there is no "/" between the host and "?", so the host value
                // has to include any path it needs.
                String url = String.format(Locale.CHINESE, "https://%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&i=%s&l=%s" +
                                "&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s&gname=%s&sys=%s" +
                                "&token=%s&device_id=%s",
                        CometOptions.getUserCenterHost(ctx),
                        CometUtility.urlencode(appid),
                        CometUtility.urlencode(svrId),
                        uid,
                        CometUtility.urlencode(uname),
                        CometUtility.urlencode(nickname),
                        CometUtility.urlencode(sig),
                        timestamp,
                        CometUtility.urlencode(m_info),
                        CometUtility.urlencode(language),

                        CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid),
                        CometUtility.urlencode(platform_uid),
                        CometUtility.urlencode(platform_uname),
                        CometUtility.urlencode(appver),
                        CometUtility.urlencode(buildnumber),
                        CometUtility.urlencode(Utils.getAppName(ctx)),
                        CometUtility.urlencode("android"),

                        CometUtility.urlencode(token),
                        CometUtility.urlencode(deviceID));

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }

    /**
     * Opens a page in an external browser. Its sign is the md5 of appid, uid, time and a fixed
     * suffix joined together; for example, appid "5", uid 12 and time 1000 hash "5121000" followed
     * by the suffix.
     */
    public void iLikeWithSvrID(Activity ctx, String svrId, String nickname) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        long timestamp = System.currentTimeMillis() / 1000;//时间戳
        String sign = CometUtility.md5(m_appid + uid + timestamp + "<LIKE_SIGN_SALT>");

        String url = "";
        try {
            // appid, svrId and language go into the URL without url-encoding; only nickname and
            // sign are encoded.
            url = String.format(Locale.CHINESE, "https://apps.passport-host.example/interfaces/fb_hd.aspx?appid=%s&svrid=%s&nickname=%s&l=%s&time=%d&uid=%d&sign=%s",
                    m_appid,
                    svrId,
                    CometUtility.urlencode(nickname),
                    language,
                    timestamp,
                    uid,
                    CometUtility.urlencode(sign));
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d_permission(TAG, "url:" + url);
        Uri uri = Uri.parse(url);
        CometUtility.startBrower(ctx, uri);
    }

    /**
     * Called from setAppInfo's worker thread. Its HTTP post is synchronous, and Android does not
     * allow network calls on the main thread. It stores session validity and server settings in
     * SP, then shows an update dialog on the UI thread when UPDATE_CODE is 1 or 2.
     */
    public void init(final Activity ctx) {
        LogUtil.d(TAG, "----init----");

        // 保存api 启动时初始化 的确切时间
        SP.putLong(ctx, Constants.INIT_TIME, System.currentTimeMillis());
        long timestamp = System.currentTimeMillis() / 1000;
        String sid = SP.getString(ctx, Constants.SID, "");
        String post = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&sid=%s",
                CometUtility.urlencode(SP.getString(ctx, Constants.APPID, "")),
                CometOptions.version,
                timestamp,
                CometUtility.urlencode(SP.getString(ctx, Constants.FUID, "")),
                CometUtility.urlencode(SP.getString(ctx, Constants.DEVICEID, "")),
                CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                CometUtility.urlencode(sid));

        post = CometUtility.setPost(ctx, post);
        String url = String.format(Locale.CHINESE, "https://%s/%s/init", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));

        post += "&sig=" + sys_sig;
        // Runs under the APPID, APPKEY and DEVICEID that saveInit stored, so this call depends on
        // setAppInfo having run first.
        JSONObject json = HttpHelper.post(url, post, ctx);

        try {
            // An empty ret with an empty sid means the stored session is no longer valid. The
            // current UID is copied to TOKEN_UID before clearSP deletes UID, so these two steps
            // must stay in this order. A reply without ret or sid throws here and skips every
            // setting below.
            if ((json.getString("ret").equals("")) && (TextUtils.isEmpty(json.getString("sid")))) {
                SP.remove(ctx, Constants.SID);
                SP.putInt(ctx, Constants.TOKEN_UID, SP.getInt(ctx, Constants.UID, 0));
                clearSP(ctx);
            }
            if (json.has("update_code")) {
                // update_code must parse as an integer. It is kept in SP, so a value from an
                // earlier run still drives the dialog below when this reply omits it.
                SP.putInt(ctx, Constants.UPDATE_CODE, Integer.parseInt(json.get("update_code").toString()));
            }
            if (json.has("update_url")) {
                SP.putString(ctx, Constants.UPDATE_URL, json.get("update_url").toString());
            }
            if (json.has("update_msg")) {
                SP.putString(ctx, Constants.UPDATE_MSG, json.get("update_msg").toString());
            }
            // The public key from init is stored under the same key that saveSP later overwrites
            // when a login reply also carries one.
            if (json.has("pubkey")) {
                String pubkey = json.get("pubkey").toString();
                SP.putString(ctx, Constants.PUBKEY, pubkey);
                LogUtil.d(TAG, "init--pubKey: " + pubkey);
            }
            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }
            if (json.has("web_payment_level")) {
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            }

            if (json.has("login_state")) {
                String loginState = json.getString("login_state");
                LogUtil.d(TAG, "init-->loginstate: " + loginState);
                SP.putString(ctx, Constants.LOGIN_STATE, loginState);
            }

            if (json.has("login_state_expiration")) {
                int loginStateExpiration = json.getInt("login_state_expiration");
                LogUtil.d(TAG, "init-->loginStateExpiration : " + loginStateExpiration);
                SP.putInt(ctx, Constants.LOGIN_STATE_EXPIRATION, loginStateExpiration);
            }

            if (json.has("md5terms")) {
                String md5terms = json.getString("md5terms");
                LogUtil.d_permission(TAG, "md5terms : " + md5terms);
                if (md5terms == null) {
                    md5terms = "";
                }
                String oldMd5terms = SP.getString(ctx, Constants.MD5_TERMS, "");
                LogUtil.d_permission(TAG, "oldMd5terms : " + oldMd5terms);

                // A changed terms hash sets TERMS_AGREE to false and stores the new hash, so the
                // terms are asked for again. An equal hash leaves consent as it was.
                if (!TextUtils.equals(md5terms, oldMd5terms)) {
                    LogUtil.d(TAG, "md5terms 不一致，需弹出条款 ");
                    SP.putBoolean(ctx, Constants.TERMS_AGREE, false);
                    SP.putString(ctx, Constants.MD5_TERMS, json.getString("md5terms"));
                }
            }

            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code 1 offers both update and cancel. Code 2 offers only the update button,
                    // but the dialog is cancelable, so the back key can still close it.
                    if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                                .setMessage(SP.getString(ctx, Constants.UPDATE_MSG, ""))
                                .setCancelable(true)
                                .setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface,
                                                        int i) {
                                        CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                                    }

                                })
                                .setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface,
                                                        int i) {

                                    }

                                });
                        AlertDialog mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                                .setMessage(SP.getString(ctx, Constants.UPDATE_MSG, ""))
                                .setCancelable(true)
                                .setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface,
                                                        int i) {
                                        CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                                    }

                                });
                        AlertDialog mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                }

            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Logged after parsing; a JSONException above does not stop this line.
        LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));

    }

    /**
     * Copies known fields from a reply into SP, then records inType and the client timestamp that
     * showSignIn's expiry check uses. Fields are written in order, and any exception ends the
     * method, so keys after a failing one keep their old values.
     */
    private void saveSP(Activity ctx, JSONObject json, String inType, long timestamp, String third_id) {
        try {
            if (json.has("uid")) {
                // uid arrives as a string, and an empty string becomes 0. The value is written to
                // both UID and TOKEN_UID.
                String uidStr = (String) json.get("uid");
                int uid = 0;
                if (!TextUtils.isEmpty(uidStr)) {
                    uid = Integer.parseInt(uidStr);
                }
                SP.putInt(ctx, Constants.UID, uid);
                SP.putInt(ctx, Constants.TOKEN_UID, uid);
            }
            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }
            if (json.has("xd_uname")) {
                SP.putString(ctx, Constants.XD_UNAME, json.getString("xd_uname"));
            }
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }

            if (json.has("web_payment_level")) {
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            }

            if (json.has("username")) {//设置帐号昵称
                SP.putString(ctx, Constants.USERNAME, json.getString("username"));
            }

            if (json.has("sid")) {
                SP.putString(ctx, Constants.SID, json.getString("sid"));
            }

            // Written after username, so when both fields are present USERNAME ends up holding the
            // nickname.
            if (json.has("nickname")) {//设置帐号昵称
                SP.putString(ctx, Constants.USERNAME, json.getString("nickname"));
            }

            if (json.has("isBindPhoneNum")) { // 手机绑定
                SP.putBoolean(ctx, Constants.IS_BINDPHONENUM, json.getBoolean("isBindPhoneNum"));
            }

            if (json.has("pubkey")) {
                final String pubkey = json.getString("pubkey");
                SP.putString(ctx, Constants.PUBKEY, pubkey);
                LogUtil.d(TAG, "saveSP--pubKey: " + pubkey);
            }

            if (json.has("msg")) {
                SP.putString(ctx, Constants.LOGIN_MSG, json.getString("msg"));
            }

            if (json.has("storeReview")) {
                SP.putInt(ctx, Constants.STORE_REVIEW, json.getInt("storeReview"));
            }

            if (json.has("platform_uid")) {//Wegames 的平台ID
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_UID, json.getString("platform_uid"));
            }
            if (json.has("platform_uname")) {//Wegames 的平台Name
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, json.getString("platform_uname"));
            }

            if (json.has("pay_host")) {
                SP.putString(ctx, Constants.PAY_HOST, json.getString("pay_host"));
            }

            if (json.has("third_pay_host")) {
                SP.putString(ctx, Constants.THIRD_PAY_HOST, json.getString("third_pay_host"));
            }

            // Reached only if every lookup above succeeded. These two keys feed showSignIn's
            // expiry check and autoSigninAgain's choice of method.
            SP.putString(ctx, Constants.INTYPE, inType);
            SP.putLong(ctx, Constants.TIMESTAMP, timestamp);

            if (inType.equals("google")) {
                SP.putString(ctx, Constants.EMAIL, third_id);
            }
            if (inType.equals("facebook")) {
                SP.putString(ctx, Constants.FACEBOOK_ID, third_id);
            }
            if (inType.equals("twitter")) {
                SP.putString(ctx, Constants.TWITTER_ID, third_id);
            }
            if (inType.equals("xindong")) {
                SP.putString(ctx, Constants.XD_OPENID, third_id);
                // getString throws when xd_uname is missing, which skips the remaining steps,
                // including TOKEN.
                SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("xd_uname"));
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("xd_uname"));
            }
            if (inType.equals("txwy") && json.has("username")) {
                SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("username"));
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("username"));
                // LOGIN_PASSWORD is derived from the new sid through calcBind, so it changes
                // whenever a native login returns a new sid.
                if (json.has("sid")) {
                    // 账号密码登录，Bind获取最新sid时， Password 保持和 sid 一致
                    SP.putString(ctx, Constants.LOGIN_PASSWORD, CometUtility.calcBind(json.getString("sid")));
                }
            }
            // endsWith matches any inType ending with the partner suffix. platform_uname must be
            // present, or the remaining steps are skipped.
            if (inType.endsWith("wegames")) {
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("platform_uname"));
            }

            if (inType.equals("phonenumber") && json.has("phone")) {
                SP.putString(ctx, Constants.PHONENUMBER, json.getString("phone"));
            }

            // Written last, so any exception earlier in the method leaves the previous TOKEN in
            // place.
            if (json.has("token")) {
                SP.putString(ctx, Constants.TOKEN, json.getString("token"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Clears the session keys and INTYPE, logs out of Facebook, logs out of Google unless the
     * configured login way is "old", and shuts down the billing helper. IS_SIGN is not reset here,
     * but getPassportInfo still returns null because UID has been removed.
     */
    public void signOut(Activity ctx) {
        clearSP(ctx);
        SP.remove(ctx, Constants.INTYPE);
        FacebookHelper.model().logout();
        if (!TextUtils.equals(XDHelper.getThirdParty(ctx, "google_login_way"), "old")) {
            GoogleHelper.logout(ctx);
        }
        LogUtil.d(TAG, "SIGN_OUT");
        PayHelper.getInstance(ctx, false).onDestroy();
    }

    /**
     * Removes session and account keys, including LOGIN_PASSWORD_TEXT, so a later 8898 replay of a
     * password login finds no password to resend. INTYPE, TIMESTAMP, TOKEN, LOGIN_UNAME and the
     * stored third-party ids are left as they are.
     */
    private void clearSP(Activity ctx) {
        SP.remove(ctx, Constants.NOTFIRST);
        SP.remove(ctx, Constants.THIRD_PAY);
        SP.remove(ctx, Constants.THIRD_PAY_LEVEL);
        SP.remove(ctx, Constants.GOOGLE_THIRDPAY);
        SP.remove(ctx, Constants.WEB_PAYMENT_LEVEL);
        SP.remove(ctx, Constants.SID);
        SP.remove(ctx, Constants.USERNAME);
        SP.remove(ctx, Constants.UID);
        SP.remove(ctx, Constants.PASSPORT);
        SP.remove(ctx, Constants.IS_BINDPHONENUM);

        SP.remove(ctx, Constants.XD_UID);
        SP.remove(ctx, Constants.XD_UNAME);

        SP.remove(ctx, Constants.INVITER_UID);
        SP.remove(ctx, Constants.STORE_REVIEW);

        SP.remove(ctx, Constants.IS_GUEST_LOGIN);

        SP.remove(ctx, Constants.WEGAMES_PLATFORM_UID);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_USERNAME);

        SP.remove(ctx, Constants.LOGIN_PASSWORD_TEXT);
    }

    /**
     * Returns null unless a non-zero UID is stored and IS_SIGN is true. IS_SIGN becomes false on
     * each setAppInfo and true in loginCallback, so a uid left over from an earlier run is not
     * reported until a login has completed.
     */
    public SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
        SDKTxwyPassportInfo m_passport_info = null;
        if (ctx == null) {
            LogUtil.d(TAG, "ctx == null");
        }
        if (SP.getInt(ctx, Constants.UID, 0) != 0) {
            LogUtil.d(TAG, "sdk IS_SIGN_GET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));
            if (SP.getBoolean(ctx, Constants.IS_SIGN, false)) {
                m_passport_info = new SDKTxwyPassportInfo();
                m_passport_info.sid = SP.getString(ctx, Constants.SID, "");
                m_passport_info.uid = SP.getInt(ctx, Constants.UID, 0);
                m_passport_info.uname = SP.getString(ctx, Constants.USERNAME, "");
                m_passport_info.isGuest = SP.getBoolean(ctx, Constants.IS_GUEST_LOGIN, false);
                m_passport_info.isBindPhoneNum = SP.getBoolean(ctx, Constants.IS_BINDPHONENUM, false);
                m_passport_info.platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
                LogUtil.d(TAG, "getPassportInfo--platform_uid: " + m_passport_info.platform_uid);
            }
        }
        return m_passport_info;
    }

    private void saveInit(Activity ctx, String appId, String appKey, String fuid) {
        // Requires a string resource named facebook_app_id. getIdentifier returns 0 when it is
        // missing, and getString(0) then throws.
        String m_facebook_app_id = ctx.getString(getIdentifier(ctx, "facebook_app_id", "string"));
        String dev_id = DeviceHelper.getDeviceID(ctx);
        SP.putString(ctx, Constants.APPID, appId);
        SP.putString(ctx, Constants.APPKEY, appKey);
        SP.putString(ctx, Constants.FUID, fuid);
        SP.putString(ctx, Constants.DEVICEID, dev_id);
        SP.putString(ctx, Constants.FACEBOOK_APP_ID, m_facebook_app_id);
    }

    /**
     * Looks up a resource id by name in the app's own package; the result is 0 when no such
     * resource exists.
     */
    public static int getIdentifier(Activity ctx, String name, String defType) {
        return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    public static void exist() {
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void setIVerifyListener(IVerifyListener listener) {
        mIVerifyListener = listener;
    }

    public void setILoginEventListener(ILoginEventListener loginEventListener) {
        mILoginEventListener = loginEventListener;
    }

    /**
     * Handles every login reply on the UI thread. It parses ret, reads the fields covered by the
     * signature, and for ret 32204 to 32300 in a FragmentActivity opens a server web page and
     * returns early. Any other reply must pass the signature check before saveSP or any callback
     * runs.
     */
    private void processSignin(final Activity ctx, JSONObject json, long timestamp, final String inType, final String third_id) {
        String sign = "";
        String uid = "";
        String time = "";
        String uname = "";
        String pid = "";
        String passport = "";
        String httpaction = "false";
        String r;
        int ret;

        String msg;

        try {
            // A reply without ret throws JSONException and ends in the network-failure toast
            // below.
            r = json.get("ret").toString();
            if (r.length() == 0) {
                // An empty ret counts as success. Note that the raw empty string, not "0", goes
                // into the signed data below. For the guest type this also sets
                // IS_ALERT_GUEST_LOGIN.
                ret = 0;

                // visitor
                if (TextUtils.equals(inType, "guest")) {
                    // 游客登录成功后，添加标志位，登录 进 work sigin 首页面 后，重新绑定游客账户
                    SP.putBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, true);
                }

            } else {
                // A ret that is not a number throws NumberFormatException, which is reported as a
                // network failure.
                ret = Integer.parseInt(r);
            }
            msg = json.get("msg").toString();
            if (json.has("sign")) {
                sign = json.get("sign").toString();
            }
            if (json.has("time")) {
                time = json.get("time").toString();
            }
            if (json.has("httpaction")) {
                httpaction = json.get("httpaction").toString();
            }

            // Codes 0, 92001 and 32203 require uid, username, pid and passport; a missing one
            // throws and ends in the network-failure toast. An empty pid marks the account as a
            // guest.
            if (ret == 0 || ret == 92001 || ret == 32203) {
                uid = json.get("uid").toString();
                uname = json.get("username").toString();
                pid = json.get("pid").toString();
                passport = json.get("passport").toString();
                SP.remove(ctx, Constants.IS_GUEST_LOGIN);
                if (TextUtils.isEmpty(pid)) {
                    SP.putBoolean(ctx, Constants.IS_GUEST_LOGIN, true);
                }
            } else if (ret >= 32204 && ret <= 32300) {
                if (ctx instanceof FragmentActivity) {
                    String uuid = "";
                    if (json.has("uid")) {
                        uuid = json.get("uid").toString();
                    }
                    FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
                    FragmentTransaction t = fm.beginTransaction();
                    WebViewsShow webShow = new WebViewsShow(true);
                    String post = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%s&inType=%s",
                            CometUtility.urlencode(SP.getString(ctx, Constants.APPID, "")),
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(SP.getString(ctx, Constants.FUID, "")),
                            CometUtility.urlencode(SP.getString(ctx, Constants.DEVICEID, "")),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(uuid),
                            inType);

                    post = CometUtility.setPost(ctx, post);
                    Bundle bundle = new Bundle();
                    String m_passport_host = "https://pq.passport-host.example";
                    // The page path carries the code, so ret 32210 opens /r/sdk/32210, with a form
                    // built the same way as a request form.
                    bundle.putString("url", m_passport_host + "/r/sdk/" + ret + "?" + post);
                    bundle.putInt("ret", ret);
                    webShow.setArguments(bundle);
                    t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    t.add(XDHelper.getIdentifier(ctx, "fl_content", "id"), webShow);
                    t.addToBackStack(null);
                    // The transaction is skipped when the activity is finishing, but saveSP below
                    // still runs for codes other than 32204.
                    if (!ctx.isFinishing()) {
                        t.commitAllowingStateLoss();
                    }
                    // ret 32204 opens the page without storing anything. Every other code in the
                    // range also saves the reply.
                    if (ret != 32204) {
                        saveSP(ctx, json, inType, timestamp, third_id);
                    }

                    return;
                }
            }
        } catch (NumberFormatException e) {
            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
            return;
        } catch (JSONException e) {

            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
            return;
        }
        // The signed data is client time, server time, raw ret, uid, username, pid and passport
        // joined with no separator. For example, 1000, "1002", "", "7", "ab", "", "p" give
        // "100010027abp", and sign must equal md5(md5(data) + fixed suffix). For non-success codes
        // the identity parts stay empty.
        String data = String.format(Locale.CHINESE, "%d%s%s%s%s%s%s", timestamp, time, r, uid, uname, pid, passport);
        String step1 = String.format(Locale.CHINESE, "%s%s", CometUtility.md5(data), "<RESPONSE_SIGN_SALT>");
        String step2 = CometUtility.md5(step1);
        // An httpaction of "help" lets a non-zero ret through even when the sign does not match.
        if (step2.equals(sign) || (httpaction.equals("help") && ret != 0)) {
            // Only ret 0 saves the session and continues to alertDialog; none of the other codes
            // store anything.
            if (ret == 0) {
                saveSP(ctx, json, inType, timestamp, third_id);
                alertDialog(ctx, msg);
            } else if (ret == 92001) {
                AlertDialog dialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(ctx.getString(getIdentifier(ctx, "ERROR_QUIT_INFO", "string")))
                        .setPositiveButton(ctx.getString(getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the 92001 notice ends the whole process.
                                System.exit(0);
                            }
                        }).create();
                dialog.show();
            } else if (ret == 32203) {
                if (mILoginEventListener != null) {
                    mILoginEventListener.stopService(msg);
                }
            } else {
                // 8899 asks the verify listener for a code once and then drops it. The toast
                // branch below also runs for this code.
                if (ret == 8899) {
                    if (mIVerifyListener != null) {
                        mIVerifyListener.requestVerifyCode(true);
                    }
                    mIVerifyListener = null;
                }

                if (ret == 8898) {
                    // 8898 repeats the login with the same type through autoSigninAgain and shows
                    // no toast.
                    autoSigninAgain(ctx, inType);
                } else {
                    try {
                        String alertMsg = json.get("msg").toString();
                        if (!TextUtils.isEmpty(alertMsg)) {
                            XDHelper.showToast(ctx, alertMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // When the signature check fails, a toast is the only result; nothing is saved and no
            // callback runs.
            XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
        }
    }

    /**
     * Runs on the UI thread after registWegames. Status 1 signs in with the returned username and
     * the same hashed password. Status 0 shows a message, using the signature-failure text when
     * errcode is 1003.
     */
    private void parseWegamesRegisted(Activity ctx, JSONObject json, final String md5Password) {
        try {
            int status = (Integer) json.get("status");//失败返回结果值为0，成功返回结果值为1。
            json.get("msg").toString();//提示信息
            if (status == 1) {//当result返回1时，说明返回成功。返回结果有2层。第1层是直接返回的值，第2层是该数据以json方式写在data的值里面。
                JSONObject obj = json.getJSONObject("data");
                obj.get("platform_uid").toString();//平台会员的用户ID（这个ID是平台ＩＤ不是會員ＩＤ）
                String username = obj.get("username") + "";//注册成功的用户名
                // Passing null makes signWithWegames create its own dialog, because registWegames
                // has already dismissed its dialog.
                signWithWegames(ctx, username, md5Password, null);
            }
            if (status == 0) {
                int errcode = json.getInt("errcode");
                if (errcode == 1003) {
                    XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
                } else {
                    XDHelper.showToast(ctx, json.get("msg") + "");
                }
            }
        } catch (JSONException e) {
            // Missing or malformed fields end in the network-failure toast.
            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
        }
    }

    /**
     * Completes a successful login, depending on the stored UPDATE_CODE. 0 completes at once. 1
     * completes after either button, and confirm also opens UPDATE_URL. 2 only opens the update
     * page and never completes the login. Any other value shows nothing and completes nothing.
     */
    private void alertDialog(final Activity ctx, final String msg) {
        int m_update_code = SP.getInt(ctx, Constants.UPDATE_CODE, 0);
        final String m_update_url = SP.getString(ctx, Constants.UPDATE_URL, "");
        final String m_update_msg = SP.getString(ctx, Constants.UPDATE_MSG, "");
        // loginCallback runs before loginSuccess, which finishes ctx. The two update branches keep
        // this same order.
        if (m_update_code == 0) {
            CometPassport.model().loginCallback(ctx);
            CometPassport.model().loginSuccess(ctx, msg);
        } else if (m_update_code == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg).setCancelable(true)
                    .setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    // The browser opens first and the login completes in the same
                                    // click, so the game still receives its callback.
                                    CometUtility.startBrower(ctx, Uri.parse(m_update_url));
                                    CometPassport.model().loginCallback(ctx);
                                    CometPassport.model().loginSuccess(ctx, msg);
                                }

                            }).setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    CometPassport.model().loginCallback(ctx);
                                    CometPassport.model().loginSuccess(ctx, msg);
                                }

                            });
            AlertDialog mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (m_update_code == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg)
                    .setCancelable(true)
                    .setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface,
                                            int i) {
                            // This branch has no call to loginCallback, so with code 2 the
                            // delegate is not notified.
                            CometUtility.startBrower(ctx, Uri.parse(m_update_url));
                        }
                    });
            AlertDialog mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }


    /**
     * Marks the user as signed in, informs the third parties, and calls the game's delegate.
     * Without a delegate, a quit notice is shown instead. Billing is then set up on mBaseAct, and
     * if setup succeeds, remedyOnce runs once.
     */
    public void loginCallback(Activity ctx) {

        ThirdParty.didSignIn(ctx);
        // getPassportInfo checks this IS_SIGN value before it returns any data.
        SP.putBoolean(ctx, Constants.IS_SIGN, true);
        LogUtil.d(TAG, "sdk txwyDidPassport start");
        if (CometOptions.m_signin_delegete != null) {
            CometOptions.m_signin_delegete.txwyDidPassport();
        } else {
            XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_QUIT_INFO", "string")));
        }

        // Uses mBaseAct rather than ctx, because loginSuccess may finish ctx right after this
        // call.
        PayHelper.getInstance(mBaseAct, false).setupPayHelper(false, new PayHelper.OnSetupPayHelperListener() {

            @Override
            public void onSetupLister(boolean success) {
                if (success) {
                    LogUtil.d(TAG, "登录回调 ，Payhelper设置成功，开始执行一次补单");
                    PayHelper.getInstance(mBaseAct, false).remedyOnce(false);
                } else {
                    LogUtil.d(TAG, "登录回调 ，Payhelper设置失败");
                }

            }
        });

        LogUtil.d(TAG, "sdk txwyDidPassport end");

    }

    /**
     * Shows the store-review prompt on mBaseAct when STORE_REVIEW is 1, finishes ctx, and then
     * shows msg as a toast using that same ctx.
     */
    public void loginSuccess(Activity ctx, String msg) {
        if (mBaseAct != null) {
            int store_review = SP.getInt(mBaseAct, Constants.STORE_REVIEW, 0);
            if (store_review == 1) {
                XDHelper.showReviewAlert(mBaseAct, false);
            }
        }
        if (ctx != null) {
            ctx.finish();
        }
        XDHelper.showToast(ctx, msg);
    }

    private void getPushContent(Activity ctx) {
        if (ctx == null) {
            return;
        }
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d",
                        CometUtility.urlencode(appid),
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid);
                post = CometUtility.setPost(ctx, post);
                String sys_sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post += "&sig=" + sys_sig;
                String url = String.format("%s?%s", "http://push.passport-host.example/opts/data.php", post);
                final JSONObject json = HttpHelper.get(url, ctx);
                if (json != null) {
                    String content = json.toString();
                    LogUtil.d("sdk push", content);

                    SP.putString(ctx, Constants.PUSH_CONTENT, content);
                }

            }

        }.start();
    }

    /**
     * Returns the Firebase token only when the configured txwysdk_firebase value is "true". When
     * the feature is off, or the token is null or empty, it returns "", so device_token is sent
     * empty.
     */
    private String getFirebaseToken(Activity activity) {
        if (XDHelper.getThirdParty(activity, "txwysdk_firebase").equals("true")) {
            if (TextUtils.isEmpty(FirebaseInstanceId.getInstance().getToken())) {
                return "";
            }
            return FirebaseInstanceId.getInstance().getToken();
        }
        return "";
    }

}
