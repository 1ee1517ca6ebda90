package belrevik.influxaudiobook.requests;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns webservice responses into JSON objects. The tag names the caller in the log when a
 * response is not JSON.
 */
public class JSONParserManager {

    private final String tag;

    public JSONParserManager(Context context, String tag) {
        this.tag = tag;
    }

    /**
     * Returns null when the text is not JSON at all, such as an empty answer or an HTML error
     * page, and throws when it starts as a JSON object but is malformed.
     */
    public JSONObject convertStringToJSONObject(String text) throws JSONException {
        if (text == null || !text.trim().startsWith("{")) {
            Log.e(tag, "Resposta não é JSON: " + text);
            return null;
        }
        return new JSONObject(text);
    }

    /**
     * True when the object is null, lacks the key, holds JSON null there, or an empty string.
     */
    public static boolean isNullOrEmpty(JSONObject obj, String key) {
        return obj == null || !obj.has(key) || obj.isNull(key) || obj.optString(key).isEmpty();
    }
}
