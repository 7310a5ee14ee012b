// Stand-in for the redux-java store (com.glung.redux), which no registry here serves: a real store
// that reduces each dispatched action into a new state and then tells a snapshot of its subscribers.
package com.glung.redux;

import java.util.ArrayList;
import java.util.List;

import redux.api.Reducer;

public class Store<S> implements redux.api.Store<S> {

    public static final Object INIT = new Object();

    private final Reducer<S> reducer;
    private final List<Subscriber> subscribers = new ArrayList<>();
    private S state;

    private Store(Reducer<S> reducer, S state) {
        this.reducer = reducer;
        this.state = state;
        reducer.reduce(state, INIT);
    }

    @Override
    public S getState() {
        return state;
    }

    @Override
    public synchronized Object dispatch(Object action) {
        state = reducer.reduce(state, action);
        for (Subscriber subscriber : new ArrayList<>(subscribers)) {
            subscriber.onStateChanged();
        }
        return action;
    }

    @Override
    public synchronized Subscription subscribe(final Subscriber subscriber) {
        subscribers.add(subscriber);
        return () -> {
            synchronized (Store.this) {
                subscribers.remove(subscriber);
            }
        };
    }

    public static class Creator {
        public <S> redux.api.Store<S> create(Reducer<S> reducer, S state) {
            return new Store<>(reducer, state);
        }
    }
}
