/*
 * Runs the cart screen: it loads the user's cart from the server, shows its items, shipping
 * address, courier, service and payment choices, and posts the checkout. onCreateView reads the
 * origin and app identifiers from the launching intent, builds the CartViews holder and wires the
 * listeners, and starts the first cart fetch. Most of the other methods read and write one shared
 * Cart object. updateTotals recomputes item price and weight, and may re-query the freight cost
 * before updateGrandTotal sets the final total. The courier, service and payment pickers replace
 * this fragment on the back stack, and onResume redraws every section from the cart when it comes
 * back. One request field holds the latest network call, which onStop cancels and onStart can
 * resend.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutResultActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDriverFindActivity;
import com.evdevel.jasauploadapkplaystore.act.usr.AddressUpdActivity;
import com.evdevel.jasauploadapkplaystore.adapter.cart.CartItemAdapter;
import com.evdevel.jasauploadapkplaystore.model.Cart;
import com.evdevel.jasauploadapkplaystore.model.ExpeditionOption;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart screen: shows the cart items, shipping address, expedition and payment choices
 * and submits the checkout.
 */
public class CartFragment extends Fragment {
    /**
     * Log tag shared by the request and response log lines of every call made here.
     */
    private static final String TAG = CartFragment.class.getSimpleName();
    /**
     * Layout inflated in onCreateView; its view tag is set to the holder.
     */
    private View rootView;
    /**
     * Created in onCreateView; every update method reaches its widgets through it, so none of them
     * may run before the view exists.
     */
    private CartViews viewHolder;

    /**
     * Supplies the login state and token for each request; built in setupViews and built again in
     * loadExpeditionTypes.
     */
    private SessionManager session;
    /**
     * Null until the first view_cart response arrives. The update methods dereference it without
     * checks, so their callers either run after a fetch or test it first, as onResume does.
     */
    private Cart cart;
    /**
     * Holds only the most recently queued request, because each fetch or submit overwrites it;
     * onStop cancels that one and onStart checks whether it was cancelled.
     */
    private StringRequest request;

    /**
     * Read from the launching intent; sent as app_view_uid when fetching the cart and copied into
     * cart.viewUid.
     */
    private String appViewUid;
    /**
     * Origin ids from the intent extras, -1 when an extra is absent, so the server then receives
     * the string "-1".
     */
    private int originProvinceId;
    private int originCityId;
    private int originDistrictId;

    /**
     * Copied into the fetched cart; originName later goes out with the freight query.
     */
    private String originName;
    /**
     * Sent with the cart fetch through String.valueOf, so a missing extra arrives as the text
     * "null".
     */
    private String parentViewUid;

    /**
     * Makes only the first onCreateView on this instance fetch the cart. Returning from a picker
     * recreates the view of the same instance, and the cart it already holds is then redrawn by
     * onResume instead of being fetched again.
     */
    private Boolean firstLoad = true;


    /**
     * Caches every widget of the cart form so the update methods never repeat findViewById.
     */
    public static class CartViews {
        public final TextView toolbarTitle;
        public final TextView totalPrice;
        public final TextView totalPriceLabel;
        public final TextView totalPriceCurrency;

        public final TextView totalItemCount;
        public final TextView totalItemCurrency;

        public final TextView freightCharge;
        public final TextView freightChargeCurrency;

        public final ListView cartList;
        public final TextView nameText;
        public final TextView addressText;
        public final TextView addressDefaultText;
        public final TextView phoneText;
        public final TextView provinceText;
        public final TextView cityText;
        public final TextView districtText;

        public final ImageButton updateAddressButton;

        public final RelativeLayout expeditionLayout;
        public final TextInputLayout expeditionInputLayout;
        public final TextInputEditText expeditionField;
        public final Button expeditionButton;
        public final FrameLayout expeditionTypeLayout;
        public final TextInputLayout expeditionTypeInputLayout;
        public final TextInputEditText expeditionTypeField;
        public final Button expeditionTypeButton;

        public final TextInputLayout paymentTypeInputLayout;
        public final TextView paymentTypeLabel;
        public final TextInputEditText paymentField;
        public final Button paymentTypeButtonView;

        public final FrameLayout dropshipLayout;
        public final CheckBox useDropshipCheck;
        public final TextInputLayout dropshipNameLayout;
        public final TextInputEditText dropshipNameField;
        public final TextInputLayout dropshipPhoneLayout;
        public final TextInputEditText dropshipPhoneField;
        public final TextView noteField;

        public final Button checkoutButton;
        public final ScrollView scrollView;

        /**
         * A view holder to cache references to the cart form widgets.
         * This avoids expensive look-ups.
         *
         * @param view     The view containing the widgets (main content view).
         * @param activity The activity that this view belongs to.
         */
        public CartViews(View view, Activity activity) {
            scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
            // The toolbar belongs to the activity's layout rather than this fragment's view, so it
            // is looked up through the activity.
            toolbarTitle = (TextView)activity.findViewById(R.id.toolbar_title);

            expeditionLayout = (RelativeLayout)view.findViewById(R.id.layout_expedition);
            cartList = (ListView)view.findViewById(R.id.list_cart);
            noteField = (TextView)view.findViewById(R.id.note);

            nameText = (TextView)view.findViewById(R.id.name_text);
            addressText = (TextView)view.findViewById(R.id.address_text);
            addressDefaultText = (TextView)view.findViewById(R.id.address_default);
            phoneText = (TextView)view.findViewById(R.id.phone_text);
            provinceText = (TextView)view.findViewById(R.id.province_text);
            cityText = (TextView)view.findViewById(R.id.city_text);
            districtText = (TextView)view.findViewById(R.id.district_text);

            updateAddressButton = (ImageButton)view.findViewById(R.id.update_address);

            totalPriceLabel = (TextView)view.findViewById(R.id.total_price_label);
            totalItemCount = (TextView)view.findViewById(R.id.total_item);
            totalItemCurrency = (TextView)view.findViewById(R.id.total_item_currency);
            freightCharge =  (TextView)view.findViewById(R.id.freight_charge);
            freightChargeCurrency = (TextView)view.findViewById(R.id.freight_charge_currency);
            totalPrice = (TextView)view.findViewById(R.id.total_price);
            totalPriceCurrency = (TextView)view.findViewById(R.id.total_price_currency);

            expeditionInputLayout = (TextInputLayout)view.findViewById(R.id.input_expedition_layout);
            expeditionField = (TextInputEditText)view.findViewById(R.id.expedition);
            expeditionButton = (Button)view.findViewById(R.id.cart_expedition_button);
            expeditionTypeLayout = (FrameLayout)view.findViewById(R.id.expedition_type_layout);
            expeditionTypeInputLayout = (TextInputLayout)view.findViewById(R.id.input_expedition_type_layout);
            expeditionTypeField = (TextInputEditText)view.findViewById(R.id.expedition_type);
            expeditionTypeButton = (Button)view.findViewById(R.id.cart_expedition_type_button);

            checkoutButton = (Button)view.findViewById(R.id.button_checkout);

            dropshipLayout = (FrameLayout)view.findViewById(R.id.layout_dropship);
            useDropshipCheck = (CheckBox)view.findViewById(R.id.check_use_dropship);
            dropshipNameLayout = (TextInputLayout)view.findViewById(R.id.dropship_name_layout);
            dropshipNameField = (TextInputEditText)view.findViewById(R.id.dropship_name);
            dropshipPhoneLayout = (TextInputLayout)view.findViewById(R.id.dropship_phone_layout);
            dropshipPhoneField = (TextInputEditText)view.findViewById(R.id.dropship_phone);

            paymentTypeInputLayout = (TextInputLayout)view.findViewById(R.id.input_payment_type_layout);
            paymentTypeLabel = (TextView)view.findViewById(R.id.payment_type);
            paymentField = (TextInputEditText)view.findViewById(R.id.payment);
            paymentTypeButtonView = (Button)view.findViewById(R.id.cart_payment_type_button);
        }
    }

    /**
     * Runs on every onCreateView, because each view is new and needs its listeners again. The
     * update-address button starts the address editor for a result, and onActivityResult reloads
     * the address when that result comes back.
     */
    private void setupViews() {
        session = new SessionManager(getContext());

        viewHolder.toolbarTitle.setText(getString(R.string.cart_view_title));
        viewHolder.updateAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddressUpdActivity.class);
                startActivityForResult(intent, AppUtils.REQUEST_UPDATE_ADDRESS);
            }
        });

        viewHolder.expeditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpeditionFragment();
            }
        });

        viewHolder.expeditionTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpeditionTypeFragment();
            }
        });

        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCheckout();
            }
        });

        // Each time the dropship box changes, the name and phone inputs are enabled or disabled to
        // match it.
        viewHolder.useDropshipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewHolder.dropshipNameLayout.setEnabled(isChecked);
                viewHolder.dropshipPhoneLayout.setEnabled(isChecked);
            }
        });

        // setChecked fires the listener only when the state actually changes, so the two explicit
        // disables below are needed for the case where the box was already unchecked.
        viewHolder.useDropshipCheck.setChecked(false);
        viewHolder.dropshipNameLayout.setEnabled(false);
        viewHolder.dropshipPhoneLayout.setEnabled(false);

        viewHolder.paymentTypeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentTypeFragment();
            }
        });

        // Applies the app's shared text and view styling to the labels and buttons that need it.
        AppUtils.applyTextStyle(getContext(), viewHolder.addressDefaultText);
        AppUtils.applyTextStyle(getContext(), viewHolder.expeditionButton);
        AppUtils.applyTextStyle(getContext(), viewHolder.expeditionTypeButton);
        AppUtils.applyTextStyle(getContext(), viewHolder.paymentTypeButtonView);
        AppUtils.applyTextStyle(getContext(), viewHolder.totalPriceLabel);
        AppUtils.applyViewStyle(getContext(), viewHolder.checkoutButton);
    }

    /**
     * Shows the courier and decides whether the service row is shown. For COD, or for a selected
     * option of type 1, there is no service to choose, so that row is hidden. Otherwise it is
     * shown and filled from the option. The payment rows are visible in both branches.
     */
    private void updatePaymentView() {
        viewHolder.expeditionField.setText(cart.courier);
        if (cart.courier != null && (cart.courier.equals("COD") || cart.expeditionOption.type == 1)) {
            viewHolder.expeditionTypeLayout.setVisibility(View.GONE);
            viewHolder.paymentTypeLabel.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeInputLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeButtonView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.expeditionTypeLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeLabel.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeInputLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeButtonView.setVisibility(View.VISIBLE);

            // Without a selected option this returns before updateFreightView, so the freight and
            // grand total keep whatever they showed before.
            if (cart.expeditionOption == null)
                return;

            viewHolder.expeditionTypeField.setText(cart.expeditionOption.service);
        }

        updateFreightView();
    }

    /**
     * Overwrites the payment field only when a payment name is set; a null name leaves the current
     * text in place.
     */
    private void updatePaymentNameView() {
        if (cart.paymentName != null) {
            viewHolder.paymentField.setText(cart.paymentName);
        }
    }

    /**
     * Opens the courier picker, but only once the cart has a district;
     * without a destination district there is nothing to price shipping against.
     */
    private void openExpeditionFragment() {
        AppUtils.hideKeyboard(getActivity());

        if (cart != null && cart.district != null) {
            // The picker replaces this fragment inside the activity's container and is added to
            // the back stack. Back then pops to this fragment, which rebuilds its view through
            // onCreateView and redraws through onResume.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ExpeditionFragment fragment = new ExpeditionFragment();
            ft.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
        } else {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the service picker only after a courier has been chosen, because the services listed
     * depend on the courier.
     */
    private void openExpeditionTypeFragment() {
        AppUtils.hideKeyboard(getActivity());

        if (cart != null && cart.courier != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ExpeditionTypeFragment fragment = new ExpeditionTypeFragment();
            ft.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
            ft.replace(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
        } else {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the payment-type picker with no precondition, using the same replace-and-back-stack
     * transaction as the other pickers.
     */
    private void openPaymentTypeFragment() {
        AppUtils.hideKeyboard(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        PaymentTypeFragment fragment = new PaymentTypeFragment();
        ft.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }

    private void validateCheckout() {
        Boolean checkoutValidation = true;

        // Checks run in a fixed order and only the first failing rule is reported, so the user
        // fixes one problem per tap. An empty cart (item total of zero), or one not loaded yet, is
        // rejected before anything else.
        if (cart == null || cart.itemTotal == 0) {
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.cart_expedition_no_item, Toast.LENGTH_SHORT).show();
        } else if (cart.district == null) {
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();
        } else if (cart.courier == null && cart.expeditionFlag == 1) {
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();
        } else if (cart.expeditionType == null && cart.expeditionFlag == 1 && !cart.courier.equals("COD")) {
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition_type, Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isNetworkAvailable(getActivity())) {
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!session.isLoggedIn()) {
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (
                // a payment type is required unless the selected expedition option is of type 1
                (cart.paymentType == -1 && cart.expeditionFlag == 1 && !cart.courier.equals("COD")  && (cart.expeditionOption != null && cart.expeditionOption.type != 1)) ||
                (cart.paymentType == -1 && cart.expeditionFlag == 0)) {
            // Example: flag 0 with paymentType -1 is rejected here. Flag 1 with courier "COD" and
            // paymentType -1 passes, and submitCheckout then sends payment type 2.
            checkoutValidation = false;
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        }

        if (checkoutValidation) {
            submitCheckout();
        }
    }

    /**
     * Disables the checkout button before queuing the request, which blocks repeat taps. The
     * button is enabled again on a server error, on a response that cannot be parsed, on a network
     * error, and in onStop.
     */
    private void submitCheckout() {
        viewHolder.checkoutButton.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_CHECKOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "checkout", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                                Intent intent;

                                // A successful order goes to the driver-search screen when
                                // order.driver_flag is 1 and to the result screen otherwise. Both
                                // receive the order's unique_id, and the host activity then
                                // finishes so Back does not return to the submitted cart.
                                if (jsonResponse.getJSONObject("order").getInt("driver_flag") == 1) {
                                    intent = new Intent(getContext(), OrderDriverFindActivity.class);
                                    intent.putExtra(AppUtils.EXTRA_ORDER_ID, jsonResponse.getJSONObject("order").getString("unique_id"));
                                    startActivity(intent);
                                } else {
                                    intent = new Intent(getContext(), CheckoutResultActivity.class);
                                    intent.putExtra(AppUtils.EXTRA_ORDER_ID, jsonResponse.getJSONObject("order").getString("unique_id"));
                                    startActivity(intent);
                                }

                                getActivity().finish();
                            } else {
                                String errorMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "checkout", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                                viewHolder.checkoutButton.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.checkoutButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "checkout", AppUtils.LOG_ERROR, error.getMessage()));
                        viewHolder.checkoutButton.setEnabled(true);
                    }
                }) {

            // Volley calls this when it builds the request body, so the cart and form fields are
            // read at send time rather than when submitCheckout ran.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                JSONArray cartItems = new JSONArray();

                try {
                    // Each cart item becomes one JSON object carrying its first image only. A
                    // JSONException ends the loop, and the items added before it are still sent.
                    int count = cart.items.size();
                    for (int i = 0; i < count; i++) {
                        JSONObject cartObject = new JSONObject();
                        cartObject.put("type", cart.items.get(i).type);
                        cartObject.put("view_uid", cart.items.get(i).viewUid);
                        cartObject.put("title", cart.items.get(i).title);
                        cartObject.put("image", cart.items.get(i).images.get(0));
                        cartObject.put("currency", cart.items.get(i).currency);
                        cartObject.put("price", cart.items.get(i).price);
                        cartObject.put("qty", cart.items.get(i).quantity);
                        cartObject.put("weight", cart.items.get(i).weight);

                        cartItems.put(cartObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("cart", cartItems.toString());
                // The total is the value updateGrandTotal last stored, meaning item total plus the
                // selected option's cost.
                params.put("total", String.valueOf(cart.total));

                if (cart.expeditionFlag == 1) {
                    // The courier is sent lowercased, so "COD" is sent as "cod". expedition_type
                    // is sent only when a service was chosen.
                    params.put("courier", cart.courier.toLowerCase());
                    if (cart.expeditionType != null) {
                        params.put("expedition_type", cart.expeditionType);
                    }

                    // Coordinates and the option's view uid are sent only for an option of type 1
                    // that carries a location.
                    if (cart.expeditionOption != null && cart.expeditionOption.type == 1 && cart.expeditionOption.location != null) {
                        params.put("exp_type", String.valueOf(cart.expeditionOption.type));
                        params.put("exp_view_uid", cart.expeditionOption.viewUid);
                        params.put("origin_lat", cart.expeditionOption.location.originLat);
                        params.put("origin_lng", cart.expeditionOption.location.originLng);
                        params.put("destination_lat", cart.expeditionOption.location.destinationLat);
                        params.put("destination_lng", cart.expeditionOption.location.destinationLng);
                        params.put("customer_lat", cart.expeditionOption.location.customerLat);
                        params.put("customer_lng", cart.expeditionOption.location.customerLng);
                    }
                }

                // The dropship checkbox state goes out as "1" or "0" whenever the cart allows
                // dropship; an empty name or phone field is left out of the parameters.
                if (cart.dropshipFlag == 1) {
                    params.put("use_dropship_flag", viewHolder.useDropshipCheck.isChecked() ? "1":"0");

                    if (viewHolder.dropshipNameField.getText().length() > 0) {
                        params.put("dropship_name", viewHolder.dropshipNameField.getText().toString());
                    }

                    if (viewHolder.dropshipPhoneField.getText().length() > 0) {
                        params.put("dropship_phone", viewHolder.dropshipPhoneField.getText().toString());
                    }
                }

                params.put("note", viewHolder.noteField.getText().toString());
                // A COD order with no payment chosen is sent as type 2; otherwise the stored value
                // is sent as is. Example: COD with -1 gives "2", and a chosen type 3 gives "3".
                params.put("payment_type", String.valueOf(
                        (cart.courier != null && cart.courier.equals("COD") && cart.paymentType == -1 ? 2 : cart.paymentType)));

                // The app uid sent here comes from a string resource, not from the intent's
                // appViewUid.
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueueNoRetry(request, "checkout");
    }

    /**
     * Fetches the cart only when there is a network and the user is logged in; otherwise it shows
     * the matching toast and leaves the cart as it was.
     */
    private void refreshCart() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn())
                fetchCart();
            else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token, language, app uid and origin ids to view_cart. A response with a null cart
     * changes nothing, and a network error is only logged.
     */
    private void fetchCart() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_CART,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_cart", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                                if (!jsonResponse.isNull("cart")) {
                                    JSONObject dataObject = jsonResponse.getJSONObject("cart");
                                    // The fetched cart replaces any previous one. Payment type is
                                    // reset to -1 (none chosen) and the origin values and app uid
                                    // from the launching intent are copied in, since the server
                                    // cart does not supply them.
                                    cart = new Cart(dataObject, 0);

                                    cart.paymentType = -1;
                                    cart.origin = originDistrictId;
                                    cart.originName = originName;
                                    cart.parentViewUid = parentViewUid;
                                    cart.viewUid = appViewUid;

                                    // When the host is a CartActivity, the new cart is handed to
                                    // it as well.
                                    if (getActivity() instanceof CartActivity) {
                                        ((CartActivity) getActivity()).setItem(cart);
                                    }

                                    // updateCartList runs first because its updateTotals call sets
                                    // itemTotal and totalWeight, which later checks and requests
                                    // depend on.
                                    updateCartList();
                                    updateAddressViews();
                                    updateExpeditionVisibility();
                                    updateDropshipVisibility();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("app_view_uid", appViewUid);
                params.put("origin_province", String.valueOf(originProvinceId));
                params.put("origin_city", String.valueOf(originCityId));
                params.put("origin_district", String.valueOf(originDistrictId));
                params.put("parent_view_uid", String.valueOf(parentViewUid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_cart");
    }

    /**
     * Uses the same network and login checks as refreshCart before reloading the address.
     */
    private void refreshAddress() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                fetchAddress();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts only the token and language, and logs under the view_cart tag.
     */
    private void fetchAddress() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_ADDRESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_cart", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                                if (!jsonResponse.isNull("address") && cart != null) {
                                    JSONObject dataObject = jsonResponse.getJSONObject("address");
                                    // Only the address fields of the existing cart are updated; a
                                    // cart not loaded yet brings the address when it loads.
                                    cart.setAddress(dataObject);

                                    updateAddressViews();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "view_cart", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_cart");
    }

    /**
     * Builds a new adapter over cart.items each time it is called and then recomputes the totals.
     * The fragment itself is passed to the adapter, and the public update methods below can be
     * called from outside.
     */
    private void updateCartList() {
        CartItemAdapter cartItemAdapter = new CartItemAdapter(getContext(), R.layout.lst_crt_itm, cart.items, this);
        viewHolder.cartList.setAdapter(cartItemAdapter);

        updateTotals();
    }

    /**
     * Copies the six address fields of the cart into their text views; a null field leaves its
     * view empty.
     */
    private void updateAddressViews() {
        viewHolder.nameText.setText(cart.name);
        viewHolder.addressText.setText(cart.address);
        viewHolder.phoneText.setText(cart.phone);
        viewHolder.provinceText.setText(cart.province);
        viewHolder.cityText.setText(cart.city);
        viewHolder.districtText.setText(cart.district);
    }

    /**
     * The courier section appears only when the cart's expeditionFlag is 1.
     */
    private void updateExpeditionVisibility() {
        if (cart.expeditionFlag == 1) {
            viewHolder.expeditionLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.expeditionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dropship is offered when the cart allows it and the selected option is not of type 1.
     * Example: with flag 1 and no option yet, the section is visible.
     */
    private void updateDropshipVisibility() {
        if (cart.dropshipFlag == 1 && (cart.expeditionOption == null || cart.expeditionOption.type != 1)) {
            viewHolder.dropshipLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dropshipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the freight re-query only when online, building a new session from the activity
     * first.
     */
    private void loadExpeditionTypes() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            session = new SessionManager(getActivity());
            fetchExpeditionTypes();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels whatever request the shared field still holds, whatever its kind, before replacing
     * it. It posts courier, weight, origin and destination, and then looks for the already chosen
     * service to refresh its cost.
     */
    private void fetchExpeditionTypes() {
        if (request != null) {
            request.cancel();
        }

        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_EXPEDITION_TYPE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(AppUtils.KEY_ERROR)) {
                                if (!jsonResponse.isNull("expedition_type")) {
                                    JSONArray expeditionArray = jsonResponse.getJSONArray("expedition_type");
                                    int resultCount = expeditionArray.length();

                                    for (int i = 0; i < resultCount; i++) {
                                        // The option label is the uppercased courier code followed
                                        // by the service name. Example: code "abc" with service
                                        // "REG" gives "ABC REG".
                                        String label = expeditionArray.getJSONObject(i).getString("code").toUpperCase();
                                        JSONArray costsArray = expeditionArray.getJSONObject(i).getJSONArray("costs");
                                        int costsCount = costsArray.length();

                                        // refresh the cost of the already selected service
                                        for (int j = 0; j < costsCount; j++) {
                                            if (costsArray.getJSONObject(j).getString("service").equals(cart.expeditionType)) {
                                                ExpeditionOption option = new ExpeditionOption();
                                                option.service = costsArray.getJSONObject(j).getString("service");
                                                option.label = label + " " + costsArray.getJSONObject(j).getString("service");

                                                // Only the first entry of the service's cost array
                                                // is used; it supplies both the cost value and the
                                                // etd.
                                                JSONObject firstCost = costsArray
                                                        .getJSONObject(j).getJSONArray("cost").getJSONObject(0);
                                                option.cost = firstCost.getInt("value");
                                                option.etd = firstCost.getString("etd");

                                                // The new option replaces the old one entirely, so
                                                // fields not set here take whatever a fresh
                                                // ExpeditionOption holds. When no service matches,
                                                // neither updateFreightView nor updateGrandTotal
                                                // runs, and the displayed total keeps its earlier
                                                // value.
                                                cart.expeditionOption = option;
                                                updateFreightView();
                                            }
                                        }
                                    }
                                } else {
                                    // A successful response without an expedition_type entry ends
                                    // the host activity with RESULT_OK.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppUtils.LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", "view_expedition_type", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("courier", cart.courier);
                // The weight sent is the totalWeight that updateTotals has just computed, and the
                // destination name is the cart's district.
                params.put("weight", String.valueOf(cart.totalWeight));
                params.put("origin", String.valueOf(cart.origin));
                params.put("origin_name", cart.originName);
                params.put("destination", String.valueOf(cart.destinationId));
                params.put("destination_name", cart.district);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_expedition_type");
    }

    /**
     * Sums quantity times price and quantity times weight over the items. Example: 2 items at
     * 15000 weighing 500 each, plus 1 at 7000 weighing 200, give itemTotal 37000 and totalWeight
     * 1200. Because the weight may have changed, a non-COD option of type 0 has its cost fetched
     * again, and that response path updates the freight and grand total. This method returns early
     * in that case so the total is not computed from the old cost.
     */
    public void updateTotals() {
        int price = 0, weight = 0, count = cart.items.size();

        for (int i = 0; i < count; i++) {
            price += cart.items.get(i).quantity * cart.items.get(i).price;
            weight += cart.items.get(i).quantity * cart.items.get(i).weight;
        }

        cart.itemTotal = price;
        cart.totalWeight = weight;

        viewHolder.totalItemCount.setText(String.format(NumberFormat
                .getNumberInstance(Locale.getDefault()).format(cart.itemTotal)));
        viewHolder.totalItemCurrency.setText(cart.currency);

        if (cart.expeditionOption != null && cart.expeditionOption.type == 0) {
            if (cart.courier != null && !cart.courier.equals("COD")) {
                loadExpeditionTypes();
                return;
            }
        }

        updateGrandTotal();
    }

    /**
     * For COD the freight shows "0" without reading the option; for other couriers it shows the
     * option's cost in the default locale's number format. The grand total is then recomputed.
     */
    public void updateFreightView() {
        if (cart.courier.equals("COD")) {
            viewHolder.freightCharge.setText("0");
        } else {
            viewHolder.freightCharge.setText(String.format(NumberFormat
                    .getNumberInstance(Locale.getDefault()).format(cart.expeditionOption.cost)));
        }

        viewHolder.freightChargeCurrency.setText(cart.currency);
        updateGrandTotal();
    }

    /**
     * Adds the selected option's cost to the item total, or uses the item total alone when no
     * option is selected. Example: 37000 plus a cost of 9000 gives 46000, which shows as "46,000"
     * in an English locale.
     */
    public void updateGrandTotal() {
        if (cart.expeditionOption != null) {
            cart.total = cart.itemTotal + cart.expeditionOption.cost;
        } else {
            cart.total = cart.itemTotal;
        }

        viewHolder.totalPrice.setText(String.format(NumberFormat
                .getNumberInstance(Locale.getDefault()).format(cart.total)));
        viewHolder.totalPriceCurrency.setText(cart.currency);
    }

    /**
     * Only a RESULT_OK answer from the address editor reloads the address; other results and
     * request codes change nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppUtils.REQUEST_UPDATE_ADDRESS && resultCode == Activity.RESULT_OK) {
            refreshAddress();
        }
    }

    /**
     * Runs again each time the fragment comes back from the back stack. The intent extras are read
     * again and the listeners rewired, while the cart fetched earlier stays on the instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_cart, container, false);
        viewHolder = new CartViews(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent intent = getActivity().getIntent();
        appViewUid = intent.getStringExtra(AppUtils.EXTRA_APP_VIEW_UID);
        originProvinceId = intent.getIntExtra(AppUtils.EXTRA_ORIGIN_PROVINCE, -1);
        originCityId = intent.getIntExtra(AppUtils.EXTRA_ORIGIN_CITY, -1);
        originDistrictId = intent.getIntExtra(AppUtils.EXTRA_ORIGIN_DISTRICT, -1);
        originName = intent.getStringExtra(AppUtils.EXTRA_ORIGIN_NAME);
        parentViewUid = intent.getStringExtra(AppUtils.EXTRA_PARENT_VIEW_UID);

        setupViews();

        if (firstLoad) {
            firstLoad = false;
            refreshCart();
        }

        return rootView;
    }

    /**
     * Clears the flag so that any later onCreateView on this instance fetches the cart again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = true;
    }

    /**
     * Redraws every section from the cart held in memory. updateCartList calls updateTotals, which
     * may re-query the freight cost.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (cart != null) {
            updatePaymentView();
            updateAddressViews();
            updateCartList();
            updateExpeditionVisibility();
            updateDropshipVisibility();
            updatePaymentNameView();
        }
    }

    /**
     * Saves the scroll offsets as an {x, y} array, which onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("SCROLL_POSITION",
                new int[]{ viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onStart() {
        super.onStart();
        // A cart load that onStop cancelled before the cart came is sent again.
        if (cart == null && request != null && request.isCanceled()) {
            refreshCart();
        }
    }

    @Override
    public void onStop() {
        // Cancels the pending request so its callbacks do not touch views after the fragment
        // stops; a checkout cut off this way gets its button back, as its callbacks would.
        if (request != null) {
            request.cancel();
            viewHolder.checkoutButton.setEnabled(true);
        }

        super.onStop();
    }

    /**
     * The scroll is posted so that it runs after the pending layout pass, when the content has its
     * height; scrolling before that could be clamped to the top.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray("SCROLL_POSITION");
            if(position != null) {
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }
}
