// Stand-in for the xUtils HTTP library's response info (com.lidroid.xutils, not served here).
package com.lidroid.xutils.http;

/** What a finished request produced. */
public class ResponseInfo<T> {

    /**
     * The whole length of the resource per the response (for a resumed download, the total
     * from Content-Range, not only the part sent); -1 when the response did not say.
     */
    public final long contentLength;

    /** The result; for a download, the target file. */
    public final T result;

    public ResponseInfo(long contentLength, T result) {
        this.contentLength = contentLength;
        this.result = result;
    }
}
