package com.mitebex.apex.toolkit.scriptide;

import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.AWTEvent;
import java.awt.EventQueue;

// dispatches AWT events and reports any exception raised while doing so

final class ScriptEventQueue extends EventQueue {

    /**
     * {@inheritDoc}
     */
    protected void dispatchEvent(AWTEvent event) {
        try {
            super.dispatchEvent(event);
        } catch (Exception e) {
            ErrorHandler.fatal(null, e);
        }
    }
}
