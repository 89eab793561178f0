/*
 * Base class for the app's dialog fragments: it keeps the attached activity for subclasses and
 * sets a frameless dialog style in onCreate, before the dialog is built.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

import com.wantok.vtl.R;

/**
 * Base class for the dialog fragments of the app.
 */
public class BaseDialogFragment extends DialogFragment {
    /**
     * Not set here; subclasses assign it themselves, as the profile dialog does in onCreateView.
     */
    protected LayoutInflater mLayoutInflator;
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
        mActivity = activity;
    }
    
    /*
     * Picks the dialog theme depending on the platform version
     */
    @Override
    @TargetApi(11)
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);    		
    	// Below API 14 the app's own style applies; otherwise the platform Holo dialog theme
    	// without an action bar.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.zaarkdialogfragment);
    	else
    		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog_NoActionBar);    		
	}
 }
