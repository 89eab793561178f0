/*
 * Tracks the newest archive id, storing it in a private SharedPreferences file and caching it in
 * static fields guarded by the class lock. readLatestArchiveId loads the stored value once. For
 * registered users it then returns whichever of that value and the database's latest id sorts
 * greater, ignoring case. isArchiveLatest tests a candidate against that result,
 * updateArchiveIdIfNeeded persists ids on a background pool, and forceUpdateEmptyArchiveId resets
 * the stored value.
 */
package com.zalteria.sdk.android.internal.main.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.util.ZalteriaArchiveThreadPool;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.ZalteriaSDK;

public class LatestArchiveIdHelper {

    private static final String TAG = "LatestArchiveIdHelper";

    private static final String PREFS_FILE_NAME = "sdk_latestArchiveId";

    private static final String KEY_LATEST_ARCHIVE_ID = "latestArchiveId";

    private static String mCachedArchiveId;

    /**
     * Once true, reads come from mCachedArchiveId alone, even when it is null.
     */
    private static boolean mIsCachedRead;


    /**
     * Clears the cached archive id and writes an empty archive id to local preferences.
     */
    public static void forceUpdateEmptyArchiveId(Context context) {
        mCachedArchiveId = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the caller's thread. mIsCachedRead is left unchanged,
        // so if the cache was already loaded, later reads see null rather than the stored empty
        // string.
        sharedPreferences.edit().putString(KEY_LATEST_ARCHIVE_ID, "").commit();
    }



    /**
     * Uses the merged local and database value. For example, "b2" against "B1" gives true, while
     * an equal id gives false because only a strictly greater id counts.
     */
    public static boolean isArchiveLatest(final String archiveId) {
        if (TextUtils.isEmpty(archiveId)) {
            return false;
        }
        String latestArchiveId = readLatestArchiveId();
        return TextUtils.isEmpty(latestArchiveId)
        || archiveId.compareToIgnoreCase(latestArchiveId) > 0;
    }

    public static String readLatestArchiveId() {

        String localArchiveId;
        // Holding the class lock keeps this one-time load from interleaving with the updater's
        // write to the same fields.
        synchronized (LatestArchiveIdHelper.class) {
            if (mIsCachedRead) {
                localArchiveId = mCachedArchiveId;
            } else {
                SharedPreferences sharedPreferences = ZalteriaSDK.getContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
                localArchiveId = sharedPreferences.getString(KEY_LATEST_ARCHIVE_ID, null);
                mCachedArchiveId = localArchiveId;
                mIsCachedRead = true;
            }
        }

        // Users who still need registration skip the database query.
        if (ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            // Not registered, just get the local record
            return localArchiveId;
        }
        // Select the latest one from local and database
        String latestFromDb = IMMessageDAO.getInstance().getLatestArchiveId();
        String latestArchiveId;
        // On a case-insensitive tie the local value is returned.
        if (!TextUtils.isEmpty(latestFromDb)) {
            if (TextUtils.isEmpty(localArchiveId)
                    || latestFromDb.compareToIgnoreCase(localArchiveId) > 0) {
                latestArchiveId = latestFromDb;
            } else {
                latestArchiveId = localArchiveId;
            }
        } else if (TextUtils.isEmpty(localArchiveId)) {
            latestArchiveId = null;
        } else {
            latestArchiveId = localArchiveId;
        }

        return latestArchiveId;
    }

    public static void updateArchiveIdIfNeeded(final String archiveId) {
        if (TextUtils.isEmpty(archiveId)) {
            // Empty archiveId is not allowed
            return;
        }

        // Update the archiveId to local preference in a background thread
        ZalteriaArchiveThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                /*
                    Only update the archiveId when:
                    1. No archiveId is cached yet
                    2. The archiveId is newer than the cached one
                    3. No chats are currently loading
                 */
                synchronized (LatestArchiveIdHelper.class) {
                // The three conditions are joined by OR, so a write happens when any one holds. An
                // older id is therefore still stored whenever the loading chat count is zero.
                if (TextUtils.isEmpty(mCachedArchiveId)
                        || archiveId.compareToIgnoreCase(mCachedArchiveId) > 0
                        || ZKIMManagerImpl.getLoadingChatCount() == 0) {
                    Context context = ZalteriaSDK.getContext();
                    // With no SDK context the id is neither stored nor cached.
                    if (context == null) {
                        return;
                    }
                    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString(KEY_LATEST_ARCHIVE_ID, archiveId).commit();
                    mCachedArchiveId = archiveId;
                    // Marks the cache as loaded so readLatestArchiveId uses this value without
                    // touching preferences.
                    mIsCachedRead = true;
                }
                }
            }
        });

    }


}
