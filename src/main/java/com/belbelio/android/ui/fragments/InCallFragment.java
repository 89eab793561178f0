package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.belbelio.android.CallManager;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.app.AppState;
import com.belbelio.android.app.InvitationRewards;
import com.belbelio.android.model.NotificationData;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.ui.view.CallViewController;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallIntentReader;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.List;

/**
 * Call screen fragment. It forwards button actions from CallViewController to CallManager and
 * reacts to call status callbacks by updating the view or closing the activity.
 */
public class InCallFragment extends BaseFragment implements CallViewController.OnCallStateChange,
		CallManager.CallStatusListener, BaseFragment.OnPermissionRequestCallbackListener {

	/**
	 * After a busy or unanswered outgoing call, showRedialMode keeps the redial view up for 10 s
	 * before the scheduled exit ends the call and closes the screen.
	 */
	private static final int TIME_TO_CLOSE_BUSY_VIEW = 10 * 1000;

	private static final boolean DBG = false;
	private static final String TAG = InCallFragment.class.getSimpleName();

	private static final String PARAM_CONTACT_NAME = "mContactName";
	private static final String PARAM_IS_PSTN_CALL = "isPstnCall";
	private static final String PARAM_PHONE_NUMBER = "mPhoneNumber";
	private static final String PARAM_INCOMING_PROFILE_VN = "incoming_profile_vn";


	public static final String PARAM_IS_CALL_INCOMING = "isCallIncoming";
	public static final String PARAM_IS_FROM_BACK_SCREEN = "isFromBackScreen";

	// Incoming call screen closes itself after 1 minute
	private static final int END_CALL_PROTECTION_TIME = 1 * 60 * 1000;

	/* These are the views */
	private CallViewController mCallViewController;

	/**
	 * Call managers
	 */
	private CallManager mZalteriaCallManager;

	private boolean isIncomingCall;
	private boolean isPstnCall;
	private boolean isFromBackScreen;

	private String mPhoneNumber;
	private String mContactName;

	private boolean mIsInviteDialogShown = false;
	private boolean mNeedToRedial = false;
	private boolean mNeedPayment = false;

	private int mCallIndex = -1;
	private Handler mHandler;
	private boolean mIsUserBusy;
	private long mCallConnectedTs = -1;
	private Profile mCurrentCallProfile;

	/**
	 * Posted only by scheduleForExit. It is cancelled by redial, by a busy action on an outgoing
	 * call, and in onDetach.
	 */
	private final Runnable RUNNABLE_FOR_SCHEDULED_EXIT = new Runnable() {
		@Override
		public void run() {
			mZalteriaCallManager.endCall();
			safeFinish();
		}
	};

	private void endCallAndSafeFinish() {
		mZalteriaCallManager.endCall();
		safeFinish();
	}

	/**
	 * Unlike the scheduled exit, this only closes the UI and leaves the call alone. It is posted
	 * for incoming calls only, and removed on answer and in onDestroy.
	 */
	private final Runnable RUNNABLE_FOR_CLOSING_UI = new Runnable() {
		@Override
		public void run() {
			safeFinish();
		}
	};
	private OnCallFailedStatus mOnCallFailedStatus;

	/**
	 * Only the incoming bundle carries the virtual number.
	 */
	public static Bundle getIncomingCallBundle(String phoneNumber, String contactName, String virtualNumber, boolean isPSTN) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(PARAM_IS_CALL_INCOMING, true);
		bundle.putString(PARAM_PHONE_NUMBER, phoneNumber);
		bundle.putString(PARAM_CONTACT_NAME, contactName);
		bundle.putString(PARAM_INCOMING_PROFILE_VN, virtualNumber);
		bundle.putBoolean(PARAM_IS_PSTN_CALL, isPSTN);
		return bundle;
	}

	public static Bundle getOutGoingCallBundle(String phoneNumber, String contactName, boolean isPSTN) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(PARAM_IS_CALL_INCOMING, false);
		bundle.putString(PARAM_PHONE_NUMBER, phoneNumber);
		bundle.putString(PARAM_CONTACT_NAME, contactName);
		bundle.putBoolean(PARAM_IS_PSTN_CALL, isPSTN);
		return bundle;
	}

	@Override
	public boolean answerCall() {
		// With permissions missing, nothing is answered and false is returned. Answering resumes
		// from onRequestedPermissionsResult, which checks the same request code 502.
		List<String> missingPermissions = PermissionUtils.getMissingVoiceCallPermissions(mActivity);
		if (!missingPermissions.isEmpty()) {
			String[] array = missingPermissions.toArray(new String[missingPermissions.size()]);
			ActivityCompat.requestPermissions(mActivity, array, PermissionUtils.REQUEST_CODE_502);
			return false;
		}

		// Cancel the 60 s auto close first, so it cannot finish the screen of a call that has been
		// answered.
		removeAutoClosingRunnable();

		mZalteriaCallManager.answerCall();

		return true;
	}

	@Override
	public void callConnected() {
		// Later connect callbacks keep the first timestamp.
		if(mCallConnectedTs==-1){
			mCallConnectedTs=SystemClock.elapsedRealtime();
		}

		mActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void callEnded() {

		LocalLog.verbose(TAG, "UI - callEnded");

		// Stay open so the buy credits dialog shown by paymentRequired is not torn down.
		if (mNeedPayment) {
			return;
		}

		// This end comes from redial(). Clear the flag and place the new call instead of closing.
		if (mNeedToRedial) {
			mNeedToRedial = false;
			initiateCallView();
		} else {
			// Free call failure applies only to an outgoing non-PSTN call to the same reseller
			// that ended before connecting and was not busy.
			if (!isPstnCall && !isIncomingCall && InnerAPI.getContactsManager().isSameReseller(mPhoneNumber) && mCallViewController.isCallEndedBeforeConnected() && !mIsUserBusy) {
				showFreeCallFailedView();
			}
			// On busy the redial view stays up, and the 10 s scheduled exit closes it.
			if (!mIsUserBusy) {
				AppState.getInstance().currency = null;
				setEndForCallLog(false);
				safeFinish();
			}
		}
	}

	@Override
	public void declineCall() {
		setEndForCallLog(true);
		mZalteriaCallManager.declineCall();
		safeFinish();
	}

	@Override
	public void doActionOnBusyCall(CallViewController.CallBusyAction actionType) {

		// Profile id and number go to the chat only for virtual number calls. For a SIM profile or
		// no profile they stay null.
		String profileId = null;
		String profileNumber = null;

		if (isVirtualNumberCall()) {
			profileId = mCurrentCallProfile.getProfileId();
			profileNumber = mCurrentCallProfile.getProfileNumber();
		}

		switch (actionType) {
			case SEND_AUDIO:
				String phoneNumber = mPhoneNumber;
				VykeUtils.openConversation(this.mActivity, -1, mContactName, phoneNumber);
				break;
			case SEND_CALL_ME:
				VykeUtils.startChatWithProfile(mActivity, -1, mContactName, mPhoneNumber, VykeUtils.getString(R.string.CALL_busy_and_send_text1), false, profileId, profileNumber);
				break;
			case SEND_CUSTOM_MSG:
				VykeUtils.startChatWithProfile(mActivity, -1, mContactName, mPhoneNumber, "", true, profileId, profileNumber);
				break;
			case WILL_CALL_BACK:
				VykeUtils.startChatWithProfile(mActivity, -1, mContactName, mPhoneNumber, VykeUtils.getString(R.string.CALL_decline_and_send_text1), false, profileId, profileNumber);
				break;
			case TEXT_PLEASE:
				VykeUtils.startChatWithProfile(mActivity, -1, mContactName, mPhoneNumber, VykeUtils.getString(R.string.CALL_decline_and_send_text3), false, profileId, profileNumber);
				break;
		}
		// Only an outgoing call is ended here. The pending exit is cancelled because the activity
		// finishes just below.
		if (!isIncomingCall) {
			mZalteriaCallManager.endCall();
			removeScheduledExitRunnable();
		}
		mActivity.finish();
	}

	@Override
	public void endCall() {
		setEndForCallLog(false);
		mZalteriaCallManager.endCall();
		safeFinish();
	}

	@Override
	public String getProfileName() {
		if (mCurrentCallProfile != null) {
			return mCurrentCallProfile.getProfileName();
		}
		return null;
	}

	@Override
	public void holdCall(boolean hold) {
		mZalteriaCallManager.holdCall(hold);
	}

	@Override
	public boolean isVirtualNumberCall() {
		if (mCurrentCallProfile != null) {
			return !mCurrentCallProfile.isSimProfile();
		}
		return false;
	}

	@Override
	public void keyPadPressed(char key) {
		mZalteriaCallManager.sendKeyPad(key);
	}

	@Override
	public void muteCall(boolean muted) {
		mZalteriaCallManager.setMicrophoneMuted(muted);
	}

	@Override
	public void recordCall(boolean recording) {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Outside CallInScreenActivity no listener is set, so showFreeCallFailedView does nothing.
		if (mActivity instanceof CallInScreenActivity) {
			this.mOnCallFailedStatus = (InCallFragment.OnCallFailedStatus) mActivity;
		}

		Bundle bundle = getArguments();
		setPermissionListener(this);
		if (bundle != null) {
			isIncomingCall = bundle.getBoolean(PARAM_IS_CALL_INCOMING, false);
			isPstnCall = bundle.getBoolean(PARAM_IS_PSTN_CALL, false);
			mPhoneNumber = bundle.getString(PARAM_PHONE_NUMBER);
			mContactName = bundle.getString(PARAM_CONTACT_NAME);
			isFromBackScreen = bundle.getBoolean(PARAM_IS_FROM_BACK_SCREEN, false);
			onDeviceLight();
		}

		// onAttach runs before onCreate, so the manager is set before the listener is registered
		// on it.
		mZalteriaCallManager = CallManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mZalteriaCallManager.setCallStatusListener(this);

		// Main looper, so both delayed runnables touch the UI on its own thread.
		mHandler = new Handler(Looper.getMainLooper());

		//For incoming call ended in progress view. After 60 seconds, will close the ui.
		if (isIncomingCall) {
			mHandler.postDelayed(RUNNABLE_FOR_CLOSING_UI, END_CALL_PROTECTION_TIME);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.incall_screen, null);
		mCallViewController = new CallViewController(parentView, this);
		return parentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Close the call log entry here only when no call is left running.
		if (!mZalteriaCallManager.hasCurrentCall()) {
			setEndForCallLog(false);
		}

		removeAutoClosingRunnable();
		mZalteriaCallManager.clearCallStatusListener();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		removeScheduledExitRunnable();
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause: " + mZalteriaCallManager.hasCurrentCall());
		// While a call is live, leaving the screen shows an ongoing notification, which onResume
		// cancels. Elapsed time stays -1 when the start time is not positive.
		if (mZalteriaCallManager.hasCurrentCall()) {
			String peer = "";
			long elapsedTime = -1;
			String category = "";

			if (TextUtils.isEmpty(mContactName)) {
				peer = mPhoneNumber;
			} else {
				peer = mContactName;
			}

			if (mZalteriaCallManager.getCallStartTime() > 0) {
				elapsedTime = SystemClock.uptimeMillis() - mZalteriaCallManager.getCallStartTime();
			}

			category = getProfileName();

			NotificationHelper.getInstance().showCallInProgressNotification(peer, "", elapsedTime, category);
		}
	}

	@Override
	public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PermissionUtils.REQUEST_CODE_502) {
			List<String> missingPermissions = PermissionUtils.getMissingVoiceCallPermissions(mActivity);
			if (!missingPermissions.isEmpty()) {
				// decline call, because we does not have enough permission.
				declineCall();
			} else if (isIncomingCall) {
				// we already have permissions, so answer now
				answerCall();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationHelper.getInstance().cancelCallNotifications();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initiateCallView();
	}

	@Override
	public void paymentRequired() {
		// Setting mNeedPayment keeps callEnded from closing the screen.
		mNeedPayment = true;
		setEndForCallLog(true);
		InviteHelper.showBuyCreditsDialog(R.string.CALL_insufficient_balance_message, getActivity(), true);
	}

	@Override
	public void receivedSecondaryCall(String primaryAddress) {
	}

	@Override
	public void redial() {
		// Only the first tap ends the call. The new call is placed from callEnded.
		if (!mNeedToRedial) {
			mNeedToRedial = true;
			mZalteriaCallManager.endCall();
			removeScheduledExitRunnable();
		}
	}

	@Override
	public void setSpeakerEnabled(boolean mode) {
		mZalteriaCallManager.setSpeakerEnabled(mode);
	}

	@Override
	public void updateCallTime(String time) {
		mCallViewController.updateCallTime(time);
	}

	private void initiateCallView() {
		// Reset per call view, including after redial.
		mIsUserBusy = false;
		if (!isIncomingCall) {
			mZalteriaCallManager.placeCall(mPhoneNumber, isPstnCall);
		}

		NotificationData currentCall = mZalteriaCallManager.getCurrentCall();

		// A call without payload keeps the profile from the previous call.
		if (currentCall != null && currentCall.payload != null) {
			mCurrentCallProfile = currentCall.payload;
		}

		if (isIncomingCall) {
			mActivity.setVolumeControlStream(AudioManager.STREAM_RING);
			mCallViewController.setModeIncomingCallView();
		} else {
			// Coming back from the background screen, the mode is not reset. The current call's
			// intent below replays its state.
			if (!isFromBackScreen) {
				mActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				mCallViewController.setModeOutgoingCallView(isPstnCall);
			}
		}

		updateCallerDetails();

		if (isFromBackScreen) {
			Intent intent = currentCall.intent;
			mCallViewController.handleTelephonyEvent(intent);
		}

		if (!isFromBackScreen) {
			mCallViewController.updateIsCallStatus();
		}
		mCallViewController.enableKeypad(isPstnCall);
	}

	/**
	 * Wakes the screen only when it is off. Both locks time out after 10 s.
	 */
	private void onDeviceLight() {
		final PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

		if (!pm.isScreenOn()) {
			pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock").acquire(10000);
			pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyCpuLock").acquire(10000);
		}
	}

	private void removeAutoClosingRunnable() {
		if (isIncomingCall) {
			if (mHandler != null) {
				mHandler.removeCallbacks(RUNNABLE_FOR_CLOSING_UI);
			}
		}
	}

	/**
	 * Finishes at most once, even when several paths call this.
	 */
	private void safeFinish() {
		NotificationHelper.getInstance().cancelCallNotifications();
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.finish();
		}
	}

	/**
	 * The handler may not exist yet if this runs before onCreate.
	 */
	private void scheduleForExit(long timeToExit) {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());

		}
		final Runnable runnable = RUNNABLE_FOR_SCHEDULED_EXIT;
		mHandler.postDelayed(runnable, timeToExit);
	}

	/**
	 * Acts only while mCallIndex is not -1 and then resets it, so the several callers do the work
	 * once.
	 */
	private void setEndForCallLog(boolean isCallDeclined) {
		if (mCallIndex != -1) {

			long now = SystemClock.uptimeMillis();
			long elapsedTime = 0;
			if (mZalteriaCallManager.getCallStartTime() != -1) {
				elapsedTime = now - mZalteriaCallManager.getCallStartTime();
				if (!isIncomingCall && isPstnCall) {
					VykeUtils.refreshCreditBalance();
				}
			}

			String cost = null;
			String profileId = null;
			if (mCurrentCallProfile != null) {
				cost = String.valueOf(mCurrentCallProfile.getId());
				profileId = mCurrentCallProfile.getProfileId();
			}
			CallLog lastCallLog = ZalteriaSDK.getCallHistoryManager().getLastCallLog();

			mCallIndex = -1;
			// if call is PSTN and callLog has duration more than 60 seconds then show InviteFriend dialog
			if (lastCallLog != null && lastCallLog.getDestinationType() == CallController.DestinationType.LANDLINE && lastCallLog.getLastDuration() > 60
					&& !mIsInviteDialogShown && InviteHelper.shouldShowInviteOnCallScreen() && InvitationRewards.isRewardAvailable()) {
				// The invite dialog opens at most once per fragment.
				mIsInviteDialogShown = true;
				Intent intent = new Intent(mActivity, InviteFriendDialogActivity.class);
				mActivity.startActivity(intent);
			}
		}
	}

	private void showFreeCallFailedView() {
		if (mOnCallFailedStatus != null) {
			mOnCallFailedStatus.showFreeCalledFailed(mPhoneNumber, mContactName);
		}
	}

	private void showRedialMode(boolean onBusy) {
		// The call back mode is offered only for non-PSTN numbers of the same reseller.
		boolean shouldEnableCallBackMode = InnerAPI.getContactsManager().isSameReseller(mPhoneNumber) && !isPstnCall;
		mCallViewController.setModeRedial(shouldEnableCallBackMode, onBusy);
		scheduleForExit(TIME_TO_CLOSE_BUSY_VIEW);
	}

	@Override
	public void statusChange(final Intent intent) {
		// Status intents are handled on the UI thread because the view is changed.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCallViewController.handleTelephonyEvent(intent);
			}
		});
	}

	private void updateCallerDetails() {
		mCallViewController.setContactDetails(mPhoneNumber, mContactName);
	}

	@Override
	public void userBusy(Intent intent) {
		Log.d(TAG, "userBusy() called with: intent = [" + intent + "]");
		LocalLog.verbose(TAG, "UI - userBusy.");
		// A declined call shows redial with the busy flag, and an unanswered one shows redial
		// without it. Any other busy reason clears the current call and closes.
		setEndForCallLog(false);
		mIsUserBusy = true;
		if (CallIntentReader.isUserDecline(intent)) {
			Log.d(TAG, "User declined the call.");
			showRedialMode(true);
		} else if (CallIntentReader.isUserNotAnswer(intent)) {
			Log.d(TAG, "User not answer the call.");
			showRedialMode(false);
		} else {
			mZalteriaCallManager.setCurrentCall(null);
			endCallAndSafeFinish();
		}
	}

	public void removeScheduledExitRunnable() {
		if (mHandler != null) {
			mHandler.removeCallbacks(RUNNABLE_FOR_SCHEDULED_EXIT);
		}
	}

	public interface OnCallFailedStatus {
		void showFreeCalledFailed(String phoneNumber, String contactName);
	}
}
