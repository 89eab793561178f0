/*
 * CursorAdapter base for rows that show message bubble images and contact avatars. Its methods
 * forward bubble work to a BaseImageCacher and avatar work to a ContactImageLoader, both supplied
 * at construction.
 */
package com.belbelio.android.ui.adapter;

import androidx.cursoradapter.widget.CursorAdapter;

import android.content.Context;
import android.database.Cursor;

import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;
import com.zalteria.sdk.android.Contact;

public abstract class AbstractImageCacheAdapter extends CursorAdapter {

	private BaseImageCacher mBaseImageCacher;
	private ContactImageLoader mContactImgLoader;

	/**
	 * Both helpers are required: every method dereferences at least one of them, so a null helper
	 * makes the matching calls throw.
	 */
	public AbstractImageCacheAdapter(final Context context,
									 final Cursor cursor, final boolean autoRequery,
									 final BaseImageCacher baseImageCacher,
									 final ContactImageLoader contactImgLoader) {
		super(context, cursor, autoRequery);
		mContactImgLoader = contactImgLoader;
		mBaseImageCacher = baseImageCacher;
	}

	public float getImageHeight() {
		return mBaseImageCacher.getImageHeight();
	}

	public float getImageWidth() {
		return mBaseImageCacher.getImageWidth();
	}

	public void loadBubbleImage(final String filePath,
								final ZalteriaMessageBubbleImage bubbleLayout, final boolean needBlur) {
		mBaseImageCacher.loadBubbleImage(filePath, bubbleLayout, needBlur);
	}

	public void loadImage(final long mContactId,
						  final BezelImageView mImageView, final int mAvatarDimension) {
		mContactImgLoader.loadImage(mContactId, mImageView, mAvatarDimension);
	}

	public void loadImage(final Contact mContact,
						  final BezelImageView mImageView, final int mAvatarDimension) {
		mContactImgLoader.loadImage(mContact, mImageView, mAvatarDimension);
	}

	/**
	 * Sets the target bubble size that getImageWidth/getImageHeight read back. BaseImageCacher
	 * scales and center-crops decoded files to this size, which starts at 100 by 100.
	 */
	public void setImageSize(final int mWidth, final int mHeight) {
		mBaseImageCacher.setImageSize(mWidth, mHeight);
	}

	/**
	 * Pauses or resumes both loaders at once. In BaseImageCacher a pause makes pending decode
	 * tasks wait on a lock until work is resumed.
	 */
	public void setPauseWork(boolean pause) {
		mBaseImageCacher.setPauseWork(pause);
		mContactImgLoader.setPauseWork(pause);
	}
}
