package com.evdevel.jasauploadapkplaystore.model;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab (or drawer entry) of the app's home screen, showing one component.
 */
public class AppMenuItem {
    /** The component's uid, sent when the next page of a list is loaded. */
    public String uid;
    /** Component: 0 text, 1 list, 2 map, 3 web page (URL), 4 call-to-action list, 5 HTML; else text. */
    public int type;
    public String title;
    /** Text, HTML, URL, latitude (map) or list style "0"-"4" (list), by type. */
    public String content;
    /** Longitude (map). */
    public String extraContent;
    /** Background image file name; null when none. */
    public String image;
    /** Background image opacity in percent. */
    public int opacity;
    /** Items of a list component. */
    public ArrayList<CartItem> contents;
    /** Pages of the list loaded so far. */
    public int currentPage;
    /** Pages of the list in all. */
    public int numPage;
    public List<CtaItem> ctaItems;
    /** The tab's live web view (types 3 and 5), for going back in its history. */
    public WebView webView;

    /**
     * Missing text keys stay null and missing ints read 0, so a tab without "type" shows as text.
     * webView is not read from JSON and stays null until a screen sets it.
     */
    public AppMenuItem(JSONObject json) {
        uid = Json.str(json, "uid");
        type = json.optInt("type");
        title = Json.str(json, "title");
        content = Json.str(json, "content");
        extraContent = Json.str(json, "extra_content");
        image = Json.str(json, "image");
        opacity = json.optInt("opacity");
        // contents and ctaItems are never null; they are empty when their keys are missing.
        contents = CartItem.mergeFromJson(null, json.optJSONArray("contents"));
        currentPage = json.optInt("current_page");
        numPage = json.optInt("num_page");
        ctaItems = new ArrayList<>();
        JSONArray ctaArray = json.optJSONArray("cta_items");
        // Non-object entries are skipped.
        for (int i = 0; ctaArray != null && i < ctaArray.length(); i++) {
            JSONObject cta = ctaArray.optJSONObject(i);
            if (cta != null) {
                ctaItems.add(new CtaItem(cta));
            }
        }
    }
}
