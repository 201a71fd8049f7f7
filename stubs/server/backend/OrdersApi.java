/*
 * Part of the backend stand-in (see Server): the endpoints of the app's orders screens (order detail and its
 * status moves, payment summary, tracking, complaints, reviews), the driver side and the chat.
 *
 * Order rows (table "orders") are in the shape model.Order reads, keyed by unique_id, plus server keys:
 * buyer_uid, seller_uid, app_uid, driver_uid (the driver who took it), status (0 in progress, 1 awaiting
 * payment, 2 paid, 3 shipped, 4 finished, 5 closed), reviewed, searching (a driver is being looked for),
 * dropped (uids of the drivers who gave the job back). Tables of this part (seed-orders.json):
 * - tracks {waybill, date, description}: the expedition's tracking steps.
 * - complaints {view_uid, order_uid, account_uid, note, images[], date}.
 * - review_images {order_uid, position, image}.
 * - messages {view_uid, from_uid, to_uid, text, image, date}.
 * order_give_review appends to the items part's reviews {item_uid, order_uid, account_uid, name, rating, note,
 * date}.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class OrdersApi {

    private static final int IN_PROGRESS = 0;
    private static final int AWAITING_PAYMENT = 1;
    private static final int PAID = 2;
    private static final int SHIPPED = 3;
    private static final int CLOSED = 5;
    /** OrderItem.type of the courier trip line. */
    private static final int TRIP_LINE = 2;
    /** The server keys of an order row, left out of the replies. */
    private static final String[] SERVER_KEYS = {"buyer_uid", "seller_uid", "app_uid", "driver_uid", "reviewed",
            "searching", "dropped"};

    private OrdersApi() {
    }

    static void register(Server server) {
        server.on("view_detail", r -> withOrder(r.store, buyerOrder(r)));
        server.on("view_detail_driver", OrdersApi::viewDetailDriver);
        server.on("view_direction", OrdersApi::viewDirection);
        server.on("receive", r -> move(r, buyerOrder(r), SHIPPED, ShellApi.ORDER_FINISHED));
        server.on("order_confirm_payment", r -> move(r, buyerOrder(r), AWAITING_PAYMENT, PAID));
        server.on("cancel", OrdersApi::cancel);
        server.on("confirm_driver", OrdersApi::confirmDriver);
        server.on("done_driver", r -> move(r, driverJob(r), IN_PROGRESS, ShellApi.ORDER_FINISHED));
        server.on("cancel_driver", OrdersApi::cancelDriver);
        server.on("view_order_detail_payment", OrdersApi::viewPayment);
        server.on("driver_find", OrdersApi::driverFind);
        server.on("order_give_complain", OrdersApi::giveComplain);
        server.on("save_image", OrdersApi::saveImage);
        server.on("order_give_review", OrdersApi::giveReview);
        server.on("view_track", OrdersApi::viewTrack);
        server.on("view_driver_waiting", r -> driverList(r, true));
        server.on("view_driver_history", r -> driverList(r, false));
        server.on("get_messages", r -> conversation(r, r.account()));
        server.on("send_message", r -> sendMessage(r, "text", r.need("input")));
        server.on("upload_image", r -> sendMessage(r, "image", image(r)));
        server.on("remove_message", OrdersApi::removeMessage);
    }

    // region == orders ==

    /** The posted order (unique_id), refused when unknown. */
    private static JSONObject order(Request request) throws Exception {
        return request.store.need("orders", "unique_id", request.need("unique_id"), "Unknown order");
    }

    /** The posted order of the caller as its buyer. */
    private static JSONObject buyerOrder(Request request) throws Exception {
        String uid = request.account().getString("uid");
        JSONObject order = order(request);
        if (!uid.equals(order.optString("buyer_uid"))) {
            throw new Server.Fault("Unknown order");
        }
        return order;
    }

    /** The caller's account, refused unless it is an active driver. */
    private static JSONObject driver(Request request) throws Exception {
        JSONObject account = request.account();
        if (account.optInt("driver_status") != 2) {
            throw new Server.Fault("You are not an active driver");
        }
        return account;
    }

    /** The posted order, refused unless the calling driver has it. */
    private static JSONObject driverJob(Request request) throws Exception {
        String uid = driver(request).getString("uid");
        JSONObject order = order(request);
        if (!uid.equals(order.optString("driver_uid"))) {
            throw new Server.Fault("This order is not yours");
        }
        return order;
    }

    private static boolean dropped(JSONObject order, String driverUid) {
        JSONArray dropped = order.optJSONArray("dropped");
        for (int i = 0; dropped != null && i < dropped.length(); i++) {
            if (driverUid.equals(dropped.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** A driver order in progress that waits for a driver. */
    private static boolean waiting(JSONObject order) {
        return order.optInt("status") == IN_PROGRESS && order.optInt("driver_flag") == 1
                && !order.has("driver_uid") && order.optBoolean("searching");
    }

    /** The order as model.Order reads it: without server keys, with customer, supplier (the seller's shop), driver. */
    private static JSONObject shown(Store store, JSONObject row) throws Exception {
        JSONObject order = new JSONObject(row.toString());
        for (String key : SERVER_KEYS) {
            order.remove(key);
        }
        order.put("customer_id", row.opt("buyer_uid"));
        JSONObject app = store.find("apps", "uid", row.optString("seller_uid"));
        if (app != null) {
            order.put("supplier_id", app.get("uid")).put("supplier_name", app.opt("name"))
                    .put("supplier_icon", app.opt("icon"));
        }
        order.put("review_flag", row.optInt("status") == ShellApi.ORDER_FINISHED && !row.optBoolean("reviewed") ? 1 : 0);
        JSONObject driver = store.find("accounts", "uid", row.optString("driver_uid"));
        if (driver != null) {
            order.put("driver_id", driver.get("uid"));
            order.put("driver", new JSONObject().put("image", driver.opt("photo")).put("name", driver.opt("name"))
                    .put("vehicle_model", driver.opt("model")).put("license_plate", driver.opt("license_plate"))
                    .put("phone", driver.opt("phone")).put("user_id", driver.get("uid")));
        }
        return order;
    }

    private static JSONObject withOrder(Store store, JSONObject row) throws Exception {
        return new JSONObject().put("order", shown(store, row));
    }

    /** Moves the order from status from to status to, refused in any other status. */
    private static JSONObject move(Request request, JSONObject order, int from, int to) throws Exception {
        if (order.optInt("status") != from) {
            throw new Server.Fault("This cannot be done with the order now");
        }
        order.put("status", to);
        return withOrder(request.store, order);
    }

    /** The order as its driver or a driver who may take it sees it; no order when another driver took it. */
    private static JSONObject viewDetailDriver(Request request) throws Exception {
        String uid = driver(request).getString("uid");
        JSONObject order = order(request);
        if (uid.equals(order.optString("driver_uid")) || waiting(order) || dropped(order, uid)) {
            return withOrder(request.store, order);
        }
        return new JSONObject();
    }

    /** The customer cancels a driver order in progress: before a driver took it, or when the policy lets him. */
    private static JSONObject cancel(Request request) throws Exception {
        JSONObject order = buyerOrder(request);
        if (order.optInt("status") != IN_PROGRESS || order.optInt("driver_flag") != 1
                || order.has("driver_uid") && order.optInt("driver_cancel_flag") != 1) {
            throw new Server.Fault("The order cannot be cancelled now");
        }
        order.remove("driver_uid");
        order.put("searching", false);
        order.put("status", CLOSED);
        return withOrder(request.store, order);
    }

    private static JSONObject confirmDriver(Request request) throws Exception {
        String uid = driver(request).getString("uid");
        JSONObject order = order(request);
        if (!waiting(order)) {
            throw new Server.Fault("Another driver has taken this order");
        }
        order.put("driver_uid", uid);
        order.put("searching", false);
        return withOrder(request.store, order);
    }

    /** The driver gives the job back; the app then asks driver_find to look for another driver. */
    private static JSONObject cancelDriver(Request request) throws Exception {
        JSONObject order = driverJob(request);
        if (order.optInt("status") != IN_PROGRESS) {
            throw new Server.Fault("This cannot be done with the order now");
        }
        if (!order.has("dropped")) {
            order.put("dropped", new JSONArray());
        }
        order.getJSONArray("dropped").put(order.remove("driver_uid"));
        return withOrder(request.store, order);
    }

    /** Starts the search for a driver: asked by the customer (driver_flag 0) or by the driver who gave it back. */
    private static JSONObject driverFind(Request request) throws Exception {
        JSONObject order = order(request);
        String uid = request.account().getString("uid");
        boolean allowed = request.integer("driver_flag", 0) == 1 ? dropped(order, uid)
                : uid.equals(order.optString("buyer_uid"));
        if (!allowed) {
            throw new Server.Fault("Unknown order");
        }
        if (order.optInt("status") != IN_PROGRESS || order.optInt("driver_flag") != 1 || order.has("driver_uid")) {
            throw new Server.Fault("The order needs no driver now");
        }
        order.put("searching", true);
        return new JSONObject();
    }

    /** The payment summary: items (not the courier trip line), shipping (courier or expedition), transfer code, total. */
    private static JSONObject viewPayment(Request request) throws Exception {
        JSONObject order = buyerOrder(request);
        int items = 0;
        JSONArray lines = order.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            items += line.optInt("type") == TRIP_LINE ? 0 : line.optInt("price") * line.optInt("quantity");
        }
        JSONObject payment = new JSONObject().put("currency", order.opt("currency"))
                .put("total_item", items)
                .put("freight_charge", order.optInt("shipping_cost") + order.optInt("courier_cost"))
                .put("confirmation_code", order.optInt("confirmation_code"))
                .put("total_price", order.optInt("total_price"));
        // The transfer to make (CheckoutResultActivity, after a checkout): set by the cart's checkout when paid by transfer.
        for (String key : new String[] {"total_payment", "information_value", "bank_name", "bank_account",
                "warning_value", "warning_text"}) {
            payment.put(key, order.opt(key));
        }
        return new JSONObject().put("order", payment);
    }

    private static JSONObject viewTrack(Request request) throws Exception {
        JSONObject order = buyerOrder(request);
        String waybill = order.optString("waybill");
        if (order.optInt("expedition_flag") != 1 || waybill.isEmpty()) {
            throw new Server.Fault("The order has no waybill yet");
        }
        JSONArray tracks = new JSONArray();
        JSONArray rows = request.store.table("tracks");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (waybill.equals(row.optString("waybill"))) {
                tracks.put(new JSONObject().put("date", row.opt("date")).put("description", row.opt("description")));
            }
        }
        return new JSONObject().put("order", new JSONObject().put("expedition", order.opt("expedition"))
                .put("expedition_type", order.opt("expedition_type")).put("waybill", waybill).put("tracks", tracks));
    }

    /** Driver orders: waiting for a driver (not the ones the caller gave back), or the caller's own jobs. */
    private static JSONObject driverList(Request request, boolean waitingList) throws Exception {
        String uid = driver(request).getString("uid");
        JSONArray list = new JSONArray();
        JSONArray orders = request.store.table("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            boolean listed = waitingList ? waiting(order) && !dropped(order, uid)
                    : uid.equals(order.optString("driver_uid")) || dropped(order, uid);
            if (listed) {
                list.put(shown(request.store, order));
            }
        }
        return new JSONObject().put("order", list);
    }

    private static JSONObject giveComplain(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject order = buyerOrder(request);
        String uid = request.store.newId("cmp-");
        request.store.table("complaints").put(new JSONObject().put("view_uid", uid)
                .put("order_uid", order.get("unique_id")).put("account_uid", account.get("uid"))
                .put("note", request.need("note")).put("images", new JSONArray()).put("date", now()));
        return new JSONObject().put("view_uid", uid);
    }

    /** Image number position of a complaint (view_uid) or, without view_uid, of the order's review. */
    private static JSONObject saveImage(Request request) throws Exception {
        JSONObject order = buyerOrder(request);
        int position = request.integer("position", -1);
        if (position < 0 || position > 4) {
            throw new Server.Fault("position must be 0 to 4");
        }
        String image = image(request);
        if (request.has("view_uid")) {
            JSONObject complaint = request.store.need("complaints", "view_uid", request.need("view_uid"),
                    "Unknown complaint");
            if (!order.getString("unique_id").equals(complaint.optString("order_uid"))) {
                throw new Server.Fault("Unknown complaint");
            }
            complaint.getJSONArray("images").put(position, image);
        } else {
            request.store.table("review_images").put(new JSONObject().put("order_uid", order.get("unique_id"))
                    .put("position", position).put("image", image));
        }
        return new JSONObject();
    }

    /** Rates a finished order once: one review row per item line. */
    private static JSONObject giveReview(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject order = buyerOrder(request);
        if (order.optInt("status") != ShellApi.ORDER_FINISHED || order.optBoolean("reviewed")) {
            throw new Server.Fault("The order cannot be reviewed");
        }
        int rating = request.integer("rating", 0);
        if (rating < 1 || rating > 5) {
            throw new Server.Fault("Please give a rating");
        }
        JSONArray lines = order.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            String item = lines.getJSONObject(i).optString("view_uid");
            if (!item.isEmpty()) {
                request.store.table("reviews").put(new JSONObject().put("item_uid", item)
                        .put("order_uid", order.get("unique_id")).put("account_uid", account.get("uid"))
                        .put("name", account.opt("name")).put("rating", rating).put("note", request.get("note"))
                        .put("date", now()));
            }
        }
        order.put("reviewed", true);
        return new JSONObject();
    }

    // endregion

    // region == chat ==

    /** An uploaded image (need image, image_type), kept as a file name under the images path. */
    private static String image(Request request) throws Exception {
        request.need("image");
        return request.store.newId("img-") + "." + request.need("image_type");
    }

    /** The caller's uid: from_view_uid, or the token's account for "-". */
    private static String me(Request request, JSONObject account) throws Exception {
        String from = request.need("from_view_uid");
        if (!from.equals("-") && !from.equals(account.getString("uid"))) {
            throw new Server.Fault("This conversation is not yours");
        }
        return account.getString("uid");
    }

    /** The other side (to_view_uid): an account, or an app. */
    private static JSONObject peer(Request request) throws Exception {
        String uid = request.need("to_view_uid");
        JSONObject peer = request.store.find("accounts", "uid", uid);
        return peer != null ? peer : request.store.need("apps", "uid", uid, "Unknown recipient");
    }

    /** The conversation between the caller and to_view_uid, newest message first. */
    private static JSONObject conversation(Request request, JSONObject account) throws Exception {
        String me = me(request, account);
        JSONObject peer = peer(request);
        String other = peer.getString("uid");
        int fromType = request.integer("from_type", 0);
        int toType = request.integer("to_type", 0);
        JSONArray list = new JSONArray();
        JSONArray rows = request.store.table("messages");
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            boolean mine = me.equals(row.optString("from_uid")) && other.equals(row.optString("to_uid"));
            if (mine || other.equals(row.optString("from_uid")) && me.equals(row.optString("to_uid"))) {
                list.put(new JSONObject().put("view_uid", row.get("view_uid")).put("from_type", mine ? fromType : toType)
                        .put("text", row.opt("text")).put("image", row.opt("image")).put("date", row.opt("date")));
            }
        }
        return new JSONObject().put("message", new JSONObject().put("title", peer.optString("name"))
                .put("from_name", account.optString("name")).put("from_image", account.optString("photo"))
                .put("from_type", fromType).put("to_name", peer.optString("name"))
                .put("to_image", peer.optString("photo")).put("to_type", toType).put("messages", list));
    }

    /** Appends a text or image message from the caller to to_view_uid; answers the conversation. */
    private static JSONObject sendMessage(Request request, String key, String value) throws Exception {
        JSONObject account = request.account();
        String me = me(request, account);
        request.store.table("messages").put(new JSONObject().put("view_uid", request.store.newId("msg-"))
                .put("from_uid", me).put("to_uid", peer(request).get("uid")).put(key, value).put("date", now()));
        return conversation(request, account);
    }

    /** Deletes one of the caller's own messages; answers the conversation. */
    private static JSONObject removeMessage(Request request) throws Exception {
        JSONObject account = request.account();
        String uid = request.need("view_uid");
        JSONArray rows = request.store.table("messages");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (uid.equals(row.optString("view_uid")) && account.getString("uid").equals(row.optString("from_uid"))) {
                rows.remove(i);
                return conversation(request, account);
            }
        }
        throw new Server.Fault("Unknown message");
    }

    // endregion

    // region == direction ==

    /** A straight route between the posted points, as a Google Directions document. */
    private static JSONObject viewDirection(Request request) throws Exception {
        request.account();
        order(request);
        double[] p = new double[4];
        String[] keys = {"origin_lat", "origin_lng", "destination_lat", "destination_lng"};
        for (int i = 0; i < 4; i++) {
            try {
                p[i] = Double.parseDouble(request.need(keys[i]));
            } catch (NumberFormatException e) {
                throw new Server.Fault(keys[i] + " is not a number");
            }
        }
        double dLat = Math.toRadians(p[2] - p[0]);
        double dLng = Math.toRadians(p[3] - p[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(p[2])) * Math.pow(Math.sin(dLng / 2), 2);
        // The distance is the great-circle (haversine) distance on a sphere of radius 6371 km, so
        // one degree of latitude gives about 111195 m. The Google Directions service instead
        // reports the length of the route along the roads, which is usually longer than this
        // straight line.
        long meters = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
        // The polyline holds only the two posted end points, in one leg with one step and no
        // duration. A Google Directions reply traces the road between them, usually over several
        // steps, and gives each leg and step a duration.
        String points = encode(p[0], p[1], 0, 0) + encode(p[2], p[3], p[0], p[1]);
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("value", meters)
                        .put("text", String.format(Locale.US, "%.1f km", meters / 1000.0)))
                .put("steps", new JSONArray().put(new JSONObject().put("polyline", new JSONObject().put("points", points))));
        JSONObject direction = new JSONObject().put("routes",
                new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        return new JSONObject().put("result", new JSONObject().put("direction", direction));
    }

    /** One point of an encoded polyline, as the delta from the previous point. */
    private static String encode(double lat, double lng, double prevLat, double prevLng) {
        return encode(Math.round(lat * 1e5) - Math.round(prevLat * 1e5))
                + encode(Math.round(lng * 1e5) - Math.round(prevLng * 1e5));
    }

    private static String encode(long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        StringBuilder out = new StringBuilder();
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        return out.append((char) (v + 63)).toString();
    }

    // endregion

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
