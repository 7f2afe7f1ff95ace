/*
 * Gives Cocoon web actions one Spring-managed object from which to reach the application's service
 * beans, plus helpers that read the current request and session. Services arrive through setters
 * and are handed out unchanged by matching getters, while a few beans are fetched by name from the
 * application context only when asked for. The request helpers find the logged-in person from the
 * "loggedInUserId" session attribute and copy that person's language code into the session as
 * "locale". They also pick the organization a request refers to, pull action ids out of parameter
 * names and check view permissions kept in the session. Other helpers format dates, delegate
 * WAV/VOX audio conversion to AudioConverterUtility and start Dll once.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.engines.settings.SipEngineSettingService;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.ResponseConfigurationService;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.messaging.MessageDomainService;
import com.mitebex.apex.services.messaging.ScenarioService;
import com.mitebex.apex.services.messaging.VoiceMessageService;
import com.mitebex.apex.services.model.ExternalDataLockService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.ClickatellMessagingService;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DatabaseManagementService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.LowUseUserService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ProcessService;
import com.mitebex.apex.services.view.RecipientResponseStatisticService;
import com.mitebex.apex.services.view.ReplacementService;
import com.mitebex.apex.services.view.SecurityAuditService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SiteService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.services.view.TeamTemplateService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.services.ArchiveNotificationService;
import com.mitebex.apex.web.services.ArchiveService;
import com.mitebex.apex.web.services.ConfigurationService;
import com.mitebex.apex.web.services.CustomPanelAPIService;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.apex.web.services.NodeComponentServiceView;
import com.mitebex.apex.web.services.NodeServiceView;
import com.mitebex.apex.web.services.ReportingService;
import com.mitebex.apex.web.services.UserMessageService;
import com.mitebex.apex.web.services.WebServiceUserService;
import com.mitebex.apex.web.services.XMLDataService;
import com.mitebex.foundation.utility.audio.AudioConverterUtility;
import com.inzoom.comjni.Dll;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring calls setApplicationContext because the class implements ApplicationContextAware, and the
 * stored context backs the by-name lookups in getBean. Every other collaborator arrives through
 * its own setter, so callers see exactly what the container wired in.
 */
public class WebUIUtility implements ApplicationContextAware{
	
	/**
	 * Prefix that getActionIds looks for in request parameter names; the text after it, and after
	 * any subParam, is returned as the action id.
	 */
	public final static String ACTION_PARAM_PREFIX = "action";
	
	private static final Logger logger = Logger.getLogger(WebUIUtility.class);
	
	// manager/services
	private AccessService accessService;
	/**
	 * Each service stays null until its setter is called, and the getters return the field as it
	 * stands, so a service that was never wired reaches callers as null.
	 */
	private ArchiveService archiveService;
	private ArchiveNotificationService archiveNotificationService;
	private AuditService auditService;
	private AuthenticationService authenticationService;
	private BusinessScriptService businessScriptService;
	private ClusterService clusterService;
	private ConfigurationService configurationService;
	private GroupService groupService;
	private CustomService customService;
	private DatabaseManagementService databaseManagementService;
	private DeviceService deviceService;
	private DynamicTeamService dynamicTeamService;
	private EnhancedMessageService enhancedMessageService;
	private ErrorMessageService errorMessageService;
	private EventService eventService;
	private ExternalDataLockService externalDataLockService;
	private TeamService teamService;
	private HolidayService holidayService;
	private LicenseService licenseService;
	private LocaleService localeService;
	private MessageDomainService messageDomainService;
	private NodeComponentServiceView nodeComponentServiceView;
	private NodeService nodeService;
	private NodeServiceView nodeServiceView;
	private NotificationService notificationService;
	private OrganizationService orgService;
	private PersistentSchedulerManager persistentSchedulerManager;
	private PersonService personService;
	private ProcessService processService;
	private ReplacementService replacementService;
	private ReportingService reportingService;
	private ResourceService resourceService;
	private ScenarioService scenarioService;
	private SecurityAuditService securityAuditService;	
	private ScheduledMessagingService scheduledMessagingService;
  private ServiceProviderService serviceProviderService;
	private SiteService siteService;
	private SubscriptionService subscriptionService;
	private TeamTemplateService teamTemplateService;
	private UserMessageService userMessageService;
	private XMLDataService xmlDataService;
	private WebServiceUserService webServiceUserService;
	private WebServiceAuditService webServiceAuditService;
	private IntegrationManagementService integrationManagementService;
	private VoiceMessageService voiceMessageService;
	private CustomPanelAPIService customPanelAPIService;
	private ResponseConfigurationService responseConfigurationService;
	private RecipientResponseStatisticService recipientResponseStatisticService;
	private LowUseUserService lowUseUserService;
	private SipEngineSettingService sipEngineSettingService;
	private ClickatellMessagingService clickatellMessagingService;
	
	/**
	 * Null until Spring calls setApplicationContext; getBean, and through it
	 * registerLoggedInUserId and getLicenseComponentRegistry, depend on it.
	 */
	private ApplicationContext applicationContext;
	
	/**
	 * Returns null when there is no request, no existing session or no "loggedInUserId" attribute;
	 * getSession(false) means an anonymous request never gets a session created here.
	 */
	public Person getLoggedInUser(Request request) {
		if (request == null) return null;
		Session session = request.getSession(false);
		if (session == null) return null;
		
		PersonService personService= this.getPersonService();
		Object personIdObj =  session.getAttribute("loggedInUserId");
		if (personIdObj == null) return null;
		
		// The id is expected as a decimal String: a value of another type throws
		// ClassCastException, and non-numeric text throws NumberFormatException at parseLong.
		String  personId = (String) personIdObj;
		
		Person person = personService.getPerson(Long.parseLong(personId));
		// Side effect on every call: when the person has a preferred language with a non-null
		// code, the code is written to the session as "locale", keeping the session locale in step
		// with the stored preference.
		if (null != person) {
			OrgLanguage orgLang = person.getPreferredLanguage();
			if (null != orgLang) {
				String locale = orgLang.getCode();
				if (null != locale) {
					session.setAttribute("locale", locale);
					logger.debug("locale="+locale);
				}
			}
		}
		return person;
	}
	/**
	 * Same steps as the Cocoon overload, using the servlet API's request and session, so a change
	 * to one overload needs the same change in the other.
	 */
	public Person getLoggedInUser(HttpServletRequest request) {
		if (request == null) return null;
		HttpSession session = request.getSession(false);
		if (session == null) return null;
		
		PersonService personService= this.getPersonService();
		Object personIdObj = session.getAttribute("loggedInUserId");
		if (personIdObj == null) return null;		
		
		String  personId = (String) personIdObj;		
		
		Person person = personService.getPerson(Long.parseLong(personId));
		
		if (null != person) {
			OrgLanguage orgLang = person.getPreferredLanguage();
			if (null != orgLang) {
				String locale = orgLang.getCode();
				if (null != locale) {
					session.setAttribute("locale", locale);
					logger.debug("locale="+locale);
				}
			}
		}
		return person;
	}
	/**
	 * Precondition: session must be non-null. Returns null when no "timeZone" attribute is stored;
	 * any other stored type throws ClassCastException.
	 */
	public TimeZone getLoggedInUserTimeZone(Session session) {
		return (com.mitebex.apex.model.location.TimeZone) session.getAttribute("timeZone");
	}
	
	/**
	 * ObjectModelHelper pulls the Cocoon Request out of the object model map that actions receive.
	 */
	public Request getRequest(Map objectModel) {
		return ObjectModelHelper.getRequest(objectModel);
	}
	/**
	 * Never creates a session; returns null when the request has none.
	 */
	public Session getSession(Map objectModel) {
		return getRequest(objectModel).getSession(false);
	}
	
	/**
	 * The getters from here on hand back injected fields with no lookup or fallback.
	 */
	public AuthenticationService getAuthenticationService() {
		return this.authenticationService;
	}
	
	public LicenseService getLicenseService() {
		return this.licenseService;
	}
	public OrganizationService getOrgService() {
		return this.orgService;
	}
	public PersonService getPersonService() {
		return this.personService;
	}
	public ProcessService getProcessService() {
		return this.processService;
	}
	public ServiceProviderService getServiceProviderService() {
		return this.serviceProviderService;
	}
	public NotificationService getNotificationService() {
		return this.notificationService;
	}
	public TeamService getTeamService() {
		return this.teamService;
	}
	public DynamicTeamService getDynamicTeamService() {
		return this.dynamicTeamService;
	}
	public HolidayService getHolidayService() {
		return this.holidayService;
	}
	public DeviceService getDeviceService() {
		return this.deviceService;
	}
	public ErrorMessageService getErrorMessageService() {
		return this.errorMessageService;
	}
	
	public EventService getEventService() {
  	return this.eventService;
  }
	
	public EnhancedMessageService getEnhancedMessageService() {
		return this.enhancedMessageService;
	}

	public ArchiveService getArchiveService() {
		return this.archiveService;
	}
	
	public SecurityAuditService getSecurityAuditService() {
		return this.securityAuditService;
	}
	
	/**
	 * Returns the same reportingService instance as getReportingService; there is no separate
	 * field, so setReportingService changes what both return.
	 */
	public ReportingService getComponentStatusService() {
		return this.reportingService;
	}
		
	public ReportingService getReportingService () {
		return this.reportingService;
	}
	
	public AuditService getAuditService() {
    return auditService;
  }
	
	public AccessService getAccessService() {
    return accessService;
  }
	
	public SiteService getSiteService() {
    return this.siteService;
  }
	
	public SubscriptionService getSubscriptionService() {
    return this.subscriptionService;
  }
	
	public NodeService getNodeService() {
    return this.nodeService;
  }
	public NodeServiceView getNodeServiceView() {
    return this.nodeServiceView;
  }
	public NodeComponentServiceView getNodeComponentServiceView() {
    return this.nodeComponentServiceView;
  }
	
	public ClusterService getClusterService() {
    return this.clusterService;
  }
	
	public GroupService getGroupService(){
		return this.groupService;
	}	
	
	public TeamTemplateService getTeamTemplateService() {
    return this.teamTemplateService;
  }
	public BusinessScriptService getBusinessScriptService() {
    return this.businessScriptService;
  }
	
	public UserMessageService getUserMessageService() {
		return this.userMessageService;
	}
	public XMLDataService getXmlDataService() {
		return xmlDataService;
	}	
	public CustomService getCustomService() {
		return customService;
	}
	public MessageDomainService getMessageDomainService() {
		return this.messageDomainService;
	}
	
	public ScenarioService getScenarioService() {
    return this.scenarioService;
  }
	public DatabaseManagementService getDatabaseManagementService() {
    return this.databaseManagementService;
  }
	public ResourceService getResourceService() {
	  return this.resourceService;
	}
	public ConfigurationService getConfigurationService() {
	  return this.configurationService;
	}
	
	public LocaleService getLocaleService() {
	  return this.localeService;
	}
	
	public PersistentSchedulerManager getPersistentSchedulerManager() {
	  return this.persistentSchedulerManager;
	}
	
	public ReplacementService getReplacementService() {
		return replacementService;
	}
	
	public WebServiceUserService getWebServiceUserService() {
		return webServiceUserService;
	}
	
	/**
	 * Unwraps the Cocoon request and applies the same lookup order as the Request overload.
	 */
	public Organization getRequestedOrganization(Map objectModel) {
		return getRequestedOrganization(getRequest(objectModel));
	}
	
	/**
	 * Order: request parameter "companyId", then "orgId", then the session attributes with those
	 * names; "companyId" wins when both exist. With only orgId=42 on the request, organization 42
	 * is loaded from the organization service.
	 */
	public Organization getRequestedOrganization(Request request) {
		String orgIdStr = request.getParameter("companyId");
		if (orgIdStr == null) {
			orgIdStr = request.getParameter("orgId");
		}
		if (orgIdStr == null) {
			Session session = request.getSession(false);
			if (session != null) {
				// Session values are cast to String, so an id stored as another type throws
				// ClassCastException here.
				orgIdStr = (String)session.getAttribute("companyId");
				if (orgIdStr == null) {
					orgIdStr = (String)session.getAttribute("orgId");
				}
			}
		}
		
		// getLoggedInUser runs even when an id was already found, so every call also refreshes the
		// session "locale".
		Person person = getLoggedInUser(request);
		Organization org = null;
		// No id anywhere: the logged-in user's own organization is used; no id and no user: the
		// organization with id 1 is returned.
		if ((orgIdStr == null) && (person != null)) {
			org = getLoggedInUser(request).getOrganization();
		} else if (orgIdStr != null) {
			// A non-numeric id throws NumberFormatException; the result can still be null when the
			// organization service finds nothing for the id.
			long requestedOrgId = Long.parseLong(orgIdStr);
			org = getOrgService().getOrganization(requestedOrgId);		
		} else {
			org = getOrgService().getOrganization(1L);
		}	
		
		return org;
	}	
	
	/**
	 * Servlet-API twin with the same precedence; reading the session only when both request
	 * parameters are absent matches the nested checks of the Cocoon overload.
	 */
	public Organization getRequestedOrganization(HttpServletRequest request) {
		String orgIdStr = request.getParameter("companyId");
		if (orgIdStr == null) {
			orgIdStr = request.getParameter("orgId");
		}
		HttpSession session = request.getSession(false);
		if ((orgIdStr == null) && (session != null)) {
			orgIdStr = (String)session.getAttribute("companyId");
			if (orgIdStr == null) {
				orgIdStr = (String)session.getAttribute("orgId");
			}
		}
		
		Person person = getLoggedInUser(request);
		Organization org = null;		
		if ((orgIdStr == null) && (person != null)) {
			org =  getLoggedInUser(request).getOrganization();
		} else if (orgIdStr != null) {
			long requestedOrgId = Long.parseLong(orgIdStr);
			org = getOrgService().getOrganization(requestedOrgId);		
		} else {
			org = getOrgService().getOrganization(1L);
		}	
		
		return org;
	}	
	
	public List<String> getActionIds(Request request) {
		return getActionIds(request, "");
	}
	
	/**
	 * Keeps the suffix of every parameter name that starts with "action" plus subParam, skipping
	 * the bare prefix. With subParam "", the names "actionSave", "action" and "actionRow12" give
	 * ["Save", "Row12"]; with subParam "Row", "actionRow12" gives ["12"]. Order follows the
	 * request's parameter enumeration, and a null request yields an empty list, never null.
	 */
	public List<String> getActionIds(Request request, String subParam) {
		List<String> actionIdList = new ArrayList<String>();
		
		if (request != null) {
			String actionPrefix = ACTION_PARAM_PREFIX + subParam;
			
			Enumeration actionsEnum = request.getParameterNames();
			while (actionsEnum.hasMoreElements()) {
				String paramName = (String)actionsEnum.nextElement();
				if (paramName.startsWith(actionPrefix) && (!paramName.equals(actionPrefix))) {
					actionIdList.add(paramName.substring(actionPrefix.length()));					
				}
			}	
		}
		
		return actionIdList;
	}
	
	/**
	 * Only paths containing ".do" are checked; any other path is allowed outright.
	 */
	public boolean hasPermissionForRequest(Request request) {
		if (request == null) return false;
		
		String requestPath = request.getPathInfo();
		if (!requestPath.contains(".do")) return true; // only interested in "do" requests
		
		// The action name is the text between the last slash and the last ".do":
		// "/admin/editUser.do" gives "editUser", and a path without a slash uses everything before
		// ".do".
		String actionName = requestPath.substring(requestPath.lastIndexOf('/') + 1, requestPath.lastIndexOf(".do"));
		Session session = request.getSession(false);
		// A request with no session, or whose session holds no "currentPermissions" collection, is
		// denied.
		if (session == null) return false;
		
		// granted if any of the current permissions allows viewing this action
		Collection permissions = (Collection)session.getAttribute("currentPermissions");
		if (permissions != null) {
			// Elements are cast to Permission; the first one granting view permission for the
			// action name returns true at once.
			Iterator<Permission> permissionsIter = permissions.iterator();
			while (permissionsIter.hasNext()) {
				Permission nextPermission = permissionsIter.next();
				if (nextPermission.hasViewPermission(actionName)) return true;
			}			
		}
		
		return false;
	}

	/**
	 * A null date formats the current time instead. A new SimpleDateFormat is built on each call,
	 * so no instance of that non-thread-safe class is shared between concurrent requests; an
	 * invalid pattern makes the constructor throw IllegalArgumentException.
	 */
	public String getFormattedDate(String format, Date date) {
    SimpleDateFormat formatter = new SimpleDateFormat(format);
	
    if (null == date) {
      return formatter.format((new Date()));
    }
    else {
      return formatter.format(date);
    }
	}
	
	/**
	 * "H:mm" gives 24-hour, unpadded hours: five past nine in the morning prints "9:05", half past
	 * two in the afternoon "14:30". A null date means now.
	 */
	public String getHourMinute(Date date)  {
		return getFormattedDate ("H:mm", date);
	}
			
	/**
	 * Four-digit year, then two-digit month and day, separated by slashes; a null date means
	 * today.
	 */
	public String getYearMonthDay (Date date) {
		return getFormattedDate ("yyyy/MM/dd", date);
	}	
	
	/**
	 * @return Returns the applicationContext.
	 */
	private ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @param xmlDataService The xmlDataService to set.
	 */
	public void setXmlDataService(XMLDataService xmlDataService) {
		this.xmlDataService = xmlDataService;
	}
	
	/**
	 * @param accessService The accessService to set.
	 */
	public void setAccessService(AccessService accessService) {
		this.accessService = accessService;
	}

	/**
	 * @param archiveService the archiveService to set
	 */
	public void setArchiveService(ArchiveService archiveService) {
		this.archiveService = archiveService;
	}

	/**
	 * @param auditService The auditService to set.
	 */
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
	
	/**
	 * @param authenticationService The authenticationService to set.
	 */
	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}
	
	/**
	 * @param businessScriptService The businessScriptService to set.
	 */
	public void setBusinessScriptService(BusinessScriptService businessScriptService) {
		this.businessScriptService = businessScriptService;
	}
	
	/**
	 * @param clusterService the clusterService to set
	 */
	public void setClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}
	
	/**
	 * @param groupService The groupService to set.
	 */
	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}	
	
	public void setCustomService(CustomService customService) {
		this.customService = customService;
	}
	
	/**
	 * @param databaseManagementService The databaseManagementService to set.
	 */
	public void setDatabaseManagementService(DatabaseManagementService databaseManagementService) {
		this.databaseManagementService = databaseManagementService;
	}
	
	/**
	 * @param deviceService The deviceService to set.
	 */
	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}
	
	/**
	 * @param dynamicTeamService The dynamicTeamService to set.
	 */
	public void setDynamicTeamService(DynamicTeamService dynamicTeamService) {
		this.dynamicTeamService = dynamicTeamService;
	}
	
	/**
	 * @param enhancedMessageService The enhancedMessageService to set.
	 */
	public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}
	
	/**
	 * @param errorMessageService The errorMessageService to set.
	 */
	public void setErrorMessageService(ErrorMessageService errorMessageService) {
		this.errorMessageService = errorMessageService;
	}	
	
	/**
	 * @param eventService The eventService to set.
	 */
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}
	
	/**
	 * @param teamService The teamService to set.
	 */
	public void setTeamService(TeamService teamService) {
		this.teamService = teamService;
	}	
	
	/**
	 * @param holidayService The holidayService to set.
	 */
	public void setHolidayService(HolidayService holidayService) {
		this.holidayService = holidayService;
	}
	
	/**
	 * @param licenseService The licenseService to set.
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	/**
	 * @param messageDomainService the messageDomainService to set
	 */
	public void setMessageDomainService(MessageDomainService messageDomainService) {
		this.messageDomainService = messageDomainService;
	}
	/**
	 * @param nodeComponentServiceView The nodeComponentServiceView to set.
	 */
	public void setNodeComponentServiceView(NodeComponentServiceView nodeComponentServiceView) {
		this.nodeComponentServiceView = nodeComponentServiceView;
	}
	
	/**
	 * @param nodeService The nodeService to set.
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	/**
	 * @param nodeServiceView The nodeServiceView to set.
	 */
	public void setNodeServiceView(NodeServiceView nodeServiceView) {
		this.nodeServiceView = nodeServiceView;
	}
	
	/**
	 * @param notificationService The notificationService to set.
	 */
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}
	
	/**
	 * @param personService The personService to set.
	 */
	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}
	
	/**
	 * @param processService The processService to set.
	 */
	public void setProcessService(ProcessService processService) {
		this.processService = processService;
	}
	
	/**
	 * @param reportingService The reportingService to set.
	 */
	public void setReportingService(ReportingService reportingService) {
		this.reportingService = reportingService;
	}
	
	/**
	 * @param resourceService The resourceService to set.
	 */
	public void setResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
	}
	
	/**
	 * @param scenarioService the scenarioService to set
	 */
	public void setScenarioService(ScenarioService scenarioService) {
		this.scenarioService = scenarioService;
	}	
	
	/**
	 * @param securityAuditService The securityAuditService to set.
	 */
	public void setSecurityAuditService(SecurityAuditService securityAuditService) {
		this.securityAuditService = securityAuditService;
	}
	
	/**
	 * @param serviceProviderService the serviceProviderService to set
	 */
	public void setServiceProviderService(ServiceProviderService serviceProviderService) {
		this.serviceProviderService = serviceProviderService;
	}
	
	/**
	 * @param siteService The siteService to set.
	 */
	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
	
	/**
	 * @param subscriptionService The subscriptionService to set.
	 */
	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}
	
	/**
	 * @param teamTemplateService the teamTemplateService to set
	 */
	public void setTeamTemplateService(TeamTemplateService teamTemplateService) {
		this.teamTemplateService = teamTemplateService;
	}
	
	/**
	 * @param userMessageService The userMessageService to set.
	 */
	public void setUserMessageService(UserMessageService userMessageService) {
		this.userMessageService = userMessageService;
	}
	/**
	 * @param configurationService the configurationService to set
	 */
	public void setConfigurationService (ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
	/**
	 * @param localeService the localeService to set
	 */
	public void setLocaleService (LocaleService localeService) {
		this.localeService = localeService;
	}
	
	/**
	 * @param orgService the orgService to set
	 */
	public void setOrgService(OrganizationService orgService) {
		this.orgService = orgService;
	}

	/**
	 * @param persistentSchedulerManager the persistentSchedulerManager to set
	 */
	public void setPersistentSchedulerManager(PersistentSchedulerManager persistentSchedulerManager) {
		this.persistentSchedulerManager = persistentSchedulerManager;
	}
	
	
	/**
	 * @param replacementService the replacementService to set
	 */
	public void setReplacementService(ReplacementService replacementService) {
		this.replacementService = replacementService;
	}
	/**
	 * @param webServiceUserService the webServiceUserService to set
	 */
	public void setWebServiceUserService(WebServiceUserService webServiceUserService) {
		this.webServiceUserService = webServiceUserService;
	}
	
	
	/**
	* @param applicationContext the applicationContext to set
	*/
	public void setApplicationContext(ApplicationContext applicationContext)
		throws BeansException {
			// Spring invokes this during bean initialization; any by-name bean lookup made before
			// then fails with NullPointerException.
			this.applicationContext = applicationContext;
	}



	/**
	 * The no-argument SimpleDateFormat uses the default locale's short date-and-time pattern. The
	 * zone is passed straight to setTimeZone, so this TimeZone type is a java.util.TimeZone; a
	 * null zone leaves the JVM default in place. Static, so callers need no instance.
	 */
	public static String formatDate(Date date,
			com.mitebex.apex.model.location.TimeZone timezone) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		
		if (null != timezone) {
			sdf.setTimeZone(timezone);
		}
				
		return sdf.format(date);
	}
		
	/**
	 * Fetches "loggedInUserRegistry" from the context on each call instead of holding it in a
	 * field, then stores the id on it; a bean of another type throws ClassCastException.
	 */
	public void registerLoggedInUserId (Long loggedInUserId) {
		LoggedInUserRegistry loggedInUserRegistry = 
			(LoggedInUserRegistry)getBean("loggedInUserRegistry");
		loggedInUserRegistry.setLoggedInUserId(loggedInUserId);
	}
	
	/**
	 * Looked up by name on every call, like the registry in registerLoggedInUserId.
	 */
	public LicenseComponentRegistry getLicenseComponentRegistry () {
		Object bean = getBean("licenseComponentRegistry");
		return (LicenseComponentRegistry)bean;
	}
	
	/**
	 * Spring's getBean throws a BeansException subclass when no bean has this name.
	 */
	private Object getBean (String beanName) {
		return getApplicationContext().getBean(beanName);
	}
	
	
	public WebServiceAuditService getWebServiceAuditService() {
		return this.webServiceAuditService;
	}
	
	public void setWebServiceAuditService(WebServiceAuditService webServiceAuditService) {
		this.webServiceAuditService = webServiceAuditService;
	}		  
	
	
	
	
  /**
   * @return the ExternalDataLockService
   */
  public ExternalDataLockService getExternalDataLockService() {
    return externalDataLockService;
  }
  /**
   * @param externalDataLockService the ExternalDataLockService to set
   */
  public void setExternalDataLockService(ExternalDataLockService externalDataLockService) {
    this.externalDataLockService = externalDataLockService;
  }
  
  /**
	 * @return the ArchiveNotificationService
	 */
	public ArchiveNotificationService getArchiveNotificationService() {
		return archiveNotificationService;
	}
  
  /**
	 * @param archiveNotificationService the ArchiveNotificationService to set
	 */
	public void setArchiveNotificationService(
			ArchiveNotificationService archiveNotificationService) {
		this.archiveNotificationService = archiveNotificationService;
	}
	
	/**
	 * @return the ScheduledMessagingService
	 */
	public ScheduledMessagingService getScheduledMessagingService() {
		return scheduledMessagingService;
	}
	
	/**
	 * @param scheduledMessagingService the scheduledMessagingService to set
	 */
	public void setScheduledMessagingService(
			ScheduledMessagingService scheduledMessagingService) {
		this.scheduledMessagingService = scheduledMessagingService;
	}
	
  
  
  /**
	 * @return the IntegrationManagementService
	 */
	public IntegrationManagementService getIntegrationManagementService() {
		return integrationManagementService;
	}
	
	/**
	 * @param integrationManagementService the integrationManagementService to set
	 */
	public void setIntegrationManagementService(
			IntegrationManagementService integrationManagementService) {
		this.integrationManagementService = integrationManagementService;
	}	
	
	/** load library, if necessary */
  public static void initializeJacozoomIfNecessary() {
  	// Starts Dll only when Dll.isLoaded reports false, so repeated calls do nothing further. Any
  	// Throwable, including linkage errors, is logged and swallowed, so callers carry on without
  	// learning whether the start succeeded. Static, so no application context is needed.
  	try {
  		if (Dll.isLoaded() == false) {
  			Dll.runRoyaltyFree(INFOZOOM_LICENSE_KEY);
  		}			
  	}
  	catch (Throwable ex) {
  		logger.error(ex);
  	}
  }

  /** set responseConfigurationService */
  public void setResponseConfigurationService(ResponseConfigurationService responseConfigurationService) {
  	this.responseConfigurationService = responseConfigurationService;
  }
  
  /** get responseConfigurationService */
  public ResponseConfigurationService getResponseConfigurationService () {
  	return this.responseConfigurationService;
  }
  
  /**
   * Delegates to a fresh AudioConverterUtility per call; the declared IOException and
   * UnsupportedAudioFileException pass to the caller unchanged.
   */
  public byte[] convertWavToVox(InputStream input) throws IOException, UnsupportedAudioFileException {
    return new AudioConverterUtility().convertWavToVox(input);
  }
  
  /**
   * Converts and writes through a fresh converter; whatever it throws propagates, since the method
   * declares Exception.
   */
  public void writeVoxAsWavToStream (byte[] voxBytes, OutputStream output) throws Exception {
    AudioConverterUtility converter = new AudioConverterUtility();
    converter.writeVoxAsWavToStream(voxBytes, output);
  }
  
  public VoiceMessageService getVoiceMessageService(){
  	  return voiceMessageService;
    }
    
    /**
     * Plain injection point like the setters above; the getter returns null until this has run.
     */
    public void setVoiceMessageService (VoiceMessageService voiceMessageService) {
  	  this.voiceMessageService = voiceMessageService;
    }  

    public CustomPanelAPIService getCustomPanelAPIService(){
  	  return customPanelAPIService;
    }
    
    public void setCustomPanelAPIService (CustomPanelAPIService customPanelAPIService) {
  	  this.customPanelAPIService = customPanelAPIService;
    }  
    
    public RecipientResponseStatisticService getRecipientResponseStatisticService(){
  	  return recipientResponseStatisticService;
    }
    
    public void setRecipientResponseStatisticService (RecipientResponseStatisticService recipientResponseStatisticService) {
  	  this.recipientResponseStatisticService = recipientResponseStatisticService;
    }

    /**
     * @return the lowUseUserService
     */
    public LowUseUserService getLowUseUserService() {
  	  return lowUseUserService;
    }

    /**
     * @param lowUseUserService the LowUseUserService to set
     */
    public void setLowUseUserService(LowUseUserService lowUseUserService) {
  	  this.lowUseUserService = lowUseUserService;
    }

    
    /**
     * @return the SipEngineSettingService
     */
    public SipEngineSettingService getSipEngineSettingService() {
	  return sipEngineSettingService;
    }
    
    /**
     * @param sipEngineSettingService the SipEngineSettingService to set
     */
    public void setSipEngineSettingService(SipEngineSettingService sipEngineSettingService) {
	  this.sipEngineSettingService = sipEngineSettingService;
    }

    // license key for the JacoZoom runtime
    private static long INFOZOOM_LICENSE_KEY = 0L;
    
	/**
	 * Returns null until setClickatellMessagingService has been called, like every other injected
	 * service.
	 */
	public ClickatellMessagingService getClickatellMessagingService() {
		return clickatellMessagingService;
	}

	public void setClickatellMessagingService(ClickatellMessagingService clickatellMessagingService) {
		this.clickatellMessagingService = clickatellMessagingService;
	}
  }
