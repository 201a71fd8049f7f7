/*
 * Collects name, username, email, phone and password, posts them with the device id and push token
 * to the registration endpoint through the app's shared Volley queue, and on success stores the
 * returned API token in the session. onCreate binds the layout to a view holder, then setupScreen
 * requests the phone-state permission, skips to the app screen when a session already exists,
 * wires the submit paths and fills the legal footer. The imei and fcmToken fields are read only
 * when the request body is built, so a value set after the permission is granted still goes out.
 * The activity finishes with RESULT_OK either after a successful sign-up or when the login screen
 * it opened returns RESULT_OK.
 */
package com.evdevel.jasauploadapkplaystore.act.aut;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private static final String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Built once in onCreate and read by setupScreen, setupAgreementLinks and submitRegistration,
     * so none of them may run before onCreate has set it.
     */
    private RegisterViewHolder viewHolder;
    /**
     * Non-cancelable while a request runs; it is closed by the response listener, by the error
     * listener, or by onStop.
     */
    private ProgressDialog progressDialog;

    private SessionManager sessionManager;

    /**
     * Stays null until READ_PHONE_STATE is granted and read; while null, getParams leaves the imei
     * field out of the request.
     */
    private String imei;
    /**
     * Read once in setupScreen and not refreshed; when null, getParams leaves out both the
     * firebase token and the device type.
     */
    private String fcmToken;

    /**
     * The latest registration request, kept so onStop can cancel it; each submit replaces it, so
     * only the most recent one is cancelled.
     */
    private StringRequest request;

    /**
     * Looks each view up once from the content root, so the listeners reuse these references
     * instead of searching the view tree again.
     */
    public static class RegisterViewHolder {
        private EditText nameInput;
        private EditText usernameInput;
        private EditText emailInput;
        private EditText phoneInput;
        private EditText passwordInput;

        private TextView termLink;
        private TextView privacyLink;
        private TextView agreementDisclaimerLabel;
        private TextView disclaimerLink;
        private TextView supportedByLabel;

        private Button registerButton;
        private TextView linkToLogin;

        private ImageView referenceImage;

        public RegisterViewHolder(View rootView) {
            this.linkToLogin = (TextView) rootView.findViewById(R.id.register_link_to_register);

            this.nameInput = (EditText) rootView.findViewById(R.id.register_name);
            this.usernameInput = (EditText) rootView.findViewById(R.id.register_username);
            this.emailInput = (EditText) rootView.findViewById(R.id.register_email);
            this.phoneInput = (EditText) rootView.findViewById(R.id.register_phone);
            this.passwordInput = (EditText) rootView.findViewById(R.id.register_password);
            this.registerButton = (Button) rootView.findViewById(R.id.register_button);

            // These footer views are shown or hidden by setupAgreementLinks depending on whether
            // the session is white-labelled.
            this.termLink = (TextView) rootView.findViewById(R.id.agreement_term);
            this.privacyLink = (TextView) rootView.findViewById(R.id.agreement_privacy);
            this.agreementDisclaimerLabel = (TextView) rootView.findViewById(R.id.agreement_and_disclaimer);
            this.disclaimerLink = (TextView) rootView.findViewById(R.id.agreement_disclaimer);
            this.supportedByLabel = (TextView) rootView.findViewById(R.id.supported_by);

            this.referenceImage = (ImageView) rootView.findViewById(R.id.reference_image);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the holder is built, because the holder's lookups search
        // this content view and would get null otherwise.
        setContentView(R.layout.act_register);

        View rootView = findViewById(android.R.id.content);
        viewHolder = new RegisterViewHolder(rootView);
        // The holder is also stored as the root's tag, so code holding only the root view can
        // reach it.
        rootView.setTag(viewHolder);

        setupScreen();
    }

    private void setupScreen() {
        // Without the permission, only the request and the toast happen here and imei stays null;
        // a later grant fills imei in onRequestPermissionsResult. Setup goes on either way, so the
        // form works without the permission.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.READ_PHONE_STATE },
                    AppUtils.REQUEST_CODE_READ_PHONE_STATE);
            Toast.makeText(this, getString(R.string.permission_phone_state_error),
                    Toast.LENGTH_LONG).show();
        } else {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) imei = telephonyManager.getDeviceId();

        }

        sessionManager = new SessionManager(getApplicationContext());
        // finish() only schedules the close, so the remaining setup below still runs on a screen
        // that is about to go away.
        if (sessionManager.isLoggedIn()) {
            startActivity(new Intent(RegisterActivity.this, AppViewActivity.class));
            finish();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // Resets the font to the default before the characters are masked by the password
        // transformation.
        viewHolder.passwordInput.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the Enter key (on its key down only, not again on its key up) or the IME
                // Done action submits. Returning false lets the keyboard go on with its default
                // handling, such as closing.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegistration();
                }
                return false;
            }
        });
        // The button and the keyboard action both end in submitRegistration, which does the input
        // check.
        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });
        viewHolder.linkToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that a successful login there also closes this screen,
                // through onActivityResult.
                startActivityForResult(new Intent(RegisterActivity.this, LoginActivity.class), AppUtils.REQUEST_LOGIN);
            }
        });

        // Subscribes to the app topic and reads the current token once; getToken can return null
        // before a token exists, and such a registration is then sent without the firebase fields.
        FirebaseMessaging.getInstance().subscribeToTopic(AppUtils.FIREBASE_TOPIC);
        fcmToken = FirebaseInstanceId.getInstance().getToken();

        AppUtils.applyTextStyle(RegisterActivity.this, viewHolder.linkToLogin);
        AppUtils.applyTextStyle(RegisterActivity.this, viewHolder.termLink);
        AppUtils.applyTextStyle(RegisterActivity.this, viewHolder.privacyLink);
        AppUtils.applyTextStyle(RegisterActivity.this, viewHolder.disclaimerLink);
        AppUtils.applyViewStyle(RegisterActivity.this, viewHolder.registerButton);

        // Must run after sessionManager is set above, since it reads the white-label flag and URLs
        // from it.
        setupAgreementLinks();
    }

    private void setupAgreementLinks() {
        // The full legal footer, with the image, disclaimer and app-wide links, shows unless
        // the app is white-labelled. A white label hides the footer and prefers the session's own terms
        // and privacy URLs, falling back to the app-wide ones when those are null.
        if (!sessionManager.isWhiteLabel()) {
            viewHolder.supportedByLabel.setVisibility(View.VISIBLE);
            viewHolder.referenceImage.setVisibility(View.VISIBLE);
            viewHolder.agreementDisclaimerLabel.setVisibility(View.VISIBLE);
            viewHolder.disclaimerLink.setVisibility(View.VISIBLE);

            // Glide loads the reference image in the background and sets it on the view when it
            // arrives.
            Glide.with(RegisterActivity.this).load(AppUtils.URL_REFERENCE_IMAGE).into(viewHolder.referenceImage);

            viewHolder.disclaimerLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain dialog with one neutral button that only closes it.
                    AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                    alertDialog.setTitle(getString(R.string.disclaimer_title));
                    alertDialog.setMessage(getString(R.string.disclaimer_content));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            viewHolder.termLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.URL_TERMS)));
                }
            });
            viewHolder.privacyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.URL_PRIVACY)));
                }
            });
        } else {
            viewHolder.supportedByLabel.setVisibility(View.GONE);
            viewHolder.referenceImage.setVisibility(View.GONE);
            viewHolder.agreementDisclaimerLabel.setVisibility(View.GONE);
            viewHolder.disclaimerLink.setVisibility(View.GONE);

            // Read once here; the listener captures this local, so a later change in the session
            // does not move the link until setup runs again.
            String appviewPrivacyUrl = sessionManager.getAppViewPrivacyUrl();
            if (appviewPrivacyUrl != null) {
                viewHolder.privacyLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(appviewPrivacyUrl)));
                    }
                });
            } else {
                viewHolder.privacyLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.URL_PRIVACY)));
                    }
                });
            }

            // The terms link follows the same rule as the privacy link: session URL first,
            // app-wide URL when the session's is null.
            String appviewTermUrl = sessionManager.getAppViewTermUrl();
            if (appviewTermUrl != null) {
                viewHolder.termLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(appviewTermUrl)));
                    }
                });
            } else {
                viewHolder.termLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.URL_TERMS)));
                    }
                });
            }
        }
    }

    /**
     * Only the phone-state code is handled; an empty result array, which happens when the request
     * is interrupted, counts as not granted and leaves imei null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (requestCode == AppUtils.REQUEST_CODE_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The permission is checked again right before getDeviceId, which requires it to
                // be granted at the moment of the call.
                if (telephonyManager != null && ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_PHONE_STATE)
                                == PackageManager.PERMISSION_GRANTED) {
                    imei = telephonyManager.getDeviceId();
                }
            }
        }
    }

    private void submitRegistration() {
        String name = viewHolder.nameInput.getText().toString().trim();
        String username = viewHolder.usernameInput.getText().toString().trim();
        String email = viewHolder.emailInput.getText().toString().trim();
        String phone = viewHolder.phoneInput.getText().toString().trim();
        String password = viewHolder.passwordInput.getText().toString().trim();

        if (!email.isEmpty() && !password.isEmpty()) {
            registerUser(name, username, email, password, phone);
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.register_credentials),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the blocking dialog and queues one POST; the body is built later by getParams, and the
     * outcome arrives on exactly one of the two listeners.
     */
    private void registerUser(final String name, final String username, final String email,
                              final String password, final String phoneNumber) {
        progressDialog.setMessage(getResources().getString(R.string.register_check));
        showProgress();

        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_REGISTER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "check_register",
                        AppUtils.LOG_RESPONSE, "response received"));
                // Closed first so the dialog goes away whatever the body holds, including a body
                // that fails to parse.
                hideProgress();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-boolean error field throws and lands in the catch, which
                    // only logs, so the user then sees no message and stays on this screen.
                    boolean error = jsonObject.getBoolean(
                            AppUtils.KEY_ERROR);

                    if (!error) {
                        String apiToken = jsonObject.getString(
                                AppUtils.KEY_TOKEN);
                        // Stored before the email check, so a verify screen opened below can send
                        // this token with its code.
                        sessionManager.setApiToken(apiToken);

                        // isNull is true both for a missing key and for a JSON null, so either
                        // case skips the verify screen.
                        if (!jsonObject.isNull("need_validate_email")) {
                            boolean needValidateEmail =
                                    jsonObject.getBoolean("need_validate_email");

                            if (needValidateEmail) {
                                Intent intent = new Intent(RegisterActivity.this,
                                        VerifyEmailActivity.class);
                                // The verify screen opens on top while this screen still finishes
                                // below it with RESULT_OK.
                                startActivity(intent);
                            }
                        }
                        setResult(RESULT_OK, null);
                        finish();
                    } else {
                        // On a server-side refusal the message from the reply is shown and the
                        // form stays filled, so the user can correct it and submit again.
                        String errorMsg = jsonObject.getString(
                                AppUtils.KEY_ERROR_MESSAGE);
                        Toast.makeText(getApplicationContext(), errorMsg,
                                Toast.LENGTH_LONG).show();
                        Log.e(TAG, String.format("[%s][%s] %s", "check_register",
                                AppUtils.LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", "check_register",
                            AppUtils.LOG_ERROR, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP failures only log and close the dialog; no toast appears and
                // the form keeps its values.
                Log.e(TAG, String.format("[%s][%s] %s", "check_register",
                        AppUtils.LOG_ERROR, volleyError.getMessage()));
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("username", username);
                params.put("email", email);
                params.put("password", password);
                params.put("phone", phoneNumber);
                // The default locale's language name in that locale, such as "English" when the
                // default locale is English.
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID,
                        getString(R.string.app_view_uid));

                // The device type is sent only together with the push token; without a token both
                // are left out.
                if (fcmToken != null) {
                    params.put("firebase_token", fcmToken);
                    params.put(AppUtils.KEY_DEVICE_TYPE,
                            AppUtils.DEVICE_TYPE);
                }
                if (imei != null) params.put("imei", imei);
                return params;
            }
        };

        // Queued under the "check_register" tag, the same tag used in the log lines above.
        AppController.getInstance().addToRequestQueue(request, "check_register");
    }

    /**
     * Only a RESULT_OK from the login screen is acted on; passing it on and finishing lets whoever
     * opened this screen treat a login the same as a sign-up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppUtils.REQUEST_LOGIN
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK, null);
            finish();
        }
    }

    /**
     * Checked first so a second call while the dialog is up does not show it again.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Checked first so onStop and a callback can both call it without dismissing twice.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onStop() {
        // Cancelling stops the response callbacks from running on a stopped activity, so the
        // dialog they would close is closed here, and the user can sign up again on return.
        if (request != null) request.cancel();
        hideProgress();
        super.onStop();
    }
}
