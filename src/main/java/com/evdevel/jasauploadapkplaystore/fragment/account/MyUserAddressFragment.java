/*
 * Shows the signed-in user's address form (name, phone number, street address, and province, city
 * and district picked on separate screens), saves it, and below it shows a driver register button
 * or a driver cancel button. onCreateView builds the FormViews holder, wires listeners and, once
 * per instance, starts a chain in which each step runs from the previous request's success
 * callback: loadUserAddressScreen, then fetchUserAddress, populateFields, checkDriverStatus,
 * fetchDriverStatus and finally updateDriverButton. The userAddress object is the shared state:
 * onResume copies its region names back into the fields, and validateForm and submitForm read the
 * region ids and names from it rather than from the text fields. Saving goes through
 * updateUserAddress, and a successful save or driver cancel closes the host activity with
 * RESULT_OK. Every request goes to the app-wide Volley queue and is also stored in the request
 * field, which onStop cancels.
 */
package com.evdevel.jasauploadapkplaystore.fragment.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.act.AccountSettingAct;
import com.evdevel.jasauploadapkplaystore.act.driver.DriverRegisterActivity;
import com.evdevel.jasauploadapkplaystore.address.region.CityFragment;
import com.evdevel.jasauploadapkplaystore.address.region.DistrictFragment;
import com.evdevel.jasauploadapkplaystore.address.region.ProvinceFragment;
import com.evdevel.jasauploadapkplaystore.model.UserAddress;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.KEY_LANGUAGE;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.KEY_ERROR_MESSAGE;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.KEY_ERROR;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.KEY_TOKEN;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.PARAM_APP_UID;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.LOG_ERROR;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.LOG_RESPONSE;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.URL_CANCEL_DRIVER;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.URL_UPDATE_MY_USER_ADDRESS;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.URL_VIEW_APP_DRIVER;
import static com.evdevel.jasauploadapkplaystore.hlp.AppUtils.URL_VIEW_MY_USER_ADDRESS;

/**
 * Must be hosted by an activity whose layout contains R.id.container, because the three region
 * pickers are swapped into that container through the activity's support fragment manager.
 */
public class MyUserAddressFragment extends Fragment
{
    /**
     * Simple class name used as the tag of every log line written by the request callbacks.
     */
    private static final String TAG = MyUserAddressFragment.class.getSimpleName();
    private View rootView;
    /**
     * Assigned in onCreateView. Every UI method reads its widgets through this holder, so none of
     * them may run before the view has been created.
     */
    private FormViews views;
    /**
     * True means the next onCreateView starts the load chain. It is cleared there, so a view
     * rebuilt after returning from a picker keeps the data already loaded instead of fetching
     * again. onDestroy sets it back to true.
     */
    public Boolean needsLoad = true;
    /**
     * Holds only the most recently built request, because each of the four request builders
     * overwrites it. onStop therefore cancels that one request, and onResume checks the state of
     * that one request only.
     */
    private StringRequest request;
    /**
     * Created in loadUserAddressScreen and again in checkDriverStatus. Request parameters, the
     * options menu and the driver-button rule all read it.
     */
    private SessionManager session;
    /**
     * Copied from "driver_flag" in the driver-status response. No driver button appears unless it
     * is 1. It starts at 0, so an updateDriverButton call made before the response arrives hides
     * both buttons.
     */
    private int driverFlag;
    /**
     * Copied from "driver_status", and a JSON null is stored as 0. A value of 0 shows the register
     * button, 2 shows the cancel button, and any other value shows neither.
     */
    private int driverStatus;
    /**
     * Null until the first successful address fetch. Each later successful fetch replaces the
     * whole object rather than updating its fields.
     */
    private UserAddress userAddress;

    public MyUserAddressFragment()
    {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked, so the check item that submits the form would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Takes no arguments and sets none, so every instance starts with needsLoad true and loads its
     * data from the server.
     */
    public static MyUserAddressFragment newInstance()
    {
        return new MyUserAddressFragment();
    }

    /**
     * Disables the check item first so that a second tap cannot send a duplicate update. Every
     * path that sends nothing falls through to the re-enable at the end. Once a request is sent,
     * only the failure callbacks re-enable the item, and success closes the screen.
     */
    private void submitForm(final MenuItem item)
    {
        item.setEnabled(false);

        // validateForm does not stop at the first failure, so every invalid field gets its error
        // shown in one pass.
        if (validateForm())
        {
            if (AppUtils.isNetworkAvailable(getActivity()))
            {
                if (session.isLoggedIn())
                {
                    // userAddress cannot be null here, because validateForm fails when it is null.
                    // Region ids are sent as decimal strings, so a provinceId of 31 is sent as
                    // "31"; the region names are not sent.
                    updateUserAddress(item, views.nameField.getText().toString(),
                            views.phoneField.getText().toString(),
                            views.addressField.getText().toString(),

                            String.valueOf(userAddress.provinceId),
                            String.valueOf(userAddress.cityId),
                            String.valueOf(userAddress.districtId));
                    // Returning here skips the re-enable below, so the item stays disabled while
                    // the request is in flight.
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

        item.setEnabled(true);
    }

    /**
     * Posts the edited address. The response is a JSON object whose boolean under KEY_ERROR is
     * false on success; any other outcome re-enables the item so the user can try again.
     */
    private void updateUserAddress(final MenuItem item, final String fullName,
                                   final String phoneNumber, final String address,
                                   final String province, final String city, final String district)
    {
        request = new StringRequest(
                Request.Method.POST,
                URL_UPDATE_MY_USER_ADDRESS,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Logs the raw body in the form "[update_my_user_address][LOG_RESPONSE]
                        // body".
                        Log.d(TAG, String.format("[%s][%s] %s",
                                "update_my_user_address", LOG_RESPONSE, response));

                        try
                        {
                            // Throws JSONException when the body is not a JSON object; getBoolean
                            // also throws when the key is missing or not a boolean. Both cases end
                            // in the catch below.
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(KEY_ERROR))
                            {
                                // On success the host finishes with RESULT_OK. The item is not
                                // re-enabled because the screen is closing.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                            else
                            {
                                String errorMsg = jsonResponse.getString(KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s",
                                        "update_my_user_address", LOG_ERROR, errorMsg));

                                // The server's error message is shown to the user exactly as
                                // received.
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // A malformed response is only printed, but the item is re-enabled so
                            // the form can be submitted again.
                            item.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network and HTTP failures are only logged. The user gets no toast, only
                        // a check item that is usable again.
                        Log.e(TAG, String.format("[%s][%s] %s",
                                "update_my_user_address", LOG_ERROR, error.getMessage()));

                        item.setEnabled(true);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                // The token parameter carries the value from session.getToken().
                params.put(KEY_TOKEN, session.getToken());
                // Sends the name of the device's default language as displayed in that locale, for
                // example "English" on a device set to English.
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // The three text fields are sent exactly as typed, without trimming.
                params.put("full_name", fullName);
                params.put("phone_number", phoneNumber);
                params.put("address", address);
                params.put("province", province);
                params.put("city", city);
                params.put("district", district);

                return params;
            }
        };

        // Queued on the shared application queue under a tag naming the operation.
        AppController.getInstance().addToRequestQueue(request, "update_my_user_address");
    }

    /**
     * Same checks as submitForm, applied to the cancel button. The button is disabled first and
     * re-enabled on every path that sends no request.
     */
    private void cancelDriver(final Button cancelButton)
    {
        cancelButton.setEnabled(false);

        if (AppUtils.isNetworkAvailable(getActivity()))
        {
            if (session.isLoggedIn())
            {
                // The button stays disabled until the response callbacks decide whether to
                // re-enable it.
                requestCancelDriver(cancelButton);
            }
            else
            {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                cancelButton.setEnabled(true);
            }
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            cancelButton.setEnabled(true);
        }
    }

    /**
     * Posts the driver cancellation for this app, identified by the app_view_uid string resource.
     * It succeeds when KEY_ERROR is false.
     */
    private void requestCancelDriver(final Button cancelButton)
    {
        request = new StringRequest(
                Request.Method.POST,
                URL_CANCEL_DRIVER,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(final String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s",
                                "cancel_account_driver", LOG_RESPONSE, response));

                        try
                        {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(KEY_ERROR))
                            {
                                // The success message is optional and is shown only when present
                                // and not JSON null, as a long toast so it stays readable while
                                // the activity finishes.
                                if (!jsonResponse.isNull("message"))
                                {
                                    String message = jsonResponse.getString("message");
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }

                                // Closing with RESULT_OK happens whether or not a message was
                                // shown.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                            else
                            {
                                final String errorMsg = jsonResponse.getString(KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s",
                                        "cancel_account_driver", LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                // On a server error, the message is shown and the button works
                                // again so the user can retry.
                                cancelButton.setEnabled(true);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            cancelButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(final VolleyError error)
                    {
                        Log.e(TAG, String.format("[%s][%s] %s",
                                "cancel_account_driver", LOG_ERROR, error.getMessage()));
                        // Transport failures are only logged before the button is re-enabled.
                        cancelButton.setEnabled(true);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put(KEY_TOKEN, session.getToken());
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // The app uid comes from a string resource, not from the session.
                params.put(PARAM_APP_UID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "cancel_account_driver");
    }

    /**
     * Must run after views is assigned. The click listeners open the region pickers, and the text
     * watchers clear a field's error once its text changes.
     */
    private void setupListeners()
    {
        // The three picker openers return early while userAddress is null, so these buttons do
        // nothing until the first fetch succeeds.
        views.provinceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openProvinceScreen();
            }
        });

        views.cityButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCityScreen();
            }
        });

        views.districtButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openDistrictScreen();
            }
        });

        views.nameField.addTextChangedListener(new TextWatcher()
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
                // Turning the error off removes the message as soon as the user edits the field.
                // The next setError call in validateForm shows an error again.
                views.nameLayout.setErrorEnabled(false);
            }
        });

        views.addressField.addTextChangedListener(new TextWatcher()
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
                views.addressLayout.setErrorEnabled(false);
            }
        });

        views.phoneField.addTextChangedListener(new TextWatcher()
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
                views.phoneLayout.setErrorEnabled(false);
            }
        });

        // The region fields are also written by fillFields, and setText fires this watcher too, so
        // refilling them after a picker clears any region error.
        views.provinceField.addTextChangedListener(new TextWatcher()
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
                views.provinceLayout.setErrorEnabled(false);
            }
        });

        views.cityField.addTextChangedListener(new TextWatcher()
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
                views.cityLayout.setErrorEnabled(false);
            }
        });

        views.districtField.addTextChangedListener(new TextWatcher()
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
                views.districtLayout.setErrorEnabled(false);
            }
        });

        // The three picker buttons are styled once per created view, because setupListeners runs
        // on every onCreateView.
        AppUtils.applyViewStyle(getContext(), views.provinceButton);
        AppUtils.applyViewStyle(getContext(), views.cityButton);
        AppUtils.applyViewStyle(getContext(), views.districtButton);
    }

    /**
     * Copies only the region names into their fields. Passing null to setText empties a field, so
     * an unpicked region shows blank rather than a stale name.
     */
    private void fillFields()
    {
        // An id of -1 means that region has not been picked yet
        views.provinceField.setText(userAddress.provinceId == -1 ? null : userAddress.provinceName);
        views.cityField.setText(userAddress.cityId == -1 ? null : userAddress.cityName);
        views.districtField.setText(userAddress.districtId == -1 ? null : userAddress.districtName);
    }

    private void openProvinceScreen()
    {
        // The pickers write into the loaded address, so they wait for it.
        if (userAddress == null) return;
        // Hides the soft keyboard so it does not stay open over the picker.
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        ProvinceFragment myFragment = new ProvinceFragment();

        // The four animations are passed in the order enter, exit, pop-enter and pop-exit.
        transaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        // Replacing the container destroys this fragment's view but keeps the instance, because
        // the transaction is on the back stack. Pressing Back runs onCreateView and onResume
        // again.
        transaction.replace(R.id.container, myFragment);
        // The back-stack entry is named after the picker's class.
        transaction.addToBackStack(myFragment.getClass().getName());
        transaction.commit();
    }

    private void openCityScreen()
    {
        // The same guard and transaction as openProvinceScreen, with the city picker.
        if (userAddress == null) return;
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        CityFragment myFragment = new CityFragment();
        transaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        transaction.replace(R.id.container, myFragment);
        transaction.addToBackStack(myFragment.getClass().getName());
        transaction.commit();
    }

    private void openDistrictScreen()
    {
        // The same guard and transaction as openProvinceScreen, with the district picker.
        if (userAddress == null) return;
        AppUtils.hideKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        DistrictFragment myFragment = new DistrictFragment();

        transaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        transaction.replace(R.id.container, myFragment);
        transaction.addToBackStack(myFragment.getClass().getName());
        transaction.commit();
    }

    private void loadUserAddressScreen()
    {
        // The session is created before the connection check, because the options menu reads it
        // even when the load cannot start.
        session = new SessionManager(getActivity());

        // Without a connection only a toast appears. request stays null, so onResume does not
        // retry either, and the form stays empty until the fragment is created again.
        if (AppUtils.isNetworkAvailable(getActivity()))
        {
            fetchUserAddress();
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token and language, and on success fills the form and starts the driver-status
     * check. Failures are logged, and any error message from the server is shown.
     */
    private void fetchUserAddress()
    {
        request = new StringRequest(
                Request.Method.POST,
                URL_VIEW_MY_USER_ADDRESS,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s",
                                "view_my_user_address", LOG_RESPONSE, response));

                        try
                        {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(KEY_ERROR))
                            {
                                // A JSON null "user_address" ends the screen with RESULT_OK
                                // instead of showing an empty form.
                                if (!jsonResponse.isNull("user_address"))
                                {
                                    JSONObject userAddressMap = jsonResponse.getJSONObject("user_address");

                                    UserAddress oldUserAddress = userAddress;
                                    // Replaces the previous object entirely. The second
                                    // constructor argument is passed through as 1.
                                    userAddress = new UserAddress(userAddressMap, 1);

                                    // Hands the new object to the host, but only when the host is
                                    // an AccountSettingAct.
                                    if (getActivity() instanceof AccountSettingAct)
                                        ((AccountSettingAct) getActivity()).setUserAddress(userAddress);

                                    // The driver-status request is made only from here, so it
                                    // depends on the address fetch succeeding first.
                                    populateFields();
                                }
                                else
                                {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                            else
                            {
                                String errorMsg = jsonResponse.getString(KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s",
                                        "view_my_user_address", LOG_ERROR, errorMsg));

                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            // A malformed response leaves the form empty and is not retried.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Transport failures are only logged. The form stays empty, and
                        // userAddress stays null.
                        Log.e(TAG, String.format("[%s][%s] %s",
                                "view_my_user_address", LOG_ERROR, error.getMessage()));
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                params.put(KEY_TOKEN, session.getToken());
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_my_user_address");
    }

    /**
     * Rebuilds the session before fetching, so the token and the driver flags read later come from
     * a fresh SessionManager.
     */
    private void checkDriverStatus()
    {
        if (AppUtils.isNetworkAvailable(getActivity()))
        {
            session = new SessionManager(getActivity());

            fetchDriverStatus();
        }
        else
        {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the driver flag and status for this app and then refreshes the driver buttons. A JSON
     * null "app" closes the screen with RESULT_OK.
     */
    private void fetchDriverStatus()
    {
        request = new StringRequest(
                Request.Method.POST,
                URL_VIEW_APP_DRIVER,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, String.format("[%s][%s] %s",
                                "view_app_driver", LOG_RESPONSE, response));

                        try
                        {
                            JSONObject jsonResponse = new JSONObject(response);

                            if (!jsonResponse.getBoolean(KEY_ERROR))
                            {
                                if (!jsonResponse.isNull("app"))
                                {
                                    final JSONObject jsonObject = jsonResponse.getJSONObject("app");

                                    // "driver_flag" is required. If it is missing, getInt throws,
                                    // the catch below runs, and the buttons stay as they were.
                                    driverFlag = jsonObject.getInt("driver_flag");

                                    // A JSON null status counts as 0, which selects the register
                                    // button when the other conditions hold.
                                    driverStatus = jsonObject.isNull("driver_status") ? 0 :
                                            jsonObject.getInt("driver_status");

                                    updateDriverButton();
                                }
                                else
                                {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                            else
                            {
                                String errorMsg = jsonResponse.getString(KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s",
                                        "view_app_driver", LOG_ERROR, errorMsg));

                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, String.format("[%s][%s] %s",
                                "view_app_driver", LOG_ERROR, error.getMessage()));
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();

                // The same string resource is sent under both PARAM_APP_UID and "view_uid".
                params.put(PARAM_APP_UID, getString(R.string.app_view_uid));
                params.put(KEY_TOKEN, session.getToken());
                params.put(KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "view_app_driver");
    }

    /**
     * Setting these three fields fires their watchers, which clears any error left on them.
     */
    private void populateFields()
    {
        views.nameField.setText(userAddress.fullName);
        views.phoneField.setText(userAddress.phoneNumber);
        views.addressField.setText(userAddress.streetAddress);

        fillFields();

        // Runs last, so the driver buttons are resolved only after the address is on screen.
        checkDriverStatus();
    }

    /**
     * Hides both buttons first so that a state from an earlier call does not linger. A button is
     * shown only when driverFlag is 1 and either the user is not a driver, the hide-main flag is
     * 0, or app_type is 1. For example, a driver with hide flag 1 and app_type 0 sees nothing;
     * with hide flag 0, the status picks the button.
     */
    private void updateDriverButton()
    {
        views.cancelButton.setVisibility(View.GONE);
        views.driverButton.setVisibility(View.GONE);

        if ((!session.isDriver() || session.getDriverHideMainFlag() == 0
                || getActivity().getResources().getInteger(R.integer.app_type) == 1)
                && driverFlag == 1)
        {
            if (driverStatus == 0)
            {
                views.driverButton.setVisibility(View.VISIBLE);
                AppUtils.applyViewStyle(getContext(), views.driverButton);

                // The listener is set again on each call, replacing the previous one.
                views.driverButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(getContext(), DriverRegisterActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else if (driverStatus == 2)
            {
                // Hides the register button again, which keeps this branch's state explicit.
                views.driverButton.setVisibility(View.GONE);
                views.cancelButton.setVisibility(View.VISIBLE);

                views.cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Cancellation runs only after the user confirms with the positive button.
                        // The negative button has no listener and only dismisses the dialog.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_driver_cancel_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_driver_cancel_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i)
                                            {
                                                // Passes the cancel button itself, so cancelDriver
                                                // can disable it while the request runs.
                                                cancelDriver(views.cancelButton);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null);

                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Checks every field and marks each failure on its layout, then returns false if any check
     * failed.
     */
    private Boolean validateForm()
    {
        boolean result = true;

        final String errorEmpty = getString(R.string.form_error_empty);
        final String errorMinLength = getString(R.string.form_error_min_length);

        final String nameName = getString(R.string.my_user_address_form_name);
        // Minimum lengths come from integer resources. For example, with a minimum of 3, "Al" gets
        // the min-length message formatted with the field name and 3, while an empty field gets
        // the empty message instead.
        final int nameMinLength = getResources().getInteger(R.integer.my_user_address_form_name_min_length);

        // length() counts every character, including spaces, so a field holding only spaces passes
        // the empty check.
        if (views.nameField.length() == 0)
        {
            views.nameLayout.setError(String.format(errorEmpty, nameName));
            result = false;
        }
        else if (views.nameField.length() < nameMinLength)
        {
            views.nameLayout.setError(String.format(errorMinLength, nameName, nameMinLength));
            result = false;
        }

        final String addressName = getString(R.string.my_user_address_form_address);
        final int addressMinLength = getResources().getInteger(R.integer.my_user_address_form_address_min_length);

        if (views.addressField.length() == 0)
        {
            views.addressLayout.setError(String.format(errorEmpty, addressName));
            result = false;
        }
        else if (views.addressField.length() < addressMinLength)
        {
            views.addressLayout.setError(String.format(errorMinLength, addressName, addressMinLength));
            result = false;
        }

        final String phoneNumberName = getString(R.string.my_user_address_form_phone_number);
        final int phoneNumberMinLength = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);

        if (views.phoneField.length() == 0)
        {
            views.phoneLayout.setError(String.format(errorEmpty, phoneNumberName));
            result = false;
        }
        else if (views.phoneField.length() < phoneNumberMinLength)
        {
            views.phoneLayout.setError(String.format(errorMinLength, phoneNumberName, phoneNumberMinLength));
            result = false;
        }

        final String provinceName = getString(R.string.my_user_address_form_province);

        // The region checks look at names stored on userAddress, not at the field text. A null
        // userAddress fails all three checks at once.
        if (userAddress == null || userAddress.provinceName == null)
        {
            views.provinceLayout.setError(String.format(errorEmpty, provinceName));
            result = false;
        }

        final String cityName = getString(R.string.my_user_address_form_city);

        if (userAddress == null || userAddress.cityName == null)
        {
            views.cityLayout.setError(String.format(errorEmpty, cityName));
            result = false;
        }

        final String districtName = getString(R.string.my_user_address_form_district);

        if (userAddress == null || userAddress.districtName == null)
        {
            views.districtLayout.setError(String.format(errorEmpty, districtName));
            result = false;
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Relies on session having been assigned in loadUserAddressScreen. Both menu choices are
        // inflated from resources, and they differ only in which resource is used.
        if (session.useDarkIcons())
        {
            inflater.inflate(R.menu.chk_black, menu);
        }
        else
        {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it to the container; the fragment manager
        // attaches it later.
        rootView = inflater.inflate(R.layout.frgt_act_stg_shp_frm, container, false);

        // The activity is passed in because the toolbar title lives in the activity's layout, not
        // in this fragment's view.
        views = new FormViews(rootView, getActivity());

        // Stores the holder as the root view's tag, so anything holding the view can reach the
        // same widget references.
        rootView.setTag(views);

        setupListeners();

        if (needsLoad)
        {
            // The flag is cleared before loading, so a view rebuilt after a picker does not start
            // a second load.
            needsLoad = false;

            loadUserAddressScreen();
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Resets the flag, so that if this same instance creates a view again it runs a full
        // reload.
        needsLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == R.id.check)
        {
            // Only the check item is handled here. Other items fall through to the superclass.
            submitForm(item);
        }

        // Returns the superclass result even when the check item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // userAddress is null until the first fetch succeeds. fillFields dereferences it, so it
        // must not run before then; a fetch that onStop cut off is sent again.
        if (userAddress != null)
        {
            fillFields();
            // The view made again after a region picker shows the driver buttons as last loaded
            updateDriverButton();
        }
        else if (request != null && request.isCanceled())
        {
            fetchUserAddress();
        }
    }

    @Override
    public void onStop()
    {
        // Volley delivers no callback for a cancelled request. An address fetch cut off here
        // therefore leaves userAddress null and is retried from onResume.
        if (request != null)
        {
            request.cancel();
        }

        super.onStop();
    }

    /**
     * Holds the form's widgets, looked up once per inflated view. The fields are final, so a new
     * holder is needed for each new view.
     */
    public static class FormViews
    {
        public final TextView toolbarTitle;
        public final TextInputEditText nameField;
        public final TextInputLayout nameLayout;
        public final TextInputEditText addressField;
        public final TextInputLayout addressLayout;
        public final TextInputEditText phoneField;
        public final TextInputLayout phoneLayout;
        public final Button provinceButton;
        public final TextInputEditText provinceField;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final TextInputEditText cityField;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final TextInputEditText districtField;
        public final TextInputLayout districtLayout;
        public final Button driverButton;
        public final Button cancelButton;

        public FormViews(final View rootView, final Activity activity)
        {
            // The title is looked up in the activity, not in rootView, and is the only widget
            // taken from there.
            this.toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            // Each cast throws ClassCastException if the layout declares a different widget type
            // for that id.
            this.nameField = (TextInputEditText) rootView.findViewById(R.id.address_name);
            this.nameLayout = (TextInputLayout) rootView.findViewById(R.id.address_name_layout);
            this.addressField = (TextInputEditText) rootView.findViewById(R.id.address_address);
            this.addressLayout = (TextInputLayout) rootView.findViewById(R.id.address_address_layout);
            this.phoneField = (TextInputEditText) rootView.findViewById(R.id.address_phone_number);
            this.phoneLayout = (TextInputLayout) rootView.findViewById(R.id.address_phone_number_layout);
            this.provinceButton = (Button) rootView.findViewById(R.id.address_province_button);
            this.provinceField = (TextInputEditText) rootView.findViewById(R.id.address_province);
            this.provinceLayout = (TextInputLayout) rootView.findViewById(R.id.address_province_layout);
            this.cityButton = (Button) rootView.findViewById(R.id.address_city_button);
            this.cityField = (TextInputEditText) rootView.findViewById(R.id.address_city);
            this.cityLayout = (TextInputLayout) rootView.findViewById(R.id.address_city_layout);
            this.districtButton = (Button) rootView.findViewById(R.id.address_district_button);
            this.districtField = (TextInputEditText) rootView.findViewById(R.id.address_district);
            this.districtLayout = (TextInputLayout) rootView.findViewById(R.id.address_district_layout);
            this.driverButton = (Button) rootView.findViewById(R.id.driver_button);
            this.cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        }
    }
}
