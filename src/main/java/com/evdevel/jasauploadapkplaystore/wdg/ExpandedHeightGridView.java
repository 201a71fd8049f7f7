package com.evdevel.jasauploadapkplaystore.wdg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Expandable height grid view: when expanded it measures to the full height of its rows, so a
 * whole grid shows inside a scrolling page.
 */
public class ExpandedHeightGridView extends GridView {
    /**
     * False by default, so the view behaves as a plain GridView until setExpanded(true); the
     * change applies at the next measure.
     */
    private boolean expanded = false;

    public ExpandedHeightGridView(Context context) {
        super(context);
    }

    public ExpandedHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's 30 size bits (the
            // top two hold the mode), so AT_MOST lets the grid take the height of all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            // Storing the measured height in the layout params keeps the full height on later
            // layout passes; the view must have layout params, i.e. sit in a parent.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
