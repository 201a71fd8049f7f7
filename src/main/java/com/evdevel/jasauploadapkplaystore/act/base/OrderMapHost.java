package com.evdevel.jasauploadapkplaystore.act.base;

import com.google.android.gms.maps.GoogleMap;

/**
 * Implemented by an activity that hosts the order detail and wants its route map: the detail calls
 * it once the map is ready, after the route markers and camera are set.
 */
public interface OrderMapHost {

    /**
     * Called only after the route markers and camera are set, so changes made here override them.
     */
    void onOrderMapReady(GoogleMap map, String orderId);
}
