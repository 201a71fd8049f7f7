package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One item of the app: a row of a list or grid, a line of a cart, and the item shown on the
 * item screens (product, service, bill payment, place, blog post).
 */
public class CartItem {

    /*
     * Vehicle types. The value is the position in R.array.vehicle_type, the list a driver picks
     * from when registering: 0 motorcycle (no constant; it gets the plain driver menu), 1 car,
     * 2 mini truck, 3 truck, 4 mini bus, 5 bus, 6 tricycle, 7 service, 8 other.
     */
    public static final int VEHICLE_CAR = 1;
    /**
     * Each value is a position in R.array.vehicle_type; reordering that array changes what every
     * stored value means.
     */
    public static final int VEHICLE_MINI_TRUCK = 2;
    public static final int VEHICLE_TRUCK = 3;
    public static final int VEHICLE_MINI_BUS = 4;
    public static final int VEHICLE_BUS = 5;
    public static final int VEHICLE_TRICYCLE = 6;
    public static final int VEHICLE_SERVICE = 7;
    public static final int VEHICLE_OTHER = 8;

    /** stockPolicy value: the quantity may go past the stock. 0 = limited to the stock. */
    public static final int STOCK_POLICY_UNLIMITED = 1;

    /** The item's view uid. */
    public String viewUid;
    /** Uid of the app that sells or owns the item; null when unknown. */
    public String sellerUid;
    /** Item type: 0 product, 1 service, 3 courier (priced per km), 5 bill payment (PPOB). */
    public int type;
    public boolean available;
    public String title;
    public String description;
    /** Image file names, appended to an image base URL. */
    public ArrayList<String> images;
    /** Unit price; 0 or less is not shown. */
    public int price;
    public String currency;
    /** How many of the item are chosen for, or sit in, the cart. */
    public int quantity;
    /** Unit weight in grams. */
    public int weight;
    public int stock;
    /** 0 = limited to the stock, STOCK_POLICY_UNLIMITED = not limited. */
    public int stockPolicy;
    /** Id of the cart line. */
    public String uniqueId;
    /** Cart line ticked for checkout. */
    public boolean checked;

    /** The text shared for the item: its link. */
    public String shareText;
    /** Index into AppUtils.Category, -1 = none. */
    public int categoryIndex;
    /** Index into the category's subcategories, -1 = none. */
    public int subcategoryIndex;
    public int seenCount;
    public int likeCount;
    public int soldCount;
    /** The signed-in user likes the item. */
    public boolean liked;
    public int discussionCount;
    public int reviewCount;
    /** Item rating, 0 to 5 stars. */
    public int rating;
    public ArrayList<ReviewParser> reviews;
    public String sellerName;
    /** File name under the user image URL. */
    public String sellerImage;
    /** Seller rating, 0 to 5 stars. */
    public int sellerRating;
    /** Seller's answered discussions, in percent. */
    public int discussionRate;
    /** Seller's answered messages, in percent. */
    public int messageRate;

    /* Show/hide switches: 1 hides the part, 0 shows it. */
    public int hideMenu;
    public int hideLikeButton;
    public int hideMessageButton;
    public int hideInfo;
    public int hideSellerInfo;
    public int hideProductInfo;
    public int hideReviewList;
    public int hideDiscussion;
    public int hideCategory;

    /** Reviews and buying are open (bill payments and services). */
    public boolean reviewEnabled;
    /** Services: booked by appointment. */
    public boolean byAppointment;
    public WorkingHour[] workingHours;

    /** Places: show the origin and working hours. */
    public boolean showPlaceInfo;
    /** Places: where the place is. */
    public String origin;
    /** Places: children shown as 1 grid, 2 grid with info, 3 spaced grid, 4 detailed list, else list. */
    public int listType;
    /** Places: the items listed under this one. */
    public ArrayList<CartItem> children;
    /** Places: colour index for the children's list (an AppUtils.StatusColor ordinal). */
    public int cartMode;
    /** Places: pages of children loaded so far. */
    public int currentPage;
    /** Places: pages of children in all. */
    public int numPage;

    /** Products: 1 = goods that are shipped. */
    public int productType;
    /** Products: sold with shipping; reviews and buying are open. */
    public boolean hasShipping;
    /** Products: the courier names. */
    public String expedition;
    public String originCity;
    public String originProvince;
    public String originCountry;
    /** Products: region ids of the seller's origin, handed to the cart. */
    public int originProvinceId;
    public int originCityId;
    public int originDistrictId;
    /** Products: option picked for the cart; null when none. */
    public String productOption;

    /**
     * mode is the caller's variant (15 = bill payment cart item); every key is read optionally,
     * so the variants parse alike.
     */
    public CartItem(JSONObject json, int mode) {
        // Every key is optional: missing text stays null, missing ints read 0 and missing booleans
        // false, except the index and region ids, which default to -1.
        viewUid = Json.str(json, "view_uid");
        sellerUid = Json.str(json, "seller_uid");
        type = json.optInt("type");
        available = json.optBoolean("available");
        title = Json.str(json, "title");
        description = Json.str(json, "description");
        // images is never null; an item without "images" has an empty list.
        images = Json.strings(json, "images");
        price = json.optInt("price");
        currency = Json.str(json, "currency");
        quantity = json.optInt("quantity");
        weight = json.optInt("weight");
        stock = json.optInt("stock");
        stockPolicy = json.optInt("stock_policy");
        uniqueId = Json.str(json, "unique_id");
        checked = json.optBoolean("checked");

        shareText = Json.str(json, "share_text");
        // -1 rather than 0, since 0 is a valid first index.
        categoryIndex = json.optInt("category_index", -1);
        subcategoryIndex = json.optInt("subcategory_index", -1);
        seenCount = json.optInt("seen_count");
        likeCount = json.optInt("like_count");
        soldCount = json.optInt("sold_count");
        liked = json.optBoolean("liked");
        discussionCount = json.optInt("discussion_count");
        reviewCount = json.optInt("review_count");
        rating = json.optInt("rating");
        JSONArray reviewArray = json.optJSONArray("reviews");
        // reviews is never null; ReviewParser.parseArray is only called when "reviews" is an
        // array.
        reviews = reviewArray != null
                ? ReviewParser.parseArray(reviewArray) : new ArrayList<ReviewParser>();
        sellerName = Json.str(json, "seller_name");
        sellerImage = Json.str(json, "seller_image");
        sellerRating = json.optInt("seller_rating");
        discussionRate = json.optInt("discussion_rate");
        messageRate = json.optInt("message_rate");

        // A missing hide switch reads 0, so every part is shown unless the server hides it.
        hideMenu = json.optInt("hide_menu");
        hideLikeButton = json.optInt("hide_like_button");
        hideMessageButton = json.optInt("hide_message_button");
        hideInfo = json.optInt("hide_info");
        hideSellerInfo = json.optInt("hide_seller_info");
        hideProductInfo = json.optInt("hide_product_info");
        hideReviewList = json.optInt("hide_review_list");
        hideDiscussion = json.optInt("hide_discussion");
        hideCategory = json.optInt("hide_category");

        reviewEnabled = json.optBoolean("review_enabled");
        byAppointment = json.optBoolean("by_appointment");
        ArrayList<WorkingHour> hours = new ArrayList<>();
        JSONArray hourArray = json.optJSONArray("working_hours");
        // Non-object entries are skipped, and workingHours ends up an empty array, never null,
        // when there are none.
        for (int i = 0; hourArray != null && i < hourArray.length(); i++) {
            JSONObject hour = hourArray.optJSONObject(i);
            if (hour != null) {
                hours.add(new WorkingHour(hour));
            }
        }
        workingHours = hours.toArray(new WorkingHour[0]);

        showPlaceInfo = json.optBoolean("show_place_info");
        origin = Json.str(json, "origin");
        listType = json.optInt("list_type");
        // Children are parsed through mergeFromJson with mode 0, and their own "children" the same
        // way, so nesting follows the depth of the JSON.
        children = mergeFromJson(null, json.optJSONArray("children"));
        cartMode = json.optInt("cart_mode");
        currentPage = json.optInt("current_page");
        numPage = json.optInt("num_page");

        productType = json.optInt("product_type");
        hasShipping = json.optBoolean("has_shipping");
        expedition = Json.str(json, "expedition");
        originCity = Json.str(json, "origin_city");
        originProvince = Json.str(json, "origin_province");
        originCountry = Json.str(json, "origin_country");
        // -1 means the seller's region is not known.
        originProvinceId = json.optInt("origin_province_id", -1);
        originCityId = json.optInt("origin_city_id", -1);
        originDistrictId = json.optInt("origin_district_id", -1);
        productOption = Json.str(json, "product_option");
    }

    /**
     * Appends the items of one more page to current and returns it; a null current starts a new
     * list, a null page adds nothing.
     */
    public static ArrayList<CartItem> mergeFromJson(ArrayList<CartItem> current, JSONArray page) {
        // current is changed in place and the same list is returned, so any holder of it sees the
        // new items. For example, 10 items plus a page of 5 entries, one of them not an object,
        // gives 14.
        ArrayList<CartItem> items = current != null ? current : new ArrayList<CartItem>();
        if (page != null) {
            for (int i = 0; i < page.length(); i++) {
                JSONObject item = page.optJSONObject(i);
                if (item != null) {
                    // Each item gets mode 0, whatever mode the caller parses with.
                    items.add(new CartItem(item, 0));
                }
            }
        }
        return items;
    }
}
