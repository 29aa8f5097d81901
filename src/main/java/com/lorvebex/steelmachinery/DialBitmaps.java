package com.lorvebex.steelmachinery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the watch face's art and scales it to the sizes that MyWatchFace draws it at.
 */
public class DialBitmaps {

    /**
     * Whole face, drawn at 0,0 and turned about the centre.
     */
    public static Bitmap roundDial(int width, int height, Resources resources) {
        return load(resources, R.drawable.round_dial, width, height);
    }

    /**
     * A band an eighth of the face tall, whose width stands for 60 seconds. With a 320 px face,
     * the band is 40 px tall and 600 px wide.
     */
    public static Bitmap squareDial(int width, int height, Resources resources) {
        return load(resources, R.drawable.square_dial, width * 15 / 8, height / 8);
    }

    /**
     * Whole face, drawn over the dial and the battery.
     */
    public static Bitmap roundBase(int width, int height, Resources resources, boolean is24Hour) {
        return load(resources, is24Hour ? R.drawable.round_base_24 : R.drawable.round_base_12, width, height);
    }

    /**
     * Whole face, drawn over the bands and the battery gauge.
     */
    public static Bitmap squareBase(int width, int height, Resources resources, boolean is24Hour) {
        return load(resources, is24Hour ? R.drawable.square_base_24 : R.drawable.square_base_12, width, height);
    }

    /**
     * Four fifths of the face, drawn centred and turned by the level.
     */
    public static Bitmap roundBattery(int width, int height, Resources resources) {
        return load(resources, R.drawable.round_battery, width * 4 / 5, height * 4 / 5);
    }

    /**
     * A strip as tall as the gauge's window (0.80 to 0.88 of the height) and 0.6 of the face wide,
     * so that its travel from full to empty moves the bar's edge through the window.
     */
    public static Bitmap squareBattery(int width, int height, Resources resources) {
        return load(resources, R.drawable.square_battery, width * 3 / 5, height * 2 / 25);
    }

    /**
     * Whole face, drawn at 0,0 and turned about the centre.
     */
    public static Bitmap roundCompass(int width, int height, Resources resources) {
        return load(resources, R.drawable.round_compass, width, height);
    }

    /**
     * Seven tenths of the face, drawn centred.
     */
    public static Bitmap squareCompass(int width, int height, Resources resources) {
        return load(resources, R.drawable.square_compass, width * 7 / 10, height * 7 / 10);
    }

    private static Bitmap load(Resources resources, int id, int width, int height) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, id), width, height, true);
    }
}
