/*
 * Shows a driver's profile form, loads it from the server and sends the driver's changes and
 * device location back. The flow is onCreateView, then setupViews, then loadAccount, which creates
 * the SessionManager and queues fetchAccount. Its response fills the AccountProfile and calls
 * populateForm, which wires the apply or update button according to the account state. Apply goes
 * through onApplyClicked and a last-location lookup to updateDriver. Update goes through
 * onUpdateClicked to updateDriverOrder, and state 2 also pushes the location through
 * refreshDriverLocation and updateDriverLocation. Every request builder stores its request in one
 * shared field, which onStop cancels, and responses carrying coordinates call showDriverOnMap.
 */
package com.evdevel.jasauploadapkplaystore.fragment.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDetailActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.AccountProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverRegisterFragment extends Fragment
{
    private static final String TAG = DriverRegisterFragment.class.getSimpleName();
    /**
     * Created in setupViews and used by all three location paths. Its getLastLocation can deliver
     * a null Location when no fix is cached, and each caller handles that with a toast.
     */
    FusedLocationProviderClient locationClient;
    private Boolean needsRefresh = true;
    private View rootView;
    /**
     * Built once per view in onCreateView and also stored as the root view's tag. Every method
     * below reaches the widgets through it.
     */
    private ViewHolder views;
    /**
     * Assigned in loadAccount just before fetchAccount is queued. populateForm, and with it every
     * button handler and refreshDriverLocation, only runs from that request's response, so the
     * session exists before any of them reads it.
     */
    private SessionManager session;
    /**
     * Stays null until a fetch returns a non-null "account" object. onStart uses the null to
     * decide whether a cancelled load must be sent again.
     */
    private AccountProfile account;

    /**
     * Each of the four request builders overwrites this field, so it holds only the most recently
     * queued request. For example, if the location push is queued and then update is tapped,
     * onStop cancels only the driver_order request.
     */
    private StringRequest request;

    /**
     * Frameworks recreate fragments through this public no-argument constructor, so any setup must
     * live here or in lifecycle methods rather than in constructor arguments.
     */
    public DriverRegisterFragment()
    {
        setHasOptionsMenu(true);
    }

    /**
     * Takes no arguments and sets no arguments bundle, so it is equivalent to calling the
     * constructor.
     */
    public static DriverRegisterFragment newInstance()
    {
        return new DriverRegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_driver_register, container, false);
        // The activity is passed because the toolbar title belongs to the activity's layout, not
        // to this fragment's view.
        views = new ViewHolder(rootView, getActivity());
        rootView.setTag(views);
        // setupViews runs before loadAccount so that the location client and the spinner adapter
        // exist before the fetch response reaches populateForm, which calls setSelection on the
        // spinner.
        setupViews();
        loadAccount();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The active order button opens OrderDetailActivity with this request code. Coming back
        // reloads the profile whatever the result code, so the active order button reflects the
        // server's current state.
        if (requestCode == AppUtils.REQUEST_ORDER_DETAIL)
        {
            loadAccount();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        needsRefresh = true;
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        needsRefresh = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A profile load that onStop cancelled before the profile came is sent again.
        if (account == null && request != null && request.isCanceled())
        {
            loadAccount();
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling on stop stops the latest request's callbacks from touching views or the
        // activity after the fragment is no longer visible. They would have enabled the buttons
        // again, so that is done here.
        if (request != null)
        {
            request.cancel();
        }
        views.applyButton.setEnabled(true);
        views.updateButton.setEnabled(true);
        super.onStop();
    }

    /**
     * Posts the driver's order flag with the current coordinates. A success response shows the
     * server message and, when it returns an account with both coordinates, the map. Unlike
     * updateDriver, success keeps the screen open. The button is enabled again on success, on a
     * server error, on unparsable JSON and on a network error.
     */
    private void updateDriverOrder(final Button refreshButton, final String order, final Location location)
    {

        //  Make request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_DRIVER_ORDER,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver_order", AppUtils.LOG_RESPONSE, response));
                        try
                        {
                            JSONObject jObj = new JSONObject(response);
                            // A false error flag means success. A response with no error key makes
                            // getBoolean throw JSONException, which lands in the catch and only
                            // enables the button again.
                            if (!jObj.getBoolean(AppUtils.KEY_ERROR))
                            {
                                if (!jObj.isNull("message"))
                                {
                                    String message = jObj.getString("message");
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                                if (!jObj.isNull("result"))
                                {
                                    JSONObject result = jObj.getJSONObject("result");
                                    if (!result.isNull("account"))
                                    {
                                        JSONObject account = result.getJSONObject("account");
                                        // Both coordinates must be present. If either is JSON null
                                        // the map is left as it is. The values are passed as
                                        // strings and parsed in onMapReady.
                                        if (!account.isNull("driver_lat") &&
                                                !account.isNull("driver_lng"))
                                        {
                                            showDriverOnMap(account.getString("driver_lat"), account.getString("driver_lng"));
                                        }
                                    }
                                }
                            }
                            else
                            {
                                String error_msg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_order", AppUtils.LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                            }
                            // Placed after both branches so that success and server error both
                            // enable the button again.
                            refreshButton.setEnabled(true);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            refreshButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_order", AppUtils.LOG_ERROR, error.getMessage()));
                refreshButton.setEnabled(true);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language's name in the default locale, not a code.
                // For example, under fr_FR the value is "français" rather than "fr".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("driver_order", order);
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));

                // The only caller passes a non-null location, so both coordinates are normally
                // sent. String.valueOf writes a double such as -6.2 as "-6.2".
                if(location != null)
                {
                    params.put("driver_lat", String.valueOf(location.getLatitude()));
                    params.put("driver_lng", String.valueOf(location.getLongitude()));
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "update_account_driver_order");
    }

    /**
     * Posts the full driver profile with status, vehicle type and location. On success it shows
     * the server message and closes the activity with RESULT_OK, leaving the button disabled
     * because the screen is going away. A server error, bad JSON or a network error enables the
     * button again.
     */
    private void updateDriver(final Button refreshButton, final String plate, final String model, final int status, final Location loc, final int type)
    {
        //  Make request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_DRIVER,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver", AppUtils.LOG_RESPONSE, response));
                        try
                        {
                            JSONObject jObj = new JSONObject(response);
                            if (!jObj.getBoolean(AppUtils.KEY_ERROR))
                            {
                                if (!jObj.isNull("message"))
                                {
                                    String message = jObj.getString("message");
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                                // RESULT_OK tells the activity that started this screen that the
                                // update succeeded, and finish closes it.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                            else
                            {
                                String error_msg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver", AppUtils.LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                                refreshButton.setEnabled(true);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            refreshButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver", AppUtils.LOG_ERROR, error.getMessage()));
                refreshButton.setEnabled(true);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("driver_license_plate", plate);
                params.put("driver_model", model);
                // status comes from onApplyClicked, and populateForm always passes 1 there.
                params.put("driver_status", String.valueOf(status));
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                if(loc != null)
                {
                    params.put("driver_lat", String.valueOf(loc.getLatitude()));
                    params.put("driver_lng", String.valueOf(loc.getLongitude()));
                }
                // type is the spinner's zero-based position in the vehicle_type array. Choosing
                // the third entry sends "2". populateForm selects account.driverType as a
                // position, so the same index makes the round trip.
                params.put("driver_type", String.valueOf(type));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "update_account_driver");
    }

    /**
     * Makes the map visible and drives the MapView lifecycle by hand, calling onCreate and then
     * onResume before getMapAsync. Each call runs those steps again and adds a marker at the given
     * point.
     */
    private void showDriverOnMap(final String lat, final String lng)
    {

        if(lat != null && lng != null)
        {
            views.mapView.setVisibility(View.VISIBLE);
            // set up map view
            Bundle mapViewBundle = new Bundle();
            // A MapView must get onCreate before it can give a map. The empty bundle means no
            // saved map state is restored.
            views.mapView.onCreate(mapViewBundle);

            // onResume is what lets the map start rendering. Without it, getMapAsync would yield a
            // map that is never drawn.
            views.mapView.onResume();

            views.mapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // The server's coordinate strings are parsed here, inside the callback. For
                    // example, "-6.2" becomes -6.2.
                    Double latitude = Double.parseDouble(lat);
                    Double longitude = Double.parseDouble(lng);

                    LatLng loc = new LatLng(latitude, longitude);

                    // Setup marker options
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(loc)
                            .title(getString(R.string.account_driver_map_marker));

                    // Add the marker and center the camera on it at the configured zoom level.
                    googleMap.addMarker(markerOptions);
                    // The zoom level comes from an integer resource, so it can be changed without
                    // touching this code.
                    googleMap.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(loc, getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)));

                    // setMyLocationEnabled throws SecurityException without a location permission,
                    // so the my-location layer is turned on only when at least one of the two
                    // permissions is granted.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {

                        // Enable current location button
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Handles the update button for an active driver (state 2). The button is disabled first so a
     * second tap cannot send a duplicate request. Every synchronous exit enables it again. The
     * asynchronous path returns early and leaves re-enabling to the location callback or the
     * request callbacks in updateDriverOrder.
     */
    private void onUpdateClicked(final Button refreshButton)
    {
        refreshButton.setEnabled(false);
        if (validateForm())
        {
            if (AppUtils.isNetworkAvailable(getActivity()))
            {
                // session manager
                if (session.isLoggedIn())
                {
                    // Maps the checkbox back to the "1" or "0" convention that populateForm reads
                    // from driverOrder.
                    final String order = views.orderCheckBox.isChecked() ? "1": "0";

                    // The tap continues when either fine or coarse location is granted. Only when
                    // both are missing is the permission dialog requested.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        // The request is asynchronous, so this tap does nothing more. The button is
                        // enabled again for the user to press after granting the permission.
                        ActivityCompat.requestPermissions(getActivity(), new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, AppUtils.REQUEST_LOCATION_PERMISSION);
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                        refreshButton.setEnabled(true);
                        return;
                    }

                    // Tying the listener to the activity removes it when the activity stops. In
                    // that case the button stays disabled until onStop's re-enable runs.
                    locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            if(location != null)
                            {
                                updateDriverOrder(refreshButton, order, location);
                            }
                            else
                            {
                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                refreshButton.setEnabled(true);
                            }
                        }
                    });
                    // Skips the final re-enable, because the location callback or the request
                    // callbacks take over the button.
                    return;
                }
                else
                {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached when the form is invalid, the network is down, or the user is not logged in.
        // Each case has already shown its reason.
        refreshButton.setEnabled(true);
    }

    /**
     * Same gating as onUpdateClicked, but it sends the whole profile through updateDriver with the
     * status given by the caller. A missing permission here does not return early, so that branch
     * falls through to the final re-enable.
     */
    private void onApplyClicked(final Button refreshButton, final int status)
    {
        refreshButton.setEnabled(false);
        if (validateForm())
        {
            if (AppUtils.isNetworkAvailable(getActivity()))
            {
                // session manager
                if (session.isLoggedIn())
                {
                    // The field values are captured before the asynchronous location lookup, so
                    // edits made after the tap do not change what is sent.
                    final String licensePlate = views.licensePlateField.getText().toString();
                    final String model = views.modelField.getText().toString();
                    final int type = views.typeSpinner.getSelectedItemPosition();

                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        // After asking for the permission, control falls to the re-enable at the
                        // end of the method, so the user can tap again once it is granted.
                        ActivityCompat.requestPermissions(getActivity(), new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, AppUtils.REQUEST_LOCATION_PERMISSION);
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>()
                        {
                            @Override
                            public void onSuccess(Location location)
                            {
                                if(location != null)
                                {
                                    updateDriver(refreshButton, licensePlate, model, status, location, type);
                                }
                                else
                                {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                    refreshButton.setEnabled(true);
                                }
                            }
                        });
                        // Returns so the button stays disabled while the location and request
                        // callbacks run. Those callbacks enable it again on failure.
                        return;
                    }
                }
                else
                {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
        refreshButton.setEnabled(true);
    }

    /**
     * Sends only the token, language, app uid and coordinates. The response is not checked for the
     * error flag, and only a returned account with both coordinates has a visible effect: it puts
     * the driver on the map. Failures are only logged, and no button state is involved.
     */
    private void updateDriverLocation(final Location loc)
    {
        //  Make request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_DRIVER_LOCATION,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver_location", AppUtils.LOG_RESPONSE, response));
                        try
                        {
                            JSONObject jObj = new JSONObject(response);
                            // A response without "result", including an error response, leaves the
                            // screen unchanged.
                            if (!jObj.isNull("result"))
                            {
                                JSONObject result = jObj.getJSONObject("result");
                                if (!result.isNull("account"))
                                {
                                    JSONObject account = result.getJSONObject("account");
                                    if (!account.isNull("driver_lat") &&
                                            !account.isNull("driver_lng"))
                                    {
                                        showDriverOnMap(account.getString("driver_lat"), account.getString("driver_lng"));
                                    }
                                }
                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_location", AppUtils.LOG_ERROR, error.getMessage()));
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                if(loc != null)
                {
                    params.put("driver_lat", String.valueOf(loc.getLatitude()));
                    params.put("driver_lng", String.valueOf(loc.getLongitude()));
                }
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "update_account_driver_location");
    }

    /**
     * Requests the driver profile. A success with an account fills the form. A success with a null
     * account closes the screen with RESULT_OK. A server error shows its message. Parse and
     * network errors are only logged, which leaves the form empty and account null.
     */
    private void fetchAccount()
    {

        //  Make request
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_ACCOUNT_DRIVER,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s", "view_account_driver", AppUtils.LOG_RESPONSE, response));
                        try
                        {
                            JSONObject jObj = new JSONObject(response);
                            if (!jObj.getBoolean(AppUtils.KEY_ERROR))
                            {
                                if (!jObj.isNull("account"))
                                {
                                    JSONObject accountObj = jObj.getJSONObject("account");
                                    account = new AccountProfile(accountObj, 2);
                                    populateForm();
                                }
                                else
                                {
                                    // A successful response with no account ends this screen
                                    // instead of showing an empty form.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                            else
                            {

                                String error_msg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", "view_account_driver", AppUtils.LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", "view_account_driver", AppUtils.LOG_ERROR, error.getMessage()));
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "view_account_driver");
    }

    /**
     * Creates the location client, sets the toolbar title, makes each text field clear its own
     * error when edited, and fills the vehicle type spinner.
     */
    private void setupViews()
    {
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // An app_type of 1 shows the app name as the title. Any other value shows the driver
        // update title.
        int appType = getResources().getInteger(R.integer.app_type);
        // Apply title
        if (appType == 1)
        {
            views.toolbarTitle.setText(getString(R.string.app_name));
        }
        else
        {
            views.toolbarTitle.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        views.licensePlateField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clears the error that validateForm set as soon as the user edits the field. The
                // next failing validation sets it again.
                views.licensePlateLayout.setErrorEnabled(false);
            }
        });

        views.modelField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                views.modelLayout.setErrorEnabled(false);

            }
        });

        // getContext is null while the fragment is detached. In that case the spinner gets no
        // adapter.
        if (getContext() != null)
        {
            // The order of the vehicle_type array defines the indexes sent as driver_type and read
            // back from driverType.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.vehicle_type));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            views.typeSpinner.setAdapter(adapter);
        }
    }

    /**
     * Builds a new SessionManager on each call, then queues the profile request. Without a network
     * connection it only shows a toast: nothing is queued and account keeps its previous value.
     */
    private void loadAccount()
    {
        if (AppUtils.isNetworkAvailable(getActivity()))
        {
            session = new SessionManager(getActivity());
            fetchAccount();
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides all three action controls first, then shows the ones for the account's state. For
     * state 0: apply button shown, fields editable, map hidden. For state 2: checkbox and update
     * button shown, fields locked, location pushed. Any other state shows no action control and
     * leaves the fields' enabled state as it was.
     */
    private void populateForm()
    {
        views.licensePlateField.setText(account.licensePlate);
        views.modelField.setText(account.model);
        // Only a driverOrder of exactly 1 checks the box. Every other value leaves it unchecked.
        views.orderCheckBox.setChecked(account.driverOrder == 1);
        views.applyButton.setVisibility(View.GONE);
        views.orderCheckBox.setVisibility(View.GONE);
        views.updateButton.setVisibility(View.GONE);

        if(account.state == 0)
        {
            // account state = 0
            views.applyButton.setVisibility(View.VISIBLE);
            AppUtils.applyViewStyle(getContext(), views.applyButton);
            views.applyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The apply button always sends status 1.
                    onApplyClicked(views.applyButton, 1);
                }
            });
            views.mapView.setVisibility(View.GONE);
            views.modelField.setEnabled(true);
            views.licensePlateField.setEnabled(true);
            views.typeSpinner.setEnabled(true);
        }
        else
        {
            if (account.state == 2)
            {
                views.orderCheckBox.setVisibility(View.VISIBLE);
                views.updateButton.setVisibility(View.VISIBLE);
                AppUtils.applyViewStyle(getContext(), views.updateButton);
                views.updateButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onUpdateClicked(views.updateButton);
                    }
                });
                views.modelField.setEnabled(false);
                views.licensePlateField.setEnabled(false);
                views.typeSpinner.setEnabled(false);

                // Pushes the current location. The response is what makes the map appear for state
                // 2.
                refreshDriverLocation();
            }
        }

        // With no active order the button becomes INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        if (account.activeOrder != null)
        {
            views.activeOrderButton.setVisibility(View.VISIBLE);
            AppUtils.applyViewStyle(getContext(), views.activeOrderButton);
            // The resource's format pattern is filled with the active order number, using the
            // default locale.
            views.activeOrderButton.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active), account.activeOrder.number));
            views.activeOrderButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent nextActivity = new Intent(getContext(), OrderDetailActivity.class);
                    nextActivity.putExtra(AppUtils.EXTRA_ORDER_MODE, 1);
                    nextActivity.putExtra(AppUtils.EXTRA_ORDER_ID, account.activeOrder.id);
                    // Started for a result with REQUEST_ORDER_DETAIL, so returning triggers the
                    // profile reload in onActivityResult.
                    startActivityForResult(nextActivity, AppUtils.REQUEST_ORDER_DETAIL);
                }
            });
        }
        else
        {
            views.activeOrderButton.setVisibility(View.INVISIBLE);
        }

        // The spinner selection is set from driverType as a zero-based position, matching the
        // index that updateDriver sends.
        views.typeSpinner.setSelection(account.driverType);
    }

    /**
     * Runs only with a network connection and a logged-in session. A missing permission asks for
     * it and stops. A null last location shows a toast. Otherwise the coordinates go to
     * updateDriverLocation.
     */
    private void refreshDriverLocation()
    {
        if (AppUtils.isNetworkAvailable(getActivity()) && session.isLoggedIn())
        {

            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getActivity(), new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, AppUtils.REQUEST_LOCATION_PERMISSION);
                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                return;
            }

            locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    if(location != null)
                    {
                        updateDriverLocation(location);
                    }
                    else
                    {
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
    /**
     * Checks both fields without stopping at the first failure, so two empty fields show two
     * errors from one tap and return false. String.format puts each field's name into the shared
     * form_error_empty pattern.
     */
    private Boolean validateForm()
    {
        Boolean isValid = true;
        String errorEmpty = getString(R.string.form_error_empty);
        String fieldName;

        fieldName = getString(R.string.account_driver_form_license_plate);
        // length counts characters, so a field holding only spaces has non-zero length and passes.
        if (views.licensePlateField.length() == 0)
        {
            views.licensePlateLayout.setError(String.format(errorEmpty, fieldName));
            isValid = false;
        }

        fieldName = getString(R.string.account_driver_form_model);
        if (views.modelField.length() == 0)
        {
            views.modelLayout.setError(String.format(errorEmpty, fieldName));
            isValid = false;
        }
        return isValid;
    }
    /**
     * Looks each widget up once so the rest of the fragment reuses the references. The fields are
     * final and fixed at construction.
     */
    public static class ViewHolder
    {
        public final TextView toolbarTitle;
        public final TextInputEditText licensePlateField;
        public final TextInputEditText modelField;
        public final Spinner typeSpinner;
        public final Button applyButton;
        public final Button updateButton;
        public final TextInputLayout licensePlateLayout;
        public final TextInputLayout modelLayout;
        public final CheckBox orderCheckBox;
        public final Button activeOrderButton;
        public final MapView mapView;

        public ViewHolder(View v, Activity a)
        {

            // The toolbar title is looked up in the activity, so the fragment must already be
            // attached when the holder is built in onCreateView.
            toolbarTitle = a.findViewById(R.id.toolbar_title);
            licensePlateField = v.findViewById(R.id.driver_license_plate);
            licensePlateLayout = v.findViewById(R.id.driver_license_plate_layout);
            modelLayout = v.findViewById(R.id.driver_model_layout);
            modelField = v.findViewById(R.id.driver_model);
            applyButton = v.findViewById(R.id.button_apply);
            orderCheckBox = v.findViewById(R.id.driver_order);
            updateButton = v.findViewById(R.id.button_update);
            activeOrderButton = v.findViewById(R.id.driver_order_active);
            typeSpinner = v.findViewById(R.id.type_spinner);
            mapView = v.findViewById(R.id.map_view);
        }
    }
}
