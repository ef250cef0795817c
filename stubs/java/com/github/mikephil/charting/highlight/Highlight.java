/*
 * Stand-in for MPAndroidChart: a highlighted value of a chart. The app only clears highlights
 * (highlightValues(null)), so it holds nothing.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
