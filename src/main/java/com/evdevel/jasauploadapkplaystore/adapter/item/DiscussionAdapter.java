/*
 * An ArrayAdapter over Discussion rows. getView reuses or inflates the row layout and fills it
 * from the discussion at that position. It then binds a click that starts
 * ItemDiscussionChildActivity with two extras: the item uid fixed at construction and the
 * discussion's own viewUid. One adapter instance serves the discussion list of a single item.
 */
package com.evdevel.jasauploadapkplaystore.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionChildActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.Discussion;

import java.util.ArrayList;

/**
 * Rows of an item's discussions: writer image and name, date and comment. A tap opens the
 * replies of that discussion.
 */
public class DiscussionAdapter extends ArrayAdapter<Discussion> {
    private final int resource;
    /**
     * Uid of the item the whole list belongs to. It goes unchanged into every tap's intent, so the
     * reply screen receives both the item and the chosen discussion.
     */
    private final String itemUid;

    public DiscussionAdapter(Context context, int resource, ArrayList<Discussion> discussions, String itemUid) {
        super(context, resource, discussions);
        this.resource = resource;
        this.itemUid = itemUid;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // convertView is reused when given. Every shown field is set again below, and the click
        // listener is replaced, so a recycled row keeps nothing from its previous discussion.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final Discussion discussion = getItem(position);

        // The image URL is the user image base with the writer's image name appended; Glide shows
        // the placeholder colour while loading and on failure.
        Glide.with(getContext()).load(AppUtils.URL_USER_IMAGE + discussion.image).apply(AppUtils.getImageOptions())
                .into((ImageView) view.findViewById(R.id.discussion_image));
        ((TextView) view.findViewById(R.id.discussion_name)).setText(discussion.name);
        ((TextView) view.findViewById(R.id.discussion_date)).setText(discussion.date);
        ((TextView) view.findViewById(R.id.discussion_comment)).setText(discussion.comment);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ItemDiscussionChildActivity.class);
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, itemUid);
                // The discussion is captured final at bind time, so a tap always opens the
                // discussion shown in that row when it was last bound.
                intent.putExtra(AppUtils.EXTRA_DISCUSSION_VIEW_UID, discussion.viewUid);
                getContext().startActivity(intent);
            }
        });

        return view;
    }
}
