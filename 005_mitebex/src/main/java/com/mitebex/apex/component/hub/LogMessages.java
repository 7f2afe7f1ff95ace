/*
 * Message patterns for the hub component. Each constant holds one text, which is fixed at
 * construction and returned through getLogMessage for the foundation LogMessages interface. The
 * placeholders follow java.text.MessageFormat syntax: {0}, {1} and {2} take arguments in order.
 */
package com.mitebex.apex.component.hub;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    START("Starting TelviRo Agent Hub component ..."),
    STOP("Stopping TelviRo Agent Hub component ..."),
    /**
     * "{1,number,0}" prints the port with no grouping, so 8080 appears as "8080" and not "8,080".
     */
    LISTENING("Hub is listening on: {0}:{1,number,0}"),
    LISTENING_FAILED("Hub cannot listen on: {0}:{1,number,0} [{2}]"),
    REGISTERED_AGENT("TelviRo Agent Registered: {0}"),
    REGISTERED_AGENT_CLIENT("TelviRo Agent Client Registered (AgentId={0}, ClientId={1})"),
    UNREGISTERED_AGENT("TelviRo Agent Unregistered: {0}"),
    LEGACY_TRANSFORM_ERROR("Unable to transform APXML element: {0}."),
    NEW_TRANSFORM_ERROR("Unable to transform TelviRoXML element: {0}."),
    MESSAGE_SUBMIT("TelviRo Agent Hub Submitting Message: {0}."),
    ERROR_RAISED("Error: {0}."),
    PROCESSING_XML("Processing XML data: {0}"),
    SENDING_EXTERNAL_MESSAGE("Sending external message: {0}"),
    SENDING_EXTERNAL_REQUEST("Sending external request: {0}"),
    UNHANDLED_METHOD("Unhandled APXMLEventMessage method: {0}, Ignoring."),
    DELETE_METHOD_INVALID_INPUT("Unable to process DELETE method. Method requires either a incident_id or an event_id. "),
    EVENT_CREATED("Event: {0} created. XML Data: {1}"),
    HUB_STOP("Hub component {0} being stopped"),
    /**
     * APXMLData passes this constant and the three that follow to logString when it rejects a
     * second method or incident, or finds one missing.
     */
    DUPLICATE_METHOD("Only one method per APXMLdataMessage can be defined"),
    DUPLICATE_INCIDENT("Only one incident per APXMLdataMessage can be defined"),
    NO_INCIDENT("A incident must be defined for an APXMLdataMessage."),
    NO_METHOD("A method must be defined for an APXMLdataMessage."),
    METHOD_UNDEFINED("Method Undefined"),
    METHOD_NULL("Method is null"),
    METHOD_EMPTY("Method is empty"),
    NOT_APXML("Not an APXML document"),
    METHOD_TAG_UNDEFINED("<method> tag undefined, invalid APXML message."),
    DELETE_INCIDENT_NO_EVENT("DELETE incident {0} failed. There is no event in telviro associated to this incident."),
    LISTEN_FAILED("Failed to add socket listener."),
    MULTIPLE_SUBCLASS_TAGS("Only one <subclass> tag per APXML message can be defined; already defined: {0}"),
    DATABLOCK_TOO_BIG("The data block is too big.");

	private String logMessage;

	/**
	 * Enum constructors run once per constant when the class loads. The setter is private, so the
	 * texts cannot change afterwards.
	 */
	LogMessages(String logMessage) {
		setLogMessage(logMessage);
	}

	public String getLogMessage() {
		return logMessage;
	}

	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

}
