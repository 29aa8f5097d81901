/*
 * Stand-in for the wearable library's canvas watch-face service, under the obfuscated name that
 * MyWatchFace calls. Only the called members.
 */
package android.support.wearable.a;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class a extends c {

    public abstract a_2 a();

    /**
     * The canvas engine: invalidating draws one frame through the surface kept from onCreate.
     */
    public class a_2 extends c.a {

        /** Draws a frame; the watch face overrides it. */
        public void a(Canvas canvas, Rect bounds) {
        }

        /** Invalidates the face, which draws it at once. */
        public void a() {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    a(canvas, holder.getSurfaceFrame());
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
