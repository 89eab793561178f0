/*
 * Drives the in-call screen. The constructor looks up every sub-view of the call layout once and
 * gives each clickable view an integer tag, and onClick turns those tags into calls on the
 * OnCallStateChange callback or into local toggles of mute, speaker, hold and keypad. Telephony
 * intents come in through handleTelephonyEvent, which updates the connected and hold flags and
 * passes end, busy and payment events to the same callback. The public setMode methods choose
 * which panels are visible for incoming, outgoing, connecting, in-call and redial states, and most
 * of them end with updateHoldView so the hold styling follows the current flags. DTMF characters
 * collect in one string, and that string also decides which header is shown.
 */
package com.belbelio.android.ui.view;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.contract.ScreenIds;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaCallProgressView;
import com.belbelio.android.widget.ZalteriaKeypadButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IATelephony;
import com.zalteria.sdk.android.internal.innerapi.IATelephonyHelper;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallIntentReader;

/**
 * One instance acts as both the plain click listener and the keypad button key listener, so every
 * tagged view reports back here. The constructor only wires views and disables the keypad option.
 * Contact name and number stay null until setContactDetails is called, so header code run earlier
 * treats the call as an unknown number.
 */
public class CallViewController implements View.OnClickListener, ZalteriaKeypadButton.KeyClickListener, ScreenIds {

    private static final String TAG = CallViewController.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Replies offered after declining or missing a call. onClick maps tags 29 to 33 to these
     * values in declaration order (29 is SEND_CALL_ME, 33 is TEXT_PLEASE) and passes them to
     * doActionOnBusyCall.
     */
    public enum CallBusyAction {
        SEND_CALL_ME, SEND_CUSTOM_MSG, SEND_AUDIO, WILL_CALL_BACK, TEXT_PLEASE
    }

    /**
     * Callback supplied by the screen owner. This class never controls the call itself; it reports
     * each user action and each forwarded telephony event here and reads the profile name back for
     * the status line.
     */
    public interface OnCallStateChange {
        /**
         * The result decides the layout: only true makes onClick switch to setModeCallConnecting,
         * and false leaves the incoming-call buttons in place.
         */
        boolean answerCall();

        void declineCall();

        void endCall();

        void muteCall(boolean muted);

        void userBusy(Intent intent);

        void callEnded();

        void callConnected();

        void holdCall(boolean toHold);

        void keyPadPressed(char ch);

        boolean isVirtualNumberCall();

        void setSpeakerEnabled(boolean isSpeakerOn);

        void doActionOnBusyCall(CallBusyAction action);

        void redial();

        String getProfileName();

        public void paymentRequired();

        void recordCall(boolean recordCall);
    }

    private String mContactNumber;

    private String mContactName;

    /**
     * The hold prefixes are built once from string resources as the label, a space, the dot symbol
     * and a space, so updateCallTime can append the running time directly, for example prefix
     * followed by "01:23".
     */
    private String mOnRemoteHoldString;

    private String mOnLocalHoldString;

    /**
     * Set by the hold button and by LOCAL_HOLD media events, and cleared by ACTIVE. It takes
     * priority over isRemoteCallHold in both updateHoldView and updateCallTime.
     */
    private boolean isLocalCallHold = false;

    /**
     * Set by REMOTE_HOLD and cleared by the next ACTIVE event. While true, onClick ignores keypad
     * digits and every option-pad button except the speaker.
     */
    private boolean isRemoteCallHold = false;

    private boolean isSpeakerOn = false;

    private boolean isCallMute = false;

    private boolean isCallRecording = false;

    private boolean mIsIncomingCall = false;

    /**
     * Becomes true only when a media-state event reports ACTIVE and is never reset here. Together
     * with isRemoteCallHold it gates DTMF input and most option-pad buttons.
     */
    private boolean isCallConnected;

    private OnCallStateChange mOnCallStateChange;

    private boolean isKnownNumber = false;

    /**
     * Marks an end that came from the end button or from event ordinal 15.
     * isCallEndedBeforeConnected reads it to tell a user hang-up apart from a call that never
     * connected.
     */
    private boolean isCallEndedByUser;

    /**
     * Every DTMF character sent during this call, in order. It is only ever appended to, so once
     * it is non-empty updateKeypadHeader keeps the number header in front.
     */
    private String mDTMFString = new String();

    /**
     * The two alternative headers. updateHeader and updateKeypadHeader always make one VISIBLE and
     * the other INVISIBLE rather than GONE, so the hidden one still keeps its layout space.
     */
    private ViewGroup mKnownCallHeader;

    private ViewGroup mUnknownCallHeader;

    private ViewGroup mOptionPadView;

    private ViewGroup mRedialView;

    /**
     * Written only by enableKeypad. The keypad option button opens the keypad only while this is
     * true.
     */
    private boolean isKeypadEnable = false;

    private ViewGroup mKeypadView;

    /**
     * True after setModeRedial and false after setModeIncomingCallView. It makes the answer button
     * redial, and it decides whether tag 30 also declines the call.
     */
    private boolean mIsRedialMode = false;

    private RelativeLayout mCallConnectingOverlay;

    private ZalteriaTextView mModeTv;

    private ViewGroup mCustomLoaderView;

    private ZalteriaCallProgressView mCustomLoader;


    private ImageView mCallHoldButtonImage;

    private ZalteriaTextView mCallHoldButtonText;

    private View viewEndCall, viewAnswerCall, btnDeclineCall;
    private ZalteriaTextView mAnswerTextView;
    private ImageView mAnswerImage, mMuteImg, mSpeakerImg;

    private Button btnHideKeypad;

    private ViewGroup rlHoldAlert;

    private ZalteriaRoundImageView ivContactImage;

    private ZalteriaAutoResizeTextView tvContactName, tvdialpadNumber, tvdialpadNumberTv;

    private ZalteriaTextView tvStatus, tvkeypadStatus, mCallMeText, mCustomText, mRecordVoice;
    private ImageView mLoadingImage;


    /**
     * Every view is looked up once here and later methods use these references without null
     * checks, so the layout passed in must contain all of these ids. The flag resets repeat the
     * field initialisers.
     */
    public CallViewController(View view, OnCallStateChange procy) {
        isLocalCallHold = false;
        isSpeakerOn = false;
        isCallMute = false;
        isCallConnected = false;
        isCallEndedByUser = false;
        isKnownNumber = false;
        isKeypadEnable = false;

        mOnLocalHoldString = VykeUtils.getString(R.string.CALL_on_hold) + " " + VykeUtils.getString(R.string.CALL_dot_symbol) + " ";
        mOnRemoteHoldString = VykeUtils.getString(R.string.CALL_have_put_you_on_hold) + " " + VykeUtils.getString(R.string.CALL_dot_symbol) + " ";
        mOnCallStateChange = procy;
        mRedialView = (ViewGroup) view.findViewById(R.id.incall_screen_busy_view);
        mOptionPadView = (ViewGroup) view.findViewById(R.id.incall_screen_optionpad_view);
        mKnownCallHeader = (ViewGroup) view.findViewById(R.id.incall_screen_callheader);
        mUnknownCallHeader = (ViewGroup) view.findViewById(R.id.incall_screen_keypadheader);
        rlHoldAlert = (ViewGroup) view.findViewById(R.id.rlHoldAlert);
        mKeypadView = (ViewGroup) view.findViewById(R.id.incall_screen_keypadpad_view);
        mCallConnectingOverlay = (RelativeLayout) view.findViewById(R.id.rl_call_connecting_overlay);
        // The add and record option-pad cells get the selected background here and nowhere else,
        // and this class attaches no click listener to them.
        mOptionPadView.findViewById(R.id.call_option_pad_layout_add).setBackgroundResource(R.drawable.btn_call_keypad_selected_bg);
        mOptionPadView.findViewById(R.id.call_option_pad_layout_record).setBackgroundResource(R.drawable.btn_call_keypad_selected_bg);
        mCustomLoaderView = (ViewGroup) view.findViewById(R.id.incall_screen_customloader_view);
        mCustomLoader = (ZalteriaCallProgressView) mCustomLoaderView.findViewById(R.id.incall_screen_call_status);
        mCallHoldButtonImage = (ImageView) view.findViewById(R.id.call_hold_button_image);
        mCallHoldButtonText = (ZalteriaTextView) view.findViewById(R.id.call_hold_button_text);
        viewEndCall = view.findViewById(R.id.incall_screen_endCall_layout);
        viewAnswerCall = view.findViewById(R.id.incall_screen_answerCall_layout);
        mAnswerTextView = (ZalteriaTextView) view.findViewById(R.id.answer_text_view);
        mAnswerImage = (ImageView) view.findViewById(R.id.answer_call_image);
        mMuteImg = (ImageView) view.findViewById(R.id.mute_icon);
        mMuteImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_call_mic_off, VykeUtils
                .getColorById(R.color.calling_icon_normal_color)));
        mSpeakerImg = (ImageView) view.findViewById(R.id.speaker_icon_img);
        mSpeakerImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_call_speaker_deselected, VykeUtils
                .getColorById(R.color.calling_icon_normal_color)));
        btnDeclineCall = view.findViewById(R.id.incall_screen_declineCall_layout);
        btnHideKeypad = (Button) view.findViewById(R.id.btnHideKeypad);

        // These tags must match the cases in onClick: 23 is end, 24 is hide keypad (which returns
        // to the in-call layout), 25 is answer or redial, and 26 is decline.
        setOnClickLisenerForView(23, viewEndCall);
        setOnClickLisenerForView(25, viewAnswerCall);
        setOnClickLisenerForView(26, btnDeclineCall);
        setOnClickLisenerForView(24, btnHideKeypad);
        ivContactImage = (ZalteriaRoundImageView) view.findViewById(R.id.call_header_ContactImage);
        tvContactName = (ZalteriaAutoResizeTextView) view.findViewById(R.id.call_header_ContactNametv);
        tvdialpadNumber = (ZalteriaAutoResizeTextView) view.findViewById(R.id.call_keypad_dialnumbertv);
        tvdialpadNumberTv = (ZalteriaAutoResizeTextView) view.findViewById(R.id.call_keypad_dial_number_tv);
        tvStatus = (ZalteriaTextView) view.findViewById(R.id.call_header_callduration_tv);
        tvkeypadStatus = (ZalteriaTextView) view.findViewById(R.id.call_keypad_callduration_tv);
        mCallMeText = (ZalteriaTextView) view.findViewById(R.id.call_me_text);
        mCustomText = (ZalteriaTextView) view.findViewById(R.id.custom_msg_text);
        mRecordVoice = (ZalteriaTextView) view.findViewById(R.id.record_voice_message);

        mLoadingImage = (ImageView) view.findViewById(R.id.loading_image);


        // Both wiring calls need the container fields assigned above. enableKeypad(false) runs
        // last so the keypad option starts dimmed until the owner enables it.
        initializeOptionPadView();
        initializeKeyPadView();

        enableKeypad(false);

    }

    /**
     * Flips the flag and tells the callback before repainting. Both icon states use the same
     * deselected speaker drawable and differ only in tint, and the option-pad cell background
     * follows the same flag.
     */
    private void doSpeakerAction() {
        isSpeakerOn = !isSpeakerOn;
        mOnCallStateChange.setSpeakerEnabled(isSpeakerOn);

        Drawable speaker_icon = isSpeakerOn ? ThemeManager.getTintedDrawable(
                R.drawable.icon_call_speaker_deselected, VykeUtils.getColorById(R.color.calling_icon_selected_color)) : ThemeManager.getTintedDrawable(
                R.drawable.icon_call_speaker_deselected, VykeUtils.getColorById(R.color.calling_icon_normal_color));

        mSpeakerImg.setImageDrawable(speaker_icon);
        setOptionPadButtonState(isSpeakerOn, R.id.call_option_pad_layout_speaker);

    }

    /**
     * Sets the bounds to the drawable's intrinsic size, which compound-drawable setters such as
     * TextView.setCompoundDrawables need before the drawable can be drawn.
     */
    private Drawable getDrawableUsingId(int id) {
        Drawable d = VykeUtils.getResources().getDrawable(id);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /**
     * Returns true only when the first contact matching mContactNumber has more than one phone
     * row. It returns false without contacts permission, on a null cursor, or when nothing
     * matches. For example, a contact with a mobile and a work number gives a count of 2, so
     * updateContactName shows the dialled number under the name.
     */
    private boolean hasMoreNumber() {
        if (!PermissionUtils.hasContactsPermission(VykeApplication.getInstance()))
            return false;
        String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts._ID};
        // The number is URI-encoded so characters such as '+' or '#' stay inside one path segment
        // of the lookup URI.
        Uri contact_uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mContactNumber));
        String contactId = null;
        if (contact_uri == null) {
            return false;
        }

        long conId = 0;
        boolean hasMoreNumbers = false;
        Cursor cursor = VykeApplication.getInstance().getContentResolver()
                .query(contact_uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Data._ID and Contacts._ID both name the "_id" column, so this reads the contact
                // id requested in the projection above.
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                conId = Long.parseLong(contactId);
                String[] phoneProjection = new String[]{Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.NORMALIZED_NUMBER};
                // The contact id is passed as a bound selection argument rather than joined into
                // the selection string.
                String phoneSelection = Phone.CONTACT_ID + " = ?";
                String[] phoneSelectionArgument = new String[]{String.valueOf(conId)};

                Cursor phones = VykeApplication.getInstance().getContentResolver()
                        .query(Phone.CONTENT_URI, phoneProjection, phoneSelection, phoneSelectionArgument, null);
                if (phones != null) {
                    // Each row in Phone.CONTENT_URI is one stored number, so any count above one
                    // means the contact has alternatives. Both cursors are closed on every path
                    // that opens them.
                    if (phones.getCount() > 1) {
                        hasMoreNumbers = true;
                    }
                    phones.close();
                }
            }
            cursor.close();
        }
        return hasMoreNumbers;
    }


    /**
     * Digits 0 to 9 are tagged with their own value and also registered with their
     * ZalteriaKeypadButton, so a press can arrive through onClick or onZarkKeyclick. Star and hash
     * get tags 10 and 11 and only a plain click listener.
     */
    private void initializeKeyPadView() {

        setOnClickLisenerForButton(0, R.id.dialpad_keyboard_digit_zero, mKeypadView, R.id.callBtnZero);
        setOnClickLisenerForButton(1, R.id.dialpad_keyboard_digit_one, mKeypadView, R.id.callBtnOne);
        setOnClickLisenerForButton(2, R.id.dialpad_keyboard_digit_two, mKeypadView, R.id.callBtnTwo);
        setOnClickLisenerForButton(3, R.id.dialpad_keyboard_digit_three, mKeypadView, R.id.callBtnThree);
        setOnClickLisenerForButton(4, R.id.dialpad_keyboard_digit_four, mKeypadView, R.id.callBtnFour);
        setOnClickLisenerForButton(5, R.id.dialpad_keyboard_digit_five, mKeypadView, R.id.callBtnFive);
        setOnClickLisenerForButton(6, R.id.dialpad_keyboard_digit_six, mKeypadView, R.id.callBtnSix);
        setOnClickLisenerForButton(7, R.id.dialpad_keyboard_digit_seven, mKeypadView, R.id.callBtnSeven);
        setOnClickLisenerForButton(8, R.id.dialpad_keyboard_digit_eight, mKeypadView, R.id.callBtnEight);
        setOnClickLisenerForButton(9, R.id.dialpad_keyboard_digit_nine, mKeypadView, R.id.callBtnNine);
        setOnClickLisenerForView(10, R.id.dialpad_keyboard_star, mKeypadView);
        setOnClickLisenerForView(11, R.id.dialpad_keyboard_hash, mKeypadView);

        // Star and hash are images rather than text, so they are tinted here with the same colour
        // resource used for the digit keys.
        ImageView ivTv1 = (ImageView) mKeypadView.findViewById(R.id.dialpad_keyboard_star_tv);
        ivTv1.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_dialpad_star,
                VykeUtils.getColorById(R.color.dialpad_keyboard_digit_color)));
        ImageView ivTv2 = (ImageView) mKeypadView.findViewById(R.id.dialpad_keyboard_hash_tv);
        ivTv2.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_dialpad_hash,
                VykeUtils.getColorById(R.color.dialpad_keyboard_digit_color)));

        // A long press on zero sends '0' under the same condition onClick uses: connected and not
        // held by the remote side. Returning true consumes the long press, so no click follows it.
        mKeypadView.findViewById(R.id.dialpad_keyboard_digit_zero).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!isRemoteCallHold && isCallConnected) {
                    updateDTMFValues('0');
                }
                return true;
            }
        });
    }

    /**
     * Option-pad tags: 17 mute, 18 speaker, 19 keypad, 21 hold. onClick handles them only in its
     * second switch.
     */
    private void initializeOptionPadView() {
        setOnClickLisenerForView(17, R.id.call_option_pad_layout_mute, mOptionPadView);
        setOnClickLisenerForView(18, R.id.call_option_pad_layout_speaker, mOptionPadView);
        setOnClickLisenerForView(19, R.id.call_option_pad_layout_keypad, mOptionPadView);
        setOnClickLisenerForView(21, R.id.call_option_pad_layout_hold, mOptionPadView);
    }

    private boolean isDTMFNumberEntered() {
        return !TextUtils.isEmpty(mDTMFString);
    }

    /**
     * The last setImageDrawable decides the icon shown: the mic-off drawable tinted with the
     * selected colour when muted, or with the normal colour otherwise. The cell background
     * switches between the selected and plain mute drawables.
     */
    private void setMuteButtonState(boolean isMute, int viewId) {
        Drawable mic_icon;
        if (isMute) {
            mOptionPadView.findViewById(viewId).setBackgroundResource(R.drawable.btn_call_mute_selected_bg);
            mic_icon = ThemeManager.getTintedDrawable(R.drawable.icon_call_mic_off,
                    VykeUtils.getColorById(R.color.calling_icon_selected_color));
            mMuteImg.setImageResource(R.drawable.icon_call_mic_on);
        } else {
            mic_icon = ThemeManager.getTintedDrawable(R.drawable.icon_call_mic_off,
                    VykeUtils.getColorById(R.color.calling_icon_normal_color));
            mOptionPadView.findViewById(viewId).setBackgroundResource(R.drawable.btn_call_mute_bg);
            mMuteImg.setImageResource(R.drawable.icon_call_mic_off);
        }
        mMuteImg.setImageDrawable(mic_icon);
    }

    /**
     * The tag goes on the container view, and the keypad button is given that tagged container
     * together with this listener.
     */
    private void setOnClickLisenerForButton(int id, int viewId, View parentView, int buttonId) {
        View v = parentView.findViewById(viewId);
        v.setTag(id);
        v.setOnClickListener(this);
        ZalteriaKeypadButton zalteriaKeypadButton = (ZalteriaKeypadButton) parentView.findViewById(buttonId);
        zalteriaKeypadButton.setKeyClickListener(v, this);
    }

    private void setOnClickLisenerForView(int id, int viewId, View parentView) {
        parentView.findViewById(viewId).setTag(id);
        parentView.findViewById(viewId).setOnClickListener(this);
    }

    /**
     * Selected state uses the option-pad selected background; otherwise the cell falls back to the
     * plain dialpad background.
     */
    private void setOptionPadButtonState(boolean state, int viewId) {
        if (state) {
            mOptionPadView.findViewById(viewId).setBackgroundResource(R.drawable.btn_call_option_pad_selected_bg);
        }
        else {
            mOptionPadView.findViewById(viewId).setBackgroundResource(R.drawable.btn_dialpad_bg);
        }
    }

    /**
     * Replaces the option pad with the keypad and the hide button. updateKeypadHeader runs after
     * updateHeader, so entered DTMF digits override the known-contact header choice; with no
     * digits the known header stays in front.
     */
    private void showKeypad() {
        updateHeader();
        updateKeypadHeader();
        mCallConnectingOverlay.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.VISIBLE);
        viewEndCall.setVisibility(View.VISIBLE);
        mKeypadView.setVisibility(View.VISIBLE);
        viewEndCall.setBackgroundResource(R.color.tomato);
        btnDeclineCall.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.GONE);
        mOptionPadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.GONE);
        updateHoldView();
    }

    private void updateCallStatistics(Intent intent) {
        IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.USED_MODE);
        IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.WANTED_MODE);
        IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.JITTER);
        IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.PACKETS);
        IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.RTT);
        IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.LOSS);
    }

    /**
     * The secondary number line is cleared and hidden first so a previous call's number cannot
     * linger. A known contact shows the name, plus the number only when hasMoreNumber finds
     * several numbers. An unknown number is written into the number header instead. Each call runs
     * the contacts queries on the calling thread.
     */
    private void updateContactName() {
        tvdialpadNumberTv.setText("");
        tvdialpadNumberTv.setVisibility(View.GONE);
        if (isKnownNumber) {
            tvContactName.setText(mContactName);
            if (hasMoreNumber()) {
                tvdialpadNumberTv.setText(mContactNumber);
                tvdialpadNumberTv.setVisibility(View.VISIBLE);
            }
        } else {
            tvdialpadNumber.setText(mContactNumber);
        }
    }


    /**
     * The character is sent to the callback before the display changes. For example, after "12" a
     * '#' press makes the string "12#", which replaces whatever number tvdialpadNumber showed, and
     * the now non-empty string brings the number header forward.
     */
    private void updateDTMFValues(char ch) {
        mOnCallStateChange.keyPadPressed(ch);
        String oldString = mDTMFString;
        String newString = oldString + ch;
        mDTMFString = newString;
        tvdialpadNumber.setText(newString);
        updateKeypadHeader();
    }

    /**
     * TextUtils.isEmpty treats both a null and an empty name as unknown, so a call whose details
     * were never set shows the unknown-number header.
     */
    private void updateHeader() {
        if (TextUtils.isEmpty(mContactName)) {
            isKnownNumber = false;
            mKnownCallHeader.setVisibility(View.INVISIBLE);
            mUnknownCallHeader.setVisibility(View.VISIBLE);
        } else {
            isKnownNumber = true;
            mKnownCallHeader.setVisibility(View.VISIBLE);
            mUnknownCallHeader.setVisibility(View.INVISIBLE);
        }
        updateContactName();
    }

    /**
     * The hold alert is hidden on every call. Local hold wins over remote hold. The local-hold
     * branch only restyles the hold button, so header text colours and the photo overlay stay as
     * the previous update set them. Remote hold greys the header text and overlays the photo, and
     * the last branch restores normal colours and removes the overlay.
     */
    private void updateHoldView() {
        rlHoldAlert.setVisibility(View.GONE);
        if (isLocalCallHold) {
            Drawable hold_icon = ThemeManager.getTintedDrawable(R.drawable.icon_hold_on,
                    VykeUtils.getColorById(R.color.calling_icon_selected_color));
            mCallHoldButtonImage.setImageDrawable(hold_icon);
            mCallHoldButtonText.setTextColor(VykeUtils.getColorById(R.color.white));

        }else if (isRemoteCallHold) {
            mOptionPadView.findViewById(R.id.call_option_pad_layout_hold).setBackgroundResource(R.drawable.btn_call_option_pad_selected_bg);
            tvContactName.setTextColor(VykeUtils.getColorById(R.color.call_header_hide_color));
            tvStatus.setTextColor(VykeUtils.getColorById(R.color.call_header_hide_color));
            tvdialpadNumber.setTextColor(VykeUtils.getColorById(R.color.call_header_hide_color));
            tvdialpadNumberTv.setTextColor(VykeUtils.getColorById(R.color.call_header_hide_color));
            tvkeypadStatus.setTextColor(VykeUtils.getColorById(R.color.call_header_hide_color));
            ivContactImage.setOverlay(true);
            mCallHoldButtonImage.setImageDrawable(VykeUtils.getResources().getDrawable(R.drawable.icon_hold_off));
            mCallHoldButtonText.setTextColor(VykeUtils.getColorById(R.color.dark_bg_color));

        } else {
            tvContactName.setTextColor(VykeUtils.getColorById(R.color.text_color));
            tvStatus.setTextColor(VykeUtils.getColorById(R.color.text_color));
            tvdialpadNumber.setTextColor(VykeUtils.getColorById(R.color.text_color));
            tvdialpadNumberTv.setTextColor(VykeUtils.getColorById(R.color.text_color));
            tvkeypadStatus.setTextColor(VykeUtils.getColorById(R.color.text_color));
            Drawable hold_icon = ThemeManager.getTintedDrawable(R.drawable.icon_hold_on,
                    VykeUtils.getColorById(R.color.calling_icon_normal_color));
            mCallHoldButtonImage.setImageDrawable(hold_icon);
            mOptionPadView.findViewById(R.id.call_option_pad_layout_hold).setBackgroundResource(R.drawable.btn_dialpad_bg);
            ivContactImage.setOverlay(false);
        }
    }

    private void updateKeypadHeader() {
        if (isDTMFNumberEntered()) {
            mUnknownCallHeader.setVisibility(View.VISIBLE);
            mKnownCallHeader.setVisibility(View.INVISIBLE);
        } else {
            mUnknownCallHeader.setVisibility(View.INVISIBLE);
            mKnownCallHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the flag that onClick checks for tag 19. Enabled shows the hide-keypad icon on the
     * keypad background. Disabled clears the background, shows the show-keypad icon and dims its
     * label.
     */
    public void enableKeypad(boolean bEnable) {
        isKeypadEnable = bEnable;
        TextView keyPadTextView = (TextView) mOptionPadView.findViewById(R.id.tvCallKeyPad);
        ImageView iv = (ImageView) mOptionPadView.findViewById(R.id.key_pad_button);

        if (bEnable) {
            mOptionPadView.findViewById(R.id.call_option_pad_layout_keypad).setBackgroundResource(R.drawable.btn_call_keypad_bg);
            iv.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_keypad_hide,
                    VykeUtils.getColorById(R.color.calling_icon_normal_color)));
            keyPadTextView.setTextColor(VykeUtils.getColorById(R.color.white));
        } else {
            mOptionPadView.findViewById(R.id.call_option_pad_layout_keypad).setBackgroundColor(Color.parseColor("#00000000"));
            iv.setImageResource(R.drawable.icon_keypad_show);
            keyPadTextView.setTextColor(VykeUtils.getColorById(R.color.call_header_hide_color));
        }
    }


    public void handleTelephonyEvent(Intent intent) {
        CallController.CallEvent event = CallIntentReader.getEventType(intent);
        // dispatched on the position of the event in the SDK's event enum
        switch (event.ordinal()) {
            case 1:
                updateIsCallStatus();
                break;
            case 2:
                setCallStatus(VykeUtils.getString(R.string.CALL_ringing_status));
                break;
            case 3:
                // Only the media state decides the hold flags and connection. ACTIVE clears local
                // hold, marks the call connected and notifies the callback before any layout
                // change.
                CallController.CallState wantedCallState = CallIntentReader.getMediaState(intent);
                switch (wantedCallState) {
                    case ACTIVE:
                        isLocalCallHold = false;
                        isCallConnected = true;
                        mOnCallStateChange.callConnected();
                        // When ACTIVE ends a remote hold, the in-call layout is already shown, so
                        // only the hold styling is refreshed. Any other ACTIVE, including the
                        // first one, switches to the in-call layout.
                        if (isRemoteCallHold) {
                            isRemoteCallHold = false;
                            updateHoldView();

                        } else {
                            setModeInCall();
                        }
                        break;
                    case LOCAL_HOLD:
                        isLocalCallHold = true;
                        updateHoldView();
                        break;
                    case REMOTE_HOLD:
                        isRemoteCallHold = true;
                        updateHoldView();

                        break;
                    default:
                        break;
                }

                break;
            case 4:
            case 8:
                mOnCallStateChange.callEnded();
                break;
            case 15:
                // Marks the end as user-initiated, the same as the end button, so
                // isCallEndedBeforeConnected returns false afterwards.
                isCallEndedByUser = true;
                mOnCallStateChange.endCall();
                break;
            case 5:
                mOnCallStateChange.userBusy(intent);
                break;
            case 10: {
                // Both loader views are hidden before the payment callback, so a connecting
                // spinner does not stay up behind whatever the owner shows next.
                mCustomLoader.setVisibility(View.GONE);
                mCustomLoaderView.setVisibility(View.GONE);
                mOnCallStateChange.paymentRequired();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the call never reported ACTIVE and the end did not come from the end
     * button or event ordinal 15.
     */
    public boolean isCallEndedBeforeConnected() {
        return !isCallEndedByUser && !isCallConnected;
    }

    @Override
    public void onClick(View view) {
        int viewId;

        // An untagged view returns null from getTag, and unboxing that null throws
        // NullPointerException. It is caught here, so clicks on untagged views are ignored.
        try {
            viewId = (Integer) view.getTag();
        } catch (NullPointerException e) {
            return;
        }

        // tags: 0-11 keypad keys, 17-21 option pad, 23-26 call buttons, 29-33 busy replies
        switch (viewId) {
            case 23: {
                isCallEndedByUser = true;
                mOnCallStateChange.endCall();
            }
            break;
            case 24:
                setModeInCall();
                break;
            case 25: {
                // Before redialing, the speaker is turned back off through doSpeakerAction, so the
                // callback and the icon are both updated.
                if (mIsRedialMode) {
                    if (isSpeakerOn) {
                        doSpeakerAction();
                    }
                    mOnCallStateChange.redial();

                }
                else {
                    boolean isGoingToAnswer = mOnCallStateChange.answerCall();
                    if (isGoingToAnswer) {
                        setModeCallConnecting();
                    }
                }
            }
            break;
            case 26:
                mOnCallStateChange.declineCall();
                break;
            case 29:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_CALL_ME);
                break;
            case 30:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_CUSTOM_MSG);
                // Tag 30 is shared: the incoming-call list gives it to the voice-message row and
                // the redial list to the custom-text row. Both send SEND_CUSTOM_MSG, but only the
                // incoming case also declines the call.
                if (!mIsRedialMode) {
                    mOnCallStateChange.declineCall();
                }
                break;
            case 31:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_AUDIO);
                break;
            case 32:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.WILL_CALL_BACK);
                mOnCallStateChange.declineCall();
                break;
            case 33:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.TEXT_PLEASE);
                mOnCallStateChange.declineCall();
                break;
            default:
                break;
        }

        // This second switch runs after the first for every tag. Tags 0 to 21 act only when the
        // call is connected and not held remotely. The speaker, tag 18, is the exception and
        // toggles at any time, for example while ringing. Tags from 23 up fall through to default.
        if(!isRemoteCallHold && isCallConnected) {
            switch (viewId) {
                case 0:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_zero);
                    break;
                case 1:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_one);
                    break;
                case 2:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_two);
                    break;
                case 3:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_three);
                    break;
                case 4:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_four);
                    break;
                case 5:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_five);
                    break;
                case 6:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_six);
                    break;
                case 7:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_seven);
                    break;
                case 8:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_eight);
                    break;
                case 9:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_nine);
                    break;
                case 10:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_star);
                    break;
                case 11:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_hash);
                    break;
                case 17:
                    isCallMute = !isCallMute;
                    mOnCallStateChange.muteCall(isCallMute);
                    setMuteButtonState(isCallMute, R.id.call_option_pad_layout_mute);
                    break;
                case 18:
                    doSpeakerAction();

                    break;
                // The keypad option only opens the keypad; it is closed by the hide button, tag
                // 24, which calls setModeInCall.
                case 19:
                    if (isKeypadEnable) {

                        showKeypad();
                    }
                    break;
                // The flag is flipped and sent to the callback at once. A later LOCAL_HOLD or
                // ACTIVE media event sets it again from the call's real state.
                case 21:
                    isLocalCallHold = !isLocalCallHold;
                    mOnCallStateChange.holdCall(isLocalCallHold);
                    setOptionPadButtonState(isLocalCallHold, R.id.call_option_pad_layout_hold);
                    updateHoldView();
                    break;
                default:
                    break;
            }
        } else if (viewId == 18) {
            doSpeakerAction();
        }
    }

    /**
     * Long presses reported by keypad buttons do nothing here; the zero long press is handled by
     * the View listener set in initializeKeyPadView.
     */
    @Override
    public void onZalteriaLongClick(View view) {

    }

    /**
     * Reacts only to digits 0 to 9 and only on key-up. Unlike onClick, it does not check
     * connection or hold state before sending the digit.
     */
    @Override
    public void onZarkKeyclick(View v, boolean isUp) {
        int viewId;

        try {
            viewId = (Integer) v.getTag();
        } catch (NullPointerException e) {
            return;
        }

        switch (viewId) {
            case 0:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_zero);
                }
                break;
            case 1:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_one);
                }
                break;
            case 2:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_two);
                }
                break;
            case 3:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_three);
                }
                break;
            case 4:

                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_four);
                }
                break;
            case 5:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_five);
                }
                break;
            case 6:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_six);
                }
                break;
            case 7:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_seven);
                }
                break;
            case 8:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_eight);
                }
                break;
            case 9:
                if (isUp) {
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_nine);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The same text goes to both status views, so it is current whichever header is visible.
     */
    protected void setCallStatus(final String callStatus) {
        tvStatus.setText(callStatus);
        tvkeypadStatus.setText(callStatus);
    }

    /**
     * Uses only the first character of the localised digit string. An empty string sends nothing.
     */
    protected void setClickedDigit(final int digitID) {
        String digitString = VykeUtils.getString(digitID);
        if (!TextUtils.isEmpty(digitString)) {
            updateDTMFValues(digitString.charAt(0));
        }
    }

    /**
     * The photo is loaded only with both contacts and storage permission, a matching contact and a
     * non-null bitmap; otherwise the image view keeps its previous drawable. updateHeader runs in
     * every case so the new name and number take effect.
     */
    public void setContactDetails(String number, String name) {
        mContactName = name;
        mContactNumber = number;

        if (PermissionUtils.hasContactsPermission(VykeApplication.getInstance()) && PermissionUtils.hasStoragePermission(VykeApplication.getInstance())) {
            Contact cObj = VykeUtils.findContactByPhoneNumber(number);
            if (cObj != null) {
                Bitmap bmp = VykeUtils.getContactBitmap(cObj);
                if (bmp != null)
                    setContactImage(bmp);
            }
        }

        updateHeader();
    }

    protected void setContactImage(Bitmap contactImage) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(VykeUtils.getResources(), contactImage);
        ivContactImage.setImageDrawable(bitmapDrawable);
    }

    /**
     * Builds the in-call layout first and then puts the connecting overlay over it. Both status
     * views start at "00:00" until updateCallTime writes the running time.
     */
    public void setModeCallConnecting() {
        setModeInCall();
        mCallConnectingOverlay.setVisibility(View.VISIBLE);
        tvStatus.setText("00:00");
        tvkeypadStatus.setText("00:00");
    }

    /**
     * Shared by the first ACTIVE event, the hide-keypad button and setModeCallConnecting.
     * Everything except the end button and the option pad is hidden, and the end button gets its
     * normal background back after the keypad's tomato colour.
     */
    public void setModeInCall() {
        updateHeader();
        mCallConnectingOverlay.setVisibility(View.GONE);
        mCustomLoader.setVisibility(View.GONE);
        mCustomLoaderView.setVisibility(View.GONE);
        mKeypadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.VISIBLE);
        viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg);
        mOptionPadView.setVisibility(View.VISIBLE);
        btnDeclineCall.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.GONE);

        updateHoldView();
    }

    /**
     * mIsIncomingCall is set before updateIsCallStatus so the status uses the incoming wording.
     * The three reply rows get tags 32, 33 and 30 (WILL_CALL_BACK, TEXT_PLEASE, SEND_CUSTOM_MSG),
     * and with redial mode off each of them also declines the call.
     */
    public void setModeIncomingCallView() {
        mIsIncomingCall = true;
        updateIsCallStatus();
        updateHeader();
        mCallConnectingOverlay.setVisibility(View.GONE);
        btnDeclineCall.setVisibility(View.VISIBLE);
        viewAnswerCall.setVisibility(View.VISIBLE);
        mAnswerImage.setImageResource(R.drawable.icon_answer);
        mAnswerTextView.setText(VykeUtils.getString(R.string.CALL_answer_button));
        mIsRedialMode = false;
        mCustomLoader.setVisibility(View.GONE);
        mCustomLoaderView.setVisibility(View.GONE);
        mOptionPadView.setVisibility(View.GONE);
        mKeypadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.VISIBLE);
        btnHideKeypad.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.GONE);
        mCallMeText.setText(VykeUtils.getString(R.string.CALL_decline_and_send_text1));
        mCustomText.setText(VykeUtils.getString(R.string.CALL_decline_and_send_text3));
        mRecordVoice.setText(VykeUtils.getString(R.string.CALL_busy_and_send_text2));
        setOnClickLisenerForView(32, mCallMeText);
        setOnClickLisenerForView(33, mCustomText);
        setOnClickLisenerForView(30, mRecordVoice);

        updateHoldView();
    }

    /**
     * A PSTN call shows the plain connecting text; otherwise the free-call label is appended after
     * a space. The option pad is visible from the start, but its buttons stay inert until the call
     * connects.
     */
    public void setModeOutgoingCallView(boolean isPstnCall) {
        updateHeader();
        if (isPstnCall) {
            setCallStatus(VykeUtils.getString(R.string.CALL_progress_connecting));
        }
        else {
            setCallStatus(VykeUtils.getString(R.string.CALL_progress_connecting) + " " + VykeUtils.getString(R.string.COMMON_free_call));
        }
        mLoadingImage.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.VISIBLE);
        mCustomLoader.setVisibility(View.VISIBLE);
        mCustomLoaderView.setVisibility(View.GONE);
        viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg);
        mOptionPadView.setVisibility(View.VISIBLE);
        mKeypadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.GONE);
        btnDeclineCall.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.GONE);

        updateHoldView();
    }

    /**
     * The answer button becomes a redial button beside an end button with a left-corner
     * background. Reply rows with tags 29, 30 and 31 appear only when hasHistory is true. This
     * mode does not call updateHoldView, so hold styling stays as last set.
     */
    public void setModeRedial(boolean hasHistory, boolean isBusy) {
        updateHeader();
        if (isBusy) {
            setCallStatus(VykeUtils.getString(R.string.CALL_is_busy_title));
        }
        else {
            setCallStatus(VykeUtils.getString(R.string.CALL_no_answer_title));
        }
        mCallConnectingOverlay.setVisibility(View.GONE);
        btnDeclineCall.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.VISIBLE);
        mAnswerTextView.setText(VykeUtils.getString(R.string.CALL_redial_button));
        mAnswerImage.setImageResource(R.drawable.icon_redial);
        mIsRedialMode = true;
        mCustomLoader.setVisibility(View.GONE);
        mCustomLoaderView.setVisibility(View.GONE);
        mOptionPadView.setVisibility(View.GONE);
        mKeypadView.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.VISIBLE);
        viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg_left_corner);
        if (hasHistory) {
            mRedialView.setVisibility(View.VISIBLE);
            mCallMeText.setText(VykeUtils.getString(R.string.CALL_busy_and_send_text1));
            mCustomText.setText(VykeUtils.getString(R.string.CALL_busy_and_send_text2));
            mRecordVoice.setText(VykeUtils.getString(R.string.CALL_busy_and_send_text3));
            setOnClickLisenerForView(29, mCallMeText);
            setOnClickLisenerForView(30, mCustomText);
            setOnClickLisenerForView(31, mRecordVoice);
        }
        else {
            mRedialView.setVisibility(View.GONE);
        }
    }

    /**
     * Prefixes the time with the hold label for the active hold side, local first. For example,
     * local hold with "05:12" shows mOnLocalHoldString followed by "05:12".
     */
    public void updateCallTime(final String callTime) {
        if (isLocalCallHold) {
            String timeString = mOnLocalHoldString + callTime;
            setCallStatus(timeString);
        }
        else if (isRemoteCallHold) {
            String timeString = mOnRemoteHoldString + callTime;
            setCallStatus(timeString);
        }
        else {
            setCallStatus(callTime);
        }
    }

    /**
     * Chooses one of four strings. With a profile named Work, an incoming call shows the
     * is-calling-your text, a line break, then 'Work' profile... and an outgoing call shows the
     * calling-from text, a line break, then 'Work' ... Without a profile, incoming uses the
     * is-calling status and outgoing keeps the connecting text.
     */
    public void updateIsCallStatus() {
        String isCallingString = VykeUtils.getString(R.string.CALL_progress_connecting);
        if (!TextUtils.isEmpty(mOnCallStateChange.getProfileName())) {
            if (mIsIncomingCall) {
                isCallingString = VykeUtils.getString(R.string.CALL_is_calling_your) + "\n '" + mOnCallStateChange.getProfileName() + "' profile...";
            }
            else {
                isCallingString = VykeUtils.getString(R.string.CALLING_From) + " \n '" + mOnCallStateChange.getProfileName() + "' ...";
            }
        }
        else if (mIsIncomingCall) {
            isCallingString = VykeUtils.getString(R.string.CALL_is_calling_status);
        }
        setCallStatus(isCallingString);
    }

    /**
     * Overload for a view already in hand, used by the constructor and the reply rows. Calling it
     * again on the same view replaces the tag, which is how the reply rows change meaning between
     * incoming and redial modes.
     */
    private void setOnClickLisenerForView(int id, View view) {
        view.setTag(id);
        view.setOnClickListener(this);
    }
}
