/*
 * Shows the signed-in user's account profile screen. When the view is created it looks up the
 * widgets and wires the buttons. If the network is up and the session is logged in, it posts a
 * profile request, and the JSON reply fills the photo, names, balance section, email-verification
 * warning and driver section. The request field is shared: it holds whichever request was built
 * last (profile load or verify-email send), is handed to both balance dialogs, and is cancelled in
 * onStop. The edit, settings and verify-email screens report back through onActivityResult, which
 * reloads on RESULT_OK, while returning from login restarts at AppViewActivity.
 */
package com.evdevel.jasauploadapkplaystore.fragment.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.act.AccountBalanceAct;
import com.evdevel.jasauploadapkplaystore.act.act.AccountProfileUpdateAct;
import com.evdevel.jasauploadapkplaystore.act.act.AccountSettingAct;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.aut.VerifyEmailActivity;
import com.evdevel.jasauploadapkplaystore.model.AccountProfile;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.wdg.dialog.BalanceTopupDialog;
import com.evdevel.jasauploadapkplaystore.wdg.dialog.BalanceWithdrawDialog;

import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProfileFragment extends Fragment {
    private static final String TAG = AccountProfileFragment.class.getSimpleName();


    /**
     * Root returned from onCreateView and tagged with its ProfileViews holder.
     */
    private View rootView;
    /**
     * Set in onCreateView; every method here touches widgets through it, so none of them may run
     * before the view exists.
     */
    private ProfileViews views;
    /**
     * Created at the start of bindListeners; it supplies the login state checked before loading
     * and the token sent with each request.
     */
    private SessionManager session;
    /**
     * Null until the first successful profile response, and replaced only on success, so a failed
     * reload keeps the previously bound data.
     */
    private AccountProfile profile;
    /**
     * Replaced by each loadProfile or sendVerifyEmail call, so onStop can cancel only the most
     * recently built request.
     */
    private StringRequest request;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public AccountProfileFragment() {
    }

    /**
     * Creates the fragment with no arguments bundle; all data comes from the network after the
     * view is built.
     */
    public static AccountProfileFragment newInstance() {
        return new AccountProfileFragment();
    }


    /**
     * Must run after views is assigned; session is created first because refreshVisibility, called
     * below and by the retry button, reads it.
     */
    private void bindListeners() {
        session = new SessionManager(getActivity());

        views.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry re-checks connectivity and, if it is back and the user is logged in, swaps
                // the layouts and reloads.
                refreshVisibility();
            }
        });

        views.editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both edit screens use REQUEST_ACCOUNT_EDIT, so onActivityResult cannot tell them
                // apart; RESULT_OK from either reloads the profile.
                Intent intent = new Intent(getContext(), AccountProfileUpdateAct.class);
                startActivityForResult(intent, AppUtils.REQUEST_ACCOUNT_EDIT);
            }
        });

        views.editSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountSettingAct.class);
                startActivityForResult(intent, AppUtils.REQUEST_ACCOUNT_EDIT);
            }
        });

        views.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // Runs during onCreateView, so a logged-in user with network triggers the profile request
        // as soon as the view is built.
        refreshVisibility();


        // the buttons take the background style, the logout button the text style
        AppUtils.applyViewStyle(getContext(), views.editProfileButton);
        AppUtils.applyTextStyle(getContext(), views.logoutButton);
        AppUtils.applyViewStyle(getContext(), views.balanceTopupButton);
        AppUtils.applyViewStyle(getContext(), views.balanceWithdrawButton);


        views.balanceTopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the profile, request and session as they are at click time;
                // before the first successful load, profile is still null.
                BalanceTopupDialog balanceTopupDialog = new BalanceTopupDialog();
                balanceTopupDialog.setProfile(profile);
                balanceTopupDialog.setRequest(request);
                balanceTopupDialog.setSession(session);
                balanceTopupDialog.setContext(getContext());
                // The cast requires the hosting context to be an AppCompatActivity; the tag names
                // the dialog in its fragment manager.
                balanceTopupDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "balance_topup");
            }
        });

        views.balanceWithdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set up the same way as the top-up dialog, with its own fragment-manager tag.
                BalanceWithdrawDialog balanceWithdrawDialog = new BalanceWithdrawDialog();
                balanceWithdrawDialog.setProfile(profile);
                balanceWithdrawDialog.setRequest(request);
                balanceWithdrawDialog.setSession(session);
                balanceWithdrawDialog.setContext(getContext());
                balanceWithdrawDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "balance_withdraw");
            }
        });
    }


    /**
     * Clears the session before opening login; the REQUEST_LOGIN result is handled in
     * onActivityResult whatever result code comes back.
     */
    private void logout() {
        session.logoutUser();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, AppUtils.REQUEST_LOGIN);
    }

    /**
     * Three cases: network and logged in shows the profile and loads it; no network shows the
     * no-connection layout; network without login leaves both layouts as they are and sends
     * nothing.
     */
    private void refreshVisibility() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                views.profileLayout.setVisibility(View.VISIBLE);
                views.noConnectionLayout.setVisibility(View.GONE);
                loadProfile();
            }
        } else {
            views.profileLayout.setVisibility(View.GONE);
            views.noConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the profile URL. A reply whose error flag is false builds an AccountProfile from
     * its "profile" object and binds it. An error flag only logs the server message, and JSON
     * parse failures and network errors only log, leaving the current views untouched.
     */
    private void loadProfile() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ACCOUNT_PROFILE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "load_account_profile", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing, which lands in the
                    // catch below.
                    boolean hasError = jsonResponse.getBoolean(AppUtils.KEY_ERROR);

                    if (!hasError) {
                        JSONObject jsonData = jsonResponse.getJSONObject("profile");
                        profile = new AccountProfile(jsonData, 0);

                        // Binding happens on the Volley response callback, after profile has been
                        // replaced.
                        bindProfile();
                    } else {
                        String errorMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", "load_account_profile", AppUtils.LOG_ERROR, errorMessage));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: nothing on screen changes, so the previous state stays
                // visible.
                Log.e(TAG, String.format("[%s][%s] %s", "load_account_profile", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Queued on the shared AppController queue under a tag naming the operation.
        AppController.getInstance().addToRequestQueue(request, "load_account_profile");
    }

    /**
     * Requires profile to be non-null; it is called only after a successful parse.
     */
    private void bindProfile() {
        String profile_photo_url = AppUtils.PHOTO_URL + profile.photo;
        // The photo load is skipped when the fragment is detached, but the text fields below are
        // still set.
        if (getContext() != null) {
            Glide.with(getContext())
                    .asBitmap()
                    .load(profile_photo_url)
                    .apply(AppUtils.getImageOptions())
                    .into(new BitmapImageViewTarget(views.photo) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(AccountProfileFragment.this.getContext().getResources(), resource);
                                circle.setCircular(true);
                                views.photo.setImageDrawable(circle);
                            }
                        }
                    });
        }

        views.usernameText.setText(profile.username);
        views.nameText.setText(profile.name);
        views.bioText.setText(profile.bio);

        // The balance block shows only when balanceEnabled is exactly 1; any other value hides it.
        if (profile.balanceEnabled == 1) {
            views.balanceLayout.setVisibility(View.VISIBLE);
            views.balanceAppText.setText(profile.balanceApp);
            AppUtils.applyTextStyle(getContext(), views.balanceAppText);
            // For example, currency "USD" and a balance of 12345 in an English (US) default locale
            // show "USD 12,345", with grouping from the locale.
            views.balanceTotalButton.setText(String.format(Locale.getDefault(), "%s %s", profile.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(profile.balance)));
            AppUtils.applyTextStyle(getContext(), views.balanceTotalButton);

            // Re-set on every bind, replacing the previous listener, and attached only while the
            // balance block is enabled.
            views.balanceTotalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AccountBalanceAct.class);
                    startActivity(intent);
                }
            });
        } else {
            views.balanceLayout.setVisibility(View.GONE);
        }

        // The warning appears only when the email is unverified (any value other than 1) and
        // verification is required (exactly 1).
        if (profile.emailVerified != 1 && profile.emailVerificationRequired == 1) {
            AppUtils.applyViewStyle(getContext(), views.emailVerifiedWarningButton);
            views.emailVerifiedWarningButton.setVisibility(View.VISIBLE);
            views.emailVerifiedWarningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first; yes sends the verification request, and cancel
                    // has a null listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.account_profile_verified_email_send_title))
                            .setMessage(getString(R.string.account_profile_verified_email_send_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestVerifyEmail();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create()
                            .show();
                }
            });
        } else {
            views.emailVerifiedWarningButton.setVisibility(View.GONE);
        }

        // account type 2 shows the driver rating and finished orders
        if (profile.type == 2) {
            // The pattern has no required integer digit and up to two fraction digits: 4.567 shows
            // "4.57", 4.0 shows "4", 0.5 shows ".5".
            DecimalFormat ratingFormat = new DecimalFormat(".##");
            views.driverLayout.setVisibility(View.VISIBLE);

            // A rating of exactly 0 is treated as no rating, so the number and the stars are both
            // hidden.
            if (profile.rating != 0) {
                views.driverRatingNumberText.setVisibility(View.VISIBLE);
                views.driverRatingLayout.setVisibility(View.VISIBLE);

                views.driverRatingNumberText.setText(String.format(Locale.getDefault(), getString(R.string.account_profile_driver_rating_number), ratingFormat.format(profile.rating)));
                // The star count is the rounded rating: 4.5 gives 5 and 4.49 gives 4.
                AppUtils.showRating(getActivity(), views.driverRatingLayout, (int) Math.round(profile.rating));
            } else {
                views.driverRatingNumberText.setVisibility(View.GONE);
                views.driverRatingLayout.setVisibility(View.GONE);
            }

            // The finished-order count is filled into a format string resource.
            views.driverOrderFinishText.setText(String.format(Locale.getDefault(), getString(R.string.account_profile_driver_order_finish), profile.orderFinishCount));
        } else {
            views.driverLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The button is disabled before sending so repeated taps cannot queue more requests;
     * sendVerifyEmail re-enables it on each failure path and hides it on success.
     */
    private void requestVerifyEmail() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                views.emailVerifiedWarningButton.setEnabled(false);
                sendVerifyEmail();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendVerifyEmail() {
        // Overwrites the shared request field, so after this call onStop cancels the verify
        // request rather than the profile load.
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ACCOUNT_VERIFY_EMAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "account_verify_email", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean hasError = jsonResponse.getBoolean(AppUtils.KEY_ERROR);

                    if (hasError) {
                        // Re-enabled so the user can retry after a server-reported error.
                        views.emailVerifiedWarningButton.setEnabled(true);

                        String errorMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", "account_verify_email", AppUtils.LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        // On success the warning is hidden while still disabled, so it cannot be
                        // tapped again until a later bind shows it.
                        views.emailVerifiedWarningButton.setVisibility(View.GONE);

                        // The server's success text is read from the same key used for error
                        // messages.
                        String responseMessage = jsonResponse.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Toast.makeText(getContext(), responseMessage, Toast.LENGTH_SHORT).show();

                        // The field is optional; only the value 1 opens the code-entry screen, and
                        // absent or other values end with the toast alone.
                        if (!jsonResponse.isNull("verified_email_type")) {
                            int verifiedEmailType = jsonResponse.getInt("verified_email_type");
                            if (verifiedEmailType == 1) {
                                Intent intent = new Intent(getContext(), VerifyEmailActivity.class);
                                startActivityForResult(intent, AppUtils.REQUEST_VERIFY_EMAIL);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply also re-enables the button so the request can be retried.
                    views.emailVerifiedWarningButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "account_verify_email", AppUtils.LOG_ERROR, error.getMessage()));

                views.emailVerifiedWarningButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Unlike the profile load, no app UID is sent.
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request, "account_verify_email");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ACCOUNT_EDIT and REQUEST_VERIFY_EMAIL reload only on RESULT_OK, while
        // REQUEST_LOGIN acts on any result code.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppUtils.REQUEST_ACCOUNT_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                refreshVisibility();
            }
        } else if (requestCode == AppUtils.REQUEST_LOGIN) {
            // After logout and login, the app restarts from AppViewActivity and the host activity
            // is finished, so the old profile screen leaves the back stack.
            Intent intent = new Intent(getContext(), AppViewActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else if (requestCode == AppUtils.REQUEST_VERIFY_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                refreshVisibility();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        rootView = inflater.inflate(R.layout.frg_act_prf, container, false);
        views = new ProfileViews(rootView);
        // The holder is stored as the root view's tag.
        rootView.setTag(views);

        // Must follow the holder creation, since bindListeners and the first refresh read views.
        bindListeners();

        return rootView;
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering that request's callbacks, so they cannot touch
        // views after stop; an earlier request that was overwritten in the field is not cancelled.
        if (request != null) {
            request.cancel();
        }

        super.onStop();
    }


    /**
     * Looks up every widget once per inflation; each cast must match the layout's view type, or
     * construction fails with a ClassCastException.
     */
    public static class ProfileViews {
        public final RelativeLayout noConnectionLayout;
        public final Button noConnectionButton;
        public final RelativeLayout balanceLayout;
        public final RelativeLayout driverLayout;
        public final LinearLayout driverRatingLayout;
        public final RelativeLayout profileLayout;
        public final ImageView photo;
        public final ImageButton editSettingButton;
        public final Button editProfileButton;
        public final Button logoutButton;
        public final TextView usernameText;
        public final TextView nameText;
        public final TextView bioText;
        public final TextView balanceAppText;
        public final Button balanceTotalButton;
        public final Button balanceTopupButton;
        public final Button balanceWithdrawButton;
        public final TextView driverRatingNumberText;
        public final TextView driverOrderFinishText;
        public final Button emailVerifiedWarningButton;

        public ProfileViews(View root) {
            balanceLayout = (RelativeLayout) root.findViewById(R.id.balance_layout);
            driverLayout = (RelativeLayout) root.findViewById(R.id.driver_layout);
            driverRatingLayout = (LinearLayout) root.findViewById(R.id.account_driver_rating_layout);

            noConnectionLayout = (RelativeLayout) root.findViewById(R.id.no_connection_layout);
            noConnectionButton = (Button) root.findViewById(R.id.no_connection_button);

            profileLayout = (RelativeLayout) root.findViewById(R.id.profile_layout);
            photo = (ImageView) root.findViewById(R.id.account_photo);
            editSettingButton = (ImageButton) root.findViewById(R.id.button_edit_setting);
            editProfileButton = (Button) root.findViewById(R.id.button_edit_profile);
            logoutButton = (Button) root.findViewById(R.id.button_logout);
            usernameText = (TextView) root.findViewById(R.id.account_username);
            nameText = (TextView) root.findViewById(R.id.account_name);
            bioText = (TextView) root.findViewById(R.id.account_bio);
            balanceAppText = (TextView) root.findViewById(R.id.account_balance_app);
            balanceTotalButton = (Button) root.findViewById(R.id.account_balance_total);
            balanceTopupButton = (Button) root.findViewById(R.id.account_balance_topup);
            balanceWithdrawButton = (Button) root.findViewById(R.id.account_balance_withdraw);
            driverRatingNumberText = (TextView) root.findViewById(R.id.account_driver_rating_number);
            driverOrderFinishText = (TextView) root.findViewById(R.id.account_driver_order_finish);
            emailVerifiedWarningButton = (Button) root.findViewById(R.id.email_verified_warning);
        }
    }


}
