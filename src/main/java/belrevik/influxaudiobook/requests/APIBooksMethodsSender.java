package belrevik.influxaudiobook.requests;

import android.content.Context;

import org.json.JSONObject;

public class APIBooksMethodsSender {
    public APIBooksMethodsSender(Context context) {
    }

    /**
     * Always returns null, so callers must cope with a null body.
     */
    public JSONObject buildGetBooks() {
        return null;
    }

}
