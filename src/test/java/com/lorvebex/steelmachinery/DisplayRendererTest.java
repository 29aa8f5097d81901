/*
 * Draws a DisplayRenderer with one character in all 18 slots onto fresh transparent bitmaps and
 * compares pixels, to check outlined dots, the half-pitch shift, and animated against instant
 * changes; renderer() gives a 12-hour face with grey filled dots.
 */
package com.lorvebex.steelmachinery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The display's rules, on a face sized for a dot pitch of 10 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayRendererTest {
    /**
     * The pitch is min(0.6 × 1240 / 62, 0.5 × 680 / 34) = min(12, 10) = 10 px, so small dots have
     * radius 4 px and the time's dots 8 px.
     */
    private static final int WIDTH = 1240, HEIGHT = 680;

    @Test
    public void outlinedDotsLeaveTheirCentresEmpty() {
        DisplayRenderer renderer = renderer('8');
        Bitmap filled = draw(renderer);
        renderer.setFilled(false);
        Bitmap outlined = draw(renderer);
        int centres = 0, rings = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // A centre pixel counts when it is solid grey when filled and fully transparent
                // when outlined; the stroke is 10 / 6 ≈ 1.7 px wide, so each ring is thin.
                centres += filled.getPixel(x, y) == Color.GRAY && outlined.getPixel(x, y) == 0 ? 1 : 0;
                rings += Color.alpha(outlined.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        assertTrue(centres > 1000 && rings > 1000);
    }

    @Test
    public void shiftedDotsMoveHalfAPitch() {
        DisplayRenderer renderer = renderer('8');
        int[] plain = topLeft(draw(renderer));
        renderer.setShifted(true);
        int[] shifted = topLeft(draw(renderer));
        // The shift is pitch / 2 = 5 px, a whole pixel, so the first painted pixel moves by
        // exactly 5 on each axis.
        assertEquals(plain[0] + 5, shifted[0]);
        assertEquals(plain[1] + 5, shifted[1]);
    }

    @Test
    public void animatedChangeGoesOverWhileInstantChangeIsAtOnce() {
        DisplayRenderer animated = renderer('1');
        animated.setAnimated(true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        Bitmap one = draw(animated);
        set(animated, '8');
        // Right after the change progress is 0, so dots only in '8' have size 0 and dots of '1'
        // keep size 1, and the frame is a plain '1'.
        assertTrue(draw(animated).sameAs(one));
        // At 150 ms progress is 0.5, so dots are half grown or half shrunk; at 350 ms it is capped
        // at 1, leaving only '8'.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        Bitmap between = draw(animated);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        Bitmap eight = draw(animated);
        assertFalse(between.sameAs(one) || between.sameAs(eight));

        DisplayRenderer instant = renderer('1');
        set(instant, '8');
        // Without animation, set also stores '8' as the old glyph, so the first frame is already
        // the finished '8'.
        assertTrue(draw(instant).sameAs(eight));
    }

    private static DisplayRenderer renderer(char c) {
        DisplayRenderer renderer = new DisplayRenderer(RuntimeEnvironment.getApplication());
        renderer.setup(WIDTH, HEIGHT, false);
        renderer.setColor(Color.GRAY);
        renderer.setFilled(true);
        set(renderer, c);
        return renderer;
    }

    private static void set(DisplayRenderer renderer, char c) {
        renderer.setHours(c, c);
        renderer.setMinutes(c, c);
        renderer.setAmPm(c, c);
        renderer.setWeekday(c, c, c, c);
        renderer.setDayOfMonth(c, c);
        renderer.setSteps(c, c, c, c, c, c);
    }

    private static Bitmap draw(DisplayRenderer renderer) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(bitmap), WIDTH, HEIGHT);
        return bitmap;
    }

    /** The leftmost and the topmost painted pixel. */
    private static int[] topLeft(Bitmap bitmap) {
        // Because the search starts from the far corner, the result stays WIDTH, HEIGHT if nothing
        // is painted.
        int[] corner = {WIDTH, HEIGHT};
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    corner[0] = Math.min(corner[0], x);
                    corner[1] = Math.min(corner[1], y);
                }
            }
        }
        return corner;
    }
}
