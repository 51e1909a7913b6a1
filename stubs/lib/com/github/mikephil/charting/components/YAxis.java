package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis: the type that getAxisRight() returns, holding only the
 * enabled flag. The charts draw no y axis.
 */
public class YAxis extends ComponentBase {
}
