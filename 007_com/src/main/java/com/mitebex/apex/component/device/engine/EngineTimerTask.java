package com.mitebex.apex.component.device.engine;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

/**
 * The <code>EngineTimerTask</code> class will execute a <code>EngineTask</code> on an TaskProcessor at regular intervals
 * using a <code>java.util.Timer</code>.
 * 
 * 
 */
public class EngineTimerTask extends TimerTask {

    private EngineTask task;
    private AbstractTaskFacilitator processor;
    private Date expiredDate;
    private boolean oneTimeQuery;
    private boolean shutdown = false;

    /**
     * Default constructor.
     */
    public EngineTimerTask() {
        super();
    }

    /*
     * Public methods.
     */
    /**
     * Run will add the task to the queue at a regular intervals. If the task is set to be run only once, we cancel the timer
     * immediately after adding the task to the execution queue.
     */
    @Override
    public void run() {
        if (hasExpiredDate() && Calendar.getInstance().getTime().after(getExpiredDate())) {
            cancel();
            return;
        }

        if (isValidTask() && isValidProcessor()) {
            this.getProcessor().submitAndLoadResourceManager(this.task);
        }

        if (isOneTimeQuery() || isShutdown()) {
            cancel();
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private AbstractTaskFacilitator getProcessor() {
        return this.processor;
    }

    /**
     * Gets the EngineTask
     * 
     * @return EngineTask
     */
    public EngineTask getTask() {
        return this.task;
    }

    /**
     * validate task
     * 
     * @return true if task is not null, false otherwise
     */
    private boolean isValidTask() {
        return (getTask() != null);
    }

    /**
     * validate processor 
     * 
     * @return true if processor is not null
     */
    private boolean isValidProcessor() {
        return (getProcessor() != null);
    }

    private Date getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * Validate expired date
     * 
     * @return true if expired date is set, flase otherwise
     */
    private boolean hasExpiredDate() {
        return (getExpiredDate() != null);
    }

    /**
     * Gets the One-time quey
     * 
     * @return true for One-time query or false for permanent query
     */
    public boolean isOneTimeQuery() {
        return oneTimeQuery;
    }

    /**
     * Sets the One-time query 
     * 
     * @param oneTimeQuery
     */
    public void setOneTimeQuery(boolean oneTimeQuery) {
        this.oneTimeQuery = oneTimeQuery;
    }

    /**
     * @param task
     *            the EngineTask to set.
     */
    public void setTask(EngineTask task) {
        this.task = task;
    }

    /**
     * @param processor
     *            the TaskProcessor to set.
     */
    public void setTaskProcessor(AbstractTaskFacilitator processor) {
        this.processor = processor;
    }

    private synchronized boolean isShutdown() {
        return shutdown;
    }

    /**
     * @param shutdown
     *            true to cancel the timer after the next run
     */
    public synchronized void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * @param timeout
     *            maximum time to wait in milliseconds
     */
    public synchronized void waitJobDone(long timeout) {
        try {
            this.wait(timeout);
        } catch (InterruptedException e) {
            // Nothing needs to done if exception hit
        }
    }
}
