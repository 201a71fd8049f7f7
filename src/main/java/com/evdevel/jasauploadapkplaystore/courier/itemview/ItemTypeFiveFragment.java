/*
 * Shows one item's detail screen inside a host activity and lets the user like it, buy it, message
 * the seller or open its reviews and discussion. onCreateView inflates the layout, builds the
 * ItemViews holder and calls setupListeners, which creates the session and sizes the slider. It
 * then calls bindItemData, which copies the item's fields into the views and sets flag-driven
 * visibility. A like tap runs likeOrLogin, then sendLikeRequest, whose response updates the item
 * and calls updateLikeButton; onStop cancels a pending like request. The options menu shares the
 * item's text or saves the slider image currently shown.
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

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartPPOBAct;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemReviewActivity;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ImagePagerAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ReviewAdapter;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment untuk item PPOB.
 */
public class ItemTypeFiveFragment extends Fragment {
    /**
     * Used as the log tag for every like-request log line below.
     */
    private static final String TAG = ItemTypeFiveFragment.class.getSimpleName();
    /**
     * Item data is fetched only on the first onCreateView after construction or after onDestroy
     * resets this flag. Later view creations bind the item already held into the new views.
     */
    private boolean firstLoad = true;

    /**
     * Rebuilt on every onCreateView, so each method reaches the views of the most recently
     * inflated layout through it.
     */
    private ItemViews views; // List of Views
    /**
     * Stays null until onCreateView takes it from an ItemViewActivity host; bindItemData, the
     * click handlers and the menu code all read it.
     */
    private CartItem item; // Item mapping
    /**
     * Reread from the host activity's Intent extra on every onCreateView.
     */
    private String itemId; // Unique identifier for each item

    // User's session if logged in
    private SessionManager session;

    // Pending like/unlike request
    private StringRequest likeRequest;

    // Inflated layout view
    private View itemView;

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    public ItemTypeFiveFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    // Send Like/Unlike request to server or launch login page
    private void likeOrLogin(boolean like) {
        // The network check comes first, so with no connection a logged-out user sees the toast
        // rather than the login screen.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                sendLikeRequest(like);
            } else {
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Apply listener to interactive view
    private void setupListeners() {
        // The session must exist before bindItemData runs, because the message-button and
        // like-button handlers it installs read session when tapped.
        session = new SessionManager(getContext());

        adjustSliderHeight();

        // One listener instance is shared by the discussion icon and its text, so both open the
        // same screen.
        View.OnClickListener onDiscussionViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussion();
            }
        };

        views.discussionIcon.setOnClickListener(onDiscussionViewClickListener);
        views.discussionText.setOnClickListener(onDiscussionViewClickListener);

        views.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no seller uid the tap does nothing, so openCart never sends a null seller
                // uid to the cart screen.
                if (item.sellerUid != null) openCart();
            }
        });

        View.OnClickListener onSellerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item.sellerUid is read at tap time, so the seller screen gets the uid of the
                // item held at that moment.
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                intent.putExtra(AppUtils.EXTRA_SELLER_UID, item.sellerUid);
                startActivity(intent);
            }
        };

        views.sellerInfoLayout.setOnClickListener(onSellerClickListener);
        views.sellerViewButton.setOnClickListener(onSellerClickListener);

        // The price and seller button are looked up on itemView directly, not through the holder,
        // before their text style is applied.
        AppUtils.applyTextStyle(getContext(), ((TextView) itemView.findViewById(R.id.price)));
        AppUtils.applyTextStyle(getContext(), ((TextView) itemView.findViewById(R.id.seller_info_view_button)));
        AppUtils.applyViewStyle(getContext(), itemView.findViewById(R.id.button_buy));

        AppUtils.applyTextStyle(getContext(), views.reviewSeeAll);

        AppUtils.applyFabTheme(getContext(), views.likeFab);

        // This icon lasts only until bindItemData calls updateLikeButton, which sets like or
        // like_transparent according to item.liked.
        if(session.useDarkIcons()){
            views.likeFab.setImageResource(R.drawable.plus_black);
        }
    }

    // Send request to like this item
    // @param like if true then like otherwise unlike
    private void sendLikeRequest(final boolean like) {
        // Disabling blocks repeat taps while the request is pending. Each failure path below
        // re-enables the button, and on success updateLikeButton does.
        views.likeFab.setEnabled(false);
        // Kept in a field so onStop can cancel it.
        likeRequest = new StringRequest(Request.Method.POST, AppUtils.URL_LIKE_ITEM, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleLikeResponse(response);
            }

            public void handleLikeResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // If the response has no error key, getBoolean throws JSONException, and the
                    // catch block re-enables the button.
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        // When flag_like is present, any value above 0 means liked: 1 gives true
                        // and 0 gives false. A null num_like becomes a count of 0. When flag_like
                        // is absent, the item's state is left alone and only the button is
                        // re-enabled.
                        if (!jObj.isNull("flag_like")) {
                            item.liked = jObj.getInt("flag_like") > 0; // like flag
                            item.likeCount = jObj.isNull("num_like") ? 0 : jObj.getInt("num_like"); // like count

                            views.likeText.setText(String.valueOf(item.likeCount));
                            // Swaps the click listener so the next tap sends the opposite flag,
                            // and re-enables the button.
                            updateLikeButton();
                        } else {
                            views.likeFab.setEnabled(true);
                        }
                    } else {
                        // A missing error message key throws here and lands in the catch block,
                        // which also re-enables the button.
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        views.likeFab.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    views.likeFab.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network and HTTP failures; the item's like state and count stay as they
                // were.
                Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_ERROR, error.getMessage()));
                views.likeFab.setEnabled(true);
            }
        }) {

            // Volley calls this while building the form-encoded POST body, so the values reflect
            // the session token and item at send time.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to server
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language's display name in the default locale, for
                // example "English", not a code such as "en".
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // The server identifies the item by item.viewUid, not by the itemId read from the
                // Intent.
                params.put("view_uid", item.viewUid);
                // like == true sends "1" and false sends "0", which matches the flag_like value
                // the response handler reads back.
                params.put("flag_like", like ? "1" : "0");
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(likeRequest, "like_item");
    }

    /**
     * Sizes the image slider as a fixed fraction of the screen width, so its height tracks the
     * device width.
     */
    private void adjustSliderHeight() {
        // Calculate slider height from the screen width and the configured ratio
        TypedValue typedValue = new TypedValue();
        // The ratio comes from a dimens resource read as a raw TypedValue; getFloat only gives a
        // meaningful value when that resource is a float.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        float ratio = typedValue.getFloat();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, a 1080-pixel-wide screen with a ratio of 0.75 gives 810 pixels; the cast
        // drops any fraction.
        int newHeight = (int) (displayMetrics.widthPixels * ratio);

        // Set the slider and pager image to the calculated size
        RelativeLayout.LayoutParams param =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newHeight);
        // These new params replace any margins or layout rules the XML gave sliderLayout, keeping
        // only full width and the computed height.
        views.sliderLayout.setLayoutParams(param);
    }

    // Bind item mapping to views
    private void bindItemData() {
        // The toolbar title belongs to the activity's layout, which ItemViews looked up through
        // the activity and not through itemView.
        views.toolbarTitle.setText(item.title);

        // apply image url to be processed
        setupSlider();

        // title stream
        views.title.setText(item.title);
        // A positive price shows as the currency, a space and the locale-grouped number: currency
        // "USD" with 1500 in a US locale gives "USD 1,500". A price of 0 or below sets null, which
        // empties the text.
        views.price.setText(item.price > 0
                ? String.format(Locale.getDefault(), "%s %s", item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price))
                : null);

        // item description stream
        views.description.setText(item.description);

        // category stream
        if (item.categoryIndex >= 0 && item.subcategoryIndex >= 0) {
            // Both indexes must be 0 or more, otherwise the category text keeps its layout value.
            // categoryIndex picks an enum constant and subcategoryIndex picks one of its
            // subcategories; for example, 2 and 0 give the third category's first subcategory.
            views.category.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_category_format),
                    getString(AppUtils.Category.values()[item.categoryIndex].getTitleRes()),
                    getString(AppUtils.Category.values()[item.categoryIndex].getSubcategories()[item.subcategoryIndex].getTitleRes())));
        }

        // lapak stream
        views.sellerName.setText(item.sellerName);

        // Counts are shown as plain integers with no locale grouping.
        views.soldText.setText(String.valueOf(item.soldCount));
        views.seenText.setText(String.valueOf(item.seenCount));
        views.likeText.setText(String.valueOf(item.likeCount));

        // The rate format comes from a string resource, so the way the number is shown is decided
        // by that resource.
        views.sellerRateDiscussion.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_discussion_rate), item.discussionRate));
        views.sellerRateMessage.setText(String.format(Locale.getDefault(),
                getString(R.string.item_view_message_rate), item.messageRate));

        // The seller's image file name is appended to the user-image base URL.
        String urlImg = AppUtils.URL_USER_IMAGE + item.sellerImage;
        final ImageView sellerImage = views.sellerImage;

        // Load the seller image as a circular drawable
        Glide.with(getActivity()).asBitmap().load(urlImg).apply(AppUtils.getImageOptions())
                .into(new BitmapImageViewTarget(sellerImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The bitmap can arrive after the fragment is detached; then getContext()
                        // is null and the result is dropped rather than dereferenced.
                        if (getContext() == null) return;
                        RoundedBitmapDrawable drawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        drawable.setCircular(true);
                        sellerImage.setImageDrawable(drawable);
                    }
                });

        // Sets the like icon and listener from item.liked and re-enables the button.
        updateLikeButton();

        AppUtils.showRating(getActivity(), views.sellerRatingLayout, item.sellerRating);

        views.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Login is checked at tap time. A logged-in user with no seller uid gets no screen
                // at all.
                if (session.isLoggedIn()) {
                    // User is logged in
                    // Start message conversation with the seller
                    if (item.sellerUid == null) return;
                    intent = new Intent(getContext(), ConversationActivity.class);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                    intent.putExtra(AppUtils.EXTRA_TARGET_ID, item.sellerUid);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
                    // The conversation is pre-filled with the title, the share text and a blank
                    // line, so the user types below them.
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TEXT,
                            item.title + "\n" + item.shareText + "\n\n");
                } else {
                    // User not logged in
                    // redirect to Login Activity
                    intent = new Intent(getContext(), LoginActivity.class);
                }
                startActivity(intent);
            }
        });

        // Each hide flag hides only when it is exactly 1; any other value shows the view.
        if (item.hideLikeButton == 1) {
            views.likeFab.setVisibility(View.GONE);
        } else {
            views.likeFab.setVisibility(View.VISIBLE);
        }

        // hideInfo hides both the info block and the rating/discussion block together.
        if (item.hideInfo == 1) {
            views.infoLayout.setVisibility(View.GONE);
            views.ratingDiscussionLayout.setVisibility(View.GONE);
        } else {
            views.infoLayout.setVisibility(View.VISIBLE);
            views.ratingDiscussionLayout.setVisibility(View.VISIBLE);
        }

        if (item.hideSellerInfo == 1) {
            views.sellerInfoLayout.setVisibility(View.GONE);
            views.sellerInfoText.setVisibility(View.GONE);
        } else {
            views.sellerInfoLayout.setVisibility(View.VISIBLE);
            views.sellerInfoText.setVisibility(View.VISIBLE);
        }

        if (item.hideProductInfo == 1) {
            views.ppobInfoLayout.setVisibility(View.GONE);
        } else {
            views.ppobInfoLayout.setVisibility(View.VISIBLE);
        }

        if (item.hideMessageButton == 1) {
            views.messageButton.setVisibility(View.GONE);
        } else {
            views.messageButton.setVisibility(View.VISIBLE);
        }

        // When reviews are disabled, the else branch hides the info and rating/discussion blocks
        // whatever hideInfo said, and hides the buy button. So the buy button is visible only when
        // reviews are enabled.
        if (item.reviewEnabled) {
            View.OnClickListener onRatingViewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReviews();
                }
            };

            views.ratingLayout.setOnClickListener(onRatingViewClickListener);
            views.reviewText.setOnClickListener(onRatingViewClickListener);

            // The inline review list appears only with at least one review and hideReviewList
            // equal to 0; otherwise the list, its see-all button and its label are hidden.
            if (item.reviewCount > 0 && item.hideReviewList == 0) {
                // The header and footer are added before setAdapter. Running this again on the
                // same list would add more of them; onCreateView binds once per new list.
                views.reviewList.addHeaderView(new View(getActivity()));
                views.reviewList.addFooterView(new View(getActivity()));
                views.reviewSeeAll.setOnClickListener(onRatingViewClickListener);

                // The adapter shows item.reviews as held in the item; the full review screen is
                // reached through the see-all button.
                views.reviewList.setAdapter(new ReviewAdapter(getContext(), R.layout.liviews, item.reviews));

                views.reviewSeeAll.setVisibility(View.VISIBLE);
                views.reviewList.setVisibility(View.VISIBLE);
                views.ratingText.setVisibility(View.VISIBLE);
            } else {
                views.reviewSeeAll.setVisibility(View.GONE);
                views.reviewList.setVisibility(View.GONE);
                views.ratingText.setVisibility(View.GONE);
            }

            // Reviews part
            views.reviewText.setText(String.format(getString(R.string.item_view_review_count), item.reviewCount));
            // The review and discussion counts are written only in this branch, so with reviews
            // disabled they keep their layout text.
            views.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussionCount));

            AppUtils.showRating(getActivity(), views.ratingLayout, item.rating);

            views.buyButton.setVisibility(View.VISIBLE);
        } else {
            views.reviewSeeAll.setVisibility(View.GONE);
            views.reviewList.setVisibility(View.GONE);
            views.ratingText.setVisibility(View.GONE);
            views.ratingDiscussionLayout.setVisibility(View.GONE);
            views.infoLayout.setVisibility(View.GONE);
            views.buyButton.setVisibility(View.GONE);
        }
    }

    // Update FAB like button background and function
    // If current user has liked this item before, then show liked image icon
    private void updateLikeButton() {
        // Icon and listener are chosen together: a liked item taps to send unlike (false), and an
        // unliked item taps to send like (true).
        FloatingActionButton likeBtn = views.likeFab;
        View.OnClickListener onClickListener;
        if (item.liked) {
            likeBtn.setImageResource(R.drawable.like);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeOrLogin(false);
                }
            };
        } else {
            likeBtn.setImageResource(R.drawable.like_transparent);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeOrLogin(true);
                }
            };
        }
        likeBtn.setOnClickListener(onClickListener);
        // This is the success-path re-enable for the disable done in sendLikeRequest.
        likeBtn.setEnabled(true);
    }

    /**
     * Reviews and discussion are opened by item.viewUid, the same id the like request sends.
     */
    private void openReviews() {
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
        startActivity(intent);
    }

    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
        intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
        startActivity(intent);
    }

    /**
     * As in likeOrLogin, the network check comes before the login check.
     */
    private void openCart() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            Intent intent;
            if (session.isLoggedIn()) {
                // User is logged in
                intent = new Intent(getContext(), CartPPOBAct.class);
                intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                intent.putExtra(AppUtils.EXTRA_SELLER_UID, item.sellerUid);
            } else {
                // User not logged in
                // redirect to Login Activity
                intent = new Intent(getContext(), LoginActivity.class);
            }
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Set up the image slider if this item has images.
    // If the item has only 1 image, then hide the slider indicator.
    private void setupSlider() {
        // With no item or no image list, the pager gets no adapter and the indicator is left as
        // the layout set it.
        if (item != null && item.images != null) {
            ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), item.images);
            views.sliderPager.setAdapter(adapter);

            CircleIndicator indicator = (CircleIndicator) itemView.findViewById(R.id.slider_indicator);

            // Two or more images bind the indicator to the pager. With 0 or 1 image it becomes
            // INVISIBLE, so it still takes up its space.
            if (item.images.size() > 1) {
                indicator.setViewPager(views.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share and download menu appears only when hideMenu is exactly 0.
        if (item.hideMenu == 0) {
            inflater.inflate(R.menu.list, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        itemView = inflater.inflate(R.layout.fragment_item_view_ppob, container, false);

        // The holder is also stored as the root view's tag, so code holding only itemView can get
        // it back.
        views = new ItemViews(itemView, getActivity());
        itemView.setTag(views);

        // Get info from Intent
        itemId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID);

        // Setup listener
        setupListeners();


        if (firstLoad) {
            firstLoad = false;
            // The item comes only from an ItemViewActivity host. Any other host leaves item as it was.
            if (getActivity() instanceof ItemViewActivity) {
                // Attach current item mapping
                item = ((ItemViewActivity) getActivity()).getItem();
            }

            bindItemData();
        } else if (item != null) {
            // Later view creations reuse the held item and bind nothing when it is null.
            bindItemData();
        }

        return itemView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter is also named item, which is why the cart item is reached as this.item
        // below.
        int id = item.getItemId();
        if (id == R.id.share) {
            // Send item link to the given share target.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // The share text comes from item.shareText, and the chooser title comes from a string
            // resource.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.putExtra(Intent.EXTRA_TEXT, this.item.shareText);
            startActivity(Intent.createChooser(i, getString(R.string.list_share_chooser)));
        } else if (id == R.id.download) {
            // Downloading is allowed only while attached, with an image list, and while the pager
            // index is a valid position in it.
            if (getContext() != null && this.item.images != null && views.sliderPager.getCurrentItem() < this.item.images.size()) {
                // The current pager position picks the image entry; its name is appended to
                // IMAGE_BASE_URL.
                final String fileName = this.item.images.get(views.sliderPager.getCurrentItem());
                String fullImgUrl = AppUtils.IMAGE_BASE_URL + fileName;
                Glide
                        .with(getContext())
                        .asBitmap()
                        .load(fullImgUrl)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The saved file is named after the image entry that was
                                // downloaded, whatever page is shown when the bitmap arrives.
                                AppUtils.saveImage(getContext(), resource, fileName);
                            }
                        });
            }
        }

        // The base class's result is returned even when share or download handled the tap.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Cancel current request is it is still processing; its callbacks then never re-enable
        // the like fab, so it is enabled here.
        if (likeRequest != null) {
            likeRequest.cancel();
            // Cancelling does not clear likeRequest, so every later onStop cancels the same
            // request again and re-enables the button.
            views.likeFab.setEnabled(true);
        }

        super.onStop();
    }

    // Holder class for all item view
    public static class ItemViews {
        public final TextView toolbarTitle;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView title;
        public final TextView price;
        public final TextView description;
        public final TextView category;
        public final Button sellerViewButton;
        public final TextView sellerInfoText;
        public final TextView sellerName;
        public final ImageView sellerImage;
        public final TextView soldText;
        public final TextView seenText;
        public final TextView likeText;
        public final FloatingActionButton likeFab;
        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final LinearLayout sellerRatingLayout;
        public final LinearLayout sellerInfoLayout;
        public final ListView reviewList;
        public final Button reviewSeeAll;
        public final TextView ratingText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerRateDiscussion;
        public final TextView sellerRateMessage;
        public final Button buyButton;
        public final Button messageButton;
        public final RelativeLayout ratingDiscussionLayout;
        public final LinearLayout infoLayout;
        public final RelativeLayout ppobInfoLayout;

        /**
         * Every view except the toolbar title is found under the inflated item layout; the toolbar
         * title is found in the activity's view tree. An id missing from its layout leaves that
         * field null.
         */
        public ItemViews(View itemView, Activity context) {
            toolbarTitle = (TextView) context.findViewById(R.id.toolbar_title);
            sliderLayout = (RelativeLayout) itemView.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) itemView.findViewById(R.id.slider_pager);
            title = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(R.id.price);
            description = (TextView) itemView.findViewById(R.id.ppob_info_description);
            category = (TextView) itemView.findViewById(R.id.ppob_info_category);
            sellerViewButton = (Button) itemView.findViewById(R.id.seller_info_view_button);
            sellerInfoText = (TextView) itemView.findViewById(R.id.seller_info_text);
            sellerName = (TextView) itemView.findViewById(R.id.seller_info_name);
            sellerImage = (ImageView) itemView.findViewById(R.id.seller_info_image);
            soldText = (TextView) itemView.findViewById(R.id.ppob_sold);
            seenText = (TextView) itemView.findViewById(R.id.ppob_seen);
            likeText = (TextView) itemView.findViewById(R.id.ppob_like);
            likeFab = (FloatingActionButton) itemView.findViewById(R.id.like_fab);
            reviewText = (TextView) itemView.findViewById(R.id.review_text);
            ratingLayout = (LinearLayout) itemView.findViewById(R.id.rating_layout);
            sellerRatingLayout = (LinearLayout) itemView.findViewById(R.id.seller_rating_layout);
            sellerInfoLayout = (LinearLayout) itemView.findViewById(R.id.seller_info_layout);
            reviewList = (ListView) itemView.findViewById(R.id.review_list);
            reviewSeeAll = (Button) itemView.findViewById(R.id.review_see_all);
            ratingText = (TextView) itemView.findViewById(R.id.ppob_rating_text);
            discussionIcon = (ImageView) itemView.findViewById(R.id.discussion_icon);
            discussionText = (TextView) itemView.findViewById(R.id.discussion_text);
            sellerRateDiscussion = (TextView) itemView.findViewById(R.id.seller_info_rate_discussion);
            sellerRateMessage = (TextView) itemView.findViewById(R.id.seller_info_rate_message);
            buyButton = (Button) itemView.findViewById(R.id.button_buy);
            messageButton = (Button) itemView.findViewById(R.id.button_message);
            ratingDiscussionLayout = (RelativeLayout) itemView.findViewById(R.id.rating_discussion_layout);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.info_layout);
            ppobInfoLayout = (RelativeLayout) itemView.findViewById(R.id.ppob_info_layout);
        }
    }
}
