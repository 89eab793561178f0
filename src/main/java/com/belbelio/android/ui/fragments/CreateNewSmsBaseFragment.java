/*
 * Hosts a recipient chip field above a two-page, non-swipeable contact picker and keeps the two in
 * step through local broadcasts. Each page is a CreateNewSmsFragment whose arguments carry a
 * title, the share-my-number flag read in onAttach, and a SCREEN value. When a page selects or
 * deselects a contact, it broadcasts an add or remove action, and OnActionItemReceiver turns that
 * into a chip change. When the chip field changes, its hide listener reports typed numbers to the
 * host activity or broadcasts refresh, search and remove-contact actions back to the pages. The
 * receiver is registered in onStart and unregistered in onStop.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MultiAutoCompleteTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;
import com.wantok.vtl.R;

import java.util.ArrayList;

public class CreateNewSmsBaseFragment extends BaseFragment implements ZalteriaContactPageIndicator.TabChangeListener {

	/**
	 * Host activity, set by the cast in onAttach; it receives numbers typed straight into the chip
	 * field rather than picked from a page.
	 */
	private OnBaseActionListener mOnBaseActionListener;

	private RecipientEditTextView mReciEditTextView;

	private ZalteriaViewPager mViewPager;

	/**
	 * Pages in pager order; the adapter reads size and items straight from this list, so entries
	 * must be added before setAdapter is called.
	 */
	private ArrayList<Fragment> contactsFragments = new ArrayList<Fragment>();

	private OnActionItemReceiver mOnActionItemReceiver;

	private boolean mIsShareMyNumber = false;

	/**
	 * Serves the pages from contactsFragments; each page title is the title string stored in that
	 * page's arguments, so every entry needs arguments built by createShareContactFragment.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return contactsFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return contactsFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return contactsFragments.get(position).getArguments()
					.getString(CreateNewSmsFragment.INTENT_TITLE);
		}
	}

	/**
	 * Builds a page whose arguments carry the given tab title, this fragment's current share flag
	 * and the screen type; mIsShareMyNumber is read in onAttach, so call this only after attach,
	 * as onCreateView does.
	 */
	private Fragment createShareContactFragment(String name, CreateNewSmsFragment.SCREEN screen) {
		Fragment fragment = new CreateNewSmsFragment();
		Bundle bundle = CreateNewSmsFragment.getCreateNewSMSBundle(name,
				mIsShareMyNumber, screen);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Builds the arguments this fragment reads in onAttach; they hold only the share flag, under
	 * the same key the pages use.
	 */
	public static Bundle getCreateNewSMSBundle(boolean isShareMyNumber) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(CreateNewSmsFragment.INTENT_DATA_IS_SHARE_MY_NUMBER,
				isShareMyNumber);
		return bundle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnBaseActionListener, or this cast throws
		// ClassCastException and attaching fails.
		mOnBaseActionListener = (OnBaseActionListener) activity;
		Bundle bundle = getArguments();
		// Without arguments the share flag stays false.
		if (bundle != null) {
			mIsShareMyNumber = bundle.getBoolean(
					CreateNewSmsFragment.INTENT_DATA_IS_SHARE_MY_NUMBER, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.create_new_msg_base_screen, null);
		mLayoutInflater = inflater;
		mReciEditTextView = (RecipientEditTextView) v.findViewById(R.id.phone_retv);
		mReciEditTextView
				.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		mReciEditTextView.enableSmsMode();
		// Chip-field events split two ways: changes to typed numbers go to the host activity,
		// while list refresh, search text and chip removal are broadcast locally so every page
		// registered for those actions can react.
		mReciEditTextView.setOnHideListener(new MsgContactSelectionFragment.KeyPadHideListener() {

			@Override
			public void addedEnteredNumber(String mobileNumber) {
				mOnBaseActionListener.addEnterNumberList(mobileNumber);
			}

			@Override
			public void removeEnteredNumber(String mobileNumber) {
				mOnBaseActionListener.removeEnterNumberList(mobileNumber);
			}

			@Override
			public void updateList() {
				Intent intent = new Intent();
				intent.setAction(CreateNewSmsFragment.INTENT_ACTION_REFRESH_LIST);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}

			@Override
			public void removeAll() {
				mOnBaseActionListener.removeAllEnterNumberList();
			}

			@Override
			public void searchText(String searchText) {
				Intent intent = new Intent();
				// The extra key must match the one EditTextListener reads in CreateNewSmsFragment.
				intent.putExtra("mSearchString", searchText);
				intent.setAction(CreateNewSmsFragment.INTENT_ACTION_SEARCH_STRING);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
			
			@Override
			public void removeSelectedContact(long contactId) {
				Intent intent = new Intent();
				// A removed chip's contact id is sent so the pages can clear that contact's
				// selection too.
				intent.putExtra("contactId", contactId);
				intent.setAction(CreateNewSmsFragment.INTENT_ACTION_REMOVE_CONTACT);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		});
		String buttonTitle = VykeUtils.getString(R.string.APP_name).toUpperCase();
		String allButtonTitle = VykeUtils
				.getString(R.string.CONTACTS_section_all_button);
		Fragment resellerFragment = createShareContactFragment(buttonTitle, CreateNewSmsFragment.SCREEN.FREE);
		Fragment zkFragment = createShareContactFragment( allButtonTitle, CreateNewSmsFragment.SCREEN.ALL);

		// The insertion order sets the tabs: index 0 is the ALL page and index 1 is the FREE page
		// titled with the upper-cased app name; the indicator opens on index 0.
		contactsFragments.add(zkFragment);
		contactsFragments.add(resellerFragment);

		mViewPager = (ZalteriaViewPager) v.findViewById(R.id.pager);
		FragmentManager fm = getChildFragmentManager();
		FragmentAdapter adapter = new FragmentAdapter(fm);
		// Disable ViewPager swiping
		mViewPager.setPagingEnabled(false);
		mViewPager.setAdapter(adapter);

		ZalteriaContactPageIndicator indicator = (ZalteriaContactPageIndicator) v
				.findViewById(R.id.indicator);
		// Registers this fragment as the tab-change listener; onTabChange is empty, so a tab
		// switch only moves the pager.
		indicator.setUpWithPagerAt(this, mViewPager, 0);

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Takes focus off the chip field by giving it to the pager.
	 */
	public void stopEdit() {
		mViewPager.requestFocus();
	}

	/**
	 * Mirrors page selections into the chip field. An add action carries the display name, number
	 * and contact id, and a remove action carries the number and contact id. A missing id reads as
	 * -1, and action names are compared ignoring case.
	 */
	public class OnActionItemReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equalsIgnoreCase(CreateNewSmsFragment.INTENT_ACTION_ADD_LIST_ITEM)) {
				String diaplayName = intent.getStringExtra("diaplayName");
				String number = intent.getStringExtra("number");
				long contactId = intent.getLongExtra("contactId",
						-1);
			
				mReciEditTextView.addRecipient(diaplayName, number, contactId);
			} else if (action
					.equalsIgnoreCase(CreateNewSmsFragment.INTENT_ACTION_REMOVE_LIST_ITEM)) {
				String number = intent
						.getStringExtra("mobileNumber");
				long contactId = intent.getLongExtra("contactId",
						-1);
				mReciEditTextView.removeRecipient(number, contactId);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new receiver is made on every start, and onStop unregisters that same instance, so
		// registration matches the started state.
		mOnActionItemReceiver = new OnActionItemReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CreateNewSmsFragment.INTENT_ACTION_ADD_LIST_ITEM);
		filter.addAction(CreateNewSmsFragment.INTENT_ACTION_REMOVE_LIST_ITEM);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnActionItemReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mOnActionItemReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mOnActionItemReceiver);
		}
	}

	@Override
	public void onTabChange(int index) {

	}

	/**
	 * Lets the host activity track numbers typed into the chip field, one at a time or all cleared
	 * at once.
	 */
	public interface OnBaseActionListener {
		void addEnterNumberList(String number);

		void removeAllEnterNumberList();

		void removeEnterNumberList(String number);
	}
}
