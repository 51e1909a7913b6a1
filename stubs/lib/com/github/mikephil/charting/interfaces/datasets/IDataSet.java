package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's IDataSet: what ChartData and the chart views read from a data set
 * (its entries, colours and value text settings).
 */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The colour of the entry at index; the colours repeat when there are fewer than entries. */
    int getColor(int index);

    void setValueTextSize(float size);

    float getValueTextSize();

    boolean isDrawValuesEnabled();
}
