// Stand-in for the xUtils HTTP library's callback (com.lidroid.xutils, not served here).
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Receives a request's events, each on the main thread. */
public abstract class RequestCallBack<T> {

    /** Before the connection is made. */
    public void onStart() {
    }

    /**
     * Progress: {@code current} bytes of {@code total} (-1 when unknown) are in place;
     * a resumed download counts the bytes it already had.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
