/*
 * Drives the app's outer screens from start to finish. Each test first changes server rows with
 * row(...) where it needs to, then starts the app with phone.launch(). It then acts through run
 * commands and checks the screen text, the activity on top, that activity's intent extras or the
 * last toast. Several tests launch twice: the first start signs in or saves the home, and the
 * second shows what that changed.
 */
package com.evdevel.jasauploadapkplaystore.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evdevel.jasauploadapkplaystore.AppTest;
import com.evdevel.jasauploadapkplaystore.R;
import com.evdevel.jasauploadapkplaystore.act.ap.SearchAct;
import com.evdevel.jasauploadapkplaystore.act.itm.ItemViewActivity;
import com.evdevel.jasauploadapkplaystore.hlp.AppUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell's jobs: start, home components, login demand, menus, search, links, review prompts, driver location. */
public class ShellTest extends AppTest {

    /**
     * Looked up again on each call, since taps, menus and launches put new activities on top.
     */
    private Activity top() {
        return phone.top();
    }

    /**
     * Expected messages come from the app's resources, so the checks follow the resource text
     * instead of copying it.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsTheSeededHomeWithTitleAndFirstTab() throws Exception {
        // The row is changed before launch so that the first load already reads it.
        row("apps", "uid", "app-jasa").put("search_bar_flag", 0);
        phone.launch();
        String screen = screen();
        assertTrue(screen, screen.startsWith("== AppViewActivity"));
        assertTrue(screen, screen.contains("\nJasa\n"));
        assertTrue(screen, screen.contains("Beranda\nSelamat datang di Jasa"));
    }

    @Test
    public void listLoadsMorePagesUntilTheLast() {
        phone.launch();
        run("tap Toko");
        assertFalse(screen().contains("Gula Aren"));
        // Before this tap the list lacks the item. After it the next page is shown, and the reload
        // button is gone, which marks that page as the last.
        run("tap reload_button");
        String screen = screen();
        assertTrue(screen, screen.contains("Gula Aren 500g"));
        assertFalse(screen, screen.contains("[reload_button]"));
    }

    @Test
    public void componentsShowTheirContent() {
        phone.launch();
        run("tap Lokasi");
        // The anonymous callback can only assign to an effectively final local, so the map is
        // passed out through an AtomicReference.
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) top().findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map.set(googleMap);
            }
        });
        // getMapAsync posts its callback to the main looper and returns first, so map stays null
        // until settle lets the looper run.
        phone.settle();
        assertEquals("Lokasi", map.get().getMarkers().get(0).getTitle());
        // Doubles are compared with a tolerance of 1e-6 degrees.
        assertEquals(-6.2088, map.get().getMarkers().get(0).getPosition().latitude, 1e-6);

        run("tap Ketentuan");
        WebView web = (WebView) top().findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:18080/terms", shadowOf(web).getLastLoadedUrl());
        // The web view must refuse mixed content on its page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        run("tap Kontak");
        assertTrue(screen().contains("Telepon"));
        run("tap Telepon");
        // Tapping the phone entry opens a VIEW intent with a tel: URI rather than placing the call
        // itself.
        assertTrue(screen().contains("(opens) android.intent.action.VIEW tel:+622155501000"));
    }

    @Test
    public void drawerLayoutSwitchesItemsAndWhiteLabelStartsWithSplash() throws Exception {
        row("apps", "uid", "app-jasa").put("layout_type", 2).put("white_label_flag", 1);
        phone.launch();
        // In the drawer layout, items are reached by opening the menu before tapping them.
        run("tap Open menu", "tap Kontak");
        assertTrue(screen(), screen().contains("Telepon"));
        phone.launch();
        assertTrue(screen(), screen().contains("Selamat datang di Jasa"));
    }

    @Test
    public void serverDemandedLoginLoadsHomeAfterLoginAndCancelClosesTheApp() throws Exception {
        row("apps", "uid", "app-jasa").put("need_login", 1);
        phone.launch();
        assertEquals("LoginActivity", top().getClass().getSimpleName());
        assertEquals(text(R.string.need_login_view), toast());
        // Backing out of a login the server demands closes the app, rather than showing the home
        // without a login.
        run("back");
        assertTrue(phone.isClosed());
        phone.launch();
        run("type login_email budi@jasa.test", "type login_password rahasia1", "tap login_button");
        assertTrue(screen(), screen().startsWith("== AppViewActivity") && screen().contains("Beranda"));
    }

    @Test
    public void menusFollowTheLoginAndOpenTheirScreens() {
        phone.launch();
        assertTrue(screen().contains("[login]"));
        logIn("budi@jasa.test", "rahasia1");
        // After login the ct entry appears and the login entry is gone.
        assertTrue(screen().contains("[ct]") && !screen().contains("[login]"));
        run("menu info");
        assertTrue(screen().contains(text(R.string.disclaimer_title)));
        run("back", "menu ct");
        assertEquals("CheckoutActivity", top().getClass().getSimpleName());
        run("back", "menu chat");
        assertEquals("ConversationActivity", top().getClass().getSimpleName());
        // Chat opens a conversation whose target is the app's own uid, taken from resources.
        assertEquals(text(R.string.app_view_uid), top().getIntent().getStringExtra(AppUtils.EXTRA_TARGET_ID));
        run("back", "menu account");
        assertEquals("AccountActivity", top().getClass().getSimpleName());
    }

    @Test
    public void searchAndSharedLinksOpenTheirScreens() {
        phone.launch();
        // The search intent goes to the running app, which opens the search screen with the query
        // passed along as an extra.
        phone.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "kopi"));
        assertTrue(top() instanceof SearchAct);
        assertEquals("kopi", top().getIntent().getStringExtra(AppUtils.EXTRA_SEARCH_QUERY));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/s/app-jasa/prd-kopi"));
        // The link is addressed to the home activity, which passes it on. The item screen gets the
        // last path segment, here prd-kopi, as the shared item uid.
        link.setClassName(RuntimeEnvironment.getApplication(), "com.evdevel.jasauploadapkplaystore.act.ap.AppViewActivity");
        phone.open(link);
        assertTrue(top() instanceof ItemViewActivity);
        assertEquals("prd-kopi", top().getIntent().getStringExtra(AppUtils.EXTRA_SHARED_ITEM_UID));
    }

    @Test
    public void finishedOrdersPromptForReviewUntilReviewed() throws Exception {
        row("orders", "unique_id", "ord-shipped").put("status", 4);
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // The order row was set before these launches, and the prompt shows only on the launch
        // after login.
        phone.launch();
        assertEquals("OrderGiveReviewActivity", top().getClass().getSimpleName());
        assertEquals("ord-shipped", top().getIntent().getStringExtra(AppUtils.EXTRA_ORDER_ID));

        // Once the order is marked reviewed, the next launch lands on the home instead of the
        // prompt.
        row("orders", "unique_id", "ord-shipped").put("reviewed", true);
        phone.launch();
        assertEquals("AppViewActivity", top().getClass().getSimpleName());
    }

    @Test
    public void failedLoadShowsTheSavedHome() {
        phone.launch();
        server.stop();
        // The first launch saved the home. With the server stopped, this launch shows that saved
        // home together with the no-connection toast.
        phone.launch();
        assertEquals(text(R.string.no_connection_error_load_old_data), toast());
        assertTrue(screen().contains("Selamat datang di Jasa"));
    }

    @Test
    public void offlineStartShowsTheSavedHome() {
        phone.launch();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and stopping the server means
        // nothing would answer anyway.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        phone.launch();
        assertEquals(text(R.string.no_connection_error_load_old_data), toast());
        assertTrue(screen().contains("Selamat datang di Jasa"));
    }

    @Test
    public void driverMenuReportsTheDriversLocation() throws Exception {
        phone.launch();
        logIn("sopir@jasa.test", "rahasia3");
        phone.launch();
        // Without location permission the driver's launch only shows the error toast.
        assertEquals(text(R.string.permission_location_error), toast());

        // The driver allows it and opens the app again.
        run("allow", "location -6.25 106.8");
        phone.launch();
        // After permission is granted and a fix is set, the next launch stores the latitude as
        // text on the driver's account row.
        assertEquals("-6.25", row("accounts", "uid", "usr-sopir").getString("driver_lat"));
    }
}
