/*
 * Reads and writes private SharedPreferences values, choosing the typed getter or putter by the
 * runtime class of the default or the value. Long, Integer and Boolean each have a branch, and
 * anything else is handled as a String.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences with the value's type taken from the default or the value. */
public class SpUtil {
    public static SharedPreferences getPrefs(String name) {
        return AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The default picks the type, so a key written as a Long has to be read with a Long default
     * such as 0L, not 0, as ReflowTest does.
     */
    public static Object get(SharedPreferences prefs, String key, Object defaultValue) {
        if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        }
        // A null default also lands here, and other types such as Double fail the String cast with
        // ClassCastException.
        return prefs.getString(key, (String) defaultValue);
    }

    public static void put(SharedPreferences prefs, String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply() writes to disk in the background, but readers of the same preferences see the
        // new value at once.
        editor.apply();
    }
}
