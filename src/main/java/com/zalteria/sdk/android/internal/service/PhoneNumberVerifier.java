/*
 * Runs a started service that waits for one verification SMS through the Play services SMS
 * Retriever and hands the result to ZKAccountManagerImpl. ACTION_VERIFY calls startSmsRetriever,
 * and once that task succeeds the inner receiver arms a 30-minute timer. A retrieved message is
 * passed on, while a retriever timeout or that timer reports failure and stops the service. The
 * static flags let callers query or cancel without a service reference, and onDestroy clears them
 * and releases the receiver.
 */
package com.zalteria.sdk.android.internal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;

public class PhoneNumberVerifier extends Service {

    protected static final String TAG = "[SDK] -" + PhoneNumberVerifier.class.getSimpleName();

    private static final boolean DBG = false;

    private static final String ACTION_VERIFY = "com.zalteria.ms_verify.action.verify";
    private static final String ACTION_CANCEL = "com.zalteria.sms_verify.action.cancel";

    /**
     * Ordered values: notifyStatus treats 10 through 89 as still verifying, and 90 and 95 as
     * finished.
     */
    public static final int STATUS_STARTED = 10;
    public static final int STATUS_REQUESTING = 20;
    public static final int STATUS_REQUEST_SENT = 30;
    public static final int STATUS_RESPONSE_RECEIVED = 50;
    public static final int STATUS_RESPONSE_VERIFYING = 70;
    public static final int STATUS_RESPONSE_VERIFIED = 90;
    public static final int STATUS_RESPONSE_FAILED = 95;

    public static final int STATUS_MAX = 100;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes, counted from when the retriever starts
     * listening.
     */
    public static final int MAX_TIMEOUT = 30 * 60 * 1000;

    private SmsBrReceiver smsReceiver;

    private static boolean isRunning = false;
    private static boolean isVerifying = false;
    private SmsRetrieverClient smsRetrieverClient;

    public static boolean isVerifying() {
        return isVerifying;
    }

    public static void startActionVerify(Context context) {
        Intent intent = new Intent(context, PhoneNumberVerifier.class);
        intent.setAction(ACTION_VERIFY);
        context.startService(intent);
    }

    /**
     * The Task listeners run later on the main thread, which is running this method, so
     * STATUS_REQUESTING is recorded before STATUS_REQUEST_SENT. A failed start stops the service
     * without reporting to the account manager.
     */
    private void startVerify() {

        notifyStatus(STATUS_STARTED);
        Task<Void> task = smsRetrieverClient.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                smsReceiver.setTimeout();
                notifyStatus(STATUS_REQUEST_SENT);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                stopSelf();
            }
        });

        notifyStatus(STATUS_REQUESTING);
    }

    /**
     * Sends ACTION_CANCEL only while a run is recorded, so it never starts the service just to
     * stop it.
     */
    public static void stopActionVerify(Context context) {

        if (isRunning) {
            Intent intent = new Intent(context, PhoneNumberVerifier.class);
            intent.setAction(ACTION_CANCEL);
            context.startService(intent);
        }
    }

    /**
     * Every call marks the service as running; for example, 50 sets isVerifying to true and 95
     * sets it to false.
     */
    public void notifyStatus(int status) {

        if (status >= STATUS_STARTED && status < STATUS_RESPONSE_VERIFIED) {
            isVerifying = true;
        } else {
            isVerifying = false;
        }

        isRunning = true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not a bindable service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (smsReceiver == null) {
            smsReceiver = new SmsBrReceiver();
        }

        smsRetrieverClient = SmsRetriever.getClient(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

        // Android delivers only broadcasts whose sender holds the given permission. Registration
        // uses the application context, so onDestroy unregisters through that context.
        this.getApplicationContext().registerReceiver(smsReceiver, filter,
                "com.google.android.gms.auth.api.phone.permission.SEND", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isRunning = false;
        isVerifying = false;

        // Cancelling the timer here keeps a pending timeout from reporting failure after the
        // service is gone.
        if (smsReceiver != null) {
            getApplicationContext().unregisterReceiver(smsReceiver);
            smsReceiver.cancelTimeout();
            smsReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        if (ACTION_VERIFY.equals(action)) {
            startVerify();
        } else if (ACTION_CANCEL.equals(action)) {
            stopSelf();
        }

        // A killed service is restarted with its last intent, so an interrupted verification
        // starts again.
        return Service.START_REDELIVER_INTENT;
    }

    class SmsBrReceiver extends BroadcastReceiver {

        Handler handler = new Handler();

        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                doTimeout();
            }
        };

        /**
         * Both the timer and the retriever's own TIMEOUT status end here. Failure is reported,
         * then stopSelf leads to onDestroy.
         */
        private void doTimeout() {

            ZKAccountManagerImpl.getInstance().notifyFailedSMSReceived();

            stopSelf();
        }

        public void cancelTimeout() {

            handler.removeCallbacks(timeoutRunnable);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                // The timer is cancelled before the status is read, so any delivered result stops
                // the failure report. Status codes other than SUCCESS and TIMEOUT are ignored and
                // leave the service running with no timer.
                cancelTimeout();

                notifyStatus(STATUS_RESPONSE_RECEIVED);

                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                int reasonCode = status.getStatusCode();
                switch (reasonCode) {
                    case CommonStatusCodes.SUCCESS:

                        // A SUCCESS with no message text reports nothing and keeps the service
                        // running.
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                        if (message != null) {
                            ZKAccountManagerImpl.getInstance().notifySuccessSMSReceived(message);
                        }

                        break;
                    case CommonStatusCodes.TIMEOUT:
                        doTimeout();
                        break;
                }
            }
        }

        /**
         * Called once the retriever has started; cancelTimeout removes every queued run of this
         * Runnable.
         */
        public void setTimeout() {
            handler.postDelayed(timeoutRunnable, MAX_TIMEOUT);
        }
    }
}
