package com.zalteria.sdk.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalteria.sdk.android.internal.main.gcm.GCMPushMessageHandler;

/**
 * Singleton class which contains util APIs for process push notifications.
 */
public class FcmPushReceiver {

    private static FcmPushReceiver instance;

    private FcmPushReceiver() {
    }

    /**
     * Created lazily on the first call and reused for every call after it.
     */
    public static FcmPushReceiver getInstance() {
        if (null == instance) {
            instance = new FcmPushReceiver();
        }
        return instance;
    }

    public void onFcmMessage(Context context, RemoteMessage message) {
        // Both entry points hand the work to the same GCMPushMessageHandler instance.
        GCMPushMessageHandler.getInstance().onReceive(context, message);
    }

    public void onGcmMessage(Context context, String from,
                             Bundle message) {
        // The handler takes the bundle before the from string, the reverse of this method's
        // parameter order.
        GCMPushMessageHandler.getInstance().onReceive(context, message, from);
    }

}
