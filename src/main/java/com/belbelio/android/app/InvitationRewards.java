/*
 * Reads invitation reward state from AppPreferences. A reward counts as available only when the
 * flag is set and both title and description are non-empty. Two private helpers send in-process
 * local broadcasts; one of them stores pending reward details first.
 */
package com.belbelio.android.app;

import android.content.Intent;
import android.text.TextUtils;

import com.belbelio.android.util.AppPreferences;
import com.jaltebex.VykeApplication;

public class InvitationRewards {
    protected static final String TAG = "InvitationRewards";

    public static boolean isRewardAvailable(){
        return hasInvitationReward() && hasInvitationDetails();
    }

    private void broadcastCampaignUpdate(){
        Intent intent = new Intent("com.belbelio.campaign.update");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VykeApplication.getInstance()).sendBroadcast(intent);
    }

    private void storePendingRewards(String details){
        AppPreferences.getInstance().putString("pending_rewards", details);
        // The broadcast is sent after the details are written.
        Intent intent = new Intent("com.belbelio.invite.pending_rewards");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VykeApplication.getInstance()).sendBroadcast(intent);
    }

    public static boolean hasInvitationReward(){
        return AppPreferences.getInstance().getBoolean("has_invitationreward", false);
    }

    public static boolean hasInvitationDetails(){
        String title = AppPreferences.getInstance().getString("invitation_title", "");
        String description = AppPreferences.getInstance().getString("invitation_description", "");
        // TextUtils.isEmpty treats null and empty alike, and missing keys default to empty, so an
        // absent title or description yields false.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)){
            return true;
        }
        return false;
    }
}
