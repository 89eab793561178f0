package com.zalteria.sdk.android.internal.main.telephony.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

/**
 * Audio for VoIP calls, used by SipPhoneController: the incoming-call ringtone and vibration, the
 * ring-back tone, audio focus and mode during a call, and Bluetooth SCO routing.
 * stopRingGenerator stops everything that rings (ringtone, vibration and ring-back tone).
 */
public class RingerController {

    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private static final int RING_TONE_VOLUME = 80;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private ToneGenerator mRingGenerator;
    private Ringtone mRingtone;
    private boolean mVibrating;

    public RingerController(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /** Plays the ring-back tone (the caller hears the callee ringing). */
    public synchronized void startRingGenerator() {
        try {
            if (mRingGenerator == null) {
                mRingGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, RING_TONE_VOLUME);
            }
            mRingGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            // No tone on this device; the call goes on without it.
        }
    }

    /** Stops the ring-back tone, the ringtone and the vibration. */
    public synchronized void stopRingGenerator() {
        if (mRingGenerator != null) {
            mRingGenerator.stopTone();
        }
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        if (mVibrating && mVibrator != null) {
            mVibrator.cancel();
        }
        mVibrating = false;
    }

    public synchronized void releaseRingGenerator() {
        stopRingGenerator();
        if (mRingGenerator != null) {
            mRingGenerator.release();
            mRingGenerator = null;
        }
    }

    /**
     * Rings for an incoming call following the ringer mode: ringtone in normal mode (ringtoneResId,
     * a raw resource, or the default ringtone when it is 0 or less), plus vibration when the
     * settings ask for it; vibration only in vibrate mode; nothing in silent mode.
     */
    public synchronized void startRingingOrVibrating(int ringtoneResId) {
        stopRingGenerator();
        int ringerMode = mAudioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = ringtoneResId > 0
                    ? Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + mContext.getPackageName() + "/" + ringtoneResId)
                    : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mRingtone = RingtoneManager.getRingtone(mContext, uri);
            if (mRingtone != null) {
                mRingtone.setStreamType(AudioManager.STREAM_RING);
                mRingtone.play();
            }
        }
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE
                || mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
            if (mVibrator != null && mVibrator.hasVibrator()) {
                try {
                    mVibrator.vibrate(VIBRATE_PATTERN, 0);
                    mVibrating = true;
                } catch (SecurityException e) {
                    // No VIBRATE permission: ring without vibration.
                }
            }
        }
    }

    /** Takes audio focus and switches to communication mode for a call in progress. */
    public void holdAudioForCall() {
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /** Gives back audio focus and returns to normal mode once the call is over. */
    public void releaseAudioAfterCall() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.abandonAudioFocus(null);
    }

    /** Routes call audio to a Bluetooth headset when one is available. */
    public void enableBluetooth() {
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        }
    }

    public void disableBluetooth() {
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }
}
