package com.evdevel.jasauploadapkplaystore.act.crt;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.cart.fragment.CartFragment;
import com.evdevel.jasauploadapkplaystore.model.Cart;

/**
 * Activity for {@link CartFragment}; the cart it loads is shared here
 * with the pickers pushed onto the same container (courier, service, payment).
 */
public class CartActivity extends FragmentHostAct {
    /**
     * Null until set. It is not kept across recreation, so it is null again afterwards until set
     * anew.
     */
    private Cart item;

    @Override
    protected Fragment createFragment() {
        return new CartFragment();
    }

    public void setItem(Cart item) {
        this.item = item;
    }

    public Cart getItem() {
        return item;
    }
}
