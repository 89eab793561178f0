/*
 * Lets the user pick one contact from a device contact list and send it as a contact attachment
 * into a chat, creating that chat first when the fragment was opened for a new message. onAttach
 * reads the arguments built by getBundle and starts the loader for the chosen screen,
 * ContactCursorLoader runs the matching query in the background, and onLoadFinished hands the
 * cursor to ContactsListAdapter, wrapping it in a sectioned adapter with a letter index when there
 * are more than 30 rows. Typing in the search field restarts either the search loader or, once the
 * text is emptied, the screen's own loader. A local broadcast also restarts the screen's loader,
 * and tapping a row sends the contact and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader callback for every contact query and as the listener the letter index calls
 * to scroll the list.
 */
public class ShareContactFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,FastSearchListView.OnSectionMoveListener
{
	/**
	 * Selects which contact query backs the list and, for INTERNATIONAL, which cursor reader
	 * parses the rows.
	 */
	public enum SHARE_CONTACT_SCREEN{
		ALL, INTERNATIONAL,FREE
	}

	private ZalteriaEditText mSearchView;
	private ListView mZalteriaListView;

	private ContactsListAdapter mContactAdapter;
	private ZalteriaButton mCancelButton;
	private LinearLayout mSearchLayout;

	/**
	 * Read from the arguments in onAttach and consulted by the loaders, the search watcher and row
	 * binding, so all of them agree on one screen.
	 */
	private SHARE_CONTACT_SCREEN mCurrentScreen;

	private static final String INTENT_SCREEN = "screen";
	private static final String INTENT_CHAT_ID = "chat_id";
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
	private static final String INTENT_TITLE = "title";

	/**
	 * Each id maps to exactly one query in ContactCursorLoader.loadInBackground; the search id
	 * takes its filter from the current screen.
	 */
	private static final int LOADER_ID_ALL_CONTACTS = 1;
	private static final int LOADER_ID_FREE_CONTACTS = 2;
	private static final int LOADER_ID_INTERNATIONAL_CONTACTS = 3;
	private static final int LOADER_ID_SEARCH_CONTACTS = 5;
	private TextView mViewStubProgress, mViewStubText;

	/**
	 * Holds the last non-empty cursor delivered to onLoadFinished; the cancel button uses its row
	 * count to choose between the sectioned and plain adapters.
	 */
	private Cursor mContactCursor;

	/**
	 * Twenty-seven index entries, letters then "#" last; getPositionForSection clamps every
	 * requested index into this range.
	 */
	private static final String[] DICTIONARY_INDEX = { "A","B","C","D","E","F","G","H","I","J","K","L","M",
		"N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};

	private View mGrayedOutView;
	private FastSearchListView mDictionaryIndexList;
	private SimpleSectionedListAdapter mParentAdapter;

	/**
	 * Shortcut that always opens the ALL screen, titled with the all-contacts string resource.
	 */
	public static Bundle getBundle(long chatId,boolean forNewMsg,ArrayList<Participant> participants){
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_TITLE, VykeUtils.getString(R.string.CONTACTS_section_all_button));
		bundle.putLong(INTENT_CHAT_ID, chatId);
		bundle.putSerializable(INTENT_SCREEN, SHARE_CONTACT_SCREEN.ALL);
		bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
		bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);

		return bundle;
	}

	public static Bundle getBundle(String title, SHARE_CONTACT_SCREEN screen,long chatId,boolean forNewMsg,ArrayList<Participant> participants){
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_TITLE, title);
		bundle.putLong(INTENT_CHAT_ID, chatId);
		bundle.putSerializable(INTENT_SCREEN, screen);
		bundle.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
		bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
		return bundle;
	}

	/**
	 * Used only when mForNewMsg is set, to create the chat when a row is tapped.
	 */
	private ArrayList<Participant> participants;
	/**
	 * Defaults to -1 when the argument is absent and is overwritten with the new chat's id when a
	 * chat is created on tap.
	 */
	private long mChatId;
	private boolean mForNewMsg;

	/**
	 * Uses the search field's window token, so it works only after onCreateView has set
	 * mSearchView.
	 */
	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Inflates the stub standing in for android.R.id.empty and makes it the list's empty view; the
	 * progress text stays until the first load finishes, and the message text starts hidden.
	 */
	private void initViewStub(View view) {

		ViewStub stub = (ViewStub) view.findViewById(android.R.id.empty);
		View inflated = stub.inflate();
		mViewStubProgress = (TextView) inflated.findViewById(R.id.contact_screen_viewstub_progress);
		mViewStubText = (TextView) inflated.findViewById(R.id.contact_screen_viewstub_text);
		mZalteriaListView.setEmptyView(stub);
		mViewStubText.setVisibility(View.GONE);

	}

	// Reloads the loader of the current screen
	private void resetData() {
		if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL)
			getLoaderManager().restartLoader(LOADER_ID_ALL_CONTACTS, null, this);
		else if (mCurrentScreen == SHARE_CONTACT_SCREEN.FREE)
			getLoaderManager().restartLoader(LOADER_ID_FREE_CONTACTS, null, this);
		else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL)
			getLoaderManager().restartLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
	}

	/**
	 * initLoader reuses a running loader with the same id, whereas resetData restarts it to force
	 * a fresh query; a null screen starts no loader.
	 */
	public void initdata(){
		if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL)
			getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
		else if (mCurrentScreen == SHARE_CONTACT_SCREEN.FREE)
			getLoaderManager().initLoader(LOADER_ID_FREE_CONTACTS, null, this);
		else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL)
			getLoaderManager().initLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		// Registered here and unregistered in onDetach, so new-contact broadcasts restart loading
		// only while the fragment is attached.
		IntentFilter f = new IntentFilter(
				"com.belbelio._new_contact");
		LocalBroadcastManager.getInstance(VykeApplication.getInstance()).registerReceiver(mZalteriaNewContactReceiver, f);

		Bundle bundle = getArguments();
		if(bundle!=null){
			// Arguments are read before initdata so the right loader id is known when loading
			// starts.
			mCurrentScreen =(SHARE_CONTACT_SCREEN) bundle.getSerializable(INTENT_SCREEN);
			mChatId = bundle.getLong(INTENT_CHAT_ID,-1);
			mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG,false);
			participants = (ArrayList<Participant>) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
		}
		initdata();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance keeps the screen, chat id and cached cursor across configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Without an attached activity no loader is created.
		if (mActivity == null)
			return null;

		switch(id){
		case LOADER_ID_ALL_CONTACTS:
			return new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, mActivity);
		case LOADER_ID_FREE_CONTACTS:
			return new ContactCursorLoader(LOADER_ID_FREE_CONTACTS, mActivity);
		case LOADER_ID_INTERNATIONAL_CONTACTS:
			return  new ContactCursorLoader(LOADER_ID_INTERNATIONAL_CONTACTS, mActivity);
		case LOADER_ID_SEARCH_CONTACTS:

			// The query text is captured when the loader is created; every keystroke restarts the
			// loader, so each new loader picks up the current text.
			String queryText = mSearchView.getText().toString();
			return new ContactCursorLoader(id,queryText,mActivity,mCurrentScreen);
		default:
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.share_contact_view, null);
		mSearchView = (ZalteriaEditText) root.findViewById(R.id.search_edittext);
		mCancelButton = (ZalteriaButton)root.findViewById(R.id.btn_cancel);
		mSearchLayout = (LinearLayout)root.findViewById(R.id.searchView);
		mZalteriaListView = (ListView) root.findViewById(R.id.contact_screen_list);
		mDictionaryIndexList = (FastSearchListView)root.findViewById(R.id.list_dictionary);
		mGrayedOutView = root.findViewById(R.id.list_gray);
		return root;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		LocalBroadcastManager.getInstance(VykeApplication.getInstance())
		.unregisterReceiver(mZalteriaNewContactReceiver);
		if (mActivity != null)
			mActivity = null;
	}
	/**
	 * Drops the adapter's reference to a cursor the loader is about to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mContactAdapter.swapCursor(null);
	}

	@Override
	public void onResume()
	{

		super.onResume();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The adapter starts without a cursor and is filled by onLoadFinished; mParentAdapter
		// wraps it to insert letter headers for long lists.
		mContactAdapter = new ContactsListAdapter(mActivity, null, true);
		mParentAdapter = new SimpleSectionedListAdapter(mActivity, mContactAdapter);
		mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity,0));
		mDictionaryIndexList.setListSeectionListoner(this);
		initViewStub(view);

		// Gaining focus shows the cancel button and gray overlay and hides the letter index;
		// losing focus changes nothing here.
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus){

					mCancelButton.setVisibility(View.VISIBLE);

					mGrayedOutView.setVisibility(View.VISIBLE);
					mDictionaryIndexList.setVisibility(View.GONE);
				}

			}

		});

		mSearchView.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// When no character was added or removed there is nothing to re-query, so the
				// loader is not restarted.
				if (count == 0 && before == 0)
					return;

				int anInt = 0;
				LoaderManager loaderManager = getLoaderManager();

				// Emptied text returns to the screen's own loader. For example, on ALL, typing "a"
				// restarts loader 5 and deleting it restarts loader 1, with the gray overlay shown
				// again while the field is empty.
				if(TextUtils.isEmpty(s)){
					anInt = mCurrentScreen == SHARE_CONTACT_SCREEN.ALL ? LOADER_ID_ALL_CONTACTS : mCurrentScreen == SHARE_CONTACT_SCREEN.FREE ? LOADER_ID_FREE_CONTACTS :
						mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL ? LOADER_ID_INTERNATIONAL_CONTACTS : 0;
					mGrayedOutView.setVisibility(View.VISIBLE);
				}else{
					mGrayedOutView.setVisibility(View.GONE);
					anInt = LOADER_ID_SEARCH_CONTACTS;
				}
				loaderManager.restartLoader(anInt, null,
						ShareContactFragment.this);

			}

		});

		// Clearing the text here also fires onTextChanged, which restarts the screen's loader. The
		// adapter is then picked from the cached cursor: 31 rows give the sectioned adapter plus
		// index, while 30 or fewer give the plain adapter.
		mCancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				mSearchView.setText("");
				mCancelButton.setVisibility(View.GONE);
				hideKeyBoard();

				if(mViewStubText.getVisibility() == View.VISIBLE){
					mViewStubText.setVisibility(View.GONE);
				}
				if(mContactCursor != null && !mContactCursor.isClosed()){
					if(mContactCursor.getCount() > 30){
						mDictionaryIndexList.setVisibility(View.VISIBLE);
						mZalteriaListView.setAdapter(mParentAdapter);
					}else {
						mDictionaryIndexList.setVisibility(View.GONE);
						mZalteriaListView.setAdapter(mContactAdapter);
					}
				}else{
					mDictionaryIndexList.setVisibility(View.GONE);
					mZalteriaListView.setAdapter(mContactAdapter);
				}
				mZalteriaListView.setVisibility(View.VISIBLE);
				mZalteriaListView.requestFocus();
				mGrayedOutView.setVisibility(View.GONE);
			}

		});

	}

	/**
	 * Public entry that skips all work until the views exist.
	 */
	public void resetSearch(){
		if(mCancelButton != null && mSearchView != null && mGrayedOutView != null){
			hideKeyBoard();
			mSearchView.setText("");
			mGrayedOutView.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results can arrive before the views are created, since loading starts in onAttach; in
		// that case they are ignored here.
		if(mZalteriaListView == null || (mViewStubText == null && mActivity == null))
			return;

		if(mViewStubProgress != null)
			mViewStubProgress.setVisibility(View.GONE);
		if(data != null && data.getCount() > 0){
			mViewStubText.setVisibility(View.GONE);
			// Only lists longer than 30 rows get section headers and the letter index.
			if(data.getCount() > 30){
				if(mParentAdapter != null){
					// One section per first letter of the display names
					List<SimpleSectionedListAdapter.Section> sections =
							new ArrayList<SimpleSectionedListAdapter.Section>();
					// curStr holds the previous named row's first character. A section starts
					// whenever the next first character differs, ignoring case: "Anna", "adam",
					// "Bob" give sections "A" at 0 and "B" at 2. Rows with empty names leave
					// curStr unchanged.
					String curStr = "";
					data.moveToFirst();
					while(!data.isAfterLast()){
						Contact contact = null;
						// Uses the same reader choice as bindView, so section letters match the
						// names that are displayed.
						if(mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL){
							contact = InnerAPI.getContactsManager().readIntlContactFromCursor(data);
						}else{
							contact = ZalteriaSDK.getContactsManager().readContactFromCursor(data);
						}
						if(contact != null){
							String displayName = contact.getDisplayName();
							if(!TextUtils.isEmpty(displayName)){
								String firstChar = String.valueOf(displayName.charAt(0));
								if(firstChar == null){
									data.moveToNext();
									continue;
								}
								if(!firstChar.equalsIgnoreCase(curStr)){
									sections.add(new SimpleSectionedListAdapter.Section(data.getPosition(), firstChar));
								}
								curStr = firstChar;
							}
						}
						data.moveToNext();
					}
					SimpleSectionedListAdapter.Section[] dummy =
							new SimpleSectionedListAdapter.Section[sections.size()];
					// Sections follow runs of the same first letter in cursor order, so the
					// cursor's ordering decides how many sections appear.
					mParentAdapter.setSections(sections.toArray(dummy));
					mZalteriaListView.setAdapter(mParentAdapter);
					if(mDictionaryIndexList != null)
						mDictionaryIndexList.setVisibility(View.VISIBLE);
				}else{
					if(mContactAdapter != null)
						mZalteriaListView.setAdapter(mContactAdapter);
					if(mDictionaryIndexList != null)
						mDictionaryIndexList.setVisibility(View.GONE);
				}
			}else{
				if(mContactAdapter != null)
					mZalteriaListView.setAdapter(mContactAdapter);
				if(mDictionaryIndexList != null)
					mDictionaryIndexList.setVisibility(View.GONE);
			}
			// Only non-empty cursors are cached, so the cancel button keeps the last list that had
			// rows.
			mContactCursor = data;
		}else{
			if(mDictionaryIndexList != null)
				mDictionaryIndexList.setVisibility(View.GONE);
		}

		// Any result from the search loader sets and shows the no-results text in the empty view.
		if(loader != null && loader.getId() == LOADER_ID_SEARCH_CONTACTS){
			mViewStubText.setVisibility(View.VISIBLE);
			mViewStubText.setText(VykeUtils.getString(R.string.CONTACTS_search_no_results));
		}

		// The cursor is swapped last, after the list's adapter has been chosen, so the rows bind
		// to the adapter now in place.
		if(mContactAdapter != null){
			mContactAdapter.swapCursor(data);
		}
	}

	/**
	 * Binds each row's display name and attaches a click listener that holds the contact read at
	 * bind time.
	 */
	private class ContactsListAdapter extends CursorAdapter
	{
		public ContactsListAdapter(Context context, Cursor c,
				boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context ctx, Cursor crs)
		{
			Contact contact;
			// The reader must match the query used for the screen, because international rows are
			// parsed differently.
			if(mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL){
				contact = InnerAPI.getContactsManager().readIntlContactFromCursor(
						crs);
			}else {
				contact = ZalteriaSDK.getContactsManager().readContactFromCursor(
						crs);
			}
			TextView name = (TextView) view
					.findViewById(R.id.tvContactName);

			name.setText(contact.getDisplayName());

			// A new listener is set on every bind because recycled row views are re-bound to other
			// contacts.
			view.setOnClickListener(new OnRowItemClickListener(contact));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(R.layout.share_contact_list_row, null);
		}
	}

	/**
	 * On click, a new-message flow first creates the chat from participants, and a negative id
	 * aborts without sending or finishing. The contact's lookup key is then sent as an attachment;
	 * for new messages the result is set to OK and the chat is opened, and in every non-aborted
	 * case the activity finishes.
	 */
	private class OnRowItemClickListener implements View.OnClickListener{

		private Contact mContact;
		public OnRowItemClickListener(Contact contact) {
			mContact = contact;
		}

		@Override
		public void onClick(View v) {
			if(mForNewMsg){
				mChatId = ChatParticipants.createChat(participants, mActivity,false);
				if(mChatId < 0){
					return;
				}
			}
			ChatMessageBuilder builder = new ChatMessageBuilder(mChatId);
			builder.setContactAttachment(mContact.getLookupKey());
			builder.send();
			if(mForNewMsg){
				mActivity.setResult(Activity.RESULT_OK);
				ChatParticipants.openChat(mActivity, mChatId);
			}
			mActivity.finish();
		}

	}

	/**
	 * Restarts the current screen's loader whenever the new-contact broadcast arrives, including
	 * while a search is shown.
	 */
	BroadcastReceiver mZalteriaNewContactReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			resetData();
		}
	};

	/**
	 * The id picks the query; searchText and currentScreen are set only by the four-argument
	 * constructor and read only for the search id.
	 */
	private static class ContactCursorLoader extends CursorLoader {

		private int id;
		private String searchText;
		private SHARE_CONTACT_SCREEN currentScreen;

		public ContactCursorLoader(int id,String text,Context ctx, SHARE_CONTACT_SCREEN currentScreen) {
			super(ctx);
			this.id = id;
			searchText = text;
			this.currentScreen = currentScreen;
		}

		public ContactCursorLoader(int id, Context mActivity) {
			super(mActivity);
			this.id = id;
		}

		@Override
		public Cursor loadInBackground() {
			switch(id){
			case LOADER_ID_ALL_CONTACTS:
				return ZalteriaSDK.getContactsManager().queryContacts();
			case LOADER_ID_FREE_CONTACTS:
				return ZalteriaSDK.getContactsManager().queryAllFreeContacts();
			case LOADER_ID_INTERNATIONAL_CONTACTS:
				return InnerAPI.getContactsManager().queryInternationalContacts();
			case LOADER_ID_SEARCH_CONTACTS:

				// INTERNATIONAL searches international contacts by text, FREE matches names with
				// the ZKUser filter, and any other screen matches names unfiltered.
				if(currentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL){
					return InnerAPI.getContactsManager().queryInternationalContacts(searchText);
				}else if(currentScreen == SHARE_CONTACT_SCREEN.FREE){
					return ZalteriaSDK.getContactsManager().queryContactsMatchingName(ContactsManager.ContactFilter.ZKUser,searchText);
				}else{
					return ZalteriaSDK.getContactsManager().queryContactsMatchingName(searchText);
				}
			default:
				return null;
			}
		}
	}

	/**
	 * Supplies the fixed letter list shown in the index strip and maps a tapped letter to a list
	 * position.
	 */
	private class DictionaryAdapter extends ArrayAdapter<String> implements SectionIndexer {

		public DictionaryAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			return DICTIONARY_INDEX.length;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if ( convertView == null )
				convertView = View.inflate(mActivity, R.layout.contacts_dictionary_row, null);
			return convertView;
		}

		@Override
		public String getItem(int position) {
			return DICTIONARY_INDEX[position];
		}

		/**
		 * Clamps the index, so -1 becomes 0 ("A") and 40 becomes 26 ("#"), then asks the sectioned
		 * adapter for the position of that letter's section.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			if(sectionIndex >= (DICTIONARY_INDEX.length-1)){
				sectionIndex = (DICTIONARY_INDEX.length-1);
			}
			if(sectionIndex < 0){
				sectionIndex = 0;
			}
			return mParentAdapter.getSectionPosition(DICTIONARY_INDEX[sectionIndex]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return DICTIONARY_INDEX;
		}
	}

	/**
	 * Called by the letter index with a list position, which is used to scroll the list to that
	 * row.
	 */
	@Override
	public void onMove(int position) {
		mZalteriaListView.setSelection(position);
	}

}
