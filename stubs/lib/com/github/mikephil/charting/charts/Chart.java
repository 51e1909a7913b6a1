package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Stand-in for MPAndroidChart's Chart and BarLineChartBase views: what BarChart and LineChart share.
 * It keeps the data it is given and the axis, legend and description settings, maps values onto the
 * view for the subclasses, and draws the x axis as a plain line. No gestures, no animation.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final Legend mLegend = new Legend();
    protected final Description mDescription = new Description();
    protected boolean mTouchEnabled = true;

    /** The value range shown, set from the data by notifyDataSetChanged. */
    protected float mXMin, mXMax, mYMin, mYMax;

    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(dp(1f));
        mValuePaint.setColor(Color.DKGRAY);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Keeps the data (null clears it) and takes its range; call invalidate() to redraw. */
    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Takes the range again from the data, after its entries changed. */
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        calcMinMax();
    }

    /** The data's range, with zero always on the y scale; no entries give 0 to 0. */
    protected void calcMinMax() {
        if (mData.getYMin() > mData.getYMax()) {
            mXMin = mXMax = mYMin = mYMax = 0f;
            return;
        }
        mXMin = mData.getXMin();
        mXMax = mData.getXMax();
        mYMin = Math.min(0f, mData.getYMin());
        mYMax = Math.max(0f, mData.getYMax());
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Draws the data at once, at full height: the stand-in does not animate. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        drawData(canvas);
        if (mXAxis.isEnabled()) {
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? pixelY(mYMin) : pixelY(mYMax);
            canvas.drawLine(contentLeft(), y, contentRight(), y, mAxisPaint);
        }
    }

    /** Draws the data sets, each in its colours. */
    protected abstract void drawData(Canvas canvas);

    /** Draws value as text centred above (x, y) in the pixels of the view, if the set shows values. */
    protected void drawValue(Canvas canvas, IDataSet<?> set, float value, float x, float y) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        String text = value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
        canvas.drawText(text, x, y - dp(3f), mValuePaint);
    }

    protected float pixelX(float x) {
        float left = contentLeft();
        float right = contentRight();
        float range = mXMax - mXMin;
        return range == 0f ? (left + right) / 2f : left + (x - mXMin) / range * (right - left);
    }

    protected float pixelY(float y) {
        float top = getPaddingTop() + dp(20f);
        float bottom = getHeight() - getPaddingBottom() - dp(10f);
        float range = mYMax - mYMin;
        return range == 0f ? bottom : bottom - (y - mYMin) / range * (bottom - top);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float contentLeft() {
        return getPaddingLeft() + dp(10f);
    }

    private float contentRight() {
        return getWidth() - getPaddingRight() - dp(10f);
    }
}
