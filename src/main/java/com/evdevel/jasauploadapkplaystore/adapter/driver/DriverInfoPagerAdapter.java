package com.evdevel.jasauploadapkplaystore.adapter.driver;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverHistoryFragment;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverRegisterFragment;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverWaitingFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

/**
 * The pages of the driver screen, one per {@link AppUtils.TabType}: the driver's account form
 * (availability, position, active order), the jobs waiting for a driver, and the driver's history.
 */
public class DriverInfoPagerAdapter extends FragmentPagerAdapter {

    public DriverInfoPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions follow the tab order: 0 is the account form and 1 is the waiting jobs. Any
        // later position gets the history page, so a fourth tab would show history too.
        switch (position) {
            case 0:
                return DriverRegisterFragment.newInstance();
            case 1:
                return DriverWaitingFragment.newInstance();
            default:
                return DriverHistoryFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return AppUtils.TabType.values().length;
    }
}
