/*
 * Binds CartItems to grid cells: each cell shows the item's first image and its title, and a tap
 * opens ItemViewActivity with the item's view uid. Subclasses call this getView first and then
 * fill more of the same cell.
 */
package com.evdevel.jasauploadapkplaystore.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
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

import java.util.ArrayList;

/**
 * Grid cells of a list component: image and title; a tap opens the item.
 */
public class GridAdapter extends ArrayAdapter<CartItem> {
    private final int resource;

    public GridAdapter(Context context, int resource, ArrayList<CartItem> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused; the layout passed in must have image and title views.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final CartItem item = getItem(position);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        // Only the first image is loaded, from IMAGE_BASE_URL plus its file name; an empty image
        // list skips the load.
        if (!item.images.isEmpty()) {
            Glide.with(getContext()).load(AppUtils.IMAGE_BASE_URL + item.images.get(0))
                    .apply(AppUtils.getImageOptions()).into(image);
        }
        ((TextView) view.findViewById(R.id.title)).setText(item.title);

        // The click goes on the whole cell, and the item is captured as final so each listener
        // opens the item bound at that time.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ItemViewActivity.class);
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                getContext().startActivity(intent);
            }
        });
        return view;
    }
}
