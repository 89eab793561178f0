/*
 * Lists the active profile's recent calls in a swipeable list. The data comes through a
 * CursorLoader that is restarted on every resume and on each updateList call. List items call back
 * into makeCall and moveToNewContact. Flags set by those calls change the next onResume: clearing
 * the adapter cache after a new contact, or checking credit after a call. If the credit is low, a
 * banner slides in. Each resume also marks the profile's recent calls as read and clears its
 * missed-call notification, or finishes the activity when there is no active profile.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.app.AppState;
import com.belbelio.android.contract.UserCreditListener;
import com.belbelio.android.ui.adapter.RecentCallListAdapter;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class RecentCallListFragment extends BaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
		UserCreditListener, RecentCallListAdapter.RecentCallItemSelectedListener {

	/**
	 * Runs on the loader's background thread. It returns null when there is no profile manager or
	 * no active profile, and onLoadFinished then keeps the previous cursor.
	 */
	private static class RecentCallLoader extends androidx.loader.content.CursorLoader {
		public RecentCallLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			if (null == ZalteriaSDK.getProfileManager()) {
				return null;
			}
			Profile currentProfile = ZalteriaSDK.getProfileManager()
					.getActiveProfile();
			if (null == currentProfile) {
				return null;
			}
			// The number of call-log rows to fetch comes from an integer resource.
			int count = VykeUtils.getResources().getInteger(
					R.integer.recent_call_count);
			return InnerAPI.getVykeManager().queryCallLogs(currentProfile.getId(), count);
		}
	}

	private final static String TAG = RecentCallListFragment.class.getName();
	private ZalteriaListView mZalteriaListView;
	private RecentCallListAdapter mListAdapter;
	private TextView mViewStubProgress;
	private TextView mViewStubText;
	private ImageView mViewStubImage;
	private LinearLayout mCreditView;
	private ZalteriaButton mCreditAddBtn;
	private RelativeLayout mCreditBannerView;
	private ContactImageLoader mContactImgLoader;
	/**
	 * Set by makeCall and read on resume; setUserCredit clears it, so the credit check runs once
	 * per call.
	 */
	private boolean isFromCall = false;
	/**
	 * Set by moveToNewContact so that the next resume clears the adapter's cache and the new
	 * contact's details are fetched again.
	 */
	private boolean mIsFromNewContact = false;

	@Override
	public void closeOpenedItem() {
		mZalteriaListView.closeOpenItems();
	}

	@Override
	public boolean hasOpenedItem() {
		return mZalteriaListView.isAnyItemOpen();
	}

	private void initList(View view) {
		mZalteriaListView = (ZalteriaListView) view
				.findViewById(R.id.recentcall_listView);
		// Must come after the list view is found, because initViewStub sets the list's empty view.
		initViewStub(view);
		mListAdapter = new RecentCallListAdapter(getActivity(), null, true,
				this, mContactImgLoader);

		mZalteriaListView.setSwipeMode(3);
		mZalteriaListView.setSwipeActionLeft(0);
		// The left offset is the screen width in pixels minus the delete button width, so a swiped
		// row stops with just the button exposed. For example, 1080 px minus 200 px gives 880 px.
		mZalteriaListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils
				.getScreenWidthDp())
				- VykeUtils.getResources().getDimension(
						R.dimen.list_item_delete_btn_width));
		mZalteriaListView.setAnimationTime(200L);
		mZalteriaListView.setAdapter(mListAdapter);
		// Image work pauses while the list is flung or touch-scrolled. When scrolling stops, the
		// rows are refreshed and the work resumes, so images skipped during the scroll get loaded.
		mZalteriaListView
				.setScrollStateListener(new ZalteriaListView.ScrollStateListener() {

					@Override
					public void scrollStateFling() {
						mListAdapter.setPauseWork(true);

					}

					@Override
					public void scrollStateIdle() {
						mListAdapter.notifyDataSetChanged();
						mListAdapter.setPauseWork(false);
					}

					@Override
					public void scrollStateTouchScroll() {
						mListAdapter.setPauseWork(true);
					}

				});
	}

	private void initViewStub(View view) {
		ViewStub emptyView = (ViewStub) view.findViewById(android.R.id.empty);
		// A ViewStub can be inflated only once, so this relies on initViewStub running once per
		// created view.
		View v = emptyView.inflate();
		mViewStubProgress = (TextView) v
				.findViewById(R.id.listview_viewstub_progress);
		mViewStubText = (TextView) v.findViewById(R.id.listview_viewstub_text);
		mViewStubImage = (ImageView) v.findViewById(R.id.view_stub_image);
		Drawable tintedDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_recent_empty,
				VykeUtils.getColorById(R.color.empty_list_icon_color));
		mViewStubImage.setImageDrawable(tintedDrawable);
		mViewStubImage.setVisibility(View.VISIBLE);
		mViewStubText.setText(VykeUtils
				.getString(R.string.RECENT_CALL_empty_text));
		mZalteriaListView.setEmptyView(emptyView);
		// The empty state shows the tinted icon and the empty text, with the progress text hidden.
		mViewStubProgress.setVisibility(View.GONE);
	}

	@Override
	public void makeCall(String number, String callerName, boolean isPstn) {
		// An empty number returns early without setting isFromCall, so no credit check follows.
		if (TextUtils.isEmpty(number)) {
			return;
		}
		isFromCall = true;
		VykeUtils.makeCall(mActivity, number, callerName, isPstn);
	}

	@Override
	public void moveToNewContact(String number) {
		mIsFromNewContact = true;
		// The target screen comes from AppState's screen resolver, with the number passed as the
		// new contact's extra.
		Intent intent = new Intent(mActivity, AppState.getInstance()
				.createScreenResolver().getScreen(15));
		intent.putExtras(NewContactFragment.getExtraBundle(number));
		startActivity(intent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		isFromCall = false;
		mContactImgLoader = new ContactImageLoader(getActivity(), 75) {

		};
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
		// The image cache gets 0.6f as its memory-cache share and is registered with the
		// activity's fragment manager.
		cacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only one loader is used; id and args are ignored.
		return new RecentCallLoader(getActivity());
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View view = inflater.inflate(R.layout.recent_call_layout, null);
		mCreditBannerView = (RelativeLayout) view
				.findViewById(R.id.creditBannerView);
		// The banner container stays visible, but the inner credit view stays hidden until
		// startCreditLowAnimation shows it.
		mCreditBannerView.setVisibility(View.VISIBLE);
		mCreditView = (LinearLayout) view.findViewById(R.id.home_credit_view);
		mCreditView.setVisibility(View.GONE);
		mCreditAddBtn = (ZalteriaButton) view.findViewById(R.id.btnAdd);
		mCreditAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		initList(view);
		PermissionUtils.requestContactsPermission(getActivity(), 10);
		return view;
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets.
		mListAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		// A null result leaves the current cursor in place.
		if (null != data) {
			mListAdapter.swapCursor(data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check covers a resume before onCreateView has created the adapter.
		if (mIsFromNewContact && null != mListAdapter) {
			mListAdapter.clearCache();
			mIsFromNewContact = false;
		}
		// Reloading on every resume picks up calls made while the user was away.
		restartLoader();
		// The credit view is hidden on each resume; only startCreditLowAnimation shows it again.
		if (null != mCreditView) {
			mCreditView.setVisibility(View.GONE);
		}
		if (isFromCall) {
			// If credit changed, a fresh balance is requested; otherwise the cached AppState
			// amount goes straight to setUserCredit.
			if (AppState.getInstance().isCreditChanged()) {
				// As credit changed after the call, need to refresh the
				// credit balance.
				VykeUtils.refreshCreditBalance();
			} else {
				setUserCredit(AppState.getInstance().creditAmount,
						AppState.getInstance().creditDisplay);
			}
		}
		//HELP MARK MISSED CALL AS READ
		Profile profile = ZalteriaSDK.getProfileManager()
				.getActiveProfile();
		if(null != profile){
			// The read mark uses profile.getId(), while the notification call uses
			// profile.getProfileId().
			ZalteriaSDK.getProfileManager().setRecentCallAsReadForProfile(-1L, profile.getId());
			NotificationHelper.getInstance().clearMissedCallNotificationForProfile(profile.getProfileId());
		}else if(null != mActivity){
			// With no active profile, the host activity is finished.
			mActivity.finish();
		}
		
	}

	@Override
	public void setUserCredit(final float credit, final String creditDisplay) {
		// Acts only right after a call. The flag is cleared first, so later credit updates are
		// ignored. Credit above 2.0 shows nothing; 2.0 itself or, say, 1.5 with a non-empty
		// display text updates the display and shows the banner on the UI thread.
		if (isFromCall) {
			isFromCall = false;
			if (credit > 2.0F) {
				return;
			}
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!TextUtils.isEmpty(creditDisplay)) {
						VykeUtils.updateCreditDisplay(credit, creditDisplay);
						startCreditLowAnimation();
					}
				}
			});
		}
	}

	private void restartLoader() {
		// restartLoader drops any earlier load and always queries again, unlike initLoader, which
		// would reuse existing data.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * The banner's title and message come from AppState's error and status messages.
	 */
	private void startCreditLowAnimation() {
		String title = AppState.getInstance().errorMessage;
		String message = AppState.getInstance().statusMessage;
		ZalteriaTextView titleView = (ZalteriaTextView) mCreditBannerView
				.findViewById(R.id.tvAvailableAmount);
		ZalteriaTextView messageView = (ZalteriaTextView) mCreditBannerView
				.findViewById(R.id.credit_message);
		titleView.setText(title);
		messageView.setText(message);
		mCreditView.setVisibility(View.VISIBLE);
		VykeUtils.slideInView(mCreditBannerView);
	}

	@Override
	public void updateList() {
		restartLoader();
	}

}
