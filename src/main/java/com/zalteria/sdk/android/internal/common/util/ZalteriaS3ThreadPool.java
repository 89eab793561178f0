package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the S3 upload and download tasks.
 */
public class ZalteriaS3ThreadPool {
    private ExecutorService executor;

    private static volatile ZalteriaS3ThreadPool instance = null;

    public static ZalteriaS3ThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZalteriaS3ThreadPool.class) {
                if (instance == null) instance = new ZalteriaS3ThreadPool();
            }
        }
        return instance;
    }

    private ZalteriaS3ThreadPool() {
        // 4 fixed threads with an unbounded queue: at most 4 transfers run at once, the rest wait.
        executor = Executors.newFixedThreadPool(4);
    }

    public void execute(Runnable runnable) {
        executor.submit(runnable);
    }
}
