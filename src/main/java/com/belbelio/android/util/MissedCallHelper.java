package com.belbelio.android.util;

import android.content.Context;

/**
 * Reacts to new unseen missed calls on the active profile, before their notification is posted.
 */
public class MissedCallHelper {

    /**
     * The SDK has already stored the calls, so the unseen count has grown: the launcher badge is
     * recounted. Posting the notification itself stays with the caller.
     */
    public static void onActiveProfileMissedCalls(Context context) {
        BadgeUtils.updateBadgeCount(context);
    }
}
