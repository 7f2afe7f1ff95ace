package com.mitebex.apex.component.thread;

import java.util.TimerTask;

/**
 * 
 * The event queue task to run an internal event
 * 
 */
class InternalEventTimer$EventWrapper extends TimerTask {

    private InternalEvent internalEvent;
    
    final InternalEventTimer timer;
    


    public InternalEventTimer$EventWrapper(InternalEventTimer aTimer,InternalEvent anEvent) {
      timer = aTimer;
		setInternalEvent(anEvent);
    }



	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			getInternalEvent().fireEvent();
		} catch (Throwable e) {		    
			this.timer.logError(LogMessages.ERROR_RUNNING, 
					new Object[] {
					e.getMessage()});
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
