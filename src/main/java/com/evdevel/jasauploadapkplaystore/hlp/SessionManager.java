package com.evdevel.jasauploadapkplaystore.hlp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's session and the app settings saved from the last view_app reply, kept in
 * SharedPreferences. String getters return "" when nothing is saved, because their values are
 * posted as request params and Volley refuses null values.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";

    // Login state
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DRIVER = "driver";

    // Login settings (saveLoginSettings)
    private static final String KEY_WHITE_LABEL_FLAG = "white_label_flag";
    private static final String KEY_URL_PRIVACY = "url_privacy";
    private static final String KEY_URL_TERM = "url_term";
    private static final String KEY_URL_FORGOT_PASSWORD = "url_forgot_password";
    private static final String KEY_DRIVER_HIDE_MAIN_FLAG = "driver_hide_main_flag";
    private static final String KEY_LOGIN_CONTACT_FLAG = "login_contact_flag";
    private static final String KEY_LOGIN_CONTACT_NUMBER = "login_contact_number";

    // Theme settings (saveThemeSettings)
    private static final String KEY_PRIMARY_COLOR = "primary_color";
    private static final String KEY_ACCENT_COLOR = "accent_color";
    private static final String KEY_CUSTOM_STYLE = "custom_style";
    private static final String KEY_TITLE_COLOR = "title_color";
    private static final String KEY_DARK_ICONS_FLAG = "dark_icons_flag";

    // Splash settings (saveSplashSettings)
    private static final String KEY_SPLASH_FLAG = "splash_flag";
    private static final String KEY_SPLASH_COLOR = "splash_color";
    private static final String KEY_SPLASH_LOGO = "splash_logo";
    private static final String KEY_SPLASH_TYPE = "splash_type";

    // Raw view_app reply, replayed when offline
    private static final String KEY_APP_RESPONSE = "app_response";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // MODE_PRIVATE keeps the file to this app. Every instance reads the same "session" file,
        // so one instance sees values that another has written.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // region == Login state ==

    /**
     * Stores the auth token of a login or a registration; a stored token means logged in.
     */
    public void setApiToken(String token) {
        // apply() updates the in-memory values at once and writes to disk later, so a getter
        // called right after already sees the new token. A null token removes the key, which then
        // reads back as "".
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public boolean isLoggedIn() {
        // An empty saved token counts as logged out, the same as no token at all.
        return getToken().length() > 0;
    }

    public void setDriver(boolean driver) {
        prefs.edit().putBoolean(KEY_DRIVER, driver).apply();
    }

    public boolean isDriver() {
        return prefs.getBoolean(KEY_DRIVER, false);
    }

    /**
     * Ends the login; theme, splash, login settings and the saved app reply stay for the app view
     * that is started next.
     */
    public void logoutUser() {
        // Only these two keys are removed, in a single edit.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_DRIVER).apply();
    }
    // endregion

    // region == Login settings ==

    /**
     * The tier flags (silver, gold, platinum) are read by no screen, so they are not kept.
     */
    public void saveLoginSettings(boolean silver, boolean gold, boolean platinum, int whiteLabelFlag,
                                  String urlPrivacy, String urlTerm, String urlForgotPassword,
                                  int driverHideMainFlag, int loginContactFlag, String loginContactNumber) {
        // A single editor and a single apply() write all of these fields together.
        prefs.edit()
                .putInt(KEY_WHITE_LABEL_FLAG, whiteLabelFlag)
                .putString(KEY_URL_PRIVACY, urlPrivacy)
                .putString(KEY_URL_TERM, urlTerm)
                .putString(KEY_URL_FORGOT_PASSWORD, urlForgotPassword)
                .putInt(KEY_DRIVER_HIDE_MAIN_FLAG, driverHideMainFlag)
                .putInt(KEY_LOGIN_CONTACT_FLAG, loginContactFlag)
                .putString(KEY_LOGIN_CONTACT_NUMBER, loginContactNumber)
                .apply();
    }

    public boolean isWhiteLabel() {
        // Only a flag of 1 counts as white label. A missing key reads as 0.
        return prefs.getInt(KEY_WHITE_LABEL_FLAG, 0) == 1;
    }

    /**
     * Null when the app names none; the caller then uses AppUtils.URL_PRIVACY.
     */
    public String getAppViewPrivacyUrl() {
        // Only a missing key gives null here. A saved "" comes back as "", not null.
        return prefs.getString(KEY_URL_PRIVACY, null);
    }

    /**
     * Null when the app names none; the caller then uses AppUtils.URL_TERMS.
     */
    public String getAppViewTermUrl() {
        return prefs.getString(KEY_URL_TERM, null);
    }

    public String getForgotPasswordUrl() {
        String url = prefs.getString(KEY_URL_FORGOT_PASSWORD, null);
        // Mapped from null to "" so the value can be posted as a param.
        return url == null ? "" : url;
    }

    public int getDriverHideMainFlag() {
        return prefs.getInt(KEY_DRIVER_HIDE_MAIN_FLAG, 0);
    }

    public int getLoginContactFlag() {
        return prefs.getInt(KEY_LOGIN_CONTACT_FLAG, 0);
    }

    public String getLoginContactNumber() {
        String number = prefs.getString(KEY_LOGIN_CONTACT_NUMBER, null);
        return number == null ? "" : number;
    }
    // endregion

    // region == Theme settings ==

    /**
     * The dark primary colour is read by no screen, so it is not kept.
     */
    public void saveThemeSettings(int primaryColor, int primaryDarkColor, int accentColor,
                                  boolean customStyleEnabled, int titleColor, int darkIconsFlag) {
        prefs.edit()
                .putInt(KEY_PRIMARY_COLOR, primaryColor)
                .putInt(KEY_ACCENT_COLOR, accentColor)
                .putBoolean(KEY_CUSTOM_STYLE, customStyleEnabled)
                .putInt(KEY_TITLE_COLOR, titleColor)
                .putInt(KEY_DARK_ICONS_FLAG, darkIconsFlag)
                .apply();
    }

    /**
     * Whether the saved colours apply; when not, the app's own colours do.
     */
    public boolean isCustomStyleEnabled() {
        return prefs.getBoolean(KEY_CUSTOM_STYLE, false);
    }

    public int getPrimaryColor() {
        // 0 is the ARGB int 0x00000000, which is fully transparent.
        return prefs.getInt(KEY_PRIMARY_COLOR, 0);
    }

    public int getAccentColor() {
        return prefs.getInt(KEY_ACCENT_COLOR, 0);
    }

    /**
     * -1 means unset.
     */
    public int getTitleColor() {
        // -1 is also the ARGB int 0xFFFFFFFF, which is opaque white. A saved white therefore reads
        // the same as unset.
        return prefs.getInt(KEY_TITLE_COLOR, -1);
    }

    /**
     * True when the saved theme asks for the dark (*_black) icons and layouts.
     */
    public boolean useDarkIcons() {
        // A dark-icons flag of 1 is ignored unless custom style is also enabled.
        return isCustomStyleEnabled() && prefs.getInt(KEY_DARK_ICONS_FLAG, 0) == 1;
    }
    // endregion

    // region == Splash settings ==
    public void saveSplashSettings(int splashFlag, int splashColor, String splashLogo, int splashType) {
        prefs.edit()
                .putInt(KEY_SPLASH_FLAG, splashFlag)
                .putInt(KEY_SPLASH_COLOR, splashColor)
                .putString(KEY_SPLASH_LOGO, splashLogo)
                .putInt(KEY_SPLASH_TYPE, splashType)
                .apply();
    }

    public int getSplashFlag() {
        return prefs.getInt(KEY_SPLASH_FLAG, 0);
    }

    public int getSplashColor() {
        return prefs.getInt(KEY_SPLASH_COLOR, 0);
    }

    public String getSplashLogo() {
        String logo = prefs.getString(KEY_SPLASH_LOGO, null);
        return logo == null ? "" : logo;
    }

    public int getSplashType() {
        return prefs.getInt(KEY_SPLASH_TYPE, 0);
    }
    // endregion

    // region == App reply ==
    public void saveAppResponse(String response) {
        // A null response removes the key, so the next getAppResponse() returns "{}".
        prefs.edit().putString(KEY_APP_RESPONSE, response).apply();
    }

    /**
     * "{}" when nothing was saved yet, so an offline first start parses to an empty reply.
     */
    public String getAppResponse() {
        String response = prefs.getString(KEY_APP_RESPONSE, null);
        return response == null ? "{}" : response;
    }
    // endregion
}
