/*
 * Wraps one page view for RecyclingPagerAdapter and records whether it sits in a container and at
 * which position. The adapter's pool reuses a holder only while attached is false. The adapter
 * saves the holder's view tree under the stored position.
 */
package com.stfalcon.frescoimageviewer.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * View holder для {@link RecyclingPagerAdapter}.
 */
public abstract class PagerViewHolder {

    private static final String SAVED_STATE_KEY = "b";
    public final View itemView;
    /**
     * Set by attach and cleared by detach; the pool treats false as free to reuse.
     */
    boolean attached;
    int position;

    public PagerViewHolder(View itemView) {
        if (itemView == null) {
            throw new IllegalArgumentException("itemView should not be null");
        }
        this.itemView = itemView;
    }

    /**
     * The platform records state only for views that have ids; the result is wrapped in a Bundle
     * under SAVED_STATE_KEY.
     */
    Parcelable saveState() {
        SparseArray<Parcelable> childrenStates = new SparseArray<>();
        itemView.saveHierarchyState(childrenStates);

        Bundle bundle = new Bundle();
        bundle.putSparseParcelableArray(SAVED_STATE_KEY, childrenStates);
        return bundle;
    }

    /**
     * Null, non-Bundle or keyless input leaves the view untouched.
     */
    void restoreState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            SparseArray<Parcelable> childrenStates = null;
            if (bundle.containsKey(SAVED_STATE_KEY)) {
                childrenStates = bundle.getSparseParcelableArray(SAVED_STATE_KEY);
            }
            if (childrenStates != null) {
                itemView.restoreHierarchyState(childrenStates);
            }
        }
    }

    void detach(ViewGroup container) {
        container.removeView(itemView);
        attached = false;
    }

    void attach(ViewGroup container, int position) {
        attached = true;
        this.position = position;
        container.addView(itemView);
    }
}
