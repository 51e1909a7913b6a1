package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry: one bar, an x and a y value, and the object the caller
 * attaches to it (kept, not drawn).
 */
public class BarEntry extends Entry {

    private final Object data;

    public BarEntry(float x, float y, Object data) {
        super(x, y);
        this.data = data;
    }
}
