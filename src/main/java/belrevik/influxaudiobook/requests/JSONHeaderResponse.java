package belrevik.influxaudiobook.requests;

import org.json.JSONArray;
import org.json.JSONObject;

import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;

/**
 * The envelope of every webservice answer: a status and a "data" node that is either an object
 * or an array.
 */
public class JSONHeaderResponse {

    private String status = "";
    private JSONObject dataObject = null;
    private JSONArray dataArray = null;

    public JSONHeaderResponse(JSONObject json) {
        this.status = json.optString("status", "");
        this.dataObject = json.optJSONObject(InfluxAudioBookConstants.WEBSERVICE_NODE_DEFAULT);
        this.dataArray = json.optJSONArray(InfluxAudioBookConstants.WEBSERVICE_NODE_DEFAULT);
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getDataObject() {
        return dataObject;
    }

    public JSONArray getDataArray() {
        return dataArray;
    }
}
