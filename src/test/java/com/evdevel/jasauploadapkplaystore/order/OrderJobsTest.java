/*
 * Walks the customer's order screens, the driver screens and the chat end to end. Checks read the
 * foremost activity's name, the screen dump, and the order, message, complaint and review rows in
 * the in-process server's store. Helpers log in as the customer or the driver and open an order or
 * the driver menu, add messages to the store, and write a picture for the image picker. Many tests
 * change a stored order before or after a screen loads, either to reach a state or to make the
 * server refuse. The last group checks those refusals and the offline path.
 */
package com.evdevel.jasauploadapkplaystore.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.evdevel.jasauploadapkplaystore.AppTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the orders screens, the driver side and the chat, run from the start as a user would. */
public class OrderJobsTest extends AppTest {

    /** Budi's order as stored by the backend. */
    protected JSONObject order(String uniqueId) {
        // Looks the row up by unique_id, the order's store id, not the invoice number the screens
        // show.
        return row("orders", "unique_id", uniqueId);
    }

    /** Budi logs in and opens one of his orders from account, balance and orders. */
    protected void openOrder(String orderNo) {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // The order is picked by tapping its invoice number in the list opened from the balance
        // total.
        run("menu account", "tap account_balance_total", "tap " + orderNo);
    }

    /** The driver logs in and opens the driver screen. */
    protected void openDriverMenu() {
        phone.launch();
        logIn("sopir@jasa.test", "rahasia3");
        // The driver screen is reached from the home menu after logging in with the driver
        // account.
        run("menu driver");
    }

    protected String top() {
        // Simple class name of the foremost activity.
        return phone.top().getClass().getSimpleName();
    }

    /** A message from the app to Budi, stored by the backend. */
    protected void reply(String uid, String text) throws Exception {
        // Adds an app-to-customer message straight to the server store. The tests then use a push
        // or a reload to bring it to the phone.
        server.store.table("messages").put(new JSONObject().put("view_uid", uid).put("from_uid", "app-jasa")
                .put("to_uid", "usr-budi").put("text", text).put("date", "2024-06-01 10:00"));
    }

    /** An image file for the picker. */
    protected String picture() throws Exception {
        // Writes a 300 by 300 ARGB PNG at full quality into the app's cache directory and returns
        // its path for the "pick" step. Every call overwrites the same file.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked.getPath();
    }

    /**
     * Reads the screen dump once and asserts each text is in it, putting the whole dump in the
     * failure message.
     */
    protected void assertShows(String... texts) {
        String screen = screen();
        for (String text : texts) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }
    }

    @Test
    public void detailShowsTheShippedOrderWithItsActions() {
        openOrder("INV-0001");
        assertEquals("OrderDetailActivity", top());
        assertShows("Order shipped", "Kopi Arabika 250g", "JNE0000001", "Tolong dibungkus rapi",
                "[button_receive]", "[button_track]", "[button_complain]");
        // A shipped order offers receive, track and complain, but no payment confirmation.
        assertFalse(screen().contains("[button_confirm_payment]"));
        run("tap supplier_name");
        // Tapping the supplier opens the seller's shop with its products.
        assertShows("Toko Kopi Nusantara\n[Open menu]", "Gula Aren 500g");
    }

    @Test
    public void courierDetailDrawsTheRouteOnTheMap() {
        openOrder("INV-0002");
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) phone.find("map")).getMapAsync(m -> map[0] = m);
        run("show");
        // The map carries two markers and a polyline whose last point must be the expected
        // coordinates.
        assertEquals(2, map[0].getMarkers().size());
        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        assertEquals(-6.2443, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(106.8005, route.get(route.size() - 1).longitude, 1e-5);
    }

    @Test
    public void paymentDetailsBreakDownTheTotal() {
        openOrder("INV-0001");
        run("tap view_detail");
        // The total is the sum of the lines above it: 110,000 items + 18,000 shipping + 123 unique
        // transfer code = 128,123.
        assertShows("Items\nIDR\n110,000", "Shipping\nIDR\n18,000", "Unique transfer code\nIDR\n123",
                "Total\nIDR\n128,123");
    }

    @Test
    public void confirmPaymentMarksTheOrderPaid() throws Exception {
        openOrder("INV-0003");
        run("tap button_confirm_payment", "tap button_confirm_payment", "back");
        assertEquals("Payment confirmed", toast());
        // Status 2 is the state the list then shows as "Order paid".
        assertEquals(2, order("ord-unpaid").getInt("status"));
        assertShows("INV-0003\nOrder paid");
    }

    @Test
    public void trackListsTheWaybillSteps() {
        openOrder("INV-0001");
        run("tap button_track");
        // Each waybill step shows its time above its text.
        assertShows("JNE0000001", "2024-06-01 18:42\nPaket dalam perjalanan ke Tebet");
    }

    @Test
    public void receiveFinishesTheOrderAndOffersAReview() throws Exception {
        openOrder("INV-0001");
        run("tap button_receive");
        // Receiving moves the order to status 4, shown as finished, and swaps the receive button
        // for a review button.
        assertEquals(4, order("ord-shipped").getInt("status"));
        assertShows("Order finished", "[button_give_review]");
        assertFalse(screen().contains("[button_receive]"));
    }

    @Test
    public void complainIsStoredAndAcknowledged() throws Exception {
        openOrder("INV-0001");
        run("tap button_complain", "type give_complain_note Kemasan penyok", "tap button_give_complain");
        assertEquals("OrderSubmittedActivity", top());
        // The complaint row is keyed by the order's store id and holds the typed note. Finishing
        // the acknowledgement returns to the order detail.
        JSONObject complaint = row("complaints", "order_uid", "ord-shipped");
        assertEquals("Kemasan penyok", complaint.getString("note"));
        run("tap button_finish");
        assertEquals("OrderDetailActivity", top());
    }

    @Test
    public void aReceivedOrderIsPromptedForReviewOnTheNextStart() throws Exception {
        openOrder("INV-0001");
        run("tap button_receive");
        // A second launch after receiving must open the review prompt for that order first.
        // rating_layout/4 picks the fourth star, stored as rating 4, after which the order is
        // marked reviewed and the home screen shows.
        phone.launch();
        assertEquals("OrderGiveReviewActivity", top());
        assertShows("[order_no] INV-0001");
        run("tap rating_layout/4", "type give_review_note Kopinya enak", "tap button_give_review");
        JSONObject review = row("reviews", "order_uid", "ord-shipped");
        assertEquals(4, review.getInt("rating"));
        assertEquals("Kopinya enak", review.getString("note"));
        assertTrue(order("ord-shipped").getBoolean("reviewed"));
        assertEquals("AppViewActivity", top());
    }

    @Test
    public void cancelClosesTheDriverOrder() throws Exception {
        openOrder("INV-0002");
        run("tap button_cancel", "tap Yes");
        // Cancelling moves the courier order to status 5, shown as closed, and hides the cancel
        // button.
        assertEquals(5, order("ord-courier").getInt("status"));
        assertShows("Order closed");
        assertFalse(screen().contains("[button_cancel]"));
    }

    @Test
    public void findDriverStartsTheSearch() throws Exception {
        // The flag is cleared first, so the tap is what must set it again.
        order("ord-courier").put("searching", false);
        openOrder("INV-0002");
        run("tap button_driver_find");
        assertEquals("OrderDriverFindActivity", top());
        assertTrue(order("ord-courier").getBoolean("searching"));
        run("tap button_finish");
        assertEquals("OrderDetailActivity", top());
    }

    @Test
    public void driverTakesAJobFromTheWaitingList() throws Exception {
        openDriverMenu();
        run("tap INV-0002", "tap button_confirm_driver");
        // Confirming stores the driver on the order. The waiting list is then empty, and reopening
        // the driver menu shows the job as active.
        assertEquals("usr-sopir", order("ord-courier").getString("driver_uid"));
        assertShows("Budi Santoso", "[button_done_driver]", "[button_cancel_driver]");
        run("back");
        assertShows("No orders");
        run("back", "menu driver");
        assertShows("Active order INV-0002");
    }

    @Test
    public void driverFinishesTheJob() throws Exception {
        openDriverMenu();
        run("tap INV-0002", "tap button_confirm_driver", "tap button_done_driver", "tap Yes");
        // Finishing sets status 4, and the driver's account then counts one finished order.
        assertEquals(4, order("ord-courier").getInt("status"));
        assertShows("Order finished");
        assertFalse(screen().contains("[button_done_driver]"));
        run("back", "back", "menu account");
        assertShows("1 orders finished");
    }

    @Test
    public void driverDropsTheJobAndTheSearchRestarts() throws Exception {
        openDriverMenu();
        run("tap INV-0002", "tap button_confirm_driver", "tap button_cancel_driver", "tap Yes");
        assertEquals("OrderDriverFindActivity", top());
        JSONObject order = order("ord-courier");
        // Dropping removes driver_uid, records the driver as the first entry of the dropped array,
        // and sets searching again.
        assertFalse(order.has("driver_uid"));
        assertEquals("usr-sopir", order.getJSONArray("dropped").getString(0));
        assertTrue(order.getBoolean("searching"));
    }

    @Test
    public void driverHistoryListsTheDriversJobs() throws Exception {
        // Preset as this driver's finished job, so the history tab has a row to list.
        order("ord-courier").put("driver_uid", "usr-sopir").put("status", 4);
        openDriverMenu();
        run("tap History");
        assertShows("INV-0002\nJl. Melati 5, Tebet\nBlok M Square\n4.2 km\nOrder finished");
    }

    @Test
    public void chatFromTheHomeMenuWritesToTheApp() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("menu chat", "type msg_input Apakah buka hari ini?", "tap btn_send");
        assertEquals("ConversationActivity", top());
        assertShows("Jasa", "Budi Santoso\nApakah buka hari ini?");
        // A chat opened from the home menu is addressed to the app account.
        assertEquals("app-jasa", row("messages", "from_uid", "usr-budi").getString("to_uid"));
        // Holding the bubble and confirming deletes the message on the server and removes it from
        // the screen.
        run("hold message_bubble", "tap Yes");
        assertNull(row("messages", "from_uid", "usr-budi"));
        assertFalse(screen().contains("Apakah buka hari ini?"));
    }

    @Test
    public void aPushReloadsTheOpenConversation() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("menu chat");
        // The other side answers meanwhile; the push service tells the phone.
        server.store.table("messages").put(new JSONObject().put("view_uid", "msg-reply").put("from_uid", "app-jasa")
                .put("to_uid", "usr-budi").put("text", "Buka sampai jam 9").put("date", "2024-06-01 10:00"));
        // The message is already on the server, but the open conversation shows it only after the
        // push.
        assertFalse(screen().contains("Buka sampai jam 9"));
        run("push type=message");
        assertShows("Jasa\nBuka sampai jam 9");
    }

    @Test
    public void theOpenConversationKeepsUpAfterLeavingGoingBackAndTurning() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("menu chat", "leave", "return");
        // The conversation must keep receiving pushes after leaving and returning, after being
        // made anew, and after a turn.
        reply("msg-reply", "Buka sampai jam 9");
        run("push type=message");
        assertShows("Jasa\nBuka sampai jam 9");
        overAndBack();
        assertShows("Jasa\nBuka sampai jam 9");
        run("rotate");
        reply("msg-reply-2", "Tutup hari Minggu");
        run("push type=message");
        // The phone lays out no screen made anew by a turn, so the list's rows are read from its adapter.
        assertEquals(2, ((ListView) phone.find("list")).getAdapter().getCount());
    }

    @Test
    public void leavingTheChatWhileItLoadsOrUploadsStopsNothing() throws Exception {
        reply("msg-reply", "Buka sampai jam 9");
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // The chat load is cut off by leaving. On return the stored reply must show.
        runUnanswered("menu chat", "leave");
        run("return");
        assertShows("Jasa\nBuka sampai jam 9");
        run("tap btn_photo");
        // The upload of the picked image is cut off by leaving. On return no upload progress must
        // remain.
        runUnanswered("pick " + picture(), "leave");
        run("return");
        assertFalse(screen().contains("Uploading image"));
    }

    @Test
    public void chatFromAnOrderWritesToItsDriver() throws Exception {
        order("ord-courier").put("driver_uid", "usr-sopir").put("searching", false);
        openOrder("INV-0002");
        run("tap driver_message");
        ((EditText) phone.find("msg_input")).setText("   ");
        run("tap btn_send");
        assertEquals("input must not be empty", toast());
        run("type msg_input Saya di depan", "tap btn_send");
        assertShows("Agus Sopir", "Budi Santoso\nSaya di depan");
        // From an order the chat goes to the order's driver, not to the app.
        assertEquals("usr-sopir", row("messages", "from_uid", "usr-budi").getString("to_uid"));
    }

    @Test
    public void ordersLoadAgainAfterLeavingBeforeTheyCame() {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("menu account", "tap account_balance_total");
        // Each load is cut off by leaving. On return the order, the tracking steps and the payment
        // total must load again, and the receive button must be usable again.
        runUnanswered("tap INV-0001", "leave");
        run("return");
        assertShows("Order shipped", "Kopi Arabika 250g");
        runUnanswered("tap button_track", "leave");
        run("return");
        assertShows("JNE0000001", "Paket dalam perjalanan ke Tebet");
        run("back");
        runUnanswered("tap view_detail", "leave");
        run("return");
        assertShows("Total\nIDR\n128,123");
        run("back");
        runUnanswered("tap button_receive; leave");
        run("return");
        assertTrue(phone.find("button_receive").isEnabled());
    }

    @Test
    public void ordersScreensMadeAnewShowWhatTheyLoaded() {
        openOrder("INV-0001");
        // Each order screen is made anew after loading and must still show its data.
        overAndBack();
        assertShows("Kopi Arabika 250g", "JNE0000001", "[button_receive]");
        run("tap button_track");
        overAndBack();
        assertShows("JNE0000001", "Paket dalam perjalanan ke Tebet");
        run("back", "tap view_detail");
        overAndBack();
        assertShows("Shipping\nIDR\n18,000", "Total\nIDR\n128,123");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingWhileTheComplaintImagesUploadLetsItBeSentAgain() throws Exception {
        // The server holds each image save until the latch is released or 10 seconds pass, so the
        // upload is still running when the screen is left.
        CountDownLatch answer = new CountDownLatch(1);
        server.on("save_image", request -> {
            answer.await(10, TimeUnit.SECONDS);
            return new JSONObject();
        });
        openOrder("INV-0001");
        run("tap button_complain", "type give_complain_note Kemasan penyok", "tap Pick a photo", "pick " + picture(),
                "tap Pick a photo 2", "pick " + picture(), "tap button_give_complain");
        assertTrue(screen().contains("Uploading image"));
        run("leave");
        // Released only after leaving, so the answer arrives while the screen is away.
        answer.countDown();
        run("return");
        // On return the complaint screen is still open, its progress text is gone and its send
        // button is enabled, so the complaint can be sent again.
        assertEquals("OrderGiveComplainActivity", top());
        assertFalse(screen().contains("Uploading image"));
        assertTrue(phone.find("button_give_complain").isEnabled());
    }

    @Test
    public void theReviewWaitsForItsOrder() throws Exception {
        // Status 4 makes the order finished, so the review button is offered.
        order("ord-shipped").put("status", 4);
        openOrder("INV-0001");
        // A review tap made offline must not lose the way to the review: once online the order_no
        // tap lands on the review screen. Then a review load cut off by leaving must still fill
        // the screen on return.
        run("offline", "tap button_give_review", "online", "tap order_no");
        assertEquals("OrderGiveReviewActivity", top());
        run("back");
        runUnanswered("tap button_give_review", "leave");
        run("return");
        assertShows("[order_no] INV-0001");
    }

    @Test
    public void theDriverScreenRecoversFromAMissingPlaceOrLeaving() throws Exception {
        openDriverMenu();
        run("allow", "tap button_update");
        // A location update refused for lack of permission shows this toast and leaves the button
        // enabled for another try.
        assertEquals("Location permission is needed; allow it and try again", toast());
        assertTrue(phone.find("button_update").isEnabled());
        run("back");
        // The driver screen's load is cut off by leaving. On return the vehicle and the waiting
        // job must still show.
        runUnanswered("menu driver", "leave");
        run("return");
        assertShows("B 1234 XY", "INV-0002\nJl. Melati 5, Tebet");
    }

    // Rules and error paths the jobs rest on.

    @Test
    public void mistakesAreCaughtOnThePhone() throws Exception {
        // The order is made finished so both the complaint and the review forms are reachable.
        // Each form refuses to send when its required part is missing, and no row is stored.
        order("ord-shipped").put("status", 4);
        openOrder("INV-0001");
        run("tap button_complain", "tap button_give_complain");
        assertEquals("Write your complaint first", toast());
        assertNull(row("complaints", "order_uid", "ord-shipped"));
        run("back", "tap button_give_review", "type give_review_note Tanpa bintang", "tap button_give_review");
        assertEquals("Choose a rating first", toast());
        assertNull(row("reviews", "order_uid", "ord-shipped"));
    }

    @Test
    public void offlineTheMoveIsNotSent() throws Exception {
        openOrder("INV-0001");
        // Offline, the receive is not sent, and the order keeps its shipped status 3.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run("tap button_receive");
        assertEquals("No internet connection", toast());
        assertEquals(3, order("ord-shipped").getInt("status"));
    }

    @Test
    public void customerMovesTheStatusNoLongerAllowsAreRefused() throws Exception {
        openOrder("INV-0001");
        // The stored status changes after the screen loaded, so the phone offers a move the server
        // must refuse.
        order("ord-shipped").put("status", 4);
        run("tap button_receive");
        assertEquals("This cannot be done with the order now", toast());
        run("back", "tap INV-0002");
        // With a driver assigned and driver_cancel_flag 0, cancelling is refused and the status
        // stays 0. Reopened, the order shows its driver and chat button and no cancel button.
        order("ord-courier").put("driver_uid", "usr-sopir").put("driver_cancel_flag", 0);
        run("tap button_cancel", "tap Yes");
        assertEquals("The order cannot be cancelled now", toast());
        assertEquals(0, order("ord-courier").getInt("status"));
        run("back", "tap INV-0002");
        assertShows("Agus Sopir", "[driver_message]");
        assertFalse(screen().contains("[button_cancel]"));
    }

    @Test
    public void aJobAnotherDriverTookIsRefusedAndClosed() throws Exception {
        openDriverMenu();
        // Another account takes the job before it is opened, and again between opening and
        // confirming. Both the open and the confirm must be refused, and the first refusal stays
        // on the driver info screen.
        order("ord-courier").put("driver_uid", "usr-toko");
        run("tap INV-0002");
        assertEquals("Another driver already took this order", toast());
        assertEquals("DriverInfoActivity", top());
        order("ord-courier").remove("driver_uid");
        run("back", "menu driver", "tap INV-0002");
        order("ord-courier").put("driver_uid", "usr-toko");
        run("tap button_confirm_driver");
        assertEquals("Another driver has taken this order", toast());
    }

    @Test
    public void aStaleLoginOrAGoneOrderIsRefused() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("menu account", "tap account_balance_total");
        // Drops the stored order at index 2 after the list has loaded, the one this test expects
        // behind INV-0003, so opening it must be refused as unknown.
        server.store.table("orders").remove(2);
        run("tap INV-0003");
        assertEquals("Unknown order", toast());
        run("back");
        // A token the server no longer matches makes the next order read refuse as logged out.
        row("accounts", "uid", "usr-budi").put("token", "tok-elsewhere");
        run("tap INV-0002");
        assertEquals("Please log in first", toast());
    }
}
