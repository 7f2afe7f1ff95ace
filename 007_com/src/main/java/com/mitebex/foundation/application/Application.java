package com.mitebex.foundation.application;

/**
 * An application the {@link ApplicationController} runs in its own thread. When the thread ends
 * the controller either starts a new instance (after {@link ApplicationControl#restart()}) or exits.
 */
public interface Application extends Runnable {

    /**
     * @return the name of the application, used to name its threads
     */
    String getName();

    /**
     * Gives the application the control it uses to ask for a restart or a shutdown; null once the
     * application has ended.
     */
    void setApplicationControl(ApplicationControl applicationControl);
}
