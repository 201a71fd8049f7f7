/*
 * Hosts the review form for an order: createFragment returns a new OrderGiveReviewFragment on
 * every call, and this class adds no state.
 */
package com.evdevel.jasauploadapkplaystore.act.ord;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.order.fragment.OrderGiveReviewFragment;

/**
 * Activity untuk {@link OrderGiveReviewFragment}
 */
public class OrderGiveReviewActivity extends FragmentHostAct {

    @Override
    protected Fragment createFragment() {
        return new OrderGiveReviewFragment();
    }
}
