/*
 * Hosts two contact-list pages in a ViewPager, with swiping disabled, so the page indicator alone
 * switches between them. Page 0 lists all contacts, and page 1 is titled with the active non-SIM
 * profile's name or the app name. The is_from_call argument read in onAttach is copied into each
 * page's arguments. Resume and pause flags decide when tab changes, a later resume or the contact
 * view-count broadcast call updateBanner.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

public class ContactsFragment extends BaseFragment implements
		ZalteriaContactPageIndicator.TabChangeListener {

	private ArrayList<Fragment> contactsFragments = new ArrayList<Fragment>();
	private ZalteriaViewPager mViewPager;
	private boolean mIsResumed = false;
	private boolean mIsOnPause = false;
	/**
	 * Cleared in onPause, so pages built after a pause do not carry the from-call flag.
	 */
	private boolean mIsFromCall;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LocalLog.verbose("M", "requestCode :: " + requestCode
				+ " resultCode : " + resultCode);
	}

	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);
		Bundle lArgs = getArguments();
		if (lArgs != null) {
			mIsFromCall = lArgs.getBoolean("is_from_call", false);
		}
	}

	/**
	 * Each page gets its title, screen type and profile flag from SubContactFragment.getBundle,
	 * plus the from-call flag.
	 */
	private Fragment createSubContactFragment(String title,
			SubContactFragment.CONTACT_SCREEN type, boolean isSimProfile) {
		DefaultScreenResolver screenResolver = new DefaultScreenResolver();
		Fragment contactFrag = screenResolver.getFragment(7);

		Bundle args = SubContactFragment.getBundle(title, type, -1L,
				isSimProfile);
		args.putBoolean("is_from_call", mIsFromCall);
		contactFrag.setArguments(args);
		return contactFrag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts_base_screen, null);
		mLayoutInflater = inflater;
		String activeProfileName = VykeUtils.getString(R.string.APP_name);
		String subtittle = VykeUtils.getString(R.string.CONTACTS_section_all_button);
		// Passed on as the isSimProfile argument: true unless the active profile has a non-empty
		// name and is not a SIM profile.
		boolean mProfileType = true;
		Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();

		if (profile != null) {
			String profileName = profile.getProfileName();
			if (!TextUtils.isEmpty(profileName) && !profile.isSimProfile()) {
				// Example: a non-SIM profile named Work titles the second page Work and sends
				// false as the SIM flag.
				activeProfileName = profileName;

				mProfileType = false;
			}
		}
		Fragment unreadFrag = createSubContactFragment(activeProfileName,
				SubContactFragment.CONTACT_SCREEN.FREE, mProfileType);
		
		Fragment allFrag = createSubContactFragment(subtittle,
				SubContactFragment.CONTACT_SCREEN.ALL, mProfileType);

		// Cleared first so a recreated view does not add a second pair of pages.
		contactsFragments.clear();
		// The order here fixes the tab indexes: 0 is all contacts and 1 is the profile page; the
		// indicator opens on 0.
		contactsFragments.add(allFrag);
		contactsFragments.add(unreadFrag);

		mViewPager = (ZalteriaViewPager) rootView.findViewById(R.id.pager);
		// The child manager keeps the page fragments nested inside this fragment.
		FragmentManager manager = getChildFragmentManager();
		FragmentAdapter adapter = new FragmentAdapter(manager);
		mViewPager.setPagingEnabled(false);
		mViewPager.setAdapter(adapter);
		ZalteriaContactPageIndicator indicator = (ZalteriaContactPageIndicator) rootView
				.findViewById(R.id.indicator);
		indicator.setUpWithPagerAt(this, mViewPager, 0);
		// Keeps both pages alive while the other one is shown.
		mViewPager.setOffscreenPageLimit(2);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Consumes every menu item.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsFromCall = false;
		mIsOnPause = true;
		mIsResumed = false;
		LocalBroadcastManager.getInstance(mActivity)
				.unregisterReceiver(mViewCountIncrementListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs updateBanner only when coming back from a pause, not on the first resume.
		if (mIsOnPause)
			updateBanner();
		mIsOnPause = false;
		mIsResumed = true;
		LocalBroadcastManager
				.getInstance(mActivity)
				.registerReceiver(mViewCountIncrementListener,
						new IntentFilter("intent_contact_view_count"));
	}

	@Override
	public void onTabChange(int tabId) {
		// tabId indexes contactsFragments, so only 0 and 1 are valid; the banner is updated only
		// while resumed, and the target page's search is reset.
		if (contactsFragments.get(tabId) instanceof SubContactFragment) {
			if (mIsResumed)
				updateBanner();
			SubContactFragment subContactFragment = (SubContactFragment) contactsFragments
					.get(tabId);
			subContactFragment.resetSearch();
		}
	}

	private BroadcastReceiver mViewCountIncrementListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateBanner();
		}
	};

	private void updateBanner() {
	}

	public class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return contactsFragments.size();
		}

		public Fragment getItem(int position) {
			return contactsFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Reads the page title from the title argument; getString gives null if that key is
			// absent.
			return contactsFragments.get(position).getArguments()
					.getString("title");
		}
	}

}
