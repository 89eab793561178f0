package com.belbelio.android.util;

import android.content.Context;
import android.content.Intent;

import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

/**
 * Keeps the launcher icon's unread badge in step with the SDK's counts. Android has no platform
 * API for a launcher number (from 8.0 the launcher shows a dot from the posted notifications), so
 * the count goes out as the BADGE_COUNT_UPDATE broadcast that launchers with number badges
 * listen for; other launchers ignore it.
 */
public class BadgeUtils {
    private static final String TAG = BadgeUtils.class.getSimpleName();

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Unread IMs plus, for every profile, unread SMS, unread voicemail and unseen missed calls:
     * the sum of the home screen's profile badges.
     */
    public static int getUnreadCount() {
        ProfileManager profileManager = ZalteriaSDK.getProfileManager();
        int count = ZalteriaSDK.getIMManager().getIMBadgeNumber();
        ArrayList<Profile> profiles = profileManager.getAllProfile();
        if (profiles != null) {
            for (Profile profile : profiles) {
                // SMS and voicemail counts are keyed by getProfileId(), call logs by getId().
                count += profileManager.getSMSBadgeCount(profile.getProfileId())
                        + profileManager.getVoiceMailBadgeCount(profile.getProfileId())
                        + profileManager.getTotalUnseenCallLogs(profile.getId());
            }
        }
        return count;
    }

    /**
     * Recounts and posts the badge. A failure only logs, so the notification that asked for the
     * update still goes ahead.
     */
    public static void updateBadgeCount(Context context) {
        try {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launcher == null || launcher.getComponent() == null) {
                return;
            }
            int count = getUnreadCount();
            Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
            badge.putExtra("badge_count", count);
            badge.putExtra("badge_count_package_name", context.getPackageName());
            badge.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
            context.sendBroadcast(badge);
            LocalLog.verbose(TAG, "badge count " + count);
        } catch (RuntimeException e) {
            LocalLog.error(TAG, "badge update failed", e);
        }
    }
}
