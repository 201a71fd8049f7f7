/*
 * Fetches one order's payment figures and fills a view holder with them. The item total, freight
 * charge and confirmation code rows each appear only when their value is above zero, while the
 * total price is always shown. onCreateView reads the order id from the intent and runs setup. It
 * then either starts the load or, when the fragment survived while its view was rebuilt, redraws
 * from the cached Order. The network callback stores the parsed order and draws it, and onStop
 * re-arms loading only when no order has been stored yet.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.model.Order;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the payment breakdown of one order, fetched once from the server (again when a stop
 * cancelled the fetch) using the order's unique id from the host activity's intent.
 */
public class OrderDetailPaymentFragment extends Fragment {
	
    private View rootView;
    private PaymentViewHolder viewHolder;

    private SessionManager session;

    /**
     * Parsed result of the last successful response. It is null until then, and onStop uses that
     * null to decide whether the next start reloads.
     */
    private Order orderDetail;

    private StringRequest request;

    private String uniqueId;
    /**
     * Guards against reloading when the view is recreated but the fragment survives; onDestroy
     * sets it back to true, and so does onStop when it cancels the load before the order came.
     */
    private Boolean needsLoad = true;

    private static final String TAG = OrderDetailPaymentFragment.class.getSimpleName();

    /**
     * Must run after viewHolder exists. It creates the session that checkAndLoad and getParams
     * read, and styles the total price label.
     */
    private void setup() {
        session = new SessionManager(getContext());

        viewHolder.toolbarTitle.setText(getString(R.string.order_detail_payment_title));
        AppUtils.applyTextStyle(getContext(), viewHolder.totalPriceLabel);
    }

    /**
     * Network is checked before login. A failed check has already consumed needsLoad and leaves
     * request null, so neither onStart nor a recreated view retries until onDestroy.
     */
    private void checkAndLoad() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestPaymentDetail();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token, display language and order unique id. The response must carry the
     * error flag; on success an "order" object that is absent or JSON null leaves the screen
     * unchanged.
     */
    private void requestPaymentDetail() {
		
        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_VIEW_ORDER_DETAIL_PAYMENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,
                                String.format("[%s][%s] %s",
                                        "view_order_detail_payment",
                                        AppUtils.LOG_RESPONSE,
                                        response));

                        try {
                            JSONObject jRoot = new JSONObject(response);
                            // A missing or non-boolean error key throws here; the catch only
                            // prints it, and orderDetail stays null.
                            boolean error = jRoot.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                String errorMessage = jRoot.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG,
                                        String.format("[%s][%s] %s",
                                                "view_order_detail_payment",
                                                AppUtils.LOG_ERROR,
                                                errorMessage));

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                // isNull is true both for an absent key and for JSON null, so
                                // either case skips drawing without throwing.
                                if (!jRoot.isNull("order")) {
                                    JSONObject jOrderDetail = jRoot.getJSONObject("order");
                                    orderDetail = new Order(jOrderDetail, 1);

                                    // Draws through the viewHolder field, so if the view was
                                    // recreated while this request was in flight, the new views
                                    // are filled.
                                    showOrderTotals();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,
                                String.format("[%s][%s] %s",
                                        "view_order_detail_payment",
                                        AppUtils.LOG_ERROR,
                                        error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN,
                        session.getToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("unique_id",
                        uniqueId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_order_detail_payment");
    }

    /**
     * Needs orderDetail to be non-null; both callers guarantee this. Each optional row hides its
     * label, amount and currency together when the value is zero or below, so a freight charge of
     * 0 removes the whole freight row.
     */
    private void showOrderTotals() {
        if (orderDetail.totalItem > 0) {
            viewHolder.totalItemLabel.setVisibility(View.VISIBLE);
            viewHolder.totalItemCurrency.setVisibility(View.VISIBLE);
            viewHolder.totalItem.setVisibility(View.VISIBLE);

            // NumberFormat groups digits for the default locale, so 15000 becomes "15,000" under
            // English and "15.000" under German.
            viewHolder.totalItem.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(orderDetail.totalItem)));
            viewHolder.totalItemCurrency.setText(orderDetail.currency);
        } else {
            viewHolder.totalItemLabel.setVisibility(View.GONE);
            viewHolder.totalItemCurrency.setVisibility(View.GONE);
            viewHolder.totalItem.setVisibility(View.GONE);
        }

        if (orderDetail.freightCharge > 0) {
            viewHolder.freightChargeLabel.setVisibility(View.VISIBLE);
            viewHolder.freightChargeCurrency.setVisibility(View.VISIBLE);
            viewHolder.freightCharge.setVisibility(View.VISIBLE);

            viewHolder.freightCharge.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(orderDetail.freightCharge)));
            viewHolder.freightChargeCurrency.setText(orderDetail.currency);
        } else {
            viewHolder.freightChargeLabel.setVisibility(View.GONE);
            viewHolder.freightChargeCurrency.setVisibility(View.GONE);
            viewHolder.freightCharge.setVisibility(View.GONE);
        }

        // The confirmation code row follows the same above-zero rule and is also shown with the
        // order's currency.
        if (orderDetail.confirmationCode > 0) {
            viewHolder.confirmationCodeLabel.setVisibility(View.VISIBLE);
            viewHolder.confirmationCodeCurrency.setVisibility(View.VISIBLE);
            viewHolder.confirmationCode.setVisibility(View.VISIBLE);

            viewHolder.confirmationCode.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault())
                    .format(orderDetail.confirmationCode)));
            viewHolder.confirmationCodeCurrency.setText(orderDetail.currency);
        } else {
            viewHolder.confirmationCodeLabel.setVisibility(View.GONE);
            viewHolder.confirmationCodeCurrency.setVisibility(View.GONE);
            viewHolder.confirmationCode.setVisibility(View.GONE);
        }

        // Written without any check, so a total of 0 still shows as "0" with the currency.
        viewHolder.totalPrice.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault())
                .format(orderDetail.totalPrice)));
        viewHolder.totalPriceCurrency.setText(orderDetail.currency);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ord_de_pa, container, false);

        viewHolder = new PaymentViewHolder(rootView,
                getActivity());
        rootView.setTag(viewHolder);

        // A missing extra leaves uniqueId null, and null is then sent as the order id.
        uniqueId = getActivity().getIntent().
                getStringExtra(AppUtils.EXTRA_ORDER_ID);

        setup();

        // There are three cases here. A first creation loads. A view recreated after a successful
        // load redraws from the cached order without a request. Otherwise the view stays as
        // inflated until a pending response arrives and writes through the new viewHolder.
        if (needsLoad) {
            needsLoad = false;
            checkAndLoad();
        } else if (orderDetail != null) {
            showOrderTotals();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled is sent again.
        if (needsLoad) {
            needsLoad = false;
            checkAndLoad();
        }
    }

    /**
     * Caches the views once per inflation. toolbarTitle comes from the activity, so the host
     * layout must contain it.
     */
    public static class PaymentViewHolder {

        public final TextView toolbarTitle;
        public final TextView totalItemLabel;
        public final TextView totalItem;
        public final TextView totalItemCurrency;
        public final TextView freightChargeLabel;
        public final TextView freightCharge;
        public final TextView freightChargeCurrency;
        public final TextView confirmationCodeLabel;
        public final TextView confirmationCode;
        public final TextView confirmationCodeCurrency;
        public final TextView totalPriceLabel;
        public final TextView totalPrice;
        public final TextView totalPriceCurrency;

        public PaymentViewHolder(View rootView, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            totalItemLabel = (TextView) rootView.findViewById(R.id.total_item_label);
            totalItem = (TextView) rootView.findViewById(R.id.total_item);
            totalItemCurrency = (TextView) rootView.findViewById(R.id.total_item_currency);
            freightChargeLabel = (TextView) rootView.findViewById(R.id.freight_charge_label);
            freightCharge = (TextView) rootView.findViewById(R.id.freight_charge);
            freightChargeCurrency = (TextView) rootView.findViewById(R.id.freight_charge_currency);
            confirmationCodeLabel = (TextView) rootView.findViewById(R.id.confirmation_code_label);
            confirmationCode = (TextView) rootView.findViewById(R.id.confirmation_code);
            confirmationCodeCurrency = (TextView) rootView.findViewById(R.id.confirmation_code_currency);
            totalPriceLabel = (TextView) rootView.findViewById(R.id.total_price_label);
            totalPrice = (TextView) rootView.findViewById(R.id.total_price);
            totalPriceCurrency = (TextView) rootView.findViewById(R.id.total_price_currency);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-arms loading for a new life cycle of this instance.
        needsLoad = true;
    }

    @Override
    public void onStop() {
        // Reloading here depends on whether an order was parsed, not on whether a reply arrived.
        // So an error reply, a bad JSON reply or a network failure all lead to a reload on the
        // next start.
        if (request != null) {
            request.cancel();
            if (orderDetail == null) {
                needsLoad = true;
            }
        }
        super.onStop();
    }

}
