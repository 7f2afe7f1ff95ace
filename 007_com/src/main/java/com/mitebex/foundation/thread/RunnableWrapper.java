/*
 * Lets a pool set up one Runnable per task through two setters: the task to run and the listener
 * that gets its failures.
 */
package com.mitebex.foundation.thread;

import java.beans.ExceptionListener;

/**
 * Runs a task and reports what it throws to an exception listener instead of letting the exception
 * end the pool thread.
 */
public interface RunnableWrapper extends Runnable {

    void setTask(Runnable task);

    void setExceptionListener(ExceptionListener exceptionListener);
}
