/*
 * Stand-in for MPAndroidChart: a y axis (left or right of a bar chart).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
