/*
 * Wraps one private SharedPreferences file as a process-wide singleton. Booleans are stored as
 * booleans and every other value as its toString text. init must run before getInstance, which
 * returns null until then, and a later init replaces the instance.
 */
package belrevik.influxaudiobook.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store. A missing Boolean reads false and any other missing value null.
 */
public class SharedPreferencesUtils {

    private static final String PREFERENCES_NAME = "INFLUXAUDIOBOOK";
    private static SharedPreferencesUtils instance;

    private final SharedPreferences preferences;

    private SharedPreferencesUtils(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new SharedPreferencesUtils(context);
    }

    public static SharedPreferencesUtils getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, Class<T> type) {
        // Reads through getAll, so the stored type need not match the requested one; a null key
        // reads as missing.
        Object value = key == null ? null : preferences.getAll().get(key);
        if (type == Boolean.class) {
            // A stored value counts as true only if its text is "true" in any case; a stored "yes"
            // reads false.
            return (T) Boolean.valueOf(value != null && Boolean.parseBoolean(value.toString()));
        }
        if (value == null) {
            return null;
        }
        // Other types get an unchecked cast. Since save writes non-Booleans as strings, only
        // String and Boolean requests match what is stored.
        return type == String.class ? (T) value.toString() : (T) value;
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, Object value) {
        if (key == null) {
            // A null key is ignored rather than stored.
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes synchronously, so the value is on disk before save returns.
        editor.commit();
    }

    public void clear(String key) {
        preferences.edit().remove(key).commit();
    }
}
