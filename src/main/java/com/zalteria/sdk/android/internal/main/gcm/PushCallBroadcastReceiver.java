package com.zalteria.sdk.android.internal.main.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Target of the exact alarm GCMPushMessageHandler sets when a push arrives in Doze (API 23-25).
 * Holds a wake lock and hands the intent to PushCallIntentService, which completes it.
 */
public class PushCallBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent).setComponent(
                new ComponentName(context, PushCallIntentService.class));
        startWakefulService(context, serviceIntent);
    }
}
