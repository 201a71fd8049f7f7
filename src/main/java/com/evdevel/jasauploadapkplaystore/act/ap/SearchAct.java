/*
 * Hosts the search results fragment in the shared one-fragment frame and, once the base class has
 * set up the layout and toolbar, puts the query from the starting intent into the toolbar title.
 */
package com.evdevel.jasauploadapkplaystore.act.ap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.b.search.SearchTabFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

/**
 * Activity for {@link SearchTabFragment}: the results for the query in EXTRA_SEARCH_QUERY, which
 * is also the title.
 */
public class SearchAct extends FragmentHostAct {

    /**
     * Read from the intent on every call, so the fragment can ask for it at any time; null when
     * the extra is absent.
     */
    public String getSearchQuery() {
        return getIntent().getStringExtra(AppUtils.EXTRA_SEARCH_QUERY);
    }

    @Override
    protected Fragment createFragment() {
        return new SearchTabFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout first; before it, findViewById would find no
        // toolbar_title.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getSearchQuery());
    }
}
