/*
 * Holds a message-bus message in storable form: the message itself is kept as XStream XML text,
 * while its id, its poster's message bus id, a posted flag and an attempt time are copied into
 * separate fields. The three-argument constructor fills these from a live message, and getMessage
 * rebuilds a message from the XML and puts the stored id back on it. All instances share one
 * lazily created XStream restricted to two package wildcards. registerMyEquates supplies only the
 * id as the value to compare.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class MessageWrapper extends FoundationObject
	{

	/**
	 * Static, so one instance is shared by every wrapper; transient keeps it out of serialised
	 * state.
	 */
	private static transient XStream xStream = null;
	private long id;
	private Long messageBusId;
	private String messageXML;
	private boolean posted;
	private Date attemptTime;
	
	public MessageWrapper()
	{
	}
	
	public MessageWrapper(long messageWrapperId)
	{
		setId(messageWrapperId);
	}
	
	/**
	 * Serialisation failures are rethrown unchecked so the constructor need not declare them;
	 * messageBusId stays null when the message has no poster.
	 */
	public MessageWrapper(final MessageBusMessage messageBusMessage, boolean posted)
	{
		setPosted(posted);
		try
		{
			setMessage(messageBusMessage);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		setId(messageBusMessage.getId());
		if (messageBusMessage.getPoster() != null)	
		{
			setMessageBusId(messageBusMessage.getPoster().getMessageBusId());	
		}
		
		setAttemptTime(messageBusMessage.getAttemptTime());
	}
	
	public MessageBusMessage getMessage()
		{
		MessageBusMessage returnVal = null;
		
		// Deserialises on every call, so each call returns a new message object; the id is set
		// afterwards, so the wrapper's id replaces whatever id the XML held.
		returnVal = (MessageBusMessage) getXStream().fromXML(getMessageXML());
			
		returnVal.setId(getId());
		
		return returnVal;
		}
	
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
		
	public void setMessage(MessageBusMessage messageBusMessage) throws SQLException, IOException
		{
		setMessageXML(getXStream().toXML(messageBusMessage));
		}

	public String getMessageXML()
	{
		return messageXML;
	}
	
	public void setMessageXML(String messageXML)
	{
		this.messageXML = messageXML;
	}
	
	private XStream getXStream()
	{
		// Created on first use and reused from then on.
		if (xStream == null)
		{
			xStream = new XStream();
			xStream.allowTypesByWildcard(new String[] { "com.mitebex.**", "com.quabelor.**" }); // XStream 1.4.18+ reads only allowed types
		}
		
		return xStream;
	}
	
	public Long getMessageBusId() { return messageBusId; }
	public void setMessageBusId(Long messageBusId) { this.messageBusId = messageBusId; }

	/**
	 * Only the id is passed, so the wrapper's XML, flags and times play no part in the compared
	 * values.
	 */
	public List<Object> registerMyEquates()
		{
		return createEquatesList(new Object[] { getId() });
		}

	/**
	 * @return the posted
	 */
	public boolean isPosted()
	{
	    return posted;
	}

	/**
	 * @param posted the posted to set
	 */
	public void setPosted(boolean posted)
	{
	    this.posted = posted;
	}

	/**
	 * @return the attemptTime
	 */
	public Date getAttemptTime()
	{
	    return attemptTime;
	}

	/**
	 * @param attemptTime the attemptTime to set
	 */
	public void setAttemptTime(Date attemptTime)
	{
	    this.attemptTime = attemptTime;
	}
	}
