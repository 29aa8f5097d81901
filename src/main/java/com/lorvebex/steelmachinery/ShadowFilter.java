package com.lorvebex.steelmachinery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Makes the shadows for the grey ambient ground.
 */
public class ShadowFilter {

    /**
     * A new bitmap of the same size, each pixel black with the source pixel's alpha; the source
     * stays as it was.
     */
    public static Bitmap apply(Bitmap bitmap) {
        Bitmap shadow = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        new Canvas(shadow).drawBitmap(bitmap, 0, 0, paint);
        return shadow;
    }
}
