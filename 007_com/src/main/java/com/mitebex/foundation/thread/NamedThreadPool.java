package com.mitebex.foundation.thread;

import java.util.List;

/**
 * A pool of named threads. Each task runs inside a {@link RunnableWrapper} that reports what the
 * task throws to the pool's exception listener.
 */
public interface NamedThreadPool {

    /**
     * Sets the prefix of the names of the pool's threads; to be set before the first task.
     */
    void setPoolName(String poolName);

    /**
     * Sets the number of threads of the pool; to be set before the first task.
     */
    void setPoolSize(int poolSize);

    /**
     * Runs the task on a thread of the pool.
     */
    void execute(Runnable task);

    /**
     * Interrupts the running tasks.
     * 
     * @return the tasks that never started
     */
    List<Runnable> shutdownNow();
}
