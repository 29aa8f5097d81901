/*
 * Checks ShadowFilter.apply on a 3 by 1 bitmap: an opaque red pixel, a half-transparent green one
 * and an untouched transparent one must come out black with the same alpha, and the source must
 * keep its red.
 */
package com.lorvebex.steelmachinery;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowFilterTest {

    @Test
    public void shadowIsBlackWithTheSourceAlpha() {
        Bitmap source = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.RED);
        source.setPixel(1, 0, Color.argb(128, 0, 255, 0));
        Bitmap shadow = ShadowFilter.apply(source);
        assertEquals(Color.BLACK, shadow.getPixel(0, 0));
        assertEquals(Color.argb(128, 0, 0, 0), shadow.getPixel(1, 0));
        assertEquals(0, shadow.getPixel(2, 0));
        assertEquals(Color.RED, source.getPixel(0, 0));
    }
}
