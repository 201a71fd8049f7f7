package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONObject;

/**
 * Opening hours of a place or service on one day.
 */
public class WorkingHour {
    /** Open on this day; only these are listed. */
    public boolean active;
    /** Name of the day. */
    public String day;
    /** Opening time, e.g. "08:00". */
    public String openTime;
    /** Closing time, e.g. "17:00". */
    public String closeTime;

    public WorkingHour(JSONObject json) {
        // optBoolean gives false when "active" is missing or not a boolean, so such a day counts
        // as closed and is not listed.
        active = json.optBoolean("active");
        day = Json.str(json, "day");
        openTime = Json.str(json, "open_time");
        closeTime = Json.str(json, "close_time");
    }
}
