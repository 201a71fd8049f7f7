/*
 * Binds each WorkingHour to a row. The day is set as text, and the open and close times are passed
 * as two arguments to the item_view_working_hour_format string resource.
 */
package com.evdevel.jasauploadapkplaystore.adapter.itemview;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.WorkingHour;

import java.util.ArrayList;

/**
 * Rows of opening hours: the day, then the opening and closing time.
 */
public class WorkingHourAdapter extends ArrayAdapter<WorkingHour> {
    private final int resource;

    public WorkingHourAdapter(Activity activity, int resource, ArrayList<WorkingHour> workingHours) {
        super(activity, resource, workingHours);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflates through the Activity's own inflater. The constructor only accepts an Activity,
        // so this cast holds.
        View view = convertView != null ? convertView : ((Activity) getContext()).getLayoutInflater().inflate(resource, parent, false);
        WorkingHour workingHour = getItem(position);

        ((TextView) view.findViewById(R.id.work_hour_day)).setText(workingHour.day);
        ((TextView) view.findViewById(R.id.work_hour_time)).setText(getContext().getString(R.string.item_view_working_hour_format, workingHour.openTime, workingHour.closeTime));

        return view;
    }
}
