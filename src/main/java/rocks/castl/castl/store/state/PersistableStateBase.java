/*
 * Declares getPersistableState, returning a value of the implementing type T.
 */
package rocks.castl.castl.store.state;

public interface PersistableStateBase<T extends PersistableStateBase<T>>  {
  T getPersistableState();
}
