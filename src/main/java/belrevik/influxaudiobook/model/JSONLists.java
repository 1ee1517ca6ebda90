package belrevik.influxaudiobook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the model objects of a JSON array, each through its class's JSONObject constructor.
 */
final class JSONLists {

    private JSONLists() {
    }

    /**
     * Entries that are not objects are skipped; no array gives null.
     */
    static <T> List<T> listFrom(JSONArray array, Class<T> type) {
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    list.add(type.getConstructor(JSONObject.class).newInstance(array.optJSONObject(i)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type + " needs a public JSONObject constructor", e);
        }
        return list;
    }
}
