/*
 * Empty abstract base class that the model types in this package extend, giving them one shared
 * supertype.
 */
package rocks.castl.castl.model.app;

public abstract class AppModel {

	public AppModel() {
	}
}
