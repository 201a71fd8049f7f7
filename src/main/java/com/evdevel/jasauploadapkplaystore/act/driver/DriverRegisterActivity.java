/*
 * Hosts the driver registration fragment in the shared one-fragment frame, which adds it on first
 * creation only.
 */
package com.evdevel.jasauploadapkplaystore.act.driver;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverRegisterFragment;

/**
 * Activity untuk {@link DriverRegisterFragment}
 */
public class DriverRegisterActivity extends FragmentHostAct {

    @Override
    protected Fragment createFragment() {
        // Created only on a fresh start; after recreation the fragment manager restores the
        // earlier instance.
        return new DriverRegisterFragment();
    }
}
