/*
 * Gathers the services and factories that process scripts use, each injected through a setter and
 * returned as given by its getter. It also keeps a map of phone script contexts by event id.
 * registerRequired declares which of these dependencies are mandatory. Phone contexts are stored
 * by addPhoneContext and taken back exactly once by getPhoneContext.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.device.engine.phone.PhoneScriptContext;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.messaging.ScenarioService;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ProcessService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends TelviRoObject so that it can declare its mandatory dependencies through
 * registerRequired.
 */
public class TelviRoHydrationController extends TelviRoObject {

	//Services
	private NotificationService notificationService;
	private ProcessService processService;
	private AuthenticationService authenticationService;
	private EventService eventService;
	private AuditService auditService;
	private PersonService personService;
	private GroupService groupService;
	private DeviceService deviceService;
	private BusinessScriptService businessScriptService;
	private SubscriptionService subscriptionService;
	private ScriptInterpreterFactory invoqScriptFactory;
	private TelviRoScriptObjectFactory telviRoScriptObjectFactory;
	private NodeComponentContext nodeComponentContext;
	private EnhancedMessageService enhancedMessageService;
	private ScenarioService scenarioService;
	private LocaleService localeService;
	private ContactSessionService contactSessionService;
	private ServiceProviderService serviceProviderService;
	/**
	 * Plain HashMap, so every access below goes through a synchronized block on this map; an entry
	 * lives only until getPhoneContext takes it.
	 */
	private Map<Integer, PhoneScriptContext> phoneContexts = new HashMap<>();
	private OrganizationService organizationService;
	private CustomService customService;

	/**
	 * Exposed as getApiaMessageService; it is one of the declared required dependencies.
	 */
	private MessageService apiaMessageService;
	private IntegrationManagementService integrationManagementService;
	
	public LocaleService getLocaleService() {
		return localeService;
	}

	public void setLocaleService(LocaleService localeService) {
		this.localeService = localeService;
	}

	public ScriptInterpreterFactory getInvoqScriptFactory() {
		return invoqScriptFactory;
	}

	public void setInvoqScriptFactory(ScriptInterpreterFactory invoqScriptFactory) {
		this.invoqScriptFactory = invoqScriptFactory;
	}

	public TelviRoScriptObjectFactory getTelviRoScriptObjectFactory() {
		return telviRoScriptObjectFactory;
	}

	public void setTelviRoScriptObjectFactory(
			TelviRoScriptObjectFactory telviRoScriptObjectFactory) {
		this.telviRoScriptObjectFactory = telviRoScriptObjectFactory;
	}

	public AuthenticationService getAuthenticationService() {
		return authenticationService;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}

	public EventService getEventService() {
		return eventService;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public ProcessService getProcessService(){
		return this.processService;
	}
	
	public void setProcessService(ProcessService processService){
		this.processService = processService;
	}
	
	public BusinessScriptService getBusinessScriptService() {
		return businessScriptService;
	}

	public void setBusinessScriptService(BusinessScriptService businessScriptService) {
		this.businessScriptService = businessScriptService;
	}

	@Override
	public List<Object> registerRequired() {
		// Declares fifteen dependencies, read from the getters at call time, so any that are unset
		// are passed as null. The subscription, enhanced message, contact session, service
		// provider, organization, custom and integration management services are not in this list.
		return this.createRequiredList(
				this.getBusinessScriptService(),
				this.getNodeComponentContext(),
				this.getInvoqScriptFactory(),
				this.getTelviRoScriptObjectFactory(),
				this.getAuthenticationService(),
				this.getDeviceService(),
				this.getAuditService(),
				this.getEventService(),
				this.getGroupService(),
				this.getNotificationService(),
				this.getPersonService(),
				this.getProcessService(),
				this.getLocaleService(),
				this.getScenarioService(),
				this.getApiaMessageService()
		);
	}

	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	/**
	 * Returns and removes the context for the id in one locked step, so two callers cannot both
	 * receive the same context; returns null when none is stored. Example: after
	 * addPhoneContext(7, a), the first getPhoneContext(7) returns a and a second returns null.
	 */
	public PhoneScriptContext getPhoneContext(Integer eventId){
		PhoneScriptContext ctx = null;
		// Locks the map itself, the same monitor that addPhoneContext uses.
		synchronized(this.phoneContexts) {
			if(this.phoneContexts.containsKey(eventId)) {
				ctx = phoneContexts.get(eventId);
				this.phoneContexts.remove(eventId);
			}
		}
		return ctx;
	}
	
	/**
	 * Stores ctx under the id, replacing any earlier context; HashMap accepts a null ctx, which a
	 * later take returns as null. Example: addPhoneContext(7, a) then addPhoneContext(7, b) makes
	 * getPhoneContext(7) return b.
	 */
	public void addPhoneContext(Integer eventId, PhoneScriptContext ctx){
		synchronized(this.phoneContexts) {
			// Drops the earlier context, so only the newest one for the id can be taken.
			if(this.phoneContexts.containsKey(eventId)){
				this.phoneContexts.remove(eventId);
			}
			this.phoneContexts.put(eventId, ctx);
		}
	}

	public EnhancedMessageService getEnhancedMessageService() {
		return enhancedMessageService;
	}

	public void setEnhancedMessageService(
			EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}

	public NodeComponentContext getNodeComponentContext() {
		return nodeComponentContext;
	}

	public void setNodeComponentContext(NodeComponentContext nodeComponentContext) {
		this.nodeComponentContext = nodeComponentContext;
	}

	public ScenarioService getScenarioService() {
		return scenarioService;
	}

	public void setScenarioService(ScenarioService scenarioService) {
		this.scenarioService = scenarioService;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public ContactSessionService getContactSessionService() {
		return contactSessionService;
	}

	public void setContactSessionService(
			ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}

	public ServiceProviderService getServiceProviderService() {
		return serviceProviderService;
	}

	public void setServiceProviderService(
			ServiceProviderService serviceProviderService) {
		this.serviceProviderService = serviceProviderService;
	}
	
	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	public CustomService getCustomService() {
		return this.customService;
	}
	
	public void setCustomService(CustomService customService) {
		this.customService = customService;
	}

	public MessageService getApiaMessageService() {
		return apiaMessageService;
	}

	public void setApiaMessageService(MessageService apiaMessageService) {
		this.apiaMessageService = apiaMessageService;
	}

	public IntegrationManagementService getIntegrationManagementService() {
		return integrationManagementService;
	}

	public void setIntegrationManagementService(IntegrationManagementService integrationManagementService) {
		this.integrationManagementService = integrationManagementService;
	}

}
