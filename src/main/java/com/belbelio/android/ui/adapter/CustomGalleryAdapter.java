/*
 * Shows media-store images or videos from a cursor as a selectable grid. readFromCursor turns each
 * row into a GalleryData, using the image or the video reader according to the isVideo flag.
 * bindView loads a picture into the cell: the stored thumbnail path if one was found, otherwise
 * the media file itself. It enables the cell only when the file exists on disk and shows a tick
 * overlay for selected items. Tapping a cell toggles its media id in the selection map and reports
 * the new count to the listener, and getSelectedImages returns the file paths of every selected
 * item.
 */
package com.belbelio.android.ui.adapter;

import androidx.cursoradapter.widget.CursorAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.image.ImageFetcher;
import com.wantok.vtl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class CustomGalleryAdapter extends CursorAdapter
{
    private Context mContext;
    private ImageFetcher mImageFetcher;
    /**
     * Keyed by media id rather than list position, so a selection stays with its item when cells
     * are recycled or scrolled.
     */
    private HashMap<Integer, GalleryData> mSelectedItem = new HashMap<Integer, GalleryData>();
    private OnGallerySelected mOnGallerySelected;
    /**
     * The theme base colour at alpha 128 of 255, about half transparent; for example a base of
     * 0xFF2196F3 gives 0x802196F3.
     */
    private final int mOverlayColor;
    private boolean mIsVideo;
    /**
     * Paths already found to exist, so isExists skips File.exists for them; only positive results
     * are kept, so a missing file is checked again on every bind.
     */
    private ArrayList<String> supportedPath = new ArrayList<String>();


    public static interface OnGallerySelected
    {
        public void onSeleted(int items);
    }

    public CustomGalleryAdapter(Context context, Cursor c, Boolean autoRequery, ImageFetcher imgFetcher, OnGallerySelected onGallerySlected, boolean isVideo)
    {
        super(context, c, autoRequery);
        this.mContext = context;
        mIsVideo=isVideo;
        mImageFetcher = imgFetcher;
        int color = ThemeManager.getThemeBaseColor();
        mOverlayColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        mOnGallerySelected = onGallerySlected;
    }



    /**
     * Returns true when the path is cached or the file exists now; a null src is not in the list,
     * so it reaches the File constructor, which throws NullPointerException.
     */
    private boolean isExists(String src){
        boolean bRet;
        if(!(bRet = supportedPath.contains(src))){
            File file = new File(src);
            if (file.exists()){
                supportedPath.add(src);
                bRet = true;
            }
        }
        return bRet;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        // The holder is attached in newView, so bindView depends on every view having come from
        // newView.
        final ViewHolder holder = (ViewHolder) view.getTag();

        final GalleryData galleryData = readFromCursor(cursor);

        // Recycled views must get their enabled state back
        view.setEnabled(galleryData.enable);
        // An empty or null thumbnail, including one whose lookup threw, falls back to loading the
        // full media file; videos go through the video thumbnail loader instead.
        if (TextUtils.isEmpty(galleryData.thumbnail)){
            if(mIsVideo){
                mImageFetcher.loadVideoThumbnail(galleryData.data,holder.imageview,true);
            }else {
                mImageFetcher.loadImage(galleryData.data, holder.imageview);
            }
        }else{
            mImageFetcher.loadImage(galleryData.thumbnail, holder.imageview);
        }

        if (mIsVideo){
            holder.videoIcon.setVisibility(View.VISIBLE);
        }else{
            holder.videoIcon.setVisibility(View.GONE);
        }
        if (mSelectedItem.containsKey(galleryData.id))
        {
            // Cancels any fade still running from an earlier tap on this recycled view and forces
            // full opacity, because a finished fade-out leaves alpha at 0.
            holder.imageViewTick.animate().cancel();
            holder.imageViewTick.setAlpha(1.0f);
            holder.imageViewTick.setVisibility(View.VISIBLE);
        }
        else
            holder.imageViewTick.setVisibility(View.GONE);

        // A new listener is set on every bind, replacing the one for whatever item this recycled
        // view showed before; it captures this row's data and holder.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (mSelectedItem.containsKey(galleryData.id))
                {
                    mSelectedItem.remove(galleryData.id);
                    holder.imageViewTick.animate().alpha(0.0f).setDuration(200);
                    holder.imageViewTick.setVisibility(View.GONE);
                }else{
                        // Made visible before the fade-in so the alpha animation towards 1 can be
                        // seen.
                        holder.imageViewTick.setVisibility(View.VISIBLE);
                        mSelectedItem.put(galleryData.id, galleryData);
                        holder.imageViewTick.animate().alpha(1.0f).setDuration(200);
                }

                // Reports the total after the toggle; for example, selecting a third item reports
                // 3. The listener must be non-null.
                mOnGallerySelected.onSeleted(mSelectedItem.size());
            }
        });
    }

    /**
     * Paths come out in HashMap iteration order, not in tap order or grid order.
     */
    public ArrayList<String> getSelectedImages()
    {
        ArrayList<String> listBucketID = new ArrayList<String>();
        for (Map.Entry<Integer, GalleryData> entry : mSelectedItem.entrySet())
        {
            listBucketID.add(entry.getValue().data);
        }
        return listBucketID;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated without a parent, so layout params from the item layout's root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.msg_custom_galleryitem, null);
        ViewHolder holder = new ViewHolder();
        holder.imageview = (ImageView) view.findViewById(R.id.thumbImage);
        holder.imageViewTick = (RelativeLayout) view.findViewById(R.id.gcImageViewTick);
        holder.videoIcon = (ImageView) view.findViewById(R.id.video);
        holder.imageViewTick.setBackgroundColor(mOverlayColor);
        view.setTag(holder);
        return view;
    }

    /**
     * Cached child views of one cell, stored as the view's tag so bindView avoids findViewById.
     */
    class ViewHolder
    {
        ImageView imageview;
        RelativeLayout imageViewTick;
        ImageView videoIcon;
        int id;
    }

    /**
     * One cursor row: thumbnail path (may be null), media file path, media id, and whether the
     * file exists.
     */
    class GalleryData{
        String thumbnail;
        String data;
        int id;
        boolean enable;
    }
    GalleryData readFromCursor(Cursor cursor){
        if (mIsVideo){
            return readVideFromCursor(cursor);
        }else{
            return readImageFromCursor(cursor);
        }
    }

    /**
     * The cursor must contain the _ID and DATA columns; any exception from the thumbnail lookup
     * yields null, so bindView then loads the full image.
     */
    GalleryData readImageFromCursor(Cursor cursor){
        int columnIndex = cursor.getColumnIndex((MediaStore.Images.Media._ID));
        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        int image_id = cursor.getInt(columnIndex);
        String thum;
        try
        {
            thum = VykeUtils.getImageThumbnailPath(mContext, image_id);
        } catch (Exception e)
        {
            thum= null;
        }
        GalleryData galleryData = new GalleryData();
        galleryData.data = data;
        galleryData.thumbnail = thum;
        galleryData.id = image_id;
        galleryData.enable  = isExists(data);
        return galleryData;
    }

    /**
     * Same as readImageFromCursor but against the video columns and the video thumbnail lookup.
     */
    GalleryData readVideFromCursor(Cursor cursor){
        int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        int image_id = cursor.getInt(columnIndex);
        String thum;
        try
        {
            thum = VykeUtils.getVideoThumbnailPath(mContext, image_id);

        } catch (Exception e)
        {
            thum= null;
        }
        GalleryData galleryData = new GalleryData();
        galleryData.data = data;
        galleryData.thumbnail = thum;
        galleryData.id = image_id;
        galleryData.enable = isExists(data);
        return galleryData;
    }
}
