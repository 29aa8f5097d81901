/*
 * Stand-in for the fitness service's result status: code 0 is success.
 */
package com.google.android.gms.common.api;

public class Status {
    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Whether the call succeeded. */
    public boolean d() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + "}";
    }
}
