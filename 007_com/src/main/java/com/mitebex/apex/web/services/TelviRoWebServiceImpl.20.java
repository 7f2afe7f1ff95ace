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
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.person.PersonNotification;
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
    public AddEventDomainPredicatesReturn AddEventDomainPredicates(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String domain,
            PredicateDetails predicateDetails) {
        final String methodName = "AddEventDomainPredicates";
        SoapReturnStatus status = null;
        EventDomain eventDomain = null;

        status = validateCompany(company);

        Organization organization = null;
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        Date clientTime = null;
        CustomType predicateType = null;

        if (status == null) {
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser
                .isWebserviceDenied(WebServiceRequest.ADD_EVENT_DOMAIN_PREDICATES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && StringUtility.isEmptyString(domain)) {
            status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
        }

        if (organization != null) {
            orgId = organization.getId();
        }

        if (status == null) {
            eventDomain = subscriptionService.getEventDomainByName(domain, orgId.longValue());
        }
        if (status == null && eventDomain == null) {
            status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
        }

        // validation of predicate details
        if (status == null && predicateDetails == null) {
            status = SoapReturnStatus.PREDICATE_DETAILS_REQUIRED;
        }

        if (status == null && StringUtility.isEmptyString(predicateDetails.getName())) {
            status = SoapReturnStatus.PREDICATE_NAME_REQUIRED;
        }

        if (status == null && eventDomain.getPredicateByName(predicateDetails.getName()) != null) {
            status = SoapReturnStatus.PREDICATE_EXISTS;
        }

        if (status == null && StringUtility.isEmptyString(predicateDetails.getType())) {
            status = SoapReturnStatus.PREDICATE_TYPE_REQUIRED;
        }

        if (status == null && !(predicateDetails.getType().equalsIgnoreCase("LIST") 
                                || predicateDetails.getType().equalsIgnoreCase("TEXT"))) {
            status = SoapReturnStatus.PREDICATE_TYPE_INVALID;
        }

        List<String> predicateValueList = new ArrayList<String>();
        if (status == null) {
            if (predicateDetails.getType().equalsIgnoreCase("LIST")) {
                // if type is “LIST”, then the values parameter must have 1 or more valid values 
                predicateType = CustomType.LIST;
                if ((predicateDetails.getList() != null) && (predicateDetails.getList().getItem() != null)) {
                    EventPredicateItem[] items = predicateDetails.getList().getItem();
                    for (EventPredicateItem item : items) {
                        if (!StringUtility.isEmptyString(item.getValue())) {
                            predicateValueList.add(item.getValue());
                        }
                    }
                    if (predicateValueList.size() < items.length) {
                        status = SoapReturnStatus.INVALID_PREDICATE_VALUE;
                    }
                } else {
                    status = SoapReturnStatus.PREDICATE_VALUE_LIST_REQUIRED;
                }

            } else {
                // if type is “TEXT”, then the predicate supports any text string (the values parameter value must NOT have a value)
                predicateType = CustomType.STRING;
                if ((predicateDetails.getList() != null) && (predicateDetails.getList().getItem() != null)) {
                    EventPredicateItem[] items = predicateDetails.getList().getItem();
                    for (EventPredicateItem item : items) {
                        if (!StringUtility.isEmptyString(item.getValue())) {
                            status = SoapReturnStatus.PREDICATE_VALUE_LIST_NOT_PERMITTED;
                            break;
                        }
                    }
                }
            }
        }

        if (status == null) {
            try {
                // create a predicate from the details and add it to the event domain

                Predicate predicate = new PredicateImpl();
                predicate.setName(predicateDetails.getName());
                predicate.setType(predicateType);
                predicate.setImportant(predicateDetails.getImportant());

                if (predicate.getType().equals(CustomType.LIST)) {
                    for (String value : predicateValueList) {
                        PredicateListValue predicateListValue = new PredicateListValueImpl(value);
                        predicate.addListValue(predicateListValue);
                    }
                }
                eventDomain.addPredicate(predicate);
                // update event domain
                subscriptionService.saveOrUpdateEventDomain(eventDomain);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
       }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new AddEventDomainPredicatesReturn(serverTimestamp, status);
    }


    @Override
    @SuppressWarnings("rawtypes")
    public DeleteDynamicTeamReturn DeleteDynamicTeam(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String teamName) {
        final String methodName = "DeleteDynamicTeam";
        SoapReturnStatus status = null;
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;

       status = validateCompany(company);

       if (status == null) {
           webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
           organization = organizationService.getOrganizationByName(company);
           clientTime = getDateFromString(clientTimestamp);
       }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser
                .isWebserviceDenied(WebServiceRequest.DELETE_DYNAMIC_TEAM.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        DynamicTeam dynamicTeam = null;
        if (status == null) {
            Collection<DynamicTeam> dynamicTeams = dynamicTeamService.getDynamicTeams(organization);
            if (!dynamicTeams.isEmpty()) {
                for (DynamicTeam eachDynamicTeam : dynamicTeams) {
                    if (eachDynamicTeam.getTargetName().equalsIgnoreCase(teamName)) {
                        dynamicTeam = eachDynamicTeam;
                        break;
                    }
                }
            }
            if (dynamicTeam == null) {
                // No dynamic team named with the provided team name exists
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
        }

        if (status == null) {
            try {
                dynamicTeamService.deleteDynamicTeam(dynamicTeam);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new DeleteDynamicTeamReturn(serverTimestamp, status);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FindEventsReturn FindUpdatedEvents(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, UpdatedEventsSearchParameters searchParameters) {
        final String methodName = "FindUpdatedEvents";
        SoapReturnStatus status = null;
        List<Event> eventList = new ArrayList<Event>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;

        try {

            status = validateCompany(company);

            if (status == null) {
                webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
                organization = organizationService.getOrganizationByName(company);
                clientTime = getDateFromString(clientTimestamp);
            }

            if (status == null && webServiceUser == null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }

            if (status == null && webServiceUser
                    .isWebserviceDenied(WebServiceRequest.FIND_UPDATED_EVENTS.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }

            if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }

            if (status == null) {
                status = checkFindUpdatedEventsParameters(searchParameters);
            }

            if (status == null) {
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
                List<SearchCriterion> searchList = null;
                if (searchParameters.getIncidentIdentifier() != null && !searchParameters.getIncidentIdentifier().equals("")){
                    searchList = new ArrayList<SearchCriterion>();
                    SearchCriterion incidentIdCriterion = new BasicSearchCriterionImpl();
                    incidentIdCriterion.setSearchFieldName("incidentId");
                    incidentIdCriterion.setOperator(SearchType.EQUALS);
                    incidentIdCriterion.setValue(searchParameters.getIncidentIdentifier());
                    incidentIdCriterion.setIsCaseInsensitive(false);
                    searchList.add(incidentIdCriterion);
                }
                List<Date> dateList = new ArrayList<Date>();
                if (startDate != null) {
                    dateList.add(startDate);
                }
                if (endDate != null ) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                
                TimeZone timezone = organizationService.getOrgTimeZoneByOrgIdName(webServiceUser.getOrganization().getId(), "GMT").getTimeZone();
                
                EventDAO.EventsPage eventPage = getPageOfEventActivity(searchList, dateList, "creationDate", true, timezone, 1, 10000);
                
                eventList.addAll(eventPage.getEvents());
                for (Event event : eventList) {
                    event.filterStringData();   
                }
                
            }

            if (status == null) {
                if (eventList.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                }
            }
        } catch (Exception e) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new FindEventsReturn(serverTimestamp, status, eventList);

    }

    
    private EventDAO.EventsPage getPageOfEventActivity(List<Date> dateList, String sort, boolean isAscending, TimeZone zone, int pageNumber, int pageSize) {
        return getPageOfEventActivity(null, dateList, sort, isAscending, zone, pageNumber, pageSize);
    }
    
    
    
    private EventDAO.EventsPage getPageOfEventActivity(List<SearchCriterion> criteriaList, List<Date> dateList, String sort,
            boolean isAscending, TimeZone zone, int pageNumber, int pageSize) {
    	
    	Map<String, String> entityNames = ArchiveServiceImpl.getRuntimeOnlyEntityNames();
        EventDAO.EventsPage eventsPage = soapEventDAO.getPageOfEventsByDate(criteriaList, dateList, sort, isAscending, pageNumber, pageSize, entityNames);
        return eventsPage;
    }    

    
    
    private SoapReturnStatus checkFindUpdatedEventsParameters(
            UpdatedEventsSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        Date startOfDate = null;
        Date endOfDate = null;
        boolean noSearchParameter = (searchParameters == null)
                || (StringUtility.isEmptyString(searchParameters.getEndDate()) 
                        && StringUtility.isEmptyString(searchParameters.getStartDate())
                        && StringUtility.isEmptyString(searchParameters.getIncidentIdentifier()));

        if (noSearchParameter) {
            return SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
 
        if (!StringUtility.isEmptyString(searchParameters.getStartDate())) {
            startOfDate = getDateFromString(searchParameters.getStartDate());
        }
        if (null == startOfDate) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }

        if (!StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (null == endOfDate) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
        }
        else {
            endOfDate = new Date();
        }

        if (endOfDate != null && startOfDate != null) {
            if (endOfDate.compareTo(startOfDate) < 0) {
                status = SoapReturnStatus.INVALID_DATE_RANGE;
            }
        }
        
        if (searchParameters.getIncidentIdentifier() != null && !searchParameters.getIncidentIdentifier().equals("")){
        	List<Event> eventList = archiveService.getEventsByIncidentId(searchParameters.getIncidentIdentifier());
        	if (eventList == null || eventList.size() == 0){
        		status = SoapReturnStatus.UNKNOWN_INCIDENT;
        	} 

        }
        
        return status;
    }
    
    // Web Service FindPersonNotifications method
    @Override
    @SuppressWarnings("unchecked")
    public FindPersonNotificationsReturn FindPersonNotifications(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company,
            FindPersonNotificationsSearchParameters searchParameters) {
        final String methodName = "FindPersonNotifications";
        SoapReturnStatus status = null;
        SoapPersonNotificationList notificationList = new SoapPersonNotificationList();
        List<SoapFindPersonNotification> notifications = new ArrayList<SoapFindPersonNotification>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;


        try {

            status = validateCompany(company);

            if (status == null) {
                webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
                organization = organizationService.getOrganizationByName(company);
                clientTime = getDateFromString(clientTimestamp);
            }

            if (status == null && webServiceUser == null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }

            if (status == null && webServiceUser
                    .isWebserviceDenied(WebServiceRequest.FIND_PERSON_NOTIFICATIONS.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }

            if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }


            if (status == null) {
                status = checkFindPersonNotificationsSearchParameters(searchParameters);
            }

            if (status == null) {
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
               

                // Build the date range for the event query; an absent end date means now
                List<Date> dateList = new ArrayList<Date>();
                if (startDate != null) {
                    dateList.add(startDate);
                }
                if (endDate != null ) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                
                
                // Use the GMT time zone
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");

                // Use explicit sort field "creationDate", ascending
                EventDAO.EventsPage eventPage = getPageOfEventActivity(dateList, "creationDate", true, timezone, 1, 10000);               
               
                if (eventPage != null){
                	for (Event event: eventPage.getEvents()){
                		Set<SourceNotification> sourceNots = eventService.getEvent(event.getId()).getSourceNotifications();
                		for (SourceNotification sourceNot:sourceNots){
                			fillPersonNotificationList(sourceNot, startDate, endDate, notifications);
                		}
                	}
                }				
            }

            if (status == null) {
                if (notifications.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                    SoapFindPersonNotification[] not = new SoapFindPersonNotification[0];
                    notificationList.setPersonNotification(notifications.toArray(not));
                }
            }
        } catch (Exception e) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new FindPersonNotificationsReturn(serverTimestamp, status, notificationList);
    }

    private SoapReturnStatus checkFindPersonNotificationsSearchParameters(
            FindPersonNotificationsSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        Date startOfDate = null;
        Date endOfDate = null;
        boolean noSearchParameter = (searchParameters == null)
                || (StringUtility.isEmptyString(searchParameters.getEndDate()) 
                        && StringUtility.isEmptyString(searchParameters.getStartDate()));
        
        if (noSearchParameter) {
            return SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
 
        if (!StringUtility.isEmptyString(searchParameters.getStartDate())) {
            startOfDate = getDateFromString(searchParameters.getStartDate());
        }
        if (null == startOfDate) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }

        if (!StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (null == endOfDate) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
        }
        else {
            endOfDate = new Date();
        }

        if (endOfDate != null && startOfDate != null) {
            if (endOfDate.compareTo(startOfDate) < 0) {
                status = SoapReturnStatus.INVALID_DATE_RANGE;
            }
        }
        return status;
    }

    private void fillPersonNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications){
    	fillPersonNotificationsRecursive(sn, startDate, endDate, personNotifications);
    }
    
    @SuppressWarnings("unchecked")
	private void fillPersonNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications){
	   /*
        * Person notifications within the time frame are inserted into the List.
        * Person, device, team and group notifications are searched for children;
        * other notifications are skipped.
        */
	    Set<Notification> notifications = rootNotif.getChildren();
	    
	    if (notifications != null) {
	    	for (Notification notification:notifications) {
	    		NotificationCategory cat = notification.getCategory();

	    		switch (cat) {
	    			case PERSON: {
		    		    if(isWithinDates(notification.getCreationDate(), startDate, endDate)){
							PersonNotification personNot = (PersonNotification)notification;
			    		    personNotifications.add(new SoapFindPersonNotification(personNot));
						}
	    			}
	    			// falls through to search the person notification's children
	    			case DEVICE:
	    			case TEAM:
	    			case GROUP: {
	    			    fillPersonNotificationsRecursive(notification, startDate, endDate, personNotifications);
	    			    break;
	    			}
	    			default: {
        			    break;
        			}
	    		}
	    	}
	    }
    }
}
