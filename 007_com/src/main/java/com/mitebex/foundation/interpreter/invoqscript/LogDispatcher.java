/*
 * Gives interpreter code that does not extend FoundationObject the FoundationObject logging
 * helpers, through one lazily created shared instance.
 */
package com.mitebex.foundation.interpreter.invoqscript;

import com.mitebex.foundation.FoundationObject;

/**
 * Singleton through which the interpreter classes that are no FoundationObject log and build
 * their log messages.
 */
public class LogDispatcher extends FoundationObject {

    /**
     * Created by the first getInstance call and guarded by the class lock of that method.
     */
    private static LogDispatcher instance;

    /**
     * Private, so that getInstance is the only way to obtain an instance.
     */
    private LogDispatcher() {
        // singleton
    }

    /**
     * @return the shared instance
     */
    public static synchronized LogDispatcher getInstance() {
        // Because the method is synchronized, two threads racing on the first call still create
        // only one instance.
        if (instance == null) {
            instance = new LogDispatcher();
        }
        return instance;
    }
}
