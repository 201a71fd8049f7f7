/*
 * Part of the backend stand-in (see Server): the endpoints of the app's items screens (item view, likes, place
 * children, reviews, discussions, product search).
 *
 * Tables of this part (seed-items.json):
 * - likes {item_uid, account_uid}.
 * - reviews {item_uid, order_uid, account_uid, rating (1-5), note, date}: appended by the orders part's
 *   order_give_review, one row per reviewed item.
 * - discussions {view_uid, item_uid, parent_uid ("" = top level), account_uid, comment, date}.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ItemsApi {

    /** Children of a place per page. */
    private static final int CHILDREN_PAGE_SIZE = 2;
    /** Reviews shown on the item screen. */
    private static final int REVIEW_PREVIEW = 3;

    private ItemsApi() {
    }

    static void register(Server server) {
        server.on("view_item", ItemsApi::viewItem);
        server.on("like_item", ItemsApi::likeItem);
        server.on("view_item_children", ItemsApi::viewItemChildren);
        server.on("item_review", ItemsApi::itemReview);
        server.on("item_discussion", ItemsApi::itemDiscussion);
        server.on("item_discussion_add", ItemsApi::itemDiscussionAdd);
        server.on("item_discussion_child", ItemsApi::itemDiscussionChild);
        server.on("item_discussion_child_add", ItemsApi::itemDiscussionChildAdd);
        server.on("load_search_product", ItemsApi::searchProduct);
    }

    /** One item with its screen fields, counts and the caller's like; counts the view. Shared links name the app. */
    static JSONObject viewItem(Request request) throws Exception {
        Store store = request.store;
        String appUid = request.get("app_view_uid");
        if (!appUid.isEmpty()) {
            store.need("apps", "uid", appUid, "Unknown app");
        }
        JSONObject row = item(request);
        String uid = row.getString("view_uid");
        row.put("seen_count", row.optInt("seen_count") + 1);

        JSONObject item = new JSONObject(row.toString());
        if (item.has("child_uids")) {
            JSONObject page = children(store, uid, 0);
            item.put("children", page.get("list_children"));
            item.put("current_page", page.get("currentPage"));
            item.put("num_page", page.get("numPage"));
        }
        JSONObject account = request.accountOrNull();
        JSONArray likes = rows(store, "likes", "item_uid", uid);
        item.put("like_count", likes.length());
        item.put("liked", account != null && like(store, uid, account.getString("uid")) != null);
        item.put("sold_count", soldCount(store, uid));
        item.put("discussion_count", topDiscussions(store, uid).length());

        JSONArray reviews = reviews(store, uid);
        item.put("review_count", reviews.length());
        if (reviews.length() > 0) {
            item.put("rating", averageRating(reviews));
        }
        JSONArray preview = new JSONArray();
        for (int i = 0; i < Math.min(REVIEW_PREVIEW, reviews.length()); i++) {
            preview.put(reviews.get(i));
        }
        item.put("reviews", preview);

        JSONObject seller = store.find("accounts", "uid", row.optString("seller_uid"));
        if (seller != null) {
            item.put("seller_image", seller.opt("photo"));
            item.put("seller_rating", seller.optInt("rating"));
            item.put("discussion_rate", discussionRate(store, seller.getString("uid")));
            item.put("message_rate", messageRate(store, seller.getString("uid")));
        }
        item.put("share_text", "http://127.0.0.1:" + Server.PORT + "/s/"
                + (appUid.isEmpty() ? appUidOf(store, uid) : appUid) + "/" + uid);
        return new JSONObject().put("item", item);
    }

    /** Sets the caller's like to flag_like; answers the state and the like count. */
    static JSONObject likeItem(Request request) throws Exception {
        String accountUid = request.account().getString("uid");
        String uid = item(request).getString("view_uid");
        JSONObject like = like(request.store, uid, accountUid);
        boolean wanted = "1".equals(request.need("flag_like"));
        JSONArray likes = request.store.table("likes");
        if (wanted && like == null) {
            likes.put(new JSONObject().put("item_uid", uid).put("account_uid", accountUid));
        } else if (!wanted && like != null) {
            remove(likes, like);
        }
        return new JSONObject().put("flag_like", wanted ? 1 : 0)
                .put("num_like", rows(request.store, "likes", "item_uid", uid).length());
    }

    /** The next page of a place's children: currentPage is the number of pages the app shows already. */
    static JSONObject viewItemChildren(Request request) throws Exception {
        String uid = item(request).getString("view_uid");
        return children(request.store, uid, Math.max(0, request.integer("currentPage", 0)));
    }

    /** The item's reviews: count, average, count per star and the list, newest first. */
    static JSONObject itemReview(Request request) throws Exception {
        JSONArray reviews = reviews(request.store, item(request).getString("view_uid"));
        JSONObject review = new JSONObject().put("review_count", reviews.length());
        if (reviews.length() > 0) {
            int[] stars = new int[6];
            for (int i = 0; i < reviews.length(); i++) {
                stars[Math.max(1, Math.min(5, reviews.getJSONObject(i).optInt("rating")))]++;
            }
            for (int star = 1; star <= 5; star++) {
                review.put("review_" + star, stars[star]);
            }
            review.put("review_rating", averageRating(reviews)).put("reviews", reviews);
        }
        return new JSONObject().put("review", review);
    }

    /** The item's top-level discussions, oldest first. */
    static JSONObject itemDiscussion(Request request) throws Exception {
        JSONArray discussions = topDiscussions(request.store, item(request).getString("view_uid"));
        return new JSONObject().put("discussion", new JSONObject().put("discussions", shown(request.store, discussions)));
    }

    static JSONObject itemDiscussionAdd(Request request) throws Exception {
        JSONObject account = request.account();
        addDiscussion(request, account, item(request).getString("view_uid"), "");
        return new JSONObject();
    }

    /** The replies of one discussion, oldest first. */
    static JSONObject itemDiscussionChild(Request request) throws Exception {
        JSONObject parent = discussion(request);
        JSONArray replies = rows(request.store, "discussions", "parent_uid", parent.getString("view_uid"));
        return new JSONObject().put("discussion", new JSONObject().put("discussions", shown(request.store, replies)));
    }

    static JSONObject itemDiscussionChildAdd(Request request) throws Exception {
        JSONObject account = request.account();
        JSONObject parent = discussion(request);
        addDiscussion(request, account, parent.getString("item_uid"), parent.getString("view_uid"));
        return new JSONObject();
    }

    /** Items of type searchCode whose title or description holds searchQuery (all when none), paged. */
    static JSONObject searchProduct(Request request) throws Exception {
        JSONObject app = request.store.need("apps", "uid", request.need("app_view_uid"), "Unknown app");
        String query = request.get("searchQuery").trim().toLowerCase(Locale.ROOT);
        int type = request.integer("searchCode", 0);
        JSONArray found = new JSONArray();
        JSONArray items = request.store.table("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optInt("type") == type
                    && (item.optString("title").toLowerCase(Locale.ROOT).contains(query)
                    || item.optString("description").toLowerCase(Locale.ROOT).contains(query))) {
                found.put(item);
            }
        }
        JSONObject page = page(found, Math.max(0, request.integer("currentPage", 0)), app.optInt("page_size", 10));
        return new JSONObject().put("products", new JSONObject().put("item", page.get("list"))
                .put("currentPage", page.get("currentPage")).put("numPage", page.get("numPage")));
    }

    /* Shared helpers. */

    /** The posted view_uid's item, refused when unknown. */
    private static JSONObject item(Request request) throws Exception {
        return request.store.need("items", "view_uid", request.need("view_uid"), "Unknown item");
    }

    /** The posted discussion_view_uid's top-level discussion of the posted item. */
    private static JSONObject discussion(Request request) throws Exception {
        String itemUid = item(request).getString("view_uid");
        JSONObject parent = request.store.need("discussions", "view_uid", request.need("discussion_view_uid"),
                "Unknown discussion");
        if (!itemUid.equals(parent.optString("item_uid")) || !parent.optString("parent_uid").isEmpty()) {
            throw new Server.Fault("Unknown discussion");
        }
        return parent;
    }

    private static void addDiscussion(Request request, JSONObject account, String itemUid, String parentUid)
            throws Exception {
        String comment = request.need("comment");
        request.store.table("discussions").put(new JSONObject()
                .put("view_uid", request.store.newId("dsc-"))
                .put("item_uid", itemUid)
                .put("parent_uid", parentUid)
                .put("account_uid", account.getString("uid"))
                .put("comment", comment)
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())));
    }

    /** Discussion rows as model.Discussion reads them: the writer's name and image from the account. */
    private static JSONArray shown(Store store, JSONArray discussions) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < discussions.length(); i++) {
            JSONObject row = discussions.getJSONObject(i);
            JSONObject writer = store.find("accounts", "uid", row.optString("account_uid"));
            list.put(new JSONObject().put("view_uid", row.get("view_uid"))
                    .put("name", writer == null ? null : writer.opt("name"))
                    .put("image", writer == null ? null : writer.opt("photo"))
                    .put("comment", row.opt("comment")).put("date", row.opt("date")));
        }
        return list;
    }

    private static JSONArray topDiscussions(Store store, String itemUid) throws Exception {
        JSONArray top = new JSONArray();
        JSONArray rows = rows(store, "discussions", "item_uid", itemUid);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("parent_uid").isEmpty()) {
                top.put(rows.get(i));
            }
        }
        return top;
    }

    /** Percent of the discussions on the seller's items that the seller answered; 0 when there are none. */
    private static int discussionRate(Store store, String sellerUid) throws Exception {
        int asked = 0;
        int answered = 0;
        JSONArray rows = store.table("discussions");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject item = store.find("items", "view_uid", row.optString("item_uid"));
            if (row.optString("parent_uid").isEmpty() && item != null
                    && sellerUid.equals(item.optString("seller_uid")) && !sellerUid.equals(row.optString("account_uid"))) {
                asked++;
                JSONArray replies = rows(store, "discussions", "parent_uid", row.getString("view_uid"));
                for (int j = 0; j < replies.length(); j++) {
                    if (sellerUid.equals(replies.getJSONObject(j).optString("account_uid"))) {
                        answered++;
                        break;
                    }
                }
            }
        }
        return asked == 0 ? 0 : answered * 100 / asked;
    }

    /** Percent of the people who wrote to the seller (the orders part's messages) whom the seller wrote back to. */
    private static int messageRate(Store store, String sellerUid) throws Exception {
        Set<String> asked = new HashSet<>();
        Set<String> answered = new HashSet<>();
        JSONArray rows = store.table("messages");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (sellerUid.equals(row.optString("to_uid"))) {
                asked.add(row.optString("from_uid"));
            } else if (sellerUid.equals(row.optString("from_uid")) && asked.contains(row.optString("to_uid"))) {
                answered.add(row.optString("to_uid"));
            }
        }
        return asked.isEmpty() ? 0 : answered.size() * 100 / asked.size();
    }

    /** The item's reviews as model.ReviewParser reads them, newest first. */
    private static JSONArray reviews(Store store, String itemUid) throws Exception {
        JSONArray rows = rows(store, "reviews", "item_uid", itemUid);
        JSONArray list = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject writer = store.find("accounts", "uid", row.optString("account_uid"));
            list.put(new JSONObject().put("name", writer == null ? null : writer.opt("name"))
                    .put("image", writer == null ? null : writer.opt("photo"))
                    .put("rating", row.optInt("rating")).put("note", row.opt("note")).put("date", row.opt("date")));
        }
        return list;
    }

    private static int averageRating(JSONArray reviews) throws Exception {
        int sum = 0;
        for (int i = 0; i < reviews.length(); i++) {
            sum += reviews.getJSONObject(i).optInt("rating");
        }
        return sum / reviews.length();
    }

    /** Units of the item in finished orders (order lines name their item by view_uid). */
    private static int soldCount(Store store, String itemUid) throws Exception {
        int sold = 0;
        JSONArray orders = store.table("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            JSONArray lines = order.optJSONArray("lines");
            for (int j = 0; lines != null && order.optInt("status") == ShellApi.ORDER_FINISHED && j < lines.length(); j++) {
                if (itemUid.equals(lines.getJSONObject(j).optString("view_uid"))) {
                    sold += lines.getJSONObject(j).optInt("quantity");
                }
            }
        }
        return sold;
    }

    private static JSONObject like(Store store, String itemUid, String accountUid) throws Exception {
        JSONArray likes = rows(store, "likes", "item_uid", itemUid);
        for (int i = 0; i < likes.length(); i++) {
            if (accountUid.equals(likes.getJSONObject(i).optString("account_uid"))) {
                return likes.getJSONObject(i);
            }
        }
        return null;
    }

    /** Page pageIndex (from 0) of a place's children, as view_item_children answers it. */
    private static JSONObject children(Store store, String placeUid, int pageIndex) throws Exception {
        JSONObject place = store.find("items", "view_uid", placeUid);
        JSONArray uids = place == null ? null : place.optJSONArray("child_uids");
        JSONArray children = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            children.put(store.need("items", "view_uid", uids.getString(i), "Unknown item"));
        }
        JSONObject page = page(children, pageIndex, CHILDREN_PAGE_SIZE);
        return new JSONObject().put("list_children", page.get("list"))
                .put("currentPage", page.get("currentPage")).put("numPage", page.get("numPage"));
    }

    /** {list, currentPage, numPage}: page pageIndex (from 0) of the rows. */
    private static JSONObject page(JSONArray rows, int pageIndex, int size) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = pageIndex * size; i < Math.min(rows.length(), (pageIndex + 1) * size); i++) {
            list.put(rows.get(i));
        }
        return new JSONObject().put("list", list).put("currentPage", pageIndex + 1)
                .put("numPage", (rows.length() + size - 1) / size);
    }

    /** The rows of the table whose key holds the value. */
    private static JSONArray rows(Store store, String table, String key, String value) throws Exception {
        JSONArray rows = store.table(table);
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (value.equals(rows.getJSONObject(i).optString(key))) {
                found.put(rows.get(i));
            }
        }
        return found;
    }

    private static void remove(JSONArray rows, JSONObject row) {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.opt(i) == row) {
                rows.remove(i);
                return;
            }
        }
    }

    /** The app whose list tabs hold the item; the first app otherwise. */
    private static String appUidOf(Store store, String itemUid) throws Exception {
        JSONArray apps = store.table("apps");
        for (int a = 0; a < apps.length(); a++) {
            JSONArray tabs = apps.getJSONObject(a).getJSONArray("tabs");
            for (int t = 0; t < tabs.length(); t++) {
                JSONArray items = tabs.getJSONObject(t).optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    if (itemUid.equals(items.getString(i))) {
                        return apps.getJSONObject(a).getString("uid");
                    }
                }
            }
        }
        return apps.getJSONObject(0).getString("uid");
    }
}
