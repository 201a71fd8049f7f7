package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One review of an item, as given after an order.
 */
public class ReviewParser {
    /** Reviewer's name. */
    public String name;
    /** Reviewer's image, a file name under the user image URL. */
    public String image;
    /** 1 to 5 stars. */
    public int rating;
    public String note;
    public String date;

    public ReviewParser(JSONObject json) {
        name = Json.str(json, "name");
        image = Json.str(json, "image");
        // optInt gives 0 for a missing rating, which is outside 1 to 5, so display code must allow
        // 0.
        rating = json.optInt("rating");
        note = Json.str(json, "note");
        date = Json.str(json, "date");
    }

    public static ArrayList<ReviewParser> parseArray(JSONArray array) {
        ArrayList<ReviewParser> reviews = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject review = array.optJSONObject(i);
            // Entries that are not objects are skipped; the rest keep the order sent.
            if (review != null) {
                reviews.add(new ReviewParser(review));
            }
        }
        return reviews;
    }
}
