/*
 * Shows the replies under one discussion of an item and lets a logged-in user add a reply.
 * onCreateView reads the item and discussion uids from the activity intent, wires the add button,
 * then loads the replies with a Volley POST. The JSON reply is parsed into Discussion objects and
 * shown in a list, or the list is replaced by an empty-state text. Adding launches
 * ItemDiscussionChildAddActivity for a result, and a RESULT_OK answer triggers a fresh load.
 * onStop cancels the pending request, and onStart resends a first load that was cut off.
 */
package com.evdevel.jasauploadapkplaystore.courier.itemview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.DiscussionChildAdapter;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionChildAddActivity;
import com.evdevel.jasauploadapkplaystore.model.Discussion;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionChildFragment extends Fragment {
    private static final String TAG = ItemDiscussionChildFragment.class.getSimpleName();

    private ItemDiscussionChildViews views;

    private SessionManager session;

    /**
     * Both uids come from the activity intent and are passed on unchanged to the add screen and to
     * each load.
     */
    private String itemUid;
    private String discussionUid;

    /**
     * Null until a successful reply is parsed; onStart relies on this null to spot a first load
     * that never finished.
     */
    private ArrayList<Discussion> discussions;

    /**
     * Latest load, kept so onStop can cancel it and onStart can ask whether it was cancelled.
     */
    private StringRequest request;
    private View rootView;

    private void setupViews() {
        session = new SessionManager(getActivity());

        views.toolbarTitle.setText(getString(R.string.item_discussion_child_title));
        views.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users who are not logged in get a toast, and no add screen opens.
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), ItemDiscussionChildAddActivity.class);

                    // These two keys are the same extras ItemDiscussionChildAddFragment reads from
                    // its activity's intent.
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID, itemUid);
                    intent.putExtra(AppUtils.EXTRA_DISCUSSION_VIEW_UID, discussionUid);
                    // Started from the fragment, so the result returns to this fragment's
                    // onActivityResult with REQUEST_ADD_DISCUSSION.
                    startActivityForResult(intent, AppUtils.REQUEST_ADD_DISCUSSION);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        AppUtils.applyFabTheme(getContext(), views.addButton);

        // The dark plus icon is used when the theme asks for dark icons, so it stays visible on the styled button.
        if (session.useDarkIcons()) {
            views.addButton.setImageResource(R.drawable.plus_black);
        }
    }

    private void loadDiscussion() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // A fresh SessionManager is built for each load; getParams reads the token from
            // whichever one is current when the body is built.
            session = new SessionManager(getActivity());
            requestDiscussion();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestDiscussion() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ITEM_DISCUSSION_CHILD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "item_discussion", AppUtils.LOG_RESPONSE, response));

                        JSONObject responseObj;

                        try {
                            responseObj = new JSONObject(response);
                            if (!responseObj.getBoolean(AppUtils.KEY_ERROR)) {
                                // Replies sit in a nested object, {"discussion": {"discussions":
                                // [...]}}; a null or missing "discussion" ends the activity with
                                // RESULT_OK instead of showing an empty list.
                                if (!responseObj.isNull("discussion")) {
                                    JSONObject discussionObj = responseObj.getJSONObject("discussion");
                                    // The parsed array replaces any earlier list, so a reload
                                    // after adding shows the server's current full set.
                                    discussions = Discussion.fromJsonArray(discussionObj.getJSONArray("discussions"));

                                    showDiscussions();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMsg = responseObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "item_discussion", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Any parse failure, including a missing error key or array, ends here
                            // with the account load error text.
                            Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the list keeps whatever it showed before.
                Log.e(TAG, String.format("[%s][%s] %s", "item_discussion", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", itemUid);
                params.put("discussion_view_uid", discussionUid);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "item_discussion");
    }

    private void showDiscussions() {
        // With an empty array the list is hidden and the empty text shown; the old adapter stays
        // on the hidden list.
        if (discussions.size() > 0) {
            views.discussionList.setVisibility(View.VISIBLE);
            views.noDiscussionText.setVisibility(View.GONE);
            // A new adapter is built on each load, so a reload rebuilds the rows from the fresh
            // list.
            views.discussionList.setAdapter(new DiscussionChildAdapter(getContext(), R.layout.liidc, discussions));
        } else {
            views.discussionList.setVisibility(View.GONE);
            views.noDiscussionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful add reloads; backing out of the add screen leaves the list as it is.
        if (requestCode == AppUtils.REQUEST_ADD_DISCUSSION && resultCode == Activity.RESULT_OK) {
            loadDiscussion();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle args) {
        rootView = inflater.inflate(R.layout.frg_disc_cid, viewGroup, false);
        views = new ItemDiscussionChildViews(rootView, getActivity());
        rootView.setTag(views);

        Intent intent = getActivity().getIntent();
        // If the intent lacks either extra, the value is null and is sent that way to the add
        // screen and to each load.
        itemUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);
        discussionUid = intent.getStringExtra(AppUtils.EXTRA_DISCUSSION_VIEW_UID);

        // setupViews runs first so the title and add button are ready before any reply arrives;
        // loadDiscussion makes its own session.
        setupViews();
        loadDiscussion();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cut off before the replies came is sent again.
        if (discussions == null && request != null && request.isCanceled()) {
            loadDiscussion();
        }
    }

    @Override
    public void onStop() {
        // Cancelling also drops a reload started from onActivityResult if the screen stops before
        // the reply arrives; onStart sends a first load cut off this way again.
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    public static class ItemDiscussionChildViews {
        public final TextView toolbarTitle;
        public final TextView noDiscussionText;

        public final ListView discussionList;

        public final FloatingActionButton addButton;

        public ItemDiscussionChildViews(View rootView, Activity activity) {
            // Looked up in the activity's layout, not in rootView, so the activity must already
            // hold the toolbar.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            noDiscussionText = (TextView) rootView.findViewById(R.id.no_discussion_child_text);
            discussionList = (ListView) rootView.findViewById(R.id.discussion_child_list);
            addButton = (FloatingActionButton) rootView.findViewById(R.id.add_discussion_child_fab);
        }
    }
}
