package rocks.castl.castl.restclient.response;

/**
 * The authentication token that a login hands out.
 */
public class TokenResponse {

    public String token;

    public String getToken() { return token; }

}
