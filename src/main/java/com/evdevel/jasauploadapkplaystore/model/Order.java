package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An order, seen by its customer or by its driver, and the payment summary after a checkout.
 */
public class Order {

    /** The driver who took the order. */
    public static class Driver {
        /** File name under the driver image URL. */
        public String image;
        public String name;
        public String vehicleModel;
        public String licensePlate;
        public String phone;
        /** The driver's user id, for a chat. */
        public String userId;
    }

    /** One step of a shipment's tracking. */
    public static class Track {
        public String date;
        public String description;
    }

    public String uniqueId;
    public String orderNo;
    /** 0 new, 1 and up as the order moves on (the status texts come from AppUtils). */
    public int status;
    /** 0 product, 1 service, 2 courier, 3 product with courier, 4 top-up, 5 withdrawal, 6 PPOB. */
    public int type;
    /** Paid 1 to the seller, 2 directly, 3 from the balance; other values have their own text. */
    public int paymentType;
    public String currency;
    public int totalPrice;
    /* Payment summary: items, shipping, unique transfer code; each 0 or less is not shown. */
    public int totalItem;
    public int freightCharge;
    public int confirmationCode;
    /* After a checkout: the sum to transfer and where to. */
    public int totalPayment;
    public String informationValue;
    public String bankName;
    public String bankAccount;
    public String warningValue;
    public String warningText;

    /** Uid of the app that sells. */
    public String supplierId;
    public String supplierName;
    /** File name under the app icon URL. */
    public String supplierIcon;
    /** The customer's user id, for a chat. */
    public String customerId;
    /** Top-up or withdrawal amount. */
    public int amount;
    /** Customer's note; "" when none. */
    public String note;
    /** Why the order was rejected; null when it was not. */
    public String rejectNote;
    public ArrayList<OrderItem> lines;

    /* Service orders: when. */
    public String serviceDate;
    public int serviceHour;
    public int serviceMinute;

    /* Delivery address. */
    public String name;
    public String phone;
    public String address;
    public String province;
    public String city;
    public String district;

    /** Cost of a courier order. */
    public int courierCost;
    /** Shipping cost of a product order with courier. */
    public int shippingCost;
    /** 1 = shipped by an expedition. */
    public int expeditionFlag;
    /** Expedition name, lower case; "cod" = cash on delivery. */
    public String expedition;
    public String expeditionType;
    public String waybill;
    public ArrayList<Track> tracks;
    /** 1 = the customer may review the order. */
    public int reviewFlag;
    /** 1 = sent in another sender's name. */
    public int dropshipFlag;
    public String dropshipName;
    public String dropshipPhone;

    /** 1 = the order uses a driver. */
    public int driverFlag;
    /** Null until a driver takes the order; then driver is set too. */
    public String driverId;
    /** 1 = the customer may cancel while a driver has it. */
    public int driverCancelFlag;
    public Driver driver;

    /**
     * mode is the caller's variant (1 payment summary, 4 detail, 5 tracking); every key is read
     * optionally, so the variants parse alike.
     */
    public Order(JSONObject json, int mode) {
        // Numbers are read with optInt, which gives 0 for a missing or non-numeric key; so in a
        // variant that lacks a key the field reads 0, and summary amounts of 0 are not shown.
        uniqueId = Json.str(json, "unique_id");
        orderNo = Json.str(json, "order_no");
        status = json.optInt("status");
        type = json.optInt("type");
        paymentType = json.optInt("payment_type");
        currency = Json.str(json, "currency");
        totalPrice = json.optInt("total_price");
        totalItem = json.optInt("total_item");
        freightCharge = json.optInt("freight_charge");
        confirmationCode = json.optInt("confirmation_code");
        totalPayment = json.optInt("total_payment");
        informationValue = Json.str(json, "information_value");
        bankName = Json.str(json, "bank_name");
        bankAccount = Json.str(json, "bank_account");
        warningValue = Json.str(json, "warning_value");
        warningText = Json.str(json, "warning_text");

        supplierId = Json.str(json, "supplier_id");
        supplierName = Json.str(json, "supplier_name");
        supplierIcon = Json.str(json, "supplier_icon");
        customerId = Json.str(json, "customer_id");
        amount = json.optInt("amount");
        String text = Json.str(json, "note");
        // note is never null: a missing note becomes "", so callers can test isEmpty() without a
        // null check.
        note = text != null ? text : "";
        rejectNote = Json.str(json, "reject_note");
        // lines is always a list, empty when "lines" is missing or not an array.
        lines = new ArrayList<>();
        JSONArray lineArray = json.optJSONArray("lines");
        // The null test sits in the loop condition, so a missing array ends the loop before
        // length() is called.
        for (int i = 0; lineArray != null && i < lineArray.length(); i++) {
            JSONObject line = lineArray.optJSONObject(i);
            // Entries that are not objects are dropped, so lines can be shorter than the server's
            // array.
            if (line != null) {
                lines.add(new OrderItem(line));
            }
        }

        serviceDate = Json.str(json, "service_date");
        serviceHour = json.optInt("service_hour");
        serviceMinute = json.optInt("service_minute");

        name = Json.str(json, "name");
        phone = Json.str(json, "phone");
        address = Json.str(json, "address");
        province = Json.str(json, "province");
        city = Json.str(json, "city");
        district = Json.str(json, "district");

        courierCost = json.optInt("courier_cost");
        shippingCost = json.optInt("shipping_cost");
        expeditionFlag = json.optInt("expedition_flag");
        expedition = Json.str(json, "expedition");
        expeditionType = Json.str(json, "expedition_type");
        waybill = Json.str(json, "waybill");
        // tracks is likewise never null and may be empty; steps keep the order the server sent
        // them in.
        tracks = new ArrayList<>();
        JSONArray trackArray = json.optJSONArray("tracks");
        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
            JSONObject step = trackArray.optJSONObject(i);
            if (step != null) {
                Track track = new Track();
                track.date = Json.str(step, "date");
                track.description = Json.str(step, "description");
                tracks.add(track);
            }
        }
        reviewFlag = json.optInt("review_flag");
        dropshipFlag = json.optInt("dropship_flag");
        dropshipName = Json.str(json, "dropship_name");
        dropshipPhone = Json.str(json, "dropship_phone");

        driverFlag = json.optInt("driver_flag");
        driverId = Json.str(json, "driver_id");
        driverCancelFlag = json.optInt("driver_cancel_flag");
        // driver stays null unless "driver" is an object, whatever driverFlag or driverId say;
        // check driver itself before reading its fields.
        JSONObject driverJson = json.optJSONObject("driver");
        if (driverJson != null) {
            driver = new Driver();
            driver.image = Json.str(driverJson, "image");
            driver.name = Json.str(driverJson, "name");
            driver.vehicleModel = Json.str(driverJson, "vehicle_model");
            driver.licensePlate = Json.str(driverJson, "license_plate");
            driver.phone = Json.str(driverJson, "phone");
            driver.userId = Json.str(driverJson, "user_id");
        }
    }

    /**
     * List rows are parsed with mode 0. Since every key is optional, keys a row lacks read as 0 or
     * empty lists; entries that are not objects are skipped.
     */
    public static ArrayList<Order> fromJsonArray(JSONArray array) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject order = array.optJSONObject(i);
            if (order != null) {
                orders.add(new Order(order, 0));
            }
        }
        return orders;
    }
}
