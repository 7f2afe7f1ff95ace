/*
 * Gives row processing one static check of whether the job should stop. A shutdown hook registered
 * when the class loads sets a shared flag, and the check also looks at the calling thread's
 * interrupt status.
 */
package com.quabelor.epic;

/**
 * Tells the row processing of an EPIC data synchronisation whether its job has been aborted. The
 * synchronisation runs in its own JVM, which the scheduling node stops to abort the job; the JVM's
 * shutdown and an interrupt of the processing thread both count as an abort, so the rows still
 * queued are skipped.
 */
public final class EpicJobMonitor {

    /**
     * Volatile, so the write made on the shutdown-hook thread is seen by the processing threads;
     * once set it is never cleared.
     */
    private static volatile boolean aborted;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                aborted = true;
            }
        }, "EpicJobMonitor-abort"));
    }

    private EpicJobMonitor() {
    }

    public static boolean checkIfJobAborted() {
        // isInterrupted leaves the interrupt status as it is, so later checks on the same thread
        // keep returning true.
        return aborted || Thread.currentThread().isInterrupted();
    }
}
