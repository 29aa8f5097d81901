/*
 * Stand-in for the fitness service's data set.
 */
package com.google.android.gms.fitness.data;

import java.util.List;

public class DataSet {
    private final List<DataPoint> points;

    public DataSet(List<DataPoint> points) {
        this.points = points;
    }

    /** Whether the set has no data points. */
    public boolean d() {
        return points.isEmpty();
    }

    /** The data points. */
    public List<DataPoint> c() {
        return points;
    }
}
