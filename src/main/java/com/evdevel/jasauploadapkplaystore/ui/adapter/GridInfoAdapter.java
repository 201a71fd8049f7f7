/*
 * Adds a price line under the title of the image-and-title cell, filled after the parent has bound
 * the cell.
 */
package com.evdevel.jasauploadapkplaystore.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Grid cells with the price under the title (courier items: price per km).
 */
public class GridInfoAdapter extends GridAdapter {

    public GridInfoAdapter(Context context, int resource, ArrayList<CartItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CartItem item = getItem(position);
        TextView detail = (TextView) view.findViewById(R.id.detail);
        // A price of 0 or less clears the line, so a recycled cell does not keep the previous
        // item's price.
        if (item.price > 0) {
            String price = NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price);
            // Type 3 uses the courier per-km string, filled with currency then amount; other types
            // give e.g. "IDR 15,000" for a price of 15000 in an English locale.
            String format = item.type == 3 ? getContext().getString(R.string.courrier_price_per_km) : "%s %s";
            detail.setText(String.format(Locale.getDefault(), format, item.currency, price));
        } else {
            detail.setText("");
        }
        return view;
    }
}
