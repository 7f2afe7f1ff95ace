/*
 * Wraps a request for the resource broker to check for expired resources as an InternalEvent. The
 * constructor stores the listener, and a later call to fireEvent hands control to that listener's
 * onCheckResourceExpiredEvent with no arguments.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.thread.InternalEvent;

/**
 * Fired event when the resource broker should audit its inventory for resources that have
 * exceeded their timeout or life span.
 */
public class CheckResourceExpiredEvent implements InternalEvent
{
	/*******************************************************************************************
	 * Internal Attributes
	 *******************************************************************************************/
	private ResourceBrokerInternalEventListener listener;


	/*******************************************************************************************
	 * Constructor
	 *******************************************************************************************/
	public CheckResourceExpiredEvent(ResourceBrokerInternalEventListener listener)
	{
		// The listener is set once and never replaced. Nothing checks it for null here, so a null
		// listener only fails when fireEvent runs.
		setListener(listener);
	}
	
	
	/*******************************************************************************************
	 * Public Methods
	 *******************************************************************************************/
	public void fireEvent()
	{
		// The event carries no data of its own, so every firing triggers the same expiry check on
		// the stored listener.
		getListener().onCheckResourceExpiredEvent();
	}


	/*******************************************************************************************
	 * Getters & Setters
	 *******************************************************************************************/
	private ResourceBrokerInternalEventListener getListener()
	{
		return this.listener;
	}
	
	private void setListener(ResourceBrokerInternalEventListener listener)
	{
		this.listener = listener;
	}
}
