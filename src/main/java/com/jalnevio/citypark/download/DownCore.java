/*
 * Downloads one URL into a file on a background thread using AsyncTask: download stores the target
 * directory and file name, then execute hands the URL to doInBackground, which streams the body to
 * disk in 1 KB chunks. Percent progress and the final outcome come back on the UI thread through
 * onProgressUpdate and onPostExecute, which forward them to the single registered onDownCore
 * listener. A null result means success; any other string is an error message.
 */
package com.jalnevio.citypark.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载核心类，只进行下载
 */
public class DownCore extends AsyncTask<String, Integer, String> {
    private String TAG = "DownCore";
    private onDownCore Listener;

    private final String RUNNING = "runnding";
    private final String UNRUNNING = "unRunnding";

    public final int ON_ERROR = 0x01;
    public final int PROGRESSUPDATE = 0x02;
    public final int COMPLETE = 0x03;

    public String progressUpPlan;
    public String ErrorStr;

    private String FilePathStr;
    private String fileName;
    /**
     * Compared by reference in download, which works because only the two constants are ever
     * assigned.
     */
    private String state = UNRUNNING;

    /**
     * 开始下载
     * @param URL 下载文件的URL
     * @param Fliename 下载文件的名称
     * @param FilePath 保存下载文件的地址
     */
    public void download(String URL, String Fliename, String FilePath) {
        // An AsyncTask can execute only once, so calling download again on the same instance
        // throws even after a finished run; each file needs a new DownCore.
        if (this.state == RUNNING) {
            return;
        }
        this.FilePathStr = FilePath;
        this.fileName = Fliename;
        this.execute(URL);
    }

    @Override
    protected String doInBackground(String... sUrl) {

        int fileLength = 0, len = 0;
        long total = 0;
        URL url;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        String result = null;

        try {

            url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Any status other than 200 ends the task, with the status code appended to the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ErrorStr = "Server return HTTP"
                        + connection.getResponseCode();
                return "Server return HTTP" + connection.getResponseCode();
            }
            // getContentLength gives -1 when the server sends no length, which turns off the
            // progress reports below.
            fileLength = connection.getContentLength();
            File saveDir = new File(FilePathStr);
            String savePath = FilePathStr + "/" + fileName;
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                ErrorStr = "请先安装好sd卡";
                return "请先安装好sd卡";
            }
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            this.state = RUNNING;
            input = connection.getInputStream();
            output = new FileOutputStream(savePath);
            byte data[] = new byte[1024];
            while ((len = input.read(data)) != -1) {
                // A cancelled task stops mid-file and returns null; AsyncTask then calls
                // onCancelled instead of onPostExecute, so no listener event fires.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += len;
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, len);

            }
        } catch (Exception e) {
            // Any exception, such as a failed connect or write, becomes the result string that is
            // reported as an error.
            result = e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {

            }

            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Stored as text such as "25%" for the listener to read from the task.
        progressUpPlan = values[0].toString() + "%";
        postProcess(PROGRESSUPDATE);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null) {
            // The error text is kept in ErrorStr so the listener can read it from the task passed
            // to onError.
            ErrorStr = "downLoad error result is :" + result;
            postProcess(ON_ERROR);
            Log.e(TAG, ErrorStr);
        } else {
            this.state = UNRUNNING;
            postProcess(COMPLETE);
            Log.d(TAG, "COMPLETE");
        }
    }

    /**
     * Events are dropped when no listener is set, so set it before download to receive them.
     */
    private void postProcess(int flag) {
        if (Listener == null) {
            return;
        }
        switch (flag) {
            case ON_ERROR:
                Listener.onError(this);
                break;

            case PROGRESSUPDATE:
                Listener.onProgressUpDate(this);
                break;
            case COMPLETE:
                Listener.onComplete(this);
                break;
            default:
                break;
        }
    }

    public void setOnProxyListener(onDownCore listenerdc) {
        Listener = listenerdc;
    }

    public interface onDownCore {
        void onError(DownCore dc);

        void onProgressUpDate(DownCore dc);

        void onComplete(DownCore dc);
    }
}
