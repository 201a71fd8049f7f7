package com.evdevel.jasauploadapkplaystore.model;

/**
 * Where an in-app courier picks up and delivers, as picked on the item screen.
 */
public class ShippingDetails {
    /**
     * Coordinates are held as text; nothing here checks that they parse as numbers.
     */
    public String originLat;
    public String originLng;
    public String destinationLat;
    public String destinationLng;
    public String customerLat;
    public String customerLng;
}
