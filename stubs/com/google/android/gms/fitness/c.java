/*
 * Stand-in for the fitness service's history, under the obfuscated names that MyWatchFace calls.
 * It keeps the device's step deltas with their times; record adds one, as the device's step
 * sensor would, and the daily total sums those since local midnight.
 */
package com.google.android.gms.fitness;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class c {
    /** The history API, to add to a client. */
    public static final String h = "fitness.history";

    /** The history API. */
    public static class i {
        private static final List<long[]> deltas = new ArrayList<>();

        /** Records a step delta at the given time. */
        public static synchronized void record(int steps, long timeMillis) {
            deltas.add(new long[] {timeMillis, steps});
        }

        /** Forgets every delta. */
        public static synchronized void clear() {
            deltas.clear();
        }

        /** Reads today's total of the data type through a connected client. */
        public static synchronized Pending a(com.google.android.gms.common.api.c client, DataType type) {
            if (!client.canCall(h)) {
                return new Pending(new com.google.android.gms.fitness.b.b(new Status(17, "not connected"), null));
            }
            Calendar midnight = Calendar.getInstance();
            midnight.setTimeInMillis(System.currentTimeMillis());
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long total = 0;
            boolean any = false;
            for (long[] delta : deltas) {
                if (delta[0] >= midnight.getTimeInMillis()) {
                    total += delta[1];
                    any = true;
                }
            }
            List<DataPoint> points = new ArrayList<>();
            if (any) {
                points.add(new DataPoint(com.google.android.gms.fitness.data.c.d, (int) total));
            }
            return new Pending(new com.google.android.gms.fitness.b.b(new Status(0, "success"), new DataSet(points)));
        }
    }

    /** A result that reaches its callback on the main looper. */
    public static class Pending {
        private final com.google.android.gms.fitness.b.b result;

        Pending(com.google.android.gms.fitness.b.b result) {
            this.result = result;
        }

        public void a(g<com.google.android.gms.fitness.b.b> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
        }
    }
}
