/*
 * Shows the carts handed over by the host activity and, when the checkout button is pressed, posts
 * the picked cart's items to the checkout endpoint, then opens the cart screen for that cart.
 * onCreateView builds the CheckoutViews holder and then runs setupView, which reads the carts,
 * binds CartGroupAdapter and wires the button. The button runs validateAndCheckout, which calls
 * submitCheckout only when every check passes. The adapter's selected position is the state that
 * the checks, the request body and the reply handler all read. The request field is what onStop
 * cancels, and the button stays disabled from sending until a reply, an error or onStop re-enables
 * it.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.adapter.cart.CartGroupAdapter;
import com.evdevel.jasauploadapkplaystore.model.Cart;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's carts and, when one is picked, sends the quantity and checked state of its
 * items before opening CartActivity for it.
 */
public class CheckoutFragment extends Fragment {
    /**
     * Holds the views looked up once per onCreateView; the title comes from the host activity's
     * toolbar, and the other views come from this fragment's inflated layout.
     */
    public static class CheckoutViews {
        public final Button checkoutButton;
        public final RelativeLayout cartLayout;
        public final TextView emptyView;
        public final ListView list;
        public final TextView title;

        public CheckoutViews(final View view, final Activity activity) {
            // This lookup goes through the activity, so the toolbar must already be in the
            // activity's layout when onCreateView runs.
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            list = (ListView) view.findViewById(R.id.list_cart);
            checkoutButton = (Button) view.findViewById(R.id.button_checkout);
            cartLayout = (RelativeLayout) view.findViewById(R.id.cart_layout);
            emptyView = (TextView) view.findViewById(R.id.no_cart);
        }
    }

    private static final String logTag = CheckoutFragment.class.getSimpleName();
    private ArrayList<Cart> carts;
    private CartGroupAdapter cartAdapter;
    private SessionManager session;
    /**
     * Last checkout request, or null before the first send; onStop cancels it, and bindCartList
     * hands it to CartGroupAdapter, which on the first bind still receives null.
     */
    private StringRequest request;
    private View rootView;
    private CheckoutViews views;

    private void setupView() {
        // The session is created before the click listener exists, so validateAndCheckout and
        // getParams can read it.
        session = new SessionManager(getContext());

        views.title.setText(getString(R.string.cart_header_view_title));
        // carts is only set when the host is a CheckoutActivity. With any other host, bindCartList fails
        // on a null list.
        if (getActivity() instanceof CheckoutActivity) carts = ((CheckoutActivity) getActivity()).getCartHeaders();
        bindCartList();

        views.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndCheckout();
            }
        });

        AppUtils.hideKeyboard(getContext(), views.checkoutButton);
    }

    /**
     * Returns true when at least one item of the selected cart is checked; the loop visits every
     * item without stopping early, so with items checked as [false, true, false] it returns true.
     * The caller must first make sure the selected position is not -1.
     */
    private boolean hasCheckedProduct() {
        boolean exist = false;
        ArrayList<CartItem> currentCartItems = carts.get(cartAdapter.getSelectedPosition()).items;
        for (int i = 0, cartItemCount = currentCartItems.size(); i < cartItemCount; i++) {
            if (currentCartItems.get(i).checked) exist = true;
        }
        return exist;
    }

    /**
     * The checks run in order, and the first one that fails shows its toast and skips the rest;
     * with no cart selected and no login, only the no-selection message appears. The selection is
     * checked first because hasCheckedProduct indexes carts with it.
     */
    private void validateAndCheckout() {
        Boolean result = true;
        if (cartAdapter.getSelectedPosition() == -1) {
            Toast.makeText(getContext(), R.string.cart_header_no_select_error, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (!session.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (!hasCheckedProduct()) {
            Toast.makeText(getContext(), R.string.cart_header_no_product_error, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            result = false;
        }
        if (result) submitCheckout();
    }

    private void submitCheckout() {
        // The button is disabled before the request is queued, so a second tap cannot send a
        // second checkout; every failure path below turns it back on, while the success path
        // leaves the screen instead.
        views.checkoutButton.setEnabled(false);
        // The index is captured once, so the reply handler and getParams both use the cart that
        // was picked when the button was pressed.
        final int selectedPosition = cartAdapter.getSelectedPosition();
        request = new StringRequest(Request.Method.POST, AppUtils.CHECKOUT_URL, new Response.Listener<String>() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onResponse(final String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "checkout", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A false error flag means the checkout was accepted.
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        Intent cartIntent = new Intent(getContext(), CartActivity.class);
                        // Each value is read from the cart picked when the checkout was sent, so
                        // changing the pick during the request does not change which cart opens.
                        cartIntent.putExtra(AppUtils.EXTRA_CART_UID, carts.get(selectedPosition).cartUid);
                        cartIntent.putExtra(AppUtils.EXTRA_DESTINATION_ID, carts.get(selectedPosition).destinationId);
                        cartIntent.putExtra(AppUtils.EXTRA_DESTINATION_NAME, carts.get(selectedPosition).district);
                        cartIntent.putExtra(AppUtils.EXTRA_ADDRESS_ID, carts.get(selectedPosition).addressId);
                        cartIntent.putExtra(AppUtils.EXTRA_NOTE, carts.get(selectedPosition).note);
                        cartIntent.putExtra(AppUtils.EXTRA_PARENT_VIEW_UID, carts.get(selectedPosition).parentViewUid);
                        // The cart screen loads the cart by its app and prices shipping from its origin.
                        cartIntent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, carts.get(selectedPosition).viewUid);
                        cartIntent.putExtra(AppUtils.EXTRA_ORIGIN_DISTRICT, carts.get(selectedPosition).origin);
                        cartIntent.putExtra(AppUtils.EXTRA_ORIGIN_NAME, carts.get(selectedPosition).originName);
                        startActivity(cartIntent);
                        // Finishing the host activity removes it from the back stack, so the cart
                        // screen takes its place.
                        getActivity().finish();
                    } else {
                        // The server's own message is shown to the user, and the button is
                        // re-enabled so the checkout can be tried again.
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "checkout", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        views.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks the expected keys, ends up here; it
                    // is only logged, and the user sees no message.
                    e.printStackTrace();
                    views.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // A network or HTTP failure is only logged; the button comes back, but no toast is
                // shown.
                Log.e(logTag, String.format("[%s][%s] %s", "checkout", AppUtils.LOG_ERROR, error.getMessage()));
                views.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so the item states are read
                // at send time. The body holds the token, the device locale's display language (a
                // name such as "English", not a code) and the cart JSON.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // Quantity and checked state of every item in the selected cart
                JSONArray cart = new JSONArray();
                try {
                    ArrayList<CartItem> items = carts.get(selectedPosition).items;
                    int cartItemSize = items.size();
                    for (int i = 0; i < cartItemSize; i++) {
                        JSONObject item = new JSONObject();
                        item.put("cart_unique_id", items.get(i).uniqueId);
                        item.put("qty", items.get(i).quantity);
                        // The checked flag is sent as the string "1" or "0"; a checked item with
                        // quantity 2 becomes {"cart_unique_id": ..., "qty": 2, "checked": "1"}.
                        item.put("checked", String.valueOf(items.get(i).checked ? 1 : 0));
                        cart.put(item);
                    }
                } catch (JSONException e) {
                    // If building an item fails, the array keeps the items already added and is
                    // still sent.
                    e.printStackTrace();
                }
                params.put("cart", cart.toString());
                return params;
            }
        };
        // The request goes on the app's shared queue under the tag "checkout".
        AppController.getInstance().addToRequestQueue(request, "checkout");
    }

    private void bindCartList() {
        // With no carts, only the empty message shows, and cartAdapter is never created.
        if (carts.size() > 0) {
            cartAdapter = new CartGroupAdapter(getContext(), R.layout.lst_crt_hdr, carts, request);
            views.list.setAdapter(cartAdapter);
            views.emptyView.setVisibility(View.GONE);
            views.cartLayout.setVisibility(View.VISIBLE);
        } else {
            views.emptyView.setVisibility(View.VISIBLE);
            views.cartLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_cart_hdr, container, false);
        views = new CheckoutViews(rootView, getActivity());
        rootView.setTag(views);
        // setupView reads the views field, so the holder must be built before it runs.
        setupView();
        return rootView;
    }

    @Override
    public void onStop() {
        // Cancelling keeps a late reply from using views and an activity that may be gone; the
        // checkout button comes back, as the reply would have brought it back.
        if (request != null) {
            request.cancel();
            views.checkoutButton.setEnabled(true);
        }
        super.onStop();
    }
}
