package com.mitebex.foundation.component.communication;

public interface MessageBusImpl$PersistenceService
{
	/**
	 * Persists the given message.
	 */
	public void persistMessage(final MessageBusMessage msg, final boolean checkMessagePersisted);

	/**
	 * Removes the message with the given id from persistence.
	 */
	public void depersistMessage(final long msgId);
}
