/*
 * Stand-in for the wearable library's watch-face style, under the obfuscated name that
 * MyWatchFace calls. It keeps the two flags that the builder is given.
 */
package android.support.wearable.a;

import android.app.Service;

public class d {
    private final boolean a, b;

    private d(boolean a, boolean b) {
        this.a = a;
        this.b = b;
    }

    /**
     * Builds the style for a service.
     */
    public static class a {
        private boolean a, b;

        public a(Service service) {
        }

        public a a(boolean a) {
            this.a = a;
            return this;
        }

        public a b(boolean b) {
            this.b = b;
            return this;
        }

        public d a() {
            return new d(a, b);
        }
    }
}
