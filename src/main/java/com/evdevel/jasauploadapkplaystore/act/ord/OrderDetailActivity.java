package com.evdevel.jasauploadapkplaystore.act.ord;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.order.fragment.OrderDetailFragment;

/**
 * Activity untuk {@link OrderDetailFragment}: the order detail, for the customer or, with
 * EXTRA_ORDER_MODE 1, for the driver.
 */
public class OrderDetailActivity extends FragmentHostAct {

    /**
     * One fragment serves both the customer and the driver mode, built anew on each call.
     */
    @Override
    protected Fragment createFragment() {
        return new OrderDetailFragment();
    }
}
