/*
 * Five constants naming add, delete and update kinds for events and incidents.
 */
package com.mitebex.apex.component.communication.messages;

public enum APXMLEventMessageType {

	ADD,
	DELETE_EVENT,
	DELETE_INCIDENT,
	UPDATE_EVENT,
	UPDATE_INCIDENT
}
