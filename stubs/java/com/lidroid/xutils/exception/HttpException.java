// Stand-in for the xUtils HTTP library's exception (com.lidroid.xutils, not served here).
package com.lidroid.xutils.exception;

/**
 * A failed transfer: an HTTP status outside 2xx (its code in {@link #getExceptionCode()}),
 * or an I/O error (code 0).
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int exceptionCode;

    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.exceptionCode = 0;
    }

    /** The HTTP status code, or 0 when the failure was not an HTTP answer. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
