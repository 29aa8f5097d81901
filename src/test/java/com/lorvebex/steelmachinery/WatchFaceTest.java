/*
 * Starts the watch face through WatchFaceHost on a 320 px screen and checks each behaviour by its
 * pixels, its frame counts and its log lines under the Engine tag. Time moves only through idle(),
 * which runs the main looper, so each wait is chosen to cross the point that the assertion needs.
 * setUp and tearDown restore the static state that tests change, and assertShows compares the
 * screen with a DisplayRenderer drawn from the expected values.
 */
package com.lorvebex.steelmachinery;

import static com.lorvebex.steelmachinery.WatchFaceHost.ambient;
import static com.lorvebex.steelmachinery.WatchFaceHost.device;
import static com.lorvebex.steelmachinery.WatchFaceHost.idle;
import static com.lorvebex.steelmachinery.WatchFaceHost.show;
import static com.lorvebex.steelmachinery.WatchFaceHost.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.lorvebex.steelmachinery.WatchFaceHost.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.IntPredicate;

/**
 * The jobs, through the engine as the host starts and drives it, read off the screen. Our own
 * packages are instrumented so that the face's clock is Robolectric's, which starts at 00:00:00.1
 * on 1 January 1970 and moves only as the test lets the looper run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"com.lorvebex.steelmachinery", "com.google.android.gms"})
public class WatchFaceTest {
    private static final int DIAL = Color.rgb(176, 196, 222), BAND = Color.rgb(120, 160, 210);
    private static final int BATTERY = Color.rgb(34, 160, 34);
    // Indexed by DAY_OF_WEEK - 1, since Calendar counts Sunday as 1; the four letters fill the
    // display's four weekday slots.
    private static final String[] WEEKDAYS = {"SUND", "MOND", "TUES", "WEDN", "THUR", "FRID", "SATU"};

    private final Screen screen = new Screen(320);
    // This is read when the test instance is built, before any test changes the JVM-wide default,
    // so tearDown can put it back for later tests.
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // The fitness tests turn this flag off; starting each test with it on and with clear()
        // called keeps one test's state out of the next.
        com.google.android.gms.common.api.c.serviceAvailable = true;
        com.google.android.gms.fitness.c.i.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void startBuildsTheArtForTheShape() {
        device(50);
        show(true, screen);
        assertTrue(screen.frames > 0);
        assertEquals(DIAL, pixel(60, 230));
        Screen square = new Screen(320);
        show(false, square);
        // The same point is dial blue on the round face and white on the square one, so the art
        // drawn depends on the shape passed to show().
        assertEquals(Color.WHITE, square.bitmap.getPixel(60, 230));
    }

    @Test
    public void roundFrameTurnsTheDialAndTheBattery() {
        device(0);
        show(true, screen);
        // Square on at 0 s, the dial covers the corner; at 7.5 s it is turned 45 degrees off it.
        assertEquals(DIAL, pixel(20, 20));
        assertTrue(isGreen(pixel(64, 160)));
        // The clock starts 100 ms in, so idling 7400 ms lands on 7.5 s.
        idle(7400);
        assertEquals(Color.BLACK, pixel(20, 20));
    }

    @Test
    public void squareFrameScrollsTheBands() {
        device(50);
        show(false, screen);
        // The band's bar covers its first 30 s. At 0 s the top band shows it at 13 s from its
        // middle and the left band, a quarter minute on at 45 s, does not; at 18 s the reverse.
        assertEquals(BAND, pixel(290, 20));
        assertEquals(Color.WHITE, pixel(20, 160));
        // From the 100 ms start, idling 17 900 ms lands on 18 s.
        idle(17900);
        assertEquals(BAND, pixel(20, 160));
        assertEquals(Color.WHITE, pixel(290, 20));
    }

    @Test
    public void batteryBroadcastsSlideTheGauge() {
        device(50);
        show(false, screen);
        // At level 50 the strip covers this point; row 268 lies inside the gauge window, 0.80 to
        // 0.88 of 320, which is 256 to 281.6 px.
        assertEquals(BATTERY, pixel(200, 268));
        assertEquals(Color.WHITE, pixel(240, 268)); // clipped to the window
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100));
        idle(100);
        // At level 100 the strip's edge has moved left past x = 200, so x = 150 is covered and x =
        // 200 turns white.
        assertEquals(BATTERY, pixel(150, 268));
        assertEquals(Color.WHITE, pixel(200, 268));
    }

    @Test
    public void accelerometerTurnsTheCompassSmoothed() {
        Sensor accelerometer = device(50);
        show(true, screen);
        tilt(accelerometer, 0, 10, 0);
        idle(100);
        assertTrue(isRed(pixel(160, 28)));
        // A fifth of the way to (10, 0, 0) is (2, 8, 0): 14 + 90 + 0 = 104 degrees, not 180.
        tilt(accelerometer, 10, 0, 0);
        idle(100);
        // This point is 128 px right of and 32 px below the centre, which is 104 degrees clockwise
        // from straight up.
        assertTrue(isRed(pixel(288, 192)));
        assertTrue(!isRed(pixel(160, 28)) && !isRed(pixel(160, 292)));
    }

    @Test
    public void ambientModesSetGroundShadowsAndDots() {
        device(50);
        android.support.wearable.a.a.a_2 engine = show(true, screen);
        ambient(engine, false, false);
        assertEquals(Color.GRAY, pixel(60, 230));
        assertEquals(Color.BLACK, pixel(160, 315)); // base shadow
        assertEquals(Color.BLACK, pixel(160, 64)); // battery shadow
        assertTrue(count(Color.BLACK) > 100);
        int frames = screen.frames;
        idle(1000);
        // The test expects no frames from a second of looper time in this mode, and exactly one
        // from the call to engine.b().
        assertEquals(frames, screen.frames);
        engine.b();
        assertEquals(frames + 1, screen.frames);

        ambient(engine, true, false);
        // With low bit on, the ground turns black too, and the dots must show as solid grey, over
        // 500 such pixels.
        assertEquals(Color.BLACK, pixel(60, 230));
        assertEquals(Color.BLACK, pixel(160, 64));
        assertTrue(count(Color.GRAY) > 500);
        ambient(engine, false, true);
        assertEquals(Color.BLACK, pixel(60, 230));
        // Outlined dots leave next to no pixel wholly grey.
        assertTrue(count(Color.GRAY) < 100 && count(p -> Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p) && Color.red(p) > 40) > 1000);
    }

    @Test
    public void dotDisplayShowsTimeWeekdayDateAndSteps() {
        device(50);
        show(true, screen);
        idle(1000);
        assertShows(screen, false, "000000");
        // Only a face shown after the setting changes is checked for the 24-hour layout, which has
        // blank AM/PM and the time moved 7 pitches right.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        Screen twentyFour = new Screen(320);
        show(true, twentyFour);
        idle(1000);
        assertShows(twentyFour, true, "000000");
    }

    @Test
    public void recordedStepsReachTheDigits() {
        device(50);
        com.google.android.gms.fitness.c.i.record(1234, SystemClock.uptimeMillis());
        show(true, screen);
        idle(1000);
        // The digits are the total padded to six places; after the wait, adding 100 to 1234 must
        // give 001334.
        assertShows(screen, false, "001234");
        com.google.android.gms.fitness.c.i.record(100, SystemClock.uptimeMillis());
        idle(1500);
        assertShows(screen, false, "001334");
    }

    @Test
    public void fitnessFailuresRetryAndHidingStopsPolling() {
        device(50);
        com.google.android.gms.common.api.c.serviceAvailable = false;
        com.google.android.gms.fitness.c.i.record(10, SystemClock.uptimeMillis());
        android.support.wearable.a.a.a_2 engine = show(true, screen);
        idle(1000);
        // While the service is off, the steps stay at zero and exactly one connection failure is
        // logged in the first second.
        assertShows(screen, false, "000000");
        assertEquals(1, logged("Fitness connection failed"));

        com.google.android.gms.common.api.c.serviceAvailable = true;
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        idle(1000);
        // After the face is hidden and shown again with the service back on, the earlier 10 must
        // reach the digits.
        assertShows(screen, false, "000010");

        com.google.android.gms.common.api.c.serviceAvailable = false;
        idle(1100);
        assertTrue(logged("Fitness read data error") > 0);
        com.google.android.gms.common.api.c.serviceAvailable = true;
        com.google.android.gms.fitness.c.i.record(5, SystemClock.uptimeMillis());
        idle(2200);
        assertShows(screen, false, "000015");

        engine.onVisibilityChanged(false);
        int reads = logged("Fitness data read");
        idle(3000);
        // While hidden the face must stop reading, so the count of read log lines stays fixed over
        // 3 s.
        assertEquals(reads, logged("Fitness data read"));
    }

    @Test
    public void timeZoneBroadcastAndReturnToViewMoveTheClock() {
        device(50);
        android.support.wearable.a.a.a_2 engine = show(true, screen);
        // Kolkata's offset from UTC is not a whole number of hours, so a face that ignored the
        // broadcast would show other hour or minute digits than assertShows expects.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle(1000);
        assertShows(screen, false, "000000");
        engine.onVisibilityChanged(false);
        // The zone changes while the face is hidden and no broadcast is sent, so the face must
        // pick up the zone when it is shown again.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        engine.onVisibilityChanged(true);
        idle(1000);
        assertShows(screen, false, "000000");
    }

    @Test
    public void frameLoopRunsOnlyWhileVisibleAndInteractive() {
        device(50);
        com.google.android.gms.fitness.c.i.record(1, SystemClock.uptimeMillis());
        android.support.wearable.a.a.a_2 engine = show(true, screen);
        int frames = screen.frames;
        idle(1000);
        // This expects 62 ± 3 frames in 1000 ms, about one every 16 ms.
        assertTrue(Math.abs(screen.frames - frames - 62) <= 3);
        engine.onVisibilityChanged(false);
        frames = screen.frames;
        idle(1000);
        assertEquals(frames, screen.frames);
        engine.onVisibilityChanged(true);
        engine.a(false);
        idle(1000);
        // Once the face is visible again and engine.a(false) has been called, the loop must be
        // back at over 55 frames a second.
        assertTrue(screen.frames > frames + 55);
        engine.onDestroy();
        frames = screen.frames;
        int reads = logged("Fitness data read");
        idle(3000);
        assertEquals(frames, screen.frames);
        assertEquals(reads, logged("Fitness data read"));
    }

    @Test
    public void doNotDisturbChangesAndTapsRedraw() {
        device(50);
        android.support.wearable.a.a.a_2 engine = show(true, screen);
        ambient(engine, false, false);
        int frames = screen.frames;
        engine.a(NotificationManager.INTERRUPTION_FILTER_NONE);
        engine.a(NotificationManager.INTERRUPTION_FILTER_NONE);
        // Two calls with the same value post only one frame, so a repeat must not redraw; a new
        // value, and then the call with coordinates, each post one more.
        assertEquals(frames + 1, screen.frames);
        engine.a(NotificationManager.INTERRUPTION_FILTER_ALL);
        assertEquals(frames + 2, screen.frames);
        engine.a(0, 10, 10, 0L);
        assertEquals(frames + 3, screen.frames);
    }

    /**
     * The screen's black dots are those of a renderer given what the face should show at this
     * time: every pixel that such a dot covers whole is black, and no black pixel inside the rim
     * lies outside them.
     */
    private static void assertShows(Screen screen, boolean is24Hour, String steps) {
        Calendar now = Calendar.getInstance();
        // The face's clock is Robolectric's, so uptime in milliseconds taken as a time gives the
        // instant the face shows, read in the default zone that the time-zone test sets.
        now.setTimeInMillis(SystemClock.uptimeMillis());
        String hours = String.format("%02d", now.get(Calendar.HOUR_OF_DAY));
        String minutes = String.format("%02d", now.get(Calendar.MINUTE));
        String day = String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
        String weekday = WEEKDAYS[now.get(Calendar.DAY_OF_WEEK) - 1];
        // AM/PM follows the hour recorded when the last frame was posted, not the hour now.
        String amPm = is24Hour ? "  " : screen.hour >= 12 ? "PM" : "AM";
        // A new renderer is not animated, so each set shows its glyph at once; at 320 px the pitch
        // is min(0.6 × 320 / 62, 0.5 × 320 / 34) ≈ 3.1 px.
        DisplayRenderer renderer = new DisplayRenderer(RuntimeEnvironment.getApplication());
        renderer.setup(320, 320, is24Hour);
        renderer.setColor(Color.BLACK);
        renderer.setFilled(true);
        renderer.setHours(hours.charAt(0), hours.charAt(1));
        renderer.setMinutes(minutes.charAt(0), minutes.charAt(1));
        renderer.setAmPm(amPm.charAt(0), amPm.charAt(1));
        renderer.setWeekday(weekday.charAt(0), weekday.charAt(1), weekday.charAt(2), weekday.charAt(3));
        renderer.setDayOfMonth(day.charAt(0), day.charAt(1));
        renderer.setSteps(steps.charAt(0), steps.charAt(1), steps.charAt(2), steps.charAt(3), steps.charAt(4), steps.charAt(5));
        Bitmap expected = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(expected), 320, 320);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 320; x++) {
                int alpha = Color.alpha(expected.getPixel(x, y));
                boolean black = screen.bitmap.getPixel(x, y) == Color.BLACK;
                boolean inside = Math.hypot(x - 160, y - 160) < 140;
                // Every pixel that a dot covers whole, with alpha 255, must be black on the
                // screen.
                assertTrue("dot at " + x + "," + y, alpha < 255 || black);
                // A black screen pixel with no dot coverage fails only within 140 px of the
                // centre; outside that, the rim and the cleared background may be black.
                assertTrue("stray dot at " + x + "," + y, alpha > 0 || !black || !inside);
            }
        }
    }

    private int pixel(int x, int y) {
        return screen.bitmap.getPixel(x, y);
    }

    /** Pixels of the colour in the dot display's part of the screen. */
    private int count(int color) {
        return count(p -> p == color);
    }

    /** Pixels in the dot display's part of the screen that pass the test. */
    private int count(IntPredicate test) {
        int count = 0;
        // This 240 by 120 px window holds the display, which at a 3.1 px pitch spans about 192 by
        // 105 px around the centre, from x 64 to 256 and y 107 to 213.
        for (int y = 100; y < 220; y++) {
            for (int x = 40; x < 280; x++) {
                count += test.test(pixel(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    private static boolean isGreen(int p) {
        return Color.green(p) > 120 && Color.red(p) < 80;
    }

    private static boolean isRed(int p) {
        return Color.red(p) > 150 && Color.green(p) < 100;
    }

    private static int logged(String start) {
        // Counts entries under the Engine tag whose message starts with the text, so one prefix
        // matches messages with different endings.
        return (int) ShadowLog.getLogsForTag("Engine").stream().filter(l -> l.msg.startsWith(start)).count();
    }
}
