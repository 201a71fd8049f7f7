package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONObject;

/**
 * One line of an order: an item bought, or the courier trip.
 */
public class OrderItem {
    /** 2 = courier trip; other values are item lines. */
    public int type;
    public String title;
    /** Image file name under the item image URL. */
    public String image;
    public int quantity;
    public int price;
    /* Courier trip: where from and where to. */
    public String origin;
    public String destination;
    /** Trip distance as shown, e.g. "4.2 km". */
    public String distance;
    public double originLat;
    public double originLng;
    public double destinationLat;
    public double destinationLng;

    public OrderItem(JSONObject json) {
        // A missing type reads as 0, so the line counts as an item line, not a courier trip.
        type = json.optInt("type");
        title = Json.str(json, "title");
        image = Json.str(json, "image");
        quantity = json.optInt("quantity");
        price = json.optInt("price");
        origin = Json.str(json, "origin");
        destination = Json.str(json, "destination");
        distance = Json.str(json, "distance");
        // A missing or non-numeric coordinate reads as 0, so an item line with no trip gets 0,0 at
        // both ends.
        originLat = json.optDouble("origin_lat", 0);
        originLng = json.optDouble("origin_lng", 0);
        destinationLat = json.optDouble("destination_lat", 0);
        destinationLng = json.optDouble("destination_lng", 0);
    }
}
