/*
 * Builds the script objects that process scripts work with: most are fetched by bean name from the
 * Spring application context, then given the owning node component context, ids and model data
 * before being returned. Spring injects the application context and the services through setters,
 * and every getBean call depends on that context. Recipient lookups ask the notification service
 * for a group, person or device, unwrap any Hibernate proxy, and branch on the recipient category
 * to pick the matching bean, which is wrapped in a ScriptObjectContainer. getRecipientScriptObject
 * later rebinds such a container to its recipient. Apart from the injected collaborators and the
 * global log directory, the factory keeps no state between calls.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequest2ScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequestScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceResponseScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.InteractionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.PersonScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.RecipientScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ScriptObjectContainer;
import com.mitebex.apex.component.broker.process.scriptObjects.SubscriptionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionScriptObject;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.process.ProcessFactory;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.processor.DefaultScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptFactoryImpl;

import java.util.List;

import org.hibernate.proxy.HibernateProxy;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring Bean for TelviRoScriptObjectFactoryImpl. Do not add member
 * variables without making the class a Spring Bean and initializing the
 * variables.
 */
public class TelviRoScriptObjectFactoryImpl extends TelviRoObject 
	implements TelviRoScriptObjectFactory, ApplicationContextAware {
	
	/** Spring Bean ID Constants, stored encoded and decoded at class load */
	private static final String EVENT_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String SUBSCRIPTION_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String USER_SESSION_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String INTERACTION_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String NOTIFICATION_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String PERSON_SCRIPT_OBJECT_BEAN_NAME = decode("");
	/**
	 * The group and device names are used only when loading recipients; each of the other names
	 * backs one create method, and the person name is used by both paths.
	 */
	private static final String GROUP_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String DEVICE_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String EXTERNAL_SERVICE_REQUEST_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String EXTERNAL_SERVICE_REQUEST2_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String EXTERNAL_SERVICE_MESSAGE_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String EXTERNAL_SERVICE_RESPONSE_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String ADVANCED_MESSAGE_SCRIPT_OBJECT_BEAN_NAME = decode("");
	private static final String COMPANY_SCRIPT_OBJECT_BEAN_NAME = decode("");
	
	
	/** 
	 * ApplicationCOntext to lookup Spring Bean ids
	 */
	private ApplicationContext applicationContext;
	
	/**
	 * Only read by registerRequired.
	 */
	private ProcessFactory processFactory;
	
	/**
	 * Handed to interaction and user session objects and listed in registerRequired.
	 */
	private ScriptInterpreterFactory scriptFactory;

	/** beans */
	private NotificationService notificationService;

	/**
	 * Used only to fetch the enhanced message in createEnhancedMessageScriptObject.
	 */
	private EnhancedMessageService enhancedMessageService;
	
	/**
	 * Resolves an event by id for recipient loading, and saves the event after an advanced message
	 * object is built.
	 */
	private EventService eventService;
	
	/**
	 * Used only to resolve an organization by name in the two-string recipient loader.
	 */
	private OrganizationService organizationService;

	/**
	 * Passed to each DefaultScriptObject; it stays null until setGlobalScriptLogDir is called.
	 */
	private String globalScriptLogDir;
	
	/**
	 * XORs each character with a repeating five-value key.
	 */
	private static String decode(String encoded) {
		// toCharArray returns a copy, so the caller's string is not changed while the characters
		// are rewritten in place.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key is chosen by position modulo 5, so the pattern repeats every five
			// characters; for example, index 7 gives 7 % 5 = 2 and is XORed with 65.
			switch (index % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 119;
					break;
			}
			// XOR is its own inverse, so running the result through decode again returns the
			// input. All keys are below 128, so only the low seven bits of each character can
			// change.
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the pooled instance, so equal names share one String object.
		return new String(chars).intern();
	}
	
	/**
	 * @return the processFactory
	 */
	private ProcessFactory getProcessFactory() {
		return this.processFactory;
	}

	/**
	 * @param processFactory the processFactory to set
	 */
	public void setProcessFactory(ProcessFactory processFactory) {
		this.processFactory = processFactory;
	}

	public DefaultScriptObject createDefaultScriptObject() {
		DefaultScriptObject object = new DefaultScriptObject();
		// The directory is read when the object is made, so objects created before a later
		// setGlobalScriptLogDir call keep the value they were given.
		object.setGlobalLogDir(getGlobalScriptLogDir());
		return object;		
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory#createPersonScriptObject()
	 */
	@Override
	public PersonScriptObject createPersonScriptObject() {
		// The bean is cast to the implementation class, so a bean of another class under this name
		// fails with a ClassCastException.
		ensureValid();
		return (PersonScriptObjectImpl) getApplicationContext().getBean(PERSON_SCRIPT_OBJECT_BEAN_NAME);
	}

	@Override
	public EventScriptObject createEventScriptObject(long processId, NodeComponentContext component ,Event event){
		ensureValid();
		// The event must be non-null because its id is read below. The ids and context are set
		// before populateVariables runs.
		EventScriptObjectImpl object = (EventScriptObjectImpl) getApplicationContext().getBean(EVENT_SCRIPT_OBJECT_BEAN_NAME);
		
		/* process id is set */
		object.setOwningProcessId(processId);
		object.setNodeComponentContext(component);
		object.setEventId(event.getId());	
		object.setEvent(event);
		object.populateVariables(event);
		return object;
	}
	
	
	@Override
	public NotificationScriptObject createNotificationScriptObject(long processId, NodeComponentContext component ,SourceNotification notification){
		ensureValid();
		
		//Make sure that the notification id is set.
		NotificationScriptObjectImpl object = (NotificationScriptObjectImpl) getApplicationContext().getBean(NOTIFICATION_SCRIPT_OBJECT_BEAN_NAME);
		// The notification must be non-null. Its id and its event id are both copied onto the
		// script object.
		object.setNotificationId(notification.getId());
		object.setOwningProcessId(processId);
		object.setNodeComponentContext(component);
		object.setEventId(notification.getEventId());
		object.populateVariables(notification);
		
		object.setSourceNotification(notification);
		// Links the notification back to its script object. The key is read only after
		// populateVariables and setSourceNotification have run.
		notification.setScriptObjectKey(object.getObjectKey());
		
		return object;
	}

	@Override
	public InteractionScriptObject createInteractionScriptObject(NodeComponentContext component){
		ensureValid();
		InteractionScriptObjectImpl interaction = (InteractionScriptObjectImpl) getApplicationContext().getBean(INTERACTION_SCRIPT_OBJECT_BEAN_NAME);
		interaction.setNodeComponentContext(component);
		interaction.setInvoqScriptFactory(this.getScriptFactory());
		// Reads through the component's model to its node, so the component, the model and the
		// node must all be non-null.
		interaction.setNodeName(component.getNodeComponentModel().getNode().getName());
		return interaction;
	}

	@Override
	public UserSessionScriptObject createUserSessionScriptObject(
			NodeComponentContext component,Person pers) {
		
		ensureValid();
		UserSessionScriptObjectImpl s = (UserSessionScriptObjectImpl) getApplicationContext().getBean(USER_SESSION_SCRIPT_OBJECT_BEAN_NAME);
		s.setNodeComponentContext(component);
		s.setInvoqScriptFactory(this.getScriptFactory());
		// Only the person's id is stored, not the Person itself, and pers must be non-null.
		s.setPersonId(pers.getId());
		
		return s;
	}
	
	@Override
	public UserSessionScriptObject createInvalidUserSessionScriptObject(NodeComponentContext component) {
		ensureValid();

		UserSessionScriptObjectImpl s = (UserSessionScriptObjectImpl) getApplicationContext().getBean(USER_SESSION_SCRIPT_OBJECT_BEAN_NAME);
		s.setNodeComponentContext(component);
		// The person id is set to 0 rather than taken from a Person.
		s.setPersonId(0L);

		return s;
	}

	@Override
	public SubscriptionScriptObject createSubscriptionScriptObject(long processId,
			NodeComponentContext component,Subscription subscription,Event event){
		
		ensureValid();
		// Both the subscription and the event must be non-null, since ids are read from each
		// before populateVariables runs.
		SubscriptionScriptObjectImpl s = (SubscriptionScriptObjectImpl) getApplicationContext().getBean(SUBSCRIPTION_SCRIPT_OBJECT_BEAN_NAME);
		s.setNodeComponentContext(component);
		s.setSubscriptionId(subscription.getId());
		s.setOwningProcessId(processId);
		s.setSubscription(subscription);
		s.setSubscriptionId(subscription.getId());
		s.setEvent(event);
		s.setEventId(event.getId());
		s.populateVariables(subscription);
		return s;
	}

	@Override
	public RecipientScriptObject getRecipientScriptObject(
			ScriptObjectContainer objectContainer) {
		
		// The container must hold a RecipientScriptObject. Its proxy is restored and the object is
		// hydrated with the shared controllers before its recipient id is read.
		RecipientScriptObject obj = (RecipientScriptObject)objectContainer.getScriptObject();

		obj.setProxy(objectContainer.getProxy());
		obj.hydrate(ScriptFactoryImpl.getHydraControllers());
		// When hydration leaves no wrapped object, the script object is set to wrap itself.
		if (obj.getObject() == null) {
			obj.setObject(obj);
		}
		
		// Load the recipient from the notification service
		Recipient recipient = getNotificationService().getRecipient(obj.getRecipientId());
		
		// Unwraps a lazy Hibernate proxy so the casts to Group, Person or Device below act on the
		// real entity class.
		if (recipient instanceof HibernateProxy) {
			recipient = (Recipient) ((HibernateProxy)recipient).getHibernateLazyInitializer().getImplementation();
		}
		// The stored script object is cast by the recipient's current category. A container built
		// for another category therefore fails with a ClassCastException.
		if (recipient.getCategory() == RecipientCategory.GROUP)
		{
			GroupScriptObjectImpl gObj = (GroupScriptObjectImpl)obj;
			gObj.setGroupId(recipient.getId());
			gObj.setGroup((Group) recipient);
		}
		else if (recipient.getCategory() == RecipientCategory.PERSON)
		{			
			PersonScriptObjectImpl pObj = (PersonScriptObjectImpl)obj;
            pObj.setPersonId(recipient.getId());
            pObj.setPerson((Person) recipient);
		}
		else if (recipient.getCategory() == RecipientCategory.DEVICE)
		{
			DeviceScriptObjectImpl dObj = (DeviceScriptObjectImpl)obj;
			dObj.setDeviceId(recipient.getId());
			dObj.setDevice((Device) recipient);
		}
		else
		{
			// Any category other than group, person or device is rejected with this exception.
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_RECIPIENT_CATE));
		}

		return obj;
	}

	public ScriptObjectContainer loadRecipientScriptObject(Event event, String recipientName) {
		
		// The organization of the event's domain scopes the name lookup, and the event is passed
		// on so that device objects receive its id.
		return loadRecipientScriptObject(event, event.getDomain().getOrganization(), recipientName);
	}
	
	public ScriptObjectContainer loadRecipientScriptObject(Organization organization, String recipientName) {
		// No event is passed, so a device object loaded this way gets no event id.
		return loadRecipientScriptObject(null, organization, recipientName);
	}
	
	/**
	 * Builds a script object for the named recipient, chosen by its category.
	 */
	private ScriptObjectContainer loadRecipientScriptObject(Event event, Organization organization, String recipientName) {
		// A fresh container is made on each call, and it is filled only after a script object of a
		// known category has been built.
		ScriptObjectContainer objectContainer = new ScriptObjectContainerImpl();
		RecipientScriptObject obj = null;
		
		// Attempt to load a recipient from the source notification service
		Recipient recipient = getNotificationService().findRecipient(organization, recipientName);

		// Recipient not found
		if (recipient == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_RECIPIENT_NAME));
		}

		if (recipient instanceof HibernateProxy) {
			// Unwrapping the proxy lets the category casts below reach the real Group, Person or
			// Device entity.
			recipient = (Recipient) ((HibernateProxy)recipient).getHibernateLazyInitializer().getImplementation();
		}
		// Recipient is a Group
		if (recipient.getCategory() == RecipientCategory.GROUP)
		{
			GroupScriptObjectImpl gObj = (GroupScriptObjectImpl) getApplicationContext().getBean(GROUP_SCRIPT_OBJECT_BEAN_NAME);
			gObj.setGroupId(recipient.getId());
			gObj.setGroup((Group) recipient);
			// For a group, the entity is set before populateVariables runs; the person and device
			// branches populate first and set the entity afterwards.
			gObj.populateVariables((Group) recipient);
			obj = gObj;
		}

		// Recipient is a Person
		else if (recipient.getCategory() == RecipientCategory.PERSON)
		{
			PersonScriptObjectImpl pObj = (PersonScriptObjectImpl) getApplicationContext().getBean(PERSON_SCRIPT_OBJECT_BEAN_NAME);
			pObj.setPersonId(recipient.getId());
			pObj.populateVariables((Person) recipient);
			pObj.setPerson((Person) recipient);
			obj = pObj;
		}

		// Recipient is a Device
		else if (recipient.getCategory() == RecipientCategory.DEVICE)
		{
			DeviceScriptObjectImpl dObj = (DeviceScriptObjectImpl) getApplicationContext().getBean(DEVICE_SCRIPT_OBJECT_BEAN_NAME);
			dObj.setDeviceId(recipient.getId());
			dObj.populateVariables((Device) recipient);
			dObj.setDevice((Device) recipient);
			// Only device objects carry an event id, and only when an event was given. For
			// example, a device loaded with an event of id 42 gets the device's id and event id
			// 42.
			if (event != null) {
				dObj.setEventId(event.getId());
			}
			obj = dObj;
		}

		// Invalid recipient category
		else
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_RECIPIENT_CATE));
		}

		// The container keeps both the object and its proxy, which getRecipientScriptObject later
		// restores.
		objectContainer.setProxy(obj.getProxy());
		objectContainer.setScriptObject(obj);
		
		return objectContainer;
	}
	
	@Override
	public ScriptObjectContainer loadRecipientScriptObject(long eventId, String recipientName) {
		// The event fetched by id supplies the organization through its domain, and it is passed
		// on so device objects get its id.
		Event event = getEventService().getEvent(eventId);
		return loadRecipientScriptObject(event, event.getDomain().getOrganization(), recipientName);
	}
	
	@Override
	public ScriptObjectContainer loadRecipientScriptObject(String organizationName, String recipientName) {
		// The organization is resolved by name and no event is involved, so device objects get no
		// event id.
		Organization org = getOrganizationService().getOrganizationByName(organizationName);
		return loadRecipientScriptObject(null, org, recipientName);
	}

	@Override
	public ExternalServiceRequest2ScriptObject createExternalServiceRequest2ScriptObject (NodeComponentContext component, String incidentURL, String serviceProviderId, String serviceName, String databaseCollectionName, long eventId ) {
		ensureValid();
		ExternalServiceRequest2ScriptObjectImpl object = (ExternalServiceRequest2ScriptObjectImpl) getApplicationContext().getBean(EXTERNAL_SERVICE_REQUEST2_SCRIPT_OBJECT_BEAN_NAME);		
		
		object.setServiceProvider(serviceProviderId);
		object.setServiceName(serviceName);
		// The incident id is taken from databaseCollectionName.
		object.setIncidentId(databaseCollectionName);
		object.setEventId(eventId);
		
		object.setNodeComponentContext(component);
		return object;
	}
	
	@Override
	public ExternalServiceRequestScriptObject createExternalServiceRequestScriptObject (NodeComponentContext component, String serviceProviderId, String serviceName, String incidentId, long eventId ) {
		ensureValid();
		ExternalServiceRequestScriptObjectImpl object = (ExternalServiceRequestScriptObjectImpl) getApplicationContext().getBean(EXTERNAL_SERVICE_REQUEST_SCRIPT_OBJECT_BEAN_NAME);		
		
		object.setServiceProvider(serviceProviderId);
		object.setServiceName(serviceName);
		object.setIncidentId(incidentId);
		object.setEventId(eventId);
		object.setNodeComponentContext(component);
		return object;
	}
	
	@Override
	public ExternalServiceResponseScriptObject createExternalServiceResponseScriptObject () {
		ensureValid();
		return (ExternalServiceResponseScriptObjectImpl) getApplicationContext().getBean(EXTERNAL_SERVICE_RESPONSE_SCRIPT_OBJECT_BEAN_NAME);		
	}
	
	@Override
	public ExternalServiceMessageScriptObject createExternalServiceMessageScriptObject (NodeComponentContext component, String serviceProviderId, String serviceName, String externalServiceServerUrl, long eventId ) {
		ensureValid();
		ExternalServiceMessageScriptObjectImpl object = (ExternalServiceMessageScriptObjectImpl) getApplicationContext().getBean(EXTERNAL_SERVICE_MESSAGE_SCRIPT_OBJECT_BEAN_NAME);		
		
		// A null provider id or service name leaves the bean's own value in place; the other
		// fields are set unconditionally.
		if (serviceProviderId != null)
		{
			object.setServiceProvider(serviceProviderId);
		}
		if (serviceName != null) {
			object.setServiceName(serviceName);
		}
		// The server URL is stored as the incident id.
		object.setIncidentId(externalServiceServerUrl);
		object.setEventId(eventId);
		object.setNodeComponentContext(component);
		return object;
	}
	
	@Override
	public AdvancedMessageScriptObject createEnhancedMessageScriptObject (long enhancedMessageId, Event event, NodeComponentContext nodeComponentContext) {
		ensureValid();
		
		// The message is looked up before any bean is fetched.
		EnhancedMessage enhancedMessage = getEnhancedMessageService().getEnhancedMessage(enhancedMessageId);

		if (enhancedMessage == null)
		{
			// When no message is found, no bean is fetched and the event is not saved, so callers
			// must handle a null result.
			return null;
		}
		
		AdvancedMessageScriptObjectImpl object = (AdvancedMessageScriptObjectImpl) getApplicationContext().getBean(ADVANCED_MESSAGE_SCRIPT_OBJECT_BEAN_NAME);
		object.setEnhancedMessageId(enhancedMessageId);
		object.setEnhancedMessage(enhancedMessage);
		// The event must be non-null here because its id is read.
		object.setEventId(event.getId());
		object.setNodeComponentContext(nodeComponentContext);
		object.populateVariables(enhancedMessage);
		
		// A notification is generated from the event only when the message has none. The event is
		// then saved in either case.
		if (enhancedMessage.getNotification() == null) {
			object.generateNotification(event);
		}
		
		//Save the event
		getEventService().saveOrUpdateEvent(event);
		
		return object;
	}
	

	@SuppressWarnings("unchecked")
	public List<Object> registerRequired()
	{
		// Lists the process factory and the script factory as this object's required
		// collaborators.
		return createRequiredList(new Object []{ getProcessFactory(), getScriptFactory()});
	}

	/**
	 * @return the scriptFactory
	 */
	@Override
	public ScriptInterpreterFactory getScriptFactory()
	{
		return this.scriptFactory;
	}

	/**
	 * @param scriptFactory
	 *            the scriptFactory to set
	 */
	public void setScriptFactory(ScriptInterpreterFactory scriptFactory)
	{
		this.scriptFactory = scriptFactory;
	}
	
	@Override
	public ContentScriptObject createContentScriptObject () {
		// This object is built with new rather than taken from the application context, and it
		// receives this factory so it can create further script objects.
		ContentScriptObjectImpl scriptObject = new ContentScriptObjectImpl();
		scriptObject.setTelviRoScriptObjectFactory(this);
		return scriptObject;
	}

	/**
	 * @return the notificationService
	 */
	public NotificationService getNotificationService() {
		return this.notificationService;
	}

	/**
	 * @param notificationService the notificationService to set
	 */
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * @return the enhancedMessageService
	 */
	public EnhancedMessageService getEnhancedMessageService() {
		return this.enhancedMessageService;
	}

	/**
	 * @param enhancedMessageService the enhancedMessageService to set
	 */
	public void setEnhancedMessageService(
			EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}

	/**
	 * @return the eventService
	 */
	public EventService getEventService() {
		return this.eventService;
	}

	/**
	 * @param eventService the eventService to set
	 */
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	/**
	 * @return the globalScriptLogDir
	 */
	private String getGlobalScriptLogDir() {
		return this.globalScriptLogDir;
	}

	@Override
	public void setGlobalScriptLogDir(String dir) {
		// Affects only DefaultScriptObjects created after this call.
		this.globalScriptLogDir = dir;
	}

	@Override
	public CompanyScriptObject createCompanyScriptObject(NodeComponentContext component, Organization organization) {
		ensureValid();
		
		CompanyScriptObjectImpl company = (CompanyScriptObjectImpl) getApplicationContext().getBean(COMPANY_SCRIPT_OBJECT_BEAN_NAME);
		company.setNodeComponentContext(component);
		// The organization must be non-null. Its id and the entity itself are both stored before
		// populateVariables runs.
		company.setOrganizationId(organization.getId());
		company.setOrganization(organization);
		company.populateVariables(organization);
		
		return company;
	}

	/**
	 * @return the applicationContext
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @param applicationContext the applicationContext to set
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		// Spring calls this because the class is ApplicationContextAware, and every getBean call
		// in this class reads the context stored here.
		this.applicationContext = applicationContext;
	}

	/**
	 * @return the organizationService
	 */
	public OrganizationService getOrganizationService() {
		return this.organizationService;
	}

	/**
	 * @param organizationService the organizationService to set
	 */
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
	
}
