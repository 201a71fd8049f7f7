package com.evdevel.jasauploadapkplaystore.act.ap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.b.search.SearchTabFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

/**
 * Activity for {@link SearchTabFragment}: the results for the query in EXTRA_SEARCH_QUERY, which
 * is also the title.
 */
public class SearchAct extends AppCompatActivity {

    public String getSearchQuery() {
        return getIntent().getStringExtra(AppUtils.EXTRA_SEARCH_QUERY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(this);
        setContentView(session.useDarkIcons() ? R.layout.act_def_black : R.layout.act_def);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            AppUtils.setupToolbar(this, toolbar);
            TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            AppUtils.setupToolbarTitle(this, title);
            title.setText(getSearchQuery());
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SearchTabFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
