package com.zalteria.sdk.android.internal.call;

import android.app.Activity;

/**
 * Base class for camera helpers. Subclasses turn a camera facing into a preview rotation in
 * degrees.
 */
public abstract class CameraImpl {

    /*
     * Type of rotation.
     */
    public static final int DEGREES_0 = 0;

    public static final int DEGREES_90 = 90;

    public static final int DEGREES_180 = 180;

    public static final int DEGREES_270 = 270;

    /**
     * A full turn. The helpers treat it the same as DEGREES_0.
     */
    public static final int DEGREES_360 = 360;

    /**
     * The activity instance to be used to get the service access.
     */
    protected Activity mActivity = null;

    /**
     * Constructor.
     * 
     * @param activity
     *            Activity which will be used to set / get service to change the settings
     */
    public CameraImpl(Activity activity) {
        mActivity = activity;
    }

    public abstract int getOrientation(boolean isFront);
    
}
