/*
 * Holds one message as XStream XML together with its row id, owning bus id, posted flag and
 * attempt time, which the queries in MessageDAOImpl filter on.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Wrapper around MessageBusMessage that allows it to be persisted with Hibernate.
 * Message payload is serialized to XML, and this is persisted to database.
 */
public class MessageWrapper extends FoundationObject {
	/**
	 * A single XStream instance, created lazily on first use and shared by all wrappers; being
	 * static, it is not part of the persisted state.
	 */
	private static transient XStream xStream;
	
	private long id;
	private Long messageBusId;
	private String messageXML;
	private boolean posted;
	private Date attemptTime;

	public MessageWrapper() { }
	
	public MessageWrapper(long id) {
		setId(id);
	}
	
	public MessageWrapper(MessageBusMessage message, boolean posted) {
		setPosted(posted);
		// Any serialization error is rethrown as RuntimeException, so construction either yields
		// XML or fails.
		try {
			setMessage(message);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Takes over the message's id, so a message that already has one maps to that row.
		setId(message.getId());
		// Without a poster the bus id stays null, which the orphan-adoption query in
		// MessageDAOImpl treats as unowned.
		if (message.getPoster() != null) {
			setMessageBusId(message.getPoster().getMessageBusId());
		}
		setAttemptTime(message.getAttemptTime());
	}

	public MessageBusMessage getMessage() {
		// Each call deserializes a new instance from the stored XML, so changes to a returned
		// message are lost unless it is stored again.
		MessageBusMessage message = (MessageBusMessage) getXStream().fromXML(getMessageXML());
		message.setId(getId());
		return message;
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public void setMessage(MessageBusMessage message) throws SQLException, IOException {
		setMessageXML(getXStream().toXML(message));
	}
	
	public String getMessageXML() {
		return messageXML;
	}
	
	public void setMessageXML(String xmlString) {
		messageXML = xmlString;
	}
	
	private XStream getXStream() {
		if (xStream == null) {
			xStream = new XStream();
		}
		return xStream;
	}

	public Long getMessageBusId() {
		return messageBusId;
	}

	public void setMessageBusId(Long messageBusURL) {
		this.messageBusId = messageBusURL;
	}

	@Override
	public List<Object> registerMyEquates() {
		// The id is the only value listed for equating wrappers.
		return createEquatesList(new Object[]{getId()});
	}
	
	public boolean isPosted() {
		return posted;
	}
	
	public void setPosted(boolean posted) {
		this.posted = posted;
	}
	
	public Date getAttemptTime() {
		return attemptTime;
	}

	public void setAttemptTime(Date attemptTime) {
		this.attemptTime = attemptTime;
	}
}
