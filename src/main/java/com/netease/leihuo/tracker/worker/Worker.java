package com.netease.leihuo.tracker.worker;

import com.netease.leihuo.tracker.collector.AdEventReporter;
import com.netease.leihuo.tracker.internal.AdLogger;

/**
 * Runs {@link #doWork()} repeatedly on its own thread until stopped or interrupted.
 */
public abstract class Worker implements Runnable {

    /**
     * run keeps looping only while this field still refers to the running thread. volatile, so the
     * loop sees a stop or start made on another thread.
     */
    private volatile Thread thread;

    Worker() {
    }

    /**
     * logs an upload failure and reports it as an anomalous event
     */
    static void logUploadFailure(String msg) {
        AdLogger.getLogger().info("Worker", msg);
        AdEventReporter.reportAnomalousEvent("upload_failed", msg);
    }

    protected abstract void doWork() throws InterruptedException;

    public final void start(String name) {
        try {
            // Stopping first means a restart never leaves the previous thread running alongside
            // the new one.
            stop();
            thread = new Thread(this, name);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (thread != null) {
            try {
                thread.interrupt();
                // Clearing the field also ends the old loop at its next check, even if doWork
                // swallowed the interrupt.
                thread = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        Thread currentThread = Thread.currentThread();
        while (thread == currentThread) {
            try {
                doWork();
            } catch (InterruptedException e) {
                // An InterruptedException from a sleep or a blocking take ends the thread for
                // good.
                return;
            } catch (Exception e) {
                // Other exceptions are swallowed and the loop starts its next pass straight away.
            }
        }
    }
}
