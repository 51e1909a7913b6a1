package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's LineChart view: draws each data set of its LineData as a polyline
 * through its entries in their order, in the set's colour and line width, with circles and values
 * where the set asks for them.
 */
public class LineChart extends Chart<LineData> {

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (j == 0) {
                    path.moveTo(pixelX(e.getX()), pixelY(e.getY()));
                } else {
                    path.lineTo(pixelX(e.getX()), pixelY(e.getY()));
                }
            }
            mLinePaint.setColor(set.getColor(0));
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, mLinePaint);

            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                // Circles take the set's entry colours here, while MPAndroidChart's LineChart
                // paints them in the data set's own circle colours.
                if (set.isDrawCirclesEnabled()) {
                    mCirclePaint.setColor(set.getColor(j));
                    canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY()), dp(4f), mCirclePaint);
                }
                drawValue(canvas, set, e.getY(), pixelX(e.getX()), pixelY(e.getY()));
            }
        }
    }
}
