/*
 * Lets the user pick a district within the city stored on the host activity's Address, loads the
 * district list from the server and shows it in a ListView. onCreateView builds the ViewHolder and
 * then calls initDistrictView, which takes the Address from the host, sets the toolbar title and
 * calls fetchDistricts. fetchDistricts checks the network, creates the SessionManager and calls
 * requestDistricts, which posts the token, display language and city id. A tapped row writes the
 * district id and name into the Address and goes back. onStop cancels the pending request, and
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

public class DistrictFragment extends Fragment {
    private static final String TAG = DistrictFragment.class.getSimpleName();

    /**
     * Built in onCreateView before initDistrictView, because the title update and the response
     * handler both use it.
     */
    private ViewHolder holder;
    private View view;

    private Boolean requested = false;
    private StringRequest request;
    private SessionManager session;
    /**
     * Taken from the host activity; the click handler writes the chosen district into this object.
     */
    private Address address;

    /**
     * Parallel arrays sized to the response length, so index i pairs name, id and adapter
     * position. Both stay null until a successful response, which onResume treats as nothing
     * loaded.
     */
    String[] districtNames;
    int[] districtIds;
    /**
     * -1 until a row is tapped.
     */
    private int selectedIndex = -1;

    /**
     * Declares an options menu, but onCreateOptionsMenu adds nothing to it.
     */
    public DistrictFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * If the host is neither checked activity type, address keeps its current value, which is null
     * on the first call.
     */
    private void initDistrictView() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getAddress();
        }

        holder.titleView.setText(getString(R.string.my_list_form_select_district));

        fetchDistricts();
    }

    private void fetchDistricts() {
        // Without network only a toast is shown and no request is built, so onResume has nothing
        // cancelled to retry.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Created before queuing because getParams reads the token from it.
            session = new SessionManager(getActivity());

            requestDistricts();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestDistricts() {
        request = new StringRequest(Request.Method.POST, AppUtils.DISTRICT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_district", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);
                            // True in the error field means the server reported an error.
                            boolean hasError = json.getBoolean(AppUtils.KEY_ERROR);
                            if (! hasError) {

                                // A null or absent district key finishes the host activity with
                                // RESULT_OK instead of showing a list.
                                if (! json.isNull("district")) {
                                    JSONArray provinces = json.getJSONArray("district");
                                    int provincesCount = provinces.length();

                                    districtNames = new String[provincesCount];
                                    districtIds = new int[provincesCount];

                                    // Each entry supplies subdistrict_name for the label and
                                    // subdistrict_id for the id at the same index.
                                    for (int i = 0; i < provincesCount; i++) {
                                        districtNames[i] = provinces.getJSONObject(i).getString("subdistrict_name");
                                        districtIds[i] = provinces.getJSONObject(i).getInt("subdistrict_id");
                                    }

                                    // Rows show districtNames in order, matching the index the
                                    // click handler uses.
                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.limlip, districtNames);
                                    holder.listView.setAdapter(adapter);
                                    holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedIndex = position;

                                            // Always overwrites the district, even when the same
                                            // one is tapped again; district is the last level, so
                                            // nothing below it needs clearing.
                                            address.districtId = districtIds[selectedIndex];
                                            address.districtName = districtNames[selectedIndex];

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
                                Log.e(TAG, String.format("[%s][%s] %s", "view_district", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Parse errors leave the list empty; the user is told the load failed.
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
                        Log.e(TAG, String.format("[%s][%s] %s", "view_district", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            /**
             * Form parameters sent with the request
             * */
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // Called by Volley when it builds the POST body, so the token, language and city
                // id are read at send time.
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                // The city id comes from the Address as set by the city step, e.g. cityId 12 is
                // sent as "12".
                params.put("city", String.valueOf(address.cityId));

                return params;
            }

        };

        // Queued under the tag view_district, the same label used in the logs.
        AppController.getInstance().addToRequestQueue(request, "view_district");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_dis, container, false);

        // The title view is looked up on the activity, so the activity's toolbar must already be
        // in place.
        holder = new ViewHolder(view, getActivity());
        view.setTag(holder);

        initDistrictView();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list load that onStop cut off is sent again.
        if (districtNames == null && request != null && request.isCanceled()) {
            // Runs only when onStop cancelled a load before any list arrived; on the first resume
            // the request is not cancelled.
            fetchDistricts();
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
