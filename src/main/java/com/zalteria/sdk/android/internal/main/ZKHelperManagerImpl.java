/*
 * Exposes the public PermissionsHelper API through a lazily created singleton that holds no state
 * of its own. Each permission check or request is forwarded to the static PermissionHelper
 * utility, and the device identifier is read from SettingsManager, so every result comes from
 * those helpers.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.content.Context;

import com.zalteria.sdk.android.PermissionsHelper;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;

public class ZKHelperManagerImpl implements PermissionsHelper {

    /**
     * Assigned on the first getInstance call; volatile makes the assigned reference visible to
     * other threads.
     */
    private static volatile ZKHelperManagerImpl mInstance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private ZKHelperManagerImpl() {
    }

    public static ZKHelperManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKHelperManagerImpl();
        }
        return mInstance;
    }

    @Override
    public void getAllPermissionsForZalteria(Activity activity, int requestCode) {
        PermissionHelper.getAllPermissionsForZalteria(activity, requestCode);
    }

    @Override
    public String getUniqueId() {
        // The id is read from stored settings, not computed here.
        return SettingsManager.getInstance().getDeviceID();
    }

    @Override
    public boolean hasCameraAccessPermission(Context context) {
        return PermissionHelper.hasCameraAccessPermission(context);
    }

    @Override
    public boolean hasContactWRPermission(Context context) {
        return PermissionHelper.hasContactWRPermission(context);
    }

    @Override
    public boolean hasExternalFileAccessPermission(Context context) {
        return PermissionHelper.hasExternalFileAccessPermission(context);
    }

    @Override
    public boolean hasLocationAccessPermission(Context context) {
        return PermissionHelper.hasLocationAccessPermission(context);
    }

    @Override
    public boolean hasMicroPhonePermission(Context context) {
        return PermissionHelper.hasMicroPhonePermission(context);
    }

    @Override
    public boolean verifyPermissions(int[] grantResults) {
        return PermissionHelper.verifyPermissions(grantResults);
    }
}
