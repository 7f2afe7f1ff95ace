package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateImpl;
import com.mitebex.apex.model.PredicateListValue;
import com.mitebex.apex.model.PredicateListValueImpl;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.dao.SoapEventDAO;
import com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn;
import com.mitebex.apex.web.soap.DeleteDynamicTeamReturn;
import com.mitebex.apex.web.soap.EventPredicateItem;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters;
import com.mitebex.apex.web.soap.PredicateDetails;
import com.mitebex.apex.web.soap.SoapFindPersonNotification;
import com.mitebex.apex.web.soap.SoapPersonNotificationList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdatedEventsSearchParameters;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {
	
	protected EventService eventService;

	protected DynamicTeamService dynamicTeamService;
	
	protected SubscriptionService subscriptionService;
	
	protected OrganizationService organizationService;
	
	protected ArchiveService archiveService;
	
	protected SoapEventDAO soapEventDAO;
	
	@Override
	public AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company, String domain, PredicateDetails predicateDetails) {
		
		SoapReturnStatus returnCode = null;
		
		EventDomain eventDomain = null;

		returnCode = validateCompany(company);
		
		Organization organization = null;
		WebServiceUser webServiceUser = null;
		Long orgId = null;
		Date clientTime = null;
		CustomType eventDomainType = null;
		if(returnCode == null)
		{
			// Get Authenticated User
			webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
			// Get Organization for Audit
			organization = this.organizationService.getOrganizationByName(company);
		}
		if(returnCode==null && webServiceUser==null)
			returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT_DOMAIN_PREDICATES.getFormattedName()))
			returnCode = SoapReturnStatus.SERVICE_DENIED;
		
		clientTime = this.getDateFromString(clientTimestamp);
		if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
			returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		if(returnCode==null && StringUtility.isEmptyString(domain))
			returnCode = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
		if(organization != null)
			orgId = organization.getId();
		
		if(returnCode == null)
			eventDomain = this.subscriptionService.getEventDomainByName(domain, orgId);
		
		if(returnCode==null && eventDomain==null)
			returnCode = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
		if(returnCode==null && predicateDetails==null)
			returnCode = SoapReturnStatus.PREDICATE_DETAILS_REQUIRED;
		if(returnCode==null && StringUtility.isEmptyString(predicateDetails.getName()))
			returnCode = SoapReturnStatus.PREDICATE_NAME_REQUIRED;
		if(returnCode==null && eventDomain.getPredicateByName(predicateDetails.getName())!=null)
			returnCode = SoapReturnStatus.PREDICATE_EXISTS;
		if(returnCode==null && StringUtility.isEmptyString(predicateDetails.getType()))
			returnCode = SoapReturnStatus.PREDICATE_TYPE_REQUIRED;
		if(returnCode==null && (!predicateDetails.getType().equalsIgnoreCase("LIST") && !predicateDetails.getType().equalsIgnoreCase("TEXT")) )
			returnCode = SoapReturnStatus.PREDICATE_TYPE_INVALID;
		
		List<String> predicateValues = new ArrayList<String>();
		if(returnCode==null)
		{
			if(predicateDetails.getType().equalsIgnoreCase("LIST"))
			{
				eventDomainType=CustomType.LIST;
				if(predicateDetails.getList() == null || predicateDetails.getList().getItem()==null)
					returnCode = SoapReturnStatus.PREDICATE_VALUE_LIST_REQUIRED;
				else
				{
					EventPredicateItem[] predicateList = predicateDetails.getList().getItem();
					for (EventPredicateItem item : predicateList) 
					{
						if(!StringUtility.isEmptyString(item.getValue()))
							predicateValues.add(item.getValue());
					}
					if(predicateValues.size()<predicateList.length)
						returnCode = SoapReturnStatus.INVALID_PREDICATE_VALUE;
				}
			}
			else
			{
				eventDomainType = CustomType.STRING;
				if(predicateDetails.getList() != null && predicateDetails.getList().getItem()!=null)
				{
					EventPredicateItem[] predicateList = predicateDetails.getList().getItem();
					for (EventPredicateItem item : predicateList) 
					{
						if(!StringUtility.isEmptyString(item.getValue()))
						{
							returnCode = SoapReturnStatus.PREDICATE_VALUE_LIST_NOT_PERMITTED;
							break;
						}
					}
				}
			}
		}

		// Create Predicate
		if(returnCode==null)
		{
			try{
				
				Predicate newPredicateToAdd = new PredicateImpl();
				newPredicateToAdd.setName(predicateDetails.getName());
				newPredicateToAdd.setType(eventDomainType);
				newPredicateToAdd.setImportant(predicateDetails.getImportant());
				
				if(newPredicateToAdd.getType().equals(CustomType.LIST))
				{
					for (String value : predicateValues) 
					{
						PredicateListValue pvl = new PredicateListValueImpl(value);
						
						newPredicateToAdd.addListValue(pvl);
					}
				}
				
				eventDomain.addPredicate(newPredicateToAdd);
				
				subscriptionService.saveOrUpdateEventDomain(eventDomain);
			
				returnCode = SoapReturnStatus.OK;

			}catch(Exception ex)
			{
				returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "AddEventDomainPredicates", returnCode, clientTime, clientIP, clientOSUser, orgId);
		
		return new AddEventDomainPredicatesReturn(timestamp, returnCode);
	}

	@Override
	public DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String teamName) {
		
		SoapReturnStatus returnCode = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		
		// Validate Company
		if(returnCode==null)
			returnCode = this.validateCompany(company);
		if(returnCode==null)
		{
			// Authenticate User
			webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
			// Get Organization of User for Audit
			organization = this.organizationService.getOrganizationByName(company);
			// Convert Timestamp to Date
			clientTime = this.getDateFromString(clientTimestamp);
		}
		if(returnCode==null && webServiceUser==null)
			returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DYNAMIC_TEAM.getFormattedName()))
			returnCode = SoapReturnStatus.SERVICE_DENIED;
		// Validate the Time Stamp
		if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
			returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		DynamicTeam foundTeam = null;
		// Get the Team By Name
		if(returnCode==null)
		{
			// Get All Active Dynamic Teams for the Company 
			Collection<DynamicTeam> allActiveDT = this.dynamicTeamService.getDynamicTeams(organization);
			
			if(!allActiveDT.isEmpty())
			{
				for(DynamicTeam dynamicTeam : allActiveDT)
				{
					if(dynamicTeam.getTargetName().equalsIgnoreCase(teamName))
					{
						foundTeam = dynamicTeam;
						break;
					}
				}
			}
			
			if(foundTeam == null)
				returnCode = SoapReturnStatus.UNKNOWN_TEAM;
		}
		
		// Delete the Dynamic Team
		if(returnCode==null)
		{
			try{
				this.dynamicTeamService.deleteDynamicTeam(foundTeam);
				
				returnCode = SoapReturnStatus.OK;
			}catch(Exception ex)
			{
				returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if(organization != null)
			orgId = organization.getId();
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "DeleteDynamicTeam", returnCode, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteDynamicTeamReturn(timestamp,returnCode);
	}

	@Override
	public FindEventsReturn FindUpdatedEvents(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UpdatedEventsSearchParameters searchParameters)
	{
		SoapReturnStatus returnCode = null;
		List<Event> events = new ArrayList<Event>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		
		try {
			// Validate Company
			returnCode = this.validateCompany(company);
			if(returnCode==null)
			{
				// Authenticate User
				webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
				// Get Organization of User for Audit
				organization = this.organizationService.getOrganizationByName(company);
				// Convert Timestamp to Date
				clientTime = this.getDateFromString(clientTimestamp);
			}
			// Check Authentication
			if(returnCode==null && webServiceUser==null)
				returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
			if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_UPDATED_EVENTS.getFormattedName()))
				returnCode = SoapReturnStatus.SERVICE_DENIED;
			// Validate the Time Stamp
			if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
				returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			// Check Search Parameters
			if(returnCode==null)
				returnCode = this.checkFindUpdatedEventsParameters(searchParameters);
			
			// Search For the Events
			if(returnCode==null)
			{
				// Convert the Start and End Dates
				Date startDate = this.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.getDateFromString(searchParameters.getEndDate());

				List<SearchCriterion> searchCriteria = null;
				if(searchParameters.getIncidentIdentifier() != null && !"".equals(searchParameters.getIncidentIdentifier()))
				{
					searchCriteria = new ArrayList<SearchCriterion>();
					SearchCriterion sc = new BasicSearchCriterionImpl();
					sc.setSearchFieldName("incidentId");
					sc.setOperator(SearchType.EQUALS);
					sc.setValue(searchParameters.getIncidentIdentifier());
					sc.setIsCaseInsensitive(false);
					
					searchCriteria.add(sc);
				}
				
				List<Date> daterange = new ArrayList<Date>();
				if(startDate != null)
					daterange.add(startDate);
				if(endDate != null)
					daterange.add(endDate);
				else
					daterange.add(new Date());
				
				// Get the organization's GMT time zone
				TimeZone orgTZ = organizationService.getOrgTimeZoneByOrgIdName(webServiceUser.getOrganization().getId(),"GMT").getTimeZone();
				EventDAO.EventsPage page = this.getPageOfEventActivity(searchCriteria, daterange, "creationDate", true, orgTZ, 1, 10000);
				
				events.addAll(page.getEvents());
			}
			
			// Set Return Code
			if(returnCode==null)
			{
				if(events.size() == 0)
					returnCode = SoapReturnStatus.EMPTY_RESULT_SET;
				else
					returnCode = SoapReturnStatus.OK;
			}
		}
		catch (Exception e) {
			returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if(organization != null)
			orgId = organization.getId();
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "FindUpdatedEvents", returnCode, clientTime, clientIP, clientOSUser, orgId);
		return new FindEventsReturn(timestamp, returnCode,events);
	}
	
	private EventDAO.EventsPage getPageOfEventActivity(List<Date> dateRange, String sortField, boolean descending, TimeZone orgTZ, int pageNum, int itemsPerPage)
	{
		return this.getPageOfEventActivity(null, dateRange, sortField, descending, orgTZ, pageNum, itemsPerPage);
	}
	
	private EventDAO.EventsPage getPageOfEventActivity(List<SearchCriterion> searchCriteria, List<Date> dateRange, String sortField, boolean descending, TimeZone orgTZ, int pageNum, int itemsPerPage)
	{
		Map<String, String> runtime = ArchiveServiceImpl.getRuntimeOnlyEntityNames();
		return soapEventDAO.getPageOfEventsByDate(searchCriteria, dateRange, sortField, descending, pageNum, itemsPerPage, runtime);
	}
	
	private SoapReturnStatus checkFindUpdatedEventsParameters(UpdatedEventsSearchParameters searchParameters) 
	{
		SoapReturnStatus rc = null;
		Date endDateDate = null;
		Date startDateDate = null;

		boolean checkSearchParameters= (searchParameters==null || 
			(StringUtility.isEmptyString(searchParameters.getEndDate()) 
			&& StringUtility.isEmptyString(searchParameters.getStartDate())
			&& StringUtility.isEmptyString(searchParameters.getIncidentIdentifier())));
		
		if(checkSearchParameters)
			rc = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		if(searchParameters == null)
			return rc;
		// Check the Start Date
		if(!StringUtility.isEmptyString(searchParameters.getStartDate()))
			startDateDate=this.getDateFromString(searchParameters.getStartDate());
		if(startDateDate == null)
			rc=SoapReturnStatus.INVALID_START_DATE;
		// Check the End Date
		if(!StringUtility.isEmptyString(searchParameters.getEndDate()))
		{
			endDateDate=this.getDateFromString(searchParameters.getEndDate());
			if(endDateDate==null)
				rc=SoapReturnStatus.INVALID_END_DATE;
		}
		else
			endDateDate = new Date();
		
		// Check the Date Range
		if(endDateDate != null && startDateDate != null)
		{
			if(endDateDate.compareTo(startDateDate) < 0)
				rc=SoapReturnStatus.INVALID_DATE_RANGE;
		}
		if(searchParameters.getIncidentIdentifier() != null && !"".equals(searchParameters.getIncidentIdentifier()))
		{
			List<Event> events = this.archiveService.getEventsByIncidentId(searchParameters.getIncidentIdentifier());
			if(events == null || events.size() == 0)
				rc=SoapReturnStatus.UNKNOWN_INCIDENT;
		}
		return rc;
	}


	@Override
	public FindPersonNotificationsReturn FindPersonNotifications(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindPersonNotificationsSearchParameters searchParameters)
	{
		SoapReturnStatus returnCode = null;
		SoapPersonNotificationList personNotificationList = new SoapPersonNotificationList();
		List<SoapFindPersonNotification> personNotifications = new ArrayList<SoapFindPersonNotification>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		
		try {
			// Validate Company
			returnCode = this.validateCompany(company);
			if(returnCode==null)
			{
				// Authenticate User
				webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
				// Get Organization of User for Audit
				organization = this.organizationService.getOrganizationByName(company);
				// Convert Timestamp to Date
				clientTime = this.getDateFromString(clientTimestamp);
			}
			// Check Authentication
			if(returnCode==null && webServiceUser==null)
				returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
			if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSON_NOTIFICATIONS.getFormattedName()))
				returnCode = SoapReturnStatus.SERVICE_DENIED;
			// Validate the Time Stamp
			if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
				returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			// Check Search Parameters
			if(returnCode==null)
				returnCode = checkFindPersonNotificationsSearchParameters(searchParameters);
			
			// Search For the Person Notifications
			if(returnCode==null)
			{
				// Convert the Start and End Dates
				Date startDate = this.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.getDateFromString(searchParameters.getEndDate());
				List<Date> daterange = new ArrayList<Date>();
				if(startDate != null)
					daterange.add(startDate);
				if(endDate != null)
					daterange.add(endDate);
				else
					daterange.add(new Date());
				
				// Get the GMT time zone
				TimeZone orgTZ = organizationService.getTimeZoneByName("GMT");
				EventDAO.EventsPage page = this.getPageOfEventActivity(daterange, "creationDate", true, orgTZ, 1, 10000);
				
				if(page != null)
				{
					for(Event event: page.getEvents())
					{
						Set<SourceNotification> sourceNotifications = this.eventService.getEvent(event.getId()).getSourceNotifications();
						for(SourceNotification sn : sourceNotifications)
						{
							fillPersonNotificationList(sn,startDate, endDate, personNotifications);
						}
					}
				}
			}
			
			// Set Return Code
			if(returnCode==null)
			{
				if(personNotifications.size() == 0)
					returnCode = SoapReturnStatus.EMPTY_RESULT_SET;
				else
				{
					returnCode = SoapReturnStatus.OK;
					SoapFindPersonNotification[] not = new SoapFindPersonNotification[0];
					personNotificationList.setPersonNotification(personNotifications.toArray(not));
				}
			}
		}
		catch (Exception e) {
			returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if(organization != null)
			orgId = organization.getId();
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "FindPersonNotifications", returnCode, clientTime, clientIP, clientOSUser, orgId);
		return new FindPersonNotificationsReturn(timestamp, returnCode, personNotificationList);
	}
	
	private SoapReturnStatus checkFindPersonNotificationsSearchParameters(FindPersonNotificationsSearchParameters searchParameters) 
	{
		SoapReturnStatus rc = null;
		Date endDateDate = null;
		Date startDateDate = null;

		boolean checkSearchParameters= (searchParameters==null || 
			(StringUtility.isEmptyString(searchParameters.getEndDate()) 
			&& StringUtility.isEmptyString(searchParameters.getStartDate())));
		
		if(checkSearchParameters)
			rc = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		if(searchParameters == null)
			return rc;
		// Check the Start Date
		if(!StringUtility.isEmptyString(searchParameters.getStartDate()))
			startDateDate=this.getDateFromString(searchParameters.getStartDate());
		if(startDateDate == null)
			rc=SoapReturnStatus.INVALID_START_DATE;
		// Check the End Date
		if(!StringUtility.isEmptyString(searchParameters.getEndDate()))
		{
			endDateDate=this.getDateFromString(searchParameters.getEndDate());
			if(endDateDate==null)
				rc=SoapReturnStatus.INVALID_END_DATE;
		}
		else
			endDateDate = new Date();
		
		// Check the Date Range
		if(endDateDate != null && startDateDate != null)
		{
			if(endDateDate.compareTo(startDateDate) < 0)
				rc=SoapReturnStatus.INVALID_DATE_RANGE;
		}
		return rc;
	}
	
	private void fillPersonNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications)
	{
		fillPersonNotificationsRecursive(sn, startDate, endDate, personNotifications);
	}
	
	
}
