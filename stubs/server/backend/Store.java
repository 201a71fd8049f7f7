/*
 * Part of the backend stand-in (see Server): its state, in memory for the run, seeded from seed.json. Each table
 * is a JSON array of objects in the shape the app reads.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Store {

    public final JSONObject data;
    private int nextId = 1000;

    public Store(JSONObject data) {
        this.data = data;
    }

    /** A fresh store from seed.json, with the tables of each part's seed-<part>.json beside it. */
    public static Store seeded() throws IOException {
        try {
            JSONObject data = new JSONObject(read("seed.json"));
            for (String part : new String[] {"account", "items", "cart", "orders"}) {
                String extra = read("seed-" + part + ".json");
                if (extra != null) {
                    JSONObject tables = new JSONObject(extra);
                    for (java.util.Iterator<String> keys = tables.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, tables.get(key));
                    }
                }
            }
            return new Store(data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String read(String name) throws IOException {
        InputStream in = Store.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The named table, made empty on first use. */
    public JSONArray table(String name) {
        JSONArray table = data.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            try {
                data.put(name, table);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    /** The first row of the table whose key holds the value (compared as text), or null. */
    public JSONObject find(String table, String key, Object value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.has(key) && String.valueOf(value).equals(row.opt(key).toString())) {
                return row;
            }
        }
        return null;
    }

    /** Like find, refused with the message when there is no such row. */
    public JSONObject need(String table, String key, Object value, String message) throws Server.Fault {
        JSONObject row = find(table, key, value);
        if (row == null) {
            throw new Server.Fault(message);
        }
        return row;
    }

    public JSONObject accountByToken(String token) {
        return token == null || token.isEmpty() ? null : find("accounts", "token", token);
    }

    /** A new id, unique in the run: prefix + number. */
    public String newId(String prefix) {
        return prefix + (nextId++);
    }
}
