/*
 * Drives checkout of one PPOB cart item. onCreateView reads the item view uid and note from the
 * host activity's Intent and builds the views. On the first creation only, it makes a fresh Cart
 * order with paymentType -1, hands that order to a CartPPOBAct host and starts the item load,
 * whose response fills the views through bindItem. The payment type screen replaces this fragment
 * in the container, and onResume later shows whatever paymentName the shared order then holds. The
 * item load and the checkout share one request field, which onStop cancels and onStart may send
 * again.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CartPPOBAct;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutResultActivity;
import com.evdevel.jasauploadapkplaystore.model.Cart;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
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
 * Screen for checking out a PPOB cart item: it loads the item named by the launching Intent, lets
 * the user choose a payment type in a PaymentTypeFragment, then posts the checkout and opens
 * CheckoutResultActivity with the new order's unique id.
 */
public class CartPpobFragment extends Fragment {
    private static final String TAG = CartPpobFragment.class.getSimpleName();

    // UI references.
    private View rootView;
    /**
     * Built in onCreateView, so every method that touches a view must run after the view exists;
     * each recreation of the view replaces it.
     */
    private ViewHolder views;

    /**
     * Both are read again from the host Intent each time the view is created. itemViewUid goes out
     * with the item load and with the checkout, while note only seeds the order and the note input
     * on first creation.
     */
    private String itemViewUid, note;
    /**
     * True until the first onCreateView sets up the order. onDestroy resets it, so a view
     * recreated from the back stack keeps the existing order and item instead of making a new
     * order and reloading.
     */
    private Boolean firstLoad = true;

    /**
     * Supplies the login check and the token posted with both requests; it is assigned in
     * setupViews and again in loadItem.
     */
    private SessionManager session;

    /**
     * Null until the item load succeeds; bindItem and onStart both test it for that.
     */
    private CartItem item;
    /**
     * Shared with a CartPPOBAct host through setItem; a paymentType of -1 means no payment type
     * has been set yet.
     */
    private Cart order;
    /**
     * Holds whichever request was started last, the item load or the checkout, because both assign
     * to this one field.
     */
    private StringRequest request;

    /**
     * Does nothing while item is null, which lets onResume call it before the load has answered.
     */
    private void bindItem() {
        if (item != null) {
            // Only the first image is shown; an empty images list would throw here.
            Glide.with(getContext())
                    .load(AppUtils.IMAGE_BASE_URL + item.images.get(0))
                    .apply(AppUtils.getImageOptions())
                    .into(views.image);

            views.title.setText(item.title);
            views.description.setText(item.description);
            // The amount is grouped for the default locale and prefixed by the currency, e.g.
            // currency "USD" and price 1500 give "USD 1,500" under an English default locale.
            views.price.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        }
    }

    /**
     * Runs on every view creation, so the listeners and styling are attached to the freshly
     * inflated views each time.
     */
    private void setupViews() {
        session = new SessionManager(getContext());
        views.toolbarTitle.setText(getString(R.string.cart_ppob_view_title));
        views.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutClicked();
            }
        });
        views.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentTypeFragment();
            }
        });
        AppUtils.applyTextStyle(getContext(), views.price);
        AppUtils.applyTextStyle(getContext(), views.paymentTypeButton);
        AppUtils.applyViewStyle(getContext(), views.checkoutButton);
    }

    /**
     * Checks network, then login, then payment type. The else-if chain stops at the first failure,
     * so at most one toast shows, and the checkout is posted only when all three checks pass.
     */
    private void onCheckoutClicked() {
        Boolean validForm = true;

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            validForm = false;
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!session.isLoggedIn()) {
            validForm = false;
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (order.paymentType == -1) {
            validForm = false;
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        }

        if (validForm) {
            submitCheckout();
        }
    }

    private void submitCheckout() {
        // Disabled while the request is in flight so a second tap cannot post another checkout;
        // each failure path below enables it again.
        views.checkoutButton.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_CHECKOUT_PPOB, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "checkout_ppob", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    Boolean error = json.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        JSONObject orderJson = json.getJSONObject("order");
                        // On success the result screen opens with the server's order unique id,
                        // and the host activity finishes so Back does not return to this checkout.
                        Intent intent = new Intent(getContext(), CheckoutResultActivity.class);
                        intent.putExtra(AppUtils.EXTRA_ORDER_ID, orderJson.getString("unique_id"));
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        String errorMessage = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "checkout_ppob", AppUtils.LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        views.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A response that is not JSON or lacks a read field lands here; the button
                    // comes back without any message to the user.
                    e.printStackTrace();
                    views.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "checkout_ppob", AppUtils.LOG_ERROR, error.getMessage()));
                views.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the note is read from the
                // input at send time rather than at the tap.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // Sends the name of the default locale's language in that same locale, e.g.
                // "English", not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                params.put("item_view_uid", itemViewUid);
                params.put("note", views.noteInput.getText().toString());
                params.put("payment_type", String.valueOf(order.paymentType));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "checkout_ppob");
    }

    /**
     * When offline it only shows a toast, leaving item null and request as it was.
     */
    private void loadItem() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Assigned here as well as in setupViews, so getParams has a session even when onStart
            // triggers the load.
            session = new SessionManager(getActivity());
            requestCartItem();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCartItem() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_CART_PPOB_VIEW_ITEM, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "cart_ppob_view_item", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    Boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        // When the server answers without an item, the host activity finishes,
                        // since there is nothing to show or check out.
                        if (!jsonObject.isNull("item")) {
                            JSONObject itemJson = jsonObject.getJSONObject("item");
                            item = new CartItem(itemJson, 15);
                            bindItem();
                        } else {
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = jsonObject.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "cart_ppob_view_item", AppUtils.LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "cart_ppob_view_item", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                params.put("item_view_uid", itemViewUid);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "cart_ppob_view_item");
    }

    /**
     * The keyboard is hidden first so it does not stay over the new screen. Because the
     * transaction goes on the back stack, Back pops the payment type screen and rebuilds this
     * fragment's view through onCreateView and onResume with firstLoad already false.
     */
    private void openPaymentTypeFragment() {
        AppUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        PaymentTypeFragment fragment = new PaymentTypeFragment();
        transaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Menampilkan pembayaran yang dipilih pada pesanan.
     */
    private void showOrderInfo() {
        // Leaves the field as it is until a payment name has been set on the order.
        if (order.paymentName != null) {
            views.paymentView.setText(order.paymentName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cart_ppob, container, false);
        // The activity is passed as well because the toolbar title is looked up in the host's
        // layout, not in this fragment's.
        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);

        /*
         * Mendapatkan data salinan item cart dari {@link android.content.Intent}.
         */
        Intent intent = getActivity().getIntent();
        itemViewUid = intent.getStringExtra(AppUtils.EXTRA_VIEW_UID);
        note = intent.getStringExtra(AppUtils.EXTRA_NOTE);

        setupViews();

        // Only the first creation makes the order and loads the item; later recreations from the
        // back stack keep both.
        if (firstLoad) {
            firstLoad = false;

            // Membuat objek item cart yang baru.
            order = new Cart();
            order.paymentType = -1;
            order.note = note;
            views.noteInput.setText(note);

            // Memuat data item dari server.
            loadItem();

            // Only a CartPPOBAct host receives the order; under any other activity the order stays
            // inside this fragment.
            if (getActivity() instanceof CartPPOBAct) {
                ((CartPPOBAct) getActivity()).setItem(order);
            }
        }
        // View yang akan ditampilkan.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the recreated views from the retained item and order. order is null only before
        // the first onCreateView.
        if (order != null) {
            bindItem();
            showOrderInfo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // An item load that onStop cancelled before the item came is sent again.
        if (item == null && request != null && request.isCanceled()) {
            loadItem();
        }
    }

    @Override
    public void onStop() {
        // Stopping cancels whichever request was last started, either the item load or the
        // checkout, so no callback touches views or getActivity() after the screen leaves the
        // foreground; a checkout cut off this way gets its button back, as its callbacks would.
        if (request != null) {
            request.cancel();
            // Enabled again here because a cancelled request never reaches the callbacks that
            // would have done it.
            views.checkoutButton.setEnabled(true);
        }
        super.onStop();
    }

    // ViewHolder pattern
    public static class ViewHolder {
        /**
         * Looked up through the activity rather than the inflated view, because the toolbar
         * belongs to the host.
         */
        public final TextView toolbarTitle;
        public final EditText noteInput;
        public final Button checkoutButton;
        public final TextInputLayout paymentLayout;
        public final TextInputEditText paymentView;
        public final Button paymentTypeButton;
        public final ImageView image;
        public final TextView title;
        public final TextView description;
        public final TextView price;

        /**
         * Each field is found once for each inflated view. A type cast fails if an id points at a
         * view of another class.
         */
        public ViewHolder(View v, Activity a) {
            toolbarTitle = (TextView) a.findViewById(R.id.toolbar_title);
            noteInput = (EditText) v.findViewById(R.id.note);
            checkoutButton = (Button) v.findViewById(R.id.button_checkout);
            paymentLayout = (TextInputLayout) v.findViewById(R.id.input_payment_type_layout);
            paymentView = (TextInputEditText) v.findViewById(R.id.payment);
            paymentTypeButton = (Button) v.findViewById(R.id.cart_payment_type_button);
            image = (ImageView) v.findViewById(R.id.image);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
            price = (TextView) v.findViewById(R.id.price);
        }
    }
}
