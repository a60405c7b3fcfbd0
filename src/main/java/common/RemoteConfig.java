package common;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The settings the location server sends; each reply replaces the values it names. */
public class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Takes the server's reply, a JSON object of settings, e.g. {"start_core_log":1}. */
    public synchronized void update(String reply) throws org.json.JSONException {
        JSONObject settings = new JSONObject(reply);
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, settings.getString(key));
        }
    }

    public synchronized String getString(String key) {
        return values.get(key);
    }

    /** "1" and "true" are on; a missing setting is off. */
    public synchronized boolean getBoolean(String key) {
        String value = values.get(key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
