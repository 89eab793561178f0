/*
 * Keeps decoded avatar bitmaps in memory, keyed by chat id, in two byte-bounded LRU caches: one
 * for full images and one for thumbnails. getAvatarImageAsBitmap checks the matching cache first.
 * On a miss it reads a stream from GroupAvatarHandler, decodes it, stores the result and returns
 * it. removeBitmapFromCache drops a chat from both caches so the next lookup reloads it. A
 * separate helper reads contact-book photos through the ContentResolver.
 */
package com.zalteria.sdk.android.internal.im;

import androidx.collection.LruCache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AvatarImageCache {

    private static final boolean DBG = false;

    private static final String TAG = AvatarImageCache.class.getSimpleName();

    private static AvatarImageCache mInstance;

    private LruCache<String, Bitmap> mImageCache;
    private LruCache<String, Bitmap> mThumbnailCache;
    /**
     * Both budgets are in bytes, because sizeOf below counts each bitmap as its row bytes times
     * its height.
     */
    private int mImageCacheSize = 1024 * 1024 * 4; // 4MiB
    private int mThumbnailCacheSize = 1024 * 1024 * 2; // 2MiB

    private AvatarImageCache() {

        mImageCache = new LruCache<String, Bitmap>(mImageCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return value.getRowBytes() * value.getHeight();
            }
        };

        mThumbnailCache = new LruCache<String, Bitmap>(mThumbnailCacheSize) {
            // Same byte measure as the full-image cache: a 48 by 48 thumbnail at 4 bytes per pixel
            // has 192 row bytes and counts as 9,216 bytes, so about 227 fit in 2 MiB.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Silently ignores an empty chat id or a null bitmap, and never replaces an existing entry, so
     * the first bitmap stored for a key stays until it is evicted or removed.
     */
    private void addBitmapToCache(String chatId, Bitmap bitmap, boolean isThumb) {
        if (TextUtils.isEmpty(chatId) || null == bitmap) {
            return;
        }
        if (isThumb) {
            if (null != mThumbnailCache && null == mThumbnailCache.get(chatId)) {
                mThumbnailCache.put(chatId, bitmap);
            }
        } else {
            if (null != mImageCache && null == mImageCache.get(chatId)) {
                mImageCache.put(chatId, bitmap);
            }
        }
    }

    private Bitmap getBitmapFromCache(String key, boolean thumb) {
        if (thumb) {
            if (null == mThumbnailCache || null == mThumbnailCache.get(key)) {
                return null;
            } else {
                return mThumbnailCache.get(key);
            }
        } else {
            if (null == mImageCache || null == mImageCache.get(key)) {
                return null;
            } else {
                return mImageCache.get(key);
            }
        }
    }

    /**
     * Thumbnails come from the contact's photo stream, and full images from the contact's
     * display-photo asset opened read-only. Returns null when the app context is missing, the
     * contact permission check fails, or the display photo cannot be opened.
     */
    private InputStream getImageFromContactBookAsStream(long id, boolean thumbnail) {
        AssetFileDescriptor fd;
        if (ZalteriaSDK.getContext() == null) {
            return null;
        }
        if (!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext())) {
            return null;
        }
        ContentResolver cr = ZalteriaSDK.getContext().getContentResolver();
        if (thumbnail) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            if(uri == null)
                return null;
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            return photoStream != null ? photoStream : null;
        } else {
            Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, id),
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            try {
                fd = ZalteriaSDK.getContext().getContentResolver()
                        .openAssetFileDescriptor(displayPhotoUri, "r");
                return fd.createInputStream();
            } catch (FileNotFoundException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * The whole method is synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized AvatarImageCache getInstance() {
        if (null == mInstance) {
            mInstance = new AvatarImageCache();
        }
        return mInstance;
    }

    /**
     * True from API level 14 upward.
     */
    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public Bitmap getAvatarImageAsBitmap(String chatId) {
        return getAvatarImageAsBitmap(chatId, false);
    }

    /**
     * Removing from both caches means either size variant is reloaded through GroupAvatarHandler
     * on its next request.
     */
    public void removeBitmapFromCache(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        if (mThumbnailCache != null) {
            mThumbnailCache.remove(chatId);
        }
        if (mImageCache != null) {
            mImageCache.remove(chatId);
        }
    }

    /**
     * isThumb selects both the cache and the stream variant, so a thumbnail and a full image for
     * the same chat are cached separately.
     */
    public Bitmap getAvatarImageAsBitmap(String chatId, boolean isThumb) {
        Bitmap bitmap = getBitmapFromCache(chatId, isThumb);
        if (bitmap != null) {
            return bitmap;

        } else {

            Bitmap localThumbnailBitmap = null;
            InputStream in = null;
            in = GroupAvatarHandler.getInstance().getAvatarImageAsStream(chatId, isThumb);
            try {
                // The stream is closed in finally even if decoding throws; a failure to close is
                // ignored because nothing more can be done with it.
                localThumbnailBitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
            }

            // A null decode result is rejected by addBitmapToCache, so a missing avatar is fetched
            // and decoded again on every call.
            addBitmapToCache(chatId, localThumbnailBitmap, isThumb);
            
            return localThumbnailBitmap;
        }
    }
}
