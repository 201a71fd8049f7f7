/*
 * Binds each Order.Track to a row of the given layout, reused or inflated, setting its date and
 * description as text. Steps appear in the order of the list passed in.
 */
package com.evdevel.jasauploadapkplaystore.adapter.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.util.List;

/**
 * Rows of a shipment's tracking steps: date and description.
 */
public class TrackAdapter extends ArrayAdapter<Order.Track> {

    private final int resource;

    public TrackAdapter(Context context, int resource, List<Order.Track> tracks) {
        super(context, resource, tracks);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row needs no clearing, since both of its fields are overwritten below.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Order.Track track = getItem(position);

        ((TextView) view.findViewById(R.id.track_date)).setText(track.date);
        ((TextView) view.findViewById(R.id.track_description)).setText(track.description);
        return view;
    }
}
