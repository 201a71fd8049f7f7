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
 * order (status, waiting jobs, job history), each with a custom view (tab_menu_text and its
 * underline tab_menu_line) that DriverInfoFragment colours; clearing the tabs puts them back.
 */
public class DriverInfoLayout extends TabLayout {

    /** Tab titles by position, in the order of DriverInfoPagerAdapter's pages. */
    private static final int[] TITLES = {
            R.string.driver_info_tab_status,
            R.string.driver_info_tab_waiting,
            R.string.driver_info_tab_history
    };

    public DriverInfoLayout(Context context) {
        super(context);
        addDriverTabs();
    }

    public DriverInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDriverTabs();
    }

    @Override
    public void removeAllTabs() {
        super.removeAllTabs();
        addDriverTabs();
    }

    private void addDriverTabs() {
        int count = AppUtils.TabType.values().length;
        for (int i = 0; i < count; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_driver_info, this, false);
            ((TextView) view.findViewById(R.id.tab_menu_text)).setText(TITLES[i]);
            addTab(newTab().setCustomView(view));
        }
    }
}
