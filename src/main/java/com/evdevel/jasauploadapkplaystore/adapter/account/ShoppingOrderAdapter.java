/*
 * Binds Order rows built from the given layout: order number, supplier name, the status title from
 * AppUtils.getStatusTitle and the total formatted for the device locale. The tap handler starts
 * OrderDetailActivity through the owning fragment with REQUEST_CODE_ACCOUNT, so the result comes
 * back to that fragment.
 */
package com.evdevel.jasauploadapkplaystore.adapter.account;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDetailActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the account's order list: number, seller, status and total. A tap opens the order as its
 * customer; the list fragment reloads when the order screen returns (REQUEST_CODE_ACCOUNT).
 */
public class ShoppingOrderAdapter extends ArrayAdapter<Order> {
    private final int resource;
    /**
     * The fragment, not the context, starts the detail screen, so its onActivityResult receives
     * REQUEST_CODE_ACCOUNT.
     */
    private final Fragment fragment;

    public ShoppingOrderAdapter(Context context, int resource, ArrayList<Order> orders, Fragment fragment) {
        super(context, resource, orders);
        this.resource = resource;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is offered, and otherwise inflates the constructor's
        // layout without attaching it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // Every text field is overwritten on each bind, so a recycled row shows no data from the
        // order it last held; a total of 1250000 in an English locale shows as "IDR 1,250,000"
        // when currency is "IDR".
        final Order order = getItem(position);

        ((TextView) view.findViewById(R.id.order_no)).setText(order.orderNo);
        ((TextView) view.findViewById(R.id.supplier_name)).setText(order.supplierName);
        ((TextView) view.findViewById(R.id.status)).setText(AppUtils.getStatusTitle(order.status, getContext()));
        ((TextView) view.findViewById(R.id.total_price)).setText(String.format(Locale.getDefault(), "%s %s",
                order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.totalPrice)));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                // No EXTRA_ORDER_MODE is set here, so the detail screen opens in its default,
                // customer-side mode.
                intent.putExtra(AppUtils.EXTRA_ORDER_ID, order.uniqueId);
                fragment.startActivityForResult(intent, AppUtils.REQUEST_CODE_ACCOUNT);
            }
        });
        return view;
    }
}
