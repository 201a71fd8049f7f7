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
 * The tab bar of the settings screen. It holds one tab per {@link AppUtils.AccountSettingTab}, each
 * with a custom view (tab_menu_text and its underline tab_menu_line) that the settings fragment
 * colours; clearing the tabs puts them back, so the bar never lacks one.
 */
public class AccountSettingTabLayout extends TabLayout {

    /**
     * Tabs are added at construction, so the bar is full before any caller touches it.
     */
    public AccountSettingTabLayout(Context context) {
        super(context);
        addSettingTabs();
    }

    public AccountSettingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addSettingTabs();
    }

    /**
     * Clearing always leaves the full set, because the tabs are added back at once.
     */
    @Override
    public void removeAllTabs() {
        super.removeAllTabs();
        addSettingTabs();
    }

    /**
     * One tab per enum value, in declaration order, so a tab's position is the value's ordinal;
     * reordering the enum reorders the tabs. Each view is inflated unattached, because addTab
     * attaches the custom view itself.
     */
    private void addSettingTabs() {
        for (AppUtils.AccountSettingTab settingTab : AppUtils.AccountSettingTab.values()) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_menu_account_setting, this, false);
            ((TextView) view.findViewById(R.id.tab_menu_text)).setText(settingTab.getTitleRes());
            addTab(newTab().setCustomView(view));
        }
    }
}
