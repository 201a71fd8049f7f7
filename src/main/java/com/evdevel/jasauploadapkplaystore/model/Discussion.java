package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One comment of an item's discussion, or one reply to it.
 */
public class Discussion {
    /** The comment's view uid; its replies are opened with it (EXTRA_DISCUSSION_VIEW_UID). */
    public String viewUid;
    /** Writer's name. */
    public String name;
    /** Writer's image, a file name under the user image URL. */
    public String image;
    public String comment;
    public String date;

    /**
     * Missing keys leave their field null.
     */
    public Discussion(JSONObject json) {
        viewUid = Json.str(json, "view_uid");
        name = Json.str(json, "name");
        image = Json.str(json, "image");
        comment = Json.str(json, "comment");
        date = Json.str(json, "date");
    }

    /**
     * array must not be null. Entries that are not objects are skipped, so the list may be shorter
     * than the array; the order is kept.
     */
    public static ArrayList<Discussion> fromJsonArray(JSONArray array) {
        ArrayList<Discussion> discussions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject discussion = array.optJSONObject(i);
            if (discussion != null) {
                discussions.add(new Discussion(discussion));
            }
        }
        return discussions;
    }
}
