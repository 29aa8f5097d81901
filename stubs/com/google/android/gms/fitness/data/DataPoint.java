/*
 * Stand-in for the fitness service's data point: one field's integer value.
 */
package com.google.android.gms.fitness.data;

public class DataPoint {
    private final c field;
    private final int value;

    public DataPoint(c field, int value) {
        this.field = field;
        this.value = value;
    }

    /** The value of a field, or 0 for a field this point lacks. */
    public Value a(c field) {
        return new Value(field == this.field ? value : 0);
    }

    /** A field's value. */
    public static class Value {
        private final int value;

        Value(int value) {
            this.value = value;
        }

        public int c() {
            return value;
        }
    }
}
