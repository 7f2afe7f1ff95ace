package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.thread.InternalEvent;

/**
 * Fired event when the resource broker should audit its buffer for Voice Message Request
 * that didn't get a response and are ready for cleanup
 */
public class CheckVoiceMsgExpiredEvent implements InternalEvent
{
	/*******************************************************************************************
	 * Internal Attributes
	 *******************************************************************************************/
	private ResourceBrokerInternalEventListener listener;


	/*******************************************************************************************
	 * Constructor
	 *******************************************************************************************/
	public CheckVoiceMsgExpiredEvent(ResourceBrokerInternalEventListener listener)
	{
		// Stored as given and not checked for null; the private setter keeps the listener fixed
		// for the event's lifetime.
		setListener(listener);
	}
	
	
	/*******************************************************************************************
	 * Public Methods
	 *******************************************************************************************/
	public void fireEvent()
	{
		// Only triggers the voice message expiry check; the cleanup itself is left to the
		// listener.
		getListener().onCheckVoiceMsgExpiredEvent();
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
