/*
 * Declares the factory that builds script objects; most create methods take the node component
 * context, and others add a start time, event, subscription, person, organization, batch id or
 * timeout. Recipient script objects are loaded into a ScriptObjectContainer by event and recipient
 * id, company and subscriber key, start time and recipient id, or expression and event id, and
 * getRecipientScriptObject returns the recipient for such a container. The factory also exposes
 * its ScriptInterpreterFactory and takes a global script log directory.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;

public interface TelviRoScriptObjectFactory
{
	DefaultScriptObject createDefaultScriptObject();

	PersonScriptObject createPersonScriptObject();

	/**
	 * Takes the start time alongside the event, as createSubscriptionScriptObject also does.
	 */
	EventScriptObject createEventScriptObject(long startTime, NodeComponentContext nodeCompContext, Event event);

	NotificationScriptObject createNotificationScriptObject(long transactionId, NodeComponentContext nodeCompContext, SourceNotification primaryNotification);

	InteractionScriptObject createInteractionScriptObject(NodeComponentContext nodeCompContext);

	UserSessionScriptObject createUserSessionScriptObject(NodeComponentContext nodeCompContext, Person person);

	/**
	 * Same return type as createUserSessionScriptObject but takes no Person, only the node
	 * context.
	 */
	UserSessionScriptObject createInvalidUserSessionScriptObject(NodeComponentContext nodeCompContext);

	SubscriptionScriptObject createSubscriptionScriptObject(long startTime, NodeComponentContext nodeCompContext, Subscription subscription, Event event);

	void setGlobalScriptLogDir(String dir);

	/**
	 * Get the Recipient script object for a notification context.
	 * 
	 * @param notificationContext
	 *            notification context
	 * @return Recipient script object
	 */
	public RecipientScriptObject getRecipientScriptObject(ScriptObjectContainer notificationContext);

	/**
	 * Load recipient script object based on event and recipient id.
	 */
	public ScriptObjectContainer loadRecipientScriptObject(Event event, String recipientId);

	/**
	 * Load recipient script object based on company and subscriber key.
	 */
	public ScriptObjectContainer loadRecipientScriptObject(Organization company,
			String subscriberKey);

	/**
	 * Load recipient script object based on a numeric id and recipient id.
	 */
	public ScriptObjectContainer loadRecipientScriptObject(long startTime, String recipientId);

	/**
	 * Load recipient script object based on an expression string.
	 */
	public ScriptObjectContainer loadRecipientScriptObject(String expression,
			String eventId);

	/**
	 * The timeout is passed in milliseconds, as the parameter name states.
	 */
	ExternalServiceRequestScriptObject createExternalServiceRequestScriptObject(NodeComponentContext nodeCompContext,
			String requestName, String responseName, String responseQueueName, long requestTimeoutInMillis);

	/**
	 * Takes separate push and pull response action names, where the first request variant takes
	 * one response name plus a queue name.
	 */
	ExternalServiceRequest2ScriptObject createExternalServiceRequest2ScriptObject(NodeComponentContext nodeCompContext,
			String destKey, String requestTypeKey,
			String pushResponseActionName, String pullResponseActionName,
			long requestTimeoutInMillis);

	/**
	 * The timeout parameter here carries no unit in its name, unlike the two request variants.
	 */
	ExternalServiceMessageScriptObject createExternalServiceMessageScriptObject(NodeComponentContext nodeCompContext,
			String id, String responseActionName, String responseQueueName,
			long timeout);

	ExternalServiceResponseScriptObject createExternalServiceResponseScriptObject();
	
	/**
	 * Returns an AdvancedMessageScriptObject, the type EventScriptObject.advancedMessage also
	 * returns.
	 */
	AdvancedMessageScriptObject createEnhancedMessageScriptObject(long batchId, Event event, NodeComponentContext nodeCompContext);

	/**
	 * Gives callers the interpreter factory, the type
	 * InteractionScriptObject.retrieveInitialEventScriptObject accepts.
	 */
	ScriptInterpreterFactory getScriptFactory();
	
	ContentScriptObject createContentScriptObject();
	
	/**
	 * Takes the node context first, then the organization to wrap.
	 */
	CompanyScriptObject createCompanyScriptObject(NodeComponentContext ctx, Organization company);
	
}
