/*
 * Runs on a java.util.Timer and hands one EngineTask to an AbstractTaskFacilitator on each run
 * until an expiry date passes, a one-time run finishes or a shutdown is flagged. A finished
 * one-time or shut-down run cancels the timer task and calls notifyAll, which wakes any thread
 * blocked in waitJobDone on the same monitor.
 */
package com.mitebex.apex.component.device.engine;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

public class EngineTimerTask extends TimerTask {
    private EngineTask task;

    private AbstractTaskFacilitator processor;

    private Date expiredDate;

    private boolean oneTimeQuery;

    private boolean shutdown = false;

    @Override
    public void run() {
        // Past expiry the task is cancelled without submitting and without notifyAll, so a waiter
        // only wakes when its interval runs out.
        if (hasExpiredDate() && Calendar.getInstance().getTime().after(getExpiredDate())) {
            cancel();

            return;
        } else if (isValidTask() && isValidProcessor()) {
            // Skipped without error when either task or processor was never set, but the cancel
            // check below still runs.
            getProcessor().submitAndLoadResourceManager(task);
        }

        if (isOneTimeQuery() || isShutdown()) {
            cancel();

            // notifyAll needs the object's monitor, which is the same lock waitJobDone holds while
            // it waits.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private AbstractTaskFacilitator getProcessor() {
        return processor;
    }

    public EngineTask getTask() {
        return task;
    }

    private boolean isValidTask() {
        return (getTask() != null);
    }

    private boolean isValidProcessor() {
        return (getProcessor() != null);
    }

    private Date getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    private boolean hasExpiredDate() {
        return (getExpiredDate() != null);
    }

    public boolean isOneTimeQuery() {
        return oneTimeQuery;
    }

    public void setOneTimeQuery(boolean onetimeQuery) {
        this.oneTimeQuery = onetimeQuery;
    }

    public void setTask(EngineTask task) {
        this.task = task;
    }

    public void setTaskProcessor(AbstractTaskFacilitator processor) {
        this.processor = processor;
    }

    private synchronized boolean isShutdown() {
        return shutdown;
    }

    public synchronized void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * Returns on notify, on timeout or on interrupt; a checkInterval of 0 makes Object.wait block
     * until notified.
     */
    public synchronized void waitJobDone(long checkInterval) {
        try {
            wait(checkInterval);
        } catch (InterruptedException e) {
            // logged by the ExceptionLogging aspect
        }
    }
}
