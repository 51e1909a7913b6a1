package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description: the type that getDescription() returns, keeping the
 * text it is given. The charts do not draw it.
 */
public class Description extends ComponentBase {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }
}
