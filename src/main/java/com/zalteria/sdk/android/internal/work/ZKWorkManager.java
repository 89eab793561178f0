/*
 * Schedules and cancels the periodic ZKBackgroundWork request through WorkManager, using one
 * shared tag so that cancelWork removes every request startWork enqueued. startWork does nothing
 * when background sync is turned off; otherwise it reads the interval and initial delay from
 * ZKConfigHelper and requires a connected network.
 */
package com.zalteria.sdk.android.internal.work;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.util.concurrent.TimeUnit;

public class ZKWorkManager {

    /**
     * Shared by enqueue and cancel, so changing it leaves requests already enqueued under the old
     * tag out of reach of cancelWork.
     */
    private static final String WORK_MANAGER_TAG = "Zalteria-BG-Task";

    public ZKWorkManager() {
    }

    public void cancelWork() {
        WorkManager.getInstance(ZalteriaSDK.getContext()).cancelAllWorkByTag(WORK_MANAGER_TAG);
    }

    public void startWork() {
        if (!ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The interval is in minutes and the initial delay in seconds; for example, config values
        // 30 and 60 give a first run about a minute after enqueue, then roughly one run every 30
        // minutes.
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(ZKBackgroundWork.class,
                ZKConfigHelper.getInstance().backgroundSyncInterval(),
                TimeUnit.MINUTES)
                .setInitialDelay(ZKConfigHelper.getInstance().backgroundSyncInitialDelay(), TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag(WORK_MANAGER_TAG)
                .build();

        // Each call enqueues a separate request under the same tag, and cancelWork clears all of
        // them together.
        WorkManager.getInstance(ZalteriaSDK.getContext()).enqueue(periodicWorkRequest);
    }
}
