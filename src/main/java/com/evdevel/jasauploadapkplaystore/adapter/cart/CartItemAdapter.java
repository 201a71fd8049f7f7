/*
 * Binds the cart screen's CartItem rows: the first image through Glide from IMAGE_BASE_URL, the
 * title, the unit price formatted for the locale, and a minus and plus stepper. Each accepted step
 * changes item.quantity in place, updates the label, then calls CartFragment.updateTotals, so the
 * totals read quantities straight from the items.
 */
package com.evdevel.jasauploadapkplaystore.adapter.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.cart.fragment.CartFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The lines of the cart screen: image, title, unit price and a quantity stepper (at least 1, at
 * most the stock unless the stock is unlimited). A change re-totals the cart.
 */
public class CartItemAdapter extends ArrayAdapter<CartItem> {
    private final int resource;
    /**
     * The owning cart screen, called back after each quantity change so that its totals stay in
     * step.
     */
    private final CartFragment fragment;

    public CartItemAdapter(Context context, int resource, ArrayList<CartItem> items, CartFragment fragment) {
        super(context, resource, items);
        this.resource = resource;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; it is otherwise inflated from the constructor's layout,
        // unattached.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final CartItem item = getItem(position);
        // Captured as final so that both stepper listeners update the label of this row.
        final TextView quantity = (TextView) view.findViewById(R.id.quantity);

        if (item.images != null && !item.images.isEmpty()) {
            Glide.with(getContext()).load(AppUtils.IMAGE_BASE_URL + item.images.get(0))
                    .apply(AppUtils.getImageOptions()).into((ImageView) view.findViewById(R.id.image));
        }
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        ((TextView) view.findViewById(R.id.detail)).setText(String.format(Locale.getDefault(), "%s %s",
                item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        quantity.setText(String.valueOf(item.quantity));

        ((Button) view.findViewById(R.id.minus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quantity never goes below 1: from 1 a tap changes nothing and triggers no
                // recompute.
                if (item.quantity > 1) {
                    item.quantity--;
                    quantity.setText(String.valueOf(item.quantity));
                    // Runs only after an accepted change, so rejected taps cost no recompute.
                    fragment.updateTotals();
                }
            }
        });
        ((Button) view.findViewById(R.id.plus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With stock 5 the quantity stops at 5; STOCK_POLICY_UNLIMITED skips the cap.
                if (item.quantity < item.stock || item.stockPolicy == CartItem.STOCK_POLICY_UNLIMITED) {
                    item.quantity++;
                    quantity.setText(String.valueOf(item.quantity));
                    // The quantity is already incremented, so updateTotals sees the new value.
                    fragment.updateTotals();
                }
            }
        });
        return view;
    }
}
