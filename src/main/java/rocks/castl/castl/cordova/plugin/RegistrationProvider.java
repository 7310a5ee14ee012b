/*
 * A contract for reading and replacing a registration status held as a JSONObject.
 */
package rocks.castl.castl.cordova.plugin;

import org.json.JSONObject;

public interface RegistrationProvider {
    JSONObject getRegistrationStatus();
    void setRegistrationStatus(JSONObject registrationStatus);
}
