package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis: the enabled flag and the side of the chart the axis is on.
 * The charts draw it as a plain line on that side.
 */
public class XAxis extends ComponentBase {

    /** The side of the chart the x axis is drawn on. */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
