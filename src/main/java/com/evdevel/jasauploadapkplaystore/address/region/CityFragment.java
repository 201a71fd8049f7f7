/*
 * Lets the user pick a city within the province already stored on the host activity's Address,
 * loads the city list from the server and shows it in a ListView. onCreateView builds the
 * ViewHolder and then calls initCityView, which takes the Address from the host, sets the toolbar
 * title and calls fetchCities. fetchCities checks the network, creates the SessionManager and
 * calls requestCities, which posts the token, display language and province id. A tapped row
 * writes the city into the Address, clears any district and goes back. onStop cancels the pending
 * request, and onResume sends it again if no list arrived.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFragment extends Fragment {
    private static final String TAG = CityFragment.class.getSimpleName();

    /**
     * Built in onCreateView before initCityView runs, because the title update and the later
     * response handler both reach the widgets through it.
     */
    private ViewHolder holder;
    private View view;

    private Boolean requested = false;
    private StringRequest request;
    private SessionManager session;
    /**
     * Taken from the host activity in initCityView; the click handler writes the chosen city into
     * this object.
     */
    private Address address;

    /**
     * Filled in the same loop, so index i of cityIds is the id for label i of cityNames and for
     * adapter position i. Both stay null until a successful response, and onResume uses that null
     * to tell that nothing loaded.
     */
    ArrayList<Integer> cityIds;
    ArrayList<String> cityNames;
    /**
     * -1 until a row is tapped, then the tapped adapter position.
     */
    private int selectedIndex = -1;

    /**
     * Declares an options menu, but onCreateOptionsMenu adds nothing to it.
     */
    public CityFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * If the host is neither of the two activity types, address keeps its current value, which is
     * null on the first call.
     */
    private void initCityView() {
        if (getActivity() instanceof AddressUpdActivity) {
            address = ((AddressUpdActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingAct) {
            address = ((AccountSettingAct) getActivity()).getAddress();
        }

        holder.titleView.setText(getString(R.string.my_list_form_select_city));

        fetchCities();
    }

    private void fetchCities() {
        // With no network only a toast is shown and no request is built, so if none was built
        // before, onResume finds request null and does not retry.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Created before the request is queued because getParams reads the token from it.
            session = new SessionManager(getActivity());

            requestCities();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCities() {
        request = new StringRequest(Request.Method.POST, AppUtils.CITY_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_city", AppUtils.LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);
                            // The error key marks an error: true means failure, and the message
                            // key then carries text for the user.
                            boolean hasError = json.getBoolean(AppUtils.KEY_ERROR);
                            if (! hasError) {
                                // A null or absent city key is not treated as an error: the host
                                // activity finishes with RESULT_OK instead of showing a list.
                                if (! json.isNull("city")) {
                                    JSONArray cities = json.getJSONArray("city");
                                    int citiesCount = cities.length();

                                    cityNames = new ArrayList<>();
                                    cityIds = new ArrayList<>();

                                    // Each label is the type, a space, then city_name. A type
                                    // equal to the district-type string resource is first replaced
                                    // by its abbreviation resource, so such an entry reads as
                                    // abbreviation plus space plus name.
                                    for (int i = 0; i < citiesCount; i++) {
                                        String cityType = cities.getJSONObject(i).getString("type");
                                        if (cityType.equals(getString(R.string.rajaongkir_city_type_district))) {
                                            cityType = getString(R.string.rajaongkir_city_type_district_abbr);
                                        }

                                        String cityText = cities.getJSONObject(i).getString("city_name");

                                        cityNames.add(cityType + " " + cityText);
                                        cityIds.add(cities.getJSONObject(i).getInt("city_id"));
                                    }

                                    // Rows use the limlip layout in cityNames order, and the click
                                    // handler relies on that order to find the id.
                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.limlip, cityNames);
                                    holder.listView.setAdapter(adapter);
                                    holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedIndex = position;

                                            // Only a different city clears the district, since a
                                            // district picked earlier belongs to the old city;
                                            // tapping the current city keeps the stored district.
                                            if (address.cityId != cityIds.get(selectedIndex)) {
                                                address.cityId = cityIds.get(selectedIndex);
                                                address.cityName = cityNames.get(selectedIndex);

                                                // reset
                                                address.districtId = -1;
                                                address.districtName = null;
                                            }

                                            // Goes back to the previous screen with the Address
                                            // already updated.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMsg = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_city", AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key leaves the list empty; the user is
                            // told the load failed.
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged: no toast is shown and the
                        // list stays empty, and because the request was not cancelled, onResume
                        // does not retry it.
                        Log.e(TAG, String.format("[%s][%s] %s", "view_city", AppUtils.LOG_ERROR, error.getMessage()));
                    }
                }) {

            /**
             * Form parameters sent with the request
             * */
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the token, language and
                // province id are read at send time, not when the request object is made.
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language's name in the device locale, not a code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                // Sent as text, e.g. provinceId 5 becomes "5".
                params.put("province", String.valueOf(address.provinceId));

                return params;
            }

        };

        // Queued under the tag view_city, the same label used in this request's log lines.
        AppController.getInstance().addToRequestQueue(request, "view_city");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_cit, container, false);

        // The title view is looked up on the activity, not in this layout, so the activity's
        // content must already hold the toolbar.
        holder = new ViewHolder(view, getActivity());
        view.setTag(holder);

        initCityView();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A list load that onStop cut off is sent again.
        if (cityNames == null && request != null && request.isCanceled()) {
            // On the first resume the request exists but is not cancelled, so this runs only after
            // onStop has cancelled a load that never delivered a list.
            fetchCities();
        }
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers no response, so the handlers do not run after the
        // fragment has stopped.
        if (request != null) {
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
