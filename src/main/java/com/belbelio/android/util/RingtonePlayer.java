package com.belbelio.android.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

/**
 * Plays the chat sounds: the notification tone for a message that arrives in the open chat, and
 * a shorter, higher chirp of the same tone for a message that has been sent. Both are played only
 * when the ringer is in normal mode, so silent and vibrate stay quiet.
 */
public class RingtonePlayer {

    private static RingtonePlayer sInstance;

    private final Context mContext;
    private final SoundPool mSoundPool;
    private final int mToneId;
    private boolean mLoaded;
    /**
     * A sound asked for before the tone finished loading; it is played once loading completes.
     * Only the last one asked for is kept.
     */
    private float mPendingRate;

    public static synchronized RingtonePlayer getInstance() {
        if (sInstance == null) {
            sInstance = new RingtonePlayer(VykeApplication.getInstance());
        }
        return sInstance;
    }

    private RingtonePlayer(Context context) {
        mContext = context.getApplicationContext();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (RingtonePlayer.this) {
                    mLoaded = status == 0;
                    if (mLoaded && mPendingRate > 0) {
                        play(mPendingRate);
                    }
                    mPendingRate = 0;
                }
            }
        });
        mToneId = mSoundPool.load(mContext, R.raw.notify_tone, 1);
    }

    /**
     * The tone at its own pitch, for a message received while its chat is open.
     */
    public void playIncomingSound() {
        request(1.0f);
    }

    /**
     * The tone played one and a half times as fast (higher and shorter), after a message is sent.
     */
    public void playSendSound() {
        request(1.5f);
    }

    private synchronized void request(float rate) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        if (mLoaded) {
            play(rate);
        } else {
            mPendingRate = rate;
        }
    }

    private void play(float rate) {
        mSoundPool.play(mToneId, 1.0f, 1.0f, 1, 0, rate);
    }
}
