/*
 * Reads incoming SMS messages from the broadcast's pdus extra. When a body contains one of three
 * fixed verification phrases, its last four characters are taken as a code. A code made only of
 * digits is sent through LocalBroadcastManager with ACTION_VERIFICATION and
 * EXTRA_VERIFICATION_CODE, so only receivers in this process that registered for that action get
 * it.
 */
package com.belbelio.android.receiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

public class SMSReceiver extends BroadcastReceiver {

    public static final String ACTION_VERIFICATION = "vyke_verification";
    public static final String EXTRA_VERIFICATION_CODE = "vyke_verification_code";

    final SmsManager smsManager = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                // If the extra is absent, pdusObj is null and the loop's exception lands in the
                // empty catch, so nothing is broadcast.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                // Each PDU is judged on its own, so in a multi-part message only each part's own
                // last four characters are checked.
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();

                    // Auto-filling of the verification code
                    String verificationCode = extractVerificationCode(message);

                    // Digits are checked here because extraction only slices text. A tail of 12a4
                    // is dropped, while 4821 is broadcast.
                    if(!TextUtils.isEmpty(verificationCode) && TextUtils.isDigitsOnly(verificationCode)) {
                        broadcastVerificationCode(context, verificationCode);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Takes the last four characters of a verification SMS; the caller checks that they are digits
    private String extractVerificationCode(String message) {
        String vykeVerificationCode = "";

        // Empty or null bodies return the empty string, which the caller then ignores.
        if(TextUtils.isEmpty(message)) return vykeVerificationCode;

        if (message.contains("Orbit for verification") || message.contains("Skyline for verification") || message.contains("Harbor Telecom for verification")) {
            // A body that contains one of the phrases is longer than four characters, so this
            // substring cannot go out of range. For example, "... for verification: 4821" yields
            // 4821.
            vykeVerificationCode = message.substring(message.length() - 4, message.length());
            TextUtils.isDigitsOnly(vykeVerificationCode);
        }
        return vykeVerificationCode;
    }

    private void broadcastVerificationCode(Context context, String verificationCode) {
        Intent verificationIntent = new Intent(ACTION_VERIFICATION);
        verificationIntent.putExtra(EXTRA_VERIFICATION_CODE, verificationCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(verificationIntent);
    }
}
