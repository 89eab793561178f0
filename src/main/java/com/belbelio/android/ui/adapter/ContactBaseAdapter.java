/*
 * Abstract cursor adapter that passes image loading and pausing to the ContactImageLoader given to
 * its constructor. Subclasses call these helpers with a row position instead of holding the loader
 * themselves. The loader is stored without a null check and is used by every method.
 */
package com.belbelio.android.ui.adapter;

import androidx.cursoradapter.widget.CursorAdapter;

import android.content.Context;
import android.database.Cursor;

import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.zalteria.sdk.android.Contact;

public abstract class ContactBaseAdapter extends CursorAdapter{

	private ContactImageLoader mImgLoader;
	public ContactBaseAdapter(Context context, Cursor c, boolean autoRequery, ContactImageLoader imgLoader) {
		super(context, c, autoRequery);
		mImgLoader = imgLoader;
	}

	public void loadImage(Contact data, BezelImageView imageView, int pos){
		mImgLoader.loadImage(data, imageView, pos);
	}

	public void setPauseWork(final boolean pauseWorker) {
		mImgLoader.setPauseWork(pauseWorker);
	}

	/**
	 * ConversationListAdapter passes -1 here when a participant has no usable name, so the loader
	 * is asked for an image with no contact behind it.
	 */
	public void loadImage(long contactID, BezelImageView imageView, int pos) {
		mImgLoader.loadImage(contactID, imageView, pos);
	}
}
