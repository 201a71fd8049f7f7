package com.evdevel.jasauploadapkplaystore.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evdevel.jasauploadapkplaystore.b.search.SearchProductFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils.SearchTab;

/**
 * One product search page per {@link SearchTab}. getItem hands back the page the pager shows at
 * that position when there is one, so the search screen can reload the page on screen.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {
    /**
     * Pages now instantiated, keyed by position. They are put here in instantiateItem and removed
     * in destroyItem.
     */
    private final SparseArray<Fragment> shownPages = new SparseArray<>();

    public SearchPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment shown = shownPages.get(position);
        if (shown != null) {
            return shown;
        }
        // A new page is built only when none is shown at that position. The position indexes
        // SearchTab.values(), so the enum order decides each page's search code.
        return SearchProductFragment.newInstance(SearchTab.values()[position].getSearchCode());
    }

    @Override
    public int getCount() {
        return SearchTab.values().length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super can hand back a fragment the fragment manager kept or restored instead of one from
        // getItem, so the map records whatever super returns.
        Fragment page = (Fragment) super.instantiateItem(container, position);
        shownPages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        shownPages.remove(position);
        super.destroyItem(container, position, object);
    }
}
