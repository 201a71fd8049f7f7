/*
 * Hosts the order tracking screen: createFragment returns a new OrderTrackFragment on every call,
 * and this class keeps no state of its own.
 */
package com.evdevel.jasauploadapkplaystore.act.ord;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.order.fragment.OrderTrackFragment;

/**
 * Activity untuk {@link OrderTrackFragment}
 */
public class OrderTrackActivity extends FragmentHostAct {

    @Override
    protected Fragment createFragment() {
        return new OrderTrackFragment();
    }
}
