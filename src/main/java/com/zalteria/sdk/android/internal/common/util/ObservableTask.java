package com.zalteria.sdk.android.internal.common.util;

/**
 * Runnable whose state others can watch and that can be stopped. getState() is 0 while queued,
 * 1 while running, 2 once execute() has returned and 3 after stop(). A task stopped before it
 * runs never calls execute(); a running one has to poll getState() to notice stop().
 */
public abstract class ObservableTask implements Runnable {

    private static final int STATE_PENDING = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_FINISHED = 2;
    private static final int STATE_STOPPED = 3;

    private volatile int mState = STATE_PENDING;

    protected abstract void execute();

    @Override
    public final void run() {
        synchronized (this) {
            if (mState != STATE_PENDING) {
                return;
            }
            mState = STATE_RUNNING;
        }
        try {
            execute();
        } finally {
            synchronized (this) {
                if (mState == STATE_RUNNING) {
                    mState = STATE_FINISHED;
                }
            }
        }
    }

    public int getState() {
        return mState;
    }

    public synchronized void stop() {
        mState = STATE_STOPPED;
    }
}
