package com.marozzi.segmentedtab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for segmentedtab's SegmentedGroup: a row of SegmentedTabs. Tapping a tab marks it selected
 * and the others not, and tells the listener the tab and its index in the group.
 */
public class SegmentedGroup extends LinearLayout {

    /** Told which tab was tapped. */
    public interface OnSegmentedGroupListener {
        void onSegmentedTabSelected(SegmentedTab tab, int checkedId);
    }

    private OnSegmentedGroupListener listener;

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSegmentedGroupListener(OnSegmentedGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof SegmentedTab) {
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select((SegmentedTab) v);
                }
            });
        }
    }

    private void select(SegmentedTab tab) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SegmentedTab) {
                child.setSelected(child == tab);
            }
        }
        if (listener != null) {
            listener.onSegmentedTabSelected(tab, indexOfChild(tab));
        }
    }
}
