package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.UUID;

/**
 * Gives this installation a random UUID, made on first use and kept in its own preferences file,
 * so it stays the same across restarts until the app data is cleared.
 */
public class DeviceUuidHelper {

    private static final String PREFS_FILE_NAME = "sdk_device_uuid";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private static String sDeviceUuid;
    private static boolean sLoaded;

    /**
     * Before the SDK has a context the UUID lives in memory only. The first call with a context
     * switches to the stored one, or stores the current one if none is stored yet.
     */
    public static synchronized String getDeviceUuid() {
        Context context = ZalteriaSDK.getContext();
        if (!sLoaded && context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_DEVICE_UUID, null);
            if (stored == null) {
                stored = sDeviceUuid != null ? sDeviceUuid : UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_UUID, stored).commit();
            }
            sDeviceUuid = stored;
            sLoaded = true;
        }
        if (sDeviceUuid == null) {
            sDeviceUuid = UUID.randomUUID().toString();
        }
        return sDeviceUuid;
    }
}
