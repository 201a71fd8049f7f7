/*
 * Displays one item and lets the user like it, message its seller, open its discussion, share its
 * text or download the shown image. onCreateView builds a ViewHolder, runs setupViews (session,
 * slider height, listeners) and then fetches the item from the host once before bindItem fills the
 * views and applies the item's hide flags. A like goes from updateLikeButton's listener through
 * handleLikeClick to sendLikeRequest, whose response writes item.liked and calls updateLikeButton
 * again. The item, views, session and pending request fields are shared by all these steps, and
 * onStop cancels the request.
 */
package com.evdevel.jasauploadapkplaystore.courier.itemview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemDiscussionActivity;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ImagePagerAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.CartItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one item: an image slider, its texts and counts, and like, message, share and download
 * actions. The item is taken from the host activity when that is an ItemViewActivity.
 */
public class ItemViewFragment extends Fragment {
	/**
	 * Log tag for the like request's response and error lines.
	 */
	private static final String TAG = ItemViewFragment.class.getSimpleName();
	/**
	 * Item being shown; like responses change its liked field in place.
	 */
	private CartItem item;
	private ViewHolder views;
	private SessionManager session;
	/**
	 * Kept so setupSlider can find the indicator view after onCreateView returns.
	 */
	private View rootView;
	/**
	 * Latest like request, held so onStop can cancel it; each new send replaces it.
	 */
	private StringRequest request;
	/**
	 * True until the item has been fetched from the host for this instance.
	 */
	private boolean needsLoad = true;

	public ItemViewFragment() {
		// Without this the fragment's menu callbacks below are never invoked.
		setHasOptionsMenu(true);
	}

	/**
	 * like is the state to request; offline or logged-out taps send nothing, so the button and
	 * item.liked stay as they were.
	 */
	private void handleLikeClick(final boolean like) {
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

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only a hideMenu of 0 shows the menu; any other value leaves download and share out of
		// reach.
		if (item.hideMenu == 0) {
			inflater.inflate(session.useDarkIcons() ? R.menu.list_black : R.menu.list, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.download:
				// The null and index checks keep a missing, empty or shorter image list from being
				// read out of range.
				if (getContext() != null && this.item.images != null && views.sliderPager.getCurrentItem() < this.item.images.size()) {
					// Captured before the asynchronous load so the callback saves under this
					// page's name.
					final String fileName = this.item.images.get(views.sliderPager.getCurrentItem());
					// The URL is the base URL with the file name appended, e.g. base + "a.jpg".
					String url = AppUtils.IMAGE_BASE_URL + fileName;
					Glide.with(getContext())
							.asBitmap()
							.load(url)
							.into(new SimpleTarget<Bitmap>() {
								@Override
								public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
									// The saved name is the one of the page that was requested,
									// whatever page is shown when the bitmap arrives.
									AppUtils.saveImage(getContext(), resource, fileName);
								}
							});
				}

				break;
			case R.id.share:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				// Shares only the item's shareText, not its title or images.
				sendIntent.putExtra(Intent.EXTRA_TEXT, this.item.shareText);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));

				break;
			default:
				break;
		}
		// Both handled cases still return whatever the base class returns, not true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated unattached; the container adds it.
		rootView = inflater.inflate(R.layout.frg_blog, container, false);

		views = new ViewHolder(rootView, getActivity());
		rootView.setTag(views);

		// Runs before bindItem so the session, slider size and like button theme exist before the
		// item's state is applied.
		setupViews();

		// The item is fetched from the host only once per fragment instance; onDestroy resets the
		// flag so a new instance loads again. A view made anew binds the item already held.
		if (needsLoad) {
			needsLoad = false;
			// With any other host the item keeps its previous value.
			if (getActivity() instanceof ItemViewActivity) {
				item = ((ItemViewActivity) getActivity()).getItem();
			}

			bindItem();
		} else if (item != null) {
			bindItem();
		}

		return rootView;
	}

	private void setupViews() {
		// The session is created anew on each view creation and is read later by clicks and the
		// menu.
		session = new SessionManager(getContext());

		adjustSliderHeight();

		// One listener serves both the icon and the text, so either opens the discussion.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDiscussion();
			}
		};
		views.discussionIcon.setOnClickListener(clickListener);
		views.discussionText.setOnClickListener(clickListener);

		AppUtils.applyFabTheme(getContext(), views.likeButton);
		// updateLikeButton later replaces this image once an item is bound.
		if (session.useDarkIcons()) {
			views.likeButton.setImageResource(R.drawable.plus_black);
		}
	}

	private void sendLikeRequest(final boolean like) {
		// Disabled until the response or error re-enables it, so repeated taps cannot send
		// overlapping requests.
		views.likeButton.setEnabled(false);

		request = new StringRequest(
				Request.Method.POST,
				AppUtils.URL_LIKE_ITEM,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_RESPONSE, response));
						try {
							JSONObject jObj = new JSONObject(response);
							// A success reply without flag_like falls through to re-enable the
							// button with no state change.
							if (!jObj.getBoolean(AppUtils.KEY_ERROR)) {
								if (!jObj.isNull("flag_like")) {
									// Any positive flag means liked, e.g. 1 gives true and 0 gives
									// false.
									item.liked = jObj.getInt("flag_like") > 0;
									updateLikeButton();
									// Returns early because updateLikeButton has already
									// re-enabled the button.
									return;
								}
							} else {
								String error = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
								Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_ERROR, error));
								Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
							}
							views.likeButton.setEnabled(true);
						} catch (JSONException e) {
							e.printStackTrace();
							views.likeButton.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures only log and re-enable; item.liked is
						// unchanged.
						Log.e(TAG, String.format("[%s][%s] %s", "like_item", AppUtils.LOG_ERROR, error.getMessage()));
						views.likeButton.setEnabled(true);
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put(AppUtils.KEY_TOKEN, session.getToken());
				// Sends the locale's display name of the language, not its code.
				params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
				params.put("view_uid", item.viewUid);
				params.put("flag_like", like ? "1" : "0");
				return params;
			}
		};

		// Add the request to the RequestQueue.
		AppController.getInstance().addToRequestQueue(request, "like_item");
	}

	private void openDiscussion() {
		// The discussion screen is addressed only by the item's view uid.
		Intent intent = new Intent(getContext(), ItemDiscussionActivity.class);
		intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
		startActivity(intent);
	}

	/**
	 * Sizes the slider from screen width times a float read from a dimen resource.
	 */
	private void adjustSliderHeight() {
		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.item_slider_height_from_width_ratio, outValue, true);
		float ratio = outValue.getFloat();

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For a width of 1080 px and a ratio of 0.75 the height is 810 px; the cast drops any
		// fraction.
		int sliderHeight = (int) (metrics.widthPixels * ratio);
		// New params replace whatever the layout file gave the slider layout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight);
		views.sliderLayout.setLayoutParams(params);
	}

	private void bindItem() {
		// The toolbar title lives in the host activity's layout, found through the ViewHolder.
		views.toolbarTitle.setText(item.title);

		setupSlider();

		views.title.setText(item.title);
		views.description.setText(item.description);

		// Both indices must be non-negative; otherwise the category view keeps its layout text.
		if (item.categoryIndex >= 0 && item.subcategoryIndex >= 0) {
			// The indices pick a Category entry and one of its subcategories, e.g. 2 and 0 give
			// the third category's first subcategory.
			views.category.setText(String.format(
					Locale.getDefault(),
					getString(R.string.item_view_category_format),
					getString(AppUtils.Category.values()[item.categoryIndex].getTitleRes()),
					getString(AppUtils.Category.values()[item.categoryIndex].getSubcategories()[item.subcategoryIndex].getTitleRes())
			));
		}

		views.seenCount.setText(String.valueOf(item.seenCount));
		views.likeCount.setText(String.valueOf(item.likeCount));
		updateLikeButton();

		views.messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (session.isLoggedIn()) {
					// Logged in but with no seller uid, the tap does nothing.
					if (item.sellerUid == null) return;

					intent = new Intent(getContext(), ConversationActivity.class);
					intent.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
					intent.putExtra(AppUtils.EXTRA_TARGET_ID, item.sellerUid);
					intent.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
					// The conversation opens prefilled with the title, the share text and a blank
					// line.
					intent.putExtra(AppUtils.EXTRA_MESSAGE_TEXT, item.title + "\n" + item.shareText + "\n\n");
				} else {
					intent = new Intent(getContext(), LoginActivity.class);
				}

				startActivity(intent);
			}
		});

		// Each hide flag hides only when it equals 1; any other value shows the part.
		if (item.hideLikeButton == 1) {
			views.likeButton.setVisibility(View.GONE);
		} else {
			views.likeButton.setVisibility(View.VISIBLE);
		}

		if (item.hideDiscussion == 1) {
			// Hiding discussion removes both the info block and the rating and discussion row.
			views.blogInfoLayout.setVisibility(View.GONE);
			views.ratingDiscussionLayout.setVisibility(View.GONE);
		} else {
			views.blogInfoLayout.setVisibility(View.VISIBLE);
			views.ratingDiscussionLayout.setVisibility(View.VISIBLE);
			// Only filled in when shown, so a hidden block keeps its old count.
			views.discussionText.setText(String.format(getString(R.string.item_view_discussion_count), item.discussionCount));
		}

		if (item.hideCategory == 1) {
			views.categoryText.setVisibility(View.GONE);
			views.category.setVisibility(View.GONE);
		} else {
			views.categoryText.setVisibility(View.VISIBLE);
			views.category.setVisibility(View.VISIBLE);
		}

		if (item.hideMessageButton == 1) {
			views.messageButton.setVisibility(View.GONE);
		} else {
			views.messageButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The listener always requests the opposite of the current state, so each tap toggles.
	 */
	private void updateLikeButton() {
		if (item.liked) {
			views.likeButton.setImageResource(R.drawable.like);
			views.likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleLikeClick(false);
				}
			});
		} else {
			views.likeButton.setImageResource(R.drawable.like_transparent);
			views.likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleLikeClick(true);
				}
			});
		}
		// Ends the disabled state set by sendLikeRequest.
		views.likeButton.setEnabled(true);
	}

	private void setupSlider() {
		// Without images the pager keeps no adapter and the indicator is left as laid out.
		if (item == null || item.images == null) {
			return;
		}

		ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), item.images);
		views.sliderPager.setAdapter(adapter);

		CircleIndicator circleIndicator = rootView.findViewById(R.id.slider_indicator);
		// One image or an empty list hides the indicator; INVISIBLE keeps its space in the layout.
		if (item.images.size() > 1) {
			circleIndicator.setViewPager(views.sliderPager);
		} else {
			circleIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		needsLoad = true;
	}

	/**
	 * Cancelling the pending like request here keeps its callbacks from touching the views after
	 * the fragment stops; since they then never re-enable the like button, it is enabled here.
	 */
	@Override
	public void onStop() {
		if (request != null) {
			request.cancel();
			views.likeButton.setEnabled(true);
		}
		super.onStop();
	}

	/**
	 * Holds view references looked up once per created view; bindItem and the listeners read them
	 * instead of searching again.
	 */
	public static class ViewHolder {
		public final RelativeLayout sliderLayout;
		public final ViewPager sliderPager;
		public final TextView title;
		public final TextView seenCount;
		public final TextView likeCount;
		public final TextView description;
		public final TextView categoryText;
		public final TextView category;
		public final TextView toolbarTitle;
		public final FloatingActionButton likeButton;
		public final Button messageButton;
		public final LinearLayout ratingDiscussionLayout;
		public final LinearLayout blogInfoLayout;
		public final ImageView discussionIcon;
		public final TextView discussionText;

		public ViewHolder(View view, Activity activity) {
			// Taken from the activity because the toolbar sits outside the fragment's view.
			toolbarTitle = activity.findViewById(R.id.toolbar_title);
			sliderLayout = view.findViewById(R.id.slider_layout);
			sliderPager = view.findViewById(R.id.slider_pager);
			title = view.findViewById(R.id.title);
			seenCount = view.findViewById(R.id.product_seen);
			likeCount = view.findViewById(R.id.product_like);
			description = view.findViewById(R.id.blog_info_description);
			categoryText = view.findViewById(R.id.blog_info_category_text);
			category = view.findViewById(R.id.blog_info_category);
			likeButton = view.findViewById(R.id.like_fab);
			messageButton = view.findViewById(R.id.button_message);
			ratingDiscussionLayout = view.findViewById(R.id.rating_discussion_layout);
			blogInfoLayout = view.findViewById(R.id.blog_info_layout);
			discussionIcon = view.findViewById(R.id.discussion_icon);
			discussionText = view.findViewById(R.id.discussion_text);
		}
	}
}
