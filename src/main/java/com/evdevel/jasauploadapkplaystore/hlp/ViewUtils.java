/*
 * Turns the menu items of an AppDetail into a navigable home screen inside the given container,
 * using the support fragment manager of the activity to host one MenuFragment at a time per
 * visible item. The single static method takes either a drawer-driven list path or a TabLayout
 * plus ViewPager path. Both paths write the chosen position back into the shared AppDetail and
 * call the interstitial hook of the activity. The context must be an AppViewActivity, and the
 * drawer path also needs the drawer, list and toolbar views in its layout.
 */
package com.evdevel.jasauploadapkplaystore.hlp;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.fragment.menu.MenuFragment;
import com.evdevel.jasauploadapkplaystore.model.AppDetail;
import com.evdevel.jasauploadapkplaystore.model.AppMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the home screen of an AppDetail: one MenuFragment per menu item, as tabs (layout types
 * 0 = tabs on top, 1 = tabs at the bottom) or in the navigation drawer of act_ap_view_dr (type 2).
 * Keeps appDetail.currentTabIndex on the item shown, and counts every switch as a view for the
 * interstitial ad (the drawer also counts its first item; the activity counts the first tab).
 */
public class ViewUtils {

    /** The int MenuFragment passes on: an AppUtils.StatusColor ordinal for the item prices. */
    private static final int PRICE_COLOR_INDEX = 0;

    public static void attachAppDetail(Context context, FrameLayout container, final AppDetail appDetail) {
        // The cast throws ClassCastException for any other Context; the drawer views and the ad
        // hook are both taken from this activity.
        final AppViewActivity activity = (AppViewActivity) context;
        final FragmentManager manager = activity.getSupportFragmentManager();
        final List<AppMenuItem> tabs = appDetail.tabs;

        if (appDetail.layoutType == 2) {
            final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            ListView list = (ListView) activity.findViewById(R.id.drawer_list);
            // The toggle ties the toolbar's home button to the drawer, and syncState sets its icon
            // to the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer,
                    (Toolbar) activity.findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            List<String> titles = new ArrayList<>();
            for (AppMenuItem tab : tabs) {
                titles.add(tab.title);
            }
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
            // The id is read once so that every click replaces the fragment in this same
            // container.
            final int containerId = container.getId();
            AdapterView.OnItemClickListener select = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    appDetail.currentTabIndex = position;
                    // replace removes the previous item's fragment, so only one MenuFragment sits
                    // in the container at a time.
                    manager.beginTransaction().replace(containerId,
                            MenuFragment.newInstance(tabs.get(position), PRICE_COLOR_INDEX, appDetail)).commit();
                    activity.showInterstitialAd();
                    drawer.closeDrawers();
                }
            };
            list.setOnItemClickListener(select);
            // Selecting position 0 by hand shows content without a tap; with no items the
            // container stays empty and nothing is selected.
            if (!tabs.isEmpty()) {
                select.onItemClick(list, null, 0, 0);
            }
            // Returning here keeps the tab layout from also being inflated into the drawer
            // screen's container.
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.ap_view_tabs, container, false);
        container.addView(view);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.app_tabs);
        ViewPager pager = (ViewPager) view.findViewById(R.id.app_pager);
        tabLayout.setBackgroundColor(AppUtils.getPrimaryColor(context));
        // Removing and re-adding the TabLayout makes it the last child of the root LinearLayout,
        // which is the bottom position for type 1; the cast requires ap_view_tabs to have a
        // LinearLayout root.
        if (appDetail.layoutType == 1) {
            LinearLayout layout = (LinearLayout) view;
            layout.removeView(tabLayout);
            layout.addView(tabLayout);
        }
        // With zero or one item there is nothing to switch between, so the strip is hidden while
        // the pager still shows any single page.
        if (tabs.size() < 2) {
            tabLayout.setVisibility(View.GONE);
        }

        // A state adapter: a page gone from view is rebuilt from newInstance, never re-attached
        // from an older AppDetail.
        pager.setAdapter(new FragmentStatePagerAdapter(manager) {
            @Override
            public Fragment getItem(int position) {
                return MenuFragment.newInstance(tabs.get(position), PRICE_COLOR_INDEX, appDetail);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs.get(position).title;
            }
        });
        // This builds one tab per page from getPageTitle and keeps tab and page selection in step
        // in both directions.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires on swipes and tab taps, but not for the page shown first.
                appDetail.currentTabIndex = position;
                activity.showInterstitialAd();
            }
        });
    }
}
