package rocks.castl.castl.restclient.response;

import java.util.HashMap;

/**
 * Generic "map" of a response.
 */
public class GenericResponse extends HashMap<String, Object> {
}
