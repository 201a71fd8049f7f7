/*
 * Fills the payment type picker's rows from the layout given to the constructor, putting each
 * PaymentType's title and detail into two text views.
 */
package com.evdevel.jasauploadapkplaystore.adapter.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.PaymentType;

import java.util.ArrayList;

/**
 * Rows of the payment type picker: title and detail (e.g. the bank account).
 */
public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {
    private final int resource;

    public PaymentTypeAdapter(Context context, int resource, ArrayList<PaymentType> paymentTypes) {
        super(context, resource, paymentTypes);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row; both texts are overwritten on each bind, so no stale values
        // remain.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        PaymentType paymentType = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(paymentType.title);
        ((TextView) view.findViewById(R.id.detail)).setText(paymentType.detail);
        return view;
    }
}
