package com.evdevel.jasauploadapkplaystore.wdg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to the full height of its rows, for lists that sit inside a scrolling
 * page (reviews, ratings, working hours, order lines), where a plain ListView would show a single row.
 */
public class ExpandedHeightListView extends ListView {

    public ExpandedHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always expanded: every row is measured and laid out at once, so a long list gets no row
        // recycling.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        // Keeps the full height on later passes; needs layout params from a parent.
        getLayoutParams().height = getMeasuredHeight();
    }
}
