package com.evdevel.jasauploadapkplaystore.adapter.order;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.order.fragment.OrderGiveComplainFragment;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * The photo slots of a complaint: one page per slot of the fragment's Uri array, showing the cropped
 * image or a placeholder. A tap tells the fragment which slot to fill and starts the cropper, whose
 * result goes to the fragment's onActivityResult.
 */
public class UploadImageAdapter extends PagerAdapter {

    private final Context context;
    /**
     * The fragment's own array is held, not a copy. Slots the fragment fills appear when a page is
     * instantiated again.
     */
    private final Uri[] imageUris;
    private final Fragment fragment;

    /**
     * The public constructor accepts only the complaint fragment, which the cast in selectSlot
     * relies on.
     */
    public UploadImageAdapter(Context context, Uri[] imageUris, OrderGiveComplainFragment fragment) {
        this(context, imageUris, (Fragment) fragment);
    }

    /**
     * Subclasses pass other fragment types through here and override selectSlot to match.
     */
    protected UploadImageAdapter(Context context, Uri[] imageUris, Fragment fragment) {
        this.context = context;
        this.imageUris = imageUris;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return imageUris.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView image = new ImageView(context);
        image.setContentDescription(context.getString(R.string.order_image_pick));
        // A filled slot shows its cropped image cropped to fill the page. An empty slot shows the
        // placeholder centered and unscaled.
        if (imageUris[position] != null) {
            image.setImageURI(imageUris[position]);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            image.setImageResource(R.drawable.ic_photo_black);
            image.setScaleType(ImageView.ScaleType.CENTER);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot is reported before the cropper starts, so the fragment already knows
                // which slot the result fills when it arrives.
                selectSlot(position);
                // Starting the cropper with the fragment delivers the result to the fragment's
                // onActivityResult rather than to the activity's.
                CropImage.activity().start(context, fragment);
            }
        });
        // The page is added without explicit layout params.
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Tells the fragment which slot the next crop result fills. */
    protected void selectSlot(int position) {
        ((OrderGiveComplainFragment) fragment).setImagePosition(position);
    }
}
