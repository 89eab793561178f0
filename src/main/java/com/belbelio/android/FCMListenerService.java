/*
 * Firebase messaging entry point: each incoming push is handed unchanged to the SDK push receiver
 * with this service as its context, and each new registration token is stored in app preferences
 * under "fcm_token".
 */
package com.belbelio.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.LocalLog;
import com.zalteria.sdk.android.FcmPushReceiver;

public class FCMListenerService extends FirebaseMessagingService {

	private static final String TAG = FCMListenerService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LocalLog.verbose(TAG, "onMessageReceived");
		FcmPushReceiver.getInstance().onFcmMessage(this, remoteMessage);
	}

	@Override
	public void onNewToken(String fcmToken) {
		LocalLog.verbose(TAG, "New FCM Token received");
		AppPreferences.getInstance().putString("fcm_token", fcmToken);
	}

}
