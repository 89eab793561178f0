/*
 * Lets the user pick images or videos from the device's media store in a grid, and either returns
 * the picks to the calling activity or sends them as chat attachments. onAttach reads the
 * arguments built by getBundle; mIsVideo then decides in onActivityCreated which loader id, and so
 * which MediaStore query, ZalteriaCursorLoader runs. The adapter holds the current selection and
 * reports its count through onSeleted, which sets the caption button's label and whether it takes
 * taps. The selection survives recreation through onSaveInstanceState and onViewStateRestored, and
 * ImageFetcher is paused, flushed and closed in step with scrolling and the lifecycle.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.annotation.Nullable;

import com.belbelio.android.model.ContactInfo;
import com.belbelio.android.ui.adapter.ZalteriaGalleryAdapter;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ImageAttachmentSender;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.j.GreenButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

public class ZalteriaGalleryFragment extends BaseFragment
		implements
		LoaderCallbacks<Cursor>,
		ZalteriaGalleryAdapter.OnGallerySelected,
		ImageAttachmentSender.SendSuccessListener {

	/**
	 * Key used both for the incoming selection argument and for the result extra sent back to the
	 * caller.
	 */
	public static final String SELECTED_IMAGE_BUNDLE_ID = "selected_image_bundle_id";

	public static final String INTENT_FOR_SEND_IMAGE = "intent_for_send_image";
	/**
	 * These values are also the loader ids, and ZalteriaCursorLoader picks its query by them.
	 */
	private static final int MEDIA_IMAGE = 1;
	private static final int MEDIA_VIDEO = 2;

	/**
	 * Base caption text loaded in onCreate; onSeleted appends the selection count to it.
	 */
	private String mPoststing;

	private ZalteriaButton mAddImageButton;
	private GridView mGridView;
	private ZalteriaGalleryAdapter mCustomGalleryAdapter;
	private ImageFetcher mImageFetcher;
	private static final String STATE_SELECTED_IMAGES_LIST = "selected_images";
	/**
	 * Selection taken from the arguments and from restored state, and handed to the adapter in
	 * onCreateView.
	 */
	private ArrayList<ContactInfo> mSelectedImages = new ArrayList<ContactInfo>();
	/**
	 * -1 when the arguments carry no chat id; passed on to ImageAttachmentSender.
	 */
	private long mChatId;
	private static final String INTENT_CHAT_ID = "chat_id";
	private boolean mIsVideo = false;
	private static final String INTENT_IS_VIDEO = "intent_is_video";
	private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
	private boolean mForNewMsg = false;
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	/**
	 * -1 when the arguments carry no expiry; passed on to ImageAttachmentSender.
	 */
	private int mExpireTime = -1;
	private ArrayList<Participant> participants;
	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

	/**
	 * Static loader that queries the external MediaStore on a background thread; mId, equal to the
	 * loader id, picks the query.
	 */
	private static class ZalteriaCursorLoader extends CursorLoader {
		private Context mContext;
		private int mId;

		public ZalteriaCursorLoader(Context context, int id) {
			super(context);
			mContext = context;
			mId = id;
		}

		@SuppressLint("InlinedApi")
		@TargetApi(16)
		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			switch (mId) {
			case MEDIA_IMAGE: {
				String selection = null;
				// The image WIDTH and HEIGHT columns exist only from API 16, so older devices
				// filter on a nonzero size alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					selection = MediaStore.Images.Media.SIZE + " > '0'" + " AND " + MediaStore.Images.Media.HEIGHT
							+ " > '0' AND " + MediaStore.Images.Media.WIDTH + " > '0'";
				} else {
					selection = MediaStore.Images.Media.SIZE + " > '0'";
				}

				// All columns are returned, newest items first by date added.
				cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
						selection, null, MediaStore.Images.Media.DATE_ADDED + " desc");
				break;
			}
			case MEDIA_VIDEO: {
				// Videos need a nonzero size and a resolution that is neither empty nor null.
				cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Video.Media.SIZE + " > '0'" + " AND " + MediaStore.Video.Media.RESOLUTION
								+ " != '' AND " + MediaStore.Video.Media.RESOLUTION + " IS NOT NULL",
						null, MediaStore.Video.Media.DATE_ADDED + " desc");
				
				break;
			}
			// Any other id gives a null cursor, which onLoadFinished passes to the adapter,
			// leaving the grid empty.
			default: {
				// Do nothing
			}
			}
			return cursor;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mIsVideo was set in onAttach, which runs before this callback, so the loader id matches
		// the requested media type.
		int id = mIsVideo ? MEDIA_VIDEO : MEDIA_IMAGE;
		getLoaderManager().initLoader(id, null, ZalteriaGalleryFragment.this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle extras = getArguments();
		if (extras != null) {
			// The list from the arguments replaces the current selection.
			mSelectedImages.clear();
			mSelectedImages = (ArrayList<ContactInfo>) extras.getSerializable(SELECTED_IMAGE_BUNDLE_ID);
			// Each value falls back to a default when its key is absent: -1 for ids and expiry,
			// false for flags.
			mChatId = extras.getLong(INTENT_CHAT_ID, -1);
			mIsVideo = extras.getBoolean(INTENT_IS_VIDEO, false);
			mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);
			mExpireTime = extras.getInt(INTENT_EXPIRE_TIME, -1);
			participants = (ArrayList<Participant>) extras.getSerializable(INTENT_FOR_PARTICIPANTS);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Thumbnail fetcher for the grid; empty_photo is shown while an image is still loading.
		mImageFetcher = new ImageFetcher(getActivity(), 100);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mPoststing = VykeUtils.getString(R.string.GALLERY_add_caption);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new ZalteriaCursorLoader(mActivity, id);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zalteria_gallery_fragment, null);
		mGridView = (GridView) view.findViewById(R.id.PhoneImageGrid);
		mAddImageButton = (ZalteriaButton) view.findViewById(R.id.addImage);
		GreenButtonDrawable drawable = new GreenButtonDrawable(mActivity);
		VykeUtils.setBackgroundCompat(mAddImageButton,drawable.getStateDrawable());
		// Returns the adapter's current selection as RESULT_OK and closes the activity; onSeleted
		// lets this fire only once at least one item is selected.
		mAddImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<ContactInfo> data = mCustomGalleryAdapter.getSelectedImages();
				Intent intent = new Intent();
				intent.putExtra(SELECTED_IMAGE_BUNDLE_ID, data);
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
			}
		});
		// Enabled but not clickable, so the button looks active yet ignores taps until something
		// is selected.
		mAddImageButton.setEnabled(true);
		mAddImageButton.setClickable(false);
		mCustomGalleryAdapter = new ZalteriaGalleryAdapter(mActivity, null, Boolean.FALSE, mImageFetcher, this, mIsVideo);
		mCustomGalleryAdapter.setSelectedImages(mSelectedImages);
		mGridView.setAdapter(mCustomGalleryAdapter);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
					mImageFetcher.setPauseWork(false);
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					mImageFetcher.setPauseWork(true);
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
					mImageFetcher.setPauseWork(true);
					break;
				}
				}

			}
		});
		// Sets the label for zero items; a restored count replaces it later in
		// onViewStateRestored.
		onSeleted(0);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fetcher's cache is closed once the fragment is finished with.
		mImageFetcher.closeCache();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCustomGalleryAdapter.swapCursor(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// While the fragment is not visible, the fetcher is unpaused, told to end tasks early and
		// its cache is flushed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		// Lets tasks run again and rebinds the grid so cells cut short during the pause are
		// requested again.
		mCustomGalleryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a selection with items is saved; an empty one saves nothing, and the restore then
		// finds no list and leaves the adapter's selection alone.
		if ((mCustomGalleryAdapter != null) && (mCustomGalleryAdapter.getSelectedImages().size() > 0)) {
			mSelectedImages = mCustomGalleryAdapter.getSelectedImages();
			outState.putSerializable(STATE_SELECTED_IMAGES_LIST, mSelectedImages);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSeleted(int selectedItem) {
		if (selectedItem < 1) {
			mAddImageButton.setEnabled(true);
			mAddImageButton.setClickable(false);
			mAddImageButton.setText(mPoststing);
		} else {
			mAddImageButton.setEnabled(true);
			mAddImageButton.setClickable(true);
			mAddImageButton.setText(mPoststing + "(" + selectedItem + ")");
		}
	}

	@Override
	public void onSendSuccess() {
		// Waits 2000 ms before dismissing the progress and finishing with an empty list, so the
		// caller receives a result with nothing left to attach.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				ProgressDialogHelper.dismissProgress();
				ArrayList<ContactInfo> data = new ArrayList<ContactInfo>();
				Intent intent = new Intent();
				intent.putExtra(SELECTED_IMAGE_BUNDLE_ID, data);
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.finish();
			}
		}, 2000L);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle bundle) {
		super.onViewStateRestored(bundle);
		// Restores the list saved by onSaveInstanceState and brings the button label in line with
		// its size.
		if (bundle != null) {
			ArrayList<ContactInfo> list = (ArrayList<ContactInfo>) bundle.getSerializable(STATE_SELECTED_IMAGES_LIST);
			mSelectedImages = list;
			if (list != null) {
				mCustomGalleryAdapter.setSelectedImages(mSelectedImages);
				onSeleted(mSelectedImages.size());
			}
		}
	}

	/**
	 * Shows progress and sends the adapter's current selection with this chat's settings;
	 * onSendSuccess closes the screen when the sender reports success.
	 */
	public void sendAttachments() {
		ProgressDialogHelper.showProgress(mActivity);
		ImageAttachmentSender attachmentSender = new ImageAttachmentSender(mActivity, mChatId,mIsVideo,
				mExpireTime, mForNewMsg,participants, this);
		attachmentSender.sendSelectedImages(mCustomGalleryAdapter.getSelectedImages());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// If the view was never created there is no grid to feed, so the cursor is not bound.
		if (mGridView == null) {
			return;
		}
		mCustomGalleryAdapter.swapCursor(cursor);
	}

	/**
	 * Packs the arguments that onAttach reads back, one key for each value.
	 */
	public static Bundle getBundle(ArrayList<ContactInfo> mSelectedImages, long chatId, boolean mIsVideo,
			int expireTime, boolean mForNewMsg, ArrayList<Participant> participants) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(SELECTED_IMAGE_BUNDLE_ID, mSelectedImages);
		bundle.putLong(INTENT_CHAT_ID, chatId);
		bundle.putBoolean(INTENT_IS_VIDEO, mIsVideo);
		bundle.putInt(INTENT_EXPIRE_TIME, expireTime);
		bundle.putBoolean(INTENT_FOR_NEW_MSG, mForNewMsg);
		bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
		return bundle;
	}

}
