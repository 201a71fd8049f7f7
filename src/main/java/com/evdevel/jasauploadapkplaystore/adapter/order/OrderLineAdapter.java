/*
 * Binds each OrderItem of an order to a row. The row shows the image from the item image base, the
 * title, and, for lines whose type is not 2, a quantity such as x3 and a price grouped by the
 * device locale (15000 shows as 15,000 in an English locale). Every field, including the image, is
 * set on each call, so a recycled row keeps nothing of its previous line.
 */
package com.evdevel.jasauploadapkplaystore.adapter.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.OrderItem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of an order's lines in the order detail: item image, title, quantity and price.
 */
public class OrderLineAdapter extends ArrayAdapter<OrderItem> {

    private final int resource;

    public OrderLineAdapter(Context context, int resource, List<OrderItem> lines) {
        super(context, resource, lines);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // Quantity and price are formatted below from this line; for a courier trip both are set
        // to null, which clears any text left in a recycled row.
        OrderItem line = getItem(position);

        ImageView image = (ImageView) view.findViewById(R.id.line_image);
        if (line.image != null) {
            Glide.with(getContext()).load(AppUtils.IMAGE_BASE_URL + line.image).apply(AppUtils.getImageOptions()).into(image);
        } else {
            // Clearing the drawable stops a recycled row from showing the previous line's image
            // when this line has none.
            image.setImageDrawable(null);
        }
        ((TextView) view.findViewById(R.id.line_title)).setText(line.title);
        // A courier trip (type 2) has no quantity or price of its own; the detail shows its cost.
        boolean trip = line.type == 2;
        ((TextView) view.findViewById(R.id.line_quantity)).setText(trip ? null : String.format(Locale.getDefault(), "x%d", line.quantity));
        ((TextView) view.findViewById(R.id.line_price)).setText(trip ? null : NumberFormat.getNumberInstance(Locale.getDefault()).format(line.price));
        return view;
    }
}
