/*
 * Lets the user pick images or videos from the device media store in a grid, posts each pick as an
 * attachment message to a chat, and then closes the hosting activity. onAttach reads the arguments
 * built by getBundle, and onActivityCreated starts a loader whose id picks the media type. The
 * adapter gets the cursor and reports selection counts back through onSeleted. On post, videos are
 * sent at once, while images are queued in mOnGoingFile by index, compressed through IMManager and
 * sent from the compression callbacks. checkAndClose counts the finished images and closes after a
 * delay once that count matches the queue size.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.belbelio.android.ui.adapter.CustomGalleryAdapter;
import com.belbelio.android.ui.adapter.CustomGalleryAdapter.OnGallerySelected;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.j.GreenButtonDrawable;
import com.belbelio.android.widget.ZalteriaButton;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseValueOf")
public class CustomGalleryFragment extends BaseFragment implements LoaderCallbacks<Cursor>,OnGallerySelected,IMManager.CompressionListener{

	private ZalteriaButton mPostButton;
	private ZalteriaButton mCancelButton;
	private GridView mGridView;
	private CustomGalleryAdapter mCustomGalleryAdapter;
	/**
	 * Static, so the post label is shared by every instance. It is set in onCreate and used as the
	 * base text when onSeleted appends the selection count.
	 */
	private static String mPoststing = "";
	private boolean mIsVideo = false;
	private long mChatId;
	private static final String INTENT_CHAT_ID = "chat_id";
	private static final String INTENT_IS_VIDEO = "intent_is_video";	
	private static final String INTENT_EXPIRE_TIME = "intent_expire_time";
	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	private static final int MEDIA_IMAGE = 1;
	private static final int MEDIA_VIDEO = 2;
	private ProgressDialog pdilog;
	private int mExpireTime = -1;
	private boolean mForNewMsg = false;
	private ArrayList<Participant> participants;
	/**
	 * Maps a request id (the image's index in the selection) to its original path. The id goes to
	 * compressImage and comes back in the callbacks, where it recovers the original file for EXIF
	 * reading.
	 */
	private SparseArray<String> mOnGoingFile = new SparseArray<String>();
	/**
	 * Counts queued images that reached sendAttachmentMessage, whether they were sent or skipped.
	 * It is compared against the size of mOnGoingFile.
	 */
	private int mAttachmentDoneCount = 0;
	private ImageFetcher mImageFetcher;
	
	private void checkAndClose() {
		
		// Reached once per image on every path through sendAttachmentMessage, so each queued image
		// must end here or the screen never closes. With three images queued, the third call makes
		// the count 3 and starts waitAndClose.
		mAttachmentDoneCount++;
		
		if(mOnGoingFile.size() == mAttachmentDoneCount) {
			
			waitAndClose();
		}

	}
	
	private void closeScreen(boolean isPostPressed) {

		// Only a post in the new-message flow with a non-negative chat id returns RESULT_OK and
		// opens the chat. Cancel and every other case just finish the activity.
		if(mForNewMsg && isPostPressed && mChatId >= 0) {
			
			mActivity.setResult(Activity.RESULT_OK);
			ChatParticipants.openChat(mActivity, mChatId);
		} 
		
		mActivity.finish();
	}
	
	public static Bundle getBundle(long chatId, boolean isVideo, 
								   int expireTime, boolean forNewMsg, 
								   ArrayList<Participant> participantsList) {
		
		// Packs the arguments that onAttach reads back. The participant list is stored as a
		// Serializable.
		Bundle args = new Bundle();
		args.putLong(INTENT_CHAT_ID, chatId);
		args.putBoolean(INTENT_IS_VIDEO, isVideo);
		args.putInt(INTENT_EXPIRE_TIME, expireTime);
		args.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
		args.putSerializable(INTENT_FOR_PARTICIPANTS, participantsList);
		return args;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The loader id selects the media type. ZalteriaCursorLoader switches on the same constants.
		int loaderId = (mIsVideo) ? MEDIA_VIDEO : MEDIA_IMAGE;
		this.getLoaderManager().initLoader(loaderId, null, this);
	}
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		Bundle args = this.getArguments();
		// Without arguments there is no chat to post to, so the activity finishes at once.
		if(args == null) {
			
			closeScreen(false);
			return;
		}
		
		// A default of -1 marks a missing chat id. The expire time is passed unchanged to
		// setValidFor.
		mChatId = args.getLong(INTENT_CHAT_ID, -1);
		mIsVideo = args.getBoolean(INTENT_IS_VIDEO, false);
		mForNewMsg = args.getBoolean(INTENT_FOR_NEW_MSG, false);
		mExpireTime = args.getInt(INTENT_EXPIRE_TIME, -1);
		participants = (ArrayList<Participant>)args.getSerializable(INTENT_FOR_PARTICIPANTS);
		
		// A new message needs participants to create a chat from, so having no chat id and no
		// participants finishes the activity.
		if(mChatId == -1 && mForNewMsg && participants == null) {
			
			activity.finish();
		}
	}
	
	@Override
	public void onCompressCompleted(int request, String fileLocation) {
		
		onCompressionFinished(request, fileLocation);
	}

	@Override
	public void onCompressFailed(int request, int reason, String fileLocation) {

		// On failure the original path from mOnGoingFile is sent instead of a compressed file, so
		// the image is still posted and still counted.
		onCompressionFinished(request, mOnGoingFile.get(request));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPoststing = VykeUtils.getString(R.string.RECORDINGCONTROL_post_button);
		mImageFetcher = new ImageFetcher(getActivity(), 100);
		// ImageFetcher loads the grid thumbnails, and this placeholder shows while each one loads.
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new ZalteriaCursorLoader(mActivity, id);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.msg_custom_gallery_fragment, null);
		
		mGridView = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
		
		mPostButton = (ZalteriaButton) rootView.findViewById(R.id.audio_post);
		GreenButtonDrawable drawable = new GreenButtonDrawable(mActivity);
		VykeUtils.setBackgroundCompat(mPostButton, drawable.getStateDrawable());
		
		mCancelButton = (ZalteriaButton) rootView.findViewById(R.id.audio_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeScreen(false);
			}
		});
		
		mPostButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
                if(mForNewMsg) {
					
					// For a new message the chat is created only when post is pressed. A negative
					// id means creation failed and nothing is sent.
					mChatId = ChatParticipants.createChat(participants, mActivity, false);
					if(mChatId < 0) {
						
						return;
					}
				}
				
				ArrayList<String> selectedImages = mCustomGalleryAdapter.getSelectedImages(); 
				if(selectedImages == null || selectedImages.size() <= 0) {
					
					return;
				}
				
				// For images the dialog stays up until waitAndClose dismisses it; for videos it is
				// dismissed right after sending.
				pdilog = ProgressDialog.show(mActivity, "", "loading data....");

				for(int i=0; i<selectedImages.size(); i++) {
					
					String orgPath = selectedImages.get(i);
					
					// Images are only queued here, keyed by their index, so the keys run from 0 to
					// n-1. Videos are sent one by one inside this loop.
					if(mIsVideo == false) { 
						
						mOnGoingFile.put(i, orgPath);
					} else { 
						
						sendVideo(orgPath);						
					}
				}
				
				if(mIsVideo) {
					pdilog.dismiss();
					pdilog = null;
					closeScreen(true);
				} else {
					
					// Each compression request carries the image's key as its request id, so the
					// callbacks can match each result to its original.
					for(int i=0; i<mOnGoingFile.size(); i++) {
		                IMManager imManager = ZalteriaSDK.getIMManager();
		                int id = mOnGoingFile.keyAt(i);
		                imManager.compressImage(CustomGalleryFragment.this, mOnGoingFile.get(i), id );
					}
				}
			}
		});
		
		// Posting stays disabled until onSeleted reports at least one pick.
		mPostButton.setEnabled(false);
		mPostButton.setClickable(false);
		
		// The adapter starts without a cursor; onLoadFinished swaps one in.
		mCustomGalleryAdapter = new CustomGalleryAdapter(mActivity, null, false, mImageFetcher, this, mIsVideo);
		mGridView.setAdapter(mCustomGalleryAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Thumbnail loading pauses while the user drags or flings the grid and resumes
                // once it is idle, so decoding waits until scrolling settles.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    	mImageFetcher.setPauseWork(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mImageFetcher.setPauseWork(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    	mImageFetcher.setPauseWork(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCustomGalleryAdapter.swapCursor(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Work is unpaused and told to exit early while the fragment is hidden, and the cache is
        // flushed. onResume clears the exit flag again.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        mImageFetcher.setExitTasksEarly(false);
		mCustomGalleryAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSeleted(int count) {

		// Zero picks disables posting and shows the bare label. Otherwise the count is appended,
		// so three picks show the label followed by "(3)".
		if(count < 1) {
			mPostButton.setEnabled(false);
			mPostButton.setClickable(false);
			mPostButton.setText(mPoststing);
		} else { 
			mPostButton.setEnabled(true);
			mPostButton.setClickable(true);
			mPostButton.setText(mPoststing + "("+ count + ")");
		}
	}
	
    /**
     * Scales the decoded image to 64 pixels high while keeping its aspect ratio, with a width of
     * at least 1. For example, 1920x1080 gives a ratio of about 1.778 and a width of 113. JPEG
     * quality 5 keeps the preview tiny. Any failure, including a file that cannot be decoded,
     * returns null.
     */
    private byte[] getThumbnailBytes(String path) {
    	byte[] thumb = null;
    	try {
		Bitmap bm = BitmapFactory.decodeFile(path);
				
		Float w = new Float(bm.getWidth());
		Float h = new Float(bm.getHeight());
		Float ratio = w /h ;
		int width = Math.max(1, (int) (ratio * 64));
		int height = 64;
		Bitmap resized = Bitmap.createScaledBitmap(bm, width, height, false);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		resized.compress(Bitmap.CompressFormat.JPEG, 5, stream);
		thumb = stream.toByteArray();
    	} catch (Exception ex) { }
		
		return thumb;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// Results that arrive before the view exists are ignored.
		if(mGridView == null) {
			return;
		}
		mCustomGalleryAdapter.swapCursor(data);
	}
	
	private void onCompressionFinished(int request, String fileLocation) { 
		
		// Looks up the original path by request id. Both paths are needed because the preview
		// prefers the original's EXIF thumbnail.
		sendAttachmentMessage(request, fileLocation, mOnGoingFile.get(request));
	}
	
	private void sendAttachmentMessage(int id, String filename, String orgFile) { 
		
		// A missing path skips the message but still counts the image as done.
		if (orgFile == null || filename == null) {

			checkAndClose();
            return;
        }
		
		byte[] previewData = null;
		ExifInterface imgExif = null;
		try {
			 imgExif = new ExifInterface(orgFile);
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The original's EXIF thumbnail is used when there is one; otherwise a small preview is
		// built from the file being sent. Without any preview the image is not sent.
		if (imgExif != null && imgExif.hasThumbnail()) {
		    previewData = imgExif.getThumbnail();
		}
	    else {
	        previewData = getThumbnailBytes(filename);
	    }
		if (previewData == null) {
			checkAndClose();
            return;
        }
		
		ChatMessageBuilder builder = new ChatMessageBuilder(mChatId);
        builder.setAttachmentFile(filename, AttachmentType.IMAGE);
        builder.setAttachmentPreview(previewData);
		builder.setValidFor(mExpireTime);
        builder.send();
        
		checkAndClose();
	}

	private void sendVideo(String filename) {
		
		ChatMessageBuilder builder = new ChatMessageBuilder(mChatId);
		builder.setAttachmentFile(filename, AttachmentType.VIDEO);
		
		// Uses a MINI_KIND thumbnail compressed at quality 20. If no thumbnail can be made, the
		// video is sent without a preview.
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(filename, Thumbnails.MINI_KIND);
		if (bm != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 20, stream);
			builder.setAttachmentPreview(stream.toByteArray());
		}

		builder.setValidFor(mExpireTime);
		builder.send();
	}
	
	private void waitAndClose() {
		
		// Closes two seconds after the last image. The Timer task runs on its own thread, so the
		// dialog and activity are touched only via runOnUiThread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() { 
				
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if(pdilog != null) {
							pdilog.dismiss();
						}
						
						pdilog = null;
						closeScreen(true);
					}
				});
			}
		}, 2000);
	}
	
	/**
	 * Queries external media for the one type chosen by the loader id, newest first. Any other id
	 * gives a null cursor.
	 */
	private static class ZalteriaCursorLoader extends CursorLoader {
		
		private Context mContext;
		private int mId;
		
		public ZalteriaCursorLoader(Context context, int id) {
			super(context);
			mContext = context;
			mId = id;
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Cursor loadInBackground() {
			
			Cursor cursor = null;
			switch (mId) {
			
			case MEDIA_VIDEO:
				// Lists only videos with a size above zero and a resolution that is neither empty
				// nor null.
				cursor = mContext.getContentResolver().query(
						Video.Media.EXTERNAL_CONTENT_URI, 
						null, 
						Video.Media.SIZE + " > '0'" + " AND " +
						Video.Media.RESOLUTION + " != ''" + " AND " +
						Video.Media.RESOLUTION + " IS NOT NULL", 
						null,
						Video.Media.DATE_ADDED + " desc");
				break;
				
			case MEDIA_IMAGE:
				
				String query = Images.Media.SIZE + " > '0'";
				// The height and width filter is added only on Jelly Bean and later, matching the
				// TargetApi annotation.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					query += " AND " + Images.Media.HEIGHT + " > '0' AND " + Images.Media.WIDTH + " > '0'";
				}
				
				cursor = mContext.getContentResolver().query(
						Images.Media.EXTERNAL_CONTENT_URI, 
						null,
						query, 
						null,
						Images.Media.DATE_ADDED + " desc");
				break;
				
			default:
				break;
			}
			
			return cursor;
		}
	}
 }
