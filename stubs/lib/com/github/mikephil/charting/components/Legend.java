package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: the type that getLegend() returns, holding only the enabled
 * flag. The charts draw no legend.
 */
public class Legend extends ComponentBase {
}
