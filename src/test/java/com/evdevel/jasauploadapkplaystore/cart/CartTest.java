/*
 * Exercises buying and checkout through user commands. It covers cart adds from list steppers,
 * product pages and the cart list, address changes, couriers and payment types, bills paid from
 * the balance, booked services, the in-app courier route, and the refusals and interrupted
 * requests around them. Each test runs after the base class has started a fresh backend and phone
 * and after logInBudi has logged the seeded buyer in. Results are checked on screen, in toasts and
 * in the carts, orders, items and accounts tables. Helpers write cart rows directly, read the
 * newest order and hand list rows back as a scrolled list would.
 */
package com.evdevel.jasauploadapkplaystore.cart;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.jasauploadapkplaystore.AppTest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.crt.CartPPOBAct;
import com.evdevel.jasauploadapkplaystore.act.crt.CheckoutResultActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartServiceActivity;
import com.evdevel.jasauploadapkplaystore.act.crt.CartActivity;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart jobs, run from the home screen against the backend stand-in. */
public class CartTest extends AppTest {

    /**
     * Key of the buyer's Kopi line in the carts table, in the same buyer-uid/item-uid form that
     * inTheCart builds.
     */
    private static final String KOPI_LINE = "usr-budi/prd-kopi";

    @Before
    public void logInBudi() {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
    }

    /**
     * Reads the text of a view found by id on the shown screen; the id must name a TextView or the
     * cast fails.
     */
    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The newest order of the run. */
    private JSONObject lastOrder() throws Exception {
        // Takes the last element of the orders table. It is the newest only as long as new orders
        // are appended at the end.
        return server.store.table("orders").getJSONObject(server.store.table("orders").length() - 1);
    }

    /** A line of Budi's cart at a seller, as the list's stepper stores it. */
    private void inTheCart(String seller, String item) throws Exception {
        // Adds a checked line of quantity 1 straight to the carts table under the seller's
        // app_view_uid, without going through the app.
        server.store.table("carts").put(new JSONObject().put("unique_id", "usr-budi/" + item).put("buyer_uid", "usr-budi")
                .put("app_view_uid", seller).put("view_uid", item).put("quantity", 1).put("checked", true));
    }

    /** Taps the title of the list's row at `to`, made from the row of `from` as a scrolled list hands it back. */
    private void tapRecycledTitle(int from, int to) {
        ListView list = (ListView) phone.find("list");
        Adapter adapter = list.getAdapter();
        // Asks the adapter for a fresh row at `from`, then passes it as the convertView for
        // position `to`, as a scrolled ListView does. The tap then tests that the reused row was
        // rebound to its new item.
        View row = adapter.getView(to, adapter.getView(from, null, list), list);
        phone.tap(row.findViewById(R.id.title));
        // show lets the app settle, so the activity the tap opened is on top.
        run("show");
    }

    /** Two Kopi from the Toko list's stepper into the cart screen. */
    private void twoKopiInTheCart() {
        // Two plus taps make quantity 2, so the cart holds 2 x 45,000 = 90,000 of items.
        run("tap Toko", "tap plus", "tap plus", "tap cart_summary_layout");
    }

    // --- jobs ---

    @Test
    public void listStepperAddsToTheCartWhichShowsAddressAndTotals() throws Exception {
        run("tap Toko", "tap plus", "tap plus");
        // Two Kopi at 45,000 each: the summary reads 2 items and IDR 90,000 before the cart is
        // opened.
        assertTrue(screen(), screen().contains("2 items\nIDR 90,000"));

        run("tap cart_summary_layout");

        assertEquals(CartActivity.class, phone.top().getClass());
        // The stepper's quantity is stored in the backend cart line, and the cart shows the saved
        // address's district.
        assertEquals(2, row("carts", "unique_id", KOPI_LINE).getInt("quantity"));
        assertEquals("Cilandak", text("district_text"));
        assertEquals("90,000", text("total_price"));
    }

    @Test
    public void productBuyButtonAddsOneAndItsDialogOpensTheCart() throws Exception {
        // button_buy adds one Kopi and shows a dialog, whose View cart button opens the cart.
        run("tap Toko", "tap Kopi Arabika 250g", "tap button_buy", "tap View cart");

        assertEquals(CartActivity.class, phone.top().getClass());
        assertEquals(1, row("carts", "unique_id", KOPI_LINE).getInt("quantity"));
        assertEquals("45,000", text("total_price"));
    }

    @Test
    public void cartListNeedsAPickThenSendsQuantitiesAndOpensThatCart() throws Exception {
        // A line goes in through the list, then the menu's cart list opens and checkout is tried
        // with no cart selected.
        run("tap Toko", "tap plus", "tap cart_summary_layout", "back", "menu ct", "tap button_checkout");
        assertEquals("Choose a cart first", toast());

        // Selecting the cart and raising its quantity to 2 sends the quantities, then opens that
        // cart at 90,000.
        run("tap select", "tap plus", "tap button_checkout");

        assertEquals(CartActivity.class, phone.top().getClass());
        assertEquals(2, row("carts", "unique_id", KOPI_LINE).getInt("quantity"));
        assertEquals("90,000", text("total_price"));
    }

    @Test
    public void aChangedAddressIsReloadedIntoTheCart() throws Exception {
        twoKopiInTheCart();
        // Editing the address from the cart and saving returns to the cart, which shows the new
        // street.
        run("tap update_address", "type address_address Jl. Mawar 9", "menu check");

        assertEquals(CartActivity.class, phone.top().getClass());
        assertEquals("Jl. Mawar 9", text("address_text"));
    }

    @Test
    public void checkoutWithCourierServiceAndTransferStoresTheOrderAndShowsTheTransfer() throws Exception {
        twoKopiInTheCart();
        // Checkout checks its choices one at a time: courier, then service, then payment type.
        // Each toast names the first one missing.
        run("tap button_checkout");
        assertEquals("Choose a courier first", toast());

        run("tap cart_expedition_button", "tap JNE", "tap button_checkout");
        assertEquals("Choose a courier service first", toast());

        run("tap cart_expedition_type_button", "tap JNE REG - IDR 9,000 (2-3)", "tap button_checkout");
        assertEquals("Choose a payment type first", toast());

        run("tap cart_payment_type_button", "tap Transfer bank", "type note Pagi saja", "tap button_checkout");

        assertEquals(CheckoutResultActivity.class, phone.top().getClass());
        JSONObject order = lastOrder();
        assertEquals(9000, order.getInt("shipping_cost"));
        // Items of 90,000 plus 9,000 freight make 99,000, and the stored total adds the order's
        // confirmation_code on top of that.
        assertEquals(99000 + order.getInt("confirmation_code"), order.getInt("total_price"));
        assertEquals("Pagi saja", order.getString("note"));
        String screen = screen();
        // %,d adds grouping separators in the default locale, matching the screen's IDR amounts.
        assertTrue(screen, screen.contains("IDR " + String.format("%,d", order.getInt("total_payment"))));
        assertTrue(screen, screen.contains("BCA, account 123-456-7890"));
        // Checkout removes the cart line, and the item's stock reads 18 afterwards.
        assertNull(row("carts", "unique_id", KOPI_LINE));
        assertEquals(18, row("items", "view_uid", "prd-kopi").getInt("stock"));
        // The breakdown adds up to the transfer asked; the order waits for it until it is confirmed.
        run("tap view_detail");
        assertTrue(screen(), screen().contains("Total\nIDR\n" + String.format("%,d", order.getInt("total_payment"))));
        // The order starts at status 1 and moves to 2 once payment is confirmed from the result
        // screen.
        assertEquals(1, order.getInt("status"));
        run("back", "tap button_confirm", "tap button_confirm_payment");
        assertEquals(2, order.getInt("status"));
    }

    @Test
    public void ppobFromATagihanItemIsPaidFromTheBalance() throws Exception {
        // A bill item under Tagihan goes through the buy button to its own cart screen, which
        // still requires a payment type.
        run("tap Tagihan", "tap Pulsa 10.000", "tap button_buy", "tap button_checkout");
        assertEquals("Choose a payment type first", toast());

        run("tap cart_payment_type_button", "tap Saldo", "tap button_checkout");

        assertEquals(CheckoutResultActivity.class, phone.top().getClass());
        // Order type 6 is the bill. Paying from Saldo takes 11,000 off the 250,000 balance,
        // leaving 239,000.
        assertEquals(6, lastOrder().getInt("type"));
        assertEquals(250000 - 11000, row("accounts", "uid", "usr-budi").getInt("balance"));
    }

    @Test
    public void serviceFromALayananItemIsBookedForADateAndTime() throws Exception {
        // Service checkout first requires a date.
        run("tap Layanan", "tap Servis AC", "tap button_buy", "tap button_checkout");
        assertTrue(screen(), screen().contains("Date must not be empty"));

        // The date and time pickers are accepted with OK; paying on the spot and a phone number
        // complete the form.
        run("tap date", "tap OK", "tap time", "tap OK", "tap cart_payment_type_button", "tap Bayar di tempat",
                "type phone 0811", "tap button_checkout");

        assertEquals(CheckoutResultActivity.class, phone.top().getClass());
        JSONObject order = lastOrder();
        // Type 1 is the service order, stored with its phone and its 150,000 price.
        assertEquals(1, order.getInt("type"));
        assertEquals("0811", order.getString("phone"));
        assertEquals(150000, order.getInt("total_price"));
    }

    @Test
    public void inAppCourierPricesThePickedRouteAndTheOrderWaitsForADriver() throws Exception {
        // Kurir Motor takes typed origin and destination coordinates and prices the route when it
        // is picked.
        run("tap Toko", "tap plus", "tap cart_summary_layout", "tap cart_expedition_button", "tap Kurir Motor",
                "type courier_origin_lat -6.2", "type courier_origin_lng 106.8", "type courier_destination_lat -6.3",
                "type courier_destination_lng 106.8", "tap courier_pick_button");
        // About 11.1 km at IDR 2,000 per km.
        assertEquals("22,239", text("freight_charge"));
        run("tap cart_payment_type_button", "tap Saldo", "tap button_checkout");

        JSONObject order = lastOrder();
        // driver_flag 1 marks the order for a driver, and the total is the 45,000 item plus 22,239
        // freight, 67,239.
        assertEquals(1, order.getInt("driver_flag"));
        assertEquals(45000 + 22239, order.getInt("total_price"));
        // The detail draws the route of the trip line and counts only the product as items.
        run("tap button_finish", "menu account", "tap account_balance_total", "tap " + order.getString("order_no"));
        // A one-slot array lets the lambda hand the map out, since a captured local must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) phone.find("map")).getMapAsync(m -> map[0] = m);
        run("tap view_detail");
        // The second marker sits at the destination typed earlier, latitude -6.3.
        assertEquals(-6.3, map[0].getMarkers().get(1).getPosition().latitude, 1e-6);
        assertTrue(screen(), screen().contains("Items\nIDR\n45,000\nShipping\nIDR\n22,239"));
    }

    // --- rules and error paths ---

    @Test
    public void freightIsRepricedByWeightWhenTheQuantityChanges() throws Exception {
        twoKopiInTheCart();
        run("tap cart_expedition_button", "tap JNE", "tap cart_expedition_type_button", "tap JNE REG - IDR 9,000 (2-3)");
        // JNE REG costs 9,000 for the two Kopi, so the total is 90,000 + 9,000 = 99,000.
        assertEquals("9,000", text("freight_charge"));
        assertEquals("99,000", text("total_price"));

        // 5 x 250 g = 1.25 kg, charged as 2 kg
        run("tap plus", "tap plus", "tap plus");

        // Five Kopi make 225,000 of items, with freight of 2 x 9,000 = 18,000 and a total of
        // 243,000.
        assertEquals("225,000", text("total_item"));
        assertEquals("18,000", text("freight_charge"));
        assertEquals("243,000", text("total_price"));
    }

    @Test
    public void cashOnDeliveryIsPaidDirectlyAndItsItemIsReviewed() throws Exception {
        twoKopiInTheCart();
        // COD needs no courier service or payment pick, so checkout goes straight through.
        run("tap cart_expedition_button", "tap COD", "tap button_checkout");

        assertEquals(CheckoutResultActivity.class, phone.top().getClass());
        JSONObject order = lastOrder();
        assertEquals(2, order.getInt("payment_type"));
        assertEquals(0, order.getInt("shipping_cost"));
        // Payment type 2 with no shipping cost, so the total is just the 90,000 of items.
        assertEquals(90000, order.getInt("total_price"));
        // Once finished, its review is stored for the item bought.
        order.put("status", 4);
        // With the order set to status 4, a relaunch lets the home screen show its rating; tapping
        // rating_layout/5 and sending stores the review.
        phone.launch();
        run("tap rating_layout/5", "tap button_give_review");
        // The review row, looked up by the order's unique_id, names the Kopi item.
        assertEquals("prd-kopi", row("reviews", "order_uid", order.getString("unique_id")).getString("item_uid"));
    }

    @Test
    public void stockBoundsTheCartStepperAndTheServerRefusesMore() throws Exception {
        // Kopi's stock is cut to 1 before anything is added.
        row("items", "view_uid", "prd-kopi").put("stock", 1);
        run("tap Toko", "tap plus", "tap cart_summary_layout", "tap plus");
        // The cart's plus cannot go past the stock, so the quantity stays 1 and the items stay at
        // 45,000.
        assertEquals("1", text("quantity"));
        assertEquals("45,000", text("total_item"));

        // The list still holds one: a second one is more than the stock.
        run("back", "tap cart_summary_layout");

        assertEquals("Only 1 of Kopi Arabika 250g left", toast());
        // The stored line keeps quantity 1 after the server's refusal.
        assertEquals(1, row("carts", "unique_id", KOPI_LINE).getInt("quantity"));
    }

    @Test
    public void noAddressBlocksTheCourierAndCheckout() throws Exception {
        // Removes the first user_addresses row; the refusals below show the buyer then has no
        // shipping address.
        server.store.table("user_addresses").remove(0);
        twoKopiInTheCart();
        run("tap cart_expedition_button");
        assertEquals("Set a shipping address first", toast());

        run("tap button_checkout");
        assertEquals("Set a shipping address first", toast());
        // The orders table still holds 3 rows, so the refused checkout wrote no order.
        assertEquals(3, server.store.table("orders").length());
    }

    @Test
    public void offlineTheListDoesNotPostAndAStaleTokenIsRefused() throws Exception {
        run("tap Toko", "tap plus");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run("tap cart_summary_layout");
        // With no active network, the list's send is refused with a connectivity toast.
        assertEquals("No internet connection", toast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Changing the stored token leaves the app's saved token stale, so the send is refused
        // with a request to log in.
        row("accounts", "uid", "usr-budi").put("token", "tok-elsewhere");
        run("tap cart_summary_layout");
        assertEquals("Please log in first", toast());
        // Neither attempt stored the Kopi line.
        assertNull(row("carts", "unique_id", KOPI_LINE));
    }

    @Test
    public void aRecycledListRowOpensItsOwnItem() throws Exception {
        // Kopi's row, with its steppers, is handed back for the unavailable Teh: its title opens Teh.
        row("items", "view_uid", "prd-teh").put("available", false);
        // Relaunching builds the home list with the changed item.
        phone.launch();
        tapRecycledTitle(0, 1);
        assertEquals(ItemViewActivity.class, phone.top().getClass());
        // The item screen that opened is Teh's, the item at position 1, read from the intent's
        // view uid extra.
        assertEquals("prd-teh", phone.top().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID));

        // The same in a place's list with details.
        run("back", "tap Tempat", "tap Taman Kota");
        tapRecycledTitle(0, 1);
        assertEquals("prd-teh", phone.top().getIntent().getStringExtra(AppUtils.EXTRA_VIEW_UID));
    }

    @Test
    public void aCartNotLoadedYetRefusesCheckoutAndTakesAnAddress() throws Exception {
        // The chained offline cuts the network as the cart screen opens, so its load fails.
        run("tap Toko", "tap plus", "tap cart_summary_layout; offline");
        assertEquals("No internet connection", toast());

        // Back online without a reload, checkout finds no lines and the courier button finds no
        // address. The address form still saves and returns to the cart.
        run("online", "tap button_checkout");
        assertEquals("The cart is empty", toast());
        run("tap cart_expedition_button");
        assertEquals("Set a shipping address first", toast());
        run("tap update_address", "type address_address Jl. Mawar 9", "menu check");
        assertEquals(CartActivity.class, phone.top().getClass());
    }

    @Test
    public void leavingTheCartWhileItLoadsOrChecksOutStrandsNothing() throws Exception {
        twoKopiInTheCart();
        // The cart screen opens again as the list opens it, and the user leaves before the cart has come.
        Intent cartScreen = phone.top().getIntent();
        run("back");
        // Holding the store's lock keeps the backend from answering, so the user leaves before the
        // cart data arrives.
        synchronized (server.store) {
            phone.open(cartScreen);
            run("leave");
        }
        run("return");
        // On return the cart loads: two Kopi, 90,000.
        assertEquals("90,000", text("total_price"));

        // A checkout cut off by leaving gives its button back.
        run("tap cart_expedition_button", "tap COD");
        runUnanswered("tap button_checkout; leave");
        // Leaving during an unanswered checkout must give the button back.
        assertTrue(phone.find("button_checkout").isEnabled());
    }

    @Test
    public void theCartListOpensTheCartItSentAndComesBackAfterLeaving() throws Exception {
        // Two carts at different sellers, each with one line.
        inTheCart("usr-toko", "prd-kopi");
        inTheCart("usr-lain", "prd-gula");
        run("menu ct");
        // Select the first cart, check out and leave before the answer comes.
        runUnanswered("tap select", "tap button_checkout; leave");
        run("return");
        assertTrue(phone.find("button_checkout").isEnabled());

        // Another cart is picked while the checkout of the first is on its way.
        runUnanswered("tap button_checkout", "tap select 2");
        run("show");
        // Once answered, the cart screen that opens is the usr-toko cart that was sent, not the
        // one picked later.
        assertEquals(CartActivity.class, phone.top().getClass());
        assertEquals("usr-toko", phone.top().getIntent().getStringExtra(AppUtils.EXTRA_APP_VIEW_UID));
    }

    @Test
    public void aNoteHandedToTheBillAndServiceScreensIsSent() throws Exception {
        // Opens the bill screen straight from an intent carrying a note, and checks that the note
        // is stored on the order.
        phone.open(new Intent(RuntimeEnvironment.getApplication(), CartPPOBAct.class)
                .putExtra(AppUtils.EXTRA_VIEW_UID, "bil-pulsa").putExtra(AppUtils.EXTRA_NOTE, "Nomor 0811"));
        run("tap cart_payment_type_button", "tap Saldo", "tap button_checkout");
        assertEquals("Nomor 0811", lastOrder().getString("note"));

        phone.open(new Intent(RuntimeEnvironment.getApplication(), CartServiceActivity.class)
                .putExtra(AppUtils.EXTRA_VIEW_UID, "svc-ac").putExtra(AppUtils.EXTRA_NOTE, "Lantai 2"));
        // The service screen, opened the same way, also needs a date, a time and a payment type
        // before checkout.
        run("tap date", "tap OK", "tap time", "tap OK", "tap cart_payment_type_button", "tap Bayar di tempat",
                "tap button_checkout");
        assertEquals("Lantai 2", lastOrder().getString("note"));
    }

    @Test
    public void leavingTheBillScreenWhileItLoadsOrChecksOutStrandsNothing() throws Exception {
        run("tap Tagihan", "tap Pulsa 10.000");
        // The bill's cart screen is opened and left while its data cannot load; after return the
        // title must still show the item.
        runUnanswered("tap button_buy", "leave");
        run("return");
        assertEquals("Pulsa 10.000", text("title"));

        run("tap cart_payment_type_button", "tap Saldo");
        // A checkout cut off by leaving must give the button back after return.
        runUnanswered("tap button_checkout; leave");
        run("return");
        assertTrue(phone.find("button_checkout").isEnabled());
    }
}
