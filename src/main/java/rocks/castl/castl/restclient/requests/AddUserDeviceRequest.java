/*
 * Registers a device token with the server, along with an environment label and an operating
 * system label.
 */
package rocks.castl.castl.restclient.requests;

import rocks.castl.castl.model.api.ApiModel;

public class AddUserDeviceRequest extends ApiModel {

    private String token;

    /**
     * These initialized defaults mean a caller that only sets the token still sends production and
     * android.
     */
    private String environment = "production";
    private String os = "android";

    public String getEnvironment() { return environment; }

    public String getOs() { return os; }

    public String getToken() { return token; }

    public void setEnvironment(String environment) { this.environment = environment; }

    public void setOs(String os) { this.os = os; }

    public void setToken(String token) { this.token = token; }

}
