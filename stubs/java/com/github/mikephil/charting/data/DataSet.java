/*
 * Stand-in for MPAndroidChart: a labelled list of entries with the colours they are drawn in
 * (one colour each, repeated from the start when there are more entries than colours).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final String label;
    private List<T> values;
    private List<Integer> colors = new ArrayList<>(Collections.singletonList(ColorTemplate.getHoloBlue()));
    private boolean drawIcons = true;
    private float valueTextSize = 12f;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public List<T> getValues() {
        return values;
    }

    public void setValues(List<T> values) {
        this.values = values;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** The colour entry i is drawn in. */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
