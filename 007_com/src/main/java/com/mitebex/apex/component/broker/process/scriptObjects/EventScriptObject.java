/*
 * Declares the operations a script can run on an event: delinking or marking delivered for listed
 * recipients, all recipients, one subscription or a whole incident; reporting messages; looking up
 * stakeholders, subscriptions, recipients and the company; and creating helper objects for
 * external service requests and messages, content and URL aliases.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.List;

public interface EventScriptObject extends TelviRoScriptObject {
	NotificationScriptObject notification();

	ScriptObject isAnyRecipientNotifiable(List<String> recipients);

	AdvancedMessageScriptObject advancedMessage();

	boolean delink(List<String> recipients);

	boolean delinkAll();

	boolean deleteIncident();

	/**
	 * Unlike the other delink methods this one returns no boolean, so callers get no success
	 * result.
	 */
	void delinkAllExcept(List<String> recipients);

	/**
	 * The overload with a subscription name limits the delink to that subscription, while the
	 * no-argument form covers all.
	 */
	boolean delinkAll(String subscriptionName);

	boolean isDelinked(long startTime);

	boolean delivered(List<String> recipients);

	boolean deliveredAll(String subscriptionName);

	boolean deliveredAll();

	void terminate();

	List<String> getStakeHolders();

	List<String> getSubscriptions();

	SubscriptionScriptObject getSubscription(String subscriptionName);

	RecipientScriptObject getRecipient(String recipientId);

	ExternalServiceRequest2ScriptObject createExternalServiceRequest2();

	ExternalServiceRequestScriptObject createExternalServiceRequest();

	ExternalServiceMessageScriptObject createExternalServiceMessage();

	boolean report(String message);

	/**
	 * The report overloads add either an error type string or a recipient to the message.
	 */
	boolean report(String message, String errorType);

	boolean report(String message, RecipientScriptObject recipient);

	boolean deliveredIncident(String incident);

	boolean delinkIncident(String incident);

	ContentScriptObject createContent();
	
	ScriptObject getNotificationContext(ScriptVariable srcRecipient);
	
	CompanyScriptObject getCompany();

	List<String> getUniquePersons(List<String> recipients);

	URLAliasScriptObject createURLAlias();
}
