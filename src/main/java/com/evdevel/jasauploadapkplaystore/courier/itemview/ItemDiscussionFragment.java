/*
 * Shows the discussion list of one item, whose id is read from the host activity's intent.
 * onCreateView builds the view holder, wires the add button, then checks the network and posts a
 * request carrying the session token, display language and item id. The response listener stores
 * the parsed discussions in a field, and showDiscussions then picks either the list or the empty
 * text. A RESULT_OK coming back from the add screen reloads the list. onStop cancels the pending
 * request, and onStart sends it again if no discussions have arrived yet.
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
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionAddActivity;
import com.evdevel.jasauploadapkplaystore.adapter.item.DiscussionAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionFragment extends Fragment {
    private static final String TAG = ItemDiscussionFragment.class.getSimpleName();

    private DiscussionViewHolder holder;
    private View rootView;

    private SessionManager session;
    private String itemId;
    /**
     * The most recent load request; onStop cancels it, and onStart checks isCanceled on it to
     * decide whether to resend.
     */
    private StringRequest discussionRequest;
    /**
     * Stays null until a successful response carries a non-null "discussion" object; onStart reads
     * null as "not loaded yet".
     */
    private ArrayList<Discussion> discussions;

    /**
     * Looks up the views once. The toolbar title is found in the activity rather than the fragment
     * root, so the host activity must contain that view.
     */
    public static class DiscussionViewHolder {
        public final FloatingActionButton addDiscussionButton;

        public final ListView discussionList;
        public final TextView emptyText;

        public final TextView toolbarTitle;

        public DiscussionViewHolder(View root, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            emptyText = (TextView) root.findViewById(R.id.no_discussion_text);
            discussionList = (ListView) root.findViewById(R.id.discussion_list);
            addDiscussionButton = (FloatingActionButton) root.findViewById(R.id.add_discussion_fab);
        }
    }

    /**
     * Runs from onCreateView before the first load. The click listener reads session and itemId
     * when it is clicked, not when it is set.
     */
    private void initViews() {
        session = new SessionManager(getActivity());
        holder.toolbarTitle.setText(getString(R.string.item_discussion_title));

        holder.addDiscussionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a logged-in session may open the add screen; its result returns through
                // onActivityResult under REQUEST_ADD_DISCUSSION.
                if (session.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), ItemDiscussionAddActivity.class);
                    intent.putExtra(AppUtils.EXTRA_VIEW_UID, itemId);
                    startActivityForResult(intent, AppUtils.REQUEST_ADD_DISCUSSION);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        AppUtils.applyFabTheme(getContext(), holder.addDiscussionButton);

        // Runs after applyFabTheme, so the dark plus icon replaces whatever icon the theme set.
        if (session.useDarkIcons()) {
            holder.addDiscussionButton.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * Every load goes through here. Without a network only a toast is shown and discussionRequest
     * keeps its previous value.
     */
    private void checkConnectionAndLoad() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // jika available
            session = new SessionManager(getActivity());
            loadDiscussions();
        } else {
            // jika no connection
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The POST parameters are built lazily in getParams, at the point Volley sends the request.
     */
    private void loadDiscussions() {
        discussionRequest = new StringRequest(Request.Method.POST,
                AppUtils.URL_ITEM_DISCUSSION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "item_discussion", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    if (!error) {
                        // A null "discussion" object closes the host activity with RESULT_OK
                        // instead of showing anything; an empty "discussions" array shows the
                        // empty text instead.
                        if (!jObj.isNull("discussion")) {
                            JSONObject jDiscussion = jObj.getJSONObject("discussion");

                            // modify the whole array
                            discussions = Discussion.fromJsonArray(jDiscussion.getJSONArray("discussions"));
                            // Rebuilds the view from the list that was just replaced.
                            showDiscussions();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // A server-reported error shows its message as a toast and leaves
                        // discussions as it was.
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "item_discussion", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key lands here, and the user gets a generic
                    // load-error toast.
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the list and its views are left untouched.
                Log.e(TAG, String.format("[%s][%s] %s", "item_discussion", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // Sends the language name of the default locale, e.g. "English" for an English
                // locale, not a language code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // itemId is the value read in onCreateView and may be null if the extra was
                // absent.
                params.put("view_uid", itemId);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(discussionRequest, "item_discussion");
    }

    private void showDiscussions() {
        // Builds a new adapter on every call, so a reload fully replaces the rows shown.
        if (discussions.size() > 0) {
            holder.discussionList.setVisibility(View.VISIBLE);
            holder.emptyText.setVisibility(View.GONE);
            holder.discussionList.setAdapter(new DiscussionAdapter(getContext(), R.layout.liid, discussions, itemId));
        } else {
            holder.discussionList.setVisibility(View.GONE);
            holder.emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the add screen triggers the reload; cancelling the add screen
        // keeps the current list.
        if (requestCode == AppUtils.REQUEST_ADD_DISCUSSION) {
            if (resultCode == Activity.RESULT_OK) {
                checkConnectionAndLoad();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_itm_dsc, container, false);
        holder = new DiscussionViewHolder(rootView, getActivity());
        rootView.setTag(holder);

        itemId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID);

        initViews();

        // load discussion list
        checkConnectionAndLoad();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cut off before the discussions came is sent again.
        if (discussions == null && discussionRequest != null && discussionRequest.isCanceled()) {
            // For example, a load that already succeeded has set discussions, so no resend happens
            // after the fragment restarts.
            checkConnectionAndLoad();
        }
    }

    @Override
    public void onStop() {
        // Cancelled here so a late response cannot touch the list after the fragment stops;
        // onStart sends a cut-off load again.
        if (discussionRequest != null) {
            discussionRequest.cancel();
        }

        super.onStop();
    }
}
