/*
 * Lets the user pick between the default voice mail and a custom recorded greeting for the active
 * profile, record a WAV greeting, play it back, and publish it to the profile. onCreateView tags
 * each clickable view with an integer, and onClick switches on that tag to choose the action
 * before calling updateScreen. updateScreen shows or hides the sections based on the profile's
 * setting and the flags mCustomVoiceMailEnabled and mIsRecording. Recording runs through
 * WavRecorder states in startStopRecording, which is triggered by a key-up on the record control
 * or by the recorder's time limit. Playback uses a MediaPlayer, and a Handler refreshes the seek
 * bar and elapsed time every 100 ms. mCurrentProfile is only set in onResume, so onClick and
 * updateScreen depend on onResume having run.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.core.app.ActivityCompat;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.WavRecorder;
import com.belbelio.android.util.WavRecorder.RecordListener;
import com.belbelio.android.util.WavRecorder.RecordState;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaProgressButton;
import com.belbelio.android.widget.ZalteriaProgressButton.KeyClickListener;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.GreenButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.Profile.VoiceMailSetting;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProfileSetVoiceMailFragment extends
        BaseFragment implements OnClickListener,
        RecordListener, KeyClickListener {

    /**
     * Integer tags set with setTag on clickable views; onClick and onZalteriaKeyclick unbox the
     * tag to decide what was pressed.
     */
    private static final int TAG_ROW_1 = 1;
    private static final int TAG_ROW_2 = 2;
    private static final int TAG_ROW_RECORD_BTN = 3;
    private static final int TAG_AUDIO_CANCEL_BUTTON = 13;
    private static final int TAG_AUDIO_RECORD_LAYOUT = 14;
    private static final int TAG_AUDIO_PLAY_BUTTON = 14;

    private RelativeLayout mFirstLayout;
    private RelativeLayout mSecondLayout;

    private ZalteriaTextView mFirstViewTxt;
    private ZalteriaTextView mSecondViewTxt;

    private ImageView mFirstImage;
    private ImageView mSecondImage;
    private RelativeLayout mAudioActionLayout;
    private RelativeLayout mRecordLayout;
    private ZalteriaButton mAudioCancel;
    private ImageButton mPlayButton;
    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;

    private ImageButton mSpeakerButton;
    private ZalteriaSeekBar mSeekBar;
    private ZalteriaTextView mPlayerTime;
    private Button mRecordButton;
    private Profile mCurrentProfile;

    private int mTextColor;
    private int mSubTextColor;
    /**
     * Set when the user picks the custom row; while the profile's setting is still Default, this
     * flag alone makes updateScreen show the custom section.
     */
    private boolean mCustomVoiceMailEnabled = false;

    private WavRecorder mRecorder;
    private ZalteriaProgressButton mAudioRecord;
    private Button mAudioPost;
    /**
     * Chooses the record panel over the record button in updateScreen; it is set by the record
     * button and cleared by resetRecording and by publishing.
     */
    private boolean mIsRecording = false;

    /**
     * Null when nothing is loaded; a new player is built per playback in onClick and released by
     * stopAudioPlayer, including on completion.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Play, seek and speaker are toggled together; callers that want play usable but seeking
     * locked call mSeekBar.setEditable(false) afterwards.
     */
    private void enableMediaPlayer(boolean enable) {
        mPlayButton.setEnabled(enable);
        mSeekBar.setEditable(enable);
        mSpeakerButton.setEnabled(enable);
    }

    public static Bundle getBundle() {
        Bundle data = new Bundle();
        data.putInt("id", 39);
        return data;
    }

    /**
     * Reads the duration metadata string and parses it as milliseconds, e.g. "61234" gives 61234.
     * Returns 0 for an empty path, missing or non-digit metadata, or any exception, including a
     * value too large for parseInt. The retriever is released in finally, and a failing release is
     * swallowed.
     */
    private long getTotalDurationInMs(String orginalFilePath) {
        long total = 0;
        if (TextUtils.isEmpty(orginalFilePath) == false) {
            MediaMetadataRetriever mp = new MediaMetadataRetriever();
            try {
                mp.setDataSource(orginalFilePath);
                String val = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (TextUtils.isEmpty(val) == false && TextUtils.isDigitsOnly(val)) {
                    total = Integer.parseInt(val);
                }
            } catch (Exception ex) {
            } finally {
                try {
                    mp.release();
                } catch (Exception ex) {
                }
            }
        }
        return total;
    }

    /**
     * Acts only while playing. It sets mIsPaused so the next play tap resumes this player instead
     * of building a new one, and it removes the update task so the seek bar stops moving.
     */
    private void pausePlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayButton.setImageDrawable(mPlayDrawable);
            mIsPaused = true;
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }

    /**
     * Leaves play enabled but seeking locked, zeroes the bar, releases the player and shows 00:00.
     * Because the player becomes null, the resume branch in onClick cannot be taken afterwards
     * even if mIsPaused is still true.
     */
    private void resetMediaPlayer() {
        enableMediaPlayer(true);
        mSeekBar.setEditable(false);
        mSeekBar.setProgress(0);
        stopAudioPlayer();
        mPlayerTime.setText(DateUtils.formatElapsedTime(0));
        mPlayButton.setImageDrawable(mPlayDrawable);
    }

    /**
     * Returns the record control to its start state and disables posting. The recorder's output
     * path is not changed here; startStopRecording sets a new one when the next recording starts.
     */
    private void resetRecording() {
        mRecorder.reinitialize();
        mIsRecording = false;
        mAudioRecord.setPercentageValue(0);
        mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_start_recording_button));
        mAudioPost.setClickable(false);
        mAudioPost.setEnabled(false);
    }

    /**
     * Installs the drag handling. While the thumb is held, the update task is removed so it does
     * not overwrite the user's position. On release, the percentage is converted to milliseconds
     * and the player seeks there. onProgressChanged is left empty, so setProgress calls from the
     * update task never cause a seek.
     */
    private void setCurrentPlayingDetail(ZalteriaSeekBar seekbar) {
        seekbar.setEnabled(true);
        OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The update task is removed before updateProgressBar posts it again, so only one
                // refresh loop runs.
                mHandler.removeCallbacks(mUpdateTimeTask);
                // update timer progress again
                if (mMediaPlayer != null) {
                    int totalDuration = mMediaPlayer.getDuration();
                    int currentPosition =
                            progressToTimer(seekBar.getProgress(), totalDuration);
                    // seek the player to the selected position
                    if (mMediaPlayer != null) {
                        mMediaPlayer.seekTo(currentPosition);
                    }
                }
                // Called even when no player exists; the runnable then does nothing and does not
                // reschedule itself.
                updateProgressBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }
        };

        seekbar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Creates the temporary storage folder if it is missing. The file is named with the current
     * milliseconds plus .wav, so each new recording gets its own file.
     */
    private void setOutputFilePath() {
        String uniqueMediaFolder = ZalteriaSDK.getTemporaryStorageFolder();
        // Create folder is not exists
        File folder = new File(uniqueMediaFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String absoluateFilePath = uniqueMediaFolder + File.separator + System.currentTimeMillis() + ".wav";

        mRecorder.setOutputPath(absoluateFilePath);
    }

    /**
     * Toggles recording based on the recorder's state. INITIALIZING or STOPPED starts a fresh
     * recorder on a new file, pausing and locking playback. ERROR replaces the recorder and leaves
     * the controls ready for a re-record. Any other state stops the current recording and unlocks
     * play and post.
     */
    private void startStopRecording() {
        if (RecordState.INITIALIZING == mRecorder.getState() ||
                RecordState.STOPPED == mRecorder.getState()) {
            // Release existing one
            mRecorder.reinitialize();

            // A new recorder with its own listener and path is created for each take, so an
            // earlier recording's file is never reused as the output.
            mRecorder = WavRecorder.create();
            mRecorder.setListener(this);
            setOutputFilePath();
            pausePlayer();
            enableMediaPlayer(false);
            mAudioRecord.showProgress();
            mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_stop_button));
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);
            // The progress button's maximum is on the same scale as the second count that
            // onProcess passes to setPercentageValue.
            int maxVal = getMaxRecordTime();
            mAudioRecord.setMaxVlaue(maxVal);

            // prepare must come before start on the recorder.
            mRecorder.prepare();
            mRecorder.start();
        } else if (RecordState.ERROR == mRecorder.getState()) {
            mRecorder.release();
            mRecorder = WavRecorder.create();
            mRecorder.setListener(this);
            setOutputFilePath();
            enableMediaPlayer(true);
            mSeekBar.setEditable(false);
            mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_rerecord_button));
            mAudioRecord.hideProgress();
            // Post is enabled here, but its listener only publishes when the recorder's state is
            // STOPPED.
            mAudioPost.setClickable(true);
            mAudioPost.setEnabled(true);
        } else {
            // Reached while recording, either from a second key-up or from onMaxTimeReached.
            mRecorder.stop();
            enableMediaPlayer(true);
            mSeekBar.setEditable(false);
            mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_rerecord_button));
            mAudioRecord.hideProgress();
            mAudioPost.setClickable(true);
            mAudioPost.setEnabled(true);
        }
    }

    /**
     * stop is only called on a playing player, but release and nulling happen whenever a player
     * exists. Callbacks are removed even when no player exists.
     */
    private void stopAudioPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * defaultOption is true only when the profile's setting is Default and the user has not picked
     * the custom row. For example, setting Default plus a tap on row 2 gives false, which
     * highlights row 2 and shows the audio actions. Within the custom section, mIsRecording picks
     * the record panel. Otherwise the record button is shown, and the player is enabled only when
     * the profile has a voice mail path.
     */
    private void updateScreen() {
        boolean defaultOption = true;
        if (mCurrentProfile.getVoiceMailSetting() == VoiceMailSetting.Default) {
            if (!mCustomVoiceMailEnabled) {
                defaultOption = true;
            } else {
                defaultOption = false;
            }
        } else {
            defaultOption = false;
        }

        // Default voice mail option
        mFirstViewTxt.setTextColor(defaultOption ? mTextColor : mSubTextColor);

        // Custom voice mail option
        mSecondViewTxt.setTextColor(!defaultOption ? mTextColor : mSubTextColor);

        // Default image
        mFirstImage.setVisibility(defaultOption ? View.VISIBLE : View.GONE);

        // Custom image
        mSecondImage.setVisibility(!defaultOption ? View.VISIBLE : View.GONE);

        // Audio Action layout
        mAudioActionLayout.setVisibility(!defaultOption ? View.VISIBLE : View.GONE);

        if (!defaultOption) {
            if (mIsRecording) {
                mRecordLayout.setVisibility(View.VISIBLE);
                mRecordButton.setVisibility(View.GONE);
            } else {
                mRecordLayout.setVisibility(View.GONE);
                mRecordButton.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(mCurrentProfile.getVoiceMailPath())) {
                    enableMediaPlayer(false);
                } else {
                    enableMediaPlayer(true);
                }
                mRecordButton.setText(VykeUtils.getString(R.string.AUDIO_Record_new));
            }
        } else {
            mRecordButton.setVisibility(View.GONE);
            mRecordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Truncates the ratio times 100. For example, 15000 of 60000 gives 25. With a total of 0, the
     * double division yields NaN, which intValue turns into 0, or Infinity, which becomes
     * Integer.MAX_VALUE.
     */
    public int getProgressPercentage(long currentDuration,
            long totalDuration) {

        double percentage = (double) currentDuration / totalDuration * 100;

        return (new Double(percentage)).intValue();
    }

    /**
     * Caches the selected and unselected text colors used by updateScreen.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mTextColor = VykeUtils.getResources().getColor(R.color.text_color);
        mSubTextColor = VykeUtils.getResources().getColor(R.color.sub_text_color);

    }

    /**
     * Dispatches on the view's Integer tag. Every branch that does not return early ends in
     * updateScreen.
     */
    @Override
    public void onClick(View v) {
        switch ((Integer) v.getTag()) {
        case TAG_ROW_1:
            // Default is selected
            resetMediaPlayer();
            resetRecording();
            mCustomVoiceMailEnabled = false;
            mCurrentProfile.enableDefaultVoiceMail();
            break;
        case TAG_ROW_2:
            // If storage permissions are missing, it requests them with request code 10 and
            // returns without changing the selection, so the user must tap the row again after
            // granting them.
            List<String> permissionToRequest = PermissionUtils.getMissingStoragePermissions(getActivity());
            if (!permissionToRequest.isEmpty()) {
                String[] permissions = permissionToRequest.toArray(new String[permissionToRequest.size()]);
                ActivityCompat.requestPermissions(getActivity(), permissions, 10);
                return;
            }
            mCustomVoiceMailEnabled =   true;

            String filePath = mCurrentProfile.getVoiceMailPath();
            // Choosing custom clears any custom voice mail path already stored on the profile.
            if (!TextUtils.isEmpty(filePath)) {
                mCurrentProfile.setCustomVoiceMail(null);
            }
            break;
        case TAG_ROW_RECORD_BTN:
            // Only flips the flag; updateScreen then swaps the record button for the record panel.
            mIsRecording = true;
            break;
        case TAG_AUDIO_CANCEL_BUTTON:
            resetRecording();
            break;
        case TAG_AUDIO_PLAY_BUTTON:
            String audioFilePath = mCurrentProfile.getVoiceMailPath();
            // With no stored file there is nothing to play, so the play button is disabled.
            if (TextUtils.isEmpty(audioFilePath)) {
                mPlayButton.setEnabled(false);
            } else {
                // An existing player is paused if it is playing and resumed if it was paused.
                // Otherwise control falls through to build a new player.
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        pausePlayer();
                        return;
                    } else if (mIsPaused) {
                        // Start player
                        mMediaPlayer.start();
                        mPlayButton.setImageDrawable(mPauseDrawable);
                        updateProgressBar();
                        return;
                    }
                }
                // A zero duration means the file is empty, unreadable or has no duration metadata,
                // so playback is skipped and the controls are left untouched.
                long audioLength = getTotalDurationInMs(audioFilePath);
                if (audioLength == 0) {
                    return;
                }
                mIsPaused = false;
                mPlayButton.setImageDrawable(mPauseDrawable);
                // The player is prepared synchronously on this thread before start.
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(audioFilePath);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    // On completion, the bar is filled to 100, seeking is locked and the player is
                    // released, so the next tap builds a new player.
                    OnCompletionListener listener = new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mPlayButton.setImageDrawable(mPlayDrawable);
                            mSeekBar.setProgress(100);
                            mSeekBar.setEditable(false);
                            stopAudioPlayer();
                        }
                    };
                    mMediaPlayer.setOnCompletionListener(listener);
                    setCurrentPlayingDetail(mSeekBar);
                    mSeekBar.setEditable(true);
                    mPlayerTime.setText(DateUtils.formatElapsedTime(0));
                    updateProgressBar();

                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ex) {
                    resetMediaPlayer();
                }
            }
            break;
        }

        updateScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mRecorder and mMediaPlayer across configuration changes;
        // onCreateView relies on this by only creating a recorder when none exists.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the returned view is not attached to the container here.
        View layout = inflater.inflate(R.layout.fragment_profile_set_voice_mail, null);

        mPlayDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_play_music,
                VykeUtils.getColorById(R.color.voice_mail_record_item_color));
        mPauseDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_stop_music,
                VykeUtils.getColorById(R.color.voice_mail_record_item_color));

        // First option
        mFirstLayout = RelativeLayout.class.cast(layout.findViewById(R.id.voice_mail_row_1));
        mFirstViewTxt = ZalteriaTextView.class.cast(layout.findViewById(R.id.voice_mail_row_1_txt));
        mFirstImage = ImageView.class.cast(layout.findViewById(R.id.voice_mail_row_1_img));

        // Second option
        mSecondLayout = RelativeLayout.class.cast(layout.findViewById(R.id.voice_mail_row_2_top));
        mAudioActionLayout = RelativeLayout.class.cast(layout.findViewById(R.id.audio_action_layout));
        mSecondViewTxt = ZalteriaTextView.class
                .cast(layout.findViewById(R.id.voice_mail_row_2_txt));
        mSecondImage = ImageView.class
                .cast(layout.findViewById(R.id.voice_mail_row_2_img));

        int rightTickColor = VykeUtils.getColorById(R.color.voice_mail_tick_icon_color);
        Drawable drawable = ThemeManager.getTintedDrawable(R.drawable.g_tile_tick, rightTickColor);
        mFirstImage.setImageDrawable(drawable);

        drawable = ThemeManager.getTintedDrawable(R.drawable.g_tile_tick, rightTickColor);
        mSecondImage.setImageDrawable(drawable);

        mPlayButton = ImageButton.class.cast(layout.findViewById(R.id.play_actions));
        mPlayButton.setImageDrawable(mPlayDrawable);
        mSpeakerButton = ImageButton.class.cast(layout.findViewById(R.id.speaker));
        drawable = ThemeManager.getTintedDrawable(R.drawable.ic_speaker,
                VykeUtils.getColorById(R.color.voice_mail_record_item_color));
        mSpeakerButton.setImageDrawable(drawable);
        mSeekBar = ZalteriaSeekBar.class.cast(layout.findViewById(R.id.seek_bar));
        mRecordButton = Button.class.cast(layout.findViewById(R.id.record));
        mPlayerTime = ZalteriaTextView.class.cast(layout.findViewById(R.id.player_time));

        mAudioCancel = (ZalteriaButton) layout.findViewById(R.id.audio_cancel);
        mAudioCancel.setTag(TAG_AUDIO_CANCEL_BUTTON);
        mAudioCancel.setOnClickListener(this);

        mRecordLayout = RelativeLayout.class.cast(layout.findViewById(R.id.record_layout));

        mFirstLayout.setOnClickListener(this);
        mSecondLayout.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);

        mFirstLayout.setTag(TAG_ROW_1);
        mSecondLayout.setTag(TAG_ROW_2);
        mRecordButton.setTag(TAG_ROW_RECORD_BTN);
        mPlayButton.setTag(TAG_AUDIO_PLAY_BUTTON);

        // On the first view creation only; a retained instance keeps its existing recorder and
        // output path.
        if (mRecorder == null) {
            mRecorder = WavRecorder.create();
            mRecorder.setListener(this);
            setOutputFilePath();
        }

        RelativeLayout audioRecord = RelativeLayout.class.cast(layout.findViewById(R.id.audio_record_layout));

        mAudioPost = Button.class.cast(layout.findViewById(R.id.audio_post));
        GreenButtonDrawable greendrawable =
                new GreenButtonDrawable(mActivity);
        VykeUtils.setBackgroundCompat(mAudioPost, greendrawable.getStateDrawable());
        audioRecord.setTag(TAG_AUDIO_RECORD_LAYOUT);
        // A plain click on the record layout toggles recording directly; key-up events reach
        // onZalteriaKeyclick through mAudioRecord.
        audioRecord.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startStopRecording();
            }
        });

        // This is the same seek_bar view as mSeekBar; it stays non-editable until playback starts.
        ZalteriaSeekBar playerTime = ZalteriaSeekBar.class.cast(layout.findViewById(R.id.seek_bar));
        playerTime.setEditable(false);

        mAudioRecord = ZalteriaProgressButton.class.cast(layout.findViewById(R.id.audio_start));
        mAudioRecord.setKeyClickListener(audioRecord, this);
        int maxVal = getMaxRecordTime();
        mAudioRecord.setMaxVlaue(maxVal);

        // Publishes only a finished recording (state STOPPED). It stores the recorder's output
        // path as the profile's custom voice mail, then resets the player and the recording
        // controls.
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (RecordState.STOPPED == mRecorder.getState()) {
                    resetMediaPlayer();
                    mIsRecording = false;
                    // Publish recording
                    String path = mRecorder.getOutputPath();
                    mCurrentProfile.setCustomVoiceMail(path);
                    resetRecording();
                    updateScreen();
                }
            }
        };

        mAudioPost.setOnClickListener(listener);
        mAudioPost.setClickable(false);
        mAudioPost.setEnabled(false);
        mAudioRecord.setPercentageValue(0);
        mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_start_recording_button));
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
        stopAudioPlayer();
    }

    @Override
    public void onMaxTimeReached() {
        startStopRecording();
        mAudioRecord.setPercentageValue(0);
    }

    @Override
    public void onProcess(int second) {
        mAudioRecord.setPercentageValue(second);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        updateScreen();
    }

    @Override
    public void onZalteriaKeyclick(View v, boolean up) {
        int buttonNumber = 0;
        try {
            // A missing tag makes the unboxing throw NullPointerException, and the event is
            // ignored.
            buttonNumber = (int) v.getTag();
        } catch (NullPointerException ex) {
            return;
        }

        // Only the release (up) of the record layout toggles recording, so one press does not
        // start and stop it twice.
        if (!up || buttonNumber != TAG_AUDIO_RECORD_LAYOUT) {
            return;
        }

        startStopRecording();
    }

    /**
     * Works in whole seconds. For example, progress 50 with a total of 61500 ms gives 61 s, then
     * 30.5 truncated to 30, returning 30000 ms. The result is always a multiple of 1000.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) (((double) progress) / 100 * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Acts only while recording, and discards the take through reinitialize rather than stop.
     */
    public void stopRecording() {
        if (mRecorder != null) {
            if (RecordState.RECORDING == mRecorder.getState()) {
                mRecorder.reinitialize();
            }
        }
    }

    // Handler to update UI timer, progress bar etc,.
    private Handler mHandler = new Handler();
    /**
     * Set by pausePlayer and cleared when a new player starts; it lets the play tap resume the
     * existing player.
     */
    private boolean mIsPaused = false;

    /**
     * Updates the seek bar and the elapsed time while playing
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 100 ms only while a player exists, so nulling the player and
            // removing callbacks in stopAudioPlayer ends the loop.
            if (mMediaPlayer != null) {
                long totalDuration = mMediaPlayer.getDuration();
                long currentDuration = mMediaPlayer.getCurrentPosition();

                // Updating progress bar
                int progress = (getProgressPercentage(currentDuration,
                        totalDuration));

                try {
                    mSeekBar.setProgress(progress);
                } catch (Exception ex) {}

                // For example, 75400 ms becomes 75 s, which formatElapsedTime shows as 01:15.
                int currentSec = (int) (currentDuration / 1000);
                mPlayerTime.setText(DateUtils.formatElapsedTime(currentSec));

                // Run again after 100 milliseconds
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Update timer on seekbar
     * */
    public void updateProgressBar() {
        // The first refresh runs 100 ms later, after which the task keeps reposting itself.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private int getMaxRecordTime() {
        // Used as the progress button's maximum both at view creation and at each recording start.
        return 60;
    }

}
