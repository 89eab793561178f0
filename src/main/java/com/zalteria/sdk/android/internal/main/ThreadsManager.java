package com.zalteria.sdk.android.internal.main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class holds shared thread pools
 */
public class ThreadsManager {

    private static final Object LOCK = new Object();
    /***
     * This executor service is used for Pricing related requests.
     * It runs tasks one at a time, in the order they are submitted.
     ***/
    private static volatile ExecutorService mPricingExecService;

    /**
     * Gets exec service.
     *
     * @return the exec service
     */
    public static ExecutorService getExecService() {
        if (mPricingExecService == null) {
            synchronized (LOCK) {
                if (mPricingExecService == null) {
                    mPricingExecService = Executors.newSingleThreadExecutor();
                }
            }
        }
        return mPricingExecService;
    }
}
