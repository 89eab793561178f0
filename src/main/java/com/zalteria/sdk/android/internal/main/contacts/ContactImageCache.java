/*
 * Keeps decoded contact images in two LRU caches keyed by contact id, one for full images and one
 * for thumbnails. getContactImageAsBitmap checks the matching cache first. On a miss it opens a
 * stream through ProfileImageHandler, decodes it, closes it and stores the result. Entries are
 * weighed in bytes of pixel data, so the 4 MiB and 2 MiB limits bound memory rather than entry
 * counts.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import androidx.collection.LruCache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.IOException;
import java.io.InputStream;

public class ContactImageCache {
	private static final boolean DBG = false;
	private static final String TAG = "ContactImageCache";
	private static ContactImageCache mInstance;
	private int mImageCacheSize = 4 * 1024 * 1024;
	private int mThumbnailCacheSize = 2 * 1024 * 1024;

	private LruCache<Long, Bitmap> mImageCache;
	private LruCache<Long, Bitmap> mThumbnailCache;

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ContactImageCache getInstance() {
		if (mInstance == null)
			mInstance = new ContactImageCache();
		return mInstance;
	}

	private ContactImageCache() {
		// Cache sizes are measured in bytes of bitmap data.
		mImageCache = new LruCache<Long, Bitmap>(mImageCacheSize) {
			@Override
			protected int sizeOf(Long key, Bitmap bitmap) {
				// Weight is row bytes times height. A 100x100 ARGB_8888 bitmap has 400-byte rows
				// and weighs 40000, so about 104 fit in the 4 MiB image cache and 52 in the 2 MiB
				// thumbnail cache.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		mThumbnailCache = new LruCache<Long, Bitmap>(mThumbnailCacheSize) {
			@Override
			protected int sizeOf(Long key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

	}

	/**
	 * Ids of zero or below and null bitmaps are ignored, and an id already present is not
	 * replaced. The first bitmap stored stays until it is evicted or removed.
	 */
	private void addBitmapToCache(long contactId, Bitmap bitmap, boolean isThumbnail) {
		if (contactId <= 0 || bitmap == null)
			return;

		if (isThumbnail) {
			if (mThumbnailCache != null && mThumbnailCache.get(contactId) == null)
				mThumbnailCache.put(contactId, bitmap);
		} else {
			if (mImageCache != null && mImageCache.get(contactId) == null)
				mImageCache.put(contactId, bitmap);
		}
	}

	/**
	 * Returns null when the matching cache has no entry; each get also marks the entry as recently
	 * used.
	 */
	private Bitmap getBitmapFromCache(long contactId, boolean isThumbnail) {
		if (isThumbnail) {
			if (mThumbnailCache != null && mThumbnailCache.get(contactId) != null) {
				return mThumbnailCache.get(contactId);
			}

		} else {
			if (mImageCache != null && mImageCache.get(contactId) != null) {
				return mImageCache.get(contactId);
			}
		}
		return null;
	}

	private InputStream getImageFromContactBookAsStream(long contactId, boolean isThumbnail) {
		if (ZalteriaSDK.getContext() == null) {
			return null;
		}
		if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext())) 
			return null;
		
		ContentResolver contentResolver = ZalteriaSDK.getContext().getContentResolver();
		if (isThumbnail) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			if (uri == null) {
				return null;
			}
			InputStream openContactPhotoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);
			if (openContactPhotoInputStream == null)
				return null;

			return openContactPhotoInputStream;
		}

		Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		try {
			AssetFileDescriptor fd = ZalteriaSDK.getContext().getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
			return fd.createInputStream();
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * True on API level 14 or higher.
	 */
	public static boolean hasICS() {
		return (Build.VERSION.SDK_INT >= 14);
	}


	/**
	 * Returns the cached bitmap when present, otherwise the freshly decoded one, which is null
	 * when no stream or no decodable data is found.
	 */
	public Bitmap getContactImageAsBitmap(long contactId, boolean isThumbnail) {

		Bitmap bitmapFromCache = getBitmapFromCache(contactId, isThumbnail);
		if (bitmapFromCache != null) {
			return bitmapFromCache;
		}

		InputStream contactImageStream = getContactImageAsStream(contactId, isThumbnail);
		Bitmap decodeStream;
		try {
			decodeStream = BitmapFactory.decodeStream(contactImageStream);
		} finally {
			if (contactImageStream != null) {
				try {
					contactImageStream.close();
				} catch (IOException e) {
				}
			}
		}
		// A null result, or an id of zero, is not cached, so the next request for it reaches the
		// stream again.
		addBitmapToCache(contactId, decodeStream, isThumbnail);

		return decodeStream;
	}


	/**
	 * Returns null for negative ids or without external file access permission. Otherwise it
	 * returns whatever stream ProfileImageHandler finds, which may be null. Id zero passes this
	 * check although it is never cached.
	 */
	public InputStream getContactImageAsStream(long contactId, boolean isThumbnail) {
		if (contactId < 0) 
			 return null;
		
		if (PermissionHelper.hasExternalFileAccessPermission(ZalteriaSDK.getContext()) == false)
			return null;
		
		ProfileImageHandler handler = ProfileImageHandler.getInstance();
		InputStream checkForZalteriaProfileImageAsStream = handler.checkForZalteriaProfileImageAsStream(contactId, isThumbnail);
		if (checkForZalteriaProfileImageAsStream != null)
			return checkForZalteriaProfileImageAsStream;

		return null;
	}

	/**
	 * Clears the contact from both caches so the next request decodes a new image; ids of zero or
	 * below are ignored.
	 */
	public void removeBitmapFromCache(long contactId) {
		if (contactId <= 0)
			return;

		if (mThumbnailCache != null)
			mThumbnailCache.remove(contactId);

		if (mImageCache != null)
			mImageCache.remove(contactId);
	}
}
