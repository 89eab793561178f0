package com.zalteria.sdk.android.internal.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NotificationChannelHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(NotificationManager notificationManager, String channelId) {
        // The channel id doubles as its user-visible name.
        String name = channelId;// The user-visible name of the channel.
        String description = "Desc";// The user-visible description of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);

        mChannel.enableVibration(true);
        // In milliseconds: the first value is the delay before vibrating, then values alternate
        // between on and off durations.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        // Android keeps most channel settings fixed once created; calling again with the same id
        // does not change importance, lights or vibration.
        notificationManager.createNotificationChannel(mChannel);

    }
}
