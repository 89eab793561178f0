package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;

import com.zalteria.sdk.android.internal.call.CameraImpl;
import com.zalteria.sdk.android.internal.call.CameraViewImpl;

public class ZKVideoCallManager {
    private static final String TAG = "ZKVideoCallManager";
    private static final boolean DBG = false;	
	private CameraImpl mCamera = null;
    private Activity mActivity = null;
    private View mCallPreview = null;
    private View mRemoteCallView = null;
    private int cameraRotationDegree = 0;	
	private int mInCallVideoWidth = 0;
	private int mInCallVideoHeight = 0;
	/**
	 * Defaults to 270. Any value other than 0 or 180 keeps the remote width and height unswapped
	 * when the remote view is sized.
	 */
	private int mBPartOrientation = 270;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Preview size is in dp and portrait-shaped. Width and height are swapped in landscape before
	 * conversion to pixels.
	 */
	private int mPreviewVideoWidth = 90;
	private int mPreviewVideoHeight = 120;
	private int mCameraPosition = CAMERA_POSITION_FRONT;
    public static final int CAMERA_POSITION_BACK = 0;
    public static final int CAMERA_POSITION_FRONT = 1;
    public final static int DEGREES_90 = 90;
    public final static int DEGREES_180 = 180;
    public final static int DEGREES_270 = 270;
    public final static int DEGREES_0 = 0;
    static final int DEGREES_360 = 360;
    
    /**
     * Clears any views left over from a previous call and starts with a 320x240 remote size, so
     * layout can be computed before setSize is called.
     */
    public ZKVideoCallManager(Activity mActivaty) {
        mActivity = mActivaty;
        cleanOld();  
        mVideoWidth = 320;
        mVideoHeight = 240;        
        
        mCamera = new CameraViewImpl(mActivity); 
	}
    
	/**
	 * Scale the preview texture relative to the given view size
	 * 
	 * @param viewWidth Width of the view
	 * @param viewHeight Height of the view
	 */
	private void updateTextureViewSize(int viewWidth, int viewHeight) {
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		if (mVideoWidth > viewWidth && mVideoHeight > viewHeight) {
			scaleX = mVideoWidth / viewWidth;
			scaleY = mVideoHeight / viewHeight;
		} else if (mVideoWidth < viewWidth && mVideoHeight < viewHeight) {
			scaleY = viewWidth / mVideoWidth;
			scaleX = viewHeight / mVideoHeight;
		} else if (viewWidth > mVideoWidth) {
			scaleY = (viewWidth / mVideoWidth) / (viewHeight / mVideoHeight);
		} else if (viewHeight > mVideoHeight) {
			scaleX = (viewHeight / mVideoHeight) / (viewWidth / mVideoWidth);
		}
		
		int pivotX = viewWidth / 2;
		int pivotY = viewHeight / 2;
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, pivotX, pivotY);
		((TextureView) mCallPreview).setTransform(matrix);
	}
	
	/**
	 * Clean up old state
	 * */
	public void cleanOld() {
		// Clear the old references
		mCallPreview = null;
		mRemoteCallView = null;
	}
	
	/**
	 * Scales by density relative to 160 dpi. For example, at 480 dpi the factor is 3, so 90 dp
	 * becomes 270 px.
	 */
	public float convertDpToPixel(float dp) {
		return dp * ( mActivity.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
	/**
	 * Get the display rotation from the context
	 * 
	 * @param mContext
	 * @return rotation in degrees
	 */
	@SuppressWarnings("deprecation")
    public int getDisplayRotation(Context mContext) {
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return DEGREES_90;
		case Surface.ROTATION_180:
			return DEGREES_180;
		case Surface.ROTATION_270:
			return DEGREES_270;
		}
		// ROTATION_0 and any unrecognised value both map to 0 degrees.
		return DEGREES_0;
	}
	
	/**
	 * Get the rotation degree of the camera if the orientation is changed
	 * 
	 * @return camera rotation in degrees
	 */
	public int getOrientationDegree() {
		return cameraRotationDegree;
	}
	
	/**
	 * @return Is screen orientation landscape
	 */
	public boolean isLandscape() {
		return isLandscape(getDisplayRotation(mActivity));
	}
	
    /**
	 * Is given rotation landscape
	 * 
	 * @param rotation Rotation in degrees result of {@link #getDisplayRotation(Context)}
	 * @return true if it is a landscape
	 */
	private static boolean isLandscape(int rotation) {
		return rotation == DEGREES_90 || rotation == DEGREES_270;
	}
    

    /**
	 * Set the remote party's device orientation
	 * 
	 * @param degree Rotation in degrees based on zero as natural orientation
	 */
	public void setBPartOrientation(final int degree) {
		if (mActivity != null && !mActivity.isFinishing()) {
			// The view and size fields are changed only on the UI thread. The equality check
			// happens inside run, so it compares against the value current when the task executes.
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if (mBPartOrientation == degree) {
						return;
					}
					mBPartOrientation = degree;
					// Relayout waits until a non-zero remote size is known.
					if (mVideoWidth > 0 && mVideoHeight > 0) {
						updateVideoSizeAndOrientation();
					}
				}
			});
		}
	}
    
    /**
	 * Set the preview size in dp
	 * 
	 * @param width Width in dp
	 * @param height Height in dp
	 */
    public void setPreviewSize(int width, int height) {
		mPreviewVideoWidth = width;
		mPreviewVideoHeight = height;
		updateOrientation();
	}
	
	/**
	 * Set the remote video size
	 * 
	 * @param width video subscribe width
	 * @param height video subscribe height
	 */
	public void setSize(int width, int height) {

            // A square size is ignored, and so is a repeat of the current size. This method does
            // not relayout; a later updateOrientation or orientation change applies it.
            if (width == height) {
                return;
            }

            if (width == mVideoWidth && height == mVideoHeight) {
                return;
            }

            mVideoWidth = width;
            mVideoHeight = height;
	}
	
	/**
	 * Set the video views and corresponding rotations
	 * 
	 * @param callPreview
	 *            belongs to the preview
	 * @param remoteCallView
	 *            belongs to the receive
	 */
	public void setSurfaceView(View callPreview, View remoteCallView) {
		this.mCallPreview = callPreview;
		this.mRemoteCallView = remoteCallView;
		ViewGroup.LayoutParams lp = remoteCallView.getLayoutParams();
		// MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to the parent's size.
		// That size is 0 before the first layout pass. With no parent, the previous values are
		// kept.
		if (lp.width > 0 && lp.height > 0) {
			this.mInCallVideoWidth = lp.width;
			this.mInCallVideoHeight = lp.height;
		} else {
			View parentView = (View)this.mRemoteCallView.getParent();
			if (parentView != null) {
				this.mInCallVideoWidth = parentView.getWidth();
				this.mInCallVideoHeight = parentView.getHeight();
			}
		}
		
		updateOrientation();
	}
    
    /**
	 * Update preview rotation if camera is changed
	 * 
	 * @param isFront true if the front camera is used
	 */
	public void switchCamera(boolean isFront) {
		if (isFront) {
			mCameraPosition = CAMERA_POSITION_FRONT;
		} else
			mCameraPosition = CAMERA_POSITION_BACK;
		
		updateOrientation();
	}
	
	public void updateOrientation() {
		if (mCallPreview == null) {
			return;
		}
		
		// The camera rotation is read before the layout-params check, so getOrientationDegree
		// stays current even when the preview cannot be resized.
		cameraRotationDegree = mCamera.getOrientation(mCameraPosition == CAMERA_POSITION_FRONT);
		ViewGroup.LayoutParams layoutParams = mCallPreview.getLayoutParams();
		if (layoutParams == null) {
			return;
		}
		
		// update the size
		if (isLandscape()) {
			// Swap height and width if it is a landscape
			layoutParams.width = (int)convertDpToPixel( mPreviewVideoHeight);
			layoutParams.height = (int)convertDpToPixel(mPreviewVideoWidth);
		} else {
			layoutParams.width = (int)convertDpToPixel(mPreviewVideoWidth);
			layoutParams.height = (int)convertDpToPixel(mPreviewVideoHeight);
		}
		if (mCallPreview != null) {
			mCallPreview.setLayoutParams(layoutParams);
		}		
		
		updateVideoSizeAndOrientation();
	}
	/**
	 * Update the remote video position and size based on the remote party's orientation
	 */
	private void updateVideoSizeAndOrientation() {
		// A zero video dimension would make the scale factors below infinite.
		if (mVideoWidth == 0) {
			return;
		}
		if (mVideoHeight == 0) {
			return;
		}
		
		if (mRemoteCallView != null) {
			ViewGroup.LayoutParams lp = mRemoteCallView.getLayoutParams();
			float width = mVideoWidth;
			float height = mVideoHeight;
			// Remote orientations of 0 and 180 swap the frame dimensions. For example, 320x240 is
			// treated as 240 wide and 320 high.
			if (mBPartOrientation == DEGREES_0 || mBPartOrientation == DEGREES_180) {
				width = mVideoHeight;
				height = mVideoWidth;
			}
			
			float surfacew = mInCallVideoWidth;
			float surfaceh = mInCallVideoHeight;
			float factorX = surfacew/ width;
			float factorY = surfaceh/ height;
			// Dimensions not recalculated below keep the surface size
			float finalw = surfacew;
			float finalh = surfaceh;
			int startX = 0;
			int startY = 0;
			MarginLayoutParams params = null;
			if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
			    ((MarginLayoutParams)mRemoteCallView.getLayoutParams()).setMargins(0, 0, 0, 0);
			    mRemoteCallView.requestLayout();
			}
			// In a portrait surface with a 0/180 remote, the video fits the width and is centred
			// vertically. For example, a 240x320 frame on a 1080x1920 surface gives factorX 4.5,
			// height 1440 and top and bottom margins of 240.
			if ( surfaceh > surfacew ) {
				if (mBPartOrientation == DEGREES_0 || mBPartOrientation == DEGREES_180) {
					finalh = height * factorX;
				}
				else {
					finalh = height * factorY;
					finalw = width * factorY;					
					startX = (int) ((mInCallVideoWidth - finalw)/2);
				}
				startY = (int) ((mInCallVideoHeight - finalh)/2);	
				if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                    params = (MarginLayoutParams) mRemoteCallView.getLayoutParams();
                    params.setMargins(startX, startY, startX, startY);
                    mRemoteCallView.requestLayout();
				}			
			}
			else {
				// In a landscape surface with a 90/270 remote, the video fits the height and is
				// centred horizontally. For example, 320x240 on 1920x1080 gives factorY 4.5, width
				// 1440 and side margins of 240.
				if (mBPartOrientation == DEGREES_0 || mBPartOrientation == DEGREES_180) {
					finalw = width * factorX;
					finalh = height * factorX;
					startY = (int) ((mInCallVideoHeight - finalh)/2);
				}
				else {
					 finalw = width * factorY;
				}
				startX = (int) ((mInCallVideoWidth - finalw)/2);	
				if (mRemoteCallView.getLayoutParams() instanceof MarginLayoutParams) {
                    params = (MarginLayoutParams) mRemoteCallView.getLayoutParams();
                    params.setMargins(startX, startY, startX, startY);
                    mRemoteCallView.requestLayout();
                }			
			}
			

			lp.height = (int) finalh;
			lp.width = (int) finalw;
			mRemoteCallView.setLayoutParams(lp);
		} 
	}	
}
