/*
 * Base for balance forms: each subclass gives title, button, URL, request tag and whether the note
 * field shows, and this class builds the dialog and posts the form. setSession and setContext must
 * be called before the dialog shows, since onCreateDialog and send use context and session without
 * a null check; the profile may stay null. The positive button trims both inputs and sends them as
 * a Volley POST with the token, display language and app view uid. The reply's message is shown as
 * a long toast through the caller's context.
 */
package com.evdevel.jasauploadapkplaystore.wdg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.evdevel.jasauploadapkplaystore.model.AccountProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for an amount (and, for a withdrawal, where the money goes) and posts it. The server makes an
 * order of it and answers with a message, which is shown once the dialog has closed; the order then
 * appears on the balance screen.
 */
public abstract class BalanceDialog extends DialogFragment {
    private static final String TAG = BalanceDialog.class.getSimpleName();

    /**
     * Optional; only its currency is used, as a suffix on the amount hint.
     */
    private AccountProfile profile;
    private StringRequest request;
    private SessionManager session;
    private Context context;

    public void setProfile(AccountProfile profile) {
        this.profile = profile;
    }

    /** The caller's current request; the dialog's own request takes its place. */
    public void setRequest(StringRequest request) {
        this.request = request;
    }

    public void setSession(SessionManager session) {
        this.session = session;
    }

    /** The caller's context, which outlives the dialog, so the answer can still be shown. */
    public void setContext(Context context) {
        this.context = context;
    }

    protected abstract int getTitleRes();

    protected abstract int getButtonRes();

    protected abstract String getUrl();

    protected abstract String getRequestTag();

    /** Whether the form asks where the money goes. */
    protected abstract boolean hasNote();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with the caller's context and no parent, since AlertDialog attaches it through
        // setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_balance, null);
        final EditText amountInput = (EditText) view.findViewById(R.id.balance_amount);
        final EditText noteInput = (EditText) view.findViewById(R.id.balance_note);

        if (profile != null) {
            // The hint becomes the amount label followed by the currency in brackets.
            amountInput.setHint(String.format("%s (%s)", context.getString(R.string.balance_form_amount), profile.currency));
        }
        // GONE also drops the field's space; send still reads the field, and getParams leaves it
        // out when hasNote is false.
        noteInput.setVisibility(hasNote() ? View.VISIBLE : View.GONE);

        return new AlertDialog.Builder(context)
                .setTitle(getTitleRes())
                .setView(view)
                .setPositiveButton(getButtonRes(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sent only from the positive button. Inputs are trimmed but not checked
                        // here, so an empty amount is posted as an empty string.
                        send(amountInput.getText().toString().trim(), noteInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void send(final String amount, final String note) {
        request = new StringRequest(Request.Method.POST, getUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", getRequestTag(), AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    // Either way the server says what happened: the order made, or why not.
                    String message = json.getString(AppUtils.KEY_ERROR_MESSAGE);
                    if (json.getBoolean(AppUtils.KEY_ERROR)) {
                        Log.e(TAG, String.format("[%s][%s] %s", getRequestTag(), AppUtils.LOG_ERROR, message));
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks the error or message key, only prints the
                    // trace; the user sees nothing.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; no toast is shown.
                Log.e(TAG, String.format("[%s][%s] %s", getRequestTag(), AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it sends, after the dialog has closed, so session and
                // context must still be set then.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // Identifies this app to the server by its app_view_uid string resource.
                params.put(AppUtils.PARAM_APP_UID, context.getString(R.string.app_view_uid));
                params.put("amount", amount);
                // Without a note field the note key is left out, not sent empty.
                if (hasNote()) {
                    params.put("note", note);
                }
                return params;
            }
        };

        // Queued under the subclass's tag, the same tag the log lines use.
        AppController.getInstance().addToRequestQueue(request, getRequestTag());
    }
}
