// Stand-in for the xUtils HTTP library's entry class (com.lidroid.xutils, not served here).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Downloads with HttpURLConnection on a worker thread; callbacks run on the main thread. */
public class HttpUtils {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long LOADING_GAP_NS = 200_000_000L; // at most 5 progress events a second

    /**
     * Downloads {@code url} into {@code target}, creating its parent folders.
     *
     * @param autoResume when the target exists, asks only for the rest (Range header) and
     *                   appends it on a 206 answer; a 200 answer rewrites the file
     * @param autoRename ignored: renaming to a name the server suggests would move the file
     *                   away from the path the caller asked for (and then checks)
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume,
                                      boolean autoRename, RequestCallBack<File> callBack) {
        Download download = new Download(url, new File(target), autoResume, callBack);
        // Each call starts its own thread here, whereas xUtils queues its requests on a shared
        // thread pool.
        new Thread(download, "HttpUtils-download").start();
        return download;
    }

    private static final class Download extends HttpHandler<File> implements Runnable {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final String url;
        private final File target;
        private final boolean autoResume;
        private final RequestCallBack<File> callBack;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(String url, File target, boolean autoResume, RequestCallBack<File> callBack) {
            this.url = url;
            this.target = target;
            this.autoResume = autoResume;
            this.callBack = callBack;
        }

        @Override
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                try {
                    c.disconnect(); // unblocks a pending read
                } catch (RuntimeException ignored) {
                }
            }
        }

        @Override
        public void run() {
            post(() -> callBack.onStart());
            HttpURLConnection conn = null;
            try {
                File parent = target.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create folder " + parent);
                }
                long have = autoResume && target.isFile() ? target.length() : 0;

                // This stub sends through HttpURLConnection, whereas xUtils 2 sends its requests
                // through Apache HttpClient.
                URLConnection c = new URL(url).openConnection();
                if (!(c instanceof HttpURLConnection)) {
                    throw new IOException("not an http(s) url: " + url);
                }
                conn = (HttpURLConnection) c;
                connection = conn;
                if (cancelled) {
                    return;
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = conn.getResponseCode();
                if (cancelled) {
                    return;
                }
                String range = conn.getHeaderField("Content-Range");
                if (code == 416 && have > 0 && rangeTotal(range) == have) {
                    succeed(have); // the file was already complete
                    return;
                }
                if (code < 200 || code > 299) {
                    String msg = code + " " + conn.getResponseMessage();
                    post(() -> callBack.onFailure(new HttpException(code, msg), msg));
                    return;
                }
                long length = conn.getContentLengthLong();
                boolean append = code == 206 && have > 0;
                long total;
                if (append) {
                    if (rangeStart(range) != have) {
                        throw new IOException("unexpected Content-Range: " + range);
                    }
                    long t = rangeTotal(range);
                    total = t >= 0 ? t : (length >= 0 ? have + length : -1);
                } else {
                    have = 0;
                    total = length;
                }

                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(target, append)) {
                    byte[] buf = new byte[8192];
                    long current = have;
                    long posted = -1;
                    long lastPost = System.nanoTime() - LOADING_GAP_NS;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (cancelled) {
                            return;
                        }
                        out.write(buf, 0, n);
                        current += n;
                        long now = System.nanoTime();
                        if (now - lastPost >= LOADING_GAP_NS) {
                            lastPost = now;
                            posted = current;
                            postLoading(total, current);
                        }
                    }
                    if (cancelled) {
                        return;
                    }
                    if (posted != current) {
                        postLoading(total, current);
                    }
                }
                succeed(total);
            } catch (IOException | RuntimeException e) {
                if (!cancelled) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    post(() -> callBack.onFailure(new HttpException(e), msg));
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void succeed(long total) {
            ResponseInfo<File> info = new ResponseInfo<>(total, target);
            post(() -> callBack.onSuccess(info));
        }

        private void postLoading(long total, long current) {
            post(() -> callBack.onLoading(total, current, false));
        }

        /** Runs on the main thread unless the request was cancelled by then. */
        private void post(Runnable r) {
            main.post(() -> {
                if (!cancelled) {
                    r.run();
                }
            });
        }

        /** The first byte of "bytes FIRST-LAST/TOTAL", or -1. */
        private static long rangeStart(String contentRange) {
            if (contentRange == null) {
                return -1;
            }
            int sp = contentRange.indexOf(' ');
            int dash = contentRange.indexOf('-');
            return sp < 0 || dash < sp ? -1 : parse(contentRange.substring(sp + 1, dash));
        }

        /** The TOTAL of "bytes FIRST-LAST/TOTAL" (or of a 416 answer's star form), or -1. */
        private static long rangeTotal(String contentRange) {
            if (contentRange == null) {
                return -1;
            }
            int slash = contentRange.lastIndexOf('/');
            return slash < 0 ? -1 : parse(contentRange.substring(slash + 1));
        }

        private static long parse(String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
