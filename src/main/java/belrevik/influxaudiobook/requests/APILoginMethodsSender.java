/*
 * Builds the JSON bodies for the login request and the device-verification request from a User,
 * and returns null when a body cannot be built.
 */
package belrevik.influxaudiobook.requests;

import android.content.Context;

import belrevik.influxaudiobook.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class APILoginMethodsSender {
    public APILoginMethodsSender(Context context) {
    }

    /**
     * objUser must not be null. The body carries its email as login, the password, the device id
     * and name, and a fixed application id.
     */
    public JSONObject buildPostLogin(User objUser) {
        JSONObject postData = new JSONObject();

        try {
            postData.put("login", objUser.getEmail());
            postData.put("password", objUser.getPassword());
            postData.put("device", objUser.getDeviceID());
            postData.put("deviceName", objUser.getDeviceName());
            postData.put("applicationId", "YOUR_APPLICATION_ID");

            return postData;
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    public JSONObject buildGetVerifyDeviceID(User user, String deviceID) {
        JSONObject postData = new JSONObject();

        if (user == null) {
            return null;
        }

        try {
            postData.put("device", deviceID);

            // When the user has no email, the influx code is sent under the same email key, so the
            // key is present either way.
            if (user.getEmail() != null) {
                postData.put("email", user.getEmail());
            } else {
                postData.put("email", user.getInfluxCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }

        return postData;
    }
}
