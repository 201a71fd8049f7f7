/*
 * Reuses the waiting-job row binding of DriverWaitingAdapter and overrides only its status hook,
 * so history rows also show the order's status title.
 */
package com.evdevel.jasauploadapkplaystore.adapter.driver;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverHistoryFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.util.ArrayList;

/**
 * Rows of the driver's job history: the waiting-job row plus the order's status.
 */
public class DriverHistoryAdapter extends DriverWaitingAdapter {

    public DriverHistoryAdapter(Activity activity, int resource, ArrayList<Order> orders, DriverHistoryFragment fragment) {
        super(activity, resource, orders, fragment);
    }

    /**
     * The layout passed to the constructor must contain R.id.order_status, because this override
     * writes to it on every bind.
     */
    @Override
    protected void bindStatus(View view, Order order) {
        ((TextView) view.findViewById(R.id.order_status)).setText(AppUtils.getStatusTitle(order.status, getContext()));
    }
}
