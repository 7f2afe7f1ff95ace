/*
 * Wraps a request for the resource broker to check recently active resources as an InternalEvent.
 * The constructor stores the listener, and a later call to fireEvent hands control to that
 * listener's onCheckResourceActivityEvent with no arguments.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.thread.InternalEvent;

/**
 * Fired event when the resource broker should audit its inventory for recently active resources.
 */
public class CheckResourceActivityEvent implements InternalEvent
{
	/*******************************************************************************************
	 * Internal Attributes
	 *******************************************************************************************/
	private ResourceBrokerInternalEventListener listener;


	/*******************************************************************************************
	 * Constructor
	 *******************************************************************************************/
	public CheckResourceActivityEvent(ResourceBrokerInternalEventListener listener)
	{
		// The listener is set once and never replaced. Nothing checks it for null here, so a null
		// listener only fails when fireEvent runs.
		setListener(listener);
	}
	
	
	/*******************************************************************************************
	 * Public Methods (InternalEvent interface)
	 *******************************************************************************************/
	public void fireEvent()
	{
		// The event carries no data of its own, so every firing triggers the same check on the
		// stored listener.
		getListener().onCheckResourceActivityEvent();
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
