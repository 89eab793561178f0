/*
 * Plays audio attachments inside conversation rows, one clip at a time, through a single shared
 * MediaPlayer, and keeps the tapped row's seek bar, time label and play/pause button in step with
 * playback. updateAudioView binds a row and installs a click listener whose onClick pauses,
 * resumes, or stops the previous clip and starts the new one. While a clip plays, a Runnable
 * reposts itself on a Handler every 100 ms, reads the player position and writes progress into the
 * row returned by OnAudioViewListener.getViewAtPosition, which may be null. The current path, row
 * position and paused flag are shared by every listener, and onClick releases any existing player
 * before creating a new one. Self-destroying messages from others are handed to the listener for
 * deletion half a second after playback completes.
 */
package com.belbelio.android.ui.view;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wantok.vtl.R;
import com.belbelio.android.ui.adapter.NewConversationAdapter;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKMessage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AudioConversationItem {
    private MediaPlayer mMediaPlayer;
    private Activity mActivity;
    /**
     * Set from isSelfDestroy when a clip starts; when true, the update task shows remaining time
     * instead of elapsed time.
     */
    private boolean mIsCurrentDelfDestroyAudio = false;

    /**
     * Attachment path of the loaded clip, or null after closeMediaPlayer; rows compare their own
     * attachment against it, ignoring case, to decide whether they are the playing row.
     */
    private String mCurrentPlayPath;

    /**
     * Handler to update the seekBar timmer
     */
    private Handler mHandler = new Handler();

    /**
     * Row position of the current clip, -1 until the first clip starts; closeMediaPlayer does not
     * reset it, so the previous row can still be found and reset after the player is released.
     */
    private int mCurrentPlayingPosition = -1;

    /**
     * True only after the playing clip was paused from its own button; onClick checks it together
     * with the path to resume instead of restarting.
     */
    private boolean mIsPaused = false;
    private boolean mIsVoiceMail = false;

    private OnAudioViewListener mAudioViewUpdateListener;

    /**
     * Runnable to update seekbar
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // The task stops reposting itself once the player is null, so releasing the player
            // also ends the update loop.
            if (mMediaPlayer != null) {
                long totalDuration = mMediaPlayer.getDuration();
                int currentDuration = mMediaPlayer.getCurrentPosition();
                int percent = getProgressPercentage(currentDuration, totalDuration);

                NewConversationAdapter.ViewHolder viewHolder =
                        mAudioViewUpdateListener.getViewAtPosition(mCurrentPlayingPosition);
                if (viewHolder != null) {
                    ZalteriaSeekBar seekBar = viewHolder.seekBar;
                    if (seekBar != null) {
                        try {
                            // Hides the thumb at the end of the clip; for example, 59900 of 60000
                            // ms gives 99 and keeps it visible, while 60000 gives 100 and hides
                            // it.
                            if (percent > 99) {
                                seekBar.getThumb().mutate().setAlpha(0);
                            }
                            seekBar.setProgress(percent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    TextView textView = viewHolder.audioTime;
                    if (textView != null) {
                        try {
                            // Whole seconds are subtracted; for example, a total of 30500 ms and a
                            // position of 12300 ms give 30 - 12 = 18, shown as 0:18.
                            if (mIsCurrentDelfDestroyAudio) {
                                // self-destroying audio shows the remaining time
                                textView.setText(DateUtils.formatElapsedTime(
                                        TimeUnit.MILLISECONDS.toSeconds(totalDuration)
                                                - TimeUnit.MILLISECONDS.toSeconds(currentDuration)));
                            } else {
                                textView.setText(DateUtils.formatElapsedTime(
                                        (int) TimeUnit.MILLISECONDS.toSeconds(currentDuration)));
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                int delay = 100;

                // Reposting this same Runnable is what makes the refresh repeat; the
                // removeCallbacks calls in pause and seek tracking stop it.
                mHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * Each bound row gets its own instance carrying that row's path, widgets, message and
     * position, while the player state it acts on lives in the outer class.
     */
    private class AudioPlayButtonclickListener implements View.OnClickListener {
        private String mFilePath;
        private ZKMessage mZkMessage;
        private ZalteriaSeekBar mSeekBar;
        private ZalteriaTextView mTimeTextView;
        private ImageButton mPlayButton;
        private int mPosition;
        private boolean mIsVoiceMail;

        public AudioPlayButtonclickListener(String filePath, ImageButton playButton, final ZalteriaSeekBar seekBar,
                                            final ZalteriaTextView timeTextView, final ZKMessage message,
                                            final int currentPm, final boolean isVoiceMail) {
            mFilePath = filePath;
            mPlayButton = playButton;
            mSeekBar = seekBar;
            mTimeTextView = timeTextView;
            mZkMessage = message;
            mPosition = currentPm;
            mIsVoiceMail = isVoiceMail;
        }

        public void onClick(View v) {
            // A row with no attachment path does nothing on tap.
            if (mFilePath == null) {
                return;
            }

            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    // Tapping the playing row pauses it and stops the progress loop without
                    // releasing the player, so a later tap resumes from the same position.
                    if (mFilePath.equalsIgnoreCase(mCurrentPlayPath)) {
                        mMediaPlayer.pause();
                        mPlayButton.setBackgroundResource(R.drawable.play);
                        mIsPaused = true;
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        return;
                    } else {
                        // Another clip is playing: stop and release it, then reset the old row's
                        // button by position, which is still the old row's because
                        // mCurrentPlayingPosition is only reassigned below.
                        stopaudioPlayer();

                        NewConversationAdapter.ViewHolder viewHolder =
                                mAudioViewUpdateListener.getViewAtPosition(mCurrentPlayingPosition);
                        if (viewHolder != null) {
                            ImageButton imageButton = viewHolder.playButton;
                            if (imageButton != null) {
                                imageButton.setBackgroundResource(R.drawable.play);
                            }
                        }
                    }
                } else {
                    // A paused player on a different path falls through to closeMediaPlayer so the
                    // tapped clip starts fresh.
                    if (mIsPaused && mFilePath.equalsIgnoreCase(mCurrentPlayPath)) {
                        /*
                         * Start the audio if on puase and start progressbar
                         * thread.
                         */
                        mMediaPlayer.start();
                        mPlayButton.setBackgroundResource(R.drawable.pause);
                        updateProgressBar();
                        return;
                    }
                    closeMediaPlayer();

                }
            }

            // A file whose duration cannot be read, or reads as 0 ms, is not played, and the
            // button stays as it was.
            if (getTotalDurationInMs(mFilePath) == 0) {
                return;
            }

            mIsPaused = false;

            mPlayButton.setBackgroundResource(R.drawable.pause);

            mMediaPlayer = new MediaPlayer();
            mCurrentPlayPath = mFilePath;
            mCurrentPlayingPosition = mPosition;

            try {
                // Voicemail plays on the call stream and everything else on the music stream; the
                // stream type is set before setDataSource and prepare.
                if (mIsVoiceMail) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                } else {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mMediaPlayer.setDataSource(mFilePath);
                // prepare blocks until the file is ready, so start can follow immediately.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                LocalLog.verbose("MMM", "mIsVoiceMail : " + mIsVoiceMail);
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Uses this listener's button and position, so the finished row is reset
                        // even if another row is tapped later.
                        mPlayButton.setBackgroundResource(R.drawable.play);

                        NewConversationAdapter.ViewHolder viewHolder =
                                mAudioViewUpdateListener.getViewAtPosition(mPosition);
                        if (viewHolder != null) {
                            ZalteriaSeekBar seekBar = viewHolder.seekBar;
                            if (seekBar != null) {
                                seekBar.setProgress(100);
                                seekBar.setEnabled(false);
                                seekBar.getThumb().mutate().setAlpha(0);
                            }
                        }
                        // Releasing here also ends the update loop, because the Runnable only
                        // reposts while the player is non-null.
                        closeMediaPlayer();
                        if (isSelfDestroy(mZkMessage)) {
                            waitAndDelete(mZkMessage);
                        }
                    }
                });

                // Attaches the seek listener to the seek bar passed in at bind time, then enables
                // the bar and shows the thumb on the row looked up by position.
                setCurrentPlayingDetail(mSeekBar, mTimeTextView);

                NewConversationAdapter.ViewHolder viewHolder =
                        mAudioViewUpdateListener.getViewAtPosition(mPosition);
                if (viewHolder != null) {
                    ZalteriaSeekBar seekBar = viewHolder.seekBar;
                    if (seekBar != null) {
                        seekBar.setEnabled(true);
                        seekBar.getThumb().mutate().setAlpha(255);
                    }
                    TextView textView = viewHolder.audioTime;
                    if (textView != null) {
                        textView.setText(DateUtils.formatElapsedTime(0));
                    }
                }
                mIsCurrentDelfDestroyAudio = isSelfDestroy(mZkMessage);
                updateProgressBar();

            } catch (IllegalArgumentException e) {
                // Any failure while setting up or starting resets the button to play and releases
                // the player, clearing the current path.
                handlePlayError();
            } catch (IllegalStateException e) {
                handlePlayError();
            } catch (IOException e) {
                handlePlayError();
            } catch (SecurityException e) {
                handlePlayError();
            }
        }

        private void handlePlayError() {
            mPlayButton.setBackgroundResource(R.drawable.play);
            closeMediaPlayer();
        }


    }

    public AudioConversationItem(Activity activity, OnAudioViewListener onAudioViewListener) {
        mActivity = activity;
        mAudioViewUpdateListener = onAudioViewListener;
    }


    /**
     * Reads the duration metadata in milliseconds; an empty or null path, any exception, or a
     * value that is not all digits (including one too large for an int) gives 0, and the retriever
     * is released in all cases.
     */
    private long getTotalDurationInMs(String orginalFilePath) {

        if (TextUtils.isEmpty(orginalFilePath)) {
            return 0;
        }

        long retVal = 0;
        MediaMetadataRetriever meta = new MediaMetadataRetriever();
        try {
            meta.setDataSource(orginalFilePath);
            String duration = meta
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
                retVal = Integer.parseInt(duration);
            }
        } catch (Exception e) {
        } finally {
            try {
                meta.release();
            } catch (Exception e) {
            }
        }
        return retVal;
    }

    /**
     * Truncates to whole seconds; for example, 125400 ms gives 125, and any non-positive duration
     * gives 0.
     */
    private long getTotalDurationInSec(String orginalFilePath) {
        long totalDurationInMs = getTotalDurationInMs(orginalFilePath);
        if (totalDurationInMs <= 0) {
            return 0;
        }

        return (int) TimeUnit.MILLISECONDS.toSeconds(totalDurationInMs);
    }


    /**
     * The row label falls back to the clip's full length, which is why mCurrentPlayPath is cleared
     * only after that label is written.
     */
    public void closeMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        NewConversationAdapter.ViewHolder viewHolder =
                mAudioViewUpdateListener.getViewAtPosition(mCurrentPlayingPosition);
        if (viewHolder != null) {
            ZalteriaSeekBar seekBar = viewHolder.seekBar;

            if (seekBar != null) {
                seekBar.setProgress(0);
                seekBar.setEnabled(false);
                seekBar.getThumb().mutate().setAlpha(0);
            }

            TextView textView = viewHolder.audioTime;
            if (textView != null) {
                textView.setText(DateUtils.formatElapsedTime(getTotalDurationInSec(mCurrentPlayPath)));
            }

        }

        mCurrentPlayPath = null;
    }

    private void stopaudioPlayer() {
        // Only a playing player is stopped and released; a paused or absent one is left untouched
        // here.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            closeMediaPlayer();
        }
    }

    /**
     * Set the seekBar and text view listeners.
     *
     * @param currentSeekBar
     * @param currentTextView
     */
    private void setCurrentPlayingDetail(final ZalteriaSeekBar currentSeekBar,
                                         final ZalteriaTextView currentTextView) {

        // The update task is removed while the user drags the thumb, so its writes do not fight
        // the drag, and restarted when the drag ends.
        currentSeekBar.setEnabled(true);
        currentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            /**
             * When user starts moving the progress handler
             * */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // remove message Handler from updating progress bar
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            /**
             * When user stops moving the progress handler
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (mMediaPlayer != null) {
                    int totalDuration = mMediaPlayer.getDuration();
                    // The seek target comes from the bar's 0 to 100 progress scaled to the
                    // player's duration.
                    int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

                    // forward or backward to certain seconds
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo(currentPosition);
                    }
                }
                // update timer progress again
                updateProgressBar();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });
    }

    /**
     * The extra thread only schedules a Timer task, so deleteMessage runs on the Timer's thread
     * after about 500 ms, not on the thread that called this method.
     */
    private void waitAndDelete(final ZKMessage message) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        mAudioViewUpdateListener.deleteMessage(message);
                    }
                }, 500);
            }
        };
        t.start();
    }


    /**
     * A message self-destroys only when its valid-for value is positive and it was sent by someone
     * else.
     */
    private boolean isSelfDestroy(ZKMessage message) {
        int selfdestroy = message.getValidFor();
        if (selfdestroy > 0
                && ZKMessage.SenderType.Others == message.getSenderType()) {
            return true;
        }
        return false;
    }


    /**
     * When isValid is false, only the time label and seek bar are reset, and no click listener is
     * installed.
     */
    public void updateAudioView(final ZKMessage currentMessage,
                                final ImageButton playButton, final ZalteriaSeekBar zalteriaSeekBar,
                                final ZalteriaTextView audioTextView, boolean isValid, final int currentPm, boolean isVoiceMail) {
        if (isValid) {
            String imagePath = currentMessage.getAttachment();
            if (!TextUtils.isEmpty(imagePath)) {

                // If this row holds the current clip, it shows the player's live state and
                // reattaches the seek listener, since a rebound row gets new widgets.
                if (imagePath.equalsIgnoreCase(mCurrentPlayPath)) {
                    playButton.setBackgroundResource(mMediaPlayer != null && mMediaPlayer.isPlaying()
                            ? R.drawable.pause : R.drawable.play);
                    if (mMediaPlayer != null) {
                        final long currentDuration = mMediaPlayer.getCurrentPosition();
                        final long totalDuration = mMediaPlayer.getDuration();
                        int percent = getProgressPercentage(currentDuration, totalDuration);
                        zalteriaSeekBar.setProgress(percent);
                        zalteriaSeekBar.getThumb().mutate().setAlpha(255);
                        zalteriaSeekBar.setEnabled(true);

                        audioTextView.setText(DateUtils.formatElapsedTime(
                                (int) TimeUnit.MILLISECONDS.toSeconds(currentDuration)));
                        setCurrentPlayingDetail(zalteriaSeekBar, audioTextView);
                    }
                } else {
                    // Any other row shows its clip's full length and a disabled, thumbless seek
                    // bar at zero.
                    final String totalDuration =
                            DateUtils.formatElapsedTime(getTotalDurationInSec(imagePath));
                    audioTextView.setText(totalDuration);
                    playButton.setBackgroundResource(R.drawable.play);
                    zalteriaSeekBar.setProgress(0);
                    zalteriaSeekBar.setEnabled(false);
                    zalteriaSeekBar.getThumb().mutate().setAlpha(0);
                    zalteriaSeekBar.invalidate();
                }
                // A fresh listener replaces any earlier one on the button, so the button always
                // acts on the message most recently bound to it.
                playButton.setOnClickListener(new AudioPlayButtonclickListener(imagePath, playButton,
                        zalteriaSeekBar, audioTextView, currentMessage, currentPm, isVoiceMail));
            }
        } else {
            audioTextView.setText(DateUtils.formatElapsedTime(0));
            zalteriaSeekBar.setProgress(0);
            zalteriaSeekBar.getThumb().mutate().setAlpha(0);
            zalteriaSeekBar.invalidate();
        }

    }

    public void updateProgressBar() {
        // Callers that have not removed the task first add a second posting of it alongside any
        // already queued.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }


    /**
     * Function to get Progress percentage
     *
     * @param currentDuration
     * @param totalDuration
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // Divides as double and truncates; for example, 45000 of 60000 ms gives 75, and 0 of 0
        // gives NaN, which intValue turns into 0.
        Double percentage = (double) 0;

        // calculating percentage
        percentage = (((double) currentDuration) / totalDuration) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     *
     * @param progress
     * @param totalDuration
     * @return current duration in milliseconds
     */
    public int progressToTimer(int progress, int totalDuration) {
        // Works in whole seconds, so the result is a multiple of 1000 ms; for example, progress 50
        // of 125400 ms gives 125 s, then 62.5 truncated to 62, then 62000 ms.
        totalDuration = totalDuration / 1000;
        int currentDuration = (int) (((progress / 100.0)) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }


    /**
     * Releases the player, which also ends the progress updates and resets the current row.
     */
    public void onDestroy() {
        closeMediaPlayer();
    }

    /**
     * getViewAtPosition may return null, and every caller in this class checks for that before
     * touching the row's widgets.
     */
    public interface OnAudioViewListener {
        void deleteMessage(ZKMessage message);

        NewConversationAdapter.ViewHolder getViewAtPosition(int position);
    }

}
