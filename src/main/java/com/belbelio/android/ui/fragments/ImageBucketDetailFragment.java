/*
 * Shows one picked image or video in full, with a caption editor, and keeps the caption in the
 * item's email field while the media path sits in displayName. getFragment packs the item, a
 * position and a video flag into the arguments, and onAttach reads them back and builds an
 * ImageFetcher sized to the display width. onCreateView loads either a video thumbnail or the
 * image. The caption is written back when the editor loses focus and again when
 * getUpdatedImageBucket is called, and onResume puts it back into the editor.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belbelio.android.model.ContactInfo;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaEditText;
import com.wantok.vtl.R;

public class ImageBucketDetailFragment extends BaseFragment  {
	
	private static final String IMAGE_BUCKET_BUNDLE_ID = "image_bucket_bundle_id";
    private static final String IMAGE_BUCKET_POSITION = "image_bucket_position";
    private static final String IMAGE_BUCKET_ISIMAGE = "image_bucket_isimage";
    private ContactInfo mImageBucket;
    private int mPosition;
    private ZalteriaEditText mCaptionEditText;
    private ImageFetcher mImageFetcher;
    private OnChildActionListener mChildActionListener;
    private ImageButton mSendButton;
    private boolean mIsVideo;
    
    public interface OnChildActionListener{
		public void sendImage();
	}
	
	public static Fragment getFragment(ContactInfo image, int pos, boolean isVideo){
		Bundle b = new Bundle();
		b.putSerializable(IMAGE_BUCKET_BUNDLE_ID, image);
        // The position is stored one-based, so a zero-based pos of 0 is read back as 1.
        b.putInt(IMAGE_BUCKET_POSITION, pos + 1);
        // The value stored under this key is the video flag; true makes onCreateView load a video
        // thumbnail instead of the image.
        b.putBoolean(IMAGE_BUCKET_ISIMAGE, isVideo);
	    Fragment f = new ImageBucketDetailFragment ();
	    f.setArguments(b);
	    return f;
	}
	
	private void updateDateCaption(){
		if(mImageBucket!= null && mCaptionEditText != null ){
			// The caption is kept in the item's email field.
			mImageBucket.email = mCaptionEditText.getText().toString();
		}
	}
	
	/**
	 * Copies the editor text into the item first, so a caption typed without the editor losing
	 * focus is still returned.
	 */
	public ContactInfo getUpdatedImageBucket(){
		updateDateCaption();
		return mImageBucket;
	}

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		// The host Activity must implement OnChildActionListener, or this cast throws a
		// ClassCastException.
		mChildActionListener = (OnChildActionListener)act;
		Bundle b = getArguments();
		if(b != null){
			mImageBucket =(ContactInfo)b.getSerializable(IMAGE_BUCKET_BUNDLE_ID);
			mPosition = b.getInt(IMAGE_BUCKET_POSITION);
			mIsVideo = b.getBoolean(IMAGE_BUCKET_ISIMAGE);
		}

        Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		// The display width is used as the image size for the fetcher.
		mImageFetcher = new ImageFetcher(act, display.getWidth());
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
	}
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.image_bucket_detail_fragment, null);
		 ImageView imageView = (ImageView) v.findViewById(R.id.image);
		 mCaptionEditText = (ZalteriaEditText) v.findViewById(R.id.caption_editor);
		 mSendButton =(ImageButton)v.findViewById(R.id.send_button);
		 mSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mChildActionListener != null){
					mChildActionListener.sendImage();
				}
				
			}
		});
		 mSendButton.setVisibility(View.GONE);
		 mCaptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if (!hasFocus) {
					 updateDateCaption();
			      }
			}
		});
		
		if(mIsVideo){
			// displayName holds the media path handed to the fetcher for both videos and images.
			mImageFetcher.loadVideoThumbnail(mImageBucket.displayName, imageView, true);
		} else {
			mImageFetcher.loadImage(mImageBucket.displayName,imageView);
		}
		 
		 
		 return v;

	 }
	 
	 @Override
	public void onResume(){
		super.onResume();
		// Restores a saved caption on resume; with no item or an empty caption the editor is
		// cleared.
		if(mImageBucket != null && !TextUtils.isEmpty(mImageBucket.email) && mCaptionEditText != null) {
			mCaptionEditText.setText(mImageBucket.email);
		} else {
			mCaptionEditText.setText("");
		}
	}
}
