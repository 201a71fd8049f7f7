/*
 * Drives the account features end to end through user commands. It covers logging in and signing
 * up, e-mail verification, profile and photo editing, balance top-up and withdrawal, the order
 * list, password and address settings, driver sign-up and cancelling, logout, refused forms and
 * the offline retry. Each test starts from the fresh phone and backend the base class makes, and
 * most reach the account screen through openAccount. Each test then checks the foreground
 * activity, the printed screen or the latest toast, and the backend rows the action should have
 * written. Verification codes are read from the account row, as the test cannot read mail.
 */
package com.evdevel.jasauploadapkplaystore.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.evdevel.jasauploadapkplaystore.AppTest;
import com.evdevel.jasauploadapkplaystore.hlp.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each run from the home screen as a user would, against the backend stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

    /**
     * Returns the stored accounts row whose email column matches; tests change it before the app
     * reads it and read it afterwards to see what the server saved.
     */
    private JSONObject account(String email) {
        return row("accounts", "email", email);
    }

    /**
     * Launch has to come first, since logIn starts from the home screen's menu. With a verified
     * account, the menu's account item then opens the account screen.
     */
    private void openAccount(String email, String password) {
        phone.launch();
        logIn(email, password);
        run("menu account");
    }

    /**
     * Types one character into each box, from verify_input_1 to verify_input_5. The code needs at
     * least five characters or charAt throws, and any past the fifth are ignored; for example
     * "54321" puts 5 in box 1 and 1 in box 5.
     */
    private void typeCode(String code) {
        for (int i = 0; i < 5; i++) {
            run("type verify_input_" + (i + 1) + " " + code.charAt(i));
        }
    }

    /**
     * Names the foreground activity by its simple class name, so tests compare it with a plain
     * string such as "AccountActivity".
     */
    private String top() {
        return phone.top().getClass().getSimpleName();
    }

    @Test
    public void logInFromTheHomeMenuThenOpenTheAccount() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // The token SessionManager saved on the phone must equal the backend's token for the
        // account, which shows the login stored the session.
        assertEquals(account("budi@jasa.test").getString("token"), new SessionManager(phone.top()).getToken());
        String screen = screen();
        assertTrue(screen, screen.startsWith("== AccountActivity"));
        // The profile lines and the balance must appear as consecutive printed lines, with the
        // seeded balance reading IDR 250,000.
        assertTrue(screen, screen.contains("Budi Santoso\nbudi\nPelanggan\nJasa\n[account_balance_total] IDR 250,000"));
    }

    @Test
    public void signUpFromTheLoginScreenThenVerifyTheMailedCode() throws Exception {
        phone.launch();
        run("menu login", "tap login_link_to_register", "type register_name Sari", "type register_username sari",
                "type register_email sari@jasa.test", "type register_password rahasia5", "tap register_button");
        assertEquals("VerifyEmailActivity", top());
        // The code comes from the new account's verification_code column, as the user would copy
        // it from the mailed message.
        typeCode(account("sari@jasa.test").getString("verification_code"));
        assertEquals("Your e-mail is verified", toast());
        assertEquals(1, account("sari@jasa.test").getInt("email_verified"));
        // Sign-up counts as the login: the home screen's menu now opens the new account.
        run("menu account");
        assertTrue(screen(), screen().contains("Sari\nsari\n"));
    }

    @Test
    public void leavingWhileTheSignUpOrTheCodeIsSentLetsTheUserTryAgain() throws Exception {
        phone.launch();
        // The chained command taps register and leaves before the sign-up answer is handled;
        // return brings the form back.
        run("menu login", "tap login_link_to_register", "type register_name Sari", "type register_username sari",
                "type register_email sari@jasa.test", "type register_password rahasia5",
                "tap register_button; leave", "return");
        // Back on the form, the progress message must be gone, so the user is not stuck behind it.
        assertFalse(screen(), screen().contains("Creating your account"));
        // The retry uses a new username and e-mail, so it cannot be refused as a duplicate,
        // whether or not the first sign-up reached the backend.
        run("type register_username sari2", "type register_email sari2@jasa.test", "tap register_button");
        assertEquals("VerifyEmailActivity", top());
        // Typing the fifth digit of a wrong code and leaving at once cuts off the check. After
        // return, the last box and the validate button must be usable again.
        run("type verify_input_1 1", "type verify_input_2 2", "type verify_input_3 3", "type verify_input_4 4",
                "type verify_input_5 5; leave", "return");
        assertFalse(screen(), screen().contains("Checking"));
        assertTrue(phone.find("verify_input_5").isEnabled() && phone.find("validate_button").isEnabled());
        typeCode(account("sari2@jasa.test").getString("verification_code"));
        assertEquals(1, account("sari2@jasa.test").getInt("email_verified"));
    }

    @Test
    public void resendTheVerificationCodeFromTheAccount() throws Exception {
        // The account is marked unverified before launch, so the login below sends the user to the
        // code screen.
        account("budi@jasa.test").put("email_verified", 0);
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // The login opens the code screen for an unverified e-mail; the user leaves it for later.
        assertEquals("VerifyEmailActivity", top());
        // back leaves the code screen; on the account screen the warning offers to resend the
        // code, and Yes confirms.
        run("back", "menu account", "tap email_verified_warning", "tap Yes");
        assertEquals("A verification code was sent to budi@jasa.test", toast());
        typeCode(account("budi@jasa.test").getString("verification_code"));
        assertEquals("AccountActivity", top());
        // Once the code is verified, the account screen comes back without the warning.
        assertFalse(screen(), screen().contains("email_verified_warning"));
        assertEquals(1, account("budi@jasa.test").getInt("email_verified"));
    }

    @Test
    public void editTheProfileNameAndPhoto() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // Edit mode opens first; tapping the photo starts picking and cropping an image.
        run("tap button_edit_profile", "tap account_photo");
        // The cropper asks the system for an image; the user picks one.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a blank 600 by 400 PNG at full quality, for the pick command to hand back as
            // the chosen image.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // menu check saves the profile, and the account screen then shows the new name above the
        // username.
        run("pick " + picked, "type account_name Budi Baru", "menu check");
        assertEquals("AccountActivity", top());
        assertTrue(screen(), screen().contains("Budi Baru\nbudi\n"));
        assertEquals("Budi Baru", account("budi@jasa.test").getString("name"));
        // The stored photo name must match photo-...jpg, so a JPEG name is expected even though a
        // PNG was picked.
        assertTrue(account("budi@jasa.test").getString("photo").matches("photo-.*\\.jpg"));
    }

    @Test
    public void topUpAndWithdrawTheBalance() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // Tapping the button label presses the dialog's button; the toast carries the new order
        // number.
        run("tap account_balance_topup", "type balance_amount 50000", "tap Top up");
        assertTrue(toast(), toast().matches("Top-up order INV-\\d+ was made"));
        run("tap account_balance_withdraw", "type balance_amount 10000", "type balance_note BCA 123 Budi",
                "tap Withdraw");
        assertTrue(toast(), toast().matches("Withdrawal order INV-\\d+ was made"));
        // 250,000 minus the 10,000 withdrawn gives 240,000, so the 50,000 top-up order has not
        // raised the balance.
        assertEquals(240000, account("budi@jasa.test").getInt("balance"));
        // The order of type 5 is the withdrawal; its note holds the bank details typed in the
        // dialog and its amount the 10,000.
        JSONObject withdrawal = row("orders", "type", 5);
        assertEquals("BCA 123 Budi", withdrawal.getString("note"));
        assertEquals(10000, withdrawal.getInt("amount"));
    }

    @Test
    public void seeTheOwnOrdersFromTheBalance() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // Tapping the balance opens the balance activity with the account's orders.
        run("tap account_balance_total");
        String screen = screen();
        // In the next check, (?s) lets .* span line breaks, so the pattern only asks that the
        // three order numbers appear in descending order after the header.
        assertTrue(screen, screen.startsWith("== AccountBalanceAct"));
        // Newest first; only the buyer's own orders.
        assertTrue(screen, screen.matches("(?s).*INV-0003\n.*INV-0002\n.*INV-0001\n.*"));
    }

    @Test
    public void changeThePasswordInTheSettings() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // The password tab takes the old password, then the new one twice; menu check saves and
        // returns to the account screen.
        run("tap button_edit_setting", "tap Password", "type old_password rahasia1", "type new_password rahasia9",
                "type repeat_password rahasia9", "menu check");
        assertEquals("AccountActivity", top());
        // The accounts row's password column must now hold the new password.
        assertEquals("rahasia9", account("budi@jasa.test").getString("password"));
    }

    @Test
    public void changeTheAddressWithTheRegionPickers() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // Province, city and district are picked in that order from their picker buttons, then
        // menu check saves.
        run("tap button_edit_setting", "type address_address Jl. Dago 12", "tap address_province_button",
                "tap Jawa Barat", "tap address_city_button", "tap Kota Bandung", "tap address_district_button",
                "tap Coblong", "menu check");
        assertEquals("AccountActivity", top());
        JSONObject address = row("user_addresses", "account_uid", "usr-budi");
        assertEquals("Jl. Dago 12", address.getString("street_address"));
        // The picked names are stored as ids, Jawa Barat as province 2 and Coblong as district
        // 211, while the city is stored by name.
        assertEquals(2, address.getInt("province_id"));
        assertEquals("Kota Bandung", address.getString("city_name"));
        assertEquals(211, address.getInt("district_id"));
    }

    @Test
    public void changeTheDeliveryAddressFromTheCart() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // plus puts a product in the cart from the home screen, See cart opens it, and
        // update_address opens an address form from the cart.
        run("tap plus", "tap See cart", "tap update_address", "type address_address Jl. Sabang 3",
                "tap address_city_button", "tap Kota Jakarta Pusat", "tap address_district_button", "tap Menteng",
                "menu check");
        // Saving returns to the cart, which prints the new street and the phone, then the province
        // kept from before with the new city and district.
        assertEquals("CartActivity", top());
        assertTrue(screen(), screen().contains("Jl. Sabang 3\n081234567890\nDKI Jakarta\nKota Jakarta Pusat\nMenteng"));
        // Menteng is stored as district 121.
        assertEquals(121, row("user_addresses", "account_uid", "usr-budi").getInt("district_id"));
    }

    @Test
    public void theAddressFormLeftWhileItLoadsLoadsItOnReturn() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // The phone turns as the form opens, and the user leaves before the address has come.
        run("tap plus", "tap See cart", "tap update_address", "rotate; leave", "return",
                "type address_address Jl. Sabang 3", "menu check");
        // Although the user left while the form loaded, returning loads it, so the typed street is
        // saved and the cart comes back.
        assertEquals("CartActivity", top());
        assertEquals("Jl. Sabang 3", row("user_addresses", "account_uid", "usr-budi").getString("street_address"));
    }

    @Test
    public void registerAsADriverFromTheSettings() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // The register button stays after a look at the region picker.
        run("tap button_edit_setting", "tap address_province_button", "tap DKI Jakarta", "tap driver_button",
                "type driver_license_plate B 1 AB",
                "type driver_model Vario", "tap button_apply");
        // The first apply is refused until location permission is granted.
        assertEquals("Location permission is needed; allow it and try again", toast());
        // allow grants the permission, and location sets the device fix that the application then
        // sends.
        run("allow", "location -6.2 106.8", "tap button_apply");
        assertEquals("Your application waits for approval", toast());
        JSONObject budi = account("budi@jasa.test");
        // Status 1 marks the pending application; the plate and the latitude are stored, the
        // latitude as the string "-6.2".
        assertEquals(1, budi.getInt("driver_status"));
        assertEquals("B 1 AB", budi.getString("license_plate"));
        assertEquals("-6.2", budi.getString("driver_lat"));
    }

    @Test
    public void stopBeingADriverFromTheSettings() throws Exception {
        openAccount("sopir@jasa.test", "rahasia3");
        // For the seeded driver account, the settings' cancel button asks for confirmation and Yes
        // sends it.
        run("tap button_edit_setting", "tap button_cancel", "tap Yes");
        assertEquals("You are no longer a driver", toast());
        assertEquals("AccountActivity", top());
        // driver_status goes back to 0.
        assertEquals(0, account("sopir@jasa.test").getInt("driver_status"));
    }

    @Test
    public void logOutThenLeaveTheLoginScreen() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // Logging out replaces the account screen with the login screen.
        run("tap button_logout");
        assertEquals("LoginActivity", top());
        run("back");
        // The account screen is gone; a fresh home screen shows the login item again.
        assertEquals("AppViewActivity", top());
        assertTrue(screen(), screen().contains("[login]"));
        // The saved session is cleared as well.
        assertFalse(new SessionManager(phone.top()).isLoggedIn());
    }

    @Test
    public void logInAndSignUpRefuseMissingOrWrongCredentials() throws Exception {
        phone.launch();
        // Four refusals come in a row: no password, a wrong password, an e-mail already taken, and
        // a three-character password. The register screen stays open.
        run("menu login", "type login_email budi@jasa.test", "tap login_button");
        assertEquals("Please enter your e-mail or username and password", toast());
        run("type login_password salah", "tap login_button");
        assertEquals("Wrong e-mail or password", toast());
        run("tap login_link_to_register", "type register_email budi@jasa.test", "type register_password rahasia9",
                "tap register_button");
        assertEquals("This e-mail is already registered", toast());
        run("type register_email baru@jasa.test", "type register_password abc", "tap register_button");
        assertEquals("The password must be at least 6 characters", toast());
        assertEquals("RegisterActivity", top());
    }

    @Test
    public void theCodeScreenRefusesAnIncompleteOrWrongCode() throws Exception {
        // Sets a known code, 12345, on an unverified account, so that a different one can be
        // typed.
        account("budi@jasa.test").put("email_verified", 0).put("verification_code", "12345");
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // Only two of the five boxes are filled before validating, which is refused as incomplete.
        run("type verify_input_1 1", "type verify_input_2 2", "tap validate_button");
        assertEquals("Please fill in all five boxes", toast());
        typeCode("54321");
        assertEquals("Wrong verification code", toast());
        assertEquals("VerifyEmailActivity", top());
        // The wrong code leaves the account unverified and the user on the code screen.
        assertEquals(0, account("budi@jasa.test").getInt("email_verified"));
    }

    @Test
    public void theFormsCheckTheirFieldsBeforePosting() throws Exception {
        openAccount("budi@jasa.test", "rahasia1");
        // "Bu" has 2 characters, one short of the 3-character minimum, so the form shows the error
        // instead of saving.
        run("tap button_edit_profile", "type account_name Bu", "menu check");
        assertTrue(screen(), screen().contains("Name must be at least 3 characters"));
        // A new province clears the city and district it held.
        run("back", "tap button_edit_setting", "tap address_province_button", "tap Jawa Barat", "menu check");
        assertTrue(screen(), screen().contains("City must not be empty"));
        assertTrue(screen(), screen().contains("District must not be empty"));
        // Back from the picker, the password tab still asks for the old password.
        run("tap Password", "type old_password rahasia1", "type new_password rahasia9",
                "type repeat_password rahasia8", "menu check");
        // The old password is right but the repeat differs, so the field check stops the save.
        assertTrue(screen(), screen().contains("The passwords do not match"));
        // Now the repeat matches but the old password is wrong, and that refusal comes as a toast
        // rather than a field error.
        run("type old_password salah99", "type repeat_password rahasia9", "menu check");
        assertEquals("The old password is wrong", toast());
        // None of the refused forms saved anything: the province is still 1 and the password is
        // unchanged.
        assertEquals(1, row("user_addresses", "account_uid", "usr-budi").getInt("province_id"));
        assertEquals("rahasia1", account("budi@jasa.test").getString("password"));
    }

    @Test
    public void theAccountOfflineOffersARetry() throws Exception {
        phone.launch();
        logIn("budi@jasa.test", "rahasia1");
        // Robolectric's shadow of the connectivity service lets the test drop and restore the
        // active network. The current network info is kept so it can be put back.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the account screen shows the retry button instead of the
        // profile.
        run("menu account");
        assertTrue(screen(), screen().contains("[no_connection_button]"));
        assertFalse(screen(), screen().contains("Budi Santoso"));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network is restored, the retry loads the profile.
        run("tap no_connection_button");
        assertTrue(screen(), screen().contains("Budi Santoso"));
    }
}
