/*
 * Part of the backend stand-in (see Server): the endpoints of the app's shell screens.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShellApi {

    /** Order status 4: finished (the order_status_title texts). */
    static final int ORDER_FINISHED = 4;

    private ShellApi() {
    }

    static void register(Server server) {
        server.on("view_app", ShellApi::viewApp);
        server.on("check_review", ShellApi::checkReview);
        server.on("load_list", ShellApi::loadList);
        server.on("update_account_driver_location", ShellApi::updateDriverLocation);
    }

    /**
     * The home screen of the app of view_uid (this app, or a seller's shop): the app with its tabs, list tabs
     * holding their first page, or a login demand.
     */
    static JSONObject viewApp(Request request) throws Exception {
        JSONObject app = request.store.need("apps", "uid", request.need("view_uid"), "Unknown app");
        JSONObject account = request.accountOrNull();
        JSONObject reply = new JSONObject();
        if (app.optInt("need_login") == 1 && account == null) {
            reply.put("need_login", true);
            for (String key : new String[] {"silver_flag", "gold_flag", "platinum_flag", "white_label_flag",
                    "url_privacy", "url_term", "url_forgot_password", "driver_hide_main_flag", "login_contact_flag",
                    "login_contact_number"}) {
                reply.put(key, app.opt(key));
            }
            return reply;
        }
        JSONObject shown = new JSONObject(app.toString());
        JSONArray tabs = shown.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.getJSONObject(i);
            if (tab.has("items")) {
                JSONObject page = page(request.store, app, tab, 0);
                tab.put("contents", page.get("list"));
                tab.put("current_page", 1);
                tab.put("num_page", page.get("numPage"));
                tab.remove("items");
            }
        }
        if (account != null) {
            shown.put("driver_status", account.optInt("driver_status"));
            shown.put("vehicle_type", account.optInt("driver_type"));
        }
        reply.put("app", shown);
        return reply;
    }

    /** Page pageIndex (from 0) of a list tab's items, as load_list's "lists" object. */
    static JSONObject page(Store store, JSONObject app, JSONObject tab, int pageIndex) throws Exception {
        JSONArray uids = tab.getJSONArray("items");
        int size = app.optInt("page_size", 10);
        JSONArray list = new JSONArray();
        for (int i = pageIndex * size; i < Math.min(uids.length(), (pageIndex + 1) * size); i++) {
            list.put(store.need("items", "view_uid", uids.getString(i), "Unknown item"));
        }
        JSONObject lists = new JSONObject();
        lists.put("list", list);
        lists.put("currentPage", pageIndex + 1);
        lists.put("numPage", (uids.length() + size - 1) / size);
        return lists;
    }

    /** The next page of a list tab: currentPage is the number of pages the app shows already. */
    static JSONObject loadList(Request request) throws Exception {
        String uid = request.need("component_view_uid");
        JSONArray apps = request.store.table("apps");
        for (int a = 0; a < apps.length(); a++) {
            JSONArray tabs = apps.getJSONObject(a).getJSONArray("tabs");
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                if (uid.equals(tab.optString("uid")) && tab.has("items")) {
                    JSONObject reply = new JSONObject();
                    reply.put("lists", page(request.store, apps.getJSONObject(a), tab,
                            Math.max(0, request.integer("currentPage", 0))));
                    return reply;
                }
            }
        }
        throw new Server.Fault("Unknown list");
    }

    /** The uids of the caller's finished orders that still wait for the caller's review. */
    static JSONObject checkReview(Request request) throws Exception {
        String buyer = request.account().getString("uid");
        JSONArray uids = new JSONArray();
        JSONArray orders = request.store.table("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (buyer.equals(order.optString("buyer_uid")) && order.optInt("status") == ORDER_FINISHED
                    && !order.optBoolean("reviewed")) {
                uids.put(order.getString("unique_id"));
            }
        }
        return new JSONObject().put("orders", uids);
    }

    /** Keeps the driver's last position. */
    static JSONObject updateDriverLocation(Request request) throws Exception {
        JSONObject account = request.account();
        account.put("driver_lat", request.need("driver_lat"));
        account.put("driver_lng", request.need("driver_lng"));
        JSONObject position = new JSONObject().put("driver_lat", account.get("driver_lat"))
                .put("driver_lng", account.get("driver_lng"));
        return new JSONObject().put("result", new JSONObject().put("account", position));
    }
}
