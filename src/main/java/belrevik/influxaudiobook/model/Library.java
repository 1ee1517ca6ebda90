/*
 * Holds a library's display name and type, read from a JSON object whose "name" and
 * "referenceCode" fields are each optional. A field that is absent or empty leaves its value null.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.model.enums.EnumTeacherType;
import belrevik.influxaudiobook.requests.JSONParserManager;

import org.json.JSONObject;

public class Library {

    private String name = null;
    private EnumTeacherType referenceCode = null;

    public Library() {
        this.name = null;
        this.referenceCode = null;
    }

    public Library(JSONObject obj) {
        // Each key is read only after JSONParserManager.isNullOrEmpty clears it, so a missing key
        // keeps the null default instead of optString's fallback text.
        if (!JSONParserManager.isNullOrEmpty(obj, "name")) {
            this.name = obj.optString("name");
        }

        if (!JSONParserManager.isNullOrEmpty(obj, "referenceCode")) {
            // The code text is turned into an EnumTeacherType by getType; the result for an
            // unknown code is up to that method.
            this.referenceCode = EnumTeacherType.getType(obj.optString("referenceCode"));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EnumTeacherType getReferenceCode() {
        return referenceCode;
    }

    public void setReferenceCode(EnumTeacherType referenceCode) {
        this.referenceCode = referenceCode;
    }
}
