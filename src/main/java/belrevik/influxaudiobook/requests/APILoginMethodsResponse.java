/*
 * Reads the server's login and device-check replies. A successful login reply becomes a User,
 * which is put on the user manager with its role selected, saved raw to shared preferences and
 * passed to crash logging. An error reply, or input that yields no JSON object, clears the
 * manager's user instead. The device check reduces the reply's status to a boolean.
 */
package belrevik.influxaudiobook.requests;

import android.content.Context;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APILoginMethodsResponse {

    public APILoginMethodsResponse(Context context) {
    }

    /**
     * Returns null for an error reply, for input that yields no JSON object, and when a
     * JSONException escapes before the User is built.
     */
    public User parsePostLoginResponse(String responseString) {
        JSONParserManager jsonParser = new JSONParserManager(InfluxAudioBookApplication.getAppContext(), getClass().getName());
        User objReturned = null;

        try {
            JSONObject json = jsonParser.convertStringToJSONObject(responseString);

            if (json != null) {
                JSONHeaderResponse jsonHeader = new JSONHeaderResponse(json);

                JSONObject dataObject = jsonHeader.getDataObject();

                // Any status other than "error", compared ignoring case, counts as success;
                // getStatus() must not return null here.
                if (!jsonHeader.getStatus().equalsIgnoreCase("error")) {
                    JSONObject subObject;

                    // Accepts two reply shapes: user fields nested under a "user" key, or placed
                    // directly in the data object.
                    if (!JSONParserManager.isNullOrEmpty(dataObject, "user")) {
                        subObject = jsonHeader.getDataObject().getJSONObject("user");
                    } else {
                        subObject = null;
                    }

                    if (subObject != null) {
                        objReturned = new User(subObject);
                    } else {
                        objReturned = new User(jsonHeader.getDataObject());
                    }

                    InfluxAudioBookApplication.getUserManager().setUser(objReturned);
                    // getRole() must return a role here, because its reference code is read
                    // without a null check.
                    InfluxAudioBookApplication.getUserManager().setSelectedRole(objReturned.getRole().getReferenceCode());
                    SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE, responseString);
                    InfluxAudioBookApplication.logUserCrashlytics(objReturned);
                } else {
                    // Records the failure as a boolean flag under its own key and leaves the last
                    // saved LOGIN_RESPONSE unchanged.
                    SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, true);
                    InfluxAudioBookApplication.getUserManager().setUser(null);
                }
            } else {
                InfluxAudioBookApplication.getUserManager().setUser(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objReturned;
    }

    public boolean parseGetVerifyDeviceID(String responseString) {
        JSONParserManager jsonParser = new JSONParserManager(InfluxAudioBookApplication.getAppContext(), getClass().getName());

        try {
            JSONObject json = jsonParser.convertStringToJSONObject(responseString);

            if (json != null && !JSONParserManager.isNullOrEmpty(json, "status")) {
                String strStatus = json.getString("status");

                // Only the status NO_AUTH, ignoring case, denies the device; a missing status or a
                // reply that cannot be parsed also gives false.
                return !strStatus.equalsIgnoreCase("NO_AUTH");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
