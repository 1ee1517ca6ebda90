/*
 * Holds a lesson's name and its audios, read from a JSON object.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.requests.JSONParserManager;

import org.json.JSONObject;

import java.util.List;

public class Lesson {

    private String name = null;
    private List<Audio> audios = null;

    /**
     * The name stays null when missing or empty. The audio list is null when the key holds no
     * array, and non-object entries are skipped.
     */
    public Lesson(JSONObject obj) {
        if (!JSONParserManager.isNullOrEmpty(obj, "name")) {
            this.name = obj.optString("name");
        }
        this.audios = JSONLists.listFrom(obj.optJSONArray("audios"), Audio.class);
    }

    public String getName() {
        return name;
    }

    public List<Audio> getAudios() {
        return audios;
    }
}
