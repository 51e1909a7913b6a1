package com.marozzi.segmentedtab;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Stand-in for segmentedtab's SegmentedTab: a button inside a SegmentedGroup, selected when tapped.
 */
public class SegmentedTab extends AppCompatButton {

    public SegmentedTab(Context context) {
        super(context);
    }

    public SegmentedTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
