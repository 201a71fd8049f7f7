package com.evdevel.jasauploadapkplaystore.act.itm;

import android.support.v4.app.Fragment;

import com.evdevel.jasauploadapkplaystore.act.base.FragmentHostAct;
import com.evdevel.jasauploadapkplaystore.courier.itemview.ItemDiscussionChildFragment;

/**
 * Hosts {@link ItemDiscussionChildFragment}: the replies of one discussion, opened from a row of the discussion list.
 */
public class ItemDiscussionChildActivity extends FragmentHostAct {

    /**
     * The fragment gets no arguments. The discussion to show stays in the intent that started
     * this.
     */
    @Override
    protected Fragment createFragment() {
        return new ItemDiscussionChildFragment();
    }
}
