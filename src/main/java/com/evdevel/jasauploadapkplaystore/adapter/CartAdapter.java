/*
 * Renders each cart entry as a list row and keeps a shared footer in step with the quantities
 * chosen. Row controls depend on the item's type code and availability: 0 gets minus and plus
 * buttons, 1, 3 and 5 get a buy button, and anything else makes the whole row open the item. The
 * quantity buttons write straight into the shared CartItem objects and then recompute the footer
 * from the whole list. A footer click checks the network and login, then posts every item with a
 * positive quantity in one Volley request and opens the cart screen for the item the server
 * returns.
 */
package com.evdevel.jasauploadapkplaystore.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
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

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

/**
 * Displays items with cart controls and a cart footer
 */

public class CartAdapter extends ArrayAdapter<CartItem> {
    private static final String TAG = CartAdapter.class.getSimpleName();
    private Context context;
    private int layoutId;
    /**
     * Shared list whose CartItem quantity fields are changed in place by the row buttons, so
     * anyone holding the same list sees the new quantities.
     */
    private ArrayList<CartItem> items;
    /**
     * Index into AppUtils.StatusColor.values() used to colour prices; it must be a valid index or
     * getView throws when it colours a priced row.
     */
    private int statusIndex;
    private TextView numItemView, totalView, seeCartView;
    private RelativeLayout footer;
    private SessionManager session;

    /**
     * The footer views are looked up inside the given footer layout, so that layout must contain
     * num_item, total_cart and see_cart. The row count comes from the list passed here, through
     * getCount.
     */
    public CartAdapter(Context context, int resource, ArrayList<CartItem> objects, final int statusIndex, RelativeLayout footer){
        super(context, resource);
        this.context = context;
        this.layoutId = resource;
        this.items = objects;
        this.statusIndex = statusIndex;
        this.footer = footer;
        // Setup footer
        this.numItemView = (TextView) footer.findViewById(R.id.num_item);
        this.totalView = (TextView) footer.findViewById(R.id.total_cart);
        this.seeCartView = (TextView) footer.findViewById(R.id.see_cart);
        AppUtils.applyTextStyle(context, numItemView);
        AppUtils.applyTextStyle(context, totalView);
        AppUtils.applyTextStyle(context, seeCartView);
        this.session = new SessionManager(context);
        // The footer as a whole is the submit control; submitBulkCart disables it while a request
        // is in flight.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFooterClick();
            }
        });
    }

    /**
     * The view holder pattern.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView detail;
        public final RelativeLayout cartLayout;
        public final TextView quantity;
        public final Button minusButton, plusButton, buyButton;

        /**
         * Looks up every row widget once per inflated view, so recycled rows skip findViewById.
         */
        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
            cartLayout = (RelativeLayout) view.findViewById(R.id.cart_layout);
            quantity = (TextView) view.findViewById(R.id.quantity);
            minusButton = (Button) view.findViewById(R.id.minus);
            plusButton = (Button) view.findViewById(R.id.plus);
            buyButton = (Button) view.findViewById(R.id.buy_button);
        }
    }

    /**
     * Handle footer click
     */
    private void onFooterClick(){
        // The context is cast to Activity here, so the adapter must be built with an Activity, or
        // a footer click throws ClassCastException.
        if (AppUtils.isNetworkAvailable((Activity) context)) {
            if(session.isLoggedIn()) {
                // Submit to server
                submitBulkCart();
            }
            else {
                // Users who are not logged in are sent to login instead, and nothing is submitted.
                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                context.startActivity(loginIntent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submit all selected items to server and open the returned item
     */
    private void submitBulkCart(){
        // Disabling the footer blocks a second submit while this one is pending. Both the response
        // and error listeners enable it again.
        footer.setEnabled(false);
        StringRequest strReq = new StringRequest(Request.Method.POST, AppUtils.URL_ADD_BULK_CART, new Response.Listener<String>() {
            // A successful reply with a non-null "item" opens CartActivity with that item's uid
            // and origin province, city, district and district name. A successful reply with a
            // null item does nothing visible. An error reply shows the server's message as a
            // toast.
            public void parseResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", "add_bulk_cart", AppUtils.LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(AppUtils.KEY_ERROR);
                    if (!error) {
                        if (!jObj.isNull("item")) {
                            // Open the returned item
                            JSONObject itemObject = jObj.getJSONObject("item");
                            Intent checkoutIntent = new Intent(getContext(), CartActivity.class);
                            checkoutIntent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, itemObject.getString("app_view_uid"));
                            checkoutIntent.putExtra(AppUtils.EXTRA_ORIGIN_PROVINCE, itemObject.getInt("province"));
                            checkoutIntent.putExtra(AppUtils.EXTRA_ORIGIN_CITY, itemObject.getInt("city"));
                            checkoutIntent.putExtra(AppUtils.EXTRA_ORIGIN_DISTRICT, itemObject.getInt("district"));
                            checkoutIntent.putExtra(AppUtils.EXTRA_ORIGIN_NAME, itemObject.getString("district_name"));
                            // parent_view_uid is optional, so the extra is added only when the
                            // reply carries a non-null value.
                            if (!itemObject.isNull("parent_view_uid"))
                                checkoutIntent.putExtra(AppUtils.EXTRA_PARENT_VIEW_UID, itemObject.getString("parent_view_uid"));
                            getContext().startActivity(checkoutIntent);

                        }
                    } else {
                        String errorMsg = jObj.getString(AppUtils.KEY_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", "add_bulk_cart", AppUtils.LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after the try/catch, so the footer is enabled again even when the
                // reply cannot be parsed as JSON.
                footer.setEnabled(true);
            }

            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", "add_bulk_cart", AppUtils.LOG_ERROR, error.getMessage()));
                // Network failures only log and enable the footer again; the user sees no message.
                footer.setEnabled(true);

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it sends the body, so the cart array reflects the
                // quantities at send time, not at click time.
                params.put(AppUtils.KEY_TOKEN, session.getToken());
                // Sends the display name of the device's default language, not a language code.
                params.put(AppUtils.KEY_LANGUAGE, Locale.getDefault().getDisplayLanguage());
                // Json Array for cart
                JSONArray arrayCart = new JSONArray();
                try {
                    int size = items.size();
                    // Only items with a positive quantity are sent, each as an object with
                    // view_uid and qty. If nothing is selected, "cart" is an empty array.
                    for (int i = 0 ; i < size ; i++) {
                        if (items.get(i).quantity > 0) {
                            JSONObject cart = new JSONObject();
                            cart.put("view_uid", items.get(i).viewUid);
                            cart.put("qty", items.get(i).quantity);
                            arrayCart.put(cart);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("cart", arrayCart.toString());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "add_bulk_cart");
    }

    /**
     * Update footer total number of items and total price
     */
    private void updateFooter(){
        // Compute total value
        int total = 0, totalItem = 0;
        // Holds the currency of the last selected item, so the footer shows a single currency even
        // if items carry different ones.
        String currency = "";
        int size = items.size();
        // Example: A with quantity 2 at price 1000 and B with quantity 1 at price 500 give total
        // 2500 and totalItem 3. Items at quantity 0 add nothing.
        for (int i = 0 ; i < size ; i++) {
            if (items.get(i).quantity > 0) {
                total += items.get(i).quantity * items.get(i).price;
                totalItem += items.get(i).quantity;
                currency = items.get(i).currency;
            }
        }

        // Update footer
        if (totalItem > 0) {
            // The footer is shown only while at least one unit is selected. Only the minus and
            // plus handlers call this method, so the footer stays as the caller left it until one
            // of them is tapped.
            footer.setVisibility(View.VISIBLE);
            numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), totalItem));
            // The total is grouped with the default locale's number format and prefixed with the
            // currency, for example a currency and 2500 shown as "<currency> 2,500" in an English
            // locale.
            totalView.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(total)));
        }
        else {
            footer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        // The count comes from the shared list, so rows appear and disappear with that list.
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated and tagged with its holder only when
        // convertView is null; otherwise the holder is read back from the tag.
        View view = convertView;
        final ViewHolder holder;
        if (view == null) {
            // New view instance
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutId, parent, false);

            // Initialize view holder
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

            // Each branch below sets the row from this item, because a recycled view still shows
            // whatever its previous item left.
            final CartItem item = items.get(position);

            // Load current image
            String thumbUrl = AppUtils.IMAGE_BASE_URL + item.images.get(0);
            // The thumbnail URL is the first image name appended to AppUtils.IMAGE_BASE_URL.
            Glide.with(context).load(thumbUrl).apply(AppUtils.getImageOptions()).into(holder.image);


            // Title
            holder.title.setText(item.title);

            // Detail
            if (item.price > 0) {
                if (item.type == 3) {
                    // Courier items (type 3) show their price with the per-km string; all other
                    // priced items show the currency and the formatted price.
                    holder.detail.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
                }
                else {
                    holder.detail.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
                }
                // Only priced rows get the status colour. A row with price 0 or less gets empty
                // detail text and keeps whatever colour the view already had.
                holder.detail.setTextColor(ContextCompat.getColor(context, AppUtils.StatusColor.values()[statusIndex].getColorRes()));
            }
            else {
                // Clearing the text is needed so a recycled row does not show the previous item's
                // price.
                holder.detail.setText("");
            }

            // Listener
            final View.OnClickListener itemClickListener = new
                    View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The item is read from the list by position when the click happens,
                            // not from the item captured while binding.
                            Intent itemIntent = new Intent(context, ItemViewActivity.class);
                            itemIntent.putExtra(AppUtils.EXTRA_VIEW_UID, items.get(position).viewUid);
                            context.startActivity(itemIntent);
                        }
                    };

            // Style the buy button
            AppUtils.applyViewStyle(context, holder.buyButton);

            // A recycled row still holds the click handlers of the item it showed before; they are
            // taken off, and only this item's branch below sets its own.
            for (View clickable : new View[] {view, holder.image, holder.title, holder.detail}) {
                clickable.setOnClickListener(null);
                clickable.setClickable(false);
            }

            // Setup item with quantity controls
            if (item.type == 0 && item.available) {
                // Products (type 0) that are available get the quantity controls and no buy
                // button, and start from the quantity stored on the item.
                holder.cartLayout.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.GONE);
                holder.quantity.setVisibility(View.VISIBLE);
                holder.minusButton.setVisibility(View.VISIBLE);
                holder.plusButton.setVisibility(View.VISIBLE);
                holder.quantity.setText(String.valueOf(item.quantity));
                holder.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The current count is read from the displayed text, not from
                            // item.quantity, and the result is written back to the item
                            // afterwards.
                            int quantity = Integer.parseInt(holder.quantity.getText().toString());
                            // The count never goes below 0; at 0 a minus tap leaves it unchanged.
                            if (quantity > 0)
                                holder.quantity.setText(String.valueOf(quantity - 1));
                            item.quantity = Integer.parseInt(holder.quantity.getText().toString());
                        } catch (NumberFormatException nfe) {
                            // If the text is not a number, the display is reset to 0 while
                            // item.quantity keeps its old value.
                            holder.quantity.setText("0");
                        }
                        updateFooter();
                    }
                });
                holder.plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Example with stock 5: from 3 a tap gives 4 under any policy; from 5
                            // it gives 6 only when the stock policy is unlimited, otherwise it
                            // stays at 5.
                            int quantity = Integer.parseInt(holder.quantity.getText().toString());
                            // Beyond stock only when stock is unlimited
                            if (quantity >= item.stock && item.stockPolicy == CartItem.STOCK_POLICY_UNLIMITED) {
                                holder.quantity.setText(String.valueOf(quantity + 1));
                            }
                            else if (quantity < item.stock) {
                                holder.quantity.setText(String.valueOf(quantity + 1));
                            }
                            item.quantity = Integer.parseInt(holder.quantity.getText().toString());

                        } catch (NumberFormatException nfe) {
                            holder.quantity.setText("0");
                        }
                        updateFooter();
                    }
                });
                // On product rows only the image, title and detail open the item view; the row
                // itself stays unclickable.
                holder.image.setOnClickListener(itemClickListener);
                holder.title.setOnClickListener(itemClickListener);
                holder.detail.setOnClickListener(itemClickListener);
            }
            // Setup Service
            else if (item.type == 1 && item.available) {
                // Available services (type 1) use the buy button to open CartServiceActivity.
                holder.cartLayout.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));
                holder.quantity.setVisibility(View.GONE);
                holder.minusButton.setVisibility(View.GONE);
                holder.plusButton.setVisibility(View.GONE);
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent itemIntent = new Intent(getContext(), CartServiceActivity.class);
                        itemIntent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                        // The seller uid is sent under the app-view uid extra key, which is the
                        // key CartActivity also receives.
                        itemIntent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, item.sellerUid);

                        context.startActivity(itemIntent);
                    }
                });
            }
            // Setup Courrier
            else if (item.type == 3 && item.available) {
                holder.cartLayout.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));
                holder.quantity.setVisibility(View.GONE);
                holder.minusButton.setVisibility(View.GONE);
                holder.plusButton.setVisibility(View.GONE);
                // Couriers (type 3) have no cart screen here; their buy button opens the item
                // view, like a row click does.
                holder.buyButton.setOnClickListener(itemClickListener);
            }
            // Setup PPOB
            else if (item.type == 5 && item.available) {
                // Available PPOB items (type 5) open CartPPOBAct with the same two extras that
                // services send.
                holder.cartLayout.setVisibility(View.VISIBLE);
                holder.buyButton.setVisibility(View.VISIBLE);
                holder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));
                holder.quantity.setVisibility(View.GONE);
                holder.minusButton.setVisibility(View.GONE);
                holder.plusButton.setVisibility(View.GONE);
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent itemIntent = new Intent(getContext(), CartPPOBAct.class);
                        itemIntent.putExtra(AppUtils.EXTRA_VIEW_UID, item.viewUid);
                        itemIntent.putExtra(AppUtils.EXTRA_APP_VIEW_UID, item.sellerUid);

                        context.startActivity(itemIntent);
                    }
                });
            }
            else {
                // Unavailable items and unknown types hide the cart controls, so a tap anywhere on
                // the row opens the item view.
                holder.cartLayout.setVisibility(View.GONE);
                view.setOnClickListener(itemClickListener);
            }
        return view;
    }

}
