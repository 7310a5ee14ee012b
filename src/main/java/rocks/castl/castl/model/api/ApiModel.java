/*
 * Abstract base for the API models that holds only a private static tag and no instance state.
 */
package rocks.castl.castl.model.api;

abstract public class ApiModel {
    private static final String TAG = "ApiModel";
}
