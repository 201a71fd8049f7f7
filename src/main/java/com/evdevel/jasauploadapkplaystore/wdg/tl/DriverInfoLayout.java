package com.evdevel.jasauploadapkplaystore.wdg.tl;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

/**
 * The tab bar of the driver screen. It holds one tab per {@link AppUtils.TabType}, in the pager's
 * order (account, waiting jobs, job history), each with a custom view (tab_menu_text and its
 * underline tab_menu_line) that DriverInfoFragment colours; clearing the tabs puts them back.
 */
public class DriverInfoLayout extends TabLayout {

    /**
     * Tabs are added at construction, so the bar is full before any caller touches it.
     */
    public DriverInfoLayout(Context context) {
        super(context);
        addDriverTabs();
    }

    public DriverInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDriverTabs();
    }

    /**
     * Clearing always leaves the full set, because the tabs are added back at once.
     */
    @Override
    public void removeAllTabs() {
        super.removeAllTabs();
        addDriverTabs();
    }

    /**
     * One tab per enum value, in declaration order; the pager's pages must keep the same order.
     * Each view is inflated unattached, because addTab attaches it.
     */
    private void addDriverTabs() {
        for (AppUtils.TabType tabType : AppUtils.TabType.values()) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_driver_info, this, false);
            ((TextView) view.findViewById(R.id.tab_menu_text)).setText(tabType.getTitleRes());
            addTab(newTab().setCustomView(view));
        }
    }
}
