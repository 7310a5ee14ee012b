package rocks.castl.castl.restclient.response;

/**
 * The authentication token that a logout removed.
 */
public class TokenRemovedResponse {

    public String token;

    public String getToken() { return token; }

}
