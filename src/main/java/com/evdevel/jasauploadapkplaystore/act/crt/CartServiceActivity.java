package com.evdevel.jasauploadapkplaystore.act.crt;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.cart.fragment.CartServiceFragment;
import com.evdevel.jasauploadapkplaystore.model.Cart;

/**
 * Activity for {@link CartServiceFragment}; the service order is shared here with the
 * payment picker.
 */
public class CartServiceActivity extends FragmentHostAct {
    /**
     * Null until set. It is not kept across recreation, so it is null again afterwards until set
     * anew.
     */
    private Cart item;

    @Override
    protected Fragment createFragment() {
        return new CartServiceFragment();
    }

    public void setItem(Cart item) {
        this.item = item;
    }

    public Cart getItem() {
        return item;
    }
}
