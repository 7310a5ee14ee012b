/*
 * A CastlAPIException subtype carrying the same error code and message.
 */
package rocks.castl.castl.restclient;

public class CastlAPIAuthenticationException extends CastlAPIException {
    public CastlAPIAuthenticationException(int errorCode, String message) {
        super(errorCode, message);
    }
}
