/*
 * Empty marker interface that declares no methods, so implementing it adds no behaviour.
 */
package rocks.castl.castl.model.api;

public interface ActionBarModel {
}
