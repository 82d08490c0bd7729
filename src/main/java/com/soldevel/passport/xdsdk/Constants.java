/*
 * Names the keys under which the SDK's state is saved, and the request codes it sends with its own
 * activity and permission requests. The string values are what is stored and matched, not the
 * constant names. Renaming a constant is harmless, but changing a string leaves anything saved
 * under the old string unread. Changing a request code breaks the matching in onActivityResult or
 * onRequestPermissionsResult. Each key holds one value type, fixed by its callers: UID is read
 * with getInt, TERMS_AGREE and FIREBASE_PUSH with getBoolean, and keys such as DEVICEID, EMAIL and
 * SERVER_ID hold strings.
 */
package com.soldevel.passport.xdsdk;

/**
 * Keys of the SDK's saved state (SharedPreferences behind {@link com.soldevel.passport.xdsdk.utils.SP}),
 * and the request codes of the SDK's own activity results.
 */
public class Constants {
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String APPID = "appid";
    public static final String APPKEY = "appkey";
    /**
     * Written once by CustomDeviceIdHelper with a random UUID and kept from then on, since an
     * existing non-empty value is never replaced.
     */
    public static final String CUSTOM_DEVICE_ID = "custom_device_id";
    /**
     * DeviceHelper reads this only when the system gives no Android id; if it is empty too, a new
     * random id is made on each call, as getDeviceID does not save it.
     */
    public static final String DEVICEID = "deviceid";
    public static final String EMAIL = "email";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FACEBOOK_TOKEN_FOR_BUSINESS = "facebook_token_for_business";
    /**
     * The stored string is spelled differently from the constant's name; lookups go by the string,
     * so it must stay as written for values already saved to be found.
     */
    public static final String FACEBOOK_APP_ID = "fackbook_app_id";
    public static final String FUID = "fuid";
    public static final String GOOGLE_ID_TOKEN = "google_id_token";
    public static final String GOOGLE_OPENID = "google_openid";
    public static final String GOOGLE_THIRDPAY = "google_thirdpay";
    public static final String INIT_TIME = "init_time";
    public static final String INTYPE = "intype";
    public static final String INVITER_UID = "inviter_uid";
    public static final String IS_ALERT_GUEST_LOGIN = "is_alert_guest_login";
    public static final String IS_BINDPHONENUM = "is_bindphonenum";
    public static final String IS_GUEST_LOGIN = "is_guest_login";
    public static final String IS_SIGN = "is_sign";
    public static final String LANGUAGE = "language";
    public static final String LAST_LOGIN_NAME = "last_login_name";
    public static final String LOGIN_MSG = "login_msg";
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String LOGIN_PASSWORD_TEXT = "login_password_text";
    public static final String LOGIN_STATE = "login_state";
    public static final String LOGIN_STATE_EXPIRATION = "login_state_expiration";
    public static final String LOGIN_TYPE = "login_type";
    public static final String LOGIN_UNAME = "login_uname";
    /**
     * Utils.isNeedTerms asks for agreement only while this holds a non-empty value and TERMS_AGREE
     * is not true; an empty value means no terms are pending, whatever TERMS_AGREE says.
     */
    public static final String MD5_TERMS = "md5_terms";
    public static final String NOTFIRST = "notfirst";
    public static final String PASSPORT = "passport";
    public static final String PAY_HOST = "pay_host";
    public static final String PHONENUMBER = "phonenumber";
    public static final String PUBKEY = "pubkey";
    public static final String PUSH_CONTENT = "push_content";
    public static final String SERVER_ID = "server_id";
    public static final String SID = "sid";
    public static final String STORE_REVIEW = "store_review";
    public static final String TERMS_AGREE = "terms_agree";
    public static final String THIRD_PAY = "third_pay";
    public static final String THIRD_PAY_HOST = "third_pay_host";
    public static final String THIRD_PAY_LEVEL = "third_pay_level";
    public static final String TIMESTAMP = "timestamp";
    public static final String TOKEN = "token";
    public static final String TOKEN_UID = "token_uid";
    public static final String TWITTER_ID = "twitter_id";
    /**
     * Stored as an int; SharedPreferences throws ClassCastException if the same key is read with
     * another type, so getString on it fails.
     */
    public static final String UID = "uid";
    public static final String UPDATE_CODE = "update_code";
    public static final String UPDATE_MSG = "update_msg";
    public static final String UPDATE_URL = "update_url";
    public static final String USERNAME = "username";
    public static final String WEB_PAYMENT_LEVEL = "web_payment_level";
    public static final String WEGAMES_PLATFORM_UID = "wegames_platform_uid";
    public static final String WEGAMES_PLATFORM_USERNAME = "wegames_platform_username";
    public static final String XD_OPENID = "xd_openid";
    public static final String XD_UID = "xd_uid";
    public static final String XD_UNAME = "xd_uname";
    /**
     * A boolean written by the game's push switch, false when push is turned off.
     */
    public static final String FIREBASE_PUSH = "firebase_push";

    /**
     * Codes the channel's onActivityResult claims as the SDK's: these four make it return true,
     * while REQUEST_APP_SETTINGS and any unknown code return false and go on to the activity's own
     * handling.
     */
    public static final int REQUEST_PURCHASE = 10001;
    public static final int REQUEST_GOOGLE = 9001;
    public static final int REQUEST_FACEBOOK = 64206;
    public static final int REQUEST_TWITTER = 140;
    /**
     * The code of the permission request made at start-up; a denial answered under it opens the
     * app's system settings for a result under REQUEST_APP_SETTINGS.
     */
    public static final int REQUEST_PERMISSION = 10010;
    public static final int REQUEST_APP_SETTINGS = 10011;
}
