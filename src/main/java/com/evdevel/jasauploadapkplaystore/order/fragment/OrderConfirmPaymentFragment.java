/*
 * Shows one confirm button and, on a tap, posts the order's unique id with the session token and
 * display language to the confirm-payment URL. onCreateView reads the id from the host activity's
 * intent and builds the session before the button can be tapped, so both are set by the time a
 * request is built. tryConfirmPayment checks connection and login, then requestConfirmPayment
 * queues a Volley string request. The reply either finishes the activity or enables the button
 * again. The pending request is kept in a field so onStop can cancel it when the screen leaves
 * view.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * Lets the customer confirm that an order awaiting payment (status 1) was paid. The order's unique
 * id comes from the host activity's intent; a successful reply closes the screen.
 */
public class OrderConfirmPaymentFragment extends Fragment {

    /**
     * Log tag; each log line also carries the request name and a response or error marker from
     * AppUtils.
     */
    private static final String TAG = OrderConfirmPaymentFragment.class.getSimpleName();

    /**
     * Set up in onCreateView; the reply callbacks use it to enable the button again.
     */
    private ConfirmViews views;
    private SessionManager session;
    /**
     * Last queued request, kept so onStop can cancel it; null until the first tap sends one.
     */
    private StringRequest request;
    private String uniqueId;

    /**
     * Holds the two views the fragment touches. The title sits in the activity's toolbar, not in
     * the fragment layout, so it is looked up on the activity.
     */
    public static class ConfirmViews {
        public final TextView toolbarTitle;
        public final Button confirmButton;

        public ConfirmViews(View rootView, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            confirmButton = (Button) rootView.findViewById(R.id.button_confirm_payment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_ord_con_pay, container, false);
        views = new ConfirmViews(rootView, getActivity());
        rootView.setTag(views);

        // Read once here; getParams later sends this same value as unique_id.
        uniqueId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID);
        session = new SessionManager(getContext());

        views.toolbarTitle.setText(getString(R.string.order_confirm_payment_title));
        AppUtils.applyViewStyle(getContext(), views.confirmButton);
        views.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryConfirmPayment();
            }
        });

        return rootView;
    }

    /**
     * Disabled while the request runs; every path that does not send, and every failed reply,
     * enables it again.
     */
    private void tryConfirmPayment() {
        // Disabling first stops a second tap from queueing a duplicate request while this one
        // runs.
        views.confirmButton.setEnabled(false);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestConfirmPayment();
                // Returning skips the re-enable below, so the button stays disabled until a reply
                // callback decides.
                return;
            }
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        views.confirmButton.setEnabled(true);
    }

    private void requestConfirmPayment() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_CONFIRM_PAYMENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "order_confirm_payment", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean and getString throw JSONException when the key is missing, which
                    // lands in the catch below and enables the button again.
                    if (jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "order_confirm_payment", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        views.confirmButton.setEnabled(true);
                    } else {
                        Toast.makeText(getContext(), R.string.order_confirm_payment_done, Toast.LENGTH_SHORT).show();
                        // Success leaves the button disabled, since the activity closes.
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    views.confirmButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "order_confirm_payment", AppUtils.LOG_ERROR, error.getMessage()));
                views.confirmButton.setEnabled(true);
            }
        }) {
            // Volley calls getParams when it builds the body at send time, so the token is read
            // then, not when the request object is made.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // The language goes as the locale's display name, e.g. "English", not a code such
                // as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", uniqueId);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "order_confirm_payment");
    }

    @Override
    public void onStop() {
        // Cancelling keeps the callbacks from running after the fragment stops; null means no
        // request was ever sent.
        if (request != null) {
            request.cancel();
        }
        super.onStop();
    }
}
