/*
 * Holds a user role's name and type, read from a JSON object whose "name" and "referenceCode"
 * fields are each optional. A missing or empty field stays null.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.requests.JSONParserManager;

import org.json.JSONObject;

public class Role {

    private String name = null;
    private EnumUserRole referenceCode = null;

    public Role() {
        this.name = null;
        this.referenceCode = null;
    }

    public Role(JSONObject obj) {
        if (!JSONParserManager.isNullOrEmpty(obj, "name")) {
            this.name = obj.optString("name");
        }

        // Only a present, non-empty code reaches EnumUserRole.getType; how an unknown code maps is
        // decided there.
        if (!JSONParserManager.isNullOrEmpty(obj, "referenceCode")) {
            this.referenceCode = EnumUserRole.getType(obj.optString("referenceCode"));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EnumUserRole getReferenceCode() {
        return referenceCode;
    }

    public void setReferenceCode(EnumUserRole referenceCode) {
        this.referenceCode = referenceCode;
    }
}
