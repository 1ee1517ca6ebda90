package belrevik.influxaudiobook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Level {

    private List<Language> languages = null;

    public Level(JSONObject obj) {
        JSONArray array = obj.optJSONArray("languages");
        if (array != null) {
            this.languages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    this.languages.add(new Language(array.optJSONObject(i)));
                }
            }
        }
    }

    public List<Language> getLanguages() {
        return languages;
    }
}
