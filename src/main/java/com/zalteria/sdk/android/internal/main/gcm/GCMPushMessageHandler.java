/*
 * Turns incoming push payloads, given either as a Bundle or as a Firebase RemoteMessage data map,
 * into a GcmPushEventModel and acts on them only when a user is logged in. A non-empty mp_message
 * entry goes straight to the customized-message path. Otherwise, REGULAR call pushes and IM_MSG
 * pushes hold a wake lock, force login and start IM and SIP, and arm a disconnect alarm when the
 * app is in the background, while CUSTOM_MSG pushes join the customized path. That path drops
 * repeats within 20 seconds and batches the rest, through a shared list and a restartable timer,
 * into one in-app broadcast.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.WatchDogUtility;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.c2dm.GcmPushEventModel;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The instance from getInstance owns the batching list and timer, while the duplicate-suppression
 * fields are static and so are shared by every instance.
 */
public class GCMPushMessageHandler {

    /** tag name for logging */
    private static final String TAG = "[SDK] -" + GCMPushMessageHandler.class.getSimpleName();

    /** in-class variables to enable/disable logging */
    private static final boolean DBG = false;

    /** a single instance of GCMPushMessageHandler */
    private static GCMPushMessageHandler mInstance;

    /** String - the last customized message, used to suppress repeated customized messages */
    private static volatile String mLastCustomizedMessage;

    /** long - the timestamp of the last customized message, used to suppress repeated customized messages */
    private static volatile long mTsOfLastCustomizedMessage;

    /** time period that repeated customized messages are suppressed, default = 20 seconds */
    private static final long SUPPRESSION_PERIOD_OF_CUSTOMIZED_MSG_MILLSEC = 20 * 1000;

    /**
     * Customized messages waiting for the next batched broadcast; every access synchronizes on
     * this list because the timer task drains it on the Timer's own thread.
     */
    private ArrayList<TempStorage> storages = new ArrayList<>();
    /**
     * Timer of the pending batch; each new customized message cancels it and schedules a fresh
     * one, so the broadcast goes out 2 seconds after the last message of a burst.
     */
    private Timer typingTimer;

    /**
     * get a single instance of GCMPushMessageHandler
     * @return GCMPushMessageHandler
     */
    public static GCMPushMessageHandler getInstance() {
        // Created lazily on the first call; later calls return the same object, so its pending
        // batch persists between pushes.
        if (mInstance == null) {
            mInstance = new GCMPushMessageHandler();
        }
        return mInstance;
    }

    /**
     * builds a push event model from the values of a push bundle
     *
     * @param extras values of the push message
     * @return the model, or null if extras is null
     */
    public static GcmPushEventModel getPushModelFromIntent(Bundle extras ){
        // Every field starts as null so that, when extras is null, none of the setters below run
        // and the method returns null instead of touching a null model.
        String originatingNumber = null;
        String terminatingNumber = null;
        String networkId = null;
        String pushType = null;
        String messageType = null;
        String callerName = null;
        String networkCode = null;

        GcmPushEventModel model = null;
        if (extras != null){
            model = new GcmPushEventModel();
            originatingNumber = extras.getString("originatingNumber");
            terminatingNumber = extras.getString("terminatingNumber");
            pushType = extras.getString("pushType");
            messageType = extras.getString("messageType");
            callerName = extras.getString("callerName");
            networkCode = extras.getString("networkCode");
            networkId = extras.getString("networkId");
        }


        // Only keys present in the bundle are copied, so for absent keys the matching setter is
        // never called.
        if (pushType!=null){
            model.setPushType(pushType);
        }
        if(originatingNumber !=  null){
            model.setOriginatingNumber(originatingNumber);
        }
        if(terminatingNumber !=  null){
            model.setTerminatingNumber(terminatingNumber);
        }
        if(messageType !=  null){
            model.setMessageType(messageType);
        }
        if(callerName != null){
            model.setCallerName(callerName);
        }
        if(networkCode != null){
            model.setNetworkCode(networkCode);
        }
        if(networkId != null){
            model.setNetworkId(networkId);
        }

        return model;
    }

    /**
     * Map counterpart of getPushModelFromIntent for Firebase data payloads: the same seven keys,
     * the same null handling, and null when the map itself is null.
     */
    public static GcmPushEventModel getPushModelFromMap(Map<String, String> extras) {
        String originatingNumber = null;
        String terminatingNumber = null;
        String networkId = null;
        String pushType = null;
        String messageType = null;
        String callerName = null;
        String networkCode = null;

        GcmPushEventModel model = null;
        if (extras != null){
            model = new GcmPushEventModel();
            originatingNumber = extras.get("originatingNumber");
            terminatingNumber = extras.get("terminatingNumber");
            pushType = extras.get("pushType");
            messageType = extras.get("messageType");
            callerName = extras.get("callerName");
            networkCode = extras.get("networkCode");
            networkId = extras.get("networkId");
        }


        if (pushType!=null){
            model.setPushType(pushType);
        }
        if(originatingNumber !=  null){
            model.setOriginatingNumber(originatingNumber);
        }
        if(terminatingNumber !=  null){
            model.setTerminatingNumber(terminatingNumber);
        }
        if(messageType !=  null){
            model.setMessageType(messageType);
        }
        if(callerName != null){
            model.setCallerName(callerName);
        }
        if(networkCode != null){
            model.setNetworkCode(networkCode);
        }
        if(networkId != null){
            model.setNetworkId(networkId);
        }

        return model;
    }

    /**
     * Handles an incoming push bundle and dispatches it by its push type.
     *
     * @param context The Context in which the receiver is running
     * @param bundle Values attached with the extra of an intent
     */
    private void handleMessage(final Context context, Bundle bundle){
        // Any exception while parsing or dispatching is swallowed, so a malformed bundle ends
        // handling silently; a null bundle returns at the model check.
        try {
            GcmPushEventModel m = getPushModelFromIntent(bundle);
            if (m == null) {
                return ;
            }

            if ("zkTtEt".equals(m.getPushType())) {
                bundle.getString("message");
            }

            SettingsManager settingsManager = SettingsManager.getInstance();
            // Pushes arriving while nobody is logged in are dropped after the model is built and
            // before any action.
            if(!settingsManager.hasUserLoggedIn()) {
                return;
            }

            // A non-empty mp_message overrides the push type: it is handled as a customized
            // message with no number, and the model is not dispatched further.
            String mpMessage = bundle.getString("mp_message");
            if(!TextUtils.isEmpty(mpMessage)){
                onReceiveCustomizedPushMessage(mpMessage, null);
               return;
            }
            handlePushEventModel(context, m);
        } catch (Exception e) {
        }

    }

    private void handlePushEventModel(Context context,GcmPushEventModel m){
        if (m==null){
            return;
        }
        try {
            // Push types other than REGULAR, IM_MSG and CUSTOM_MSG, and REGULAR pushes whose
            // message type is neither call type, fall through with no effect.
            if ("REGULAR".equals(m.getPushType())) {
                String messageType = m.getMessageType();
                if ("PUSH_MISSED_CALL".equals(messageType)) {
                    // a missed call needs no action
                } else if ("PUSH_CALL".equals(messageType)) {
                    // Keeps the CPU awake for up to 10 seconds while login and IM and SIP are
                    // started.
                    openWakeLock(context);
                    ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(3);
                    // The 15-second disconnect alarm is armed only when the app is in the
                    // background; a foreground app keeps the connection it just got.
                    if (!InnerZalteriaSDK.isAppInForeground()) {
                        //if app is in background, try to kill by timer and can be resumed in other callbacks
                        WatchDogUtility.startAlarmToDisconnectXMPP(context, 15000L);
                    }
                    InnerZalteriaSDK.cancelKillBackgroundServiceTimer();
                }
            } else if("IM_MSG".equals(m.getPushType())) {
                InnerZalteriaSDK.cancelKillBackgroundServiceTimer();
                onReceiveIMPushMessage(context, m);
            } else if ("CUSTOM_MSG".equals(m.getPushType())) {
                // For CUSTOM_MSG the message type field carries the message text, and a non-empty
                // terminating number skips the contacts notification in the customized path.
                onReceiveCustomizedPushMessage(m.getMessageType(), m.getTerminatingNumber());
            }
        }catch (Exception e){
        }
    }


    /** Processes GCM registration response */
    private void handleRegistration(Context context, Intent intent) {
        intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");

        if (error != null) {
            // Registration failed.

            if(error.equals("SERVICE_NOT_AVAILABLE")) {
                // The device can't read the response, or the server returned an error.

            } else if(error.equals("ACCOUNT_MISSING")) {
                // There is no Google account on the phone.

            } else if(error.equals("AUTHENTICATION_FAILED")) {
                // Bad password.

            } else if(error.equals("TOO_MANY_REGISTRATIONS")) {
                // The user has too many applications registered.

            } else if(error.equals("INVALID_SENDER")) {
                // The sender account is not recognized.

            } else if(error.equals("PHONE_REGISTRATION_ERROR")) {
                // Incorrect phone registration with Google.
            }

        } else {
            String unregistered = intent.getStringExtra("unregistered");
            if (unregistered != null) {
                // Registration has been removed.

            }

        }
    }

    /**
     * Check if the push is addressed to the logged-in user
     * @param context Context
     * @param model GcmPushEventModel
     * @return true if valid,else false
     */
    private boolean isValidC2DM(final Context context, GcmPushEventModel model){
        try {
            SettingsManager settingsManager = SettingsManager.getInstance();
            String mobileNumber = settingsManager.getUsername();
            // A null terminating number throws here and is caught, so it yields false, just as any
            // mismatch with the stored username does.
            if (model.getTerminatingNumber().equals(mobileNumber)) {
                return true;
            }
        } catch ( Exception e ){
        }
        return false;
    }



    private void onReceiveCustomizedPushMessage(String message, String number) {

        // Null and empty messages return before the duplicate check, so they never replace the
        // remembered message.
        if(message == null || message.length() == 0) {
            return;
        }

        // a message equal to the last one within the suppression period is dropped
        long ts = System.currentTimeMillis();
        // Passes when at least 20 seconds have elapsed since the last accepted message or the text
        // differs. For example, "hi" is accepted at t=0, "hi" at t=5000 is dropped (5000 < 20000
        // and same text) without moving the timestamp, and "hi" at t=20000 passes. The first
        // message always passes because the remembered text starts null, and Math.abs counts a
        // backward clock jump as elapsed time.
        if(Math.abs(ts - mTsOfLastCustomizedMessage) >= SUPPRESSION_PERIOD_OF_CUSTOMIZED_MSG_MILLSEC
                || !message.equals(mLastCustomizedMessage)) {

            mTsOfLastCustomizedMessage = ts;
            mLastCustomizedMessage = message;
        } else {
            return;
        }

        // Without a number, which is always the case for mp_message pushes, ContactsSyncManager is
        // notified before the broadcast is queued.
        if(TextUtils.isEmpty(number)){
            ContactsSyncManager.getInstance().onGotCustomizedPushMessage();
        }
        // send out customized push message broadcast
        sendCustomPushOnDelay(message, number);
    }

    /**
     * Same wake, login and background-disconnect steps as a call push, but with 1 passed to the
     * login call; the model itself is not read.
     */
    private void onReceiveIMPushMessage(Context context, GcmPushEventModel m) {
        openWakeLock(context);
        ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(1);
        if (!InnerZalteriaSDK.isAppInForeground()) {
            //if app is in background, try to kill by timer and can be resumed in other callbacks
            WatchDogUtility.startAlarmToDisconnectXMPP(context, 15000L);
        }
    }

    private void openWakeLock(Context context) {
        // Exceptions are swallowed, so a failure to get the lock or set the alarm does not stop
        // the push handling that follows.
        try {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Not reference counted, so one acquire is undone by one release or by the timeout.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock1");
            wakeLock.setReferenceCounted(false);

            int sdkVersion = Build.VERSION.SDK_INT;
            // Only on API 23 to 25 while the device is in idle mode, an exact alarm for the
            // current time is set with setExactAndAllowWhileIdle to reach
            // PushCallBroadcastReceiver; cancelling first replaces any earlier alarm with the same
            // PendingIntent.
            if (sdkVersion >= 23 && sdkVersion < 26 && powerManager.isDeviceIdleMode()) {
                Intent alarmIntent = new Intent(context,PushCallBroadcastReceiver.class);
                alarmIntent.setPackage(context.getPackageName());
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(alarmPendingIntent);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,Calendar.getInstance().getTimeInMillis(), alarmPendingIntent);
            }
            if (!wakeLock.isHeld()){
                // The 10-second timeout releases the lock by itself, so no caller has to release
                // it.
                wakeLock.acquire(10000L);
            }
        } catch (Exception e){
        }
    }

    /**
     * send customized push message, it can obtain 1 broadcast if the system receive must than one push message
     * @param message String
     * @param number String
     */
    private void sendCustomPushOnDelay(final String message, final String number){
        // Each call adds one entry and restarts the 2-second countdown; for example, three
        // messages 500 ms apart yield one broadcast about 2 seconds after the third, with the text
        // "3 new messages".
        TempStorage storage = new TempStorage();
        storage.message = message;
        storage.terminatingNumber = number;
        synchronized (storages) {
            storages.add(storage);
        }
        if (typingTimer!=null){
            // Cancelling the previous Timer discards its pending task but keeps the queued
            // entries, which the new task sends together.
            typingTimer.cancel();
            typingTimer = null;
        }
        typingTimer = new Timer();

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                synchronized (storages) {
                if(storages != null && storages.size() > 0){
                    // With one entry the text is the message itself; with more it is only a count,
                    // and the number text is the first entry's number plus " and N" for the rest,
                    // so numbers A, B, C give "A and 2" and a null first number gives " and 2".
                    String messages = (storages.size() > 1) ? (storages.size() + " new messages") : storages.get(0).message;
                    String phoneNumbers = (storages.get(0).terminatingNumber != null ? storages.get(0).terminatingNumber : "") + ((storages.size() > 1) ? (" and " + (storages.size() - 1)) : "");
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalteria.sdk.android.action.BROADCAST");
                    broadcast.putExtra("broadcastType", (Parcelable) BroadcastConstants.BroadcastType.CustomizedPushMessage);
                    broadcast.putExtra("customizedMsg", messages);
                    broadcast.putExtra("param_customized_message_terminal_numner", phoneNumbers);
                    // The same number text is put under two extra keys, so a receiver reading
                    // either key gets it.
                    broadcast.putExtra("param_customized_message_terminal_number", phoneNumbers);
                    InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), broadcast);
                    // Cleared while the lock is still held, so a message queued concurrently waits
                    // until this batch is sent and then starts the next one.
                    storages.clear();
                }
                }
            }
        };
        // This single 2000 ms delay merges a burst; a message arriving after the task has run
        // starts a fresh batch.
        typingTimer.schedule(timerTask,2000);
    }

    /**
     * The from argument is not used; all work, including exception handling, happens in
     * handleMessage.
     */
    public void onReceive(Context context, Bundle extras,String from) {
        handleMessage(context, extras);
    }

    /**
     * Same flow as handleMessage for Firebase data payloads, but without its catch-all, so
     * exceptions from the steps here reach the caller; handlePushEventModel still catches its own.
     */
    public void onReceive(Context context, RemoteMessage remoteMessage) {
        ZKLog.d(TAG,"onReceive remoteMessage");
        if (remoteMessage == null){
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        if (data == null){
            return;
        }
        GcmPushEventModel m = getPushModelFromMap(data);
        if (m == null) {
            return;
        }

        if ("zkTtEt".equals(m.getPushType())) {
            data.get("message");
        }

        SettingsManager settingsManager = SettingsManager.getInstance();
        if(!settingsManager.hasUserLoggedIn()) {
            return;
        }
        String mpMessage = data.get("mp_message");
        if(!TextUtils.isEmpty(mpMessage)){
            onReceiveCustomizedPushMessage(mpMessage, null);
            return;
        }
        handlePushEventModel(context, m);
    }

    /**
     * One queued customized message and its number, kept until the batched broadcast reads it.
     */
    class TempStorage{
        String message;
        String terminatingNumber;
    }
}
