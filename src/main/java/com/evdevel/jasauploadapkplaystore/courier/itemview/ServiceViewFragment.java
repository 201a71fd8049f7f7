/*
 * Shows one service item: on the first view creation it takes the CartItem held by an
 * ItemViewActivity host, then fills a view holder with the item's title, price, category, active
 * working hours, seller details, counts, ratings and reviews, and shows or hides sections from the
 * item's hide flags. Taps open the discussion, reviews, cart, seller page or a conversation, and
 * go to login when the session is not logged in. The like button posts a Volley request whose
 * reply sets item.liked and redraws the button, which stays disabled while the request is in
 * flight. The options menu shares the item's text or saves the slider's current image.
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
import com.evdevel.jasauploadapkplaystore.act.crt.CartServiceActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemReviewActivity;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ImagePagerAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ReviewAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.WorkingHourAdapter;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.model.WorkingHour;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceViewFragment extends Fragment {
    private static final String TAG = ServiceViewFragment.class.getSimpleName();
    private View rootView;
    /**
     * Set from the host intent on each onCreateView; onOptionsItemSelected declares a local of the
     * same name that hides this field.
     */
    private String itemId;
    /**
     * Created in bindListeners; toggleLike, openCart, the message listener and onCreateOptionsMenu
     * all read it, so bindListeners must run before any of them.
     */
    private SessionManager session;
    /**
     * Rebuilt on every onCreateView, so listeners and populateViews always work on the widgets of
     * the current view.
     */
    private ServiceViewHolder holder;
    /**
     * Taken from the host once and kept across view re-creation, so a rebuilt view is filled from
     * this same object; sendLikeRequest updates its liked flag in place.
     */
    private CartItem item;
    /**
     * The last like request sent, kept so onStop can cancel it.
     */
    private StringRequest request;

    /**
     * True until the first onCreateView has taken the item from the host; onDestroy sets it back.
     */
    private boolean firstLoad = true;

    /**
     * Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not called.
     */
    public ServiceViewFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * flag_like is the state being asked for: true to like, false to unlike. Network is checked
     * first, then login; with no network only a toast is shown and the button is left as it was.
     */
    private void toggleLike(final boolean flag_like) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // User already logged in
            if (session.isLoggedIn()) {
                sendLikeRequest(flag_like);
            } else {
                // Launch login activity
                Intent i = new Intent(getContext(), LoginActivity.class);
                startActivity(i);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on every onCreateView, before populateViews. It creates the session, sizes the slider
     * and wires the listeners that do not depend on the item's hide flags.
     */
    private void bindListeners() {
        session = new SessionManager(getContext());
        setSliderHeight();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscussion();
            }
        };
        holder.discussionIcon.setOnClickListener(onClickListener);
        holder.discussionText.setOnClickListener(onClickListener);
        holder.buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the item carries a seller uid, since the cart screen is
                // opened with that uid.
                if (item.sellerUid != null) openCart();
            }
        });

        holder.sellerViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seller page is opened with the item's seller uid as its only extra.
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                intent.putExtra(AppUtils.EXTRA_SELLER_UID, item.sellerUid);
                startActivity(intent);
            }
        });

        AppUtils.applyTextStyle(getContext(), (TextView) rootView.findViewById(R.id.price));
        AppUtils.applyTextStyle(getContext(), (TextView) rootView.findViewById(R.id.seller_info_view_button));
        AppUtils.applyViewStyle(getContext(), rootView.findViewById(R.id.button_buy));
        AppUtils.applyTextStyle(getContext(), holder.reviewSeeAll);
        AppUtils.applyFabTheme(getContext(), holder.likeFab);

        // populateViews later calls updateLikeButton, which sets the like or like_transparent
        // image, so this image remains only on a view that is not populated.
        if (session.useDarkIcons()) {
            holder.likeFab.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * The button is disabled first so a second tap cannot send another request. Each reply path
     * enables it again: updateLikeButton on success, and a direct setEnabled(true) when flag_like
     * is null, when the server reports an error, when the JSON cannot be parsed, and on a network
     * error.
     */
    private void sendLikeRequest(final boolean flag_like) {
        holder.likeFab.setEnabled(false);
        final String tag_request_like_item = "like_item";
        // Stored in the field so onStop can cancel it if the fragment stops before the reply.
        request = new StringRequest(Request.Method.POST,
                AppUtils.URL_LIKE_ITEM,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", tag_request_like_item, AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject res = new JSONObject(response);

                            // Check for error
                            if (!res.getBoolean(AppUtils.KEY_ERROR)) {
                                // The server's flag_like decides the state, not the value sent: 1
                                // makes item.liked true and 0 makes it false, then
                                // updateLikeButton swaps the icon and sets the next tap to send
                                // the opposite flag.
                                if (!res.isNull("flag_like")) {
                                    // Update the like state
                                    item.liked = res.getInt("flag_like") > 0;
                                    updateLikeButton();
                                } else {
                                    holder.likeFab.setEnabled(true);
                                }
                            } else {
                                // Get the error message
                                String errorMsg = res.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", tag_request_like_item, AppUtils.LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                holder.likeFab.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            holder.likeFab.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", tag_request_like_item, AppUtils.LOG_ERROR, error.getMessage()));
                        holder.likeFab.setEnabled(true);
                    }
                }) {
            // Volley calls this when building the POST body: session token, default-locale
            // language name, the item's view uid and the requested flag as "1" or "0".
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to request URL
                Map<String, String> params = new HashMap<>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage returns the language's name, for example "English" for an
                // en_US locale, not its ISO code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", item.viewUid);
                params.put("flag_like", flag_like ? "1" : "0");
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, tag_request_like_item);
    }

    /**
     * Makes the slider height a fixed share of the screen width, so images keep the same
     * proportion on any device.
     */
    private void setSliderHeight() {
        TypedValue typedValue = new TypedValue();
        // The ratio is read as a raw float through TypedValue, so the resource has to be stored as
        // a float value, not as a dimension with a unit.
        getResources().getValue(R.dimen.item_service_slider_height_from_width_ratio, typedValue, true);

        float factor = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Height is width times ratio, truncated: a 1080-pixel-wide screen with a ratio of 0.75
        // gives 810 pixels.
        int height = (int) (displayMetrics.widthPixels * factor);

        // New params carry only MATCH_PARENT width and the computed height, replacing those
        // inflated from the layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        holder.sliderLayout.setLayoutParams(layoutParams);
    }

    /**
     * Needs item, holder and session already set. It writes every widget from item, then applies
     * the hide flags, and finally the review block, which can hide sections again.
     */
    private void populateViews() {
        holder.toolbarTitle.setText(item.title);
        setupSlider();

        holder.title.setText(item.title);
        // The price is shown only when above zero: currency "USD" and price 12500 give "USD
        // 12,500" in an English locale; zero or less clears the text.
        holder.price.setText((item.price > 0) ? String.format(Locale.getDefault(), "%s %s",
                item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)) : null);
        holder.description.setText(item.description);
        // Both indexes are positions in the Category enum order and that category's subcategory
        // array; a negative index leaves the category text as inflated.
        if (item.categoryIndex >= 0 && item.subcategoryIndex >= 0) {
            holder.category.setText(String.format(Locale.getDefault(),
                    getString(R.string.item_view_category_format),
                    getString(AppUtils.Category.values()[item.categoryIndex].getTitleRes()),
                    getString(AppUtils.Category.values()[item.categoryIndex].getSubcategories()[item.subcategoryIndex].getTitleRes())));
        }

        // Collect the working hours to display
        ArrayList<WorkingHour> workingHours = new ArrayList<>();
        // Only working hours flagged active reach the adapter; with none active the list gets an
        // empty adapter.
        for (int i = 0, length = item.workingHours.length; i < length; i++) {
            if (item.workingHours[i].active) {
                workingHours.add(item.workingHours[i]);
            }
        }
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(), R.layout.fr_work_hr, workingHours);
        holder.workingHours.setAdapter(workingHourAdapter);

        holder.sellerName.setText(item.sellerName);
        holder.soldCount.setText(String.valueOf(item.soldCount));
        holder.seenCount.setText(String.valueOf(item.seenCount));
        holder.likeCount.setText(String.valueOf(item.likeCount));
        // The quantity field shows a fixed service label rather than a stock number.
        holder.quantity.setText(getString(R.string.item_view_service_info_stock_service));

        holder.byAppointment.setText(getString(item.byAppointment ? R.string.item_view_service_by_appointment_yes : R.string.item_view_service_by_appointment_no));

        holder.sellerRateDiscussion.setText(String.format(Locale.getDefault(), getString(R.string.item_view_discussion_rate), item.discussionRate));
        holder.sellerRateMessage.setText(String.format(Locale.getDefault(), getString(R.string.item_view_message_rate), item.messageRate));

        // Seller photos come from the user image base URL plus the item's file name. The bitmap is
        // wrapped in a circular drawable; when setResource gets null the previous image is kept.
        String pathImage = AppUtils.URL_USER_IMAGE + item.sellerImage;
        final ImageView sellerPhoto = holder.sellerImage;
        Glide.with(getContext()).asBitmap().load(pathImage).apply(AppUtils.getImageOptions()).into(new BitmapImageViewTarget(sellerPhoto) {
            @Override
            protected void setResource(Bitmap resource) {
                if (resource != null) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(ServiceViewFragment.this.getContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    sellerPhoto.setImageDrawable(circularBitmapDrawable);
                }
            }
        });

        // Sets the like icon and click action from item.liked and enables the button.
        updateLikeButton();
        AppUtils.showRating(getActivity(), holder.sellerRatingLayout, item.sellerRating);


        // Login is checked at tap time, so the target follows the current session. Logged in with
        // no seller uid does nothing; logged in with one opens a conversation with the seller,
        // prefilled with the title, share text and a blank line.
        holder.buttonMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                if (session.isLoggedIn()) {
                    if (item.sellerUid == null) return;
                    intent = new Intent(getContext(), ConversationActivity.class);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                    intent.putExtra(AppUtils.EXTRA_TARGET_ID, item.sellerUid);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TEXT, item.title + "\n" + item.shareText + "\n\n");
                } else {
                    intent = new Intent(getContext(), LoginActivity.class);
                }
                startActivity(intent);
            }
        });


        // Show/hide UI elements
        if (item.hideLikeButton == 1) {
            holder.likeFab.setVisibility(View.GONE);
        } else {
            holder.likeFab.setVisibility(View.VISIBLE);
        }
        if (item.hideInfo == 1) {
            holder.infoLayout.setVisibility(View.GONE);
            holder.ratingDiscussionLayout.setVisibility(View.GONE);
        } else {
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.ratingDiscussionLayout.setVisibility(View.VISIBLE);
        }
        if (item.hideSellerInfo == 1) {
            holder.sellerInfoLayout.setVisibility(View.GONE);
            holder.sellerInfoText.setVisibility(View.GONE);
        } else {
            holder.sellerInfoLayout.setVisibility(View.VISIBLE);
            holder.sellerInfoText.setVisibility(View.VISIBLE);
        }
        if (item.hideProductInfo == 1) {
            holder.productInfoLayout.setVisibility(View.GONE);
        } else {
            holder.productInfoLayout.setVisibility(View.VISIBLE);
        }
        if (item.hideMessageButton == 1) {
            holder.buttonMessage.setVisibility(View.GONE);
        } else {
            holder.buttonMessage.setVisibility(View.VISIBLE);
        }

        // This block runs after the hide flags, so with reviews disabled it hides the info and
        // rating-discussion layouts even when hideInfo would show them.
        if (item.reviewEnabled) {
            // Display review and discussion information
            View.OnClickListener seeReview = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReviews();
                }
            };
            holder.ratingLayout.setOnClickListener(seeReview);
            holder.reviewText.setOnClickListener(seeReview);
            // The inline review list needs at least one review and hideReviewList equal to 0;
            // otherwise the list, its see-all button and rating text are hidden, while counts and
            // rating are still shown.
            if (item.reviewCount > 0 && item.hideReviewList == 0) {
                // The head and footer act as gap
                holder.reviewList.addHeaderView(new View(getActivity()));
                holder.reviewList.addFooterView(new View(getActivity()));

                holder.reviewSeeAll.setOnClickListener(seeReview);
                ReviewAdapter reviewAdapter = new ReviewAdapter(getContext(), R.layout.liviews, item.reviews);
                holder.reviewList.setAdapter(reviewAdapter);

                holder.reviewSeeAll.setVisibility(View.VISIBLE);
                holder.reviewList.setVisibility(View.VISIBLE);
                holder.ratingText.setVisibility(View.VISIBLE);
            } else {
                holder.reviewSeeAll.setVisibility(View.GONE);
                holder.reviewList.setVisibility(View.GONE);
                holder.ratingText.setVisibility(View.GONE);
            }
            // Both counts are formatted into string resources, for example a review count of 3
            // filled into the review count format.
            holder.reviewText.setText(String.format(getString(R.string.item_view_review_count), item.reviewCount));
            holder.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussionCount));

            AppUtils.showRating(getActivity(), holder.ratingLayout, item.rating);
            holder.buttonBuy.setVisibility(View.VISIBLE);
        } else {
            holder.reviewSeeAll.setVisibility(View.GONE);
            holder.reviewList.setVisibility(View.GONE);
            holder.ratingText.setVisibility(View.GONE);
            holder.ratingDiscussionLayout.setVisibility(View.GONE);
            holder.infoLayout.setVisibility(View.GONE);
            holder.buttonBuy.setVisibility(View.GONE);

        }
    }

    /**
     * Swaps both icon and listener: a liked item shows the like icon and its tap sends false, an
     * unliked one shows the transparent icon and its tap sends true. Enabling the button here ends
     * the disabled state set by sendLikeRequest.
     */
    private void updateLikeButton() {
        if (item.liked) {
            holder.likeFab.setImageResource(R.drawable.like);
            holder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLike(false);
                }
            });
        } else {
            holder.likeFab.setImageResource(R.drawable.like_transparent);
            holder.likeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLike(true);
                }
            });
        }
        holder.likeFab.setEnabled(true);
    }

    private void openReviews() {
        // Open the reviews list
        Intent intent = new Intent(getContext(), ItemReviewActivity.class);
        // Reviews are opened by the item's view uid, the same key used for discussion and cart.
        intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
        startActivity(intent);
    }

    private void openDiscussion() {
        Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
        intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
        startActivity(intent);
    }

    /**
     * Login is checked at tap time; logged-in users reach the cart screen with both the view uid
     * and the seller uid.
     */
    private void openCart() {
        Intent intent;
        if (session.isLoggedIn()) {
            intent = new Intent(getContext(), CartServiceActivity.class);
            intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
            intent.putExtra(AppUtils.EXTRA_SELLER_UID, item.sellerUid);
        } else {
            intent = new Intent(getContext(), LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * With no item or no images the pager gets no adapter. The dot indicator is attached only for
     * two or more images; with one or none it is made invisible, keeping its space.
     */
    private void setupSlider() {
        if (item == null || item.images == null) return;
        ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), item.images);
        holder.sliderPager.setAdapter(adapter);
        CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.slider_indicator);
        if (item.images.size() > 1) {
            indicator.setViewPager(holder.sliderPager);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu, and so share and download, appears only when hideMenu is 0; dark-icon sessions
        // get the black variant.
        if (item.hideMenu == 0) {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(session.useDarkIcons() ? R.menu.list_black : R.menu.list, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frag_svc, container, false);
        // The holder is built from both the new view and the activity, since the toolbar title
        // lives in the activity layout.
        holder = new ServiceViewHolder(rootView, getActivity());
        rootView.setTag(holder);

        itemId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID);
        // bindListeners must come before populateViews because it creates the session that
        // populateViews' listeners read.
        bindListeners();

        // Take the item held by the activity once; a view made anew is populated from the item
        // already held
        if (firstLoad) {
            firstLoad = false;

            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
            populateViews();
        } else if (item != null) {
            populateViews();
        }

        return rootView;
    }

    /**
     * Resetting the flag makes the next onCreateView on this instance take the item from the host
     * again instead of reusing the held one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = true;
    }

    /**
     * The parameter named item hides the field, so the cart item is reached as this.item
     * throughout.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            // Plain-text share of the item's share text through a system chooser titled from
            // resources.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, this.item.shareText);
            startActivity(Intent.createChooser(
                    sharingIntent,
                    getString(R.string.list_share_chooser)));
        } else if (itemId == R.id.download) {
            // The image list and the current pager position are checked before the URL is built.
            if (getContext() != null && this.item.images != null
                    && holder.sliderPager.getCurrentItem() < this.item.images.size()) {
                // Captured as a final local so the callback saves under the name of the image
                // shown when Download was tapped.
                final String fileName = this.item.images.get(holder.sliderPager.getCurrentItem());
                // Slider images are loaded from IMAGE_BASE_URL, a different base than the seller
                // photo's URL_USER_IMAGE.
                String path = AppUtils.IMAGE_BASE_URL + fileName;
                Glide.with(getContext()).asBitmap().load(path).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The file name is taken from the pager position when the download was
                        // requested, not when the bitmap arrives.
                        AppUtils.saveImage(getContext(), resource, fileName);
                    }
                });
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // A cancelled like request never re-enables the like button, so it is enabled here.
        if (request != null) {
            // Volley does not deliver the reply of a cancelled request, so the reply handlers that
            // would re-enable the button do not run.
            request.cancel();
            holder.likeFab.setEnabled(true);
        }
        super.onStop();
    }

    /**
     * Looks up each widget once so the rest of the fragment reads fields instead of calling
     * findViewById. Every field is final and set in the constructor.
     */
    public static class ServiceViewHolder {
        public final TextView toolbarTitle;
        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;
        public final TextView title;
        public final TextView price;
        public final TextView description;
        public final TextView category;
        public final ListView workingHours;
        public final TextView byAppointment;
        public final Button sellerViewButton;
        public final TextView sellerName;
        public final ImageView sellerImage;
        public final TextView soldCount;
        public final TextView seenCount;
        public final TextView likeCount;
        public final TextView quantity;
        public final FloatingActionButton likeFab;
        public final TextView reviewText;
        public final LinearLayout ratingLayout;
        public final LinearLayout sellerRatingLayout;
        public final ListView reviewList;
        public final Button reviewSeeAll;
        public final TextView ratingText;
        public final ImageView discussionIcon;
        public final TextView discussionText;
        public final TextView sellerRateDiscussion;
        public final TextView sellerRateMessage;
        public final Button buttonBuy;
        public final Button buttonMessage;
        public final RelativeLayout ratingDiscussionLayout;
        public final LinearLayout infoLayout;
        public final TextView sellerInfoText;
        public final LinearLayout sellerInfoLayout;
        public final RelativeLayout productInfoLayout;

        public ServiceViewHolder(View rootView, Activity activity) {
            // Toolbar title is found in the activity, not the fragment view, so the host layout
            // must contain toolbar_title; all other widgets come from the fragment's root view.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            sliderLayout = (RelativeLayout) rootView.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) rootView.findViewById(R.id.slider_pager);
            title = (TextView) rootView.findViewById(R.id.title);
            price = (TextView) rootView.findViewById(R.id.price);
            description = (TextView) rootView.findViewById(R.id.service_info_description);
            category = (TextView) rootView.findViewById(R.id.service_info_category);
            workingHours = (ListView) rootView.findViewById(R.id.service_info_working_hour);
            byAppointment = (TextView) rootView.findViewById(R.id.service_info_by_appointment);
            sellerViewButton = (Button) rootView.findViewById(R.id.seller_info_view_button);
            sellerName = (TextView) rootView.findViewById(R.id.seller_info_name);
            sellerImage = (ImageView) rootView.findViewById(R.id.seller_info_image);
            soldCount = (TextView) rootView.findViewById(R.id.service_sold);
            seenCount = (TextView) rootView.findViewById(R.id.service_seen);
            likeCount = (TextView) rootView.findViewById(R.id.service_like);
            quantity = (TextView) rootView.findViewById(R.id.service_quantity);
            likeFab = (FloatingActionButton) rootView.findViewById(R.id.like_fab);
            reviewText = (TextView) rootView.findViewById(R.id.review_text);
            ratingLayout = (LinearLayout) rootView.findViewById(R.id.rating_layout);
            sellerRatingLayout = (LinearLayout) rootView.findViewById(R.id.seller_rating_layout);
            reviewList = (ListView) rootView.findViewById(R.id.review_list);
            reviewSeeAll = (Button) rootView.findViewById(R.id.review_see_all);
            ratingText = (TextView) rootView.findViewById(R.id.service_rating_text);
            discussionIcon = (ImageView) rootView.findViewById(R.id.discussion_icon);
            discussionText = (TextView) rootView.findViewById(R.id.discussion_text);
            sellerRateDiscussion = (TextView) rootView.findViewById(R.id.seller_info_rate_discussion);
            sellerRateMessage = (TextView) rootView.findViewById(R.id.seller_info_rate_message);
            buttonBuy = (Button) rootView.findViewById(R.id.button_buy);
            buttonMessage = (Button) rootView.findViewById(R.id.button_message);
            ratingDiscussionLayout = (RelativeLayout) rootView.findViewById(R.id.rating_discussion_layout);
            infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
            sellerInfoText = (TextView) rootView.findViewById(R.id.seller_info_text);
            sellerInfoLayout = (LinearLayout) rootView.findViewById(R.id.seller_info_layout);
            productInfoLayout = (RelativeLayout) rootView.findViewById(R.id.product_info_layout);
        }
    }
}
