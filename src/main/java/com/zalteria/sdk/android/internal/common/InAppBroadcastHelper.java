package com.zalteria.sdk.android.internal.common;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import java.util.List;

public class InAppBroadcastHelper {
    private static final String TAG = "[SDK] -" + InAppBroadcastHelper.class.getSimpleName();
    private static final boolean DBG = false;

    private static final String ACTION_TELEPHONY_EVENT = "com.zalteria.sdk.android.TELEPHONY";

    /**
     * Sends the given intent to internal receivers only.
     *
     * @param intent to send in-app
     */
    public static void sendInAppBroadcast(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        // Restrict the intent to this app by putting the app's package name in intent
        intent.addCategory(context.getPackageName());
        List<ResolveInfo> queryBroadcastReceivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);

        for (ResolveInfo resolveInfo : queryBroadcastReceivers) {
            // Address each resolved receiver explicitly
            Intent broadcastIntent =  new Intent(intent);
            broadcastIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name));
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends the given intent to internal receivers only using LocalBroadcast API.
     *
     * @param context
     * @param intent to send in-app
     */
    public static void sendInAppTelephonyBroadcast(final Context context, final Intent intent) {
        if(context == null || intent == null)
            return;

        // Replaces any action already on the caller's intent. Only receivers registered through
        // registerTelephonyEventReceiver get it.
        intent.setAction(ACTION_TELEPHONY_EVENT);
        // The application context is used here and when registering, so sending and registering
        // reach the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Registers internal receivers using LocalBroadcast API for {@link InAppBroadcastHelper#ACTION_TELEPHONY_EVENT}.
     *
     * @param context
     * @param receiver
     */
    public static void registerTelephonyEventReceiver(final Context context, final BroadcastReceiver receiver) {
        if(context == null || receiver == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(ACTION_TELEPHONY_EVENT);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
    }

    /**
     * Removes the receiver from every action it was registered for, not only the telephony one.
     */
    public static void unregisterEventReceiver(final Context context, final BroadcastReceiver receiver) {
        if(context == null || receiver == null) {
            return;
        }

        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }
}
