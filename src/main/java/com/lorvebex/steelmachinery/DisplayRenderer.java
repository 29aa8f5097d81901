package com.lorvebex.steelmachinery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * Draws the time, AM/PM, weekday, day of month and steps as a dot matrix.
 */
public class DisplayRenderer {

    /** The characters that the glyph table draws, in its order. */
    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ ";

    /** 5x7 glyphs, one row a number, the leftmost dot in bit 4. */
    private static final int[][] GLYPHS = {
            {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, // 0
            {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E}, // 1
            {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, // 2
            {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E}, // 3
            {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, // 4
            {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E}, // 5
            {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, // 6
            {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08}, // 7
            {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, // 8
            {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C}, // 9
            {0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11}, // A
            {0x1E, 0x11, 0x11, 0x1E, 0x11, 0x11, 0x1E}, // B
            {0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E}, // C
            {0x1C, 0x12, 0x11, 0x11, 0x11, 0x12, 0x1C}, // D
            {0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F}, // E
            {0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10}, // F
            {0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0F}, // G
            {0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11}, // H
            {0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E}, // I
            {0x07, 0x02, 0x02, 0x02, 0x02, 0x12, 0x0C}, // J
            {0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11}, // K
            {0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F}, // L
            {0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11}, // M
            {0x11, 0x11, 0x19, 0x15, 0x13, 0x11, 0x11}, // N
            {0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E}, // O
            {0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10}, // P
            {0x0E, 0x11, 0x11, 0x11, 0x15, 0x12, 0x0D}, // Q
            {0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11}, // R
            {0x0F, 0x10, 0x10, 0x0E, 0x01, 0x01, 0x1E}, // S
            {0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04}, // T
            {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E}, // U
            {0x11, 0x11, 0x11, 0x11, 0x11, 0x0A, 0x04}, // V
            {0x11, 0x11, 0x11, 0x15, 0x15, 0x15, 0x0A}, // W
            {0x11, 0x11, 0x0A, 0x04, 0x0A, 0x11, 0x11}, // X
            {0x11, 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04}, // Y
            {0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x1F}, // Z
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, // space
    };

    /*
     * Character slots: hours 0-1, minutes 2-3, AM/PM 4-5, weekday 6-9, day of month 10-11 and
     * steps 12-17. Positions are in dot pitches from the face's centre to a glyph's top left; the
     * time is twice the size of the rest.
     */
    private static final int[] SLOT_X = {-31, -19, -5, 7, 20, 26, -20, -14, -8, -2, 10, 16, -17, -11, -5, 1, 7, 13};
    private static final int[] SLOT_Y = {-17, -17, -17, -17, -10, -10, 0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10};
    private static final int[] SLOT_SCALE = {2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /** The display spans 62 by 34 pitches. */
    private static final int DISPLAY_WIDTH = 62, DISPLAY_HEIGHT = 34;

    /** Without AM/PM the time moves right by this many pitches, to stay centred. */
    private static final int TIME_SHIFT_24_HOUR = 7;

    /** Length of a character's transition while animated. */
    private static final long ANIMATION_MS = 300;

    private final char[] characters = new char[SLOT_X.length];
    private final char[] previous = new char[SLOT_X.length];
    private final long[] changedAt = new long[SLOT_X.length];

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pitch;
    private int timeShift;
    private boolean shifted;
    private boolean animated;

    public DisplayRenderer(Context context) {
        Arrays.fill(characters, ' ');
        Arrays.fill(previous, ' ');
    }

    /**
     * Sizes the display to fit the middle of the face, clear of the rim, the bands and the
     * battery gauge.
     */
    public void setup(int width, int height, boolean is24Hour) {
        pitch = Math.min(0.6f * width / DISPLAY_WIDTH, 0.5f * height / DISPLAY_HEIGHT);
        timeShift = is24Hour ? TIME_SHIFT_24_HOUR : 0;
        paint.setStrokeWidth(Math.max(1f, pitch / 6f));
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setFilled(boolean filled) {
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    /**
     * Shifted dots move half a pitch right and down, so burn-in protection lights other pixels.
     */
    public void setShifted(boolean shifted) {
        this.shifted = shifted;
    }

    /**
     * While animated, a changed character goes over from the old glyph to the new one.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setHours(char first, char second) {
        set(0, first, second);
    }

    public void setMinutes(char first, char second) {
        set(2, first, second);
    }

    public void setAmPm(char first, char second) {
        set(4, first, second);
    }

    public void setWeekday(char first, char second, char third, char fourth) {
        set(6, first, second, third, fourth);
    }

    public void setDayOfMonth(char first, char second) {
        set(10, first, second);
    }

    public void setSteps(char first, char second, char third, char fourth, char fifth, char sixth) {
        set(12, first, second, third, fourth, fifth, sixth);
    }

    private void set(int slot, char... newCharacters) {
        for (char c : newCharacters) {
            if (characters[slot] != c) {
                // Without animation the old glyph is dropped at once.
                previous[slot] = animated ? characters[slot] : c;
                characters[slot] = c;
                changedAt[slot] = SystemClock.uptimeMillis();
            }
            slot++;
        }
    }

    public void draw(Canvas canvas, int width, int height) {
        float shift = shifted ? pitch / 2f : 0f;
        float centreX = width / 2f + shift;
        float centreY = height / 2f + shift;
        long now = SystemClock.uptimeMillis();
        for (int slot = 0; slot < characters.length; slot++) {
            int[] glyph = glyph(characters[slot]);
            int[] old = glyph(previous[slot]);
            float progress = animated ? Math.min(1f, (now - changedAt[slot]) / (float) ANIMATION_MS) : 1f;
            int scale = SLOT_SCALE[slot];
            float left = centreX + (SLOT_X[slot] + (slot < 4 ? timeShift : 0)) * pitch;
            float top = centreY + SLOT_Y[slot] * pitch;
            float radius = 0.4f * scale * pitch;
            for (int row = 0; row < 7; row++) {
                for (int column = 0; column < 5; column++) {
                    int bit = 0x10 >> column;
                    boolean on = (glyph[row] & bit) != 0;
                    boolean wasOn = (old[row] & bit) != 0;
                    // Dots of the new glyph grow in, those of the old one shrink away.
                    float size = on ? (wasOn ? 1f : progress) : (wasOn ? 1f - progress : 0f);
                    if (size > 0f) {
                        canvas.drawCircle(left + (column + 0.5f) * scale * pitch,
                                top + (row + 0.5f) * scale * pitch, size * radius, paint);
                    }
                }
            }
        }
    }

    /** The glyph of a character, blank for one that the table lacks. */
    private static int[] glyph(char c) {
        int index = CHARACTERS.indexOf(c);
        return GLYPHS[index < 0 ? CHARACTERS.length() - 1 : index];
    }
}
