package com.evdevel.jasauploadapkplaystore.ui.adapter;

import android.content.Context;

import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.util.ArrayList;

/**
 * Grid cells of image and title with space around them; the spacing is in its layouts
 * (ap_li_st_gr_sp, l_a_l_g_s).
 */
public class GridSpaceAdapter extends GridAdapter {

    /**
     * Binding is the same as GridAdapter's; only the layout passed as resource differs.
     */
    public GridSpaceAdapter(Context context, int resource, ArrayList<CartItem> objects) {
        super(context, resource, objects);
    }
}
