/*
 * Shows the account settings as a tab strip over a pager whose pages come from an adapter built
 * once per fragment instance on the child fragment manager. Each new view sets the activity
 * toolbar title, links the pager and tab layout both ways, selects the remembered tab and restyles
 * all tabs so only the current one carries the accent color.
 */
package com.evdevel.jasauploadapkplaystore.fragment.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.adapter.account.AccountSettingPagerAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.wdg.tl.AccountSettingTabLayout;

public class AccountSettingFragment extends Fragment {

    // View
    private View rootView;
    private AccountSettingViews views;

    // Tag
    private static final String TAG = AccountSettingFragment.class.getSimpleName();

    // Tab
    private AccountSettingPagerAdapter pagerAdapter;
    /**
     * Last selected tab index, starting at 0; it lives on the fragment, not the view, so a
     * recreated view reopens on the tab the user last picked.
     */
    private int currentTab;

    // Session Manager
    private SessionManager session;

    /**
     * Making the adapter here rather than in onCreateView gives every view of this fragment
     * instance the same adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Do default
        super.onCreate(savedInstanceState);

        // Init pager adapter
        pagerAdapter = new AccountSettingPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = layoutInflater.inflate(R.layout.frg_act_stg, container, false);

        // Init Views
        views = new AccountSettingViews(getActivity(), rootView);

        // Set View Holder
        rootView.setTag(views);

        // Setup fragment
        setupToolbar();

        return rootView;
    }

    private void setupToolbar() {
        // Set toolbar title
        views.toolbarTitle.setText(getString(R.string.account_setting_toolbar_title));

        // Init Session Manager
        session = new SessionManager(getActivity());

        // Setup listing tab
        setupTabs();
    }

    /**
     * configurePager runs first so the selection listener is attached before select(); selecting a
     * tab that is already selected fires onTabReselected instead, so the styles are painted
     * directly afterwards.
     */
    private void setupTabs() {
        // Configure pager
        configurePager();

        // Select default menu
        views.tabLayout.getTabAt(currentTab).select();

        // Update tab style
        updateTabStyles();
    }

    private void configurePager() {
        // Configure pager adapter
        views.pager.setAdapter(pagerAdapter);

        // Configure tab layout
        views.tabLayout.removeAllTabs();
        // Pager swipes move the tab indicator; the listener below covers the other direction, tab
        // taps moving the pager.
        views.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(views.tabLayout));
        views.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // The pager moves before updateTabStyles because the style pass reads the pager's
            // current item; false jumps to the page without smooth scrolling.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Set current tab position
                views.pager.setCurrentItem(tab.getPosition(), false);

                // Save current tab
                currentTab = tab.getPosition();

                // Update tab style
                updateTabStyles();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Example: with three tab values and current item 1, tab 1 gets the accent color on its text
     * and line, while tabs 0 and 2 get the inactive colors and a white text background.
     */
    private void updateTabStyles() {
        // Default vars
        int currentPosition = views.pager.getCurrentItem();
        // The count comes from the enum, not the tab layout, so each value needs a tab whose
        // custom view holds tab_menu_text and tab_menu_line.
        int size = AppUtils.AccountSettingTab.values().length;

        // Loop for each item
        for (int index = 0; index < size; index++) {
            // Store tab items into a var
            View tabs = views.tabLayout.getTabAt(index).getCustomView();
            TextView menuText = (TextView) tabs.findViewById(R.id.tab_menu_text);
            View menuLine = tabs.findViewById(R.id.tab_menu_line);

            if (currentPosition == index) {
                // Style when enabled
                AppUtils.setAccentColor(getContext(), menuText);
                AppUtils.setAccentColor(getContext(), menuLine);
            } else {
                // Style when disabled
                menuText.setTextColor(ContextCompat.getColor(getContext(), R.color.account_setting_tab_menu_text_inactive));
                menuText.setBackgroundColor(Color.WHITE);
                menuLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_setting_tab_menu_line_inactive));
            }
        }
    }

    /**
     * toolbarTitle is found in the hosting activity, the pager and tab layout in this fragment's
     * root view.
     */
    public static class AccountSettingViews {
        public final TextView toolbarTitle;
        public final ViewPager pager;
        public final AccountSettingTabLayout tabLayout;

        public AccountSettingViews(Activity activity, View view) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            pager = (ViewPager) view.findViewById(R.id.account_setting_pager);
            tabLayout = (AccountSettingTabLayout) view.findViewById(R.id.account_setting_tab);
        }
    }

}
