/*
 * Runs an ordered list of states one after another: compute starts only the first state that is
 * not ready, and change re-creates the states from a bundle and then computes. onResume and
 * onPause pass one fresh bundle through all states in order, so each state sees what the earlier
 * ones wrote, such as has_not_ready.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class StateList {
    private static final String TAG = StateList.class.getSimpleName();

    private List<State> states;

    public StateList(State... states) {
        this.states = Lists.newArrayList(states);
    }

    public void add(State state, final Bundle args) {
        state.onCreate(args);
        // Readiness is checked before adding; if every existing state was ready, compute then
        // starts the new state unless it is already ready.
        boolean ready = isReady();
        states.add(state);
        if (ready) {
            compute();
        }
    }

    public void remove(State state) {
        states.remove(state);
    }

    public boolean onCreate(final Bundle args) {
        // States whose onCreate returns false are removed from the list.
        states = Lists.newArrayList(Iterables.filter(states, new Predicate<State>() {
            @Override
            public boolean apply(State input) {
                return input.onCreate(args);
            }
        }));

        return true;
    }

    public Bundle onSaveInstanceState(final Bundle args) {
        Log.d(TAG, "onSaveInstanceState");
        for (State state : states) {
            state.onSaveInstanceState(args);
        }
        return args;
    }

    public void onResume() {
        Bundle args = new Bundle();
        for (State state : states) {
            state.onResume(args);
        }
    }

    public void onPause() {
        Bundle args = new Bundle();
        for (State state : states) {
            state.onPause(args);
        }
    }
    
    public void change(Bundle args) {
        onCreate(args);
        compute();
    }

    public boolean isReady() {
        for (State state : states) {
            if (!state.isReady()) {
                return false;
            }
        }
        return true;
    }

    public void compute() {
        // Only one state computes per call; later states wait for a following compute.
        Optional<State> state = Iterables.tryFind(states, new Predicate<State>() {
            @Override
            public boolean apply(State state) {
                return !state.isReady();
            }
        });
        if (state.isPresent()) {
            state.get().compute();
        }
    }
}
