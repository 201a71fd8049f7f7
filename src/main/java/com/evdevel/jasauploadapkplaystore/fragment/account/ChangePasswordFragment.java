/*
 * Lets a signed-in user change their password through a form that depends on data fetched from the
 * server. On the first view, init creates the session and POSTs for the password info; the
 * returned "updated" value goes into updatedPasswordFlag, which decides whether the old-password
 * field is shown, validated and sent. The check menu item runs submitForm, which validates the
 * fields, then POSTs the new password and finishes the activity with RESULT_OK on success. Both
 * requests share the request field, which onStop cancels and onResume resends for an unfinished
 * info load.
 */
package com.evdevel.jasauploadapkplaystore.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    // Views
    private View rootView;
    private ChangePasswordViews views;

    // Tag
    private static final String TAG = ChangePasswordFragment.class.getSimpleName();

    // Session Manager
    private SessionManager session;

    // Volley Request
    private StringRequest request;

    // Password update flag; -1 until the password info has loaded
    private int updatedPasswordFlag = -1;

    // Others
    public Boolean firstRun = true;

    /**
     * Factory for a new instance; the constructor turns on the options menu.
     */
    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    /**
     * Enabling the options menu here makes the check item appear while this fragment is shown.
     */
    public ChangePasswordFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Picks the dark or light check icon menu from the session setting; session is set by init on
     * the first onCreateView, so it must exist before the menu is built.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        int checkMenu;

        if (session.useDarkIcons()) {
            checkMenu = R.menu.chk_black;
        } else {
            checkMenu = R.menu.chk;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(checkMenu, menu);
    }

    /**
     * Only the check item is handled; the click still falls through to the superclass, whose
     * return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.check:
                submitForm(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * firstRun lives on the fragment, so for a view made again on the same instance init is
     * skipped and the stored flag is applied to the new old-password layout, whose visibility
     * otherwise comes from the layout file.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = layoutInflater.inflate(R.layout.frgt_act_stg_pss_form, container, false);

        // Init Views
        views = new ChangePasswordViews(rootView, getActivity());

        // Set View Holder
        rootView.setTag(views);

        // Add Text Watchers
        addTextWatchers();

        // Init when first run
        if (firstRun) {
            firstRun = false;

            // Init session and password info
            init();
        } else {
            // A view made again (after a region picker on the other tab) shows the old password as loaded
            updateOldPasswordVisibility();
        }

        return rootView;
    }

    /**
     * The item is disabled for the whole attempt to block repeated taps; every path that does not
     * start a request, including a failed validation, enables it again at the end.
     */
    private void submitForm(MenuItem item){
        // Disable MenuItem to avoid any force clicks
        item.setEnabled(false);

        // Validate form
        if (validateForm()) {
            // Update change password
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (session.isLoggedIn()) {
                    String oldPassword = views.oldPassword.getText().toString();
                    String newPassword = views.newPassword.getText().toString();
                    // With a valid form, a network and a login, the item stays disabled until one
                    // of updatePassword's callbacks runs.
                    updatePassword(item, oldPassword, newPassword);

                    // MenuItem is enabled again by the request callbacks
                    return;
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }

        // Enable MenuItem
        item.setEnabled(true);
    }

    /**
     * POSTs the new password; on a reply with error false the hosting activity gets RESULT_OK and
     * is finished, so the item is left disabled, while an error reply, bad JSON or a network
     * failure each enable it again. Only the error reply shows its message in a Toast; bad JSON
     * prints a stack trace and a network failure is only logged.
     */
    private void updatePassword(final MenuItem item, final String oldPassword, final String newPassword) {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_MY_USER_PASSWORD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "update_my_user_password", AppUtils.LOG_RESPONSE, response));
                try {
                    // Convert response to JSON Object
                    JSONObject jsonObject = new JSONObject(response);

                    // Error flag has value as boolean
                    // false = no error, true = error exist
                    Boolean flag = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                    if (!flag) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // Message has value as string
                        String message = jsonObject.getString(AppUtils.KEY_ERROR_MESSAGE);

                        // Print logcat error message
                        Log.e(TAG, String.format("[%s][%s] %s", "update_my_user_password", AppUtils.LOG_ERROR, message));

                        // Show error message
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        // Enable MenuItem
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Enable MenuItem
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Make a log
                Log.e(TAG, String.format("[%s][%s] %s", "update_my_user_password", AppUtils.LOG_ERROR, error.getMessage()));

                // Enable MenuItem
                item.setEnabled(true);
            }
        }) {
            // Volley calls getParams when it builds the body, so updatedPasswordFlag is read at
            // send time. old_password is sent only when the flag is above 0, the same case in
            // which the field is shown and validated; with -1 or 0 only token, language and
            // new_password go out.
            @Override
            protected Map<String, String> getParams() {
                // Send all params to server
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language name in the default locale, for example
                // "English", not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                if (updatedPasswordFlag > 0) {
                    params.put("old_password", oldPassword);
                }
                params.put("new_password", newPassword);

                return params;
            }
        };

        // Set tag and add queue
        AppController.getInstance().addToRequestQueue(request, "update_my_user_password");
    }

    /**
     * Each watcher clears only its own field's error once the text changes, so an error set by
     * validateForm stays until the user edits that field.
     */
    private void addTextWatchers() {
        // Add text on changed
        views.oldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.oldPasswordLayout.setErrorEnabled(false);
            }
        });

        views.newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.newPasswordLayout.setErrorEnabled(false);
            }
        });

        views.repeatPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                views.repeatPasswordLayout.setErrorEnabled(false);
            }
        });
    }

    /**
     * Runs once per fragment lifetime through firstRun; without a network no load is sent and
     * updatedPasswordFlag stays -1, so validateForm skips the old password and getParams leaves it
     * out.
     */
    private void init() {
        // Init Session Manager
        session = new SessionManager(getActivity());

        // Validate connection
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Load password info
            loadPasswordInfo();
        } else {
            // Show no internet message
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches whether the user has a password: if user_password is present its "updated" integer
     * is stored and applied to the view, and if it is null the activity is finished with
     * RESULT_OK. An error reply shows the server message, while bad JSON or a network failure
     * shows account_load_error; in each of those cases the flag stays -1.
     */
    private void loadPasswordInfo() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_MY_USER_PASSWORD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_my_user_password", AppUtils.LOG_RESPONSE, response));
                try {
                    // Convert response to JSON Object
                    JSONObject jsonObject = new JSONObject(response);

                    // Error flag has value as boolean
                    // false = no error, true = error exist
                    Boolean flag = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                    if (!flag) {
                        // Check if user have the password
                        if (!jsonObject.isNull("user_password")) {
                            // Password info is at index "user_password" as object
                            JSONObject jsonUserPassword = jsonObject.getJSONObject("user_password");

                            // Fetch data
                            updatedPasswordFlag = jsonUserPassword.getInt("updated");
                            // Example: updated = 1 shows the old-password field, so validateForm
                            // requires it and getParams sends it; updated = 0 hides it and both
                            // skip it.
                            updateOldPasswordVisibility();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Message has value as string
                        String message = jsonObject.getString(AppUtils.KEY_ERROR_MESSAGE);

                        // Print logcat error message
                        Log.e(TAG, String.format("[%s][%s] %s", "view_my_user_password", AppUtils.LOG_ERROR, message));

                        // Show error message
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Show error message
                    Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Make a log
                Log.e(TAG, String.format("[%s][%s] %s", "view_my_user_password", AppUtils.LOG_ERROR, error.getMessage()));

                // Show error message
                Toast.makeText(getContext(), R.string.account_load_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Send all params to server
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());

                return params;
            }
        };

        // Set tag and add queue
        AppController.getInstance().addToRequestQueue(request, "view_my_user_password");
    }

    /**
     * Any value not above 0 hides the field, so -1 (not loaded yet) and 0 behave alike.
     */
    private void updateOldPasswordVisibility() {
        if (updatedPasswordFlag > 0) {
            views.oldPasswordLayout.setVisibility(View.VISIBLE);
        } else {
            views.oldPasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The result flag is cleared but checking goes on, so every invalid field shows its error at
     * once rather than only the first; within one field only the first failing rule is reported,
     * and the repeat field is compared with the new password only after it passes the empty and
     * length checks.
     */
    private Boolean validateForm() {
        // Boolean trigger for form validation
        Boolean flag = true;

        // String resource
        String errorEmpty = getString(R.string.form_error_empty);
        // Formatted with the field name and the minimum length, while errorEmpty takes only the
        // field name.
        String errorLength = getString(R.string.form_error_min_length);

        // Validate old password
        if (updatedPasswordFlag > 0) {
            // Field name
            String fieldName = getString(R.string.account_setting_password_form_old_password);
            // Minimum length
            int fieldMinLength = getResources().getInteger(R.integer.account_setting_password_form_old_password_min_length);

            // Empty check
            if (views.oldPassword.length() == 0) {
                // Set error
                views.oldPasswordLayout.setError(String.format(errorEmpty, fieldName));
                // Trigger false
                flag = false;
            } else if (views.oldPassword.length() < fieldMinLength) {
                // Set error
                views.oldPasswordLayout.setError(String.format(errorLength, fieldName, fieldMinLength));
                // Trigger false
                flag = false;
            }
        }

        // Validate new password
        // Field name
        String fieldName = getString(R.string.account_setting_password_form_new_password);
        // Minimum length
        int fieldMinLength = getResources().getInteger(R.integer.account_setting_password_form_new_password_min_length);

        // Empty check
        if (views.newPassword.length() == 0) {
            // Set error
            views.newPasswordLayout.setError(String.format(errorEmpty, fieldName));
            // Trigger false
            flag = false;
        } else if (views.newPassword.length() < fieldMinLength) {
            // Set error
            views.newPasswordLayout.setError(String.format(errorLength, fieldName, fieldMinLength));
            // Trigger false
            flag = false;
        }

        // Validate repeat password
        // Field name
        fieldName = getString(R.string.account_setting_password_form_repeat_password);
        // Minimum length
        fieldMinLength = getResources().getInteger(R.integer.account_setting_password_form_repeat_password_min_length);

        // Empty check
        if (views.repeatPassword.length() == 0) {
            // Set error
            views.repeatPasswordLayout.setError(String.format(errorEmpty, fieldName));
            // Trigger false
            flag = false;
        } else if (views.repeatPassword.length() < fieldMinLength) {
            // Set error
            views.repeatPasswordLayout.setError(String.format(errorLength, fieldName, fieldMinLength));
            // Trigger false
            flag = false;
        } else if (!views.repeatPassword.getText().toString().equals(views.newPassword.getText().toString())) {
            // Set error
            views.repeatPasswordLayout.setError(getString(R.string.account_setting_password_form_password_not_same));
            // Trigger false
            flag = false;
        }

        // return validate result
        return flag;
    }

    /**
     * The flag test skips the reload once the info has arrived, and isCanceled is true for a
     * request canceled in onStop; because request also holds the password update, a canceled
     * update while the flag is still -1 also leads here.
     */
    @Override
    public void onResume() {
        // Do default
        super.onResume();

        // Send again a password info load that onStop cut off
        if (updatedPasswordFlag == -1 && request != null && request.isCanceled()) {
            loadPasswordInfo();
        }
    }

    /**
     * Cancels whichever request was stored last; Volley delivers no callbacks for a canceled
     * request, so an info load cut off here leaves the flag at -1 for onResume to retry.
     */
    @Override
    public void onStop() {
        // Cancel Volley Request
        if (request != null) {
            request.cancel();
        }

        // Do default
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Do default
        super.onDestroy();
        // Resetting firstRun makes the next onCreateView on this instance run init again, creating
        // a fresh session and reloading the password info.
        firstRun = true;
    }

    /**
     * toolbarTitle is looked up in the hosting activity, the three fields and their layouts in
     * this fragment's root view.
     */
    public static class ChangePasswordViews {
        public final TextView toolbarTitle;
        public final TextInputEditText oldPassword;
        public final TextInputLayout oldPasswordLayout;
        public final TextInputEditText newPassword;
        public final TextInputLayout newPasswordLayout;
        public final TextInputEditText repeatPassword;
        public final TextInputLayout repeatPasswordLayout;

        public ChangePasswordViews(View view, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            oldPassword = (TextInputEditText) view.findViewById(R.id.old_password);
            oldPasswordLayout = (TextInputLayout) view.findViewById(R.id.old_password_layout);
            newPassword = (TextInputEditText) view.findViewById(R.id.new_password);
            newPasswordLayout = (TextInputLayout) view.findViewById(R.id.new_password_layout);
            repeatPassword = (TextInputEditText) view.findViewById(R.id.repeat_password);
            repeatPasswordLayout = (TextInputLayout) view.findViewById(R.id.repeat_password_layout);
        }
    }

}
