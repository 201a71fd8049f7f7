package com.evdevel.jasauploadapkplaystore.model;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A shipping choice for the cart: a courier's service with its cost, or an in-app courier.
 */
public class ExpeditionOption {
    /** 0 = courier priced by service, 1 = in-app courier picked on its item screen. */
    public int type;
    /** The in-app courier's item view uid; null for type 0. */
    public String viewUid;
    /** Courier and service as shown, e.g. "ABC REG". */
    public String label;
    /** Service code. */
    public String service;
    /** Shipping cost. */
    public int cost;
    /** Estimated delivery time. */
    public String etd;
    /** Pick-up and delivery points of an in-app courier. */
    public ShippingDetails location;

    /**
     * The list row, e.g. "ABC REG - IDR 9,000 (2-3)"; the number is grouped for the default
     * locale.
     */
    public String getLabel(Context context, String currency) {
        // A null label, currency or etd prints as "null". Grouping follows the default locale:
        // cost 9000 gives "9,000" in English and "9.000" in Indonesian.
        return String.format(Locale.getDefault(), "%s - %s %s (%s)", label, currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(cost), etd);
    }
}
