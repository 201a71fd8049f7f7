/*
 * Fills a list with one button per CtaItem, reusing recycled rows, and on a tap hands the item's
 * link to whichever app handles ACTION_VIEW for that URI.
 */
package com.evdevel.jasauploadapkplaystore.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.CtaItem;

import java.util.List;

/**
 * Call-to-action rows: one button per item that opens its link (web, tel: or mailto:).
 */
public class CtaListAdapter extends ArrayAdapter<CtaItem> {
    private final int resource;

    public CtaListAdapter(Context context, int resource, List<CtaItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a fresh one is inflated from the layout given to
        // the constructor, which must hold a cta_button.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final CtaItem item = getItem(position);
        Button button = (Button) view.findViewById(R.id.cta_button);
        button.setText(item.title);
        // The listener is replaced on every bind, so a recycled button opens the link of the item
        // it now shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
            }
        });
        return view;
    }
}
