package com.fenmevex.sdk.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.fenmevex.sdk.activities.Common;

/**
 * Base fragment of the SDK's screens: keeps its host activity and hands the created view to
 * setLayout and setListeners.
 */
public abstract class CommonFragment extends Fragment {

    protected Common activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be one of the SDK's activities.
        activity = (Common) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayout(view);
        setListeners(view);
    }

    /**
     * Keeps the views the fragment works with.
     *
     * @param v the fragment's root view
     */
    public abstract void setLayout(View v);

    /**
     * Sets the listeners of the fragment's views.
     *
     * @param v the fragment's root view
     */
    public abstract void setListeners(View v);
}
