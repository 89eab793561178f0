/*
 * Checks and requests Android runtime permissions for the SDK. getAllPermissionsForZalteria and
 * getCameraPermission first build a list of the permissions that are not yet granted. Only if that
 * list is non-empty do they pass it to a single ActivityCompat.requestPermissions call with the
 * caller's request code. The caller then receives the outcome in its own permission-result
 * callback and can hand the grant array to verifyPermissions. The has... methods are direct
 * one-shot checks through ContextCompat and request nothing.
 */
package com.zalteria.sdk.android.internal.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

	protected static final String TAG = "[SDK] -" + PaymentUtils.class.getSimpleName();

	protected static final boolean DBG = false;

	/**
	 * Collects, in a fixed order, those of seven permissions that are not granted yet; an empty
	 * list means all of them are already held.
	 */
	private static List<String> getAllPermissions(Context context) {

		List<String> list = new ArrayList<>();
		if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			list.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (!hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
			list.add(Manifest.permission.RECORD_AUDIO);
		}

		if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			list.add(Manifest.permission.READ_CONTACTS);
		}

		if (!hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
			list.add(Manifest.permission.WRITE_CONTACTS);
		}

		if (!hasPermission(context, Manifest.permission.CAMERA)) {
			list.add(Manifest.permission.CAMERA);
		}

		if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			list.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		return list;
	}

	public static void getAllPermissionsForZalteria(Activity activity, int permissionReqCode) {

		List<String> permissionsNeeded = getAllPermissions(activity);

		// Nothing is requested when every permission is already granted, so this code triggers no
		// result callback in that case.
		if (!permissionsNeeded.isEmpty()) {
			String[] permissionsList = new String[permissionsNeeded.size()];
			// toArray fills the presized array and returns it, so the order of the request matches
			// the order of the list.
			permissionsList = permissionsNeeded.toArray(permissionsList);

			ActivityCompat.requestPermissions(activity, permissionsList, permissionReqCode);
		}
	}

	public static void getCameraPermission(Activity activity, int permissionReqCode) {
		List<String> permissionsNeeded = new ArrayList<>();
		if (!hasPermission(activity, Manifest.permission.CAMERA)) {
			permissionsNeeded.add(Manifest.permission.CAMERA);
		}

		if (!permissionsNeeded.isEmpty()) {
			String[] permissionsList = new String[permissionsNeeded.size()];
			permissionsList = permissionsNeeded.toArray(permissionsList);

			ActivityCompat.requestPermissions(activity, permissionsList, permissionReqCode);
		}
	}

	public static boolean hasCallPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCameraAccessPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasContactReadPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true when either READ_CONTACTS or WRITE_CONTACTS is granted; it does not need both.
	 */
	public static boolean hasContactWRPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasExternalFileAccessPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasLocationAccessPermission(Context context) {
		// Below Android M there are no runtime permissions, so location is reported as granted
		// without any check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	public static boolean hasMicroPhonePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Used by the request builders; a RuntimeException thrown by the check is treated as not
	 * granted, so that permission is still added to the request.
	 */
	private static boolean hasPermission(Context context, String permission) {
		try {
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		} catch (RuntimeException e) {
			// a failed check counts as not granted
			return false;
		}
	}

	/**
	 * Returns true only when every entry is PERMISSION_GRANTED. An empty array returns false. For
	 * {GRANTED, DENIED} the loop stops at the second entry and returns false.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		if (grantResults.length < 1) {
			return false;
		}

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

}
