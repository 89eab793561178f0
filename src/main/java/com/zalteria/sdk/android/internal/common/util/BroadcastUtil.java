package com.zalteria.sdk.android.internal.common.util;

import android.content.Intent;
import android.os.Parcelable;

import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.BroadcastConstants.BroadcastType;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;

public class BroadcastUtil {

    /**
     * Sends BroadcastConstants.ACTION in-app with the type under "broadcastType". The message goes
     * under EXTRA_CUSTOM_SYSTEM_MESSAGE, and for the contact join events also under
     * EXTRA_CONTACT_JOINED, where it is the phone number. Nothing is sent without a context.
     */
    public static void sendBroadcast(BroadcastType type, String message) {
        Intent intent = new Intent(BroadcastConstants.ACTION);
        intent.putExtra("broadcastType", (Parcelable) type);
        intent.putExtra(BroadcastConstants.EXTRA_CUSTOM_SYSTEM_MESSAGE, message);
        if (type == BroadcastType.ContactJoined || type == BroadcastType.ContactUnJoined) {
            intent.putExtra(BroadcastConstants.EXTRA_CONTACT_JOINED, message);
        }
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }
}
