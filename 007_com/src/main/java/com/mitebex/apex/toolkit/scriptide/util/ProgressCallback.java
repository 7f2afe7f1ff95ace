package com.mitebex.apex.toolkit.scriptide.util;

/**
 * Receives the progress of a long-running operation and tells it whether the user canceled.
 */
public interface ProgressCallback {

    /**
     * Shows a note describing the current step.
     */
    void setNote(String note);

    /**
     * @return <code>true</code> if the operation should stop
     */
    boolean isCanceled();
}
