/*
 * Eagerly created singleton that reacts to the device's boot-completed event by asking
 * MissedCallSyncManager to sync missed calls.
 */
package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.BootCompletedListener;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ZKEventsHandlerImpl implements BootCompletedListener {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static ZKEventsHandlerImpl mInstance = new ZKEventsHandlerImpl();

    private ZKEventsHandlerImpl() {
    }

    public static ZKEventsHandlerImpl getInstance() {
        return mInstance;
    }

    @Override
    public void onDeviceBootCompleted() {
        ZalteriaSDK.getContext();
        MissedCallSyncManager.getInstance().syncMissedCall();
    }
}
