/*
 * Holds a level's languages from its "languages" array; the list is null when that key holds no
 * array.
 */
package belrevik.influxaudiobook.model;

import org.json.JSONObject;

import java.util.List;

public class Level {

    private List<Language> languages = null;

    public Level(JSONObject obj) {
        this.languages = JSONLists.listFrom(obj.optJSONArray("languages"), Language.class);
    }

    public List<Language> getLanguages() {
        return languages;
    }
}
