/*
 * Holds a lazily created singleton around a bounded ThreadPoolExecutor for message work. The pool
 * starts from the processor count plus one core threads and grows toward 20 only once its 100-slot
 * queue is full. Rejected tasks are retried on the submitting thread after a pause.
 */
package com.zalteria.sdk.android.internal.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ZKMessageThreadPool {
    private ExecutorService executor;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed pool to
     * other threads.
     */
    private static volatile ZKMessageThreadPool instance = null;

    public static ZKMessageThreadPool getInstance() {
        if (instance == null) {
            synchronized (ZKMessageThreadPool.class) {
                if (instance == null) instance = new ZKMessageThreadPool();
            }
        }
        return instance;
    }

    private ZKMessageThreadPool() {
        int numberOfProc = Runtime.getRuntime().availableProcessors();
        executor = buildExecutor(numberOfProc + 1);
    }

    private static ExecutorService buildExecutor(final int coreThreadPoolSize) {
        // With 4 processors there are 5 core threads; further tasks queue, and after 100 are
        // waiting extra threads are added up to 20. Idle threads, core ones included, exit after
        // 10 seconds.
        ThreadPoolExecutor instance = new ThreadPoolExecutor(coreThreadPoolSize, 20, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(100));
        instance.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                executor.execute(r);
            }
        });
        instance.allowCoreThreadTimeOut(true);

        return instance;
    }

    public void execute(Runnable runnable) {
        // submit wraps the task in a Future that is discarded here, so an exception the task
        // throws is held in that Future and does not reach the thread's handler.
        executor.submit(runnable);
    }
}
