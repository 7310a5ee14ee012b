/*
 * Marks state types that can produce a persistable form of their own type.
 */
package rocks.castl.castl.store.state;

public interface PersistableState<T extends PersistableState<T>> extends PersistableStateBase<T> { }
