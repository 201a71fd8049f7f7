package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as the server describes it: theme, splash, login settings, ads, layout and tabs.
 * Colours come as "#RRGGBB" text.
 */
public class AppDetail {
    public int primaryColor;
    public int primaryDarkColor;
    public int accentColor;
    /** The server's colours and ads are used. */
    public boolean customStyleEnabled;
    /** Toolbar title colour; -1 = not set. */
    public int titleColor;
    /** 1 = dark icons on light bars. */
    public int darkIconsFlag;
    /** 1 = show a splash screen. */
    public int splashFlag;
    public int splashColor;
    /** Splash logo file name; "" when none. */
    public String splashLogo;
    /** 1 = full-screen splash, else centred. */
    public int splashType;

    /* Login screen settings, under the same keys as in a need_login reply. */
    public boolean silver;
    public boolean gold;
    public boolean platinum;
    public int whiteLabelFlag;
    public String urlPrivacy;
    public String urlTerm;
    public String urlForgotPassword;
    public int driverHideMainFlag;
    public int loginContactFlag;
    public String loginContactNumber;

    /** The user as driver of this app: 0 none, 1 waiting for approval, 2 approved. */
    public int driverStatus;
    /** The driver's vehicle, one of CartItem.VEHICLE_*. */
    public int vehicleType;
    /** 0 and 1 = tabs, 2 = navigation drawer. */
    public int layoutType;
    /** 1 = search box instead of the title. */
    public int searchBarFlag;
    public String searchHint;
    public String name;
    /** 1 = show ads. */
    public int adsFlag;
    public String adMobAppId;
    public int bannerAdFlag;
    public String bannerAdUnitId;
    public int interstitialAdFlag;
    public String interstitialAdUnitId;
    /** An interstitial ad on every this-many views; at least 1. */
    public int interstitialAdInterval;
    /** 1 = ask for reviews of finished orders. */
    public int checkReviewFlag;
    public boolean cartEnabled;
    /** 0 = show the chat menu. */
    public int hideChatFlag;
    /** Not 0 = hide the login menu. */
    public int hideAnonymousMenuFlag;
    /** Background images and the call-to-action and HTML components. */
    public boolean extendedFeatures;
    public List<AppMenuItem> tabs;
    /** The tab shown now; -1 = none. */
    public int currentTabIndex;

    /**
     * mode is the caller's variant (7 = the home screen); every key is read optionally.
     */
    public AppDetail(JSONObject json, int mode) {
        // A missing or empty colour gives the fallback. Any other text must parse, or
        // Color.parseColor throws and the constructor fails.
        primaryColor = Json.color(json, "primary_color", 0);
        primaryDarkColor = Json.color(json, "primary_dark_color", 0);
        accentColor = Json.color(json, "accent_color", 0);
        customStyleEnabled = json.optBoolean("custom_style_enabled");
        // -1 is the int of opaque white, so a "#FFFFFF" title colour reads the same as one that is
        // not set.
        titleColor = Json.color(json, "title_color", -1);
        darkIconsFlag = json.optInt("dark_icons_flag");
        splashFlag = json.optInt("splash_flag");
        splashColor = Json.color(json, "splash_color", 0);
        String logo = Json.str(json, "splash_logo");
        // splashLogo is never null, so callers can test it with isEmpty alone.
        splashLogo = logo != null ? logo : "";
        splashType = json.optInt("splash_type");

        // Only exactly 1 turns a plan flag on; 0, 2 or a missing key all give false.
        silver = json.optInt("silver_flag") == 1;
        gold = json.optInt("gold_flag") == 1;
        platinum = json.optInt("platinum_flag") == 1;
        whiteLabelFlag = json.optInt("white_label_flag");
        urlPrivacy = Json.str(json, "url_privacy");
        urlTerm = Json.str(json, "url_term");
        urlForgotPassword = Json.str(json, "url_forgot_password");
        driverHideMainFlag = json.optInt("driver_hide_main_flag");
        loginContactFlag = json.optInt("login_contact_flag");
        loginContactNumber = Json.str(json, "login_contact_number");

        driverStatus = json.optInt("driver_status");
        vehicleType = json.optInt("vehicle_type");
        layoutType = json.optInt("layout_type");
        searchBarFlag = json.optInt("search_bar_flag");
        searchHint = Json.str(json, "search_hint");
        name = Json.str(json, "name");
        adsFlag = json.optInt("ads_flag");
        adMobAppId = Json.str(json, "ad_mob_app_id");
        bannerAdFlag = json.optInt("banner_ad_flag");
        bannerAdUnitId = Json.str(json, "banner_ad_unit_id");
        interstitialAdFlag = json.optInt("interstitial_ad_flag");
        interstitialAdUnitId = Json.str(json, "interstitial_ad_unit_id");
        // The fallback 1 applies only when the key is missing or not a number. A sent 0 is kept.
        interstitialAdInterval = json.optInt("interstitial_ad_interval", 1);
        checkReviewFlag = json.optInt("check_review_flag");
        cartEnabled = json.optBoolean("cart_enabled");
        hideChatFlag = json.optInt("hide_chat_flag");
        hideAnonymousMenuFlag = json.optInt("hide_anonymous_menu_flag");
        extendedFeatures = json.optBoolean("extended_features");

        tabs = new ArrayList<>();
        JSONArray tabArray = json.optJSONArray("tabs");
        // Entries that are not JSON objects are skipped, so a tab's index may differ from its
        // place in the JSON array.
        for (int i = 0; tabArray != null && i < tabArray.length(); i++) {
            JSONObject tab = tabArray.optJSONObject(i);
            if (tab != null) {
                tabs.add(new AppMenuItem(tab));
            }
        }
        // -1 when there are no tabs, so callers must check it before tabs.get.
        currentTabIndex = tabs.isEmpty() ? -1 : 0;
    }
}
