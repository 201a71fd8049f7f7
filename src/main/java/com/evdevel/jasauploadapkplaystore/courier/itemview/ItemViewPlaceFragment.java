/*
 * Shows one item: an image slider sized from the screen width, its title and description, optional
 * origin and active working hours, a message button, and a paged list of child items. On the first
 * view creation, the item object is taken from ItemViewActivity. bindItem then fills the views,
 * and setupList rebuilds the child list in a layout chosen by listType. The reload button posts a
 * request for more children, which are merged into item.children while currentPage and numPage are
 * updated; updateReloadButton then decides whether more pages remain. The options menu shares the
 * item text or saves the current slider image. onStop cancels any pending page request.
 */
package com.evdevel.jasauploadapkplaystore.courier.itemview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.ImagePagerAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.itemview.WorkingHourAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.GridInfoAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.GridAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.GridSpaceAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.CartItemAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.CartAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.model.WorkingHour;
import com.evdevel.jasauploadapkplaystore.wdg.ExpandedHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewPlaceFragment extends Fragment {
    private static final String TAG = ItemViewPlaceFragment.class.getSimpleName();

    private SessionManager session;

    /**
     * The object returned by the host's getItem. Paging writes its children, currentPage and
     * numPage straight into this object.
     */
    private CartItem item;
    private String itemId;

    private PlaceViewHolder holder;
    private View rootView;

    /**
     * The latest page request; onStop cancels it.
     */
    private StringRequest childrenRequest;

    private boolean firstLoad = true;

    /**
     * Turns on the options menu so that onCreateOptionsMenu and onOptionsItemSelected are called
     * for this fragment.
     */
    public ItemViewPlaceFragment() {
        this.setHasOptionsMenu(true);
    }

    public static class PlaceViewHolder {
        public final TextView toolbarTitle;

        public final RelativeLayout sliderLayout;
        public final ViewPager sliderPager;

        public final TextView titleView;
        public final TextView descriptionView;
        public final Button messageButton;

        public final ListView workingHourList;
        public final TextView originView;
        public final TextView originLabel;
        public final TextView workingHourLabel;

        public final FrameLayout frameList;

        public final Button reloadButton;
        public final RelativeLayout reloadLoading;

        /**
         * Handed to the cart adapters for list type 4 and the default list type, so they can
         * update it.
         */
        public final RelativeLayout cartSummaryLayout;

        public PlaceViewHolder(View root, Activity activity) {
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);

            sliderLayout = (RelativeLayout) root.findViewById(R.id.slider_layout);
            sliderPager = (ViewPager) root.findViewById(R.id.slider_pager);

            titleView = (TextView) root.findViewById(R.id.title);
            descriptionView = (TextView) root.findViewById(R.id.place_info_description);
            messageButton = (Button) root.findViewById(R.id.button_message);

            workingHourList = (ListView) root.findViewById(R.id.place_info_working_hour);
            originView = (TextView) root.findViewById(R.id.place_info_origin);
            frameList = (FrameLayout) root.findViewById(R.id.frame_list);
            reloadButton = (Button) root.findViewById(R.id.item_view_place_reload_button);
            reloadLoading = (RelativeLayout) root.findViewById(R.id.item_view_place_reload_loading);
            cartSummaryLayout = (RelativeLayout) root.findViewById(R.id.cart_summary_layout);
            originLabel = (TextView) root.findViewById(R.id.place_info_origin_label);
            workingHourLabel = (TextView) root.findViewById(R.id.place_info_working_hour_label);
        }
    }

    /**
     * Runs before the item is bound; the reload listener only reads the item when it is clicked.
     */
    private void initViews() {
        session = new SessionManager(getContext());
        setSliderHeight();

        // set reload to load more
        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMore();
            }
        });
        AppUtils.applyViewStyle(getContext(), holder.reloadButton);
        AppUtils.applyViewStyle(getContext(), holder.cartSummaryLayout);
    }

    /**
     * The height is the screen width times a ratio taken from a dimen resource, truncated to an
     * int. For example, a width of 1080 px and a ratio of 0.75 give 810 px. Any layout params
     * already on the layout are replaced.
     */
    private void setSliderHeight() {
        float ratio;

        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, and getFloat is only meaningful when the resource is stored as a
        // float value.
        getResources().getValue(R.dimen.item_slider_height_from_width_ratio, typedValue, true);
        ratio = typedValue.getFloat();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        int height = (int) (width * ratio);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        holder.sliderLayout.setLayoutParams(params);
    }

    /**
     * Requires item to be non-null. Fills the slider, the texts and the place info, wires the
     * message button, then rebuilds the list and the reload button state.
     */
    private void bindItem() {
        holder.toolbarTitle.setText(item.title);
        setupSlider();

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);

        if(item.showPlaceInfo) {
            holder.originView.setVisibility(View.VISIBLE);
            holder.originLabel.setVisibility(View.VISIBLE);
            holder.workingHourLabel.setVisibility(View.VISIBLE);
            holder.workingHourList.setVisibility(View.VISIBLE);
            holder.originView.setText(item.origin);

            // Keeps only the entries marked active; for example, seven entries with five active
            // give a list of five rows.
            ArrayList<WorkingHour> activeWorkingHour = new ArrayList<>();

            for (int i = 0; i < item.workingHours.length; i++) {
                if (item.workingHours[i].active) {
                    activeWorkingHour.add(item.workingHours[i]);
                }
            }

            WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(), R.layout.fr_work_hr, activeWorkingHour);
            holder.workingHourList.setAdapter(workingHourAdapter);
        } else {
            holder.originView.setVisibility(View.GONE);
            holder.originLabel.setVisibility(View.GONE);
            holder.workingHourLabel.setVisibility(View.GONE);
            holder.workingHourList.setVisibility(View.GONE);
        }

        holder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                if (session.isLoggedIn()) {
                    // If logged in but the item has no seller uid, the click does nothing.
                    if (item.sellerUid == null) {
                        return;
                    }

                    intent = new Intent(getContext(), ConversationActivity.class);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                    intent.putExtra(AppUtils.EXTRA_TARGET_ID, item.sellerUid);
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
                    // The prefilled text is the title, a line break, the share text, then a blank
                    // line.
                    intent.putExtra(AppUtils.EXTRA_MESSAGE_TEXT, item.title + "\n" + item.shareText + "\n\n");
                } else {
                    // A session that is not logged in is sent to the login screen instead.
                    intent = new Intent(getContext(), LoginActivity.class);
                }

                startActivity(intent);
            }
        });

        // Only the exact value 1 hides the button; any other value shows it.
        if (item.hideMessageButton == 1) {
            holder.messageButton.setVisibility(View.GONE);
        } else {
            holder.messageButton.setVisibility(View.VISIBLE);
        }

        setupList();
        updateReloadButton();
    }

    /**
     * Clears the container first, so repeated calls after each page do not stack lists. A listType
     * of 1, 2 or 3 selects one of the expanded grids, 4 selects the detailed cart list, and any
     * other value selects the plain cart list. A new adapter is built over item.children each
     * time.
     */
    private void setupList() {
        holder.frameList.removeAllViews();
        ArrayAdapter<CartItem> listAdapter;
        LayoutInflater inflater;
        View listResource;
        ListView listView;

        if (item.listType == 1) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listResource = inflater.inflate(R.layout.ap_li_st_gr, null);
            holder.frameList.addView(listResource);
            ExpandedHeightGridView grid = (ExpandedHeightGridView) listResource.findViewById(R.id.list_grid);
            grid.setExpanded(true);
            listAdapter = new GridAdapter(getContext(), R.layout.l_a_l_g, item.children);
            grid.setAdapter(listAdapter);
        } else if (item.listType == 2) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listResource = inflater.inflate(R.layout.ap_li_st_gr_in, null);
            holder.frameList.addView(listResource);
            ExpandedHeightGridView grid = (ExpandedHeightGridView) listResource.findViewById(R.id.list_grid_info);
            grid.setExpanded(true);
            listAdapter = new GridInfoAdapter(getContext(), R.layout.l_a_l_g_i, item.children);
            grid.setAdapter(listAdapter);
        } else if (item.listType == 3) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listResource = inflater.inflate(R.layout.ap_li_st_gr_sp, null);
            holder.frameList.addView(listResource);
            ExpandedHeightGridView grid = (ExpandedHeightGridView) listResource.findViewById(R.id.list_grid_space);
            grid.setExpanded(true);
            listAdapter = new GridSpaceAdapter(getContext(), R.layout.l_a_l_g_s, item.children);
            grid.setAdapter(listAdapter);
        } else {
            if (item.listType == 4) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listResource = inflater.inflate(R.layout.ap_li_st_li_de, null);
                holder.frameList.addView(listResource);
                listView = (ListView) listResource.findViewById(R.id.list);
                // The two list variants also receive cartMode and the summary layout; the grid
                // variants receive neither.
                listAdapter = new CartItemAdapter(getContext(), R.layout.lst_ap_lt_lt_detail, item.children, item.cartMode, holder.cartSummaryLayout);
                listView.setAdapter(listAdapter);
            } else {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listResource = inflater.inflate(R.layout.ap_li_st_li, null);
                holder.frameList.addView(listResource);
                listView = (ListView) listResource.findViewById(R.id.list);
                listAdapter = new CartAdapter(getContext(), R.layout.lst_ap_lt_lt, item.children, item.cartMode, holder.cartSummaryLayout);
                listView.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Does nothing when there is no item or no images. The indicator is bound only when there are
     * two or more images; with zero or one image it is made invisible.
     */
    private void setupSlider() {
        if (item != null && item.images != null) {
            holder.sliderPager.setAdapter(new ImagePagerAdapter(getActivity(), item.images));
            CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.slider_indicator);
            if (item.images.size() > 1) {
                indicator.setViewPager(holder.sliderPager);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Checks the network before fetching; offline, a toast is shown and the reload button is left
     * as it is.
     */
    private void loadMore() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            fetchChildren();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the spinner first. Every callback path ends in updateReloadButton, which hides the
     * spinner again. New children are merged into the existing ones through mergeFromJson, and the
     * list is then rebuilt.
     */
    private void fetchChildren() {
        showLoading();

        childrenRequest = new StringRequest(Request.Method.POST, AppUtils.URL_ITEM_CHILDREN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_item_children", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    if (!error) {
                        // Each of the three keys is optional; a missing currentPage or numPage
                        // keeps the old value.
                        if (!jObj.isNull("list_children")) {
                            item.children = CartItem.mergeFromJson(item.children, jObj.getJSONArray("list_children"));
                            setupList();
                        }

                        if (!jObj.isNull("currentPage")) {
                            // The value stored here is sent back as currentPage in the next
                            // request.
                            item.currentPage = jObj.getInt("currentPage");
                        }

                        if (!jObj.isNull("numPage")) {
                            item.numPage = jObj.getInt("numPage");
                        }
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_item_children", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON errors are only printed, then fall through to updateReloadButton, which
                    // restores the button.
                    e.printStackTrace();
                }
                updateReloadButton();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_item_children", AppUtils.LOG_ERROR, error.getMessage()));
                // After a network error the spinner is hidden, and the button returns if pages
                // remain.
                updateReloadButton();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("view_uid", item.viewUid);

                if (item != null) {
                    // Sent as a decimal string; for example, page 2 becomes "2".
                    params.put("currentPage", String.valueOf(item.currentPage));
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(childrenRequest, "view_item_children");
    }

    /**
     * The button is made invisible while the spinner shows, so no second request can be started
     * until a callback restores it.
     */
    private void showLoading() {
        holder.reloadButton.setVisibility(View.INVISIBLE);
        holder.reloadLoading.setVisibility(View.VISIBLE);
    }

    /**
     * The button is visible only while currentPage < numPage. For example, page 2 of 3 shows it
     * and page 3 of 3 hides it. The spinner is hidden in every case.
     */
    private void updateReloadButton() {
        if (item != null && item.currentPage < item.numPage) {
            holder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.reloadButton.setVisibility(View.INVISIBLE);
        }
        holder.reloadLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when hideMenu is 0.
        if (item.hideMenu == 0) {
            inflater.inflate(R.menu.list, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_view_place, container, false);
        holder = new PlaceViewHolder(rootView, getActivity());
        rootView.setTag(holder);

        itemId = getActivity().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID);

        initViews();
        // The item is read from the host activity only on the first view creation of this
        // instance; onDestroy resets the flag so a new instance reads it again. A view made anew
        // binds the item already held, with the children loaded so far.
        if (firstLoad) {
            firstLoad = false;
            // The item is taken from the host only when the host is an ItemViewActivity.
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
            bindItem();
        } else if (item != null) {
            bindItem();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        firstLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter shadows the item field, so the field is reached as this.item below.
        final int menuId = item.getItemId();

        // Share sends the item's shareText as plain text through a chooser.
        if (menuId == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.item.shareText);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));
        } else if (menuId == R.id.download && getContext() != null && this.item.images != null
                && holder.sliderPager.getCurrentItem() < this.item.images.size()) {
            // Download runs only when a context exists, the images list is non-null and the pager
            // index is in range. The file name is the images entry at the current pager position,
            // and the URL is IMAGE_BASE_URL followed by that name.
            final String fileName = this.item.images.get(holder.sliderPager.getCurrentItem());
            String urlToSave = AppUtils.IMAGE_BASE_URL + fileName;

            // This is the way to Load Image as Bitmap using Glide
            Glide.with(getContext())
                .asBitmap()
                .load(urlToSave)
                .into(new SimpleTarget<Bitmap>() {
                    // Called once Glide has decoded the image into a bitmap, which is then saved.
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The saved file is named from the same images entry that was loaded.
                        AppUtils.saveImage(getContext(), resource, fileName);
                    }
                });
        }

        // The super call is returned even for the share and download ids handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Cancelling in onStop stops Volley from delivering callbacks that would update views
        // after the fragment stops; since they then never hide the spinner, the reload button is
        // restored here so the page can be asked for again.
        if (childrenRequest != null) {
            childrenRequest.cancel();
            updateReloadButton();
        }

        super.onStop();
    }
}
