/*
 * Callback that InternalEventTimer runs on its timer thread when a scheduled time or period comes
 * due.
 */
package com.mitebex.apex.component.thread;

public interface InternalEvent
{
  public void fireEvent();
}
