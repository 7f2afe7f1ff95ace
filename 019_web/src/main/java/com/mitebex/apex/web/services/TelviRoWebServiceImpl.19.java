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
import com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn;
import com.mitebex.apex.web.soap.DeleteDynamicTeamReturn;
import com.mitebex.apex.web.soap.EventPredicateItem;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters;
import com.mitebex.apex.web.soap.ImportScriptPackagesReturn;
import com.mitebex.apex.web.soap.PredicateDetails;
import com.mitebex.apex.web.soap.SoapFindPersonNotification;
import com.mitebex.apex.web.soap.SoapPersonNotificationList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdatedEventsSearchParameters;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements the web service operations: importing script packages, adding event
 * domain predicates, deleting dynamic teams, and finding updated events and person
 * notifications, among others.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
    
    protected WebServiceHelper webServiceHelper;

    ////////////////////////////////////////////////////////////////////////////////////////////
    /////////////                          ImportScriptPackages()                 //////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public com.mitebex.apex.web.soap.ImportScriptPackagesReturn ImportScriptPackages(
        String user, 
        String password, 
        String companyName,
        String clientTimestamp, 
        String clientIP, 
        String clientOSUser, 
        String scriptPackageExport) {
        
        String methodName = "ImportScriptPackages";
        SoapReturnStatus status = null;
        
        WebServiceUser webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, companyName);
        if (webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
            && clientTime == null) { 
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && scriptPackageExport == null) {
            status = SoapReturnStatus.MISSING_SCRIPT_EXPORT;
        }
        
        Organization organization = webServiceHelper.organizationService.getOrganizationByName(companyName);
        
        if (status == null) {
            // Dump string to file for ScriptPackage's importScriptPackages method to consume.
            try {
                File exportFile = File.createTempFile("WS_", "ImportScriptPackages");
                FileOutputStream exportStream = new FileOutputStream(exportFile);
                OutputStreamWriter exportWriter = new OutputStreamWriter(exportStream, "UTF-16");

                try {
                    exportWriter.write(scriptPackageExport);
                    exportWriter.flush();

                    boolean success = webServiceHelper.scriptPackageService.importScriptPackages(organization, new FileInputStream(exportFile));

                    if (status == null && !success) {
                        status = SoapReturnStatus.SCRIPT_EXPORT_FAILED;
                    } 
                } finally {
                    exportStream.close();
                    exportWriter.close();
                    exportFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        if (status == null) {
            status = SoapReturnStatus.OK;
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                                                    user, 
                                                    "ImportScriptPackages", 
                                                    (SoapReturnStatus)status, 
                                                    clientTime, 
                                                    clientIP, 
                                                    clientOSUser, 
                                                    organization.getId());
        return new com.mitebex.apex.web.soap.ImportScriptPackagesReturn(serverTimestamp, status);
    }

    @Override
    public com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp, 
            String clientIP, String clientOSUser, String company, String domain, com.mitebex.apex.web.soap.PredicateDetails predicateDetails) {
        
        String methodName = "AddEventDomainPredicates";
        SoapReturnStatus status = null;
        EventDomain eventDomain = null;
        
        status = webServiceHelper.validateCompany(company);
        
        Organization organization = null;
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        Date clientTime = null;
        CustomType predicateType = null;
        
        if (status == null) { // Get Auth info for audit log
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT_DOMAIN_PREDICATES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) { 
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && StringUtility.isEmptyString(domain)) {
            status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
        }
        
        if (organization != null) {
            orgId = organization.getId();
        }
        
        if (status == null) {
            eventDomain = webServiceHelper.subscriptionService.getEventDomainByName(domain, orgId.longValue());
        }
        
        if (status == null && eventDomain == null) {
            status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
        }
        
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
        
        if (status == null) { 
            if (!predicateDetails.getType().equalsIgnoreCase("LIST") && !predicateDetails.getType().equalsIgnoreCase("TEXT")) {
                status = SoapReturnStatus.PREDICATE_TYPE_INVALID;
            }
        }
        
        // Assign List values if Type is LIST; otherwise ensure list is empty if Type is TEXT and set Type to CustomType STRING
        List<String> predicateValueList = new ArrayList<>();
        if (status == null) {
            if (predicateDetails.getType().equalsIgnoreCase("LIST")) {
                predicateType = CustomType.LIST;
                if (predicateDetails.getList() != null && predicateDetails.getList().getItem() != null) {
                    EventPredicateItem [] items = predicateDetails.getList().getItem();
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
            } else { // Has to be TEXT, stored as CustomType.STRING 
                predicateType = CustomType.STRING;
                if (predicateDetails.getList() != null && predicateDetails.getList().getItem() != null) {
                    EventPredicateItem [] items = predicateDetails.getList().getItem();
                    for (EventPredicateItem item : items) {
                        if (!StringUtility.isEmptyString(item.getValue())) {
                            // List data not allowed for Predicates of Type STRING
                            status = SoapReturnStatus.PREDICATE_VALUE_LIST_NOT_PERMITTED;  
                            break;
                        }
                    }
                }
            }
        }
        
        if (status == null) {
            try {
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
                webServiceHelper.subscriptionService.saveOrUpdateEventDomain(eventDomain);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                                                    user, 
                                                    "AddEventDomainPredicates", 
                                                    (SoapReturnStatus)status, 
                                                    clientTime, 
                                                    clientIP, 
                                                    clientOSUser,
                                                    orgId);
        return new com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn(serverTimestamp, status);
    }

    @Override
    public com.mitebex.apex.web.soap.DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp, 
            String clientIP, String clientOSUser, String company, String teamName)
    {
        String methodName = "DeleteDynamicTeam";
        SoapReturnStatus status = null;
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        status = webServiceHelper.validateCompany(company);
        
        if (status == null)
        {
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        }
        
        if (status == null && webServiceUser == null) 
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DYNAMIC_TEAM.getFormattedName())) 
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
            && clientTime == null) 
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
  
        DynamicTeam dynamicTeam = null;
        if (status == null)
        {
            Collection<DynamicTeam> dynamicTeams = webServiceHelper.dynamicTeamService.getDynamicTeams(organization);
            if (!dynamicTeams.isEmpty()) {
                Iterator<DynamicTeam> iterator = dynamicTeams.iterator();
                while (iterator.hasNext()) {
                    DynamicTeam eachDynamicTeam = iterator.next();
                    if (eachDynamicTeam.getTargetName().equalsIgnoreCase(teamName)) {
                        dynamicTeam = eachDynamicTeam;
                        break;
                    }
                }
            }
            if (dynamicTeam == null) {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
        }
        
        if (status == null) 
        {
            try {
                webServiceHelper.dynamicTeamService.deleteDynamicTeam(dynamicTeam);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                                                    user, 
                                                    "DeleteDynamicTeam", 
                                                    (SoapReturnStatus)status, 
                                                    clientTime, 
                                                    clientIP, 
                                                    clientOSUser,
                                                    orgId);
        return new com.mitebex.apex.web.soap.DeleteDynamicTeamReturn(serverTimestamp, status);
    }
    
    @Override
    public com.mitebex.apex.web.soap.FindEventsReturn FindUpdatedEvents(
            String user, 
            String password, 
            String clientTimestamp,
            String clientIP, 
            String clientOSUser, 
            String company, 
            com.mitebex.apex.web.soap.UpdatedEventsSearchParameters searchParameters) {
        
        String methodName = "FindUpdatedEvents";
        SoapReturnStatus status = null;
        List<Event> eventList = new ArrayList<Event>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try{
        
        status = webServiceHelper.validateCompany(company);
        
        if (status == null)
        {
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        }
        
        if (status == null && webServiceUser == null) 
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_UPDATED_EVENTS.getFormattedName())) 
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
            && clientTime == null) 
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
  
        if (status == null) 
        {
            status = webServiceHelper.checkFindUpdatedEventsParameters(searchParameters);
        } 

        if (status == null) 
        {
            Date startDate = webServiceHelper.getDateFromString(searchParameters.getStartDate());
            Date endDate = webServiceHelper.getDateFromString(searchParameters.getEndDate());
            
            List<SearchCriterion> searchList = null;
            //if incidentIdentifier is not empty, add this to the search list
            if (searchParameters.getIncidentIdentifier() != null && !searchParameters.getIncidentIdentifier().isEmpty())
            {
                searchList = new ArrayList<>();
                SearchCriterion incidentIdCriterion = new BasicSearchCriterionImpl();
                incidentIdCriterion.setSearchFieldName("incidentId");
                incidentIdCriterion.setOperator(SearchType.EQUALS);
                incidentIdCriterion.setValue(searchParameters.getIncidentIdentifier());
                incidentIdCriterion.setIsCaseInsensitive(false);
                searchList.add(incidentIdCriterion);
            }
                
            List<Date> dateList = new ArrayList<>();
            if (startDate != null)
            {
                dateList.add(startDate);
            } 
            if (endDate != null) 
            {
                dateList.add(endDate);
            }
            else
            {
                dateList.add(new Date());
            }
    
            TimeZone timezone = webServiceHelper.organizationService.getOrgTimeZoneByOrgIdName(webServiceUser.getOrganization().getId(), "GMT").getTimeZone();
            
            // get Event Page, add all the events to the event list and filter their string data
            EventDAO.EventsPage eventPage = webServiceHelper.getPageOfEventActivity(organization.getId(), searchList, dateList, "creationDate", true, timezone, 1, 10000);
            eventList.addAll(eventPage.getEvents());
            for (Event event : eventList) {
                event.filterStringData();
            }
        }
            
        if (status == null) 
        {
            if (eventList.size() == 0) {
                status = SoapReturnStatus.EMPTY_RESULT_SET;
            } else {
                status = SoapReturnStatus.OK;
            }
            
        }
        } catch (Exception e)
        {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                user, 
                "FindUpdatedEvents", 
                (SoapReturnStatus)status, 
                clientTime, 
                clientIP, 
                clientOSUser,
                orgId);
        
        return new com.mitebex.apex.web.soap.FindEventsReturn(serverTimestamp, status, eventList);
    }

    @Override
    public com.mitebex.apex.web.soap.FindPersonNotificationsReturn FindPersonNotifications(
            String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters searchParameters) {
        
        String methodName = "FindPersonNotifications";
        SoapReturnStatus status = null;
        SoapPersonNotificationList notificationList = new SoapPersonNotificationList();
        List<SoapFindPersonNotification> notifications = new ArrayList<SoapFindPersonNotification>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try {
            status = webServiceHelper.validateCompany(company);
            
            if (status == null)
            {
                webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
                organization = webServiceHelper.organizationService.getOrganizationByName(company);
                clientTime = webServiceHelper.getDateFromString(clientTimestamp);
            }
            
            if (status == null && webServiceUser == null) 
            {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
            
            if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSON_NOTIFICATIONS.getFormattedName())) 
            {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
            
            if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) 
            {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
      
            if (status == null) 
            {
                status = webServiceHelper.checkFindPersonNotificationsSearchParameters(searchParameters);
            }
            
            // Date range is optional; a missing end date defaults to now.
            if (status == null) {
                
                Date startDate = webServiceHelper.getDateFromString(searchParameters.getStartDate());
                Date endDate = webServiceHelper.getDateFromString(searchParameters.getEndDate());
                List<Date> dateList = new ArrayList<>();
                if (startDate != null) {
                    dateList.add(startDate);
                } 
                if (endDate != null) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                TimeZone timezone = webServiceHelper.organizationService.getTimeZoneByName("GMT");
                
                // Get Event Page for the date range and collect person notifications from each event's source notifications.
                EventDAO.EventsPage eventPage = webServiceHelper.getPageOfEventActivity(organization.getId(), dateList, "creationDate", true, timezone, 1, 10000);
                if (eventPage != null) {
                    for (Event event : eventPage.getEvents()) {
                        Set<SourceNotification> sourceNots = webServiceHelper.eventService.getEvent(event.getId()).getSourceNotifications();
                        for (SourceNotification sourceNot : sourceNots) {
                            webServiceHelper.fillPersonNotificationList( sourceNot, startDate, endDate, notifications);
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
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                user, 
                "FindPersonNotifications", 
                (SoapReturnStatus)status, 
                clientTime, 
                clientIP, 
                clientOSUser,
                orgId);
        
        return new com.mitebex.apex.web.soap.FindPersonNotificationsReturn(serverTimestamp, status, notificationList);
    }

}
