/*
 * Loads the order named by the intent's order id with a POST, keeps it as an Order plus its JSON
 * text, and then adds one result fragment chosen by whether the order has a bank account.
 * createFragment returns null so the base class adds nothing and showOrder adds the page once the
 * reply or error arrives. The order's JSON is saved in the instance state and parsed again on
 * recreation without a new request, while the restored fragment stays; getOrder lets the fragment
 * read the order.
 */
package com.evdevel.jasauploadapkplaystore.act.crt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.cart.fragment.CheckoutTransferFragment;
import com.evdevel.jasauploadapkplaystore.cart.fragment.CheckoutNewFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The screen after a checkout: loads the new order (EXTRA_ORDER_ID), then shows the transfer
 * instructions ({@link CheckoutTransferFragment}) when the order is paid to a bank account, else the
 * plain "order received" page ({@link CheckoutNewFragment}), which is also shown when the load
 * fails. The order is kept across recreation.
 */
public class CheckoutResultActivity extends FragmentHostAct {
    /**
     * Bundle key of the order's JSON text.
     */
    private static final String STATE_ORDER = "order";

    private SessionManager session;
    /**
     * Null until an order parses; it stays null after a failure, which selects the plain page.
     */
    private Order order;
    /**
     * The JSON of the order object alone, not the whole reply, so parse reads it the same way from
     * the network and from saved state.
     */
    private String orderJson;

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(this);

        String saved = savedInstanceState != null ? savedInstanceState.getString(STATE_ORDER) : null;
        if (saved == null) {
            loadOrder();
        } else {
            // No showOrder here: the fragment added before recreation comes back with the fragment
            // manager.
            parse(saved);
        }
    }

    public Order getOrder() {
        return order;
    }

    private void loadOrder() {
        StringRequest request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_ORDER_DETAIL_PAYMENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(AppUtils.LOG_TAG, String.format("[%s][%s] %s", "view_order_detail_payment", AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject json = new JSONObject(response);
                            // An error reply or a null order skips parsing; showOrder still runs
                            // below and shows the plain page.
                            if (!json.getBoolean(AppUtils.KEY_ERROR) && !json.isNull("order")) {
                                parse(json.getJSONObject("order").toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Outside the try, so even a malformed reply ends with a page on screen.
                        showOrder();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(AppUtils.LOG_TAG, String.format("[%s][%s] %s", "view_order_detail_payment", AppUtils.LOG_ERROR, error.getMessage()));
                        // A failed request shows the plain page, since order is still null.
                        showOrder();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // String.valueOf turns a missing extra into the text "null" rather than putting a
                // null value in the map.
                params.put("unique_id", String.valueOf(getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID)));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_order_detail_payment");
    }

    private void parse(String json) {
        try {
            order = new Order(new JSONObject(json), 1);
            // Set only after the Order is built, so saved state never holds text that failed to
            // parse here.
            orderJson = json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showOrder() {
        // The fragment restored with the activity is kept.
        if (isFinishing() || getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        // A loaded order whose bankAccount is null, or no order at all, gives the plain page; only
        // an order with a bank account gets the transfer page.
        Fragment fragment = order != null && order.bankAccount != null
                ? new CheckoutTransferFragment() : new CheckoutNewFragment();
        // commitAllowingStateLoss lets the add go through when the reply comes after the state was
        // saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, which makes the next onCreate load the order again.
        outState.putString(STATE_ORDER, orderJson);
    }
}
