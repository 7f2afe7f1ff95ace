/*
 * Supplies the wrapper object that a pool sets up for each task.
 */
package com.mitebex.foundation.thread;

/**
 * Creates the {@link RunnableWrapper} a {@link NamedThreadPoolImpl} puts around each task.
 */
public interface RunnableWrapperFactory {

    RunnableWrapper createRunnableWrapper();
}
