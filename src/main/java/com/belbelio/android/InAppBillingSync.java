/*
 * Alarm receiver that, on each broadcast, cancels its own scheduled alarm through AlarmScheduler
 * and then starts a background verification of pending purchases.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbelio.android.util.AlarmScheduler;

public class InAppBillingSync extends BroadcastReceiver {

	private void syncInAppBilling(Context context) {
		// Cancel the scheduled alarm for this receiver
		AlarmScheduler.cancelAlarm(context, InAppBillingSync.class);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		syncInAppBilling(context);
		PendingTransactionSync.scheduleSync();
	}
}
