/*
 * An immutable outcome of one job run, handed to JobProcessResultListener.jobProcessed.
 */
package com.quabelor.qless.job;

/**
 * What running a job gave: whether it succeeded and, if not, why. A failed job is retried while
 * it has retries left.
 */
public class JobProcessResult {

    private final boolean success;
    private final String message;

    public JobProcessResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message is left out on success; for example (false, "timeout") gives "failure:
        // timeout".
        return success ? "success" : "failure: " + message;
    }
}
