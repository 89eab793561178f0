/*
 * Shows a row of bucket thumbnails in a RecyclerView, using ContactInfo objects as bucket records.
 * A non-empty phoneNumber is loaded as the image; otherwise displayName is loaded as an image or
 * video source. One bucket id is held as selected and marked with a tinted overlay. Tapping
 * another thumbnail reports its id and position to the listener and rebinds every row, so the
 * overlay remains only on the new selection. An add button appears only on the last row and calls
 * addMore.
 */
package com.belbelio.android.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.model.ContactInfo;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.SquareImageView;
import com.wantok.vtl.R;

import java.util.ArrayList;
import java.util.List;

public class ImageBucketThumbAdapter extends RecyclerView.Adapter<ImageBucketThumbAdapter.ViewHolder>
{

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public SquareImageView thumbnail;
        public ImageButton addButton;
        public RelativeLayout mainView;

        public ViewHolder(View v)
        {
            super(v);
            thumbnail = (SquareImageView) v.findViewById(R.id.thumbImage);
            addButton = (ImageButton) v.findViewById(R.id.addImage);
            mainView = (RelativeLayout) v.findViewById(R.id.gcImageViewTick);
        }
    }

    private List<ContactInfo> mImages = new ArrayList<ContactInfo>();
    private ImageFetcher mImageFetcher;
    private OnBucketThumbClickListener mBucketThumbClickListener;
    /**
     * Holds a bucket id, not a position; it is reset to 0 by setImageBucket, so no overlay shows
     * unless a bucket has id 0.
     */
    private int mSelectedId = 0;
    private final int mOverlayColor;
    private boolean mIsVideo;

    public ImageBucketThumbAdapter(ImageFetcher imageFetcher, OnBucketThumbClickListener bucketThumbClickListener, boolean isVideo)
    {
        mImageFetcher = imageFetcher;
        mIsVideo = isVideo;
        this.mBucketThumbClickListener = bucketThumbClickListener;
        int color = ThemeManager.getThemeBaseColor();
        // The theme base colour at alpha 128, about half transparent.
        mOverlayColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public int getItemCount()
    {
        return mImages.size();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen; null simply leaves the list empty.
     */
    public void setImageBucket(List<ContactInfo> lisImage)
    {
        mImages.clear();
        mSelectedId = 0;
        if (lisImage != null)
            mImages.addAll(lisImage);
        notifyDataSetChanged();
    }

    /**
     * Selects by id without calling the listener, unlike a tap.
     */
    public void setSelection(int id)
    {
        mSelectedId = id;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        final ContactInfo bucket = mImages.get(position);
        if (TextUtils.isEmpty(bucket.phoneNumber))
        {
            if(mIsVideo){
                mImageFetcher.loadVideoThumbnail(bucket.displayName,holder.thumbnail,true);
            }else {
                mImageFetcher.loadImage(bucket.displayName, holder.thumbnail);
            }
        }
        else
            mImageFetcher.loadImage(bucket.phoneNumber, holder.thumbnail);
        // INVISIBLE rather than GONE keeps the overlay's space in the layout.
        if (mSelectedId == bucket.id)
            holder.mainView.setVisibility(View.VISIBLE);
        else
            holder.mainView.setVisibility(View.INVISIBLE);

        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the already selected bucket does nothing, so a tap cannot clear the
                // selection. The listener runs before mSelectedId changes, and the position passed
                // is the one captured at bind time.
                if (mSelectedId != bucket.id)
                {
                    mBucketThumbClickListener.onThumbSelected(bucket.id, position);
                    holder.mainView.setVisibility(View.VISIBLE);
                    mSelectedId = bucket.id;
                    // A full rebind is needed to hide the overlay on the previously selected row.
                    notifyDataSetChanged();
                }
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mBucketThumbClickListener.addMore();
            }
        });

        // The add button is only shown after the last bucket
        if(position ==  mImages.size()-1)
            holder.addButton.setVisibility(View.VISIBLE);
        else
            holder.addButton.setVisibility(View.GONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_bucket_thumb_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The overlay colour and the tinted add icon are set once per holder, not on every bind.
        vh.mainView.setBackgroundColor(mOverlayColor);
        vh.addButton.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_add, ThemeManager.getThemeBaseColor()));
        return vh;
    }

    public static interface OnBucketThumbClickListener
    {
        public void onThumbSelected(int bucketID, int position);

        public void addMore();
    }

}
