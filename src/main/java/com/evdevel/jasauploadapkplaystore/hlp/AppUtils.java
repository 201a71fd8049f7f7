package com.evdevel.jasauploadapkplaystore.hlp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdevel.jasauploadapkplaystore.R;

import java.io.ByteArrayOutputStream;

/**
 * Constants and small helpers shared by every screen: the backend's endpoints, the JSON and POST
 * keys, intent extras, request codes, log labels, theme stylers and image helpers.
 */
public class AppUtils {

    // region == Backend ==
    /**
     * The backend (stubs/server) listens here; every endpoint and image path hangs off it.
     */
    public static final String BASE_URL = "http://127.0.0.1:18080/";
    /**
     * BASE_URL ends in '/', so every path below is appended without adding a separator.
     */
    private static final String API_URL = BASE_URL + "api/";

    // App and lists
    public static final String URL_VIEW_APP = API_URL + "view_app";
    public static final String URL_CHECK_REVIEW = API_URL + "check_review";
    public static final String LOAD_LIST_URL = API_URL + "load_list";
    public static final String URL_SEARCH_PRODUCT = API_URL + "load_search_product";

    // Account
    public static final String URL_LOGIN = API_URL + "check_login";
    public static final String URL_REGISTER = API_URL + "check_register";
    public static final String URL_VERIFY_EMAIL = API_URL + "verify_email";
    public static final String URL_ACCOUNT_VERIFY_EMAIL = API_URL + "account_verify_email";
    public static final String URL_ACCOUNT_PROFILE = API_URL + "load_account_profile";
    public static final String URL_VIEW_ACCOUNT_PROFILE = API_URL + "view_account_profile";
    public static final String URL_UPDATE_ACCOUNT_PROFILE = API_URL + "update_account_profile";
    public static final String URL_SAVE_ACCOUNT_PROFILE_PHOTO = API_URL + "save_account_profile_photo";
    public static final String URL_VIEW_ACCOUNT_SHOPPING = API_URL + "view_account_shopping";
    public static final String URL_BALANCE_TOPUP = API_URL + "balance_topup";
    public static final String URL_BALANCE_WITHDRAW = API_URL + "balance_withdraw";
    public static final String URL_VIEW_MY_USER_PASSWORD = API_URL + "view_my_user_password";
    public static final String URL_UPDATE_MY_USER_PASSWORD = API_URL + "update_my_user_password";
    public static final String URL_VIEW_MY_USER_ADDRESS = API_URL + "view_my_user_address";
    public static final String URL_UPDATE_MY_USER_ADDRESS = API_URL + "update_my_user_address";
    public static final String PROVINCE_URL = API_URL + "view_province";
    public static final String CITY_URL = API_URL + "view_city";
    public static final String DISTRICT_URL = API_URL + "view_district";

    // Items
    /** One item with every field its screen shows (ItemViewActivity). */
    public static final String URL_VIEW_ITEM = API_URL + "view_item";
    public static final String URL_LIKE_ITEM = API_URL + "like_item";
    public static final String URL_ITEM_CHILDREN = API_URL + "view_item_children";
    public static final String URL_ITEM_REVIEW = API_URL + "item_review";
    public static final String URL_ITEM_DISCUSSION = API_URL + "item_discussion";
    public static final String URL_ITEM_DISCUSSION_ADD = API_URL + "item_discussion_add";
    public static final String URL_ITEM_DISCUSSION_CHILD = API_URL + "item_discussion_child";
    public static final String URL_ITEM_DISCUSSION_CHILD_ADD = API_URL + "item_discussion_child_add";

    // Cart and checkout
    public static final String URL_ADD_CART = API_URL + "add_cart";
    public static final String URL_ADD_BULK_CART = API_URL + "add_bulk_cart";
    public static final String CHECKOUT_URL = API_URL + "update_cart";
    public static final String URL_VIEW_CART = API_URL + "view_cart";
    /** The user's carts, one per app, for the cart list (CheckoutActivity). */
    public static final String URL_VIEW_CART_HEADER = API_URL + "view_cart_header";
    public static final String URL_VIEW_ADDRESS = API_URL + "view_address";
    public static final String VIEW_EXPEDITION_URL = API_URL + "view_expedition";
    public static final String URL_VIEW_EXPEDITION_TYPE = API_URL + "view_expedition_type";
    public static final String URL_PAYMENT_TYPE = API_URL + "view_payment_type";
    public static final String URL_CHECKOUT = API_URL + "checkout";
    public static final String URL_CART_PPOB_VIEW_ITEM = API_URL + "cart_ppob_view_item";
    public static final String URL_CHECKOUT_PPOB = API_URL + "checkout_ppob";
    public static final String URL_CHECKOUT_SERVICE = API_URL + "checkout_service";

    // Orders
    public static final String URL_ORDER_DETAIL = API_URL + "view_detail";
    public static final String URL_ORDER_DETAIL_DRIVER = API_URL + "view_detail_driver";
    public static final String URL_VIEW_DIRECTION = API_URL + "view_direction";
    public static final String URL_ORDER_RECEIVE = API_URL + "receive";
    public static final String URL_ORDER_CANCEL = API_URL + "cancel";
    public static final String URL_ORDER_CANCEL_DRIVER = API_URL + "cancel_driver";
    public static final String URL_ORDER_CONFIRM_DRIVER = API_URL + "confirm_driver";
    public static final String URL_ORDER_DONE_DRIVER = API_URL + "done_driver";
    public static final String URL_VIEW_ORDER_DETAIL_PAYMENT = API_URL + "view_order_detail_payment";
    public static final String URL_DRIVER_FIND = API_URL + "driver_find";
    public static final String URL_ORDER_GIVE_COMPLAIN = API_URL + "order_give_complain";
    public static final String URL_ORDER_GIVE_REVIEW = API_URL + "order_give_review";
    public static final String URL_SAVE_IMAGE = API_URL + "save_image";
    public static final String URL_ORDER_TRACK = API_URL + "view_track";
    public static final String URL_ORDER_CONFIRM_PAYMENT = API_URL + "order_confirm_payment";

    // Drivers
    public static final String URL_VIEW_APP_DRIVER = API_URL + "view_app_driver";
    public static final String URL_CANCEL_DRIVER = API_URL + "cancel_account_driver";
    public static final String URL_VIEW_ACCOUNT_DRIVER = API_URL + "view_account_driver";
    public static final String URL_UPDATE_ACCOUNT_DRIVER = API_URL + "update_account_driver";
    public static final String URL_UPDATE_ACCOUNT_DRIVER_ORDER = API_URL + "update_account_driver_order";
    public static final String URL_UPDATE_ACCOUNT_DRIVER_LOCATION = API_URL + "update_account_driver_location";
    public static final String URL_DRIVER_WAITING = API_URL + "view_driver_waiting";
    public static final String URL_DRIVER_HISTORY = API_URL + "view_driver_history";

    // Messages
    public static final String URL_GET_MESSAGES = API_URL + "get_messages";
    public static final String URL_SEND_MESSAGE = API_URL + "send_message";
    public static final String URL_UPLOAD_IMAGE = API_URL + "upload_image";
    public static final String URL_REMOVE_MESSAGE = API_URL + "remove_message";

    // Image bases: the relative path from a reply is appended
    public static final String IMAGE_BASE_URL = BASE_URL + "images/item/";
    public static final String URL_USER_IMAGE = BASE_URL + "images/user/";
    public static final String PHOTO_URL = BASE_URL + "images/photo/";
    public static final String URL_DRIVER_IMAGE = BASE_URL + "images/driver/";
    public static final String URL_APP_ICON = BASE_URL + "images/app_icon/";

    // Pages opened as they are
    public static final String URL_PRIVACY = BASE_URL + "privacy";
    public static final String URL_TERMS = BASE_URL + "terms";
    public static final String URL_REFERENCE_IMAGE = BASE_URL + "images/reference.png";
    /**
     * Directions from origin to destination in a maps app or the browser; args: origin lat, origin
     * lng, destination lat, destination lng.
     */
    public static final String URL_MAP_DIRECTION_FORMAT = "https://www.google.com/maps/dir/?api=1&origin=%s,%s&destination=%s,%s";
    // endregion

    // region == JSON and POST keys ==
    /**
     * Boolean of every reply; true means the server reports an error.
     */
    public static final String KEY_ERROR = "error";
    /**
     * Text of an error reply (also the text of some success replies).
     */
    public static final String KEY_ERROR_MESSAGE = "message";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LANGUAGE = "language";
    /**
     * The uid of this build's app (R.string.app_view_uid).
     */
    public static final String PARAM_APP_UID = "app_view_uid";
    public static final String PARAM_APP_TYPE = "app_type";
    public static final String KEY_DEVICE_TYPE = "device_type";
    public static final String DEVICE_TYPE = "android";
    // endregion

    // region == Intent extras ==
    public static final String EXTRA_VIEW_UID = "extra_view_uid";
    public static final String EXTRA_APP_VIEW_UID = "extra_app_view_uid";
    public static final String EXTRA_PARENT_VIEW_UID = "extra_parent_view_uid";
    public static final String EXTRA_SELLER_UID = "extra_seller_uid";
    public static final String EXTRA_SHARED_APP_UID = "extra_shared_app_uid";
    public static final String EXTRA_SHARED_ITEM_UID = "extra_shared_item_uid";
    public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_DISCUSSION_VIEW_UID = "extra_discussion_view_uid";
    public static final String EXTRA_CART_UID = "extra_cart_uid";
    public static final String EXTRA_CART_TITLE = "extra_cart_title";
    public static final String EXTRA_CART_PRICE = "extra_cart_price";
    public static final String EXTRA_CART_WEIGHT = "extra_cart_weight";
    public static final String EXTRA_PRODUCT_OPTION = "extra_product_option";
    public static final String EXTRA_ADDRESS_ID = "extra_address_id";
    public static final String EXTRA_DESTINATION_ID = "extra_destination_id";
    public static final String EXTRA_DESTINATION_NAME = "extra_destination_name";
    public static final String EXTRA_NOTE = "extra_note";
    public static final String EXTRA_ORIGIN_PROVINCE = "extra_origin_province";
    public static final String EXTRA_ORIGIN_CITY = "extra_origin_city";
    public static final String EXTRA_ORIGIN_DISTRICT = "extra_origin_district";
    public static final String EXTRA_ORIGIN_NAME = "extra_origin_name";
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    /**
     * 1 opens the order screens in driver mode.
     */
    public static final String EXTRA_ORDER_MODE = "extra_order_mode";
    // Chat screen: kind of conversation, other party, mode (0/1), prefilled text, customer
    public static final String EXTRA_MESSAGE_TYPE = "extra_message_type";
    public static final String EXTRA_TARGET_ID = "extra_target_id";
    public static final String EXTRA_MESSAGE_MODE = "extra_message_mode";
    public static final String EXTRA_MESSAGE_TEXT = "extra_message_text";
    public static final String EXTRA_USER_ID = "extra_user_id";
    // endregion

    // region == Request codes ==
    public static final int REQUEST_LOGIN = 101;
    public static final int REQUEST_ACCOUNT_EDIT = 102;
    public static final int REQUEST_VERIFY_EMAIL = 103;
    public static final int REQUEST_CODE_ACCOUNT = 104;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 105;
    public static final int REQUEST_LOCATION_PERMISSION = 106;
    public static final int REQUEST_ADD_DISCUSSION = 107;
    public static final int REQUEST_CODE_RELOAD_ORDERS = 108;
    public static final int REQUEST_EXPEDITION = 109;
    public static final int REQUEST_GIVE_REVIEW = 110;
    public static final int REQUEST_ORDER_DETAIL = 111;
    public static final int REQUEST_UPDATE_ADDRESS = 112;
    // endregion

    // region == Log labels, broadcast, push ==
    public static final String LOG_TAG = "Jasa";
    public static final String LOG_RESPONSE = "response";
    public static final String LOG_ERROR = "error";
    /**
     * Broadcast sent when a chat message arrives, so an open conversation reloads.
     */
    public static final String ACTION_NEW_MESSAGE = "com.evdevel.jasauploadapkplaystore.NEW_MESSAGE";
    public static final String FIREBASE_TOPIC = "global";
    // endregion

    // region == Enums ==

    /**
     * Item categories in the server's numbering (index = category number), each with its
     * subcategories (index = subcategory number).
     */
    public enum Category {
        /**
         * Declaration order is the server's category numbering, so SHOP is 0 and INFO is 3.
         * Reordering entries, or inserting one before the last, changes what every number means.
         */
        SHOP(R.string.category_shop, Subcategory.FASHION, Subcategory.ELECTRONICS, Subcategory.FOOD),
        SERVICE(R.string.category_service, Subcategory.REPAIR, Subcategory.CLEANING, Subcategory.BEAUTY),
        BILL(R.string.category_bill, Subcategory.PHONE_CREDIT, Subcategory.ELECTRICITY, Subcategory.WATER),
        INFO(R.string.category_info, Subcategory.NEWS, Subcategory.EVENT, Subcategory.PLACE);

        /**
         * A subcategory's number is its position in its category's array, not this enum's ordinal.
         * ELECTRICITY is ordinal 7 but subcategory 1 of BILL.
         */
        public enum Subcategory {
            FASHION(R.string.category_shop_fashion),
            ELECTRONICS(R.string.category_shop_electronics),
            FOOD(R.string.category_shop_food),
            REPAIR(R.string.category_service_repair),
            CLEANING(R.string.category_service_cleaning),
            BEAUTY(R.string.category_service_beauty),
            PHONE_CREDIT(R.string.category_bill_phone_credit),
            ELECTRICITY(R.string.category_bill_electricity),
            WATER(R.string.category_bill_water),
            NEWS(R.string.category_info_news),
            EVENT(R.string.category_info_event),
            PLACE(R.string.category_info_place);

            private final int titleRes;

            Subcategory(int titleRes) {
                this.titleRes = titleRes;
            }

            public int getTitleRes() {
                return titleRes;
            }
        }

        private final int titleRes;
        private final Subcategory[] subcategories;

        Category(int titleRes, Subcategory... subcategories) {
            this.titleRes = titleRes;
            // The varargs array is kept as it is passed; its order is the subcategory numbering.
            this.subcategories = subcategories;
        }

        public int getTitleRes() {
            return titleRes;
        }

        /**
         * Returns the enum's own array, not a copy, so callers must only read it.
         */
        public Subcategory[] getSubcategories() {
            return subcategories;
        }
    }

    /**
     * Price colours of the item lists; the lists' index picks one.
     */
    public enum StatusColor {
        /**
         * The lists index these by ordinal, so reordering them changes which colour each price
         * gets.
         */
        GREEN(R.color.status_green),
        ORANGE(R.color.status_orange),
        RED(R.color.status_red),
        GREY(R.color.status_grey);

        private final int colorRes;

        StatusColor(int colorRes) {
            this.colorRes = colorRes;
        }

        public int getColorRes() {
            return colorRes;
        }
    }

    /**
     * Tabs of the driver screen, in pager order.
     */
    public enum TabType {
        /**
         * Ordinal is the pager position, so reordering entries reorders the tabs.
         */
        ACCOUNT(R.string.driver_info_tab_account),
        WAITING(R.string.driver_info_tab_waiting),
        HISTORY(R.string.driver_info_tab_history);

        private final int titleRes;

        TabType(int titleRes) {
            this.titleRes = titleRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /**
     * Tabs of the search screen, in pager order; the search code is the item type searched.
     */
    public enum SearchTab {
        /**
         * The pager position is the ordinal (PPOB is tab 2), while the type sent to the search is
         * searchCode (PPOB is 5). The two are separate numbers.
         */
        PRODUCT(0, R.string.search_tab_product),
        SERVICE(1, R.string.search_tab_service),
        PPOB(5, R.string.search_tab_ppob);

        private final int searchCode;
        private final int titleRes;

        SearchTab(int searchCode, int titleRes) {
            this.searchCode = searchCode;
            this.titleRes = titleRes;
        }

        public int getSearchCode() {
            return searchCode;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /**
     * Tabs of the account settings screen, in pager order.
     */
    public enum AccountSettingTab {
        ADDRESS(R.string.account_setting_tab_address),
        PASSWORD(R.string.account_setting_tab_password);

        private final int titleRes;

        AccountSettingTab(int titleRes) {
            this.titleRes = titleRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }
    // endregion

    // region == Network ==
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
    // endregion

    // region == Theme ==

    /**
     * The saved primary colour when the app's custom style is on, else the app's own.
     */
    public static int getPrimaryColor(Context context) {
        SessionManager session = new SessionManager(context);
        if (session.isCustomStyleEnabled()) {
            return session.getPrimaryColor();
        }
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    private static int getAccentColor(Context context) {
        SessionManager session = new SessionManager(context);
        if (session.isCustomStyleEnabled()) {
            return session.getAccentColor();
        }
        return ContextCompat.getColor(context, R.color.colorAccent);
    }

    /**
     * Colour of text drawn on the primary colour: the saved title colour, else white.
     */
    private static int getTitleColor(Context context) {
        SessionManager session = new SessionManager(context);
        // -1 marks an unset title colour. It is also the int value of opaque white, so a saved
        // white falls back to the same white.
        if (session.isCustomStyleEnabled() && session.getTitleColor() != -1) {
            return session.getTitleColor();
        }
        return Color.WHITE;
    }

    /**
     * Text in the theme's primary colour.
     */
    public static void applyTextStyle(Context context, TextView textView) {
        textView.setTextColor(getPrimaryColor(context));
    }

    /**
     * Background in the theme's primary colour; a text view's text then takes the title colour.
     */
    public static void applyViewStyle(Context context, View view) {
        view.setBackgroundColor(getPrimaryColor(context));
        // Also true for TextView subclasses such as Button and EditText; they get the title colour
        // too.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(getTitleColor(context));
        }
    }

    public static void applyFabTheme(Context context, FloatingActionButton fab) {
        fab.setBackgroundTintList(ColorStateList.valueOf(getPrimaryColor(context)));
    }

    public static void styleImageButton(Context context, ImageButton button) {
        button.setBackgroundColor(getPrimaryColor(context));
    }

    /**
     * Text in the theme's accent colour (active tab, reload button).
     */
    public static void setAccentColor(Context context, TextView textView) {
        textView.setTextColor(getAccentColor(context));
    }

    /**
     * Background in the theme's accent colour (active tab line).
     */
    public static void setAccentColor(Context context, View view) {
        view.setBackgroundColor(getAccentColor(context));
    }

    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar) {
        toolbar.setBackgroundColor(getPrimaryColor(activity));
    }

    /**
     * The saved title colour when the custom style sets one; else the layout's colour stays.
     */
    public static void setupToolbarTitle(Activity activity, TextView title) {
        SessionManager session = new SessionManager(activity);
        // Here a saved white (-1) counts as unset, and the layout's colour stays.
        if (session.isCustomStyleEnabled() && session.getTitleColor() != -1) {
            title.setTextColor(session.getTitleColor());
        }
    }
    // endregion

    // region == Views ==

    /**
     * Fills the layout with five stars, the first {@code rating} of them filled.
     */
    public static void showRating(Activity activity, LinearLayout layout, int rating) {
        // Cleared first so a repeated call still shows five stars, not ten.
        layout.removeAllViews();
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(activity);
            // A rating above 5 fills all five stars; zero or a negative rating fills none.
            star.setImageResource(i < rating ? R.drawable.star : R.drawable.star_transparant);
            layout.addView(star);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still gives a window token to hide the keyboard
        // from.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard even if it was shown explicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the cart footer of a component list until a quantity is chosen; the list's adapter
     * fills and shows it.
     */
    public static void refreshCartSummary(Context context, RelativeLayout cartSummary) {
        cartSummary.setVisibility(View.GONE);
    }

    /**
     * Opacity in percent (0-100) to a Drawable alpha (0-255).
     */
    public static int opacityToAlpha(int opacity) {
        // Percent is clamped to 0-100 before scaling. Integer division rounds down: 50 gives 127,
        // 100 gives 255, and 150 is clamped to 100 and gives 255.
        return Math.max(0, Math.min(100, opacity)) * 255 / 100;
    }
    // endregion

    // region == Text checks ==

    /**
     * True when the text parses as an int.
     */
    public static boolean isNumeric(String text) {
        // A null, empty, or whitespace-padded text fails to parse and gives false. So does a value
        // outside the int range, such as "3000000000".
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }
    // endregion

    // region == Images ==
    public static RequestOptions getImageOptions() {
        // A new options object on each call, so one caller's added settings do not reach
        // another's. DiskCacheStrategy.ALL caches both the fetched and the transformed image.
        return new RequestOptions()
                .placeholder(R.color.image_placeholder)
                .error(R.color.image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Base64 of the bitmap, PNG for "png" and JPEG otherwise; "" when there is no bitmap.
     */
    public static String encodeImage(Bitmap bitmap, String extension) {
        if (bitmap == null) {
            return "";
        }
        // A null or unknown extension gives JPEG; only "png" in any case gives PNG.
        Bitmap.CompressFormat format = "png".equalsIgnoreCase(extension)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality of 90; it applies to JPEG only.
        bitmap.compress(format, 90, stream);
        // NO_WRAP leaves out line breaks, so the text goes into a POST field as one line.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Shrinks the bitmap to fit in maxWidth x maxHeight, keeping its aspect.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Never enlarges: a bitmap already within both limits is returned as is, and null stays
        // null.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit. For example, 2000x1000 into 800x800 gives
        // min(0.4, 0.8) = 0.4, so 800x400.
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // At least 1 pixel per side. For example, 10000x1 into 100x100 has ratio 0.01, and the
        // height would otherwise round to 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Saves the bitmap to the gallery under the file name of imagePath.
     */
    public static void saveImage(Context context, Bitmap bitmap, String imagePath) {
        // With no '/', lastIndexOf gives -1, so the whole path is the name; a trailing '/' gives
        // an empty name.
        String name = imagePath.substring(imagePath.lastIndexOf('/') + 1);
        // insertImage returns null when the save fails, which picks the failure toast.
        String saved = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, name);
        Toast.makeText(context, saved != null ? R.string.image_saved : R.string.image_save_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Storage for downloads: from Android 10 public downloads need no permission.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    // endregion

    // region == Order status ==
    public static String getStatusTitle(int status, Context context) {
        return context.getResources().getStringArray(R.array.order_status_title)[statusIndex(status)];
    }

    public static String getStatusHeader(int status, Context context) {
        return context.getResources().getStringArray(R.array.order_status_header)[statusIndex(status)];
    }

    public static String getStatusDescription(int status, Context context) {
        return context.getResources().getStringArray(R.array.order_status_description)[statusIndex(status)];
    }

    /**
     * Statuses 0-4 have their own texts; any other status shares the last one.
     */
    private static int statusIndex(int status) {
        // The three status arrays need at least six entries. Index 5 serves every status outside
        // 0-4, such as -1 or 7.
        return status >= 0 && status <= 4 ? status : 5;
    }
    // endregion
}
