/*
 * Feeds a ViewPager one page per image name. instantiateItem builds an ImageView and starts a
 * Glide load of the item image base URL plus that name. It adds the view to the container at full
 * size and returns the view itself as the page key. isViewFromObject and destroyItem both rely on
 * that key being the view.
 */
package com.evdevel.jasauploadapkplaystore.adapter.itemview;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

import java.util.List;

/**
 * Pages of an item's image slider: one ImageView per image file name, loaded from the item image
 * base URL.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Activity activity;
    private final List<String> images;

    public ImagePagerAdapter(Activity activity, List<String> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their own ImageView, so an identity comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(activity).load(AppUtils.IMAGE_BASE_URL + images.get(position)).apply(AppUtils.getImageOptions()).into(imageView);
        // The page is added before it is returned, as the pager expects instantiateItem to attach
        // its view.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the ImageView returned by instantiateItem, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }
}
