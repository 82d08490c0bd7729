package standin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * STAND-IN for the Google Play billing service (not served): a purchase is unpaid (the user
 * cancels) unless a test's own call to {@link #setNextPurchasePaid} says the next one is paid. A paid
 * purchase is purchase JSON signed (SHA1withRSA) with this stand-in's key pair, whose public key the
 * passport stand-in hands out as "pubkey"; owned purchases stay until consumed.
 */
public class PlayBilling {
    public static final KeyPair KEYS = newKeyPair();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean nextPaid = false;

    public static class Purchase {
        public String productId;
        public String developerPayload;
        public String purchaseToken;
        public String json;
        public String signature;
        public String skuDetails;
    }

    public interface PurchaseListener {
        /** The purchase, or null when the user cancelled. */
        void onPurchase(Purchase purchase);
    }

    /** A test's call: the next purchase is paid. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPaid = paid;
    }

    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(OWNED);
    }

    public static String publicKeyBase64() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean connected;

    public boolean startConnection() {
        connected = true;
        return true;
    }

    public void endConnection() {
        connected = false;
    }

    /** Shows the purchase sheet; answers on the main thread. */
    public void launchPurchase(Activity act, int requestCode, String productId, String payload, final PurchaseListener listener) {
        Purchase purchase = null;
        synchronized (PlayBilling.class) {
            if (connected && nextPaid) {
                nextPaid = false;
                purchase = buy(productId, payload);
                OWNED.add(purchase);
            }
        }
        final Purchase answer = purchase;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchase(answer);
            }
        });
    }

    private static Purchase buy(String productId, String payload) {
        try {
            Purchase p = new Purchase();
            p.productId = productId;
            p.developerPayload = payload;
            p.purchaseToken = UUID.randomUUID().toString();
            p.json = new JSONObject().put("orderId", "GPA." + p.purchaseToken.substring(0, 8))
                    .put("packageName", "jp.xdg.and.cljj").put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", p.purchaseToken).toString();
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(KEYS.getPrivate());
            sig.update(p.json.getBytes("UTF-8"));
            p.signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
            p.skuDetails = new JSONObject().put("productId", productId).put("price", "¥120").put("title", productId).toString();
            return p;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Owned purchases not consumed yet. */
    public List<Purchase> queryPurchases() {
        return connected ? owned() : new ArrayList<Purchase>();
    }

    public boolean consume(String purchaseToken) {
        synchronized (PlayBilling.class) {
            for (Purchase p : OWNED) {
                if (p.purchaseToken.equals(purchaseToken)) {
                    OWNED.remove(p);
                    return true;
                }
            }
            return false;
        }
    }
}
