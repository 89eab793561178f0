/*
 * Shows the active profile's voicemail conversations in a swipeable list, loaded off the main
 * thread through one cursor loader with id 0. MessageChatsLoader asks the SDK's profile manager
 * for all voicemail of the active profile. onLoadFinished swaps the cursor into
 * ConversationListAdapter and switches between the list and the empty view. Deletions reported by
 * the adapter, reload requests and returning from a pause all restart that same loader, so the
 * list is queried again rather than patched in place. In a dual-pane MainMenuItemsActivity, a load
 * with rows opens the first conversation in the detail pane, and a load with none shows an empty
 * screen there.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.ZalteriaListView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class VoiceMailFragment extends BaseFragment implements ConversationListAdapter.OnAdapterActionListener, LoaderCallbacks<Cursor> {

	private ZalteriaListView mListView;
	private LinearLayout mEmptyView;
	private ConversationListAdapter mListAdapter;
	private ContactImageLoader mContactImgLoader;
	/**
	 * Passed to the detail pane on the next dual-pane load that has rows, then reset to false
	 * there; only chatDeletedByUser sets it.
	 */
	private boolean mForceShow = false;
	/**
	 * Set in onPause so onResume can tell it is returning from the background and must query
	 * again; the first onResume after creation skips the restart because initLoader has already
	 * run.
	 */
	private boolean mWasFragmentPaused;
	
	/**
	 * Records whether the detail pane must be forced to show the next chat, then queries again;
	 * the flag is read and cleared by the Runnable posted from onLoadFinished.
	 */
	@Override
	public void chatDeletedByUser(long chatId, boolean forceUi) {
		mForceShow = forceUi;
		restartLoader();
	}
	
	/**
	 * Drops any query in flight and starts a fresh MessageChatsLoader under id 0, the same id
	 * initLoader uses, so results always arrive in onLoadFinished.
	 */
	private void restartLoader() {
		getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Keeps exactly one of the list and the empty view visible; true shows the empty view.
	 */
	private void updateView(boolean showEmptyView) {
		if (showEmptyView) {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Because the instance is retained, initLoader reuses a surviving loader with id 0 and
		// redelivers its cursor; only when none exists does it call onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the image loader and its cache across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mContactImgLoader = new ContactImageLoader(getActivity(), 75) {
		};
		ImageCache.ImageCacheParams contactCacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
	    // The cache is set to use 0.6 as its memory size fraction, then attached to the loader
	    // through the activity's fragment manager.
	    contactCacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), contactCacheParams);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only one query exists, so the id and args are ignored and each restart builds a new
		// loader.
		return new MessageChatsLoader(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_voice_mail, null);
        mNetWorkLinerLayout = (LinearLayout) view.findViewById(R.id.alternate_view_group);
        mListView = (ZalteriaListView) view.findViewById(R.id.voice_mail_listView);
        mEmptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        // Starts in the empty state until the first load reports rows.
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mListAdapter = new ConversationListAdapter(getActivity(), null, false, this, mContactImgLoader,
        		ConversationListAdapter.Type.VoiceMail);
        mListView.setSwipeMode(3);
		mListView.setSwipeActionLeft(0);
        
		// The swipe offset leaves room for the delete button; for example a 720-pixel list with an
		// 80-pixel button gives 640. In dual pane the list width is known only after layout, so it
		// is read from the measured width in a posted Runnable; otherwise the full screen width is
		// used.
		if (mActivity instanceof MainMenuItemsActivity) {
			if (((MainMenuItemsActivity) mActivity).isDualPane()) {
				view.post(new Runnable() {

					@Override
					public void run() {
						mListView.setOffsetLeft(view.getMeasuredWidth()
								- VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
					}
				});

			} else {
				mListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp())
						- VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
			}
		} else {
			mListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp())
					- VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
		}
        mListView.setAnimationTime(200);
        mListView.setAdapter(mListAdapter);
        
        if(mActivity instanceof MainMenuItemsActivity){
        	boolean isDualPane = ((MainMenuItemsActivity)mActivity).isDualPane();
        	mListAdapter.setIsDualPane(isDualPane);
        }
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter's work is paused while the user drags or flings and resumed once the
				// list is idle, so scrolling does not compete with row work.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE : {
						mListAdapter.setPauseWork(false);
						break;
					}
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : {
						mListAdapter.setPauseWork(true);
						break;
					}
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING : {
						mListAdapter.setPauseWork(true);
						break;
					}
				}

			}
		});

		return view;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to release this cursor, so the adapter must stop referencing it.
		mListAdapter.swapCursor(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		mWasFragmentPaused = true;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Only a real return from pause queries again; data may have changed while the fragment
    	// was hidden.
    	if (mWasFragmentPaused) {
    		mWasFragmentPaused = false;
    		restartLoader();
    	}
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    }
	

	@Override
	public void relloadList() {
		restartLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// A null cursor means there was no active profile, and it is shown the same as an empty
		// result.
		if(data!= null){
			if(data.getCount() <= 0){
				updateView(true);
			}else{
				updateView(false);
			}
			// The loader owns the cursor, so it is swapped in here rather than closed.
			mListAdapter.swapCursor(data);
			
			if(mActivity instanceof MainMenuItemsActivity){
				MainMenuItemsActivity mainMenuItemsActivity = (MainMenuItemsActivity) mActivity;
				if(mainMenuItemsActivity.isDualPane()){
					// Opening the detail pane is posted so it runs after this loader callback
					// returns instead of inside it.
					if(data.moveToFirst()){
						final Chat chat = ZalteriaSDK.getIMManager().readChatFromCursor(data);
						
						Handler handler = new Handler();
				        handler.post(new Runnable() {

				          @Override
				          public void run() {
				        	  long chatId = ((MainMenuItemsActivity)mActivity).showChatConversationInDetailPane(chat.getId(), false, true, false,mForceShow);
								// Forcing applies to one load only.
								mForceShow = false;
								mListAdapter.setLastSelectedConversationId(chatId);
				          }
				        });	
					}
					
					// A load with no rows clears the detail pane, posted for the same reason as
					// above.
					if(data.getCount() == 0){
						Handler handler = new Handler();
				        handler.post(new Runnable() {

				          @Override
				          public void run() {
				        	  ((MainMenuItemsActivity)mActivity).showEmptyScreenInDetailPane();

				          }
				        });		
						
					}
					
				}
			}
			mListAdapter.notifyDataSetChanged();

		}else{
			// No cursor at all leaves the empty view visible.
			updateView(true);
		}
		
	}

	/**
	 * Static, so it holds no reference to the fragment while it queries on a background thread.
	 */
	private static class MessageChatsLoader extends CursorLoader {

		public MessageChatsLoader(Context context) {
			super(context);
		}
		@Override
		public Cursor loadInBackground() {
			Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
			// Without an active profile there is nothing to query, and onLoadFinished shows the
			// empty view.
			if (activeProfile == null) {
				return null;
			}
			String profileId = activeProfile.getProfileId();
			return ZalteriaSDK.getProfileManager().getAllVoiceMail(profileId);
		}
		
	
		}

	

}
