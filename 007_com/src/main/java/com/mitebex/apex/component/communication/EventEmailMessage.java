/*
 * Model object that adds only an event reference to the base model fields; the reference is null
 * until setEvent is called.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.event.Event;

/**
 * A persisted email message that belongs to an event; the EventEmailMessageDAO loads the messages
 * of an event by this reference.
 */
public class EventEmailMessage extends TelviRoModelObject
{
	private Event event;

	public Event getEvent()
	{
		return event;
	}

	public void setEvent(Event event)
	{
		this.event = event;
	}
}
