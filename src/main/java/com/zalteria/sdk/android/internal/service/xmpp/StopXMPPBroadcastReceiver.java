/*
 * Handles a broadcast that shuts down messaging and calling. The IM service is stopped only when
 * it reports itself started, and telephony is then stopped with the receiving context.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

/**
 * This BroadCast Receiver stops the IM service and telephony when received.
 */
public class StopXMPPBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG =  StopXMPPBroadcastReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + ZKIMManagerImpl.getInstance().isServiceStarted());
        // The started check guards only the IM stop; the telephony stop below runs on every
        // broadcast.
        if (ZKIMManagerImpl.getInstance().isServiceStarted()) {
            ZKIMManagerImpl.getInstance().stopIMService();
        }
        
        // Stop ZKTelephony
        ZKTelephonyImpl.getInstance().stop(context);
    }

}
