package com.mitebex.apex.web.services;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.services.apia.InboundAPXMLService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.DeleteCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList;
import com.mitebex.apex.web.soap.integrationAgent.APXMLService;
import com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList;
import com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn;
import com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each operation runs its checks in a fixed order, keeps the first failing status, and writes one
 * audit event per call before returning.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
	protected SubscriptionService					subscriptionService;
	protected OrganizationService					organizationService;
	protected MessageService						apiaMessageService;
	private LicenseComponentRegistry					licenseComponentRegistry;
	protected InboundAPXMLService						inboundAPXMLService;

	/**
	 * Deletes one custom holiday, by name, from the caller's organization. Returns OK, or the
	 * status of the first failed check.
	 */
	public DeleteCustomHolidayReturn DeleteCustomHoliday(	String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String holiday)
	{
		SoapReturnStatus	retStatus = hasExtendedLicensing();
		if (retStatus == null)
		{
			retStatus = validateCompany(company.trim());
		}
		WebServiceUser		wUser = null;
		Organization		org = null;
		
		if (retStatus == null)
		{
			// When no company is given and the license is not multi-tenant, the default
			// organization stands in for it.
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				 company = organizationService.getDefaultOrganization().getName();
			}
			wUser = getAuthenticatedWebServiceUser(user, password, company);
			org = organizationService.getOrganizationByName(company);
		}
			
		if (retStatus==null && wUser==null)
		{
			retStatus=SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		// wUser is non-null here, because a null user has already set AUTHENTICATION_ERROR and
		// retStatus is no longer null.
		if (retStatus==null && wUser.isWebserviceDenied(WebServiceRequest.DELETE_CUSTOM_HOLIDAY.getFormattedName()))
		{
			retStatus=SoapReturnStatus.SERVICE_DENIED;
		}
		// The timestamp is parsed whatever the status so the audit event can carry it. An empty
		// timestamp is allowed; only a non-empty one that fails to parse is rejected.
		Date	clientTimestampObj=getDateFromString(clientTimestamp);
		if (retStatus==null && !StringUtility.isEmptyString(clientTimestamp) && clientTimestampObj==null)
		{
			retStatus=SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if (retStatus==null && StringUtility.isEmptyString(holiday))
		{
			retStatus=SoapReturnStatus.NO_HOLIDAY_NAME_SPECIFIED;
		}

		if (retStatus==null)
		{
			try
			{
				List<String>	lstHolidayIds=new ArrayList<String>();
				List<Holiday>	lstCustomHolidays=(List<Holiday>)organizationService.getCustomHolidaysInOrg(org);
				for(Holiday currHoliday:lstCustomHolidays)
				{
					// Names match case-insensitively after trimming the request value. The loop
					// breaks on the first match, so only one holiday is removed even if several
					// share the name.
					if (currHoliday.getName().equalsIgnoreCase(holiday.trim()))
					{
						lstHolidayIds.add(String.valueOf(currHoliday.getId()));
						break;
					}	
				}

				// Remove custom holidays
				if (lstHolidayIds.size()>0)
				{
				     organizationService.removeHolidaysFromOrg(org, lstHolidayIds);
				     retStatus=SoapReturnStatus.OK;
				}
				else
				{
					retStatus=SoapReturnStatus.NO_SUCH_HOLIDAY_IN_ORG;
				}
				
			}
			catch (Exception e)
			{
				retStatus=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}


		// org stays null when an earlier check failed, so the audit event is then recorded without
		// an organization id.
		Long orgId = null;
		if (org != null)
		{
			orgId = org.getId();
		}
		// Every call is audited with its final status, including rejected and failed ones.
		Date serverDate = addNewWebServiceAuditEvent(user,"DeleteCustomHoliday",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		return new DeleteCustomHolidayReturn(serverDate, retStatus);	
	}
	
	/**
	 * Removes a named predicate from a named event domain. Unknown domain and unknown predicate
	 * each get their own status.
	 */
	public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password, String clientTimestamp,	String clientIP,
			String clientOSUser, String company, String eventDomain, String predicate)
	{
		SoapReturnStatus	retStatus = hasExtendedLicensing();
		if (retStatus == null)
		{
			retStatus = validateCompany(company.trim());
		}
		Organization 	organization = null;
        WebServiceUser	wUser = null;
		if (retStatus == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			wUser = getAuthenticatedWebServiceUser(user, password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}

		if (retStatus==null && wUser==null)
		{
			retStatus=SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if (retStatus==null && wUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT_DOMAIN_PREDICATE.getFormattedName()))
		{
			retStatus=SoapReturnStatus.SERVICE_DENIED;
		}
		
		Date	clientTimestampObj=getDateFromString(clientTimestamp);
		if (retStatus==null && !StringUtility.isEmptyString(clientTimestamp) && clientTimestampObj==null)
		{
			retStatus=SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if (retStatus==null && StringUtility.isEmptyString(eventDomain))
		{
			retStatus=SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
		}
		if (retStatus==null && StringUtility.isEmptyString(predicate))
		{
			retStatus=SoapReturnStatus.PREDICATE_NAME_REQUIRED;
		}
		
		if (retStatus==null)
		{
			try
			{
				EventDomain	eventDM;
				Predicate	pred=null;
				eventDM = subscriptionService.getEventDomainByName(eventDomain,company);
				if (eventDM==null)
				{
					retStatus=SoapReturnStatus.INVALID_EVENT_DOMAIN_NAME;
				}
				else
				{
					pred=eventDM.getPredicateByName(predicate);
				}
				// Checked only while retStatus is still null, so INVALID_EVENT_DOMAIN_NAME is not
				// overwritten by INVALID_PREDICATE_NAME.
				if (retStatus==null && pred==null)
				{
					retStatus=SoapReturnStatus.INVALID_PREDICATE_NAME;
				}
				// Remove Predicate from Event Domain
				if (retStatus==null && pred!=null)
				{
					subscriptionService.removeEventDomainPredicateById(eventDM,String.valueOf(pred.getId()));
					retStatus=SoapReturnStatus.OK;
				}
			}
			catch (Exception e)
			{
				retStatus=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		Long orgId = null;
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverDate = addNewWebServiceAuditEvent(user,"DeleteEventDomainPredicate",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		return new DeleteEventDomainPredicateReturn(serverDate, retStatus);	
	}

	/**
	 * Passes each APXML message to the inbound service for the caller's organization and returns
	 * the replies in input order.
	 */
	public SubmitAPXMLReturn SubmitAPXML(	String user, String password, String clientTimestamp, String clientIP,
            								String clientOSUser, String company, APXMLMessageList messages)
	{
		SoapReturnStatus	retStatus = null;
		String				retDescription = null;
		APXMLMessageList	retResponses = new APXMLMessageList();
		Date				clientTimestampObj = null;
		Organization 		organization = null;

        try{
            // If the company is not specified and the license is not
            // multi-tenant, use the default organization.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                 company = organizationService.getDefaultOrganization().getName();
            }
            // Authenticate and validate.
            ValidateReturn vReturn = validate(user, password, clientTimestamp, company);
            organization = organizationService.getOrganizationByName(company);
            clientTimestampObj = vReturn.clientTimestamp;

	        if(vReturn.user.isWebserviceDenied(WebServiceRequest.SUBMIT_APXML.getFormattedName()))
	        {
	            throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);
	        }
	        
			// process and respond
			String[] apxmlMessages = (messages.getApxml() != null ? messages.getApxml() : new String[]{});
			List<String> responses = new ArrayList<String>(apxmlMessages.length);			

			for(String apxml: apxmlMessages)
			{
			    APMessage msg = inboundAPXMLService.process(apxml, vReturn.org, user);
			    // A null reply still adds an empty string, so response i always belongs to input
			    // message i.
			    responses.add(msg != null ? msg.getAPXMLMessage() : "");
			    // Stop processing once a response has a method other than 1.
			    if(msg != null && msg.getMethod() != 1)
			    {
			        break;
			    }
			}
			retStatus=SoapReturnStatus.OK;
			retResponses.setApxml(responses.toArray(new String[]{}));
		}
		catch (ValidateException ex)
		{
			retStatus = ex.status;
			retDescription = ex.description;
		}
		catch (Exception ex)
		{
			retStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			retDescription = ex.getMessage();
		}
		finally {
			// Runs for every outcome. If validate throws, the organization and client timestamp
			// stay null and the audit event is recorded without them.
			Long orgId = null;
			if (organization != null)
			{
				orgId = organization.getId();
			}
			addNewWebServiceAuditEvent(user,"SubmitAPXML",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		}
		SubmitAPXMLReturn ret = new SubmitAPXMLReturn();
		// A null status is reported as UNKNOWN_APPLICATION_ERROR, so the reply always carries a
		// status string.
		ret.setStatus(( retStatus != null ? retStatus.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString()));
		ret.setDescription(retDescription);
		ret.setResponses(retResponses);
		return ret;
	}
	
	/**
	 * Receive APXML for an APIA(or agent).
	 * 
	 * @param user The user name.
	 * @param agentId The name of the Agent you are requesting the message for.
	 */
	public ReceiveAPXMLReturn ReceiveAPXML(	String user, String password, String clientTimestamp, String clientIP,
            				   							String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services)
	{
		SoapReturnStatus	retStatus = null;
		String				retDescription = null;
		APXMLMessageList	retResponses = new APXMLMessageList();
		Date				clientTimestampObj = null;
		Organization 		organization = null;

        try{
            // If the company is not specified and the license is not
            // multi-tenant, use the default organization.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                 company = organizationService.getDefaultOrganization().getName();
            }

            // Authenticate and validate.
            ValidateReturn vReturn = validate(user, password, clientTimestamp, company);
            organization = organizationService.getOrganizationByName(company);
            clientTimestampObj = vReturn.clientTimestamp;

	        if(vReturn.user.isWebserviceDenied(WebServiceRequest.RECEIVE_APXML.getFormattedName()))
	        {
	            throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);
	        }
	        
			// process and respond.
			APXMLService[] arrServices = services.getServices();
			// With no services array nothing is dequeued, and the call still returns OK with an
			// empty response list.
			if(arrServices != null){

				String[]	serviceParam = new String[arrServices.length];

				//turn the array of Services into array of strings that is formatted
				//like so "domain|serviceName".
				for(int i=0; i < arrServices.length; i++){
					// Services are matched as "domain|serviceName"; domain "alerts" and service
					// "pager" become "alerts|pager".
					serviceParam[i] = new String(arrServices[i].getDomain()+"|"+arrServices[i].getServiceName());
				}
				
				// Send the organization Id.
				List<String> msgs = apiaMessageService.dequeue(vReturn.org.getId(), agentId, serviceParam, maxNumReturned);
				
				retResponses.setApxml(msgs.toArray(new String[msgs.size()]));
			}
			retStatus=SoapReturnStatus.OK;
		}
		catch (ValidateException ex)
		{
			retStatus = ex.status;
			retDescription = ex.description;
		}
		catch (Exception ex)
		{
			retStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			retDescription = ex.getMessage();
		}
		finally
		{
			Long orgId = null;
			if (organization != null)
			{
				orgId = organization.getId();
			}
			addNewWebServiceAuditEvent(user,"ReceiveAPXML",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		}

		ReceiveAPXMLReturn ret=new ReceiveAPXMLReturn();
		ret.setStatus((retStatus!=null?retStatus.toString():SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString()));
		ret.setDescription(retDescription);
		ret.setResponses(retResponses);
		return ret;
	}	
	
}
