/*
 * Stand-in for the fitness service's daily-total result: its status and its data set.
 */
package com.google.android.gms.fitness.b;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

public class b {
    private final Status status;
    private final DataSet dataSet;

    public b(Status status, DataSet dataSet) {
        this.status = status;
        this.dataSet = dataSet;
    }

    public Status a() {
        return status;
    }

    public DataSet b() {
        return dataSet;
    }
}
