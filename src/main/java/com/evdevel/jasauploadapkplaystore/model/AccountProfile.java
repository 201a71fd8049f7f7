package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONObject;

/**
 * The signed-in account: the profile card, the profile form and the driver registration form.
 */
public class AccountProfile {

    /** An order the driver is working on now. */
    public static class ActiveOrder {
        /** The order's unique id, opened with EXTRA_ORDER_ID. */
        public String id;
        /** The order number shown to the driver. */
        public String number;
    }

    /** File name under the account photo URL; null when there is none. */
    public String photo;
    public String username;
    public String name;
    public String bio;
    /** Null when the account has no e-mail yet. */
    public String email;
    public String phone;
    /** 1 = subscribed to news. */
    public int subscribe;
    /** How often the username was changed; above 0 it can no longer be edited. */
    public int usernameChangeCount;
    /** 1 = the account has a balance to show. */
    public int balanceEnabled;
    /** Label of the balance. */
    public String balanceApp;
    public double balance;
    public String currency;
    /** 1 = the e-mail is verified. */
    public int emailVerified;
    /** 1 = the app asks for a verified e-mail. */
    public int emailVerificationRequired;
    /** Account type; 2 = driver. */
    public int type;
    /** Driver rating, 0 = none yet. */
    public double rating;
    public int orderFinishCount;
    public String licensePlate;
    /** Vehicle model. */
    public String model;
    /** 1 = the driver takes orders. */
    public int driverOrder;
    /** Driver state: 0 not registered, 1 waiting for approval, 2 active driver. */
    public int state;
    /** Vehicle type: a position in R.array.vehicle_type (see CartItem.VEHICLE_*). */
    public int driverType;
    /** Null when the driver has no order in progress. */
    public ActiveOrder activeOrder;

    /**
     * mode is the variant the caller shows (0 profile card, 1 profile form, 2 driver form); every
     * key is read optionally, so the variants parse alike.
     */
    public AccountProfile(JSONObject json, int mode) {
        // Text keys that are missing or JSON null stay null, never the text "null", so null checks
        // on email or photo hold.
        photo = Json.str(json, "photo");
        username = Json.str(json, "username");
        name = Json.str(json, "name");
        bio = Json.str(json, "bio");
        email = Json.str(json, "email");
        phone = Json.str(json, "phone");
        // A missing or non-numeric int key reads as 0. A profile without "type" is not a driver,
        // one without "state" counts as not registered, and one without "username_change_count"
        // can still edit its username.
        subscribe = json.optInt("subscribe");
        usernameChangeCount = json.optInt("username_change_count");
        balanceEnabled = json.optInt("balance_enabled");
        balanceApp = Json.str(json, "balance_app");
        // Balance and rating fall back to 0, which for rating means no rating yet.
        balance = json.optDouble("balance", 0);
        currency = Json.str(json, "currency");
        emailVerified = json.optInt("email_verified");
        emailVerificationRequired = json.optInt("email_verification_required");
        type = json.optInt("type");
        rating = json.optDouble("rating", 0);
        orderFinishCount = json.optInt("order_finish_count");
        licensePlate = Json.str(json, "license_plate");
        model = Json.str(json, "model");
        driverOrder = json.optInt("driver_order");
        state = json.optInt("state");
        driverType = json.optInt("driver_type");
        // activeOrder stays null unless "active_order" is a JSON object. A missing key, JSON null
        // or any other value all mean no order in progress.
        JSONObject order = json.optJSONObject("active_order");
        if (order != null) {
            activeOrder = new ActiveOrder();
            activeOrder.id = Json.str(order, "id");
            activeOrder.number = Json.str(order, "number");
        }
    }
}
