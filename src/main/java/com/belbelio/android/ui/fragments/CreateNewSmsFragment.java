/*
 * Shows one page of contacts for a new message, loaded by a CursorLoader whose query depends on
 * the page's SCREEN, the loader id and the current search text. onAttach reads the arguments from
 * getCreateNewSMSBundle. onCreateView builds the adapter, onActivityCreated attaches it and starts
 * the first load under a progress dialog, and onLoadFinished swaps in each result. Selection
 * changes are broadcast to the enclosing fragment. EditTextListener, registered between onStart
 * and onStop, handles search, refresh and remove-contact broadcasts. getParticipants merges
 * selected contacts with numbers the host reports as typed.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belbelio.android.ui.adapter.CreateNewMsgListAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;

public class CreateNewSmsFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CreateMsgView.ViewActionListener {

	/**
	 * Argument key for the SCREEN value, read back in onAttach.
	 */
	public static final String INTENT_DATA_SCREEN = "intent_data_screen";
	
	private static final String TAG = CreateNewSmsFragment.class.getName();

	/**
	 * Loader ids also select which query ZalteriaCursorLoader runs.
	 */
	private static final int LOAD_SMS_CONTACT = 1;

	private static final int LOAD_SMS_SEARCH_CONTACT = 2;

	/**
	 * Sent by this fragment when a contact is selected; CreateNewSmsBaseFragment listens for it.
	 */
	public static final String INTENT_ACTION_ADD_LIST_ITEM = "intent_action_add_list_item";

	/**
	 * Sent on deselection, with the number and contact id.
	 */
	public static final String INTENT_ACTION_REMOVE_LIST_ITEM = "intent_action_remove_list_item";
	
	/**
	 * This action, the refresh action and the search action are received here by EditTextListener.
	 */
	public static final String INTENT_ACTION_REMOVE_CONTACT = "intent_action_remove_contact";
	
	public static final String INTENT_ACTION_REFRESH_LIST = "INTENT_ACTION_REFRESH_LIST";

	public static final String INTENT_ACTION_SEARCH_STRING = "intent_action_search_string";

	public static final String INTENT_DATA_IS_SHARE_MY_NUMBER = "intent_data_is_share_my_number";
	
	/**
	 * Tab title key; the pager adapter in CreateNewSmsBaseFragment reads it as the page title.
	 */
	public static final String INTENT_TITLE = "title";

	private ListView mContactList;

	private ZalteriaButton mAddMore;

	private CreateNewMsgListAdapter mAdapter;

	private CreateMsgView mCreateMsgView;

	private EditTextListener mEditTextListener;

	private ContactImageLoader mContactImgLoader;

	private OnActionListener mOnActionListener;

	private Chat mZkChat;

	/**
	 * Each new loader copies this in onCreateLoader, so it must be set before restartLoader is
	 * called.
	 */
	private String mSearchString = "";

	private boolean mIsShareMyNumber = false;

	/**
	 * True from the first initLoader until the first result arrives, so the progress dialog is
	 * dismissed once and later reloads run without it.
	 */
	private boolean mISLoading = false;

	/**
	 * Null when there are no arguments; the loader then treats the page like FREE, because only
	 * ALL takes the unfiltered queries.
	 */
	private SCREEN mCurrentScreen;
	
	public enum SCREEN {
		ALL,
		FREE
	}

	/**
	 * An empty or null search string reloads the full list, and any other text reloads with the
	 * search query; restartLoader replaces the running loader so the new text takes effect.
	 */
	public class EditTextListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while detached are ignored.
			if (mActivity == null) {
				return;
			}
			String action = intent.getAction();
			if (action.equalsIgnoreCase(INTENT_ACTION_SEARCH_STRING)) {
				mSearchString = intent.getStringExtra("mSearchString");
				if (TextUtils.isEmpty(mSearchString)) {
					getLoaderManager().restartLoader(LOAD_SMS_CONTACT, null,
							CreateNewSmsFragment.this);
				} else {
					getLoaderManager().restartLoader(LOAD_SMS_SEARCH_CONTACT,
							null, CreateNewSmsFragment.this);
				}
			} else if (action.equalsIgnoreCase(INTENT_ACTION_REFRESH_LIST)) {
				mAdapter.notifyDataSetChanged();
			} else if (action.equalsIgnoreCase(INTENT_ACTION_REMOVE_CONTACT)) {
				long contactId = intent.getLongExtra(
						"contactId", -1);
				// A missing contact id reads as -1.
				mAdapter.removeSelectedConatct(contactId);
			}
		}
	}
	
	/**
	 * Builds the arguments read in onAttach and by the parent's pager adapter.
	 */
	public static Bundle getCreateNewSMSBundle(String title,boolean isShareMyNumber, SCREEN screen) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER, isShareMyNumber);
		bundle.putString(INTENT_TITLE, title);
		bundle.putSerializable(INTENT_DATA_SCREEN, screen);
		return bundle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter was created in onCreateView, which runs before this, so it exists here.
		mContactList.setAdapter(mAdapter);
		/*
		 * Pause the adapter's image loading while the list is being scrolled
		 * or flung, and resume it once the list is idle.
		 */
		AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mAdapter.setPauseWork(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mAdapter.setPauseWork(false);
					break;
				}
			}
		};
		mContactList.setOnScrollListener(listener);
		// Set before initLoader so that onLoadFinished sees the flag and dismisses the dialog
		// shown just below.
		mISLoading = true;
		getLoaderManager().initLoader(LOAD_SMS_CONTACT, null, this);
		ProgressDialogHelper.showProgress(mActivity);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		// The host activity must implement OnActionListener, or this cast throws
		// ClassCastException.
		mOnActionListener = (OnActionListener) activity;
		if (bundle != null) {
			mIsShareMyNumber = bundle.getBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER,
					false);
			mCurrentScreen = (SCREEN)bundle.getSerializable(INTENT_DATA_SCREEN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Contact images are loaded through a cache that may use up to 60% of the memory cache.
		mContactImgLoader = new ContactImageLoader(getActivity(),
				75) {
		};
		ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(getActivity(),
				"voca");
		imageCacheParams.setMemCacheSizePercent(0.60f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(),
				imageCacheParams);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// The loader keeps the id, search text and screen as they are now, so changing
		// mSearchString alone does not alter a running load.
		CursorLoader loader = new ZalteriaCursorLoader(mActivity,
				id, mSearchString, mCurrentScreen);
		
		return loader;
	}

	/**
	 * Static, so the background load holds no reference to the fragment.
	 */
	private static class ZalteriaCursorLoader extends CursorLoader {
		int mId;

		String mSearchString;
		
		private SCREEN screen;

		public ZalteriaCursorLoader(Context context, int id, String searchString, SCREEN screen) {
			super(context);
			mId = id;
			mSearchString = searchString;
			this.screen = screen;
		}

		@Override
		public Cursor loadInBackground() {
			// With screen ALL, the plain id lists every contact and the search id matches by name.
			// With FREE or null, both ids use the same-reseller queries. An unknown id falls
			// through to the same-reseller list.
			switch (mId) {
			case LOAD_SMS_CONTACT:
				if(screen == SCREEN.ALL ) {
					return ZalteriaSDK.getContactsManager().queryContacts();
				}
				return ZalteriaSDK
						.getContactsManager().queryContacts(
								ContactsManager.ContactFilter.ZKSameReseller);
			case LOAD_SMS_SEARCH_CONTACT:
				if(screen == SCREEN.ALL ) {
					return ZalteriaSDK.getContactsManager().queryContactsMatchingName(
							mSearchString);
				}else {
					return InnerAPI
					.getContactsManager().querySameResellerContacts(
							mSearchString);
				}
			}
			return ZalteriaSDK
					.getContactsManager().queryContacts(ContactsManager.ContactFilter.ZKSameReseller);
		}

	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_msg_contact_selection_screen,
				null);
		mContactList = (ListView) view.findViewById(R.id.listview_select_contacts);

		LinearLayout createMsgView = (LinearLayout) view
				.findViewById(R.id.create_message_view);
		mAddMore = (ZalteriaButton) view.findViewById(R.id.add_more_participant);

		// For this screen the create-message area is shown and the add-more button is hidden.
		createMsgView.setVisibility(View.VISIBLE);
		mAddMore.setVisibility(View.GONE);

		mCreateMsgView = new CreateMsgView(this, view, mActivity, mZkChat,
				true, true);

		// Starts with no cursor; rows appear once onLoadFinished swaps one in. The last flag is
		// true only for the FREE page.
		mAdapter = new CreateNewMsgListAdapter(mActivity, null, false,
				new CreateNewMsgListAdapter.OnAdaperItemClicked() {
					@Override
					public void onItemAdded(String diaplayName, String number,
							long contactId) {
						// These extra keys must match the ones OnActionItemReceiver reads in
						// CreateNewSmsBaseFragment.
						Intent intent = new Intent();
						intent.putExtra("diaplayName", diaplayName);
						intent.putExtra("number", number);
						intent.putExtra("contactId", contactId);
						intent.setAction(INTENT_ACTION_ADD_LIST_ITEM);
						LocalBroadcastManager.getInstance(getActivity())
								.sendBroadcast(intent);
						updateAddButton();
					}

					@Override
					public void onItemRemoved(String mobileNumber,
							long contactId) {
						Intent intent = new Intent();
						// A removal sends the number under a different key from the add broadcast.
						intent.putExtra("mobileNumber",
								mobileNumber);
						intent.putExtra("contactId", contactId);
						intent.setAction(INTENT_ACTION_REMOVE_LIST_ITEM);
						LocalBroadcastManager.getInstance(getActivity())
								.sendBroadcast(intent);
						updateAddButton();
					}
				}, mContactImgLoader, mCurrentScreen == SCREEN.FREE);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The create-message view is released only if onCreateView ran.
		if (mCreateMsgView != null) {
			mCreateMsgView.onDestroy();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it stops reading data from the reset loader.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered on each start and unregistered in onStop with the same instance.
		mEditTextListener = new EditTextListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_ACTION_REFRESH_LIST);
		filter.addAction(INTENT_ACTION_REMOVE_CONTACT);
		filter.addAction(INTENT_ACTION_SEARCH_STRING);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mEditTextListener, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mEditTextListener != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mEditTextListener);
		}
	}

	@Override
	public boolean canEnableSendButton() {
		// Before onCreateView the adapter is null, so sending stays off; typed numbers alone do
		// not enable it.
		if(mAdapter == null) {
			return false;
		}
		return mAdapter.getSelctedNoOfParticipants() > 0;
	}

	@Override
	public ArrayList<Participant> getParticipants() {
		// Example: two selected contacts plus one typed number give three participants, the last
		// with contact id -1, an empty display name and the typed number. A null selection becomes
		// an empty list, so typed numbers are still added.
		ArrayList<Participant> selectedList = mAdapter
				.getSelectedParticipants();
		if (selectedList == null) {
			selectedList = new ArrayList<Participant>();
		}
		ArrayList<String> numberList = mOnActionListener
				.getSelectedEnteredNumber();
		if (numberList != null && numberList.size() > 0) {
			for (int i = 0; i < numberList.size(); i++) {
				String number = numberList.get(i);
				Participant participant = new Participant();
				participant.setContactId(-1L);
				participant.setDisplayName("");
				participant.setMobileNumber(number);
				selectedList.add(participant);
			}
		}
		return selectedList;
	}

	@Override
	public boolean isForShare() {
		return mIsShareMyNumber;
	}

	@Override
	public void checkAndClose() {

	}

	@Override
	public Profile getProfile() {
		return null;
	}

	@Override
	public void updateListOnResume() {

	}

	/**
	 * Re-checks the create-message view only when the selection count is 0 or 1, that is after the
	 * first add or after removing down to one or none; adding a third contact gives a count of 3
	 * and skips it.
	 */
	private void updateAddButton() {
		if (mAdapter.getSelctedNoOfParticipants() <= 1) {
			mCreateMsgView.checkEnable();
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A result that arrives before the view exists is ignored.
		if (mContactList == null) {
			return;
		}
		// Only the first load showed the progress dialog, so only it dismisses one.
		if(mISLoading) {
			ProgressDialogHelper.dismissProgress();
			mISLoading = false;
		}
		mAdapter.swapCursor(data);
	}

	@Override
	public void moveToListFocus() {
		// Moves focus from the recipient field to the contact list.
		mContactList.requestFocus();
	}

	/**
	 * Callback interface that all activities using this fragment must implement
	 * and used by the fragment to notify its host activities.
	 */
	public interface OnActionListener {
		/**
		 * Callback to get the list of enter number.
		 */
		public ArrayList<String> getSelectedEnteredNumber();
	}
}
