/*
 * Runs a SIP phone stack and the call audio around it. It turns telephony command intents into
 * calls on a ZKSipManager, and it reacts to that manager's call and account callbacks, to network
 * changes and to cellular call state. Activation takes a partial wake lock, starts a repeating
 * 8-second timer and creates a ringer controller. Each timer tick calls
 * checkAndReleaseResourceIfNecessary, which frees these resources once no call is off hook and the
 * idle rules are met. STATE_LOCK guards the desired and current state pair, and FEEDBACK_LOCK
 * guards the tone generators and the ringer. Flags for in-talk, SDK-set hold and speaker are reset
 * at each call start and end; they decide hold during cellular calls and which tone generator
 * plays key presses.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;

import com.zalteria.sdk.android.CallController.CallEvent;
import com.zalteria.sdk.android.CallController.CallState;
import com.zalteria.sdk.android.CallController.DestinationType;
import com.zalteria.sdk.android.CallController.PhoneNumberType;
import com.zalteria.sdk.android.CallLog.CallType;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SipPhoneHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.util.Utility;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSuppressionHelper;
import com.zalteria.sdk.android.internal.main.telephony.controller.RingerController;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;
import com.zalteria.sdk.android.internal.service.sip.model.SipCallState;
import com.zalteria.sdk.android.internal.service.xmpp.XmppManagerIntf;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as both the active-call listener and the account-state listener of each
 * ZKSipManager it creates. Most entry points reach the manager through a possibly null field,
 * because stopSipPhoneController drops it and startSipManagerIfNecessary recreates it.
 */
public class SipPhoneController implements ZKSipManager.ActiveCallListener,
        ServiceNetworkMonitor.NetworkConnectivityListener,
        XmppManagerIntf.CallSignalListener, ZKSipManager.AccountStateListener {

    private final static String TAG = "[SIP] -" + SipPhoneController.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * 8000 ms. It is the period of the release timer and its first delay. It is also the minimum
     * time that must pass since the last inactive request and since the last call ended before
     * resources are released.
     */
    private static final long TIMER_INTERVAL = 8 * 1000;
    /**
     * 5000 ms. It is the window in which repeated cancel signals for the same caller reset missed
     * calls only once. It is also the window in which a pending retry call is still replayed on an
     * account state change.
     */
    private static final long XMPP_CANCEL_SUPPRESSION_DURATION = 5 * 1000;

    /**
     * Key tones outside a call go to the music stream and key tones during a call go to the DTMF
     * stream. playDtmfTone picks between them with hasCallInTalk.
     */
    private static final int DIAL_TONE_STREAM_NO_CALLING = AudioManager.STREAM_MUSIC;
    private static final int DIAL_TONE_STREAM_IN_CALL = AudioManager.STREAM_DTMF;
    /**
     * Tone length in milliseconds, passed to ToneGenerator.startTone.
     */
    private static final int DTMF_DURATION= 150;
    /**
     * Volume on ToneGenerator's 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;

    private static long[] KEY_VIBRATE_PATTERN = {
        0,  /* DELAY TIME */
        10, /* VIBRATE TIME */
        20  /* INTERVAL */
    };

    /**
     * mDesiredState records what callers asked for. mMyState records whether the wake lock, timer
     * and ringer are actually set up.
     */
    private enum SipPhoneState {
        Inactive,
        Active
    }

    /**
     * Lock order is STATE_LOCK first, then FEEDBACK_LOCK, because innerSyncReleaseResource takes
     * FEEDBACK_LOCK while its callers hold STATE_LOCK. Never take STATE_LOCK while holding
     * FEEDBACK_LOCK.
     */
    private final Object STATE_LOCK = new Object();
    private final Object FEEDBACK_LOCK = new Object();

    private SipPhoneState mDesiredState = SipPhoneState.Inactive;
    private SipPhoneState mMyState = SipPhoneState.Inactive;

    private ZKSipManager mSipManager;
    private PowerManager.WakeLock mWakeLock;
    private Timer mTimer;
    /**
     * Set true only in onInCall and cleared at each call start and end. It gates sending DTMF,
     * chooses the tone generator and allows automatic hold while a cellular call is active.
     */
    private boolean mHasCallInTalk;

    private Context mAppContext;
    /**
     * All three timestamps come from SystemClock.elapsedRealtime, so wall-clock changes do not
     * affect the idle and suppression windows.
     */
    private long mRequestInactiveTs; // Timestamp
    private long mCallEndedTs; // Timestamp
    /**
     * Starts at 0, so the first cancel passes the 5-second check whenever the device has been up
     * longer than that.
     */
    private long mLastCancelMissedCallTs = 0; // Timestamp
    /**
     * True only while this class has put the call on hold because of cellular activity. Cellular
     * idle therefore releases only holds set here, never a hold the user asked for.
     */
    private boolean mIsSDKSetOnHold;
    /**
     * Both generators are created lazily by applyForDtmfToneGenerator and released in
     * innerSyncReleaseResource.
     */
    private ToneGenerator mDtmfToneGenerator;
    private ToneGenerator mDtmfToneGenForInCall;
    private RingerController mRingerController;
    /**
     * Set by onIncomingCall and compared in onCancel. It keeps the last value until the next
     * incoming call.
     */
    private String mLastVoipRemoteCaller;

    /**
     * Set by hangupCall and cleared at every call start and end.
     */
    private boolean mIsHangUpByMe;
    /**
     * The speaker choice made through handleSpeaker. onInCall uses it to decide whether to turn
     * the speaker back on once media is active.
     */
    private boolean mIsCallInSpeaker = false;

    /**
     * These fields are volatile so that a write on one thread is seen by the others. Readers copy
     * them into locals first, as handleEndCallIntent does, so each is read only once.
     */
    private volatile RetryMakeCallInfo mMakeCallInfoForRetrying;
    private volatile Handler mDelayCallHandler;
    private volatile DelayCallRunnable mDelayCallRunnable;

    /**
     * mSipManager is always null here, so every instance builds its own manager. The wake lock is
     * not reference counted: one release frees it however many times acquire ran. This is why
     * acquire is always guarded by isHeld.
     */
    public SipPhoneController(Context applicationContext) {
        mAppContext = applicationContext;
        mMyState = SipPhoneState.Inactive;
        if(mSipManager == null)
            mSipManager = new ZKSipManager(mAppContext, this, this);

        PowerManager pm = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SipManagerWakeLock");
        mWakeLock.setReferenceCounted(false);

    }

    /**
     * Reads the actual state, not the desired one, under STATE_LOCK.
     */
    private boolean isInActiveState() {
        synchronized (STATE_LOCK) {
            return mMyState == SipPhoneState.Active;
        }
    }

    /**
     * Returns false when the manager has been released by stopSipPhoneController.
     */
    private boolean isSipRegistered() {
        if (mSipManager != null) {
            SipAccountState result = mSipManager.getRegState();
            return (result == SipAccountState.REG_STATE_REGISTERED);
        }
        return false;
    }

    /**
     * Holds the parameters of an outgoing call to be placed again once the account registers.
     * onAccountStateChanged consumes it, and onCallEnded and handleEndCallIntent clear it.
     */
    private class RetryMakeCallInfo {
        public String phoneNumber;
        boolean isPstn;
        int lineId;
        private long startTs;

        public RetryMakeCallInfo(String phoneNumber, boolean isPstn, int lineId) {
            this.phoneNumber = phoneNumber;
            this.isPstn = isPstn;
            this.lineId = lineId;
        }

        /**
         * True when the time elapsed since startTs is at most the given span. With a 5000 ms span
         * and 3000 ms elapsed it returns true; with 6000 ms elapsed it returns false.
         */
        boolean isValidWithIn(long millSeconds) {
            return (SystemClock.elapsedRealtime() - startTs <= millSeconds);
        }

    }

    /**
     * Takes no action on this signal.
     */
    @Override
    public void onBye(String callerNumber) {

    }

    /**
     * Compares numbers after stripping one leading "+" and then one leading "00". For example,
     * "+4477" and "004477" both become "4477" and match. A match resets missed calls for that
     * caller at most once every 5 seconds. The speaker is turned off whether or not the numbers
     * match.
     */
    @Override
    public void onCancel(String callerNumber) {
        if (callerNumber == null) return;
        // There is nothing to compare until an incoming call has been seen.
        if (mLastVoipRemoteCaller == null) return;
        if (callerNumber.startsWith("+")) {
            callerNumber = callerNumber.substring(1);
        }
        if (callerNumber.startsWith("00")) {
            callerNumber = callerNumber.substring(2);
        }

        String remoteCaller = mLastVoipRemoteCaller;
        if (remoteCaller.startsWith("+")) {
            remoteCaller = remoteCaller.substring(1);
        }
        if (remoteCaller.startsWith("00")) {
            remoteCaller = remoteCaller.substring(2);
        }
        // The suppression window is measured from the last reset that actually happened, not from
        // the last cancel received.
        long now = SystemClock.elapsedRealtime();
        if ((remoteCaller != null)
                && remoteCaller.equals(callerNumber)
                && ((now - mLastCancelMissedCallTs) > XMPP_CANCEL_SUPPRESSION_DURATION)) {
            MissedCallSuppressionHelper.getInstance().resetMissedCalls(callerNumber);
            mLastCancelMissedCallTs = now;
        }
        // Runs for every cancel with a known caller, including cancels that did not match.
        if (mRingerController != null) {
            AudioManager audioManager = mRingerController.getAudioManager();
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
            }
        }

    }

    @Override
    public void onInvite(String callerNumber) {

    }

    @Override
    public void onDismiss(String callerNumber) {

    }

    @Override
    public void onAccountStateChanged(SipAccountState newAccountState) {
        // Reads the volatile slot once so that the checks and the call below see the same object.
        RetryMakeCallInfo retryInfo = mMakeCallInfoForRetrying;
        if (retryInfo == null) {
            return;
        }
        // A stale entry is dropped on any state change, registered or not.
        if (!retryInfo.isValidWithIn(XMPP_CANCEL_SUPPRESSION_DURATION)) {
            mMakeCallInfoForRetrying = null;
            return;
        }
        // The slot is cleared before dialing so a later state change cannot replay the same call.
        // Replayed calls are always non-UUID calls with no remote id and no custom headers.
        if (newAccountState == SipAccountState.REG_STATE_REGISTERED) {
            mMakeCallInfoForRetrying = null;
            innerMakeCall(retryInfo.phoneNumber,
                    retryInfo.isPstn, retryInfo.lineId, null, false);

        }
    }

    // Call to this method release mSipManager
    public void stopSipPhoneController() {
        // Does nothing while a call is off hook, so an ongoing call is never torn down here.
        // Unlike stopSip, it also frees the timer, tones, ringer and wake lock and drops the
        // manager. After this, handleTelephonyCommandIntent ignores commands until startSipStack
        // or an activation creates a new manager.
        if (mSipManager == null) return;
        if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }
        synchronized (STATE_LOCK) {
            innerSyncReleaseResource();
            mMyState = SipPhoneState.Inactive;
            if (mSipManager != null)
                mSipManager.stop();
            mSipManager = null;
        }
    }

    /**
     * The preview flag defaults to true when the extra is missing.
     */
    public void handleVideoPreview(final Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        boolean preview = intent.getBooleanExtra("enable_preview",true);
        mSipManager.enableVideoPreview(preview);
    }

    /**
     * Passes the remote surface from the registered callback. Nothing happens when no callback is
     * registered.
     */
    public void handleSetVideoSurface(final Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if(ZKTelephonyImpl.getInstance().getVideoSurfaceCallback() != null){
            Surface sip_surface = ZKTelephonyImpl.getInstance().getVideoSurfaceCallback().getRemoteSurface();
            mSipManager.setVideoSurface(lineId,sip_surface);
        }
    }

    /**
     * Same as handleSetVideoSurface, but with the local surface for the camera preview.
     */
    public void handleSetPreviewVideoSurface(final Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if(ZKTelephonyImpl.getInstance().getVideoSurfaceCallback() != null){
            Surface sip_preview_surface = ZKTelephonyImpl.getInstance().getVideoSurfaceCallback().getLocalSurface();
            mSipManager.setPreviewVideoSurface(lineId,sip_preview_surface);
        }

    }

    /**
     * Video defaults to off when the extra is missing.
     */
    public void handleVideoCall(final Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        boolean enableVideo = intent.getBooleanExtra("enable_video_call",false);
        mSipManager.enableVideoCall(enableVideo);
    }

    /**
     * Defaults to true when the extra is missing.
     */
    public void switchVideo(final Intent intent) {
        boolean support = intent.getBooleanExtra("enable_video_switch", true);
        mSipManager.switchFrontCamera(support);
    }



    /**
     * The camera is refreshed only when a video surface callback is registered.
     */
    public void refreshCamera(final  Intent intent)
    {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if(ZKTelephonyImpl.getInstance().getVideoSurfaceCallback() != null){
            mSipManager.refreshCamera(lineId);
        }
    }

    /**
     * Orientation defaults to 0 when the extra is missing.
     */
    public void setVideoOrientation(final Intent intent){
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        int videoOrientation = intent.getIntExtra("videoOrientation", 0);
        mSipManager.setVideoOrientation(videoOrientation);

    }





    /**
     * Commands are ignored once the manager has been released. Otherwise every command first
     * reactivates the stack, so any command after a timed release takes the wake lock and restarts
     * the timer before dispatch. Operations not listed here fall through and do nothing.
     */
    public void handleTelephonyCommandIntent(Intent intent) {
        if (mSipManager == null) {
            return;
        }
        innerActivateSipStackIfNeeded();

        final int operation = intent.getIntExtra(SipPhoneHelper.PARAM_TELEPHONY_OPERATION, SipPhoneHelper.OPERATION_UNKNOWN);
        switch (operation) {
            case SipPhoneHelper.OPERATION_MAKE_CALL: // make call
                informActive();
                handleMakeCallIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_ANSWER_CALL: // answer call
                handleAnswerCallIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_DECLINE_CALL: // decline call
                handleDeclineCallIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_END_CALL: // end call
                handleEndCallIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_KEY_PRESSED: // key pressed
                handleKeyPressedIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_SET_HOLD: // set hold
                handleSetHoldIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_SET_MUTE: // set mute
                handleSetMuteIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_SET_SPEAKER: // set speaker
                handleSetSpeakerIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_SET_MODE: // set mode
                handleSetModeIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_START_CALL_REC: // start call recording
                handleStartCallRecIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_STOP_CALL_REC: // stop call recording
                handleStopCallRecIntent(intent);
                break;

            case SipPhoneHelper.OPERATION_SET_VIDEO_CALL_SURFACE:
                handleSetVideoSurface(intent);
                break;

            case SipPhoneHelper.OPERATION_SET_VIDEO_ORIENTATION:
                setVideoOrientation(intent);
                break;
            case SipPhoneHelper.OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE:
                handleSetPreviewVideoSurface(intent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_PREVIEW:
                handleVideoPreview(intent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_CALL:
                handleVideoCall(intent);
                break;

            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_SWITCH:
                switchVideo(intent);
                break;
            case SipPhoneHelper.OPERATION_HANDLE_VIDEO_REFRESH:
                refreshCamera(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Passes TelephonyManager call states through to innerOnGsmPhoneCallStateChanged.
     */
    public void onGsmPhoneCallStateChanged(int gsmCallState) {
        innerOnGsmPhoneCallStateChanged(gsmCallState);
    }

    /**
     * The flag is set before hangup so that callbacks fired during the hangup already see it.
     * Ringing is stopped and call audio released even when no manager exists.
     */
    public void hangupCall() {
        mIsHangUpByMe = true;
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.hangupCall();
        }
        if (mRingerController != null) {
            mRingerController.stopRingGenerator();
            mRingerController.releaseAudioAfterCall();
        }
    }

    private ZKSipManager getSipManager() {
        return mSipManager;
    }

    /**
     * With a manager present, this activates only when no call is off hook. Without one,
     * informToStartSipPhone activates and startSipManagerIfNecessary builds a new manager. Any
     * exception is swallowed.
     */
    public void startSipStack() {
        try {
            if (mSipManager != null) {
                if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
                    return;
                }
                innerActivateSipStackIfNeeded();
            } else {
                informToStartSipPhone();
            }
        }catch (Exception e){
        }

    }

    /**
     * Marks both states Inactive and stops the manager, but keeps the manager object, wake lock,
     * timer and ringer. Because mMyState is now Inactive, later ticks release them only through
     * the background rule in checkAndReleaseResourceIfNecessary. The next activation runs the full
     * initialization again.
     */
    public void stopSip() {
        if (mSipManager == null) return;
        if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }
        synchronized (STATE_LOCK) {
            mDesiredState = mMyState = SipPhoneState.Inactive;
            if (mSipManager != null) {
                mSipManager.stop();
            }
        }
    }

    /**
     * holdCall takes no line id; it applies to the manager's current call.
     */
    private void innerSetHold(boolean onOrOff) {
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.holdCall(onOrOff);
        }
    }

    public void informToStartSipPhone() {
        informActive();

    }

    public void informToStopSipPhone() {
        informInactive();

    }

    public void informActive() {
        innerActivateSipStackIfNeeded();

    }

    /**
     * Does not release anything right away. The request time is recorded so that the timer can
     * release at least 8 seconds later, if Inactive is still desired and no call is off hook. For
     * example, a request at 100 s is skipped by a tick at 104 s and acted on at 108 s.
     */
    public void informInactive() {
        synchronized (STATE_LOCK) {
            mRequestInactiveTs = SystemClock.elapsedRealtime();
            mDesiredState = SipPhoneState.Inactive;
        }
    }

    /**
     * When already Active, this only retakes the wake lock if it was released and sets Active as
     * desired again, which overrides an earlier informInactive. Otherwise it performs the full
     * initialization.
     */
    private void innerActivateSipStackIfNeeded() {
        synchronized (STATE_LOCK) {
            if (mMyState == SipPhoneState.Active) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
                mDesiredState = SipPhoneState.Active;
                return;
            }

            innerSyncInitializeResource();

            mDesiredState = SipPhoneState.Active;
            mMyState = SipPhoneState.Active;
        }
    }

    public void checkAndReleaseResourceIfNecessary() {
        // if call not end, return

        if (mSipManager == null) return;
        if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }
        // Read before taking STATE_LOCK, so the foreground value may be slightly older than the
        // state checked under the lock.
        boolean isApplicationForeground = InnerZalteriaSDK.isAppInForeground();

        synchronized (STATE_LOCK) {
            // True only when resources are held and a caller has asked for Inactive.
            boolean gonnaStop = (mMyState == SipPhoneState.Active)
                    && (mDesiredState == SipPhoneState.Inactive);

            long now = SystemClock.elapsedRealtime();

            // No one cares sip phone any longer
            boolean idleLongEnough = ((now - mRequestInactiveTs) >= TIMER_INTERVAL);

            // Wait a while after a call ended before releasing.
            idleLongEnough &= ((now - mCallEndedTs) >= TIMER_INTERVAL);

            // In background the resources are released even without an inactive request
            if ((!isApplicationForeground || gonnaStop) && idleLongEnough) {
                // Release and the state change happen under the same lock, so an activation cannot
                // slip in between them. Example: in the foreground, with an inactive request at 10
                // s and a call end at 4 s, a tick at 16 s sees only 6 s idle and keeps everything;
                // a tick at 24 s sees 14 s and 20 s and releases.
                innerSyncReleaseResource();
                mMyState = SipPhoneState.Inactive;
            }
        }
    }

    /**
     * Runs on the Timer thread, not the thread that activated the stack.
     */
    private void onTimerTimeout() {
        checkAndReleaseResourceIfNecessary();
    }

    /**
     * Called with STATE_LOCK held. Any earlier timer is cancelled before a new one is created, so
     * only one timer ever ticks, and its first tick comes 8 seconds after activation. An existing
     * ringer controller is reused.
     */
    private void innerSyncInitializeResource() {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer("SipPhoneTimer");
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                onTimerTimeout();
            }
        }, TIMER_INTERVAL, TIMER_INTERVAL);

        if (mRingerController == null) {
            mRingerController = new RingerController(mAppContext);
        }
        startSipManagerIfNecessary();
    }

    /**
     * FEEDBACK_LOCK keeps a key tone or ringer call from using a generator while it is being
     * released. The timer is cancelled first so no further tick fires during teardown. The SIP
     * manager itself is not stopped here.
     */
    private void innerSyncReleaseResource() {
        synchronized (FEEDBACK_LOCK) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
                mDtmfToneGenerator.release();
                mDtmfToneGenerator = null;
            }
            if (mDtmfToneGenForInCall != null) {
                mDtmfToneGenForInCall.stopTone();
                mDtmfToneGenForInCall.release();
                mDtmfToneGenForInCall = null;
            }
            if (mRingerController != null) {
                mRingerController.releaseAudioAfterCall();
                mRingerController.releaseRingGenerator();
                mRingerController = null;
            }
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Video calls always use the non-PSTN prefix unless this is a UUID call. For example,
     * "0044123" becomes "44123" and then "*244123". The call flags are reset and the speaker is
     * forced off before dialing.
     */
    private void innerMakeVideoCall(String destNumber, int lineId,boolean enableVideo,int videoOrientation,boolean isMakeCallWithUUID) {
        String sipStyleNumber = destNumber;
        if(isMakeCallWithUUID)
            sipStyleNumber = "*1" + destNumber;
        else
            sipStyleNumber = generateSipStyleNumber(getTruncatedNumber(destNumber), false);

        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;
        mIsHangUpByMe = false;
        syncEnsureRingerExist();
        if (mRingerController != null) {
            mRingerController.getAudioManager().setSpeakerphoneOn(false);
        }
        startSipManagerIfNecessary();
        SipAccountState result = mSipManager.getRegState();

        mSipManager.makeVideoCall(lineId, sipStyleNumber,enableVideo,videoOrientation);
    }


    /**
     * Same as the full overload, but with no custom headers.
     */
    private void innerMakeCall(String destNumber, boolean isPstn, int lineId, String remoteCallId, boolean isMakeCallWithUUID) {

        innerMakeCall(destNumber, isPstn, lineId, remoteCallId, isMakeCallWithUUID, null);
    }

    /** Strips a leading 00 or + from the phone number. */
    private String getTruncatedNumber(String phoneNumber) {
        // A null number becomes an empty string, so generateSipStyleNumber never receives null
        // from here. Only one prefix is removed, and "00" is checked first. For example, "+0044"
        // becomes "0044".
        if (phoneNumber == null) return "";
        String result = phoneNumber;
        if (phoneNumber.startsWith("00")) {
            result = phoneNumber.replaceFirst("00", "");
        } else if (phoneNumber.startsWith("+")) {
            result = phoneNumber.substring(1);
        }
        return result;
    }

    /**
     * PSTN numbers get "*300" in front and all others get "*2". For example, "44123" becomes
     * "*30044123" or "*244123".
     */
    private String generateSipStyleNumber(String number, boolean isPstn) {

        if (number == null) return null;
        return isPstn ? "*300" + number : "*2" + number;
    }

    /**
     * UUID calls skip truncation and are sent as "*1" followed by the raw value. The speaker is
     * turned off before dialing so each new call starts on the earpiece.
     * startSipManagerIfNecessary rebuilds the manager if it was released.
     */
    private void innerMakeCall(String destNumber, boolean isPstn, int lineId, String remoteCallId, boolean isMakeCallWithUUID, HashMap<String, String> customHeaders) {
        String sipStyleNumber = destNumber;
        if(isMakeCallWithUUID)
            sipStyleNumber = "*1" + destNumber;
        else
            sipStyleNumber = generateSipStyleNumber(getTruncatedNumber(destNumber), isPstn);
        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;
        mIsHangUpByMe = false;
        syncEnsureRingerExist();
        if (mRingerController != null) {
            mRingerController.getAudioManager().setSpeakerphoneOn(false);
        }
        startSipManagerIfNecessary();
        mSipManager.innerMakeCall(lineId, sipStyleNumber, remoteCallId, isPstn,
            customHeaders);

    }

    /**
     * Creates a manager if none exists, but never restarts one while a call is off hook.
     * Exceptions are swallowed, and callers go on to use mSipManager afterwards.
     */
    private void startSipManagerIfNecessary() {

        try{
            if (mSipManager == null) {
                mSipManager = new ZKSipManager(mAppContext, this, this);
            }

            if (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK) {
                return;
            }

            mSipManager.startIfNecessary();

        }catch (Exception e){
        }


    }

    /**
     * The null check runs outside the lock and only the creation runs inside it.
     */
    private void syncEnsureRingerExist() {
        if (mRingerController == null) {
            synchronized (FEEDBACK_LOCK) {
                mRingerController = new RingerController(mAppContext);
            }
        }
    }

    /**
     * Only MOBILE is refined: a number looked up as LANDLINE or UNKNOWN changes the type to match.
     * Every other input type, and numbers that look like mobile, come back unchanged.
     */
    private DestinationType getDestinationType(DestinationType lookupDestType, String phoneNumber) {
        if (lookupDestType == DestinationType.MOBILE) {
            PhoneNumberType phoneNumberType = ZKPhoneNumberUtil.getPhoneNumberType(phoneNumber);
            if (phoneNumberType == PhoneNumberType.LANDLINE) {
                lookupDestType = DestinationType.LANDLINE;
            } else if (phoneNumberType == PhoneNumberType.UNKNOWN) {
                lookupDestType = DestinationType.UNKNOWN;
            }
        }
        return lookupDestType;
    }

    /**
     * Cellular ringing or off-hook puts a talking SIP call on hold, once. Cellular idle takes it
     * off hold only if this class set the hold. A call not yet in talk is left alone.
     */
    private void innerOnGsmPhoneCallStateChanged(int gsmPhoneState) {

        switch (gsmPhoneState) {

            case TelephonyManager.CALL_STATE_IDLE:
                if (mHasCallInTalk && mIsSDKSetOnHold) {
                    innerSetHold(false);
                    mIsSDKSetOnHold = false;
                }
                break;

            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (mHasCallInTalk && !mIsSDKSetOnHold) {
                    innerSetHold(true);
                    mIsSDKSetOnHold = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * onCallEnded sets this, and checkAndReleaseResourceIfNecessary reads it to wait at least 8
     * seconds after a call before releasing.
     */
    private void innerRecordCallEnded() {
        mCallEndedTs = SystemClock.elapsedRealtime();
    }

    /**
     * The generator for the current phase is created first. stopTone before startTone cuts off the
     * previous key's tone, so fast presses each restart cleanly. If creation failed, no tone
     * plays.
     */
    private void playDtmfTone(int toneResID) {
        applyForDtmfToneGenerator();
        synchronized (FEEDBACK_LOCK) {
            if (!hasCallInTalk()) {
                if (mDtmfToneGenerator != null) {
                    mDtmfToneGenerator.stopTone();
                    mDtmfToneGenerator.startTone(toneResID, DTMF_DURATION);
                }
            } else {
                if (mDtmfToneGenForInCall != null) {
                    mDtmfToneGenForInCall.stopTone();
                    mDtmfToneGenForInCall.startTone(toneResID, DTMF_DURATION);
                }
            }
        }
    }

    /**
     * Creates only the generator for the current phase: the music-stream one before talk, the
     * DTMF-stream one during talk. A failed ToneGenerator constructor is swallowed and the field
     * stays null, so creation is tried again on the next key.
     */
    private void applyForDtmfToneGenerator() {
        synchronized (FEEDBACK_LOCK) {
            if (!hasCallInTalk()) {
                if (mDtmfToneGenerator == null) {
                    try {
                        mDtmfToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_NO_CALLING,
                                TONE_VOLUME);
                    } catch (Exception e) {
                    }
                }
                return;
            }
            if (mDtmfToneGenForInCall == null) {
                try {
                    mDtmfToneGenForInCall = new ToneGenerator(DIAL_TONE_STREAM_IN_CALL,
                            TONE_VOLUME);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * '*' maps to TONE_DTMF_S and '#' to TONE_DTMF_P. Any other character returns -1, which
     * playSoundForKey treats as "no tone".
     */
    private int getDtmfToneByKey(char keyChar) {
        int toneCode = -1;
        switch (keyChar) {
            case '0':
                toneCode = ToneGenerator.TONE_DTMF_0;
                break;
            case '1':
                toneCode = ToneGenerator.TONE_DTMF_1;
                break;
            case '2':
                toneCode = ToneGenerator.TONE_DTMF_2;
                break;
            case '3':
                toneCode = ToneGenerator.TONE_DTMF_3;
                break;
            case '4':
                toneCode = ToneGenerator.TONE_DTMF_4;
                break;
            case '5':
                toneCode = ToneGenerator.TONE_DTMF_5;
                break;
            case '6':
                toneCode = ToneGenerator.TONE_DTMF_6;
                break;
            case '7':
                toneCode = ToneGenerator.TONE_DTMF_7;
                break;
            case '8':
                toneCode = ToneGenerator.TONE_DTMF_8;
                break;
            case '9':
                toneCode = ToneGenerator.TONE_DTMF_9;
                break;
            case '*':
                toneCode = ToneGenerator.TONE_DTMF_S;
                break;
            case '#':
                toneCode = ToneGenerator.TONE_DTMF_P;
                break;
        }
        return toneCode;
    }

    private boolean shouldPlayKeyDtmf() {
        ContentResolver cr = mAppContext.getContentResolver();

        // See if the DTMF audio tone is enabled in the preferences.
        boolean dtmfToneEnabled = (Settings.System.getInt(cr,
                Settings.System.DTMF_TONE_WHEN_DIALING, /* Setting id */
                1 /* default */) == 1);

        if (!dtmfToneEnabled) {
            return false;
        }

        // Silent and vibrate ringer modes suppress key tones, in addition to the system setting
        // above.
        AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return false;
        }

        return true;
    }

    /**
     * Silently skips keys that getDtmfToneByKey does not map.
     */
    private void playSoundForKey(char key) {
        if (!shouldPlayKeyDtmf()) {
            return;
        }
        int toneCode = getDtmfToneByKey(key);
        if (toneCode == -1) return;
        playDtmfTone(toneCode);
    }

    /**
     * An empty or missing number is ignored without any event. A missing line id throws. With no
     * network, the call either falls back to the cellular network or fails with an event and a
     * call log entry. Online, it goes out as a video call, a deferred call or a SIP call.
     */
    private void handleMakeCallIntent(Intent intent) {
        String destNumber = intent.getStringExtra("phoneNumber");
        String remoteCallId = intent.getStringExtra("identifier");
        boolean isMakeCallWithUUID = intent.getBooleanExtra("isUUIDCall", false);
        if (TextUtils.isEmpty(destNumber)) {
            return;
        }

        boolean isPstn = intent.getBooleanExtra(
                "isPstnCall", false);
        boolean isVideoCall = intent.getBooleanExtra("isVideoCall", false);
        int videoOrientation = intent.getIntExtra("videoOrientation", 0);
        boolean isVideo = intent.getBooleanExtra("isVideoCallVideoEnable",false);

        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if (lineId == SipPhoneHelper.INVALID_SIP_LINE_ID) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        if(!NetworkUtility.isNetworkConnected(mAppContext)) {
            // Offline PSTN calls go straight to the cellular network when the module allows
            // cellular calls without a connection.
            if(isPstn && IAVykeModuleManagerImpl.getInstance().canMakeGSMCallWhileNoConnection()) {
                makeGSMCall(destNumber, remoteCallId);
                return;
            }
            // Otherwise the app is told about the failure and the attempt is logged as an outgoing
            // call with zero duration. Its type is MOBILE for PSTN calls and FREE for the rest.
            Intent noNwIntent = new Intent();
            noNwIntent.putExtra("eventType", (Parcelable) CallEvent.TelephonyError);
            noNwIntent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, noNwIntent);
            DestinationType destinationType = isPstn ? DestinationType.MOBILE : DestinationType.FREE;
            long profileId = Utility.getProfileIdForNumber(remoteCallId);
            ZKCallHistoryManagerImpl.getInstance().addCallLogV2(destNumber, CallType.OUTGOING, destinationType, System.currentTimeMillis(),
                    0, -1L, -1L,profileId,false,"");
        } else {
            isSipRegistered();

            if(isVideoCall){
                innerMakeVideoCall(destNumber,lineId,isVideo,videoOrientation,isMakeCallWithUUID);
            }else {
                Profile profile = ProfileDAO.getInstance().getCurrentActiveProfile();
                // Deferral applies only when the active profile is a SIM profile.
                boolean needDelay = profile != null && profile.isSimProfile();

                // A PSTN call is deferred when SIP is unregistered or the STUN test failed. The
                // handler uses the calling thread's Looper. It is stored so handleEndCallIntent
                // can cancel it, and the early return skips onCallConnecting.
                if (isPstn && needDelay
                        && IAVykeModuleManagerImpl.getInstance().canMakeGSMCallWhileNoConnection()
                        && (!isSipRegistered() || !mSipManager.isStunTestSucceed())) {
                    DelayCallRunnable runnable = new DelayCallRunnable(destNumber, lineId, isPstn, remoteCallId);
                    Handler handler = new Handler();
                    handler.postDelayed(runnable, IAVykeModuleManagerImpl.getInstance().getDelayTimeToMakeGSMCall());
                    mDelayCallHandler = handler;
                    mDelayCallRunnable = runnable;
                    return;
                } else {
                    // The header map is read with an unchecked cast from the Serializable extra.
                    if (intent.hasExtra("custom_headers")) {
                        HashMap<String, String> customHeaders = (HashMap<String, String>) intent.getSerializableExtra(
                                "custom_headers");
                        innerMakeCall(destNumber, isPstn, lineId, remoteCallId, isMakeCallWithUUID, customHeaders);
                    } else {
                        innerMakeCall(destNumber, isPstn, lineId, remoteCallId, isMakeCallWithUUID);
                    }
                }
            }
            onCallConnecting();
        }
    }

    /**
     * Checks registration and the STUN result again when it runs. It dials over SIP if both are
     * now good, and otherwise places a cellular call.
     */
    private class DelayCallRunnable implements Runnable {
        private String mPhoneNumber;
        private int mLineId;
        private boolean mIsPstnCall;
        private String mIdentifier;

        public DelayCallRunnable(String phoneNumber, int lineId, boolean isPstnCall, String remoteId) {
            this.mPhoneNumber = phoneNumber;
            this.mLineId = lineId;
            this.mIsPstnCall = isPstnCall;
            this.mIdentifier = remoteId;
        }

        @Override
        public void run() {
            if (isSipRegistered() && mSipManager.isStunTestSucceed()) {
                innerMakeCall(mPhoneNumber, mIsPstnCall, mLineId, mIdentifier, false);
            } else {
                makeGSMCall(mPhoneNumber, mIdentifier);
            }
        }
    }

    /**
     * Does nothing without call permission. FLAG_ACTIVITY_NEW_TASK is needed because the activity
     * is started from a non-activity context. If no activity handles ACTION_CALL, the exception is
     * swallowed before the call log entry and the MadeGSMCall broadcast.
     */
    private void makeGSMCall(String phoneNumber, String remoteId) {
        try{

            if(!PermissionHelper.hasCallPermission(ZalteriaSDK.getContext())) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZalteriaSDK.getContext().startActivity(intent);

            // The logged type is refined from the number itself through getDestinationType.
            DestinationType destinationType = getDestinationType(DestinationType.MOBILE, phoneNumber);
            long profileId = Utility.getProfileIdForNumber(remoteId);
            ZKCallHistoryManagerImpl.getInstance().addCallLogV2(phoneNumber, CallType.OUTGOING, destinationType, System.currentTimeMillis(),
                    0, -1L, -1L,profileId,false,"");
            Intent intent_event = new Intent();
            intent_event.putExtra("eventType", (Parcelable) CallEvent.MadeGSMCall);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent_event);
        }catch (ActivityNotFoundException anfe){
        }

    }

    /**
     * Takes no action.
     */
    public void onCallConnecting() {

    }


    /**
     * Stores the caller for onCancel, resets the talk and hold flags, and starts the configured
     * ringtone or vibration. The speaker is forced off unless a speaker choice from the ongoing
     * call is still set.
     */
    @Override
    public void onIncomingCall(String remoteId) {

        mLastVoipRemoteCaller = remoteId;

        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;

        syncEnsureRingerExist();

        int ringTone = ZKConfigHelper.getInstance().getRingtoneResourceId();

        if(mRingerController != null)
            mRingerController.startRingingOrVibrating(ringTone);

        if(!mIsCallInSpeaker) {
            handleSpeaker(false);
        }
    }

    @Override
    public void onCalleeRinging() {

    }

    /**
     * Stops any key tone and ringing, then holds audio for the call. The speaker comes back on
     * only if it was chosen and the media state is ACTIVE. Otherwise handleSpeaker(false) selects
     * the earpiece and also clears the stored choice.
     */
    @Override
    public void onInCall() {
        mHasCallInTalk = true;

        synchronized (FEEDBACK_LOCK) {
            if (mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
            }
            if (mDtmfToneGenForInCall != null) {
                mDtmfToneGenForInCall.stopTone();
            }
            if (mRingerController != null) {
                mRingerController.stopRingGenerator();
                mRingerController.holdAudioForCall();
            }
        }

       if(mIsCallInSpeaker && getSipManager().getMediaState() ==  CallState.ACTIVE) {
           handleSpeaker(true);
       } else {
           handleSpeaker(false);
       }
    }

    /**
     * Clears the retry slot and all per-call flags. It records the end time so that release waits
     * at least 8 seconds, and puts audio back to normal mode with the speaker off.
     */
    @Override
    public void onCallEnded() {

        mMakeCallInfoForRetrying = null;

        mHasCallInTalk = false;
        mIsSDKSetOnHold = false;
        mIsHangUpByMe = false;
        mIsCallInSpeaker = false;
        innerRecordCallEnded();



        // stop ringing here
        if (mRingerController != null) {
            mRingerController.getAudioManager().setMode(AudioManager.MODE_NORMAL);
            mRingerController.stopRingGenerator();
            mRingerController.releaseAudioAfterCall();
            AudioManager audioManager = mRingerController.getAudioManager();
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
            }
        }

    }

    /**
     * Drops the speaker choice and stops ringing, but leaves the talk flags to onCallEnded.
     */
    @Override
    public void onBusy(int reasonCode) {

        mIsCallInSpeaker = false;
        if (mRingerController != null) {
            mRingerController.stopRingGenerator();
        }
    }

    /**
     * Returns true while the cellular phone is ringing or off hook. It returns false when no
     * TelephonyManager is available.
     */
    @Override
    public boolean onPreIncomingCall() {

        TelephonyManager telephonyManager = (TelephonyManager) mAppContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null
                && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private void handleKeyPressedIntent(Intent intent) {
        // '^' is the default for a missing extra and is treated as "no key".
        char pressedKey = intent.getCharExtra("pressedKeyChar", '^');
        if (pressedKey == '^') return;

        // play sound for key
        playSoundForKey(pressedKey);

        // The local tone plays even without a call, but DTMF is sent only while a call is in talk.
        ZKSipManager sipManager = getSipManager();
        if (sipManager == null) return;
        if (!hasCallInTalk()) return;
        sipManager.sendDTMF(pressedKey);

    }

    //muting action
    private void handleSetMuteIntent(Intent intent) {
        // A missing extra unmutes.
        boolean onOrOff = intent.getBooleanExtra("muteState", false);

        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.setAudioMute(onOrOff);
        }
    }

    //speaker on off
    private void handleSetSpeakerIntent(Intent intent) {
        // A missing extra turns the speaker off.
        boolean onOrOff = intent.getBooleanExtra("speakerState", false);
        handleSpeaker(onOrOff);
    }

    /**
     * Stores the choice so onInCall can reapply it. Turning the speaker on disables Bluetooth
     * routing, and turning it off enables Bluetooth routing.
     */
    private void handleSpeaker(boolean onOff) {
        mIsCallInSpeaker = onOff;
        syncEnsureRingerExist();

        if(mRingerController != null) {
            if(onOff) {
                mRingerController.disableBluetooth();
            } else {
                mRingerController.enableBluetooth();
            }
            AudioManager audioManager = mRingerController.getAudioManager();

            audioManager.setSpeakerphoneOn(onOff);
        }


    }

    //call hold action
    private void handleSetHoldIntent(Intent intent) {
        // A missing extra releases hold. This does not set mIsSDKSetOnHold, so cellular idle will
        // not undo a hold requested here.
        boolean onOrOff = intent.getBooleanExtra("holdState", false);

        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if (lineId == SipPhoneHelper.INVALID_SIP_LINE_ID) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        innerSetHold(onOrOff);
    }

    private void handleEndCallIntent(Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if (lineId == SipPhoneHelper.INVALID_SIP_LINE_ID) {
            throw new RuntimeException("No or invalid Line ID.");
        }
        // A pending retry and a deferred call are cancelled before hangup, so neither can dial
        // after the user ended the call.
        mMakeCallInfoForRetrying = null;
        Handler delayHandler = mDelayCallHandler;
        DelayCallRunnable delayRunnable = mDelayCallRunnable;
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
        }
        mDelayCallRunnable = null;

        hangupCall();
    }

    private void handleDeclineCallIntent(Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        if (lineId == SipPhoneHelper.INVALID_SIP_LINE_ID) {
            throw new RuntimeException("No or invalid Line ID.");
        }
        // Rejects the call with the DECLINE response code and stops ringing. Audio is not held,
        // because no call starts.
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.answerCall(ZKSipManager.SipResponseCode.DECLINE);
        }
        if (mRingerController != null) {
            mRingerController.stopRingGenerator();
        }
    }

    private void handleAnswerCallIntent(Intent intent) {
        int lineId = intent.getIntExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
        boolean enable_video = intent.getBooleanExtra("isVideoCallVideoEnable", false);
        if (lineId == SipPhoneHelper.INVALID_SIP_LINE_ID) {
            throw new RuntimeException("No or invalid Line ID.");
        }

        // Answers with OK and the video flag from the intent. It then stops tones and ringing and
        // holds audio, the same steps onInCall repeats once the call is connected.
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.answerVideoCall(ZKSipManager.SipResponseCode.OK,enable_video);
        }



        synchronized (FEEDBACK_LOCK) {
            if (mDtmfToneGenerator != null) {
                mDtmfToneGenerator.stopTone();
            }

            if (mDtmfToneGenForInCall != null) {
                mDtmfToneGenForInCall.stopTone();
            }

            if (mRingerController != null) {
                mRingerController.stopRingGenerator();
                mRingerController.holdAudioForCall();
            }

        }

    }

    /**
     * Does nothing when the manager has been released.
     */
    private void handleStartCallRecIntent(Intent intent) {

        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.startCallRecording();
        }
    }

    private void handleStopCallRecIntent(Intent intent) {

        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.stopCallRecording();
        }
    }

    private void handleSetModeIntent(Intent intent) {
        // A missing extra passes mode 1.
        int mode = intent.getIntExtra("mode", 1);

        ZKSipManager sipManager = getSipManager();
        if(sipManager != null) {
            sipManager.incMode(mode);
        }
    }

    /**
     * Passes the request to the manager, or does nothing when the manager has been released.
     */
    public void updateKeepAlive() {
        ZKSipManager sipManager = getSipManager();
        if (sipManager != null) {
            sipManager.updateKeepAlive();
        }
    }


    /**
     * Returns false when the manager has been released; otherwise true whenever the call state is
     * anything other than on hook.
     */
    public boolean isInCall() {
        if(mSipManager == null) return false;
        return (mSipManager.getCallState() != SipCallState.CALL_STATE_ON_HOOK);

    }

    private boolean hasCallInTalk() {
        return mHasCallInTalk;
    }

    @Override
    public void onNetworkConnected(NetworkInfo info) {

        // A new connection is reported as an address change, but only to a manager that is
        // started.
        if (mSipManager != null && mSipManager.isStarted()) {
            mSipManager.addressHasChanged();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        // On loss of connection, a started manager is asked to report the current network type.
        if (mSipManager != null && mSipManager.isStarted()) {
            mSipManager.notifyCurrentNetworkType();
        }
    }

}
