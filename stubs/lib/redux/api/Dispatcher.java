// Stand-in for the jvm-redux API (redux.api), which no registry here serves: what takes actions.
package redux.api;

public interface Dispatcher {
    Object dispatch(Object action);
}
