/*
 * Shows bank transfer instructions for a placed order: the total with its currency, an information
 * line, the bank name and account, and a warning, each filled into a localized format string.
 * onCreateView builds the holder, reads the order id from the host's intent, then wires the
 * buttons, and both buttons pass that same id on to the next screen. The order values come from
 * the host CheckoutResultActivity and are bound only on the first view creation since the last
 * onDestroy.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutResultActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderConfirmPaymentActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDetailPaymentActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

public class CheckoutTransferFragment extends Fragment {
    private static final String TAG = CheckoutTransferFragment.class.getSimpleName();

    /**
     * Read from the host intent on each onCreateView. Both click handlers read this field when
     * tapped and forward it as the order id extra.
     */
    private String orderId;
    private Order checkoutData;

    CheckoutHolder holder;

    /**
     * Cleared by the first onCreateView and set back in onDestroy, so bindTotals runs once per
     * instance lifetime. A view rebuilt before then keeps the layout's own text.
     */
    private Boolean firstLoad = true;
    private StringRequest request;
    private SessionManager session;

    View rootView;

    /**
     * Must run after the holder is built, since every step here reads a holder view.
     */
    private void setupActions() {
        session = new SessionManager(getContext());

        holder.toolbarTitle.setText(getString(R.string.cart_checkout_title));

        AppUtils.applyTextStyle(getContext(), holder.totalLabel);
        AppUtils.applyTextStyle(getContext(), holder.viewDetailButton);
        AppUtils.applyTextStyle(getContext(), holder.methodLabel);
        AppUtils.applyViewStyle(getContext(), holder.confirmButton);

        holder.viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the payment detail screen but leaves the host running, so pressing back
                // returns here.
                Intent intent = new Intent(getContext(), OrderDetailPaymentActivity.class);
                intent.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);

                startActivity(intent);
            }
        });

        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the payment confirmation screen for this order and finishes the host, so
                // pressing back from there does not return to these instructions.
                Intent intent = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                intent.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);

                startActivity(intent);
                getActivity().finish();
            }
        });
    }

    /**
     * Needs checkoutData to be non-null. It is set only when the host is CheckoutResultActivity, so another host
     * fails here.
     */
    private void bindTotals() {
        // Example: with currency "IDR", totalPayment 150000 and an English default locale, this
        // shows "IDR 150,000". Grouping separators follow the default locale.
        holder.total.setText(String.format(Locale.getDefault(), "%s %s", checkoutData.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(checkoutData.totalPayment)));
        // The format strings come from resources, and each must not need more specifiers than the
        // arguments passed here: one for the information line and two each for the bank account
        // and warning lines.
        holder.information.setText(String.format(Locale.getDefault(), getString(R.string.checkout_information), checkoutData.informationValue));
        holder.bankAccount.setText(String.format(Locale.getDefault(), getString(R.string.checkout_bank_account), checkoutData.bankName, checkoutData.bankAccount));
        holder.warning.setText(String.format(Locale.getDefault(), getString(R.string.checkout_warning), checkoutData.warningValue, checkoutData.warningText));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_check, container, false);
        holder = new CheckoutHolder(rootView, getActivity());
        rootView.setTag(holder);

        orderId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID);
        setupActions();

        if (firstLoad) {
            firstLoad = false;

            if (getActivity() instanceof CheckoutResultActivity) {
                checkoutData = ((CheckoutResultActivity) getActivity()).getOrder();
            }

            bindTotals();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        firstLoad = true;
    }

    @Override
    public void onStop() {
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }

    public static class CheckoutHolder {
        public final TextView toolbarTitle;
        public final TextView totalLabel;
        public final TextView total;
        public final TextView methodLabel;
        public final TextView information;
        public final TextView warning;
        public final TextView bankAccount;
        public final Button viewDetailButton;
        public final Button confirmButton;

        public CheckoutHolder(View v, Activity a) {
            // Looked up on the activity because the toolbar belongs to the host's layout, not to
            // the inflated fragment view.
            toolbarTitle = (TextView) a.findViewById(R.id.toolbar_title);
            totalLabel = (TextView) v.findViewById(R.id.total_payment_label);
            total = (TextView) v.findViewById(R.id.total_payment);
            methodLabel = (TextView) v.findViewById(R.id.payment_method_label);
            information = (TextView) v.findViewById(R.id.information);
            warning = (TextView) v.findViewById(R.id.warning);
            bankAccount = (TextView) v.findViewById(R.id.payment_method_bca_account);
            viewDetailButton = (Button) v.findViewById(R.id.view_detail);
            confirmButton = (Button) v.findViewById(R.id.button_confirm);
        }
    }
}
