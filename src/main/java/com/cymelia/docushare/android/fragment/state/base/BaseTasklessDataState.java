/*
 * Data state whose data arrives ready-made in a bundle instead of from a task: compute only marks
 * it computed and delivers it to onReady when the fragment is resumed. Bundle keys are built from
 * the subclass prefix, so putData with the same prefix writes exactly what onCreate later reads.
 * The computed and notified flags survive saving, and onResume delivers data that was computed
 * while the fragment was not resumed.
 */
package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public abstract class BaseTasklessDataState<Data> implements DataState<Data> {

    private static final String KEY_NOTIFIED = ".notified";
    private static final String KEY_COMPUTED = ".computed";
    private static final String KEY_IS_PARCELABLE_DATA = ".is_parcelable_data";
    private static final String KEY_DATA = ".data";
    
    private Fragment fragment;
    private boolean notified;
    private boolean computed;
    private boolean parcelable;
    private Data data;
    
    private final String keyNotified;
    private final String keyComputed;
    private final String keyIsParcelableData;
    private final String keyData;

    /**
     * getKeysPrefix runs inside this constructor, before any subclass field initializers, so it
     * must not rely on subclass fields.
     */
    public BaseTasklessDataState(Fragment fragment) {
        this.fragment = fragment;
        String keysPrefix = getKeysPrefix();
        keyNotified = keysPrefix + KEY_NOTIFIED;
        keyComputed = keysPrefix + KEY_COMPUTED;
        keyIsParcelableData = keysPrefix + KEY_IS_PARCELABLE_DATA;
        keyData = keysPrefix + KEY_DATA;
    }

    @Override
    public boolean onCreate(Bundle args) {
        // The flag written by putData picks which getter is used; a missing flag reads as false
        // and takes the serializable path.
        parcelable = args.getBoolean(keyIsParcelableData);
        if (parcelable) {
            data = args.getParcelable(keyData);
        } else {
            data = (Data) args.getSerializable(keyData);
        }
        computed = args.getBoolean(keyComputed, false);
        notified = args.getBoolean(keyNotified, false);
        // True only for fresh data that has not been computed or notified; StateList.onCreate
        // drops a state that returns false.
        return data != null && !computed && !notified;
    }

    @Override
    public Bundle onSaveInstanceState(Bundle args) {
        args.putBoolean(keyIsParcelableData, parcelable);
        // Data that is neither flagged parcelable nor Serializable is not written, so it reads
        // back as null on restore.
        if (parcelable) {
            args.putParcelable(keyData, (Parcelable) data);
        } else if (data instanceof Serializable) {
            args.putSerializable(keyData, (Serializable) data);
        }
        args.putBoolean(keyComputed, computed);
        args.putBoolean(keyNotified, notified);
        return args;
    }

    @Override
    public void onResume(Bundle args) {
        // Delivers data whose compute ran while the fragment was not resumed; notified keeps this
        // to a single delivery.
        if (computed && !notified) {
            notified = true;
            onReady(data);
        }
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
        return computed && notified;
    }
    
    @Override
    public void compute() {
        computed = true;
        if (fragment.isResumed()) {
            notified = true;
            onReady(data);
        }
    }
    
    protected abstract String getKeysPrefix();
    
    /**
     * For prefix "x" and a Parcelable value this writes x.is_parcelable_data=true and x.data; a
     * value of any other kind that is not Serializable throws IllegalArgumentException.
     */
    protected static <Data> Bundle putData(Bundle bundle, Data data, String keysPrefix) {
        Preconditions.checkNotNull(keysPrefix);
        if (data instanceof Parcelable) {
            bundle.putBoolean(keysPrefix + KEY_IS_PARCELABLE_DATA, true);
            bundle.putParcelable(keysPrefix + KEY_DATA, (Parcelable) data);
        } else if (data instanceof Serializable) {
            bundle.putBoolean(keysPrefix + KEY_IS_PARCELABLE_DATA, false);
            bundle.putSerializable(keysPrefix + KEY_DATA, (Serializable) data);
        } else {
            throw new IllegalArgumentException("data must be Parcelable or Serializable");
        }
        return bundle;
    }
    
    @Override
    public void onPause(Bundle extras) {
    }
}
