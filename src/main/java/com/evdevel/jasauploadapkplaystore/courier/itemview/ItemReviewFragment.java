/*
 * Loads an item's reviews and shows a rating summary above the review list. onCreateView reads the
 * item uid, prepares the list and sends a Volley POST. The JSON reply fills the review count, a
 * whole-number average, five per-star counts with their maximum and the parsed reviews, and
 * showReviews then either fills the scroll area or shows a no-review text. The listener stores the
 * response in fields first and only then calls showReviews, which reads them. onStop cancels a
 * pending request, and onStart resends a first load it cut off.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ReviewAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ReviewRatingAdapter;
import com.evdevel.jasauploadapkplaystore.model.ReviewParser;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemReviewFragment extends Fragment {
    private static final String TAG = ItemReviewFragment.class.getSimpleName();
    /**
     * Per-star keys with index 0 for one star; the parser reads them backwards so the adapter gets
     * five stars first.
     */
    private static final String[] REVIEW_KEYS = {"review_1", "review_2", "review_3", "review_4", "review_5"};

    private ItemReviewViews views;

    private SessionManager session;

    private String itemUid;

    /**
     * Set on every successful reply; zero selects the empty-state branch in showReviews.
     */
    private int reviewCount;
    /**
     * A whole number from getInt, which truncates a fractional value such as 4.6 to 4.
     */
    private int averageRating;
    /**
     * Five slots, [0] for five stars down to [4] for one star; null until a reply with at least
     * one review arrives.
     */
    private int[] ratingCounts;
    /**
     * Largest value in ratingCounts, handed to the rating adapter with the counts.
     */
    private int maxRatingCount = 0;

    /**
     * Null until a reply with at least one review is parsed; the onStart check depends on that.
     */
    private ArrayList<ReviewParser> reviews;

    private StringRequest request;
    private View rootView;

    private void setupViews() {
        session = new SessionManager(getActivity());

        views.toolbarTitle.setText(getString(R.string.item_review_title));
        // The empty header and footer are added before any adapter is set, since older ListView
        // versions reject headers added after setAdapter.
        views.reviewList.addHeaderView(new View(getActivity()));
        views.reviewList.addFooterView(new View(getActivity()));
    }

    private void fetchReviews() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // A new SessionManager is made for each fetch; getParams reads the token from the
            // current one when the body is built.
            session = new SessionManager(getActivity());
            requestReviews();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestReviews() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ITEM_REVIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "item_review", AppUtils.LOG_RESPONSE, response));

                        JSONObject responseObj;

                        try {
                            responseObj = new JSONObject(response);
                            if (!responseObj.getBoolean(AppUtils.KEY_ERROR)) {
                                // A null or missing "review" object closes the activity with
                                // RESULT_OK rather than showing the empty text.
                                if (!responseObj.isNull("review")) {
                                    JSONObject reviewObj = responseObj.getJSONObject("review");
                                    reviewCount = reviewObj.getInt("review_count");
                                    // A count of zero skips the rest, so the arrays and list from
                                    // any earlier load are left as they were and showReviews shows
                                    // the empty text.
                                    if (reviewCount > 0) {
                                        averageRating = reviewObj.getInt("review_rating");
                                        ratingCounts = new int[5];
                                        maxRatingCount = 0;
                                        // counts are listed from five stars down to one star
                                        for (int i = 0; i < 5; i++) {
                                            // Example: i = 0 reads REVIEW_KEYS[4], "review_5", and
                                            // i = 4 reads "review_1"; with review_5=7, review_4=2
                                            // and the rest 0, ratingCounts becomes {7,2,0,0,0} and
                                            // maxRatingCount ends at 7.
                                            ratingCounts[i] = reviewObj.getInt(REVIEW_KEYS[4 - i]);
                                            // maxRatingCount is reset above, so each load gives
                                            // the rating adapter the maximum of its own counts.
                                            maxRatingCount = Math.max(maxRatingCount, ratingCounts[i]);
                                        }
                                        // getJSONArray throws when "reviews" is absent, which goes
                                        // to the catch and shows the load error even though the
                                        // counts were already stored.
                                        reviews = ReviewParser.parseArray(reviewObj.getJSONArray("reviews"));
                                    }

                                    showReviews();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMsg = responseObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "item_review", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Any parse failure, such as a missing count or star key, shows the
                            // generic account load error text.
                            Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the screen keeps its current state.
                Log.e(TAG, String.format("[%s][%s] %s", "item_review", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when building the form body, after the session was set in
                // fetchReviews.
                Map<String, String> params = new HashMap<>();

                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage sends a language name such as "English", not a code like
                // "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", itemUid);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "item_review");
    }

    private void showReviews() {
        if (reviewCount > 0) {
            views.noReviewText.setVisibility(View.GONE);
            views.reviewScroll.setVisibility(View.VISIBLE);

            // The format string receives the count as an int, e.g. 12.
            views.reviewText.setText(String.format(getString(R.string.item_view_review_count), reviewCount));

            AppUtils.showRating(getActivity(), views.ratingLayout, averageRating);

            // The adapter gets the counts in five-to-one order together with their maximum, e.g.
            // {7,2,0,0,0} and 7.
            views.ratingList.setAdapter(new ReviewRatingAdapter(getContext(), R.layout.lirat, ratingCounts, maxRatingCount));
            // Fresh adapters on each load make a refetch replace both lists completely.
            views.reviewList.setAdapter(new ReviewAdapter(getContext(), R.layout.liviews, reviews));
        } else {
            views.noReviewText.setVisibility(View.VISIBLE);
            views.reviewScroll.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle args) {
        rootView = inflater.inflate(R.layout.fg_itm_rvw, viewGroup, false);
        views = new ItemReviewViews(rootView, getActivity());
        rootView.setTag(views);

        // The uid comes from the activity intent and is null if the extra is missing.
        Intent intent = getActivity().getIntent();
        itemUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);

        setupViews();
        // setupViews runs first so the header and footer are on the review list before showReviews
        // sets its adapter.
        fetchReviews();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cut off before the reviews came is sent again.
        if (reviews == null && request != null && request.isCanceled()) {
            fetchReviews();
        }
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps a late response from touching views or getActivity() after the
        // fragment has left the screen; onStart sends a cut-off load again.
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    public static class ItemReviewViews {
        public final TextView toolbarTitle;
        public final TextView reviewText;
        public final TextView noReviewText;

        public final LinearLayout ratingLayout;

        public final ListView ratingList;
        public final ListView reviewList;

        public final ScrollView reviewScroll;

        public ItemReviewViews(View rootView, Activity activity) {
            // Found in the activity's layout, so the toolbar must exist there before onCreateView
            // runs.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            reviewText = (TextView) rootView.findViewById(R.id.review_text);
            ratingLayout = (LinearLayout) rootView.findViewById(R.id.rating_layout);
            ratingList = (ListView) rootView.findViewById(R.id.rating_list);
            reviewList = (ListView) rootView.findViewById(R.id.review_list);
            noReviewText = (TextView) rootView.findViewById(R.id.no_review_text);

            // Shown or hidden as one unit, opposite to noReviewText, by showReviews.
            reviewScroll = (ScrollView) rootView.findViewById(R.id.review_scroll);
        }
    }
}
