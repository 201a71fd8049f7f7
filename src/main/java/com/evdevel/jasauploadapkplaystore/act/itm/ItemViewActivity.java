package com.evdevel.jasauploadapkplaystore.act.itm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.courier.itemview.CourierPickFragment;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemTypeFiveFragment;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemViewFragment;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemViewPlaceFragment;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ProductViewFragment;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ServiceViewFragment;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads one item (by EXTRA_VIEW_UID, or by EXTRA_SHARED_APP_UID and EXTRA_SHARED_ITEM_UID from a
 * shared link), then shows the fragment of its type, which takes the item from {@link #getItem()}.
 * Started with EXTRA_TYPE 1 (a courier chosen at checkout) it shows the route pick instead, which
 * finishes with the route and its price.
 */
public class ItemViewActivity extends FragmentHostAct {
    private static final String TAG = "ItemViewActivity";
    /**
     * Bundle key for the item's JSON text. It holds null while the load has not finished.
     */
    private static final String STATE_ITEM = "item";

    /* Item types, as the item's "type" gives them; 2 (blog post), 3 (courier) and any other show
     * the plain item view. */
    public static final int TYPE_PRODUCT = 0;
    public static final int TYPE_SERVICE = 1;
    public static final int TYPE_PLACE = 4;
    public static final int TYPE_PPOB = 5;

    private SessionManager session;
    private CartItem item;
    /** The item as received, kept so a recreated activity has it before its fragment's view. */
    private String itemJson;
    /**
     * Kept so onDestroy can cancel it, and its answer then never reaches a destroyed activity.
     */
    private StringRequest request;

    public CartItem getItem() {
        return item;
    }

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(this);

        // A shared link names the item by its own extra; the fragments read EXTRA_VIEW_UID.
        if (getIntent().hasExtra(AppUtils.EXTRA_SHARED_ITEM_UID)) {
            // This overwrites any EXTRA_VIEW_UID already in the intent, and it happens before
            // loadItem reads it.
            getIntent().putExtra(AppUtils.EXTRA_VIEW_UID, getIntent().getStringExtra(AppUtils.EXTRA_SHARED_ITEM_UID));
        }

        if (savedInstanceState != null) {
            // A null here means the earlier load had not finished, and the item is loaded again.
            itemJson = savedInstanceState.getString(STATE_ITEM);
        }

        if (itemJson != null) {
            // The fragment manager restores the fragment; it needs the item again.
            try {
                // Built with 0 as the load path does, so both paths give the same CartItem. A
                // parse failure leaves item null under the restored fragment.
                item = new CartItem(new JSONObject(itemJson), 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadItem();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ITEM, itemJson);
    }

    private void loadItem() {
        // Without a network nothing loads and no fragment is added, so the screen stays empty
        // under its toolbar.
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_ITEM, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_item", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jObj.isNull("item")) {
                            JSONObject itemObj = jObj.getJSONObject("item");
                            // Set before showItem, so a state saved from here on holds the item.
                            itemJson = itemObj.toString();
                            item = new CartItem(itemObj, 0);
                            showItem();
                        } else {
                            // A null item closes the screen with RESULT_OK and no data.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } else {
                        // getString throws when the message is missing, and the catch then only
                        // logs.
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_item", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(ItemViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_item", AppUtils.LOG_ERROR, error.getMessage()));
                // Errors only show a message. The screen stays without a fragment.
                Toast.makeText(ItemViewActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID));
                if (getIntent().hasExtra(AppUtils.EXTRA_SHARED_APP_UID)) {
                    params.put(AppUtils.PARAM_APP_UID, getIntent().getStringExtra(AppUtils.EXTRA_SHARED_APP_UID));
                }
                if (getIntent().hasExtra(AppUtils.EXTRA_TYPE)) {
                    // The default 0 never applies here, since hasExtra was checked first.
                    params.put("type", String.valueOf(getIntent().getIntExtra(AppUtils.EXTRA_TYPE, 0)));
                }
                if (getIntent().hasExtra(AppUtils.EXTRA_PARENT_VIEW_UID)) {
                    params.put("parent_view_uid", getIntent().getStringExtra(AppUtils.EXTRA_PARENT_VIEW_UID));
                }
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_item");
    }

    /**
     * Adds the fragment of the item's type. The answer may come while the activity is stopped;
     * then the fragment is added all the same, and a recreated activity loads the item again.
     */
    private void showItem() {
        Fragment fragment;
        // EXTRA_TYPE 1 takes precedence over the item's own type.
        if (getIntent().getIntExtra(AppUtils.EXTRA_TYPE, 0) == 1) {
            fragment = new CourierPickFragment();
        } else if (item.type == TYPE_PRODUCT) {
            fragment = new ProductViewFragment();
        } else if (item.type == TYPE_SERVICE) {
            fragment = new ServiceViewFragment();
        } else if (item.type == TYPE_PLACE) {
            fragment = new ItemViewPlaceFragment();
        } else if (item.type == TYPE_PPOB) {
            fragment = new ItemTypeFiveFragment();
        } else {
            // Blog posts, and couriers opened outside checkout.
            fragment = new ItemViewFragment();
        }
        // Nothing checks for a fragment already in the container. This is reached only from a
        // fresh load, and no fragment was added before the item came.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            // Cancelling stops the listeners from running later and adding a fragment to a
            // destroyed activity.
            request.cancel();
        }
        super.onDestroy();
    }
}
