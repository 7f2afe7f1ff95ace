package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.CustomAttributes;
import com.mitebex.apex.web.soap.CustomFields;
import com.mitebex.apex.web.soap.DeleteUserReturn;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventStatusList;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.QueryUserReturn;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapFindCustomField;
import com.mitebex.apex.web.soap.SoapFindSupervisor;
import com.mitebex.apex.web.soap.SoapQueryUser;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.WebUserLogin;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;

/**
 * This class serves the SOAP operations. Each operation resolves the company, authenticates the
 * caller, checks whether the operation is denied to that caller, validates the client timestamp
 * and then does its work. Every call, whether it succeeds or fails, ends with an audit row, and
 * the reply carries the server timestamp and status from that row.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
    
    protected PersonService                     personService;
    protected WebServiceUserService             webServiceUserService;
    protected OrganizationService               organizationService;
    protected AccessService                     accessService;
    private LicenseComponentRegistry licenseComponentRegistry;
    protected ArchiveService                    archiveService;

    @Override
    public FindEventsReturn FindEvents(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, EventSearchParameters eventSearchParameters) {
        SoapReturnStatus status = null;
        List events = new ArrayList();
        String datasource;
        
        // A null status means no error so far. Each later step runs only while it is still null,
        // so the first failing check decides the reply.
        status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        datasource = "Runtime";  // default event datasource
                
        if (status==null) {
            // An empty company resolves to the default organization only on a single-tenant
            // licence. Under a multi-tenant licence the empty name goes on to authentication as
            // is.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status==null) {
            if (webServiceUser==null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
        }
        
        if (status==null) {
            if (webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_EVENTS.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
        }
        
        // parse the date parameters
        Date clientTime = getDateFromString(clientTimestamp);
        if (status==null) {
            if (!StringUtility.isEmptyString(clientTimestamp) && clientTime==null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        // check parameters
        if (status==null) {
            status = checkFindEventParameters(eventSearchParameters);
        }
        
        
        if (status == null) {
            try {
            	
            	// The datasource comes from the request here, and checkFindEventParameters has
            	// already limited a non-empty value to Archive or Runtime, ignoring case.
            	datasource = eventSearchParameters.getDatasource();
            	
                // gather search parameters
                List<SearchCriterion> searchList = new ArrayList<SearchCriterion>();
                if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                    SearchCriterion startDateCriterion =  new BasicSearchCriterionImpl();
                    startDateCriterion.setSearchFieldName("creationDate");
                    startDateCriterion.setOperator(SearchType.GREATER_THAN);
                    // The start date has already been confirmed to parse in
                    // checkFindEventParameters, so it is parsed again here rather than passed
                    // along.
                    startDateCriterion.setValue(getDateFromString(eventSearchParameters.getStartDate()));
                    startDateCriterion.setIsCaseInsensitive(false);
                    searchList.add(startDateCriterion);
                }
                
                // always put in an end date criterion
                SearchCriterion endDateCriterion =  new BasicSearchCriterionImpl();
                endDateCriterion.setSearchFieldName("creationDate");
                endDateCriterion.setOperator(SearchType.LESS_THAN);
                if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
                    // the explicit value overrides the default value
                    endDateCriterion.setValue(getDateFromString(eventSearchParameters.getEndDate()));
                }
                else {
                    // end has not been set, so set it to the current date
                    endDateCriterion.setValue(new Date());
                }
                endDateCriterion.setIsCaseInsensitive(false);
                searchList.add(endDateCriterion);
                
                if (eventSearchParameters.getIncidentIdentifier() != null && !eventSearchParameters.getIncidentIdentifier().isEmpty()) {
                    SearchCriterion criterion =  new BasicSearchCriterionImpl();
                    criterion.setSearchFieldName("incidentId");
                    criterion.setOperator(SearchType.EQUALS);
                    criterion.setValue(eventSearchParameters.getIncidentIdentifier());
                    searchList.add(criterion);
                }
                
                List<SearchCriterion> newSearchList = null;
                List<EventActivityPage> eventActivityPageList = new ArrayList<EventActivityPage>();
                // default time zone
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");
                EventStatusList eventStatusList = eventSearchParameters.getEventStatusList();
                // do search by status
                if (eventStatusList != null && eventStatusList.getEventStatus() != null && eventStatusList.getEventStatus().length != 0) {
                    for (int i = 0; i < eventStatusList.getEventStatus().length; i++) {
                        SearchCriterion criterion =  new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName("status");
                        criterion.setOperator(SearchType.EQUALS);
                        criterion.setValue(eventStatusList.getEventStatus()[i]) ;
                        // Each requested status gets its own copy of the shared date and incident
                        // criteria and its own query, and the pages are simply appended. A status
                        // listed twice therefore fetches its events twice, and the events come
                        // back grouped by status in the order requested.
                        newSearchList = new ArrayList<SearchCriterion>(searchList);
                        newSearchList.add(criterion);
                        
                        // Only this one page is read for each query. Rows beyond what it returns
                        // are not collected.
                        EventActivityPage eventActivityPage = archiveService.getPageOfEventActivity(-1L, newSearchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource);
                        
                        if (eventActivityPage != null) {
                            eventActivityPageList.add(eventActivityPage);
                        }
                    }
                }
                else {
                    // no status
                    EventActivityPage eventActivityPage = archiveService.getPageOfEventActivity(-1L, searchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource) ;
                    
                    if (eventActivityPage != null) {
                        eventActivityPageList.add(eventActivityPage);
                    }
                }
                
                for (EventActivityPage page : eventActivityPageList) {
                    List<ActivityReportRow> activityReportRowList = new ArrayList<ActivityReportRow>();
                    activityReportRowList = page.getActivityReportRows();
                    for (ActivityReportRow row : activityReportRowList) {
                        // An event id that does not parse as a long throws, and the catch below
                        // turns that into UNKNOWN_APPLICATION_ERROR for the whole request.
                        events.add(archiveService.getEvent(Long.parseLong(row.getEventId())));
                    }
                }
                
                // A search that succeeds but matches nothing is reported as EMPTY_RESULT_SET, not
                // OK.
                if (events.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
                else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception exc) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The audit row is written for every outcome, including authentication and validation
        // failures. The organization id stays null when the lookup never ran or found nothing.
        Long orgId = null;
        if (organization!=null) {
            orgId = organization.getId();
        }

        // Add new audit event row
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "FindEvents", status, clientTime, clientIP, clientOSUser, orgId);
        FindEventsReturn findEventsReturn = new FindEventsReturn(serverTimestamp, status, events);
        return findEventsReturn;
    }
    
	/**
	 *  checks the event search parameters for bad data (start before end, bad dates, unknown states or incident)
	 */
	private SoapReturnStatus checkFindEventParameters(
			EventSearchParameters eventSearchParameters) {
		
        SoapReturnStatus status = null;

        Date startOfDate = null;
        Date endOfDate = null;
       
        // If the parameters are null, this returns early, which is what makes the later calls on
        // eventSearchParameters reachable only with a non-null object. A datasource on its own
        // does not count as a search parameter.
        boolean noSearchParameter = eventSearchParameters == null || 
								   (StringUtility.isEmptyString(eventSearchParameters.getEndDate()) &&
		 					        StringUtility.isEmptyString(eventSearchParameters.getStartDate()) && 
		 					        StringUtility.isEmptyString(eventSearchParameters.getIncidentIdentifier()) && 
		 					       (eventSearchParameters.getEventStatusList() == null || eventSearchParameters.getEventStatusList().getEventStatus().length == 0));
       
        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            	
            return status;
        } else if (status==null) {
	       if (!StringUtility.isEmptyString(eventSearchParameters.getDatasource())) {
	       		// Only Archive and Runtime, in any case, are accepted as datasources.
	       		if (!(eventSearchParameters.getDatasource().equalsIgnoreCase("Archive") || eventSearchParameters.getDatasource().equalsIgnoreCase("Runtime"))) {
	       			status = SoapReturnStatus.INVALID_EVENT_DATASOURCE;
	       		}
	       }
        }
       
        if (status==null) {
            if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                // start date is specified
                startOfDate = this.getDateFromString(eventSearchParameters.getStartDate());
                if (startOfDate==null) {
                    status = SoapReturnStatus.INVALID_START_DATE;
                }
            }
        }
        
        // This runs even after an earlier error, but it only sets a status while none is set, so
        // the first error is kept. With no end date the range ends now, so a start date in the
        // future gives INVALID_DATE_RANGE.
        if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
            endOfDate = this.getDateFromString(eventSearchParameters.getEndDate());
            if (status==null && endOfDate==null) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
       	} else { // no end date given, so end the range at the current date
       		endOfDate = new Date();
       	}
        
        if (status==null) {
            if (endOfDate!=null && startOfDate!=null) {
                // both start date and end date are known, make sure end date is not before start date
                if (endOfDate.compareTo(startOfDate) < 0) {
                    status = SoapReturnStatus.INVALID_DATE_RANGE;
                }
            }
        }
       
       if (status==null) {
           // check valid state
           if (eventSearchParameters.getEventStatusList()!=null) {
        	   // Make a list of the valid EventStatus names, plus the outside world name for TERMINATED_EXTERNAL
               List<String> eventStatus = new ArrayList<String>();
               for (EventStatus es: EventStatus.values()) {
                   eventStatus.add(es.toString());
               }
               // Callers may use TERMINATED_EXTERNALLY as well as every EventStatus name, and
               // matching ignores case.
               eventStatus.add("TERMINATED_EXTERNALLY");
               // loop through supplied status list, to make sure each one is a member of the valid list
               for (int i=0; i<eventSearchParameters.getEventStatusList().getEventStatus().length; i++) {
                   boolean isValidStatus = false;
                   for (Object obj: eventStatus) {
                       if (obj.toString().equalsIgnoreCase(eventSearchParameters.getEventStatusList().getEventStatus()[i])) {
	                       		// If it's the added item, translate it to the actual EventStatus name
	                       		if (obj.toString().equalsIgnoreCase("TERMINATED_EXTERNALLY")) {
	                       			// This writes back into the caller's status array, replacing
	                       			// the outside name TERMINATED_EXTERNALLY with the internal
	                       			// TERMINATED_EXTERNAL. FindEvents builds its status criteria
	                       			// from this same array afterwards, so this check must run
	                       			// before the search is built.
	                       			eventSearchParameters.getEventStatusList().getEventStatus()[i] = "TERMINATED_EXTERNAL";
	                       		}
	                           isValidStatus = true;
	                           break;
                       }
                   }
                   if (!isValidStatus) {
                       status = SoapReturnStatus.INVALID_STATE_LIST;
                       break;
                   }
               }
               
           }
       }
       
       if (status == null) {
    	   if (eventSearchParameters.getIncidentIdentifier() != null && !eventSearchParameters.getIncidentIdentifier().isEmpty()) {
    		   // The incident must already have at least one event in the archive service,
    		   // whichever datasource was requested.
    		   List<?> eventList = archiveService.getEventsByIncidentId(eventSearchParameters.getIncidentIdentifier());
    	
	            if (eventList == null || eventList.size() == 0) {
	       			status = SoapReturnStatus.UNKNOWN_INCIDENT;
	       		}
    	   }
       }
       
       return status;
	}
    
    @Override
    public QueryUserReturn QueryUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName) {
        
        SoapReturnStatus status = null;
        SoapQueryUser soapQueryUser=null;
        status  = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status==null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status==null) {
            if (webServiceUser==null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
        }
        
        if (status==null) {
            if (webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_USER.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
        }
        
        // parse the date parameters
        Date clientTime = getDateFromString(clientTimestamp);
        if (status==null) {
            if (!StringUtility.isEmptyString(clientTimestamp) && clientTime==null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        // Users are looked up by target name only within the caller's organization.
        if (status==null) {
            
            // Get user
            Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
            
            
            if(person == null) {
                status = SoapReturnStatus.UNKNOWN_USER;              
            } else {
                try {
                    
                    soapQueryUser = new SoapQueryUser();
                    soapQueryUser.setActive(person.isActive());
                    soapQueryUser.setHasMobileAccess(person.getHasMobileAccess());
                    soapQueryUser.setExternallyOwned(person.isExternallyOwned());
                    soapQueryUser.setFirstName(person.getFirstName());
                    soapQueryUser.setLastName(person.getLastName());
                    
                    // The phone login is copied only when the person has one.
                    if (person.getPhoneLogin()!=null) {
                        soapQueryUser.setPhoneLogin(person.getPhoneLogin());
                    }
                    
                    soapQueryUser.setWebUserLogin(new WebUserLogin(person.getWebLogin(), person.getWebCredentialType()));
                    soapQueryUser.setLanguage(person.getPreferredLanguage().getLanguage().getName());
                    soapQueryUser.setTimeZone(person.getPreferredTimezone().getTimeZone().getName());
                    soapQueryUser.setTargetName(person.getTargetName());
                    
                    int i = 0;
                    // Each array is sized from its collection and filled while iterating that same
                    // collection, with i counting the slots.
                    SoapFindSupervisor supervisorArray[] = new SoapFindSupervisor[person.getSupervisors().size()];
                    
                    for (Person supervisor : person.getSupervisors()) {
                        supervisorArray[i] = new SoapFindSupervisor(supervisor.getTargetName());
                        i++;
                    }
                    soapQueryUser.setSupervisors(supervisorArray);
                    
                    soapQueryUser.setSite(person.getCurrentSite().getName());
                    Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
                    SoapRole roles[] = new SoapRole[adminGroupList.size()];
                    
                    i = 0 ;
                    for(AdministrativeGroup adminGroup : adminGroupList) {
                        roles[i] = new SoapRole();
                        roles[i].setName(adminGroup.getName());
                        i++;
                    }
                    soapQueryUser.setRoles(roles);
                  
                    i = 0 ;
                    // Every custom field of the person's organization appears in the reply. A
                    // field with no value for this person is sent without a value.
                    SoapFindCustomField customFieldsArray[] = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
                    for(CustomField attribute : person.getOrganization().getCustomFields()){
                    	customFieldsArray[i] = new SoapFindCustomField();
                        customFieldsArray[i].setName(attribute.getName());
                        Long customFieldId =  attribute.getId();
                        if (person.getCustomValueForFieldId(customFieldId)!=null) {
                            customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
                        }
                        i++;                  	
                    }
                    soapQueryUser.setCustomFields(new CustomFields(customFieldsArray));
                    
                    i = 0 ;
                    SoapCustomAttribute attributesArray[] = new SoapCustomAttribute[person.getCustomAttributes().size()];
                    for(Attribute attribute : person.getCustomAttributes()){
                		attributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
                        i++;                  	
                    }
                    soapQueryUser.setCustomAttributes(new CustomAttributes(attributesArray));

                    status = SoapReturnStatus.OK;
                    
                } catch (Exception exc) {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            }
        }
        
        Long orgId = null;
        if (organization!=null) {
            orgId = organization.getId();
        }
        
        // Add new audit event row
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "QueryUser", status, clientTime, clientIP, clientOSUser, orgId);
        QueryUserReturn queryUserreturn = new QueryUserReturn(serverTimestamp, status, soapQueryUser);
        return queryUserreturn;
        
    }
    
    @Override
    public DeleteUserReturn DeleteUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName) {
    
        SoapReturnStatus status = null;
        status  = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status==null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        
        if (status==null) {
            if (webServiceUser==null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
        }
        
        if (status==null) {
            if (webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_USER.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
        }
        
        // parse the date parameters
        Date clientTime = getDateFromString(clientTimestamp);
        if (status==null) {
            if (!StringUtility.isEmptyString(clientTimestamp) && clientTime==null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        if (status==null) {
            
            // Get user
            Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());

            // If no Person matches the target name, the target may still be a web service user.
            // Only recipients in the WEB_SERVICE_USER category are deleted, and that category
            // check is what makes the cast below hold.
            if(person == null) {
                
                // check if it's a WebServiceUser to delete
                Recipient recipient = accessService.getRecipientByTargetName(webServiceUser.getOrganization(), targetName);
                
                if(recipient == null) {
                    status = SoapReturnStatus.UNKNOWN_USER;
                }
                if(recipient != null) {
                    // A recipient outside the web service user category is reported as an unknown
                    // user, just as if no recipient had been found.
                    if(!recipient.getCategory().equals(RecipientCategory.WEB_SERVICE_USER)) {
                        status = SoapReturnStatus.UNKNOWN_USER;
                    }
                }
                
                if(status == null) {
                    try {              
                        webServiceUserService.deleteWebServiceUser((WebServiceUser)recipient);                                 
                        status = SoapReturnStatus.OK;
                    } catch (Exception exc) {
                        status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                    }
                }
                
            } else {
                try {
                    // don't let supervisor of coverage get deleted
                    for (Group group: person.getCoveragesSupervised()) {
                        // A size of 1 or less means this person is the only supervisor of the
                        // coverage. The loop keeps going after a match, but the status stays the
                        // same.
                        if (group.getSupervisors().size() <= 1) {
                            status = SoapReturnStatus.USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP;
                        }
                    }
                    if(status == null) {
                        // guard against removal of the last company admin of a merged account
                        if(person.isCompanyAdmin() && person.isMergedAccount()){
                            if ( personService.findCompanyAdministrators(person, webServiceUser.getOrganization()).size() <= 1)
                                status = SoapReturnStatus.USER_IS_THE_LAST_COMPANY_ADMIN;
                        }
                        // if not merged account but super admin, dont allow for last super admin removal
                        else if(!person.isMergedAccount() && person.isSuperAdmin()){
                            AdministrativeGroup role = accessService.getAdminGroupByNameAndOrg("Super Admin", webServiceUser.getOrganization());
                            if(personService.findPersonsByAdministrativeGroups(person, webServiceUser.getOrganization(), role).size() <= 1)
                                status = SoapReturnStatus.USER_IS_THE_LAST_SUPERADMIN;
                        }
                    }
                    
                    if(status == null) {                  
                    	// Try delete operation, retrying up to 10 times if a lock cannot be acquired
	                    int count = 0;
	                    // This tries the delete up to 10 times, back to back with no pause, and
	                    // only lock failures lead to another try. On the tenth lock failure the
	                    // exception is rethrown to the outer catch and reported as
	                    // UNKNOWN_APPLICATION_ERROR. Any other exception leaves the loop on the
	                    // first attempt.
	                    while(true) {
	                    	count++;
	                    	// Remove Person
		                    try {
		                    	personService.deletePerson(person.getId());
		                    	// deletion succeeded, so set status as okay and leave the loop
		                    	status = SoapReturnStatus.OK;
		                    	break;
		                    }
		                    catch(CannotAcquireLockException cale) {
		                    	if (count >= 10) {
		                    		throw cale;
		                    	}
		                    }
		                    catch(LockAcquisitionException lae) {
		                    	if (count == 10) {
		                    		throw lae;
		                    	}              	
		                    }
		                  }
                    }
                    
                } catch (Exception exc) {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            }
        }     
        
        Long orgId = null;
        if (organization!=null) {
            orgId = organization.getId();
        }
        
        // Add new audit event row
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "DeleteUser", status, clientTime, clientIP, clientOSUser, orgId);
        DeleteUserReturn deleteUserreturn = new DeleteUserReturn(serverTimestamp, status);
        return deleteUserreturn;
    }
}
