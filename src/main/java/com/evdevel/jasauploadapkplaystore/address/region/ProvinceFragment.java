/*
 * Lets the user pick a province, loads the full province list from the server and shows it in a
 * ListView. onCreateView builds the ViewHolder and then calls initProvinceView, which takes the
 * Address from the host activity, sets the toolbar title and calls fetchProvinces. fetchProvinces
 * checks the network, creates the SessionManager and calls requestProvinces, which posts only the
 * token and display language. A tapped row writes the province into the Address, clears the city
 * and district when the province changes, and goes back. onStop cancels the pending request, and
 * onResume sends it again if no list arrived.
 */
package com.evdevel.jasauploadapkplaystore.address.region;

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
import com.evdevel.jasauploadapkplaystore.act.act.AccountSettingAct;
import com.evdevel.jasauploadapkplaystore.act.usr.AddressUpdActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Address;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceFragment extends Fragment {
    private static final String TAG = ProvinceFragment.class.getSimpleName();

    /**
     * Built in onCreateView before initProvinceView, because the title update and the response
     * handler both use it.
     */
    private ViewHolder holder;
    private View view;

    private Boolean requested = false;
    private StringRequest request;
    private SessionManager session;
    /**
     * Taken from the host activity; the click handler writes the chosen province into it and
     * clears the levels below.
     */
    private Address address;

    /**
     * Parallel arrays sized to the response length, so index i pairs name, id and adapter
     * position. Both stay null until a successful response, which onResume treats as nothing
     * loaded.
     */
    String[] provinceNames;
    int[] provinceIds;
    /**
     * -1 until a row is tapped.
     */
    private int selectedIndex = -1;

    /**
     * Declares an options menu, but onCreateOptionsMenu adds nothing to it.
     */
    public ProvinceFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * If the host is neither checked activity type, address keeps its current value, which is null
     * on the first call.
     */
    private void initProvinceView() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getAddress();
        }

        holder.titleView.setText(getString(R.string.my_list_form_select_province));

        fetchProvinces();
    }

    private void fetchProvinces() {
        // Without network only a toast is shown and no request is built, so onResume has nothing
        // cancelled to retry.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Created before queuing because getParams reads the token from it.
            session = new SessionManager(getActivity());

            requestProvinces();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestProvinces() {
        request = new StringRequest(Request.Method.POST, AppUtils.PROVINCE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_province", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);
                            // The error field is true on failure; the message field then holds
                            // the text shown.
                            boolean hasError = json.getBoolean(AppUtils.KEY_ERROR);
                            if (! hasError) {

                                // A null or absent province key finishes the host activity with
                                // RESULT_OK instead of showing a list.
                                if (! json.isNull("province")) {
                                    JSONArray provinces = json.getJSONArray("province");
                                    int provincesCount = provinces.length();

                                    provinceNames = new String[provincesCount];
                                    provinceIds = new int[provincesCount];

                                    // Each entry's province field gives the label and province_id
                                    // gives the id at the same index.
                                    for (int i = 0; i < provincesCount; i++) {
                                        provinceNames[i] = provinces.getJSONObject(i).getString("province");
                                        provinceIds[i] = provinces.getJSONObject(i).getInt("province_id");
                                    }

                                    // Rows show provinceNames in order, matching the index the
                                    // click handler uses.
                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.limlip, provinceNames);
                                    holder.listView.setAdapter(adapter);
                                    holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedIndex = position;

                                            // A changed province clears the city and district,
                                            // since both belong to the old province; picking the
                                            // same province keeps them.
                                            if (address.provinceId != provinceIds[selectedIndex]) {
                                                address.provinceId = provinceIds[selectedIndex];
                                                address.provinceName = provinceNames[selectedIndex];

                                                // reset
                                                address.cityId = -1;
                                                address.cityName = null;
                                                address.districtId = -1;
                                                address.districtName = null;
                                            }

                                            // Goes back to the previous screen with the Address
                                            // already updated.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    // With no list to show, the host activity ends with RESULT_OK.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMsg = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_province", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON errors leave the list empty; the user is told the load failed.
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged: no toast is shown, and since
                        // the request was not cancelled, onResume does not retry.
                        Log.e(TAG, String.format("[%s][%s] %s", "view_province", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            /**
             * Form parameters sent with the request
             * */
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // Called by Volley when it builds the POST body, so the token is read at send
                // time. The province list needs no region id, unlike the city and district
                // requests.
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language's name in the device locale, not a code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                return params;
            }

        };

        // Queued under the tag view_province, the same label used in the logs.
        AppController.getInstance().addToRequestQueue(request, "view_province");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_pv, container, false);

        // The title view is looked up on the activity, so the activity's toolbar must already be
        // in place.
        holder = new ViewHolder(view, getActivity());
        view.setTag(holder);

        initProvinceView();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list load that onStop cut off is sent again.
        if (provinceNames == null && request != null && request.isCanceled()) {
            // Runs only when onStop cancelled a load before any list arrived; on the first resume
            // the request is not cancelled.
            fetchProvinces();
        }
    }

    @Override
    public void onStop() {
        if (request != null) {
            // A cancelled Volley request delivers no response, so the handlers do not run after
            // the fragment has stopped.
            request.cancel();
        }

        super.onStop();
    }

    /**
     * Holds the toolbar title and the list view, each looked up once in onCreateView.
     */
    public static class ViewHolder {
        public final TextView titleView;

        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            listView = (ListView) view.findViewById(R.id.list);
        }
    }

}
