/*
 * Fetches the couriers offered for this app, shows their names in a list, and records the tapped
 * courier on the Cart obtained from CartActivity. onCreateView builds the holder and calls
 * setupTitle, which reads the Cart and starts loadExpeditions. The reply fills two parallel
 * structures indexed by list position: expeditionNames feeds the adapter, and expeditions holds
 * each row's type and view uid. A type 1 courier is finished in ItemViewActivity, and
 * onActivityResult brings back its price and coordinates; any other type returns at once. onStop
 * cancels an unfinished load, and onStart sends it again.
 */
package com.evdevel.jasauploadapkplaystore.cart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.model.ExpeditionOption;
import com.evdevel.jasauploadapkplaystore.model.ShippingDetails;
import com.evdevel.jasauploadapkplaystore.model.Cart;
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
 * Lists the couriers returned by the expedition endpoint and stores the picked one on the shared
 * cart of the host activity. The cart is only read when the host is a CartActivity, so any other host
 * leaves cartData null and a tap on a row fails.
 */
public class ExpeditionFragment extends Fragment {
    /**
     * Holds the toolbar title taken from the host activity and the list taken from this fragment's
     * layout.
     */
    public static class ExpeditionViews {
        public final ListView list;
        public final TextView title;

        public ExpeditionViews(final View view, final Activity activity) {
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            list = (ListView) view.findViewById(R.id.list);
        }
    }

    private static final String logTag = ExpeditionFragment.class.getSimpleName();
    /**
     * Has the same length and order as expeditions; both are rebuilt on every successful reply.
     */
    private String[] expeditionNames;
    private ArrayList<ExpeditionOption> expeditions;
    private Boolean loading;
    private SessionManager session;
    /**
     * The tapped row's position, or -1 until a row is tapped.
     */
    private int selectedIndex;
    private StringRequest request;
    private View rootView;
    private ExpeditionViews views;
    private Cart cartData;

    public ExpeditionFragment() {
        selectedIndex = -1;
        loading = false;
        setHasOptionsMenu(true);
    }

    private void setupTitle() {
        // The tap handler and onActivityResult write the picks onto the Cart read here.
        if (getActivity() instanceof CartActivity) cartData = ((CartActivity) getActivity()).getItem();
        views.title.setText(getString(R.string.cart_select_expedition));
        loadExpeditions();
    }

    private void loadExpeditions() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The session is created only when the network check passes, just before the request
            // whose getParams reads it.
            session = new SessionManager(getActivity());
            requestExpeditions();
        } else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void requestExpeditions() {
        request = new StringRequest(Request.Method.POST, AppUtils.VIEW_EXPEDITION_URL, new Response.Listener<String>() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "view_expedition", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        // org.json's isNull is true for both a missing key and a JSON null; either
                        // way there is no courier to choose, so the activity finishes with
                        // RESULT_OK.
                        if (!jObj.isNull("expedition")) {
                            JSONArray expeditionList = jObj.getJSONArray("expedition");
                            int length = expeditionList.length();
                            expeditionNames = new String[length];
                            expeditions = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                // The name is read twice, once for the adapter's array and once as
                                // the option's label.
                                expeditionNames[i] = expeditionList.getJSONObject(i).getString("expedition_name");
                                ExpeditionOption option = new ExpeditionOption();
                                option.label = expeditionList.getJSONObject(i).getString("expedition_name");
                                option.type = expeditionList.getJSONObject(i).getInt("type");
                                // When view_uid is JSON null or missing, the option keeps a Java
                                // null.
                                option.viewUid = expeditionList.getJSONObject(i).isNull("view_uid") ? null : expeditionList.getJSONObject(i).getString("view_uid");
                                expeditions.add(option);
                            }
                            ArrayAdapter<String> expeditionAdapter = new ArrayAdapter<>(getActivity(), R.layout.li_ca_ex, expeditionNames);
                            views.list.setAdapter(expeditionAdapter);
                            views.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                                    selectedIndex = position;
                                    // Each tap first clears the option and type, so a pick from an
                                    // earlier tap does not carry over into this one.
                                    cartData.courier = expeditionNames[selectedIndex];
                                    cartData.expeditionOption = null;
                                    cartData.expeditionType = null;
                                    ExpeditionOption exp = expeditions.get(selectedIndex);
                                    // Type 1 expeditions are completed in the item view, which returns the price and locations
                                    if (exp.type == 1) {
                                        // For type 1, the list's own ExpeditionOption is stored,
                                        // with its service set to the courier name. Tapping "B" in
                                        // [A, B, C] sets courier, expeditionType and the option's
                                        // service all to "B", then opens the item view with B's
                                        // viewUid.
                                        cartData.expeditionOption = exp;
                                        cartData.expeditionOption.service = expeditionNames[selectedIndex];
                                        cartData.expeditionType = expeditionNames[selectedIndex];
                                        Intent i = new Intent(getContext(), ItemViewActivity.class);
                                        i.putExtra(AppUtils.EXTRA_VIEW_UID, exp.viewUid);
                                        i.putExtra(AppUtils.EXTRA_TYPE, 1);
                                        // The parent uid is added only when the cart has one.
                                        if (cartData.parentViewUid != null)
                                            i.putExtra(AppUtils.EXTRA_PARENT_VIEW_UID, cartData.parentViewUid);
                                        // Because the fragment starts the activity, the result
                                        // comes back to this fragment's onActivityResult.
                                        startActivityForResult(i, AppUtils.REQUEST_EXPEDITION);
                                    } else {
                                        // For any other type, an empty option with no cost or
                                        // location marks the choice as made, and the screen goes
                                        // back at once.
                                        cartData.expeditionOption = new ExpeditionOption();
                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "view_expedition", AppUtils.LOG_ERROR, errorMsg));
                        // The server's error text is shown, and the list stays empty.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged and told to the user; the list stays empty.
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged; the list stays empty, and the user sees no
                // message.
                Log.e(logTag, String.format("[%s][%s] %s", "view_expedition", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // The app's own view uid from string resources tells the server which app's
                // couriers to return.
                params.put("app_view_uid", getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "view_expedition");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves the cart as the tap left it: the courier and
        // option are set, but there is no cost or location.
        if (requestCode == AppUtils.REQUEST_EXPEDITION && resultCode == Activity.RESULT_OK) {
            ShippingDetails location = new ShippingDetails();
            location.originLat = data.getStringExtra("origin_lat");
            location.originLng = data.getStringExtra("origin_lng");
            location.destinationLat = data.getStringExtra("destination_lat");
            location.destinationLng = data.getStringExtra("destination_lng");
            location.customerLat = data.getStringExtra("customer_lat");
            location.customerLng = data.getStringExtra("customer_lng");
            // The price defaults to 0 when the extra is missing, and it is narrowed to int, so
            // 15000 becomes a cost of 15000, while values beyond the int range wrap.
            long price = data.getLongExtra("price", 0L);
            // expeditionOption was set before the item view opened, so it is not null here
            // unless the fragment was recreated in between.
            cartData.expeditionOption.cost = (int) price;
            cartData.expeditionOption.location = location;
            // Goes back once the cost and locations are stored.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_cart_exp, container, false);
        views = new ExpeditionViews(rootView, getActivity());
        rootView.setTag(views);
        setupTitle();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A courier list load that onStop cancelled before the list came is sent again.
        if (expeditions == null && request != null && request.isCanceled()) loadExpeditions();
    }

    @Override
    public void onStop() {
        // Cancelling marks the request as cancelled, which onStart checks to decide whether to
        // send the load again.
        if (request != null) request.cancel();
        super.onStop();
    }
}
