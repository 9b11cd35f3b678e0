/*
 * Tests the FileLoad plug-in and the download classes under it against files served by the test
 * Backend. Downloadlist takes a map of file names to URLs and reports through its listener.
 * DownCore fetches one URL into a folder and reports progress, completion or an error. Results
 * arrive asynchronously, so tests poll with waitFor and then idle the main looper before checking
 * an exact event list.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.Environment;

import com.jalnevio.citypark.download.DownCore;
import com.jalnevio.citypark.download.Downloadlist;
import com.jalnevio.citypark.download.FileSys;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** FileLoad and the download list it runs on (Downloadlist, DownCore, FileSys). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final Backend backend = new Backend();
    private String host;
    private String folder;

    @Before
    public void setUp() throws Exception {
        release("versionCode", "1");
        host = RuntimeEnvironment.getApplication().getString(R.string.server_host);
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl").getPath();
        // External storage is marked mounted because FileLoad saves under the external storage
        // directory, in TF/ad.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void fileLoadDownloadsIntoItsFolderAndDeletesOnlyThere() throws Exception {
        WXPayEntryActivity activity = started();
        File file = new File(Environment.getExternalStorageDirectory(), "TF/ad/app-KLG-release.apk");
        String id = exec(activity, "FileLoad", "fileLoadPath", "[\"" + host + "/resourceDownload/app-KLG-release.apk\"]");
        // The answer carries the target's absolute path and comes back before the file is
        // complete, so the size is then polled against the served file.
        assertTrue(bridge(activity).contains(id + " s" + file.getAbsolutePath()));
        long size = Files.size(release().resolve("resourceDownload/app-KLG-release.apk"));
        waitFor(() -> file.length() == size);

        File outside = new File(file.getParentFile().getParentFile(), "keep.txt");
        Files.write(outside.toPath(), new byte[]{1});
        // A path that climbs out of TF/ad with "/.." must leave that file in place, while the
        // file's own path deletes it.
        exec(activity, "FileLoad", "fileDeletePath", "[\"" + file.getParent() + "/../keep.txt\"]");
        assertTrue(outside.exists());
        exec(activity, "FileLoad", "fileDeletePath", "[\"" + file.getPath() + "\"]");
        assertFalse(file.exists());
    }

    @Test
    public void downloadListReportsEachFileBeforeTheNextThenTheEndOnce() throws Exception {
        List<String> events = new ArrayList<>();
        FileSys files = new FileSys();
        Downloadlist list = new Downloadlist(folder);
        list.setOnProxyListener(new Downloadlist.onDownList() {
            public void onsigleComplete(Downloadlist dl) {
                events.add("file " + files.FileCheck(folder + "/a.apk") + " " + files.FileCheck(folder + "/b.html"));
            }

            public void onProgressUpDate(Downloadlist dl) {
            }

            public void onComplete(Downloadlist dl) {
                events.add("complete");
            }
        });
        // The LinkedHashMap keeps insertion order: a.apk, then a URL the backend answers with 404,
        // then b.html.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a.apk", host + "/resourceDownload/app-KLG-release.apk");
        map.put("missing", host + "/missing");
        map.put("b.html", host + "/bundle/www/index.html");
        list.downbymap(map);
        waitFor(() -> events.contains("complete"));
        // The pause and looper idle let any callback posted after completion reach the list before
        // the exact comparison.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Each finished file is reported while later ones are still absent. The 404 entry adds no
        // event, and completion comes once and last.
        assertEquals(asList("file true false", "file true true", "complete"), events);
    }

    @Test
    public void downCoreShowsTheNewProgressAndReportsAnErrorOnce() throws Exception {
        List<String> seen = new ArrayList<>();
        DownCore.onDownCore listener = new DownCore.onDownCore() {
            public void onError(DownCore dc) {
                seen.add(dc.ErrorStr);
            }

            public void onProgressUpDate(DownCore dc) {
                seen.add(dc.progressUpPlan);
            }

            public void onComplete(DownCore dc) {
                seen.add("complete");
            }
        };
        DownCore core = new DownCore();
        core.setOnProxyListener(listener);
        core.download(host + "/resourceDownload/app-KLG-release.apk", "a.apk", folder);
        waitFor(() -> seen.contains("complete"));
        // A finished download reports exactly one progress value, "100%", and then completion.
        assertEquals(asList("100%", "complete"), seen);

        seen.clear();
        DownCore missing = new DownCore();
        missing.setOnProxyListener(listener);
        missing.download(host + "/missing", "m", folder);
        waitFor(() -> !seen.isEmpty());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // A 404 gives a single error callback whose text includes the server's status, with no
        // progress or completion.
        assertEquals(asList("downLoad error result is :Server return HTTP404"), seen);
    }
}
