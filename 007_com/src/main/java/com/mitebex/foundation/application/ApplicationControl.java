package com.mitebex.foundation.application;

/**
 * What a running {@link Application} can ask of the controller that runs it. Either request takes
 * effect when the application's thread ends.
 */
public interface ApplicationControl {

    /**
     * Asks for a new instance of the application to be started when this one ends.
     */
    void restart();

    /**
     * Asks for the controller to exit when the application ends.
     */
    void shutdown();
}
