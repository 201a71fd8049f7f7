/*
 * Builds the driver information screen as a ViewPager of child pages linked to a custom tab
 * layout. onCreate creates the pager adapter once per fragment instance, and each onCreateView
 * binds it to new views through setupViews and setupPagerAndTabs. Selecting a tab moves the pager,
 * records selectedTab and recolours the tabs; page swipes reach the tabs through the page-change
 * listener and so follow the same path. selectedTab outlives view recreation and picks the tab
 * selected on the next setup.
 */
package com.evdevel.jasauploadapkplaystore.fragment.driver;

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
import com.evdevel.jasauploadapkplaystore.adapter.driver.DriverInfoPagerAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.wdg.tl.DriverInfoLayout;

public class DriverInfoFragment extends Fragment {
    /**
     * View holder built per onCreateView; the toolbar title lives in the host activity's layout,
     * so that layout must contain it.
     */
    public static class DriverInfoViews {
        public final DriverInfoLayout tabLayout;
        public final ViewPager pager;
        public final TextView toolbarTitle;

        public DriverInfoViews(View root, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            pager = (ViewPager) root.findViewById(R.id.driver_info_pager);
            tabLayout = (DriverInfoLayout) root.findViewById(R.id.driver_info_tab);
        }
    }

    private static final String TAG = DriverInfoFragment.class.getSimpleName();

    // UI-related fields
    private View rootView;
    private DriverInfoViews views;

    // Data-related fields
    private DriverInfoPagerAdapter pagerAdapter;
    /**
     * Starts at 0 and keeps the last selected tab while this instance lives, so a recreated view
     * reopens on that tab.
     */
    private int selectedTab;
    private SessionManager sessionManager;

    /**
     * Setup this screen by adding pagers and tabs.
     */
    private void setupViews() {
        // The toolbar title depends on the app_type integer resource: 1 shows the app name, any
        // other value the driver update title.
        int appType = getResources().getInteger(R.integer.app_type);

        // Toolbar
        TextView titleTextView = views.toolbarTitle;

        if (appType == 1) {
            titleTextView.setText(getString(R.string.app_name));
        } else {
            titleTextView.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        // Setup data
        sessionManager = new SessionManager(getActivity());

        // Content
        setupPagerAndTabs();

        // Select the remembered tab
        views.tabLayout.getTabAt(selectedTab).select();

        // Custom tab styles
        updateTabStyles();
    }

    /**
     * Setup the {@link ViewPager}, its {@link DriverInfoPagerAdapter}
     * and the linked {@link DriverInfoLayout}.
     */
    private void setupPagerAndTabs() {
        // The adapter comes from onCreate, so pages are supplied through the child fragment
        // manager of this same instance each time.
        views.pager.setAdapter(pagerAdapter);

        views.tabLayout.removeAllTabs();
        // Forwards pager swipes to the tab layout, which selects the matching tab and so triggers
        // onTabSelected below.
        views.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(views.tabLayout));

        views.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Switches pages without animation; the pager's current item is set before
                // updateTabStyles, which reads it to decide which tab is active.
                views.pager.setCurrentItem(tab.getPosition(), false);
                selectedTab = tab.getPosition();
                updateTabStyles();
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Update the UI style of the tabs.
     */
    private void updateTabStyles() {
        int currentSelectedTabIndex = views.pager.getCurrentItem();
        // Loops over every TabType value, so the tab layout must hold at least that many tabs,
        // each with a custom view containing the text and line views.
        int totalTabs = AppUtils.TabType.values().length;

        for (int i = 0; i < totalTabs; i++) {
            View tabView = views.tabLayout.getTabAt(i).getCustomView();
            TextView text = (TextView) tabView.findViewById(R.id.tab_menu_text);
            View line = tabView.findViewById(R.id.tab_menu_line);

            // The active tab gets the accent colour on text and line; every other tab gets the
            // inactive colours and a white text background.
            if (currentSelectedTabIndex == i) {
                AppUtils.setAccentColor(getContext(), text);
                AppUtils.setAccentColor(getContext(), line);
            } else {
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.driver_info_tab_menu_text_inactive));
                text.setBackgroundColor(Color.WHITE);
                line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.driver_info_tab_menu_line_inactive));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance with the child manager, so the pages belong to this
        // fragment rather than the activity.
        pagerAdapter = new DriverInfoPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_info, container, false);
        views = new DriverInfoViews(rootView, getActivity());
        rootView.setTag(views);

        setupViews();

        return rootView;
    }
}
