/*
 * Stand-in for MPAndroidChart: a bar at x, either one value or a stack of values (its y is then
 * their sum).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float v : vals) sum += v;
        return sum;
    }

    /** The stacked values, or null for a single value. */
    public float[] getYVals() {
        return yVals;
    }
}
