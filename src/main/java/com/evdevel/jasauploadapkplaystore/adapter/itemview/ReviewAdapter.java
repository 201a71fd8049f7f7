/*
 * Binds each ReviewParser to a row of the given layout, reused or inflated. The row shows the
 * reviewer image loaded by Glide from the user image base, the name, the date, a five-star strip
 * and the note. The stars come from AppUtils.showRating, which needs an Activity, so the adapter's
 * context must be one.
 */
package com.evdevel.jasauploadapkplaystore.adapter.itemview;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.ReviewParser;

import java.util.ArrayList;

/**
 * Rows of an item's reviews: reviewer image and name, date, stars and note.
 */
public class ReviewAdapter extends ArrayAdapter<ReviewParser> {
    private final int resource;

    public ReviewAdapter(Context context, int resource, ArrayList<ReviewParser> reviews) {
        super(context, resource, reviews);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ReviewParser review = getItem(position);

        Glide.with(getContext()).load(AppUtils.URL_USER_IMAGE + review.image).apply(AppUtils.getImageOptions())
                .into((ImageView) view.findViewById(R.id.review_image));
        ((TextView) view.findViewById(R.id.review_name)).setText(review.name);
        ((TextView) view.findViewById(R.id.review_date)).setText(review.date);
        // getContext() is cast to Activity, so an adapter built with any other context throws
        // ClassCastException here. showRating clears the layout first, so a recycled row gets a
        // fresh strip. For example, a rating of 3 gives three filled stars, then two empty ones.
        AppUtils.showRating((Activity) getContext(), (LinearLayout) view.findViewById(R.id.review_rating), review.rating);
        ((TextView) view.findViewById(R.id.review_comment)).setText(review.note);

        return view;
    }
}
