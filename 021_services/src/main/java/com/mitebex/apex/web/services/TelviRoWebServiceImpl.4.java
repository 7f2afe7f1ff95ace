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
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.ResumeEventReturn;
import com.mitebex.apex.web.soap.SoapAttribute;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPerson;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SuspendEventReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected PersonService personService;
    protected EventService eventService;
    protected NotificationService notificationService;
    protected CustomService customService;
    protected OrganizationService organizationService;
    private LicenseComponentRegistry licenseComponentRegistry;
    

    @Override
    public QueryIncidentReturn QueryIncident(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String incidentIdentifier) {
        SoapReturnStatus status = null;
        List events = new ArrayList();
        
        status = this.validateCompany(company.trim());
        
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
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_INCIDENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                events = this.eventService.getEventsByIncidentId(incidentIdentifier);

                if ((events != null) && (events.size() != 0)) {
                    status = SoapReturnStatus.OK;
                    
                } else {
                    status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
                
            } catch (Exception e) {               
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "QueryIncident", status, clientTime,
                clientIP, clientOSUser, orgId);
        
        return new QueryIncidentReturn(serverTimestamp, status, events);
    }
    
    
    @Override
    public AddEventReturn AddEvent(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, EventTokens eventTokens) {
        SoapReturnStatus status = null;
        Event event = null;
        
        status = this.validateCompany(company.trim());
        
        // COMPANY_ASSIGNED is not treated as an error for this operation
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

        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }

        Hashtable tokens = new Hashtable();
        if (status == null) {
            for (EventToken token : eventTokens.getEventToken()) {
                if (StringUtility.isEmptyString(token.getName())) {
                    status = SoapReturnStatus.EVENT_TOKEN_NAME_REQUIRED;
                    break;
                } else {
                    if (!StringUtility.isEmptyString(token.getValue())) {
                        tokens.put(token.getName(), token.getValue());
                    }
                }
            }
        }

        if (status == null) {
            long orgId = webServiceUser.getOrganization().getId();

            try {
                 
                event = this.eventService.createEvent();
                MessageTransformer messageTransformer = new MessageTransformer();
                
                event.setSender(webServiceUser.getTargetName());
                event.setCompanyId(orgId);
                event.setCompanyName(organization.getName());
                
                List recipients = new ArrayList();
                
                boolean hasIncedentId = false;
                if (tokens.containsKey("incident_id")) {
                    event.setIncidentId((String) tokens.get("incident_id"));
                    hasIncedentId = true;
                }
                
                Hashtable listTokens = messageTransformer.transformEventDataList(tokens); 
                Hashtable specialTokens = messageTransformer.extractSpecialData(listTokens);
                
                for(String key :(Set<String>) specialTokens.keySet()) {
                    event.getEventCommodity().addData(key, (String)specialTokens.get(key));
                   
                    if (key.equals("domain")) {
                        event.setDomainName((String)specialTokens.get(key));
                    }
                }
                
                messageTransformer.extractRecipientList(listTokens, recipients);
                event.getEventCommodity().addData("recipients", recipients);
                messageTransformer.removeSpecialDataKeys(listTokens);
                
                for (String key : (Set<String>) listTokens.keySet()) {
                    if (((List) listTokens.get(key)).size() == 1) {
                        event.getEventCommodity().addData(key, (String) ((List) listTokens.get(key)).get(0));
                    } else {
                        event.getEventCommodity().addData(key, (List) listTokens.get(key));
                    }
                }
                
                if ( !hasIncedentId ) {
                    event.setIncidentId(UUID.randomUUID().toString());
                }
                
                event.checkTokens();
                event = this.eventService.attachEvent(event);
                
                if (!hasIncedentId) {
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
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddEvent", status,
                clientTime, clientIP, clientOSUser, orgId);
        
        if (event != null) {
            return new AddEventReturn(serverTimestamp, status, event.getId(), event.getIncidentId());
        } else {
            return new AddEventReturn(serverTimestamp, status, -1L, "-1");
        }
    }


    @Override
    public SuspendEventReturn SuspendEvent(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, Long eventIdentifier) {
        SoapReturnStatus status = this.hasExtendedLicensing();
        status = this.validateCompany(company.trim());
        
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

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {               
            try {
                Event event = eventService.getEvent(eventIdentifier);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.ACTIVE) {
                    status = SoapReturnStatus.EVENT_NOT_ACTIVE;
                } else {
                    eventService.suspendEvent(eventIdentifier, user);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "SuspendEvent", status, 
                clientTime, clientIP, clientOSUser, orgId);

        return new SuspendEventReturn(serverTimestamp, status);
    }
    
    
    @Override
    public ResumeEventReturn ResumeEvent(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, Long eventIdentifier) {
        SoapReturnStatus status = this.hasExtendedLicensing();
        status = this.validateCompany(company.trim());
        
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

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                Event event = eventService.getEvent(eventIdentifier);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.SUSPENDED) {
                    status = SoapReturnStatus.EVENT_NOT_SUSPENDED;
                } else {
                    eventService.resumeEvent(eventIdentifier, user);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "ResumeEvent", status, 
                clientTime, clientIP, clientOSUser, orgId);

        return new ResumeEventReturn(serverTimestamp, status);
    }


    @Override
    public FindPersonsReturn FindPersons(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, PersonSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        Collection soapPersons = new ArrayList();
        
        status = this.validateCompany(company.trim());
        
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

        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                if (searchParameters != null) {
                    List attributes = new ArrayList();
                    List attributeIds = new ArrayList();
    
                    // get attribute id's from name/value soap attribute
                    if (searchParameters.getAttribute() != null) {
                        for (SoapAttribute attribute1 : searchParameters.getAttribute()) {
                            Attribute attr = this.customService.getAttributeByCategoryAndValue(attribute1.getName(), attribute1.getValue());
    
                            if(attr == null) {
                                status = SoapReturnStatus.UNDEFINED_ATTRIBUTE;
                                break;
                            }
                            
                            attributes.add(attr);
                            attributeIds.add(String.valueOf(attr.getId()));
                        }
                    }
    
                    List customFieldSearchCriterions = new ArrayList();
                    // build search criteria from the desired custom fields
                    if (searchParameters.getCustomField() != null && status == null) {
                        for (SoapCustomField customField : searchParameters.getCustomField()) {
                            CustomField field = this.customService.getCustomFieldByName(customField.getName());
                            
                            if(field == null) {
                                status = SoapReturnStatus.UNDEFINED_CUSTOM_FIELD;
                                break;
                            }
                            
                            GenericSearchCriterion criterion = new GenericSearchCriterion();
                            criterion.setFieldName("custom_" + field.getId() + ":::" + field.getType());
                            criterion.setValue(customField.getValue());
                            criterion.setOperator(SearchType.EQUALS.toString());
                            
                            customFieldSearchCriterions.add(criterion);
                        }
                    }
    
                    SearchCriterion targetNameCriterion = new BasicSearchCriterionImpl();
                    targetNameCriterion.setSearchFieldName(
                        PersonSearchFieldName.USER_ID.getAccessorName());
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
                        if (!StringUtility.isEmptyString(searchParameters.getTargetName())) {
                            criteria.addSearchCriterion(targetNameCriterion);
                        } else {
                            criteria = criteriaView.getSearchCriteria();
                        }
                        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
    
                        PersonsPage page = this.personService.getPageOfPersons(null, 
                                webServiceUser.getOrganization(), criteria, 
                                criteriaView.getCustomFieldSearchCriteria(), null, null, 
                                null, false, null, paginationSettings);
        
                        for (Person person : page.getPersons()) {
                            soapPersons.add(new SoapPerson(person));
                        }
        
                        if (soapPersons.isEmpty()) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindPersons", status, clientTime, clientIP,
                clientOSUser, orgId);
        
        SoapPerson[] p = new SoapPerson[0];
        
        return new FindPersonsReturn(serverTimestamp, status,
                (SoapPerson[]) soapPersons.toArray(p));
    }
}
