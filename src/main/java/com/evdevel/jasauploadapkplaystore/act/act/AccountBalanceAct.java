package com.evdevel.jasauploadapkplaystore.act.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.fragment.account.ShoppingOrderFragment;

/**
 * The balance screen, opened from the balance total on the account screen. Top-ups and withdrawals
 * are orders of the account, so it lists the account's orders; a row opens the order, where a
 * top-up is paid.
 */
public class AccountBalanceAct extends FragmentHostAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is set only after super.onCreate, because the host's layout, which holds the
        // toolbar, is not in place before it.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.account_balance_toolbar_title);
    }

    @Override
    protected Fragment createFragment() {
        return ShoppingOrderFragment.newInstance();
    }
}
