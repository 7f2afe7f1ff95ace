/*
 * Adapts an InternalEvent to a java.util.TimerTask so the event can run on an InternalEventTimer's
 * thread, with any failure reported through that timer's error log.
 */
package com.mitebex.apex.component.thread;

import java.util.TimerTask;

class EventWrapper extends TimerTask
{
  private InternalEvent internalEvent;
  final InternalEventTimer owner;
  
  public EventWrapper(InternalEventTimer owner, InternalEvent task)
  {
    this.owner = owner;
    setInternalEvent(task);
  }

  /**
   * Catching Throwable keeps a failing event from ending the Timer thread, which would otherwise
   * stop every other task on the same timer; only the exception message is logged.
   */
  public void run()
  {
    try
    {
      getInternalEvent().fireEvent();
    }
    catch (Throwable e)
    {
      owner.logError(LogMessages.ERROR_RUNNING, new Object[] { e.getMessage() });
    }
  }

  private InternalEvent getInternalEvent()
  {
    return this.internalEvent;
  }
  
  private void setInternalEvent(InternalEvent task)
  {
    this.internalEvent = task;
  }
}
