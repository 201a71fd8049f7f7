package com.evdevel.jasauploadapkplaystore.act.itm;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemDiscussionAddFragment;

/**
 * Hosts {@link ItemDiscussionAddFragment}: the form that starts a discussion on an item.
 */
public class ItemDiscussionAddActivity extends FragmentHostAct {

    /**
     * Called only on first creation. A restored activity keeps the form fragment it already has.
     */
    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionAddFragment();
    }
}
