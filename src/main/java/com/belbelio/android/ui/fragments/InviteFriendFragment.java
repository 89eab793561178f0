/*
 * Lets the user pick phone contacts and then either invite them or share the active profile's
 * number with them. Contacts come from the phone-number table through a loader, which is restarted
 * with the search text on each edit. onLoadFinished drops repeated contacts, landlines and, for
 * SIM or home-screen use, same-reseller contacts, then copies the rest into an in-memory cursor;
 * above 50 rows it also builds alphabet sections for the fast-scroll index. The adapter reports
 * taps through the listener methods, which keep a list of selected contact IDs and refresh the
 * action button label. The post button turns that list into mobile numbers, invites them or sends
 * one SMS chat, and closes the activity.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.content.Loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.adapter.DictionaryAdapter;
import com.belbelio.android.ui.adapter.InviteFriendsContactAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.belbelio.android.widget.j.GreenButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as the loader callback for the contacts cursor, as the fast-scroll index listener and as
 * the adapter's selection listener. All three roles work on the same list of selected contact IDs.
 */
public class InviteFriendFragment extends BaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, FastSearchListView.OnSectionMoveListener, InviteFriendsContactAdapter.OnListItemActionsListener {

    private static final String TAG = InviteFriendFragment.class.getSimpleName();
    private InviteFriendsContactAdapter mAdapter;

    private ZalteriaButton mCancelButton;
    private ZalteriaButton mPostButton;
    private ZalteriaButton mDeselectAllButton;
    private EditText mSearchView;
    private OnInviteFrindItemSelected mOnInviteFrindItemSelected;
    /**
     * Being static, this flag is shared by every instance and keeps the last value set. onCreate
     * changes it only when arguments are present. When true, the fragment invites contacts instead
     * of sharing the profile number, as on a SIM profile.
     */
    private static boolean mIsFromHomeScreen;
    private SimpleSectionedListAdapter mParentAdapter;
    private ListView mListView;

    private FastSearchListView mDictionaryIndexList;
    public static final String IS_FROM_HOME = "is_from_home";
    /**
     * Contact IDs the user has ticked, in tap order. The adapter reads this list through
     * isSelected, and the button label shows its size.
     */
    private ArrayList<Long> mSelcetedZKConatct = new ArrayList<>();
    /**
     * Contact IDs shown by the last load done with an empty search box. Select-all copies this
     * list, so it still picks every listed contact while a search filter is narrowing the view.
     */
    private ArrayList<Long> mAllZKConatct = new ArrayList<>();
    /**
     * True means the next press of the select/deselect button selects all. checkAndUpdateButton
     * resets it from the selection size, so it stays in step with the label.
     */
    private boolean mIsSelectAllEnable = true;
    public static final int LOADER_ID_ALL_NON_VOCA_CONTACTS = 0;
    public static final int LOADER_ID_SEARCH_NON_VOCA_CONTACTS = 1;
    private boolean isLoaded = false;

    public interface OnInviteFrindItemSelected {

        void onSelected(ArrayList<String> contact);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The host activity must implement the callback interface, or this cast throws
        // ClassCastException.
        mOnInviteFrindItemSelected = (OnInviteFrindItemSelected) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // Without arguments the static flag keeps whatever an earlier instance set.
            mIsFromHomeScreen = getArguments().getBoolean(IS_FROM_HOME, false);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_invite_friend_list, null);
        mPostButton = (ZalteriaButton)view.findViewById(R.id.audio_post);
        GreenButtonDrawable greenBtn = new GreenButtonDrawable(mActivity);
        mSearchView = (ZalteriaEditText)view.findViewById(R.id.search_edittext);

        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Send only close the keyboard; searching already happens on each text
                // change.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    VykeUtils.hideKeyboard(mActivity, mSearchView);
                    return true;
                }
                return false;
            }
        });

        VykeUtils.setBackgroundCompat(mPostButton,greenBtn.getBottomRightStateDrawable());
        mCancelButton = (ZalteriaButton)view.findViewById(R.id.btn_cancel);
        mCancelButton.setVisibility(View.GONE);
        mDeselectAllButton = (ZalteriaButton)view.findViewById(R.id.audio_cancel);
        mDeselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches start from an empty selection, so a press either replaces it with
                // all listed contacts or leaves it cleared.
                mSelcetedZKConatct.clear();
                if (mIsSelectAllEnable) {
                    mIsSelectAllEnable = false;
                    mSelcetedZKConatct.addAll(mAllZKConatct);

                } else {
                    mIsSelectAllEnable = true;
                }

                // Both adapters are refreshed, since the list may be showing either the sectioned
                // wrapper or the plain adapter.
                mParentAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();
                checkAndUpdateButton();
            }
        });

        ButtonDrawable redBtn = new ButtonDrawable(mActivity, mActivity.getResources().getColor(R.color.cancel_button_color));
        redBtn.setCornerBottomLeft();
        VykeUtils.setBackgroundCompat(mDeselectAllButton, redBtn.getStateDrawable());
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
                boolean isSimProfile = profile.isSimProfile();

                // On a non-SIM profile outside the home flow, the first mobile number of each
                // contact is used and sendInvitation shares the profile number by SMS. Otherwise
                // the user first confirms, and only numbers that are not Zalteria identifiers are
                // collected for the invite.
                if (!isSimProfile && !mIsFromHomeScreen) {
                    List<String> zalteriaContactIds = getSelectedContactNumbers(false);
                    sendInvitation(zalteriaContactIds);
                } else {
                    DialogUtils.createStringConfirmDialog(mActivity, StringUtils.formatStringResource(R.string.SMS_INVITE_Alert_msg, VykeUtils.getString(R.string.SMSINVITE_body)), VykeUtils.getString(R.string.COMMON_ok), new CustomDialog.PositiveClickListener() {
                        @Override
                        public void onClick() {
                            List<String> nonZalteriaContactIds = getSelectedContactNumbers(true);
                            sendInvitation(nonZalteriaContactIds);
                        }
                    }, VykeUtils.getString(R.string.COMMON_cancel), null);
                }

            }
        });
        // Sets the initial label, for example a count of zero, and makes the post button
        // unclickable until something is selected.
        checkAndUpdateButton();
        mListView = (ListView)view.findViewById(R.id.contact_screen_list);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mListView.requestFocus();
        mDictionaryIndexList = (FastSearchListView) view.findViewById(R.id.list_dictionary);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A call that neither removed nor inserted characters changes nothing, so no new
                // query runs.
                if (count == 0 && before == 0) {
                    return;
                }

                // The first real edit shows the clear button and hides the letter index, since
                // search results are not split into sections.
                if (mCancelButton.getVisibility() == View.GONE) {
                    mCancelButton.setVisibility(View.VISIBLE);
                    mDictionaryIndexList.setVisibility(View.GONE);
                }
                // onCreateLoader reads the current text when it builds the search loader.
                // Restarting drops any query that is still running for older text.
                getLoaderManager().restartLoader(LOADER_ID_SEARCH_NON_VOCA_CONTACTS, null, InviteFriendFragment.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with a nonzero before count, which
                // restarts the search loader with empty text. The full list then comes back,
                // mAllZKConatct is refreshed and the index shows again if there are more than 50
                // rows.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();

            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no cursor; onLoadFinished supplies one. The sectioned wrapper
        // and the letter index both wrap this same adapter.
        mAdapter = new InviteFriendsContactAdapter(mActivity, null, true, this);
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mAdapter);
        mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity, 0, mParentAdapter));
        mDictionaryIndexList.setListSeectionListoner(this);
        // The progress dialog is dismissed at the end of onLoadFinished.
        ProgressDialogHelper.showProgress(getActivity());

        // If permission is not already granted, the request is left pending and onResume starts
        // the loader once the permission is present.
        if (!PermissionUtils.requestContactsPermission(getActivity(), PermissionUtils.REQUEST_CODE_501)) {
            return;
        }

        // Marks the loader as started so onResume does not call initLoader a second time.
        isLoaded = true;
        getLoaderManager().initLoader(LOADER_ID_ALL_NON_VOCA_CONTACTS, null, this);
    }

    private void checkAndUpdateButton() {

        mDeselectAllButton.setClickable(true);
        String commonInvite = "";
        // The verb matches the action the post button will take: invite for SIM or home-screen
        // use, share otherwise.
        if (ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile() || mIsFromHomeScreen) {
            commonInvite = VykeUtils.getString(R.string.COMMON_invite);
        } else {
            commonInvite = VykeUtils.getString(R.string.COMMON_share);
        }
        // Example: if the verb is six characters long and three contacts are picked, the label is
        // the verb, a space and "(3)", ten characters in all. It is bold over 0 to 6 and normal
        // over 7 to 10, so the space carries neither span.
        String lblText = commonInvite+" "+ "(" + mSelcetedZKConatct.size() + ")";
        SpannableString ss = new SpannableString(lblText);

        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        ss.setSpan(bold,0,commonInvite.length(),0);

        StyleSpan normal = new StyleSpan(Typeface.NORMAL);
        ss.setSpan(normal,commonInvite.length()+1,lblText.length(), 0);

        mPostButton.setText(ss);
        mPostButton.setTypeface(TypefaceCache.getBoldTypeface());
        mDeselectAllButton.setEnabled(true);

        // A non-empty selection enables posting and turns the toggle into deselect-all. An empty
        // one does the reverse, so the select-all flag always matches the label.
        if (mSelcetedZKConatct.size() > 0) {
            mPostButton.setClickable(true);
            mDeselectAllButton.setText(VykeUtils.getString(R.string.INVITEDIALOG_deselect_all));
            mPostButton.setTextColor(mActivity.getResources().getColor((R.color.INVITE_FRINEDS_post_btn_selected_text_color)));
            mIsSelectAllEnable = false;
        } else {
            mPostButton.setClickable(false);
            mDeselectAllButton.setText(VykeUtils.getString(R.string.INVITEDIALOG_select_all));
            mPostButton.setTextColor(mActivity.getResources().getColor((R.color.INVITE_FRINEDS_post_btn_text_color)));
            mIsSelectAllEnable = true;
        }
    }

    /**
     * Runs the contacts query off the main thread. The id picks between the full list and a search
     * by name; any other id yields a null cursor.
     */
    private static class ContactCursorLoader extends androidx.loader.content.CursorLoader {

        private int id;
        private String searchText;

        public ContactCursorLoader(int id, Context context) {

            super(context);
            this.id = id;
        }

        /**
         * The search text is captured when the loader is built, so a later edit needs a restarted
         * loader to take effect.
         */
        public ContactCursorLoader(int id, String search, Context context) {

            super(context);
            this.id = id;
            this.searchText = search;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;

            ZalteriaSDK.getProfileManager().getActiveProfile();

            switch (id) {
                case LOADER_ID_ALL_NON_VOCA_CONTACTS:
                    cursor = getCursorForAllNumbers(null);
                    break;

                case LOADER_ID_SEARCH_NON_VOCA_CONTACTS:
                    cursor = getCursorForAllNumbers(searchText);
                    break;

                default:
                    break;
            }
            return cursor;
        }
    }

    /**
     * An in-memory cursor of filtered rows; its requery only defers to MatrixCursor.
     */
    private static class MobileNumberMatrixCursor extends MatrixCursor {
        public MobileNumberMatrixCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }

    /**
     * Queries one row per phone number, so a contact with several numbers appears several times;
     * onLoadFinished removes those repeats. Returns null without contacts permission.
     */
    public static Cursor getCursorForAllNumbers(String searchString) {
        Context context = ZalteriaSDK.getContext();
        if (!PermissionHelper.hasContactWRPermission(context)) {
            return null;
        }

        String where = null;
        String[] arguments = null;
        // The search text is trimmed, and a search that is blank after trimming is treated as no
        // filter.
        if (searchString != null && !TextUtils.isEmpty(searchString = searchString.trim())) {
            where = "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") GLOB ?";
            // GLOB is case-sensitive, so both the column and the pattern are upper-cased. For a
            // search of " jo " the pattern becomes "*JO*" and matches any name containing "jo" in
            // any case.
            arguments = new String[]{"*" + searchString.toUpperCase() + "*"};
        }

        // Rows come sorted by display name in locale order, and the section builder in
        // onLoadFinished relies on that order.
        return context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, arguments,
                ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    private void sendInvitation(List<String> contactIds) {
        // With nothing to send, the activity simply closes.
        if (contactIds == null || contactIds.size() == 0) {
            mActivity.finish();
            return;
        }
        Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
        boolean isSimProfile = profile.isSimProfile();

        if (isSimProfile || mIsFromHomeScreen) {

            List<String> cont = new ArrayList<String>();

            if (contactIds.size() > 0) {
                for (int j = 0; j < contactIds.size(); j++) {
                    // Each number is reduced to bare format, and numbers that come back empty are
                    // dropped. If none remain, nothing is invited.
                    String number = InnerAPI.getContactsManager().toBareFormat(contactIds.get(j));
                    if (!TextUtils.isEmpty(number)) {
                        cont.add(number);
                    }
                }
            }
            if (cont.isEmpty()) {
                mActivity.finish();
                return;
            }
            InnerAPI.getAccountManager().invite(cont);
            mActivity.finish();
        } else if (InviteHelper.ensureSmsCredit(mActivity)) {
            String body = String.format(VykeUtils.getString(R.string.SMS_share_my_number_body), profile.getProfileNumber());
            sendTextMessage(body);
            mActivity.finish();
        }
    }

    /**
     * For each selected contact, takes the first identifier typed as mobile. When the flag is true
     * it takes the first mobile one that is not a Zalteria identifier. Contacts with no match add
     * nothing, so the result can be shorter than the selection.
     */
    private List<String> getSelectedContactNumbers(boolean selected) {

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < mSelcetedZKConatct.size(); i++) {

            Contact contact = ZalteriaSDK.getContactsManager().readContactByContactId(mSelcetedZKConatct.get(i));

            List<ContactIdentifier> numbers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);

            if (numbers != null && numbers.size() > 0) {
                for (int j = 0; j < numbers.size(); j++) {

                    ContactIdentifier mContactIdentifier = numbers.get(j);
                    String mNumber = mContactIdentifier.getValue();
                    CallController.PhoneNumberType type = InnerAPI.getContactsManager().getPhoneNumberType(mNumber);
                    if (type != null && type == CallController.PhoneNumberType.MOBILE) {
                        if (!selected) {
                            list.add(mContactIdentifier.getValue());
                           break;
                        } else if (!mContactIdentifier.isZalteria()) {
                            list.add(mContactIdentifier.getValue());
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds one participant per selected contact from its first identifier, whatever its number
     * type. Contacts without identifiers are skipped.
     */
    public ArrayList<Participant> getSelectedParticipants() {
        ArrayList<Participant> participants = new ArrayList<Participant>();
        Contact contact = null;
        for (int i = 0; i < mSelcetedZKConatct.size(); i++) {

            contact = ZalteriaSDK.getContactsManager().readContactByContactId(mSelcetedZKConatct.get(i));

            List<ContactIdentifier> numbers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);

            if (numbers != null && numbers.size() > 0) {
                ContactIdentifier mContactIdentifier = numbers.get(0);
                if (mContactIdentifier != null) {
                    Participant participant = new Participant();
                    participant.setContactId(contact.getContactId());
                    participant.setDisplayName(contact.getDisplayName());
                    participant.setMobileNumber(mContactIdentifier.getValue());
                    participants.add(participant);
                }
            }
        }
        return participants;
    }

    private void hideKeyBoard() {

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The search loader takes the text from the search box at creation time. The full-list
        // loader takes no filter.
        switch (id) {
            case LOADER_ID_ALL_NON_VOCA_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_ALL_NON_VOCA_CONTACTS, mActivity);

            case LOADER_ID_SEARCH_NON_VOCA_CONTACTS:
                String searchString = mSearchView.getText().toString();
                return new ContactCursorLoader(LOADER_ID_SEARCH_NON_VOCA_CONTACTS, searchString, mActivity);

            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive before the view and adapter exist are ignored.
        if (mListView == null || mAdapter == null) {
            return;
        }

        Cursor resultCursor = cursor;
        // A null or empty result goes to the adapter as it is. mAllZKConatct and the sections are
        // then left as they were.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            String searchString = null;
            if (mSearchView != null) {
                searchString = mSearchView.getText().toString();
            }
            // The in-memory cursor's _ID column holds the contact ID, not the phone row's own ID,
            // so the adapter and selection work per contact.
            String[] columnNames = {Phone._ID,Phone.DISPLAY_NAME,Phone.LOOKUP_KEY,Phone.DATA4};
            int activeProfileResellerId = 0;
            Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            // Zero means same-reseller contacts are dropped; this applies on a SIM profile or in
            // the home-screen flow.
            if (!activeProfile.isSimProfile() && !mIsFromHomeScreen) {
                activeProfileResellerId = 1;
            }
            // Contact IDs already seen. This is how one row per contact is kept from the
            // one-row-per-number query.
            HashSet<Long> contactIds = new HashSet<Long>(cursor.getCount());
            //Converting cursor into combined cursor with contact ID (CommonDataKinds.Phone)
            List<SimpleSectionedListAdapter.Section> sectionList = new ArrayList<SimpleSectionedListAdapter.Section>();
            String lastLetter = "";
            // The kept row's position in the new cursor, raised before each kept row is added.
            int index = -1;

            // Only lists over 50 rows get letter sections and the fast-scroll index. Smaller lists
            // use the plain adapter.
            if (cursor.getCount() > 50 && mParentAdapter != null) {
                MobileNumberMatrixCursor matrixCursor = new MobileNumberMatrixCursor(columnNames);
                resultCursor = matrixCursor;
                String name = null;
                String lookUp = null;
                String letter = null;
                String resellerPhoneNumber = null;
                long contactId = 0;
                ArrayList<Long> allContacts = new ArrayList<>();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    if (contactIds.contains(contactId)) {
                        cursor.moveToNext();
                        continue;
                    }
                    boolean isLandLine = InviteFriendsContactAdapter.isLandLine(contactId);
                    if (isLandLine) {
                        cursor.moveToNext();
                        continue;
                    }
                    
                    // The ID is recorded before the reseller check, so a same-reseller contact's
                    // later numbers are skipped as repeats rather than checked again.
                    contactIds.add(contactId);

                    if (activeProfileResellerId == 0 && InnerAPI.getContactsManager().isSameReseller(contactId)) {
                        cursor.moveToNext();
                        continue;
                    }
                    // A section starts at the row of its letter's first kept name. For kept rows
                    // "Adam", "anna", "Ben" the sections are (0, "A") and (2, "B"), since letters
                    // compare case-insensitively.
                    ++index;
                    resellerPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4));
                    name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    lookUp = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));

                    if (!TextUtils.isEmpty(name)) {
                        letter = String.valueOf(name.charAt(0));
                        if (!TextUtils.isEmpty(letter) && !letter.equalsIgnoreCase(lastLetter)) {
                            sectionList.add(new SimpleSectionedListAdapter.Section(index, letter));
                        }
                        lastLetter = letter;
                    }

                    allContacts.add(contactId);
                    matrixCursor.addRow(new Object[]{contactId,name,lookUp,resellerPhoneNumber});
                    cursor.moveToNext();
                }
                // The loader's cursor stays open: the loader owns it, closes it and may deliver it
                // again. Only the matrix cursor reaches the adapter.
                if (TextUtils.isEmpty(searchString)) {
                    // Only an unfiltered load defines the set that select-all uses.
                    mAllZKConatct = allContacts;
                }

                SimpleSectionedListAdapter.Section[] dummy = new SimpleSectionedListAdapter.Section[sectionList.size()];
                mParentAdapter.setSections(sectionList.toArray(dummy));
                // The list shows the sectioned wrapper, which inserts headers at the section
                // positions computed above.
                mListView.setAdapter(mParentAdapter);
                // When search close
                if (mDictionaryIndexList != null) {
                    // The index appears only for unfiltered results; search results keep it
                    // hidden.
                    if (TextUtils.isEmpty(searchString)) {
                        mDictionaryIndexList.setVisibility(View.VISIBLE);
                    } else {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                }

            } else {
                MobileNumberMatrixCursor matrixCursor = new MobileNumberMatrixCursor(columnNames);
                resultCursor = matrixCursor;
                String name = null;
                String lookUp = null;
                String resellerPhoneNumber = null;
                long contactId = 0;
                ArrayList<Long> allContacts = new ArrayList<>();
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    if (contactIds.contains(contactId)) {
                        cursor.moveToNext();
                        continue;
                    }
                    // Same filtering as the sectioned branch, but no sections are built, so the
                    // letter index stays hidden.
                    boolean isLandLine = InviteFriendsContactAdapter.isLandLine(contactId);
                    if (isLandLine) {
                        cursor.moveToNext();
                        continue;
                    }

                    contactIds.add(contactId);
                    if (activeProfileResellerId == 0 && InnerAPI.getContactsManager().isSameReseller(contactId)) {
                        cursor.moveToNext();
                        continue;
                    }

                    resellerPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4));
                    name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    lookUp = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));

                    allContacts.add(contactId);
                    matrixCursor.addRow(new Object[]{contactId, name, lookUp, resellerPhoneNumber});
                    cursor.moveToNext();
                }
                if (TextUtils.isEmpty(searchString)) {
                    mAllZKConatct = allContacts;
                }
                // The list is switched to the plain adapter, so any section headers from an
                // earlier large load are gone.
                mListView.setAdapter(mAdapter);
                if (mDictionaryIndexList != null) {
                    mDictionaryIndexList.setVisibility(View.GONE);
                }
            }
        }
        // A cursor that is already closed is replaced by null, so the adapter never holds a closed
        // cursor.
        resultCursor = (resultCursor != null && resultCursor.isClosed()) ? null : resultCursor;
        mAdapter.swapCursor(resultCursor);

        ProgressDialogHelper.dismissProgress();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader resets, so the cursor it handed over is no
        // longer read.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Only if we don't have a cursor yet, kick off the initial loading of
        // the cursor.
        if (isLoaded) {
            return;
        }

        // This path covers permission granted after the request made in onViewCreated.
        if (!PermissionHelper.hasContactWRPermission(getContext())) {
            return;
        }

        isLoaded = true;
        getLoaderManager().initLoader(LOADER_ID_ALL_NON_VOCA_CONTACTS, null, this);

    }


    @Override
    public void onMove(int position) {
        // The index reports a list position, which is passed straight to the list to scroll it.
        mListView.setSelection(position);
    }

    /**
     * Opens the messaging app with the given addresses and either the invite text or, on a non-SIM
     * profile outside the home flow, the profile-number text. If no app can handle the intent, an
     * error dialog is shown instead.
     */
    private void sendSMS(StringBuffer addressString) {

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("address", addressString.toString());
        Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        boolean isSimProfile = (activeProfile.isSimProfile()) ? true : false;
        String smsBodyString = VykeUtils.getString(R.string.SMSINVITE_body);
        if (!isSimProfile && !mIsFromHomeScreen) {
            smsBodyString =  String.format(VykeUtils.getString(R.string.SMS_share_my_number_body), activeProfile.getProfileNumber());
        }
        smsIntent.putExtra("sms_body", smsBodyString);
        smsIntent.setType("vnd.android-dir/mms-sms");

        if (smsIntent.resolveActivity(mActivity.getPackageManager()) == null) {
            DialogUtils.createStringDialogFull(mActivity, VykeUtils.getString(R.string.APP_name), VykeUtils.getString(R.string.ERROR_no_sms_support_body), VykeUtils.getString(R.string.COMMON_ok), null, null, null);
        } else {
            mActivity.startActivityForResult(smsIntent, InviteFriendActivity.INTENT_REQUEST_CODE_SMS);
        }

    }

    private Chat createChatForNewMessage() {
        Chat chat = null;
        // The chat is created with the SIM profile from the selected participants. A negative ID
        // means no chat was made, and the method returns null.
        long chatId = ChatParticipants.createChatWithParticipants(getSelectedParticipants(), mActivity, true, ZalteriaSDK.getProfileManager().getSimProfile());

        if (chatId >= 0) {
            chat = ZalteriaSDK.getIMManager().getChatById(chatId);
        }
        return chat;
    }

    /**
     * Sends the body as an SMS-type chat message from the SIM profile's number. Returns false when
     * no chat could be created, and sendInvitation does not check this result.
     */
    private boolean sendTextMessage(String body) {

        boolean messageSent = true;
        Chat chat = createChatForNewMessage();
        if (chat != null) {
            ChatMessageBuilder builder = new ChatMessageBuilder(chat);
            builder.setBody(body);
            builder.setValidFor(-1);
            builder.setChatType(Chat.ChatType.SMS);
            builder.setSenderAlias(ZalteriaSDK.getProfileManager().getSimProfile().getProfileNumber());
            builder.send();
        } else {
            messageSent = false;
        }
        return messageSent;
    }

    @Override
    public void onSelected(long contactId) {
        // The ID is added without a duplicate check.
        mSelcetedZKConatct.add(contactId);
        checkAndUpdateButton();
        // Hides the keyboard so the search field's keyboard does not cover the list after a pick.
        hideKeyBoard();
    }

    @Override
    public void onRemoved(long contactId) {
        // The long is boxed, so remove(Object) runs and deletes the first entry equal to this ID,
        // not an entry at that index.
        mSelcetedZKConatct.remove(contactId);
        checkAndUpdateButton();
    }

    @Override
    public boolean isSelected(long contactId) {
        return mSelcetedZKConatct.contains(contactId);

    }

}
