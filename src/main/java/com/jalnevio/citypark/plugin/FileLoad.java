/*
 * Downloads files into a fixed folder on external storage and deletes files from it for the web
 * page. fileLoadPath returns the local path at once while a background thread fetches the file, so
 * the page may receive the path before the file exists. fileDeletePath removes a file only when
 * its resolved path lies inside that folder.
 */
package com.jalnevio.citypark.plugin;

import android.os.Environment;

import com.jalnevio.citypark.download.Downloadlist;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileLoad extends CordovaPlugin {

    /**
     * Target folder for downloads and the only folder deletes may touch; it ends with a slash so
     * file names append directly.
     */
    private final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TF/ad/";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action still returns true and gets no callback.
        boolean retValue = true;
        if (action.equals("fileLoadPath")) {
            file_load_path(args, callbackContext);
        } else if(action.equals("fileDeletePath")){
            file_delet_path(args, callbackContext);
        }
        return retValue;
    }

    private void file_delet_path(JSONArray args, CallbackContext callbackContext) {
        try {
            String message_delet_path = args.getString(0);

            //删除文件
            try {
                File myDelFile = new File(message_delet_path);
                // Deletion needs both the folder check and a successful delete; a missing file and
                // a path outside the folder fail with the same error message.
                if (isInsideFilePath(myDelFile) && myDelFile.delete()) {
                    callbackContext.success();
                } else {
                    callbackContext.error("删除文件失败");
                }
            } catch (Exception e) {
                System.out.println("删除文件操作出错");
                e.printStackTrace();
                callbackContext.error("删除文件操作出错");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isInsideFilePath(File file) throws IOException {
        // Canonical paths resolve .. segments, so base/../x.png resolves outside and fails; the
        // added separator also rejects the folder itself and siblings such as /TF/ad2.
        String base = new File(FILE_PATH).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void file_load_path(JSONArray args, CallbackContext callbackContext) {
        try {
            //通过webview 获得下载地址
            final String message_download_path = args.getString(0);

            String[] medp = message_download_path.split("/");
            final String file_name = medp[medp.length - 1];
            if (!file_name.equals("")) {
                Thread tdload = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        //********************************下载文件************************
                        Downloadlist down_master = new Downloadlist(FILE_PATH);
                        // Downloadlist gets a one-entry map from file name to source URL and saves
                        // into FILE_PATH.
                        Map<String, String> map = new HashMap<String, String>();
                        map.put(file_name, message_download_path);
                        down_master.downbymap(map);    //开始下载
                    }
                };
                tdload.setName("advLoad");
                tdload.start();
            }
            //将文件的保存路径返回给webview（下载在后台线程中进行）

            String imgfile_path = FILE_PATH + file_name;
            // Reached even when no download started, in which case the returned path is just the
            // folder.
            callbackContext.success(imgfile_path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
