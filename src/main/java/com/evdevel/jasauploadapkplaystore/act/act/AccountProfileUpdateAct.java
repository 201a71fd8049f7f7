package com.evdevel.jasauploadapkplaystore.act.act;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.fragment.account.AccountProfileUpdateFragment;

/**
 * The profile edit screen. Its fragment sets the title and the RESULT_OK the account screen
 * reloads on; the cropper's result reaches the fragment through this activity.
 */
public class AccountProfileUpdateAct extends FragmentHostAct {

    /**
     * There is no onCreate override here, because the fragment sets the toolbar title itself.
     */
    @Override
    protected Fragment createFragment() {
        return new AccountProfileUpdateFragment();
    }
}
