package com.mitebex.foundation.component.communication.jms.worker;

/**
 * Provides the ability to share state information among various Worker instances.
 * 
 */
public interface Supervisor
{
    // ===================================================================================================================
    //
    // Nested Type(s):
    //
    // ===================================================================================================================

    public enum State
    {
        /**
         * Workers should be actively processing
         */
        RUN,

        /**
         * Workers should stop processing as soon as it's possible to do so without losing data
         */
        STOP,
    }

    // ===================================================================================================================
    //
    // Method(s):
    //
    // ===================================================================================================================

    /**
     * Retrieves the current state of the Supervisor, which will typically reflect the state of the Workers it's
     * supervising.
     * 
     * @return the state. Will be non-<code>null</code>
     */
    State getState();

    /**
     * Set state of the supervisor, which is used to direct workers as to their general course of action.
     * 
     * @param state
     *            the state
     */
    void setState(State state);
}
