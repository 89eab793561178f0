/*
 * Registers one broadcast receiver per process for a fixed debug action and routes each received
 * intent by its "cmd" string extra: "add" and "del" go to their own handlers, and any other value,
 * or no extra at all, is ignored.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalteria.sdk.android.ZalteriaSDK;

public class DebugMisc {
    /**
     * Null until the first registration; once set, it stops later calls from registering a second
     * receiver.
     */
    private static BroadcastReceiver mReceiver;

    private static void onCommandAdd(Intent intent) {

    }

    private static void onCommandDel(Intent intent) {

    }

    public static void registerDebugReceiverIfNeeded() {
        // The check and the assignment both happen under the class lock, so two threads calling at
        // once cannot both register.
        synchronized (DebugMisc.class) {
            if (null != mReceiver) {
                return ;
            }
            mReceiver = new DebugBroadcastReceiver();
            Context context = ZalteriaSDK.getContext();
            IntentFilter it = new IntentFilter("com.example.DEBUG");
            context.registerReceiver(mReceiver, it);
        }
    }
    private static class DebugBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("cmd");
            if ("add".equals(cmd)) {
                onCommandAdd(intent);
            } else if ("del".equals(cmd)) {
                onCommandDel(intent);
            }
        }
    }

}
