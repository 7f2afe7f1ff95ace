package com.mitebex.apex.web.services;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.component.hub.MessageTransformer;
import com.mitebex.apex.dao.PersonsPage;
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
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TelviRoWebServiceImpl implements TelviRoWebService {
    private static final Logger logger = Logger.getLogger(TelviRoWebServiceImpl.class);
	
	protected WebServiceHelper webServiceHelper;

    @Override
	public AddEventReturn AddEvent(String user, 
                		           String password, 
                		           String clientTimestamp,
                                   String clientIP, 
                                   String clientOSUser,
                		           String company,
                                   EventTokens eventTokens) {
	    
        String methodName = "AddEvent";
        SoapReturnStatus status = null;
        Event event = null;
        
        status = webServiceHelper.validateCompany(company.trim());
        
        if (status == SoapReturnStatus.COMPANY_ASSIGNED){
            status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && 
        		!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) { 
                company = webServiceHelper.organizationService.getDefaultOrganization().getName(); 
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
                                                                             password, 
                                                                             company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // Validate existence of event tokens
        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }
        
        Hashtable<String,String> tokens = new Hashtable<String,String>();
        
        if (status == null) {
    
            for (EventToken token : eventTokens.getEventToken()) {
                
                // Validate that each event token has a name
                if (StringUtility.isEmptyString(token.getName()) ) {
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
        		event = webServiceHelper.eventService.createEvent();
        		MessageTransformer messageTransformer = new MessageTransformer();
        		
        		event.setSender(webServiceUser.getTargetName());
        		event.setCompanyId(orgId);
        		event.setCompanyName(organization.getName());
        		
                List<String> recipients = new ArrayList<String>();
                
                // Special handling of "incident_id" allows user to provide their own id
                boolean hasIncedentId = false;
                if (tokens.containsKey("incident_id")) {
                    event.setIncidentId(tokens.get("incident_id"));
                    hasIncedentId = true;
                }
                
            	Hashtable<String,List<String>> listTokens = messageTransformer.transformEventDataList(tokens);
            	Hashtable<String,String> specialTokens = messageTransformer.extractSpecialData(listTokens);
            	for(String key : specialTokens.keySet()){
            		event.getEventCommodity().addData(key, specialTokens.get(key));
            		if(key.equals("domain")){
            			event.setDomainName(specialTokens.get(key));
            		}
            	}
        		messageTransformer.extractRecipientList(listTokens, recipients);
        		event.getEventCommodity().addData("recipients", recipients);
        		messageTransformer.removeSpecialDataKeys(listTokens);
        		
        		for(String key : listTokens.keySet()){
        			if(listTokens.get(key).size()==1){
        				event.getEventCommodity().addData(key, listTokens.get(key).get(0));
        			}else{
        				event.getEventCommodity().addData(key, listTokens.get(key));
        			}
        		}
        		
        		
        		if (!hasIncedentId) {
        		    // Temporary unique incident id until the event has an id
        		    event.setIncidentId(UUID.randomUUID().toString());
        		}
        		
        	    event.checkMaxPredicateValueLength();
                event = webServiceHelper.eventService.attachEvent(event);
                
                if (!hasIncedentId) {
                    // Incident id derived from the event id
                    event.setIncidentId("INCIDENT_ID-"+Long.toString(event.getId()));
                }
                // Save event
                webServiceHelper.eventService.persistEvent(event);
                
                // Inject event into queue
                webServiceHelper.notificationService.injectEventMessage(event);
                
                status = SoapReturnStatus.OK;
                
        	} catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) { orgId = organization.getId(); }
        
        // Log the transaction
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
                                                                           methodName, 
                                                                           status, 
                                                                           clientTime, 
                                                                           clientIP, 
                                                                           clientOSUser, 
                                                                           orgId);
        
        // Without an event, return -1 as event id and incident id
        if (event!=null) {
	        return new AddEventReturn(serverTimestamp, 
                    status, 
                    event.getId(), 
                    event.getIncidentId());
        } else {
	        return new AddEventReturn(serverTimestamp, 
	                				  status, 
	                				  -1L, 
	                				  "-1");
        }    
    }
	
    @Override
    public SuspendEventReturn SuspendEvent(String user, 
                                           String password, 
                                           String clientTimestamp,
                                           String clientIP,
                                           String clientOSUser,
                                           String company,
                                           Long eventIdentifier) {
        // Validate company and credentials 
        String methodName = "SuspendEvent";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && 
            	!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) { 
        		company = webServiceHelper.organizationService.getDefaultOrganization().getName(); }
                webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
                                                                        password, 
                                                                        company);
                organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.SUSPEND_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
        	
        	try {
        		
        		Event event = webServiceHelper.eventService.getEvent(eventIdentifier);
        		
        		if (event == null) {
        			status = SoapReturnStatus.EVENT_NOT_FOUND;
        		}
        		else if (event.getStatus() != EventStatus.ACTIVE) {
        			status = SoapReturnStatus.EVENT_NOT_ACTIVE;
        		}
        		else {
        			webServiceHelper.eventService.suspendEvent(eventIdentifier, user);
        			status = SoapReturnStatus.OK;
        		}
        		
        	} catch (Exception e) {
        			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	} 
        }
        
        Long orgId = null;
        if (organization != null) { orgId = organization.getId(); }
        	// Log the transaction
        	Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
                                                                           methodName, 
                                                                           status, 
                                                                           clientTime, 
                                                                           clientIP, 
                                                                           clientOSUser,
                                                                           orgId);
        
            
        return new SuspendEventReturn(serverTimestamp, status);
    }
    
    @Override
    public ResumeEventReturn ResumeEvent(String user, 
                                         String password, 
                                         String clientTimestamp,
                                         String clientIP,
                                         String clientOSUser,
                                         String company,
                                         Long eventIdentifier) {
        
        // Validate company and credentials
        String methodName = "ResumeEvent";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) { 
            if (StringUtility.isEmptyString(company) &&    
            	!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
            	company = webServiceHelper.organizationService.getDefaultOrganization().getName(); 
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
            													     password, 
            													     company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.RESUME_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
	        status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
	    }
        
        if (status == null) {
        	
	    	try {    	
	        		Event event = webServiceHelper.eventService.getEvent(eventIdentifier);
	
	            if (event == null) {
	            	status = SoapReturnStatus.EVENT_NOT_FOUND;
	            }
	            else if (event.getStatus() != EventStatus.SUSPENDED) {
							status = SoapReturnStatus.EVENT_NOT_SUSPENDED;
	            }
	            else {
	            	webServiceHelper.eventService.resumeEvent(eventIdentifier, user);
	            	status = SoapReturnStatus.OK;
	            }
	        		
	    	} catch (Exception e) {
	    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
	    	} 
        }
        
        Long orgId = null;
        if (organization != null) { orgId = organization.getId(); }
            // Log the transaction
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
                                                                               methodName, 
                                                                               status, 
                                                                               clientTime, 
                                                                               clientIP, 
                                                                               clientOSUser, 
                                                                               orgId);
        
        return new ResumeEventReturn(serverTimestamp, status);
    }

    @Override
    public FindPersonsReturn FindPersons(String user,
    		final String password,
    		final String clientTimestamp,
    		String clientIP,
    		String clientOSUser,
    		String company,
    		PersonSearchParameters searchParameters) {
    	final String methodName = "FindPersons";

    	Collection<SoapPerson> soapPersons = new ArrayList<SoapPerson>();

    	SoapReturnStatus status = webServiceHelper.validateCompany(company.trim());
    	WebServiceUser webServiceUser = null;
    	Organization organization = null;

    	if (status == null) {
    		if (StringUtility.isEmptyString(company) && 
            	!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
    			company = webServiceHelper.organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
    				password, 
    				company);

    		organization = 	webServiceHelper.organizationService.getOrganizationByName(company);
    	}

    	if (status == null && webServiceUser == null) {
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}

    	if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSONS.getFormattedName())) {
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}

    	Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

    	if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
    		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	}
    	if (status == null) {
    		try {

    			if (searchParameters != null) {

    				// Check Attributes exist
    				List<String> attributeIds = new ArrayList<String>();
    				if (searchParameters.getAttribute() != null) {
    					
    					for (SoapAttribute attr : searchParameters.getAttribute()) {
    						
    						Attribute attribute = webServiceHelper.customService.getAttributeByCategoryAndValue(organization.getId(), attr.getName(), attr.getValue());
    						if (attribute == null) {
    							status = SoapReturnStatus.UNDEFINED_ATTRIBUTE;
    							break;
    						}
    						attributeIds.add(String.valueOf(attribute.getId()));
    					}
    					
    				}
    				

    				// Check custom fields exist
    				List<GenericSearchCriterion> customFieldSearchCriterions = new ArrayList<GenericSearchCriterion>();
    				if (searchParameters.getCustomField() != null && status == null) {
    					
    					for (SoapCustomField sCustomField : searchParameters.getCustomField()) {
    						CustomField customField = webServiceHelper.customService.getCustomFieldByName(sCustomField.getName());
    						if (customField == null) {
    							status = SoapReturnStatus.UNDEFINED_CUSTOM_FIELD;
    							break;
    						}
    						GenericSearchCriterion criterion = new GenericSearchCriterion();	
    						criterion.setFieldName("custom_" + customField.getId() + ":::" + customField.getType());
    						criterion.setValue(sCustomField.getValue());
    						criterion.setOperator(SearchType.EQUALS.toString());
    						customFieldSearchCriterions.add(criterion);
    					}
    						
    				}
    				DefaultAdministrativeGroupImpl role = null;
    				if (!StringUtility.isEmptyString(searchParameters.getRoleName()) && organization != null) {
                        role = (DefaultAdministrativeGroupImpl) webServiceHelper.accessService.getAdminGroupByNameAndOrg(searchParameters.getRoleName(), organization);
                        if (role == null){
                            status = SoapReturnStatus.ROLE_INVALID;
                        }
                    }
                    
                    if (status == null) {
    				    PaginationSettings paginationSettings = new PaginationSettings();
                        
                        PersonSearchCriteriaView criteriaView = new PersonSearchCriteriaView(
                                webServiceUser.getOrganization());
                        criteriaView.setSearchCriterionList(customFieldSearchCriterions);
                        criteriaView.setShowAdvancedSearch(true);
                        criteriaView.setCustomAttributeIdList(attributeIds);
                        criteriaView.setSearchLogic(SearchCriteriaLogic.ALL.toString());
                        
                        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
                        if (!StringUtility.isEmptyString(searchParameters.getTargetName())){
                            SearchCriterion targetNameCriterion = new BasicSearchCriterionImpl();
                            targetNameCriterion.setSearchFieldName(PersonSearchFieldName.USER_ID.getAccessorName());
                            targetNameCriterion.setOperator(SearchType.EQUALS);
                            targetNameCriterion.setValue(searchParameters.getTargetName());
                            criteria.addSearchCriterion(targetNameCriterion);
                        } else {
                            criteria = criteriaView.getSearchCriteria();
                        }
                        	
                    	    criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
                    	    
                            PersonsPage page = null;

                            page = webServiceHelper.personService.getPageOfPersons(
                                    null, 
                                    webServiceUser.getOrganization(), 
                                    criteria, 
                                    criteriaView.getCustomFieldSearchCriteria(), 
                                    null, 
                                    null, 
                                    null, 
                                    false, 
                                    role, 
                                    paginationSettings, 
                                    false);
    
                            for (Person person : page.getPersons()) {
                                soapPersons.add(new SoapPerson(person));
                            }
                    
                        if (soapPersons.isEmpty()) {
                            status = SoapReturnStatus.EMPTY_RESULT_SET;
                        }
                        else {
                            status = SoapReturnStatus.OK;
                        }
                    }

    			} else {
    				status = SoapReturnStatus.EMPTY_RESULT_SET;
    			}

    		}  catch (Exception e) {
    			logger.error(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString(), e);
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}

    	Long orgId = null;
    	if (organization != null) { orgId = organization.getId(); }
    	// Log the transaction
    	Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
    			methodName, 
    			status, 
    			clientTime, 
    			clientIP, 
    			clientOSUser, 
    			orgId);

    	return new FindPersonsReturn(serverTimestamp, status, soapPersons.toArray(new SoapPerson[soapPersons.size()]));
    }

    
}
