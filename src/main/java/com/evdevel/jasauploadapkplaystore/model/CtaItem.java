package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONObject;

/**
 * One row of a call-to-action list: a label and the link it opens (a web address, "tel:…" or
 * "mailto:…").
 */
public class CtaItem {
    public String title;
    public String link;

    /**
     * title and link are null when missing, so check link before opening it.
     */
    public CtaItem(JSONObject json) {
        title = Json.str(json, "title");
        link = Json.str(json, "link");
    }
}
