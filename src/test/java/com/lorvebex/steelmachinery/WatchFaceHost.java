package com.lorvebex.steelmachinery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/**
 * The host example: plays the Wear system's part for the watch face under Robolectric. It gives
 * the device a battery, an accelerometer and the day's steps, starts the service, gives the engine
 * a round and a square screen, and writes each screen in each mode to target/preview. Run it with
 * mvn -q test -Dtest=WatchFaceHost; -Dbattery, -Dsteps, -Daccelerometer=x,y,z and -Dhours=12|24
 * change what the system reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {

    /**
     * A screen: a surface over a bitmap, which the host clears to black for each frame.
     */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        public final Bitmap bitmap;
        public int frames;
        /** The wall clock's hour of day when the last frame was posted, which its AM/PM shows. */
        public int hour;

        Screen(int size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            bitmap.eraseColor(Color.BLACK);
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /** Gives the device its battery level and an accelerometer, as the system would. */
    public static Sensor device(int batteryLevel) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        return accelerometer;
    }

    /** Starts the service, takes its engine and shows it on a 320 px screen of the given shape. */
    public static android.support.wearable.a.a.a_2 show(boolean round, Screen screen) {
        MyWatchFace service = Robolectric.setupService(MyWatchFace.class);
        android.support.wearable.a.a.a_2 engine = (android.support.wearable.a.a.a_2) service.onCreateEngine();
        engine.onCreate(screen);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(), screen.bitmap.getHeight());
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Reports an accelerometer reading to the listeners. */
    public static void tilt(Sensor accelerometer, float x, float y, float z) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z})
                        .setTimestamp(System.nanoTime()).build());
    }

    /** Lets the main looper run for a while. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Reports the screen's properties and ambient mode, then a time tick. */
    public static void ambient(android.support.wearable.a.a.a_2 engine, boolean lowBit, boolean burnIn) {
        Bundle properties = new Bundle();
        properties.putBoolean("low_bit_ambient", lowBit);
        properties.putBoolean("burn_in_protection", burnIn);
        engine.a(properties);
        engine.a(true);
        engine.b();
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    @Test
    public void run() throws Exception {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, System.getProperty("hours", "12"));
        Sensor accelerometer = device(Integer.getInteger("battery", 70));
        com.google.android.gms.fitness.c.i.record(Integer.getInteger("steps", 4321), System.currentTimeMillis());
        String[] reading = System.getProperty("accelerometer", "3,6,5").split(",");
        File folder = new File("target/preview");
        folder.mkdirs();
        for (boolean round : new boolean[] {true, false}) {
            String shape = round ? "round" : "square";
            Screen screen = new Screen(320);
            android.support.wearable.a.a.a_2 engine = show(round, screen);
            tilt(accelerometer, Float.parseFloat(reading[0]), Float.parseFloat(reading[1]), Float.parseFloat(reading[2]));
            idle(1500);
            write(screen, new File(folder, shape + ".png"));
            ambient(engine, false, false);
            write(screen, new File(folder, shape + "-ambient.png"));
            ambient(engine, true, false);
            write(screen, new File(folder, shape + "-low-bit.png"));
            ambient(engine, false, true);
            write(screen, new File(folder, shape + "-burn-in.png"));
            engine.onVisibilityChanged(false);
            engine.onDestroy();
        }
    }

    private static void write(Screen screen, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
