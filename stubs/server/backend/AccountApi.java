/*
 * Part of the backend stand-in (see Server): the endpoints of the app's account screens (login, sign-up, e-mail
 * verification, profile, balance, password, address, region pickers, driver account).
 *
 * Tables of this part (seed-account.json):
 * - provinces {province_id, province}, cities {city_id, province_id, type, city_name},
 *   districts {subdistrict_id, city_id, subdistrict_name}: the region pickers' lists.
 * - user_addresses {account_uid, full_name, phone_number, street_address, province_id, province_name, city_id,
 *   city_name, district_id, district_name}: one delivery address per account (the cart reads it too).
 * It also keeps on the accounts rows: token, verification_code, email_verified, subscribe, username_change_count,
 * photo, balance, driver_status (0 none, 1 waiting, 2 approved), driver_order, driver_type, license_plate, model,
 * driver_lat, driver_lng. Top-ups and withdrawals are rows of the shared orders table (type 4 and 5).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Random;

final class AccountApi {

    /** The shortest password taken (the app's password forms ask the same). */
    private static final int PASSWORD_MIN_LENGTH = 6;
    /** Order types of a balance top-up and a withdrawal (model.Order.type). */
    private static final int ORDER_TOPUP = 4;
    private static final int ORDER_WITHDRAW = 5;
    /** Driver states: approved. */
    private static final int DRIVER_APPROVED = 2;

    private static final Random RANDOM = new Random();

    private AccountApi() {
    }

    static void register(Server server) {
        server.on("check_login", AccountApi::login);
        server.on("check_register", AccountApi::register);
        server.on("verify_email", AccountApi::verifyEmail);
        server.on("account_verify_email", AccountApi::sendVerifyEmail);
        server.on("load_account_profile", AccountApi::loadProfile);
        server.on("view_account_profile", AccountApi::viewProfile);
        server.on("update_account_profile", AccountApi::updateProfile);
        server.on("save_account_profile_photo", AccountApi::saveProfilePhoto);
        server.on("view_account_shopping", AccountApi::viewShopping);
        server.on("balance_topup", request -> balanceOrder(request, ORDER_TOPUP));
        server.on("balance_withdraw", request -> balanceOrder(request, ORDER_WITHDRAW));
        server.on("view_my_user_password", AccountApi::viewPassword);
        server.on("update_my_user_password", AccountApi::updatePassword);
        server.on("view_my_user_address", AccountApi::viewAddress);
        server.on("update_my_user_address", AccountApi::updateAddress);
        server.on("view_province", request -> regions(request, "province", "provinces", null, null, null));
        server.on("view_city", request -> regions(request, "city", "cities", "provinces", "province_id", "province"));
        server.on("view_district", request -> regions(request, "district", "districts", "cities", "city_id", "city"));
        server.on("view_app_driver", AccountApi::viewAppDriver);
        server.on("cancel_account_driver", AccountApi::cancelDriver);
        server.on("view_account_driver", AccountApi::viewAccountDriver);
        server.on("update_account_driver", AccountApi::updateDriver);
        server.on("update_account_driver_order", AccountApi::updateDriverOrder);
    }

    /** Checks e-mail and password; a fresh token, the driver flag and whether the e-mail still needs its code. */
    static JSONObject login(Request request) throws Exception {
        JSONObject account = request.store.find("accounts", "email", request.need("email"));
        if (account == null || !account.optString("password").equals(request.get("password"))) {
            throw new Server.Fault("Wrong e-mail or password");
        }
        account.put("token", request.store.newId("tok-"));
        return new JSONObject().put("token", account.get("token"))
                .put("driver_flag", account.optInt("driver_status") == DRIVER_APPROVED ? 1 : 0)
                .put("need_validate_email", account.optInt("email_verified") != 1);
    }

    /** A new account, logged in; its e-mail gets a code to verify. */
    static JSONObject register(Request request) throws Exception {
        Store store = request.store;
        String email = request.need("email");
        String username = request.get("username").trim();
        if (request.get("password").length() < PASSWORD_MIN_LENGTH) {
            throw new Server.Fault("The password must be at least " + PASSWORD_MIN_LENGTH + " characters");
        }
        if (store.find("accounts", "email", email) != null) {
            throw new Server.Fault("This e-mail is already registered");
        }
        if (!username.isEmpty() && store.find("accounts", "username", username) != null) {
            throw new Server.Fault("This username is taken");
        }
        JSONObject account = new JSONObject().put("uid", store.newId("usr-")).put("email", email)
                .put("password", request.get("password")).put("token", store.newId("tok-"))
                .put("username", username).put("name", request.get("name").trim())
                .put("phone", request.get("phone").trim()).put("email_verified", 0).put("driver_status", 0);
        store.table("accounts").put(account);
        mailCode(account);
        return new JSONObject().put("token", account.get("token")).put("need_validate_email", true);
    }

    /** The code from the last mail marks the e-mail verified. */
    static JSONObject verifyEmail(Request request) throws Exception {
        JSONObject account = request.account();
        if (!request.need("verification_code").equals(account.optString("verification_code"))) {
            throw new Server.Fault("Wrong verification code");
        }
        account.put("email_verified", 1).remove("verification_code");
        return message("Your e-mail is verified");
    }

    /** Mails a new code; type 1 tells the app to open the code screen. */
    static JSONObject sendVerifyEmail(Request request) throws Exception {
        JSONObject account = request.account();
        if (account.optInt("email_verified") == 1) {
            throw new Server.Fault("Your e-mail is already verified");
        }
        mailCode(account);
        return message("A verification code was sent to " + account.getString("email"))
                .put("verified_email_type", 1);
    }

    /** The account card: profile, balance of this app and driver figures. */
    static JSONObject loadProfile(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject app = app(request);
        JSONObject profile = pick(account, "photo", "username", "name", "bio", "balance_enabled", "balance",
                "currency", "email_verified", "rating");
        profile.put("balance_app", app.optString("name"));
        // Every account must verify its e-mail on this backend.
        profile.put("email_verification_required", 1);
        profile.put("type", account.optInt("driver_status") == DRIVER_APPROVED ? 2 : 0);
        int finished = 0;
        JSONArray orders = request.store.table("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (account.getString("uid").equals(order.optString("driver_uid"))
                    && order.optInt("status") == ShellApi.ORDER_FINISHED) {
                finished++;
            }
        }
        profile.put("order_finish_count", finished);
        return new JSONObject().put("profile", profile);
    }

    /** The profile form's fields. */
    static JSONObject viewProfile(Request request) throws Exception {
        return new JSONObject().put("account", pick(request.account(), "name", "email", "username", "phone", "bio",
                "subscribe", "username_change_count", "photo"));
    }

    /** Saves the form: the username can change once, an e-mail once set stays; view_uid and name for the photo. */
    static JSONObject updateProfile(Request request) throws Exception {
        Store store = request.store;
        JSONObject account = request.account();
        String username = request.need("username");
        String old = account.optString("username");
        if (!username.equals(old)) {
            if (account.optInt("username_change_count") > 0) {
                throw new Server.Fault("The username can be changed only once");
            }
            if (store.find("accounts", "username", username) != null) {
                throw new Server.Fault("This username is taken");
            }
            // Choosing a first username is no change.
            account.put("username", username).put("username_change_count", old.isEmpty() ? 0 : 1);
        }
        String email = request.get("email").trim();
        if (account.optString("email").isEmpty() && !email.isEmpty()) {
            if (store.find("accounts", "email", email) != null) {
                throw new Server.Fault("This e-mail is already registered");
            }
            account.put("email", email).put("email_verified", 0);
        }
        account.put("name", request.need("name")).put("phone", request.get("phone").trim())
                .put("bio", request.get("bio").trim()).put("subscribe", request.integer("subscribe", 0));
        return new JSONObject().put("account", new JSONObject().put("view_uid", account.get("uid"))
                .put("name", account.get("name")));
    }

    /** Takes the Base64 image as the account's new photo (served as a placeholder). */
    static JSONObject saveProfilePhoto(Request request) throws Exception {
        JSONObject account = request.account();
        if (!account.getString("uid").equals(request.need("view_uid"))) {
            throw new Server.Fault("Unknown account");
        }
        try {
            Base64.getMimeDecoder().decode(request.need("image"));
        } catch (IllegalArgumentException e) {
            throw new Server.Fault("The image cannot be read");
        }
        account.put("photo", request.store.newId("photo-") + "." + request.need("image_type"));
        return new JSONObject();
    }

    /** The caller's orders, newest first. */
    static JSONObject viewShopping(Request request) throws Exception {
        String uid = request.account().getString("uid");
        JSONArray mine = new JSONArray();
        JSONArray orders = request.store.table("orders");
        for (int i = orders.length() - 1; i >= 0; i--) {
            if (uid.equals(orders.getJSONObject(i).optString("buyer_uid"))) {
                mine.put(orders.getJSONObject(i));
            }
        }
        return new JSONObject().put("order", mine);
    }

    /** A top-up or withdrawal order of the amount; a withdrawal takes the money off the balance at once. */
    static JSONObject balanceOrder(Request request, int type) throws Exception {
        Store store = request.store;
        JSONObject account = request.account();
        JSONObject app = app(request);
        int amount = request.integer("amount", 0);
        if (amount <= 0) {
            throw new Server.Fault("Enter an amount above 0");
        }
        if (type == ORDER_WITHDRAW && amount > account.optDouble("balance", 0)) {
            throw new Server.Fault("The balance is not enough");
        }
        String note = type == ORDER_WITHDRAW ? request.need("note") : "";
        JSONObject order = new JSONObject().put("unique_id", store.newId("ord-")).put("order_no", store.newId("INV-"))
                .put("buyer_uid", account.get("uid")).put("customer_id", account.get("uid")).put("status", 0)
                .put("type", type).put("amount", amount).put("total_price", amount).put("note", note)
                .put("currency", account.optString("currency", "IDR"))
                .put("supplier_id", app.get("uid")).put("supplier_name", app.optString("name"));
        if (type == ORDER_WITHDRAW) {
            account.put("balance", account.optDouble("balance", 0) - amount);
        }
        store.table("orders").put(order);
        return message((type == ORDER_TOPUP ? "Top-up order " : "Withdrawal order ") + order.get("order_no")
                + " was made");
    }

    /** Whether the account has a password (updated 1) so the form asks for the old one. */
    static JSONObject viewPassword(Request request) throws Exception {
        boolean has = !request.account().optString("password").isEmpty();
        return new JSONObject().put("user_password", new JSONObject().put("updated", has ? 1 : 0));
    }

    static JSONObject updatePassword(Request request) throws Exception {
        JSONObject account = request.account();
        String password = account.optString("password");
        if (!password.isEmpty() && !password.equals(request.get("old_password"))) {
            throw new Server.Fault("The old password is wrong");
        }
        if (request.get("new_password").length() < PASSWORD_MIN_LENGTH) {
            throw new Server.Fault("The password must be at least " + PASSWORD_MIN_LENGTH + " characters");
        }
        account.put("password", request.get("new_password"));
        return message("Your password was changed");
    }

    /** The caller's address; an empty one (no region chosen) when none was saved. */
    static JSONObject viewAddress(Request request) throws Exception {
        JSONObject row = request.store.find("user_addresses", "account_uid", request.account().getString("uid"));
        JSONObject address = row == null ? new JSONObject() : new JSONObject(row.toString());
        address.remove("account_uid");
        return new JSONObject().put("user_address", address);
    }

    /** Saves the address; the district must lie in the city and the city in the province. */
    static JSONObject updateAddress(Request request) throws Exception {
        Store store = request.store;
        String uid = request.account().getString("uid");
        JSONObject province = store.need("provinces", "province_id", request.need("province"), "Choose a province");
        JSONObject city = store.need("cities", "city_id", request.need("city"), "Choose a city");
        JSONObject district = store.need("districts", "subdistrict_id", request.need("district"), "Choose a district");
        if (city.getInt("province_id") != province.getInt("province_id")
                || district.getInt("city_id") != city.getInt("city_id")) {
            throw new Server.Fault("The city or district is not in the chosen region");
        }
        JSONObject address = store.find("user_addresses", "account_uid", uid);
        if (address == null) {
            address = new JSONObject().put("account_uid", uid);
            store.table("user_addresses").put(address);
        }
        address.put("full_name", request.need("full_name")).put("phone_number", request.need("phone_number"))
                .put("street_address", request.need("address"))
                .put("province_id", province.get("province_id")).put("province_name", province.get("province"))
                .put("city_id", city.get("city_id"))
                .put("city_name", city.getString("type") + " " + city.getString("city_name"))
                .put("district_id", district.get("subdistrict_id"))
                .put("district_name", district.get("subdistrict_name"));
        return message("Your address was saved");
    }

    /** The rows of a region table, all or those under the posted id of a parent region, under the reply key. */
    static JSONObject regions(Request request, String key, String table, String parentTable, String parentKey,
            String param) throws Exception {
        JSONArray rows = request.store.table(table);
        if (parentKey == null) {
            return new JSONObject().put(key, rows);
        }
        String parent = request.need(param);
        request.store.need(parentTable, parentKey, parent, "Unknown " + param);
        JSONArray list = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (parent.equals(rows.getJSONObject(i).optString(parentKey))) {
                list.put(rows.getJSONObject(i));
            }
        }
        return new JSONObject().put(key, list);
    }

    /** Whether this app takes drivers (unless its row says driver_flag 0) and the caller's driver state. */
    static JSONObject viewAppDriver(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject app = app(request);
        return new JSONObject().put("app", new JSONObject().put("driver_flag", app.optInt("driver_flag", 1))
                .put("driver_status", account.optInt("driver_status")));
    }

    static JSONObject cancelDriver(Request request) throws Exception {
        JSONObject account = request.account();
        app(request);
        if (account.optInt("driver_status") == 0) {
            throw new Server.Fault("You are not a driver");
        }
        account.put("driver_status", 0).put("driver_order", 0);
        return message("You are no longer a driver");
    }

    /** The driver form: vehicle, availability, state and the order in progress, if any. */
    static JSONObject viewAccountDriver(Request request) throws Exception {
        JSONObject account = request.account();
        app(request);
        JSONObject driver = pick(account, "license_plate", "model", "driver_order", "driver_type");
        driver.put("state", account.optInt("driver_status"));
        JSONArray orders = request.store.table("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (account.getString("uid").equals(order.optString("driver_uid")) && order.optInt("status") == 0) {
                driver.put("active_order", new JSONObject().put("id", order.get("unique_id"))
                        .put("number", order.get("order_no")));
            }
        }
        return new JSONObject().put("account", driver);
    }

    /** The driver application: vehicle and position; the account waits for approval (state 1). */
    static JSONObject updateDriver(Request request) throws Exception {
        JSONObject account = request.account();
        app(request);
        if (account.optInt("driver_status") != 0) {
            throw new Server.Fault("You have applied already");
        }
        account.put("license_plate", request.need("driver_license_plate")).put("model", request.need("driver_model"))
                .put("driver_type", request.integer("driver_type", 0)).put("driver_status", 1);
        position(request, account);
        return message("Your application waits for approval");
    }

    /** An approved driver takes orders (1) or not (0); keeps the position sent. */
    static JSONObject updateDriverOrder(Request request) throws Exception {
        JSONObject account = request.account();
        app(request);
        if (account.optInt("driver_status") != DRIVER_APPROVED) {
            throw new Server.Fault("You are not an approved driver");
        }
        int order = request.integer("driver_order", 0);
        account.put("driver_order", order);
        JSONObject reply = message(order == 1 ? "You now take orders" : "You no longer take orders");
        if (position(request, account)) {
            reply.put("result", new JSONObject().put("account", new JSONObject()
                    .put("driver_lat", account.get("driver_lat")).put("driver_lng", account.get("driver_lng"))));
        }
        return reply;
    }

    /** Keeps driver_lat/driver_lng when both were sent; whether they were. */
    private static boolean position(Request request, JSONObject account) throws Exception {
        if (request.get("driver_lat").isEmpty() || request.get("driver_lng").isEmpty()) {
            return false;
        }
        account.put("driver_lat", request.get("driver_lat")).put("driver_lng", request.get("driver_lng"));
        return true;
    }

    /** The app of the posted app_view_uid. */
    private static JSONObject app(Request request) throws Exception {
        return request.store.need("apps", "uid", request.need("app_view_uid"), "Unknown app");
    }

    /** A new 5-digit code on the account, "mailed" to the server's output. */
    private static void mailCode(JSONObject account) throws Exception {
        account.put("verification_code", String.format("%05d", RANDOM.nextInt(100000)));
        System.out.println("[mail] to " + account.getString("email") + ": verification code "
                + account.getString("verification_code"));
    }

    /** The row's values of the keys it has. */
    private static JSONObject pick(JSONObject row, String... keys) throws Exception {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            if (row.has(key)) {
                picked.put(key, row.get(key));
            }
        }
        return picked;
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text);
    }
}
