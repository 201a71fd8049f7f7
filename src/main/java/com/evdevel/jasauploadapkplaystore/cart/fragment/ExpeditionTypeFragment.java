/*
 * Asks the server for the services and prices of the courier already chosen on the Cart from
 * CartActivity, lists them with priced labels, and stores the tapped service on that Cart.
 * setupTitle reads the Cart and then calls loadExpeditionTypes, whose request sends the courier,
 * weight, origin and destination taken from it. The reply is flattened into options, and labels
 * holds each option's display text at the same index. A tap stores the option and its service and
 * goes back. A reply without expedition_type finishes the activity with RESULT_OK, and onStop
 * cancels a pending request, which nothing in this class sends again.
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
import com.evdevel.jasauploadapkplaystore.model.ExpeditionOption;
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

public class ExpeditionTypeFragment extends Fragment {
    /**
     * Holds the toolbar title taken from the host activity and the list taken from this fragment's
     * layout.
     */
    public static class ExpeditionTypeViews {
        public final ListView list;
        public final TextView title;

        public ExpeditionTypeViews(final View view, final Activity activity) {
            title = (TextView) activity.findViewById(R.id.toolbar_title);
            list = (ListView) view.findViewById(R.id.list);
        }
    }

    private static final String logTag = ExpeditionTypeFragment.class.getSimpleName();
    private Boolean loading;
    private SessionManager session;
    /**
     * The tapped row's position, or -1 until a row is tapped.
     */
    private int selectedIndex;
    private StringRequest request;
    private View rootView;
    private ExpeditionTypeViews views;
    private String[] labels;
    private ArrayList<ExpeditionOption> options;
    private Cart cartData;

    public ExpeditionTypeFragment() {
        selectedIndex = -1;
        loading = false;
        setHasOptionsMenu(true);
    }

    private void setupTitle() {
        // The Cart must already carry the courier, weight, origin and destination, because the
        // request's getParams reads them from it.
        if (getActivity() instanceof CartActivity) cartData = ((CartActivity) getActivity()).getItem();
        views.title.setText(getString(R.string.cart_select_expedition_type));
        loadExpeditionTypes();
    }

    private void loadExpeditionTypes() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // The session is created only when the network check passes, just before the request
            // that reads its token.
            session = new SessionManager(getActivity());
            requestExpeditionTypes();
        } else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void requestExpeditionTypes() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_EXPEDITION_TYPE, new Response.Listener<String>() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onResponse(String response) {
                Log.d(logTag, String.format("[%s][%s] %s", "view_expedition_type", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        if (!jObj.isNull("expedition_type")) {
                            JSONArray expeditionTypeList = jObj.getJSONArray("expedition_type");
                            options = new ArrayList<>();
                            int length = expeditionTypeList.length();
                            // Flatten the services of every courier into one selectable list
                            for (int i = 0; i < length; i++) {
                                // The courier code is upper-cased for the label prefix, so a code
                                // "abc" with service "REG" gives the label "ABC REG".
                                String courier = expeditionTypeList.getJSONObject(i).getString("code").toUpperCase();
                                JSONArray costs = expeditionTypeList.getJSONObject(i).getJSONArray("costs");
                                int subLength = costs.length();
                                for (int j = 0; j < subLength; j++) {
                                    ExpeditionOption option = new ExpeditionOption();
                                    option.service = costs.getJSONObject(j).getString("service");
                                    option.label = courier + " " + costs.getJSONObject(j).getString("service");
                                    // Only the first cost entry is read. An empty cost array
                                    // throws, and the JSONException drops the whole list, which
                                    // the user is told.
                                    JSONObject costData = costs.getJSONObject(j).getJSONArray("cost").getJSONObject(0);
                                    // The price is read as an int, and the estimated delivery time
                                    // is kept as the raw string.
                                    option.cost = costData.getInt("value");
                                    option.etd = costData.getString("etd");
                                    options.add(option);
                                }
                            }
                            int optionSize = options.size();
                            labels = new String[optionSize];
                            for (int j = 0; j < optionSize; j++) {
                                // The shown text comes from getLabel with the cart's currency, not
                                // from the label field alone.
                                labels[j] = options.get(j).getLabel(getContext(), cartData.currency);
                            }
                            ArrayAdapter<String> expeditionAdapter = new ArrayAdapter<>(getActivity(), R.layout.li_ca_ex, labels);
                            views.list.setAdapter(expeditionAdapter);
                            views.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                                    selectedIndex = position;
                                    // The option object itself is stored, while expeditionType
                                    // gets only the bare service, such as "REG", without the
                                    // courier prefix.
                                    cartData.expeditionOption = options.get(selectedIndex);
                                    cartData.expeditionType = options.get(selectedIndex).service;
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // With no services to choose from, the activity finishes with
                            // RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(logTag, String.format("[%s][%s] %s", "view_expedition_type", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is logged and reported to the user, and the list stays
                    // empty.
                    Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, and the user sees no message.
                Log.e(logTag, String.format("[%s][%s] %s", "view_expedition_type", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("courier", cartData.courier);
                // Numeric fields go as decimal strings, and the two names go as stored on the
                // cart.
                params.put("weight", String.valueOf(cartData.totalWeight));
                params.put("origin", String.valueOf(cartData.origin));
                params.put("origin_name", cartData.originName);
                params.put("destination", String.valueOf(cartData.destinationId));
                params.put("destination_name", cartData.district);
                return params;
            }
        };
        // The request goes on the app's shared queue under the tag "view_expedition_type".
        AppController.getInstance().addToRequestQueue(request, "view_expedition_type");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_cart_exp_type, container, false);
        views = new ExpeditionTypeViews(rootView, getActivity());
        rootView.setTag(views);
        setupTitle();
        return rootView;
    }

    @Override
    public void onStop() {
        // Cancelling keeps a late reply from touching the list or the host activity after the
        // fragment has stopped.
        if (request != null) request.cancel();
        super.onStop();
    }
}
