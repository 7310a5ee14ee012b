// Stand-in for the jvm-redux API (redux.api), which no registry here serves: the store contract.
package redux.api;

public interface Store<S> extends Dispatcher {

    S getState();

    Subscription subscribe(Subscriber subscriber);

    interface Subscriber {
        void onStateChanged();
    }

    interface Subscription {
        void unsubscribe();
    }
}
