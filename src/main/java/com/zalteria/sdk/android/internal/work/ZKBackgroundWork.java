/*
 * WorkManager worker that, on each run, asks ServiceCommander to start the SDK's foreground sync
 * service unless background sync is turned off in config.
 */
package com.zalteria.sdk.android.internal.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

public class ZKBackgroundWork extends Worker {

    public ZKBackgroundWork(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The flag is read again on every run, so turning sync off makes requests that
        // ZKWorkManager already enqueued do nothing without cancelling them.
        if (!ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
            return ListenableWorker.Result.success();
        }

        ServiceCommander.startWorkForegroundService(ZalteriaSDK.getContext());

        // Success is reported once the service start is requested, so WorkManager does not retry
        // this run; the sync itself happens in the service.
        return ListenableWorker.Result.success();
    }
}
