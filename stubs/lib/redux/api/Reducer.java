// Stand-in for the jvm-redux API (redux.api), which no registry here serves: the reducer contract.
package redux.api;

public interface Reducer<S> {
    S reduce(S state, Object action);
}
