/*
 * Checks the refusals and branches under the item screens: unknown item or app ids in a shared
 * link, a lost network, a login token the server no longer accepts, blank comments, an item with
 * no reviews, and paged search. offline() cuts the emulated network partway through a test. Each
 * check then reads a toast, the screen dump or the server store.
 */
package com.evdevel.jasauploadapkplaystore.items;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.evdevel.jasauploadapkplaystore.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths the items jobs rest on. */
public class ItemRulesTest extends AppTest {

    /**
     * Clearing the active network info makes the connectivity service report no connection, which
     * is the state the app's online checks read.
     */
    private void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private void see(String text) {
        String screen = screen();
        assertTrue(text + " in\n" + screen, screen.contains(text));
    }

    @Test
    public void itemScreenRefusesUnknownItemsAndNeedsTheNetwork() {
        phone.launch();
        run("open http://127.0.0.1:18080/s/app-jasa/prd-hilang");
        assertEquals("Unknown item", toast());
        // An unknown item id is refused with a toast, and no buy button is offered.
        assertFalse(screen().contains("[button_buy]"));
        run("back", "back", "open http://127.0.0.1:18080/s/app-lain/prd-kopi");
        // A known item under an unknown app id is refused separately.
        assertEquals("Unknown app", toast());
        run("back", "back");
        offline();
        run("tap Kopi Arabika 250g");
        assertEquals("No internet connection", toast());
        // Opening the item offline must be refused and must leave the view uncounted.
        assertEquals(0, row("items", "view_uid", "prd-kopi").optInt("seen_count"));
    }

    @Test
    public void actionsNeedALoginThatTheServerStillKnows() throws Exception {
        phone.launch();
        run("tap Kopi Arabika 250g", "tap discussion_text", "tap add_discussion_fab");
        assertEquals("Please log in first", toast());
        assertEquals("ItemDiscussionActivity", phone.top().getClass().getSimpleName());
        run("back", "back");
        logIn("budi@jasa.test", "rahasia1");
        run("tap Kopi Arabika 250g");
        // Changing the token on the server leaves the phone holding one the server no longer
        // knows, so both the like and the buy must be refused as logged out.
        row("accounts", "uid", "usr-budi").put("token", "tok-elsewhere");
        // Clears recorded toasts so the next check reads only the toast raised by the following
        // tap.
        ShadowToast.reset();
        run("tap like_fab");
        assertEquals("Please log in first", toast());
        // After the refusal the like button must be usable again.
        assertTrue(phone.find("like_fab").isEnabled());
        ShadowToast.reset();
        run("tap button_buy");
        assertEquals("Please log in first", toast());
        assertEquals(0, server.store.table("carts").length());
    }

    @Test
    public void commentsMustHoldTextAndGoOutOnlyOnline() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        run("tap Kopi Arabika 250g", "tap discussion_text", "tap add_discussion_fab", "tap send_discussion");
        assertEquals("ItemDiscussionAddActivity", phone.top().getClass().getSimpleName());
        ((EditText) phone.find("comment")).setText("   ");
        run("tap send_discussion");
        assertEquals("comment must not be empty", toast());
        assertEquals("ItemDiscussionAddActivity", phone.top().getClass().getSimpleName());
        offline();
        run("type comment Masih ada?", "tap send_discussion");
        assertEquals("No internet connection", toast());
        // Offline, the comment is not sent: no row holds it and the table keeps its two rows.
        assertNull(row("discussions", "comment", "Masih ada?"));
        assertEquals(2, server.store.table("discussions").length());
    }

    @Test
    public void billLikeShowsTheNewCount() {
        phone.launch();
        logIn("toko@jasa.test", "rahasia2");
        run("tap Tagihan", "tap Pulsa 10.000", "tap like_fab");
        // After the seller likes the bill, the numbers shown after its price must read as in the
        // expected text.
        see("IDR 11,000\n0\n1\n1\n");
    }

    @Test
    public void itemWithoutReviewsSaysSo() {
        phone.launch();
        run("tap Layanan", "tap Servis AC", "tap review_text");
        assertEquals("ItemReviewActivity", phone.top().getClass().getSimpleName());
        see("No reviews yet");
    }

    @Test
    public void searchPagesAndKeepsTabsApart() {
        phone.launch();
        // A one-letter search matches many items, but its first page shows the coffee without the
        // palm sugar. The reload button adds the next page, and the Bills tab lists bill items
        // apart from products.
        run("type search_src_text a", "submit search_src_text");
        see("Kopi Arabika 250g");
        assertFalse(screen().contains("Gula Aren 500g"));
        run("tap search_product_reload_button");
        see("Gula Aren 500g");
        run("tap Bills");
        see("Token Listrik 20.000");
    }
}
