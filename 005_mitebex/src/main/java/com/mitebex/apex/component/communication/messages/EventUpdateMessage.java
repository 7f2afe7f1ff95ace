/*
 * A message-bus message that names an incident and carries a list of event ids, plus an optional
 * running script name and a nested token map. Senders build it from an incident, an incident with
 * one event id, or an Event, and may add more ids. When routing, scoreSubscriber prefers the
 * consumer whose node owns the first event id. That owner is looked up through the RoutingHelper
 * and cached on the message.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.event.Event;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventUpdateMessage extends MessageBusMessageImpl {

	private String incident;
	private List<Long> eventIds = new ArrayList<Long>();
	private String runningScript;
	private Map<String, Map<String, List<String>>> tokens = new HashMap<String, Map<String, List<String>>>();
	/**
	 * Owner node of the first event id. It is transient, so Java serialization drops it and the
	 * owner is looked up again.
	 */
	private transient Long cachedId;

	/**
	 * Event ids start empty here, so scoreSubscriber returns 1 until an id is added.
	 */
	public EventUpdateMessage(String incident) 
	{
		this.incident = incident;
	}

	/** create an update event msg */
	public EventUpdateMessage(String incident, long eventId) 
	{
		setIncident(incident);
		getEventIds().add(eventId);
	}

	/** create an update event msg from an event object */
	public EventUpdateMessage( Event event )
	{
		setIncident( event.getIncidentId() );
		getEventIds().add( event.getId() );
	}

	public void addEventId( long eventId ) 
	{
		getEventIds().add( eventId );
	}

	/**
	 * Returns 3 when the consumer's NODE_ID equals the first event's owner, else 1. For example,
	 * NODE_ID "7" with owner 7 gives 3.
	 */
	public int scoreSubscriber( RoutingCriteria consumerProperties, RoutingHelper helper)
	{

		String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
		
		// With one consumer or no event ids there is nothing to choose, so every consumer gets 1.
		if ( nodeIdStr != null && helper != null && !getEventIds().isEmpty() && helper.getNumberOfConsumers() > 1 )
		{		
			try
			{
				// A non-numeric NODE_ID throws here, and the catch below turns that into a score
				// of 1.
				long registeredNodeId = Long.parseLong(nodeIdStr);
				if (cachedId == null)
				{
					// Only the first event id decides the owner. A null owner is not kept, so the
					// next call looks it up again.
					cachedId = helper.getEventOwnerId(getEventIds().get(0));
				}
				
				if ( cachedId != null && cachedId.longValue() == registeredNodeId ) 
				{ 
					return 3;
				}
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
		
		return 1;
	}
	
	// *******************************************************
	// Accessors
	// *******************************************************
	
	public String getIncident() 
	{
		return incident;
	}

	public void setIncident(String incident)
	{
		this.incident = incident;
	}
	
	public String getRunningScript() 
	{
		return runningScript;
	}

	public void setRunningScript(String runningScript) 
	{
		this.runningScript = runningScript;
	}
	
	public Map<String, Map<String, List<String>>> getTokens() 
	{
		return tokens;
	}

	public void setTokens(Map<String, Map<String, List<String>>> tokens) 
	{
		this.tokens = tokens;
	}
	
	public List<Long> getEventIds() 
	{
		return eventIds;
	}
	
	public void setEventIds( List<Long> ids )
	{
		eventIds = ids;
	}
}
