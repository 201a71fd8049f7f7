/*
 * Builds one chat bubble per MessageParser. A message counts as mine when its fromType equals the
 * from participant's type. That choice sets the bubble's side, its colour, the name shown (from's
 * or to's) and whether a long press offers deletion. Deleting goes through an AlertDialog whose
 * Yes button calls ConversationFragment.deleteMessage with the message's viewUid, so the adapter
 * itself sends no request.
 */
package com.evdevel.jasauploadapkplaystore.adapter.message;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.fragment.message.ConversationFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.MessageParser;
import com.evdevel.jasauploadapkplaystore.model.Participant;

import java.util.ArrayList;

/**
 * The chat bubbles of a conversation. A message whose sender type is the user's side (from) sits on
 * the right and can be deleted with a long press; the other side's sits on the left. A message shows
 * its text, or its image when it has one.
 */
public class MessageAdapter extends ArrayAdapter<MessageParser> {

    private final int resource;
    /**
     * The user's side of the conversation; its type decides which messages are mine and its name
     * labels them.
     */
    private final Participant from;
    /**
     * The other side; only its name is used, on messages that are not mine.
     */
    private final Participant to;
    /**
     * Receives delete requests; the adapter only forwards the message uid.
     */
    private final ConversationFragment fragment;

    /**
     * The session and the request are taken as the fragment passes them; the bubbles need neither.
     */
    public MessageAdapter(Context context, int resource, ArrayList<MessageParser> messages, Participant from,
                          Participant to, SessionManager session, StringRequest request, ConversationFragment fragment) {
        super(context, resource, messages);
        this.resource = resource;
        this.from = from;
        this.to = to;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final MessageParser message = getItem(position);
        // Only the sender type is compared, not a user id, so every message whose fromType matches
        // from.type is treated as mine.
        boolean mine = message.fromType == from.type;

        LinearLayout bubble = (LinearLayout) view.findViewById(R.id.message_bubble);
        ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = mine ? Gravity.RIGHT : Gravity.LEFT;
        bubble.setBackgroundColor(ContextCompat.getColor(getContext(), mine ? R.color.message_bubble_mine : R.color.message_bubble_other));

        ((TextView) view.findViewById(R.id.message_name)).setText(mine ? from.name : to.name);
        TextView text = (TextView) view.findViewById(R.id.message_text);
        ImageView image = (ImageView) view.findViewById(R.id.message_image);
        // A message with an image shows only the image and hides its text. Both visibilities are
        // set each time, so a recycled row never shows the wrong one.
        if (message.image != null) {
            text.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(AppUtils.IMAGE_BASE_URL + message.image).apply(AppUtils.getImageOptions()).into(image);
        } else {
            image.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(message.text);
        }
        ((TextView) view.findViewById(R.id.message_date)).setText(message.date);

        if (mine) {
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.message_delete)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The uid is read from the message captured at bind time, so
                                    // the dialog deletes the message that was long-pressed.
                                    fragment.deleteMessage(message.viewUid);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    // Returning true consumes the long press, so no click is also delivered.
                    return true;
                }
            });
        } else {
            // Without this, a row recycled from one of my messages would keep its delete listener
            // on the other side's message.
            bubble.setOnLongClickListener(null);
            bubble.setLongClickable(false);
        }
        return view;
    }
}
