/*
 * Shows the search pages in a ViewPager with a SearchTabLayout above it. Swipes move the tab
 * indicator, and tab taps move the pager. selectedTab is remembered in a field across view
 * recreation. After each selection the tabs are recolored so that only the current one carries the
 * accent color. reloadCurrentPage restarts loading on the visible product page.
 */
package com.evdevel.jasauploadapkplaystore.b.search;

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
import com.evdevel.jasauploadapkplaystore.adapter.SearchPagerAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils.SearchTab;
import com.evdevel.jasauploadapkplaystore.wdg.tl.SearchTabLayout;

/**
 * Fragment terkait dengan tampilan pencarian produk dengan memanfaatkan Tab
 */

public class SearchTabFragment extends Fragment {
    private static final String TAG = SearchTabFragment.class.getSimpleName();

    private View rootView;
    private TabViewHolder viewHolder;

    /**
     * Survives view recreation while the fragment instance lives, but it is not saved in a bundle;
     * it starts at 0.
     */
    private int selectedTab;

    private SearchPagerAdapter pagerAdapter;

    private void setupViews() {
        // The pager and the tabs must be set up before a tab is selected, so that the listener
        // exists and getTabAt finds a tab.
        setupPager();

        // Selecting a tab that is already selected fires only onTabReselected, which does nothing.
        // The colors are therefore updated explicitly here.
        viewHolder.tabLayout.getTabAt(selectedTab).select();
        updateTabColors();
    }

    /**
     * Initiate pager object here
     * */
    private void setupPager() {
        viewHolder.pager.setAdapter(pagerAdapter);

        // SearchTabLayout rebuilds its tabs, one per SearchTab, before the listeners are attached
        // again.
        viewHolder.tabLayout.removeAllTabs();
        // Pager swipes update the tab strip, whose selection then calls onTabSelected; setting the
        // same pager item again there has no effect.
        viewHolder.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.tabLayout));
        viewHolder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The pager moves first because updateTabColors reads the pager's current item;
                // false jumps without a smooth scroll.
                viewHolder.pager.setCurrentItem(tab.getPosition(), false);
                selectedTab = tab.getPosition();

                updateTabColors();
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
     * Update the color for all tab
     * */
    private void updateTabColors() {
        // For example, with item 1 current, tab 1 gets the accent on its text and line and every
        // other tab gets the inactive color.
        int selected = viewHolder.pager.getCurrentItem();

        SearchTab[] values = SearchTab.values();
        // Assumes one tab per SearchTab value, each with a custom view; a missing tab or view
        // throws a NullPointerException.
        for (int i = 0; i < values.length; i++) {
            View customView = viewHolder.tabLayout.getTabAt(i).getCustomView();
            TextView tabMenu = (TextView) customView.findViewById(R.id.tab_menu_text);
            View tabLine = customView.findViewById(R.id.tab_menu_line);

            if (selected == i) {
                AppUtils.setAccentColor(getContext(), tabMenu);
                AppUtils.setAccentColor(getContext(), tabLine);
            } else {
                tabMenu.setTextColor(ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
                tabLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.search_product_tab_inactive));
            }
        }
    }

    /**
     * Reload current page
     * */
    public void reloadCurrentPage() {
        // SearchPagerAdapter.getItem hands back the page on screen at that position.
        Fragment currentFragment = pagerAdapter.getItem(viewHolder.pager.getCurrentItem());

        // Pages of any other type are left alone.
        if (currentFragment instanceof SearchProductFragment) {
            SearchProductFragment productFragment = (SearchProductFragment) currentFragment;
            productFragment.resetAndLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance and kept across view recreation. The child fragment
        // manager makes the pages belong to this fragment.
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        viewHolder = new TabViewHolder(rootView);
        rootView.setTag(viewHolder);

        setupViews();

        return rootView;
    }

    /**
     * View holder untuk komponen Tab
     **/
    public static class TabViewHolder {
        public final ViewPager pager;
        public final SearchTabLayout tabLayout;

        /**
         * The IDs must match fragment_search; a missing view gives null and fails later in
         * setupViews.
         */
        public TabViewHolder(View view) {
            pager = (ViewPager) view.findViewById(R.id.search_pager);
            tabLayout = (SearchTabLayout) view.findViewById(R.id.search_tab);
        }
    }
}
