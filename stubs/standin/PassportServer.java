/*
 * Serves HTTPS requests through one shared instance, built and started on the first start call,
 * while each later call only adds its app id and key. Each request's parameters come from its
 * body, or from its query when the body is empty, and are routed under the instance lock by Host
 * header: captcha pictures and partner-a.example sign-ins, partner-b.example methods, and
 * otherwise passport endpoints, whose leading /api/ or /api2/ is turned into a name such as
 * api/signin. Passport requests pass only when the md5 of the raw text before the last "&sig="
 * plus the app key equals sig. After that check, init, purchase verification and the three bind
 * endpoints answer directly. Every other endpoint first uses up nextCode, so a code set by a test
 * fails exactly one such request. Sign-ins find or create an account under a prefixed key such as
 * "name:" or "device:", and each one issues a fresh sid and token that later auth and purchase
 * requests look up.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * STAND-IN for the passport server, its pay verification, and the two partner platforms
 * (partner-a.example: xindong, partner-b.example: wegames), which are sign-in services that can't
 * be had here. An HTTPS server on 127.0.0.1:443 (the run's hosts file maps the host names here,
 * the certificate is made by keytool at build time: system properties test.keystore and
 * test.storepass). It keeps the accounts it registered and answers from the request, signing
 * sign-in answers the way CometPassport.processSignin checks them.
 */
public class PassportServer {
    private static PassportServer instance;

    /** A test's call: the code (ret) of the next sign-in answer, e.g. "8899" or "32203". */
    public volatile String nextCode = null;
    /** Fields added to every /init answer (update_code, md5terms, thirdpay …), set by a test. */
    public final Map<String, Object> initExtras = new HashMap<>();
    /** Fields added to every sign-in answer (storeReview, thirdpay …), set by a test. */
    public final Map<String, Object> signinExtras = new HashMap<>();
    /** The code of the last captcha picture served, as a player would read it. */
    public volatile String lastCaptcha = null;
    /** Verified purchases: "orderId productId uid payload". */
    public final List<String> orders = new ArrayList<>();

    private final Map<String, String> appKeys = new HashMap<>();
    private final Map<String, Account> named = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<Integer, Account> uids = new HashMap<>();
    private final Map<String, String> partnerPasswords = new HashMap<>();
    private final Map<String, Integer> partnerFailures = new HashMap<>();
    private int nextUid = 100001;

    private static class Account {
        int uid;
        String username;
        String password = "";
        String pid = "";
        String phone;
        String sid;
        String token;
        Map<String, String> extras = new HashMap<>();
    }

    public static synchronized PassportServer start(String appId, String appKey) throws Exception {
        if (instance == null) {
            PassportServer s = new PassportServer();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pass = System.getProperty("test.storepass").toCharArray();
            try (FileInputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "passport-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", s::handle);
            server.start();
            instance = s;
        }
        instance.appKeys.put(appId, appKey);
        return instance;
    }

    private void handle(HttpExchange ex) {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            String raw = body.isEmpty() && query != null ? query : body;
            Map<String, String> q = parse(raw);
            String host = ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            byte[] out;
            String type = "application/json";
            synchronized (this) {
                if (host.startsWith("partner-a.example") && path.equals("/captcha")) {
                    lastCaptcha = captchaFor(q.get("identifier"));
                    out = captchaImage(lastCaptcha);
                    type = "image/png";
                } else if (host.startsWith("partner-a.example")) {
                    out = partnerA(path, q).toString().getBytes(StandardCharsets.UTF_8);
                } else if (host.startsWith("partner-b.example")) {
                    out = partnerB(q).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    out = passport(path.replaceFirst("^/(api2?)/", "$1/"), raw, q).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject passport(String endpoint, String raw, Map<String, String> q) throws Exception {
        int at = raw.lastIndexOf("&sig=");
        String key = appKeys.get(q.get("appid"));
        if (at < 0 || key == null || !md5(raw.substring(0, at) + key).equals(q.get("sig"))) {
            return error(q, "1000", "bad signature");
        }
        switch (endpoint) {
            case "api/init": {
                Account a = sessions.get(q.getOrDefault("sid", ""));
                JSONObject json = new JSONObject().put("ret", "").put("msg", "").put("sid", a == null ? "" : a.sid)
                        .put("update_code", 0).put("pubkey", PlayBilling.publicKeyBase64())
                        .put("thirdpay", 0).put("thirdpaylevel", 0).put("md5terms", "");
                for (Map.Entry<String, Object> e : initExtras.entrySet()) {
                    json.put(e.getKey(), e.getValue());
                }
                return json;
            }
            case "api/googleplay":
                return verifyPurchase(q);
            case "api/guestbindgoogle2":
                return bind(q, "google:" + q.get("openid"), "google", "Bound to Google.");
            case "api/guestbinding":
                return bind(q, "facebook:" + q.get("fid"), "facebook", "Bound to Facebook.");
            case "api/bindtwitter":
                return bind(q, "twitter:" + q.get("openid"), "twitter", "Bound to Twitter.");
            default:
                break;
        }
        String code = nextCode;
        nextCode = null;
        if (code != null) {
            return error(q, code, "answer " + code);
        }
        Account a;
        switch (endpoint) {
            case "api/signin":
                a = named.get("name:" + q.get("username"));
                if (a == null || !a.password.equals(q.get("password"))) {
                    return error(q, "1002", "Wrong account or password.");
                }
                break;
            case "api/reg":
                if (named.containsKey("name:" + q.get("username"))) {
                    return error(q, "1001", "This account already exists.");
                }
                a = account("name:" + q.get("username"), q.get("username"), "txwy");
                a.password = q.get("password");
                break;
            case "api/guest":
            case "api2/device":
                a = named.get("device:" + q.get("device_id"));
                if (a != null && !a.pid.isEmpty()) {
                    named.remove("device:" + q.get("device_id"));
                }
                a = account("device:" + q.get("device_id"), "guest" + nextUid, "");
                break;
            case "api/phonelogin":
                if (q.getOrDefault("code", "").isEmpty()) {
                    return error(q, "1005", "Wrong code.");
                }
                a = account("phone:" + q.get("num"), q.get("num"), "phone");
                a.phone = q.get("num");
                break;
            case "api/auth":
            case "api/speciallogin":
                a = tokens.get(q.get("token"));
                if (a == null || (q.containsKey("uid") && !q.get("uid").equals(String.valueOf(a.uid)))) {
                    return error(q, "1004", "Please sign in again.");
                }
                break;
            case "api/google":
                a = account("google:" + q.get("id"), q.get("email"), "google");
                break;
            case "api/fb":
                a = account("facebook:" + q.get("fbid"), "fb" + q.get("fbid"), "facebook");
                break;
            case "api/twitter":
                a = account("twitter:" + q.get("id"), "tw" + q.get("id"), "twitter");
                break;
            case "api2/xindong":
                a = account("xindong:" + q.get("openid"), q.get("username"), "xindong");
                a.extras.put("xd_uname", q.get("username"));
                break;
            case "api2/wegames":
                String uname = q.get("username").isEmpty() ? q.get("type") + q.get("openid") : q.get("username");
                a = account("wegames:" + q.get("openid"), uname, "wegames");
                a.extras.put("platform_uid", q.get("openid"));
                a.extras.put("platform_uname", uname);
                break;
            default:
                return error(q, "404", "unknown " + endpoint);
        }
        return session(a, q);
    }

    private Account account(String key, String username, String pid) {
        Account a = named.get(key);
        if (a == null) {
            a = new Account();
            a.uid = nextUid++;
            a.username = username;
            a.pid = pid;
            named.put(key, a);
            uids.put(a.uid, a);
        }
        return a;
    }

    private JSONObject session(Account a, Map<String, String> q) throws Exception {
        a.sid = UUID.randomUUID().toString().replace("-", "");
        a.token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(a.sid, a);
        tokens.put(a.token, a);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String uid = String.valueOf(a.uid);
        JSONObject json = new JSONObject().put("ret", "").put("msg", "Welcome, " + a.username)
                .put("uid", uid).put("username", a.username).put("pid", a.pid).put("passport", a.username)
                .put("sid", a.sid).put("token", a.token).put("time", time)
                .put("isBindPhoneNum", a.phone != null).put("pubkey", PlayBilling.publicKeyBase64())
                .put("sign", sign(q.get("time"), time, "", uid, a.username, a.pid, a.username));
        if (a.phone != null) {
            json.put("phone", a.phone);
        }
        for (Map.Entry<String, String> e : a.extras.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Object> e : signinExtras.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        return json;
    }

    /** A non-zero answer, signed over empty account fields so the client shows its message. */
    private JSONObject error(Map<String, String> q, String code, String msg) throws Exception {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        return new JSONObject().put("ret", code).put("msg", msg).put("time", time)
                .put("uid", "").put("username", "").put("pid", "").put("passport", "")
                .put("sign", sign(q.get("time"), time, code, "", "", "", ""));
    }

    private JSONObject bind(Map<String, String> q, String key, String pid, String msg) throws Exception {
        Account guest = uids.get(Integer.parseInt(q.get("uid")));
        if (guest == null || !guest.pid.isEmpty() || named.containsKey(key)) {
            return new JSONObject().put("ret", "1006").put("msg", "This account can't be bound.");
        }
        guest.pid = pid;
        named.put(key, guest);
        return new JSONObject().put("ret", "").put("msg", msg);
    }

    private JSONObject verifyPurchase(Map<String, String> q) throws Exception {
        Account a = sessions.get(q.get("sid"));
        JSONObject purchase = new JSONObject(q.get("purchase"));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(PlayBilling.KEYS.getPublic().getEncoded())));
        sig.update(q.get("purchase").getBytes(StandardCharsets.UTF_8));
        String order = purchase.getString("orderId") + " " + purchase.getString("productId") + " " + q.get("uid") + " " + q.get("payload");
        if (a == null || !String.valueOf(a.uid).equals(q.get("uid")) || !sig.verify(Base64.getDecoder().decode(q.get("signature")))
                || !purchase.getString("productId").equals(q.get("productid")) || orders.contains(order)) {
            return new JSONObject().put("ret", "2001").put("msg", "Purchase refused.");
        }
        orders.add(order);
        return new JSONObject().put("ret", "").put("msg", "");
    }

    /** xindong: users/loginService and users/registerService; a captcha after a failed sign-in. */
    private JSONObject partnerA(String path, Map<String, String> q) throws Exception {
        if (path.equals("/users/registerService")) {
            String name = q.get("username");
            if (partnerPasswords.containsKey("a:" + name)) {
                return new JSONObject().put("error", "用户名已存在");
            }
            partnerPasswords.put("a:" + name, q.get("password"));
            return new JSONObject().put("user", "xd" + md5(name).substring(0, 12));
        }
        String name = q.get("data[User][username]");
        int failures = partnerFailures.getOrDefault(name, 0);
        if (failures > 0 && !captchaFor(q.get("captcha_identifier")).equals(q.get("captcha"))) {
            return new JSONObject().put("needCaptcha", true).put("error", "验证码错误");
        }
        if (!q.get("data[User][password]").equals(partnerPasswords.get("a:" + name))) {
            partnerFailures.put(name, failures + 1);
            return new JSONObject().put("error", "密码错误");
        }
        partnerFailures.remove(name);
        return new JSONObject().put("user", "xd" + md5(name).substring(0, 12));
    }

    private static String captchaFor(String identifier) {
        return md5("captcha" + identifier).substring(0, 4);
    }

    private static byte[] captchaImage(String code) throws Exception {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.drawString(code, 40, 25);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** wegames: user.register, user.login, user.third. */
    private JSONObject partnerB(Map<String, String> q) throws Exception {
        String method = q.getOrDefault("wg_method", "");
        String name = q.getOrDefault("wg_username", "");
        switch (method) {
            case "user.register":
                if (partnerPasswords.containsKey("b:" + name)) {
                    return new JSONObject().put("status", 0).put("errcode", 1002).put("msg", "This account already exists.");
                }
                partnerPasswords.put("b:" + name, q.get("wg_password"));
                return new JSONObject().put("status", 1).put("msg", "")
                        .put("data", new JSONObject().put("platform_uid", "wg" + md5(name).substring(0, 10)).put("username", name));
            case "user.login":
                if (!q.getOrDefault("wg_password", "").equals(partnerPasswords.get("b:" + name))) {
                    return new JSONObject().put("status", 0).put("errcode", 1001).put("msg", "Wrong account or password.");
                }
                return new JSONObject().put("status", 1).put("msg", "")
                        .put("data", new JSONObject().put("platform_uid", "wg" + md5(name).substring(0, 10)).put("username", name).put("existThisGame", 1));
            case "user.third":
                if (q.getOrDefault("wg_open_id", "").isEmpty()) {
                    return new JSONObject().put("status", 0).put("errcode", 1004).put("msg", "No third-party account.");
                }
                return new JSONObject().put("status", 1).put("msg", "")
                        .put("data", new JSONObject().put("platform_uid", "wg" + md5(q.get("wg_source") + q.get("wg_open_id")).substring(0, 10)));
            default:
                return new JSONObject().put("status", 0).put("errcode", 1000).put("msg", "unknown method");
        }
    }

    private static String sign(String clientTime, String time, String r, String uid, String uname, String pid, String passport) {
        return md5(md5(clientTime + time + r + uid + uname + pid + passport) + "<RESPONSE_SIGN_SALT>");
    }

    private static Map<String, String> parse(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
