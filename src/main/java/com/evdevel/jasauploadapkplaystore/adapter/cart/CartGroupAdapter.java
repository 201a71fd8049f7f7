/*
 * Shows each Cart as a row with a radio button labelled with its app name, followed by one
 * inflated line per CartItem. Picking a radio stores its position and redraws the list, so at most
 * one cart is marked. Ticks and quantity changes are written straight onto the CartItem objects
 * and not sent anywhere, so the caller reads them from its own list. Unlike the cart screen's item
 * adapter, changing a quantity here does not recompute any total.
 */
package com.evdevel.jasauploadapkplaystore.adapter.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.Cart;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The cart list: one row per cart (its app's name with a radio button; one cart is picked) and
 * under it its lines, each with a tick for checkout and a quantity stepper. The choices are kept
 * on the items; the caller sends them.
 */
public class CartGroupAdapter extends ArrayAdapter<Cart> {
    private final int resource;
    /**
     * Position of the picked cart in this adapter, -1 until a radio is tapped; nothing resets it
     * when the list changes.
     */
    private int selectedPosition = -1;

    /** request is not used: the caller sends the choices with its own request. */
    public CartGroupAdapter(Context context, int resource, ArrayList<Cart> carts, StringRequest request) {
        super(context, resource, carts);
        this.resource = resource;
    }

    /** The picked cart, -1 while none. */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A recycled row is reused; its item lines are rebuilt below, so nothing from the previous
        // cart stays.
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        Cart cart = getItem(position);

        RadioButton select = (RadioButton) view.findViewById(R.id.select);
        select.setText(cart.appName);
        // Each row derives its checked state from selectedPosition, which keeps the radios
        // mutually exclusive across rows.
        select.setChecked(position == selectedPosition);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged redraws every visible row, which unchecks the row picked
                // before.
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        LinearLayout lines = (LinearLayout) view.findViewById(R.id.items);
        // Without this, a recycled row would keep the previous cart's lines and add this cart's
        // lines after them.
        lines.removeAllViews();
        for (final CartItem item : cart.items) {
            // Each line is inflated fresh and unattached; addView below puts it into the row.
            View line = inflater.inflate(R.layout.lst_crt_hdr_itm, lines, false);
            CheckBox check = (CheckBox) line.findViewById(R.id.check);
            check.setText(item.title);
            // The state is set before the listener is installed, so the initial value is not
            // written back to the item.
            check.setChecked(item.checked);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tick is the checkout choice; it lives only on the item until the caller
                    // reads it.
                    item.checked = isChecked;
                }
            });
            ((TextView) line.findViewById(R.id.detail)).setText(String.format(Locale.getDefault(), "%s %s",
                    item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            final TextView quantity = (TextView) line.findViewById(R.id.quantity);
            quantity.setText(String.valueOf(item.quantity));
            ((Button) line.findViewById(R.id.minus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The floor is 1: at quantity 2 a tap shows 1, and at 1 it does nothing.
                    if (item.quantity > 1) {
                        // Pre-decrement changes the item first, so the label shows the new value.
                        quantity.setText(String.valueOf(--item.quantity));
                    }
                }
            });
            ((Button) line.findViewById(R.id.plus)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With stock 3 the count stops at 3, unless the stock policy is unlimited,
                    // which lifts the cap.
                    if (item.quantity < item.stock || item.stockPolicy == CartItem.STOCK_POLICY_UNLIMITED) {
                        quantity.setText(String.valueOf(++item.quantity));
                    }
                }
            });
            lines.addView(line);
        }
        return view;
    }
}
