package com.evdevel.jasauploadapkplaystore.adapter.itemview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.R;

/**
 * One row per star value, from five stars down to one: the star value, a bar as long as its count
 * against the largest count, and the count.
 */
public class ReviewRatingAdapter extends BaseAdapter {
    private final Context context;
    private final int resource;
    private final int[] counts;
    /**
     * Scales every bar. Passing a value smaller than the largest count fills the bars of the
     * larger counts completely.
     */
    private final int maxCount;

    /**
     * @param counts   review counts ordered five stars first
     * @param maxCount the largest of the counts
     */
    public ReviewRatingAdapter(Context context, int resource, int[] counts, int maxCount) {
        this.context = context;
        this.resource = resource;
        this.counts = counts;
        this.maxCount = maxCount;
    }

    @Override
    public int getCount() {
        return counts.length;
    }

    @Override
    public Object getItem(int position) {
        // The count is returned boxed as an Integer.
        return counts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);

        ((TextView) view.findViewById(R.id.rating_star)).setText(context.getString(R.string.item_review_star, counts.length - position));
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.rating_bar);
        // The floor of 1 keeps the bar range valid when every count is zero; all bars then show
        // empty.
        bar.setMax(Math.max(maxCount, 1));
        bar.setProgress(counts[position]);
        ((TextView) view.findViewById(R.id.rating_count)).setText(String.valueOf(counts[position]));

        return view;
    }
}
