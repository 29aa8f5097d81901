/*
 * Stand-in for the fitness service's connection result, under the obfuscated name that
 * MyWatchFace calls.
 */
package com.google.android.gms.common;

public class a_2 {
    private final int errorCode;

    public a_2(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
