package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.view.GlobalConstantsService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;

/**
 * Creates the various ScriptObjects for the Logic Component
 */
public interface TelviRoScriptObjectFactory
{
    /**
     * Unlike most factory methods here, this one takes no node context and no admin person id.
     */
    DefaultScriptObject createDefaultScriptObject();
    /**
     * Factory method for creating new PersonScriptObject objects. Should return the
     * SourcePersonScriptObject version of this object.
     *
     *
     * @return instance of SourcePersonScriptObject
     */
    public PersonScriptObject createPersonScriptObject();

    /**
     * Creates an instance of EventScriptObject.
     * @param adminPersonId
     * @param context
     * @param event
     * @return
     */
    public EventScriptObject createEventScriptObject(long adminPersonId, NodeComponentContext context, Event event);

    /**
     * Creates an instance of NotificationScriptObject.
     * @param adminPersonId
     * @param context
     * @param notification
     * @return
     */
    public NotificationScriptObject createNotificationScriptObject(long adminPersonId, NodeComponentContext context, SourceNotification notification);

    /**
     * Takes only the node context. Company name and notification id are given afterwards through
     * the InteractionScriptObject setters.
     */
    public InteractionScriptObject createInteractionScriptObject(NodeComponentContext context);

    /**
     * Builds the session from a Person.
     */
    public UserSessionScriptObject createUserSessionScriptObject(NodeComponentContext context, Person person);
    /**
     * Takes no Person, unlike the method above. Use it when there is no person to build the
     * session from.
     */
    public UserSessionScriptObject createInvalidUserSessionScriptObject(NodeComponentContext context);

    /**
     * Takes both the subscription and its event, so the object can answer for either.
     */
    public SubscriptionScriptObject createSubscriptionScriptObject(long adminPersonId, NodeComponentContext context, Subscription subscription, Event event);

    /**
     * Second step of a two-step lookup. Pass a container returned by one of the
     * loadRecipientScriptObject overloads below.
     */
    public RecipientScriptObject getRecipientScriptObject(ScriptObjectContainer data);

    /**
     * Loads a Recipient object into a container for use with the getRecipientScriptObject method.
     * The recipient may be of any type - check the constructor that is called for a list of types
     * supported. This class is not thread-safe and cannot be used by multiple threads.
     *
     * @param recipientType The type of recipient to load.
     * @param recipientTargetName Thhe name of the recipient (system-level name, not
     *           custom name).
     */
    public ScriptObjectContainer loadRecipientScriptObject(String recipientType, String
    recipientTargetName);

    /**
     * Loads a Recipient object into a container for use with the getRecipientScriptObject method.
     * The recipient may be or type Person. This class is not thread-safe and cannot
     * be used by multiple threads.
     *
     * @param personId id of
     */
    public ScriptObjectContainer loadRecipientScriptObject(long personId, String personSource);

    /**
     * Loads a Recipient object into a container for use with the getRecipientScriptObject method.
     * The recipient may be
     * of type Person. This class is not thread-safe and cannot be used by multiple
     * threads.
     *
     * @param event
     */
    public ScriptObjectContainer loadRecipientScriptObject(Event event, String moveDelinkEventId);
    /**
     * Organization overload of the loaders above. It takes the same moveDelinkEventId string as
     * the Event overload.
     */
    ScriptObjectContainer loadRecipientScriptObject(Organization organization, String moveDelinkEventId);
    /**
     * Creates an instance of ExternalServiceRequestScriptObject.
     * @param sourceComponentContext
     * @param serviceProvider
     * @param serviceName
     * @param connectionName
     * @param timeout
     * @return
     */
    ExternalServiceRequestScriptObject createExternalServiceRequestScriptObject(NodeComponentContext sourceComponentContext,
        String serviceProvider, String serviceName, String connectionName, long timeout);

    /**
     * Creates an instance of ExternalServiceRequest2ScriptObject
     * @param sourceComponentContext
     * @param serviceProviderType
     * @param serviceName
     * @param integrationServiceName
     * @return
     */
    ExternalServiceRequest2ScriptObject createExternalServiceRequest2ScriptObject(NodeComponentContext sourceComponentContext,
        String serviceProviderType, String serviceName, String integrationServiceName, String integrationPointId, long timeout);

    /**
     * Creates an instance of ExternalServiceMessageScriptObject.
     * @param sourceComponentContext
     * @param serviceProviderType
     * @param serviceName
     * @param connectionName
     * @param timeout
     * @return
     */
    ExternalServiceMessageScriptObject createExternalServiceMessageScriptObject(NodeComponentContext sourceComponentContext,
        String serviceProviderType, String serviceName, String connectionName, long timeout);

    /**
     * Creates an instance of ExternalServiceResponseScriptObject.
     * @return
     */
    ExternalServiceResponseScriptObject createExternalServiceResponseScriptObject();

    /**
     * Creates an instance of AdvancedMessageScriptObject.
     * @param adminPersonId
     * @param initiatingEvent
     * @param context
     * @return
     */
    AdvancedMessageScriptObject createEnhancedMessageScriptObject(long adminPersonId, Event initiatingEvent, NodeComponentContext context);

    /**
     * Returns the script factory for creating and running new scripts from an action script and
     * and interaction script.
     * @return
     */
    ScriptInterpreterFactory getScriptFactory();

    /**
     * Creates an instance of ContentScriptObject.
     * @return
     */
    ContentScriptObject createContentScriptObject();

    /**
     * Wraps an Organization. The returned object answers company constants, custom fields,
     * categories and person lookups by field.
     */
    CompanyScriptObject createCompanyScriptObject(NodeComponentContext context, Organization Company);

    /**
     * The directory is given as a string path. This factory declares no way to read it back.
     */
    void setGlobalScriptLogDir(String scriptLogDir);

    /**
     * Returns instance of globalConstantsService.
     * @return GLobalConstantsService
     */
    GlobalConstantsService getGlobalConstantsService();
}
