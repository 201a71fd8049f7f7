package com.evdevel.jasauploadapkplaystore.model;

/**
 * One way to pay that the cart offers.
 */
public class PaymentType {
    /**
     * There is no parser here; fields are set directly and start as 0 or null.
     */
    public int id;
    public String title;
    public String detail;
}
