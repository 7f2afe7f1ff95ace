/*
 * Base for a worker loop that repeatedly fetches a task, processes it, and then commits or rolls
 * it back, telling a Supervisor when it is busy, idle or stopped. run drives runUntilStop, which
 * calls initialize once on demand and then calls iterate until stop() is set or the thread is
 * interrupted. After any failure it sleeps retryDelay milliseconds before trying again. Subclasses
 * supply the six hooks, and cleanup runs only if initialize succeeded.
 */
package com.mitebex.foundation.component.communication.jms.worker;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public abstract class AbstractWorker<T>
extends FoundationObject
implements Worker
{
  protected AbstractWorker(
    final Supervisor supervisor,
    final long retryDelay)
  {
    if (supervisor == null)
      throw new FoundationNullArgumentException(messages[1]);
    // retryDelay is in milliseconds, since it is passed to Thread.sleep and divided by 1000 for
    // the log; zero means retrying with no pause.
    if (retryDelay < 0)
      throw new FoundationInvalidArgumentException(messages[0]);

    setSupervisor(supervisor);
    setRetryDelay(retryDelay);
  }

  @Override
  public void stop()
  {
    // This only sets the flag, and the loop checks it at the top of its next pass, so a task
    // already in progress still finishes first.
    setStop(true);
  }

  /**
   * Being synchronized, a second thread calling run on the same worker blocks until the first loop
   * has ended.
   */
  @Override
  public synchronized void run()
  throws RuntimeException
  {
    try
    {
      logDebug(LogMessages.WORKER_STARTED);

      runUntilStop();
    }
    catch (final Exception e)
    {
      // Checked exceptions, including InterruptedException, are wrapped because run declares only
      // RuntimeException.
      throw (e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
    }
    finally
    {
      // Placed in finally so the supervisor learns of the stop whether the loop ended normally or
      // by an exception.
      getSupervisor().stopped();

      logDebug(LogMessages.WORKER_STOPPED);
    }
  }

  @SuppressExceptionLogging
  private void runUntilStop()
  throws InterruptedException, Exception
  {
    boolean isInitialized = false;

    try
    {
      while (true)
      {
        if (isStop())
          break;

        if (Thread.currentThread().isInterrupted())
          break;

        try
        {
          // initialize is retried on each pass until it succeeds, and its failures take the same
          // log-and-sleep path as failed tasks.
          if (! isInitialized)
          {
            initialize();
            isInitialized = true;
          }

          iterate();
        }
        catch (final InterruptedException ie)
        {
          // An interrupt is rethrown rather than retried, so it ends the loop and triggers
          // cleanup.
          throw ie;
        }
        catch (final Exception e)
        {
          // With retryDelay 5000 the log shows 5 and the sleep lasts 5000 ms; any delay under 1000
          // logs 0.
          getLogger().error(logString(LogMessages.WORKER_FAILED,
              getRetryDelay() / 1000), e);

          // An interrupt during this sleep throws InterruptedException out of the loop.
          Thread.sleep(getRetryDelay());
        }
      }

      // Thread.interrupted clears the flag and turns an exit by interrupt into an
      // InterruptedException, while an exit through stop() returns normally.
      if (Thread.interrupted())
        throw new InterruptedException();
    }
    finally
    {
      if (isInitialized)
        cleanup();
    }
  }

  @SuppressExceptionLogging
  private void iterate()
  throws InterruptedException, Exception
  {
    logDebug(LogMessages.WORKER_REQUESTING);

    final T task = getTask();

    // A null task means nothing is available, so the supervisor is told idle and getTask is called
    // again on the next pass with no pause here.
    if (task != null)
      try
      {
        logDebug(LogMessages.WORKER_BUSY, task);
        getSupervisor().busy();
        process(task);
        logDebug(LogMessages.WORKER_SUCCEEDED, task);
        // Commit follows only a successful process; if process or commitTask throws, rollbackTask
        // runs and the exception is rethrown to the retry handling.
        commitTask(task);
      }
      catch (final Exception e)
      {
        rollbackTask(task);
        throw e;
      }
    else
    {
      logDebug(LogMessages.WORKER_IDLE);
      getSupervisor().idle();
    }
  }

  protected abstract void initialize()
  throws InterruptedException, Exception;

  protected abstract void cleanup()
  throws InterruptedException, Exception;

  protected abstract T getTask()
  throws InterruptedException, Exception;

  protected abstract void commitTask(final T task)
  throws Exception;

  protected abstract void rollbackTask(final T task)
  throws Exception;

  protected abstract void process(final T task)
  throws InterruptedException, Exception;

  private void setSupervisor(final Supervisor supervisor)
  {
    assert (supervisor != null);

    this.supervisor = supervisor;
  }

  private Supervisor getSupervisor()
  {
    assert (supervisor != null);

    return supervisor;
  }

  private void setRetryDelay(final long retryDelay)
  {
    assert (retryDelay >= 0);

    this.retryDelay = retryDelay;
  }

  private long getRetryDelay()
  {
    assert (retryDelay >= 0);

    return retryDelay;
  }

  private void setStop(final boolean stop)
  {
    this.stop = stop;
  }

  private boolean isStop()
  {
    return stop;
  }

  private Supervisor supervisor;
  private long retryDelay;
  /**
   * Volatile so that a stop() called from another thread becomes visible to the loop thread.
   */
  private volatile boolean stop = false;

  // Decodes the XOR-masked message strings; single-character strings get an extra mask first.
  static
  {
    String[] obfuscationStrings = new String[] { "", "" };
    for (int i = 0; i < obfuscationStrings.length; i++)
    {
      char[] cs = obfuscationStrings[i].toCharArray();
      if (cs.length == 1)
        cs[0] ^= 'l';
      for (int j = 0; j < cs.length; j++)
        cs[j] ^= (j % 5 == 1 ? '~' : j % 5 == 4 ? 'l' : j % 5 == 3 ? '\013' : j % 5 == 0 ? '\023' : 'L');
      obfuscationStrings[i] = new String(cs).intern();
    }
    messages = obfuscationStrings;
  }

  private static final String[] messages;
}
