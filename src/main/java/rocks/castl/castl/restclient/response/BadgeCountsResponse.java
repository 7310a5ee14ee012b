package rocks.castl.castl.restclient.response;

import java.util.HashMap;

/**
 * This is a mapping of badge names mapped to its badge count.
 */
public class BadgeCountsResponse extends HashMap<String, Integer> {
}
