/*
 * Shows a fixed confirmation message for a newly placed order inside its host activity, and closes
 * that activity when the confirm button is tapped. onCreateView builds a holder, reads the order
 * id from the host's intent, and wires the toolbar and button. On the first creation since the
 * last onDestroy it also sets the message text and, when the host is CheckoutResultActivity, keeps
 * the order that the host holds.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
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
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.model.Order;

public class CheckoutNewFragment extends Fragment {
    private static final String TAG = CheckoutNewFragment.class.getSimpleName();

    private String orderId;
    private Order checkoutData;

    CheckoutNewHolder holder;

    /**
     * True until the first onCreateView, and onDestroy sets it back. A view rebuilt in between
     * skips the block that sets the content text, so it keeps the layout's own text.
     */
    private Boolean firstLoad = true;
    private StringRequest request;

    View rootView;

    private void setupViews() {
        holder.toolbarTitle.setText(getString(R.string.cart_checkout_new_title));
        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        AppUtils.applyViewStyle(getContext(), holder.confirmButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_chk_nw, container, false);
        holder = new CheckoutNewHolder(rootView, getActivity());
        rootView.setTag(holder);

        orderId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID);
        setupViews();

        if (firstLoad) {
            firstLoad = false;

            // checkoutData stays null unless the host is CheckoutResultActivity; nothing here reads it.
            if (getActivity() instanceof CheckoutResultActivity) {
                checkoutData = ((CheckoutResultActivity) getActivity()).getOrder();
            }

            holder.content.setText(getString(R.string.cart_checkout_new_content));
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

    public static class CheckoutNewHolder {
        public final TextView toolbarTitle;
        public final TextView content;
        public final Button confirmButton;

        public CheckoutNewHolder(View v, Activity a) {
            // The toolbar title is part of the activity's layout, so it is looked up on the
            // activity and not on the inflated view. The other two views come from the fragment's
            // layout.
            toolbarTitle = (TextView) a.findViewById(R.id.toolbar_title);
            content = (TextView) v.findViewById(R.id.content);
            confirmButton = (Button) v.findViewById(R.id.button_confirm);
        }
    }
}
