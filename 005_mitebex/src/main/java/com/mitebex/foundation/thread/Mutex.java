package com.mitebex.foundation.thread;

/**
 * This class provides a Mutex implementation. It is reentrant. In other words,
 * it is okay to acquire a lock a second time by the thread that acquired the
 * lock earlier. One must release once for each time that one acquires the lock.
 *
 */
public class Mutex
{
  private int lock_count;

  private Thread owner;

  private static final String notOwnerMessage;
  
  static
  {

    notOwnerMessage = decode("");

  }

  /**
   * Creates an unowned mutex with a zero lock count.
   */
  public Mutex()
  {
    owner = null;

    lock_count = 0;
  }

  /**
   * Attempts an acquire that fails if a lock cannot be obtained.
   */
  public synchronized boolean tryToAcquire()
  {
    if (owner == null)
    {
      owner = Thread.currentThread();
      lock_count = 1;
      return true;
    }
    else if (owner == Thread.currentThread())
    {
      lock_count++;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Attempts to acquire the lock until it succeeds.
   */
  public synchronized void acquire()
    throws InterruptedException
  {
    while (!tryToAcquire()) wait();
  }

  /**
   * Unlocks the mutex when the internal lock counter reaches zero. The internal
   * lock counter is incremented every time a reentrant acquire is requested and
   * it decrements when reentrant releases are requested. If a non-owner thread
   * requests a release an exception is thrown.
   */
  public synchronized void release()
  {
    if (owner != Thread.currentThread())
    {
      throw new IllegalStateException(notOwnerMessage);
    }
    else if (--lock_count <= 0)
    {
      owner = null;
      notify();
    }
  }

  /**
   * Restores a string that is kept in scrambled form.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();

    for (int i = 0; i < chars.length; i++)
    {
      int mask;

      switch (i % 5)
      {
        case 0:
          mask = 49;
          break;
        case 1:
          mask = 126;
          break;
        case 2:
          mask = 32;
          break;
        case 3:
          mask = 69;
          break;
        default:
          mask = 110;
          break;
      }

      chars[i] ^= mask;
    }

    return new String(chars).intern();
  }
}
