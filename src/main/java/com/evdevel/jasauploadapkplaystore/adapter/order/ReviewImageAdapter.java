package com.evdevel.jasauploadapkplaystore.adapter.order;

import android.content.Context;
import android.net.Uri;

import com.evdevel.jasauploadapkplaystore.order.fragment.OrderGiveReviewFragment;

/**
 * The photo slots of a review; the same pages as a complaint's, reporting the slot to the review
 * fragment.
 */
public class ReviewImageAdapter extends UploadImageAdapter {

    private final OrderGiveReviewFragment fragment;

    public ReviewImageAdapter(Context context, Uri[] imageUris, OrderGiveReviewFragment fragment) {
        // The base class receives the fragment as a plain Fragment and starts the cropper for it,
        // so the crop result reaches this fragment's onActivityResult.
        super(context, imageUris, fragment);
        this.fragment = fragment;
    }

    /**
     * This override routes the tapped slot to the review fragment instead of the
     * complaint-fragment cast in the base class.
     */
    @Override
    protected void selectSlot(int position) {
        fragment.setImageIndex(position);
    }
}
