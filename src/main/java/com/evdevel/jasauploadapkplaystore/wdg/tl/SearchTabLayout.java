package com.evdevel.jasauploadapkplaystore.wdg.tl;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils.SearchTab;

/**
 * The tabs of the product search, one per {@link SearchTab}, each with a custom view holding its
 * title (tab_menu_text) and an underline (tab_menu_line) that the search screen colours.
 */
public class SearchTabLayout extends TabLayout {

    /**
     * Adds no tabs itself: the bar stays empty until removeAllTabs is first called.
     */
    public SearchTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the tabs, then adds the search tabs afresh, so the layout always holds one tab per
     * search type right after this call.
     */
    @Override
    public void removeAllTabs() {
        super.removeAllTabs();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (SearchTab type : SearchTab.values()) {
            // Inflated unattached, because addTab attaches the custom view; the parent only
            // supplies its layout params. Tab order follows the enum's declaration order.
            View tabView = inflater.inflate(R.layout.tab_search, this, false);
            ((TextView) tabView.findViewById(R.id.tab_menu_text)).setText(type.getTitleRes());
            addTab(newTab().setCustomView(tabView));
        }
    }
}
