package com.belbelio.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions; request results come back asynchronously under the
 * given request code.
 */
public final class PermissionUtils {

    /**
     * 501–509 do not overlap the 101–104 request codes in AppConstants.
     */
    public static final int REQUEST_CODE_501 = 501;

    public static final int REQUEST_CODE_502 = 502;
    public static final int REQUEST_CODE_503 = 503;
    public static final int REQUEST_CODE_504 = 504;
    public static final int REQUEST_CODE_505 = 505;
    public static final int REQUEST_CODE_506 = 506;
    public static final int REQUEST_CODE_507 = 507;
    public static final int REQUEST_CODE_508 = 508;
    public static final int REQUEST_CODE_509 = 509;

    private PermissionUtils() {
    }

    /**
     * Returns only permissions not yet granted, in the order read contacts, write contacts,
     * storage; an empty list means all are granted.
     */
    public static List<String> getMissingContactAndStoragePermissions(Activity context) {
        List<String> missingPermissions = new ArrayList<>();

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS);
        }

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.WRITE_CONTACTS)) {
            missingPermissions.add(Manifest.permission.WRITE_CONTACTS);
        }

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return missingPermissions;
    }

    /**
     * Returns true when a request dialog was started, false when nothing was missing; a true
     * result does not mean the permissions were granted.
     */
    public static boolean requestContactAndStoragePermissions(Activity context, int requestCode) {
        List<String> missingPermissions = getMissingContactAndStoragePermissions(context);

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(context,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    requestCode);

            return true;
        }

        return false;
    }

    /**
     * Covers six permissions; any subset may come back, and an empty list means all are granted.
     */
    public static List<String> getMissingAppPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        if (!isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS);
        }

        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        if (!isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return missingPermissions;
    }

    /**
     * Returns nothing, so callers cannot tell whether a request was actually made.
     */
    public static void requestAppPermissions(Activity context, int requestCode) {
        List<String> missingPermissions = getMissingAppPermissions(context);

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(context,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    requestCode);
        }
    }

    public static List<String> getMissingVoiceCallPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        return missingPermissions;
    }

    public static List<String> getMissingMediaPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.CAMERA)) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return missingPermissions;
    }

    public static List<String> getMissingStoragePermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return missingPermissions;
    }

    /**
     * @param context android context
     *                return true if CALL_PHONE permission is granted
     *                return false if CALL_PHONE permission is not granted and request user permission with requestCode.
     *                If request code is -1 then only checks for permission and do not request to user;
     */
    public static boolean requestCallPermission(Activity context, int requestCode) {
        // A requestCode of -1 makes this a pure check that never prompts.
        if (hasPermissions(context, Manifest.permission.CALL_PHONE)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
        }
        return false;
    }

    /**
     * @param context android context
     *                return true if CAMERA permission is granted
     *                return false if CAMERA permission is not granted and request user permission with requestCode.
     *                If request code is -1 then only checks for permission and do not request to user;
     */
    public static boolean requestCameraPermission(Activity context, int requestCode) {
        if (hasPermissions(context, Manifest.permission.CAMERA)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
        return false;
    }

    /**
     * @param context android context
     *                Checks for both read and write contacts permission. That's why both permissions are required
     *                return true if permissions are granted
     *                return false if permissions are not granted and request user permission with requestCode.
     *                If request code is -1 then only checks for permission and do not request to user;
     */
    public static boolean requestContactsPermission(Activity context, int requestCode) {
        // True only if both read and write are granted; otherwise both are requested together.
        if (hasPermissions(context, Manifest.permission.READ_CONTACTS)
                && hasPermissions(context, Manifest.permission.WRITE_CONTACTS)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    requestCode);
        }
        return false;
    }

    public static boolean hasContactsPermission(Context context) {
        // Same two-permission rule as requestContactsPermission, without prompting.
        return hasPermissions(context, Manifest.permission.READ_CONTACTS)
                && hasPermissions(context, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * @param context android context
     *                Checks for WRITE_EXTERNAL_STORAGE permission.
     *                return true if permission is granted
     *                return false if permissions is not granted and request user permission with requestCode.
     *                If request code is -1 then only checks for permission and do not request to user;
     */
    public static boolean requestStoragePermission(Activity context, int requestCode) {
        if (hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * @param context android context
     *                Checks for ACCESS_COARSE_LOCATION permission and ACCESS_FINE_LOCATION. That's why both permissions are required
     *                return true if permissions are granted
     *                return false if permissions are not granted and request user permission with requestCode.
     *                If request code is -1 then only checks for permission and do not request to user;
     */
    public static boolean requestLocationPermission(Activity context, int requestCode) {
        // True only when both fine and coarse location are granted.
        if (hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    requestCode);
        }
        return false;
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * @param context android context
     *                Checks for a single permission; a RuntimeException counts as not granted
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        try {
            // A RuntimeException from the check counts as not granted instead of propagating.
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * @param context android context
     *                return true if READ_PHONE_STATE permission is granted
     *                return false if READ_PHONE_STATE permission is not granted and request user permission with requestCode.
     *                If request code is -1 then only checks for permission and do not request to user;
     */
    public static boolean requestPhoneStatePermission(Activity context, int requestCode) {
        if (hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
        }
        return false;
    }

    /**
     * True only if every permission passed is granted; an empty argument list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean requestSmsPermission(Activity context, int requestCode) {
        if (hasPermissions(context, Manifest.permission.READ_SMS)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_SMS}, requestCode);
        }
        return false;
    }

    public static boolean requestRecordAudioPermission(Activity context, int requestCode) {
        if (hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        if (requestCode != -1) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        }
        return false;
    }

    public static boolean isAllGranted(int... grantResult) {
        // An empty result array, as delivered when the request is cancelled, counts as not
        // granted.
        if (grantResult.length == 0) {
            return false;
        }
        for (int permission : grantResult) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
