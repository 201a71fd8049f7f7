package com.evdevel.jasauploadapkplaystore.act.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.fragment.message.ConversationFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

/**
 * Activity untuk {@link ConversationFragment}
 */
public class ConversationActivity extends AppCompatActivity {
    /**
     * Made in onCreate and registered while the activity is started, from onStart to onStop.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout depends on the session's dark icons setting. Both layouts must hold the
        // toolbar, toolbar_title and container views that are looked up below.
        SessionManager session = new SessionManager(this);

        if (session.useDarkIcons()) {
            setContentView(R.layout.act_def_ctr_black);
        } else {
            setContentView(R.layout.act_def_ctr);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // With no action bar, the up arrow and the toolbar setup are skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Clears the activity's own title, so the action bar shows no label of its own next to
            // the toolbar_title view.
            setTitle(null);

            AppUtils.setupToolbar(this, toolbar);
            AppUtils.setupToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // The fragment is added only on first creation. After a recreation the fragment manager
        // puts the old one back in the container, and adding another here would stack two.
        if (savedInstanceState == null) {
            final ConversationFragment fragment = new ConversationFragment();
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(R.id.container, fragment).commit();
        }

        // The receiver reloads the fragment in the container, the one added above or the one
        // restored with a recreated activity, so a new-message broadcast reloads the list in place.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.container))
                        .refreshMessages();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start and removed in onStop, so each start and stop stays paired.
        registerReceiver(receiver, new IntentFilter(AppUtils.ACTION_NEW_MESSAGE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like the back button instead of navigating to a parent
            // activity.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Reloads stop while the activity is hidden, and onStart registers the receiver again on
        // return.
        unregisterReceiver(receiver);

        super.onStop();
    }
}
