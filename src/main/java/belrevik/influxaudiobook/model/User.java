/*
 * Represents a user in two forms: built from login credentials to send to the service, or parsed
 * from the service's JSON answer. The parsed form carries token, role, codes, pin, franchises and
 * user information, but neither password nor device ID. For those two, getPassword and getDeviceID
 * fall back to values stored under the login keys in SharedPreferencesUtils. These fallbacks need
 * SharedPreferencesUtils.init to have run first, because getInstance returns null until then.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.requests.JSONParserManager;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

import org.json.JSONObject;

import java.util.List;

public class User {

    private String email = null;
    private String password = null;
    private String deviceID = null;
    private String deviceName = null;
    private String token = null;
    private Role role = null;
    private String referenceCode = null;
    private String influxCode = null;
    private String pin = null;
    private List<Franchise> franchises = null;
    private UserInformation userInformation = null;

    /**
     * Leaves every field null; getPassword and getDeviceID still answer from the stored login.
     */
    public User() {
    }

    /**
     * The login is kept as the email.
     */
    public User(String login, String password, String deviceID, String deviceName) {
        this.email = login;
        this.password = password;
        this.deviceID = deviceID;
        this.deviceName = deviceName;
    }

    /**
     * The user as the login service describes it, without password or device.
     */
    public User(JSONObject obj) {
        // Text fields stay null when the key is missing, JSON null or an empty string.
        if (!JSONParserManager.isNullOrEmpty(obj, "email")) {
            this.email = obj.optString("email");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "token")) {
            this.token = obj.optString("token");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "deviceName")) {
            this.deviceName = obj.optString("deviceName");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "referenceCode")) {
            this.referenceCode = obj.optString("referenceCode");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "influxCode")) {
            this.influxCode = obj.optString("influxCode");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "pin")) {
            this.pin = obj.optString("pin");
        }
        // Role is built whatever the JSON holds, receiving null when "role" is not an object, so
        // getRole on a parsed user is never null.
        this.role = new Role(obj.optJSONObject("role"));
        // Unlike role, userInformation stays null when the key holds no object, so callers must
        // check it.
        if (obj.optJSONObject("userInformation") != null) {
            this.userInformation = new UserInformation(obj.optJSONObject("userInformation"));
        }
        // Null when the key holds no array; non-object entries are skipped.
        this.franchises = JSONLists.listFrom(obj.optJSONArray("franchises"), Franchise.class);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Falls back to the stored login's password, which the login service never sends back.
     */
    public String getPassword() {
        // A password set here, even an empty one, takes precedence. The stored value comes back as
        // its text, or null when nothing is stored.
        if (password == null) {
            return SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, String.class);
        }
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceID() {
        // Same fallback under the device-ID key. The JSON constructor never sets deviceID, so a
        // parsed user always reads it from storage.
        if (deviceID == null) {
            return SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_DEVICEID, String.class);
        }
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getToken() {
        return token;
    }

    public Role getRole() {
        return role;
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public String getInfluxCode() {
        return influxCode;
    }

    public String getPin() {
        return pin;
    }

    public List<Franchise> getFranchises() {
        return franchises;
    }

    public UserInformation getUserInformation() {
        return userInformation;
    }
}
