package com.zalteria.sdk.android;

import android.app.Activity;
import android.content.Context;

/**
 * Check methods take a Context. The request flow uses an Activity and a requestCode, and
 * verifyPermissions checks the grantResults array that Android returns to
 * onRequestPermissionsResult for that code.
 */
public interface PermissionsHelper
{
	public String getUniqueId();

	public boolean hasCameraAccessPermission(Context context);

	/***
	 * Returns true if contacts can be read and written
	 * 
	 * @param context
	 * @return
	 */
	public boolean hasContactWRPermission(Context context);

	/***
	 * Returns true if external files can be accessed
	 * 
	 * @param context
	 * @return
	 */
	public boolean hasExternalFileAccessPermission(Context context);

	/***
	 * 
	 * Returns true if Location can be accessed
	 * 
	 * @param context
	 * @return
	 */
	public boolean hasLocationAccessPermission(Context context);

	/***
	 * Returns true if MicroPhone can be accessed
	 * 
	 * @param context
	 * @return
	 */
	public boolean hasMicroPhonePermission(Context context);

	/***
	 * 
	 * Requests all permissions needed by ZKSDK
	 * 
	 * @param activity
	 * @param requestCode
	 */
	public void getAllPermissionsForZalteria(Activity activity, int requestCode);

	/***
	 * Verify the results received in onRequestPermissionsResult
	 * 
	 * @param grantResults
	 * 
	 * @return
	 */
	public boolean verifyPermissions(int[] grantResults);

}
