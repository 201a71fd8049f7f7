package com.evdevel.jasauploadapkplaystore.act.crt;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.cart.fragment.CartPpobFragment;
import com.evdevel.jasauploadapkplaystore.model.Cart;

/**
 * Activity for {@link CartPpobFragment}; the bill payment order is shared here with
 * the payment picker.
 */
public class CartPPOBAct extends FragmentHostAct {
    /**
     * Null until set. It is not kept across recreation, so it is null again afterwards until set
     * anew.
     */
    private Cart item;

    @Override
    protected Fragment createFragment() {
        return new CartPpobFragment();
    }

    public void setItem(Cart item) {
        this.item = item;
    }

    public Cart getItem() {
        return item;
    }
}
