package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import androidx.fragment.app.ListFragment;

/**
 * This is the base list fragment
 */
public class BaseListFragment extends ListFragment
{
    protected Activity mActivity;

    /**
     * A Reference to the layout inflator
     */
    protected LayoutInflater mLayoutInflater;

    /**
     * Keeps a reference to the hosting activity.
     *
     * @param context An Instance of Context.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Unlike BaseFragment, this class does not clear mActivity on detach, so it keeps
        // referring to the last host afterwards.
        mActivity = getActivity();
    }
}
