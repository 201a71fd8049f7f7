/*
 * Fetches a view description from the server, keeps the raw reply in the session store, and builds
 * the screen from it. The screen is either a driver screen with an info or registration fragment,
 * or a general screen with a toolbar title or search box, optional banner and interstitial ads,
 * and an AppViewFragment. Control runs from onCreate, through an optional wait for a splash logo,
 * to loadAppView, then to a live request or the saved reply, and on to handleAppResponse, which
 * may send the user to LoginActivity instead. onActivityResult reloads after a successful login
 * and closes the screen when a login the server demanded is cancelled. It also completes the
 * file-chooser callbacks that the WebChromeClient built here starts. The appInfo field is shared
 * state: the menu, back handling, ads and onRestart all read it, and it stays null until a reply
 * containing an "app" object is handled.
 */
package com.evdevel.jasauploadapkplaystore.act.ap;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.act.AccountActivity;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutActivity;
import com.evdevel.jasauploadapkplaystore.act.driver.DriverInfoActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderGiveReviewActivity;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverInfoFragment;
import com.evdevel.jasauploadapkplaystore.fragment.driver.DriverRegisterFragment;
import com.evdevel.jasauploadapkplaystore.b.search.AppViewFragment;
import com.evdevel.jasauploadapkplaystore.model.AppDetail;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.AppConstants;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Volley listener, Glide listener and location listener below calls back on the main thread,
 * so they can touch views and fields directly. Fields set by one reply, such as appInfo,
 * loginRequired and interstitialAd, are read later by menu, back-press and result callbacks.
 */
public class AppViewActivity extends AppCompatActivity
{

    private static final String TAG = AppViewActivity.class.getSimpleName();

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private SearchView toolbarSearch;
    /**
     * Names which view the server is asked for. onCreate sets it from the EXTRA_SELLER_UID extra,
     * or from app_view_uid when that extra is absent, and requestAppView sends it as view_uid.
     */
    private String viewUid;
    /**
     * Set when a login is started because the view cannot be shown without one, and cleared by
     * loadAppView. onActivityResult reloads the view after login only while it is set, and
     * onRestart skips its reload while it is set.
     */
    private boolean loginRequired;
    /**
     * True while a login that the screen itself demanded is open. A cancelled login then finishes
     * this activity. The menu's login item clears it, so cancelling a login the user chose keeps
     * the screen.
     */
    private boolean loginPending = false;
    private SessionManager prefs;
    /**
     * Holds only the most recently created request, because each request method overwrites it.
     * onStop therefore cancels just that one.
     */
    private StringRequest volleyRequest;
    /**
     * Created only when the reply enables ads and the interstitial flag is 1. It stays null
     * otherwise.
     */
    private InterstitialAd interstitialAd;
    /**
     * Counts calls to showInterstitialAd and is reset to 0 in onCreate. The modulo check there
     * decides which calls show an ad.
     */
    private int viewCount;

    /**
     * Created in onCreate before any menu build can call requestLocationUpdates.
     */
    FusedLocationProviderClient locationClient;

    /**
     * Single-result callback, used in onActivityResult only below Lollipop.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Multi-result callback kept from onShowFileChooser until onActivityResult passes it the
     * chosen Uris. A new chooser first completes any earlier one with null.
     */
    private ValueCallback<Uri[]> uploadCallbacks;
    private WebChromeClient chromeClient;
    /**
     * A "file:" URI string for the camera output file. It is used as the upload result when the
     * chooser returns without a data intent.
     */
    private String photoPath;

    /**
     * These static switches are copied from AppConstants when the class loads. They gate both the
     * chooser and the permission request.
     */
    static boolean fileChooserEnabled = AppConstants.FILE_UPLOAD_ENABLED;
    static boolean cameraEnabled = AppConstants.CAMERA_UPLOAD_ENABLED;
    private static String fileMimeType = AppConstants.UPLOAD_FILE_TYPE;

    /**
     * Null until a reply containing an "app" object has been parsed. Many methods return early or
     * skip items while it is null.
     */
    private AppDetail appInfo;

    /**
     * Only ACTION_SEARCH intents are acted on: the query extra is handed to SearchAct as
     * EXTRA_SEARCH_QUERY. Any other intent is ignored.
     */
    private void handleSearchIntent(Intent intent) {
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(android.app.SearchManager.QUERY);
            Intent searchIntent = new Intent(this, SearchAct.class);
            searchIntent.putExtra(AppUtils.EXTRA_SEARCH_QUERY, query);
            startActivity(searchIntent);
        }
    }

    /**
     * The location post carries the token and app uid, and the server response is only
     * logged.
     */
    private void sendDriverLocation(final Location location) {
        // Latitude and longitude are added only for a non-null location and sent as decimal
        // strings, so 52.5 becomes "52.5". The only caller passes a non-null location. Errors are
        // logged and nothing is retried.
        volleyRequest = new StringRequest(Request.Method.POST, AppUtils.URL_UPDATE_ACCOUNT_DRIVER_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "update_account_driver_location", AppUtils.LOG_RESPONSE, response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "update_account_driver_location", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The parameters are rebuilt each time Volley asks for them, so the token is read
                // at send time rather than when the request is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, prefs.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                if(location != null) {
                    params.put("driver_lat", String.valueOf(location.getLatitude()));
                    params.put("driver_lng", String.valueOf(location.getLongitude()));
                }
                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(volleyRequest, "update_account_driver_location");
    }

    /**
     * Parses a view reply, whether live or saved, and picks one of three outcomes: demand a login,
     * build the screen, or show the server's error message. Every JSON failure is caught and only
     * printed. A malformed reply, or one missing the error field, therefore leaves the screen
     * exactly as it was.
     */
    private void handleAppResponse(String response, String tag_string_req) {
        try
        {
            boolean needLogin;
            JSONObject jObj = new JSONObject(response);
            boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);
            if (!error) {
                // An absent or null need_login counts as false, so the reply goes on to build the
                // view.
                if(jObj.isNull("need_login")) {
                    needLogin = false;
                } else {
                    needLogin = jObj.getBoolean("need_login");
                }
                // For a login demand, each setting is read from the top level of the reply and
                // defaults to false, 0 or null when missing. A flag counts as true only when it is
                // exactly 1, so silver_flag 2 gives false.
                if(needLogin) {
                    loginRequired = true;
                    loginPending = true;
                    boolean silver = false;
                    if(!(jObj.isNull("silver_flag"))) {
                        silver = (jObj.getInt("silver_flag") == 1);
                    }
                    boolean gold = false;
                    if(!(jObj.isNull("gold_flag"))) {
                        gold = (jObj.getInt("gold_flag") == 1);
                    }
                    boolean platinum = false;
                    if(!(jObj.isNull("platinum_flag"))) {
                        platinum = (jObj.getInt("platinum_flag") == 1);
                    }
                    int white_label_flag = 0;
                    if(!(jObj.isNull("white_label_flag"))) {
                        white_label_flag = jObj.getInt("white_label_flag");
                    }
                    String url_privacy = null;
                    if(!(jObj.isNull("url_privacy"))) {
                        url_privacy = jObj.getString("url_privacy");
                    }
                    String url_term = null;
                    if(!(jObj.isNull("url_term"))) {
                        url_term = jObj.getString("url_term");
                    }
                    String url_forgot_password = null;
                    if(!(jObj.isNull("url_forgot_password"))) {
                        url_forgot_password = jObj.getString("url_forgot_password");
                    }
                    int driver_hide_main_flag = 0;
                    if(!(jObj.isNull("driver_hide_main_flag"))) {
                        driver_hide_main_flag = jObj.getInt("driver_hide_main_flag");
                    }
                    int login_contact_flag = 0;
                    if(!(jObj.isNull("login_contact_flag"))) {
                        login_contact_flag = jObj.getInt("login_contact_flag");
                    }
                    String login_contact_number = null;
                    if(!(jObj.isNull("login_contact_number"))) {
                        login_contact_number = jObj.getString("login_contact_number");
                    }
                    // The settings are stored in the session before LoginActivity opens, with the
                    // same argument order used for the settings taken from appInfo further down.
                    prefs.saveLoginSettings(silver, gold, platinum, white_label_flag, url_privacy, url_term, url_forgot_password, driver_hide_main_flag, login_contact_flag, login_contact_number);
                    Toast.makeText(this, getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    // The result returns to onActivityResult under REQUEST_LOGIN. Because
                    // loginPending was set, a cancel there finishes this activity.
                    startActivityForResult(loginIntent, AppUtils.REQUEST_LOGIN);
                } else {
                    // A successful reply with no "app" object builds nothing. appInfo keeps its
                    // previous value, which is null on a first load.
                    if(jObj.isNull("app")) {
                        return;
                    }
                    JSONObject app = jObj.getJSONObject("app");
                    // appInfo is replaced before the settings are stored. The splash flag, colour,
                    // logo and type saved here are what onCreate reads on the next start to draw
                    // the splash screen.
                    appInfo = new AppDetail(app, 7);

                    prefs.saveThemeSettings(appInfo.primaryColor, appInfo.primaryDarkColor, appInfo.accentColor, appInfo.customStyleEnabled, appInfo.titleColor, appInfo.darkIconsFlag);
                    prefs.saveSplashSettings(appInfo.splashFlag, appInfo.splashColor, appInfo.splashLogo, appInfo.splashType);
                    prefs.saveLoginSettings(appInfo.silver, appInfo.gold, appInfo.platinum, appInfo.whiteLabelFlag, appInfo.urlPrivacy, appInfo.urlTerm, appInfo.urlForgotPassword, appInfo.driverHideMainFlag, appInfo.loginContactFlag, appInfo.loginContactNumber);

                    // The driver screen is chosen only when the app_type resource is 1 and the
                    // session marks the user as a driver. Every other combination builds the
                    // general screen.
                    if (getResources().getInteger(R.integer.app_type) == 1 && prefs.isDriver())
                    {
                        if (prefs.isLoggedIn()) {
                            // The driver screen always uses act_ap_view, shows the app name as its
                            // title, and hides both the search box and the ad frame.
                            setContentView(R.layout.act_ap_view);

                            toolbar = (Toolbar) findViewById(R.id.toolbar);
                            toolbar.setBackgroundColor(AppUtils.getPrimaryColor(this));
                            setSupportActionBar(toolbar);

                            if (getSupportActionBar() != null) {
                                setTitle(null);
                            }

                            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

                            toolbarSearch = (SearchView) findViewById(R.id.toolbar_search);

                            toolbarTitle.setText(getString(R.string.app_name));
                            toolbarTitle.setVisibility(View.VISIBLE);
                            if (appInfo.customStyleEnabled && appInfo.titleColor != -1) {
                                toolbarTitle.setTextColor(appInfo.titleColor);
                            }
                            toolbarSearch.setVisibility(View.GONE);

                            FrameLayout frameAd = (FrameLayout) findViewById(R.id.ad_layout);
                            frameAd.setVisibility(View.GONE);

                            // A driverStatus of 2 shows DriverInfoFragment. Any other value shows
                            // the registration fragment, with an extra wait message when the value
                            // is 1.
                            if (appInfo.driverStatus == 2) {
                                DriverInfoFragment incomingFragment = new DriverInfoFragment();
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, incomingFragment).commit();
                            } else {
                                if (appInfo.driverStatus == 1) {
                                    Toast.makeText(this, getString(R.string.account_driver_register_wait), Toast.LENGTH_LONG).show();
                                }
                                DriverRegisterFragment registerFragment = new DriverRegisterFragment();
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, registerFragment).commit();
                            }

                            // The menu is rebuilt now that appInfo exists. For a logged-in user,
                            // onCreateOptionsMenu built nothing beyond the info item before this
                            // point.
                            invalidateOptionsMenu();
                        } else {
                            // A driver who is not logged in gets the same login demand as a
                            // server-requested login, including finishing the screen on cancel.
                            loginRequired = true;
                            loginPending = true;
                            Toast.makeText(this, getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
                            Intent loginIntent = new Intent(this, LoginActivity.class);
                            startActivityForResult(loginIntent, AppUtils.REQUEST_LOGIN);
                        }
                    } else {
                        // A layoutType of 2 picks act_ap_view_dr. Both layouts must contain the
                        // toolbar, toolbar_title, toolbar_search, ad_layout and container ids that
                        // are looked up below.
                        if (appInfo.layoutType == 2) {
                            setContentView(R.layout.act_ap_view_dr);
                        } else {
                            setContentView(R.layout.act_ap_view);
                        }

                        toolbar = (Toolbar) findViewById(R.id.toolbar);
                        toolbar.setBackgroundColor(AppUtils.getPrimaryColor(this));
                        setSupportActionBar(toolbar);

                        if(getSupportActionBar() != null) {
                            setTitle(null);
                        }

                        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

                        toolbarSearch = (SearchView) findViewById(R.id.toolbar_search);

                        // A searchBarFlag of 1 replaces the title with the search box. Its
                        // searchable info comes from this component, so a submitted query comes
                        // back as an ACTION_SEARCH intent, and handleSearchIntent forwards it when
                        // it arrives through onNewIntent.
                        if(appInfo.searchBarFlag == 1) {
                            toolbarTitle.setVisibility(View.GONE);

                            toolbarSearch.setVisibility(View.VISIBLE);
                            android.app.SearchManager searchManager = (android.app.SearchManager) getSystemService(Context.SEARCH_SERVICE);
                            toolbarSearch.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                            // Turning off focus and clearing it keeps the search field from taking
                            // focus as soon as the screen is built.
                            toolbarSearch.setFocusable(false);
                            toolbarSearch.setIconifiedByDefault(false);
                            toolbarSearch.setQueryHint(appInfo.searchHint);
                            toolbarSearch.clearFocus();
                        }
                        else
                        {
                            toolbarTitle.setText(appInfo.name);
                            toolbarTitle.setVisibility(View.VISIBLE);
                            // A titleColor of -1 leaves the layout's own text colour in place. Any
                            // other value is applied only when custom styling is on.
                            if(appInfo.customStyleEnabled && appInfo.titleColor != -1) {
                                toolbarTitle.setTextColor(appInfo.titleColor);
                            }
                            toolbarSearch.setVisibility(View.GONE);
                        }

                        FrameLayout frameAd = (FrameLayout) findViewById(R.id.ad_layout);
                        // Ads need both custom styling and adsFlag 1. MobileAds is initialised
                        // with the reply's app id before any ad loads.
                        if(appInfo.customStyleEnabled && appInfo.adsFlag == 1) {
                            MobileAds.initialize(this, appInfo.adMobAppId);

                            AdRequest adRequestBuilder = new AdRequest.Builder().build();
                            if(appInfo.bannerAdFlag == 1) {
                                frameAd.setVisibility(View.VISIBLE);
                                AdView ad = new AdView(this);
                                ad.setAdSize(AdSize.BANNER);
                                ad.setBackgroundColor(AppUtils.getPrimaryColor(this));
                                ad.setAdUnitId(appInfo.bannerAdUnitId);
                                ad.loadAd(adRequestBuilder);
                                // The frame is emptied first so that a reload, for example after
                                // login, does not stack a second banner.
                                frameAd.removeAllViews();
                                frameAd.addView(ad);
                            }
                            if(appInfo.interstitialAdFlag == 1) {
                                // The interstitial is preloaded here. showInterstitialAd shows it
                                // later, once the view counter reaches a multiple of the interval.
                                interstitialAd = new InterstitialAd(this);
                                interstitialAd.setAdUnitId(appInfo.interstitialAdUnitId);
                                interstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                        } else {
                            frameAd.setVisibility(View.GONE);
                        }

                        // Replacing the container fragment, rather than adding one, keeps a single
                        // AppViewFragment when the reply is handled more than once.
                        AppViewFragment incomingFragment = new AppViewFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, incomingFragment).commit();

                        // Layouts 0 and 1 count this first display as one view for the
                        // interstitial counter. Layout 2 does not count it.
                        if (appInfo.layoutType == 0 || appInfo.layoutType == 1) {
                            showInterstitialAd();
                        }

                        invalidateOptionsMenu();

                        // The review check runs only when the reply's flag is 1, and checkReviews
                        // further requires a connection and a login.
                        if(appInfo.checkReviewFlag == 1) {
                            checkReviews();
                        }
                    }
                }
            } else {
                // Get the error message
                String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                // If the error message field is missing, getString throws and the catch below
                // swallows it, so no toast appears.
                Log.e(TAG, String.format("[%s][%s] %s", tag_string_req, AppUtils.LOG_ERROR, errorMsg));
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the client that getChromeClient hands out. The permission request is not awaited, so
     * the chooser opens whether or not the user grants it. The method returns true even when the
     * chooser is disabled.
     */
    private void initChromeClient() {
        chromeClient = new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                requestStoragePermissions();

                if (fileChooserEnabled) {
                    // Any earlier callback that never got an answer is completed with null before
                    // the new one is kept.
                    if (uploadCallbacks != null) {
                        uploadCallbacks.onReceiveValue(null);
                    }
                    uploadCallbacks = callback;

                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    fileIntent.setType(fileMimeType);

                    // The camera entry is added as an extra initial intent. When the camera is
                    // disabled, no camera app resolves, or the file cannot be created, the array
                    // stays empty and only content pickers are listed.
                    Intent[] cameraIntent = new Intent[0];
                    if (cameraEnabled) {
                        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (photoIntent.resolveActivity(getPackageManager()) != null) {
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                                photoIntent.putExtra("PhotoPath", photoPath);
                            } catch (IOException ex) {
                                Log.e(TAG, "Image file creation failed", ex);
                            }
                            if (photoFile != null) {
                                // Absolute path /x/Pictures/file_a_b_123.jpg becomes
                                // "file:/x/Pictures/file_a_b_123.jpg". onActivityResult parses it
                                // back with Uri.parse when the result has no data intent.
                                photoPath = "file:" + photoFile.getAbsolutePath();
                                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                photoIntent = null;
                            }
                        }
                        if (photoIntent != null) {
                            cameraIntent = new Intent[]{photoIntent};
                        }
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntent);
                    // Request code 23 is the value onActivityResult checks to route the result to
                    // the upload callbacks.
                    startActivityForResult(chooserIntent, 23);
                }
                return true;
            }
        };
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. createTempFile adds its own unique
     * part between the prefix and the suffix, so two calls do not reuse a name. It throws
     * IOException when the file cannot be created, and the chooser then leaves out the camera.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "file_" + new SimpleDateFormat("yyyy_mm_ss").format(new Date()) + "_";
        return File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Posts the view request and caches the raw response before handling it, so it can be replayed
     * when offline or when a later load fails.
     */
    private void requestAppView() {
        final String tag_string_req = "view_app";

        volleyRequest = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_APP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", tag_string_req, AppUtils.LOG_RESPONSE, response));
                prefs.saveAppResponse(response);
                handleAppResponse(response, tag_string_req);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", tag_string_req, AppUtils.LOG_ERROR, error.getMessage()));
                // A failed load shows the saved reply, as an offline start does
                handleAppResponse(prefs.getAppResponse(), tag_string_req);
                Toast.makeText(AppViewActivity.this, R.string.no_connection_error_load_old_data, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The same parameters are sent for a live load and, in effect, for the saved
                // reply, which was fetched with whatever viewUid was in use at that time.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", viewUid);
                params.put(AppUtils.KEY_TOKEN, prefs.getToken());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(volleyRequest, tag_string_req);
    }

    /**
     * loginRequired is cleared first so that only a login demand in this reply sets it again. When
     * there is no network, the saved reply is handled at once, inside the caller, before this
     * method returns.
     */
    private void loadAppView() {
        loginRequired = false;

        if(AppUtils.isNetworkAvailable(this))
        {
            requestAppView();
        }
        else
        {
            String previousResponse = prefs.getAppResponse();
            handleAppResponse(previousResponse, "view_app");
            Toast.makeText(this, R.string.no_connection_error_load_old_data, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when offline or logged out, so the review check is skipped silently in those
     * cases.
     */
    private void checkReviews() {
        if(AppUtils.isNetworkAvailable(this) && prefs.isLoggedIn()) {
            requestReviewCheck();
        }
    }

    /**
     * Posts the token, language, app uid and app_type, the last as a decimal string such as "0".
     * Each order uid in the "orders" array opens its own review screen. Network errors are only
     * logged.
     */
    private void requestReviewCheck() {
        final String tag_string_req = "check_review";

        volleyRequest = new StringRequest(Request.Method.POST, AppUtils.URL_CHECK_REVIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", tag_string_req, AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        // Open the review screen for each order that still needs a review
                        if (!jObj.isNull("orders")) {
                            JSONArray orders = jObj.getJSONArray("orders");
                            for (int i = 0; i < orders.length(); i++) {
                                // With two uids in the array, two review activities are started in
                                // order, and the second ends up on top.
                                String order_uid = orders.getString(i);
                                Intent reviewIntent = new Intent(AppViewActivity.this, OrderGiveReviewActivity.class);
                                reviewIntent.putExtra(AppUtils.EXTRA_ORDER_ID, order_uid);
                                startActivity(reviewIntent);
                            }
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", tag_string_req, AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(AppViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", tag_string_req, AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, prefs.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                params.put(AppUtils.PARAM_APP_TYPE, String.valueOf(getResources().getInteger(R.integer.app_type)));
                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(volleyRequest, tag_string_req);
    }

    /**
     * Sends the last known location once per call rather than subscribing to updates, and only
     * when online and logged in. Without fine or coarse permission it asks for both and returns.
     * Nothing here retries after a grant, so a later call, such as the next menu build, sends the
     * location.
     */
    private void requestLocationUpdates() {
        if(AppUtils.isNetworkAvailable(this) && prefs.isLoggedIn())
        {
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, AppUtils.REQUEST_LOCATION_PERMISSION);
                Toast.makeText(this, getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                return;
            }
            locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<android.location.Location>()
            {
                @Override
                public void onSuccess(android.location.Location location)
                {
                    // getLastLocation can succeed with a null location when the device has no
                    // recent fix, and that case gets the same toast as a missing permission.
                    if(location != null) {
                        sendDriverLocation(location);
                    } else {
                        Toast.makeText(AppViewActivity.this, getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Returns null until onCreate has run initChromeClient.
     */
    public WebChromeClient getChromeClient()
    {
        return chromeClient;
    }

    /**
     * Maps 1 to fine location, 2 to external storage writing and 3 to the camera. Any other id
     * returns false without checking anything.
     */
    public boolean hasPermission(int permissionId)
    {
        switch(permissionId) {
            case 1: return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            case 2: return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            case 3: return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            default: return false;
        }
    }

    public void requestStoragePermissions() {
        // Both permissions are asked for by default. The branch below narrows the list to one
        // permission or returns without asking.
        String[] toAsk = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};

        // Ask for both only when both features are enabled and neither permission is granted yet
        if(!fileChooserEnabled || !cameraEnabled || hasPermission(2) || hasPermission(3)) {
            if (fileChooserEnabled && !hasPermission(2)) {
                toAsk = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else {
                if (cameraEnabled && !hasPermission(3)) {
                    toAsk = new String[]{android.Manifest.permission.CAMERA};
                } else {
                    // Reached when every enabled feature already has its permission, so no dialog
                    // is shown.
                    return;
                }
            }
        }

        ActivityCompat.requestPermissions(this, toAsk, 2);
    }

    /**
     * Returns null until a reply with an "app" object has been handled.
     */
    public AppDetail getAppInfo() {
        return appInfo;
    }

    /**
     * Counts one view per call and shows the ad when the count is a multiple of the interval and
     * the ad has finished loading. With an interval of 3, calls 3, 6 and 9 qualify. A qualifying
     * call whose ad is not yet loaded is simply skipped.
     */
    public void showInterstitialAd() {
        if(appInfo == null) {
            return;
        }
        viewCount++;
        if(appInfo.customStyleEnabled && appInfo.adsFlag == 1 && appInfo.interstitialAdFlag == 1 && viewCount % appInfo.interstitialAdInterval == 0 && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Once the ad is closed, the listener loads a fresh one, so a later qualifying count
            // has an ad ready.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == AppUtils.REQUEST_LOGIN)
        {
            if (resultCode == RESULT_OK)
            {
                if(loginRequired) {
                    loadAppView();
                }
                invalidateOptionsMenu();
            } else if(loginPending) {
                loginPending = false;
                finish();
            }
        } else {
            // Upload results are handled only when the app_type resource is 0. For other app
            // types, non-login results are ignored here.
            if (getResources().getInteger(R.integer.app_type) == 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {

                    // On Lollipop and above, every non-login result also sets the status bar to
                    // the primary colour before the callback is answered.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

                    Uri[] results = null;
                    // Any result other than a successful code 23, including a cancel, leaves
                    // results null, so the web page's chooser receives null.
                    if (resultCode == RESULT_OK && requestCode == 23) {
                        if (uploadCallbacks == null) {
                            return;
                        }

                        if (data == null) {
                            // A result with no data intent falls back to the camera file path
                            // stored when the chooser was opened.
                            if (photoPath != null) {
                                results = new Uri[]{Uri.parse(photoPath)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }

                    uploadCallbacks.onReceiveValue(results);
                    // The callback is cleared after its single answer, so the next
                    // onShowFileChooser starts fresh.
                    uploadCallbacks = null;
                } else {
                    // Below Lollipop only the single-Uri callback is answered, using
                    // data.getData() after a successful result.
                    if (requestCode == 23) {
                        if (uploadCallback == null)
                            return;

                        Uri result = null;
                        if (data != null && resultCode == RESULT_OK)
                            result = data.getData();

                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the current tab's WebView history and leaves the activity only
        // when that history is empty. A currentTabIndex of -1, or no appInfo yet, goes straight to
        // the default back action.
        WebView tabWebView = null;

        if(appInfo != null && appInfo.currentTabIndex != -1) {
            tabWebView = appInfo.tabs.get(appInfo.currentTabIndex).webView;
        }
        if(tabWebView != null && tabWebView.canGoBack()) {
            tabWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Shared item links: /s/<first id>/<second id>
        Uri data = this.getIntent().getData();
        if(data != null) {
            // Path /s/abc/xyz splits into [s, abc, xyz], so abc becomes the shared app uid and xyz
            // the shared item uid. Paths with three or fewer segments, or not starting with "s",
            // are ignored. This activity keeps loading underneath the opened item screen.
            List<String> pathSegments = data.getPathSegments();
            if(pathSegments.size() > 2) {
                if (pathSegments.get(0).equals("s")) {
                    Intent intent = new Intent(this, ItemViewActivity.class);
                    intent.putExtra(AppUtils.EXTRA_SHARED_APP_UID, pathSegments.get(1));
                    intent.putExtra(AppUtils.EXTRA_SHARED_ITEM_UID, pathSegments.get(2));
                    startActivity(intent);
                }
            }
        }

        // The counter restarts with each creation, so the interstitial interval counts from this
        // screen's start.
        viewCount = 0;

        // A seller's own view when a caller names one, else this app's home.
        viewUid = getIntent().getStringExtra(AppUtils.EXTRA_SELLER_UID);
        if (viewUid == null) {
            viewUid = getString(R.string.app_view_uid);
        }

        // prefs, the chrome client and the location client are set up before loadAppView, because
        // the reply handlers and the menu use them.
        if(savedInstanceState == null || appInfo == null)
        {
            initChromeClient();

            prefs = new SessionManager(this);

            locationClient = LocationServices.getFusedLocationProviderClient(this);

            // The splash screen is drawn only for white-label builds whose saved splash flag is 1,
            // using settings stored from an earlier reply. A splash type of 1 picks the full
            // layout, and any other value picks the centred layout.
            if(prefs.isWhiteLabel()) {
                if(prefs.getSplashFlag() == 1) {
                    setContentView(R.layout.act_splash);
                    FrameLayout main = (FrameLayout) findViewById(R.id.splash_frame);
                    main.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View splashFrame = inflater.inflate(prefs.getSplashType() == 1 ? R.layout.frame_splash_full : R.layout.frame_splash_center, null);
                    FrameLayout background = (FrameLayout) splashFrame.findViewById(R.id.background);
                    background.setBackgroundColor(prefs.getSplashColor());
                    ImageView logo = (ImageView) splashFrame.findViewById(R.id.logo);
                    main.addView(background);
                    String logoPath = prefs.getSplashLogo();
                    // With no stored logo path, the view loads at once with no wait.
                    if(logoPath.length() > 0) {
                        String logoUrl = AppUtils.IMAGE_BASE_URL + logoPath;
                        // The app view is loaded once the splash logo has finished loading
                        Glide.with(this).load(logoUrl).apply(AppUtils.getImageOptions()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loadAppView();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                loadAppView();
                                return false;
                            }
                        }).into(logo);
                    } else {
                        loadAppView();
                    }
                } else {
                    loadAppView();
                }
            } else {
                loadAppView();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        boolean darkIcons = prefs.useDarkIcons();

        if(!(prefs.isWhiteLabel())) {
            inflater.inflate(R.menu.info, menu);
        }

        if(prefs.isLoggedIn())
        {
            // Before the app view arrives there is nothing to build these items from; the reply
            // rebuilds the menu.
            if(appInfo == null) {
                return true;
            }
            // The driver item appears when driverStatus is 2, app_type is 0, and the user is
            // either not a driver or has the hide flag at 0. Its icon menu is chosen by
            // vehicleType and the icon shade. Unmatched types fall back to the generic driver
            // menu.
            if(appInfo.driverStatus == 2 && getResources().getInteger(R.integer.app_type) == 0 && (!(prefs.isDriver()) || prefs.getDriverHideMainFlag() == 0)) {
                if(darkIcons) {
                    if(appInfo.vehicleType == CartItem.VEHICLE_CAR) {
                        inflater.inflate(R.menu.car_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_MINI_TRUCK) {
                        inflater.inflate(R.menu.mini_truck_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_TRUCK) {
                        inflater.inflate(R.menu.truck_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_MINI_BUS) {
                        inflater.inflate(R.menu.mini_bus_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_BUS) {
                        inflater.inflate(R.menu.bus_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_TRICYCLE) {
                        inflater.inflate(R.menu.tricycle_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_SERVICE) {
                        inflater.inflate(R.menu.service_black, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_OTHER) {
                        inflater.inflate(R.menu.other_black, menu);
                    } else {
                        inflater.inflate(R.menu.driver_black, menu);
                    }
                } else {
                    if(appInfo.vehicleType == CartItem.VEHICLE_CAR) {
                        inflater.inflate(R.menu.car, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_MINI_TRUCK) {
                        inflater.inflate(R.menu.mini_truck, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_TRUCK) {
                        inflater.inflate(R.menu.truck, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_MINI_BUS) {
                        inflater.inflate(R.menu.mini_bus, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_BUS) {
                        inflater.inflate(R.menu.bus, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_TRICYCLE) {
                        inflater.inflate(R.menu.tricycle, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_SERVICE) {
                        inflater.inflate(R.menu.service, menu);
                    } else if(appInfo.vehicleType == CartItem.VEHICLE_OTHER) {
                        inflater.inflate(R.menu.other, menu);
                    } else {
                        inflater.inflate(R.menu.driver, menu);
                    }
                }

                // Each menu build that shows driver items also sends the last known location once.
                requestLocationUpdates();
            }

            // The cart, chat and user items are added in that order. Chat appears only when
            // hideChatFlag is 0, and the user item always appears for a logged-in user.
            if(appInfo.cartEnabled) {
                if(darkIcons) {
                    inflater.inflate(R.menu.cart_black, menu);
                } else {
                    inflater.inflate(R.menu.cart, menu);
                }
            }

            if(darkIcons) {
                if(appInfo.hideChatFlag == 0) {
                    inflater.inflate(R.menu.msg_black, menu);
                }
                inflater.inflate(R.menu.usr_black, menu);
            } else {
                if(appInfo.hideChatFlag == 0) {
                    inflater.inflate(R.menu.msg, menu);
                }
                inflater.inflate(R.menu.usr, menu);
            }
        } else {
            // With appInfo still null, the anonymous menu is shown. It is hidden only once a reply
            // sets hideAnonymousMenuFlag to a nonzero value.
            if(!(appInfo != null && appInfo.hideAnonymousMenuFlag != 0))
            {
                if(darkIcons) {
                    inflater.inflate(R.menu.anon_black, menu);
                }
                else {
                    inflater.inflate(R.menu.anon, menu);
                }
            }
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only search intents are handled. Other new intents are dropped, and getIntent still
        // returns the intent this activity was created with.
        handleSearchIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each known item starts its screen or dialog, then the call always falls through to the
        // superclass and returns its result.
        int id = item.getItemId();

        if(id == R.id.login) {
            // Clearing loginPending marks this login as the user's choice, so cancelling it does
            // not finish the activity.
            loginPending = false;
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(loginIntent, AppUtils.REQUEST_LOGIN);
        } else if(id == R.id.account) {
            Intent accountIntent = new Intent(this, AccountActivity.class);
            startActivity(accountIntent);
        } else if(id == R.id.chat) {
            Intent chatIntent = new Intent(this, ConversationActivity.class);
            // The chat screen is opened with message type 2 and mode 1, aimed at this app's own
            // uid.
            chatIntent.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
            chatIntent.putExtra(AppUtils.EXTRA_TARGET_ID, getString(R.string.app_view_uid));
            chatIntent.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
            startActivity(chatIntent);
        } else if(id == R.id.ct) {
            Intent ctIntent = new Intent(this, CheckoutActivity.class);
            startActivity(ctIntent);
        } else if(id == R.id.info) {
            // The dialog is created before its title, message and button are set, and its single
            // neutral button just dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.disclaimer_title));
            alert.setMessage(getString(R.string.disclaimer_content));
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } else if(id == R.id.driver) {
            Intent driverIntent = new Intent(this, DriverInfoActivity.class);
            startActivity(driverIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onStop cancels a view request still under way, so a home that never loaded (left during the
     * first load, or covered at once by a shared item) loads on return; not while a login the
     * server asked for is open, whose result reloads it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads only when no view has been parsed yet. Once appInfo exists, returning to the
        // screen keeps what is shown.
        if (appInfo == null && !loginRequired) {
            loadAppView();
        }
    }

    @Override
    public void onStop()
    {
        // A cancelled Volley request delivers neither its response nor its error, so the handlers
        // never touch this screen's views after it has stopped.
        if (volleyRequest != null) {
            volleyRequest.cancel();
        }
        super.onStop();
    }
}
