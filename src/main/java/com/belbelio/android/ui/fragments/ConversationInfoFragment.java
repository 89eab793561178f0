/*
 * Shows and edits the details of one chat. onAttach reads the chat id from the arguments and loads
 * the chat, so it must run before onCreateView and onActivityCreated, which read the loaded chat.
 * update() rebuilds the participant list from the current chat and toggles the group-only
 * controls; onResume calls it, and the chat listener calls it when a participant is added. Each
 * participant row fills its price label from an asynchronous price query that posts back to the UI
 * thread. The chat listener is registered in onStart and removed in onStop.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Style;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.PriceFormat;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController.PhoneNumberType;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.HashMap;
import java.util.List;

public class ConversationInfoFragment extends BaseFragment {

    /**
     * Argument key that getBundle writes and onAttach reads back as a long.
     */
    private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";
    /**
     * Set as the host activity's result just before it finishes after a leave or remove, or after
     * it opens contact selection for a non-group chat.
     */
    public static final int LEAVE_CHAT_RESULT_CODE = 101;

    /**
     * Non-null only while registered with the IM manager, between onStart and onStop; the null
     * check in onStart keeps it from registering twice.
     */
    private ChatChangeListener mChangeListener;

    /**
     * Stays -1 until onAttach finds arguments; update() and the participant-added callback reload
     * the chat by this id.
     */
    private long mChatId = -1;

    private RelativeLayout mConversationImage;
    private LinearLayout mParticipantList;
    private LayoutInflater mLayoutInflater;
    private ZalteriaEditText mConversationName;
    private ZalteriaButton mLeaveConversation;
    private ZalteriaButton mRemoveConversation;
    /**
     * Holds the chat loaded by id and is replaced on each update(). It stays null when the
     * arguments are missing or the lookup fails, and in that case onActivityCreated finishes the
     * host activity.
     */
    private Chat mZkChat;
    /**
     * Set just before the add-contact screen is started, so that the next onResume delays its
     * refresh and clears the flag.
     */
    private boolean mMovingToAddContact = false;
    /**
     * Tinted once in onAttach and shared by every participant row. mutate() keeps this tint from
     * changing the state of other drawables loaded from the same resource.
     */
    private Drawable mFreeThemeIcon;
    private LinearLayout mConversationActionsLayout;

    /**
     * Builds the arguments this fragment expects; without them mChatId stays -1 and the host
     * activity is finished.
     */
    public static Bundle getBundle(long chatId) {

        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);

        return bundle;
    }

    /**
     * Inflates one participant row, picks its label and click targets, sets the call flag and
     * starts the price query. The annotation silences the lint warning for the default-locale
     * String.format used for the price below.
     */
    @SuppressLint("DefaultLocale")
    private View createParticipantRow(Participant participant) {

        View convertView = mLayoutInflater.inflate(R.layout.msg_info_participant_list_row, null);

        final ZalteriaTextView participantName = (ZalteriaTextView) convertView.findViewById(R.id.im_info_participant);
        final ZalteriaTextView imInfoPrice = (ZalteriaTextView) convertView.findViewById(R.id.im_info_price);

        LinearLayout addContactLayout = (LinearLayout) convertView.findViewById(R.id.im_info_add_contact);
        LinearLayout callLayout = (LinearLayout) convertView.findViewById(R.id.im_info_call);

        final ImageView freeCallImage = (ImageView) convertView.findViewById(R.id.free_Call_image);
        freeCallImage.setImageDrawable(mFreeThemeIcon);

        String name;
        boolean isPSTNAllowed = true;

        // Only a saved contact (positive id) with a non-empty display name shows that name, opens
        // contact details on tap, hides add-contact and clears the call flag. A saved contact with
        // no name, and any participant without a contact id, shows the mobile number and sends row
        // taps to add-contact.
        if (participant.getContactId() > 0) {

            if (!TextUtils.isEmpty(participant.getDisplayName())) {

                name = participant.getDisplayName();
                isPSTNAllowed = false;
                addContactLayout.setVisibility(View.GONE);
                convertView.setOnClickListener(new OpenContactDetail(participant.getContactId()));

            } else {

                name = participant.getMobileNumber();
                addContactLayout.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new AddContactButton(participant.getMobileNumber(), participant.getDisplayName()));
            }

        } else {

            name = participant.getMobileNumber();
            addContactLayout.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new AddContactButton(participant.getMobileNumber(), participant.getDisplayName()));
        }

        // The add-contact area gets its listener in every case, even when the branch above has
        // hidden it.
        addContactLayout.setOnClickListener(new AddContactButton(participant.getMobileNumber(), participant.getDisplayName()));

        // Only IM chats restrict calls to saved contacts
        if (mZkChat.getChatType() != Chat.ChatType.IM) {
            // In any other chat type the flag set by the contact branch is overridden, so calls
            // and price lookups go ahead for saved contacts too.
            isPSTNAllowed = true;
        }
        // The listener captures the flag as it stands after the chat-type override.
        callLayout.setOnClickListener(new OnCallButtonListener(isPSTNAllowed, participant.getMobileNumber(), participant.getDisplayName()));

        participantName.setText(name);

        // Read once per row, with 0 as the default. A value of 2 makes the callback prefer the CB_
        // price keys.
        int networkMode = AppPreferences.getInstance().getInt(AppPreferences.KEY_NETWORK_MODE, 0);
        // The anonymous callback cannot assign to a local variable, so it writes its result into
        // this one-element array instead.
        final String[] price = new String[1];
        final IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
            @Override
            public void onSuccess(final HashMap<String, Double> prices, String country, boolean isAvailable, final PhoneNumberType phoneNumberType, String currencyCode, String fullNumber, int secondsPerCall, String pricePlanName) {

                // The callback can arrive after the fragment has detached, so it does nothing once
                // the activity reference is gone.
                if (mActivity == null)
                    return;

                LocalLog.verbose("MM", "prices : " + prices + " country : " + country);

                // -1 is the no-data marker. It survives a null map, a missing key, or an exception
                // thrown while reading the map.
                Double rate = -1.000;
                try {
                    if (prices != null) {
                        // Landline numbers use the FIXED keys and every other number type uses the
                        // MOBILE keys. For example, a mobile number in network mode 2 with only
                        // {MOBILE: 0.02} in the map falls through to MOBILE and gets 0.02.
                        if (phoneNumberType == PhoneNumberType.LANDLINE) {
                            if (networkMode == 2 && prices.containsKey("CB_FIXED")) {
                                rate = prices.get("CB_FIXED");
                            } else if (prices.containsKey("FIXED")) {
                                rate = prices.get("FIXED");
                            } else {
                                rate = -1.000; // means no data.
                            }

                        } else {
                            if (networkMode == 2 && prices.containsKey("CB_MOBILE")) {
                                rate = prices.get("CB_MOBILE");
                            } else if (prices.containsKey("MOBILE")) {
                                rate = prices.get("MOBILE");
                            } else {
                                rate = -1.000; // means no data.
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Writing the test as !(rate >= 0.0) also rejects NaN. A null rate, a negative or
                // NaN rate, or a negative secondsPerCall all produce an empty price, which hides
                // the label.
                if (rate == null || !(rate >= 0.0) || secondsPerCall < 0) {
                    price[0] = "";
                } else {
                    // When secondsPerCall is above 1, the rate is multiplied by it before
                    // rounding. For example, 0.02 × 60 = 1.2 is passed to the one-decimal helper,
                    // printed with %.1f in the default locale, and followed by the plan name and
                    // the per-minute suffix.
                    if (secondsPerCall > 1) {
                        price[0] = String.format("%.1f", VykeUtils.roundUpPriceOneDecimal((rate * secondsPerCall))) + pricePlanName + VykeUtils.getString(R.string.COMMON_per_minute_suffix);
                    } else {
                        // When secondsPerCall is 0 or 1, the rounded rate is formatted as an
                        // amount in the currency code returned by the query.
                        price[0] = PriceFormat.formatAmount(VykeUtils.roundUpPriceOneDecimal(rate), 1, true, true, currencyCode, false);
                    }
                }

                // runOnUiThread runs the label change at once if already on the UI thread and
                // posts it there otherwise, so the callback's thread does not matter.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(price[0])) {
                            imInfoPrice.setVisibility(View.GONE);
                            imInfoPrice.setText("");
                        } else {
                            imInfoPrice.setVisibility(View.VISIBLE);
                            imInfoPrice.setText(price[0]);
                        }
                    }
                });
            }

            // Errors are ignored, and the label keeps whatever state the layout inflated it with.
            @Override
            public void onError(int code, String message) {

            }
        };

        // Resolved once per row and passed to the query. The callback formats with the currency
        // code the query returns, not this one.
        String currencyCode = CurrencySymbols.resolveCurrencyCode(VykeUtils.getDefaultCurrencyCode());

        // Only rows whose flag is set query a price. The rest hide the price label and stretch the
        // free-call icon to MATCH_PARENT, centered, to fill the space the label leaves.
        if (isPSTNAllowed) {
            InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(participant.getMobileNumber(), currencyCode, callback);
        } else {
            imInfoPrice.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            freeCallImage.setScaleType(ImageView.ScaleType.CENTER);
            freeCallImage.setLayoutParams(layoutParams);
        }


        return convertView;
    }

    /**
     * Only onNewParticipantAdded does anything; every other chat event is ignored by this screen.
     */
    private class ChatChangeListener implements IMManager.ChatListener {

        @Override
        public void onNewParticipantAdded(final Participant participant) {

            // Events can arrive after the fragment has detached, so with no activity the event is
            // dropped.
            if (mActivity == null) return;

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Reloads the chat only when a real id was read from the arguments. The
                    // refresh then runs on the UI thread because update() touches views.
                    if (mChatId >= 0) {
                        mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
                    }

                    update();
                }
            });
        }

        @Override
        public void onNewMessageAdded(final ZKMessage msg, final boolean single) {
            //N/A
        }

        @Override
        public void onMessageDataChanged(final ZKMessage message) {
            //N/A
        }

        @Override
        public void onMessageDeleted(final long messageId) {
            //N/A
        }

        @Override
        public void onChatDescriptionChanged(String description) {
            // N/A
        }

        @Override
        public void onChatNameUpdated(final long chatId, final String name) {
            // N/A
        }

        @Override
        public void onChatAvatarUpdated() {
            // N/A
        }

        @Override
        public void onChatDataChanged() {
            // N/A
        }

        @Override
        public void onReceivedLastActiveStatus(String phoneNumber, String lastActive) {

        }

        @Override
        public void onComposingStateChanged(final String sender, final boolean isComposing) {
            // N/A
        }
    }

    /**
     * A missing chat ends the host activity here. For a group chat, the name field gets a DONE
     * action label and the current name, with the cursor placed after its last character when the
     * name is non-empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mZkChat == null) {

            this.mActivity.finish();
        } else {

            if (mZkChat.isGroupChat()) {
                mConversationName.setImeActionLabel("DONE", EditorInfo.IME_ACTION_DONE);
                String grpName = mZkChat.chatName();
                mConversationName.setText(grpName);
                if (!TextUtils.isEmpty(grpName)) {
                    mConversationName.setSelection(grpName.length());
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // With no arguments, mChatId stays -1 and mZkChat stays null. Because the instance is
        // retained, this also runs again for each new host activity and reloads the chat.
        final Bundle bundle = getArguments();
        if (bundle != null) {

            mChatId = bundle.getLong(INTENT_DATA_CHAT_ID);
            mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
        }

        mLayoutInflater = LayoutInflater.from(activity);
        // Needs a Context-backed theme lookup, so the drawable is built here, once per attach,
        // rather than per row.
        mFreeThemeIcon = ThemeManager.getTintedDrawable(R.drawable.ic_phone_free_24dp, VykeUtils.getColorById(R.color.call_msg_icon_color)).mutate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the options-menu flag is set before the base class runs.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // A retained instance keeps fields such as mChatId, mZkChat and mMovingToAddContact across
        // configuration changes, while the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_conversation_info, null);

        mParticipantList = (LinearLayout) v.findViewById(R.id.participant_list);

        mConversationActionsLayout = (LinearLayout) v.findViewById(R.id.conversation_actions_layout);
        // The actions block starts hidden, and update() shows it only for group chats.
        mConversationActionsLayout.setVisibility(View.GONE);
        mConversationImage = (RelativeLayout) v.findViewById(R.id.im_info_conversation_image);
        // The conversation image is hidden here, and update() keeps it hidden in both branches.
        mConversationImage.setVisibility(View.GONE);

        // A single ButtonDrawable supplies the background for both buttons, through one
        // getStateDrawable() call per button.
        ButtonDrawable btnDrawable = new ButtonDrawable(getActivity(), VykeUtils.getColorById(R.color.contact_details_button_color));

        mLeaveConversation = (ZalteriaButton) v.findViewById(R.id.im_info_leave_conversation);
        mRemoveConversation = (ZalteriaButton) v.findViewById(R.id.im_info_remove_conversation);
        VykeUtils.setBackgroundCompat(mLeaveConversation, btnDrawable.getStateDrawable());
        VykeUtils.setBackgroundCompat(mRemoveConversation, btnDrawable.getStateDrawable());
        mConversationName = (ZalteriaEditText) v.findViewById(R.id.info_conversation_name);
        mConversationName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // For the Done action, an empty name puts an error on the field and a non-empty
                // one opens a save/cancel confirmation. Only Save renames the chat, and Cancel
                // passes no listener. Returning true marks Done as handled, while other actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    final String name = mConversationName.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        mConversationName.setError(VykeUtils.getString(R.string.GROUP_RENAME_enter_group_name));
                    } else {

                        DialogUtils.createStringConfirmDialog(getActivity(), VykeUtils.getString(R.string.GROUP_RENAME_confirmation_msg),
                                VykeUtils.getString(R.string.COMMON_save), new CustomDialog.PositiveClickListener() {

                                    @Override
                                    public void onClick() {

                                        modifyGroupChatName(name);
                                    }

                                }, VykeUtils.getString(R.string.COMMON_cancel), null);
                    }
                    return true;
                }

                return false;
            }
        });

        // Only IM chats wire up Leave; every other chat type hides the button. update() shows it
        // again only for group IM chats.
        if (mZkChat != null && mZkChat.getChatType() == Chat.ChatType.IM) {

            mLeaveConversation.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Leaving needs a live IM connection and a successful leaveChat(); otherwise
                    // an alert crouton is shown. On success, a dual-pane main activity gets
                    // setIsConversationNotShown(false). Any host other than the main activity gets
                    // the result code and finishes.
                    if (ZalteriaSDK.getIMManager().hasIMConnection()) {

                        if (mZkChat.leaveChat()) {
                            if (mActivity instanceof MainMenuItemsActivity) {
                                if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                                    ((MainMenuItemsActivity) mActivity).setIsConversationNotShown(false);
                                }
                            } else {
                                mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                                mActivity.finish();
                            }
                        } else {
                            VykeUtils.showCroutonById(mActivity, R.string.ALERT_couldnt_leave_conversation, Style.ALERT);
                        }
                    } else {
                        VykeUtils.showCroutonById(mActivity, R.string.ALERT_couldnt_leave_conversation, Style.ALERT);
                    }
                }
            });

        } else {
            mLeaveConversation.setVisibility(View.GONE);
        }

        // Remove calls deleteChat() whenever there is an IM connection, then takes the same
        // host-specific path as Leave. Without a connection it only shows an alert.
        mRemoveConversation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ZalteriaSDK.getIMManager().hasIMConnection()) {

                    mZkChat.deleteChat();
                    if (mActivity instanceof MainMenuItemsActivity) {
                        if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                            ((MainMenuItemsActivity) mActivity).setIsConversationNotShown(false);
                        }
                    } else {
                        mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                        mActivity.finish();
                    }
                } else {
                    VykeUtils.showCroutonById(mActivity, R.string.ALERT_couldnt_delete_conversation, Style.ALERT);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        LocalLog.verbose("MM", "mMovingToAddContact : " + mMovingToAddContact);
        // The flag is cleared before the delayed refresh, so later resumes refresh at once. The
        // refresh after returning from add-contact runs 500 ms later through a Handler on the
        // current looper.
        if (mMovingToAddContact) {

            mMovingToAddContact = false;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    update();
                }
            }, 500);
        } else {

            update();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers at most once per start, and only when the chat exists. The callback is keyed
        // by the loaded chat's id.
        if (mChangeListener == null && mZkChat != null) {
            mChangeListener = new ChatChangeListener();
            ZalteriaSDK.getIMManager().registerChatChangedCallback(mZkChat.getId(), mChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters by mChatId and clears the field, so the next onStart registers again.
        if (mChangeListener != null) {
            ZalteriaSDK.getIMManager().unregisterChatChangedCallback(mChatId);
            mChangeListener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private class AddContactButton implements OnClickListener {

        private String mPhoneNumber;
        private String mName;

        public AddContactButton(String phoneNumber, String name) {
            mPhoneNumber = phoneNumber;
            mName = name;
        }

        @Override
        public void onClick(View v) {

            // If the permission helper returns false, the tap ends here and nothing retries it;
            // the user has to tap again.
            if (!PermissionUtils.requestContactsPermission(getActivity(), 10)) {
                return;
            }

            if (mActivity != null) {

                // Set before startActivity so that the onResume on return sees it and delays the
                // refresh.
                mMovingToAddContact = true;
                // The target screen class comes from the app's screen resolver, and the
                // new-contact form is prefilled with the phone number only.
                Intent addContactIntent = new Intent(mActivity, AppState.getInstance().createScreenResolver().getScreen(15));
                addContactIntent.putExtras(NewContactFragment.getExtraBundle(mPhoneNumber));
                mActivity.startActivity(addContactIntent);
            }
        }

    }

    private class OpenContactDetail implements OnClickListener {

        private long mContactId;

        public OpenContactDetail(long contactId) {
            mContactId = contactId;
        }

        @Override
        public void onClick(View v) {

            // In the main activity, only the dual-pane layout shows the details, in its detail
            // pane. Any other host starts a separate details screen carrying the contact id.
            if (mActivity instanceof MainMenuItemsActivity) {
                if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                    ((MainMenuItemsActivity) mActivity).showContactDetailsInDetailPane(mContactId);
                }
            } else {

                Intent contactDetailActivity = new Intent(mActivity, AppState.getInstance().createScreenResolver().getScreen(13));
                contactDetailActivity.putExtras(ContactDetailFragment.getBundle(mContactId));
                startActivity(contactDetailActivity);
            }
        }
    }

    private class OnCallButtonListener implements OnClickListener {

        private boolean mIsPSTN;
        private String mPhoneNumber;
        private String mName;

        OnCallButtonListener(boolean isPSTN, String phoneNumber, String name) {
            mIsPSTN = isPSTN;
            mPhoneNumber = phoneNumber;
            mName = name;
        }

        @Override
        public void onClick(View v) {

            // Starts the call with the number, name and call flag captured when the row was built;
            // nothing happens once the fragment has detached.
            if (mActivity != null) {

                VykeUtils.makeCall(mActivity, mPhoneNumber, mName, mIsPSTN);
                if (mZkChat != null) {
                    mZkChat.isGroupChat();
                }
            }
        }
    }

    /**
     * Reloads the chat and returns without changes if it is gone. It toggles the group-only
     * controls, then clears and rebuilds the participant list, so repeated calls never stack rows.
     * A null or empty participant list leaves the list blank, with no add-participant row either.
     */
    private void update() {

        mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);

        if (mZkChat != null) {

            // A one-to-one chat hides the actions block and Leave. A group chat shows the actions,
            // and shows Leave only for the IM type.
            if (!mZkChat.isGroupChat()) {
                mConversationImage.setVisibility(View.GONE);
                mConversationActionsLayout.setVisibility(View.GONE);
                mLeaveConversation.setVisibility(View.GONE);
            } else {

                mConversationImage.setVisibility(View.GONE);
                mConversationActionsLayout.setVisibility(View.VISIBLE);
                if (mZkChat.getChatType() == Chat.ChatType.IM) {
                    mLeaveConversation.setVisibility(View.VISIBLE);
                }
            }

            List<Participant> participants = mZkChat.getParticipants();
            mParticipantList.removeAllViews();

            if (participants != null && participants.size() > 0) {
                for (int i = 0; i < participants.size(); i++) {
                    Participant p = participants.get(i);
                    // Null entries are skipped and their row slot is simply absent.
                    if (p != null) {

                        View v = createParticipantRow(p);
                        if (v != null) {
                            mParticipantList.addView(v);
                        }

                        // The add-participant row is appended after the last participant, only in
                        // IM chats, and only when that last entry is non-null. For example, in a
                        // three-person IM chat it follows the third row.
                        if (i == participants.size() - 1 && mZkChat.getChatType() == Chat.ChatType.IM) {

                            View convertView = mLayoutInflater.inflate(R.layout.msg_info_participant_add_contact, null);

                            ImageView addNewParticipant = (ImageView) convertView.findViewById(R.id.im_info_add_new_participant);
                            addNewParticipant.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_person_add_white, VykeUtils.getColorById(R.color.tertiary_text_color)));
                            convertView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Adding participants needs an IM connection and a chat that
                                    // is not Inactive. In the main activity, only dual pane opens
                                    // contact selection, inside its pane. Other hosts start the
                                    // selection screen for this chat id, and for a non-group chat
                                    // they also set the result code and finish.
                                    if (ZalteriaSDK.getIMManager().hasIMConnection() && mZkChat.getChatState() != Chat.ChatState.Inactive) {

                                        if (mActivity instanceof MainMenuItemsActivity) {
                                            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                                                ((MainMenuItemsActivity) mActivity).showMsgContactSelectionInDualPane(mZkChat.getId());
                                            }
                                        } else {

                                            Intent intent = new Intent(mActivity, MsgContactSelectionActivity.class);

                                            intent.putExtras(MsgContactSelectionFragment.getBundle(mZkChat.getId()));
                                            startActivity(intent);

                                            if (!mZkChat.isGroupChat()) {
                                                mActivity.setResult(LEAVE_CHAT_RESULT_CODE);
                                                mActivity.finish();
                                            }
                                        }
                                    } else {
                                        VykeUtils.showCroutonById(mActivity, R.string.ALERT_couldnt_add_participants, Style.ALERT);
                                    }

                                }
                            });

                            mParticipantList.addView(convertView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renames only when the chat exists, the IM connection is up and the chat is not Inactive, and
     * otherwise shows the alert. A false return from updateChatName also shows the alert, but the
     * keyboard is hidden only on the path where the rename was attempted.
     */
    private void modifyGroupChatName(String name) {

        if (mZkChat != null && ZalteriaSDK.getIMManager().hasIMConnection() && (mZkChat.getChatState() != Chat.ChatState.Inactive)) {
            if (!mZkChat.updateChatName(name)) {
                VykeUtils.showCroutonById(mActivity, R.string.ALERT_couldnt_change_conversation_name, Style.ALERT);
            }
            hideKeyBoard();
        } else {
            VykeUtils.showCroutonById(mActivity, R.string.ALERT_couldnt_change_conversation_name, Style.ALERT);
        }
    }

    //Hide keyboard if is open
    private void hideKeyBoard() {

        // Needs the activity for the input-method service and the name field for its window token,
        // so it returns quietly if either is missing.
        if (mActivity == null) return;

        if (mConversationName != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mConversationName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
}
