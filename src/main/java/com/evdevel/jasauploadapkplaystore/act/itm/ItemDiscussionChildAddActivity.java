/*
 * Hosts ItemDiscussionChildAddFragment on a screen with a toolbar. onCreate picks a dark or light
 * layout from the session setting and makes the toolbar the action bar with an up arrow. It adds
 * the fragment to the container only on a fresh start. The up arrow then acts as the back action.
 */
package com.evdevel.jasauploadapkplaystore.act.itm;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemDiscussionChildAddFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

public class ItemDiscussionChildAddActivity extends AppCompatActivity {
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

            // Clears the activity title that the action bar would show; the toolbar_title view is
            // handed to AppUtils instead.
            setTitle(null);

            AppUtils.setupToolbar(this, toolbar);
            AppUtils.setupToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // After recreation the fragment manager restores the fragment already in the container, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            ItemDiscussionChildAddFragment fragment = new ItemDiscussionChildAddFragment();
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as back, so it returns to whatever screen is below rather than to a fixed
        // parent; true marks the event handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
