/*
 * Creates threads named from a pool name plus a running number that starts at 1. Each thread goes
 * into the security manager's thread group when one is installed, and otherwise into the creating
 * thread's group. Each new thread is forced to non-daemon and normal priority, whatever it
 * inherited from its creator.
 */
package com.mitebex.foundation.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory
{
  private static final String suffix;

  static
  {

    suffix = decode("");

  }

  private ThreadGroup group;

  /**
   * All newThread calls share this counter, and getAndIncrement is atomic, so concurrent callers
   * get distinct numbers: the first thread gets 1, the second gets 2.
   */
  private AtomicInteger threadNumber =
    new AtomicInteger(1);

  private String namePrefix;

  public NamedThreadFactory(String poolname)
  {
    SecurityManager s = System.getSecurityManager();

    group = (s != null) ? s.getThreadGroup() :
            Thread.currentThread().getThreadGroup();

    namePrefix = poolname + suffix;
  }

  public NamedThreadFactory(String poolname,
                            boolean append_suffix_to_thread_names)
  {
    SecurityManager s = System.getSecurityManager();

    group = (s != null) ? s.getThreadGroup() :
            Thread.currentThread().getThreadGroup();

    // With false the prefix is the pool name alone, so names run pool1, pool2 rather than carrying
    // the fixed suffix.
    if (append_suffix_to_thread_names)
    {
      namePrefix = poolname + suffix;
    }
    else
    {
      namePrefix = poolname + "";
    }
  }

  public Thread newThread(Runnable r)
  {
    // A stack size of 0 leaves the JVM's default in effect.
    Thread
      thread = new Thread(group, r,
      namePrefix + threadNumber.getAndIncrement(), 0);

    if (thread.isDaemon())
    {
      thread.setDaemon(false);
    }

    if (thread.getPriority() != Thread.NORM_PRIORITY)
    {
      thread.setPriority(Thread.NORM_PRIORITY);
    }
    return thread;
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
          mask = 14;
          break;
        case 1:
          mask = 67;
          break;
        case 2:
          mask = 36;
          break;
        case 3:
          mask = 19;
          break;
        default:
          mask = 88;
          break;
      }

      chars[i] ^= mask;
    }

    return new String(chars).intern();
  }
}
