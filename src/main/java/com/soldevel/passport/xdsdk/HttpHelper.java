/*
 * Sends one blocking HTTP request per call with HttpURLConnection and parses the whole answer as a
 * single JSON object. A null body means a GET; any other body, even an empty string, is sent as a
 * UTF-8 form-encoded POST. get and post may run at the same time from several threads, while
 * postQueue takes one shared lock so its posts go out one after another. The calling thread waits
 * until the answer is read or a timeout ends the call.
 */
package com.soldevel.passport.xdsdk;

import android.content.Context;

import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTTP(S) calls that answer JSON. Any failure (no network, unknown host, a non-JSON answer) gives
 * an empty JSONObject, so callers fall into their JSONException paths.
 */
public class HttpHelper {
    private static final String TAG = "SDK HttpHelper";
    /**
     * Lock held only by postQueue; get and post never take it, so they are not ordered against
     * queued posts.
     */
    private static final Object QUEUE = new Object();

    public static JSONObject get(String url, Context ctx) {
        return request(url, null);
    }

    public static JSONObject post(String url, String post, Context ctx) {
        return request(url, post);
    }

    /** A post that waits for the one before it, so sign-in answers come back in order. */
    public static JSONObject postQueue(String url, String post, Context ctx) {
        synchronized (QUEUE) {
            return request(url, post);
        }
    }

    private static JSONObject request(String url, String post) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 15 s between reads; a timeout throws, which ends in the
            // empty-object result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (post != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(post.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Codes from 400 up are read from the error stream, so a JSON error body still reaches
            // the caller: a 500 answering {"code":1} returns that object, not an empty one.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // getErrorStream can give null when there is no body; the loop then reads nothing, the
            // empty text fails to parse, and the catch returns an empty object.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads is not broken.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil.e(TAG, url + " failed: " + e);
            return new JSONObject();
        } finally {
            // Runs on success and on failure, so the connection is released whichever way the
            // request ended.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
