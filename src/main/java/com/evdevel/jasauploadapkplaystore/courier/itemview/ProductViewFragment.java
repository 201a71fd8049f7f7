/*
 * Shows one product's detail screen inside its host activity. onCreateView inflates the layout,
 * gathers its widgets into a ProductViews holder, wires the fixed listeners and sizes the image
 * slider, then takes the product from an ItemViewActivity host and binds its fields, visibility
 * flags and review list. The like and buy buttons each post form parameters with the session token
 * through the shared Volley queue, and each button stays disabled until that request's reply or
 * error enables it again. A successful like stores the returned flag and rebinds the button, while
 * a successful cart add shows a dialog that can open the cart. The request field keeps the last
 * request sent so onStop can cancel it, and the options menu shares the product text or saves the
 * slider's current image.
 */
package com.evdevel.jasauploadapkplaystore.courier.itemview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemReviewActivity;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ReviewAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ImagePagerAdapter;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.wdg.dialog.BuySuccessDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductViewFragment extends Fragment {
    private static final String TAG = ProductViewFragment.class.getSimpleName();

    /**
     * True until a view creation has read the product from the host; onCreateView clears it and
     * onDestroy sets it again, so a reread happens once per fragment lifetime.
     */
    private boolean pendingLoad = true;

    /**
     * Widget holder for the current root view; onCreateView builds a new one each time, so
     * listeners and bindings always target the views on screen.
     */
    private ProductViews views;

    private View rootView;

    /**
     * Read from the host activity's intent extra EXTRA_VIEW_UID on every view creation.
     */
    private String itemId;
    /**
     * Supplied by an ItemViewActivity host in onCreateView; stays null under any other host, and
     * every bind, menu and click path reads it.
     */
    private CartItem product;

    private SessionManager session;

    /**
     * Holds whichever like or cart request was queued last, overwritten on each send, so onStop
     * can cancel it.
     */
    private StringRequest request;


    /**
     * Without this call the framework would not call onCreateOptionsMenu or onOptionsItemSelected
     * for this fragment.
     */
    public ProductViewFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Network is checked before login, so an offline user sees the toast even when logged out. A
     * logged-in user sends the like, and a logged-out one is sent to login with nothing posted.
     * The argument is the state to reach: true to like, false to unlike.
     */
    private void toggleLike(boolean like) {
        if (AppUtils.isNetworkAvailable(getActivity())) {

            if (session.isLoggedIn()) {
                sendLike(like);
            } else {
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupListeners() {
        // Created first because the dark-icon check at the end of this method, the later click
        // handlers and onCreateOptionsMenu all read it; onCreateView calls this before bindProduct
        // for that reason.
        session = new SessionManager(getContext());

        setupSliderHeight();

        View.OnClickListener openDiscussionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussion();
            }
        };
        // The icon and the discussion count text open the same screen through one shared listener.
        views.discussionIcon.setOnClickListener(openDiscussionListener);
        views.discussionText.setOnClickListener(openDiscussionListener);
        views.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A product with no seller uid ignores the tap; otherwise network and login are
                // checked in addToCart before anything is posted.
                if(product.sellerUid != null) addToCart();
            }
        });

        views.sellerViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                // The seller uid is passed as it stands, with no null check on this path.
                intent.putExtra(AppUtils.EXTRA_SELLER_UID, product.sellerUid);
                startActivity(intent);
            }
        });

        AppUtils.applyTextStyle(getContext(), (TextView) rootView.findViewById(R.id.price));
        AppUtils.applyTextStyle(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        AppUtils.applyViewStyle(getContext(), rootView.findViewById(R.id.button_buy));
        AppUtils.applyTextStyle(getContext(), views.reviewSeeAllButton);

        AppUtils.applyFabTheme(getContext(), views.likeButton);
        // updateLikeButton sets the like or unliked image each time it runs, so this image shows
        // only until the button is next bound.
        if (session.useDarkIcons()) views.likeButton.setImageResource(R.drawable.plus_black);
    }

    private void sendLike(final boolean like) {
        // Disabled so repeated taps cannot queue more like requests. Every outcome below enables
        // it again: a reply with a flag through updateLikeButton, a reply without one, an error
        // body, a parse failure or a network error.
        views.likeButton.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_LIKE_ITEM, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        // The flag in the reply, not the requested state, decides the result. For
                        // example, flag_like 1 sets liked true, shows the filled icon, and makes
                        // the next tap send an unlike. The like count text is not changed here.
                        if (!jObj.isNull("flag_like")) {
                            product.liked = jObj.getInt("flag_like") > 0;
                            updateLikeButton();
                        } else {
                            views.likeButton.setEnabled(true);
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        views.likeButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    views.likeButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_ERROR, error.getMessage()));
                views.likeButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> retVal = new HashMap<String, String>();
                // The language is the display name of the device language in the default locale,
                // for example "English" for an English locale, not a language code.
                retVal.put(AppUtils.KEY_TOKEN, session.getToken());
                retVal.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                retVal.put("view_uid", product.viewUid);
                // The requested state goes out as "1" for like and "0" for unlike.
                retVal.put("flag_like", like ? "1" : "0");


                return retVal;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "like_item");
    }


    /**
     * Sets the slider height to screen width times a float ratio read from a dimension resource.
     * For example, a 1080 px wide screen with ratio 0.75 gives 810 px, and the int cast drops any
     * fraction. The new RelativeLayout params replace the ones from the layout file, including any
     * rules or margins set there.
     */
    private void setupSliderHeight() {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);

        float ratio = typedValue.getFloat();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(screenWidth * ratio));
        views.sliderLayout.setLayoutParams(relativeParams);
    }

    /**
     * Writes every product field into the views and sets which sections are visible. It needs a
     * non-null product and a holder built from the current root view, and it is called once per
     * new view from onCreateView.
     */
    private void bindProduct()
    {
        views.toolbarTitle.setText(product.title);

        setupSlider();


        views.title.setText(product.title);
        // Only a positive price is shown, as the currency followed by the amount grouped in the
        // default locale. For example, "USD" and 1500 give "USD 1,500" in an English locale, while
        // 0 or a negative price clears the text.
        views.price.setText(product.price > 0 ? String.format(Locale.getDefault(), "%s %s", product.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(product.price)) : null);
        views.description.setText(product.description);

        // Both indices select into the Category enum and its subcategory array. A negative index
        // in either one skips the line and leaves the text as it was, and an index past the end
        // throws.
        if (product.categoryIndex >= 0 && product.subcategoryIndex >= 0)
            views.category.setText(String.format(Locale.getDefault(), getString(R.string.item_view_category_format), getString(AppUtils.Category.values()[product.categoryIndex].getTitleRes()), getString(AppUtils.Category.values()[product.categoryIndex].getSubcategories()[product.subcategoryIndex].getTitleRes())));
        // Weight, origin and courier details show only for product type 1 with shipping; every
        // other case hides the whole section.
        if (product.productType == 1 && product.hasShipping) {
            views.weight.setText(String.format(Locale.getDefault(), getString(R.string.item_view_weight_format), product.weight));
            views.origin.setText(String.format(Locale.getDefault(), getString(R.string.item_view_origin_format), product.originCity, product.originProvince, product.originCountry));
            views.expedition.setText(product.expedition);
            views.expeditionLayout.setVisibility(View.VISIBLE);
        } else {
            views.expeditionLayout.setVisibility(View.GONE);
        }
        views.sellerName.setText(product.sellerName);

        views.soldCount.setText(String.valueOf(product.soldCount));
        views.seenCount.setText(String.valueOf(product.seenCount));
        views.likeCount.setText(String.valueOf(product.likeCount));
        views.quantity.setText(String.valueOf(product.stock));

        views.sellerRateDiscussion.setText(String.format(Locale.getDefault(), getString(R.string.item_view_discussion_rate), product.discussionRate));
        views.sellerRateMessage.setText(String.format(Locale.getDefault(), getString(R.string.item_view_message_rate), product.messageRate));

        // The seller image URL is the user-image base with the file name appended. The custom
        // target draws the bitmap as a circle, and a null bitmap leaves whatever the view already
        // shows.
        final String imageUrl = AppUtils.URL_USER_IMAGE + product.sellerImage;
        final ImageView sellerImageView = views.sellerImage;
        Glide.with(getActivity())
                .asBitmap()
                .load(imageUrl)
                .apply(AppUtils.getImageOptions())
                .into(new BitmapImageViewTarget(sellerImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (resource != null) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            sellerImageView.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
        // Sets the like icon and its click listener from the liked state received with the
        // product, and enables the button.
        updateLikeButton();
        AppUtils.showRating(getActivity(), views.sellerRatingLayout, product.sellerRating);
        views.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A logged-out user is sent to login. A logged-in user with no seller uid gets
                // nothing, and otherwise a conversation opens with the seller, prefilled with the
                // title, the share text and two blank lines.
                if (session.isLoggedIn()) {
                    if(product.sellerUid == null) return;

                    intent = new Intent(getContext(), ConversationActivity.class);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                    intent.putExtra(AppUtils.EXTRA_TARGET_ID, product.sellerUid);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TEXT, product.title + "\n" + product.shareText + "\n\n");
                } else {
                    intent = new Intent(getContext(), LoginActivity.class);
                }

                startActivity(intent);
            }
        });

        // For this and each hide flag below, only the value 1 hides the view; any other value
        // shows it.
        if (product.hideLikeButton == 1) views.likeButton.setVisibility(View.GONE);
        else views.likeButton.setVisibility(View.VISIBLE);

        if (product.hideInfo == 1) {
            views.infoLayout.setVisibility(View.GONE);
            views.ratingDiscussionLayout.setVisibility(View.GONE);
        } else {
            views.infoLayout.setVisibility(View.VISIBLE);
            views.ratingDiscussionLayout.setVisibility(View.VISIBLE);
        }

        if (product.hideSellerInfo == 1) {
            views.sellerInfoLayout.setVisibility(View.GONE);
            views.sellerInfoText.setVisibility(View.GONE);
        } else {
            views.sellerInfoLayout.setVisibility(View.VISIBLE);
            views.sellerInfoText.setVisibility(View.VISIBLE);
        }

        if (product.hideProductInfo == 1) views.productInfoLayout.setVisibility(View.GONE);
        else views.productInfoLayout.setVisibility(View.VISIBLE);

        if (product.hideMessageButton == 1) views.messageButton.setVisibility(View.GONE);
        else views.messageButton.setVisibility(View.VISIBLE);

        // Without shipping, the review, rating, info and buy views are hidden even when hideInfo
        // is 0, because this block runs after the flags above and overrides them.
        if (product.hasShipping) {
            View.OnClickListener openReviewsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReviews();
                }
            };
            // Tapping the rating row or the review count opens the full review screen.
            views.ratingLayout.setOnClickListener(openReviewsListener);
            views.reviewText.setOnClickListener(openReviewsListener);

            // Header and footer views are added on every bind, so this branch must run only once
            // per ListView; onCreateView binds once per new view, which ensures that.
            if (product.reviewCount > 0 && product.hideReviewList == 0) {
                views.reviewList.addHeaderView(new View(getActivity()));
                views.reviewList.addFooterView(new View(getActivity()));
                views.reviewSeeAllButton.setOnClickListener(openReviewsListener);

                // The adapter is given product.reviews as it stands, for display in the list.
                ReviewAdapter reviewListAdapter = new ReviewAdapter(getContext(), R.layout.liviews, product.reviews);

                views.reviewList.setAdapter(reviewListAdapter);
                views.reviewSeeAllButton.setVisibility(View.VISIBLE);
                views.reviewList.setVisibility(View.VISIBLE);
                views.ratingText.setVisibility(View.VISIBLE);
            } else {
                views.reviewSeeAllButton.setVisibility(View.GONE);
                views.reviewList.setVisibility(View.GONE);
                views.ratingText.setVisibility(View.GONE);
            }
            // The review and discussion counts are set even when the review list itself is hidden.
            views.reviewText.setText(String.format(getString(R.string.item_view_review_count), product.reviewCount));
            views.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), product.discussionCount));

            AppUtils.showRating(getActivity(), views.ratingLayout, product.rating);
            // The buy button is visible only on this branch, so products without shipping cannot
            // be added to the cart here.
            views.buyButton.setVisibility(View.VISIBLE);
        } else {
            views.reviewSeeAllButton.setVisibility(View.GONE);
            views.reviewList.setVisibility(View.GONE);
            views.ratingText.setVisibility(View.GONE);

            views.ratingDiscussionLayout.setVisibility(View.GONE);
            views.infoLayout.setVisibility(View.GONE);
            views.buyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps both the icon and the click listener, so the next tap always asks for the opposite
     * state. It also enables the button again, which ends the disabled state set in sendLike.
     */
    private void updateLikeButton() {
        if (product.liked) {
            views.likeButton.setImageResource(R.drawable.like);
            views.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLike(false);
                }
            });
        } else {

            views.likeButton.setImageResource(R.drawable.like_transparent);
            views.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLike(true);
                }
            });
        }
        views.likeButton.setEnabled(true);
    }
    /**
     * Opens the review screen for this product, identified only by its view uid.
     */
    private void openReviews() {
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        intent.putExtra(AppUtils.EXTRA_VIEW_UID, product.viewUid);
        startActivity(intent);
    }

    /**
     * Opens the discussion screen for this product, identified only by its view uid.
     */
    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
        intent.putExtra(AppUtils.EXTRA_VIEW_UID, product.viewUid);
        startActivity(intent);
    }

    /**
     * Uses the same gates as toggleLike: offline shows a toast, a logged-out user is sent to
     * login, and only a logged-in user with a connection posts.
     */
    private void addToCart() {

        if (AppUtils.isNetworkAvailable(getActivity()))
        {
            if (session.isLoggedIn())
            {
                sendAddToCart();
            }else
                {
                    startActivity(new Intent(getContext(),  LoginActivity.class));
                }
        }else
            {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
    }

    private void sendAddToCart() {
        // Disabled until the reply or error. Each branch below enables it again, and so does
        // onStop when it cancels.
        views.buyButton.setEnabled(false);

        request = new StringRequest(Request.Method.POST, AppUtils.URL_ADD_CART, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "add_cart", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    // Check for error node in json
                    if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
                        // Closes the current screen the same way the back key would.
                        final View.OnClickListener onBackListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getActivity().onBackPressed();
                            }
                        };
                        View.OnClickListener onViewCartListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(), CartActivity.class);
                                // The cart screen gets the seller uid and the origin province,
                                // city and district ids, plus the origin city name.
                                intent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, product.sellerUid);
                                intent.putExtra(AppUtils.EXTRA_ORIGIN_PROVINCE, product.originProvinceId);
                                intent.putExtra(AppUtils.EXTRA_ORIGIN_CITY, product.originCityId);
                                intent.putExtra(AppUtils.EXTRA_ORIGIN_DISTRICT, product.originDistrictId);
                                intent.putExtra(AppUtils.EXTRA_ORIGIN_NAME, product.originCity);
                                // The parent uid extra is added only when present, so the cart screen
                                // can tell "none" from an empty value.
                                if (product.productOption != null) intent.putExtra(AppUtils.EXTRA_PARENT_VIEW_UID, product.productOption);
                                startActivity(intent);
                            }
                        };

                        // Shown only after the server reports no error. The buttons let the user
                        // go back or open the cart, and the buy button is enabled again so further
                        // adds are possible.
                        BuySuccessDialog popup = new BuySuccessDialog();
                        popup.setListeners(onBackListener, onViewCartListener);
                        popup.show(getActivity().getSupportFragmentManager(), "buy_success");
                        views.buyButton.setEnabled(true);
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "add_cart", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        views.buyButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    views.buyButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "add_cart", AppUtils.LOG_ERROR, error.getMessage()));
                views.buyButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> retVal = new HashMap<String, String>();
                retVal.put(AppUtils.KEY_TOKEN, session.getToken());
                retVal.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // Only the token, the language and the product's view uid are posted; no quantity
                // or option goes with the cart request.
                retVal.put("view_uid", product.viewUid);

                return retVal;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "add_cart");
    }

    /**
     * Nothing is set up when the product or its image list is null. An empty list gets an adapter
     * with no pages.
     */
    private void setupSlider() {
        if(product != null && product.images != null) {
            views.sliderPager.setAdapter(new ImagePagerAdapter(getActivity(), product.images));

            CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.slider_indicator);

            // The dot indicator is attached only for two or more images. With one or none it is
            // made INVISIBLE rather than GONE, so its space stays in the layout.
            if(product.images.size() > 1) {
                indicator.setViewPager(views.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads product.hideMenu, so this relies on onCreateView having set product before
        // the menu is built; 0 is the only value that shows the share and download menu.
        if (product.hideMenu == 0) inflater.inflate(session.useDarkIcons() ? R.menu.list_black : R.menu.list, menu);
    }

    /**
     * Runs in this order: inflate, build the holder, read the intent extra, set up listeners and
     * the session, then bind. Binding comes last because it needs the views and the session to be
     * ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_pdct, container, false);

        views = new ProductViews(rootView, getActivity());
        // Stores the holder on the root view as its tag.
        rootView.setTag(views);

        itemId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID);

        setupListeners();

        // The product is read only on the first view creation after the fragment is created;
        // onDestroy resets the flag, so a view recreated without a destroy (for example after
        // returning from the back stack) does not reread the item from the activity but binds
        // the product already held into the new views.
        if(pendingLoad) {
            pendingLoad = false;

            // The product comes only from an ItemViewActivity host; under any other activity it stays
            // null and bindProduct, onCreateOptionsMenu and the click handlers that read product
            // fields would throw.
            if (getActivity() instanceof ItemViewActivity) {
                product = ((ItemViewActivity) getActivity()).getItem();
            }

            bindProduct();
        } else if (product != null) {
            bindProduct();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pendingLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Marks the chooser as an activity that is cleared from the task when the task is
                // reset.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                // The shared text is the product's prepared share text, not the title or the URL.
                shareIntent.putExtra(Intent.EXTRA_TEXT, product.shareText);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.list_share_chooser)));
                break;
            case R.id.download:
                // The image list and the pager position are checked because a missing, empty or
                // shorter image list would otherwise make images.get throw.
                if(getContext() != null && product.images != null && views.sliderPager.getCurrentItem() < product.images.size()) {
                    final String fileName = product.images.get(views.sliderPager.getCurrentItem());
                    // The image URL is the image base with the stored file name appended.
                    String imageUrl = AppUtils.IMAGE_BASE_URL + fileName;

                    Glide.with(getContext())
                        .asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The file name is the one of the image downloaded, even if the user
                            // swiped meanwhile.
                            AppUtils.saveImage(getContext(), resource, fileName);
                        }
                    });
                }

                break;
        }
        // Both handled items still return the superclass result, so the click is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Only the most recent like or cart request is held, so an earlier one still in flight is
        // not cancelled when the fragment stops. A cancelled request never re-enables its
        // button, so both are enabled here.
        if (request != null) {
            request.cancel();
            views.likeButton.setEnabled(true);
            views.buyButton.setEnabled(true);
        }
        super.onStop();
    }

    /**
     * Looks up every widget once per root view so bind and listener code can reach them by field.
     * toolbarTitle comes from the activity because the toolbar belongs to the host's layout, not
     * the fragment's view.
     */
    public static class ProductViews {
        public final TextView toolbarTitle;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView title;
        public final TextView price;
        public final TextView description;
        public final TextView category;

        public final TextView weight;
        public final TextView origin;
        public final TextView expedition;

        public final Button sellerViewButton;
        public final TextView sellerName;
        public final ImageView sellerImage;

        public final TextView soldCount;
        public final TextView seenCount;
        public final TextView likeCount;
        public final TextView quantity;

        public final FloatingActionButton likeButton;

        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final LinearLayout sellerRatingLayout;
        public final ListView reviewList;
        public final Button reviewSeeAllButton;
        public final TextView ratingText;

        public final ImageView discussionIcon;
        public final TextView discussionText;

        public final TextView sellerRateDiscussion;
        public final TextView sellerRateMessage;

        public final Button buyButton;
        public final Button messageButton;

        public final RelativeLayout ratingDiscussionLayout;
        public final LinearLayout infoLayout;
        public final RelativeLayout expeditionLayout;
        public final TextView sellerInfoText;
        public final LinearLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;

        public ProductViews(View rootView, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            sliderLayout = (RelativeLayout) rootView.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) rootView.findViewById(R.id.slider_pager);

            title = (TextView) rootView.findViewById(R.id.title);
            price = (TextView) rootView.findViewById(R.id.price);
            description = (TextView) rootView.findViewById(R.id.product_info_description);
            category = (TextView) rootView.findViewById(R.id.product_info_category);

            weight = (TextView) rootView.findViewById(R.id.product_info_weight);
            origin = (TextView) rootView.findViewById(R.id.product_info_origin);
            expedition = (TextView) rootView.findViewById(R.id.product_info_expedition);

            sellerViewButton = (Button) rootView.findViewById(R.id.seller_info_view_button);
            sellerName = (TextView) rootView.findViewById(R.id.seller_info_name);
            sellerImage = (ImageView) rootView.findViewById(R.id.seller_info_image);

            soldCount = (TextView) rootView.findViewById(R.id.product_sold);
            seenCount = (TextView) rootView.findViewById(R.id.product_seen);
            likeCount = (TextView) rootView.findViewById(R.id.product_like);
            quantity = (TextView) rootView.findViewById(R.id.product_quantity);

            // The like button is looked up as a FloatingActionButton, the type the fab theme and
            // image calls in this class work on.
            likeButton = (FloatingActionButton) rootView.findViewById(R.id.like_fab);

            reviewText = (TextView) rootView.findViewById(R.id.review_text);
            ratingLayout = (LinearLayout) rootView.findViewById(R.id.rating_layout);
            sellerRatingLayout = (LinearLayout) rootView.findViewById(R.id.seller_rating_layout);
            reviewList = (ListView) rootView.findViewById(R.id.review_list);
            reviewSeeAllButton = (Button) rootView.findViewById(R.id.review_see_all);
            ratingText = (TextView) rootView.findViewById(R.id.product_rating_text);

            discussionIcon = (ImageView) rootView.findViewById(R.id.discussion_icon);
            discussionText = (TextView) rootView.findViewById(R.id.discussion_text);

            sellerRateDiscussion = (TextView) rootView.findViewById(R.id.seller_info_rate_discussion);
            sellerRateMessage = (TextView) rootView.findViewById(R.id.seller_info_rate_message);

            buyButton = (Button) rootView.findViewById(R.id.button_buy);
            messageButton = (Button) rootView.findViewById(R.id.button_message);

            ratingDiscussionLayout = (RelativeLayout) rootView.findViewById(R.id.rating_discussion_layout);
            infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
            expeditionLayout = (RelativeLayout) rootView.findViewById(R.id.expedition_layout);
            sellerInfoText = (TextView) rootView.findViewById(R.id.seller_info_text);
            sellerInfoLayout = (LinearLayout) rootView.findViewById(R.id.seller_info_layout);
            productInfoLayout = (RelativeLayout) rootView.findViewById(R.id.product_info_layout);
        }
    }
}
