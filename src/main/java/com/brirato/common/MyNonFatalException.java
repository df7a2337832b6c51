/*
 * Checked exception whose message joins class, optional method, and text or error code with
 * colons, e.g. "A:open:5" for error 5.
 */
package com.brirato.common;

public class MyNonFatalException extends Exception {
    public MyNonFatalException(String cls, String msg) {
        super(cls + ":" + msg);
    }

    public MyNonFatalException(String cls, String method, String msg) {
        super(cls + ":" + method + ":" + msg);
    }

    public MyNonFatalException(int error, String cls, String method) {
        super(cls + ":" + method + ":" + error);
    }
}
