/*
 * Wraps an interaction script object as an internal event: firing it casts the held listener to
 * InteractionScriptObjectImpl and calls its interaction-timeout check, so the listener passed in
 * must be that implementation.
 */
package com.mitebex.apex.component.device.engine.script;

import com.mitebex.apex.component.broker.process.scriptObjects.InteractionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionScriptObjectImpl;
import com.mitebex.apex.component.thread.InternalEvent;

public class CheckMaximumScriptRuntime implements InternalEvent
{
	/**
	 * Set once by the constructor and only read again when the event fires.
	 */
	private InteractionScriptObject listener;
	
	/*
	 * Constructor
	 */
	public CheckMaximumScriptRuntime( InteractionScriptObject listener )
	{
		this.setListener( listener );
	}
	
	/*
	 * Methods
	 */
	public void fireEvent( )
	{
		((InteractionScriptObjectImpl)this.getListener( )).onCheckInteractionTimeoutEvent( );
	}
	
	/*
	 * Getter/Setter
	 */
	private InteractionScriptObject getListener()
	{
		return listener;
	}
	
	private void setListener(InteractionScriptObject listener)
	{
		this.listener = listener;
	}
	
	
}
