package com.mitebex.apex.web.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.QuerySubscriptionReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters;
import com.mitebex.apex.web.soap.SoapPredicatesParameter;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SOAP endpoints that query, delete and update subscriptions. Each one runs the same chain:
 * company check, default-organization fallback, authentication, per-operation denial, client
 * timestamp, then the work inside a try. The status stays null until a step fails; every later
 * step is guarded by status == null, so the first failure is the one reported. An audit event is
 * written on every normal return, success or failure.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected PersonService personService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected AccessService accessService;
    private LicenseComponentRegistry licenseComponentRegistry;

    @Override
    public QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp, 
            String clientIP, String clientOSUser, String company, String subscriptionDomainName,
            QuerySubscriptionSearchParameters searchParameters) {
        SoapReturnStatus status = hasExtendedLicensing();
        List<Subscription> subscriptionsFound = null;
        // The company must be non-null, because trim is called before any check. A null company
        // throws here, outside the try, and no audit event is written.
        status = validateCompany(company.trim());
        
        WebServiceUser wsUser = null;
        Organization org = null;
        if (status == null) {
            // An empty company falls back to the default organization only under a single-tenant
            // license. Multi-tenant callers must always name their company.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            wsUser = this.getAuthenticatedWebServiceUser(user, password, company);
            org = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && wsUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        // The null-user check above must stay first; the status == null guard is what keeps wsUser
        // from being dereferenced when authentication failed.
        if (status == null && wsUser.isWebserviceDenied(WebServiceRequest.QUERY_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        // if the clientTimestamp is not blank, but cannot be properly parsed then we need it reported as an error
        Date parsedClientTimestamp = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && parsedClientTimestamp == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && StringUtility.isEmptyString(subscriptionDomainName)) {
            status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
        }
        
        // At least one of predicates, recipients or supervisors must be present; the others may be
        // null.
        if (status == null && searchParameters.getPredicates() == null 
                && searchParameters.getRecipients() == null 
                && searchParameters.getSupervisors() == null) {
            status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
        }
        
        if (status == null) {
            try {
                List<Person> supervisors = new ArrayList<Person>();
                List<Recipient> recipients = new ArrayList<Recipient>();
                // The query runs in the authenticated user's organization, replacing the one
                // looked up by company name.
                org = wsUser.getOrganization();
                SubscriptionDomain subDomain = this.subscriptionService.getSubscriptionDomainByName(org, subscriptionDomainName);
                if (subDomain == null) {
                    status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
                }
                
                // One unknown supervisor fails the whole request; no partial search is made.
                if (status == null && searchParameters.getSupervisors() != null && searchParameters.getSupervisors().getSupervisor() != null) {
                    for (SoapSupervisor target : searchParameters.getSupervisors().getSupervisor()) {
                        Person supervisor = personService.getPersonByTargetNameInOrg(target.getTargetName(), org.getId());
                        if (supervisor == null) {
                            status = SoapReturnStatus.INVALID_SUPERVISOR_TARGETNAME;
                            break;
                        }
                        supervisors.add(supervisor);                        
                    }
                }
                
                if (status == null && searchParameters.getRecipients() != null && searchParameters.getRecipients().getRecipient() != null) {
                    for (SoapRecipient target : searchParameters.getRecipients().getRecipient()) {
                        Recipient recipient = this.accessService.getRecipientByTargetName(wsUser.getOrganization(), target.getTargetName());
                        if (recipient == null) {
                            status = SoapReturnStatus.INVALID_RECIPIENT_TARGETNAME;
                            break;
                        }
                        recipients.add(recipient);                        
                    }
                }
                
                if (status == null) {
                    // A fresh PaginationSettings is passed, so the caller has no control over
                    // paging.
                    PaginationSettings paginationSettings = new PaginationSettings();

                    subscriptionsFound = this.subscriptionService.getPageOfRelatedSubscriptions(subDomain, searchParameters.predicatesAsHashMap(), paginationSettings, recipients, supervisors, true)
                            .getSubscriptions();
                    
                    // An empty result is reported as EMPTY_RESULT_SET, not OK, but the empty list
                    // is still returned.
                    if (subscriptionsFound.isEmpty()) {
                        status = SoapReturnStatus.EMPTY_RESULT_SET;
                    }
                    else {
                        status = SoapReturnStatus.OK;
                    }
                }
            }
            catch (Exception e) {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        // org stays null when an earlier check failed before lookup, or when the company name
        // matches no organization; the audit then records no organization.
        if(org != null){
        	orgId = org.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "QuerySubscription", status, parsedClientTimestamp, clientIP, clientOSUser, orgId);        
        return new QuerySubscriptionReturn(serverTimestamp, status, subscriptionsFound);
    }

    @Override
    public DeleteSubscriptionReturn DeleteSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, DeleteSubscriptionSearchCriteria searchParameters) {
        SoapReturnStatus status = hasExtendedLicensing();
        SubscriptionDomain subDomain = null;
        Subscription subscr = null;

        status = validateCompany(company.trim());
        
        WebServiceUser wsUser = null;
        Organization org = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            wsUser = this.getAuthenticatedWebServiceUser(user, password, company);
            org = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && wsUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        if (status == null && wsUser.isWebserviceDenied(WebServiceRequest.DELETE_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        // if the clientTimestamp is not blank, but cannot be properly parsed then we need it reported as an error
        Date parsedClientTimestamp = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && parsedClientTimestamp == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // Exactly one of subscription identifier or domain name must be given; the next check
        // rejects both.
        if (status == null 
                && StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())
                && StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
        
        if (status == null 
                && !StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())
                && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
            status = SoapReturnStatus.BOTH_SEARCH_PARAMETERS_SPECIFIED;
        }
        
        if (status == null) {
            try {
                // the subscription identifier
                if (!StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())) {
                    // A non-numeric identifier makes Long.parseLong throw, which the outer catch
                    // reports as UNKNOWN_APPLICATION_ERROR. The lookup uses the organization
                    // resolved from the company name, not the user's organization.
                    subscr = this.subscriptionService.getSubscriptionInOrg(Long.parseLong(searchParameters.getSubscriptionIdentifier()), org.getId());
                    // An already-deleted subscription counts as not found, so deleting twice
                    // yields NO_SUBSCRIPTIONS_DELETED instead of OK.
                    if (subscr == null || subscr.getIsDeleted()) {
                        status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
                    }
                    else {
                        Collection<String> subIds = new ArrayList<String>();
                        // removeSubscriptions takes identifiers as strings.
                        subIds.add(String.valueOf(subscr.getId()));
                        this.subscriptionService.removeSubscriptions(subIds);
                        status = SoapReturnStatus.OK;
                    }
                }
            
                // subscription domain name
                if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
                    subDomain = this.subscriptionService.getSubscriptionDomainByName(wsUser.getOrganization(), searchParameters.getSubscriptionDomainName());
                    if (subDomain != null) {
                        Collection<Subscription> subscriptions = subDomain.getSubscriptions();
                        
                        // convert the subscriptions that are not deleted to ids for the delete method
                        Collection<String> subscriptionIds = new ArrayList<String>();
                        // Deleted subscriptions are skipped, so a domain holding only deleted ones
                        // reports NO_SUBSCRIPTIONS_DELETED rather than calling removeSubscriptions
                        // with an empty list.
                        for (Subscription aSub : subscriptions) {
                            if (!aSub.getIsDeleted()) {
                                subscriptionIds.add(String.valueOf(aSub.getId()));
                            }
                        }
                        
                        if (subscriptionIds.size() > 0) {
                            this.subscriptionService.removeSubscriptions(subscriptionIds);
                            status = SoapReturnStatus.OK;
                        }
                        else {
                            status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
                        }
                    }
                    else {
                        status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION_DOMAIN;
                    }
                }
            }
            catch (Exception e) {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }  
        Long orgId = null;
        if(org != null){
        	orgId = org.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteSubscription", status, parsedClientTimestamp, clientIP, clientOSUser, orgId);        
        return new DeleteSubscriptionReturn(serverTimestamp, status);
    }

    @Override
    public UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp, 
                String clientIP, String clientOSUser, String company, long subscriptionIdentifier, SoapSubscriptionParameter subscription) {
        SoapReturnStatus status = hasExtendedLicensing();      
        status = validateCompany(company.trim());
        
        WebServiceUser wsUser = null;
        Organization org = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            wsUser = this.getAuthenticatedWebServiceUser(user, password, company);
            org = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && wsUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        if (status == null && wsUser.isWebserviceDenied(WebServiceRequest.UPDATE_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        // if the clientTimestamp is not blank, but cannot be properly parsed then we need it reported as an error
        Date parsedClientTimestamp = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && parsedClientTimestamp == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                // The subscription must belong to the authenticated user's organization and not be
                // deleted; otherwise it is UNKNOWN_SUBSCRIPTION.
                Subscription mySubscription = subscriptionService.getSubscriptionInOrg(subscriptionIdentifier, wsUser.getOrganization().getId()); 
                if (mySubscription == null || mySubscription.getIsDeleted()) {
                    status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION;
                }
                else {
                    SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
                    // init must run before any of the validators below, which read the state it
                    // sets up.
                    subscriptionUtil.init(mySubscription, personService, accessService);
    
                    SubscriptionDomain subDomain = mySubscription.getSubscriptionDomain();
                    // The name-in-use check runs first. The later checks are all guarded, so their
                    // order decides which single error the caller sees.
                    if (subscriptionService.checkIfSubscriptionNameInUse(subDomain.getId(), subscription.getName(), 
                            subscriptionIdentifier, subDomain.getOrganization().getId())) {
                        status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
                    }
                    
                    SoapPredicatesParameter soapPredicates = subscription.getPredicates();
                    if (soapPredicates == null && status == null) {
                        status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
                    }
                    if (status == null && subscriptionUtil.invalidPredicateName()) {
                        status = SoapReturnStatus.INVALID_PREDICATE_NAME;
                    }
                    if (status == null && subscriptionUtil.predicateTypeMismatch()) {
                        status = SoapReturnStatus.PREDICATE_TYPE_MISMATCH;
                    }
                    if (status == null && subscriptionUtil.invalidOperator()) {
                        status = SoapReturnStatus.INVALID_OPERATOR_TYPE;
                    }           
                    if (status == null && subscriptionUtil.invalidDeviceTypeOverrides(subDomain)) {
                        status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                    }                        
                    // Escalation is only validated when the domain does not suppress group
                    // escalation.
                    if (status == null && !subDomain.isGroupEscalationSuppressed() && subscriptionUtil.invalidEscalation()) {
                        status = SoapReturnStatus.INVALID_ESCALATION;
                    }
         
                    // Time zone, start date and start time are validated only when a timeframe is
                    // supplied.
                    if (status == null && subscription.getSubscriptionTimeframe() != null) {
                        if (status == null && subscriptionUtil.invalidTimeZone(wsUser.getOrganization())) {
                            status = SoapReturnStatus.INVALID_TIMEZONE;
                        }
                        if (status == null && subscriptionUtil.invalidStartDate()) {
                            status = SoapReturnStatus.INVALID_START_DATE;
                        }                        
                        if (status == null && subscriptionUtil.invalidStartTime()) {
                            status = SoapReturnStatus.INVALID_START_TIME;
                        }                        
                    }
                    if (status == null && subscriptionUtil.isEmptySupervisor()) {
                        status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
                    }          
                    if (status == null && subscriptionUtil.invalidSupervisorName()) {
                        status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
                    }              
                    if (status == null) {
                        if (status == null && subscriptionUtil.isEmptyRecipient()) {
                            status = SoapReturnStatus.SUBSCRIPTION_RECIPIENT_REQUIRED;
                        }
                        if (status == null) {
                            SoapRecipient[] soapRecipients = subscription.getRecipientList().getRecipient();
                            long orgId = wsUser.getOrganization().getId();
                            for (int i = 0; i < soapRecipients.length; i++) {
                                try {
                                    // RecipientCategory.valueOf throws on an unknown or null type
                                    // name rather than returning null. The inner catch turns that,
                                    // or any failure in createSubscriptionRecipient, into
                                    // INVALID_RECIPIENT_TYPE and stops at the first bad recipient.
                                    RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
                                    if (type == null) {
                                        status = SoapReturnStatus.INVALID_RECIPIENT_TYPE; 
                                        break;
                                    }
                                    // Every recipient is resolved against the first supervisor in
                                    // the request. An empty supervisor array throws here and is
                                    // reported as INVALID_RECIPIENT_TYPE. The built recipient only
                                    // proves the name resolves; copySubscription applies the
                                    // request data.
                                    SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].getTargetName(), 
                                            subscription.getSupervisorList().getSupervisor()[0].getTargetName(), orgId, type);
                                    if (subsRecipient == null) {
                                        status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
                                        break;
                                    }
                                }
                                catch (Exception e) {
                                    // logged by the ExceptionLogging aspect
                                    status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
                                    break;
                                }
                            }
                        }
                    }

                    if (status == null) {
                        // try to update the subscription ...
                        subscriptionService.attachSubscription(mySubscription);
                        copySubscription(mySubscription, subscription);
                        
                        subscriptionService.saveOrUpdateSubscription(mySubscription);
                        status = SoapReturnStatus.OK;
                    }
                }
            }
            catch (Exception e) {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if(org != null){
        	orgId = org.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateSubscription", status, parsedClientTimestamp, clientIP, clientOSUser, orgId);        
        return new UpdateSubscriptionReturn(serverTimestamp, status);
    }

    /**
     * Keeps the organization's device names whose type is in deviceTypes, matched through
     * contains. An empty deviceTypes gives an empty set, and duplicate names collapse in the
     * HashSet.
     */
    private Set<OrgDeviceName> extractDeviceNames(Collection<OrgDeviceName> allDeviceNamesInOrg, Collection<DeviceType> deviceTypes) {
        Set<OrgDeviceName> deviceNames = new HashSet<OrgDeviceName>();
        for (OrgDeviceName deviceName : allDeviceNamesInOrg) {
            if (deviceTypes.contains(deviceName.getType())) {
                deviceNames.add(deviceName);
            }
        }
        return deviceNames;
    }
    
}
