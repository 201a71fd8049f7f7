/*
 * Binds Order rows for drivers: the order number and the origin, destination and distance of the
 * order's first line, then the bindStatus hook, which is empty here and filled by subclasses. A
 * tap starts OrderDetailActivity with EXTRA_ORDER_MODE 1 and the order's id through the owning
 * fragment with REQUEST_CODE_RELOAD_ORDERS, so the result comes back to that fragment.
 */
package com.evdevel.jasauploadapkplaystore.adapter.driver;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDetailActivity;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverWaitingFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.Order;
import com.evdevel.jasauploadapkplaystore.model.OrderItem;

import java.util.ArrayList;

/**
 * Rows of the jobs waiting for a driver: order number and the trip of its first line. A tap opens
 * the order in driver mode; the list's fragment reloads when it comes back.
 */
public class DriverWaitingAdapter extends ArrayAdapter<Order> {

    private final int resource;
    /**
     * Typed as Fragment so that subclasses can pass their own list fragment.
     */
    private final Fragment fragment;

    /**
     * The public constructor accepts only a DriverWaitingFragment; the protected one below lets
     * subclasses pass any Fragment.
     */
    public DriverWaitingAdapter(Activity activity, int resource, ArrayList<Order> orders, DriverWaitingFragment fragment) {
        this(activity, resource, orders, (Fragment) fragment);
    }

    protected DriverWaitingAdapter(Activity activity, int resource, ArrayList<Order> orders, Fragment fragment) {
        super(activity, resource, orders);
        this.resource = resource;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final Order order = getItem(position);

        ((TextView) view.findViewById(R.id.order_no)).setText(order.orderNo);
        // order.lines must not be null; when it is empty, the three trip fields are set to null
        // and show as empty.
        OrderItem trip = order.lines.isEmpty() ? null : order.lines.get(0);
        ((TextView) view.findViewById(R.id.order_origin)).setText(trip != null ? trip.origin : null);
        ((TextView) view.findViewById(R.id.order_destination)).setText(trip != null ? trip.destination : null);
        ((TextView) view.findViewById(R.id.order_distance)).setText(trip != null ? trip.distance : null);
        // Called after the shared fields are bound, so an override can add to the row.
        bindStatus(view, order);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                // Mode 1 opens the detail for the driver instead of the customer.
                intent.putExtra(AppUtils.EXTRA_ORDER_MODE, 1);
                intent.putExtra(AppUtils.EXTRA_ORDER_ID, order.uniqueId);
                // Started from the fragment, so its onActivityResult gets
                // REQUEST_CODE_RELOAD_ORDERS.
                fragment.startActivityForResult(intent, AppUtils.REQUEST_CODE_RELOAD_ORDERS);
            }
        });
        return view;
    }

    /** Waiting jobs have no status row. */
    protected void bindStatus(View view, Order order) {
    }
}
