/*
 * Drives the message composer panel of a chat screen: it binds the tab buttons, text and SMS
 * editors, send button, voice recorder controls and expiry ("snap") toggle found in a supplied
 * view, and turns user input into outgoing messages on a Zalteria chat. Clicks arrive through
 * onClick and onZalteriaKeyclick, which dispatch on integer view tags to updateTab, the send paths
 * or the recorder. Sends go through sendTextMessage or sendAudioMessage, which first create the
 * chat for a new message, build it with ChatMessageBuilder using the shared mExpireSeconds, and
 * then hand off to doActionAfterSend. The host must forward onResume, onPause and onDestroy so
 * typing state is closed and per-chat drafts are saved and restored, and its
 * ViewActionListener.canEnableSendButton gates every non-text tab.
 */
package com.belbelio.android.ui.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.CreateNewMsgActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MsgLocationShareActivity;
import com.belbelio.android.ui.activity.ShareContactActivity;
import com.belbelio.android.ui.fragments.MediaSelectionDialogFragment;
import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VoiceRecorder;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaProgressButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.GreenButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CreateMsgView implements View.OnClickListener, VoiceRecorder.RecordListener,
        ZalteriaProgressButton.KeyClickListener {

    private static final String TAG = CreateMsgView.class.getName();

    /**
     * View tags for controls other than tabs; they start at 10 so they never collide with the TAB_
     * values 0 to 6, which lets onClick dispatch both kinds of view in a single switch on the tag.
     */
    private static final int TAG_SEND_BUTTON = 10;
    private static final int TAG_AUDIO_RECORD_BUTTON = 11;
    private static final int TAG_AUDIO_POST_BUTTON = 12;
    private static final int TAG_AUDIO_CANCEL_BUTTON = 13;
    private static final int TAG_AUDIO_RECORD_LAYOUT = 14;
    private static final int TAG_SNAP_CHAT = 15;
    private static final int TAG_SNAP_IMAGE = 16;
    private static final int TAG_SNAP_TEXT = 17;

    /**
     * Default recording cap in seconds, used whenever no expiry is chosen; it is also the progress
     * button's maximum, since onProcess feeds it elapsed seconds.
     */
    private static final int MAX_RECORD_TIME = 60;

    /**
     * Tab identifiers double as the tags of the tab buttons, so a click on a button passes its tab
     * straight into updateTab.
     */
    private static final int TAB_TEXT = 0;
    private static final int TAB_CAMERA = 1;
    private static final int TAB_GALLERY = 2;
    private static final int TAB_EMOJI = 3;
    private static final int TAB_SOUND = 4;
    private static final int TAB_VCF = 5;
    private static final int TAB_LOCATION = 6;

    /**
     * Notified when the text editor is clicked.
     */
    public interface OnTextEditorTouchChange {
        public void editorOnTouch();
    }

    /**
     * Callbacks the host screen supplies; the composer asks it for recipients and sender profile,
     * whether sending is allowed, and tells it when to close or refresh its list.
     */
    public interface ViewActionListener {
        
        public void checkAndClose();

        public void updateListOnResume();

        public void moveToListFocus();

        public boolean isForShare();

        public ArrayList<Participant> getParticipants();
        
        /**
         * Checked by updateTab, updateSendButton, checkEnable and the text watcher; while it
         * returns false only the text tab can be selected and the send button stays disabled.
         */
        public boolean canEnableSendButton();

        /**
         * Get profile to send sms.
         * 
         * @return Profile
         */
        public Profile getProfile();

    }

    private View mView;
    private Activity mActivity;
    /**
     * Selects the SMS layout with its own editor and send button instead of the chat input, and
     * makes sendTextMessage send an SMS with a sender alias.
     */
    private boolean mIsForSMS;
    /**
     * Null until a chat exists; for a new message it is filled in by createChatForNewMessage at
     * send time, and every send path returns early while it is still null.
     */
    private Chat mZkChat;
    private LinearLayout mAudioView;
    private VoiceRecorder mAudioRecordManager;
    private EditText mTextMessageEditor;
    private ViewActionListener mActionListener;
    private OnTextEditorTouchChange mOnTextEditorTouchChange;
    /**
     * Tab currently shown; updateSendButton reads it to force the text tab back when sending is
     * not allowed.
     */
    private int mCurrentTab = TAB_TEXT;
    /**
     * Set only by the SMS send button after a successful send; read by callers through
     * hasAnyOutboundMsgSent.
     */
    private boolean mHasAnyOutboundMsgSent = false;
    /**
     * Marks a message to a chat that does not exist yet: sends create the chat, typing
     * notifications are suppressed, and launched pickers return a result instead of starting
     * plainly.
     */
    private final boolean mIsNewMsg;
    /**
     * True between sending the composing chat state and the matching finished state, so each state
     * is sent once per typing burst rather than on every keystroke.
     */
    private boolean mIsTyping = false;
    /**
     * Message lifetime in seconds; -1 means no expiry, and 3, 5 or 9 come from the expiry dialog.
     * It is passed to every built message and also caps recording length.
     */
    private int mExpireSeconds = -1;
    /**
     * Pending task that reports typing as finished after a pause; replaced on each edit while
     * typing and cancelled when typing state is closed early.
     */
    private Timer mTypingTimer = null;

    private ImageButton mTextButton;
    private ImageButton mCameraButton;
    private ImageButton mGalleryButton;
    private ImageButton mAudioButton;
    private ImageButton mVCFButton;
    private ImageButton mLocationButton;
    private ImageButton mSendButton;
    private RelativeLayout mAudioRecordLayout;
    private ZalteriaProgressButton mAudioRecord;
    private ZalteriaButton mAudioCancel;
    private ZalteriaButton mAudioPost;
    private RelativeLayout mSnapChatButton;
    private ImageView mSnapChatImage;
    private ZalteriaTextView mSnapChatText;
    private ZalteriaEditText mSmsTextEditor;

    /**
     * Convenience form for an existing conversation: it delegates with isNewMsg set to false.
     */
    public CreateMsgView(ViewActionListener actionListener, View view, Activity activity,
            Chat chat, boolean forSms) {
        this(actionListener, view, activity, chat, false, forSms);
    }

    public CreateMsgView(ViewActionListener actionListener, View view,
            final Activity activity, Chat chat, boolean isNewMsg, boolean forSms) {
        // Fetches the credit balance up front when none is cached yet, so SMS credit checks have
        // data to use.
        if (AppState.getInstance().balanceInfo == null) {
            VykeUtils.refreshCreditBalance();
        }
        mActionListener = actionListener;
        mIsNewMsg = isNewMsg;
        mView = view;
        mActivity = activity;
        mZkChat = chat;
        mIsForSMS = forSms;
        mAudioRecordManager = new VoiceRecorder(this, mActivity);
        mAudioView = (LinearLayout) mView.findViewById(R.id.audio_view);
        mTextMessageEditor = (EditText) mView.findViewById(R.id.text_editor);
        mTextMessageEditor.addTextChangedListener(new SendMessageTextWatcher());
        // Gaining focus on the editor switches back to the text tab from any other tab; losing
        // focus dismisses the keyboard.
        mTextMessageEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (isFocus) {
                    if (mCurrentTab != TAB_TEXT) {
                        updateDefaultTab();
                    }
                } else {
                    hideKeypad();
                }
            }
        });

        // Only acts when a touch listener is registered; the host is told first, and the keyboard
        // opens 300 ms later through a Handler on the current thread, giving the host time to
        // react before the editor takes focus.
        mTextMessageEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTextEditorTouchChange != null) {
                    mOnTextEditorTouchChange.editorOnTouch();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openKeyPad(mActivity);
                        }
                    }, 300);
                }
            }
        });
        mTextButton = (ImageButton) mView.findViewById(R.id.msg_tab_text);
        mTextButton.setTag(TAB_TEXT);
        mTextButton.setOnClickListener(this);
        // The text tab button is hidden for the alternate brand, but the text tab itself stays the
        // default chosen by updateDefaultTab.
        if (VykeUtils.isAlternateBrand()) {
            mTextButton.setVisibility(View.GONE);
        }
        mCameraButton = (ImageButton) mView.findViewById(R.id.msg_tab_camera);
        mCameraButton.setTag(TAB_CAMERA);
        mCameraButton.setOnClickListener(this);
        mGalleryButton = (ImageButton) mView.findViewById(R.id.msg_tab_image);
        mGalleryButton.setTag(TAB_GALLERY);
        mGalleryButton.setOnClickListener(this);
        mAudioButton = (ImageButton) mView.findViewById(R.id.msg_tab_mic);
        mAudioButton.setTag(TAB_SOUND);
        mAudioButton.setOnClickListener(this);
        mVCFButton = (ImageButton) mView.findViewById(R.id.msg_tab_user);
        mVCFButton.setTag(TAB_VCF);
        mVCFButton.setOnClickListener(this);
        mLocationButton = (ImageButton) mView.findViewById(R.id.msg_tab_location);
        mLocationButton.setTag(TAB_LOCATION);
        mLocationButton.setOnClickListener(this);
        mSendButton = (ImageButton) view.findViewById(R.id.send_button);

        // The same tinted drawable is reused for the SMS send button below, so both send buttons
        // look alike.
        Drawable sendBtnBackground = ThemeManager.getTintedDrawable(R.drawable.msg_send_btn,
                VykeUtils.getColorById(R.color.send_button_color));
        mSendButton.setImageDrawable(sendBtnBackground);
        mSendButton.setTag(TAG_SEND_BUTTON);
        mSendButton.setOnClickListener(this);
        // Starts disabled; the text watcher or checkEnable enables it once there is text and
        // sending is allowed.
        updateSendButton(false);

        mAudioRecordLayout = (RelativeLayout) view.findViewById(R.id.audio_record_layout);
        mAudioRecordLayout.setTag(TAG_AUDIO_RECORD_LAYOUT);
        mAudioRecordLayout.setOnClickListener(this);

        mAudioRecord = (ZalteriaProgressButton) view.findViewById(R.id.audio_start);
        // Presses arrive through onZalteriaKeyclick with the layout view, whose
        // TAG_AUDIO_RECORD_LAYOUT tag is what that handler matches.
        mAudioRecord.setKeyClickListener(mAudioRecordLayout, this);
        // Sets the progress maximum to the 60-second default; startStopRecording resets it to the
        // current limit each time recording begins.
        mAudioRecord.setMaxVlaue(MAX_RECORD_TIME);

        mAudioCancel = (ZalteriaButton) view.findViewById(R.id.audio_cancel);
        mAudioCancel.setTag(TAG_AUDIO_CANCEL_BUTTON);
        mAudioCancel.setOnClickListener(this);

        mAudioPost = (ZalteriaButton) view.findViewById(R.id.audio_post);
        VykeUtils.setBackgroundCompat(mAudioPost, new GreenButtonDrawable(mActivity)
                .getStateDrawable());
        mAudioPost.setTag(TAG_AUDIO_POST_BUTTON);
        mAudioPost.setOnClickListener(this);

        mSnapChatButton = (RelativeLayout) view.findViewById(R.id.snap_chat_button);
        mSnapChatButton.setTag(TAG_SNAP_CHAT);
        mSnapChatButton.setOnClickListener(this);
        
        mSnapChatImage = (ImageView) view.findViewById(R.id.snap_chat_Image);
        mSnapChatImage.setTag(TAG_SNAP_IMAGE);
        mSnapChatImage.setOnClickListener(this);
        
        mSnapChatText = (ZalteriaTextView) view.findViewById(R.id.snap_chat_text);
        mSnapChatText.setTag(TAG_SNAP_TEXT);
        mSnapChatText.setOnClickListener(this);

        LinearLayout snap_chat_layout = (LinearLayout) view.findViewById(R.id.snap_chat_layout);
        LinearLayout message_input_layout = (LinearLayout) view
                .findViewById(R.id.message_input_layout);
        LinearLayout message_input_type_layout = (LinearLayout) view
                .findViewById(R.id.message_input_type_layout);
        LinearLayout create_sms_layout = (LinearLayout) view.findViewById(R.id.create_sms);
        // SMS mode hides the snap toggle and chat input rows and shows the separate SMS composer;
        // chat mode does the reverse. mSmsTextEditor is assigned only here, so it stays null in
        // chat mode.
        if (forSms) {
            ImageButton sendButton = (ImageButton) view.findViewById(R.id.sms_send_button);
            mSmsTextEditor = (ZalteriaEditText) view.findViewById(R.id.sms_text_editor);
            // When sharing, the SMS body is prefilled from a format string with the active profile
            // number prefixed by "+", for example "+" followed by the number digits.
            if (actionListener.isForShare()) {
                mSmsTextEditor.setText(String.format(VykeUtils
                        .getString(R.string.SMS_share_my_number_body), "+"
                        + ZalteriaSDK.getProfileManager().getActiveProfile().getProfileNumber()));
            }
            sendButton.setImageDrawable(sendBtnBackground);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		    // A SIM profile cannot send SMS when the resource flag for SIM PSTN is off; the user
		    // gets an explanatory dialog naming the app and nothing is sent.
		    if (forSms) {
                        final Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
                        final boolean sim_pstn_enabled = VykeUtils.getResources().getBoolean(R.bool.SIM_PROFILE__pstn__enable);
                        if (activeProfile != null && activeProfile.isSimProfile() && !sim_pstn_enabled) {
                            final String theapp = VykeUtils.getString(R.string.APP_name);
                            final String format = VykeUtils.getString(R.string.SIM_PROFILE__pstn__not_supported);
                            final String msg = String.format(format, theapp);
                            DialogUtils.createStringDialogFull(mActivity,
                                                              VykeUtils.getString(R.string.APP_name),
                                                              msg,
                                                              VykeUtils.getString(R.string.COMMON_ok), null, null, null);
                            return;
                        }
                    }
                    // Empty text is ignored; a send needs both SMS credit, checked by
                    // InviteHelper.ensureSmsCredit, and a successful sendTextMessage before the
                    // balance is refreshed, the outbound flag set, the editor cleared and the host
                    // asked to close.
                    String message = mSmsTextEditor.getText().toString();
                    if (!TextUtils.isEmpty(message)) {
                        if (InviteHelper.ensureSmsCredit(activity)) {
                            if (sendTextMessage(message)) {
                                VykeUtils.refreshCreditBalance();
                                mHasAnyOutboundMsgSent = true;
                                mSmsTextEditor.setText("");
                                if (mActionListener != null) {
                                    mActionListener.checkAndClose();
                                }
                            }
                        }
                    }
                }
            });
            snap_chat_layout.setVisibility(View.GONE);
            message_input_layout.setVisibility(View.GONE);
            message_input_type_layout.setVisibility(View.GONE);
            create_sms_layout.setVisibility(View.VISIBLE);
        } else {
            snap_chat_layout.setVisibility(View.VISIBLE);
            message_input_layout.setVisibility(View.VISIBLE);
            message_input_type_layout.setVisibility(View.VISIBLE);
            create_sms_layout.setVisibility(View.GONE);
        }
        // Applies the text tab as the starting state, which also hides the audio panel and resets
        // all tab icons.
        updateDefaultTab();
        
        // On tablets hosted in MainMenuItemsActivity both editors get at least three lines; the
        // null check on mSmsTextEditor covers chat mode, where it is never assigned.
        if(mActivity instanceof MainMenuItemsActivity){
            MainMenuItemsActivity act = ((MainMenuItemsActivity) mActivity);
            if(act.isTablet()){
                if(mTextMessageEditor != null){
                    mTextMessageEditor.setMinLines(3);
                }
                if(mSmsTextEditor != null){
                    mSmsTextEditor.setMinLines(3);
                }
            }
        }
    }

    private void clearTypingTimer() {
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }
    }

    /**
     * Runs on every send while mIsNewMsg is set. A share uses the SIM profile when creating the
     * chat; otherwise the listener's participants are used directly. A negative id means creation
     * failed, leaving mZkChat unchanged so the caller's null check stops the send.
     */
    private void createChatForNewMessage() {
        if (mIsNewMsg) {
            ArrayList<Participant> participants = mActionListener.getParticipants();
            long chatID;
            if (mActionListener.isForShare()) {
                chatID = ChatParticipants.createChatWithParticipants(participants, mActivity,
                        mIsForSMS, ZalteriaSDK.getProfileManager().getSimProfile());
            } else {
                chatID = ChatParticipants.createChat(participants, mActivity,
                        mIsForSMS);
            }
            if (chatID >= 0) {
                mZkChat = ZalteriaSDK.getIMManager().getChatById(chatID);
            }
        }
    }

    /**
     * Only new messages get follow-up: a share records that someone was invited, otherwise the new
     * conversation is opened; the hosting activity is then finished unless it is the main menu
     * screen, which hosts the composer as part of its own layout.
     */
    private void doActionAfterSend(long chatId) {
        if (mIsNewMsg) {
            if (mActionListener.isForShare()) {
                AppPreferences.getInstance().putBoolean("is_somebody_invited", true);
            } else {
                ChatParticipants.openConversation(mActivity, chatId, mIsForSMS);
            }
            if (!(mActivity instanceof MainMenuItemsActivity)) {
                mActivity.finish();
            }
        }

    }

    /**
     * Returns false after requesting any missing media permissions with REQUEST_CODE_504, letting
     * updateTab fall back to the text tab. Otherwise shows the media picker, passing -1 as chat id
     * when no chat exists yet, plus the gallery flag, expiry, new-message flag and participants.
     * The activity must be a FragmentActivity for the cast to hold.
     */
    private boolean getImage(boolean isGallery) {
        List <String> missingPermissions = PermissionUtils.getMissingMediaPermissions(mActivity);
        if(!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, missingPermissions.toArray(new String[missingPermissions.size()]), PermissionUtils.REQUEST_CODE_504);
            return false;
        } else {
            FragmentManager fragmentManager = ((FragmentActivity)mActivity).getSupportFragmentManager();
            MediaSelectionDialogFragment mediaSelectionDialogFragment = new MediaSelectionDialogFragment();
            mediaSelectionDialogFragment.setArguments(MediaSelectionDialogFragment.getBundle(mZkChat != null ? mZkChat.getId() : -1, isGallery, mExpireSeconds, mIsNewMsg, mActionListener.getParticipants()));
            mediaSelectionDialogFragment.show(fragmentManager, "select_media");
            return true;
        }
    }

    /**
     * With expiry off the cap is 60 seconds; with an expiry of 5 the recording is cut at 5
     * seconds, so a recording never outlasts the message's lifetime.
     */
    private int getMaxRecordTime() {
        if (mExpireSeconds == -1) {
            return MAX_RECORD_TIME;
        } else {
            return mExpireSeconds;
        }
    }

    /**
     * Used to hide the Keypad.
     */
    public void hideKeypad() {
        if (mTextMessageEditor != null && mActivity != null) {
            InputMethodManager manager = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(mTextMessageEditor.getWindowToken(), 0);
        }
    }

    /**
     * Reports whether an SMS was sent through this composer; the chat send button does not set
     * this flag.
     */
    public boolean hasAnyOutboundMsgSent() {
        return mHasAnyOutboundMsgSent;
    }

    @Override
    public void onClick(View v) {
        // Views without a tag make the Integer unboxing throw NullPointerException, which is
        // caught and treated as a click to ignore.
        int tag = -1;
        try {
            tag = (Integer) v.getTag();
        } catch (NullPointerException e) {
            return;
        }
        switch (tag) {
            case TAB_TEXT:
            case TAB_CAMERA:
            case TAB_GALLERY:
            case TAB_EMOJI:
            case TAB_SOUND:
            case TAB_VCF:
            case TAB_LOCATION:
                updateTab(tag);
                break;
            case TAG_SEND_BUTTON:
                // Empty text sends nothing, but the host is still asked to close in either case.
                String text = mTextMessageEditor.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    sendTextMessage(text);
                }
                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }
                break;
            case TAG_AUDIO_RECORD_BUTTON:
                if (mAudioRecordManager.isRecording()) {
                    mAudioPost.setClickable(true);
                    mAudioPost.setEnabled(true);
                    mAudioRecordManager.stop();
                } else {
                    mAudioPost.setClickable(false);
                    mAudioPost.setEnabled(false);
                    mAudioRecordManager.start(getMaxRecordTime());

                }
                break;
            // Cancelling returns to the text tab, which stops any running recording and hides the
            // audio panel.
            case TAG_AUDIO_CANCEL_BUTTON:
                updateDefaultTab();
                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }
                break;
            // The recording is sent only once the recorder reports stopped; in every case the
            // panel then returns to the text tab, which discards the audio view.
            case TAG_AUDIO_POST_BUTTON:
                if (mAudioRecordManager.isStopped()) {
                    sendAudioMessage();
                    if (mActionListener != null) {
                        mActionListener.checkAndClose();
                    }
                }
                updateDefaultTab();
                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }
                break;
            // The snap button, its icon and its label share one handler, so a tap anywhere on the
            // toggle switches expiry off or opens the expiry dialog.
            case TAG_SNAP_CHAT:
            case TAG_SNAP_IMAGE:
            case TAG_SNAP_TEXT:
                updateSnapChat();
                break;
            default:
                break;
        }
    }

    /**
     * On Destrioying the view.
     */
    public void onDestroy() {
        // Recording is stopped before the text is read, and non-empty text from whichever editor
        // is active is saved as a draft keyed by the chat id; without a chat, as for an unsent new
        // message, no draft is kept.
        String text = "";
        stopRecording();
        if (mIsForSMS) {
            text = mSmsTextEditor.getText().toString();
        } else {
            text = mTextMessageEditor.getText().toString();
        }
        hideKeypad();
        if (mZkChat != null && !TextUtils.isEmpty(text)) {
            AppPreferences.getInstance().putString(mZkChat.getChatId(), text);
        }
    }

    /**
     * The recorder reports the time limit; calling startStopRecording while it still reports
     * recording takes the stop branch, enabling the post button, and the progress ring is reset to
     * 0.
     */
    @Override
    public void onMaxTimeReached() {
        startStopRecording();
        mAudioRecord.setPercentageValue(0);
    }

    /**
     * Calling on Pausing the view.
     */
    public void onPause() {
        // Closes any open typing state before the screen pauses, so the other side is not left
        // seeing a composing indicator.
        if (mZkChat != null && mIsTyping) {
            mZkChat.sendFinishedComposingChatState();
            mIsTyping = false;
            clearTypingTimer();
        }
        hideKeypad();
    }

    /**
     * Called with elapsed seconds; since the progress maximum was set to the recording cap in
     * seconds, the value maps directly onto the ring.
     */
    @Override
    public void onProcess(int second) {
        mAudioRecord.setPercentageValue(second);
    }

    /**
     * On resuming the view.
     */
    public void onResume() {
        // Typing state is reset, and a saved draft for this chat is loaded into the active editor
        // and then removed by storing null, so it is restored once only.
        mIsTyping = false;
        if (mZkChat != null) {
            String cachedText = AppPreferences.getInstance().getString(
                    mZkChat.getChatId(), null);
            if (!TextUtils.isEmpty(cachedText)) {
                if (mIsForSMS) {
                    mSmsTextEditor.setText(cachedText);
                } else {
                    mTextMessageEditor.setText(cachedText);
                }
                AppPreferences.getInstance().putString(mZkChat.getChatId(), null);
            }
        }
    }

    @Override
    public void onZalteriaKeyclick(View v, boolean isUp) {
        int tag = -1;
        try {
            tag = (Integer) v.getTag();
            // Only the release of the record button acts. Storage and then audio permission are
            // requested with codes 30 and 40; if either is not yet granted the press is dropped
            // and the user must press again after granting.
            if (isUp) {
                switch (tag) {
                    case TAG_AUDIO_RECORD_LAYOUT:
                        if (!PermissionUtils.requestStoragePermission(mActivity, 30)) {
                            return;
                        }
                        if (!PermissionUtils.requestRecordAudioPermission(mActivity, 40)) {
                            return;
                        }
                        startStopRecording();
                        break;
                    default:
                        break;
                }
            }
        } catch (NullPointerException e) {
            return;
        }

    }

    /**
     * Opens keypad for the editText.
     * 
     * @param activity
     */
    public void openKeyPad(Context activity) {
        // Requests focus first so the forced soft keyboard shows for this editor.
        if (mTextMessageEditor == null || activity == null) {
            return;
        }
        mTextMessageEditor.requestFocus();
        InputMethodManager keyboard = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(mTextMessageEditor, InputMethodManager.SHOW_FORCED);
    }

    /**
     * method to send the audio message
     */
    public void sendAudioMessage() {
        // May create the chat first for a new message; the recorder's output file is attached as
        // audio with the current expiry, and after sending the new-message follow-up runs.
        createChatForNewMessage();
        if (mZkChat == null) {
            return;
        }
        ChatMessageBuilder mMsgBuilder = new ChatMessageBuilder(mZkChat);
        mMsgBuilder.setAttachmentFile(mAudioRecordManager.getOutputPath(),
                ZKMessage.AttachmentType.AUDIO);
        mMsgBuilder.setValidFor(mExpireSeconds);
        mMsgBuilder.send();
        doActionAfterSend(mZkChat.getId());
    }
    
    /**
     * @return true if message sent successfully
     */
    public boolean sendTextMessage(String text) {
        // Returns false only when no chat exists or could be created; once the builder sends, it
        // returns true without any delivery result. In SMS mode the sender alias comes from the
        // SIM profile when sharing, otherwise from the listener's profile or the active profile.
        // The chat editor is cleared here, while the SMS button clears its own editor.
        createChatForNewMessage();
        if (mZkChat == null) {
            return false;
        }
        ChatMessageBuilder mMsgBuilder = new ChatMessageBuilder(mZkChat);
        mMsgBuilder.setBody(text);
        mMsgBuilder.setValidFor(mExpireSeconds);
        if (mIsForSMS) {
            mMsgBuilder.setChatType(Chat.ChatType.SMS);
            Profile profile;
            if (mActionListener.isForShare()) {
                profile = ZalteriaSDK.getProfileManager().getSimProfile();
            } else {
                if (mActionListener.getProfile() != null) {
                    profile = mActionListener.getProfile();
                } else {
                    profile = ZalteriaSDK.getProfileManager().getActiveProfile();
                }
            }
            mMsgBuilder.setSenderAlias(profile.getProfileNumber());
        } else {
            mMsgBuilder.setChatType(Chat.ChatType.IM);
        }
        mMsgBuilder.send();
        mTextMessageEditor.setText("");
        doActionAfterSend(mZkChat.getId());
        return true;
    }

    public void setOnTextEditorTouchChange(
            OnTextEditorTouchChange mOnTextEditorTouchChange) {
        this.mOnTextEditorTouchChange = mOnTextEditorTouchChange;
    }

    /**
     * Safe to call repeatedly: it only stops a recorder that is currently recording.
     */
    public void stopRecording() {
        if (mAudioRecordManager != null && mAudioRecordManager.isRecording()) {
            mAudioRecordManager.stop();
        }
    }

    /**
     * Entry points for the host to select the audio tab or return to the text tab; both pass
     * through updateTab and its gate.
     */
    public void updateAudioTab() {
        updateTab(TAB_SOUND);
    }

    public void updateDefaultTab() {
        updateTab(TAB_TEXT);
    }
    
    /**
     * Reschedules the finished-typing report 5000 ms after the latest edit. The task runs on the
     * Timer's thread, sends the finished state there, and clears mIsTyping on the UI thread so the
     * text watcher sees a consistent flag.
     */
    private void setTimerForFinishTyping() {
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }
        mTypingTimer = new Timer();
        final long FINISH_TYPING_TIME = 5000;
        TimerTask finishTypingTask = new TimerTask() {
            @Override
            public void run() {
                if (mZkChat != null) {
                    mZkChat.sendFinishedComposingChatState();
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mIsTyping = false;
                        }
                    });
                }
            }
        };
        mTypingTimer.schedule(finishTypingTask, FINISH_TYPING_TIME);     
    }

    /**
     * Offers 3, 5 and 9 seconds built from a localized unit word. Picking one stores it and shows
     * the active icon, the number and a red label; any other index sets expiry back to -1 and
     * leaves the toggle unchanged.
     */
    private void showExpiryTimeSelectDialog() {
        String seconds = VykeUtils.getString(R.string.COMMON_seconds);
        CharSequence[] expiryTimeList = {String.valueOf(3) + " " + seconds, String.valueOf(5) + " " + seconds, String.valueOf(9) + " " + seconds};
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(expiryTimeList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mExpireSeconds = 3;
                        break;
                    case 1:
                        mExpireSeconds = 5;
                        break;
                    case 2:
                        mExpireSeconds = 9;
                        break;

                    default:
                        mExpireSeconds = -1;
                        break;
                }
                if (mExpireSeconds > 0) {
                    mSnapChatImage.setImageResource(R.drawable.sc_mute_on);
                    mSnapChatText.setText(String.valueOf(mExpireSeconds));
                    mSnapChatText.setTextColor(Color.parseColor("#e13a20"));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Toggles recording. Stopping offers a re-record label, hides progress and enables posting;
     * starting shows progress, disables posting until stopped, and resets the progress maximum to
     * the current cap so a changed expiry applies to the next take.
     */
    private void startStopRecording() {
        if (mAudioRecordManager.isRecording()) {
            mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_rerecord_button));
            mAudioRecord.hideProgress();
            mAudioPost.setClickable(true);
            mAudioPost.setEnabled(true);

            mAudioRecordManager.stop();
        } else {
            mAudioRecord.showProgress();
            mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_stop_button));
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);
            int maxRecordTime = getMaxRecordTime();
            mAudioRecord.setMaxVlaue(maxRecordTime);
            mAudioRecordManager.start(maxRecordTime);
        }
    }

    /**
     * Enables or disables the send button according to the entered text.
     */
    public void checkEnable() {
        if(mActionListener.canEnableSendButton()) {
            String text = mTextMessageEditor.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                if (text.length() > 0) {
                    updateSendButton(true);
                } else {
                    updateSendButton(false);
                }
            }
        } else {
            updateSendButton(false);
        }
    }

    /**
     * Forces the text tab back if another tab is shown while sending is not allowed, then applies
     * the enabled state to both enabled and clickable.
     */
    private void updateSendButton(boolean enabled) {
        if (mCurrentTab != TAB_TEXT && !mActionListener.canEnableSendButton()) {
            updateTab(TAB_TEXT);
        }
        mSendButton.setEnabled(enabled);
        mSendButton.setClickable(enabled);
    }

    /**
     * Acts as an on/off switch: with expiry set it clears the value, label and icon; with expiry
     * off it asks for a duration.
     */
    private void updateSnapChat() {
        if(mExpireSeconds > 0){
            mExpireSeconds = -1;
            mSnapChatText.setText("");
            mSnapChatImage.setImageResource(R.drawable.sc_mute_off);
        } else {
            showExpiryTimeSelectDialog();
        }
    }

    /**
     * Ignored for any tab other than text unless the listener allows sending. Each tab needing a
     * permission requests it, then calls itself with TAB_TEXT and returns, so a denied tab leaves
     * the text tab active. Every branch also resets the other tabs' icons.
     */
    private void updateTab(int tab) {
        if (mActionListener.canEnableSendButton() || tab == TAB_TEXT) {
            mCurrentTab = tab;
            // The location icon is set on before the permission check; if permission is missing,
            // the recursive call to the text tab turns it off again.
            mLocationButton.setImageResource((TAB_LOCATION == tab) ? R.drawable.location_on : R.drawable.location_off);
            if (TAB_LOCATION == tab) {
                if (!PermissionUtils.hasLocationPermission(mActivity)) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionUtils.REQUEST_CODE_507);
                    updateTab(TAB_TEXT);
                    return;
                }
                // Opens the location picker, using request code 203 for a new message so a result
                // comes back, or a plain start for an existing chat, with -1 as chat id when no
                // chat exists.
                Intent intent = new Intent(mActivity, MsgLocationShareActivity.class);
                intent.putExtras(MsgLocationShareActivity.getBundle(mZkChat != null ? mZkChat.getId() : -1, mIsNewMsg, mActionListener.getParticipants()));
                if (mIsNewMsg) {
                    mActivity.startActivityForResult(intent, 203);
                } else {
                    mActivity.startActivity(intent);
                }
                mActionListener.updateListOnResume();
            }
            if (tab == TAB_TEXT) {
                mTextMessageEditor.requestFocus();
                mTextButton.setImageDrawable(ThemeManager.getThemedDrawable(R.drawable.emoji_on));
            } else {
                mTextButton.setImageResource(R.drawable.emoji_off);
            }
            // Camera and gallery both open the media picker through getImage; the selected tab's
            // icon is tinted with the button colour resource or the theme base colour, chosen by
            // the different-colour resource flag.
            if (TAB_CAMERA == tab) {
                if(!getImage(false)){
                    updateTab(TAB_TEXT);
                    return;
                }
                mActionListener.moveToListFocus();
                if (mActivity.getResources().getBoolean(R.bool.COMMON_is_different_color_button)) {
                    mCameraButton.setImageDrawable(VykeUtils.getTintedDrawable(R.drawable.camera_off, mActivity, ContextCompat.getColor(mActivity, R.color.msg_icon_color_button)));
                } else {
                    mCameraButton.setImageDrawable(VykeUtils.getTintedDrawable(R.drawable.camera_off, mActivity, ThemeManager.getThemeBaseColor()));
                }
                mActionListener.updateListOnResume();
            } else {
                mCameraButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.camera_off));
            }
            if (TAB_GALLERY == tab) {
                if(!getImage(true)){
                    updateTab(TAB_TEXT);
                    return;
                }
                mActionListener.moveToListFocus();
                mActionListener.updateListOnResume();
                if (mActivity.getResources().getBoolean(R.bool.COMMON_is_different_color_button)) {
                    mGalleryButton.setImageDrawable(VykeUtils.getTintedDrawable(R.drawable.image_off, mActivity, ContextCompat.getColor(mActivity, R.color.msg_icon_color_button)));
                } else {
                    mGalleryButton.setImageDrawable(VykeUtils.getTintedDrawable(R.drawable.image_off, mActivity, ThemeManager.getThemeBaseColor()));
                }
            } else {
                mGalleryButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.image_off));
            }
            // The sound tab needs storage permissions (REQUEST_CODE_505); it resets the recorder,
            // shows the audio panel with a zero progress and a start label, and keeps posting
            // disabled until a recording stops.
            if (TAB_SOUND == tab) {
                List<String> missingPermissions = PermissionUtils.getMissingStoragePermissions(mActivity);
                if(!missingPermissions.isEmpty()) {
                    ActivityCompat.requestPermissions(mActivity, missingPermissions.toArray(new String[missingPermissions.size()]), PermissionUtils.REQUEST_CODE_505);
                    updateTab(TAB_TEXT);
                    return;
                }
                mActionListener.moveToListFocus();
                mAudioRecordManager.reset();
                mAudioView.setVisibility(View.VISIBLE);
                mAudioPost.setClickable(false);
                mAudioPost.setEnabled(false);
                mAudioRecord.setPercentageValue(0);
                mAudioRecord.setCenterText(VykeUtils.getString(R.string.RECORDINGCONTROL_start_recording_button));
                if (mActivity.getResources().getBoolean(R.bool.COMMON_is_different_color_button)) {
                    mAudioButton.setImageDrawable(VykeUtils.getTintedDrawable(R.drawable.voice_off, mActivity, ContextCompat.getColor(mActivity, R.color.msg_icon_color_button)));
                } else {
                    mAudioButton.setImageDrawable(VykeUtils.getTintedDrawable(R.drawable.voice_off, mActivity, ThemeManager.getThemeBaseColor()));
                }
            } else {
                // Leaving the sound tab for any other tab stops a running recording and hides the
                // audio panel.
                mAudioButton.setImageResource(R.drawable.voice_off);
                stopRecording();
                mAudioView.setVisibility(View.GONE);

            }
            // Needs contacts permission (REQUEST_CODE_506); then opens the contact picker,
            // returning a result to CreateNewMsgActivity's contact request code for a new message.
            if (TAB_VCF == tab) {
                if (!PermissionUtils.hasContactsPermission(mActivity)) {
                    ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.READ_CONTACTS}, PermissionUtils.REQUEST_CODE_506);
                    updateTab(TAB_TEXT);
                    return;
                }
                mActionListener.moveToListFocus();
                Intent intent = new Intent(mActivity, ShareContactActivity.class);
                intent.putExtras(ShareContactFragment.getBundle(mZkChat != null ? mZkChat.getId() : -1, mIsNewMsg, mActionListener.getParticipants()));
                if (mIsNewMsg) {
                    mActivity.startActivityForResult(intent, CreateNewMsgActivity.INTENT_REQUEST_CODE_CONTACT);
                } else {
                    mActivity.startActivity(intent);
                }
                mVCFButton.setImageDrawable(ThemeManager.getThemedDrawable(R.drawable.user_off));
                mActionListener.updateListOnResume();
            } else {
                mVCFButton.setImageResource(R.drawable.user_off);
            }
        } 
    }

    /**
     * TextWatcher class for listening to the text change in the editText.
     *
     */
    private class SendMessageTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Only existing chats use the finish-typing timer, and only while composing has been
            // signalled, so each edit during typing pushes the finished report back by 5 seconds.
            if (!mIsNewMsg) {
                if (mIsTyping) {
                    setTimerForFinishTyping();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence aSequence, int aStart,
                int aBefore, int aCount) {
            if (aSequence != null) {
                String text = aSequence.toString();
                int length = text.length();
                // Typing notifications apply to existing chat conversations only, never to new
                // messages or SMS. The first character sends composing once; clearing the text
                // sends finished immediately and cancels the pending timer.
                if (mZkChat != null && !mIsNewMsg && !mIsForSMS) {
                    if ((length > 0) && !mIsTyping) {
                        mZkChat.sendComposingChatState();
                        mIsTyping = true;
                    } else if ((length == 0) && mIsTyping) {
                        mIsTyping = false;
                        mZkChat.sendFinishedComposingChatState();
                        clearTypingTimer();
                    }
                }

                // Empty text or a listener that disallows sending disables the button; for example
                // typing "hi" with sending allowed enables it, and deleting both characters
                // disables it again.
                if (length > 0 && mActionListener.canEnableSendButton()) {
                    updateSendButton(true);
                } else {
                    updateSendButton(false);
                }
            }

        }

    }

}
