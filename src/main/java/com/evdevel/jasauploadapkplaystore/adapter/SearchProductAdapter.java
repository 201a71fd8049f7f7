/*
 * Binds CartItem search results to grid cells built from the layout given to the constructor. Each
 * bind loads the item's first image through Glide from IMAGE_BASE_URL, sets the title and a
 * locale-formatted price, and installs a tap handler that starts ItemViewActivity with the item's
 * viewUid. Because cells are recycled, the image is set or cleared on every bind.
 */
package com.evdevel.jasauploadapkplaystore.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Cells of the product search grid: first image, title and price. A tap opens the item.
 */
public class SearchProductAdapter extends ArrayAdapter<CartItem> {
    /**
     * Kept as an Activity, not a plain Context, because getView needs its layout inflater and
     * startActivity, and Glide is bound to it.
     */
    private final Activity activity;
    private final int resource;

    public SearchProductAdapter(Activity activity, int resource, ArrayList<CartItem> items) {
        super(activity, resource, items);
        this.activity = activity;
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled cell is reused; a new one is inflated with attachToRoot false, because the
        // grid adds it itself.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(resource, parent, false);
        final CartItem item = getItem(position);

        ImageView image = (ImageView) view.findViewById(R.id.search_product_image);
        if (item.images != null && !item.images.isEmpty()) {
            Glide.with(activity).load(AppUtils.IMAGE_BASE_URL + item.images.get(0)).apply(AppUtils.getImageOptions()).into(image);
        } else {
            // Clears the picture so that a recycled cell does not keep the previous item's image
            // when this item has none.
            image.setImageDrawable(null);
        }
        ((TextView) view.findViewById(R.id.search_product_title)).setText(item.title);
        // A price of zero or less is not shown.
        ((TextView) view.findViewById(R.id.search_product_price)).setText(item.price > 0
                ? String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price))
                : null);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ItemViewActivity.class);
                // Only the viewUid is passed to the item screen, under EXTRA_VIEW_UID; with
                // currency "IDR" and price 15000 in an English locale, the cell showed "IDR
                // 15,000".
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                activity.startActivity(intent);
            }
        });

        return view;
    }
}
