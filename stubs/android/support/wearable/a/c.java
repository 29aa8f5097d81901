/*
 * Stand-in for the wearable library's watch-face service, under the obfuscated name that
 * MyWatchFace calls. Only the called members; the Wear system (here the host) calls the hooks.
 */
package android.support.wearable.a;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class c extends WallpaperService {

    public abstract a b();

    /**
     * The watch-face engine. Its hooks are empty; the watch face overrides them.
     */
    public class a extends WallpaperService.Engine {
        /** Kept from onCreate, since the framework's own holder has no surface here. */
        SurfaceHolder holder;
        private boolean visible;
        private d style;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        /** Sets the watch-face style. */
        public void a(d style) {
            this.style = style;
        }

        /** The interruption filter changed. */
        public void a(int interruptionFilter) {
        }

        /** The screen's properties, such as low_bit_ambient and burn_in_protection. */
        public void a(Bundle properties) {
        }

        /** Ambient mode turned on or off. */
        public void a(boolean inAmbientMode) {
        }

        /** The time tick, once a minute in ambient mode. */
        public void b() {
        }

        /** A tap on the face. */
        public void a(int action, int x, int y, long eventTime) {
        }
    }
}
