/*
 * Posts a new top-level comment on an item and closes the screen when the server accepts it.
 * onCreateView inflates the layout, reads the item uid from the host activity's intent and wires
 * the send button. A click with non-empty text checks connectivity, then queues a Volley POST
 * whose getParams supplies the token, language, item uid and comment. The JSON reply either ends
 * the activity with RESULT_OK or shows the server's message, and onStop cancels a request still in
 * flight.
 */
package com.evdevel.jasauploadapkplaystore.courier.itemview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionAddFragment extends Fragment {
    private static final String TAG = ItemDiscussionAddFragment.class.getSimpleName();

    /**
     * Built in onCreateView and null until then, so setupViews and the click listener depend on
     * onCreateView having run first.
     */
    private ItemDiscussionAddViews views;

    /**
     * Created in setupViews and read later inside getParams for the token, so setupViews must run
     * before any post.
     */
    private SessionManager session;

    /**
     * Read from the activity intent extra, so it stays null if the activity was started without
     * that extra.
     */
    private String itemUid;

    /**
     * Holds only the latest queued post; each send replaces it, and onStop cancels whatever it
     * holds.
     */
    private StringRequest request;
    private View rootView;

    private void setupViews() {
        session = new SessionManager(getActivity());

        views.toolbarTitle.setText(getString(R.string.item_discussion_add_title));
        views.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = views.commentInput.getText().toString();
                // Only an empty field is skipped; text made of spaces, such as "  ", has length 2
                // and is still sent.
                if (comment.length() > 0) {
                    submitComment(comment);
                }
            }
        });

        AppUtils.applyViewStyle(getContext(), views.sendButton);
    }

    private void submitComment(String comment) {
        // With no network nothing is queued, and the text stays in the field for another try.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            postComment(comment);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void postComment(final String comment) {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ITEM_DISCUSSION_ADD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "item_discussion_add", AppUtils.LOG_RESPONSE, response));

                        JSONObject responseObj = null;

                        try {
                            responseObj = new JSONObject(response);
                            // getBoolean throws JSONException when the error key is missing, which
                            // lands in the catch below with the generic send error.
                            if (!responseObj.getBoolean(AppUtils.KEY_ERROR)) {
                                // Success reports RESULT_OK to the activity that started this one,
                                // then closes it.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMsg = responseObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "item_discussion_add", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.item_discussion_send_error, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the screen stays open with the typed
                // text intact.
                Log.e(TAG, String.format("[%s][%s] %s", "item_discussion_add", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so the token is read from the
                // session at send time.
                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language name in the device's own language, e.g.
                // "English" for en_US or "Deutsch" for de_DE, not a code like "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", itemUid);
                params.put("comment", comment);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "item_discussion_add");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle args) {
        rootView = inflater.inflate(R.layout.frag_item_discussion_add, viewGroup, false);
        views = new ItemDiscussionAddViews(rootView, getActivity());
        rootView.setTag(views);

        // The uid comes from the host activity's intent, not from fragment arguments.
        Intent intent = getActivity().getIntent();
        itemUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);

        setupViews();

        return rootView;
    }

    @Override
    public void onStop() {
        // Cancelling keeps a late reply from calling getActivity() after the fragment has stopped;
        // a cancelled post is not resent, so the user must press send again.
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    public static class ItemDiscussionAddViews {
        public final TextView toolbarTitle;
        public final EditText commentInput;
        public final Button sendButton;

        public ItemDiscussionAddViews(View rootView, Activity activity) {
            // Looked up in the activity, so the toolbar must already be in the activity's content
            // view when onCreateView runs.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            commentInput = (EditText) rootView.findViewById(R.id.comment);
            sendButton = (Button) rootView.findViewById(R.id.send_discussion);
        }
    }
}
