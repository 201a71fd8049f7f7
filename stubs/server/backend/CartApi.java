/*
 * Part of the backend stand-in (see Server): the endpoints of the app's cart screens. Tables (seed-cart.json):
 * carts (one row per item in a buyer's cart: unique_id, buyer_uid, app_view_uid = the seller, view_uid = the
 * item, quantity, checked), expeditions (couriers of an app), expedition_types (price per kg of a courier's
 * service from an origin district to a destination district, destination 0 = any other), payment_types.
 * Checkouts add rows to the shared orders table.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CartApi {

    /** Item types (CartItem.type) and order types (Order.type). */
    private static final int ITEM_PRODUCT = 0;
    private static final int ITEM_SERVICE = 1;
    private static final int ITEM_PPOB = 5;
    private static final int ORDER_PRODUCT = 0;
    private static final int ORDER_SERVICE = 1;
    private static final int ORDER_PRODUCT_WITH_COURIER = 3;
    private static final int ORDER_PPOB = 6;
    /** OrderItem.type of the courier trip line. */
    private static final int LINE_COURIER = 2;
    /** payment_types ids: bank transfer, paid directly (cash on delivery), from the balance. */
    private static final int PAY_TRANSFER = 1;
    private static final int PAY_DIRECT = 2;
    private static final int PAY_BALANCE = 3;
    private static final int STOCK_POLICY_UNLIMITED = 1;

    private CartApi() {
    }

    static void register(Server server) {
        server.on("add_cart", CartApi::addCart);
        server.on("add_bulk_cart", CartApi::addBulkCart);
        server.on("view_cart_header", CartApi::viewCartHeader);
        server.on("update_cart", CartApi::updateCart);
        server.on("view_cart", CartApi::viewCart);
        server.on("view_address", CartApi::viewAddress);
        server.on("view_expedition", CartApi::viewExpedition);
        server.on("view_expedition_type", CartApi::viewExpeditionType);
        server.on("view_payment_type", CartApi::viewPaymentType);
        server.on("checkout", CartApi::checkout);
        server.on("cart_ppob_view_item", CartApi::viewPpobItem);
        server.on("checkout_ppob", CartApi::checkoutPpob);
        server.on("checkout_service", CartApi::checkoutService);
    }

    /** One more of a product in the caller's cart. */
    static JSONObject addCart(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject item = product(request.store, request.need("view_uid"));
        JSONObject line = line(request.store, account, item);
        setQuantity(line, item, line.optInt("quantity") + 1);
        return new JSONObject();
    }

    /** Adds the posted quantities; answers the seller and its origin, where the cart screen starts. */
    static JSONObject addBulkCart(Request request) throws Exception {
        JSONObject account = request.account();
        JSONArray posted = new JSONArray(request.need("cart"));
        if (posted.length() == 0) {
            throw new Server.Fault("Choose at least one item");
        }
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject item = product(request.store, posted.getJSONObject(i).getString("view_uid"));
            JSONObject line = request.store.find("carts", "unique_id", lineId(account, item));
            checkStock(item, (line == null ? 0 : line.optInt("quantity")) + posted.getJSONObject(i).getInt("qty"));
            items.add(item);
        }
        for (int i = 0; i < posted.length(); i++) {
            JSONObject line = line(request.store, account, items.get(i));
            setQuantity(line, items.get(i), line.optInt("quantity") + posted.getJSONObject(i).getInt("qty"));
        }
        JSONObject first = items.get(0);
        JSONObject reply = new JSONObject().put("app_view_uid", first.getString("seller_uid"))
                .put("province", first.optInt("origin_province_id")).put("city", first.optInt("origin_city_id"))
                .put("district", first.optInt("origin_district_id")).put("district_name", first.opt("origin_city"))
                .put("parent_view_uid", JSONObject.NULL);
        return new JSONObject().put("item", reply);
    }

    /** The caller's carts, one per seller, every line with its quantity and tick. */
    static JSONObject viewCartHeader(Request request) throws Exception {
        JSONObject account = request.account();
        JSONArray carts = new JSONArray();
        List<String> sellers = new ArrayList<>();
        JSONArray rows = request.store.table("carts");
        for (int i = 0; i < rows.length(); i++) {
            String seller = rows.getJSONObject(i).getString("app_view_uid");
            if (rows.getJSONObject(i).getString("buyer_uid").equals(account.getString("uid"))
                    && !sellers.contains(seller)) {
                sellers.add(seller);
                JSONObject cart = cart(request.store, account, seller, false);
                JSONObject first = request.store.find("items", "view_uid",
                        cart.getJSONArray("items").getJSONObject(0).getString("view_uid"));
                cart.put("app_name", first.opt("seller_name")).put("origin", first.optInt("origin_district_id"))
                        .put("origin_name", first.opt("origin_city"));
                carts.put(cart);
            }
        }
        return new JSONObject().put("cart", carts);
    }

    /** Quantities and ticks of cart lines; a quantity of 0 or less takes the line out. */
    static JSONObject updateCart(Request request) throws Exception {
        JSONObject account = request.account();
        JSONArray posted = new JSONArray(request.need("cart"));
        for (int i = 0; i < posted.length(); i++) {
            JSONObject change = posted.getJSONObject(i);
            JSONObject line = request.store.need("carts", "unique_id", change.getString("cart_unique_id"),
                    "Unknown cart line");
            if (!line.getString("buyer_uid").equals(account.getString("uid"))) {
                throw new Server.Fault("Unknown cart line");
            }
            checkStock(request.store.need("items", "view_uid", line.getString("view_uid"), "Unknown item"),
                    change.getInt("qty"));
        }
        for (int i = 0; i < posted.length(); i++) {
            JSONObject change = posted.getJSONObject(i);
            JSONObject line = request.store.find("carts", "unique_id", change.getString("cart_unique_id"));
            line.put("quantity", change.getInt("qty")).put("checked", "1".equals(change.getString("checked")));
            if (change.getInt("qty") <= 0) {
                remove(request.store.table("carts"), line);
            }
        }
        return new JSONObject();
    }

    /** The caller's ticked lines at one seller, with the delivery address. */
    static JSONObject viewCart(Request request) throws Exception {
        JSONObject account = request.account();
        return new JSONObject().put("cart", cart(request.store, account, request.need("app_view_uid"), true));
    }

    static JSONObject viewAddress(Request request) throws Exception {
        return new JSONObject().put("address", address(addressOf(request.store, request.account()), new JSONObject()));
    }

    /** The couriers of the app. */
    static JSONObject viewExpedition(Request request) throws Exception {
        request.account();
        String app = request.store.need("apps", "uid", request.need("app_view_uid"), "Unknown app").getString("uid");
        JSONArray list = new JSONArray();
        JSONArray rows = request.store.table("expeditions");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (app.equals(row.getString("app_uid"))) {
                list.put(new JSONObject().put("expedition_name", row.get("expedition_name"))
                        .put("type", row.getInt("type")).put("view_uid", row.get("view_uid")));
            }
        }
        return new JSONObject().put("expedition", list);
    }

    /** The services of a courier with their cost for the weight and route. */
    static JSONObject viewExpeditionType(Request request) throws Exception {
        request.account();
        String courier = request.need("courier");
        if (request.store.find("expeditions", "expedition_name", courier.toUpperCase(Locale.US)) == null) {
            throw new Server.Fault("Unknown courier " + courier);
        }
        int origin = request.integer("origin", -1);
        int destination = request.integer("destination", -1);
        if (origin <= 0 || destination <= 0) {
            throw new Server.Fault("Set the delivery address first");
        }
        JSONArray costs = new JSONArray();
        for (JSONObject rate : rates(request.store, courier, null, origin, destination)) {
            JSONObject cost = new JSONObject().put("value", cost(rate, request.integer("weight", 0)))
                    .put("etd", rate.getString("etd"));
            costs.put(new JSONObject().put("service", rate.getString("service")).put("cost", new JSONArray().put(cost)));
        }
        JSONObject type = new JSONObject().put("code", courier.toLowerCase(Locale.US)).put("costs", costs);
        return new JSONObject().put("expedition_type", new JSONArray().put(type));
    }

    /** The ways to pay; the app uid is an app or a seller. */
    static JSONObject viewPaymentType(Request request) throws Exception {
        request.account();
        String app = request.need("app_view_uid");
        if (request.store.find("apps", "uid", app) == null && request.store.find("accounts", "uid", app) == null) {
            throw new Server.Fault("Unknown app");
        }
        JSONArray list = new JSONArray();
        JSONArray rows = request.store.table("payment_types");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            list.put(new JSONObject().put("id", row.getInt("id")).put("title", row.get("title"))
                    .put("detail", row.get("detail")));
        }
        return new JSONObject().put("payment_type", list);
    }

    /**
     * Orders the posted lines at the stored prices, with shipping from the courier's rates (COD: none; an in-app
     * courier: its price per km for the picked route, and the order waits for a driver).
     */
    static JSONObject checkout(Request request) throws Exception {
        Store store = request.store;
        JSONObject account = request.account();
        JSONArray posted = new JSONArray(request.need("cart"));
        JSONArray lines = new JSONArray();
        List<JSONObject> items = new ArrayList<>();
        List<Integer> quantities = new ArrayList<>();
        int itemTotal = 0;
        int weight = 0;
        boolean shipped = false;
        for (int i = 0; i < posted.length(); i++) {
            int quantity = posted.getJSONObject(i).getInt("qty");
            if (quantity <= 0) {
                continue;
            }
            JSONObject item = product(store, posted.getJSONObject(i).getString("view_uid"));
            if (!items.isEmpty() && !items.get(0).getString("seller_uid").equals(item.getString("seller_uid"))) {
                throw new Server.Fault("One order holds the items of one seller");
            }
            checkStock(item, quantity);
            items.add(item);
            quantities.add(quantity);
            itemTotal += quantity * item.getInt("price");
            weight += quantity * item.optInt("weight");
            shipped |= item.optBoolean("has_shipping");
            lines.put(line(item, quantity));
        }
        if (items.isEmpty()) {
            throw new Server.Fault("The cart is empty");
        }
        JSONObject first = items.get(0);
        if (addressOf(store, account).optInt("district_id", -1) <= 0) {
            throw new Server.Fault("Set the delivery address first");
        }
        int paymentType = request.integer("payment_type", -1);
        String app = store.need("apps", "uid", request.need("app_view_uid"), "Unknown app").getString("uid");
        JSONObject order = order(store, account, first, ORDER_PRODUCT, app, request.get("note"));
        int freight = 0;
        if (shipped) {
            String courier = request.need("courier");
            order.put("expedition_flag", 1).put("expedition", courier);
            if (request.get("exp_type").equals("1")) {
                JSONObject courierItem = store.need("items", "view_uid", request.need("exp_view_uid"), "Unknown courier");
                double km = distance(request, "origin", "destination");
                freight = (int) Math.round(km * courierItem.getInt("price"));
                JSONObject trip = line(courierItem, 1).put("type", LINE_COURIER).put("price", freight)
                        .put("distance", String.format(Locale.US, "%.1f km", km));
                for (String key : new String[] {"origin_lat", "origin_lng", "destination_lat", "destination_lng"}) {
                    trip.put(key, Double.parseDouble(request.need(key)));
                }
                // From the seller to the buyer's address; first, where the map and the driver's rows read the route.
                trip.put("origin", first.optString("seller_name") + ", " + first.optString("origin_city"))
                        .put("destination", order.getString("address") + ", " + order.getString("district"));
                JSONArray tripFirst = new JSONArray().put(trip);
                for (int i = 0; i < lines.length(); i++) {
                    tripFirst.put(lines.get(i));
                }
                lines = tripFirst;
                order.put("type", ORDER_PRODUCT_WITH_COURIER).put("driver_flag", 1)
                        .put("expedition_type", request.get("expedition_type"));
            } else if (!courier.equals("cod")) {
                String service = request.need("expedition_type");
                List<JSONObject> rates = rates(store, courier, service, first.optInt("origin_district_id"),
                        addressOf(store, account).getInt("district_id"));
                if (rates.isEmpty()) {
                    throw new Server.Fault(courier.toUpperCase(Locale.US) + " " + service + " does not deliver there");
                }
                freight = cost(rates.get(0), weight);
                order.put("expedition_type", service);
            } else if (paymentType == -1) {
                paymentType = PAY_DIRECT;
            }
            order.put("dropship_flag", request.integer("use_dropship_flag", 0))
                    .put("dropship_name", request.has("dropship_name") ? request.get("dropship_name") : JSONObject.NULL)
                    .put("dropship_phone", request.has("dropship_phone") ? request.get("dropship_phone") : JSONObject.NULL);
        }
        if (paymentType != -1 || order.optInt("driver_flag") != 1) {
            pay(store, account, order, paymentType, itemTotal + freight);
        } else {
            order.put("payment_type", -1).put("total_payment", itemTotal + freight);
        }
        order.put("lines", lines).put("total_item", itemTotal).put("shipping_cost", freight)
                .put("total_price", order.getInt("total_payment"));
        for (int i = 0; i < items.size(); i++) {
            takeStock(items.get(i), quantities.get(i));
            JSONObject line = store.find("carts", "unique_id", lineId(account, items.get(i)));
            if (line != null) {
                remove(store.table("carts"), line);
            }
        }
        store.table("orders").put(order);
        return new JSONObject().put("order", new JSONObject().put("unique_id", order.getString("unique_id"))
                .put("driver_flag", order.optInt("driver_flag")));
    }

    /** The bill payment item being bought. */
    static JSONObject viewPpobItem(Request request) throws Exception {
        request.account();
        JSONObject item = typed(request.store, request.need("item_view_uid"), ITEM_PPOB);
        JSONObject shown = new JSONObject();
        for (String key : new String[] {"view_uid", "title", "description", "images", "currency", "price"}) {
            shown.put(key, item.get(key));
        }
        return new JSONObject().put("item", shown);
    }

    static JSONObject checkoutPpob(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject item = typed(request.store, request.need("item_view_uid"), ITEM_PPOB);
        JSONObject order = order(request.store, account, item, ORDER_PPOB, appOf(request.store, item),
                request.get("note"));
        return oneLineOrder(request, account, item, order);
    }

    /** Books a service for a date and time. */
    static JSONObject checkoutService(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject item = typed(request.store, request.need("item_view_uid"), ITEM_SERVICE);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(request.need("date"));
        } catch (ParseException e) {
            throw new Server.Fault("The date must be like 2024-01-31");
        }
        int hour = request.integer("hour", -1);
        int minute = request.integer("minute", -1);
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new Server.Fault("Choose a time");
        }
        JSONObject order = order(request.store, account, item, ORDER_SERVICE, appOf(request.store, item),
                request.get("note"))
                .put("service_date", request.get("date")).put("service_hour", hour).put("service_minute", minute);
        if (!request.get("phone").trim().isEmpty()) {
            order.put("phone", request.get("phone").trim());
        }
        return oneLineOrder(request, account, item, order);
    }

    private static JSONObject oneLineOrder(Request request, JSONObject account, JSONObject item, JSONObject order)
            throws Exception {
        int paymentType = request.integer("payment_type", -1);
        pay(request.store, account, order, paymentType, item.getInt("price"));
        order.put("lines", new JSONArray().put(line(item, 1))).put("total_item", item.getInt("price"))
                .put("total_price", order.getInt("total_payment"));
        request.store.table("orders").put(order);
        return new JSONObject().put("order", new JSONObject().put("unique_id", order.getString("unique_id")));
    }

    /** A new order row (status 0) of the buyer at the item's seller, delivered to the buyer's address. */
    private static JSONObject order(Store store, JSONObject account, JSONObject item, int type, String app,
            String note) throws Exception {
        JSONObject seller = store.find("accounts", "uid", item.getString("seller_uid"));
        String uid = store.newId("ord-");
        JSONObject order = new JSONObject().put("unique_id", uid).put("order_no", "INV/" + uid.substring(4))
                .put("status", 0).put("type", type).put("currency", item.getString("currency"))
                .put("supplier_id", item.getString("seller_uid")).put("supplier_name", item.opt("seller_name"))
                .put("supplier_icon", seller == null ? JSONObject.NULL : seller.opt("photo"))
                .put("customer_id", account.getString("uid")).put("note", note).put("reject_note", JSONObject.NULL)
                .put("expedition_flag", 0).put("dropship_flag", 0).put("driver_flag", 0).put("review_flag", 0)
                .put("tracks", new JSONArray()).put("buyer_uid", account.getString("uid"))
                .put("seller_uid", item.getString("seller_uid")).put("app_uid", app).put("reviewed", false);
        JSONObject address = address(addressOf(store, account), new JSONObject());
        for (String key : new String[] {"name", "phone", "address", "province", "city", "district"}) {
            order.put(key, address.get(key));
        }
        if (order.isNull("phone")) {
            order.put("phone", account.opt("phone"));
        }
        return order;
    }

    /** The app whose tabs list the item (bill payment and service checkouts name no app). */
    private static String appOf(Store store, JSONObject item) throws Exception {
        JSONArray apps = store.table("apps");
        for (int a = 0; a < apps.length(); a++) {
            JSONArray tabs = apps.getJSONObject(a).getJSONArray("tabs");
            for (int i = 0; i < tabs.length(); i++) {
                JSONArray uids = tabs.getJSONObject(i).optJSONArray("items");
                if (uids != null && uids.toString().contains("\"" + item.getString("view_uid") + "\"")) {
                    return apps.getJSONObject(a).getString("uid");
                }
            }
        }
        throw new Server.Fault("Unknown app");
    }

    /**
     * Sets how the order is paid: a transfer gets a unique code added to the sum and the bank to pay to, and waits
     * for its payment (status 1; a driver order looks for its driver at once); the balance is charged at once.
     */
    private static void pay(Store store, JSONObject account, JSONObject order, int paymentType, int total)
            throws Exception {
        JSONObject payment = store.need("payment_types", "id", paymentType, "Choose a payment type");
        int code = 0;
        if (paymentType == PAY_TRANSFER) {
            code = 1 + store.table("orders").length() % 999;
            String sum = order.getString("currency") + " " + NumberFormat.getNumberInstance(Locale.US).format(total + code);
            order.put("information_value", sum).put("bank_name", payment.get("bank_name"))
                    .put("bank_account", payment.get("bank_account")).put("warning_value", payment.get("warning_value"))
                    .put("warning_text", payment.get("warning_text"))
                    .put("status", order.optInt("driver_flag") == 1 ? 0 : 1);
        } else if (paymentType == PAY_BALANCE) {
            if (account.optInt("balance_enabled") != 1 || account.optInt("balance") < total) {
                throw new Server.Fault("The balance is too low");
            }
            account.put("balance", account.getInt("balance") - total);
        }
        order.put("payment_type", paymentType).put("confirmation_code", code).put("total_payment", total + code);
    }

    /** The cart of the buyer at one seller, as Cart parses it; ticked lines only, or all. */
    private static JSONObject cart(Store store, JSONObject account, String seller, boolean tickedOnly)
            throws Exception {
        JSONArray items = new JSONArray();
        boolean shipped = false;
        String currency = null;
        JSONArray rows = store.table("carts");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject line = rows.getJSONObject(i);
            if (line.getString("buyer_uid").equals(account.getString("uid"))
                    && line.getString("app_view_uid").equals(seller) && (line.getBoolean("checked") || !tickedOnly)) {
                JSONObject item = store.need("items", "view_uid", line.getString("view_uid"), "Unknown item");
                JSONObject shown = new JSONObject();
                for (String key : new String[] {"view_uid", "type", "available", "title", "images", "price", "currency",
                        "weight", "stock", "stock_policy"}) {
                    shown.put(key, item.opt(key));
                }
                items.put(shown.put("unique_id", line.get("unique_id")).put("quantity", line.getInt("quantity"))
                        .put("checked", line.getBoolean("checked")));
                shipped |= item.optBoolean("has_shipping");
                currency = item.getString("currency");
            }
        }
        int flag = shipped ? 1 : 0;
        JSONObject cart = new JSONObject().put("view_uid", seller).put("items", items)
                .put("currency", currency == null ? JSONObject.NULL : currency)
                .put("expedition_flag", flag).put("dropship_flag", flag);
        return address(addressOf(store, account), cart);
    }

    /** The buyer's saved delivery address (the account part's user_addresses row); empty when none. */
    private static JSONObject addressOf(Store store, JSONObject account) throws Exception {
        JSONObject row = store.find("user_addresses", "account_uid", account.getString("uid"));
        return row == null ? new JSONObject() : row;
    }

    /** Puts the buyer's delivery address (a user_addresses row) into json, as Cart reads it. */
    private static JSONObject address(JSONObject account, JSONObject json) throws Exception {
        String[][] keys = {{"name", "full_name"}, {"address", "street_address"}, {"phone", "phone_number"},
                {"province", "province_name"}, {"city", "city_name"}, {"district", "district_name"}};
        for (String[] key : keys) {
            json.put(key[0], account.isNull(key[1]) ? JSONObject.NULL : account.get(key[1]));
        }
        return json.put("destination_id", account.optInt("district_id", -1));
    }

    /** The buyer's cart line of the item, made with quantity 0 when there is none. */
    private static JSONObject line(Store store, JSONObject account, JSONObject item) throws Exception {
        String id = lineId(account, item);
        JSONObject line = store.find("carts", "unique_id", id);
        if (line == null) {
            line = new JSONObject().put("unique_id", id).put("buyer_uid", account.getString("uid"))
                    .put("app_view_uid", item.getString("seller_uid")).put("view_uid", item.getString("view_uid"))
                    .put("quantity", 0).put("checked", true);
            store.table("carts").put(line);
        }
        return line;
    }

    private static String lineId(JSONObject account, JSONObject item) throws Exception {
        return account.getString("uid") + "/" + item.getString("view_uid");
    }

    private static void setQuantity(JSONObject line, JSONObject item, int quantity) throws Exception {
        checkStock(item, quantity);
        line.put("quantity", quantity);
    }

    /** Refuses more than the stock unless the item's stock is unlimited. */
    private static void checkStock(JSONObject item, int quantity) throws Exception {
        if (item.optInt("stock_policy") != STOCK_POLICY_UNLIMITED && quantity > item.optInt("stock")) {
            throw new Server.Fault(String.format(Locale.US, "Only %d of %s left", item.optInt("stock"),
                    item.getString("title")));
        }
    }

    private static void takeStock(JSONObject item, int quantity) throws Exception {
        if (item.optInt("stock_policy") != STOCK_POLICY_UNLIMITED) {
            item.put("stock", item.optInt("stock") - quantity);
        }
    }

    /** An available product that can go in a cart. */
    private static JSONObject product(Store store, String viewUid) throws Exception {
        return typed(store, viewUid, ITEM_PRODUCT);
    }

    private static JSONObject typed(Store store, String viewUid, int type) throws Exception {
        JSONObject item = store.need("items", "view_uid", viewUid, "Unknown item");
        if (item.optInt("type") != type || !item.optBoolean("available")) {
            throw new Server.Fault(item.getString("title") + " cannot be bought here");
        }
        return item;
    }

    /** An order line (OrderItem) of the item, named by its view_uid (reviews and sold counts read it). */
    private static JSONObject line(JSONObject item, int quantity) throws Exception {
        JSONArray images = item.optJSONArray("images");
        return new JSONObject().put("type", item.getInt("type")).put("view_uid", item.getString("view_uid"))
                .put("title", item.getString("title"))
                .put("image", images == null || images.length() == 0 ? JSONObject.NULL : images.get(0))
                .put("quantity", quantity).put("price", item.getInt("price"));
    }

    /** The rates of a courier (and service, when not null) on a route; an exact destination before "any". */
    private static List<JSONObject> rates(Store store, String courier, String service, int origin, int destination)
            throws Exception {
        List<JSONObject> exact = new ArrayList<>();
        List<JSONObject> any = new ArrayList<>();
        JSONArray rows = store.table("expedition_types");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject rate = rows.getJSONObject(i);
            if (rate.getString("code").equalsIgnoreCase(courier) && rate.getInt("origin") == origin
                    && (service == null || service.equals(rate.getString("service")))) {
                if (rate.getInt("destination") == destination) {
                    exact.add(rate);
                } else if (rate.getInt("destination") == 0) {
                    any.add(rate);
                }
            }
        }
        return exact.isEmpty() ? any : exact;
    }

    /** Price per kg times the weight in whole kg (grams rounded up, at least 1 kg). */
    private static int cost(JSONObject rate, int grams) throws Exception {
        return rate.getInt("price_per_kg") * Math.max(1, (grams + 999) / 1000);
    }

    /** Great-circle distance in km between the posted points <from>_lat/lng and <to>_lat/lng. */
    private static double distance(Request request, String from, String to) throws Exception {
        double lat1 = Math.toRadians(Double.parseDouble(request.need(from + "_lat")));
        double lat2 = Math.toRadians(Double.parseDouble(request.need(to + "_lat")));
        double dLng = Math.toRadians(Double.parseDouble(request.need(to + "_lng"))
                - Double.parseDouble(request.need(from + "_lng")));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static void remove(JSONArray table, JSONObject row) {
        for (int i = 0; i < table.length(); i++) {
            if (table.opt(i) == row) {
                table.remove(i);
                return;
            }
        }
    }
}
