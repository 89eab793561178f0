package com.belbelio.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.belbelio.android.util.VykeUtils;

/**
 * Builds the per-purpose channels used from API 26. The channel id carries the purpose, while
 * every channel shows the app name.
 */
public class NotificationChannelHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(NotificationManager mNotificationManager, String channelId) {
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel =
                new NotificationChannel(channelId, VykeUtils.getAppName(), importance);

        // Configure the notification channel.
        mChannel.setDescription(VykeUtils.getAppName());

        mChannel.enableLights(true);

        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);

        // Recreating an existing id does not change its importance or lights, which stay as first
        // set.
        mNotificationManager.createNotificationChannel(mChannel);
    }
}
