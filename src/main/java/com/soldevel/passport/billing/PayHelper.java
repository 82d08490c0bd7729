/*
 * Runs Google Play purchases through one shared instance that getInstance creates and points at
 * the latest activity. pay connects to the billing service, keeps the server ID and opens the
 * purchase screen. Its result goes to deliver, or to the game's onCancel when it is null. deliver
 * runs the checks on a new thread and posts the outcome back to the UI thread. remedyOnce sends
 * purchases the service still reports as owned through the same checks with no listener, so it
 * needs a connection made earlier by setupPayHelper.
 */
package com.soldevel.passport.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

import standin.PlayBilling;

/**
 * Google Play purchases. A purchase is delivered only after its signature matches the server's
 * pubkey, the pay server verified it, and it was consumed; anything else is a cancel.
 */
public class PayHelper {
    private static final String TAG = "SDK PayHelper";
    /**
     * Created on first use; each later non-null activity passed to getInstance replaces the stored
     * one, so callbacks run on the most recent activity.
     */
    private static PayHelper m_obj = null;

    private Activity mActivity;
    /**
     * Null until setupPayHelper runs, and null again after onDestroy.
     */
    private PlayBilling mBilling;

    public interface OnSetupPayHelperListener {
        void onSetupLister(boolean success);
    }

    public static synchronized PayHelper getInstance(Activity act, boolean debug) {
        if (m_obj == null) {
            m_obj = new PayHelper();
        }
        if (act != null) {
            m_obj.mActivity = act;
        }
        return m_obj;
    }

    /** Connects to the billing service. */
    public void setupPayHelper(boolean debug, OnSetupPayHelperListener listener) {
        // An existing client is reused, so repeated purchases share one connection; the listener
        // hears startConnection's result before this method returns.
        if (mBilling == null) {
            mBilling = new PlayBilling();
        }
        listener.onSetupLister(mBilling.startConnection());
    }

    public void pay(final String productID, final String serverID, final String payLoad, int roleLevel, final SDKTxwyPassport.PaymentListener listener) {
        setupPayHelper(false, new OnSetupPayHelperListener() {
            @Override
            public void onSetupLister(boolean success) {
                if (!success) {
                    listener.onCancel();
                    return;
                }
                // Kept so that remedyOnce can later verify a leftover purchase against the server
                // it was bought for.
                SP.putString(mActivity, Constants.SERVER_ID, serverID);
                mBilling.launchPurchase(mActivity, Constants.REQUEST_PURCHASE, productID, payLoad, new PlayBilling.PurchaseListener() {
                    @Override
                    public void onPurchase(PlayBilling.Purchase purchase) {
                        // A null purchase from the purchase screen is reported as a cancel,
                        // without any checks.
                        if (purchase == null) {
                            listener.onCancel();
                        } else {
                            deliver(purchase, serverID, listener);
                        }
                    }
                });
            }
        });
    }

    /** Delivers owned purchases that were never consumed (e.g. the game closed mid-purchase). */
    public void remedyOnce(boolean debug) {
        // Each owned purchase is delivered with no listener, so the game is not told; the server
        // ID is the one last kept by pay or trackAccount, or empty.
        for (PlayBilling.Purchase purchase : mBilling.queryPurchases()) {
            deliver(purchase, SP.getString(mActivity, Constants.SERVER_ID, ""), null);
        }
    }

    private void deliver(final PlayBilling.Purchase purchase, final String serverID, final SDKTxwyPassport.PaymentListener listener) {
        // Captured before the thread starts, so a later getInstance with another activity doesn't
        // change which activity this delivery reads and posts to.
        final Activity act = mActivity;
        new Thread() {
            @Override
            public void run() {
                // The && chain short-circuits: the server is contacted only after the local
                // signature check passes, and the purchase is consumed only after the server
                // accepts it, so a rejected purchase stays owned for remedyOnce to try again.
                final boolean ok = verifySignature(SP.getString(act, Constants.PUBKEY, ""), purchase.json, purchase.signature)
                        && verifyWithServer(act, serverID, purchase)
                        && mBilling.consume(purchase.purchaseToken);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Deliveries from remedyOnce have no listener, so their outcome goes
                        // nowhere even when the purchase was consumed.
                        if (listener == null) {
                            return;
                        }
                        if (ok) {
                            // SkuDetails falls back to empty fields when skuDetails doesn't parse
                            // as JSON.
                            listener.onPayment(new SkuDetails(purchase.skuDetails));
                        } else {
                            listener.onCancel();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Checks an RSA SHA1 signature over the UTF-8 bytes of the purchase JSON, using an X.509 key
     * given as Base64; any decoding or crypto failure is logged and counts as a failed check
     * instead of throwing.
     */
    static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.e(TAG, "signature check failed: " + e);
            return false;
        }
    }

    private static boolean verifyWithServer(Activity act, String serverID, PlayBilling.Purchase purchase) {
        // Seconds since the epoch, sent as the time field.
        long timestamp = System.currentTimeMillis() / 1000;
        // Every string value is URL-encoded, so the purchase JSON and its signature survive intact
        // as form fields; version, time and uid are plain integers.
        String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&uid=%d&sid=%s&s=%s&productid=%s&payload=%s&purchase=%s&signature=%s",
                CometUtility.urlencode(SP.getString(act, Constants.APPID, "")),
                CometOptions.version,
                timestamp,
                SP.getInt(act, Constants.UID, 0),
                CometUtility.urlencode(SP.getString(act, Constants.SID, "")),
                CometUtility.urlencode(serverID),
                CometUtility.urlencode(purchase.productId),
                CometUtility.urlencode(purchase.developerPayload),
                CometUtility.urlencode(purchase.json),
                CometUtility.urlencode(purchase.signature));
        // The common fields are appended before signing, so sig is computed over the whole post,
        // including them, and is then added last.
        post = CometUtility.setPost(act, post);
        post += "&sig=" + CometUtility.getSig(post, SP.getString(act, Constants.APPKEY, ""));
        String url = String.format(Locale.CHINESE, "https://%s/%s/googleplay", CometOptions.getPayHost(act), CometOptions.getApi(act));
        JSONObject json = HttpHelper.post(url, post, act);
        LogUtil.d_permission(TAG, url + "\r\n" + json);
        return "".equals(json.optString("ret", null));
    }

    /** Results of the purchase screen are the billing service's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Claims the result by request code alone, so the game can tell that it needs no handling
        // of its own.
        return requestCode == Constants.REQUEST_PURCHASE;
    }

    /** Disconnects from the billing service. */
    public void onDestroy() {
        if (mBilling != null) {
            // Clearing the field makes the next setupPayHelper build a fresh client instead of
            // reusing the disconnected one.
            mBilling.endConnection();
            mBilling = null;
        }
    }
}
