/*
 * Downloads a set of files one after another into one directory: downbymap turns each map entry
 * into a file name and URL pair, and doDownload starts a fresh DownCore for the entry at
 * listIndex. Each finished or failed task calls doDownload again from its listener, so the queue
 * advances on the UI thread until the index reaches the end, where COMPLETE is reported.
 */
package com.jalnevio.citypark.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 管理下载列表
 */
public class Downloadlist {
    public final int ON_SIGLECOMPLETE = 0x01;
    public final int PROGRESSUPDATE = 0x02;
    public final int COMPLETE = 0x03;
    private DownCore dc;
    private Map<String, String> map;
    private ArrayList<String[]> list;
    private String filePath;
    private int listIndex;
    private onDownList Listener;

    public Downloadlist(String filePath) {
        this.filePath = filePath;
        this.listIndex = 0;
    }

    public void downbymap(Map<String, String> map) {
        resetProperty();
        // Keys are file names and values are URLs; the download order follows the map's own
        // iteration order.
        this.map = map;
        Set<Map.Entry<String, String>> set = this.map.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String fileName = entry.getKey();
            String url = entry.getValue();
            String[] strings = new String[]{fileName, url};
            this.list.add(strings);
        }
        doDownload();
    }

    /**
     * 在DownCore的onComplete与onError事件中进入下一条或结束。
     */
    private void doDownload() {
        // An empty map reaches this case at once and reports COMPLETE without any download.
        if (listIndex == list.size()) {
            postProcess(COMPLETE);
            return;
        }
        String[] strings = list.get(listIndex);
        dc = new DownCore();
        dc.setOnProxyListener(new DownCore.onDownCore() {
            @Override
            public void onProgressUpDate(DownCore dc) {
            }

            @Override
            public void onError(DownCore dc) {
                // A failed entry is skipped without an ON_SIGLECOMPLETE event.
                doDownload();
                // This dc is the callback parameter, the finished task, not the field that
                // doDownload has just replaced.
                dc.cancel(true);
            }

            @Override
            public void onComplete(DownCore dc) {
                postProcess(ON_SIGLECOMPLETE);
                doDownload();
                dc.cancel(true);
            }
        });
        dc.download(strings[1], strings[0], filePath);
        // The index moves past the entry here, before any callback runs, so the next doDownload
        // call picks up the following entry.
        this.listIndex++;
    }

    private void resetProperty() {
        this.listIndex = 0;
        this.list = new ArrayList<String[]>();
    }

    private void postProcess(int flag) {
        if (Listener == null) {
            return;
        }
        switch (flag) {
            case ON_SIGLECOMPLETE:
                Listener.onsigleComplete(this);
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

    public void setOnProxyListener(onDownList listenerdc) {
        Listener = listenerdc;
    }

    public interface onDownList {
        void onsigleComplete(Downloadlist dl);

        void onProgressUpDate(Downloadlist dl);

        void onComplete(Downloadlist dl);
    }
}
