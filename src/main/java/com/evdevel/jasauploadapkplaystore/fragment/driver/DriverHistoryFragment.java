/*
 * Shows the driver's past orders in a list, fetched from the server with a Volley POST each time
 * the view is created and again when a screen answers with the reload request code. fetchOrders
 * hides the list, sends the session token and display language, and its response handler either
 * hands the parsed orders to showOrders or shows the empty view. scrollPosition carries the first
 * visible row across state saves, and showOrders applies it after setting the adapter. onStop
 * cancels the pending request.
 */
package com.evdevel.jasauploadapkplaystore.fragment.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.evdevel.jasauploadapkplaystore.adapter.driver.DriverHistoryAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A class to represent the job history page for driver.</p>
 */
public class DriverHistoryFragment extends Fragment {
    /**
     * Holds the views this fragment touches, looked up once per onCreateView; the toolbar title
     * comes from the host activity's layout, not from the fragment's root.
     */
    public static class HistoryViews {
        public final ListView list;
        public final TextView emptyView;
        public final TextView toolbarTitle;

        public HistoryViews(View root, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            list = (ListView) root.findViewById(R.id.order_list);
            emptyView = (TextView) root.findViewById(R.id.no_order);
        }
    }

    private static final String TAG = DriverHistoryFragment.class.getSimpleName();

    // UI-related fields
    private View rootView;
    private HistoryViews views;

    // Data-related fields
    private SessionManager session;
    private StringRequest request;
    /**
     * Index of the first visible row, filled from saved state or onSaveInstanceState and applied
     * by showOrders; 0 means start at the top.
     */
    private int scrollPosition;
    /**
     * Null until the first successful response; each later response replaces the whole list.
     */
    private ArrayList<Order> orders;

    public static DriverHistoryFragment newInstance() {
        return new DriverHistoryFragment();
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Initialise session for the current user.
     */
    private void initSession() {
        session = new SessionManager(getActivity());
    }

    /**
     * Check for internet connection and then load orders.
     */
    private void loadOrdersIfConnected() {
        // Offline, only a toast is shown and no request is sent; online but logged out, nothing
        // happens and the views keep their current visibility.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            session = new SessionManager(getActivity());

            if (session.isLoggedIn()) {
                fetchOrders();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retrieve the order history of the driver.
     */
    private void fetchOrders() {
        // INVISIBLE keeps the list's space in the layout while hiding rows until the response
        // decides between the list and the empty view.
        views.list.setVisibility(View.INVISIBLE);

        // The request to fetch history
        request = new StringRequest(Request.Method.POST, AppUtils.URL_DRIVER_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(getLogTag(), String.format("[%s][%s] %s", "view_driver_history", AppUtils.LOG_RESPONSE, response));

                try {
                    // The body must be a JSON object with a boolean error key; a missing key or
                    // malformed body throws JSONException, which is only printed here.
                    JSONObject jResponse = new JSONObject(response);

                    if (!jResponse.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jResponse.isNull("order")) {
                            // An empty array still goes through showOrders, whose size check then
                            // shows the empty view instead of the list.
                            orders = Order.fromJsonArray(jResponse.getJSONArray("order"));
                            views.emptyView.setVisibility(View.GONE);
                            views.list.setVisibility(View.VISIBLE);
                            showOrders();
                        } else {
                            views.emptyView.setVisibility(View.VISIBLE);
                            views.list.setVisibility(View.GONE);
                        }
                    } else {
                        // With the error flag set, the server's message is both logged and shown
                        // to the user as a toast.
                        String errMessage = jResponse.getString(AppUtils.KEY_ERROR_MESSAGE);

                        Log.e(getLogTag(), String.format("[%s][%s] %s", "view_driver_history", AppUtils.LOG_ERROR, errMessage));
                        Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(getLogTag(), String.format("[%s][%s] %s", "view_driver_history", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the form body, so the token is read from
                // the session at send time, not when the request is created.
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage names the language in the default locale itself, for example
                // "English" for an English device.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_driver_history");
    }

    /**
     * Show the retrieved orders.
     */
    private void showOrders() {
        // Based on the number of orders retrieved, we wil show a different UI to the user
        if (orders != null && orders.size() > 0) {
            views.list.setVisibility(View.VISIBLE);
            views.emptyView.setVisibility(View.GONE);

            // A new adapter is built on each successful load, so the list is rebuilt from the
            // fresh orders rather than updated in place.
            DriverHistoryAdapter adapter = new DriverHistoryAdapter(
                    getActivity(),
                    R.layout.list_driver_info_history,
                    orders,
                    this
            );
            views.list.setAdapter(adapter);

            if (scrollPosition != 0) {
                // Posting defers setSelection until after the list has laid out the new adapter;
                // for example a saved position of 12 scrolls so row 12 is on top.
                views.list.post(new Runnable() {
                    @Override
                    public void run() {
                        views.list.setSelection(scrollPosition);
                    }
                });
            }

            views.list.setVisibility(View.VISIBLE);
        } else {
            views.list.setVisibility(View.GONE);
            views.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked
        if (requestCode == AppUtils.REQUEST_CODE_RELOAD_ORDERS) {
            // Any result for this request code refetches, replacing the orders and the adapter.
            loadOrdersIfConnected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_info_history, container, false);
        views = new HistoryViews(rootView, getActivity());
        rootView.setTag(views);

        initSession();

        // Read here as well as in onViewStateRestored so the position is known before the
        // asynchronous response reaches showOrders.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }

        loadOrdersIfConnected();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the current scroll item of the list
        outState.putInt("SCROLL_POSITION", views.list.getFirstVisiblePosition());
        // Keeping the field in step lets a reload within the same instance, such as from
        // onActivityResult, return to the same row.
        scrollPosition = views.list.getFirstVisiblePosition();
    }

    @Override
    public void onStop() {
        if (request != null) {
            // A cancelled Volley request does not deliver to its listeners, so no view is updated
            // after the fragment stops.
            request.cancel();
        }

        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore state from last saved scroll position
        if (savedInstanceState != null) {
            // Runs after onCreateView, overwriting the same value with the saved position again.
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
    }
}
