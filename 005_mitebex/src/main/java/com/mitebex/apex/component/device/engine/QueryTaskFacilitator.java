/*
 * Schedules EngineTimerTasks on one lazily created java.util.Timer that the public methods share
 * under the object lock. Repeating tasks are also kept in timerTasks so cleanTimer can cancel them
 * and shut down their engine tasks; one-shot tasks are not tracked. After cleanup the timer is
 * null and the next addTimerTask creates a fresh one.
 */
package com.mitebex.apex.component.device.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public final class QueryTaskFacilitator extends AbstractTaskFacilitator
{

    private Timer timer;

    private List<EngineTimerTask> timerTasks = new ArrayList<EngineTimerTask>();

    private boolean isValidTimer()
    {
        return this.timer != null;
    }

    // create a new timer
    private void createTimer()
    {
        // Replaces the reference without cancelling an old timer, so callers reach it only when
        // the timer is null or has just been cleaned.
        setTimer(null);
        setTimer(new Timer());
    }

    public void addTimer(EngineTask task, long timeToWaitSec, long throttleInSec,
            boolean cancelWithLimit)
    {
        addTimerTask(task, timeToWaitSec, throttleInSec, null, cancelWithLimit);
    }

    public synchronized void addTimerTask(EngineTask task, long timeToWaitSec, long throttleInSec,
            Date expiredDate, boolean cancelWithLimit)
    {
        if (!this.isValidTimer()) createTimer();

        EngineTimerTask temp = new EngineTimerTask();

        temp.setTask(task);
        temp.setTaskProcessor(this);

        if (expiredDate != null)
        {
            temp.setExpiredDate(expiredDate);
        }

        // Seconds become milliseconds: waiting 5 and throttling 10 runs first at 5000 ms, then
        // every 10000 ms. A throttle of zero or less, or cancelWithLimit, gives a single run.
        if ((throttleInSec > 0) && (!cancelWithLimit))
        {
            getTimer().schedule(temp, timeToWaitSec * 1000, throttleInSec * 1000);

            getTimerTasks().add(temp);
        }
        else
        // if throttle <= 0, then only take action when it expired the first time
        {
            getTimer().schedule(temp, timeToWaitSec * 1000);
        }

    }

    public synchronized void recreateTimer()
    {
        if (this.isValidTimer()) cleanTimer();

        createTimer();
    }

    @Override
    public synchronized void periodicWork()
    {
        if (this.isValidTimer()) getTimer().purge();
    }

    @Override
    public void shutdown()
    {
        super.shutdown();

        synchronized (this)
        {
            if (this.isValidTimer()) cleanTimer();
        }

    }

    public synchronized void stopAllTimerWork()
    {
        if (this.isValidTimer()) cleanTimer();
    }

    /**
     * Needs a non-null timer, which each caller checks first; every tracked task is cancelled,
     * marked shut down and has its engine task shut down before the timer itself is cancelled.
     */
    private void cleanTimer()
    {
        List<EngineTimerTask> cloned = getTimerTasks();
        for (EngineTimerTask task : cloned)
        {
            task.cancel();
            task.setShutdown(true);
            task.getTask().shutdown();
        }

        cloned.clear();
        getTimer().purge();
        getTimer().cancel();
        setTimer(null);
    }

    private Timer getTimer()
    {
        return this.timer;
    }

    private void setTimer(Timer timer)
    {
        this.timer = timer;
    }

    private List<EngineTimerTask> getTimerTasks()
    {
        return this.timerTasks;
    }
}
