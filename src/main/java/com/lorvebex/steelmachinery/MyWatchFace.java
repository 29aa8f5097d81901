/*
 * Draws a watch face from prerendered bitmaps: a seconds dial, a battery indicator, a compass
 * needle turned by accelerometer readings, and time, date, weekday and step digits handed to
 * DisplayRenderer. WatchFaceEngine collects state from several sources: time-zone and battery
 * broadcasts, an accelerometer listener, and a fitness client it polls about once a second for
 * steps. The bitmaps are built only once both the surface size and the screen shape are known, and
 * are rebuilt when either changes. The draw override a(Canvas, Rect) picks a layout from the
 * current Mode and from whether the screen is round. A handler tick loop redraws at 16 ms steps
 * aligned to the clock, but only while the face is visible and not ambient.
 */
package com.lorvebex.steelmachinery;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

public class MyWatchFace extends android.support.wearable.a.a {

    /**
     * Each of the three engine factory overrides goes through createEngine, so every call yields a
     * new WatchFaceEngine.
     */
    @Override
    public android.support.wearable.a.a.a_2 a() {
        return createEngine();
    }

    @Override
    public android.support.wearable.a.c.a b() {
        return createEngine();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return createEngine();
    }

    public WatchFaceEngine createEngine() {
        return new WatchFaceEngine();
    }

    /**
     * Display modes of the watch face.
     */
    private enum Mode {

        /** Interactive mode. */
        NON_AMBIENT,

        /** Ambient mode. */
        BLACK_WHITE,

        /** Ambient low bit mode. */
        LOW_BIT,

        /** Ambient mode with burn in protection. */
        BURN_PROTECTION;

        /**
         * Ambient off always gives NON_AMBIENT, whatever the other flags say. In ambient, low bit
         * wins over burn protection, so ambient with both set gives LOW_BIT, and ambient with
         * neither set gives BLACK_WHITE.
         */
        private static Mode fromFlags(boolean ambient, boolean lowBit, boolean burnProtection){
            return ambient ?
                    ( lowBit ?  LOW_BIT : (burnProtection ? BURN_PROTECTION : BLACK_WHITE) )
                    :
                    NON_AMBIENT;
        }
    }

    /**
     * Holds the engine through a WeakReference, so queued tick messages do not keep a discarded
     * engine alive.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<WatchFaceEngine> engineRef;

        public EngineHandler(WatchFaceEngine engine) {
            this.engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the engine has been collected, pending messages are simply dropped.
            WatchFaceEngine engine = engineRef.get();
            if (engine != null) {
                // Message 0 is the frame tick that scheduleUpdate and onTick post; any other what
                // value is ignored.
                switch (msg.what) {
                    case 0:
                        engine.onTick();
                        break;
                }
            }
        }
    }

    /**
     * Registers its listeners and fitness client only while visible. It redraws in a tick loop
     * while interactive and recomputes its Mode from the ambient state and the device properties.
     */
    private class WatchFaceEngine extends android.support.wearable.a.a.a_2 {
        private DisplayRenderer renderer;

        /**
         * All of these stay null until updateBitmaps has run with width, height and round all
         * known. The two shadow bitmaps are filled only by buildShadows.
         */
        private Bitmap baseBitmap, dialBitmap, compassBitmap, shadowBitmap, batteryBitmap, batteryShadowBitmap;
        /**
         * Starts as null so that the first applyMode call in onCreate passes its change check and
         * configures the renderer.
         */
        private Mode mode = null;
        private Calendar calendar;
        private boolean muted;
        private boolean inAmbient;
        private boolean lowBitAmbient;
        private boolean burnInProtection;
        /**
         * Raw EXTRA_LEVEL from the battery broadcast. The drawing code treats 50 as centre and 0
         * and 100 as the ends of its travel.
         */
        private int batteryLevel;
        /**
         * Non-null while a connection is being built or is in use. The failure callback and
         * disconnectFitness reset it to null so the next connectFitness builds a new one.
         */
        private com.google.android.gms.common.api.c fitnessClient = null;
        private int steps = 0;
        /**
         * Tick period. 16 ms gives a bit over 60 redraws per second while interactive.
         */
        private final int UPDATE_RATE_MS = 16;
        private final Handler handler = new EngineHandler(this);
        /**
         * Reused by drawScrollingBand on every band so each frame does not allocate a new Path.
         */
        private final Path path = new Path();
        /**
         * Boxed so that null means not yet reported. updateBitmaps waits until these and round are
         * all set.
         */
        private Integer width, height;
        /**
         * Keeps registerListeners and unregisterListeners idempotent, so repeated visibility
         * events never register or unregister twice.
         */
        private boolean registered = false;
        /**
         * Comes from the window insets; null until onApplyWindowInsets has run.
         */
        private Boolean round = null;

        private final Paint paint = new Paint();
        private boolean is24Hour = true;

        /**
         * Indexed by Calendar.DAY_OF_WEEK minus one, so the resource must split into at least
         * seven names. The draw code also reads four characters from each name.
         */
        private String[] dayNames;

        /** Smoothing filter for accelerometer readings **/
        private float smoothedX = 0.0f, smoothedY = 0.0f, smoothedZ = 0.0f;
        /**
         * Each reading moves a smoothed value one fifth of the way toward the new raw value.
         */
        private float smoothingFactor = 5.0f; // The higher the factor the smoother the result
        /**
         * Set again on every registration so the first reading after a pause seeds the filter
         * instead of being blended with stale values.
         */
        private boolean firstSensorReading = false;
        /**
         * Rotation in degrees that the draw code applies to the compass bitmap; written only by
         * the sensor listener.
         */
        private float heading = 0.0f;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            a(new android.support.wearable.a.d.a(MyWatchFace.this).b(true).a(true).a());

            // Read once here, so the weekday names are fixed for the engine's lifetime.
            dayNames = getString(R.string.days).split(";");

            calendar = Calendar.getInstance();

            is24Hour = DateFormat.is24HourFormat(MyWatchFace.this);

            // The renderer must exist before applyMode, because applyMode calls its setters.
            renderer = new DisplayRenderer(MyWatchFace.this);

            applyMode(Mode.NON_AMBIENT);
        }

        @Override
        public void a(int interruptionFilter) {
            super.a(interruptionFilter);
            // Only INTERRUPTION_FILTER_NONE counts as muted. The follow-up call runs only when the
            // state actually flips.
            boolean mute = interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE;

            if (muted != mute) {
                muted = mute;
                a();
            }
        }

        @Override
        public void a(int action, int x, int y, long delay) {
            // Every action falls through to the default branch, so the coordinates and delay are
            // not used.
            switch (action) {
                default:
                    a();
                    break;
            }
        }

        @Override
        public void a(Bundle properties) {
            super.a(properties);

            // Both flags default to false when the properties bundle lacks the key; updateMode
            // then recomputes the Mode from them.
            lowBitAmbient =
                    properties.getBoolean("low_bit_ambient", false);
            burnInProtection =
                    properties.getBoolean("burn_in_protection", false);

            updateMode();
        }

        @Override
        public void a(boolean inAmbientMode) {
            super.a(inAmbientMode);

            // scheduleUpdate runs after the mode update. Entering ambient stops the tick chain,
            // because shouldDraw turns false; leaving ambient starts it again.
            inAmbient = inAmbientMode;
            updateMode();
            scheduleUpdate();
        }

        @Override
        public void b() {
            super.b();
            a();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Insets and surface size can arrive in either order. Each handler calls
            // updateBitmaps, which does nothing until both are known.
            round = insets.isRound();
            updateBitmaps();
        }

        @Override
        public void a(Canvas canvas, Rect bounds) {
            // dialBitmap is non-null only after updateBitmaps has run with round set, which also
            // makes the later unboxing of round safe.
            if(dialBitmap == null) {
                return;
            }
            // The shared calendar is reset to the current instant on every frame. Every field read
            // below, including the text digits, comes from this moment.
            calendar.setTimeInMillis(System.currentTimeMillis());
            switch (mode) {
                case NON_AMBIENT:
                    if(round) {
                        // Calculate seconds
                        float seconds = (calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f);

                        // Render seconds dial
                        canvas.save();
                        // 360 - 6 * seconds turns the dial backwards by 6 degrees a second, one
                        // full turn a minute. At 15.5 s the rotation is 360 - 93 = 267 degrees.
                        canvas.rotate(360f - (seconds * 6f), width / 2, height / 2);
                        canvas.drawBitmap(dialBitmap, 0, 0, paint);
                        canvas.restore();

                        // Draw battery dial
                        canvas.save();
                        // Maps level 0..100 to -90..+90 degrees around the centre. For example,
                        // level 75 gives 90 * 0.5 = 45 degrees, and level 50 leaves the dial
                        // unrotated.
                        canvas.rotate(90f * ((batteryLevel - 50f) / 50f), width / 2, height / 2);
                        canvas.drawBitmap(batteryBitmap, (width - batteryBitmap.getWidth()) / 2, (height - batteryBitmap.getHeight()) / 2, paint);
                        canvas.restore();

                        // Draw foreground bitmap
                        canvas.drawBitmap(baseBitmap, 0, 0, paint);

                        // Draw compass after base bitmap so it always gets drawn over the base.
                        canvas.save();
                        // Positive heading values turn the needle clockwise about the screen
                        // centre.
                        canvas.rotate(heading, width / 2, height / 2);
                        canvas.drawBitmap(compassBitmap, 0, 0, paint);
                        canvas.restore();

                        break;
                    }else{
                        // Draw bands of accumulating seconds
                        paint.setColor(Color.WHITE);
                        // drawPaint fills the whole canvas with the paint's colour, giving a white
                        // background under the bands.
                        canvas.drawPaint(paint);

                        // Seconds with millis
                        float seconds = (calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f);

                        canvas.save();
                        // The top band shows the current seconds. Each of the next three bands is
                        // rotated about the centre and shifted by a quarter minute (45, 30, 15 s),
                        // taken modulo 60 so the value stays in 0..60.
                        drawScrollingBand(canvas, seconds);
                        canvas.restore();

                        canvas.save();
                        canvas.rotate(-90, width / 2, height / 2);
                        drawScrollingBand(canvas, (seconds + 45) % 60);
                        canvas.restore();

                        canvas.save();
                        canvas.rotate(180, width / 2, height / 2);
                        drawScrollingBand(canvas, (seconds + 30) % 60);
                        canvas.restore();

                        canvas.save();
                        canvas.rotate(90, width / 2, height / 2);
                        drawScrollingBand(canvas, (seconds + 15) % 60);
                        canvas.restore();

                        // Draw battery dial
                        // Clip to the battery region
                        canvas.save();
                        // Drawing is clipped to a strip from 27% to 71% of the width and 80% to
                        // 88% of the height, so only a window of the sliding battery bitmap shows.
                        canvas.clipRect(0.27f * width, 0.80f * height, 0.71f * width, 0.88f * height);

                        // Battery level mapped to the range -1..1
                        float batteryDelta = (batteryLevel - 50f) / 50f;

                        // Get the position of the battery when full.
                        float end = 0.137f * batteryBitmap.getWidth(); // Unfull position
                        // Travel left after trimming end from both sides. With a 200 px bitmap,
                        // end is 27.4 and travel is 145.2.
                        float travel = batteryBitmap.getWidth() - 2f * end; // Excess space

                        // Starting X position in pixels for the bitmap.
                        float x = width / 2 - batteryBitmap.getWidth() / 2 - batteryDelta * (travel / 2);
                        // With width 320, a 200 px bitmap and level 100, batteryDelta is 1 and x =
                        // 160 - 100 - 72.6 = -12.6, so the bitmap slides left by half its travel.
                        // Level 0 slides it right by the same amount.
                        canvas.drawBitmap(batteryBitmap, x, 0.8f * height, paint);

                        // Undo the clipping
                        canvas.restore();

                        // Draw foreground bitmap
                        canvas.drawBitmap(baseBitmap, 0, 0, paint);

                        // Draw compass after base bitmap so it always gets drawn over the base.
                        canvas.save();
                        canvas.rotate(heading, width / 2, height / 2);
                        canvas.drawBitmap(compassBitmap, (width - compassBitmap.getWidth()) / 2, (height - compassBitmap.getHeight()) / 2, paint);
                        canvas.restore();

                        break;
                    }

                case BLACK_WHITE:
                    // The ambient layout uses a gray fill and only the shadow versions of the
                    // bitmaps. Each shadow is drawn only if buildShadows has produced it.
                    canvas.drawColor(Color.GRAY);

                    // Draw battery dial
                    if(batteryShadowBitmap != null){
                        // Same rotation and clipped-slide arithmetic as the interactive branches,
                        // applied to batteryShadowBitmap.
                        if(round) {
                            canvas.save();
                            canvas.rotate(90f * ((batteryLevel - 50f) / 50f), width / 2, height / 2);
                            canvas.drawBitmap(batteryShadowBitmap, (width - batteryShadowBitmap.getWidth()) / 2, (height - batteryShadowBitmap.getHeight()) / 2, paint);
                            canvas.restore();
                        }else{
                            // Clipped version
                            // Draw battery dial
                            // Clip to the battery region
                            canvas.save();
                            canvas.clipRect(0.27f * width, 0.80f * height, 0.71f * width, 0.88f * height);
                            // Battery level mapped to the range -1..1
                            float batteryDelta = (batteryLevel - 50f) / 50f;
                            // Get the position of the battery when full.
                            float end = 0.137f * batteryShadowBitmap.getWidth(); // Unfull position
                            float travel = batteryShadowBitmap.getWidth() - 2f * end; // Excess space
                            // Starting X position in pixels for the bitmap.
                            float x = width / 2 - batteryShadowBitmap.getWidth() / 2 - batteryDelta * (travel / 2);
                            canvas.drawBitmap(batteryShadowBitmap, x, 0.8f * height, paint);
                            // Undo the clipping
                            canvas.restore();
                        }
                    }
                    if(shadowBitmap != null)
                    {
                        // Draw shadow bitmap
                        canvas.drawBitmap(shadowBitmap, 0, 0, paint);
                    }
                    break;

                case LOW_BIT:
                    // Low-bit ambient draws only a black background; the digits come from the
                    // renderer after the switch.
                    canvas.drawColor(Color.BLACK);
                    break;

                case BURN_PROTECTION:
                    canvas.drawColor(Color.BLACK);
                    break;
            }

            // HOUR_OF_DAY gives 0..23 whatever is24Hour says. %02d pads to two characters, so 7
            // becomes "07" and charAt(1) always exists.
            final String hourStr = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            renderer.setHours(hourStr.charAt(0), hourStr.charAt(1));

            final String minuteStr = String.format("%02d", calendar.get(Calendar.MINUTE));
            renderer.setMinutes(minuteStr.charAt(0), minuteStr.charAt(1));
            // The 24-hour setting only chooses between blank AM/PM characters and a P or A marker.
            if(is24Hour){
                renderer.setAmPm(' ', ' ');
            }else{
                // A fresh Calendar in the default zone is used here rather than the shared one.
                // Hour 12 and later count as PM, so 12:05 shows PM.
                Calendar c = Calendar.getInstance();
                if(c.get(Calendar.HOUR_OF_DAY) >= 12){
                    renderer.setAmPm('P', 'M');
                }else{
                    renderer.setAmPm('A', 'M');
                }
            }

            int day = calendar.get(Calendar.DAY_OF_WEEK);

            // Calendar numbers the days SUNDAY = 1 to SATURDAY = 7, so the index runs from 0 to 6.
            final String weekday = dayNames[day - 1];
            renderer.setWeekday(weekday.charAt(0),weekday.charAt(1),weekday.charAt(2), weekday.charAt(3));

            final String dateStr = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            renderer.setDayOfMonth(dateStr.charAt(0), dateStr.charAt(1));

            // %06d zero-pads to six digits, so 1234 becomes "001234" and each digit goes to its
            // own slot.
            final String stepStr = String.format("%06d", steps);
            renderer.setSteps(stepStr.charAt(0),stepStr.charAt(1),stepStr.charAt(2),stepStr.charAt(3),stepStr.charAt(4),stepStr.charAt(5));

            // The renderer draws last, so the digits sit on top of every bitmap layer in every
            // mode.
            renderer.draw(canvas, width, height);
        }

        /**
         * Draws the seconds dial as a band scrolling along the top edge, clipped to a trapezoid.
         */
        private void drawScrollingBand(Canvas canvas, float seconds) {
            // The band is as tall as the dial bitmap. The trapezoid runs across the full top edge
            // and narrows by bandHeight on each side at its lower edge, matching the diagonal
            // corners between neighbouring bands.
            int bandHeight = dialBitmap.getHeight();
            int innerWidth = width - bandHeight;
            path.reset();
            path.moveTo(0f, 0f);
            path.lineTo(width, 0f);
            path.lineTo(width - bandHeight, bandHeight);
            path.lineTo(bandHeight, bandHeight);
            path.lineTo(0f, 0f);
            path.close();
            // The clip stays in force until the caller's restore, which is why each call is
            // wrapped in save/restore.
            canvas.clipPath(path);
            // Example with width 320, bandHeight 40 (innerWidth 280) and a 600 px dial: at 30 s,
            // offset = 140 - 300 = -160. This lies between -320 and 0, so only one copy is drawn,
            // at x = 20 - 160 = -140.
            float offset = innerWidth / 2 - seconds / 60f * dialBitmap.getWidth();
            // Draw an extra copy so the band wraps around without a gap
            if (offset > 0f) {
                // At 0 s, offset is 140, leaving a gap on the left. The extra copy goes at 20 +
                // 140 - 600 = -440.
                canvas.drawBitmap(dialBitmap, bandHeight / 2 + offset - dialBitmap.getWidth(), 0f, paint);
            } else if (offset < innerWidth - dialBitmap.getWidth()) {
                // At 55 s, offset = 140 - 550 = -410, which is below -320, leaving a gap on the
                // right. The extra copy goes at 20 - 410 + 600 = 210.
                canvas.drawBitmap(dialBitmap, bandHeight / 2 + offset + dialBitmap.getWidth(), 0f, paint);
            }
            canvas.drawBitmap(dialBitmap, bandHeight / 2 + offset, 0f, paint);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Receivers are registered only while visible. The time zone is therefore re-read
            // here, since changes made while hidden were never received.
            if (visible) {
                registerListeners();
                calendar.setTimeZone(TimeZone.getDefault());
                a();
            } else {
                unregisterListeners();
                // Stops the step polling chain while hidden. registerListeners restarts it through
                // a new fitness connection.
                handler.removeCallbacks(stepsPoller);
            }
            // Runs in both cases. It clears any pending tick and starts a new chain only if the
            // face is now visible and not ambient.
            scheduleUpdate();
        }

        @Override
        public void onDestroy() {
            // Pending ticks and step polls are removed before teardown, so no callback reaches a
            // destroyed engine.
            handler.removeMessages(0);
            handler.removeCallbacks(stepsPoller);
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            this.height = height;
            updateBitmaps();
        }

        private void updateBitmaps(){
            // Any of the three can still be null, depending on whether insets or surface size
            // arrived first.
            if(width == null || height == null || round == null){
                return;
            }
            Resources resources = getResources();
            // Render the seconds dial
            dialBitmap = round ? DialBitmaps.roundDial(width, height, resources) : DialBitmaps.squareDial(width, height, resources);
            // Render the base markings
            baseBitmap = round ? DialBitmaps.roundBase(width, height, resources, is24Hour) : DialBitmaps.squareBase(width, height, resources, is24Hour);

            // Each bitmap has a round and a square variant. The draw code positions and clips them
            // differently for each shape.
            batteryBitmap = round ? DialBitmaps.roundBattery(width, height, resources) : DialBitmaps.squareBattery(width, height, resources);

            // Render the Compass needle
            compassBitmap = round ? DialBitmaps.roundCompass(width, height, resources) : DialBitmaps.squareCompass(width, height, resources);

            // Clearing shadowBitmap defeats buildShadows' already-built check, so shadows are
            // rebuilt at the new size.
            shadowBitmap = null;

            buildShadows();

            // Runs after the bitmaps so the renderer is laid out for the same size and 24-hour
            // setting.
            renderer.setup(width, height, is24Hour);
        }

        private void updateMode(){
            applyMode(Mode.fromFlags(inAmbient, lowBitAmbient, burnInProtection));
        }

        private void applyMode(Mode newMode){
            // Renderer setters run only on an actual change, so repeated property or ambient
            // callbacks with the same result do nothing.
            if(newMode != mode){
                mode = newMode;
                switch (mode){
                    case NON_AMBIENT:
                        // Dots should be black
                        renderer.setColor(Color.BLACK);
                        // Fill them
                        renderer.setFilled(true);
                        // Don't shift them
                        renderer.setShifted(false);
                        // Enable transitions
                        renderer.setAnimated(true);
                        break;
                    case BLACK_WHITE:
                        // Dots should be black
                        renderer.setColor(Color.BLACK);
                        // Fill them
                        renderer.setFilled(true);
                        // Don't shift them
                        renderer.setShifted(false);
                        // Disable transitions
                        renderer.setAnimated(false);
                        // Makes sure shadows exist when entering the gray ambient layout, even if
                        // updateBitmaps ran before the base bitmap could be filtered.
                        buildShadows();
                        break;
                    case BURN_PROTECTION:
                        // Dots should be grey
                        renderer.setColor(Color.GRAY);

                        // Don't fill them
                        renderer.setFilled(false);

                        // Shift the dots a little bit
                        renderer.setShifted(true);
                        renderer.setAnimated(false);
                        break;
                    case LOW_BIT:
                        renderer.setColor(Color.GRAY);
                        renderer.setFilled(true);
                        // Don't shift them
                        renderer.setShifted(false);
                        // Disable transitions
                        renderer.setAnimated(false);
                        break;
                }
            }
        }

        private void buildShadows() {
            // Shadows are built only when neither burn-in protection nor low-bit ambient is set,
            // since the black ambient modes never draw them.
            if (!burnInProtection && !lowBitAmbient) {
                // Without a base bitmap there is nothing to filter. An existing shadowBitmap means
                // the work is already done, until updateBitmaps clears it.
                if (baseBitmap == null || shadowBitmap != null) {
                    return;
                }

                shadowBitmap = ShadowFilter.apply(baseBitmap);
                // batteryShadowBitmap is not cleared separately. It is overwritten whenever
                // shadowBitmap is rebuilt.
                batteryShadowBitmap = ShadowFilter.apply(batteryBitmap);
            }
        }

        private void registerListeners(){
            if(registered){
                return;
            }
            registered = true;

            // Register for timezone changes
            final IntentFilter timeZoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            // The battery registration that follows also returns the current sticky
            // ACTION_BATTERY_CHANGED intent. batteryLevel is therefore seeded at once, falling
            // back to -1 when the level extra is absent.
            registerReceiver(timeZoneReceiver, timeZoneFilter);

            // Register for battery changes
            batteryLevel = registerReceiver(
                    batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            ).getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // Setup sensor listener
            firstSensorReading = true;
            SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            // SENSOR_DELAY_UI delivers accelerometer readings at a rate suited to UI updates, and
            // sensorListener turns each one into a new heading.
            sensorManager.registerListener(
                    sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI
            );

            // Connect to Google Fitness
            connectFitness();
        }

        private void unregisterListeners(){
            if(!registered){
                return;
            }
            // The flag is cleared first, so a later registerListeners performs a full registration
            // again.
            registered = false;
            // Remove timezone listener
            unregisterReceiver(timeZoneReceiver);
            // Remove battery listener
            unregisterReceiver(batteryReceiver);

            // Remove sensor listener
            SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener);

            // Disconnect from google fitness
            disconnectFitness();
        }

        /* **** Fitness Code **** */

        private void connectFitness() {
            // Create a step counter client
            if (fitnessClient == null) {
                // A client is built only when none exists. Both connection callbacks are attached
                // before the connect call below.
                fitnessClient = new com.google.android.gms.common.api.c.a(getApplicationContext())
                        .a(com.google.android.gms.fitness.c.h)
                        .a()
                        .a(new com.google.android.gms.common.api.c.b() {
                                @Override
                                public void a(int cause) {
                                    // Cause codes 2 and 1 are logged with their own messages; any
                                    // other cause is not logged.
                                    if (cause == 2) {
                                        Log.d("Engine", "Fitness connection lost. Reason: Network Lost.");
                                    } else if (cause == 1) {
                                        Log.d("Engine", "Fitness connection lost. Reason: Service Disconnected");
                                    }
                                }

                                @Override
                                public void a(Bundle connectionHint) {
                                    Log.d("Engine", "Fitness connected");
                                    // Logs and calls readSteps, which starts the self-rescheduling
                                    // poll through stepsPoller.
                                    readSteps();
                                }
                            }
                        ).a(
                                new com.google.android.gms.common.api.c.c_2() {
                                    @Override
                                    public void a(com.google.android.gms.common.a_2 result) {
                                        Log.e("Engine", "Fitness connection failed: " + result);
                                        // Dropping the client lets the next registerListeners call
                                        // build a fresh one.
                                        fitnessClient = null;
                                    }
                                }
                        ).c();

                fitnessClient.b();
            }
        }

        private void disconnectFitness() {
            if (fitnessClient != null) {
                fitnessClient.c();
                // Cleared so connectFitness does not reuse a disconnected client.
                fitnessClient = null;
            }
        }

        private void readSteps() {
            // Read steps from fitness API
            if (fitnessClient != null) {
                // With no client the method does nothing, and because nothing is posted the
                // polling chain ends here.
                com.google.android.gms.fitness.c.i.a(fitnessClient, DataType.a_4)
                    .a(
                            new g<com.google.android.gms.fitness.b.b>() {
                                @Override
                                public void a(com.google.android.gms.fitness.b.b result) {
                                    Status status = result.a();
                                    // On the branch that logs the count, steps becomes the field
                                    // value of the first DataPoint, or stays 0 when stepData.d()
                                    // holds. On the error branch, steps keeps its previous value.
                                    // Either way stepsPoller is posted one second later, so reads
                                    // repeat about once a second while a client exists.
                                    int stepCount = 0;
                                    if (status.d()) {
                                        DataSet stepData = result.b();
                                        if (!stepData.d()) {
                                            DataPoint dp = stepData.c().get(0);
                                            stepCount = dp.a(com.google.android.gms.fitness.data.c.d).c();
                                        }
                                        Log.d("Engine", "Fitness data read: " + stepCount);
                                        // Save our steps
                                        steps = stepCount;
                                    } else {
                                        Log.e("Engine", "Fitness read data error: " + status);
                                    }
                                    // Schedule a new update
                                    handler.postDelayed(stepsPoller, 1000);
                                }
                            }
                    );
            }
        }

        private void scheduleUpdate(){
            // Removing pending ticks first keeps at most one tick chain alive.
            handler.removeMessages(0);
            if (shouldDraw()) {
                handler.sendEmptyMessage(0);
            }
        }

        private boolean shouldDraw(){
            // Frames are pushed only while the face is on screen and interactive.
            return isVisible() && !inAmbient;
        }

        /**
         * Redraws and schedules the next frame while visible and interactive.
         */
        private void onTick() {
            // Drawing happens on every tick. The next tick is scheduled only while shouldDraw
            // still holds, so the chain stops by itself when visibility or ambient state changes.
            a();
            if (shouldDraw()) {
                long timeMs = System.currentTimeMillis();
                // Aligns ticks to multiples of 16 ms of wall time. At 1005 ms, 1005 % 16 = 13, so
                // the delay is 3 ms; on an exact multiple the delay is a full 16 ms.
                long delayMs = UPDATE_RATE_MS - (timeMs % UPDATE_RATE_MS);
                handler.sendEmptyMessageDelayed(0, delayMs);
            }
        }

        private final BroadcastReceiver timeZoneReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Picks up the new default zone before the follow-up call.
                    calendar.setTimeZone(TimeZone.getDefault());
                    a();
                }
            };

        private final BroadcastReceiver batteryReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only stores the level. It shows up on the next drawn frame, and in ambient
                    // that frame may come later.
                    batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                }
            };

        /**
         * Provides step values at regular intervals.
         */
        private final Runnable stepsPoller =
                new Runnable() {
                    // readSteps posts this runnable again itself, so the loop continues only while
                    // a fitness client exists.
                    @Override
                    public void run() {
                        // Get the latest step count, and re-schedule an update.
                        readSteps();
                    }
                };

        /**
         * Listener for changes in orientation
         */
        private final SensorEventListener sensorListener =
                new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Smooth the raw accelerometer readings.
                        float x = event.values[0];
                        // values[0..2] are the accelerometer readings on the x, y and z axes.
                        float y = event.values[1];
                        float z = event.values[2];

                        // The first reading after registration is copied straight in, so the
                        // filter does not start from zero.
                        if (firstSensorReading) {
                            smoothedX = x;
                            smoothedY = y;
                            smoothedZ = z;
                            firstSensorReading = false;
                        } else {
                            // Example: with smoothedX at 0 and a reading of 10, smoothedX becomes
                            // 0 + 10 / 5 = 2.
                            smoothedX += ((x - smoothedX) / smoothingFactor);
                            smoothedY += ((y - smoothedY) / smoothingFactor);
                            smoothedZ += ((z - smoothedZ) / smoothingFactor);
                        }
                        // Sum of the tilt angles in the three axis planes
                        float orientation = Math.round(Math.toDegrees(Math.atan2(smoothedX, smoothedY)));
                        // Each rounded atan2 term lies between -180 and 180 degrees, so the sum
                        // ranges over -540..540. canvas.rotate accepts angles outside one turn.
                        orientation += Math.round(Math.toDegrees(Math.atan2(smoothedX, smoothedZ)));
                        orientation += Math.round(Math.toDegrees(Math.atan2(smoothedZ, smoothedY)));

                        heading = orientation;

                    }

                    // Accuracy changes are ignored; only the readings affect the heading.
                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
    }
}
