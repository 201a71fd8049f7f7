package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A cart on its way to an order. The cart screens hand it to each other through their activity,
 * each filling in its part (courier, service, payment), and the checkout reads it.
 */
public class Cart {
    /** Id of the cart in the cart list. */
    public String cartUid;
    /** Uid of the app the cart belongs to. */
    public String viewUid;
    /** Name of the app the cart belongs to, shown in the cart list. */
    public String appName;
    /** Uid of the parent app; null when none. */
    public String parentViewUid;
    public ArrayList<CartItem> items;
    public String currency;
    /** 1 = the cart is shipped. */
    public int expeditionFlag;
    /** 1 = the cart may be sent in another sender's name. */
    public int dropshipFlag;

    /* Delivery address. district is null while the cart has no address. */
    public int addressId;
    public String name;
    public String address;
    public String phone;
    public String province;
    public String city;
    public String district;
    /** District id of the delivery address. */
    public int destinationId;
    /** District id the cart ships from. */
    public int origin;
    /** District name the cart ships from. */
    public String originName;

    /** Courier name; "COD" = cash on delivery. */
    public String courier;
    public ExpeditionOption expeditionOption;
    /** Service code of the chosen option. */
    public String expeditionType;
    /** Chosen PaymentType id; -1 = none. */
    public int paymentType;
    /** Chosen PaymentType title. */
    public String paymentName;
    public String note;

    /** Sum of quantity times price of the items. */
    public int itemTotal;
    /** Sum of quantity times weight of the items, in grams. */
    public int totalWeight;
    /** itemTotal plus the shipping cost. */
    public int total;

    /**
     * Every field keeps its Java default (null or 0), items and paymentType included, until the
     * cart screens fill them in.
     */
    public Cart() {
    }

    /**
     * mode is the caller's variant (0 = the cart screen); every key is read optionally.
     */
    public Cart(JSONObject json, int mode) {
        cartUid = Json.str(json, "cart_uid");
        viewUid = Json.str(json, "view_uid");
        appName = Json.str(json, "app_name");
        parentViewUid = Json.str(json, "parent_view_uid");
        // Never null here, even when "items" is missing.
        items = CartItem.mergeFromJson(null, json.optJSONArray("items"));
        currency = Json.str(json, "currency");
        expeditionFlag = json.optInt("expedition_flag");
        dropshipFlag = json.optInt("dropship_flag");
        note = Json.str(json, "note");
        // -1 when the key is missing, like addressId and destinationId.
        origin = json.optInt("origin", -1);
        originName = Json.str(json, "origin_name");
        // courier, expeditionOption, expeditionType, paymentType and the totals are not read from
        // JSON and stay null or 0.
        setAddress(json);
    }

    /** Takes the delivery address from json. */
    public void setAddress(JSONObject json) {
        // Every address field is overwritten. A key missing from json clears its field to null, or
        // to -1 for the ids, so json must carry the whole address.
        addressId = json.optInt("address_id", -1);
        name = Json.str(json, "name");
        address = Json.str(json, "address");
        phone = Json.str(json, "phone");
        province = Json.str(json, "province");
        city = Json.str(json, "city");
        district = Json.str(json, "district");
        destinationId = json.optInt("destination_id", -1);
    }
}
