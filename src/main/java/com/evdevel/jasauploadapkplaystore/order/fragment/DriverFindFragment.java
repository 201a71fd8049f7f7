/*
 * Sends one driver-find request for the order named in the host activity's intent and shows a
 * screen whose only action closes that activity. onCreateView reads the order id and mode from the
 * intent, picks one of two layouts by the mode, wires the view holder through setup and then
 * starts the load, which checks network and login first. The needsLoad flag is shared by
 * onCreateView, onStart, onStop and onDestroy. It makes the request go out once per fragment
 * instance, and again only when onStop cancelled it before any reply was delivered.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverFindFragment extends Fragment {
    /**
     * Read from the order mode extra, defaulting to 0. A value of 1 selects the driver layout, and
     * the value is sent to the server as a decimal string, so 1 becomes "1".
     */
    private int driverFlag;
    /**
     * Order id from the intent. A missing extra leaves it null, and null is what goes into the
     * request params.
     */
    private String uniqueId;

    private View rootView;
    private DriverFindViewHolder viewHolder;

    private SessionManager session;

    /**
     * Last queued request, kept so onStop can ask whether a reply was delivered and then cancel
     * it.
     */
    private StringRequest request;

    private static final String TAG = DriverFindFragment.class.getSimpleName();
    /**
     * Starts true so the first onCreateView loads. It is set false just before each load, so a
     * recreated view does not send the request again.
     */
    private Boolean needsLoad = true;

    /**
     * Must run after viewHolder is built, since it reads its views; it also creates the session
     * that checkAndLoad and getParams rely on.
     */
    private void setup() {
        session = new SessionManager(getContext());

        viewHolder.toolbarTitle.setText(getString(R.string.order_driver_find_title));
        AppUtils.applyTextStyle(getContext(), viewHolder.finishButton);
        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The finish button ends the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    /**
     * Network is checked before login, so with neither the user sees only the connection toast. A
     * failed check has already consumed needsLoad and leaves request null, so onStop does not
     * re-arm the flag and nothing retries until onDestroy.
     */
    private void checkAndLoad() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestDriverFind();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token, language, order unique id and driver flag. A successful reply has no
     * visible effect; only a server error is shown as a toast.
     */
    private void requestDriverFind() {
        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_DRIVER_FIND,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,
                                String.format("[%s][%s] %s",
                                        "driver_find",
                                        AppUtils.LOG_RESPONSE,
                                        response));

                        try {
                            JSONObject jRoot = new JSONObject(response);
                            // getBoolean throws when the key is missing or not readable as a
                            // boolean; that lands in the catch, which only prints the stack trace.
                            boolean error = jRoot.getBoolean(AppUtils.KEY_ERROR);
                            if (error) {
                                String errorMessage = jRoot.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG,
                                        String.format("[%s][%s] %s",
                                                "driver_find",
                                                AppUtils.LOG_ERROR,
                                                errorMessage));

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,
                                String.format("[%s][%s] %s",
                                        "driver_find",
                                        AppUtils.LOG_ERROR,
                                        error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN,
                        session.getToken());
                params.put(AppUtils.KEY_LANGUAGE,
                        Locale.getDefault().getDisplayLanguage());
                params.put("unique_id",
                        uniqueId);
                params.put("driver_flag",
                        String.valueOf(driverFlag));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "driver_find");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Intent in = getActivity().getIntent();
        uniqueId = in.getStringExtra(AppUtils.EXTRA_ORDER_ID);
        driverFlag = in.getIntExtra(AppUtils.EXTRA_ORDER_MODE, 0);

        // Only mode 1 gets the driver layout; any other value, including the default 0, gets the
        // other one.
        int resId = driverFlag == 1 ? R.layout.fragment_order_driver_find_driver
                : R.layout.fragment_order_driver_find;
        rootView = inflater.inflate(resId, container, false);

        // The toolbar title is looked up in the activity rather than in rootView, so the host
        // activity's layout must contain toolbar_title.
        viewHolder = new DriverFindViewHolder(rootView,
                getActivity());
        rootView.setTag(viewHolder);

        setup();

        if (needsLoad) {
            needsLoad = false;
            checkAndLoad();
        }

        return rootView;
    }

    public static class DriverFindViewHolder {

        public final TextView toolbarTitle;
        public final Button finishButton;

        public DriverFindViewHolder(View rootView, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            finishButton = (Button) rootView.findViewById(R.id.button_finish);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-arms loading so a new life cycle of this instance sends the request again.
        needsLoad = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A search that onStop cancelled before its reply is sent again.
        if (needsLoad) {
            needsLoad = false;
            checkAndLoad();
        }
    }

    @Override
    public void onStop() {
        // hasHadResponseDelivered is read before cancel, so a request that already answered is not
        // sent again on the next onStart.
        if (request != null) {
            if (!request.hasHadResponseDelivered()) {
                needsLoad = true;
            }
            request.cancel();
        }
        super.onStop();
    }
}
