/*
 * Lazily creates one shared LogDispatcher on the first getInstance call and returns it thereafter;
 * the private constructor blocks other instantiation.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

/**
 * Singleton log dispatcher.
 */
public class LogDispatcher extends TelviRoObject {

    private static LogDispatcher instance;

    private LogDispatcher() {
        // do nothing
    }

    /**
     * @return the shared instance
     */
    public static synchronized LogDispatcher getInstance() {
        // Method-level synchronization stops concurrent first callers from each creating an
        // instance.
        if (instance == null) {
            instance = new LogDispatcher();
        }
        return instance;
    }

}
