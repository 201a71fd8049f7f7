package com.evdevel.jasauploadapkplaystore.act.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.fragment.account.AccountProfileFragment;

/**
 * The account screen, opened from the app view's account menu item. Its fragment sets no title, so
 * this screen does.
 */
public class AccountActivity extends FragmentHostAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar lookup below relies on the host having set its layout in super.onCreate,
        // since this class sets none itself.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.account_toolbar_title);
    }

    @Override
    protected Fragment createFragment() {
        return AccountProfileFragment.newInstance();
    }
}
