package com.evdevel.jasauploadapkplaystore.hlp;

/**
 * Build-time switches of the app's web views and file chooser.
 */
public class AppConstants {
    // File chooser of the app view's web pages
    public static final boolean FILE_UPLOAD_ENABLED = true;
    public static final boolean CAMERA_UPLOAD_ENABLED = true;
    public static final String UPLOAD_FILE_TYPE = "*/*";

    // Web view settings
    public static final boolean JAVASCRIPT_ENABLED = true;
    public static final boolean JAVASCRIPT_DISABLED = false;
    public static final boolean SAVE_FORM_DATA = false;
    public static final boolean SUPPORT_ZOOM = true;
    public static final boolean GEOLOCATION_ENABLED = true;
    public static final boolean CACHE_ENABLED = true;
    /**
     * Stays false in release builds.
     */
    public static final boolean DEBUG = false;
    public static final boolean DOM_STORAGE_ENABLED = true;
    public static final boolean ALLOW_FILE_ACCESS = true;
}
