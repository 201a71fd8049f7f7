package com.evdevel.jasauploadapkplaystore.act.usr;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.address.region.AddressFormFragment;
import com.evdevel.jasauploadapkplaystore.model.Address;
import com.evdevel.jasauploadapkplaystore.model.UserAddress;

/**
 * The delivery address form opened from the cart; it finishes with RESULT_OK once saved. It holds
 * the loaded address for the region pickers, as the settings screen does.
 */
public class AddressUpdActivity extends FragmentHostAct {
    /**
     * Null until setUserAddress is called, and getAddress returns null until then.
     */
    private UserAddress userAddress;

    @Override
    protected Fragment createFragment() {
        return new AddressFormFragment();
    }

    public void setUserAddress(UserAddress userAddress) {
        this.userAddress = userAddress;
    }

    /**
     * Returns the same UserAddress object, seen as its Address type.
     */
    public Address getAddress() {
        return userAddress;
    }
}
