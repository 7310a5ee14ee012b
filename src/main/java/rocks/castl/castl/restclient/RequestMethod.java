/*
 * Lists the HTTP request methods as constants named by their verbs.
 */
package rocks.castl.castl.restclient;

public enum RequestMethod {
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE
}
