package com.evdevel.jasauploadapkplaystore.model;

/**
 * The region chosen in the province, city and district pickers. An id of -1 means not chosen.
 */
public class Address {
    /**
     * A new Address has nothing chosen, and each name stays null until picked.
     */
    public int provinceId = -1;
    public String provinceName;
    public int cityId = -1;
    public String cityName;
    public int districtId = -1;
    public String districtName;
}
