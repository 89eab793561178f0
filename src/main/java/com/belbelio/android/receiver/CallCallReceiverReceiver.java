package com.belbelio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbelio.android.CallManager;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.util.LocalLog;

/**
 * Decline button of the incoming-call notification (NotificationHelper's explicit, extra-less
 * broadcast): declines the ringing call and removes the notification.
 */
public class CallCallReceiverReceiver extends BroadcastReceiver {
    private static final String TAG = CallCallReceiverReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalLog.verbose(TAG, "onReceive");
        CallManager.getInstance().declineCall();
        NotificationHelper.getInstance().cancelIncomingCallNotification();
    }
}
