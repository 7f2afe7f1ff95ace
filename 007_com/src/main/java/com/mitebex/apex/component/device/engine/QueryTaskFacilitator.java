package com.mitebex.apex.component.device.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Schedules engine tasks on a timer, either once or repeatedly.
 * 
 */
public final class QueryTaskFacilitator extends AbstractTaskFacilitator
{
    private Timer timer;
    private List<EngineTimerTask> timerTasks = new ArrayList<EngineTimerTask>();
//-----------------------------------------------------------------------------

    private boolean isValidTimer()
    {
        return (this.timer != null);
    }

    private void createTimer()
    {
        setTimer(null);
        setTimer(new Timer());
    }

    /**
     * Convenience add timer to add to a Task Processor
     * 
     * @param task to run
     * @param delay in seconds
     * @param period in seconds
     * @param fixedRate if set, the task is run only once
     */
    public void addTimer(EngineTask task, long delay, long period,
            boolean fixedRate)
    {
        addTimerTask(task, delay, period, null, fixedRate);
    }

    /**
     * Add timer to a Task Processor
     * 
     * @param task to run
     * @param delay in seconds
     * @param period in seconds
     * @param isFixedRate if set, the task is run only once
     * @param scheduledExecutionTime expiry date for the timer task
     */
    public synchronized void addTimerTask(EngineTask task, long delay,
            long period, Date scheduledExecutionTime, boolean isFixedRate)
    {
        if (!isValidTimer())
        {
            createTimer();
        }

        EngineTimerTask timerTask = new EngineTimerTask();
        timerTask.setTask(task);
        timerTask.setTaskProcessor(this);
        if (scheduledExecutionTime != null)
        {
            timerTask.setExpiredDate(scheduledExecutionTime);
        }
        if (period > 0 && !isFixedRate)
        {
            getTimer().schedule(timerTask, (delay * 1000), (period * 1000));
            getTimerTasks().add(timerTask);
        } else
        {
            getTimer().schedule(timerTask, (delay * 1000));
        }
    }

    /**
     * Remove engine timer tasks and create timer
     */
    public synchronized void recreateTimer()
    {
        if (isValidTimer())
        {
            cleanTimer();
        }
        createTimer();
    }

    /**
     * Do work that should be periodically cleaned up. Here this purges
     * cancelled tasks from the timer.
     */
    @Override
    public synchronized void periodicWork()
    {
        if (isValidTimer())
        {
            getTimer().purge();
        }
    }

    @Override
    public void shutdown()
    {
        super.shutdown();
        synchronized (this)
        {
            if (isValidTimer())
            {
                cleanTimer();
            }
        }
    }

    /**
     * Cancel all active timer
     */
    public synchronized void stopAllTimerWork() {
        if (isValidTimer())
        {
            cleanTimer();
        }
    }

    private void cleanTimer()
    {
        for (EngineTimerTask timerTask : getTimerTasks())
        {
            timerTask.cancel();
            timerTask.setShutdown(true);
            timerTask.getTask().shutdown();
        }
        getTimerTasks().clear();
        getTimer().purge();
        getTimer().cancel();
        setTimer(null);
    }

    private Timer getTimer()
    {
        return timer;
    }

    private void setTimer(Timer timer)
    {
        this.timer = timer;
    }

    private List<EngineTimerTask> getTimerTasks()
    {
        return timerTasks;
    }
}
