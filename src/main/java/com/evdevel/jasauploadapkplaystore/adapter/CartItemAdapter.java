/*
 * Shows cart items as list rows and keeps a shared footer with the item count and price total of
 * the quantities picked so far. getView binds each row by item type and availability. For type 0
 * items the minus and plus buttons change item.quantity, which is the state both updateFooter and
 * the bulk request read. Tapping the footer checks the network, then login, then posts every
 * positive quantity in one request, and opens the cart screen with the location the server
 * returns. The items list is the caller's own list object, held by reference.
 */
package com.evdevel.jasauploadapkplaystore.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.aut.LoginActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartPPOBAct;
import com.evdevel.jasauploadapkplaystore.act.crt.CartServiceActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.model.CartItem;
import com.evdevel.jasauploadapkplaystore.hlp.AppController;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartItemAdapter extends ArrayAdapter<CartItem> {

        /**
         * Log tag for the bulk cart request's response and error lines.
         */
        private static final String TAG = CartItemAdapter.class.getSimpleName();

        /**
         * Holds the child views of one row so a recycled row skips the findViewById lookups; it is
         * kept in the row's tag.
         */
        public static class ViewHolder {
                public final ImageView imageView;
                public final TextView titleView;
                public final TextView detailView;
                public final TextView contentView;
                public final RelativeLayout cartLayout;
                public final TextView quantityView;
                public final Button minusButton;
                public final Button plusButton;
                public final Button buyButton;

                public ViewHolder(View view) {
                        imageView = (ImageView) view.findViewById(R.id.image);
                        titleView = (TextView) view.findViewById(R.id.title);
                        detailView = (TextView) view.findViewById(R.id.detail);
                        contentView = (TextView) view.findViewById(R.id.content);
                        cartLayout = (RelativeLayout) view.findViewById(R.id.cart_layout);
                        quantityView = (TextView) view.findViewById(R.id.quantity);
                        minusButton = (Button) view.findViewById(R.id.minus);
                        plusButton = (Button) view.findViewById(R.id.plus);
                        buyButton = (Button) view.findViewById(R.id.buy_button);
                }
        }

        private Context context;
        private int layoutResId;
        private ArrayList<CartItem> items;
        /**
         * Ordinal into AppUtils.StatusColor that picks the price text color for every row of this
         * adapter.
         */
        private int statusIndex;
        /**
         * Shown only while at least one item has a positive quantity, and disabled while a bulk
         * request is in flight.
         */
        private RelativeLayout cartFooter;
        private TextView numItemText, totalCartText, seeCartText;
        private SessionManager session;

        /**
         * The footer must contain num_item, total_cart and see_cart views, and the context must be
         * an Activity because onFooterClick casts it. The superclass gets no list, which is why
         * getCount and getView read from items instead. The footer's visibility is not set here;
         * updateFooter first changes it on a minus or plus tap.
         */
        public CartItemAdapter(Context context, int resource, ArrayList<CartItem> objects, int statusIndex, RelativeLayout cartFooter) {
                super(context, resource);

                this.context = context;
                layoutResId = resource;
                items = objects;
                this.statusIndex = statusIndex;
                this.cartFooter = cartFooter;
                numItemText = (TextView) cartFooter.findViewById(R.id.num_item);
                totalCartText = (TextView) cartFooter.findViewById(R.id.total_cart);
                seeCartText = (TextView) cartFooter.findViewById(R.id.see_cart);

                AppUtils.applyTextStyle(context, numItemText);
                AppUtils.applyTextStyle(context, totalCartText);
                AppUtils.applyTextStyle(context, seeCartText);

                session = new SessionManager(context);

                // The footer listener is set once, at construction, not per row.
                cartFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                onFooterClick();
                        }
                });
        }

        /**
         * A user who is not logged in is sent to LoginActivity and nothing is posted. With no
         * connection only a toast appears.
         */
        private void onFooterClick() {
                if (AppUtils.isNetworkAvailable((Activity) context)) {
                        if (session.isLoggedIn()) {
                                addBulkToCart();
                        } else {
                                Intent intent = new Intent(getContext(), LoginActivity.class);
                                context.startActivity(intent);
                        }
                } else {
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * Disabling the footer first keeps a second tap from queuing a duplicate request. Both the
         * response listener and the error listener turn it back on.
         */
        private void addBulkToCart() {
                cartFooter.setEnabled(false);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtils.URL_ADD_BULK_CART, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                                Log.d(TAG, String.format("[%s][%s] %s", "add_bulk_cart", AppUtils.LOG_RESPONSE, response));
                                try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // getBoolean throws JSONException when the key is missing.
                                        // That lands in the catch below, so no toast and no screen
                                        // change follow.
                                        boolean error = jsonObject.getBoolean(AppUtils.KEY_ERROR);
                                        if (error) {
                                                String errorMsg = jsonObject.getString(AppUtils.KEY_ERROR_MESSAGE);
                                                Log.e(TAG, String.format("[%s][%s] %s", "add_bulk_cart", AppUtils.LOG_ERROR, errorMsg));
                                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                        } else {
                                                // If the success reply has no usable "item" object,
                                                // nothing opens and no message is shown.
                                                if (!jsonObject.isNull("item")) {
                                                        // The origin ids and district name from the reply
                                                        // are passed on so CartActivity opens for that
                                                        // seller's location.
                                                        jsonObject = jsonObject.getJSONObject("item");
                                                        Intent intent = new Intent(getContext(), CartActivity.class);
                                                        intent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, jsonObject.getString("app_view_uid"));
                                                        intent.putExtra(AppUtils.EXTRA_ORIGIN_PROVINCE, jsonObject.getInt("province"));
                                                        intent.putExtra(AppUtils.EXTRA_ORIGIN_CITY, jsonObject.getInt("city"));
                                                        intent.putExtra(AppUtils.EXTRA_ORIGIN_DISTRICT, jsonObject.getInt("district"));
                                                        intent.putExtra(AppUtils.EXTRA_ORIGIN_NAME, jsonObject.getString("district_name"));
                                                        // parent_view_uid is optional in the reply, so the
                                                        // extra is only added when the value is present.
                                                        if (!jsonObject.isNull("parent_view_uid"))
                                                                intent.putExtra(AppUtils.EXTRA_PARENT_VIEW_UID, jsonObject.getString("parent_view_uid"));
                                                        getContext().startActivity(intent);
                                                }
                                        }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }
                                // This sits after the try/catch, so the footer comes back even
                                // when the reply could not be parsed.
                                cartFooter.setEnabled(true);
                        }
                }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, String.format("[%s][%s] %s", "add_bulk_cart", AppUtils.LOG_ERROR, error.getMessage()));
                                cartFooter.setEnabled(true);
                        }
                }) {
                        @Override
                        protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put(AppUtils.KEY_TOKEN, session.getToken());
                                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                                JSONArray jsonArray = new JSONArray();
                                try {
                                        for (int i = 0, j = items.size(); i < j; i++) {
                                                if (items.get(i).quantity > 0) {
                                                        JSONObject jsonObject = new JSONObject();
                                                        jsonObject.put("view_uid", items.get(i).viewUid);
                                                        jsonObject.put("qty", items.get(i).quantity);
                                                        jsonArray.put(jsonObject);
                                                }
                                        }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }
                                // The cart travels as one form field whose value is the JSON array
                                // text. With no positive quantity the value is an empty array.
                                params.put("cart", jsonArray.toString());
                                return params;
                        }
                };

                AppController.getInstance().addToRequestQueue(stringRequest, "add_bulk_cart");
        }

        /**
         * Recomputes the summary from all items rather than adjusting it by the changed row, so it
         * stays right whatever the order of taps. For example, qty 2 at price 15000 plus qty 1 at
         * price 5000 gives count 3 and total 35000. The currency label comes from the last item
         * counted.
         */
        private void updateFooter() {
                int count = 0, total = 0;
                String currencyText = "";
                for (int i = 0, j = items.size(); i < j; i++) {
                        if (items.get(i).quantity > 0) {
                                total += items.get(i).quantity * items.get(i).price;
                                count += items.get(i).quantity;
                                currencyText = items.get(i).currency;
                        }
                }

                // A count of 0 hides the footer entirely, so it cannot be tapped with an empty
                // cart.
                if (count > 0) {
                        cartFooter.setVisibility(View.VISIBLE);
                        numItemText.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), count));
                        totalCartText.setText(String.format(Locale.getDefault(), "%s %s", currencyText, NumberFormat.getNumberInstance(Locale.getDefault()).format(total)));
                } else {
                        cartFooter.setVisibility(View.GONE);
                }
        }

        @Override
        public int getCount() {
                return items.size();
        }

        /**
         * A new row is inflated only when there is no convertView; otherwise the ViewHolder stored
         * in its tag is reused.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                final ViewHolder holder;

                if (view == null) {
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        view = inflater.inflate(layoutResId, parent, false);

                        holder = new ViewHolder(view);
                        view.setTag(holder);
                } else {
                        holder = (ViewHolder) view.getTag();
                }

                        // The row is bound on every call, so a recycled convertView shows this
                        // position's item.
                        final CartItem item = items.get(position);
                        // Only the first image is shown, and index 0 is read without a check, so
                        // each item needs at least one image entry.
                        StringBuilder url = new StringBuilder();
                        url.append(AppUtils.IMAGE_BASE_URL).append(item.images.get(0));
                        Glide.with(context)
                                .load(url.toString())
                                .apply(AppUtils.getImageOptions())
                                .into(holder.imageView);
                        holder.titleView.setText(item.title);
                        // A price of 0 or less leaves the detail blank. A type 3 item with a price
                        // also shows blank text but still gets the status color.
                        if (item.price > 0) {
                                holder.detailView.setText(
                                        item.type == 3
                                                ? ""
                                                : String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
                                // statusIndex must be a valid ordinal of StatusColor, or
                                // values()[statusIndex] throws.
                                holder.detailView.setTextColor(ContextCompat.getColor(context, AppUtils.StatusColor.values()[statusIndex].getColorRes()));
                        } else {
                                holder.detailView.setText("");
                        }
                        holder.contentView.setText(item.description);
                        // Opens the item's detail screen. It looks up items by the captured
                        // position, so it follows whatever item is at that index when tapped.
                        View.OnClickListener viewClick = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        Intent intent = new Intent(context, ItemViewActivity.class);
                                        intent.putExtra(AppUtils.EXTRA_VIEW_UID, items.get(position).viewUid);
                                        context.startActivity(intent);
                                }
                        };
                        // Styled on every bind, even in branches where the button is hidden.
                        AppUtils.applyViewStyle(context, holder.buyButton);
                        // A recycled row still holds the click handlers of the item it showed
                        // before; they are taken off, and only this item's branch below sets its
                        // own.
                        for (View clickable : new View[] {view, holder.imageView, holder.titleView, holder.detailView}) {
                                clickable.setOnClickListener(null);
                                clickable.setClickable(false);
                        }
                        // Only available type 0 items get the quantity controls, and their image,
                        // title and detail open the item view.
                        if (item.type == 0 && item.available) {
                                holder.cartLayout.setVisibility(View.VISIBLE);
                                holder.buyButton.setVisibility(View.GONE);
                                holder.quantityView.setVisibility(View.VISIBLE);
                                holder.minusButton.setVisibility(View.VISIBLE);
                                holder.plusButton.setVisibility(View.VISIBLE);
                                // The count is written from item.quantity, so a rebound row shows
                                // the stored count rather than the number left from the previously
                                // shown item.
                                holder.quantityView.setText(String.valueOf(item.quantity));
                                holder.minusButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {
                                                        // The count is read back from the displayed text,
                                                        // not from item.quantity. For example, "1" becomes
                                                        // "0" and item.quantity becomes 0, while "0" stays
                                                        // 0. Unparsable text is reset to "0" without
                                                        // changing item.quantity.
                                                        int quantity = Integer.parseInt(holder.quantityView.getText().toString());
                                                        if (quantity > 0)
                                                                holder.quantityView.setText(String.valueOf(--quantity));
                                                        item.quantity = Integer.parseInt(holder.quantityView.getText().toString());
                                                } catch (NumberFormatException e) {
                                                        holder.quantityView.setText("0");
                                                }
                                                // Called after each tap, success or not, so the
                                                // footer always matches the current quantities.
                                                updateFooter();
                                        }
                                });
                                holder.plusButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {
                                                        // For example, with stock 5 and a limited policy,
                                                        // "5" stays 5; with the unlimited policy it becomes
                                                        // 6. A parse failure resets the text to "0" and
                                                        // leaves item.quantity as it was.
                                                        int quantity = Integer.parseInt(holder.quantityView.getText().toString());
                                                        // Past the stock count, only items with the unlimited policy may grow further
                                                        if (!(quantity >= item.stock && item.stockPolicy != CartItem.STOCK_POLICY_UNLIMITED))
                                                                holder.quantityView.setText(String.valueOf(++quantity));
                                                        item.quantity = Integer.parseInt(holder.quantityView.getText().toString());
                                                } catch (NumberFormatException e) {
                                                        holder.quantityView.setText("0");
                                                }
                                                updateFooter();
                                        }
                                });
                                holder.imageView.setOnClickListener(viewClick);
                                holder.titleView.setOnClickListener(viewClick);
                                holder.detailView.setOnClickListener(viewClick);
                        } else if (item.type == 1 && item.available) {
                                holder.cartLayout.setVisibility(View.VISIBLE);
                                holder.buyButton.setVisibility(View.VISIBLE);
                                holder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));
                                holder.quantityView.setVisibility(View.GONE);
                                holder.minusButton.setVisibility(View.GONE);
                                holder.plusButton.setVisibility(View.GONE);
                                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                Intent intent = new Intent(getContext(), CartServiceActivity.class);
                                                intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                                                intent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, item.sellerUid);
                                                context.startActivity(intent);
                                        }
                                });
                        } else if (item.type == 3 && item.available) {
                                holder.cartLayout.setVisibility(View.VISIBLE);
                                holder.buyButton.setVisibility(View.VISIBLE);
                                holder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));
                                holder.quantityView.setVisibility(View.GONE);
                                holder.minusButton.setVisibility(View.GONE);
                                holder.plusButton.setVisibility(View.GONE);
                                holder.buyButton.setOnClickListener(viewClick);
                        } else if (item.type == 5 && item.available) {
                                holder.cartLayout.setVisibility(View.VISIBLE);
                                holder.buyButton.setVisibility(View.VISIBLE);
                                holder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));
                                holder.quantityView.setVisibility(View.GONE);
                                holder.minusButton.setVisibility(View.GONE);
                                holder.plusButton.setVisibility(View.GONE);
                                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                Intent intent = new Intent(getContext(), CartPPOBAct.class);
                                                intent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                                                intent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, item.sellerUid);
                                                context.startActivity(intent);
                                        }
                                });
                        } else {
                                // Unavailable items and any other type hide the cart controls, and
                                // the whole row opens the item view instead.
                                holder.cartLayout.setVisibility(View.GONE);
                                view.setOnClickListener(viewClick);
                        }

                return view;
        }

}
