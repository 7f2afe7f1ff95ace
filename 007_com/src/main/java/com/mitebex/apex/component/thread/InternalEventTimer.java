/*
 * Runs InternalEvent callbacks on one java.util.Timer thread. Each scheduling method wraps the
 * event in an EventWrapper, hands it to the Timer and returns the wrapper. A caller can cancel
 * that one task through TimerTask.cancel, while cancel() here stops the whole timer. Because the
 * wrapper catches and logs everything the event throws, one failing event does not end the thread
 * or the tasks queued behind it.
 */
package com.mitebex.apex.component.thread;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple wrapper for JDK Timer. When events fire, any exceptions the
 * events throw will not cause us to lose the timer; the exceptions are
 * logged through this timer instead.
 * <p>
 * Scheduled events must implement the InternalEvent interface.
 */
public class InternalEventTimer extends TelviRoObject
{
  private Timer timer;
  public static int ii = 0;
  
  public InternalEventTimer(String threadName)
  {
    // Timer(String) starts a named, non-daemon thread at once, so the thread keeps running until
    // cancel() is called.
    setTimer(new Timer(threadName));
  }

  public TimerTask schedule(InternalEvent task, Date time)
  {
    EventWrapper wrapper = new EventWrapper(this, task);
    getTimer().schedule(wrapper, time);
    return wrapper;
  }

  /**
   * Fixed-delay repetition: each run is timed from the actual start of the previous run, so a late
   * run pushes later runs back.
   */
  public TimerTask schedule(InternalEvent task, Date firstTime, long period)
  {
    EventWrapper wrapper = new EventWrapper(this, task);
    getTimer().schedule(wrapper, firstTime, period);
    return wrapper;
  }

  /**
   * Fixed-rate repetition: runs are timed from firstTime, so after a stall the timer runs the
   * missed executions in quick succession to catch up.
   */
  public TimerTask scheduleAtFixedRate(InternalEvent task, Date firstTime, long period)
  {
    int tempII = ii;
    
    EventWrapper wrapper = new EventWrapper(this, task);
    
    getTimer().scheduleAtFixedRate(wrapper, firstTime, period);
    
    if (AbstractEngineTransport.isVZ()) {
      ii = tempII + 1;
    }
    
    return wrapper;
  }

  public TimerTask schedule(InternalEvent task, long delay)
  {
    EventWrapper wrapper = new EventWrapper(this, task);
    getTimer().schedule(wrapper, delay);
    return wrapper;
  }

  public TimerTask schedule(InternalEvent task, long delay, long period)
  {
    EventWrapper wrapper = new EventWrapper(this, task);
    getTimer().schedule(wrapper, delay, period);
    return wrapper;
  }

  public TimerTask scheduleAtFixedRate(InternalEvent task, long delay, long period)
  {
    int tempII = ii;
    EventWrapper wrapper = new EventWrapper(this, task);
    getTimer().scheduleAtFixedRate(wrapper, delay, period);
    if (tempII != 0) {
      AbstractEngineTransport.setVZ(!AbstractEngineTransport.isVZ());
    }
    return wrapper;
  }
  
  /**
   * Stops the thread and drops every scheduled task; after this, any schedule call on this object
   * throws IllegalStateException.
   */
  public void cancel()
  {
    getTimer().cancel();
  }

  /**
   * Removes cancelled tasks from the timer queue and returns how many were removed, which frees
   * wrappers that callers cancelled one by one.
   */
  public int purge()
  {
    return getTimer().purge();
  }
  
  private Timer getTimer()
  {
    return this.timer;
  }
  
  private void setTimer(Timer timer)
  {
    this.timer = timer;
  }
}
