/*
 * Fetches the user's cart headers with a POST, parses them into the Cart list that the checkout
 * fragment reads through getCartHeaders, and only then adds that fragment. createFragment returns
 * null so the base class adds nothing; showCarts adds the fragment once the reply or the error
 * arrives. The raw reply is saved in the instance state and parsed again on recreation without a
 * new request, while the fragment manager brings back the fragment.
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
import com.evdevel.jasauploadapkplaystore.cart.fragment.CheckoutFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Cart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for {@link CheckoutFragment}: loads the user's carts first, then shows them (an empty
 * list when the load fails). The reply is kept across recreation.
 */
public class CheckoutActivity extends FragmentHostAct {
    /**
     * Bundle key of the raw reply text.
     */
    private static final String STATE_REPLY = "reply";

    private SessionManager session;
    /**
     * Starts empty, so the fragment gets a list rather than null when the request fails.
     */
    private ArrayList<Cart> cartHeaders = new ArrayList<>();
    /**
     * Set only after a reply parses; it stays null after a failed load, so a recreated activity
     * requests again.
     */
    private String reply;

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(this);

        String saved = savedInstanceState != null ? savedInstanceState.getString(STATE_REPLY) : null;
        if (saved == null) {
            loadCartHeaders();
        } else {
            // No showCarts here: the fragment added before recreation comes back with the fragment
            // manager.
            parse(saved);
        }
    }

    public ArrayList<Cart> getCartHeaders() {
        return cartHeaders;
    }

    private void loadCartHeaders() {
        StringRequest request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_CART_HEADER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(AppUtils.LOG_TAG, String.format("[%s][%s] %s", "view_cart_header", AppUtils.LOG_RESPONSE, response));
                        // parse runs before showCarts so the fragment finds the list already
                        // filled.
                        parse(response);
                        showCarts();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(AppUtils.LOG_TAG, String.format("[%s][%s] %s", "view_cart_header", AppUtils.LOG_ERROR, error.getMessage()));
                        // A failed request still shows the fragment, with the empty list.
                        showCarts();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_cart_header");
    }

    /** Fills cartHeaders from a reply {"error":false,"cart":[...]}; anything else leaves it empty. */
    private void parse(String response) {
        // A new list on each parse, so a reply never adds to the carts of an earlier one.
        cartHeaders = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            // An error reply or a missing "cart" array leaves carts null and the loop adds
            // nothing; {"error":false,"cart":[{...},{...}]} gives two carts. A missing error key
            // throws, so the list stays empty and reply is left as it was.
            JSONArray carts = json.getBoolean(AppUtils.KEY_ERROR) ? null : json.optJSONArray("cart");
            for (int i = 0; carts != null && i < carts.length(); i++) {
                // A bad entry throws here, which keeps the carts read so far but leaves reply
                // unset.
                cartHeaders.add(new Cart(carts.getJSONObject(i), 1));
            }
            reply = response;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCarts() {
        // The fragment restored with the activity is kept.
        if (!isFinishing() && getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // commitAllowingStateLoss lets the add go through when the reply comes after the state
            // was saved, where commit would throw.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new CheckoutFragment()).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, which makes the next onCreate load the carts again.
        outState.putString(STATE_REPLY, reply);
    }
}
