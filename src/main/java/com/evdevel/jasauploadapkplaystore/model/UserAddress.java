package com.evdevel.jasauploadapkplaystore.model;

import org.json.JSONObject;

/**
 * The user's delivery address. Region ids are -1 and names null when the server has none.
 */
public class UserAddress extends Address {
    public String fullName;
    public String phoneNumber;
    /** Street, house number and the like. */
    public String streetAddress;

    /**
     * mode is the caller's variant (0 cart address form, 1 account address form); both read the
     * same keys.
     */
    public UserAddress(JSONObject json, int mode) {
        fullName = Json.str(json, "full_name");
        phoneNumber = Json.str(json, "phone_number");
        streetAddress = Json.str(json, "street_address");
        // -1 rather than optInt's usual 0, so a missing region is told apart from an id of 0;
        // names may then be null.
        provinceId = json.optInt("province_id", -1);
        provinceName = Json.str(json, "province_name");
        cityId = json.optInt("city_id", -1);
        cityName = Json.str(json, "city_name");
        districtId = json.optInt("district_id", -1);
        districtName = Json.str(json, "district_name");
    }
}
