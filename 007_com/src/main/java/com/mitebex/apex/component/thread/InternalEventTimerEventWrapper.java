/*
 * Wraps an InternalEvent as a java.util.TimerTask so a timer thread can fire it, sending any
 * failure to the owning InternalEventTimer's error log.
 */
package com.mitebex.apex.component.thread;

import java.util.TimerTask;

class InternalEventTimerEventWrapper extends TimerTask {

    private InternalEvent internalEvent;
    final private InternalEventTimer owner;

    /**
     * @param _owner
     * @param _internalEvent
     */
    public InternalEventTimerEventWrapper(InternalEventTimer _owner, InternalEvent _internalEvent) {
        super();
		owner = _owner;
        setInternalEvent(_internalEvent);
    }

    /**
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
    	
        try {
            getInternalEvent().fireEvent();
        } catch (Throwable t) {
            // Catching Throwable keeps the exception off the Timer thread, which would otherwise
            // die and cancel every other task it holds; only the message is logged, so it may be
            // null.
            owner.logError(LogMessages.ERROR_RUNNING, t.getMessage());
        }
            
    }

    /**
     * @return the internalEvent
     */
    private InternalEvent getInternalEvent() {
        return internalEvent;
    }

    /**
     * @param internalEvent the internalEvent to set
     */
    private void setInternalEvent(InternalEvent internalEvent) {
        this.internalEvent = internalEvent;
    }

}
