/*
 * Wraps a native SIP stack reached through SipEventAgent. Outgoing requests such as configuration,
 * dialing, answering, hold, mute, video and recording are built as KEYSIP Message objects with
 * MessageParam pairs and sent to the agent. Incoming stack events arrive in onSipEventReceived,
 * which dispatches them by name to handlers; these update shared fields and turn events into
 * in-app broadcast Intents, listener callbacks and call-history entries. Startup goes through
 * startIfNecessary: initialize reads the SipContainer, then log, media, UA and account
 * configuration are sent in that order before APP_START. Both starting and stopping are refused
 * unless mCallState is CALL_STATE_ON_HOOK.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.zalteria.sdk.android.AppResourceHolder;
import com.zalteria.sdk.android.BroadcastConstants.BroadcastType;
import com.zalteria.sdk.android.CallController.CallEvent;
import com.zalteria.sdk.android.CallController.CallState;
import com.zalteria.sdk.android.CallController.DestinationType;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.CallLog.CallType;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.SrtpKeyCallback;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.CallLogUtils;
import com.zalteria.sdk.android.internal.common.DeviceUuidHelper;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.SipPhoneHelper;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.Utility;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;
import com.zalteria.sdk.android.internal.service.sip.model.SipCallState;
import com.zalteria.sdk.android.internal.service.sip.model.SipMediaState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.KeysipException;

/**
 * Acts both as the SipEventAgent's event listener and as the stack's SRTP key callback, so the
 * constructor registers this instance for both roles. Call, media and account state live in
 * instance fields written by the event handlers and read through the public getters. The SRTP key
 * callback and the OPUS mode are static and so are shared by every instance.
 */
public class ZKSipManager implements SipEventAgent.SipEventListener, se.nordevo.keysip.SrtpKeyCallback {
    private static final String TAG = "[SIP] -" + ZKSipManager.class.getSimpleName();

    private static final boolean DBG = false;

    public static final String SIP_PROTOCOL_PREFIX = "sip:";
    /**
     * The user part of a remote URI starts with one of these prefixes to mark the call kind: "*3"
     * is treated as PSTN, while "*2" and "*1" are treated as VoIP. handleCallState,
     * handleMissedCall and updateCall classify calls this way, and updateCall removes the prefix
     * before logging the number.
     */
    public static final String SIP_OUTGOING_VOIP_CALL_PREFIX = "sip:*2";
    public static final String SIP_OUTGOING_UUID_VOIP_CALL_PREFIX = "sip:*1";
    public static final String SIP_OUTGOING_PSTN_CALL_PREFIX = "sip:*3";

    /**
     * Target name passed as the first Message argument of every command this class sends to the
     * stack.
     */
    private static final String KEYSIP = "KEYSIP";
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes measured against mRegCounter on the
     * elapsedRealtime clock.
     */
    private static final long REG_AGAIN_INTERVAL = 20 * 60 * 1000;
    /**
     * EMPTY is the usual third Message argument. DISABLE and ENABLE are the "0" and "1" flag
     * strings, and DISABLE also serves as priority 0 in codec priority lists.
     */
    public static final String EMPTY = "";
    public static final String DISABLE = "0";
    public static final String ENABLE = "1";
    public static final int OPUS_8000 = 8;
    public static final int OPUS_16000 = 16;
    public static final int OPUS_24000 = 24;
    /**
     * Static and mutable, so a change affects every instance. setCodecPrio reads it to pick the
     * OPUS clock rate; a value other than 8, 16 or 24 adds no OPUS codec entry, but the following
     * PRIO 255 parameter is still added.
     */
    public static int OPUS_MODE = ZKSipManager.OPUS_16000;
    /**
     * The connection fields from here through stunObjectString are copied from the SipContainer by
     * initialize. The config builders read them when startIfNecessary sends configuration.
     */
    private String mSipUsername;
    private String mSipDomain;
    private String mSipCredential;
    private String mProxyServer;
    private String mProxyServerPort;
    private String mPort;
    private String mProtocol;
    /**
     * The TURN, ICE and STUN settings are held as raw JSON text and parsed only when
     * setAccountConfig, setMediaConfig and setUAConfig build their messages.
     */
    private String turnObjectString;
    private String iceObjectString;
    private String stunObjectString;
    private SipEventAgent mAgent;
    /**
     * Null until the first ACCOUNT_STATE or APP_STOPPED event. handleAccountState and
     * handleStopSip write it, and getRegState returns it.
     */
    private volatile SipAccountState mAccountState;
    /**
     * Last media state converted from a CALL_STATE event, returned by getMediaState.
     */
    private volatile CallState mMediaState = CallState.UNKNOWN;
    private Context mAppContext;
    /**
     * Set on the first ACTIVE media state of a call so that repeated ACTIVE events are not
     * re-broadcast. Hold states, DECLINED and ON_HOOK clear it.
     */
    private boolean mHasActiveCall;
    /**
     * The two hold flags record that a remote or local hold was seen. The next ACTIVE state then
     * emits a single REMOTE_UNHOLD or LOCAL_UNHOLD broadcast and clears the matching flag.
     */
    private boolean mIsCallInRemoteMute;
    private boolean mIsCallInLocalMute;
    /**
     * Baseline on the elapsedRealtime clock, in milliseconds, reset by resetRegCounter at startup
     * and on address changes.
     */
    private long mRegCounter = SystemClock.elapsedRealtime();
    /**
     * Raw REMOTE_URI of the latest valid CALL_STATE event. parsePhoneNumber and updateCall read it
     * to recover the number and the call-kind prefix.
     */
    private String mLastRemoteUri;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * STUN_TEST_RUNNABLE runs on that thread.
     */
    private Handler mStunTestHandler = new Handler();
    private boolean mStunTestSucceed = false;
    /**
     * Static, so the STUN-test window is shared by all instances. handleStunTest ignores results
     * while it is false, and the runnable below clears it when the 5 s post delay expires.
     */
    private static boolean mStunTestStarted = false;
    private Runnable STUN_TEST_RUNNABLE = new Runnable() {

        @Override
        public void run() {
            mStunTestStarted = false;
        }
    };
    /**
     * Static: one app-level SRTP key provider serves all instances. onSrtpKey returns null while
     * it is unset.
     */
    private static SrtpKeyCallback mSrtpKeyCallback = null;
    /**
     * Caller profile number for the current call. innerMakeCall and makeVideoCall set it on dial,
     * and the ProfileVN header sets it on an incoming call. updateCall maps it to a profile id for
     * the call log and clears it on ON_HOOK.
     */
    private String mCurrentCallVN;
    /**
     * Volatile so status checks from other threads see the latest write. startIfNecessary,
     * startSip and stop are the only writers.
     */
    private volatile SipStackStatus mStackStatus;
    /**
     * Starts ON_HOOK so the first startIfNecessary can proceed. It is overwritten by every
     * CALL_STATE event with a valid line.
     */
    private volatile SipCallState mCallState = SipCallState.CALL_STATE_ON_HOOK;
    /**
     * Wall-clock start time of the running recording. Zero means no recording, which is how
     * startCallRecording and stopCallRecording decide whether to act.
     */
    private long mCallRecStartingTs;
    private ActiveCallListener mActiveCallListener;
    private AccountStateListener mAccountStateListener;
    /**
     * SIP call id of the last INCOMING event. It is compared with the next INCOMING event to
     * decide whether the previous ProfileVN still applies, and updateCall clears it on ON_HOOK.
     */
    private String mCurrentIncomingCallId;
    /**
     * Parameter vector of the last CODEC_PRIO event, kept by reference and returned as-is by
     * getCodecPrio.
     */
    private Vector<MessageParam> lastCodecPrio;
    /**
     * Last MUTED value reported by the stack, where 0 is the initial value. Unparsable reports
     * leave it unchanged.
     */
    private int lastMuteState = 0;


    /**
     * Local lifecycle of the native stack. startIfNecessary sets Starting before it sends
     * configuration and Started after APP_START. stop moves through Stopping to Stopped within one
     * call.
     */
    private enum SipStackStatus {
        Starting,

        Started,

        Stopping,

        Stopped,
    }

    /**
     * Told about each registration change, whether from an ACCOUNT_STATE event or a local
     * APP_STOPPED event, before SipConnectionChangeNotifier observers hear of it.
     */
    public interface AccountStateListener {


        public void onAccountStateChanged(final SipAccountState state);
    }

    /**
     * Receives call-level callbacks from handleCallState. onPreIncomingCall is consulted on each
     * non-blocked incoming call; returning true makes the manager reject the call with 180 then
     * 486, and no incoming-call broadcast is sent.
     */
    public interface ActiveCallListener {

        public void onCallEnded();

        public void onIncomingCall(String phoneNumber);

        public boolean onPreIncomingCall();

        public void onCalleeRinging();

        public void onInCall();

        public void onBusy(int code);
    }

    /**
     * SIP response codes this manager sends when answering, for example RINGING for a provisional
     * 180 and BUSY as the final reject used by rejectACall.
     */
    public enum SipResponseCode {

        RINGING(180), OK(200), BUSY(486), DECLINE(603);

        private int sipCode;

        SipResponseCode(int sipCode) {
            this.sipCode = sipCode;
        }

        /**
         * Decimal text of the code, for example BUSY gives "486", as the CODE parameter of
         * CALL_ANSWER expects.
         */
        public String getCode() {
            return String.valueOf(sipCode);
        }
    }

    /**
     * Fails fast on a null context. If SipEventAgent construction throws KeysipException, the
     * exception is swallowed and mAgent stays null. Methods that check mAgent then send nothing,
     * and startIfNecessary returns false.
     */
    public ZKSipManager(Context appContext, ActiveCallListener activeCallListener,
                        AccountStateListener accountStateListener) {

        if (appContext == null) {
            throw new RuntimeException("Context is null for creating ZKSipManager instance.");
        }


        // Only the application context is kept, so this long-lived manager does not hold on to an
        // Activity passed in by the caller.
        mAppContext = appContext.getApplicationContext();
        mActiveCallListener = activeCallListener;
        mAccountStateListener = accountStateListener;
        mStackStatus = SipStackStatus.Stopped;
        try {
            mAgent = new SipEventAgent(this);
            mAgent.setSrtpKeyCallback(this);
        } catch (KeysipException e) {
        }
    }

    /**
     * Sends a fixed microphone level of "2.0" and adds the speaker level only when the container
     * holds a non-empty value. With an invalid container nothing is sent.
     */
    private void configureAudioLevel() {
        SipContainer container = SettingsManager.getInstance().retrieveSipContainer();
        if (!container.isValid()) {
            return;
        }

        String micLevel = "2.0";
        String speakerLevel = container.getAudioSpeakerLevel();

        Message msg = new Message(KEYSIP, "AUDIO_SET_LEVEL", EMPTY);
        msg.addParam(new MessageParam("MIC_LEVEL", micLevel));
        if ((speakerLevel.length() > 0)) {
            msg.addParam(new MessageParam("SPEAKER_LEVEL", speakerLevel));
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * The first CODEC "*" / PRIO "0" pair resets every codec, so only the codecs listed after it
     * stay enabled. Parameters are read as ordered CODEC then PRIO pairs: GSM at 240 ranks above
     * PCMU at 224.
     */
    private void configurePstnCallCodecPriorities() {
        Message msg = new Message(KEYSIP, "CODEC_SET_PRIO", DISABLE);

        msg.addParam(new MessageParam("CODEC", "*"));
        msg.addParam(new MessageParam("PRIO", DISABLE));


        msg.addParam(new MessageParam("CODEC", "GSM"));
        msg.addParam(new MessageParam("PRIO", "240"));
        msg.addParam(new MessageParam("CODEC", "PCMU"));
        msg.addParam(new MessageParam("PRIO", "224"));


        sendSipCommand(msg);
    }

    /**
     * Sends three commands: audio codec priorities (OPUS/16000 at 130 over GSM at 120), H264
     * bandwidth of 768 kbps average and 1024 kbps maximum, and an H264 frame rate of 14/1, which
     * is 14 frames per second. The vidDev argument does not reach any message.
     */
    private void configureVideoCallCodecPriorities(int vidDev) {
        Message msg = new Message(KEYSIP, "CODEC_SET_PRIO", DISABLE);

        msg.addParam(new MessageParam("CODEC", "*"));
        msg.addParam(new MessageParam("PRIO", DISABLE));


        msg.addParam(new MessageParam("CODEC", "OPUS/16000"));
        msg.addParam(new MessageParam("PRIO", "130"));
        msg.addParam(new MessageParam("CODEC", "GSM"));
        msg.addParam(new MessageParam("PRIO", "120"));

        sendSipCommand(msg);

        String avgKbps = "768";
        String maxKbps = "1024";

        msg = new Message(KEYSIP, "VID_CODEC_SET_BW", "0");
        msg.addParam(new MessageParam("CODEC", "H264"));
        msg.addParam(new MessageParam("AVG_KBPS", avgKbps));
        msg.addParam(new MessageParam("MAX_KBPS", maxKbps));
        sendSipCommand(msg);

        msg = new Message(KEYSIP, "VID_CODEC_SET_FPS", "0");
        msg.addParam(new MessageParam("CODEC", "H264"));


        String numerator = "14";
        String denominator = "1";
        msg.addParam(new MessageParam("NUMERATOR", numerator));

        msg.addParam(new MessageParam("DENOMINATOR", denominator));
        sendSipCommand(msg);
    }

    /**
     * Same reset-then-list pattern as the PSTN variant, ranking OPUS/16000 (240) over OPUS/8000
     * (196) over GSM (180). Both dialing and incoming-call handling send it before a voice call
     * proceeds.
     */
    private void configureVoipCallCodecPriorities() {
        Message msg = new Message(KEYSIP, "CODEC_SET_PRIO", DISABLE);

        msg.addParam(new MessageParam("CODEC", "*"));
        msg.addParam(new MessageParam("PRIO", DISABLE));


        msg.addParam(new MessageParam("CODEC", "OPUS/16000"));
        msg.addParam(new MessageParam("PRIO", "240"));
        msg.addParam(new MessageParam("CODEC", "OPUS/8000"));
        msg.addParam(new MessageParam("PRIO", "196"));
        msg.addParam(new MessageParam("CODEC", "GSM"));
        msg.addParam(new MessageParam("PRIO", "180"));

        sendSipCommand(msg);
    }

    /**
     * Maps the stack's media states one-to-one onto CallState. Null or any unlisted state becomes
     * UNKNOWN, so callers never receive null.
     */
    private CallState convertSipMediaState(SipMediaState state) {
        CallState mediaState = CallState.UNKNOWN;
        if (state == null) {
            return mediaState;
        }

        switch (state) {
            case MEDIA_INACTIVE:
                mediaState = CallState.INACTIVE;
                break;
            case MEDIA_ACTIVE:
                mediaState = CallState.ACTIVE;
                break;
            case MEDIA_LOCAL_HOLD:
                mediaState = CallState.LOCAL_HOLD;
                break;
            case MEDIA_REMOTE_HOLD:
                mediaState = CallState.REMOTE_HOLD;
                break;
            default:
                mediaState = CallState.UNKNOWN;
                break;
        }

        return mediaState;
    }

    /**
     * Builds <external storage>/ZalteriaRecord/<package>/ and creates it if needed. It returns
     * null when the directory is missing and mkdirs fails, and startCallRecording then does not
     * start.
     */
    private String generateRecordFilePath(long timeStamp) {

        StringBuilder sb = new StringBuilder(250);
        sb.append(Environment.getExternalStorageDirectory());
        sb.append(File.separator);
        sb.append("ZalteriaRecord");
        String packageName = ZalteriaSDK.getContext().getPackageName();
        sb.append(File.separator);
        sb.append(packageName);

        File recDir = new File(sb.toString());


        if (!recDir.exists() && !recDir.mkdirs()) {
            return null;
        }

        // Locale.US keeps the digits in the file name ASCII. Names have one-second resolution, in
        // the form yyyyMMdd_HHmmss.wav under ZalteriaRecord/<package>.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        sb.append(File.separator);
        sb.append(dateFormat.format(new Date(timeStamp)));
        sb.append(".wav");

        return sb.toString();
    }

    /**
     * Copies the bundled CA certificate from raw resources into the app data directory on every
     * call, overwriting the existing file, and returns its absolute path. An IOException closes
     * the stream and yields null; setUAConfig passes the result straight into TLS_CA_FILE.
     */
    public static String getCAFilePath() {

        InputStream is = null;
        try {
            is = ZalteriaSDK.getContext().getResources()
                    .openRawResource(AppResourceHolder.raw.ca_certificate);

            String savePath = ZalteriaSDK.getContext().getApplicationInfo().dataDir
                    + File.separator + "digicert_global_root_ca.pem";
            File destFile = new File(savePath);

            FileUtils.writeFile(destFile, is);
            is.close();
            return destFile.getAbsolutePath();
        } catch (IOException e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Finds the first SIP_HEADER entry named ProfileVN, matched case-insensitively, and returns
     * its value trimmed. A null vector or no headers yields "".
     */
    private String getProfileVNNumberFromSipHeader(Vector<MessageParam> paramVector) {
        String retVal = EMPTY;
        if (paramVector == null) {
            return retVal;
        }
        ArrayList<String> SipHeaders = SipEventUtils.getParamStringsByName(paramVector,
                "SIP_HEADER");

        if (SipHeaders == null || SipHeaders.size() == 0) {
            return retVal;
        }

        for (int i = 0; i < SipHeaders.size(); i++) {
            String header = SipHeaders.get(i);
            if (TextUtils.isEmpty(header)) {
                continue;
            }
            // Splitting on ':' must give exactly two pieces, so a value that contains its own
            // colon is skipped. For example, "ProfileVN: 123" splits into "ProfileVN" and " 123",
            // which is returned as "123".
            String[] splittedHeaderValues = header.split(":");
            if (splittedHeaderValues == null || splittedHeaderValues.length != 2) {
                continue;
            }
            if (!"ProfileVN".equalsIgnoreCase(splittedHeaderValues[0])) {
                continue;
            }
            String temp = splittedHeaderValues[1];
            if (!TextUtils.isEmpty(temp)) {
                retVal = temp;
            }
            // The loop stops at the first ProfileVN header even when its value is empty, so a
            // later non-empty ProfileVN header is never read.
            break;
        }
        return retVal.trim();
    }

    /**
     * Reports "NONE" when there is no active network. Types not listed in the switch fall into the
     * default branch and are reported as "GPRS".
     */
    private String getSipNetworkTypeString() {

        String networkTypeString = "NONE";
        NetworkInfo networkInfo = NetworkUtility.getActivityNetworkInfo(mAppContext);
        if (networkInfo == null) {
            return networkTypeString;
        }

        NetworkUtility.ZalteriaNetworkType suitNetworkType = NetworkUtility
                .getNetworkTypefromInfo(mAppContext, networkInfo);

        switch (suitNetworkType) {
            case TYPE_WIFI:
                networkTypeString = "WIFI";
                break;

            case TYPE_NONE:
                break;

            case TYPE_ETHERNET:
                networkTypeString = "ETHERNET";
                break;

            case TYPE_EDGE:
                networkTypeString = "EDGE";
                break;

            case TYPE_3G:
                networkTypeString = "3G";
                break;

            case TYPE_4G:
                networkTypeString = "4G";
                break;

            default:
                networkTypeString = "GPRS";
                break;
        }

        return networkTypeString;
    }

    /**
     * A REG_STATE value that is missing or not a SipAccountState name makes valueOf throw; the
     * method then returns and state, listener and observers are left untouched.
     */
    private void handleAccountState(Message message) {
        String regState = SipEventUtils.getParamStrByName(message, "REG_STATE");
        SipAccountState newState = null;
        try {
            newState = SipAccountState.valueOf(regState);
        } catch (Exception e) {
            return;
        }
        // The field is updated before the listener and the notifier run, so getRegState already
        // returns the new state inside their callbacks.
        mAccountState = newState;
        if (mAccountStateListener != null) {
            mAccountStateListener.onAccountStateChanged(newState);
        }
        SipConnectionChangeNotifier.getInstance().notifyObservers(newState);

        // Only a registration failure carrying SIP status 503 is escalated, as a UserUnAuthorized
        // broadcast. Other failure codes only update the state.
        if (newState == SipAccountState.REG_STATE_FAILURE) {
            String errorStatusCode = SipEventUtils.getParamStrByName(message, "SIP_STATUS");
            if (!TextUtils.isEmpty(errorStatusCode)) {
                if ("503".equalsIgnoreCase(errorStatusCode)) {
                    BroadcastUtil.sendBroadcast(BroadcastType.UserUnAuthorized, "User UnAuthorized");
                }
            }
        }
    }

    private void handleAppStarted() {
        try {
            Message message = new Message(KEYSIP, "APP_SET_CONNECTION_TYPE", EMPTY);
            message.addParam(new MessageParam("CONNECTION_TYPE", "WIFI"));


            mAgent.sendCommand(message);

            message = new Message(KEYSIP, "CODEC_SET_PRIO", EMPTY);
            message.addParam(new MessageParam("CODEC", "*"));
            message.addParam(new MessageParam("PRIO", DISABLE));


            mAgent.sendCommand(message);

            message.addParam(new MessageParam("CODEC", "OPUS/16000"));
            message.addParam(new MessageParam("PRIO", "130"));
            message.addParam(new MessageParam("CODEC", "GSM"));
            message.addParam(new MessageParam("PRIO", "120"));

            mAgent.sendCommand(message);


            String vidDev = "0";
            message = new Message(KEYSIP, "VID_CODEC_SET_BW", vidDev);
            message.addParam(new MessageParam("CODEC", "H264"));


            String avgKbps = "768";

            String maxKbps = "768";
            message.addParam(new MessageParam("AVG_KBPS", avgKbps));
            message.addParam(new MessageParam("MAX_KBPS", maxKbps));
            mAgent.sendCommand(message);

            vidDev = "0";
            message = new Message(KEYSIP, "VID_CODEC_SET_FPS", vidDev);

            message.addParam(new MessageParam("CODEC", "H264"));

            String numerator = "14";
            String denominator = "1";
            message.addParam(new MessageParam("NUMERATOR", numerator));

            message.addParam(new MessageParam("DENOMINATOR", denominator));
            mAgent.sendCommand(message);

            vidDev = "-1";
            String orientation = "0";
            Message orientationMessage = new Message(KEYSIP, "VID_SET_ORIENTATION",
                    EMPTY);
            orientationMessage.addParam(new MessageParam("VID_DEV",
                    vidDev));
            orientationMessage.addParam(new MessageParam("ORIENTATION",
                    orientation));

            mAgent.sendCommand(orientationMessage);

        } catch (KeysipException e) {
        }
    }

    /**
     * Parses the MUTED value as an integer. Any parse failure, including a missing value, leaves
     * lastMuteState as it was.
     */
    private void handleAudioMute(Message message) {
        String mutedString = SipEventUtils.getParamStrByName(message, "MUTED");
        try {
            int newState = Integer.parseInt(mutedString);
            lastMuteState = newState;

        } catch (Exception e) {
        }
    }

    private void handleAudioLevel(final Message message) {

    }

    /**
     * Keeps the event's own parameter vector, not a copy, as the latest codec priority report.
     */
    private void handleCodecPriority(Message message) {

        Vector<MessageParam> params = message.getParameters();


        lastCodecPrio = params;
    }


    private void handleModeChanged(final Message message) {

    }

    /**
     * Translates a CALL_STATE event into field updates, in-app broadcasts, listener callbacks and,
     * when a call ends, a call-history entry via updateCall. Every step runs inside one try block,
     * so any exception ends handling of this event silently.
     */
    private void handleCallState(Message message) {
        SipCallState callState = null;
        SipMediaState mediaState = null;
        boolean isPSTNCall = false;
        Vector<MessageParam> paramVector = message.getParameters();
        ArrayList<String> customMessages = new ArrayList<String>();

        // CALL_STATE, MEDIA_STATE and SIP_STATUS are required. If valueOf or parseInt throws on
        // any of them, for example when a value is missing, the catch at the end drops the whole
        // event before any state changes.
        try {
            String callStateStr = SipEventUtils.getParamStrByName(paramVector, "CALL_STATE");
            callState = SipCallState.valueOf(callStateStr);

            String mediaStateStr = SipEventUtils
                    .getParamStrByName(paramVector, "MEDIA_STATE");
            mediaState = SipMediaState.valueOf(mediaStateStr);

            String sipStatusStr = SipEventUtils.getParamStrByName(paramVector, "SIP_STATUS");
            int sipStatusCode = Integer.parseInt(sipStatusStr);

            String remoteUri = SipEventUtils.getParamStrByName(paramVector, "REMOTE_URI");

            String callId = SipEventUtils.getParamStrByName(paramVector, "SIP_CALL_ID");

            String lineStr = SipEventUtils.getParamStrByName(paramVector, "LINE");
            // A missing LINE stays -1, and the isValidLineId check below decides whether the event
            // is processed.
            int lineId = -1;
            if (lineStr != null) {
                lineId = Integer.parseInt(lineStr);
            }

            ArrayList<String> SipHeaders = SipEventUtils.getParamStringsByName(paramVector,
                    "SIP_HEADER");

            // Collects every SIP_HEADER containing at least one ':' whose name is not ProfileVN.
            // Each is kept whole as "Name:value" and forwarded in the customCallEvent extra.
            // Unlike getProfileVNNumberFromSipHeader, headers with extra colons in the value are
            // kept.
            if (SipHeaders != null && SipHeaders.size() > 0) {

                for (int i = 0; i < SipHeaders.size(); i++) {
                    String header = SipHeaders.get(i);
                    if (TextUtils.isEmpty(header)) {
                        continue;
                    }
                    String[] splittedHeaderValues = header.split(":");
                    if (splittedHeaderValues == null || splittedHeaderValues.length <= 1) {
                        continue;
                    }
                    if (!"ProfileVN".equalsIgnoreCase(splittedHeaderValues[0])) {
                        customMessages.add(header);
                    }
                }
            }
            String remoteContactUri = SipEventUtils.getParamStrByName(paramVector,
                    "REMOTE_CONTACT");


            // Events for an invalid line return here, before mCallState, mLastRemoteUri or
            // mMediaState change.
            if (!SipPhoneHelper.isValidLineId(lineId)) {
                return;
            }

            // Shared state is written before the switch, so getters reflect this event even when a
            // case below returns early.
            mCallState = callState;
            mLastRemoteUri = remoteUri;
            CallState newMediaState = convertSipMediaState(mediaState);
            mMediaState = newMediaState;
            boolean isVoipCall = false;
            // Classifies by URI prefix. For example, "sip:*3..." sets both flags, "sip:*2..." or
            // "sip:*1..." sets only isVoipCall, and anything else, including a null URI, leaves
            // both false.
            if (remoteUri != null) {
                if (remoteUri.startsWith(SIP_OUTGOING_PSTN_CALL_PREFIX)) {
                    isVoipCall = true;
                    isPSTNCall = true;
                } else if (remoteUri.startsWith(SIP_OUTGOING_VOIP_CALL_PREFIX)
                        || remoteUri.startsWith(SIP_OUTGOING_UUID_VOIP_CALL_PREFIX)) {
                    isVoipCall = true;
                    isPSTNCall = false;
                } else {
                    isVoipCall = false;
                    isPSTNCall = false;
                }
            }

            // A remote contact whose user part contains the marker tested in isSimPSTN marks the
            // call as PSTN even when the URI prefix did not.
            if (!TextUtils.isEmpty(remoteContactUri) && isSimPSTN(remoteContactUri)) {
                isPSTNCall = true;
            }
            switch (callState) {
                // Only SIP 180 while calling produces a StartRinging broadcast and
                // onCalleeRinging. Other provisional codes are ignored.
                case CALL_STATE_CALLING:
                    if (sipStatusCode == 180) {
                        Intent intent = new Intent();

                        intent.putExtra("eventType", (Parcelable) CallEvent.StartRinging);

                        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);

                        if (customMessages.size() > 0) {
                            intent.putStringArrayListExtra("customCallEvent", customMessages);
                        }

                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                        if (mActiveCallListener != null) {
                            mActiveCallListener.onCalleeRinging();
                        }
                    }
                    break;

                // A non-hold IN_CALL state first sends a MEDIA_SURFACE_CHANGE broadcast. When
                // VID_WIN_SHOW equals 1, the video window size is attached, with a missing width
                // or height sent as 0, and the current video orientation is re-sent to the stack.
                case CALL_STATE_IN_CALL: {
                    boolean isVideoEnable = false;
                    String sipPackets = SipEventUtils
                            .getParamStrByName(paramVector, "VID_WIN_SHOW");

                    if ((newMediaState != CallState.REMOTE_HOLD)
                            && (newMediaState != CallState.LOCAL_HOLD)) {
                        Intent intent = new Intent();
                        intent.putExtra("eventType", (Parcelable) CallEvent.InCall);
                        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                        int w, h;
                        if (sipPackets != null) {
                            isVideoEnable = Integer.parseInt(sipPackets) == 1 ? true : false;
                            if (isVideoEnable) {
                                String winSizeW = SipEventUtils.getParamStrByName(paramVector,
                                        "VID_WIN_SIZE_W");
                                if (winSizeW != null) {
                                    w = Integer.parseInt(winSizeW);
                                } else {
                                    w = 0;
                                }
                                String winSizeH = SipEventUtils.getParamStrByName(paramVector,
                                        "VID_WIN_SIZE_H");
                                if (winSizeH != null) {
                                    h = Integer.parseInt(winSizeH);
                                } else {
                                    h = 0;
                                }

                                intent.putExtra("video_size_width", w);
                                intent.putExtra("video_size_height", h);
                                int videoOrientation = ZKTelephonyImpl.getInstance().getCurrentVideoCallOrientation();
                                setVideoOrientation(videoOrientation);
                            }
                        }
                        intent.putExtra("is_video_enable", isVideoEnable);
                        intent.putExtra("mediaState", (Parcelable) CallState.MEDIA_SURFACE_CHANGE);
                        if (customMessages.size() > 0) {
                            intent.putStringArrayListExtra("customCallEvent", customMessages);
                        }

                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                    }
                    // The second broadcast is built per media state. An ACTIVE state returns here
                    // once mHasActiveCall is set, so repeated ACTIVE events send nothing more and
                    // do not call onInCall. The first ACTIVE state after a hold emits one UNHOLD
                    // broadcast, preferring the remote hold flag over the local one.
                    Intent intent = new Intent();

                    if (newMediaState == CallState.ACTIVE) {

                        if (mHasActiveCall) {
                            return;
                        }
                        if (mIsCallInRemoteMute || mIsCallInLocalMute) {

                            intent.putExtra("eventType", (Parcelable) CallEvent.InCall);
                            if (mIsCallInRemoteMute) {
                                intent.putExtra("mediaState", (Parcelable) CallState.REMOTE_UNHOLD);
                                mIsCallInRemoteMute = false;
                            } else if (mIsCallInLocalMute) {
                                intent.putExtra("mediaState", (Parcelable) CallState.LOCAL_UNHOLD);
                                mIsCallInLocalMute = false;
                            }

                            intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                        }

                        if (isVideoEnable) {
                            int videoOrientation = ZKTelephonyImpl.getInstance().getCurrentVideoCallOrientation();
                            setVideoOrientation(videoOrientation);
                        }

                        mHasActiveCall = true;
                    } else if (newMediaState == CallState.REMOTE_HOLD) {
                        mHasActiveCall = false;
                        mIsCallInRemoteMute = true;
                    } else if (newMediaState == CallState.LOCAL_HOLD) {
                        mHasActiveCall = false;
                        mIsCallInLocalMute = true;
                    }

                    // Always reached for hold, inactive and first-active states: it broadcasts
                    // InCall with the converted media state and then calls onInCall.
                    intent = new Intent();
                    intent.putExtra("eventType", (Parcelable) CallEvent.InCall);
                    intent.putExtra("mediaState", (Parcelable) newMediaState);

                    intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                    if (customMessages.size() > 0) {
                        intent.putStringArrayListExtra("customCallEvent", customMessages);
                    }

                    InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

                    if (mActiveCallListener != null) {
                        mActiveCallListener.onInCall();
                    }

                    break;
                }

                // For incoming calls, the number comes from the remote URI's user part. A blocked
                // number returns before any answer, broadcast or listener call.
                case CALL_STATE_INCOMING: {
                    String phoneNumber = parsePhoneNumber(mLastRemoteUri);

                    if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(phoneNumber)) {
                        return;
                    }

                    String profileVN = getProfileVNNumberFromSipHeader(paramVector);

                    ZKLog.i(TAG, "mCurrentCallVN : " + mCurrentCallVN);
                    ZKLog.i(TAG, "profileVN : " + profileVN);
                    ZKLog.i(TAG, "callId : " + callId);
                    ZKLog.i(TAG, "mCurrentIncomingCallId : " + mCurrentIncomingCallId);

                    // A ProfileVN header replaces the current VN. Without one, the VN is cleared
                    // only when the call id differs from the last incoming id, so a repeated
                    // INCOMING event for the same call keeps the VN it already has.
                    if (TextUtils.isEmpty(profileVN)) {
                        if (!TextUtils.isEmpty(callId)
                                && !callId.equalsIgnoreCase(mCurrentIncomingCallId)) {
                            mCurrentCallVN = null;
                        }
                    } else {
                        mCurrentCallVN = profileVN;
                    }

                    ZKLog.i(TAG, "mCurrentCallVN after: " + mCurrentCallVN);
                    ZKLog.i(TAG, "profileVN after : " + profileVN);
                    ZKLog.i(TAG, "callId : after " + callId);
                    ZKLog.i(TAG, "mCurrentIncomingCallId : after " + mCurrentIncomingCallId);

                    // Stored after the comparison above, so the next INCOMING event compares
                    // against this call.
                    mCurrentIncomingCallId = callId;

                    if (mActiveCallListener != null) {
                        // If the listener claims the call, it is rejected by rejectACall and the
                        // switch exits. No broadcast, no CallLogUtils update and no onIncomingCall
                        // follow.
                        boolean isPlShareIncomingCall = mActiveCallListener.onPreIncomingCall();
                        if ((isPlShareIncomingCall)) {
                            rejectACall();
                            break;
                        }
                    }
                    // parsePhoneNumber removed any leading "00" or "+", so "+" is added back
                    // unless the text contains "Unknown". For example, "sip:00123@d" becomes "123"
                    // and then "+123".
                    if (!phoneNumber.contains("Unknown")) {
                        if (!phoneNumber.startsWith("+")) {
                            phoneNumber = "+" + phoneNumber;
                        }
                    }
                    String isVideoCall = SipEventUtils.getParamStrByName(paramVector,
                            "VID_HAS_VIDEO");

                    boolean hasVideo = false;
                    if (isVideoCall != null) {
                        hasVideo = Integer.parseInt(isVideoCall) == 1 ? true : false;
                    }

                    // Voice codec priorities are applied before answering. Only audio-only calls
                    // get the automatic 180 RINGING response here.
                    configureVoipCallCodecPriorities();

                    if (!hasVideo) {
                        answerCall(SipResponseCode.RINGING);
                    }
                    // Unlike the other call events in this handler, the incoming call goes out
                    // through sendInAppBroadcast with the SDK broadcast action and an IncomingCall
                    // broadcastType.
                    Intent incomingCallIntent = new Intent();
                    incomingCallIntent.setAction("com.zalteria.sdk.android.action.BROADCAST");
                    incomingCallIntent.putExtra("broadcastType",
                            (Parcelable) BroadcastType.IncomingCall);

                    incomingCallIntent.putExtra("phoneNumber", phoneNumber);

                    incomingCallIntent.putExtra("profile_phoneNumber", profileVN);

                    incomingCallIntent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                    incomingCallIntent.putExtra("is_pstn_call", isPSTNCall);
                    incomingCallIntent.putExtra("has_video_call", hasVideo);

                    if (customMessages.size() > 0) {
                        incomingCallIntent.putStringArrayListExtra("customCallEvent",
                                customMessages);
                    }

                    InAppBroadcastHelper.sendInAppBroadcast(mAppContext, incomingCallIntent);

                    // The call id and video flag are stored in CallLogUtils; updateCall later
                    // reads the video flag to choose FREE_VIDEO.
                    CallLogUtils.setLastCallId(callId);
                    CallLogUtils.setIsVideoCall(hasVideo);
                    if (mActiveCallListener != null) {
                        mActiveCallListener.onIncomingCall(phoneNumber);
                    }

                    break;
                }

                // A declined call resets the active and hold flags, then branches on the SIP
                // status. All branches end by stopping any recording and logging the call through
                // updateCall.
                case CALL_STATE_DECLINED:

                    mHasActiveCall = false;
                    mIsCallInRemoteMute = false;
                    mIsCallInLocalMute = false;
                    // 402 reports PaymentRequired, and only a VoIP call is then hung up.
                    if (sipStatusCode == 402) {
                        Intent insufficientBalIntent = new Intent();
                        insufficientBalIntent.putExtra("eventType",
                                (Parcelable) CallEvent.PaymentRequired);

                        insufficientBalIntent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                        insufficientBalIntent.putExtra("callId", callId);

                        if (customMessages.size() > 0) {
                            insufficientBalIntent.putStringArrayListExtra(
                                    "customCallEvent", customMessages);
                        }

                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext,
                                insufficientBalIntent);
                        if (isVoipCall) {
                            hangupCall();
                        }
                    } else if (sipStatusCode == 503 || sipStatusCode == 408 | sipStatusCode == 404
                            || sipStatusCode == 410 || sipStatusCode == 486 || sipStatusCode == 603) {
                        if (isVoipCall) {
                            Intent busyIntent = new Intent();
                            busyIntent.putExtra("eventType", (Parcelable) CallEvent.UserIsBusy);

                            busyIntent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                            busyIntent.putExtra("callId", callId);

                            if (sipStatusCode == 404) {
                                busyIntent.putExtra("isUserNotReg", true);
                            } else if (sipStatusCode == 410) {
                                busyIntent.putExtra("isUserLoggedOff", true);
                            } else if (sipStatusCode == 603) {
                                busyIntent.putExtra("isUserDecline", true);
                            } else if (sipStatusCode == 486) {
                                busyIntent.putExtra("isUserDecline", true);
                            } else if (sipStatusCode == 503 || sipStatusCode == 408) {
                                busyIntent.putExtra("isUserNotAnswer", true);
                            }

                            if (customMessages.size() > 0) {
                                busyIntent.putStringArrayListExtra("customCallEvent",
                                        customMessages);
                            }

                            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext,
                                    busyIntent);
                            if (isVoipCall) {
                                if (mActiveCallListener != null) {
                                    mActiveCallListener.onBusy(sipStatusCode);
                                }
                            }
                        }
                    } else {
                        // Any other status is a plain CallEnded. A VoIP call is also hung up, and
                        // onCallEnded runs for every call.
                        Intent intent = new Intent();


                        intent.putExtra("eventType", (Parcelable) CallEvent.CallEnded);

                        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                        if (customMessages.size() > 0) {
                            intent.putStringArrayListExtra("customCallEvent", customMessages);
                        }
                        intent.putExtra("callId", callId);

                        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
                        if (isVoipCall) {
                            hangupCall();
                        }

                        if (mActiveCallListener != null) {
                            mActiveCallListener.onCallEnded();
                        }
                    }

                    innerStopCallRecordingIfNecessary();

                    updateCall(paramVector, isVoipCall, isPSTNCall);
                    break;

                // ON_HOOK always broadcasts CallEnded, adding isUserNotReg for a VoIP call that
                // ended with 404. It stops recording and stops telephony when the app is in the
                // background. A non-empty call id is remembered before the call is logged.
                case CALL_STATE_ON_HOOK: {

                    mHasActiveCall = false;
                    mIsCallInRemoteMute = false;
                    mIsCallInLocalMute = false;

                    Intent intent = new Intent();
                    intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
                    intent.putExtra("callId", callId);
                    if (customMessages.size() > 0) {
                        intent.putStringArrayListExtra("customCallEvent", customMessages);
                    }

                    intent.putExtra("eventType", (Parcelable) CallEvent.CallEnded);

                    if (isVoipCall && sipStatusCode == 404) {
                        intent.putExtra("isUserNotReg", true);
                    }

                    InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

                    if (mActiveCallListener != null) {
                        mActiveCallListener.onCallEnded();
                    }

                    innerStopCallRecordingIfNecessary();

                    if (!InnerZalteriaSDK.isAppInForeground()) {
                        ZKTelephonyImpl.getInstance().stop(ZalteriaSDK.getContext());
                    }

                    if (!TextUtils.isEmpty(callId)) {
                        CallLogUtils.setLastCallId(callId);
                    }

                    // updateCall re-reads the same parameters. Its ON_HOOK path clears
                    // mCurrentCallVN and mCurrentIncomingCallId for the next call.
                    updateCall(paramVector, isVoipCall, isPSTNCall);

                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            return;
        }

    }

    private void handleCallDTMF(Message message) {
    }

    /**
     * Results are accepted only while mStunTestStarted is true. STUN_TEST_RESOLVED equal to 1 sets
     * mStunTestSucceed; any other or unparsable value leaves it as it was.
     */
    private void handleStunTest(Message message) {
        if (!mStunTestStarted) {
            return;
        }
        Vector<MessageParam> paramVector = message.getParameters();
        try {
            String isTestSucceed = SipEventUtils.getParamStrByName(paramVector,
                    "STUN_TEST_RESOLVED");
            int temp = 0;
            if (isTestSucceed != null) {
                temp = Integer.parseInt(isTestSucceed);
            }
            if (temp != 1) {
                return;
            }
            mStunTestSucceed = true;

        } catch (Exception e) {
        }
    }

    /**
     * Forwards each statistic as the raw string from the event, with a null extra when the
     * parameter is absent, in a single CallStatistics broadcast.
     */
    private void handleCallStatistics(Message message) {
        Intent intent = new Intent();

        intent.putExtra("eventType", (Parcelable) CallEvent.CallStatistics);

        String usedMode = SipEventUtils.getParamStrByName(message, "USED_MODE");
        intent.putExtra("used_mode", usedMode);

        String wantedMode = SipEventUtils.getParamStrByName(message, "WANTED_MODE");
        intent.putExtra("wanted_mode", wantedMode);

        String connectDuration = SipEventUtils.getParamStrByName(message, "CONNECT_DURATION");
        intent.putExtra("connect_duration", connectDuration);

        String totalDuration = SipEventUtils.getParamStrByName(message, "TOTAL_DURATION");
        intent.putExtra("total_duration", totalDuration);

        String packets = SipEventUtils.getParamStrByName(message, "PACKETS");
        intent.putExtra("packets", packets);

        String rtt = SipEventUtils.getParamStrByName(message, "RTT");
        intent.putExtra("rtt", rtt);

        String jitter = SipEventUtils.getParamStrByName(message, "JITTER");
        intent.putExtra("jitter", jitter);

        String bytes = SipEventUtils.getParamStrByName(message, "BYTES");
        intent.putExtra("bytes", bytes);

        String loss = SipEventUtils.getParamStrByName(message, "LOSS");
        intent.putExtra("loss", loss);

        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
    }

    /**
     * LEVEL and LINE are passed through as strings without parsing.
     */
    private void handleQoEChanged(Message message) {
        Intent intent = new Intent();

        intent.putExtra("eventType", (Parcelable) CallEvent.CallQuality);
        intent.putExtra("qoeLevel", SipEventUtils.getParamStrByName(message, "LEVEL"));
        intent.putExtra("qoeLine", SipEventUtils.getParamStrByName(message, "LINE"));

        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
    }

    /**
     * A missing LINE is sent as -1. A non-numeric LINE throws out of this method and is swallowed
     * by onSipEventReceived, so no broadcast is sent.
     */
    private void handleVidCallStarted(Message message) {
        Intent intent = new Intent();

        String lineStr = SipEventUtils.getParamStrByName(message.getParameters(), "LINE");
        int lineId = -1;
        if (lineStr != null) {
            lineId = Integer.parseInt(lineStr);
        }

        intent.putExtra("eventType", (Parcelable) CallEvent.VideoCallStarted);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);

        InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);
    }

    /**
     * Writes one call-history entry for an ended call. It re-parses the event, decides the call
     * type, normalises the number and chooses the destination type. Parse errors are swallowed, so
     * nothing is logged then.
     */
    private void updateCall(Vector<MessageParam> paramVector, boolean isVoipCall, boolean isPSTNCall) {
        try {
            String callStateStr = SipEventUtils.getParamStrByName(paramVector, "CALL_STATE");
            SipCallState callState = SipCallState.valueOf(callStateStr);

            String mediaStateStr = SipEventUtils
                    .getParamStrByName(paramVector, "MEDIA_STATE");
            SipMediaState mediaState = SipMediaState.valueOf(mediaStateStr);

            String sipStatusStr = SipEventUtils.getParamStrByName(paramVector, "SIP_STATUS");
            int sipStatusCode = Integer.parseInt(sipStatusStr);

            String remoteUri = SipEventUtils.getParamStrByName(paramVector, "REMOTE_URI");

            String sipCallId = SipEventUtils.getParamStrByName(paramVector, "SIP_CALL_ID");

            String lineStr = SipEventUtils.getParamStrByName(paramVector, "LINE");
            int lineId = -1;
            if (lineStr != null) {
                lineId = Integer.parseInt(lineStr);
            }

            String connectDurationStr = SipEventUtils.getParamStrByName(paramVector,
                    "CONNECT_DURATION");
            // A missing CONNECT_DURATION or TOTAL_DURATION stays -1. The call-type decision below
            // treats -1 the same as a zero connect time.
            int connectDuration = -1;
            if (connectDurationStr != null) {
                connectDuration = Integer.parseInt(connectDurationStr);
            }

            String totalDurationStr = SipEventUtils.getParamStrByName(paramVector,
                    "TOTAL_DURATION");
            int totalDuration = -1;
            if (totalDurationStr != null) {
                totalDuration = Integer.parseInt(totalDurationStr);
            }

            String remoteNumber;
            // PSTN calls are logged as MOBILE and others as FREE. FREE becomes FREE_VIDEO further
            // down when CallLogUtils marks the call as video.
            DestinationType destinationType = DestinationType.FREE;
            if (isPSTNCall) {
                destinationType = DestinationType.MOBILE;
            }
            remoteNumber = parsePhoneNumber(mLastRemoteUri);

            CallType callType = CallType.OUTGOING;

            // Non-VoIP calls are those without a *1, *2 or *3 prefix. They are logged as INCOMING
            // unless they never connected and ended with 487, which makes them MISSED.
            if (!isVoipCall) {
                if (!remoteNumber.contains("Unknown")) {
                    if (!remoteNumber.startsWith("+")) {
                        remoteNumber = "+" + remoteNumber;
                    }
                }
                if (connectDuration > 0) {
                    callType = CallType.INCOMING;
                } else {
                    // 487: request terminated before it was answered
                    if (sipStatusCode == 487) {
                        callType = CallType.MISSED;
                    } else {
                        callType = CallType.INCOMING;
                    }
                }
            } else {
                // VoIP numbers lose their prefix, with *1 detected from mLastRemoteUri, then a
                // leading "00", then gain "+". For example, "sip:*2004612@d" parses to "*2004612",
                // then becomes "004612", then "4612", then "+4612". replace removes every
                // occurrence of the prefix, not only the first.
                String removePrefix;

                if (isPSTNCall) {
                    removePrefix = "*3";
                } else if (mLastRemoteUri.startsWith(SIP_OUTGOING_UUID_VOIP_CALL_PREFIX)) {
                    removePrefix = "*1";
                } else {
                    removePrefix = "*2";
                }
                remoteNumber = remoteNumber.replace(removePrefix, "");
                if (remoteNumber.startsWith("00")) {
                    remoteNumber = remoteNumber.substring(2);
                }
                if (!remoteNumber.contains("Unknown")) {
                    if (!remoteNumber.startsWith("+")) {
                        remoteNumber = "+" + remoteNumber;
                    }
                }

                // An on-hook VoIP event is logged only for statuses 180, 100, 200 or 0; any other
                // status returns without an entry.
                if (callState == SipCallState.CALL_STATE_ON_HOOK) {
                    if (!(sipStatusCode == 180
                            || sipStatusCode == 100
                            || sipStatusCode == 200 || sipStatusCode == 0)) {
                        return;
                    }
                }
            }

            if ((destinationType == DestinationType.FREE) && CallLogUtils.isVideoCall()) {
                destinationType = DestinationType.FREE_VIDEO;
            }

            // Start time is estimated as now minus TOTAL_DURATION seconds. For example, 30 s gives
            // now - 30000 ms, and a missing duration (-1) gives now + 1000 ms.
            long dateInMillis = System.currentTimeMillis() - totalDuration * 1000;
            long PAId = -1;

            // The profile id is looked up from mCurrentCallVN, which was set on dial or from the
            // incoming ProfileVN header.
            long profileId = Utility.getProfileIdForNumber(mCurrentCallVN);

            CallLog callLog = ZKCallHistoryManagerImpl.getInstance().addCallLogV2(remoteNumber,
                    callType, destinationType, dateInMillis, connectDuration, PAId, -1, profileId, false, sipCallId);

            // Missed calls are also announced through MissedCallSyncManager, with -1 as the log id
            // when addCallLogV2 returned null.
            if (callType == CallLog.CallType.MISSED) {
                long callLogId = -1;
                if (callLog != null) {
                    callLogId = callLog.getCallLogId();
                }
                MissedCallSyncManager.getInstance().sendMissedCallBroadcast(remoteNumber,
                        destinationType, callLogId);
            }

            // Only ON_HOOK clears the per-call VN and incoming id, so after a DECLINED event they
            // stay set until the next on-hook or incoming event.
            if (callState == SipCallState.CALL_STATE_ON_HOOK) {
                mCurrentCallVN = null;
                mCurrentIncomingCallId = null;
            }
        } catch (Exception e) {
        }
    }

    private void handleException(Message message) {

    }

    private void handleError(Message message) {

    }

    private void handleBadCommand(Message message) {

    }

    /**
     * Logs an INCOMING_CALL_REJECTED event as a MISSED entry, timed now with zero duration. A null
     * REMOTE_URI, or one whose number cannot be parsed, is ignored.
     */
    private void handleMissedCall(Message message) {
        Vector<MessageParam> paramVector = message.getParameters();
        String remoteUri = null;
        try {
            remoteUri = SipEventUtils.getParamStrByName(paramVector, "REMOTE_URI");

            SipEventUtils.getParamStrByName(paramVector, "REMOTE_CONTACT");

            if (remoteUri == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        String missedCallSender = parsePhoneNumber(remoteUri);

        if (TextUtils.isEmpty(missedCallSender)) {
            return;
        }

        // As for incoming calls, "+" is added unless the number contains "Unknown", because
        // parsePhoneNumber stripped any "00" or "+".
        if (!missedCallSender.contains("Unknown")) {
            if (!missedCallSender.startsWith("+")) {
                missedCallSender = "+" + missedCallSender;
            }
        }

        // A ProfileVN header is looked up in ProfileDAO. Without a matching profile the id stays
        // -1.
        String profileNumber = getProfileVNNumberFromSipHeader(paramVector);

        long profileId = -1;
        if (!TextUtils.isEmpty(profileNumber)) {
            Profile profile = ProfileDAO.getInstance().getProfileForPhoneNumber(profileNumber);
            if (profile != null) {
                profileId = profile.getId();
            }
        }

        // Destination type: "*3" gives MOBILE, "*2" or "*1" gives FREE, and an unprefixed URI is
        // MOBILE only when a profile matched, otherwise FREE.
        DestinationType destinationType = DestinationType.FREE;
        if (remoteUri.startsWith(SIP_OUTGOING_PSTN_CALL_PREFIX)) {
            destinationType = DestinationType.MOBILE;
        } else if (remoteUri.startsWith(SIP_OUTGOING_VOIP_CALL_PREFIX)
                || remoteUri.startsWith(SIP_OUTGOING_UUID_VOIP_CALL_PREFIX)) {
            destinationType = DestinationType.FREE;
        } else {
            if (profileId != -1) {
                destinationType = DestinationType.MOBILE;
            }
        }

        CallLog callLog = ZKCallHistoryManagerImpl.getInstance().addCallLog(
                missedCallSender, CallType.MISSED, destinationType,
                System.currentTimeMillis(), 0, 0L, -1L, profileId);

        // The missed-call broadcast is sent only when the log entry was created, so it always
        // carries a real log id.
        if (callLog != null) {
            MissedCallSyncManager.getInstance().sendMissedCallBroadcast(missedCallSender,
                    destinationType, callLog.getCallLogId());
        }
    }

    /**
     * Treats APP_STOPPED as unregistration and reports it locally. mStackStatus is not changed
     * here.
     */
    private void handleStopSip() {

        mAccountState = SipAccountState.REG_STATE_UNREGISTERED;

        if (mAccountStateListener != null) {
            mAccountStateListener.onAccountStateChanged(mAccountState);
        }

        SipConnectionChangeNotifier.getInstance().notifyObservers(mAccountState);

    }

    /**
     * Stores the remote video rotation in ZKTelephonyImpl and broadcasts it. A missing ORIENTATION
     * counts as 0 and a missing LINE as -1; parse failures are swallowed.
     */
    private void handleVideoExtEvent(Message message) {

        Vector<MessageParam> paramVector = message.getParameters();

        try {
            String rotationStr = SipEventUtils
                    .getParamStrByName(paramVector, "ORIENTATION");
            int rotationDegree = 0;
            if (rotationStr != null) {
                rotationDegree = Integer.parseInt(rotationStr);
            }

            String lineStr = SipEventUtils.getParamStrByName(paramVector, "LINE");
            int lineId = -1;
            if (lineStr != null) {
                lineId = Integer.parseInt(lineStr);
            }

            ZKTelephonyImpl.getInstance().setBPartyVideoOrientationChange(rotationDegree);

            Intent intent = new Intent();

            intent.putExtra("eventType", (Parcelable) CallEvent.VideoOrientationChange);

            intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, lineId);
            intent.putExtra("orientation", rotationDegree);

            InAppBroadcastHelper.sendInAppTelephonyBroadcast(mAppContext, intent);

        } catch (Exception e) {
        }
    }

    private void resetRegCounter() {
        mRegCounter = SystemClock.elapsedRealtime();
    }

    /**
     * Builds APP_ADD_ACCOUNT_CONFIG. The ID has the form "00<settings user name>
     * <sip:<user>@<domain>>", the registrar is "sip:<domain>", and the proxy is
     * "sip:<proxy>:<port>;transport=<lower-case protocol>". A null mProtocol leaves the text
     * "null" in the transport.
     */
    private void setAccountConfig() {

        Message configMessage = new Message(KEYSIP, "APP_ADD_ACCOUNT_CONFIG",
                EMPTY);

        String firstName = SettingsManager.getInstance().getUsername();
        String username = mSipUsername;
        String credential = mSipCredential;
        String domain = mSipDomain;
        String proxyServer = mProxyServer;
        String proxyServerPort = mProxyServerPort;
        String protocol = null;
        if (mProtocol != null) {
            protocol = mProtocol.toLowerCase(Locale.getDefault());
        }

        String myDisplayName = String.format(
                "00%s <sip:%s@%s>",
                firstName, username, domain);

        String myAccountRegistrarURI = String.format("sip:%s", domain);

        String proxyServerURI = String.format("sip:%s:%s;transport=%s", proxyServer,
                proxyServerPort, protocol);

        configMessage.addParam(new MessageParam("ID", myDisplayName));

        configMessage.addParam(new MessageParam("REGISTRAR", myAccountRegistrarURI));
        configMessage.addParam(new MessageParam("PROXY", proxyServerURI));
        // CRED_REALM "*" supplies the credentials for any realm. The registration timing values
        // below are sent as fixed strings.
        configMessage.addParam(new MessageParam("CRED_REALM", "*"));
        configMessage.addParam(new MessageParam("CRED_USERNAME", username));
        configMessage.addParam(new MessageParam("CRED_DATA", credential));
        configMessage.addParam(new MessageParam("KA_INTERVAL", DISABLE));


        configMessage.addParam(new MessageParam("REG_TIMEOUT", "1800"));
        configMessage.addParam(new MessageParam("REG_DELAY_BEFORE_REFRESH", "180"));
        configMessage.addParam(new MessageParam("REG_RETRY_INTERVAL", "20"));
        configMessage.addParam(new MessageParam("REG_FIRST_RETRY_INTERVAL", "5"));
        configMessage.addParam(new MessageParam("ALLOW_CONTACT_REWRITE", "1"));

        // The TURN JSON is read as {"enable", "protocol", "servers"}, where "servers" may be one
        // object or an array of objects with "server", "user" and "password". Each non-empty
        // server is added, and credentials are added only when both user and password are
        // non-empty.
        if (!TextUtils.isEmpty(turnObjectString)) {

            try {
                JSONObject jsonobject = new JSONObject(turnObjectString);

                boolean enableTURN = jsonobject.optBoolean("enable", false);
                String connectTO = jsonobject.optString("protocol");

                String flag = DISABLE;
                if (enableTURN) {
                    flag = ENABLE;
                }

                configMessage.addParam(new MessageParam("ENABLE_TURN", flag));

                if (!TextUtils.isEmpty(connectTO)) {
                    configMessage.addParam(new MessageParam("TURN_CONN_TYPE", connectTO));
                }

                // Servers are read only when TURN is enabled, but ENABLE_TURN and TURN_CONN_TYPE
                // are sent either way. A JSON error keeps whatever parameters were added before
                // it.
                if (enableTURN) {
                    Object serverObj = jsonobject.opt("servers");
                    if (serverObj != null) {

                        if (serverObj instanceof JSONArray) {
                            JSONArray jsonarray = jsonobject.optJSONArray("servers");
                            if (jsonarray != null) {
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject jsonresult = jsonarray.optJSONObject(i);

                                    if (jsonresult == null) {
                                        continue;
                                    }

                                    String IP_Address = jsonresult.optString("server");
                                    String userName = jsonresult.optString("user");
                                    String password = jsonresult.optString("password");
                                    if (!TextUtils.isEmpty(IP_Address)) {
                                        configMessage.addParam(new MessageParam("TURN_SERVER",
                                                IP_Address));
                                    }

                                    if (!(TextUtils.isEmpty(userName) || TextUtils
                                            .isEmpty(password))) {
                                        configMessage.addParam(new MessageParam(
                                                "TURN_CRED_USER", userName));
                                        configMessage.addParam(new MessageParam(
                                                "TURN_CRED_DATA", password));
                                    }
                                }
                            }
                        } else if (serverObj instanceof JSONObject) {
                            JSONObject jResult = jsonobject.optJSONObject("servers");
                            if (jResult != null) {
                                String IP_Address = jResult.optString("server");
                                String userName = jResult.optString("user");
                                String password = jResult.optString("password");
                                if (!TextUtils.isEmpty(IP_Address)) {
                                    configMessage.addParam(new MessageParam("TURN_SERVER",
                                            IP_Address));
                                }

                                if (!(TextUtils.isEmpty(userName) || TextUtils
                                        .isEmpty(password))) {
                                    configMessage.addParam(new MessageParam("TURN_CRED_USER",
                                            userName));
                                    configMessage.addParam(new MessageParam("TURN_CRED_DATA",
                                            password));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e1) {
            }
        }
        String instanceID = DeviceUuidHelper.getDeviceUuid();
        configMessage.addParam(new MessageParam("INSTANCE_ID", instanceID));
        // SRTP is requested only for TLS transport. Whether it is mandatory or optional comes from
        // ZKConfigHelper, and signalling security is set to tls.
        if ("tls".equals(protocol)) {
            if (ZKConfigHelper.getInstance().isSrtpMandatory()) {
                configMessage.addParam(new MessageParam("USE_SRTP", "mandatory"));
            } else {
                configMessage.addParam(new MessageParam("USE_SRTP", "optional"));
            }
            configMessage.addParam(new MessageParam("SRTP_SECURE_SIGNALING", "tls"));
        }
        // Asks the stack to report the ProfileVN header, which getProfileVNNumberFromSipHeader and
        // the incoming-call handling read.
        configMessage.addParam(new MessageParam("SIP_HEADER", "ProfileVN"));

        if (mAgent != null) {
            mAgent.sendSipCommand(configMessage);
        }

    }

    /**
     * LOG_LEVEL and MESSAGE_LOGGING are both sent as "0".
     */
    private void setLogConfig() {


        Message configMessage = new Message(KEYSIP, "APP_SET_LOG_CONFIG", EMPTY);

        configMessage.addParam(new MessageParam("LOG_LEVEL", "0"));
        configMessage.addParam(new MessageParam("MESSAGE_LOGGING", "0"));

        if (mAgent != null) {
            mAgent.sendSipCommand(configMessage);
        }

    }

    /**
     * Builds APP_SET_MEDIA_CONFIG. The container's echo-cancel option adds EC_TAIL 0 when it
     * equals "0"; any other non-empty value is sent as EC_OPTIONS. A fixed list of media values
     * follows, and the ICE settings come last.
     */
    private void setMediaConfig() {


        SipContainer container = SettingsManager.getInstance().retrieveSipContainer();
        Message configMessage = new Message(KEYSIP, "APP_SET_MEDIA_CONFIG", EMPTY);
        configMessage.addParam(new MessageParam("VAD", DISABLE));
        configMessage.addParam(new MessageParam("SCRAMBLER", DISABLE));

        if (container.isValid()) {
            String echoCancelOption = container.getEchoCancelOption();
            if (echoCancelOption.length() > 0) {
                if (echoCancelOption.equals(DISABLE)) {
                    configMessage.addParam(new MessageParam("EC_TAIL", DISABLE));
                } else {
                    configMessage.addParam(new MessageParam("EC_OPTIONS", echoCancelOption));
                }
            }
        }

        if (ZKConfigHelper.getInstance().isDisableSRTP_AES_128()) {
            configMessage.addParam(new MessageParam("DISABLE_SRTP_AES_128", ENABLE));
        }
        configMessage.addParam(new MessageParam("MEDIA_CLOCK_RATE", "16000"));
        configMessage.addParam(new MessageParam("MEDIA_VAD", "0"));
        configMessage.addParam(new MessageParam("ENABLE_VIDEO", "1"));
        configMessage.addParam(new MessageParam("MEDIA_EC_TAIL", "0"));
        configMessage.addParam(new MessageParam("EC_OPTIONS", "2"));

        // The ICE JSON is read as {"enable", "max_candidates"}. ENABLE_ICE is always sent when the
        // JSON parses, and MAX_ICE_CANDS only for a count of 0 or more.
        if (!TextUtils.isEmpty(iceObjectString)) {
            try {
                JSONObject jsonobject = new JSONObject(iceObjectString);
                boolean enableICE = jsonobject.optBoolean("enable", false);
                int maxCandidates = jsonobject.optInt("max_candidates", -1);
                String flag = DISABLE;

                if (enableICE) {
                    flag = ENABLE;
                }
                configMessage.addParam(new MessageParam("ENABLE_ICE", flag));

                if (maxCandidates >= 0) {
                    configMessage.addParam(new MessageParam("MAX_ICE_CANDS",
                            String.valueOf(maxCandidates)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(configMessage);
        }
    }


    /**
     * Static setter, so the callback applies to every instance and can be set before any manager
     * exists.
     */
    public static void setSrtpKeyCallback(final SrtpKeyCallback callback) {
        mSrtpKeyCallback = callback;
    }

    /**
     * Builds APP_SET_UA_CONFIG. It returns without sending anything when the protocol is null or
     * empty, or when it is not TCP, UDP or TLS in any case.
     */
    private void setUAConfig() {

        Message configMessage = new Message(KEYSIP, "APP_SET_UA_CONFIG", EMPTY);

        String protocol = mProtocol;
        String port = mPort;

        if ((protocol == null) || protocol.isEmpty()) {
            return;
        }

        // MAX_CALLS is "1", limiting the stack to one call at a time.
        String maxCall = "1";
        configMessage.addParam(new MessageParam("MAX_CALLS", maxCall));


        configMessage.addParam(new MessageParam("MODE_SWITCHING", "0"));

        String region = SettingsManager.getInstance().getIsoCode();
        if (!TextUtils.isEmpty(region)) {
            configMessage.addParam(new MessageParam("REGION", region));

        }


        configMessage.addParam(new MessageParam("PLAY_CALL_TONES", "1"));

        String transportProtocol = protocol.toUpperCase(Locale.getDefault());

        configMessage.addParam(new MessageParam("SIP_HEADER", "ProfileVN"));

        if (ZKConfigHelper.getInstance().canVerifyTLSServer()) {
            configMessage.addParam(new MessageParam("TLS_VERIFY_SERVER", "1"));
        }

        // getCAFilePath rewrites the certificate file on each call. A null result is still added
        // as the TLS_CA_FILE value.
        configMessage.addParam(new MessageParam("TLS_CA_FILE", getCAFilePath()));


        // Each SIP header name subscribed through ZKConfigHelper is added as SIP_HEADER, so the
        // stack reports it. handleCallState forwards those values as customCallEvent.
        ArrayList<String> customEvents = ZKConfigHelper.getInstance()
                .getSubscribedForCallEvents();
        if (customEvents != null && customEvents.size() > 0) {

            for (int i = 0; i < customEvents.size(); i++) {
                configMessage
                        .addParam(new MessageParam("SIP_HEADER", customEvents.get(i)));
            }
        }

        // Transport mapping for the upper-cased protocol: TCP enables only TCP. UDP enables TCP
        // and UDP on the same local port. TLS enables TCP and TLS with the port as TLS_PORT.
        if ("TCP".equals(transportProtocol)) {
            configMessage.addParam(new MessageParam("ENABLE_TCP", "1"));
            configMessage.addParam(new MessageParam("ENABLE_UDP", DISABLE));
            configMessage.addParam(new MessageParam("ENABLE_TLS", DISABLE));
        } else if ("UDP".equals(transportProtocol)) {
            configMessage.addParam(new MessageParam("ENABLE_TCP", "1"));
            configMessage.addParam(new MessageParam("ENABLE_UDP", "1"));

            configMessage.addParam(new MessageParam("ENABLE_TLS", DISABLE));
            configMessage.addParam(new MessageParam("TCP_PORT", port));
            configMessage.addParam(new MessageParam("UDP_PORT", port));
        } else if ("TLS".equals(transportProtocol)) {

            configMessage.addParam(new MessageParam("ENABLE_TCP", "1"));
            configMessage.addParam(new MessageParam("ENABLE_UDP", DISABLE));
            configMessage.addParam(new MessageParam("ENABLE_TLS", "1"));
            configMessage.addParam(new MessageParam("TLS_PORT", port));
        } else {
            return;
        }



        // The STUN JSON is an array of {"enable", "server"} objects. Each enabled entry with a
        // non-empty server adds one STUN_SERVER, and other entries are skipped.
        if (!TextUtils.isEmpty(stunObjectString)) {
            try {
                JSONArray jsonArray = new JSONArray(stunObjectString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp = jsonArray.optJSONObject(i);
                    if (temp == null) {
                        continue;
                    }
                    boolean enableStun = temp.optBoolean("enable", false);
                    String stunObjectString = temp.optString("server");

                    if (enableStun && !TextUtils.isEmpty(stunObjectString)) {
                        configMessage.addParam(new MessageParam("STUN_SERVER",
                                stunObjectString));
                    }

                }
            } catch (JSONException e) {
            }
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(configMessage);
        }

    }

    private boolean shouldReRegister() {

        return (Math.abs(SystemClock.elapsedRealtime() - mRegCounter) >= REG_AGAIN_INTERVAL);
    }

    private void startWaitingForStunResponse() {
        mStunTestSucceed = false;
        mStunTestHandler.postDelayed(STUN_TEST_RUNNABLE, 5000);
        mStunTestStarted = true;
    }

    /**
     * Resets the re-registration baseline and re-announces the network type before telling the
     * stack its IP changed. reportNetAddressChange sends only the last step.
     */
    public void addressHasChanged() {
        resetRegCounter();

        notifyCurrentNetworkType();
        Message msg = new Message(KEYSIP, "APP_IP_CHANGED", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * Unmutes the microphone before answering, so a call never starts muted from an earlier call.
     * The code can be 180 for ringing or a final response such as 200 or 486.
     */
    public void answerCall(SipResponseCode code) {
        setAudioMute(false);


        Message command = new Message(KEYSIP, "CALL_ANSWER", EMPTY);
        command.addParam(new MessageParam("CODE", code.getCode()));

        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }


    /**
     * Like answerCall but addressed to line "0", with a VIDEO flag of "1" or "0".
     */
    public void answerVideoCall(SipResponseCode code, boolean videoRequired) {
        setAudioMute(false);

        Message command = new Message(KEYSIP, "CALL_ANSWER", "0");
        command.addParam(new MessageParam("CODE", code.getCode()));

        if (videoRequired)
            command.addParam(new MessageParam("VIDEO", "1"));
        else
            command.addParam(new MessageParam("VIDEO", "0"));


        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    /**
     * Removes the account configuration from the stack. stop always sends it last.
     */
    public void clear() {
        Message command = new Message(KEYSIP, "APP_CLEAR_ACCOUNT_CONFIG", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    /**
     * Toggles both the local preview and the call's video stream. Unlike enableVideoPreview, no
     * camera permission check is made.
     */
    public void enableVideoCall(boolean enable) {
        try {
            String dev = "0";
            Message msg = new Message(KEYSIP, "VID_ENABLE_PREVIEW", dev);
            msg.addParam(new MessageParam("ENABLE",
                    enable ? ENABLE : DISABLE));
            sendSipCommand(msg);

            msg = new Message(KEYSIP, "CALL_ENABLE_VIDEO", "0");
            msg.addParam(new MessageParam("ENABLE_VIDEO", enable ? ENABLE : DISABLE));
            sendSipCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without camera permission this returns without sending a command, so the preview is not
     * changed.
     */
    public void enableVideoPreview(boolean enable) {
        if (!PermissionHelper.hasCameraAccessPermission(ZalteriaSDK.getContext())) {
            return;
        }

        try {
            String dev = "0";
            Message msg = new Message(KEYSIP, "VID_ENABLE_PREVIEW", dev);
            msg.addParam(new MessageParam("ENABLE",
                    enable ? ENABLE : DISABLE));
            sendSipCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public SipCallState getCallState() {
        return mCallState;
    }

    public Vector<MessageParam> getCodecPrio() {
        return lastCodecPrio;
    }

    public CallState getMediaState() {
        return mMediaState;
    }

    public int getMuteState() {
        return lastMuteState;
    }

    public SipAccountState getRegState() {
        return mAccountState;
    }

    /**
     * Returns the last REMOTE_URI from a CALL_STATE event, not the REMOTE_CONTACT value.
     */
    public String getRemoteContactUri() {
        return mLastRemoteUri;
    }


    /**
     * FAST "1" is sent with every hangup. Other code here calls this for VoIP calls that end with
     * 402 or an unlisted decline status.
     */
    public void hangupCall() {
        Message command = new Message(KEYSIP, "CALL_HANGUP", EMPTY);
        command.addParam(new MessageParam("FAST", "1"));

        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    /**
     * True between the first ACTIVE media state of a call and the next hold, decline or on-hook
     * event.
     */
    public boolean hasActivieCall() {
        return mHasActiveCall;
    }

    public void holdCall(boolean hold) {
        Message command = new Message(KEYSIP, "CALL_HOLD", EMPTY);
        command.addParam(new MessageParam("HOLD", hold ? "1" : "0"));

        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    /**
     * Sends the change as a signed DELTA relative to the stack's current mode, not an absolute
     * mode.
     */
    public void incMode(int incValue) {

        Message command = new Message(KEYSIP, "MODE_SET", EMPTY);
        command.addParam(new MessageParam("DELTA", String.valueOf(incValue)));

        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }

    }

    /**
     * Applies voice or PSTN codec priorities first, then dials "sip:<destinationId>@<sip domain>"
     * on the given line. callerId becomes mCurrentCallVN for the later call-log entry.
     */
    public void innerMakeCall(int line, String destinationId, String callerId, boolean isPSTN,
    HashMap<String, String> customHeaders) {
        if (!(isPSTN)) {
            configureVoipCallCodecPriorities();
        } else {
            configurePstnCallCodecPriorities();
        }

        mCurrentCallVN = callerId;

        String dev = "0";
        Message msg = new Message(KEYSIP, "CALL_DIAL", dev);

        String uri = "sip:" + destinationId + "@" + mSipDomain;
        msg.addParam(new MessageParam("URI", uri));
        msg.addParam(new MessageParam("LINE", "" + line));


        // Only PSTN calls with a caller id get the ProfileVN and Remote-Party-ID headers. The
        // latter takes the form
        // "\"00<id>\"<sip:00<id>@<domain>>;party=calling;privacy=off;screen=no".
        if (!TextUtils.isEmpty(callerId)) {
            if (isPSTN) {
                msg.addParam(new MessageParam("HEADER_NAME", "ProfileVN"));
                msg.addParam(new MessageParam("HEADER_VALUE", callerId));

                String temp = String.format(
                        "\"00%s\"<sip:00%s@%s>;party=calling;privacy=off;screen=no",
                        callerId, callerId, mSipDomain);

                msg.addParam(new MessageParam("HEADER_NAME", "Remote-Party-ID"));
                msg.addParam(new MessageParam("HEADER_VALUE", temp));
            }
        }

        // Each custom header is added as an adjacent HEADER_NAME and HEADER_VALUE pair. Pairs
        // follow HashMap iteration order, which is unspecified.
        if (customHeaders != null) {
            Iterator<Map.Entry<String, String>> iterator = customHeaders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                msg.addParam(new MessageParam("HEADER_NAME", entry.getKey()));
                msg.addParam(new MessageParam("HEADER_VALUE", entry.getValue()));
            }
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }

        // Unmuting and clearing the video flag happen after the dial command is sent. CallLogUtils
        // then marks the call as audio for updateCall.
        setAudioMute(false);
        CallLogUtils.setIsVideoCall(false);
    }

    public boolean isStarted() {
        return (mStackStatus == SipStackStatus.Started);
    }

    public boolean isStarting() {
        return (mStackStatus == SipStackStatus.Starting);
    }

    public boolean isStopped() {
        return (mStackStatus == SipStackStatus.Stopped);
    }

    public boolean isStopping() {
        return (mStackStatus == SipStackStatus.Stopping);
    }

    public boolean isStunTestSucceed() {
        return mStunTestSucceed;
    }

    /**
     * Uses the SIM profile number as mCurrentCallVN, sends CALL_ENABLE_VIDEO before dialing, and
     * for video calls also sets the orientation and starts the preview when permission allows.
     * Video codec settings are always applied before CALL_DIAL.
     */
    public void makeVideoCall(int line, String remoteUri, boolean video, int orientation) {
        mCurrentCallVN = ZKProfileManagerImpl.getInstance().getSimProfile().getProfileNumber();
        Message msg = new Message(KEYSIP, "CALL_ENABLE_VIDEO", "0");
        msg.addParam(new MessageParam("ENABLE_VIDEO", video ? "1" : "0"));
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }

        if (video) {
            msg = new Message(KEYSIP, "VID_SET_ORIENTATION", "0");
            msg.addParam(new MessageParam("VID_DEV", "-1"));
            msg.addParam(new MessageParam("ORIENTATION", String.valueOf(orientation)));
            if (mAgent != null) {
                mAgent.sendSipCommand(msg);
            }


            enableVideoPreview(true);
        }

        configureVideoCallCodecPriorities(orientation);

        msg = new Message(KEYSIP, "CALL_DIAL", "0");

        String uri = "sip:" + remoteUri + "@" + mSipDomain;
        msg.addParam(new MessageParam("URI", uri));
        msg.addParam(new MessageParam("LINE", "" + line));

        // The dial carries VIDEO "1" only for video calls, and PLAY_CONNECTION_TONE only when the
        // config enables it.
        if (video)
            msg.addParam(new MessageParam("VIDEO", "1"));


        if (ZKConfigHelper.getInstance().canPlayConnectingToneForVoIPCalls()) {
            msg.addParam(new MessageParam("PLAY_CONNECTION_TONE", "1"));
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }

        CallLogUtils.setIsVideoCall(video);
        setAudioMute(false);
    }

    /**
     * Tells the stack the current network as NONE, WIFI, ETHERNET, EDGE, 3G, 4G or GPRS.
     */
    public void notifyCurrentNetworkType() {
        String networkTypeString = getSipNetworkTypeString();
        ZKLog.d(TAG, "To tell SIP the network type: " + networkTypeString);

        Message msg = new Message(KEYSIP, "APP_SET_CONNECTION_TYPE", EMPTY);
        msg.addParam(new MessageParam("CONNECTION_TYPE", networkTypeString));
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * Extracts the number or display name from a remote URI for SRTP key lookups. For example,
     * "sip:*2123@d" gives "00123", "sip:123@d" gives "123", and "\"Name\" <sip:...>" gives "Name".
     * An empty user part, a missing '@' or closing quote, or an unrecognised form returns null.
     */
    public String numberFromSIPUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        if (uri.startsWith("sip:*2")) {
            final int pos = uri.indexOf('@');
            if (pos == -1) {
                return null;
            }

            // pos <= 6 means nothing sits between the "sip:*2" prefix and '@', as in "sip:*2@d",
            // so there is no number to return.
            if (pos <= 6) {
                return null;
            }

            return "00" + uri.substring(6, pos);
        } else if (uri.startsWith("sip:")) {
            final int pos = uri.indexOf('@');
            if (pos == -1) {
                return null;
            }

            if (pos <= 4) {
                return null;
            }

            return uri.substring(4, pos);
        } else if (uri.startsWith("\"")) {
            String nameremoved = uri.substring(1);

            int pos = nameremoved.indexOf('"');
            if (pos == -1) {
                return null;
            }

            if (pos <= 0) {
                return null;
            }

            return nameremoved.substring(0, pos);
        }

        return null;
    }

    /**
     * Ignores a null message and, like the public senders, does nothing while mAgent is null.
     */
    private void sendSipCommand(Message msg) {

        if (msg == null) {
            return;
        }

        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * Event names that are not SipEventType constants make valueOf throw. That exception, and any
     * exception a handler throws, is swallowed, so a bad event never reaches the agent's caller.
     */
    @Override
    public void onSipEventReceived(Message message) {
        String msgName = message.getName();

        try {
            SipEventAgent.SipEventType eventType = SipEventAgent.SipEventType.valueOf(msgName);
            switch (eventType) {
                case ACCOUNT_STATE:
                    handleAccountState(message);
                    break;

                case APP_STOPPED:
                    handleStopSip();
                    break;

                case CALL_STATE:
                    handleCallState(message);
                    break;

                case AUDIO_MUTE:
                    handleAudioMute(message);
                    break;

                case AUDIO_LEVEL:
                    handleAudioLevel(message);
                    break;

                case CODEC_PRIO:
                    handleCodecPriority(message);
                    break;

                case CALL_DTMF:
                    handleCallDTMF(message);
                    break;

                case MODE:
                    handleModeChanged(message);
                    break;

                case QOE:
                    handleQoEChanged(message);
                    break;

                case ERR_COMMAND_FAILED:
                    handleError(message);
                    break;

                case ERR_BAD_COMMAND:
                    handleBadCommand(message);
                    break;

                case ERR_EXCEPTION:
                    handleException(message);
                    break;

                case CALL_STATISTICS:
                    handleCallStatistics(message);
                    break;

                case INCOMING_CALL_REJECTED:
                    handleMissedCall(message);
                    break;

                case VIDEO:
                    handleVideoExtEvent(message);
                    break;

                case VID_CALL_STARTED:
                    handleVidCallStarted(message);
                    break;

                case STUN_TEST:
                    handleStunTest(message);

                    break;

                default:

                    break;
            }

        } catch (Exception e) {
        }

    }

    /**
     * The remote party arrives as a SIP URI and is reduced by numberFromSIPUri before the app
     * callback sees it. The stack receives the callback's key string, or null.
     */
    @Override
    public String onSrtpKey(boolean incoming, String remote, String crypto, String local,
                            int length) {
        String key = null;
        // Returns null when no SrtpKeyCallback is registered. A URI that numberFromSIPUri cannot
        // parse is passed on as "" rather than null.
        if (null != mSrtpKeyCallback) {
            String remoteNumber = numberFromSIPUri(remote);
            if (remoteNumber == null) {
                remoteNumber = "";
            }
            key = mSrtpKeyCallback.onSrtpKey(incoming,
                    remoteNumber, crypto, local, length);
        }

        return key;
    }

    /**
     * Asks the stack to reopen the given video device, for example after the camera was released.
     */
    public void refreshCamera(final int vidDevId) {
        try {
            Message msg = new Message(KEYSIP, "VID_DEV_REFRESH", "1");
            msg.addParam(new MessageParam("VID_DEV",
                    "" + vidDevId));
            sendSipCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the IP-change notice, without resetting the re-registration baseline or
     * re-sending the network type as addressHasChanged does.
     */
    public void reportNetAddressChange() {
        Message msg = new Message(KEYSIP, "APP_IP_CHANGED", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * The query methods below only send a request and return nothing here. A matching event then
     * updates the field that the corresponding getter reads.
     */
    public void requestAccountState() {
        Message msg = new Message(KEYSIP, "ACCOUNT_GET_STATE", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    public void requestAudioLevel() {
        Message msg = new Message(KEYSIP, "AUDIO_GET_LEVEL", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    public void requestAudioMute() {
        Message msg = new Message(KEYSIP, "AUDIO_GET_MUTE", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    public void requestCallState() {
        Message msg = new Message(KEYSIP, "CALL_GET_STATE", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    public void requestCallStats() {
        Message command = new Message(KEYSIP, "CALL_GET_STATISTICS", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    public void requestCodecPrio(String codecId) {
        Message msg = new Message(KEYSIP, "CODEC_GET_PRIO", EMPTY);
        msg.addParam(new MessageParam("CODEC", codecId));
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    public void requestCodecPrioList() {
        Message msg = new Message(KEYSIP, "CODEC_GET_LIST", EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * Sends one DTMF digit per command, as a single-character DIGITS string.
     */
    public void sendDTMF(char dtmf) {
        Message msg = new Message(KEYSIP, "CALL_SEND_DTMF", EMPTY);
        msg.addParam(new MessageParam("DIGITS",
                Character.toString(dtmf)));
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * Levels are sent as float text, for example 1.5f becomes "1.5". Unlike configureAudioLevel,
     * both levels are always included.
     */
    public void setAudioLevel(float speakerLevel, float micLevel) {
        Message msg = new Message(KEYSIP, "AUDIO_SET_LEVEL", EMPTY);
        msg.addParam(new MessageParam("SPEAKER_LEVEL", String.valueOf(speakerLevel)));
        msg.addParam(new MessageParam("MIC_LEVEL", String.valueOf(micLevel)));
        if (mAgent != null) {
            mAgent.sendSipCommand(msg);
        }
    }

    /**
     * MUTE is "1" to mute and "0" to unmute. answerCall, answerVideoCall and both dial methods
     * call this with false.
     */
    public void setAudioMute(boolean toMute) {
        Message command = new Message(KEYSIP, "AUDIO_SET_MUTE", EMPTY);
        command.addParam(new MessageParam("MUTE", toMute ? ENABLE : DISABLE));
        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    /**
     * Ranks the OPUS rate chosen by OPUS_MODE at 255, then G7221/16000 at 233, gsm at 220, pcma at
     * 210 and pcmu at 200. Unlike the configure methods, it does not reset other codecs with "*"
     * first.
     */
    public void setCodecPrio() {
        Message command = new Message(KEYSIP, "CODEC_SET_PRIO", EMPTY);

        switch (OPUS_MODE) {
            case OPUS_8000:
                command.addParam(new MessageParam("CODEC", "OPUS/8000"));
                break;

            case OPUS_16000:
                command.addParam(new MessageParam("CODEC", "OPUS/16000"));
                break;

            case OPUS_24000:
                command.addParam(new MessageParam("CODEC", "OPUS/24000"));
                break;
        }
        command.addParam(new MessageParam("PRIO", "255"));

        command.addParam(new MessageParam("CODEC", "G7221/16000"));
        command.addParam(new MessageParam("PRIO", "233"));
        command.addParam(new MessageParam("CODEC", "gsm"));
        command.addParam(new MessageParam("PRIO", "220"));
        command.addParam(new MessageParam("CODEC", "pcma"));
        command.addParam(new MessageParam("PRIO", "210"));
        command.addParam(new MessageParam("CODEC", "pcmu"));
        command.addParam(new MessageParam("PRIO", "200"));

        if (mAgent != null) {
            mAgent.sendSipCommand(command);
        }
    }

    /**
     * Hands the preview Surface straight to the agent. A KeysipException is only printed.
     */
    public void setPreviewVideoSurface(int dev_id, Surface surface) {
        try {
            mAgent.setPreviewVideoSurface(dev_id, surface);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    /**
     * VID_DEV "-1" applies the rotation to the video devices; handleCallState re-sends it whenever
     * video becomes active.
     */
    public void setVideoOrientation(final int rotateBy) {
        try {
            Message msg = new Message(KEYSIP, "VID_SET_ORIENTATION", "0");
            msg.addParam(new MessageParam("VID_DEV", "-1"));
            msg.addParam(new MessageParam("ORIENTATION", String.valueOf(rotateBy)));
            sendSipCommand(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hands the remote video Surface for device d straight to the agent. A KeysipException is only
     * printed.
     */
    public void setVideoSurface(int d, Surface s) {
        try {
            mAgent.setIncomingVideoSurface(d, s);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a recording is already running. The start time is recorded only when a
     * file path could be created, so a failed mkdirs leaves recording off.
     */
    public void startCallRecording() {
        if (mCallRecStartingTs != 0) {
            return;
        }

        long ts = System.currentTimeMillis();
        String recFileName = generateRecordFilePath(ts);
        if (recFileName != null) {
            mCallRecStartingTs = ts;
            Message message = new Message(KEYSIP, "START_RECORDING",
                    EMPTY);
            message.addParam(new MessageParam("FILE_NAME", recFileName));
            if (mAgent != null) {
                mAgent.sendSipCommand(message);
            }
        }

    }

    /**
     * Full start including APP_START.
     */
    public boolean startIfNecessary() {
        return startIfNecessary(true);
    }

    /**
     * Marks the stack Started right after sending APP_START, without waiting for a reply. Used
     * after startIfNecessary(false), which left the status at Starting.
     */
    public void startSip() {

        Message command = new Message(KEYSIP, "APP_START", EMPTY);
        mAgent.sendSipCommand(command);

        mStackStatus = SipStackStatus.Started;

    }

    /**
     * Refused while a call is not on hook. Otherwise a starting or started stack is sent APP_STOP
     * and marked Stopped at once. The account configuration is cleared even when the stack was
     * already stopped.
     */
    public void stop() {
        SipCallState originalCallState = getCallState();

        if (originalCallState != SipCallState.CALL_STATE_ON_HOOK) {
            return;
        }

        if (isStarted() || isStarting()) {
            mStackStatus = SipStackStatus.Stopping;

            Message command = new Message(KEYSIP, "APP_STOP", EMPTY);
            mAgent.sendSipCommand(command);
            mStackStatus = SipStackStatus.Stopped;
        }

        clear();
    }

    /**
     * No-op when no recording runs. The start time is cleared before the stop command is sent.
     */
    public void stopCallRecording() {
        if (mCallRecStartingTs == 0) {
            return;
        }

        mCallRecStartingTs = 0;

        Message message = new Message(KEYSIP, "STOP_RECORDING",
                EMPTY);
        if (mAgent != null) {
            mAgent.sendSipCommand(message);
        }
    }

    /**
     * Selects the FRONT or BACK camera for video device "0". Exceptions are swallowed.
     */
    public void switchFrontCamera(boolean front_camera) {
        final String camera = (front_camera) ? "FRONT" : "BACK";


        try {
            String dev = "0";
            Message msg = new Message(KEYSIP, "VID_SWITCH_DEVICE", dev);
            msg.addParam(new MessageParam("CAMERA", camera));
            sendSipCommand(msg);
        } catch (Exception e) {

        }
    }

    /**
     * Sends a keep-alive for account 0 only when a network is connected and the app is in the
     * foreground.
     */
    public void updateKeepAlive() {
        if (!NetworkUtility.isNetworkConnected(mAppContext)) {
            return;
        }

        if (InnerZalteriaSDK.isAppInForeground()) {
            Message keepAliveCommand = new Message(KEYSIP, "ACCOUNT_SEND_KEEP_ALIVE",
                    EMPTY);
            keepAliveCommand.addParam(new MessageParam("ACCOUNT", "0"));
            keepAliveCommand.addParam(new MessageParam("REGISTER", "0"));
            if (mAgent != null)
                mAgent.sendSipCommand(keepAliveCommand);

        }
    }

    /**
     * Starts only when the agent exists, no call is active, the SipContainer is valid and the
     * stack is Stopped or Stopping; any other case returns false. Configuration goes out in a
     * fixed order (log, media, UA, account) before the optional APP_START, followed by network
     * type, call-state reset, registration baseline and audio level.
     */
    public boolean startIfNecessary(boolean startSip) {

        if (mAgent == null) {
            return false;
        }

        SipCallState currentCallState = getCallState();
        if (currentCallState != SipCallState.CALL_STATE_ON_HOOK) {
            return false;
        }

        SipContainer container = SettingsManager.getInstance().retrieveSipContainer();
        if (!container.isValid()) {
            return false;
        }

        if (!(isStopped() || isStopping())) {
            return false;
        }

        try {
            // Loads the connection fields that setUAConfig and setAccountConfig read next, so it
            // has to run before them.
            initialize(container);

            mStackStatus = SipStackStatus.Starting;

            setLogConfig();

            setMediaConfig();

            setUAConfig();

            setAccountConfig();

            // With startSip false the status stays Starting until startSip is called.
            if (startSip) {

                Message command = new Message(KEYSIP, "APP_START", EMPTY);
                mAgent.sendSipCommand(command);
                mStackStatus = SipStackStatus.Started;
            }

            notifyCurrentNetworkType();
            mCallState = SipCallState.CALL_STATE_ON_HOOK;
            resetRegCounter();
            configureAudioLevel();

            return true;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Splits the container's sipUrl on '@', so "123@d" gives user "123" and domain "d". It returns
     * false before touching any field when there is no '@'; with several '@' only the first two
     * pieces are used.
     */
    private boolean initialize(SipContainer con) {
        if ((con == null) || !con.isValid()) {
            return false;
        }

        String[] temp = con.safeGetValue(SipContainer.SipContainerEnum.sipUrl).split("@");
        if (temp.length < 2) {
            return false;
        }

        mSipUsername = temp[0];
        mSipDomain = temp[1];
        mSipCredential = con.safeGetValue(SipContainer.SipContainerEnum.authPassword);
        mProxyServer = con.safeGetValue(SipContainer.SipContainerEnum.outboundProxy);
        mProxyServerPort = con.safeGetValue(SipContainer.SipContainerEnum.outboundProxyPort);
        mPort = con.safeGetValue(SipContainer.SipContainerEnum.localSipPort);
        mProtocol = con.safeGetValue(SipContainer.SipContainerEnum.sipProtocol);

        turnObjectString = con.safeGetValue(SipContainer.SipContainerEnum.turnServer);
        iceObjectString = con.safeGetValue(SipContainer.SipContainerEnum.iceObject);
        stunObjectString = con.safeGetValue(SipContainer.SipContainerEnum.stunServer);

        return true;
    }


    /**
     * Stops recording only when one is running. Both the declined and on-hook paths call it.
     */
    private void innerStopCallRecordingIfNecessary() {
        if (mCallRecStartingTs != 0) {
            stopCallRecording();
        }
    }

    /**
     * Returns true when the text before the first '@' contains the fixed marker below. That text
     * includes any "sip:" scheme, and empty input or a missing '@' returns false.
     */
    private boolean isSimPSTN(String remoteUri) {
        if (TextUtils.isEmpty(remoteUri)) {
            return false;
        }

        String[] splitted = remoteUri.split("@");
        if (splitted == null || splitted.length < 2) {
            return false;
        }
        String temp = splitted[0];
        if (TextUtils.isEmpty(temp)) {
            return false;
        }
        if (temp.contains("vyke")) {
            return true;
        }
        return false;
    }

    /**
     * Takes the text before '@', removes "sip:", then removes one leading "00" or else one leading
     * "+". For example, "sip:+4612@d" becomes "4612". Input without '@', or null input, makes the
     * code throw inside the try and returns null.
     */
    private String parsePhoneNumber(String callerNumberURI) {
        String phoneNumber = null;
        try {
            int index = callerNumberURI.indexOf("@");
            phoneNumber = callerNumberURI.substring(0, index);

            if (phoneNumber.startsWith("sip:")) {
                phoneNumber = phoneNumber.replace("sip:", "");
            }

            if (phoneNumber.startsWith("00")) {
                phoneNumber = phoneNumber.substring(2);
            } else if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
        } catch (Exception e) {

        }
        return phoneNumber;
    }

    /**
     * Sends a provisional 180 followed by a final 486 Busy Here, so the caller first sees ringing
     * and then a busy rejection.
     */
    private void rejectACall() {
        answerCall(SipResponseCode.RINGING);
        answerCall(SipResponseCode.BUSY);

    }

}
