/*
 * Stand-in for the fitness service's data types; a_4 is the step-count delta.
 */
package com.google.android.gms.fitness.data;

public class DataType {
    public static final DataType a_4 = new DataType();
}
