package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the archive id bookkeeping tasks.
 */
public class ZalteriaArchiveThreadPool {
    private ExecutorService executor;

    private static volatile ZalteriaArchiveThreadPool instance = null;

    public static ZalteriaArchiveThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZalteriaArchiveThreadPool.class) {
                if (instance == null) instance = new ZalteriaArchiveThreadPool();
            }
        }
        return instance;
    }

    private ZalteriaArchiveThreadPool() {
        // One thread, so tasks run one at a time in the order they were given and the
        // compare-then-store of the latest archive id never races with itself.
        executor = Executors.newSingleThreadExecutor();
    }

    public void execute(Runnable runnable) {
        executor.submit(runnable);
    }
}
