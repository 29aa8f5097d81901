/*
 * Stand-in for the fitness service's result callback, under the obfuscated name that
 * MyWatchFace calls.
 */
package com.google.android.gms.common.api;

public interface g<R> {
    void a(R result);
}
