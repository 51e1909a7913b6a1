package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's IBarDataSet: the type of a bar data set in BarData.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {
}
