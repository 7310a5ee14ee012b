package rocks.castl.castl.restclient;

/**
 * An error answer of the REST API: the HTTP status code and a message.
 */
public class CastlAPIException extends Exception {
    private final int code;

    public CastlAPIException(int errorCode, String message) {
        super(message);
        this.code = errorCode;
    }

    public int getCode() {
        return code;
    }
}
