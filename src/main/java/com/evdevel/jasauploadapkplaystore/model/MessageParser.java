package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One chat message.
 */
public class MessageParser {
    /** The message's view uid, used to delete it. */
    public String viewUid;
    /** Type of the side that sent it: equals the Participant.type of that side. */
    public int fromType;
    public String text;
    /** Image file name; null for a text message. */
    public String image;
    public String date;

    public MessageParser(JSONObject json) {
        viewUid = Json.str(json, "view_uid");
        // optInt gives 0 when "from_type" is missing or not a number, so such a message carries
        // side type 0.
        fromType = json.optInt("from_type");
        text = Json.str(json, "text");
        image = Json.str(json, "image");
        date = Json.str(json, "date");
    }

    /** The messages in the order sent by the server (newest first). */
    public static ArrayList<MessageParser> parseArray(JSONArray array) {
        ArrayList<MessageParser> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject message = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array and its indices need not match the server's.
            if (message != null) {
                messages.add(new MessageParser(message));
            }
        }
        return messages;
    }
}
