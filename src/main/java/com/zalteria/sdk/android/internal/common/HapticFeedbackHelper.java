package com.zalteria.sdk.android.internal.common;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.zalteria.sdk.android.ZalteriaSDK;

public class HapticFeedbackHelper {

    /* Check the haptic feedback setting is enabled on device */
    public static boolean shouldVibrateForPhoneDigit() {
        // Stays false when the setting is 0, absent, or reading it throws. Needs ZalteriaSDK's
        // context to be set.
        boolean shouldVibrate = false;
        Context context = ZalteriaSDK.getContext();
        ContentResolver contentResolver = context.getContentResolver();

        try {
            if (Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 0) {
                shouldVibrate = false;
            } else {
                shouldVibrate =  true;
            }
        } catch (Exception e) {
        }
        return shouldVibrate;
    }
}
