/*
 * Runs a FinishListener built with the activity after five idle minutes, on a single daemon
 * thread. Creating the timer starts the count, and restartTimer cancels any pending task and
 * starts a fresh five-minute count. shutdown cancels the task and stops the executor; a
 * restartTimer after that is rejected by the executor with RejectedExecutionException.
 */
package com.uuzuche.lib_zxing.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 闲置超时定时器
 *
 */
public final class InactivityTimer {

    /**
     * 5 * 60 = 300 seconds.
     */
    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private final Activity activity;
    /**
     * Null whenever no task is pending.
     */
    private ScheduledFuture<?> inactivityFuture = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        restartTimer();
    }

    private void cancelPending() {
        if (inactivityFuture != null) {
            // Passing true also interrupts the task if it is already running.
            inactivityFuture.cancel(true);
            inactivityFuture = null;
        }
    }

    public void restartTimer() {
        cancelPending();
        inactivityFuture = executor.schedule(new FinishListener(activity),
                INACTIVITY_DELAY_SECONDS,
                TimeUnit.SECONDS);
    }

    public void shutdown() {
        cancelPending();
        executor.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // As a daemon thread, the timer thread does not keep the VM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    }

}
