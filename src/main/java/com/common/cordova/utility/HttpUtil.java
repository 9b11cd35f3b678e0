/*
 * Sends a form-encoded POST on a new thread and delivers the outcome to a JsonCatcher on the main
 * thread. The worker builds the body from the map, writes it with a fixed length and reads a 200
 * response as UTF-8 text. It then posts a Runnable to a main-looper Handler. The first callback
 * argument is the request URL on success and the literal ERROR on failure, so callers tell the
 * cases apart by that value.
 */
package com.common.cordova.utility;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求工具
 */
public class HttpUtil {

    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * 在工作线程中以表单方式 POST，结果回调到主线程：
     * 成功 onCatched(url, body)，失败 onCatched("ERROR", message)
     */
    public static void sendPost(final String url, final Map<String, String> params, final JsonCatcher catcher) {
        // Created before the thread starts and bound to the main looper, so the callback runs on
        // the main thread whichever thread called sendPost.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String first;
                String second;
                HttpURLConnection conn = null;
                try {
                    // 表单参数
                    StringBuilder body = new StringBuilder();
                    // A null map sends an empty body. Each key and value is URL-encoded in UTF-8,
                    // so a key a with value "1 2" becomes a=1+2.
                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            if (body.length() > 0) {
                                body.append('&');
                            }
                            body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            body.append('=');
                            body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    byte[] data = body.toString().getBytes("UTF-8");

                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The byte length is known up front, so the body is sent with that
                    // Content-Length instead of being buffered or chunked.
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.close();

                    int code = conn.getResponseCode();
                    // Only 200 counts as success; any other status, such as 201 or 404, yields
                    // ERROR with text like HTTP 404.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        is.close();
                        first = url;
                        second = bos.toString("UTF-8");
                    } else {
                        first = "ERROR";
                        second = "HTTP " + code;
                    }
                } catch (Exception e) {
                    // Any exception, from encoding, connecting or reading, becomes ERROR with the
                    // exception text, so first and second are set on every path.
                    first = "ERROR";
                    second = e.toString();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // 回到主线程回调
                final String uri = first;
                final String result = second;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        catcher.onCatched(uri, result);
                    }
                });
            }
        }).start();
    }
}
