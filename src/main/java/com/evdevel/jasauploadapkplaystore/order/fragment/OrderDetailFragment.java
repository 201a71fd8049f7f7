/*
 * Shows one order fetched from a server and lets the customer or, in driver mode, the driver act
 * on it. onCreateView reads the order id and mode from the host activity's intent, wires the fixed
 * buttons and loads the order. Each successful response replaces the order field and calls
 * bindOrderDetail, which picks a scroll layout or a sliding layout with a map, then sets texts,
 * sections and buttons by type, status, payment type and mode. Actions go through a try step that
 * checks network and login, then a request step that posts token, language and unique_id and
 * rebinds from the returned order. All requests share the request field, which onStop cancels,
 * while firstLoad lets onStart send a cancelled first load again.
 */
package com.evdevel.jasauploadapkplaystore.order.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.base.OrderMapHost;
import com.evdevel.jasauploadapkplaystore.act.msg.ConversationActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDriverFindActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderConfirmPaymentActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderDetailPaymentActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderGiveComplainActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderGiveReviewActivity;
import com.evdevel.jasauploadapkplaystore.act.ord.OrderTrackActivity;
import com.evdevel.jasauploadapkplaystore.adapter.order.OrderLineAdapter;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;
import com.evdevel.jasauploadapkplaystore.model.Order;
import com.evdevel.jasauploadapkplaystore.model.OrderItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the map callback, so setupSlidingPanel can pass this to getMapAsync. That
 * call is made only for the sliding layout, so onMapReady is never reached while the scroll layout
 * is in use.
 */
public class OrderDetailFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = OrderDetailFragment.class.getSimpleName();

    /**
     * rootView is the fragment's own layout holding the fixed buttons. detailView is the detail
     * layout that bindOrderDetail swaps into buttons.frameLayout, either the sliding or the scroll
     * variant.
     */
    private View rootView, detailView;
    /**
     * buttons is built once per view creation. detailViews is rebuilt each time the detail layout
     * is replaced. mapViews exists only after the sliding layout has been inflated.
     */
    private ButtonViews buttons;
    private DetailViews detailViews;
    private MapViews mapViews;
    private SessionManager session;
    /**
     * Read from the host activity's intent. Every request sends it as unique_id, and most action
     * screens receive it as EXTRA_ORDER_ID.
     */
    private String orderId;
    /**
     * Null until the first detail response arrives. Every successful detail or action response
     * replaces it before rebinding. onStop uses null to tell that the first load has not finished,
     * and onCreateView uses it to decide whether to rebind.
     */
    private Order order;
    /**
     * Holds only the most recently queued request of any kind. Every request method overwrites it,
     * which is why onStop can cancel only that one.
     */
    private StringRequest request;
    /**
     * Tells which detail layout sits in the frame: 0 none yet, 1 the sliding layout with the map,
     * 2 the scroll layout. bindOrderDetail compares it to decide whether a new layout must be
     * inflated.
     */
    private int layoutState;
    /**
     * Set in onMapReady and cleared in onCreateView. While it is non-null, bindOrderDetail does
     * not inflate the sliding layout again. showRoute and the route task draw on it.
     */
    private GoogleMap map;
    /**
     * True until the first detail load has been sent. onDestroy sets it back, and so does onStop
     * when a request is cancelled before any order arrived, so that onStart sends the load again.
     */
    private Boolean firstLoad = true;
    /**
     * Read from EXTRA_ORDER_MODE with 0 as the default. Value 1 selects the driver detail URL and
     * the driver branch of the button logic in bindOrderDetail.
     */
    private int orderMode = 0;

    /**
     * A plain average of both coordinates: (0, 0) and (2, 4) give (1, 2). showRoute uses it only
     * as the first camera position before it animates to the bounds.
     */
    private LatLng midpoint(LatLng p1, LatLng p2){
        return new LatLng((p1.latitude + p2.latitude)/2,(p1.longitude+p2.longitude)/2);
    }

    // region == bindButtons ==
    private void bindButtons() {
        // The session is created here, so bindButtons must run before refreshOrder or any try
        // step. onCreateView keeps that order, and every request reads its token from this
        // session.
        session = new SessionManager(getContext());
        // [ACTION] CONFIRM PAYMENT
        buttons.confirmPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm payment, track and complain each get only the order id. They are started
                // without a result, so this screen does not reload when they close.
                Intent i = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                i.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);
                startActivity(i);
            }
        });

        // [ACTION] TRACK ORDER
        buttons.trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), OrderTrackActivity.class);
                i.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);
                startActivity(i);
            }
        });

        // [ACTION] COMPLAIN
        buttons.complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), OrderGiveComplainActivity.class);
                i.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);
                startActivity(i);
            }
        });

        // [ACTION] RECEIVE ORDER
        buttons.receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receive and confirm driver go through try steps that disable the button until
                // the request ends, unlike the three plain screen launches above.
                tryReceiveOrder();
            }
        });

        // [ACTION] CONFIRM DRIVER
        buttons.confirmDriverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryConfirmDriver();
            }
        });

        // [BUTTON STYLE]
        AppUtils.applyViewStyle(getContext(), buttons.receiveButton);
        // Only these four fixed buttons are styled here. The done button and the contact buttons
        // are styled in bindOrderDetail when they are shown.
        AppUtils.applyViewStyle(getContext(), buttons.giveReviewButton);
        AppUtils.applyViewStyle(getContext(), buttons.confirmPaymentButton);
        AppUtils.applyViewStyle(getContext(), buttons.confirmDriverButton);
    }
    // endregion

    // region == bindDetailButtons ==
    private void bindDetailButtons() {
        // [ACTION] GO TO DETAIL
        detailViews.viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This method runs after every detail layout inflation, because these views belong
                // to that layout and are new objects each time. In driver mode, bindOrderDetail
                // hides this button.
                Intent i = new Intent(getContext(), OrderDetailPaymentActivity.class);
                i.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);
                startActivity(i);
            }
        });

        // [ACTION] GO TO APP VIEW
        View.OnClickListener openAppView = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), AppViewActivity.class);
                // order.supplierId is read at click time, so the click uses the order bound last.
                // bindDetailButtons runs only from bindOrderDetail, after the order field has been
                // set.
                i.putExtra(AppUtils.EXTRA_SELLER_UID, order.supplierId);
                startActivity(i);
            }
        };
        // The icon and the name share one listener, so both open the same supplier app view.
        detailViews.supplierIcon.setOnClickListener(openAppView);
        detailViews.supplierName.setOnClickListener(openAppView);

        // [BUTTON STYLE]
        AppUtils.applyTextStyle(getContext(), detailViews.paymentDetailLabel);
        // These labels belong to the detail layout, so they are styled again each time a new
        // layout is swapped in.
        AppUtils.applyTextStyle(getContext(), detailViews.viewDetailButton);
        AppUtils.applyTextStyle(getContext(), detailViews.customerDetailLabel);
        AppUtils.applyTextStyle(getContext(), detailViews.openMapButton);
        AppUtils.applyViewStyle(getContext(), detailViews.paymentBalanceInfo);
    }
    // endregion

    // region == fetchRoute ==
    private void fetchRoute(LatLng startPoint, LatLng endPoint){
        // Unlike refreshOrder and the try steps, a missing login here opens LoginActivity instead
        // of showing a toast. With no connection it only shows a toast, and no route line is
        // drawn.
        if (AppUtils.isNetworkAvailable(getActivity())){
            if (session.isLoggedIn()) {
                requestRoute(startPoint, endPoint);
            } else {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts both points and the order id to the direction endpoint. The response's
     * result.direction string goes to RouteParseTask. If result or direction is missing or null,
     * nothing is drawn and nothing is shown.
     */
    private void requestRoute(final LatLng startPoint, final LatLng endPoint){
        request = new StringRequest(Request.Method.POST, AppUtils.URL_VIEW_DIRECTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_direction", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (error) {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_direction", AppUtils.LOG_ERROR, errorMsg));

                        // A server error only shows its message as a toast. The markers that
                        // showRoute already placed stay without a line.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    } else {

                        if (!jObj.isNull("result")) {
                            JSONObject jsonData = jObj.getJSONObject("result");

                            if (!jsonData.isNull("direction")) {
                                String encodedPolyline = jsonData.getString("direction");
                                // The direction value is parsed by RouteParseTask as a JSON
                                // document with routes, legs and steps. Parsing runs on a
                                // background thread and drawing runs in onPostExecute.
                                new RouteParseTask().execute(encodedPolyline);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and the map keeps its markers without a
                    // route line.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no toast, so the user sees markers but no
                // route.
                Log.e(TAG, String.format("[%s][%s] %s", "view_direction", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it sends the request, so the token and language are
                // read at that moment. Coordinates go as decimal strings through String.valueOf,
                // e.g. -6.2 becomes "-6.2".
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // getDisplayLanguage gives the language name for the default locale, e.g.
                // "English", not a code such as "en". Every request in this fragment sends the
                // same value.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put(AppUtils.PARAM_APP_UID, getString(R.string.app_view_uid));
                params.put("origin_lat", String.valueOf(startPoint.latitude));
                params.put("origin_lng", String.valueOf(startPoint.longitude));
                params.put("destination_lat", String.valueOf(endPoint.latitude));
                params.put("destination_lng", String.valueOf(endPoint.longitude));
                // Besides the points, the order id is sent, so the server can tie the direction
                // lookup to this order.
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "view_direction");
    }
    // endregion

    // region == Google Map Method, setupSlidingPanel ==
    private void setupSlidingPanel() {
        // arrowIcon Click Listener
        mapViews.arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow toggles between COLLAPSED and EXPANDED. From any other state, such as
                // DRAGGING or ANCHORED, a click collapses the panel.
                if (mapViews.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED){
                    mapViews.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    mapViews.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        // slidingPanel Change Listener
        mapViews.slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The arrow points up while the panel is collapsed or being dragged down out of
                // the expanded state, and down otherwise, e.g. when it is EXPANDED or being
                // dragged up from COLLAPSED.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || (newState == SlidingUpPanelLayout.PanelState.DRAGGING && previousState == SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    mapViews.arrowIcon.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    // Each call replaces the arrow image, so its direction follows only the latest
                    // state change.
                    mapViews.arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });

        // Set the map fragment listener
        mapViews.mapFragment.getMapAsync(this);
    }
    // endregion

    // region == refreshOrder ==
    private void refreshOrder() {
        // Loads the order. It is called on the first view creation, from onStart after a cancelled
        // first load, and after a review returns OK. Without network or login it only shows a
        // toast, and on a first load the frame stays empty.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()){
                requestOrderDetail();
            } else {
                // Unlike fetchRoute, a missing login here does not open the login screen.
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }
    // endregion

    // region == requestOrderDetail ==
    private void requestOrderDetail() {
        // orderMode 1 uses the driver endpoint. Both endpoints get the same parameters, and their
        // responses are parsed the same way.
        String url = orderMode == 1 ? AppUtils.URL_ORDER_DETAIL_DRIVER : AppUtils.URL_ORDER_DETAIL;

        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "view_detail", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (error) {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "view_detail", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!jObj.isNull("order")) {
                            JSONObject jsonData = jObj.getJSONObject("order");
                            // The field is replaced before binding, so the listeners bound
                            // earlier, which read order at click time, see the new order.
                            order = new Order(jsonData, 4);
                            bindOrderDetail();
                        } else {
                            // A success response whose order is missing or null shows the
                            // order_detail_driver_taken text as a long toast and finishes the host
                            // activity. getActivity can be null once the fragment has detached,
                            // hence the check.
                            Toast.makeText(getContext(), getString(R.string.order_detail_driver_taken), Toast.LENGTH_LONG).show();
                            Activity activity = getActivity();
                            if (activity != null) activity.finish();

                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged. While order stays null, the next onStop and
                    // onStart pair sends the load again.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "view_detail", AppUtils.LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "view_detail");
    }
    // endregion

    // region == bindOrderDetail ==
    private void bindOrderDetail() {
        // Rebuilds the whole screen from the order field after every successful detail or action
        // response and after view recreation. Each step sets both the shown and the hidden state
        // of the views it touches rather than relying on what an earlier bind left. The toolbar
        // title comes from the status.
        buttons.toolbarTitle.setText(AppUtils.getStatusTitle(order.status, getContext()));

        /* SET LAYOUT */
        boolean layoutChanged = false;

        // Running courier orders use the sliding layout with the map
        if (order.status == 0 && (order.type == 2 || order.type == 3)) {
            // The sliding layout is inflated only when the current layout is not already sliding
            // and no map exists yet. Once onMapReady has set map, a later bind keeps whatever
            // layout is in place.
            if ((layoutState == 0 || layoutState == 2) && map == null) {
                layoutState = 1;
                // Inflated with attachToRoot false. It is attached to frameLayout only in the
                // layoutChanged step below, where the MapViews tag set next is overwritten by
                // DetailViews.
                detailView = getLayoutInflater().inflate(R.layout.frame_order_detail_sliding, buttons.frameLayout, false);
                // MapViews must exist before setupSlidingPanel, which adds listeners to its views
                // and asks its map fragment for the map.
                mapViews = new MapViews(detailView, this);
                detailView.setTag(mapViews);

                setupSlidingPanel();
                layoutChanged = true;
            }
        } else {
            // Every other type or status uses the scroll layout. For example, a type 2 order
            // moving from status 0 to 1 goes from state 1 to state 2 and loses the map panel.
            if (layoutState == 0 || layoutState == 1) {
                layoutState = 2;
                detailView = getLayoutInflater().inflate(R.layout.frame_order_detail_scroll, buttons.frameLayout, false);
                layoutChanged = true;
            }
        }

        // CHANGE DETAIL VIEW CONTENT IF NEEDED
        if (layoutChanged) {
            // The old detail views are removed first, so the frame never holds more than one
            // detail layout.
            buttons.frameLayout.removeAllViews();
            buttons.frameLayout.addView(detailView);

            // The lookups run on rootView after addView, so they reach the views of the detail
            // layout that was just attached. An id that is not present in the hierarchy gives null
            // from findViewById.
            detailViews = new DetailViews(rootView);
            detailView.setTag(detailViews);

            // Listeners and styles must be set again on the new views, because the old views were
            // thrown away.
            bindDetailButtons();
        }

        // The status texts are set for every type here. For type 5, the header is cleared again
        // and the detail is hidden further down.
        detailViews.statusHeader.setText(AppUtils.getStatusHeader(order.status, getContext()));
        detailViews.statusDetail.setText(AppUtils.getStatusDescription(order.status, getContext()));
        detailViews.totalPriceCurrency.setText(order.currency);
        detailViews.orderNo.setText(order.orderNo);
        // The price is formatted with the default locale's grouping: 1234567 shows as 1,234,567
        // under US English.
        detailViews.totalPrice.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.totalPrice));
        detailViews.supplierName.setText(order.supplierName);

        // The icon URL is the base URL with the supplier's icon path appended.
        String supplierLogoURL = AppUtils.URL_APP_ICON + order.supplierIcon;
        // setResource is overridden to wrap the bitmap in a circular drawable. A null bitmap
        // leaves the previous image in place.
        Glide.with(getContext()).asBitmap().load(supplierLogoURL).apply(AppUtils.getImageOptions()).into(new BitmapImageViewTarget(detailViews.supplierIcon) {
            @Override
            protected void setResource(Bitmap resource) {
                if (resource != null) {
                    RoundedBitmapDrawable circularDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                    circularDrawable.setCircular(true);
                    detailViews.supplierIcon.setImageDrawable(circularDrawable);
                }
            }
        });

        // ORDER TYPE
        if (order.type == 4){
            // Types 4 and 5 hide the line list and show a formatted note with the amount instead.
            // Type 5 also puts the order note into that text.
            detailViews.linesList.setVisibility(View.GONE);
            detailViews.topupNote.setVisibility(View.VISIBLE);
            detailViews.topupNote.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_topup), order.amount));
        } else if (order.type == 5){
            // The withdraw text is formatted with two values, the amount and then the note.
            detailViews.linesList.setVisibility(View.GONE);
            detailViews.topupNote.setVisibility(View.VISIBLE);
            detailViews.topupNote.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_withdraw_balance), order.amount, order.note));

            // These lines undo, for this type only, the status texts set at the start of the
            // method.
            detailViews.statusHeader.setText(null);
            detailViews.statusDetail.setVisibility(View.GONE);
        } else {
            // Every other type lists the order lines through OrderLineAdapter with the liodli row
            // layout. A new adapter is set on each bind.
            detailViews.linesList.setAdapter(new OrderLineAdapter(getContext(), R.layout.liodli, order.lines));
            detailViews.linesList.setVisibility(View.VISIBLE);
            detailViews.topupNote.setVisibility(View.GONE);
        }

        // PAYMENT LAYOUT
        if (order.paymentType == 3){
            // The balance info is shown only for payment type 3, whatever the order type.
            detailViews.paymentBalanceInfo.setVisibility(View.VISIBLE);
        } else {
            detailViews.paymentBalanceInfo.setVisibility(View.GONE);
        }

        // REJECT NOTE LAYOUT
        if (order.rejectNote != null && order.rejectNote.length() > 0) {
            // Shown only when the reject note is non-empty. Both null and empty hide the label and
            // the text.
            detailViews.rejectNoteLabel.setVisibility(View.VISIBLE);
            detailViews.rejectNote.setVisibility(View.VISIBLE);
            detailViews.rejectNote.setText(order.rejectNote);
        } else {
            detailViews.rejectNoteLabel.setVisibility(View.GONE);
            detailViews.rejectNote.setVisibility(View.GONE);
        }

        // region == Layout Product, Service, Courier, Ppob ==
        detailViews.layoutProduct.setVisibility(View.GONE);
        // All four type sections start hidden, so each bind shows only the ones its branch turns
        // on. Type 3 turns on two of them, product and courier.
        detailViews.layoutService.setVisibility(View.GONE);
        detailViews.layoutCourrier.setVisibility(View.GONE);
        detailViews.layoutPpob.setVisibility(View.GONE);
        // service
        if (order.type == 1) {
            detailViews.layoutService.setVisibility(View.VISIBLE);
            // The service date is shown as received. The time comes from hour and minute through
            // the order_detail_time_format string, and the contact phone comes from order.phone.
            detailViews.dateText.setText(order.serviceDate);
            detailViews.timeText.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_time_format), order.serviceHour, order.serviceMinute));
            detailViews.phoneContactText.setText(order.phone);

            // CUSTOMER NOTE
            if (order.note.length() > 0) {
                // When the note is empty, the value goes INVISIBLE rather than GONE, so it keeps
                // its space while the label and colon collapse. The courier and product notes
                // follow the same pattern.
                detailViews.noteServiceLabel.setVisibility(View.VISIBLE);
                detailViews.noteServiceColon.setVisibility(View.VISIBLE);
                detailViews.noteService.setVisibility(View.VISIBLE);
                detailViews.noteService.setText(order.note);
            } else {
                detailViews.noteServiceLabel.setVisibility(View.GONE);
                detailViews.noteServiceColon.setVisibility(View.GONE);
                detailViews.noteService.setVisibility(View.INVISIBLE);
            }

            // Payment details appear for service, ppob and plain product orders. The two courier
            // types hide them, and types 4 and 5 leave them as they were.
            detailViews.layoutPayment.setVisibility(View.VISIBLE);

            // PAYMENT
            if (order.paymentType == 1){
                // Payment types 1, 2 and 3 each pick their own string. Any other value, including
                // 0, falls back to the order_detail_payment_jj string. The same mapping repeats
                // for type 6 and for plain products.
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.paymentType == 2){
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.paymentType == 3) {
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_balance));
            } else {
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_jj));
            }
        // courier
        } else if (order.type == 2) {
            // The courier section shows the order's own name and phone as the contact.
            detailViews.layoutCourrier.setVisibility(View.VISIBLE);
            detailViews.courrierNameText.setText(order.name);
            detailViews.courrierPhoneText.setText(order.phone);

            // Only the first line supplies the route. With no lines, the route texts and the open
            // map listener keep whatever an earlier bind set, if anything.
            if (order.lines.size() > 0){
                detailViews.courrierOrigin.setText(order.lines.get(0).origin);
                detailViews.courrierDestination.setText(order.lines.get(0).destination);
                detailViews.courrierDistanceText.setText(order.lines.get(0).distance);
                // Shown as the currency, a space, then the grouped number: currency "USD" and a
                // cost of 15000 give "USD 15,000" under US English.
                detailViews.courrierCostText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.courierCost)));

                detailViews.openMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map URL is built at click time from the first line's coordinates in
                        // the order origin lat, origin lng, destination lat, destination lng, then
                        // opened with ACTION_VIEW.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), AppUtils.URL_MAP_DIRECTION_FORMAT, order.lines.get(0).originLat, order.lines.get(0).originLng, order.lines.get(0).destinationLat, order.lines.get(0).destinationLng)));
                        startActivity(browserIntent);
                    }
                });
            }

            // Note
            if (order.note.length() > 0) {
                // The note goes into the courier note row for type 2, because the product section
                // holding the plain note row stays hidden.
                detailViews.courrierNoteLabel.setVisibility(View.VISIBLE);
                detailViews.courrierNoteColon.setVisibility(View.VISIBLE);
                detailViews.courrierNote.setVisibility(View.VISIBLE);
                detailViews.courrierNote.setText(order.note);
            } else {
                detailViews.courrierNoteLabel.setVisibility(View.GONE);
                detailViews.courrierNoteColon.setVisibility(View.GONE);
                detailViews.courrierNote.setVisibility(View.INVISIBLE);
            }

            // Payment
            detailViews.layoutPayment.setVisibility(View.GONE);
        // product delivered by courier
        } else if (order.type == 3) {
            // Type 3 shows the product address together with the courier section. Expedition
            // details are always hidden for this type.
            detailViews.layoutProduct.setVisibility(View.VISIBLE);
            detailViews.layoutCourrier.setVisibility(View.VISIBLE);
            detailViews.layoutExpedition.setVisibility(View.GONE);

            detailViews.nameText.setText(order.name);
            detailViews.addressText.setText(order.address);
            detailViews.phoneText.setText(order.phone);

            detailViews.provinceText.setText(order.province);
            detailViews.cityText.setText(order.city);
            detailViews.districtText.setText(order.district);

            detailViews.courrierNameText.setText(order.name);
            detailViews.courrierPhoneText.setText(order.phone);

            // CHECK LINES
            OrderItem courierLine = null;
            // The loop keeps the last line whose type is 2: lines of types 1, 2, 1, 2 pick the
            // fourth. With no such line, the route texts and the map listener are not set.
            for (OrderItem line: order.lines) {
                if (line.type == 2)
                    courierLine = line;
            }
            // Final so that the click listener can capture it. The URL is built once here, unlike
            // type 2, which builds it at click time.
            final String mapUrl;
            if (courierLine != null){
                mapUrl = String.format(Locale.getDefault(), AppUtils.URL_MAP_DIRECTION_FORMAT, courierLine.originLat, courierLine.originLng, courierLine.destinationLat, courierLine.destinationLng);

                detailViews.courrierOrigin.setText(courierLine.origin);
                detailViews.courrierDestination.setText(courierLine.destination);
                detailViews.courrierDistanceText.setText(courierLine.distance);
                // The cost here comes from shippingCost, while type 2 shows courierCost.
                detailViews.courrierCostText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.shippingCost)));

                detailViews.openMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                        startActivity(browserIntent);
                    }
                });
            }

            // The product note row stays hidden for type 3. The note appears in the courier note
            // row below instead.
            detailViews.noteLabel.setVisibility(View.GONE);
            detailViews.noteColon.setVisibility(View.GONE);
            detailViews.note.setVisibility(View.INVISIBLE);

            // Note
            if (order.note.length() > 0) {
                detailViews.courrierNoteLabel.setVisibility(View.VISIBLE);
                detailViews.courrierNoteColon.setVisibility(View.VISIBLE);
                detailViews.courrierNote.setVisibility(View.VISIBLE);
                detailViews.courrierNote.setText(order.note);
            } else {
                detailViews.courrierNoteLabel.setVisibility(View.GONE);
                detailViews.courrierNoteColon.setVisibility(View.GONE);
                detailViews.courrierNote.setVisibility(View.INVISIBLE);
            }

            // Payment
            detailViews.layoutPayment.setVisibility(View.GONE);
        // top up, withdraw
        } else if (order.type == 4 || order.type == 5) {
            // The sections are already hidden above, so this branch adds nothing visible and
            // leaves layoutPayment as it was.
            detailViews.layoutProduct.setVisibility(View.GONE);
            detailViews.layoutService.setVisibility(View.GONE);
            detailViews.layoutCourrier.setVisibility(View.GONE);
        // ppob
        } else if (order.type == 6) {
            // Type 6 puts order.note into the ppob number text and shows the payment details.
            detailViews.layoutPpob.setVisibility(View.VISIBLE);
            detailViews.ppobNo.setText(order.note);
            detailViews.layoutPayment.setVisibility(View.VISIBLE);

            // PAYMENT
            if (order.paymentType == 1){
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.paymentType == 2){
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.paymentType == 3) {
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_balance));
            } else {
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_jj));
            }
        // product
        } else {
            // Any type not handled above, including 0 and values above 6, gets the product
            // section.
            detailViews.layoutProduct.setVisibility(View.VISIBLE);
            detailViews.nameText.setText(order.name);
            detailViews.addressText.setText(order.address);
            detailViews.phoneText.setText(order.phone);

            detailViews.provinceText.setText(order.province);
            detailViews.cityText.setText(order.city);
            detailViews.districtText.setText(order.district);

            // Expedition details show only when expeditionFlag is 1. The expedition name is
            // upper-cased, e.g. "abc" shows as "ABC".
            if (order.expeditionFlag == 1) {
                // The waybill and expedition type are shown as received.
                detailViews.expeditionText.setText(order.expedition.toUpperCase());
                detailViews.expeditionTypeText.setText(order.expeditionType);
                detailViews.waybillText.setText(order.waybill);
                detailViews.layoutExpedition.setVisibility(View.VISIBLE);
            } else {
                detailViews.layoutExpedition.setVisibility(View.GONE);
            }

            if (order.note.length() > 0) {
                detailViews.noteLabel.setVisibility(View.VISIBLE);
                detailViews.noteColon.setVisibility(View.VISIBLE);
                detailViews.note.setVisibility(View.VISIBLE);
                detailViews.note.setText(order.note);
            } else {
                detailViews.noteLabel.setVisibility(View.GONE);
                detailViews.noteColon.setVisibility(View.GONE);
                // As with the other notes, the value stays INVISIBLE so the row keeps its height.
                detailViews.note.setVisibility(View.INVISIBLE);
            }

            detailViews.layoutPayment.setVisibility(View.VISIBLE);

            // Payment
            if (order.paymentType == 1){
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.paymentType == 2){
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.paymentType == 3) {
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_balance));
            } else {
                detailViews.paymentTypeText.setText(getString(R.string.order_detail_payment_jj));
            }
        }
        // endregion

        // region == Give Rating Button, Customer Contact Info, Driver Info ==
        // GIVE REVIEW
        if (order.reviewFlag == 1){
            // The review button shows only when reviewFlag is 1. It starts the review screen for a
            // result, and onActivityResult reloads the order when that returns RESULT_OK.
            buttons.giveReviewButton.setVisibility(View.VISIBLE);
            buttons.giveReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), OrderGiveReviewActivity.class);
                    i.putExtra(AppUtils.EXTRA_ORDER_ID, orderId);
                    startActivityForResult(i, AppUtils.REQUEST_GIVE_REVIEW);
                }
            });
        } else {
            buttons.giveReviewButton.setVisibility(View.GONE);
        }

        // CUSTOMER CONTACT INFO
        detailViews.customerContactLayout.setVisibility(View.GONE);
        // Customer contact and courier rows are reset to their defaults on every bind. Only the
        // driver branch below changes them.
        detailViews.orderBy.setVisibility(View.VISIBLE);
        detailViews.courrierNameLabel.setVisibility(View.VISIBLE);
        detailViews.courrierNameColon.setVisibility(View.VISIBLE);
        detailViews.courrierNameText.setVisibility(View.VISIBLE);
        detailViews.courrierPhoneLabel.setVisibility(View.VISIBLE);
        detailViews.courrierPhoneColon.setVisibility(View.VISIBLE);
        detailViews.courrierPhoneText.setVisibility(View.VISIBLE);

        // In driver mode all customer actions are hidden. What shows depends on whether the order
        // has a driver and whether status is 0.
        if (orderMode == 1) {
            // Driver view of the order
            detailViews.viewDetailButton.setVisibility(View.GONE);
            buttons.messageButton.setVisibility(View.GONE);
            buttons.receiveButton.setVisibility(View.GONE);
            buttons.confirmPaymentButton.setVisibility(View.GONE);
            buttons.complainButton.setVisibility(View.GONE);
            buttons.trackButton.setVisibility(View.GONE);

            // The courier name and phone rows are hidden unless a branch clears this flag. A
            // driver with status 0 shows them, as does no driver with a status other than 0; the
            // other two cases hide them.
            boolean hideCourierInfo = true;
            if (order.driver != null) {
                // With a driver set, the confirm button is hidden. Status 0 offers done and cancel
                // behind confirmation dialogs, plus customer contact buttons. Any other status
                // clears the phone texts and hides the action rows.
                buttons.confirmDriverButton.setVisibility(View.GONE);
                if (order.status == 0) {
                    buttons.layoutHorizontalButton.setVisibility(View.VISIBLE);
                    buttons.layoutButton.setVisibility(View.VISIBLE);
                    buttons.doneDriverButton.setVisibility(View.VISIBLE);
                    buttons.cancelDriverButton.setVisibility(View.VISIBLE);
                    AppUtils.applyViewStyle(getContext(), buttons.doneDriverButton);

                    // [ACTION] DRIVER DONE
                    buttons.doneDriverButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog only asks. tryDoneDriver runs only on the positive
                            // button, and the negative button just closes the dialog.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getContext().getString(R.string.order_detail_driver_done_title))
                                    .setMessage(getContext().getString(R.string.order_detail_driver_done_message))
                                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tryDoneDriver();
                                        }
                                    })
                                    .setNegativeButton(getContext().getString(R.string.cancel), null)
                                    .show();
                        }
                    });

                    // [ACTION] DRIVER CANCEL
                    buttons.cancelDriverButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getContext().getString(R.string.order_detail_driver_cancel_title))
                                    .setMessage(getContext().getString(R.string.order_detail_driver_cancel_message))
                                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tryCancelDriver();
                                        }
                                    })
                                    .setNegativeButton(getContext().getString(R.string.cancel), null)
                                    .show();
                        }
                    });

                    AppUtils.applyViewStyle(getContext(), detailViews.customerMessageButton);
                    AppUtils.applyViewStyle(getContext(), detailViews.customerPhoneButton);
                    detailViews.customerContactLayout.setVisibility(View.VISIBLE);

                    // [ACTION] MESSAGE CUSTOMER
                    detailViews.customerMessageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getContext(), ConversationActivity.class);
                            // Opens a chat with the customer as target, using message type 2 and
                            // mode 0, the same extras the customer side uses to message a driver.
                            i.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                            i.putExtra(AppUtils.EXTRA_TARGET_ID, order.customerId);
                            i.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 0);
                            // The null check covers a click that arrives after the fragment has
                            // detached.
                            if (getContext() != null) {
                                getContext().startActivity(i);
                            }
                        }
                    });

                    // [ACTION] CALL CUSTOMER
                    detailViews.customerPhoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_DIAL);
                            // The dial intent only fills the dialer with the order's phone. The
                            // call itself is left to the user.
                            i.setData(Uri.parse("tel:" + order.phone));
                            if (getContext() != null) {
                                getContext().startActivity(i);
                            }
                        }
                    });
                    // Only this driver case keeps the courier rows visible.
                    hideCourierInfo = false;
                } else {
                    // The phones are cleared as text, not just hidden, once a driver's order is no
                    // longer at status 0. The dropship phone is kept empty for the same case
                    // further down.
                    detailViews.courrierPhoneText.setText(null);
                    detailViews.dropshipPhoneText.setText(null);
                    buttons.layoutHorizontalButton.setVisibility(View.GONE);
                    buttons.layoutButton.setVisibility(View.GONE);
                    buttons.doneDriverButton.setVisibility(View.GONE);
                    buttons.cancelDriverButton.setVisibility(View.GONE);
                }
            } else if (order.status != 0) {
                // Without a driver and with a status other than 0, no action is offered and the
                // courier rows stay visible.
                buttons.layoutHorizontalButton.setVisibility(View.GONE);
                buttons.layoutButton.setVisibility(View.GONE);
                buttons.doneDriverButton.setVisibility(View.GONE);
                buttons.cancelDriverButton.setVisibility(View.GONE);
                buttons.confirmDriverButton.setVisibility(View.GONE);
                hideCourierInfo = false;
            } else {
                // Without a driver at status 0, only confirm driver is offered. After
                // tryConfirmDriver, the rebind from the response shows done and cancel if the
                // returned order has a driver.
                buttons.layoutHorizontalButton.setVisibility(View.VISIBLE);
                buttons.layoutButton.setVisibility(View.VISIBLE);
                buttons.doneDriverButton.setVisibility(View.GONE);
                buttons.cancelDriverButton.setVisibility(View.GONE);
                buttons.confirmDriverButton.setVisibility(View.VISIBLE);
            }

            if (hideCourierInfo) {
                detailViews.orderBy.setVisibility(View.GONE);
                detailViews.courrierNameLabel.setVisibility(View.GONE);
                detailViews.courrierNameColon.setVisibility(View.GONE);
                detailViews.courrierNameText.setVisibility(View.GONE);
                detailViews.courrierPhoneLabel.setVisibility(View.GONE);
                detailViews.courrierPhoneColon.setVisibility(View.GONE);
                detailViews.courrierPhoneText.setVisibility(View.GONE);
            }
        } else {
            // On the customer side, the confirm driver button is never shown, while payment
            // details and supplier messaging always are.
            buttons.confirmDriverButton.setVisibility(View.GONE);
            detailViews.viewDetailButton.setVisibility(View.VISIBLE);
            buttons.messageButton.setVisibility(View.VISIBLE);

            // Status 0 shows complain. Status 1 shows only confirm payment and hides the
            // horizontal row. Status 2 and any status other than 0 to 3 show complain. Status 3
            // shows receive and complain, plus tracking when an expedition applies.
            if (order.status == 0) {
                buttons.receiveButton.setVisibility(View.GONE);
                buttons.confirmPaymentButton.setVisibility(View.GONE);
                buttons.complainButton.setVisibility(View.VISIBLE);
                buttons.trackButton.setVisibility(View.GONE);
                buttons.layoutButton.setVisibility(View.VISIBLE);
                buttons.layoutHorizontalButton.setVisibility(View.VISIBLE);
            } else if (order.status == 1) {
                buttons.receiveButton.setVisibility(View.GONE);
                buttons.confirmPaymentButton.setVisibility(View.VISIBLE);
                buttons.complainButton.setVisibility(View.GONE);
                buttons.trackButton.setVisibility(View.GONE);
                buttons.layoutButton.setVisibility(View.VISIBLE);
                buttons.layoutHorizontalButton.setVisibility(View.GONE);
            } else {
                if (order.status == 2) {
                    buttons.receiveButton.setVisibility(View.GONE);
                    buttons.confirmPaymentButton.setVisibility(View.GONE);
                    buttons.complainButton.setVisibility(View.VISIBLE);
                    buttons.trackButton.setVisibility(View.GONE);
                } else if (order.status == 3) {
                    buttons.receiveButton.setVisibility(View.VISIBLE);
                    buttons.confirmPaymentButton.setVisibility(View.GONE);
                    buttons.complainButton.setVisibility(View.VISIBLE);
                    // Tracking needs expeditionFlag 1 and an expedition name that is not "cod".
                    // equals is case sensitive, so only the exact lower-case value hides the
                    // button.
                    if (order.expeditionFlag == 1 && !order.expedition.equals("cod")) {
                        buttons.trackButton.setVisibility(View.VISIBLE);
                    } else {
                        buttons.trackButton.setVisibility(View.GONE);
                    }
                } else {
                    buttons.receiveButton.setVisibility(View.GONE);
                    buttons.confirmPaymentButton.setVisibility(View.GONE);
                    buttons.complainButton.setVisibility(View.VISIBLE);
                    buttons.trackButton.setVisibility(View.GONE);
                }
                // Both button rows are shown for every status other than 0 and 1.
                buttons.layoutButton.setVisibility(View.VISIBLE);
                buttons.layoutHorizontalButton.setVisibility(View.VISIBLE);
            }
        }

        // DROPSHIP
        if (order.dropshipFlag == 1) {
            // The dropship name always shows when the flag is 1. Only the phone depends on the
            // driver and status check.
            detailViews.layoutDropship.setVisibility(View.VISIBLE);
            detailViews.dropshipNameText.setText(order.dropshipName);
            // A driver's finished job keeps the phone hidden, as cleared in the driver block above.
            detailViews.dropshipPhoneText.setText(orderMode == 1 && order.driver != null && order.status != 0 ? null : order.dropshipPhone);
        } else {
            detailViews.layoutDropship.setVisibility(View.GONE);
        }

        // DRIVER INFO
        buttons.cancelButton.setVisibility(View.GONE);
        // The driver card appears only on the customer side and only when driverFlag is 1.
        // cancelButton is hidden just above, so it shows only where a branch below turns it on.
        if (order.driverFlag == 1 && orderMode != 1) {
            detailViews.orderDriverLayout.setVisibility(View.VISIBLE);
            // driverId decides which card shows, while the image and texts come from the
            // order.driver object.
            if (order.driverId != null) {
                detailViews.noDriverLayout.setVisibility(View.GONE);
                detailViews.driverDetailLayout.setVisibility(View.VISIBLE);

                // The driver image URL is the base URL plus the image path, and it is drawn as a
                // circle like the supplier icon.
                String driverImageURL = AppUtils.URL_DRIVER_IMAGE + order.driver.image;
                Glide.with(getContext()).asBitmap().load(driverImageURL).apply(AppUtils.getImageOptions()).into(new BitmapImageViewTarget(detailViews.driverImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (resource != null) {
                            RoundedBitmapDrawable circularDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularDrawable.setCircular(true);
                            detailViews.driverImage.setImageDrawable(circularDrawable);
                        }
                    }
                });
                detailViews.driverName.setText(order.driver.name);
                detailViews.driverModel.setText(order.driver.vehicleModel);
                detailViews.driverLicensePlate.setText(order.driver.licensePlate);

                // The phone and message buttons are hidden for every status other than 0. At
                // status 0 they are styled and wired again on each bind.
                if (order.status == 4 || order.status != 0) {
                    detailViews.driverPhoneButton.setVisibility(View.GONE);
                    detailViews.driverMessageButton.setVisibility(View.GONE);
                } else {
                    detailViews.driverPhoneButton.setVisibility(View.VISIBLE);
                    detailViews.driverMessageButton.setVisibility(View.VISIBLE);
                    AppUtils.applyViewStyle(getContext(), detailViews.driverPhoneButton);
                    AppUtils.applyViewStyle(getContext(), detailViews.driverMessageButton);

                    // [ACTION] CALL DRIVER
                    detailViews.driverPhoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_DIAL);
                            // Dials the driver's phone, not the order's phone used in the
                            // driver-mode contact button.
                            i.setData(Uri.parse("tel:" + order.driver.phone));
                            getContext().startActivity(i);
                        }
                    });

                    // [ACTION] MESSAGE DRIVER
                    detailViews.driverMessageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getContext(), ConversationActivity.class);
                            i.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                            i.putExtra(AppUtils.EXTRA_TARGET_ID, order.driver.userId);
                            i.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 0);
                            getContext().startActivity(i);
                        }
                    });

                    // With a driver assigned, cancelling is offered only when driverCancelFlag is
                    // 1. It uses the confirmation message meant for orders that have a driver.
                    if (order.driverCancelFlag == 1) {
                        buttons.cancelButton.setVisibility(View.VISIBLE);

                        // [ACTION] CANCEL ORDER
                        buttons.cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getContext())
                                        .setTitle(getString(R.string.order_detail_cancel_title))
                                        .setMessage(getString(R.string.order_detail_cancel_message_have_driver))
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                tryCancelOrder();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .create().show();
                            }
                        });
                    }
                }
            } else {
                // Without a driver, status 0 offers cancel and find driver. Any other status hides
                // the find button and offers no cancel.
                detailViews.noDriverLayout.setVisibility(View.VISIBLE);
                detailViews.driverDetailLayout.setVisibility(View.GONE);

                if (order.status == 4 || order.status != 0) {
                    detailViews.driverFindButton.setVisibility(View.GONE);
                } else {
                    buttons.cancelButton.setVisibility(View.VISIBLE);

                    // [ACTION] CANCEL ORDER
                    buttons.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.order_detail_cancel_title))
                                    .setMessage(getString(R.string.order_detail_cancel_message))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tryCancelOrder();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .create().show();
                        }
                    });

                    detailViews.driverFindButton.setVisibility(View.VISIBLE);
                    AppUtils.applyViewStyle(getContext(), detailViews.driverFindButton);

                    // [ACTION] FIND DRIVER
                    detailViews.driverFindButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getContext(), OrderDriverFindActivity.class);
                            // Passes order.uniqueId from the bound order instead of the orderId
                            // field that the other launches use.
                            i.putExtra(AppUtils.EXTRA_ORDER_ID, order.uniqueId);
                            startActivity(i);
                        }
                    });
                }
            }
        } else {
            detailViews.orderDriverLayout.setVisibility(View.GONE);
        }

        // [ACTION] MESSAGE SUPPLIER
        buttons.messageButton.setOnClickListener(new View.OnClickListener() {
            // Wired on every bind, but messageButton is hidden in driver mode, so this chat opens
            // only from the customer side. It uses mode 1 with the customer as user and the
            // supplier as target.
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ConversationActivity.class);
                i.putExtra(AppUtils.EXTRA_MESSAGE_TYPE, 2);
                i.putExtra(AppUtils.EXTRA_USER_ID, order.customerId);
                i.putExtra(AppUtils.EXTRA_MESSAGE_MODE, 1);
                i.putExtra(AppUtils.EXTRA_TARGET_ID, order.supplierId);
                startActivity(i);
            }
        });
        // endregion
    }
    // endregion

    // region == receive order ==
    private void tryReceiveOrder() {
        // The button is disabled before the checks, so repeated taps cannot queue a second
        // request. It is enabled again at once if network or login fails; otherwise only the
        // response handlers or onStop enable it.
        buttons.receiveButton.setEnabled(false);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestReceiveOrder();
                // Returning here keeps the button disabled while the request is in flight.
                return;
            }
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        buttons.receiveButton.setEnabled(true);
    }

    /**
     * Posts the order id to the receive endpoint. A success response with an order rebinds the
     * screen, and bindOrderDetail then decides whether the button is still visible.
     */
    private void requestReceiveOrder() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_RECEIVE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "receive", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (error) {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "receive", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // Server errors, parse failures and network failures all enable the button
                        // again, so the user can retry.
                        buttons.receiveButton.setEnabled(true);
                    } else if (!jObj.isNull("order")) {
                        JSONObject jsonData = jObj.getJSONObject("order");
                        order = new Order(jsonData, 4);
                        // A success response without an order rebinds nothing, and the button
                        // stays disabled until onStop enables it.
                        bindOrderDetail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    buttons.receiveButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "receive", AppUtils.LOG_ERROR, error.getMessage()));
                buttons.receiveButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "receive");
    }
    // endregion

    // region == cancel order ==
    private void tryCancelOrder() {
        // Same guard as tryReceiveOrder, applied to the cancel button. It runs only after the user
        // confirms one of the cancel dialogs built in bindOrderDetail.
        buttons.cancelButton.setEnabled(false);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestCancelOrder();
                return;
            }
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        buttons.cancelButton.setEnabled(true);
    }

    /**
     * Posts the order id to the cancel endpoint. Success rebinds from the returned order and
     * leaves the button disabled, while every failure path enables it again.
     */
    private void requestCancelOrder() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "cancel", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (error) {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "cancel", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // The server's message is shown as a toast, and the order on screen stays
                        // as it was.
                        buttons.cancelButton.setEnabled(true);
                    } else if (!jObj.isNull("order")) {
                        JSONObject jsonData = jObj.getJSONObject("order");
                        order = new Order(jsonData, 4);
                        bindOrderDetail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    buttons.cancelButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "cancel", AppUtils.LOG_ERROR, error.getMessage()));
                buttons.cancelButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "cancel");
    }
    // endregion

    // region == cancel driver ==
    private void tryCancelDriver() {
        // Guard for the driver's cancel action, which is reached only through its confirmation
        // dialog.
        buttons.cancelDriverButton.setEnabled(false);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestCancelDriver();
                return;
            }
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        buttons.cancelDriverButton.setEnabled(true);
    }

    /**
     * On success the screen is rebound, then OrderDriverFindActivity opens with the returned
     * order's unique_id and order mode 1.
     */
    private void requestCancelDriver() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_CANCEL_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "cancel_driver", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (!error) {
                        if (!jObj.isNull("order")) {
                            JSONObject jsonData = jObj.getJSONObject("order");
                            order = new Order(jsonData, 4);
                            bindOrderDetail();
                        }
                        // Enabled again on success as well, unlike the receive and cancel buttons.
                        buttons.cancelDriverButton.setEnabled(true);

                        // Look for another driver
                        Intent i = new Intent(getContext(), OrderDriverFindActivity.class);
                        // If the success response has no order object, getJSONObject throws here.
                        // The catch then enables the button again, and no activity starts.
                        i.putExtra(AppUtils.EXTRA_ORDER_ID, jObj.getJSONObject("order").getString("unique_id"));
                        i.putExtra(AppUtils.EXTRA_ORDER_MODE, 1);
                        startActivity(i);
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "cancel_driver", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        buttons.cancelDriverButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    buttons.cancelDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "cancel_driver", AppUtils.LOG_ERROR, error.getMessage()));
                buttons.cancelDriverButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "cancel_driver");
    }
    // endregion

    // region == done driver ==
    private void tryDoneDriver() {
        // Guard for the driver's done action, which is reached only after its confirmation dialog.
        buttons.doneDriverButton.setEnabled(false);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestDoneDriver();
                return;
            }
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        buttons.doneDriverButton.setEnabled(true);
    }

    /**
     * Success rebinds from the returned order. With a status other than 0, the driver branch then
     * hides done and cancel.
     */
    private void requestDoneDriver() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_DONE_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "done_driver", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (!error) {
                        if (!jObj.isNull("order")) {
                            JSONObject jsonData = jObj.getJSONObject("order");
                            order = new Order(jsonData, 4);
                            bindOrderDetail();
                        }
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "done_driver", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    // Enabled again after both success and a server error. The catch and the error
                    // listener cover the other ways this request can end.
                    buttons.doneDriverButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    buttons.doneDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "done_driver", AppUtils.LOG_ERROR, error.getMessage()));
                buttons.doneDriverButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "done_driver");
    }
    // endregion

    // region == confirm driver ==
    private void tryConfirmDriver() {
        // Guard for confirm driver. Unlike done and cancel, no dialog comes before it.
        buttons.confirmDriverButton.setEnabled(false);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (session.isLoggedIn()) {
                requestConfirmDriver();
                return;
            }
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        buttons.confirmDriverButton.setEnabled(true);
    }

    /**
     * Success rebinds from the returned order, and the driver branch then decides whether done and
     * cancel replace the confirm button.
     */
    private void requestConfirmDriver() {
        request = new StringRequest(Request.Method.POST, AppUtils.URL_ORDER_CONFIRM_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "confirm_driver", AppUtils.LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);

                    // Check for error node in json
                    if (!error) {
                        if (!jObj.isNull("order")) {
                            JSONObject jsonData = jObj.getJSONObject("order");
                            order = new Order(jsonData, 4);
                            bindOrderDetail();
                        }
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "confirm_driver", AppUtils.LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    // As with done, the button is enabled again whether the server reports success
                    // or an error.
                    buttons.confirmDriverButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    buttons.confirmDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "confirm_driver", AppUtils.LOG_ERROR, error.getMessage()));
                buttons.confirmDriverButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                params.put("unique_id", orderId);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "confirm_driver");
    }
    // endregion

    // region == showRoute ==
    private void showRoute() {
        // Needs a bound order with at least one line, and only the first line's points are used.
        // The null check covers a map that becomes ready before any order is bound.
        if (order != null && order.lines.size() > 0) {
            LatLng origin = new LatLng(order.lines.get(0).originLat, order.lines.get(0).originLng);
            LatLng destination = new LatLng(order.lines.get(0).destinationLat, order.lines.get(0).destinationLng);
            // The route request goes out first but its answer arrives later. The markers and
            // camera move happen at once, and the line is added when RouteParseTask finishes.
            fetchRoute(origin, destination);

            map.addMarker(new MarkerOptions().position(origin).title(getString(R.string.item_view_courrier_origin)));
            map.addMarker(new MarkerOptions().position(destination).title(getString(R.string.item_view_courrier_destination)));
            // An instant move to the midpoint at the current zoom. animateCamera below then moves
            // the camera to the bounds.
            map.moveCamera(CameraUpdateFactory.newLatLng(midpoint(origin, destination)));

            // The bounds hold just the two points. The padding below keeps both markers away from
            // the map edges.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origin);
            builder.include(destination);
            LatLngBounds bounds = builder.build();

            // Uses the map fragment's view size in pixels. When both sides exceed 700 the padding
            // is 350; otherwise it is half the smaller side minus 100, so 600 by 900 gives 200.
            int width = mapViews.mapFragment.getView().getWidth();
            int height = mapViews.mapFragment.getView().getHeight();
            // Fit both points, with less padding on small maps
            CameraUpdate cameraUpdate = 700 < width && 700 < height
                    ? CameraUpdateFactory.newLatLngBounds(bounds, 350)
                    : CameraUpdateFactory.newLatLngBounds(bounds, Math.min(width, height) / 2 - 100);
            map.animateCamera(cameraUpdate);
        }
    }
    // endregion

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map must be set before showRoute draws on it. The host activity is told afterwards, and
        // only if it implements OrderMapHost, with the same map and the order id.
        map = googleMap;
        showRoute();
        if (getActivity() instanceof OrderMapHost) {
            ((OrderMapHost) getActivity()).onOrderMapReady(map, orderId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a review that returns RESULT_OK reloads the order. Other request codes and results
        // are ignored.
        if (requestCode == AppUtils.REQUEST_GIVE_REVIEW && resultCode == Activity.RESULT_OK) {
            refreshOrder();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // ButtonViews needs the activity because the toolbar title lives in the activity's layout,
        // not in rootView.
        buttons = new ButtonViews(rootView, getActivity());
        rootView.setTag(buttons);

        // The order id and mode come from the host activity's intent rather than from fragment
        // arguments.
        Intent intent = getActivity().getIntent();
        orderId = intent.getStringExtra(AppUtils.EXTRA_ORDER_ID);
        orderMode = intent.getIntExtra(AppUtils.EXTRA_ORDER_MODE, 0);

        // Must come before refreshOrder, which uses the session that bindButtons creates.
        bindButtons();
        // The order is loaded only on the first view creation of this instance. Recreating the
        // view after a back-stack return binds the order already loaded into the new frame, with
        // its detail layout and map made anew.
        if (firstLoad) {
            firstLoad = false;
            layoutState = 0;
            refreshOrder();
        } else if (order != null) {
            // Without these resets, the old layoutState would skip inflation, e.g. state 2 for a
            // scroll order, and leave the new frameLayout empty.
            layoutState = 0;
            map = null;
            bindOrderDetail();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A first load that onStop cancelled is sent again.
        if (firstLoad) {
            firstLoad = false;
            refreshOrder();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the next onCreateView load the order from the server instead of rebinding the one
        // it holds.
        firstLoad = true;
    }

    @Override
    public void onStop() {
        // Cancels only the most recent request, because every call replaces the request field.
        // Earlier in-flight requests still deliver. A cancelled action never re-enables its
        // button, so they are enabled here, and a first load cancelled before the order came is
        // sent again by onStart.
        if (request != null) {
            request.cancel();
            buttons.receiveButton.setEnabled(true);
            buttons.cancelButton.setEnabled(true);
            buttons.cancelDriverButton.setEnabled(true);
            buttons.doneDriverButton.setEnabled(true);
            buttons.confirmDriverButton.setEnabled(true);
            if (order == null) {
                firstLoad = true;
            }
        }
        super.onStop();
    }

    /**
     * Holds the views of the sliding layout: the toggle arrow, the panel, its scroll view and the
     * map fragment.
     */
    public static class MapViews {
        public final ImageView arrowIcon;
        public final SlidingUpPanelLayout slidingPanel;
        public final ScrollView scrollView;
        public final SupportMapFragment mapFragment;

        public MapViews(View view, Fragment fragment) {
            arrowIcon = (ImageView) view.findViewById(R.id.sliding_toggle);
            slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
            scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
            // The map fragment is looked up through the child fragment manager. setupSlidingPanel
            // needs it non-null to call getMapAsync.
            mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        }
    }

    /**
     * Holds every view that bindOrderDetail fills. A new instance is built each time the detail
     * layout is replaced.
     */
    public static class DetailViews {
        public final RelativeLayout layoutProduct;
        public final RelativeLayout layoutExpedition;
        public final RelativeLayout layoutService;
        public final RelativeLayout layoutCourrier;
        public final RelativeLayout layoutPpob;
        public final TextView statusHeader;
        public final TextView statusDetail;
        public final TextView orderNo;
        public final TextView ppobNo;
        public final TextView totalPrice;
        public final TextView totalPriceCurrency;
        public final ImageView supplierIcon;
        public final TextView supplierName;
        public final ListView linesList;
        public final Button viewDetailButton;
        public final TextView noteLabel;
        public final TextView noteColon;
        public final TextView note;
        public final TextView rejectNoteLabel;
        public final TextView rejectNote;
        public final TextView nameText;
        public final TextView addressText;
        public final TextView phoneText;
        public final TextView provinceText;
        public final TextView cityText;
        public final TextView districtText;
        public final TextView expeditionText;
        public final TextView expeditionTypeText;
        public final TextView waybillText;
        public final TextView dateText;
        public final TextView timeText;
        public final TextView noteServiceLabel;
        public final TextView noteServiceColon;
        public final TextView noteService;
        public final TextView paymentDetailLabel;
        public final TextView customerDetailLabel;
        public final TextView phoneContactText;
        public final RelativeLayout layoutDropship;
        public final TextView dropshipNameText;
        public final TextView dropshipPhoneText;
        public final TextView courrierOrigin;
        public final TextView courrierDestination;
        public final TextView courrierDistanceText;
        public final TextView courrierCostText;
        public final TextView orderBy;
        public final TextView courrierNameText;
        public final TextView courrierNameLabel;
        public final TextView courrierNameColon;
        public final TextView courrierPhoneText;
        public final TextView courrierPhoneLabel;
        public final TextView courrierPhoneColon;
        public final TextView courrierNoteLabel;
        public final TextView courrierNoteColon;
        public final TextView courrierNote;
        public final Button openMapButton;
        public final RelativeLayout layoutPayment;
        public final TextView paymentTypeText;
        public final FrameLayout orderDriverLayout;
        public final LinearLayout noDriverLayout;
        public final Button driverFindButton;
        public final RelativeLayout driverDetailLayout;
        public final ImageView driverImage;
        public final TextView driverName;
        public final TextView driverModel;
        public final TextView driverLicensePlate;
        public final ImageButton driverMessageButton;
        public final ImageButton driverPhoneButton;
        public final LinearLayout customerContactLayout;
        public final ImageButton customerMessageButton;
        public final ImageButton customerPhoneButton;
        public final TextView topupNote;
        public final TextView paymentBalanceInfo;

        /**
         * Searched from the view passed in. bindOrderDetail passes rootView after attaching the
         * detail layout, so both fixed and detail views are reachable.
         */
        public DetailViews(View view) {
            layoutProduct = (RelativeLayout) view.findViewById(R.id.layout_product);
            layoutExpedition = (RelativeLayout) view.findViewById(R.id.layout_expedition);
            layoutService = (RelativeLayout) view.findViewById(R.id.layout_service);
            layoutCourrier = (RelativeLayout) view.findViewById(R.id.layout_courrier);
            layoutPpob = (RelativeLayout) view.findViewById(R.id.layout_ppob);
            statusHeader = (TextView) view.findViewById(R.id.order_status_header);
            statusDetail = (TextView) view.findViewById(R.id.order_status_detail);
            orderNo = (TextView) view.findViewById(R.id.order_no);
            ppobNo = (TextView) view.findViewById(R.id.ppob_no);
            totalPrice = (TextView) view.findViewById(R.id.total_price);
            totalPriceCurrency = (TextView) view.findViewById(R.id.total_price_currency);
            supplierIcon = (ImageView) view.findViewById(R.id.supplier_icon);
            supplierName = (TextView) view.findViewById(R.id.supplier_name);
            linesList = (ListView) view.findViewById(R.id.list_lines);
            viewDetailButton = (Button) view.findViewById(R.id.view_detail);
            noteLabel = (TextView) view.findViewById(R.id.note_label);
            noteColon = (TextView) view.findViewById(R.id.note_colon);
            note = (TextView) view.findViewById(R.id.note);
            rejectNoteLabel = (TextView) view.findViewById(R.id.reject_note_label);
            rejectNote = (TextView) view.findViewById(R.id.reject_note);
            nameText = (TextView) view.findViewById(R.id.name_text);
            addressText = (TextView) view.findViewById(R.id.address_text);
            phoneText = (TextView) view.findViewById(R.id.phone_text);
            provinceText = (TextView) view.findViewById(R.id.province_text);
            cityText = (TextView) view.findViewById(R.id.city_text);
            districtText = (TextView) view.findViewById(R.id.district_text);
            expeditionText = (TextView) view.findViewById(R.id.expedition_text);
            expeditionTypeText = (TextView) view.findViewById(R.id.expedition_type_text);
            waybillText = (TextView) view.findViewById(R.id.waybill_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
            timeText = (TextView) view.findViewById(R.id.time_text);
            noteServiceLabel = (TextView) view.findViewById(R.id.note_service_label);
            noteServiceColon = (TextView) view.findViewById(R.id.note_service_colon);
            noteService = (TextView) view.findViewById(R.id.note_service);
            paymentDetailLabel = (TextView) view.findViewById(R.id.payment_detail_label);
            customerDetailLabel = (TextView) view.findViewById(R.id.customer_detail_label);
            phoneContactText = (TextView) view.findViewById(R.id.phone_contact_text);
            layoutDropship = (RelativeLayout) view.findViewById(R.id.layout_dropship);
            dropshipNameText = (TextView) view.findViewById(R.id.dropship_name_text);
            dropshipPhoneText = (TextView) view.findViewById(R.id.dropship_phone_text);
            courrierOrigin = (TextView) view.findViewById(R.id.courrier_origin);
            courrierDestination = (TextView) view.findViewById(R.id.courrier_destination);
            courrierDistanceText = (TextView) view.findViewById(R.id.courrier_distance_text);
            courrierCostText = (TextView) view.findViewById(R.id.courrier_cost_text);
            orderBy = (TextView) view.findViewById(R.id.order_by);
            courrierNameText = (TextView) view.findViewById(R.id.courrier_name_text);
            courrierNameLabel = (TextView) view.findViewById(R.id.courrier_name_label);
            courrierNameColon = (TextView) view.findViewById(R.id.courrier_name_colon);
            courrierPhoneText = (TextView) view.findViewById(R.id.courrier_phone_text);
            courrierPhoneLabel = (TextView) view.findViewById(R.id.courrier_phone_label);
            courrierPhoneColon = (TextView) view.findViewById(R.id.courrier_phone_colon);
            courrierNoteLabel = (TextView) view.findViewById(R.id.courrier_note_label);
            courrierNoteColon = (TextView) view.findViewById(R.id.courrier_note_colon);
            courrierNote = (TextView) view.findViewById(R.id.courrier_note);
            openMapButton = (Button) view.findViewById(R.id.open_map);
            layoutPayment = (RelativeLayout) view.findViewById(R.id.layout_payment);
            paymentTypeText = (TextView) view.findViewById(R.id.payment_type_text);
            orderDriverLayout = (FrameLayout) view.findViewById(R.id.order_driver_layout);
            noDriverLayout = (LinearLayout) view.findViewById(R.id.order_driver_layout_no_driver);
            driverFindButton = (Button) view.findViewById(R.id.button_driver_find);
            driverDetailLayout = (RelativeLayout) view.findViewById(R.id.order_driver_layout_driver_detail);
            driverImage = (ImageView) view.findViewById(R.id.driver_image);
            driverName = (TextView) view.findViewById(R.id.driver_name);
            driverModel = (TextView) view.findViewById(R.id.driver_model);
            driverLicensePlate = (TextView) view.findViewById(R.id.driver_license_plate);
            driverMessageButton = (ImageButton) view.findViewById(R.id.driver_message);
            driverPhoneButton = (ImageButton) view.findViewById(R.id.driver_phone);
            customerContactLayout = (LinearLayout) view.findViewById(R.id.customer_contact_layout);
            customerMessageButton = (ImageButton) view.findViewById(R.id.customer_message);
            customerPhoneButton = (ImageButton) view.findViewById(R.id.customer_phone);
            topupNote = (TextView) view.findViewById(R.id.topup_note);
            paymentBalanceInfo = (TextView) view.findViewById(R.id.order_payment_type_balance_info);
        }
    }

    /**
     * Holds the fixed parts of the fragment layout: the action buttons, their two rows, and the
     * frame that hosts the detail layout, plus the activity's toolbar title.
     */
    public static class ButtonViews {
        public final TextView toolbarTitle;
        public final Button receiveButton;
        public final Button confirmPaymentButton;
        public final Button confirmDriverButton;
        public final Button doneDriverButton;
        public final Button cancelDriverButton;
        public final Button cancelButton;
        public final Button complainButton;
        public final Button messageButton;
        public final Button trackButton;
        public final Button giveReviewButton;
        public final LinearLayout layoutButton;
        public final LinearLayout layoutHorizontalButton;
        public final FrameLayout frameLayout;

        public ButtonViews(View view, Activity activity) {
            // Looked up in the activity, so the host activity's layout must contain toolbar_title.
            toolbarTitle = (TextView) activity.findViewById(R.id.toolbar_title);
            receiveButton = (Button) view.findViewById(R.id.button_receive);
            confirmPaymentButton = (Button) view.findViewById(R.id.button_confirm_payment);
            confirmDriverButton = (Button) view.findViewById(R.id.button_confirm_driver);
            doneDriverButton = (Button) view.findViewById(R.id.button_done_driver);
            cancelDriverButton = (Button) view.findViewById(R.id.button_cancel_driver);
            cancelButton = (Button) view.findViewById(R.id.button_cancel);
            complainButton = (Button) view.findViewById(R.id.button_complain);
            messageButton = (Button) view.findViewById(R.id.button_message);
            trackButton = (Button) view.findViewById(R.id.button_track);
            giveReviewButton = (Button) view.findViewById(R.id.button_give_review);
            layoutButton = (LinearLayout) view.findViewById(R.id.layout_button);
            layoutHorizontalButton = (LinearLayout) view.findViewById(R.id.layout_horizontal_button);
            // The container that bindOrderDetail empties and refills with the current detail
            // layout.
            frameLayout = (FrameLayout) view.findViewById(R.id.frame_layout);
        }
    }

    /**
     * Turns a directions JSON document into lists of points. RouteParseTask uses it on its
     * background thread.
     */
    public class DirectionsParser {
        // Decodes an encoded polyline into its points
        private List<LatLng> decodePolyline(String encoded) {
            // Decodes the widely used encoded polyline format. Each value is a sign-folded delta
            // split into 5-bit groups, each group offset by 63 as a character, with bit 0x20
            // marking that more groups follow. Latitude and longitude alternate and add up from 0.
            List<LatLng> poly = new ArrayList<>();
            int index = 0;
            int len = encoded.length();
            int lat = 0;
            int lng = 0;

            // Each pass reads one latitude and then one longitude. A string that ends in the
            // middle of a pair makes charAt throw, and the general catch in parse swallows that.
            while (index < len) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    // Subtracting 63 leaves the group value. The low 5 bits are data, and b >= 32
                    // means the continuation bit is set.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 32);
                // The low bit is the sign. "A" gives b 2 and result 2, so the delta is +1; "@"
                // gives b 1 and result 1, so the delta is ~0, which is -1. Each delta adds to the
                // running total.
                lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

                shift = 0;
                result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 32);
                // The longitude uses the same decoding and keeps its own running total, separate
                // from the latitude.
                lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

                // The totals are in units of 1e-5 degrees, so "AA" decodes to a single point
                // (0.00001, 0.00001).
                poly.add(new LatLng(lat / 100000.0, lng / 100000.0));
            }
            return poly;
        }

        /**
         * Walks routes, then legs, then steps. Every step's polyline.points string is decoded, and
         * each point is stored as a map of "lat" and "lng" decimal strings.
         */
        public List<List<HashMap<String, String>>> parse(JSONObject jObject) {
            List<List<HashMap<String, String>>> routes = new ArrayList<>();
            try {
                JSONArray jRoutes = jObject.getJSONArray("routes");
                for (int i = 0; i < jRoutes.length(); i++) {
                    JSONArray jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                    // One path per route collects points across all of that route's legs and
                    // steps. It is added to routes once per leg, so a two-leg route appears twice
                    // as the same list.
                    List<HashMap<String, String>> path = new ArrayList<>();
                    for (int j = 0; j < jLegs.length(); j++) {
                        JSONArray jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");
                        for (int k = 0; k < jSteps.length(); k++) {
                            List<LatLng> points = decodePolyline((String) ((JSONObject) ((JSONObject) jSteps.get(k))
                                    .get("polyline")).get("points"));
                            for (int l = 0; l < points.size(); l++) {
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("lat", Double.toString(points.get(l).latitude));
                                hm.put("lng", Double.toString(points.get(l).longitude));
                                path.add(hm);
                            }
                        }
                        routes.add(path);
                    }
                }
            } catch (JSONException e) {
                // A missing key stops parsing and returns the routes gathered so far. Any other
                // exception does the same, without logging.
                e.printStackTrace();
            } catch (Exception e) {
            }
            return routes;
        }
    }

    /**
     * A non-static inner class, so onPostExecute can draw on the fragment's map. doInBackground
     * runs off the UI thread, and onPostExecute runs on it.
     */
    private class RouteParseTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        /**
         * Both fields are filled from the response during doInBackground.
         */
        private JSONObject distance;
        private String errorMessage;

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            List<List<HashMap<String, String>>> routes = null;
            try {
                // jsonData[0] is the direction string from requestRoute. If it is not valid JSON,
                // routes stays null and null is returned.
                JSONObject jObject = new JSONObject(jsonData[0]);
                errorMessage = "";
                if (!jObject.isNull("error_message")) {
                    errorMessage = jObject.getString("error_message");
                }
                Log.d("ParserTask", jsonData[0].toString());
                DirectionsParser parser = new DirectionsParser();
                Log.d("ParserTask", parser.toString());

                // The parser is created fresh for each task and keeps no state between calls.
                routes = parser.parse(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());

                // Read after routes is set, so a document without routes or legs throws here, yet
                // the catch still returns the routes already parsed.
                distance = jObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                        .getJSONObject("distance");
                return routes;
            } catch (Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
                return routes;
            }
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // A payload that was not valid JSON gives null: nothing to draw.
            if (result == null) return;
            // Each path gets new options, so after the loop only the last path's options remain
            // and one polyline is added.
            PolylineOptions lineOptions = null;
            for (int i = 0; i < result.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<>();
                lineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    // DirectionsParser stored the points as strings, so they are parsed back to
                    // doubles here.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    points.add(new LatLng(lat, lng));
                }
                lineOptions.addAll(points);
                // The line is 10 pixels wide and red.
                lineOptions.width(10.0F);
                lineOptions.color(Color.RED);
                Log.d("onPostExecute", "onPostExecute lineoptions decoded");
            }
            // lineOptions stays null when result is empty, e.g. for a document with an empty
            // routes array. Then only a log line is written.
            if (lineOptions != null) {
                // Draws on the map field as it stands when the task finishes.
                map.addPolyline(lineOptions);
                return;
            }
            Log.d("onPostExecute", "without Polylines drawn");
        }
    }
}
