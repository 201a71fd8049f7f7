/*
 * Shows a login form unless the session is already logged in, in which case it finishes at once
 * with RESULT_OK. The Done key and the button both go through submitLogin, which checks the fields
 * and hands them to checkLogin; checkLogin shows a dialog and queues a Volley POST whose reply
 * stores the token and driver flag and finishes the screen. The messaging token is read in
 * onCreate and used later by the request's parameters, and the request field is shared with
 * onStop, which cancels it and closes the dialog.
 */
package com.evdevel.jasauploadapkplaystore.act.aut;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. Posts the e-mail or username and the password, stores the token and the driver flag
 * the server returns, and finishes with RESULT_OK. Its link opens the sign-up screen, whose success
 * counts as a login too. Back leaves it with RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
    /**
     * Tag for this screen's log lines.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText emailInput;
    private EditText passwordInput;
    private ProgressDialog progressDialog;
    private SessionManager sessionManager;
    /**
     * Read once in onCreate and possibly null; when it is null the device fields are left out of
     * the login post.
     */
    private String fcmToken;
    /**
     * The latest login request, kept so onStop can cancel it; each submit replaces it.
     */
    private StringRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getApplicationContext());
        // A session that is already logged in has nothing to ask: the caller gets its result at once.
        if (sessionManager.isLoggedIn()) {
            setResult(RESULT_OK);
            finish();
            // Returning here means no layout, listeners or topic subscription are set up for a
            // screen that is already finishing.
            return;
        }

        setContentView(R.layout.act_login);
        emailInput = (EditText) findViewById(R.id.login_email);
        passwordInput = (EditText) findViewById(R.id.login_password);
        Button loginButton = (Button) findViewById(R.id.login_button);
        TextView linkToRegister = (TextView) findViewById(R.id.login_link_to_register);
        TextView forgotPassword = (TextView) findViewById(R.id.login_forgot_password);
        TextView contact = (TextView) findViewById(R.id.login_contact);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so back cannot hide the dialog while the request runs; only hideProgress
        // closes it.
        progressDialog.setCancelable(false);

        // Same masking as the sign-up form.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on an Enter key event or on the
                // keyboard's Done action.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                }
                // Returning false leaves the event unconsumed, so the default action still runs,
                // such as Done closing the keyboard.
                return false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        linkToRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-up screen answers RESULT_OK once its account is made (or once the login
                // screen it opens succeeds); onActivityResult then closes this screen as logged in.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), AppUtils.REQUEST_LOGIN);
            }
        });

        // The login settings saved from the app definition: a forgot-password page and a contact
        // number, each shown only when the app has one ("" when none).
        final String forgotPasswordUrl = sessionManager.getForgotPasswordUrl();
        if (!forgotPasswordUrl.isEmpty()) {
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl)));
                }
            });
        }
        final String contactNumber = sessionManager.getLoginContactNumber();
        // The number is shown only when the flag is exactly 1 and a number is saved; any other
        // flag value hides it.
        if (sessionManager.getLoginContactFlag() == 1 && !contactNumber.isEmpty()) {
            contact.setVisibility(View.VISIBLE);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only fills in the dialer and places no call, so no call
                    // permission is needed.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactNumber)));
                }
            });
        }

        FirebaseMessaging.getInstance().subscribeToTopic(AppUtils.FIREBASE_TOPIC);
        // Read each time the form opens; it may still be null, and getParams checks for that.
        fcmToken = FirebaseInstanceId.getInstance().getToken();

        AppUtils.applyTextStyle(this, linkToRegister);
        AppUtils.applyTextStyle(this, forgotPassword);
        AppUtils.applyTextStyle(this, contact);
        AppUtils.applyViewStyle(this, loginButton);
    }

    /**
     * Both fields are required, as on the sign-up form. They are trimmed, the password included.
     */
    private void submitLogin() {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        // Input made only of spaces counts as empty after the trim.
        if (!email.isEmpty() && !password.isEmpty()) {
            checkLogin(email, password);
        } else {
            Toast.makeText(getApplicationContext(), R.string.login_credentials, Toast.LENGTH_LONG).show();
        }
    }

    private void checkLogin(final String email, final String password) {
        progressDialog.setMessage(getString(R.string.login_check));
        // The check keeps a second submit from showing the dialog twice, though a second request
        // is still queued.
        if (!progressDialog.isShowing()) progressDialog.show();

        request = new StringRequest(Request.Method.POST, AppUtils.URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "check_login", AppUtils.LOG_RESPONSE, response));
                hideProgress();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws when the error key is missing; the catch then only logs,
                    // and the screen stays open with no message.
                    boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);

                    if (!error) {
                        // A reply without a token throws here before anything is stored, and the
                        // screen stays open.
                        sessionManager.setApiToken(jsonObject.getString(AppUtils.KEY_TOKEN));
                        // optInt gives 0 when driver_flag is missing, so such a reply logs in as a
                        // non-driver.
                        sessionManager.setDriver(jsonObject.optInt("driver_flag") == 1);

                        // As after sign-up, an unverified e-mail opens the code screen over whatever
                        // this screen returns to.
                        if (jsonObject.optBoolean("need_validate_email")) {
                            startActivity(new Intent(LoginActivity.this, VerifyEmailActivity.class));
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A failed reply without a message throws here, and only the catch's log
                        // line is left.
                        String errorMsg = jsonObject.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                        Log.e(TAG, String.format("[%s][%s] %s", "check_login", AppUtils.LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged: the dialog is already closed and no toast
                    // appears.
                    Log.e(TAG, String.format("[%s][%s] %s", "check_login", AppUtils.LOG_ERROR, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP failures are only logged; the user sees the dialog close
                // without a message.
                Log.e(TAG, String.format("[%s][%s] %s", "check_login", AppUtils.LOG_ERROR, volleyError.getMessage()));
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The server matches this against both the e-mail and the username.
                params.put("email", email);
                params.put("password", password);
                // The language goes as its name in the device's own language, such as "English" or
                // "Deutsch", not as a code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                // Both device fields are sent together or not at all, depending on whether a token
                // was read in onCreate.
                if (fcmToken != null) {
                    params.put("firebase_token", fcmToken);
                    params.put(AppUtils.KEY_DEVICE_TYPE, AppUtils.DEVICE_TYPE);
                }
                return params;
            }
        };

        // Queued under the tag check_login, the same label the log lines use.
        AppController.getInstance().addToRequestQueue(request, "check_login");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-up closes this screen; a cancelled one brings the user back to
        // the form.
        if (requestCode == AppUtils.REQUEST_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void hideProgress() {
        // Checked first because the response, the error and onStop can each reach here.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onStop() {
        // A cancelled request calls back no more, so its dialog is closed here.
        if (request != null) {
            request.cancel();
            hideProgress();
        }
        super.onStop();
    }
}
