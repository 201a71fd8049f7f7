package com.evdevel.jasauploadapkplaystore.act.act;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.fragment.account.AccountSettingFragment;
import com.evdevel.jasauploadapkplaystore.model.Address;
import com.evdevel.jasauploadapkplaystore.model.UserAddress;

/**
 * The settings screen with its address and password tabs. It holds the address the address tab
 * loaded, so the region pickers, which replace the tabs in R.id.container, write into that same
 * object and the form shows the choice when it comes back.
 */
public class AccountSettingAct extends FragmentHostAct {
    /**
     * This is null until the address tab calls setUserAddress, so getAddress returns null before
     * then.
     */
    private UserAddress userAddress;

    @Override
    protected Fragment createFragment() {
        return new AccountSettingFragment();
    }

    public void setUserAddress(UserAddress userAddress) {
        this.userAddress = userAddress;
    }

    /**
     * This returns the held object itself, so a region picker's changes land in the same address
     * the tab shows.
     */
    public Address getAddress() {
        return userAddress;
    }
}
