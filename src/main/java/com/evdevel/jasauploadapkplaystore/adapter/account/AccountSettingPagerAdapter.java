/*
 * Maps each pager position to a settings page by indexing AccountSettingTab.values(), so the page
 * order and the count follow the enum's declaration order.
 */
package com.evdevel.jasauploadapkplaystore.adapter.account;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evdevel.jasauploadapkplaystore.fragment.account.ChangePasswordFragment;
import com.evdevel.jasauploadapkplaystore.fragment.account.MyUserAddressFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

/**
 * The pages of the settings screen, one per {@link AppUtils.AccountSettingTab} and in its order.
 */
public class AccountSettingPagerAdapter extends FragmentPagerAdapter {

    public AccountSettingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Only PASSWORD gets the password page; every other tab value falls through to the address
        // list, so a new enum value shows that list until it is handled here.
        if (AppUtils.AccountSettingTab.values()[position] == AppUtils.AccountSettingTab.PASSWORD) {
            return ChangePasswordFragment.newInstance();
        }
        return MyUserAddressFragment.newInstance();
    }

    @Override
    public int getCount() {
        return AppUtils.AccountSettingTab.values().length;
    }
}
