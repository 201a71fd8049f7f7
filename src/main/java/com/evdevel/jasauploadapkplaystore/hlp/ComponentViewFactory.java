/*
 * Builds the Android view for one menu component, choosing a layout from the item's numeric type
 * and the app's extendedFeatures flag: text, web page or HTML, map, paged product list, or
 * call-to-action list. Web components share one set of WebView settings, and every navigation goes
 * through loadWebUrl, which shows a loading overlay that onPageFinished hides again. List
 * components get an adapter chosen by the numeric value in item.content. A load-more button posts
 * a Volley request for the next page, merges the returned items into item.contents and rebuilds
 * the adapter of the same kind. The AppMenuItem passed in carries the shared state: its webView,
 * contents, currentPage and numPage fields are written back here.
 */
package com.evdevel.jasauploadapkplaystore.hlp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.model.AppDetail;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.model.AppMenuItem;
import com.evdevel.jasauploadapkplaystore.adapter.CartAdapter;
import com.evdevel.jasauploadapkplaystore.adapter.CartItemAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.CtaListAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.GridAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.GridInfoAdapter;
import com.evdevel.jasauploadapkplaystore.ui.adapter.GridSpaceAdapter;
import com.evdevel.jasauploadapkplaystore.wdg.ExpandedHeightGridView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static; state that belongs to a component is kept on the AppMenuItem passed in
 * rather than in this class.
 */
public class ComponentViewFactory {
    /**
     * WebView switches are copied from AppConstants when the class loads; configureWebView reads
     * them from these fields, so a change at runtime affects only WebViews configured after it.
     */
    static boolean cacheEnabled = AppConstants.CACHE_ENABLED;
    static boolean debugFlag = AppConstants.DEBUG;
    static boolean saveFormData = AppConstants.SAVE_FORM_DATA;
    static boolean javaScriptEnabled = AppConstants.JAVASCRIPT_ENABLED;
    /**
     * When javaScriptDisabled is true, configureWebView skips setJavaScriptEnabled entirely and
     * the WebView keeps its default; otherwise the value of javaScriptEnabled is applied.
     */
    static boolean javaScriptDisabled = AppConstants.JAVASCRIPT_DISABLED;
    static boolean domStorageEnabled = AppConstants.DOM_STORAGE_ENABLED;


    static boolean geolocationEnabled = AppConstants.GEOLOCATION_ENABLED;
    static boolean allowFileAccess = AppConstants.ALLOW_FILE_ACCESS;
    static boolean supportZoom = AppConstants.SUPPORT_ZOOM;

    /**
     * Dispatches on item.type: 0 gives text, 3 a URL in a WebView, 5 an HTML body in a WebView
     * (extended only), 2 a map, 1 a product list, 4 a call-to-action list (extended only). Any
     * other type falls back to text, and so do 4 and 5 when extendedFeatures is false. For
     * example, type 5 with extendedFeatures false matches none of the earlier branches and is
     * rendered as plain title and content. A null item yields an empty View, so the caller always
     * receives a non-null view.
     */
    public static View createComponentView(Context context, ViewGroup parent,
                                           final AppMenuItem item, int priceColorIndex,
                                           AppDetail appDetail) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        // The reference is cleared first so that an item rendered as a non-web component does not
        // keep a WebView from an earlier render; only the web branch sets it again.
        if (item != null) {
            item.webView = null;
        }

        //Check the component type
        if (item != null && item.type == 0) {
            // Title and content are shown as plain text; the content is not parsed as markup in
            // this branch.
            View view = inflater.inflate(R.layout.ap_view_menu_txt, parent, false);
            TextView titleTextView = (TextView) view.findViewById(R.id.component_title);
            TextView contentTextView = (TextView) view.findViewById(R.id.component_content);

            titleTextView.setText(item.title);
            contentTextView.setText(item.content);

            // The background image needs both an image name and extendedFeatures. The URL is
            // IMAGE_BASE_URL followed by the item's image name, and Glide loads it asynchronously
            // after the view has already been returned.
            if (item.image != null && appDetail.extendedFeatures) {
                final ScrollView frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppUtils.IMAGE_BASE_URL + item.image;
                Glide.with(context)
                        .load(imageUrl)
                        .apply(AppUtils.getImageOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                                // View.setBackground exists only from API 16, so on older devices
                                // the loaded image is dropped and the frame keeps its layout
                                // background.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    frame.setBackground(resource);
                                    // getBackground returns the drawable just set, so the alpha
                                    // derived from item.opacity applies to the loaded image.
                                    frame.getBackground().setAlpha(AppUtils.opacityToAlpha(item.opacity));
                                }
                            }
                        });
            }
            return view;
        } else if (item != null && (item.type == 3
                || item.type == 5 && appDetail.extendedFeatures)) {
            // Because && binds tighter than ||, type 3 enters here whatever extendedFeatures is,
            // while type 5 enters only when extendedFeatures is true.
            View view = inflater.inflate(R.layout.ap_view_menu_lnk, parent, false);
            WebView webView = (WebView) view.findViewById(R.id.web_view);
            final RelativeLayout loading = (RelativeLayout) view.findViewById(R.id.loading);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21, third-party cookies are off by default and are set per WebView, so
                // embedded pages that rely on them need this.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
            // Configure related browser settings
            configureWebView(context, webView, loading);

            // Display html content or url content
            if (item.type == 5) {
                // item.content is inserted as raw markup inside a page that sets a device-width
                // viewport, links an external stylesheet, applies the bundled asset font to every
                // element and caps images at the container width. This path skips loadWebUrl, so
                // neither the network check nor the URL check runs, and onPageFinished still
                // reveals the WebView.
                webView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                        + "<link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head>"
                        + "<body><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/PTSans-Regular.ttf\")}body,* {font-family: MyFont; font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + item.content + "</body></html>", "text/html", "UTF-8", "");
            } else {
                // The cast requires the parent's context to be an Activity; loadWebUrl receives it
                // for the network check, the toast and the log string.
                loadWebUrl((Activity) parent.getContext(), webView, loading, item.content);
            }

            // The item keeps the WebView it is shown in; this is the only branch that sets the
            // field after it was cleared above.
            item.webView = webView;
            return view;
        } else if (item != null && item.type == 2) {
            // Map component: item.content holds the latitude and item.extraContent the longitude,
            // both as decimal strings.
            View view = inflater.inflate(R.layout.ap_view_menu_map, parent, false);
            MapView mapView = (MapView) view.findViewById(R.id.map_view);
            // The MapView is not tied to the host lifecycle here, so onCreate (with an empty
            // Bundle) and onResume are forwarded at once, before getMapAsync can deliver a map.
            mapView.onCreate(new Bundle());
            mapView.onResume();
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Parsing happens inside the callback, so a non-numeric value throws
                    // NumberFormatException there. For example, content "40.7" and extraContent
                    // "-74.0" put the marker at (40.7, -74.0), zoomed to the level in
                    // my_component_default_zoom_map.
                    Double tmpLatitude = Double.parseDouble(item.content);
                    Double tmpLongitude = Double.parseDouble(item.extraContent);
                    LatLng location = new LatLng(tmpLatitude, tmpLongitude);

                    // Add location marker
                    googleMap.addMarker(new MarkerOptions().position(location).title(item.title));
                    // Change default zoom
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));


                    // setMyLocationEnabled throws SecurityException without a location permission,
                    // so the method returns early when neither fine nor coarse location is
                    // granted; the marker and camera are already in place.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap.setMyLocationEnabled(true);
                }
            });
            return view;
        } else if (item != null && item.type == 1) {
            // With empty contents, the list, the load-more button and the cart summary refresh are
            // all skipped; the background image is still applied.
            View view = inflater.inflate(R.layout.ap_view_menu_lst, parent, false);
            // Check if component contains contents
            if (item.contents.size() > 0) {
                // Retrieve reference to frame list
                FrameLayout frameList = (FrameLayout) view.findViewById(R.id.frame_list);

                // Retrieve loading layout
                final RelativeLayout loading = (RelativeLayout) view.findViewById(R.id.reload_loading);
                // The loading indicator and the load-more button are toggled as a pair by
                // showLoadingLayout and updateLoadMoreButton.
                final Button loadMoreButton = (Button) view.findViewById(R.id.reload_button);

                // Retrieve reference to cart layout
                RelativeLayout cartSummary = (RelativeLayout) view.findViewById(R.id.cart_summary_layout);
                // Refresh cart notification
                AppUtils.refreshCartSummary(context, cartSummary);

                // Generate list view
                final AbsListView listView = createListView(context, frameList, item, priceColorIndex, cartSummary);

                // Listen to click event on load more for current list
                loadMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap checks the network, then requests the page after
                        // item.currentPage and appends it to the same listView.
                        reloadListData(context, loading, loadMoreButton, item, listView, priceColorIndex, cartSummary);
                    }
                });

                // Show/hide load more button
                updateLoadMoreButton(loading, loadMoreButton, item);
            }

            // Same background image logic as the text branch; the Glide callback captures item, so
            // opacity is read when the image arrives.
            if (item.image != null && appDetail.extendedFeatures) {
                final ScrollView frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppUtils.IMAGE_BASE_URL + item.image;
                Glide.with(context)
                        .load(imageUrl)
                        .apply(AppUtils.getImageOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    frame.setBackground(resource);
                                    frame.getBackground().setAlpha(AppUtils.opacityToAlpha(item.opacity));
                                }

                            }
                        });
            }
            return view;
        } else if (item != null && item.type == 4 && appDetail.extendedFeatures) {
            // Call-to-action component; the outer condition already requires extendedFeatures, so
            // the inner extendedFeatures check below only tests for an image.
            View view = inflater.inflate(R.layout.app_view_component_cta, parent, false);
            TextView titleTextView = (TextView) view.findViewById(R.id.component_title);
            TextView contentTextView = (TextView) view.findViewById(R.id.component_content);

            titleTextView.setText(item.title);
            contentTextView.setText(item.content);


            if (item.image != null && appDetail.extendedFeatures) {
                final ScrollView frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppUtils.IMAGE_BASE_URL + item.image;
                Glide.with(context)
                        .load(imageUrl)
                        .apply(AppUtils.getImageOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    frame.setBackground(resource);
                                    frame.getBackground().setAlpha(AppUtils.opacityToAlpha(item.opacity));
                                }
                            }
                        });
            }

            FrameLayout frameList = (FrameLayout) view.findViewById(R.id.frame_list);
            // The CTA list is built only when ctaItems is non-empty; otherwise frame_list stays as
            // inflated.
            if (item.ctaItems.size() > 0) {
                showCtaList(context, frameList, item);
            }

            return view;
        } else if (item != null) {
            // Any other component type is shown as text
            View view = inflater.inflate(R.layout.ap_view_menu_txt, parent, false);
            // Fallback for unrecognised types and for types 4 and 5 when extended features are
            // off.
            TextView titleTextView = (TextView) view.findViewById(R.id.component_title);
            TextView contentTextView = (TextView) view.findViewById(R.id.component_content);

            titleTextView.setText(item.title);
            contentTextView.setText(item.content);

            if (item.image != null && appDetail.extendedFeatures) {
                final ScrollView frame = (ScrollView) view.findViewById(R.id.component_frame);
                String imageUrl = AppUtils.IMAGE_BASE_URL + item.image;
                Glide.with(context)
                        .load(imageUrl)
                        .apply(AppUtils.getImageOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    frame.setBackground(resource);
                                    frame.getBackground().setAlpha(AppUtils.opacityToAlpha(item.opacity));
                                }
                            }
                        });
            }
            return view;
        } else {
            // A null item yields an empty View, so callers never have to handle a null return.
            return new View(context);
        }

    }

    /**
     * Applies the shared settings, installs a download handler that goes through DownloadManager,
     * routes every link through loadWebUrl, and attaches the host activity's chrome client when
     * there is one. It must run before any content is loaded so the settings apply to the first
     * page.
     */
    private static void configureWebView(final Context context, final WebView view,
                                         final RelativeLayout loading) {
        // Enable responsive layout
        view.getSettings().setLoadWithOverviewMode(true);

        // Enable zoom control
        view.getSettings().setBuiltInZoomControls(true);

        // More web view settings
        if (!ComponentViewFactory.javaScriptDisabled) {
            view.getSettings().setJavaScriptEnabled(ComponentViewFactory.javaScriptEnabled);
        }
        view.getSettings().setSaveFormData(ComponentViewFactory.saveFormData);
        view.getSettings().setSupportZoom(ComponentViewFactory.supportZoom);
        view.getSettings().setGeolocationEnabled(ComponentViewFactory.geolocationEnabled);
        // File access is on, but pages loaded from file URLs may not read other files or reach
        // other origins.
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowFileAccessFromFileURLs(false);
        view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The wide viewport together with overview mode lays the page out at its declared viewport
        // width and then zooms out to fit the screen.
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Set web view download listener
        view.setDownloadListener(new DownloadListener() {
            // Downloads started by a page are handed to DownloadManager with the WebView's cookies
            // and user agent, so the server sees the same session the page used.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimetype);
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.dl_downloading));
                // guessFileName derives one name from the URL, Content-Disposition and MIME type;
                // it serves as both the notification title and the file name in the public
                // Downloads folder.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                // The system notification stays visible while the download runs and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The request is enqueued only if storage permission is held; otherwise the user
                // sees a toast and the request is discarded.
                if (AppUtils.hasStoragePermission(context)) {
                    dm.enqueue(request);
                    Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Set layer type and mixed content mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // On API 21+ an HTTPS page may never load HTTP subresources; KitKat gets only the
            // hardware layer, since setMixedContentMode was added in API 21.
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Remove scrollbar
        view.setVerticalScrollBarEnabled(false);

        // Handle url links in web view
        view.setWebViewClient(new WebViewClient() {
            // Both overloads do the same thing: the request-based one is called on API 24+ and the
            // string one on older versions. Returning true stops the WebView from navigating by
            // itself, so loadWebUrl decides: it shows the overlay and loads valid URLs, only logs
            // malformed ones and shows a toast when offline.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,
                                                    WebResourceRequest request) {
                loadWebUrl((Activity) webView.getContext(), view, loading, request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Pairs with loadWebUrl, which hides the WebView and shows the overlay; when a
                // page finishes, including type 5 HTML, this reverses it.
                loading.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                loadWebUrl((Activity) webView.getContext(), view, loading, url);
                return true;
            }
        });

        // The chrome client comes from the host activity only when it is an AppViewActivity; any
        // other context keeps the WebView's default.
        if (context instanceof AppViewActivity) {
            AppViewActivity act = (AppViewActivity) context;
            view.setWebChromeClient(act.getChromeClient());
        }
    }

    /**
     * Clears frameList and builds the list or grid chosen by the number in item.content: 1 an
     * image grid, 2 an info grid, 3 a spaced grid, 4 a detailed cart list, anything else a plain
     * cart list. The returned AbsListView is the one that later pages rebind. updateListAdapter
     * repeats the same mapping, so the two must change together.
     */
    public static AbsListView createListView(final Context context, FrameLayout frameList,
                                             AppMenuItem item, int priceColorIndex, RelativeLayout cartSummary) {
        // Remove all view from frame list
        frameList.removeAllViews();

        // Define view for current list
        int listType = 0;
        // Non-numeric content leaves listType at 0. For example, "2" gives the info grid, while
        // "abc" or "0" gives the plain cart list.
        if (AppUtils.isNumeric(item.content)) {
            listType = Integer.parseInt(item.content);
        }

        // Retrieve inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (listType == 1) {
            // Generate component grid view with image
            View listGrid = inflater.inflate(R.layout.ap_li_st_gr, null);
            // Add listGrid view to frame list
            frameList.addView(listGrid);
            ExpandedHeightGridView grid = (ExpandedHeightGridView) listGrid.findViewById(R.id.list_grid);
            // Expand grid
            grid.setExpanded(true);
            grid.setAdapter(new GridAdapter(context, R.layout.l_a_l_g,
                    item.contents));
            return grid;
        } else if (listType == 2) {
            // Generate component grid view with info
            View listGrid = inflater.inflate(R.layout.ap_li_st_gr_in, null);
            // Add listGrid view to frame list
            frameList.addView(listGrid);
            ExpandedHeightGridView grid = (ExpandedHeightGridView) listGrid
                    .findViewById(R.id.list_grid_info);
            // Expand grid
            grid.setExpanded(true);
            grid.setAdapter(new GridInfoAdapter(context,
                    R.layout.l_a_l_g_i, item.contents));
            return grid;
        } else if (listType == 3) {
            // Generate component grid view with space
            View listGrid = inflater.inflate(R.layout.ap_li_st_gr_sp, null);
            // Add listGrid view to frame list
            frameList.addView(listGrid);
            ExpandedHeightGridView grid = (ExpandedHeightGridView) listGrid
                    .findViewById(R.id.list_grid_space);
            // Expand grid
            grid.setExpanded(true);
            grid.setAdapter(new GridSpaceAdapter(context,
                    R.layout.l_a_l_g_s, item.contents));
            return grid;
        } else if (listType == 4) {
            // Generate component list view with detail
            View listLi = inflater.inflate(R.layout.ap_li_st_li_de, null);
            // Add the list li view to frame list
            frameList.addView(listLi);
            // Retrieve list view
            ListView list = (ListView) listLi.findViewById(R.id.list);
            // Only the two list layouts receive priceColorIndex and cartSummary; the grid adapters
            // are built without them.
            list.setAdapter(new CartItemAdapter(context,
                    R.layout.lst_ap_lt_lt_detail,
                    item.contents, priceColorIndex, cartSummary));
            return list;
        } else {
            // Generate component list view
            View listLi = inflater.inflate(R.layout.ap_li_st_li, null);
            // Add the list li view to frame list
            frameList.addView(listLi);
            // Retrieve list view
            ListView list = (ListView) listLi.findViewById(R.id.list);
            list.setAdapter(new CartAdapter(context, R.layout.lst_ap_lt_lt,
                    item.contents, priceColorIndex, cartSummary));
            return list;
        }
    }

    /**
     * Replaces frameList's children with a ListView bound to item.ctaItems; the caller only
     * invokes it when ctaItems is non-empty.
     */
    public static void showCtaList(Context context, FrameLayout frameList,
                                   AppMenuItem item) {
        // Remove all view from frame list
        frameList.removeAllViews();


        // Retrieve inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Generate component list view
        View ctaList = inflater.inflate(R.layout.app_cta_list, null);
        // Add the list li view to frame list
        frameList.addView(ctaList);
        // Retrieve list view
        ListView list = (ListView) ctaList.findViewById(R.id.list);

        list.setAdapter(new CtaListAdapter(context,
                R.layout.list_app_cta_list,
                item.ctaItems));

    }

    /**
     * INVISIBLE keeps the button's space in the layout, and an invisible view takes no clicks, so
     * no second request can start while one is running.
     */
    private static void showLoadingLayout(final RelativeLayout loading, final Button loadMoreButton) {
        loadMoreButton.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
    }


    /**
     * Offline shows a short toast and leaves the WebView as it is. A malformed URL is only logged.
     * A valid URL hides the WebView and shows the overlay until onPageFinished reverses it.
     */
    private static void loadWebUrl(Activity act, WebView view, final RelativeLayout loading, String url) {
        if (AppUtils.isNetworkAvailable(act)) {
            if (AppUtils.isValidUrl(url)) {
                loading.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                view.loadUrl(url);
            } else {
                Log.d("web_view", act.getString(R.string.wrong_url_format));
            }
        } else {
            Toast.makeText(act, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The cast requires context to be an Activity; when offline no request is made and the
     * load-more button stays as it was.
     */
    private static void reloadListData(Context context, RelativeLayout loading, Button loadMoreButton,
                                       AppMenuItem item, AbsListView listView, int priceColorIndex, RelativeLayout cartSummary) {
        // Process action according to network status
        if (AppUtils.isNetworkAvailable((Activity) context)) {
            // Refresh the list
            requestListPage(context, loading, loadMoreButton, item, listView,
                    priceColorIndex, cartSummary);
        } else {
            // Display network error
            Toast.makeText(context,
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Merges the newly fetched JSON items into item.contents through CartItem.mergeFromJson, then
     * binds a new adapter over the merged list. The view's class decides grid or list, and
     * item.content decides which adapter, mirroring createListView. For example, content "4" on a
     * ListView gives CartItemAdapter, and content "1" on a grid gives GridAdapter.
     */
    private static void updateListAdapter(Context context, AppMenuItem item, JSONArray contents, AbsListView listView,
                                          int priceColorIndex, RelativeLayout cartSummary) {
        item.contents = CartItem.mergeFromJson(item.contents, contents);
        // Check whether current list is displayed as grid
        if (listView instanceof GridView) {
            // Convert the list as grid
            ListAdapter adapter = null;
            // Grid type 1 and any other value fall to GridAdapter below, matching the image grid
            // that createListView builds for 1.
            if (AppUtils.isNumeric(item.content) && Integer.parseInt(item.content) == 2) {
                adapter = new GridInfoAdapter(context,
                        R.layout.l_a_l_g_i, item.contents);
            } else if (AppUtils.isNumeric(item.content) && Integer.parseInt(item.content) == 3) {
                adapter = new GridSpaceAdapter(context,
                        R.layout.l_a_l_g_s, item.contents);
            } else {
                adapter = new GridAdapter(context, R.layout.l_a_l_g,
                        item.contents);
            }
            listView.setAdapter(adapter);

        } else {
            // Convert the list as list
            ListAdapter adapter = null;
            if (AppUtils.isNumeric(item.content) && Integer.parseInt(item.content) == 4) {
                adapter = new CartItemAdapter(context,
                        R.layout.lst_ap_lt_lt_detail, item.contents, priceColorIndex, cartSummary);
            } else {
                adapter = new CartAdapter(context,
                        R.layout.lst_ap_lt_lt,
                        item.contents, priceColorIndex, cartSummary);
            }

            // Set adapter on list view
            listView.setAdapter(adapter);
        }
    }

    /**
     * The button shows only while pages remain: currentPage 1 of numPage 3 shows it, 3 of 3 hides
     * it. The loading indicator is always hidden, so every request outcome ends with the overlay
     * gone.
     */
    private static void updateLoadMoreButton(RelativeLayout loading, Button loadMoreButton, AppMenuItem item) {
        if (item.currentPage < item.numPage) {
            loadMoreButton.setVisibility(View.VISIBLE);
        } else {
            loadMoreButton.setVisibility(View.INVISIBLE);
        }
        loading.setVisibility(View.INVISIBLE);
    }

    private static final String logTag = ComponentViewFactory.class.getSimpleName();

    /**
     * Posts to LOAD_LIST_URL with the language, component uid and current page, tagged "load_list"
     * in the app's request queue. A successful reply carries an error flag and a "lists" object
     * with "list", "currentPage" and "numPage". On success, items are merged before the paging
     * fields are updated. A server error, bad JSON or transport failure leaves the paging fields
     * unchanged. Every path ends in updateLoadMoreButton, which restores the button.
     */
    private static void requestListPage(final Context context, final RelativeLayout loading, final Button loadMoreButton,
                                        final AppMenuItem item, final AbsListView listView, final int priceColorIndex,
                                        final RelativeLayout cartSummary) {
        // Display loading anim
        showLoadingLayout(loading, loadMoreButton);

        // Request data from server
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppUtils.LOAD_LIST_URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(logTag, String.format("[%s][%s] %s", "load_list",
                                AppUtils.LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // Check server response
                            if (!jsonObj.getBoolean(AppUtils.KEY_ERROR)) {
                                // Retrieve lists
                                JSONObject lists = jsonObj.getJSONObject("lists");
                                // Populate list with fresh data
                                updateListAdapter(context, item, lists.getJSONArray("list"), listView, priceColorIndex, cartSummary);
                                // Update list data
                                item.currentPage = lists.getInt("currentPage");
                                // The server's page numbers replace the local ones, so the next
                                // tap sends the page just received and the button hides once
                                // currentPage reaches numPage.
                                item.numPage = lists.getInt("numPage");

                            } else {
                                // When the error flag is true, only the message is logged;
                                // contents and paging stay as they were.
                                String message = jsonObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                                Log.e(logTag, String.format("[%s][%s] %s", "load_list",
                                        AppUtils.LOG_ERROR, message));
                            }
                            // Show/hide load more button
                            updateLoadMoreButton(loading, loadMoreButton, item);
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key lands here; the list keeps its
                            // current contents and the button is restored.
                            e.printStackTrace();
                            updateLoadMoreButton(loading, loadMoreButton, item);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures such as a timeout or an HTTP error are logged, and the button
                // is restored so the user can retry.
                Log.e(logTag, String.format("[%s][%s] %s", "load_list",
                        AppUtils.LOG_ERROR, error.getMessage()));
                updateLoadMoreButton(loading, loadMoreButton, item);
            }
        }) {
            /**
             * Passing request param
             */
            @Override
            protected Map<String, String> getParams() {
                // The language is sent as its display name in the default locale (for example
                // "English"), and currentPage is the page already shown; the server works out the
                // next page from it.
                Map<String, String> params = new HashMap<String, String>();
                // Pass the language
                params.put(AppUtils.KEY_LANGUAGE, Locale
                        .getDefault().getDisplayLanguage());
                // Pass the component view id
                params.put(
                        "component_view_uid", item.uid);
                // Retrieve the next page
                params.put("currentPage", String.valueOf((item.currentPage)));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "load_list");
    }

}
