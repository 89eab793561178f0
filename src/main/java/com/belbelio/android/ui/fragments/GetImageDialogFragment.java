/*
 * Shows a title-less dialog listing image sources read from a string array. Tapping the first row
 * opens a content picker for images; any other row starts the camera, writing into a temporary
 * file. Both launch through the host activity's startActivityForResult with the public request
 * codes, so the results reach the activity. A row tap clears mIsCompleteDismiss before dismissing
 * so the host stays open; any other dismissal finishes the host activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.io.File;

public class GetImageDialogFragment extends DialogFragment  {

	private Activity mActivity;
	public static final int REQUEST_CODE_GALLERY      = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
	private ListView mListView;
	private DialogListAdapter mDialogListAdapter;
	/**
	 * True by default, so dismissing by back or outside touch finishes the host. A row click sets
	 * it to false just before dismiss.
	 */
	private boolean mIsCompleteDismiss = true ;
	
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	
	private File mFileTemp;

	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("return-data", true);
		mActivity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}


	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// FileProvider.getUriForFile needs a provider declared with this authority whose paths
			// cover mFileTemp; otherwise it throws IllegalArgumentException, which this catch does
			// not handle.
			Uri mImageCaptureUri = FileProvider.getUriForFile(
					getActivity(),
					"com.wantok.vtl.provider",
					mFileTemp);
			// The content URI string is saved under "photo_uri" before the camera starts.
			AppPreferences.getInstance().putString("photo_uri", mImageCaptureUri.toString());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			// With no camera app, the launch fails silently. The click handler still clears the
			// flag and dismisses, so the dialog closes without finishing the host.
			mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {

		}
	}


	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.mActivity = getActivity();

		//========> Check sdcard (save temp image)
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE_NAME);
		} else {
			mFileTemp = new File(activity.getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}

		String [] getImageTypes =   VykeUtils.getResources().getStringArray(R.array.get_image_type);
		mDialogListAdapter  = new DialogListAdapter(activity,getImageTypes);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setShowsDialog(true);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.voca_simple_dialog_listview, null);
		mListView = (ListView) v.findViewById(R.id.listView);
		mListView.setAdapter(mDialogListAdapter);
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mIsCompleteDismiss){
			mActivity.finish();
		}
	}



	private class DialogListAdapter extends BaseAdapter {
		private String [] mList;
		private LayoutInflater mInflater;

		public DialogListAdapter(Context ctx, String [] fcm) {

			mList = fcm;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dialog_invite_more_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imgIcon);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(mList[position]);
			// The icon is chosen by text: a row containing the gallery string gets the gallery
			// icon, others get the camera icon. Clicks are chosen by position, so the array must
			// list the gallery entry first for icon and action to agree.
			if(mList[position].contains(VykeUtils.getString(R.string.IMAGEEDIT_gallery))){
				holder.imageView.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_image_multiple,VykeUtils.getColorById(R.color.profile_image_selector_icon_color)));
			}else{
				holder.imageView.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_camera,VykeUtils.getColorById(R.color.profile_image_selector_icon_color)));
			}
			convertView.setOnClickListener(new OnListItemclickListener(position));

			return convertView;
		}


		class ViewHolder {
			TextView title;
			ImageView imageView ;
		}

		private class OnListItemclickListener implements View.OnClickListener {
			private int mPosition  ;

			public OnListItemclickListener(int position) {
				mPosition = position ;
			}
			@Override
			public void onClick(View v) {
				if(mPosition == 0){
					openGallery();
				}
				else{
					takePicture();
				}
				// Cleared before dismiss(), because dismiss triggers onDismiss; with the flag
				// false, the host activity is not finished and stays to receive the result.
				mIsCompleteDismiss = false ;
				dismiss();
			}
		}
	}
}
