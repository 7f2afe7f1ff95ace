/*
 * A TimerTask that, when its time is up, sets its script task to RUNNING. The timer thread calls
 * run, while other threads attach or detach the task through the synchronized accessors.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import java.util.TimerTask;

/**
 * Wakes a sleeping or waiting (not persistent) script task when its time is up: the task goes
 * on running.
 */
public class InterpreterTimerTask extends TimerTask {

	/**
	 * Null means there is nothing to wake; it is guarded by this object's lock.
	 */
	private ScriptTask task;

	/**
	 * Runs on the timer thread.
	 */
	@Override
	public void run() {
		// Read through the synchronized getter, because the task is set on another thread.
		ScriptTask toWake = getTask();
		// A null task makes the run do nothing.
		if (toWake != null) {
			// Resumes the script once its time is up.
			toWake.setState(ScriptInterpreterState.RUNNING);
		}
	}

	/**
	 * Synchronized, so that the timer thread sees the latest value.
	 */
	public synchronized ScriptTask getTask() {
		return task;
	}

	/**
	 * Passing null detaches the task, so a later run does nothing.
	 */
	public synchronized void setTask(ScriptTask task) {
		this.task = task;
	}
}
