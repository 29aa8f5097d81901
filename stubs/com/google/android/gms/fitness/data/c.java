/*
 * Stand-in for the fitness service's data fields; d is the steps field.
 */
package com.google.android.gms.fitness.data;

public class c {
    public static final c d = new c();
}
