package com.evdevel.jasauploadapkplaystore.act.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

/**
 * Base of the screens that host one fragment, set up as the item activities are: the session's icon flag picks the
 * layout, the toolbar shows an up arrow that acts as back, and the screen's fragment is added into
 * R.id.container on first creation only (a restored state already holds it). A screen that loads its data first
 * gives no fragment here and adds its own once the data has come.
 */
public abstract class FragmentHostAct extends AppCompatActivity {

    /** The fragment this screen shows, or null where the screen adds it once its data has loaded. */
    protected abstract Fragment createFragment();

    /**
     * Called only on first creation. A restored activity already holds its fragment and gets no
     * new one. A null result adds nothing, so the subclass adds the fragment later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(this);

        // The layout is picked once here, so a change of the icon flag shows only after the
        // activity is recreated.
        if (session.useDarkIcons()) {
            setContentView(R.layout.act_def_black);
        } else {
            setContentView(R.layout.act_def);
        }

        // Both layouts must hold R.id.toolbar, R.id.toolbar_title and R.id.container.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Only the custom toolbar_title view shows text.
            setTitle(null);

            AppUtils.setupToolbar(this, toolbar);
            AppUtils.setupToolbarTitle(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        // A restored state skips createFragment, since a second add would stack another copy.
        Fragment fragment = savedInstanceState == null ? createFragment() : null;
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, so a region picker on the back stack is closed first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
