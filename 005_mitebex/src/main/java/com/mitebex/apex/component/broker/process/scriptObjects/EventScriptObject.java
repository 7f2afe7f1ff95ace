/*
 * Declares what a script can do with an event: reach its notification and advanced message, delink
 * recipients or mark them delivered, report text, and build content, URL aliases, external service
 * requests and related objects. Recipients are passed as lists of strings. Most state-changing
 * calls return a boolean result, while delinkAllExcept and terminate return nothing.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.List;

public interface EventScriptObject extends TelviRoScriptObject
{
    NotificationScriptObject notification();
    ScriptObject isAnyRecipientNotifiable(List<String> recipients);
    AdvancedMessageScriptObject advancedMessage();
    boolean delink(List<String> recipients);
    boolean delinkAll();
    boolean deleteIncident();
    void delinkAllExcept(List<String> keepRecipients);
    /**
     * Overload of delinkAll that also takes the id of another event, named moveDelinkEventId.
     */
    boolean delinkAll(String moveDelinkEventId);
    boolean isDelinked(long subscriptionId);
    boolean delivered(List<String> recipients);
    /**
     * Like the delinkAll overload, this takes an incident id alongside the whole-event action.
     */
    boolean deliveredAll(String delinkIncidentId);
    boolean deliveredAll();
    void terminate();

    List<String> getStakeHolders();
    List<String> getSubscriptions();
    SubscriptionScriptObject getSubscription(String subscriptionName);
    RecipientScriptObject getRecipient(String recipientNameOrId);
    ExternalServiceRequest2ScriptObject createExternalServiceRequest2();
    ExternalServiceRequestScriptObject createExternalServiceRequest();
    ExternalServiceMessageScriptObject createExternalServiceMessage();
    boolean report(String text);
    boolean report(String category, String text);
    boolean report(String category, RecipientScriptObject recipientScriptObject);
    /**
     * These two act on an incident named by id rather than on listed recipients.
     */
    boolean deliveredIncident(String delinkIncidentId);
    boolean delinkIncident(String delinkIncidentId);
    ContentScriptObject createContent();
    ScriptObject getNotificationContext(ScriptVariable hostMonitorNodeId);
    CompanyScriptObject getCompany();
    List<String> getUniquePersons(List<String> recipients);
    URLAliasScriptObject createURLAlias();
    ScriptVariable getEventDomainConstant(String domainConstantId);
    /**
     * Same lookup as the single-argument form, with a ScriptVariable helper passed in as well.
     */
    ScriptVariable getEventDomainConstant(String domainConstantId, ScriptVariable helper);
}
