package com.mitebex.apex.web.services;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.soap.DeleteEventReturn;
import com.mitebex.apex.web.soap.DeleteIncidentReturn;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsReturn;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsSearchParameters;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotification;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotificationList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.orm.hibernate3.HibernateSystemException;

/**
 * SOAP entry points; each method validates the company, authenticates the caller, checks the
 * per-method permission and client timestamp, runs its operation only while status is still null,
 * and reports the outcome as a status.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	private static final Logger logger = Logger.getLogger(TelviRoWebServiceImpl.class);
	
	/**
	 * Protected so that subclasses can replace the helper holding the services.
	 */
	protected WebServiceHelper webServiceHelper;

	public TelviRoWebServiceImpl() {
		webServiceHelper = new WebServiceHelper();
	}

	/**
	 * Every service is handed to the helper; the methods reach them only through webServiceHelper.
	 */
	public TelviRoWebServiceImpl(PersonService personService, EventService eventService,
			NotificationService notificationService, AuthenticationService authenticationService,
			CustomService customService, GroupService groupService, WebServiceAuditService webServiceAuditService,
			AuditDAO auditDAO, DynamicTeamService dynamicTeamService, SubscriptionService subscriptionService,
			DeviceService deviceService, OrganizationService organizationService, UserMessageService userMessageService,
			ServiceProviderService serviceProviderService, ReplacementService replacementService, ScriptPackageService scriptPackageService) {
		webServiceHelper = new WebServiceHelper(personService, eventService, notificationService, authenticationService,
				customService, groupService, webServiceAuditService, auditDAO, dynamicTeamService, subscriptionService,
				deviceService, organizationService, userMessageService, serviceProviderService, replacementService, scriptPackageService);
	}


	@Override
	public FindActiveUserNotificationsReturn FindActiveUserNotifications (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, FindActiveUserNotificationsSearchParameters searchParameters) {

		String methodName = "FindActiveUserNotifications";
		SoapFindDetailedPersonNotificationList notificationList = new SoapFindDetailedPersonNotificationList();
		SoapReturnStatus status = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		Long orgId = null;

		String eventDomain = searchParameters.getEventDomain();
		String owner = searchParameters.getOwner();

		try {

			status = webServiceHelper.validateCompany(company);
			if (status == null) {

				//authenticate the web service caller
				organization = webServiceHelper.organizationService.validateCompany(company);
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, organization.getName());
				orgId = organization != null ? organization.getId() : null;
				clientTime = webServiceHelper.getDateFromString(clientTimestamp);
			}

			// Each failed check returns at once through the same builder as the final return, with
			// an empty notification list, so the first failure in the order authentication,
			// permission, timestamp, parameters, owner, event domain wins.
			if (status == null && webServiceUser == null) {
				return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
						SoapReturnStatus.AUTHENTICATION_ERROR, notificationList, orgId, clientTime);
			}

			//check if the web service caller has permission to use this web service
			if (status == null && webServiceUser != null && 
					webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_ACTIVE_USER_NOTIFICATIONS.getFormattedName())) {
				return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
						SoapReturnStatus.SERVICE_DENIED, notificationList, orgId, clientTime);
			}

			// Check for invalid format of client timestamp
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
						SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, notificationList, orgId, clientTime);
			}

			if (status == null) {
				//validate the search parameters
				status = webServiceHelper.checkFindPersonNotificationsByOwnerSearchParameters(searchParameters);
			}

			if (status == null) {
				//make sure owner is correct and belongs to the company
				String personIdByTargetName = webServiceHelper.personService.getPersonIdByTargetName(organization, owner);
				// The owner must resolve to a person within the caller's organization before any
				// search is done.
				if (personIdByTargetName == null) {

					return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
							SoapReturnStatus.INVALID_OWNER, notificationList, orgId, clientTime);

				}
			}

			// An empty event domain skips the existence check and is passed to the search as
			// given.
			if (status == null && !StringUtility.isEmptyString(eventDomain)) {
				EventDomain eventDomainByName = webServiceHelper.subscriptionService.getEventDomainByName(eventDomain, orgId);
				if (eventDomainByName == null) {
					return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
							SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST, notificationList, orgId, clientTime);
				}
			}

			if (status == null) {
				//if we got here, then go through the different parameters and search
				List<PersonNotification> personNotifications;
				personNotifications = webServiceHelper.soapEventDAO.getActivePersonNotifications(owner, eventDomain, searchParameters.getIncidentId());
				//NOTE: the audit trails are not retrieved here

				//only return EMPTY_RESULT_SET if the expected list of response objects is empty
				if (personNotifications.size() == 0) {
					// On an empty result the notification list keeps no array, and the status
					// tells the caller there is nothing to read.
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} else {
					List<SoapFindDetailedPersonNotification> soapDetailedPersonNotificationList = new ArrayList<SoapFindDetailedPersonNotification>();
					for (PersonNotification pn : personNotifications) {
						soapDetailedPersonNotificationList.add(new SoapFindDetailedPersonNotification(pn));
					}
					status = SoapReturnStatus.OK;
					// The array keeps the order of the search result; three notifications give an
					// array of length three.
					notificationList.setDetailedPersonNotification(soapDetailedPersonNotificationList.toArray(new SoapFindDetailedPersonNotification[soapDetailedPersonNotificationList.size()]));
				}
			}


		} 
		catch (Exception e) {
			// Any exception in validation or search is mapped to UNKNOWN_APPLICATION_ERROR, and
			// the reply is still built and returned normally.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}


		return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
				status, notificationList, orgId, clientTime);
	}

	@Override
	public DeleteEventReturn DeleteEvent (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {

		String methodName = "DeleteEvent";
		SoapReturnStatus status = null;

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		// This check is not gated on status, so a malformed client timestamp replaces any earlier
		// failure status, such as AUTHENTICATION_ERROR, in both the audit record and the return.
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {

				Event event = webServiceHelper.eventService.getEvent(eventIdentifier);
				if (event == null) {
					// The checks run in this order, so a terminated event belonging to another
					// company reports EVENT_ALREADY_DELETED rather than
					// EVENT_DOES_NOT_EXIST_IN_COMPANY.
					status = SoapReturnStatus.UNKNOWN_EVENT;

				} else if (event != null && event.isTerminated()) {
					status = SoapReturnStatus.EVENT_ALREADY_DELETED;

				} else if (event != null && event.getCompanyId() != organization.getId()) {
					status = SoapReturnStatus.EVENT_DOES_NOT_EXIST_IN_COMPANY;

				} else {
					webServiceHelper.eventService.sendDeleteEvent(eventIdentifier, user, "MGT_SYS"); 
					status = SoapReturnStatus.OK;
				}
			}
			catch (Exception e) {
				// Unlike the other methods, any failure here, including one while sending the
				// delete, is reported as UNKNOWN_EVENT.
				status = SoapReturnStatus.UNKNOWN_EVENT;
			}			

		}
		Long orgId = null;
		// Organization stays null when company validation failed, so the audit entry then has no
		// organization id.
		if (organization != null) {
			orgId = organization.getId();
		}
		// Every outcome, including failures, is audited before returning, and the server timestamp
		// in the reply comes from that audit call.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);
		// Create new DeleteEventReturn soap object and return it
		return new DeleteEventReturn(serverTimestamp, status);

	}

	@Override
	public DeleteIncidentReturn DeleteIncident (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier) {

		String methodName = "DeleteIncident";
		SoapReturnStatus status = null;
		ArrayList<Long> ids = new ArrayList<Long>();

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_INCIDENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {
				List<Event> events = webServiceHelper.eventService.getEventsByIncidentId(incidentIdentifier);

				Iterator<Event> iter = events.iterator();

				while(iter.hasNext()) {

					Event event = iter.next();

					// Events of other companies are dropped from the list and never receive a
					// delete request.
					if (event.getCompanyId() != organization.getId()) {
						iter.remove();
					} else {
	                    // The caller is recorded as the last action user before the delete is
	                    // sent, so the deletion is attributed to them.
	                    event.setLastActionUser(user);
	                    webServiceHelper.eventService.sendDeleteEvent(event, "MGT_SYS");
	                    // The delete is sent for every event of the caller's company, but only
	                    // ACTIVE or SUSPENDED events count toward the result, so an incident whose
	                    // events were all in other states still gets delete requests yet reports
	                    // UNKNOWN_INCIDENT.
	                    if (event.getStatus() == EventStatus.ACTIVE
	                            || event.getStatus() == EventStatus.SUSPENDED) {
	                        ids.add(event.getId());
	                    }
	                }
				}

				// OK needs at least one collected id; for example, two events of which one is
				// ACTIVE and one in another state give OK with a single id.
				if (ids == null || ids.size() <= 0)
				{
					status = SoapReturnStatus.UNKNOWN_INCIDENT;
				}
				else
				{
					status = SoapReturnStatus.OK;
				}

			}
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}			

		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);
		// Create new DeleteIncidentReturn soap object and return it
		return new DeleteIncidentReturn(serverTimestamp, status, ids);

	}

	@Override
	public QueryEventReturn QueryEvent (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {

		String methodName = "QueryEvent";
		SoapReturnStatus status = null;
		Event event = null;
		List<ProcessAuditEvent> auditEvents = new ArrayList<ProcessAuditEvent>();

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {

				event = webServiceHelper.archiveService.getEvent(eventIdentifier);

				if (event == null) {
					status = SoapReturnStatus.UNKNOWN_EVENT;
				} else if (event.getCompanyId() != organization.getId()) {
					// The event is cleared so that another company's event is not placed into the
					// return.
					event = null;
					status = SoapReturnStatus.EVENT_DOES_NOT_EXIST_IN_COMPANY;
				} else {					
					// Audit events are loaded only for an event that passed the company check;
					// otherwise the return carries the empty list created above.
					auditEvents = webServiceHelper.auditDAO.getProcessAuditEvents(event.getId());
					status = SoapReturnStatus.OK;
				}
			}
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}			

		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);

		QueryEventReturn queryEventReturn = null;
		try
		{
			// Create new QueryEventReturn soap object and return it
			queryEventReturn = new QueryEventReturn(serverTimestamp, status, event, auditEvents);
		}
		catch (HibernateSystemException hse)
		{
			// a failure while building the return is reported as a notification still in process
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());
		}
		catch (org.hibernate.InstantiationException ie)
		{
			// handled the same way as the HibernateSystemException
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());
		}
		
		return queryEventReturn;

	}

	@Override
	public QueryIncidentReturn QueryIncident (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier) {

		String methodName = "QueryIncident";
		SoapReturnStatus status = null;
		// The list of events that will be returned
		List<Event> events = new ArrayList<Event>();

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_INCIDENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {

				events = webServiceHelper.eventService.getEventsByIncidentId(incidentIdentifier);

				if (events != null) {
					Iterator<Event> iter = events.iterator();
					while (iter.hasNext()) {
						Event event = iter.next();
						// Only the caller's company's events stay in the list; if none remain, the
						// incident is reported as unknown.
						if (event.getCompanyId() != organization.getId()) {
							iter.remove();
						}
					}
				}

				// A null list from the service and an empty list after filtering both report
				// UNKNOWN_INCIDENT.
				if (events == null || events.size() == 0) {
					status = SoapReturnStatus.UNKNOWN_INCIDENT;
				} else {
					status = SoapReturnStatus.OK;
				}
			}
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}			

		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);

		// Create new QueryIncidentReturn soap object and return it
		return new QueryIncidentReturn(serverTimestamp, status, events);

	}
}
