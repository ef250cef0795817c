/*
 * Stand-in for MPAndroidChart: ready colour palettes for chart slices and bars (colours chosen
 * here: soft, bright, saturated, blue-green and pastel sets).
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public final class ColorTemplate {
    /**
     * These palettes hold other colours than the same-named palettes in MPAndroidChart, so slices
     * and bars show other shades here.
     */
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(190, 235, 160), Color.rgb(250, 245, 150), Color.rgb(250, 205, 150),
            Color.rgb(175, 215, 245), Color.rgb(245, 160, 160)};
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(220, 60, 110), Color.rgb(250, 150, 30), Color.rgb(250, 220, 40),
            Color.rgb(90, 190, 80), Color.rgb(40, 140, 220)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 40), Color.rgb(230, 120, 0), Color.rgb(230, 190, 0),
            Color.rgb(50, 150, 60), Color.rgb(120, 60, 170)};
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(200, 235, 235), Color.rgb(140, 205, 210), Color.rgb(90, 170, 180),
            Color.rgb(50, 130, 150), Color.rgb(20, 90, 110)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(180, 160, 210), Color.rgb(230, 180, 200), Color.rgb(170, 210, 200),
            Color.rgb(240, 215, 170), Color.rgb(170, 195, 230)};

    private ColorTemplate() {
    }

    /** Android's holo blue. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
