/*
 * Holds the user's name from the userInformation object; it stays null when missing, JSON null or
 * an empty string.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.requests.JSONParserManager;

import org.json.JSONObject;

public class UserInformation {

    private String name = null;

    public UserInformation(JSONObject obj) {
        if (!JSONParserManager.isNullOrEmpty(obj, "name")) {
            this.name = obj.optString("name");
        }
    }

    public String getName() {
        return name;
    }
}
