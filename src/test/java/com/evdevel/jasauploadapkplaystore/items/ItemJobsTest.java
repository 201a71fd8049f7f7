/*
 * Drives the item screens end to end through the AppTest harness. Each test starts the app,
 * reaches a screen by tapping visible texts or view ids, and then checks three things: the dumped
 * screen text, the simple class name of the foremost activity, and rows in the in-process server's
 * store. Tests that like, buy, message or post log in as the customer through openCoffee(true) or
 * logIn; the rest browse logged out. The item kinds covered are product, service, bill, place,
 * blog post and courier.
 */
package com.evdevel.jasauploadapkplaystore.items;

import android.app.Activity;
import android.content.Intent;

import com.evdevel.jasauploadapkplaystore.AppTest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the item screens, each run from the home screen as a user would. */
public class ItemJobsTest extends AppTest {

    /**
     * Reads the screen dump once and asserts each text is a substring of it. The failure message
     * carries the whole dump, so a miss shows what was actually on screen.
     */
    private void see(String... texts) {
        String screen = screen();
        for (String text : texts) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }
    }

    /**
     * Simple class name of the foremost activity, used to check which screen a tap or link opened.
     */
    private String topName() {
        return phone.top().getClass().getSimpleName();
    }

    /** Opens the coffee from the shop tab, logged in as the customer first when asked. */
    private void openCoffee(boolean loggedIn) {
        phone.launch();
        // The login comes before the tap, so the item screen opens already knowing the customer.
        if (loggedIn) {
            logIn("budi@jasa.test", "rahasia1");
        }
        run("tap Kopi Arabika 250g");
    }

    @Test
    public void sharedLinkOpensTheItemAndCountsTheView() {
        phone.launch();
        // The link carries an app id and an item id. The unknown-id tests in the rules suite use
        // the same form.
        run("open http://127.0.0.1:18080/s/app-jasa/prd-kopi");
        assertEquals("ItemViewActivity", topName());
        see("Kopi Arabika 250g", "IDR 45,000", "2 reviews", "Ships from Jakarta Selatan, DKI Jakarta, Indonesia");
        // Opening through the link must count one view, raising the item's stored seen_count to 1.
        // The rules suite shows it stays 0 when the open fails offline.
        assertEquals(1, row("items", "view_uid", "prd-kopi").optInt("seen_count"));
    }

    @Test
    public void blogPostShowsItsTextAndDiscussionLink() throws Exception {
        phone.launch();
        run("tap Tempat", "tap Cabang Baru");
        // The post shows zero discussions, yet its discussion link must still open the discussion
        // list.
        see("Cabang Baru", "Kami buka di Bandung.", "0 discussions");
        run("tap discussion_text");
        assertEquals("ItemDiscussionActivity", topName());
    }

    @Test
    public void placeListsItsChildrenPageByPage() {
        phone.launch();
        run("tap Tempat", "tap Taman Kota");
        see("Jl. Taman Kota 1, Jakarta Selatan", "06:00 – 18:00", "Teh Hijau 100g");
        // Only the first page of the place's children loads at first, so an item from a later page
        // is absent. The reload button fetches the rest and then leaves the screen, which the last
        // check proves by its id no longer being in the dump.
        assertFalse(screen().contains("Gula Aren 500g"));
        run("tap item_view_place_reload_button");
        see("Gula Aren 500g", "Cuci Sepatu");
        assertFalse(screen().contains("item_view_place_reload_button"));
    }

    @Test
    public void billPaymentBuyOpensItsCheckout() {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("tap Tagihan", "tap Pulsa 10.000");
        see("IDR 11,000", "Bill payment › Phone credit");
        // A bill payment goes straight to its own checkout screen instead of adding to the cart.
        run("tap button_buy");
        assertEquals("CartPPOBAct", topName());
        see("Pulsa 10.000");
    }

    @Test
    public void productBuyPutsOneInTheCartAndShowsIt() throws Exception {
        openCoffee(true);
        run("tap button_buy");
        see("The item is in your cart.");
        // The buy is checked in the server store: one cart row, owned by the logged-in customer,
        // with quantity 1.
        JSONArray carts = server.store.table("carts");
        assertEquals(1, carts.length());
        assertEquals("usr-budi", carts.getJSONObject(0).getString("buyer_uid"));
        assertEquals(1, carts.getJSONObject(0).getInt("quantity"));
        run("tap View cart");
        assertEquals("CartActivity", topName());
    }

    @Test
    public void serviceBuyOpensTheBooking() {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("tap Layanan", "tap Servis AC");
        see("IDR 150,000", "Senin", "08:00 – 17:00", "By appointment");
        run("tap button_buy");
        // A service buy opens the booking screen, not the cart.
        assertEquals("CartServiceActivity", topName());
    }

    @Test
    public void likeThenUnlikeIsStored() {
        openCoffee(true);
        // The like button toggles. The first tap must store a row for this item and account, and
        // the second must remove it.
        run("tap like_fab");
        assertNotNull(like("prd-kopi", "usr-budi"));
        run("tap like_fab");
        assertNull(like("prd-kopi", "usr-budi"));
    }

    /**
     * Scans the server's likes table in order and returns the first row matching both ids, or null
     * when none does.
     */
    private JSONObject like(String item, String account) {
        JSONArray likes = server.store.table("likes");
        for (int i = 0; i < likes.length(); i++) {
            JSONObject like = likes.optJSONObject(i);
            if (item.equals(like.optString("item_uid")) && account.equals(like.optString("account_uid"))) {
                return like;
            }
        }
        return null;
    }

    @Test
    public void shareSendsTheItemLink() {
        openCoffee(false);
        run("menu share");
        // The share menu must fire a plain-text SEND intent carrying the item's public link, the
        // same link form the shared-link test opens.
        assertTrue(screen().contains("(opens) android.intent.action.SEND text/plain http://127.0.0.1:18080/s/app-jasa/prd-kopi"));
    }

    @Test
    public void downloadSavesTheShownImage() {
        openCoffee(false);
        run("menu download");
        // Compared with the app's own string resource, so the check follows whatever wording the
        // resource holds.
        assertEquals(phone.top().getString(R.string.image_saved), toast());
    }

    @Test
    public void messageOpensTheChatWithTheItemLink() throws Exception {
        // The seller answered the driver but not yet Budi.
        server.store.table("messages").put(new JSONObject().put("view_uid", "msg-3").put("from_uid", "usr-budi")
                .put("to_uid", "usr-toko").put("text", "Ada diskon?"));
        openCoffee(true);
        // With the added message left unanswered, one of the seller's two conversations has no
        // reply, so the rate reads 50%.
        see("Messages answered: 50%");
        run("tap button_message");
        assertEquals("ConversationActivity", topName());
        // The chat opens with the seller and already holds the item's link.
        see("Toko Kopi Nusantara", "http://127.0.0.1:18080/s/app-jasa/prd-kopi");
    }

    @Test
    public void sellerButtonOpensTheShop() {
        openCoffee(false);
        run("tap seller_info_view_button", "tap Open menu");
        assertEquals("AppViewActivity", topName());
        see("Toko Kopi Nusantara", "Produk", "Kopi Arabika 250g", "Gula Aren 500g");
        // The seller's shop opens on its product tab with its own products and without the home
        // tab label.
        assertFalse(screen().contains("Beranda"));
    }

    @Test
    public void reviewsShowCountsPerStarAndNotes() {
        openCoffee(false);
        run("tap review_see_all");
        assertEquals("ItemReviewActivity", topName());
        // Each star row renders as a label with its count on the next line. With two reviews, one
        // of 5 stars and one of 4, the 3-star row shows 0.
        see("2 reviews", "5 ★\n1\n4 ★\n1\n3 ★\n0", "Agus Sopir", "Enak, agak asam.");
    }

    @Test
    public void discussionsListTheQuestions() {
        openCoffee(false);
        run("tap discussion_text");
        assertEquals("ItemDiscussionActivity", topName());
        see("Budi Santoso", "Apakah tersedia dalam bentuk bubuk?");
    }

    @Test
    public void postedDiscussionIsStoredAndListed() {
        openCoffee(true);
        run("tap discussion_text", "tap add_discussion_fab", "type comment Ada varian 500g?", "tap send_discussion");
        assertEquals("ItemDiscussionActivity", topName());
        see("Ada varian 500g?");
        // A top-level discussion is stored under the posting account with an empty parent_uid.
        // Replies carry their parent's id instead, as the reply test checks.
        JSONObject posted = row("discussions", "comment", "Ada varian 500g?");
        assertEquals("usr-budi", posted.optString("account_uid"));
        assertEquals("", posted.optString("parent_uid"));
    }

    @Test
    public void repliesOfADiscussionAreListed() {
        openCoffee(false);
        run("tap discussion_text", "tap Apakah tersedia dalam bentuk bubuk?");
        assertEquals("ItemDiscussionChildActivity", topName());
        see("Toko Kopi Nusantara", "Bisa, tulis di catatan pesanan.");
    }

    @Test
    public void postedReplyIsStoredUnderItsDiscussion() {
        openCoffee(true);
        run("tap discussion_text", "tap Apakah tersedia dalam bentuk bubuk?", "tap add_discussion_child_fab",
                "type comment Terima kasih", "tap send_discussion_child");
        assertEquals("ItemDiscussionChildActivity", topName());
        see("Bisa, tulis di catatan pesanan.", "Terima kasih");
        // The reply row's parent_uid must be the id of the discussion that was tapped.
        assertEquals("dsc-1", row("discussions", "comment", "Terima kasih").optString("parent_uid"));
    }

    @Test
    public void searchFromTheToolbarShowsMatchingProducts() {
        phone.launch();
        // Submitting the toolbar search opens the search screen with only matching products, so
        // the tea item must be absent.
        run("type search_src_text kopi", "submit search_src_text");
        assertEquals("SearchAct", topName());
        see("kopi", "Products", "Kopi Arabika 250g");
        assertFalse(screen().contains("Teh Hijau"));
    }

    @Test
    public void courierPickReturnsTheRouteAndItsPrice() throws Exception {
        phone.launch();
        // The item screen is opened directly with EXTRA_TYPE 1 on the courier item, which makes it
        // a route picker that answers with a result.
        phone.open(new Intent(phone.top(), ItemViewActivity.class).putExtra(AppUtils.EXTRA_VIEW_UID, "kur-motor")
                .putExtra(AppUtils.EXTRA_TYPE, 1));
        // Held before the pick, because the result code and intent are read from this activity
        // after it answers.
        Activity pick = phone.top();
        // About 11.1 km: 0.1 degree of latitude.
        run("type courier_origin_lat -6.2", "type courier_origin_lng 106.8", "type courier_destination_lat -6.3",
                "type courier_destination_lng 106.8", "tap courier_pick_button");
        // The result must carry the typed destination, the typed origin as customer_lat, and the
        // price the app computes for this distance.
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent route = shadowOf(pick).getResultIntent();
        assertEquals("-6.3", route.getStringExtra("destination_lat"));
        assertEquals("-6.2", route.getStringExtra("customer_lat"));
        assertEquals(22239L, route.getLongExtra("price", 0));
    }

    @Test
    public void itemScreensMadeAnewShowTheItemHeld() {
        openCoffee(true);
        // Each item kind is made anew after it loaded. Its content, the like state and, for the
        // place, the second page fetched before must all still show.
        overAndBack();
        see("Kopi Arabika 250g", "IDR 45,000", "2 reviews", "Ships from Jakarta Selatan, DKI Jakarta, Indonesia");
        run("tap like_fab");
        assertNotNull(like("prd-kopi", "usr-budi"));
        run("back", "tap Layanan", "tap Servis AC");
        overAndBack();
        see("Servis AC", "IDR 150,000", "08:00 – 17:00", "By appointment");
        run("back", "tap Tagihan", "tap Pulsa 10.000");
        overAndBack();
        see("Pulsa 10.000", "IDR 11,000", "Bill payment › Phone credit");
        run("back", "tap Tempat", "tap Cabang Baru");
        overAndBack();
        see("Cabang Baru", "Kami buka di Bandung.", "0 discussions");
        run("back", "tap Taman Kota", "tap item_view_place_reload_button");
        overAndBack();
        see("Jl. Taman Kota 1, Jakarta Selatan", "Teh Hijau 100g", "Gula Aren 500g", "Cuci Sepatu");
    }

    @Test
    public void loadsCutOffByLeavingComeOnReturn() {
        openCoffee(false);
        // The review load started by the tap is cut off by leaving. On return the reviews must
        // still arrive, and the discussion list below is checked the same way.
        runUnanswered("tap review_see_all", "leave");
        run("return");
        see("2 reviews", "Agus Sopir", "Enak, agak asam.");
        run("back");
        runUnanswered("tap discussion_text", "leave");
        run("return");
        see("Budi Santoso", "Apakah tersedia dalam bentuk bubuk?");
    }
}
