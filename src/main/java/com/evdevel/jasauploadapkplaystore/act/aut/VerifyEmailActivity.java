/*
 * Takes a verification code split over five inputs, joins them in order and posts the result with
 * the session's API token to the email verification endpoint. Filling a field moves focus to the
 * next, and either the button or a change in the last field submits once all five are non-empty.
 * While the call runs the dialog shows and the button and inputs are disabled; the response
 * listener, the error listener and onStop each undo both. On a success reply the server's message
 * is shown and the activity finishes with RESULT_OK.
 */
package com.evdevel.jasauploadapkplaystore.act.aut;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class VerifyEmailActivity extends AppCompatActivity {
    private static final String TAG = VerifyEmailActivity.class.getSimpleName();

    /**
     * Supplies the token that is sent with the code in getParams.
     */
    private SessionManager sessionManager;
    private ProgressDialog progressDialog;
    /**
     * The latest verification request, kept only so onStop can cancel it; each submit replaces it.
     */
    private StringRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        sessionManager = new SessionManager(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so the user cannot dismiss it while the call runs; only the listeners
        // and onStop close it.
        progressDialog.setCancelable(false);

        setupInputs();
    }

    private void setupInputs() {
        // These references are locals captured by the listeners, not fields, which is why onStop
        // looks the views up again by id.
        final EditText verifyInput1 = (EditText) findViewById(R.id.verify_input_1);
        final EditText verifyInput2 = (EditText) findViewById(R.id.verify_input_2);
        final EditText verifyInput3 = (EditText) findViewById(R.id.verify_input_3);
        final EditText verifyInput4 = (EditText) findViewById(R.id.verify_input_4);
        final EditText verifyInput5 = (EditText) findViewById(R.id.verify_input_5);

        final Button validateButton = (Button) findViewById(R.id.validate_button);
        AppUtils.applyTextStyle(this, validateButton);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button sends only when all five fields hold text; otherwise the incomplete
                // toast shows and nothing is sent.
                if (verifyInput5.length() > 0 && verifyInput1.getText().length() > 0 &&
                        verifyInput2.getText().length() > 0 && verifyInput3.getText().length() > 0
                        && verifyInput4.getText().length() > 0) {
                    verifyEmail(validateButton, verifyInput1, verifyInput2, verifyInput3,
                            verifyInput4, verifyInput5);
                } else {
                    Toast.makeText(VerifyEmailActivity.this,
                            getString(R.string.verify_email_not_complete),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Focus starts on the first field, so typing the code in one run fills the fields in order
        // through the watchers below.
        verifyInput1.requestFocus();
        // Each watcher moves focus forward only, and only when its field is non-empty; deleting
        // text never moves focus back.
        verifyInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    verifyInput2.requestFocus();
                }
            }
        });

        verifyInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    verifyInput3.requestFocus();
                }
            }
        });

        verifyInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    verifyInput4.requestFocus();
                }
            }
        });

        verifyInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    verifyInput5.requestFocus();
                }
            }
        });

        // The last field submits instead of moving focus, and any change to it runs this,
        // including deleting its text. For example, clearing the fifth field after a failed try
        // shows the incomplete toast rather than sending.
        verifyInput5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && verifyInput1.getText().length() > 0 &&
                        verifyInput2.getText().length() > 0 && verifyInput3.getText().length() > 0 &&
                        verifyInput4.getText().length() > 0) {
                    // Inputs are disabled during a call, so typing cannot start a second request
                    // while one is running.
                    verifyEmail(validateButton, verifyInput1, verifyInput2, verifyInput3,
                            verifyInput4, verifyInput5);
                } else {
                    Toast.makeText(VerifyEmailActivity.this,
                            getString(R.string.verify_email_not_complete),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Disables every input and the button before queuing, and each exit path below re-enables them
     * all, so no second code can be typed or sent mid-call.
     */
    private void verifyEmail(final Button button, final EditText verifyInput1,
                             final EditText verifyInput2, final EditText verifyInput3,
                             final EditText verifyInput4, final EditText verifyInput5) {
        // The progress text reuses the login check string.
        progressDialog.setMessage(getResources().getString(R.string.login_check));
        showProgress();
        button.setEnabled(false);
        verifyInput1.setEnabled(false);
        verifyInput2.setEnabled(false);
        verifyInput3.setEnabled(false);
        verifyInput4.setEnabled(false);
        verifyInput5.setEnabled(false);

        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_VERIFY_EMAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "verify_email",
                        AppUtils.LOG_RESPONSE, response));
                // Re-enabled before parsing, so after any reply, even one that fails to parse, the
                // user can edit the code and send it again.
                hideProgress();
                button.setEnabled(true);
                verifyInput1.setEnabled(true);
                verifyInput2.setEnabled(true);
                verifyInput3.setEnabled(true);
                verifyInput4.setEnabled(true);
                verifyInput5.setEnabled(true);

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean error = jsonResponse.getBoolean(
                            AppUtils.KEY_ERROR);

                    if (!error) {
                        // Success reads its text from the same message key as an error; a missing
                        // key throws into the catch, which only logs, so the screen then stays
                        // open with no toast.
                        String message = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                        setResult(RESULT_OK, null);
                        finish();
                    } else {
                        // On a refused code the screen stays open with the inputs still filled, so
                        // the user can change a digit and resend.
                        String errorMsg = jsonResponse.getString(
                                AppUtils.KEY_ERROR_MESSAGE);
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                        Log.e(TAG, String.format("[%s][%s] %s", "verify_email",
                                AppUtils.LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, String.format("[%s][%s] %s", "verify_email",
                            AppUtils.LOG_ERROR, e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or HTTP failure only logs and restores the controls; no toast appears.
                Log.e(TAG, String.format("[%s][%s] %s", "verify_email",
                        AppUtils.LOG_ERROR, volleyError.getMessage()));
                hideProgress();
                button.setEnabled(true);
                verifyInput1.setEnabled(true);
                verifyInput2.setEnabled(true);
                verifyInput3.setEnabled(true);
                verifyInput4.setEnabled(true);
                verifyInput5.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN,
                        sessionManager.getToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID,
                        getString(R.string.app_view_uid));

                // Joined without trimming or separators; fields holding "1", "2", "3", "4" and "5"
                // give "12345".
                String verificationCode = verifyInput1.getText().toString() +
                        verifyInput2.getText().toString() + verifyInput3.getText().toString() +
                        verifyInput4.getText().toString() + verifyInput5.getText().toString();
                params.put("verification_code", verificationCode);
                return params;
            }
        };

        // Queued under the "verify_email" tag, the same tag used in the log lines above.
        AppController.getInstance().addToRequestQueue(request, "verify_email");
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onStop() {
        // Same rule as the registration screen. Stopping cancels the call, so no callback
        // closes the dialog or re-enables the inputs; that is done here, so the code can be
        // sent again when the screen returns.
        if (request != null) request.cancel();
        hideProgress();
        // The views are looked up by id here because setupInputs kept them only as locals.
        findViewById(R.id.validate_button).setEnabled(true);
        findViewById(R.id.verify_input_1).setEnabled(true);
        findViewById(R.id.verify_input_2).setEnabled(true);
        findViewById(R.id.verify_input_3).setEnabled(true);
        findViewById(R.id.verify_input_4).setEnabled(true);
        findViewById(R.id.verify_input_5).setEnabled(true);
        super.onStop();
    }
}
