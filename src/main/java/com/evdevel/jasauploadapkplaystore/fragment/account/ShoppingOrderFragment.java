package com.evdevel.jasauploadapkplaystore.fragment.account;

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
import com.evdevel.jasauploadapkplaystore.adapter.account.ShoppingOrderAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's orders. They load on each view creation and again after the account screen
 * returns.
 */
public class ShoppingOrderFragment extends Fragment {
    // Views
    private View rootView;
    private ShoppingOrderViews views;

    // Tag
    private static final String TAG = ShoppingOrderFragment.class.getSimpleName();

    // Session Manager
    private SessionManager session;

    // Volley Request
    private StringRequest request;

    // Instance fields
    private ArrayList<Order> orders;
    /**
     * First visible list row to restore. 0 means no restore is needed.
     */
    private int scrollPosition;

    public ShoppingOrderFragment() {
        // Required empty public constructor
    }

    public static ShoppingOrderFragment newInstance() {
        return new ShoppingOrderFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do default
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the account screen rechecks the login, so orders load once the user has
        // logged in there.
        if (requestCode == AppUtils.REQUEST_CODE_ACCOUNT) {
            // Validate user login state
            loadIfLoggedIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = layoutInflater.inflate(R.layout.frg_act_spng, container, false);

        // Init Views
        views = new ShoppingOrderViews(rootView, getActivity());

        // Set View Holder
        rootView.setTag(views);

        // Init Session Manager
        createSession();

        // Check instance state (scroll position)
        if (savedInstanceState != null) {
            // Same "SCROLL_POSITION" key as onSaveInstanceState.
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }

        // Validate user login state
        loadIfLoggedIn();

        return rootView;
    }

    /**
     * The position is also kept in the field, so a view rebuilt without a saved bundle still
     * scrolls back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Do default
        super.onSaveInstanceState(outState);

        // Save List Position
        outState.putInt("SCROLL_POSITION", views.orderList.getFirstVisiblePosition());

        // Save position to temp
        scrollPosition = views.orderList.getFirstVisiblePosition();
    }

    // Restore Instance State Here
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Do default
        super.onViewStateRestored(savedInstanceState);
        // Restore Instance State Here
        if (savedInstanceState != null) {
            // Set scroll position
            scrollPosition = savedInstanceState.getInt("SCROLL_POSITION");
        }
    }

    private void createSession() {
        // Init Session Manager
        session = new SessionManager(getActivity());
    }

    /**
     * Without a network only a toast shows. When not logged in nothing is fetched and the views
     * keep their current state.
     */
    private void loadIfLoggedIn() {
        // Validate connection
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Init Session Manager
            session = new SessionManager(getActivity());

            // Validate user login state
            if (session.isLoggedIn()) {
                // User logged in
                fetchOrders();
            }
        } else {
            // Show no internet message
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The list is hidden while loading. On a server error, bad JSON or a Volley error it stays
     * hidden, because only showOrders makes it visible again.
     */
    private void fetchOrders() {
        // Prepare view for fetching
        views.orderList.setVisibility(View.INVISIBLE);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_ACCOUNT_SHOPPING, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_account_shopping", AppUtils.LOG_RESPONSE, response));
                try {
                    // Convert response to JSON Object
                    JSONObject jsonObject = new JSONObject(response);

                    // Error flag has value as boolean
                    // false = no error, true = error exist
                    Boolean flag = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                    if (!flag) {
                        // Check if user have the order
                        if (!jsonObject.isNull("order")) {
                            // Array of order
                            JSONArray jsonOrder = jsonObject.getJSONArray("order");

                            // Store orders to arraylist
                            orders = Order.fromJsonArray(jsonOrder);

                            // Show orders
                            showOrders();
                        } else {
                            // No orders: show the empty text
                            orders = null;
                            // Clears any earlier list so showOrders falls to the no-order text.
                            showOrders();
                        }
                    } else {
                        // Message has value as string
                        String message = jsonObject.getString(AppUtils.KEY_ERROR_MESSAGE);

                        // Print logcat error message
                        Log.e(TAG, String.format("[%s][%s] %s", "view_account_shopping", AppUtils.LOG_ERROR, message));

                        // Show error message
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Show error message
                    Toast.makeText(getActivity(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Make a log
                Log.e(TAG, String.format("[%s][%s] %s", "view_account_shopping", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Send all params to server
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };

        // Set tag and add queue
        AppController.getInstance().addToRequestQueue(request, "view_account_shopping");
    }

    /**
     * A null or empty list shows the no-order text. Each call builds a new adapter, so the list is
     * reset to the top before the scroll restore.
     */
    private void showOrders() {
        // Check whether the orders list are set or not
        if (orders != null && orders.size() > 0) {
            // Orders exist
            views.orderList.setVisibility(View.VISIBLE);
            views.noOrder.setVisibility(View.GONE);

            // OrderList layout
            views.orderList.setAdapter(new ShoppingOrderAdapter(getActivity(), R.layout.l_a_s, orders, this));

            // Position user scrolling if it was set
            if (scrollPosition != 0) {
                // Posted so setSelection runs after the ListView has laid out the new adapter's
                // rows.
                views.orderList.post(new Runnable() {
                    @Override
                    public void run() {
                        views.orderList.setSelection(scrollPosition);
                    }
                });
            }

            // Show list
            views.orderList.setVisibility(View.VISIBLE);
        } else {
            // Orders not exist
            views.orderList.setVisibility(View.GONE);
            views.noOrder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Cancel Volley Request
        if (request != null) {
            request.cancel();
        }

        // Do default
        super.onStop();
    }

    /**
     * View holder. The toolbar title is looked up in the activity layout.
     */
    public static class ShoppingOrderViews {
        public final TextView toolbarTitle;
        public final ListView orderList;
        public final TextView noOrder;

        public ShoppingOrderViews(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            orderList = (ListView) view.findViewById(R.id.order_list);
            noOrder = (TextView) view.findViewById(R.id.no_order);
        }
    }

}
