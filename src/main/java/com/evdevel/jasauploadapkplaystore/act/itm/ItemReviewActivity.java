/*
 * Shows the review fragment under a toolbar. The layout variant follows the session's dark-icon
 * setting, and the toolbar gets an up arrow. The fragment is inserted only when there is no saved
 * state, and up is routed to onBackPressed.
 */
package com.evdevel.jasauploadapkplaystore.act.itm;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemReviewFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

/**
 * Activity untuk {@link ItemReviewFragment}
 */
public class ItemReviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(this);

        if (session.useDarkIcons()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // A null title keeps the action bar from drawing the activity label; the visible title
            // comes from the toolbar_title view set up through AppUtils.
            setTitle(null);

            AppUtils.setupToolbar(this, toolbar);
            AppUtils.setupToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // A recreated activity already has the restored fragment in R.id.container, so this guard
        // keeps it from being added twice.
        if (savedInstanceState == null) {
            ItemReviewFragment fragment = new ItemReviewFragment();
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow; handling it as back pops to the previous screen
        // and consumes the click.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
