package com.mitebex.apex.web.services;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.services.apia.LogMessages;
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

public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected WebServiceHelper webServiceHelper;

    /**
     * Deletes the specified custom holiday in the specified company.
     * 
     * @param	user	The name of the user invoking the web service.
     * @param	password The password of the user invoking the web service.
     * @param	clientTimestamp The time as selected by the client. May be null or empty; a non-empty value
     * that cannot be parsed is rejected.
     * @param 	clientIP The IP address of the client machine.
     * @param	clientOSUser The user name being used on the operating system of the client machine.
     * @param 	company Organization from which the holiday should be removed.
     * @param 	holiday The name of the holiday to be removed.
     *
     * @return	A DeleteCustomHolidayReturn structure containing the serverTimestamp of the audit event
     * and a status (success, invalid credentials, etc.)
     */
    @Override
    public DeleteCustomHolidayReturn DeleteCustomHoliday(String user, String password, String clientTimestamp,
                                                         String clientIP, String clientOSUser, String company,
                                                         String holiday) {

        String methodName = "DeleteCustomHoliday";

        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization org = null;

        if (status == null) {

            // A blank company falls back to the default organization only under a single-tenant
            // license. Under a multi-tenant license the blank name is passed on as is.
            if ((StringUtility.isEmptyString(company))
                    && (!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // Webservice user could not be authenticated
        if ((status == null) && (webServiceUser == null)) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // webServiceUser is non-null here, because a null user has already set
        // AUTHENTICATION_ERROR. Each check runs only while status is still null, so the first
        // failure wins.
        if ((status == null)
                && (webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_CUSTOM_HOLIDAY.getFormattedName()))) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // The timestamp is parsed before any status check, so the audit event records the client
        // time even for rejected requests.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        // An empty or null timestamp is allowed and leaves clientTime null. Only a non-empty value
        // that fails to parse is rejected.
        if ((status == null) && (!StringUtility.isEmptyString(clientTimestamp)) && (clientTime == null)) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ((status == null) && (StringUtility.isEmptyString(holiday))) {
            status = SoapReturnStatus.NO_HOLIDAY_NAME_SPECIFIED;
        }

        if (status == null) {

            try {

                // removeHolidaysFromOrg takes a list of string ids. This list holds at most one
                // entry.
                List<String> holidayIds = new ArrayList<String>();

                List<Holiday> customHolidays = webServiceHelper.organizationService.getCustomHolidaysInOrg(org);

                for (Holiday customHoliday : customHolidays) {

                    // Names are matched case-insensitively against the trimmed input, and the loop
                    // stops at the first match, so at most one holiday id is collected even if
                    // several holidays share the name.
                    if (customHoliday.getName().equalsIgnoreCase(holiday.trim())) {
                        holidayIds.add(String.valueOf(customHoliday.getId()));
                        break;
                    }
                }

                if (holidayIds.size() > 0) {
                    webServiceHelper.organizationService.removeHolidaysFromOrg(org, holidayIds);
                    status = SoapReturnStatus.OK;
                }
                else {
                    status = SoapReturnStatus.NO_SUCH_HOLIDAY_IN_ORG;
                }

            }
            catch (Exception ex) {
                // Any failure during lookup or removal is reported as UNKNOWN_APPLICATION_ERROR.
                // The exception detail is not returned to the caller.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // org stays null when an earlier check failed before lookup, so the audit event is then
        // written without an organization id.
        Long orgId = null;

        if (org != null) {
            orgId = org.getId();
        }

        // An audit event is written for every call, whatever its outcome, and its time is returned
        // to the caller.
        Date serverTimestamp =
                webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteCustomHoliday", status, clientTime,
                        clientIP, clientOSUser, orgId);

        return new DeleteCustomHolidayReturn(serverTimestamp, status);
    }

    /**
     * Deletes the specified event domain predicate in the specified event domain.
     * 
     * @param	user	The name of the user invoking the web service.
     * @param	password The password of the user invoking the web service.
     * @param	clientTimestamp The time as selected by the client. May be null or empty; a non-empty value
     * that cannot be parsed is rejected.
     * @param 	clientIP The IP address of the client machine.
     * @param	clientOSUser The user name being used on the operating system of the client machine.
     * @param 	company The company name used to determine the organization.
     * @param 	eventDomain The name of the event domain holding the predicate.
     * @param 	predicate The name of the predicate to be removed.
     *
     * @return	A DeleteEventDomainPredicateReturn structure containing the serverTimestamp of the audit event
     * and a status (success, invalid credentials, etc.)
     */
    @Override
    public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password,
                                                                       String clientTimestamp, String clientIP,
                                                                       String clientOSUser, String company,
                                                                       String eventDomain, String predicate) {

        String methodName = "DeleteEventDomainPredicate";

        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {

            // Same single-tenant fallback to the default organization as in DeleteCustomHoliday.
            if ((StringUtility.isEmptyString(company))
                    && (!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);

        }

        if ((status == null) && (webServiceUser == null)) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if ((status == null)
                && (webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT_DOMAIN_PREDICATE
                        .getFormattedName()))) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if ((status == null) && (!StringUtility.isEmptyString(clientTimestamp)) && (clientTime == null)) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ((status == null) && (StringUtility.isEmptyString(eventDomain))) {
            status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
        }

        if ((status == null) && (StringUtility.isEmptyString(predicate))) {
            status = SoapReturnStatus.PREDICATE_NAME_REQUIRED;
        }

        if (status == null) {
            try {
                Predicate pred = null;
                // The event domain is looked up using the company name, which may have been
                // replaced by the default organization's name above.
                EventDomain eventDM = webServiceHelper.subscriptionService.getEventDomainByName(eventDomain, company);

                if (eventDM == null) {
                    status = SoapReturnStatus.INVALID_EVENT_DOMAIN_NAME;
                }
                else {
                    pred = eventDM.getPredicateByName(predicate);
                }

                //Predicate not found.
                if ((status == null) && (pred == null)) {
                    status = SoapReturnStatus.INVALID_PREDICATE_NAME;
                }

                if ((status == null) && (pred != null)) { //Predicate found.  Remove it.
                    webServiceHelper.subscriptionService
                            .removeEventDomainPredicateById(eventDM, String.valueOf(pred.getId()));
                    status = SoapReturnStatus.OK;
                }

            }
            catch (Exception ex) {
                // Any failure during lookup or removal is reported as UNKNOWN_APPLICATION_ERROR
                // without detail.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // organization is null when validation failed before lookup, and the audit event then
        // carries no organization id.
        Long orgId = null;

        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp =
                webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteEventDomainPredicate", status, clientTime,
                        clientIP, clientOSUser, orgId);

        return new DeleteEventDomainPredicateReturn(serverTimestamp, status);
    }

    /**
     * <p/>
     * Push APXML messages to TelviRo.
     *
     * @param    user   The name of the user invoking the web service.
     * @param    password The password of the user invoking the web service.
     * @param    clientTimestamp The time as selected by the client.
     * @param    clientIP The IP address of the client machine.
     * @param    clientOSUser The user name being used on the operating system of the client machine.
     * @param    company The company name used to determine the organization.
     * @param    messages The APXML messages to process, in order.
     *
     * @return the response A SubmitAPXMLReturn structure containing the status, a description of any error,
     * and the APXML responses from TelviRo.
     */
    @Override
    public SubmitAPXMLReturn SubmitAPXML(String user, String password, String clientTimestamp, String clientIP,
                                         String clientOSUser, String company, APXMLMessageList messages) {

        // status is assigned on every path through the try/catch below.
        SoapReturnStatus status = null;
        String description = null;
        APXMLMessageList responseList = new APXMLMessageList();
        try {
            // Same single-tenant fallback to the default organization as in the delete methods.
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            // Validate the calling user.
            WebServiceHelper.ValidateReturn validated =
                    webServiceHelper.validate(user, password, clientTimestamp, company);

            if (validated.user.isWebserviceDenied(WebServiceRequest.SUBMIT_APXML.getFormattedName())) {
                throw webServiceHelper.new ValidateException(SoapReturnStatus.SERVICE_DENIED);
            }

            // A null message array is treated as empty, which yields OK with no responses.
            String[] inboundApxmls = messages.getApxml() != null ? messages.getApxml() : new String[0];
            List<String> responses = new ArrayList<>(inboundApxmls.length);
            for (String apxml : inboundApxmls) {
                Organization org = null;

                // Set the organization if user is not a "service provider" user.
                if (!webServiceHelper.hasPermission(validated.user, "ability.act.WebService.ServiceProviderUser")) {
                    org = validated.org;
                }

                APMessage response = null;
                try {
                    response = webServiceHelper.inboundAPXMLService.process(apxml, org, user);
                }
                catch (Exception e) {
                    // A failure in one message becomes an error response for that message instead
                    // of aborting the whole call.
                    response = webServiceHelper.inboundAPXMLService.createErrorResponse("HUB_POST",
                                                                                        LogMessages.GENERAL_ERROR
                                                                                                .getLogMessage(),
                                                                                        e.getMessage(), apxml);
                }

                // A null response still gets an empty-string entry, so each response keeps the
                // same position as its inbound message.
                responses.add((response != null) ? response.getAPXMLMessage() : "");

                // Processing of the batch stops after the first non-null response whose method is
                // not 1. Later messages get no entry, so the response array can be shorter than
                // the input.
                if ((response != null) && (response.getMethod() != 1)) {
                    break;
                }
            }

            status = SoapReturnStatus.OK;
            // Responses are attached only when the whole batch completes. On any exception the
            // caller gets the empty list created above.
            responseList.setApxml(responses.toArray(new String[0]));
        }
        catch (WebServiceHelper.ValidateException ex) {
            status = ex.status;
            description = ex.description;
        }
        catch (Exception ex) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            description = ex.getMessage();
        }

        SubmitAPXMLReturn result = new SubmitAPXMLReturn();
        // Falls back to UNKNOWN_APPLICATION_ERROR if a ValidateException carries no status.
        result.setStatus((status != null) ? status.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString());
        result.setDescription(description);
        result.setResponses(responseList);

        return (result);
    }

    /**
     * <p/>
     * Poll TelviRo for any pending APXML messages for the given domains and services.
     *
     * @param    user	The name of the user invoking the web service.
     * @param    password The password of the user invoking the web service.
     * @param    clientTimestamp The time as selected by the client.
     * @param    clientIP The IP address of the client machine.
     * @param    clientOSUser The user name being used on the operating system of the client machine.
     * @param    agentId The id of the agent receiving the messages.
     * @param    company The company name used to determine the organization.
     * @param    maxNumReturned The maximum number of messages returned in the APXML list.
     * @param    services The domain and service name pairs to search for messages. If no services are given,
     * no messages are returned.
     *
     * @return the responses A ReceiveAPXMLReturn structure containing the status, a description of any error,
     * and the APXML messages that were waiting.
     */
    @Override
    public ReceiveAPXMLReturn ReceiveAPXML(String user, String password, String clientTimestamp, String clientIP,
                                           String clientOSUser, String agentId, String company, int maxNumReturned,
                                           APXMLServiceList services) {

        SoapReturnStatus status = null;
        String description = null;
        APXMLMessageList responseList = new APXMLMessageList();
        try {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            // Validate the calling user.
            WebServiceHelper.ValidateReturn validated =
                    webServiceHelper.validate(user, password, clientTimestamp, company);

            // Check to make sure the user has permission to perform the action.
            if (validated.user.isWebserviceDenied(WebServiceRequest.RECEIVE_APXML.getFormattedName())) {
                throw webServiceHelper.new ValidateException(SoapReturnStatus.SERVICE_DENIED);
            }

            // Read before the permission check, so a validated organization is required even for
            // service-provider users.
            long orgId = validated.org.getId();
            if (webServiceHelper.hasPermission(validated.user, "ability.act.WebService.ServiceProviderUser")) {
                // Service-provider users dequeue with -1 in place of their own organization id.
                // validated.org must still be non-null, because its id is read first.
                orgId = -1L;
            }

            APXMLService[] domainServices = services.getServices();
            // If the services array is null, no dequeue happens and the call returns OK with an
            // empty message list.
            if (domainServices != null) {
                String[] serviceParam = new String[domainServices.length];

                for (int i = 0; i < domainServices.length; i++) {
                    // Each service key is the domain and the service name joined by "|". For
                    // example, domain "ops" and service "alerts" give "ops|alerts". A null part is
                    // rendered as the text "null".
                    serviceParam[i] = new String(domainServices[i].getDomain() + "|" + domainServices[i].getServiceName());
                }

                List<String> msgs =
                        webServiceHelper.apiaMessageService.dequeue(orgId, agentId, serviceParam, maxNumReturned);

                responseList.setApxml(msgs.toArray(new String[msgs.size()]));
            }

            // OK is returned even when no services were given and nothing was dequeued.
            status = SoapReturnStatus.OK;
        }
        catch (WebServiceHelper.ValidateException ex) {
            status = ex.status;
            description = ex.description;
        }
        catch (Exception ex) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            description = ex.getMessage();
        }

        ReceiveAPXMLReturn result = new ReceiveAPXMLReturn();
        result.setStatus((status != null) ? status.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString());
        result.setDescription(description);
        result.setResponses(responseList);

        return (result);
    }
}
