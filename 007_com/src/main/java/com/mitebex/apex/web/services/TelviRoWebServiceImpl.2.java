package com.mitebex.apex.web.services;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.component.hub.MessageTransformer;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.search.GenericSearchCriterion;
import com.mitebex.apex.web.search.PersonSearchCriteriaView;
import com.mitebex.apex.web.soap.AddEventReturn;
import com.mitebex.apex.web.soap.EventToken;
import com.mitebex.apex.web.soap.EventTokens;
import com.mitebex.apex.web.soap.FindPersonsReturn;
import com.mitebex.apex.web.soap.PersonSearchParameters;
import com.mitebex.apex.web.soap.ResumeEventReturn;
import com.mitebex.apex.web.soap.SoapAttribute;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPerson;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SuspendEventReturn;
import com.mitebex.apex.web.soap.UpdateEventReturn;
import com.mitebex.apex.web.soap.UpdateIncidentReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected PersonService personService;
    protected EventService eventService;
    protected NotificationService notificationService;
    protected CustomService customService;
    protected OrganizationService organizationService;

    private LicenseComponentRegistry licenseComponentRegistry;

    /**
     * Adds a new event to the system.
     * <p>
     * Data is provided as token pairs, using a name/value construct. Tokens with an empty
     * value are ignored.
     * </p>
     * 
     * Returns the event identifier as the {@code eventId}. If no event could be created
     * for this request, then the {@code eventId} will be <i>-1</i>.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */
    @Override
    public AddEventReturn AddEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, EventTokens eventTokens) {
        
        String methodName = "AddEvent";
        SoapReturnStatus status = null;
        Event event = null;

        status = validateCompany(company.trim());

        if (status == SoapReturnStatus.COMPANY_ASSIGNED) {
            status = null;
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(timestamp);
        if (!StringUtility.isEmptyString(timestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }

        Hashtable<String, String> tokens = new Hashtable<String, String>();
        if (status == null) {
            for (EventToken token : eventTokens.getEventToken()) {
                if (StringUtility.isEmptyString(token.getName())) {
                    status = SoapReturnStatus.EVENT_TOKEN_NAME_REQUIRED;
                    break;
                }
                
                if (!StringUtility.isEmptyString(token.getValue())) {
                    tokens.put(token.getName(), token.getValue());
                }
            }
        }

        if (status == null) {
            long orgId = webServiceUser.getOrganization().getId();
            try {
                event = eventService.createEvent();
                MessageTransformer transformer = new MessageTransformer();
                
                event.setSender(webServiceUser.getTargetName());
                event.setCompanyId(orgId);
                event.setCompanyName(organization.getName());
                
                List<String> recipients = new ArrayList<String>();
                
                boolean hasIncedentId = false;
                if (tokens.containsKey("incident_id")){
                    event.setIncidentId(tokens.get("incident_id"));
                    hasIncedentId = true;
                }
                
                Hashtable<String, List<String>> listTokens = transformer.transformEventDataList(tokens);
                
                Hashtable<String, String> specialTokens = transformer.extractSpecialData(listTokens);
                
                for (String key : specialTokens.keySet()){
                    event.getEventCommodity().addData(key, specialTokens.get(key));

                    if (key.equals("domain")){
                        event.setDomainName(specialTokens.get(key));
                    }
                }
                
                transformer.extractRecipientList(listTokens, recipients);
                
                event.getEventCommodity().addData("recipients", recipients);
                
                transformer.removeSpecialDataKeys(listTokens);
                
                // single values are stored as plain strings, multiple values as lists
                for (String key : listTokens.keySet()){
                    if (listTokens.get(key).size() == 1){
                        event.getEventCommodity().addData(key,  listTokens.get(key).get(0));
                    }
                    else{
                        event.getEventCommodity().addData(key, listTokens.get(key));
                    }
                }
                
                // temporary incident id until the event id is known
                if (!hasIncedentId){
                    event.setIncidentId(UUID.randomUUID().toString());
                }
                
                event.checkTokens();
                
                event = eventService.attachEvent(event);
                
                if (!hasIncedentId){
                    event.setIncidentId("INCIDENT_ID-" + Long.toString(event.getId()));
                }
                
                eventService.persistEvent(event);
                
                notificationService.injectEventMessage(event);
                
                status = SoapReturnStatus.OK;
                
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        if (event != null) {
            return new AddEventReturn(serverTimestamp, status, event.getId(), event.getIncidentId());
        } else {
            return new AddEventReturn(serverTimestamp, status, -1L, "-1");
        }
    }
    
    /**
     * Suspends an event with the specified identifier. If the event does not exist the status
     * is EVENT_NOT_FOUND; if it is not active the status is EVENT_NOT_ACTIVE.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */    
    @Override
    public SuspendEventReturn SuspendEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, Long eventID) {
        
        String methodName = "SuspendEvent";
        SoapReturnStatus status = hasExtendedLicensing();

        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.SUSPEND_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(timestamp);
        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null){
            try {
                Event event = eventService.getEvent(eventID);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.ACTIVE) {
                    status = SoapReturnStatus.EVENT_NOT_ACTIVE;
                } else {
                    eventService.suspendEvent(eventID, user);
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        return new SuspendEventReturn(serverTimestamp, status);
    }
    
    /**
     * Resumes an event with the specified identifier. If the event does not exist the status
     * is EVENT_NOT_FOUND; if it is not suspended the status is EVENT_NOT_SUSPENDED.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */    
    @Override
    public ResumeEventReturn ResumeEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, Long eventID) {
        
        String methodName = "ResumeEvent";
        SoapReturnStatus status = hasExtendedLicensing();

        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.RESUME_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(timestamp);
        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null){
            try {
                Event event = eventService.getEvent(eventID);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.SUSPENDED) {
                    status = SoapReturnStatus.EVENT_NOT_SUSPENDED;
                } else {
                    eventService.resumeEvent(eventID, user);
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        return new ResumeEventReturn(serverTimestamp, status);
    }

    /**
     * Injects an update message with the given tokens for the selected event.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * @param ipaddress the ip address of the client
     * @param osuser the client's os user
     * @param company company name
     * @param eventID id of the event
     * @param scriptName name of the script handling the update
     * @param eventTokens additional parameters for the event
     * 
     * @return the status and service information of the request
     */
    @Override
    public UpdateEventReturn UpdateEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, Long eventID, String scriptName, EventTokens eventTokens) {
        
        String methodName = "UpdateEvent";     
        Organization organization = null;
        Date clientTime = getDateFromString(timestamp);
        WebServiceUser webServiceUser = null;
        SoapReturnStatus status = validateCompany(company.trim());
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        Event event = eventService.getEvent(eventID);
        if(event == null) {
            status = SoapReturnStatus.EVENT_NOT_FOUND;
        }

        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }
        
        if (status == null) {
            Map<String, List<String>> tokens = new HashMap<String, List<String>>();
            for(EventToken token : eventTokens.getEventToken()) {
                if(!StringUtility.isEmptyString(token.getName()) && !StringUtility.isEmptyString(token.getValue())) {
                    List<String> value = tokens.get(token.getName());
                    if (value == null) {
                        value = new ArrayList<String>(1);
                    }
                    
                    value.add(token.getValue());
                    
                    tokens.put(token.getName(), value);
                }
            }
            
            Map<String, Map<String, List<String>>> eventsTokens = new HashMap<String, Map<String, List<String>>>();
            eventsTokens.put(Long.toString(event.getId()), tokens);
            
            String companyName = company;
            if (organization != null){
                companyName = organization.getName();
            }

            notificationService.injectUpdateEventMessage(event, scriptName, companyName, eventsTokens);
            status = SoapReturnStatus.OK;
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);
        return new UpdateEventReturn(serverTimestamp, status);
    }
    
    /**
     * Injects an update message with the given tokens for the selected incident.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * @param ipaddress the ip address of the client
     * @param osuser the client's os user
     * @param company company name
     * @param incidentIdentifier id of the incident
     * @param scriptName name of the script handling the update
     * @param eventTokens additional parameters for the event
     * 
     * @return the status and service information of the request
     */
    @Override
    public UpdateIncidentReturn UpdateIncident(String user, String password, String timestamp, String ipaddress,
            String osuser, String company, String incidentIdentifier, String scriptName, EventTokens eventTokens) {
        
        String methodName = "UpdateIncident"; 
        Organization organization = null;
        WebServiceUser webServiceUser = null;
        List<Event> events = new ArrayList<Event>();

        SoapReturnStatus status = validateCompany(company.trim());
        
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_INCIDENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(timestamp);
        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            events = eventService.getEventsByIncidentId(incidentIdentifier);
            
            if (events == null || events.isEmpty()){
                status = SoapReturnStatus.UNKNOWN_INCIDENT;
            }
            else{
                Map<String, List<String>> tokens = new HashMap<String, List<String>>();

                Map<String, Map<String, List<String>>> eventsTokens = new HashMap<String, Map<String, List<String>>>();
                
                if (eventTokens != null && eventTokens.getEventToken() != null) {
                    for(EventToken token : eventTokens.getEventToken()) {
                        if(!StringUtility.isEmptyString(token.getName()) && !StringUtility.isEmptyString(token.getValue())) {
                            List<String> value = tokens.get(token.getName());
                            if (value == null) {
                                value = new ArrayList<String>(1);
                            }
                            
                            value.add(token.getValue());
                            
                            tokens.put(token.getName(), value);
                        }
                    }
                }
                
                // incident updates are not bound to a single event
                eventsTokens.put(Long.toString(-1), tokens);
                
                String companyName = company;
                if (organization != null){
                    companyName = organization.getName();
                }

                notificationService.injectUpdateIncidentMessage(incidentIdentifier, scriptName, companyName, eventsTokens);
                status = SoapReturnStatus.OK;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);    
        return new UpdateIncidentReturn(serverTimestamp, status,  events);
    }

    /**
     * Searches the system's persons by target name, or otherwise by custom fields and attributes.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */
    @Override
    public FindPersonsReturn FindPersons(String user, String password, String timestamp, String ipaddress, String osuser, String company, PersonSearchParameters searchParameters) {
        String methodName = "FindPersons";
        SoapReturnStatus status = null;

        Collection<SoapPerson> soapPersons = new ArrayList<SoapPerson>();
        
        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSONS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(timestamp);
        if (!StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null ) {
            try {
                if ( searchParameters != null ) {
                    List<Attribute> attributes = new ArrayList<Attribute>();
                    List<String> attributeIds = new ArrayList<String>();
    
                    if ( searchParameters.getAttribute() != null ) {
                        for (SoapAttribute attribute : searchParameters.getAttribute()) {
                            Attribute attr = customService.getAttributeByCategoryAndValue(attribute.getName(), attribute.getValue());
            
                            if ( attr == null ) {
                                status = SoapReturnStatus.UNDEFINED_ATTRIBUTE;
                                break;
                            }
            
                            attributes.add(attr);
                            attributeIds.add(String.valueOf(attr.getId()));
                        }
                    }
    
                    List<GenericSearchCriterion> customFieldSearchCriterions = new ArrayList<GenericSearchCriterion>();
                    
                    if ( searchParameters.getCustomField() != null && status == null ) {
                        for (SoapCustomField customField : searchParameters.getCustomField()) {
                            CustomField field = customService.getCustomFieldByName(customField.getName());
            
                            if ( field == null ) {
                                status = SoapReturnStatus.UNDEFINED_CUSTOM_FIELD;
                                break;
                            }
            
                            GenericSearchCriterion criterion = new GenericSearchCriterion();
                            criterion.setFieldName("custom_" +field.getId() +":::" + field.getType());
                            criterion.setValue(customField.getValue());
                            criterion.setOperator(SearchType.EQUALS.toString());
            
                            customFieldSearchCriterions.add(criterion);
                        }
                    }
    
    
                    SearchCriterion targetNameCriterion = new BasicSearchCriterionImpl();
                    targetNameCriterion.setSearchFieldName(PersonSearchFieldName.USER_ID.getAccessorName());
                    targetNameCriterion.setOperator(SearchType.EQUALS);
                    targetNameCriterion.setValue(searchParameters.getTargetName());
    
    
                    if (status == null) {
                        PaginationSettings paginationSettings = new PaginationSettings();
    
                        PersonSearchCriteriaView criteriaView = new PersonSearchCriteriaView(webServiceUser.getOrganization());
                        criteriaView.setSearchCriterionList(customFieldSearchCriterions);
                        criteriaView.setShowAdvancedSearch(true);
                        criteriaView.setCustomAttributeIdList(attributeIds);
                        criteriaView.setSearchLogic(SearchCriteriaLogic.ALL.toString());
    
                        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
                        
                        if (!StringUtility.isEmptyString(searchParameters.getTargetName())){
                            criteria.addSearchCriterion(targetNameCriterion);
                        }
                        else {
                            criteria = criteriaView.getSearchCriteria();
                        }
    
                        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
                        PersonsPage page = personService.getPageOfPersons(null, webServiceUser.getOrganization(), criteria, criteriaView.getCustomFieldSearchCriteria(), null, null, null, false, null, paginationSettings);
    
                        for ( Person person : page.getPersons() ) {
                            soapPersons.add(new SoapPerson(person));
                        }
    
                        if ( soapPersons.isEmpty() ) {
                            status = SoapReturnStatus.EMPTY_RESULT_SET;
                        } else {
                            status = SoapReturnStatus.OK;
                        }
                    }
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        SoapPerson[] p = new SoapPerson[0];

        return new FindPersonsReturn(serverTimestamp, status, soapPersons.toArray(p));
    }
}
