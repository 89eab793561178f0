/*
 * Shows the active profile's SMS conversations in a swipeable list, with an empty view and a
 * button that starts a new SMS once contacts permission is in place. A CursorLoader subclass
 * fetches the SMS cursor from the SDK profile manager in the background. onLoadFinished chooses
 * list or empty view, swaps the cursor into the adapter and, in a dual-pane host, opens the first
 * chat or an empty screen in the detail pane. While resumed, an SDK chats-list callback restarts
 * the loader on the UI thread; onPause unregisters it, and a resume that follows a pause also
 * reloads.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.content.Loader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class SmsListFragment extends BaseFragment implements
										ConversationListAdapter.OnAdapterActionListener,androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,BaseFragment.OnPermissionRequestCallbackListener
{

	private static final String TAG 		= "SmsListFragment";
	private ZalteriaListView mListView;
	private ConversationListAdapter mListAdapter;
	/**
	 * Set in onPause and cleared in onResume, so the loader restarts only on a resume that follows
	 * a pause, not on the first resume after creation.
	 */
	private boolean mWasFragmentPaused;
	private LinearLayout mEmptyView;
	/**
	 * Set by chatDeletedByUser and passed once to showChatConversationInDetailPane, then reset to
	 * false inside the posted runnable.
	 */
	private boolean mForceShow = false;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    /**
     * Built in onCreate, which the fragment lifecycle runs before onCreateView, so the adapter
     * constructor receives a ready loader.
     */
    private ContactImageLoader mContactImgLoader;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sms_list,null);
		mListView = (ZalteriaListView) view.findViewById(R.id.sms_call_listView);
		mNetWorkLinerLayout = (LinearLayout) view.findViewById(R.id.alternate_view_group);
		mEmptyView = (LinearLayout) view.findViewById(R.id.empty_view);
		// The list stays hidden behind the empty view until the first load result decides which
		// one to show.
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);

		ZalteriaButton createNewSms = (ZalteriaButton) view.findViewById(R.id.create_new_sms);
		ButtonDrawable buttonDrawable1 = new ButtonDrawable(getActivity(),
				VykeUtils.getColorById(R.color.green_button_color));
		VykeUtils.setBackgroundCompat(createNewSms,
				buttonDrawable1.getStateDrawable());
		createNewSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A false result ends the click. The grant result later reaches
				// onRequestedPermissionsResult under the same request code 501, which syncs
				// contacts but does not open a new SMS, so the user has to tap again.
				boolean sent = PermissionUtils.requestContactsPermission(SmsListFragment.this.getActivity(), PermissionUtils.REQUEST_CODE_501);
				if(!sent){
					return;
				}
				InviteHelper.startNewSms(SmsListFragment.this.mActivity, false);
			}
		});

		// The adapter starts with a null cursor; rows appear only after onLoadFinished swaps in
		// the loader's cursor.
		mListAdapter = new ConversationListAdapter(getActivity(), null, false, this, mContactImgLoader, ConversationListAdapter.Type.SMS);
		mListView.setSwipeMode(3);
		mListView.setSwipeActionLeft(0);
		if (mActivity instanceof MainMenuItemsActivity) {
			boolean isDualPane = ((MainMenuItemsActivity) mActivity).isDualPane();
			if (isDualPane) {
				// In dual pane the list is narrower than the screen, so its width is read in a
				// post after layout, when getMeasuredWidth is set. For example, a 600 px wide row
				// and an 80 px delete button give an offset of 520.
				view.post(new Runnable() {
					@Override
					public void run() {
						mListView.setOffsetLeft(view.getMeasuredWidth() - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
					}
				});
			}else
			{
				// In single pane the offset uses the full screen width converted from dp to px,
				// minus the delete button width.
				mListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp()) - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
			}
		}else {
			mListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp()) - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
		}
		mListView.setAnimationTime(200);
		mListView.setAdapter(mListAdapter);
		if (mActivity instanceof MainMenuItemsActivity) {
			boolean isDualPane = ((MainMenuItemsActivity) mActivity).isDualPane();
			mListAdapter.setIsDualPane(isDualPane);
		}
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Adapter work is paused during touch scrolls and flings and resumed only when the
				// list goes idle.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE : // scroll stop
						mListAdapter.setPauseWork(false);
						break;

					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
						mListAdapter.setPauseWork(true);
						break;

					case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
						mListAdapter.setPauseWork(true);
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
		ImageView icon = (ImageView) view.findViewById(R.id.empty_sms_icon);
		icon.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_empty_chat, VykeUtils.getColorById(R.color.empty_list_icon_color)));

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only one used; restartLoader reuses that id, so the same callbacks
		// handle the first load and every reload.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Registers this fragment so that permission results are delivered to
		// onRequestedPermissionsResult.
		setPermissionListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        mContactImgLoader = new ContactImageLoader(getActivity(), 75){};
        ImageCache.ImageCacheParams imgCacheParam = new ImageCache.ImageCacheParams(getActivity(), "voca");
        imgCacheParam.setMemCacheSizePercent(0.6f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), imgCacheParam);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
			return new MessageChatsLoader(getActivity());
	}


	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    	}

    	@Override
    	public boolean onOptionsItemSelected(MenuItem item) {
        		item.getItemId();
            return super.onOptionsItemSelected(item);
    	}


	@Override
	public void onPause()
	{
		super.onPause();

		// The null check prevents a second unregister. Clearing the field lets onResume install a
		// fresh listener, keeping exactly one registration per resumed period.
		if (mOnChatListChangeListener != null) {
			ZalteriaSDK.getIMManager().unregisterChatsListChangedCallback(mOnChatListChangeListener);
			mOnChatListChangeListener = null;
		}

		mWasFragmentPaused = true;
	}
	
	
	@Override
	public void onRequestedPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == PermissionUtils.REQUEST_CODE_501){
                if(PermissionUtils.hasContactsPermission(getActivity())){
                    ZalteriaSDK.getContactsManager().forceSyncContact();
                }

		}
	}


	@Override
	public void onResume()
	{
		super.onResume();

		if (mWasFragmentPaused) {
			mWasFragmentPaused = false;
			restartLoader();
		}

		// A new listener is created on every resume, paired with the unregister in onPause.
		mOnChatListChangeListener = new OnChatListChangeListener();
		ZalteriaSDK.getIMManager().registerChatsListChangedCallback(mOnChatListChangeListener);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A null cursor, which the loader returns when no profile is active, shows the empty view
		// and leaves the adapter's current cursor in place.
		if(cursor != null) {
			if(cursor.getCount() <= 0) {
				updateView(true);
			} else {
				updateView(false);

			}
			mListAdapter.swapCursor(cursor);
			if (mActivity instanceof MainMenuItemsActivity) {
				// Closes any row that was swiped open so that its offset does not remain on a row
				// whose data has changed.
				mListView.closeOpenItems();
				boolean isDualPane = ((MainMenuItemsActivity) mActivity).isDualPane();
				if (isDualPane) {
					// The Chat is read from the first row before posting, so the runnable does not
					// depend on the cursor's position later. The id it returns marks the selected
					// row in the adapter.
					if (cursor.moveToFirst()) {
						final Chat chat = ZalteriaSDK.getIMManager().readChatFromCursor(cursor);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								long chatId = ((MainMenuItemsActivity) mActivity).showChatConversationInDetailPane(chat.getId(), true, false, false,mForceShow);
								mForceShow = false;
								mListAdapter.setLastSelectedConversationId(chatId);
							}
						});

					}
					// With zero rows, moveToFirst fails above, so this branch is the one that
					// updates the detail pane and shows its empty screen.
					if (cursor.getCount() == 0) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
							}
						});
					}
				}
			}
			mListAdapter.notifyDataSetChanged();
		} else {
			updateView(true);
		}
	}

    @Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference to the cursor the loader is about to release.
		mListAdapter.swapCursor(null);
	}

	@Override
	public void relloadList() {
	}


	private void restartLoader()
	{
		getLoaderManager().restartLoader(0, null, this);
	}

	private void updateView(boolean shouldDisplayEmpty)
	{
		if(shouldDisplayEmpty) {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void chatDeletedByUser(long chatId, boolean isUserDeleteChat) {
		// Only records the flag. It takes effect on the next onLoadFinished in dual pane.
		mForceShow = isUserDeleteChat;
	}


	/**
	 * Queries getAllSMS for the active profile off the main thread. It returns null when no
	 * profile is active, and onLoadFinished treats that as empty.
	 */
	private static class MessageChatsLoader extends androidx.loader.content.CursorLoader
	{
		public MessageChatsLoader(Context context)
		{
			super(context);
		}

		@Override
		public Cursor loadInBackground()
		{
			Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
			if(profile == null) {
				return null;
			}
			return ZalteriaSDK.getProfileManager().getAllSMS(profile.getProfileId());
		}
	}

	 /**
	  * Each chats-list change reloads the whole SMS cursor. The restart is moved onto the UI
	  * thread with runOnUiThread.
	  */
	 private class OnChatListChangeListener implements IMManager.ChatsListListener
		{
		@Override
		public void onChatsListChanged()
		{
			mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							restartLoader();
						}
					});
		}
		}
	 private OnChatListChangeListener mOnChatListChangeListener;
}
