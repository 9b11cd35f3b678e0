/*
 * Installs a web bundle in the app's files directory in fixed steps on the calling thread. It
 * downloads to name.zip.temp, checks the MD5 against the expected value, extracts into
 * name_unzip_temp, then merges a copy into files/tap. Each step reports failure through its own
 * listener callback and stops the update. The finally block of doUpdate then deletes both
 * temporary paths and calls onEnd. The manager holds no per-update state, so the single instance
 * shares only constant settings.
 */
package com.common.sdk.update;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 资源包（web bundle）升级：下载、md5 校验、解压、复制到 files/tap。
 * 在调用线程上同步执行，回调也在调用线程上。
 */
public class ModelUpdateManager {

    private static final String TAG = "ModelUpdateManager";
    /* 资源包安装目录 files/tap */
    private static final String MODEL_DIR = "tap";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /* 校验失败码 */
    public static final int VERIFY_ERROR_MD5 = 1;
    /* 解压失败码 */
    public static final int UNZIP_ERROR_IO = 1;
    /**
     * UNZIP_ERROR_IO shares the value 1 with VERIFY_ERROR_MD5; they do not clash because they are
     * passed to different callbacks.
     */
    public static final int UNZIP_ERROR_ENTRY = 2;

    /**
     * Callbacks for doUpdate, all invoked on the thread that calls it: onBegin first, then
     * onProgress and onBeginUnzip during the work, a failure callback when a step fails, and onEnd
     * last.
     */
    public interface ModelUpdateInterface {
        void onBegin();

        void onEnd();

        void onProgress(int rate);

        void onBeginUnzip();

        void onDownloadFail();

        void onUnzipFail(int err);

        void onVerifyFail(int err);

        void onCopyFail();

        void onFail();
    }

    private static ModelUpdateManager instance;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized ModelUpdateManager getInstance() {
        if (instance == null) {
            instance = new ModelUpdateManager();
        }
        return instance;
    }

    private ModelUpdateManager() {
    }

    /**
     * 下载并安装资源包，最后总是回调 onEnd
     */
    public void doUpdate(Activity activity, String name, String url, String md5, ModelUpdateInterface listener) {
        File filesDir = activity.getFilesDir();
        File zipFile = new File(filesDir, name + ".zip.temp");
        File unzipDir = new File(filesDir, name + "_unzip_temp");
        // onBegin runs before the try, so an exception it throws skips cleanup and onEnd. Once
        // inside the try, every path, including the early returns, passes through finally.
        listener.onBegin();
        try {
            // 下载
            try {
                download(url, zipFile, listener);
            } catch (IOException e) {
                Log.e(TAG, "download fail", e);
                listener.onDownloadFail();
                return;
            }

            // md5 校验
            if (!fileMd5(zipFile).equalsIgnoreCase(md5)) {
                listener.onVerifyFail(VERIFY_ERROR_MD5);
                return;
            }

            // 解压
            listener.onBeginUnzip();
            // Clears leftovers from an earlier run so that extraction starts from an empty
            // directory.
            deleteFile(unzipDir);
            int unzipResult = unzip(zipFile, unzipDir);
            if (unzipResult != 0) {
                listener.onUnzipFail(unzipResult);
                return;
            }

            // 复制到 files/tap
            try {
                // copyDir merges into files/tap: bundle files overwrite same-named ones, and other
                // existing files are kept.
                copyDir(unzipDir, new File(filesDir, MODEL_DIR));
            } catch (IOException e) {
                Log.e(TAG, "copy fail", e);
                listener.onCopyFail();
                return;
            }
        } catch (Exception e) {
            // Catches whatever the steps throw that is not handled above, including exceptions
            // thrown by listener callbacks, and reports onFail.
            Log.e(TAG, "update fail", e);
            listener.onFail();
        } finally {
            // 清理临时文件
            deleteFile(zipFile);
            deleteFile(unzipDir);
            listener.onEnd();
        }
    }

    // 下载到临时文件，报告百分比
    private void download(String url, File target, ModelUpdateInterface listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // getContentLength is -1 when the length is unknown, and then no progress is reported
            // at all.
            long total = conn.getContentLength();
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int lastRate = -1;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    current += len;
                    if (total > 0) {
                        // Computed in long to avoid overflow: 4096 of 8192 bytes gives 50.
                        // onProgress fires only when the whole percentage changes, so many small
                        // reads within one percent produce a single call.
                        int rate = (int) (current * 100 / total);
                        if (rate != lastRate) {
                            lastRate = rate;
                            listener.onProgress(rate);
                        }
                    }
                }
            } finally {
                os.close();
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    // 文件 md5（小写十六进制）
    private String fileMd5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        StringBuilder sb = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so 0x0f gives 0f
        // and the full digest has 32 characters.
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // 解压，返回 0 成功，否则为失败码
    private int unzip(File zipFile, File targetDir) {
        ZipInputStream zis = null;
        try {
            // The trailing separator makes the prefix check exact. With a root of /f/tmp, an entry
            // resolving to /f/tmpx would pass a plain prefix test but fails against /f/tmp/.
            String rootPath = targetDir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                // 防止条目名带 .. 跳出目录
                if (entry.getName().contains("..") || !out.getCanonicalPath().startsWith(rootPath)) {
                    return UNZIP_ERROR_ENTRY;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        copy(zis, os);
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "unzip fail", e);
            return UNZIP_ERROR_IO;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }

    // 递归复制目录内容（覆盖已有文件）
    private void copyDir(File source, File target) throws IOException {
        File[] children = source.listFiles();
        // listFiles returns null when source is missing or not a directory, and that is reported
        // as a copy failure.
        if (children == null) {
            throw new IOException("cannot list " + source);
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDir(child, dest);
            } else {
                InputStream is = new FileInputStream(child);
                try {
                    OutputStream os = new FileOutputStream(dest);
                    try {
                        copy(is, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            }
        }
    }

    // 删除文件或目录
    private void deleteFile(File file) {
        // Works for files and directories: listFiles is null for a plain or missing file, so only
        // directories recurse. Failed deletions are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
