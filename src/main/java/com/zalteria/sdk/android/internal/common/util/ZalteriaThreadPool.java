/*
 * Holds a lazily created singleton with a fixed pool of 20 threads and an unbounded queue. execute
 * uses submit, so a task's exception stays inside the discarded Future.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZalteriaThreadPool {
    private ExecutorService executor;

    private static volatile ZalteriaThreadPool instance = null;

    public static ZalteriaThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZalteriaThreadPool.class) {
                if (instance == null) instance = new ZalteriaThreadPool();
            }
        }
        return instance;
    }

    private ZalteriaThreadPool() {
        executor = Executors.newFixedThreadPool(20);
    }

    public void execute(Runnable runnable) {
        executor.submit(runnable);
    }
}
