/*
 * Lets the user pick a payment type for a cart. onCreateView takes the Cart from the host, which
 * may be CartActivity, CartServiceActivity or CartPPOBAct, and sets the toolbar title. When the
 * network is available, it then posts a Volley request carrying the session token, display
 * language and app view uid. The JSON reply becomes a list of PaymentType rows shown in the
 * ListView, and tapping a row writes its id and title into that Cart and presses back. The request
 * is cancelled in onStop and, if the list never arrived, sent again in onStart.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CartPPOBAct;
import com.evdevel.jasauploadapkplaystore.act.crt.CartServiceActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.adapter.cart.PaymentTypeAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Cart;
import com.evdevel.jasauploadapkplaystore.model.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeFragment extends Fragment {
    private static final String TAG = PaymentTypeFragment.class.getSimpleName();

    private Cart paymentData;
    /**
     * Null until a successful reply with a payment type array arrives. onStart uses that null to
     * tell whether a cancelled load must be sent again.
     */
    private ArrayList<PaymentType> paymentTypes;
    /**
     * Index of the last tapped row, or -1 until a tap.
     */
    private int selectedIndex = -1;

    PaymentTypeHolder holder;

    private Boolean firstLoad = false;
    /**
     * Holds the latest request so that onStop can cancel it and onStart can check whether it was
     * cancelled.
     */
    private StringRequest request;
    private SessionManager session;

    View rootView;

    /**
     * Needed for onCreateOptionsMenu to be called; that method adds no items.
     */
    public PaymentTypeFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_cart_payment_type, container, false);
        holder = new PaymentTypeHolder(rootView, getActivity());
        rootView.setTag(holder);

        bindPaymentSource();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A payment type load that onStop cancelled before the list came is sent again.
        if (paymentTypes == null && request != null && request.isCanceled()) {
            loadPaymentTypes();
        }
    }

    @Override
    public void onStop() {
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    public static class PaymentTypeHolder {
        public final TextView toolbarTitle;
        public final ListView list;

        public PaymentTypeHolder(View v, Activity a) {
            toolbarTitle = (TextView) a.findViewById(R.id.toolbar_title);
            list = (ListView) v.findViewById(R.id.list);
        }
    }

    private void bindPaymentSource() {
        // paymentData stays null when the host is none of these three activities.
        if (getActivity() instanceof CartActivity) {
            paymentData = ((CartActivity) getActivity()).getItem();
        } else if (getActivity() instanceof CartServiceActivity) {
            paymentData = ((CartServiceActivity) getActivity()).getItem();
        } else if (getActivity() instanceof CartPPOBAct) {
            paymentData = ((CartPPOBAct) getActivity()).getItem();
        }

        holder.toolbarTitle.setText(getString(R.string.cart_select_payment_type));

        // Loading starts on every onCreateView, so a recreated view sends a new request.
        loadPaymentTypes();
    }

    private void loadPaymentTypes() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The session must exist before the request is queued, since getParams reads its token
            // when Volley builds the body.
            session = new SessionManager(getActivity());
            requestPaymentTypes();

        } else {
            // When offline, only a toast is shown and no request is made, so onStart will not
            // retry.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestPaymentTypes() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_PAYMENT_TYPE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_payment_type", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);
                            // getBoolean throws JSONException if the error key is missing. That
                            // case, like any malformed field below, ends in the catch with only a
                            // stack trace and no message to the user.
                            if (!json.getBoolean(AppUtils.KEY_ERROR)) {

                                // isNull is true both when the key is absent and when it holds
                                // JSON null.
                                if (!json.isNull("payment_type")) {
                                    JSONArray paymentTypeArray = json.getJSONArray("payment_type");

                                    int total = paymentTypeArray.length();

                                    // A fresh list replaces any earlier one, so a repeated reply
                                    // does not duplicate rows. An empty array gives an empty list
                                    // with no rows to tap.
                                    paymentTypes = new ArrayList<>();

                                    for (int i = 0; i < total; i++) {
                                        PaymentType paymentType = new PaymentType();
                                        paymentType.id = paymentTypeArray
                                                .getJSONObject(i)
                                                .getInt("id");

                                        paymentType.title = paymentTypeArray
                                                .getJSONObject(i)
                                                .getString("title");

                                        paymentType.detail = paymentTypeArray
                                                .getJSONObject(i)
                                                .getString("detail");

                                        paymentTypes.add(paymentType);
                                    }

                                    PaymentTypeAdapter adapter =
                                            new PaymentTypeAdapter(getActivity(),
                                                    R.layout.list_cart_payment_type,
                                                    paymentTypes);

                                    holder.list.setAdapter(adapter);

                                    holder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            // Position i matches the index in paymentTypes because
                                            // the adapter was built from that same list.
                                            selectedIndex = i;

                                            paymentData.paymentType = paymentTypes.get(selectedIndex).id;
                                            paymentData.paymentName = paymentTypes.get(selectedIndex).title;

                                            // Returns through the host's back handling instead of
                                            // setting a result.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    // No payment types: close with RESULT_OK
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {

                                // Errors reported by the server are logged and shown in a toast,
                                // and the list stays empty.
                                String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", "view_payment_type", AppUtils.LOG_ERROR, message));

                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Network and HTTP failures are only logged; the user sees no message.
                Log.e(TAG, String.format("[%s][%s] %s", "view_payment_type", AppUtils.LOG_ERROR, e.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language name in the default locale, for example
                // "English" for en_US, not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                // The bill payment and service carts carry no app uid: this app's is sent.
                params.put("app_view_uid", paymentData.viewUid != null ? paymentData.viewUid : getString(R.string.app_view_uid));

                return params;
            }
        };

        // The tag matches the label used in this request's log lines.
        AppController.getInstance().addToRequestQueue(request, "view_payment_type");
    }
}
