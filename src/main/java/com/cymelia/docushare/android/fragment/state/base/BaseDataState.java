/*
 * Base for a data state that gets its data from a background task fragment and keeps the outcome
 * in result. onTaskFinished stores the result, removes the task fragment, then passes data to
 * onReady or the error to onError. isReady is true only after a successful result, so change keeps
 * computing until one arrives. clean is meant to run once at creation to cancel a task fragment
 * left over from before, and onResume records into a shared bundle whether any state so far is not
 * ready.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.task.model.Result;

public abstract class BaseDataState<Data> implements DataState<Data> {

    protected final Fragment fragment;

    /**
     * Set by the first clean call, so later calls leave task fragments alone.
     */
    private boolean created;

    protected Result<Data> result;

    public BaseDataState(Fragment fragment) {
        this.fragment = fragment;
    }

    protected FragmentManager getFragmentManager() {
        return fragment.getFragmentManager();
    }

    protected Activity getActivity() {
        return fragment.getActivity();
    }

    protected Fragment findFragmentByTag(String tag) {
        return TaskFragments.findByTag(getFragmentManager(), tag);
    }

    protected static <T> BaseTaskFragment<?, T> setListener(T listener, BaseTaskFragment<?, T> taskFragment) {
        return TaskFragments.setListener(listener, taskFragment);
    }

    protected static <T> BaseTaskFragment<?, ?> setListener(BaseTaskFragment<?, ?> taskFragment) {
        return TaskFragments.setListener(null, taskFragment);
    }
    
    protected <T> void addFragment(T listener, BaseTaskFragment<?, T> fragment) {
        TaskFragments.addFragment(getFragmentManager(), listener, fragment);
    }

    protected void removeFragment(BaseTaskFragment<?, ?> fragment) {
        TaskFragments.removeFragment(getFragmentManager(), fragment);
    }
    
    /**
     * The result is stored before the callbacks, so isReady already reflects it inside onReady or
     * onError.
     */
    protected <T> void onTaskFinished(Result<Data> result, BaseTaskFragment<?, T> fragment) {
        this.result = result;
        removeFragment(fragment);
        if (result.success) {
            onReady(result.data);
        } else {
            onError(result.error);
        }
    }

    protected void onError(Throwable error) {
        // Wraps and rethrows the error by default; DataAndErrorState replaces this with a dialog.
        throw new RuntimeException(error);
    }
    
    protected void clean(BaseTaskFragment<?, ?> fragment) {
        if (fragment != null) {
            // Only the first call cancels and removes a task fragment; a null fragment still marks
            // the state as created.
            if (!created) {
                fragment.cancelTask();
                removeFragment(fragment);
            }
        }
        created = true;
    }
    
    @Override
    public void change(Bundle args) {
        onCreate(args);
        if (!isReady()) {
            compute();
        }
    }

    @Override
    public boolean isReady() {
        return result != null && result.success;
    }
    
    @Override
    public void onResume(Bundle args) {
        // The flag is OR-ed, so once an earlier state in the same bundle was not ready it stays
        // true for every later one.
        args.putBoolean("has_not_ready", args.getBoolean("has_not_ready") || !isReady());
    }

    @Override
    public void onPause(Bundle args) {
    }
    
    /**
     * Returns t, else t1, else the default; for example (null, "a", "b") gives "a".
     */
    protected <T> T firstNotNullOrDefault(T t, T t1, T defaultValue) {
        if (t != null) {
            return t;
        } else if (t1 != null) {
            return t1;
        }
        return defaultValue;
    }
    
    protected <T> T firstNotNullOrNull(T t, T default_) {
        return t == null ? default_ : t;
    }
}
