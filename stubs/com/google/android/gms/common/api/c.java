/*
 * Stand-in for the fitness service's client, under the obfuscated names that MyWatchFace calls.
 * Connecting answers on the main looper: connected, or failed where the device has no fitness
 * service, a switch that only tests set.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.a_2;

import java.util.HashSet;
import java.util.Set;

public class c {
    /** Whether the device has the fitness service. */
    public static boolean serviceAvailable = true;

    private final Set<String> apis;
    private final b callbacks;
    private final c_2 failureListener;
    private boolean connected;

    private c(Set<String> apis, b callbacks, c_2 failureListener) {
        this.apis = apis;
        this.callbacks = callbacks;
        this.failureListener = failureListener;
    }

    /** Connects; the callbacks hear the outcome on the main looper. */
    public void b() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (serviceAvailable) {
                connected = true;
                callbacks.a((Bundle) null);
            } else {
                failureListener.a(new a_2(1));
            }
        });
    }

    /** Disconnects. */
    public void c() {
        connected = false;
    }

    /** Whether the client is connected with the API added. */
    public boolean canCall(String api) {
        return connected && serviceAvailable && apis.contains(api);
    }

    /** Connection callbacks. */
    public interface b {
        /** The connection was suspended for the given cause. */
        void a(int cause);

        void a(Bundle connectionHint);
    }

    /** Connection failure listener. */
    public interface c_2 {
        void a(a_2 result);
    }

    /** Builds a client. */
    public static class a {
        private final Set<String> apis = new HashSet<>();
        private b callbacks;
        private c_2 failureListener;

        public a(Context context) {
        }

        /** Adds an API. */
        public a a(String api) {
            apis.add(api);
            return this;
        }

        /** Uses the default account. */
        public a a() {
            return this;
        }

        public a a(b callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a a(c_2 failureListener) {
            this.failureListener = failureListener;
            return this;
        }

        public c c() {
            return new c(apis, callbacks, failureListener);
        }
    }
}
