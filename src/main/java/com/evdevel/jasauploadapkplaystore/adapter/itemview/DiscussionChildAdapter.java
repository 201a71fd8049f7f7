/*
 * Binds each reply of one discussion to a row of the given layout, reused or inflated. Glide loads
 * the writer's image from the user image base plus the reply's image name, and name, date and
 * comment are set as text. Unlike the discussion rows, these rows have no click action.
 */
package com.evdevel.jasauploadapkplaystore.adapter.itemview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.Discussion;

import java.util.ArrayList;

/**
 * Rows of the replies to one discussion: writer image and name, date and comment.
 */
public class DiscussionChildAdapter extends ArrayAdapter<Discussion> {
    private final int resource;

    public DiscussionChildAdapter(Context context, int resource, ArrayList<Discussion> replies) {
        super(context, resource, replies);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // convertView is reused when given. Every shown field is rewritten below, so a recycled
        // row shows only this reply.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Discussion reply = getItem(position);

        // Uses the placeholder and error colour from AppUtils.getImageOptions, so a missing image
        // leaves a coloured block rather than the previous row's picture.
        Glide.with(getContext()).load(AppUtils.URL_USER_IMAGE + reply.image).apply(AppUtils.getImageOptions())
                .into((ImageView) view.findViewById(R.id.discussion_child_image));
        ((TextView) view.findViewById(R.id.discussion_child_name)).setText(reply.name);
        ((TextView) view.findViewById(R.id.discussion_child_date)).setText(reply.date);
        ((TextView) view.findViewById(R.id.discussion_child_comment)).setText(reply.comment);

        return view;
    }
}
