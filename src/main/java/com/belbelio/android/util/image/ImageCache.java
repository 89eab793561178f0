package com.belbelio.android.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Memory cache of decoded bitmaps by key (a file path, or a loader's own key). One cache per
 * unique name lives in a retained fragment of the given FragmentManager, so it outlasts
 * configuration changes and goes away with its activity.
 */
public class ImageCache {

    /** Retained fragments added but not yet attached, so two calls in one pass share a cache. */
    private static final Map<FragmentManager, Map<String, RetainFragment>> PENDING = new WeakHashMap<>();

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(final ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Sized in kilobytes, at least 1 so that every entry counts.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * Returns the cache held for params' unique name in fragmentManager, creating it (and its
     * retained fragment) on first use.
     */
    public static synchronized ImageCache findOrCreate(final FragmentManager fragmentManager,
            final ImageCacheParams params) {
        final String tag = "ImageCache:" + params.uniqueName;
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        Map<String, RetainFragment> pending = PENDING.get(fragmentManager);
        if (fragment == null && pending != null) {
            fragment = pending.get(tag);
        }
        if (fragment == null) {
            fragment = new RetainFragment();
            if (pending == null) {
                pending = new HashMap<>();
                PENDING.put(fragmentManager, pending);
            }
            pending.put(tag, fragment);
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        if (fragment.mImageCache == null) {
            fragment.mImageCache = new ImageCache(params);
        }
        return fragment.mImageCache;
    }

    public Bitmap get(final String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    public void put(final String key, final Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /** Gives back half of the cache's budget, least recently used bitmaps first. */
    void trim() {
        mMemoryCache.trimToSize(mMemoryCache.maxSize() / 2);
    }

    void clear() {
        mMemoryCache.evictAll();
    }

    /**
     * Settings of one cache: its unique name and its memory budget, 5 MB unless set from a share
     * of the app's maximum heap.
     */
    public static class ImageCacheParams {
        final String uniqueName;
        int memCacheSizeKb = 5 * 1024;

        public ImageCacheParams(final Context context, final String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /**
         * percent is a fraction of the maximum heap between 0.01 and 0.8; 0.6 on a 256 MB heap
         * gives about 153 MB.
         */
        public void setMemCacheSizePercent(final float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Headless fragment that keeps its ImageCache across configuration changes. */
    public static class RetainFragment extends Fragment {
        ImageCache mImageCache;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            synchronized (ImageCache.class) {
                final Map<String, RetainFragment> pending = PENDING.get(getParentFragmentManager());
                if (pending != null) {
                    pending.values().remove(this);
                }
            }
        }
    }
}
