package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart's BarChart view: draws each entry of its BarData as a rectangle from
 * zero to the value, the bar width wide, in the colour of the entry's index, with the value above it.
 */
public class BarChart extends Chart<BarData> {

    private final Paint mBarPaint = new Paint();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Widens the x range by half a bar on each side, so the outer bars show whole. */
    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        mXMin -= mData.getBarWidth() / 2f;
        mXMax += mData.getBarWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float top = pixelY(Math.max(e.getY(), 0f));
                mBarPaint.setColor(set.getColor(j));
                canvas.drawRect(pixelX(e.getX() - half), top, pixelX(e.getX() + half),
                        pixelY(Math.min(e.getY(), 0f)), mBarPaint);
                drawValue(canvas, set, e.getY(), pixelX(e.getX()), top);
            }
        }
    }
}
