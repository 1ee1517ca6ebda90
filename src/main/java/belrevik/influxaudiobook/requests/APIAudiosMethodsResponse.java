/*
 * Entry point for parsing the reply to a get-audios request.
 */
package belrevik.influxaudiobook.requests;

import android.content.Context;

public class APIAudiosMethodsResponse {
    public APIAudiosMethodsResponse(Context context) {
    }

    public void parseGetAudiosResponse(String responseString) {
    }
}
