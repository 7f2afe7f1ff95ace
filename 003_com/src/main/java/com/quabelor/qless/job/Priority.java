/*
 * Maps each priority level to the int used as a job's priority. NORMAL is 0, and a waiting job
 * with priority 0 gets a score in Context.waitingScore equal to its ready time.
 */
package com.quabelor.qless.job;

/**
 * Job priorities; a job of higher priority is run before waiting jobs of lower priority.
 */
public enum Priority {

    NORMAL(0);

    private final int priority;

    private Priority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
