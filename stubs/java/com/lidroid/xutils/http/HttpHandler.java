// Stand-in for the xUtils HTTP library's request handle (com.lidroid.xutils, not served here).
package com.lidroid.xutils.http;

/** A running request, as returned by {@code HttpUtils}; the caller can only cancel it. */
public abstract class HttpHandler<T> {

    /**
     * Stops the transfer. No callback of the request runs after this call; a partly
     * downloaded file stays where it is.
     */
    public abstract void cancel();
}
