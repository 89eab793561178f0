/*
 * Shows one chat message's image or video attachment full screen, looked up by the message and
 * chat ids passed in the fragment arguments. Images that others sent with a positive validity
 * period go into a plain ImageView with a seconds countdown that runs while a finger is held on
 * the image; releasing it, or a "List_Touch_UP" local broadcast, adds the elapsed viewing time to
 * the stored viewed time and deletes the message once that total reaches the validity period.
 * Other images go into a zoomable view, while videos show their preview and open in an external
 * player through a FileProvider URI. A file-transfer listener reloads the view 1.5 s after this
 * message's attachment download completes. The countdown state is shared through the timer and
 * mStartDestroyTime fields, which startCoundDown sets and stopCountDown clears.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belbelio.android.storage.SelfDestructionDao;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.SelfDestructManager;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.TouchImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MsgImageViewFragment extends BaseFragment implements SelfDestructManager.MessageChangeListener {

    /**
     * Argument keys written by getBundle and read back in onAttach.
     */
    public static final String INTENT_CURRENT_MSG_ID = "intent_current_msg_id";
    public static final String INTENT_CHAT_ID = "intent_chat_id";

    private TouchImageView mTouchImageView;

    private ImageButton mImageButton;

    private ImageView mNormalImage;

    /**
     * -1 marks a missing argument, and onAttach then finishes the activity.
     */
    private long mCurrentMsgId = -1, mCurrentChatId = -1;

    private OnAttachmentUpdateListener mAttachmentUpdateListener = null;

    private ZKMessage mZkMessage;

    /**
     * Set once the external player has been launched; onResume then closes the screen when the
     * user comes back from a video sent by others.
     */
    private boolean mIsVideoSeen;

    /**
     * Repeating countdown timer created in startCoundDown and cancelled and nulled in
     * stopCountDown; null while no countdown runs.
     */
    private Timer timer;

    /**
     * Persists the viewed time in milliseconds per message id, so viewing spread over several
     * presses adds up.
     */
    private SelfDestructionDao mTableDAO;

    private ZalteriaTextView mSelfDestructionTimer;

    private ProgressBar mProgressBar;

    /**
     * True when a video was already downloaded at view creation, so a broadcast does not close the
     * screen.
     */
    private boolean mDontCloseView = false;

    /**
     * Wall-clock milliseconds at which the running countdown began, 0 when none runs;
     * deleteMessageForSelfDestroy uses it for the elapsed time and the last countdown tick checks
     * it to skip deletion after a stop.
     */
    private long mStartDestroyTime = 0L;

    /**
     * Receives the "List_Touch_UP" local broadcasts registered in onAttach and handles them like
     * lifting the finger off a self-destructing image.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || mZkMessage == null) {
                return;
            }
            if (mZkMessage.getAttachmentType() == ZKMessage.AttachmentType.IMAGE) {
                // Viewed time must be recorded before stopCountDown resets mStartDestroyTime to 0,
                // otherwise the elapsed time would count as zero.
                deleteMessageForSelfDestroy(true);
                stopCountDown();
            }
            if (!mDontCloseView) {
                mActivity.finish();
            }
        }
    };


    /**
     * With the check, adds the time since the countdown started to the stored viewed time and
     * deletes the message once the total reaches validFor seconds, otherwise saves the total.
     * Example: validFor 10, stored 4000 ms, held 3500 ms gives 7500 < 10000, so 7500 is saved; a
     * later 2600 ms press gives 10100 and the message is deleted. Without the check it deletes at
     * once, as the final countdown tick needs.
     */
    private void deleteMessageForSelfDestroy(boolean isCheckValidForCondition) {
        if (isCheckValidForCondition) {
            long currentTime = System.currentTimeMillis();
            long timeElapsed = mStartDestroyTime > 0 ? (currentTime - mStartDestroyTime) : 0;
            long viewedTime = mTableDAO.getViewedTime(mZkMessage.getId()) + timeElapsed;
            if ((mZkMessage.getValidFor() * 1000) <= viewedTime) {
                SelfDestructManager.getInstance().deleteMessageById(mZkMessage, mCurrentChatId);
            } else {
                mTableDAO.updateViewedTime(mZkMessage.getId(), viewedTime);
            }
        } else {
            SelfDestructManager.getInstance().deleteMessageById(mZkMessage, mCurrentChatId);
        }
    }

    /**
     * Builds the argument bundle that onAttach expects.
     */
    public static Bundle getBundle(long msgId, long chatId) {
        Bundle args = new Bundle();
        args.putLong(INTENT_CURRENT_MSG_ID, msgId);
        args.putLong(INTENT_CHAT_ID, chatId);
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered once per fragment instance and unregistered in onDestroy.
        if (mAttachmentUpdateListener == null) {
            mAttachmentUpdateListener = new OnAttachmentUpdateListener();
            ZalteriaSDK.getIMManager().registerFileTransferListener(mAttachmentUpdateListener);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) {
            mCurrentMsgId = args.getLong(INTENT_CURRENT_MSG_ID, -1);
            mCurrentChatId = args.getLong(INTENT_CHAT_ID, -1);
        }
        // finish only asks the activity to close; this method keeps running, so mZkMessage may
        // stay null, which onCreateView answers by returning no view.
        if (mCurrentMsgId == -1 || mCurrentChatId == -1) {
            mActivity.finish();
        }
        mZkMessage = InnerAPI.getIMManager().queryMessageById(mCurrentMsgId);
        if (mZkMessage == null) {
            mActivity.finish();
        }
        // Registered against the attaching activity and unregistered in onDetach.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("List_Touch_UP"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mTableDAO = new SelfDestructionDao();
        SelfDestructManager.getInstance().addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The save item is offered only for own messages or messages without self-destruction; a
        // self-destructing message from others gets an empty menu.
        if (mZkMessage != null && ((ZKMessage.SenderType.Others != mZkMessage.getSenderType())
                || mZkMessage.getValidFor() <= 0)) {
            inflater.inflate(R.menu.msg_media_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.save);
            menuItem.setIcon(ThemeManager.getTintedDrawable(R.drawable.ic_save_download,
                    VykeUtils.getColorById(R.color.transparent_toolbar_menu_icon_color)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mZkMessage == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.msg_imgae_view, null);
        mTouchImageView = (TouchImageView) view.findViewById(R.id.image);
        mImageButton = (ImageButton) view.findViewById(R.id.video_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mNormalImage = (ImageView) view.findViewById(R.id.normalImage);
        mSelfDestructionTimer = view.findViewById(R.id.self_destruction_time);
        mSelfDestructionTimer.setVisibility(View.GONE);
        mNormalImage.setVisibility(View.GONE);
        if (mZkMessage.getAttachmentType() == ZKMessage.AttachmentType.IMAGE) {
            // Self-destructing image from others: shown in the plain view rather than the zoomable
            // one, with the countdown driven by SelfDestTouchListener.
            if (mZkMessage.getValidFor() > 0 && mZkMessage.getSenderType() == ZKMessage.SenderType.Others) {
                mSelfDestructionTimer.setVisibility(View.VISIBLE);
                // If the file is local, it is decoded and the countdown starts right away;
                // otherwise "-" and a spinner stay until the transfer listener calls
                // waitAndLoadImage.
                if (isDownLoaded(mZkMessage)) {
                    mNormalImage.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachment()));
                    startCoundDown();
                } else {
                    mSelfDestructionTimer.setText("-");
                    mProgressBar.setVisibility(View.VISIBLE);
                    mZkMessage.downloadAttachment();
                }
                mNormalImage.setVisibility(View.VISIBLE);
                mTouchImageView.setVisibility(View.GONE);
                mNormalImage.setOnTouchListener(new SelfDestTouchListener());
            } else {
                // Other images are decoded straight into the zoomable view with no countdown.
                mTouchImageView.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachment()));
            }

            mImageButton.setVisibility(View.GONE);

        } else {
            // Videos show their preview image, and both the preview and the play button open the
            // external player.
            mImageButton.setVisibility(View.VISIBLE);
            mTouchImageView.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachmentPreview()));
            mTouchImageView.setOnTouchListener(null);
            mTouchImageView.setOnClickListener(new VideoViewClickListener());

            mImageButton.setOnClickListener(new VideoViewClickListener());

            if (!isDownLoaded(mZkMessage)) {
                mProgressBar.setVisibility(View.VISIBLE);
                mZkMessage.downloadAttachment();
            } else {
                // An already downloaded video keeps the screen open when a broadcast arrives.
                mDontCloseView = true;
            }
        }

        return view;
    }

    @Override
    public void onDeletedOneMsg(long msgId) {
        // SelfDestructManager callback; closes the screen when this message is deleted, including
        // by this fragment's own deletion.
        if (msgId == mCurrentMsgId) {
            if (mActivity != null) {
                mActivity.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mAttachmentUpdateListener) {
            ZalteriaSDK.getIMManager().unregisterFileTransferListener(mAttachmentUpdateListener);
        }
        stopCountDown();
        SelfDestructManager.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bitmaps held by both image views once the view hierarchy is gone.
        if (null != mTouchImageView) {
            VykeUtils.recycleViewTree(mTouchImageView);
        }
        if (null != mNormalImage) {
            VykeUtils.recycleViewTree(mNormalImage);
        }
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; every other item is handled as the save action.
        if (item.getItemId() == android.R.id.home) {
            mActivity.finish();
        } else {
            // No local file yet, so the event is consumed without saving.
            if (mZkMessage.getAttachment() == null) {
                return true;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File src = new File(mZkMessage.getAttachment());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The copy goes to the public Downloads folder, named with the app name, an underscore
            // and the original file name.
            File output = new File(dir, VykeUtils.getAppName() + "_" + src.getName());
            FileUtils.copyFile(src.getPath(), output.getPath());

            // Asks the media scanner to index the copy so gallery apps list it.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri contentUri = Uri.fromFile(output);
            mediaScanIntent.setData(contentUri);
            mActivity.sendBroadcast(mediaScanIntent);
            showCustomToast();
            mActivity.finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mZkMessage != null) {
            // Only a received video reacts here: once the player has been launched, returning to
            // this fragment closes the screen.
            if (ZKMessage.SenderType.Others == mZkMessage.getSenderType()) {
                if (ZKMessage.AttachmentType.IMAGE == mZkMessage.getAttachmentType()) {
                    mZkMessage.getValidFor();
                } else if (ZKMessage.AttachmentType.VIDEO == mZkMessage.getAttachmentType()) {
                    if (mIsVideoSeen) {
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateView() {
    }

    /**
     * Returns true when a local path is known; otherwise it starts a download as a side effect and
     * returns false.
     */
    private boolean isDownLoaded(ZKMessage message) {
        String attachemtHtmpl = message.getAttachment();
        if (attachemtHtmpl != null) {
            return true;
        }
        message.downloadAttachment();
        return false;
    }

    private void openViewFile() {
        try {
            mZkMessage.getAttachmentInBackground(new Callbacks.ResultCallback<String>() {
                @Override
                public void onResult(final String mediaPath) {
                    // The fragment may be detached by the time the background result arrives.
                    Activity mainActivity = mActivity;
                    if (mainActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPath != null) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File f = new File(mediaPath);
                                if (f.exists()) {

                                    if (mZkMessage.getValidFor() > 0) {
                                        Chat chat = ZalteriaSDK.getIMManager().getChatById(mCurrentChatId);
                                        SelfDestructManager.getInstance().scheduleDeletion(mZkMessage, chat);
                                    }

                                    // FileProvider needs a provider declared in the manifest with
                                    // this package-name-plus-".provider" authority.
                                    Uri msgattachmentUri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider",
                                            f);
                                    intent.setDataAndType(msgattachmentUri, "video/*");
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    mActivity.startActivity(intent);
                                    mIsVideoSeen = true;
                                }
                            } else {
                                mZkMessage.downloadAttachment();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class VideoViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openViewFile();
        }
    }

    /**
     * Only completion does work; the other callbacks post empty runnables.
     */
    private class OnAttachmentUpdateListener implements FileTransferListener {

        @Override
        public void onFileTransferProgress(final FileTransfer operation) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onFileTransferStarted(final FileTransfer operation) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onFileTransferFail(final FileTransfer operation, ZKFileTransferException exception) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }

        @Override
        public void onFileTransferComplete(final FileTransfer operation) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener sees every transfer, so only this message's download reloads
                    // the view.
                    if (operation.getMsgId() == mZkMessage.getId()) {
                        waitAndLoadImage();
                    }
                }
            });

        }
    }

    private void showCustomToast() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.custom_toast, null);
        Toast toast = new Toast(mActivity);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Waits 1500 ms on its own timer thread, then on the UI thread hides the spinner and shows the
     * image or opens the video. This timer is local, so stopCountDown does not cancel it.
     */
    private void waitAndLoadImage() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mProgressBar.setVisibility(View.GONE);
                        if (mZkMessage.getAttachmentType() == ZKMessage.AttachmentType.IMAGE) {
                            mNormalImage.setImageBitmap(BitmapFactory.decodeFile(mZkMessage.getAttachment()));
                            mNormalImage.setVisibility(View.VISIBLE);
                            mTouchImageView.setVisibility(View.GONE);
                            // The countdown runs only for self-destructing images from others.
                            if (mZkMessage.getSenderType() == ZKMessage.SenderType.Others
                                    && mZkMessage.getValidFor() > 0) {
                                startCoundDown();
                            }
                        } else if (mZkMessage.getAttachmentType() == ZKMessage.AttachmentType.VIDEO) {
                            openViewFile();
                        }
                    }
                });
            }
        }, 1500);
    }

    /**
     * Restarts the countdown from the stored viewed time. Example: validFor 10, viewed 4300 ms
     * gives remaining 5700 shown as "5s", and the first tick comes after 1000 - 300 = 700 ms, when
     * 10000 - 700 - 4300 = 5000 shows "5s" again, then one tick per second.
     */
    private void startCoundDown() {
        // Cancelling any earlier timer keeps repeated presses from running two countdowns.
        stopCountDown();
        long viewedTime = mTableDAO.getViewedTime(mZkMessage.getId());
        long remainingTime = (mZkMessage.getValidFor() * 1000) - viewedTime;
        // first tick is delayed so the countdown stays aligned to whole seconds
        long milliSecondTillCompleteSecond = 0;
        if (viewedTime != 0) {
            milliSecondTillCompleteSecond = 1000 - (viewedTime % 1000);
        }
        mSelfDestructionTimer.setVisibility(View.VISIBLE);
        mSelfDestructionTimer.setText((remainingTime / 1000) + "s");
        // Set before scheduling so the first tick measures from this start.
        mStartDestroyTime = System.currentTimeMillis();
        timer = new Timer();
        TimerTask countdownTask = new SecureMessageCount();
        timer.schedule(countdownTask, milliSecondTillCompleteSecond, 1000);
    }

    private void stopCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // 0 tells deleteMessageForSelfDestroy and the last tick that no countdown is running.
        mStartDestroyTime = 0L;
    }

    /**
     * Takes the viewed and total times once when constructed and computes the remaining time from
     * the wall clock on each tick instead of counting ticks. Runs on the timer thread, so every UI
     * change is posted to the UI thread.
     */
    private class SecureMessageCount extends TimerTask {

        private long mViewdTime = 0;
        private long mTotalTime = 0;

        public SecureMessageCount() {
            mViewdTime = mTableDAO.getViewedTime(mZkMessage.getId());
            mTotalTime = (mZkMessage.getValidFor() * 1000);
        }


        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Example: total 10000, viewed 4300 and 6000 ms since the start gives -300, so this is
            // the last run.
            final long remainingTime = mTotalTime - (currentTime - mStartDestroyTime) - mViewdTime;
            // Cancelling this task makes this the last run. Deletion and the timer cancel are
            // posted to the UI thread and skipped if the countdown was already stopped there.
            if (remainingTime <= 0) {
                cancel();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mStartDestroyTime != 0L) {
                            deleteMessageForSelfDestroy(false);
                            stopCountDown();
                        }
                    }
                });
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSelfDestructionTimer.setText((remainingTime / 1000) + "s");
                    }
                });
            }
        }
    }

    /**
     * Press and hold: ACTION_DOWN starts the countdown, and ACTION_UP records the viewed time,
     * stops the countdown and closes the screen. Returning true consumes every event so the
     * matching ACTION_UP reaches this listener.
     */
    private class SelfDestTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mZkMessage.getAttachmentType() == ZKMessage.AttachmentType.IMAGE) {
                    deleteMessageForSelfDestroy(true);
                    stopCountDown();
                    mActivity.finish();
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mZkMessage.getAttachmentType() == ZKMessage.AttachmentType.IMAGE) {
                    startCoundDown();
                }
            }
            return true;
        }
    }
}
