/*
 * Gathers the Android services used for ringing. The Vibrator is fetched once in the constructor.
 * shouldVibrate queries AudioManager afresh on each call, so a change to the ringer setting shows
 * up on the next query.
 */
package com.zalteria.sdk.android.internal.service.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Vibrator;

public class SipPhoneRinger {

    Context mContext;
    Vibrator mVibrator;
    Ringtone mRingtone;

    public SipPhoneRinger(Context context) {
        mContext = context;

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * @return true if the audio settings ask for vibration on ringing
     */
    boolean shouldVibrate() {
        AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // VIBRATE_TYPE_RINGER asks about vibration for incoming rings, not for notifications.
        return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }

    public void startRing() {
    }

    public void stopRing() {
    }

}
