/*
 * Each public method only builds a query path; request fetches it on a fresh thread, reads the
 * whole body as UTF-8, turns the data object into a LoginData when the callback's type asks for
 * it, and posts result, message and data to the callback through a main-looper Handler.
 */
package com.talbeto.fish.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talbeto.fish.GameUrls;
import com.talbeto.fish.data.LoginData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP requests to the game server, sent off the main thread; replies come back on the main
 * thread. Replies are JSON: result, message and data. When the server can't be reached the result
 * is RESULT_NETWORK_ERROR.
 */
public class ApiClient {

    public static final int RESULT_NETWORK_ERROR = -100;

    /**
     * Uri.encode escapes each value, so characters such as '&' or spaces in the box number cannot
     * break the query string.
     */
    public static void checkRegister(String boxNumber, String type, ApiCallback callback) {
        request("/box/checkRegister.do?boxNumber=" + Uri.encode(boxNumber) + "&type=" + Uri.encode(type), callback);
    }

    public static void loginBox(String boxNumber, String ip, ApiCallback callback) {
        request("/box/login.do?boxNumber=" + Uri.encode(boxNumber) + "&ip=" + Uri.encode(ip), callback);
    }

    /**
     * Starts one thread per call with no queue, so two calls may complete in either order.
     */
    private static void request(final String path, final ApiCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                String message;
                Object data = null;
                try {
                    // GameUrls.server is read on the worker thread when it runs, not when request
                    // is called.
                    HttpURLConnection conn = (HttpURLConnection) new URL("http://" + GameUrls.server + path).openConnection();
                    // 10 s to connect and 10 s per read; exceeding either throws, and the catch
                    // reports RESULT_NETWORK_ERROR.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // getInputStream throws for HTTP error statuses and the JSONObject constructor
                    // throws on a body that is not a JSON object; both land in the catch.
                    JSONObject reply = new JSONObject(read(conn.getInputStream()));
                    // A reply with no result field is reported as RESULT_NETWORK_ERROR (-100), the
                    // same as a failed connection.
                    result = reply.optInt("result", RESULT_NETWORK_ERROR);
                    message = reply.optString("message");
                    JSONObject json = reply.optJSONObject("data");
                    // data stays null for other callback types, and for type 2 when the reply has
                    // no data object.
                    if (callback.type == ApiCallback.TYPE_LOGIN_DATA && json != null) {
                        data = toLoginData(json);
                    }
                } catch (Exception e) {
                    result = RESULT_NETWORK_ERROR;
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null on.
                    message = String.valueOf(e.getMessage());
                }
                final int finalResult = result;
                final String finalMessage = message;
                final Object finalData = data;
                // Callbacks therefore always run on the main thread and may touch views; the final
                // copies exist because the inner Runnable can only capture final locals.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.type == ApiCallback.TYPE_LOGIN_DATA) {
                            callback.onDataResult(finalResult, finalMessage, finalData);
                        } else {
                            callback.onResult(finalResult, finalMessage);
                        }
                    }
                });
            }
        }).start();
    }

    private static LoginData toLoginData(JSONObject json) {
        LoginData data = new LoginData();
        data.setCurrentTime(json.optLong("currentTime"));
        data.setRegisterStatus(json.optInt("registerStatus"));
        data.setStatus(json.optInt("status"));
        // Default null keeps an absent upUrl null; the other fields fall back to 0 or the empty
        // string.
        data.setUpUrl(json.optString("upUrl", null));
        data.setVersionNumber(json.optInt("versionNumber"));
        data.setSpecialCode(json.optString("specialCode"));
        return data;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding once after all bytes are collected keeps multi-byte UTF-8 characters intact
        // when they straddle two 4096-byte reads.
        return out.toString("UTF-8");
    }
}
