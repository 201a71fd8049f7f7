/*
 * Hosts the order payment detail screen: createFragment returns a new OrderDetailPaymentFragment
 * on every call, and this class holds no fields of its own.
 */
package com.evdevel.jasauploadapkplaystore.act.ord;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.order.fragment.OrderDetailPaymentFragment;

/**
 * Activity untuk {@link OrderDetailPaymentFragment}
 */
public class OrderDetailPaymentActivity extends FragmentHostAct {

    @Override
    protected Fragment createFragment() {
        return new OrderDetailPaymentFragment();
    }
}
