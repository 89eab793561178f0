/*
 * Lets the user pick contacts, either to add them to an existing group chat or to start a new chat
 * or SMS, depending on arguments built by getBundle or getCreateNewSMSBundle. onAttach reads those
 * arguments and sets the title, onCreateView builds the recipient field, list and adapter, and
 * onActivityCreated starts the first contact load with a progress dialog. Typing in the recipient
 * field restarts the loader with a search string, and the rows delivered by ZalteriaCursorLoader
 * are swapped into the adapter. Tapping a row adds or removes a recipient chip, and the adapter's
 * selection drives the add or send button. The selection is saved to, and restored from, the
 * instance state bundle.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.ui.adapter.MsgContactSelectionAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache.ImageCacheParams;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgContactSelectionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CreateMsgView.ViewActionListener {

    private static final String TAG                                     = MsgContactSelectionFragment.class.getName();
    private static final String INTENT_DATA_CHAT_ID                     = "intent_data_chat_id";
    private static final String INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN   = "intent_data_is_from_group_info_screen";
    private static final String INTENT_DATA_CREATE_NEW_SMS              = "intent_data_create_new_sms";
    private static final String INTENT_DATA_IS_SHARE_MY_NUMBER          = "intent_data_is_share_my_number";
    /**
     * Loader ids. Switching between them through restartLoader chooses, in loadInBackground,
     * between a full list and a search query.
     */
    private static final int LOAD_SMS_CONTACT               = 1;
    private static final int LOAD_SMS_SEARCH_CONTACT        = 2;
    /**
     * Bundle keys for the adapter's selected contacts and typed numbers, written in
     * onSaveInstanceState and read in onViewStateRestored.
     */
    private static final String STATE_SELECTED_CONTACT_MAP     = "selected_contact_map";
    private static final String STATE_SELECTED_NUMBER_MAP   = "selected_number_map";
    private ListView                               mContactList;
    private MsgContactSelectionAdapter             mAdapter;
    private Chat                                   mZkChat;
    private String                                 mSearchString                         = "";
    private MsgContactSelectionListener            mMsgContactSelectionListener;
    private boolean                                mIsFromGroupScreen                    = false;
    private boolean                                mIsFromCreateNewSMS                   = false;
    private boolean                                mIsShareMyNumber                      = false;
    private ZalteriaButton                            mAddMore;
    /**
     * Only filled in group mode, from the chat found by its id in onAttach.
     */
    private ArrayList<Participant>                 mParticipants                         = null;
    private RecipientEditTextView                  mReciEditTextView;
    /**
     * Members already in the group chat, keyed by contact id as a string (for example 42 becomes
     * "42"), handed to the adapter so it can mark them.
     */
    private HashMap<String, Participant>           addedParticipantMap                   = new HashMap<String, Participant>();
    private ContactImageLoader                     mContactImgLoader;
    private String                                 mAddMoreString                        = null;
    private CreateMsgView                          mCreateMsgView;
    /**
     * True from the first initLoader until the first onLoadFinished, so the progress dialog is
     * dismissed only once.
     */
    private boolean                      mISLoading                            = false;
    /**
     * Numbers typed into the recipient field rather than picked from the list. Duplicates are
     * allowed, and a remove drops only the first match.
     */
    private ArrayList<String>                      mSelectedNumber                       = new ArrayList<String>();

    /**
     * Arguments for group mode. The chat id is read back in onAttach, where -1 means no chat
     * lookup.
     */
    public static Bundle getBundle(long chatID) {

        Bundle mBundle = new Bundle();
        mBundle.putLong(INTENT_DATA_CHAT_ID, chatID);
        mBundle.putBoolean(INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN, true);
        return mBundle;
    }

    /**
     * Arguments for new-SMS mode. isShareMyNumber only changes the title and what isForShare
     * reports.
     */
    public static Bundle getCreateNewSMSBundle(boolean isShareMyNumber) {

        Bundle mBundle = new Bundle();
        mBundle.putBoolean(INTENT_DATA_CREATE_NEW_SMS, true);
        mBundle.putBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER, isShareMyNumber);
        return mBundle;
    }

    /**
     * Runs after onCreateView, which creates mContactList and mAdapter, so both are set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContactList.setAdapter(mAdapter);
        mContactList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause contact image loading while the list is scrolling
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setPauseWork(true);
                        break;

                    case OnScrollListener.SCROLL_STATE_FLING:
                        mAdapter.setPauseWork(true);
                        break;

                    case OnScrollListener.SCROLL_STATE_IDLE:
                        mAdapter.setPauseWork(false);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        
        // Set before initLoader so onLoadFinished can tell the first delivery apart and close the
        // dialog opened on the next line.
        mISLoading = true;
        getLoaderManager().initLoader(LOAD_SMS_CONTACT, null, this);
        ProgressDialogHelper.showProgress(mActivity);
    }

    /**
     * The host activity must implement MsgContactSelectionListener or the cast throws
     * ClassCastException. Flags set here are read later in onCreateView and onCreateLoader.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        mMsgContactSelectionListener = (MsgContactSelectionListener) activity;
        int titleID = R.string.Chat_create_new_chat;
        if (bundle != null) {
            mIsFromGroupScreen = bundle.getBoolean(INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN, false);
            mIsFromCreateNewSMS = bundle.getBoolean(INTENT_DATA_CREATE_NEW_SMS, false);
            mIsShareMyNumber = bundle.getBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER, false);
        }
        // Only true when the bundle was present, so bundle cannot be null inside this branch.
        if (mIsFromGroupScreen) {
            titleID = R.string.SELECTCONTACTS_add_title;
            long chatID = bundle.getLong(INTENT_DATA_CHAT_ID, -1);
            if (chatID != -1) {
                mZkChat = ZalteriaSDK.getIMManager().getChatById(chatID);

                if (mZkChat != null) {
                    mParticipants = (ArrayList<Participant> )mZkChat.getParticipants();
                    // Records every current member, so the adapter can tell existing participants
                    // apart from new picks.
                    for (int i = 0; i < mParticipants.size(); i++) {
                        Participant participant = mParticipants.get(i);
                        addedParticipantMap.put(participant.getContactId() + "", participant);
                    }
                }
            }
        } else if (mIsFromCreateNewSMS) {
            // Title falls back to the new-chat string unless group or SMS mode picks another.
            titleID = (mIsShareMyNumber) ? R.string.COMMON_ShareMy_Number : R.string.SMS_create_new_sms;
        }
        mMsgContactSelectionListener.setTitle(VykeUtils.getString(titleID));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as mSearchString and
        // addedParticipantMap persist while the view is rebuilt.
        setRetainInstance(true);
        mAddMoreString = VykeUtils.getString(R.string.COMMON_add);
        mContactImgLoader = new ContactImageLoader(getActivity(), 75) {
        };
        // Memory cache takes 0.6 of the fraction allowed by ImageCacheParams, shared with the
        // adapter through mContactImgLoader.
        ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "voca");
        cacheParams.setMemCacheSizePercent(0.6f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        // The current mSearchString and mode are captured when the loader is constructed, so
        // searchText must assign mSearchString before restarting.
        return new ZalteriaCursorLoader(mActivity, id, mSearchString, mIsFromCreateNewSMS);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View parentView = inflater.inflate(R.layout.msg_contact_selection_screen, null);
        mReciEditTextView = (RecipientEditTextView) parentView.findViewById(R.id.phone_retv);
        MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
        mReciEditTextView.setTokenizer(tokenizer);
        
        // In SMS mode the recipient field is switched to its SMS mode before any recipients are
        // added.
        if (mIsFromCreateNewSMS) {
            mReciEditTextView.enableSmsMode();
        }
        mContactList = (ListView) parentView.findViewById(R.id.listview_select_contacts);
        LinearLayout layoutCreateMsgView =
                (LinearLayout) parentView.findViewById(R.id.create_message_view);
        mAddMore = (ZalteriaButton) parentView.findViewById(R.id.add_more_participant);
        ButtonDrawable btnDraw =
                new ButtonDrawable(mActivity, VykeUtils.getColorById(R.color.green_button_color));
        btnDraw.setCornerBottom();
        VykeUtils.setBackgroundCompat(mAddMore, btnDraw.getStateDrawable());
        ZalteriaTextView toTextView = (ZalteriaTextView) parentView.findViewById(R.id.toText);
        toTextView.setText(VykeUtils.getString(R.string.SELECTCONTACTS_to));
        // Group mode shows only the add button, disabled until something is selected. Other modes
        // show the compose view instead, and mAddMore stays hidden.
        if (mIsFromGroupScreen) {
            toTextView.setText(VykeUtils.getString(R.string.SELECTCONTACTS_add_title));
            layoutCreateMsgView.setVisibility(View.GONE);
            mAddMore.setVisibility(View.VISIBLE);
            mAddMore.setEnabled(false);
        } else {
            layoutCreateMsgView.setVisibility(View.VISIBLE);
            mAddMore.setVisibility(View.GONE);
            mCreateMsgView = new CreateMsgView(this, parentView, mActivity, mZkChat,true, mIsFromCreateNewSMS);
        }

        mAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addParticipants();
            }
        });

        // Row taps keep the recipient chips in step with the adapter selection, then refresh the
        // button state through updateAddButton.
        mAdapter = new MsgContactSelectionAdapter(mActivity, null, false, new MsgContactSelectionAdapter.OnAdaperItemClicked() {

            @Override
            public void onItemAdded(String deisplayName, String mobileNumber, long contactId) {
                mReciEditTextView.addRecipient(deisplayName, mobileNumber, contactId);
                updateAddButton();
            }

            @Override
            public void onItemRemoved(String mobileNumber, long contactId) {
                mReciEditTextView.removeRecipient(mobileNumber, contactId);
                updateAddButton();
            }
        }, mContactImgLoader, mIsFromCreateNewSMS);
        mAdapter.setAddedParticipants(addedParticipantMap);
        mReciEditTextView.setOnHideListener(new KeyPadHideListener() {

            @Override
            public void updateList() {
                mAdapter.notifyDataSetChanged();
            }

            // An empty string goes back to the full list (loader 1), anything else runs the search
            // query (loader 2).
            @Override
            public void searchText(String text) {
                mSearchString = text;
                if (TextUtils.isEmpty(text)) {
                    getLoaderManager().restartLoader(LOAD_SMS_CONTACT, null, MsgContactSelectionFragment.this);
                } else {
                    getLoaderManager().restartLoader(LOAD_SMS_SEARCH_CONTACT, null, MsgContactSelectionFragment.this);
                }
            }

            @Override
            public void removeSelectedContact(long id) {
                mAdapter.removeSelectedConatct(id);

            }

            @Override
            public void removeEnteredNumber(String number) {
                mSelectedNumber.remove(number);
            }

            @Override
            public void addedEnteredNumber(String number) {
                mSelectedNumber.add(number);
            }

            // Intentionally does nothing when all recipients are cleared.
            @Override
            public void removeAll() {
            }
        });

        return parentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCreateMsgView != null)
            mCreateMsgView.onDestroy();

    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads one the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();        
    }

    @Override
    public void checkAndClose() {
    }

    @Override
    public void updateListOnResume() {
    	
    }

    /**
     * In group mode, shows the count on the button, for example "Add(3)" for three picks, and
     * disables it at zero. Otherwise it only asks the compose view to recheck when the count is 0
     * or 1, the range where the send button can change state. Going from 2 to 3 skips the call.
     */
    private void updateAddButton() {
        int participantCount = mAdapter.getSelctedNoOfParticipants();
        if (mIsFromGroupScreen) {
            if (participantCount > 0) {
                mAddMore.setEnabled(true);
                mAddMore.setText(mAddMoreString + "(" + participantCount + ")");
            } else {
                mAddMore.setText(mAddMoreString);
                mAddMore.setEnabled(false);
            }
        } else if (participantCount <= 1) {
            mCreateMsgView.checkEnable();
        }
    }

    
    /**
     * With no selection nothing is sent to ChatParticipants, so the button cannot add an empty
     * list.
     */
    private void addParticipants() {
        ArrayList<Participant> selectedParticipantList = mAdapter.getSelectedParticipants();
        if (selectedParticipantList.size() > 0) {            
            ChatParticipants.addParticipants(selectedParticipantList, mZkChat, mActivity, mIsFromCreateNewSMS);

        }
    }
    
    @Override
    public boolean isForShare() {
        return mIsShareMyNumber;
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was opened explicitly rather than implicitly.
     */
    public void hideKeypad() {
        InputMethodManager mInputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputManager.hideSoftInputFromWindow(mReciEditTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Implemented by the host activity, which gets the screen title from onAttach.
     */
    public interface MsgContactSelectionListener {
        void setTitle(String title);
    }

    /**
     * Callbacks from the recipient field. They keep the list, the search and the typed numbers in
     * step with chip edits.
     */
    public interface KeyPadHideListener {
        void updateList();

        void searchText(String string);

        void removeSelectedContact(long contactId);

        void addedEnteredNumber(String mobileNumber);

        void removeEnteredNumber(String mobileNumber);

        void removeAll();
    }

    /**
     * This screen has no single profile to offer the compose view.
     */
    @Override
    public com.zalteria.sdk.android.Profile getProfile() {
        return null;
    }

    @Override
    public void moveToListFocus() {
        mContactList.requestFocus();
    }

    /**
     * May be asked before onCreateView has built the adapter, so a null adapter means nothing is
     * selected yet.
     */
    @Override
    public boolean canEnableSendButton() {
        if (mAdapter == null) {
            return false;
        }
        return (mAdapter.getSelctedNoOfParticipants() > 0);
    }

    /**
     * Never returns null, so callers can iterate without checking.
     */
    @Override
    public ArrayList<Participant> getParticipants() {
        ArrayList<Participant> participantList = mAdapter.getSelectedParticipants();
        if (participantList == null) {
            return new ArrayList<Participant>();
        }
        return participantList;
    }
    
    /**
     * Static, so a background load keeps no reference to the fragment. It sees only the id, search
     * string and mode passed in.
     */
    private static class ZalteriaCursorLoader extends CursorLoader {

        int mId;
        String mSearchString;
        private boolean mIsFromCreateNewSMS;
       
        public ZalteriaCursorLoader(Context context, int id, String searchString, boolean isFromCreateNewSMS) {
            super(context);
            mId = id;
            mSearchString = searchString;
            mIsFromCreateNewSMS = isFromCreateNewSMS;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor mContactCursor = null;
            // SMS mode queries mobile-number contacts with the All filter. Otherwise it queries
            // same-reseller contacts, with or without the search string. Unknown ids fall back to
            // the unfiltered same-reseller list.
            switch (mId) {
                case LOAD_SMS_CONTACT:
                    if (mIsFromCreateNewSMS) {
                        mContactCursor = InnerAPI.getContactsManager().queryMobileNumberContacts(ContactsManager.ContactFilter.All);
                    } else {                        
                        mContactCursor = ZalteriaSDK.getContactsManager().queryContacts(ContactsManager.ContactFilter.ZKSameReseller);
                    }
                    break;
                case LOAD_SMS_SEARCH_CONTACT:
                    if (mIsFromCreateNewSMS) {
                        mContactCursor = InnerAPI.getContactsManager().queryMobileNumberContacts(ContactsManager.ContactFilter.All, mSearchString);
                    } else {
                        mContactCursor = InnerAPI.getContactsManager().querySameResellerContacts(mSearchString);
                    }
                    break;
                default:
                    mContactCursor = ZalteriaSDK.getContactsManager().queryContacts(ContactsManager.ContactFilter.ZKSameReseller);
                    break;
            }
            
            return mContactCursor;
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	
        // No view yet means no list to fill, so the cursor is not applied.
        if (mContactList == null) {
            return;
        }
        
        if (mISLoading) {
            ProgressDialogHelper.dismissProgress();
            mISLoading = false;
        }
        mAdapter.swapCursor(cursor);
    }

    /**
     * Stores the adapter's selection maps as serializables so a rebuilt view can show the same
     * picks.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        HashMap<Long, ArrayList<ContactIdentifier>> maps = mAdapter.getSelectedZKContact();
        HashMap<String, ContactIdentifier> numbers = mAdapter.getSelectedNumber();
        outState.putSerializable(STATE_SELECTED_CONTACT_MAP, maps);
        outState.putSerializable(STATE_SELECTED_NUMBER_MAP, numbers);
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Each map is restored only when present, and the adapter must already exist. Then it
        // redraws rows to reflect the restored selection.
        if (savedInstanceState != null) {
            HashMap<Long, ArrayList<ContactIdentifier>> maps =
                    (HashMap<Long, ArrayList<ContactIdentifier>>) savedInstanceState.getSerializable(STATE_SELECTED_CONTACT_MAP);
            HashMap<String, ContactIdentifier> numbers =
                    (HashMap<String, ContactIdentifier>) savedInstanceState.getSerializable(STATE_SELECTED_NUMBER_MAP);
            if (mAdapter != null) {
                
                if (maps != null) {
                    mAdapter.setSelectedZKContact(maps);
                }
                if (numbers != null) {
                    mAdapter.setSelectedNumber(numbers);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
