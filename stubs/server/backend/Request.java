/*
 * Part of the backend stand-in (see Server): the form params of one API call, with the checks a real server
 * makes (a missing field, a wrong or missing token).
 */
package backend;

import org.json.JSONObject;

import java.util.Map;

public final class Request {

    public final Store store;
    private final Map<String, String> params;

    Request(Store store, Map<String, String> params) {
        this.store = store;
        this.params = params;
    }

    /** The param, or "" when it was not sent. */
    public String get(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /** The param, refused when it is empty. */
    public String need(String key) throws Server.Fault {
        String value = get(key).trim();
        if (value.isEmpty()) {
            throw new Server.Fault(key + " must not be empty");
        }
        return value;
    }

    public int integer(String key, int fallback) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The account of the posted token, refused when the token is missing or unknown. */
    public JSONObject account() throws Server.Fault {
        JSONObject account = accountOrNull();
        if (account == null) {
            throw new Server.Fault("Please log in first");
        }
        return account;
    }

    /** The account of the posted token, or null for an anonymous caller. */
    public JSONObject accountOrNull() {
        return store.accountByToken(get("token"));
    }
}
