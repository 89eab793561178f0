/*
 * Process-wide call controller over the SDK telephony manager: init must run once before
 * getInstance, and the constructor registers a receiver for telephony broadcasts. placeCall and
 * startIncomingCall reset per-call state and record the current call as a NotificationData whose
 * payload is the chosen profile. The receiver then copies each relevant broadcast into that record
 * and forwards it to the single registered listener. On active, hold and end events it starts,
 * marks or stops a one-second duration ticker. The ticker pushes formatted elapsed time to the
 * listener through the Handler created by resetCallState, and the remaining public methods pass
 * straight through to the SDK controller.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.belbelio.android.model.NotificationData;
import com.belbelio.android.util.LocalLog;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallController.CallEvent;
import com.zalteria.sdk.android.CallController.CallState;
import com.zalteria.sdk.android.CallIntentReader;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;

public class CallManager {

	/**
	 * The one listener held by setCallStatusListener receives every telephony broadcast whose type
	 * is known and the formatted duration on each tick.
	 */
	public interface CallStatusListener{
		void statusChange(Intent intent);
		void updateCallTime(String callTime);
		void receivedSecondaryCall(String number);
	}
    protected static final String TAG = "CallManager";
    private static final boolean DEBUG = false;

    private static final long TICK_INTERVAL_MS = 1000;
	private static CallManager instance;

	private CallController callService;
	private Handler handler;
	/**
	 * Uptime in ms when the call last became active, or -1 until then; it comes from
	 * SystemClock.uptimeMillis, which does not advance during deep sleep.
	 */
	private long callStartTime = -1;
	/**
	 * Uptime of the last scheduled tick; the ticker advances it only in whole TICK_INTERVAL_MS
	 * steps.
	 */
	private long nextTickTime;
	private String callDurationText;
	private boolean onHold = false;
	private boolean dismissed = false;

	private CallStatusListener callStatusListener;
    private NotificationData currentCall;


	/**
	 * Throws unless init has run; init is idempotent, so later calls keep the first instance and
	 * its registered receiver.
	 */
	public static CallManager getInstance(){
		if(instance == null){
			throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
		}else{
			return instance;
		}
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new CallManager(context);
		}
	}

	private CallManager(Context context) {
		callService = ZalteriaSDK.getTelephonyManager();
		callService.registerTelephonyEventReceiver(context, telephonyReceiver);
	}

	/**
	 * The Handler is recreated on the calling thread's Looper, and the start time and hold flag
	 * are cleared so the next ACTIVE event starts timing again.
	 */
	private void resetCallState() {
		handler = new Handler();
		callStartTime = -1;
		nextTickTime = -1;
		onHold = false;
	}

	private final BroadcastReceiver telephonyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent broadcast) {
			if (broadcast == null) {
				return;
			}
			// Broadcasts can arrive before any call was placed, so the handler is created lazily
			// here.
			if (handler == null) {
				resetCallState();
			}
			final CallEvent callEvent = CallIntentReader.getEventType(broadcast);

			if (callEvent == CallEvent.Unknown){
				return;
			}

			// CallQuality broadcasts are skipped so the stored intent keeps the last
			// state-changing broadcast.
			if(currentCall != null && callEvent != CallController.CallEvent.CallQuality){
				currentCall.intent = broadcast;
			}

			if (callStatusListener != null) {
				callStatusListener.statusChange(broadcast);
			}

			// Ending or an error clears the current call and the dismissed flag, cancels both
			// kinds of call notification and stops the ticker.
			if (callEvent == CallEvent.CallEnded || callEvent == CallEvent.TelephonyError) {
                currentCall = null;
                dismissed = false;
				NotificationHelper.getInstance().cancelCallNotifications();
				NotificationHelper.getInstance().cancelIncomingCallNotification();
				handler.removeCallbacks(durationTicker);
			} else if (callEvent == CallEvent.InCall) {
				CallState callState = CallIntentReader.getMediaState(broadcast);
				// Timing starts only while no hold has been seen since the last reset; after a
				// hold, ACTIVE leaves the running ticker and start time untouched. nextTickTime is
				// set one interval back so the first run schedules the next tick one second after
				// the start.
				if (callState == CallState.ACTIVE && !onHold) {
					onHold = false;
					nextTickTime = SystemClock.uptimeMillis() - TICK_INTERVAL_MS;
					callStartTime = SystemClock.uptimeMillis();
					handler.postDelayed(durationTicker, 100);
				} else if (callState == CallState.LOCAL_HOLD || callState == CallState.REMOTE_HOLD) {
					onHold = true;
				}
			}

		}
	};

	private Runnable durationTicker = new Runnable() {
		public void run() {
			// Example: start at 50,000 ms and first run at 50,100; next goes 49,000, 50,000,
			// 51,000 and stops because 50,100 < 51,000, so the next run is posted at 51,000 and
			// the text shows 00:00. The loop skips ticks missed while the thread was busy, keeping
			// runs on whole seconds from the start.
			long startTime = callStartTime;
			long currTime = SystemClock.uptimeMillis();
			long timeElapsedInMs = currTime - startTime;
			long next = nextTickTime;
			do {
				next += TICK_INTERVAL_MS;
			} while (currTime >= next);
			handler.postAtTime(this, next);
			nextTickTime = next;

			// Integer division truncates, so 1,999 ms shows as one second; formatElapsedTime gives
			// MM:SS below an hour and H:MM:SS above.
			int timeElapsedInSecond = (int) (timeElapsedInMs / 1000);

			callDurationText = DateUtils.formatElapsedTime(timeElapsedInSecond);
			if (callStatusListener != null) {
				callStatusListener.updateCallTime(callDurationText);
			}
		}
	};

	public void sendKeyPad(char key) {
		callService.keyPadPressed(key);
	}

	/**
	 * With no profile manager or no active profile, the method returns after the reset without
	 * dialling or replacing the current call.
	 */
	public void placeCall(String number, boolean isPstnCall) {
		resetCallState();
        NotificationData currentCall = new NotificationData();
        currentCall.title = number;
		// Outgoing calls are dismissible only when they are PSTN calls, and they are never sticky.
		currentCall.dismissible = isPstnCall;
		currentCall.sticky = false;

		ProfileManager pm = ZalteriaSDK.getProfileManager();
		if (pm == null) {
			return;
		}
		Profile selectedProfile = pm.getActiveProfile();
		if (selectedProfile == null) {
			return;
		}
        currentCall.payload = selectedProfile;
        this.currentCall = currentCall;
		callService.makeCall(number, isPstnCall, selectedProfile.getProfileNumber());
	}
	
	public void setMicrophoneMuted(boolean isMicrophoneMuted) {
		callService.muteMicrophone(isMicrophoneMuted);
	}

	public void setCallStatusListener(CallStatusListener listener) {
		callStatusListener = listener;
	}

	public void setCurrentCall(NotificationData currentCall) {
		this.currentCall = currentCall;
	}

	public void setSpeakerEnabled(boolean enable) {
		callService.setSpeakerEnabled(enable);
	}

	/**
	 * Returns false when neither the dialled profile number nor the SIM profile resolves. The
	 * record becomes the current call before the lookup, so a false return still leaves it in
	 * place without a payload.
	 */
	public boolean startIncomingCall(String number, String incomingVN,boolean isPstnCall) {
		LocalLog.verbose(TAG, "startIncomingCall " + number);
		resetCallState();

        NotificationData currentCall = new NotificationData();
        this.currentCall = currentCall;
        currentCall.title = number;
		currentCall.dismissible = isPstnCall;
		currentCall.sticky = true;
		Profile checkProfile = ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(incomingVN);
		if(checkProfile == null) {
			checkProfile = ZalteriaSDK.getProfileManager().getSimProfile();
			if (checkProfile == null) {
				return false;
			}
		}
		// Calls to a non-SIM profile are dismissible even when they are not PSTN calls.
		if(!checkProfile.isSimProfile()) {
			this.currentCall.dismissible = true;
		}
        currentCall.payload = checkProfile;
		return true;
	}

	public void clearCallStatusListener() {
		callStatusListener = null;
	}

	public void markDismissed() {
		dismissed = true;
	}

	public void answerCall() {
		callService.answerCall();
	}

	public void declineCall() {
		callService.declineCall();
	}

	public void endCall() {
		callService.endCall();
	}

	/**
	 * Stays -1 until the current call first becomes active.
	 */
	public long getCallStartTime() {
		return callStartTime;
	}

	public NotificationData getCurrentCall() {
		return currentCall;
	}

	public void holdCall(boolean hold) {
		callService.holdCall(hold);
	}

	public boolean hasCurrentCall() {
		return (currentCall != null ? true : false);
	}

	public boolean isDismissed() {
		return dismissed;
	}
	
}
