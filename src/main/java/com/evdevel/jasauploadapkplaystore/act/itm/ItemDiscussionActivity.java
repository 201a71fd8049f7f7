package com.evdevel.jasauploadapkplaystore.act.itm;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemDiscussionFragment;

/**
 * Hosts {@link ItemDiscussionFragment}: the discussions of the item whose uid comes in the intent.
 */
public class ItemDiscussionActivity extends FragmentHostAct {

    /**
     * The fragment gets no arguments. The item uid stays in this activity's intent.
     */
    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionFragment();
    }
}
