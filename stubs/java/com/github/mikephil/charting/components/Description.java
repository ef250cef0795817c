/*
 * Stand-in for MPAndroidChart: the description text of a chart (the app only hides it).
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
