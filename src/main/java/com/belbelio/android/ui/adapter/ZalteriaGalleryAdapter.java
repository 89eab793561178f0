/*
 * Binds a MediaStore image or video cursor to a grid of thumbnail cells, each with a tick overlay
 * for selection. Each row is read into a ContactInfo: displayName holds the file path, phoneNumber
 * the thumbnail path, id the media id, and favorite whether the file exists on disk. Selection is
 * tracked in two maps keyed by media id. mPreviousSelectedItem is seeded through
 * setSelectedImages, and mSelectedItem is filled by taps handled in bindView. getSelectedImages
 * returns both groups, and newView builds the ViewHolder that bindView reads back from the view
 * tag.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.model.ContactInfo;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ZalteriaGalleryAdapter  extends CursorAdapter{
	private ImageFetcher mImageFetcher;
	private Context mContext=null;
	/**
	 * Selections made by tapping in this adapter, keyed by media id; only this map's size is
	 * passed to the callback.
	 */
	private HashMap<Integer, ContactInfo> mSelectedItem = new HashMap <Integer, ContactInfo> ( );
	/**
	 * Selections handed in through setSelectedImages; they show the tick but are not counted in
	 * the callback.
	 */
	private HashMap<Integer, ContactInfo> mPreviousSelectedItem = new HashMap <Integer, ContactInfo> ( );
	private boolean mIsVideo;
	/**
	 * Paths found to exist on disk; entries are only ever added, so a path that existed once keeps
	 * counting as existing.
	 */
	private ArrayList<String> supportedPath=new ArrayList<String>();
	/**
	 * Theme base color with alpha set to 128 (about half opacity), painted behind the tick overlay
	 * in newView.
	 */
	private final int mOverlayColor ;
	private OnGallerySelected mOnGallerySelected;
	public ZalteriaGalleryAdapter(Context context, Cursor c, Boolean isAutoUpdate,ImageFetcher imageFetcher, OnGallerySelected gryOnGallerySlected, boolean isVideo) {
		super(context, c, isAutoUpdate);
		this.mContext=context;
		this.mIsVideo = isVideo;
		this.mImageFetcher=imageFetcher;
		int mainColor = ThemeManager.getThemeBaseColor();
		 mOverlayColor = Color.argb(128, Color.red(mainColor),
				Color.green(mainColor), Color.blue(mainColor));
		mOnGallerySelected = gryOnGallerySlected;
	}

	/**
	 * Collects the non-null values of the map in HashMap iteration order, which is unspecified.
	 */
	private ArrayList<ContactInfo> getList(HashMap<Integer, ContactInfo> mpItems)
	{
		ArrayList<ContactInfo> vcRet = new ArrayList<ContactInfo>();
		for (Map.Entry<Integer, ContactInfo> entry : mpItems.entrySet())
		{
			ContactInfo ci = entry.getValue();
			if (ci!=null) vcRet.add(ci);
		}
		return vcRet;
	}
	// Paths already confirmed to exist are cached to avoid repeated file checks.
	private boolean isExists(String path){
		// Only positive results are cached, so a missing file is checked on disk again on every
		// call.
		if (!supportedPath.contains(path)){
			File mFile = new File(path);
			if (mFile.exists())
			{
				supportedPath.add(path);	
				return true;
			}
		}else{
			return true;
		}
		return false;
	}
	@Override
	public void bindView(View convertView, Context context, final Cursor cur) {
		// The holder was attached as the tag in newView and stays with the view when it is
		// recycled.
		final ViewHolder holder=(ViewHolder) convertView.getTag();
		final ContactInfo galleryData=readFromCursor(cur);

		// A file not found on disk (favorite false) leaves its cell disabled.
		if(!galleryData.favorite){
			convertView.setEnabled(false);
		}else{
			convertView.setEnabled(true);
		}
		// Prefer the MediaStore thumbnail path when one was found; otherwise load from the full
		// file path, as a video thumbnail in video mode.
		if(TextUtils.isEmpty(galleryData.phoneNumber)){
			if(mIsVideo){
				mImageFetcher.loadVideoThumbnail(galleryData.displayName, holder.imageview, true);
			}else{
				mImageFetcher.loadImage(galleryData.displayName,holder.imageview);
			}
		}else{
			mImageFetcher.loadImage(galleryData.phoneNumber,holder.imageview);
		}
		if(mIsVideo){
			holder.videoIcon.setVisibility(View.VISIBLE);
		}else{
			holder.videoIcon.setVisibility(View.GONE);
		}
		// An id in either map shows the tick; cancelling any running fade and forcing alpha 1
		// keeps a recycled view from showing a half-finished animation from another item.
		if(mSelectedItem.containsKey(galleryData.id) || mPreviousSelectedItem.containsKey(galleryData.id)){
			holder.imageViewTick.animate().cancel();
			holder.imageViewTick.setAlpha(1.0f);
			holder.imageViewTick.setVisibility(View.VISIBLE);
		}else{
			holder.imageViewTick.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An id in mSelectedItem is removed from there first, and mPreviousSelectedItem is
				// checked only after that; an id in neither map is added to mSelectedItem. For
				// example, a first tap on a preselected item removes it, and a second tap adds it
				// to mSelectedItem.
				if(mSelectedItem.containsKey(galleryData.id)){
					mSelectedItem.remove(galleryData.id);
					holder.imageViewTick.animate().alpha(0.0f).setDuration(200);
					holder.imageViewTick.setVisibility(View.GONE);
				} else if (mPreviousSelectedItem.containsKey(galleryData.id))
				{
					mPreviousSelectedItem.remove(galleryData.id);
					holder.imageViewTick.animate().alpha(0.0f).setDuration(200);
					holder.imageViewTick.setVisibility(View.GONE);
				}
				else{
					holder.imageViewTick.setVisibility(View.VISIBLE);
					mSelectedItem.put(galleryData.id,galleryData);
					holder.imageViewTick.animate().alpha(1.0f).setDuration(200);
				}
				// The count covers only tapped items; preselected items left in place add nothing
				// to it.
				mOnGallerySelected.onSeleted(mSelectedItem.size());
			}
		});
	}
	
	/**
	 * Previous selections come first, then new ones; the order within each group is unspecified.
	 */
	public ArrayList<ContactInfo> getSelectedImages()
	{
		ArrayList<ContactInfo> vcRet = new ArrayList<>();
		vcRet.addAll(getList(mPreviousSelectedItem));
		vcRet.addAll(getList(mSelectedItem));
		return vcRet;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		@SuppressWarnings("static-access")
		LayoutInflater inflater=LayoutInflater.from(context);
		View view=inflater.inflate(R.layout.msg_custom_galleryitem, null);
		ViewHolder holder=new ViewHolder();
		holder.imageview=(ImageView) view.findViewById(R.id.thumbImage);
		holder.imageViewTick = (RelativeLayout ) view.findViewById(R.id.gcImageViewTick);
		holder.videoIcon = (ImageView) view.findViewById(R.id.video);
		holder.imageViewTick.setBackgroundColor(mOverlayColor);
		view.setTag(holder);
		return view;
	}

	/**
	 * Chooses image or video columns by the mode fixed at construction.
	 */
	ContactInfo readFromCursor(Cursor cursor){
		if(mIsVideo){
			return readVideFromCursor(cursor);
		}
		else{
			return  readImageFromCursor(cursor);
		}

	}

	/**
	 * Expects the cursor to have _ID and DATA columns; if the thumbnail lookup fails, phoneNumber
	 * stays null and bindView falls back to the full path.
	 */
	ContactInfo readImageFromCursor(Cursor cursor){
		String path=null;
		int id=0;
		int columnIndex=cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		path=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
		id=cursor.getInt(columnIndex);
		String thumbnailPath=null;
		// Any exception from the thumbnail lookup is swallowed, leaving thumbnailPath null.
		try{
			thumbnailPath=VykeUtils.getImageThumbnailPath(mContext, id);
		}catch(Exception ex){
				;
		}
		ContactInfo contactInfo=new ContactInfo();
		contactInfo.displayName=path;
		contactInfo.phoneNumber=thumbnailPath;
		contactInfo.id=id;
		contactInfo.favorite=isExists(path);

		return contactInfo;
	}


	
	/**
	 * Same steps as readImageFromCursor, using the video columns and the video thumbnail lookup.
	 */
	ContactInfo readVideFromCursor(Cursor cursor){

		String path=null;
		int id=0;
		int columnIndex=cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
		path=cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
		id=cursor.getInt(columnIndex);
		String thumbnailPath=null;
		try{
			thumbnailPath=VykeUtils.getVideoThumbnailPath(mContext, id);
		}catch(Exception ex){
				;
		}
		ContactInfo contactInfo=new ContactInfo();
		contactInfo.displayName=path;
		contactInfo.phoneNumber=thumbnailPath;
		contactInfo.id=id;
		contactInfo.favorite=isExists(path);

		return contactInfo;
	}
	/**
	 * Child views of one cell, looked up once in newView.
	 */
	class ViewHolder{
		ImageView imageview;
		RelativeLayout imageViewTick;
		int id;
		ImageView videoIcon;
	}
	/**
	 * Puts each non-null entry into mPreviousSelectedItem by id, replacing any entry with the same
	 * id and keeping the others; a null list only triggers the refresh, which rebinds cells so the
	 * ticks appear.
	 */
	public void setSelectedImages(ArrayList<ContactInfo> vcContactInfo)
	{
		if (vcContactInfo!=null) { 
			for (int i = 0; i < vcContactInfo.size(); i++ ) {
				ContactInfo ci = vcContactInfo.get(i);
				if (ci!=null)mPreviousSelectedItem.put ( ci.id, ci );
			}
		}
		notifyDataSetChanged();

	}
	
	/**
	 * Called after each tap with the number of items selected by tapping.
	 */
	public interface OnGallerySelected
	{
		public void onSeleted(int count);
		
	}

}
