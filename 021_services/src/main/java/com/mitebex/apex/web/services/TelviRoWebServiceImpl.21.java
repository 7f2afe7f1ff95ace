package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.SoapOverrideDeviceTypes;
import com.mitebex.apex.web.soap.SoapPredicateName;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSubscriptionDefaults;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected SubscriptionService subscriptionService;
    private LicenseComponentRegistry licenseComponentRegistry;  
    protected OrganizationService organizationService;

    /**
     * Validates the request step by step, with status staying null until a check fails. Each later
     * check is guarded by status == null, so the first failure is the one returned and no later
     * lookups run. Whatever the outcome, an audit event is recorded and its server timestamp is
     * returned with the status.
     */
    @Override
    public AddSubscriptionDomainReturn AddSubscriptionDomain(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String domain, SoapSubscriptionDomainDetails subscriptionDomain, SoapResponseChoices responseChoices, SoapPredicateNames predicates, SoapRoleList roles) {

        // For logging the actions, we keep a reference to the organization 
        // whose subscription domains we're working with.
        Organization organization = null;
        
        // A subscription domain object to hold data as we're validating the values received in the request
        SubscriptionDomainImpl subDomain = new SubscriptionDomainImpl();

        SoapReturnStatus status = validateCompany(company);

        WebServiceUser webServiceUser = null;  

        if (status == null) {

            // On a single-tenant license an empty company falls back to the default organization.
            // On a multi-tenant license the name is used as given.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
         
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);        
    
            // Try to get and save a reference to the organization instance, since our incoming
            // SOAP request is regarding a subscription domain of this organization.                
            organization = organizationService.getOrganizationByName(company);
        }
        
        // Verify that the user making the api call was authenticated to access the 
        // web service method:
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Authenticated user must have the add subscription domain action enabled in the 
        // web services access settings: 
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION_DOMAIN.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }            

        // Verify that the user specified a valid client timestamp
        Date clientTime = getDateFromString(clientTimestamp);     

        // Caller specified a client timestamp that isn't valid
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }   
          
        if (status == null && StringUtility.isEmptyString(domain)) {
            status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
        }
        
        EventDomain evDomain = null;

        if (status == null) {
            
            evDomain = subscriptionService.getEventDomainByName(domain.trim(), organization.getName());

        }
        
        if (status == null && evDomain == null) {
            status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;                
        }

        String subscriptionName = subscriptionDomain.getName();

        if (status == null && StringUtility.isEmptyString(subscriptionName)) {
            status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
        }   
          
        if (status == null) {
            // A domain with the same trimmed name already in this organization is rejected, not
            // updated.
            Object getSubDomain = subscriptionService.getSubscriptionDomainByName(organization, subscriptionName.trim());

            if (getSubDomain != null) {
                status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_EXISTS;                
            }               
        }

        String managementType = subscriptionDomain.getTypeOfManagement();

        if (status == null && StringUtility.isEmptyString(managementType)) {

            status = SoapReturnStatus.MANAGEMENT_TYPE_REQUIRED;

        }

        boolean validTypeOfManagement = true;

        if (status == null) {

            // Accepted values are compared trimmed and case-insensitively, e.g. " managed "
            // passes.
            validTypeOfManagement = managementType.trim().equalsIgnoreCase("Both") || managementType.trim().equalsIgnoreCase("Managed") || managementType.trim().equalsIgnoreCase("Self Managed");

        }

        if (status == null && !validTypeOfManagement) {

            status = SoapReturnStatus.INVALID_MANAGEMENT_TYPE;

        }

        SoapOverrideDeviceTypes overrideDeviceTypes = subscriptionDomain.getOverrideDeviceTypes();

        // A list holding a single entry with an empty name counts as no device types at all.
        if (status == null && (overrideDeviceTypes == null || overrideDeviceTypes.getDeviceType() == null || overrideDeviceTypes.getDeviceType().length == 0 || (overrideDeviceTypes.getDeviceType().length == 1 && StringUtility.isEmptyString(overrideDeviceTypes.getDeviceType()[0].getName())))) {

            status = SoapReturnStatus.OVERRIDE_DEVICE_TYPES_REQUIRED;

        }

        List availableDeviceTypes = new ArrayList();

        List selectedDeviceTypes = new ArrayList();

        subDomain.setOrganization(organization);

        List deviceTypes = new ArrayList();

        List orgDeviceNames = organizationService.getOrgDeviceNames(organization);

        // Check each deviceName of the specified Organization for the deviceType(s) it possesses.
        // Add each deviceType to the deviceTypes List.
        Iterator iter = orgDeviceNames.iterator();

        while (iter.hasNext()) {
            OrgDeviceName deviceName = (OrgDeviceName) iter.next();
            deviceTypes.add(deviceName.getTypeName());
        }

        if (status == null) {

            Iterator iterator = deviceTypes.iterator();

            while (iterator.hasNext()) {

                String type = (String)iterator.next();

                // Voice devices are not available with an express license.
                if (!(type.equalsIgnoreCase(DeviceType.VOICE.name()) && licenseComponentRegistry.getLicensedVersionComponent().isVersionExpress()))

                    availableDeviceTypes.add(type.toUpperCase());

            }

            // Empty type names are ignored, and the first unknown type stops the loop with
            // INVALID_DEVICE_TYPE.
            for (int i = 0; i < overrideDeviceTypes.getDeviceType().length; i++) {

                String type = overrideDeviceTypes.getDeviceType()[i].getName();

                if (!StringUtility.isEmptyString(type)) {

                    if (availableDeviceTypes.contains(type.trim().toUpperCase())) 
                        selectedDeviceTypes.add(type.trim().toUpperCase());

                    else {

                        status = SoapReturnStatus.INVALID_DEVICE_TYPE;

                        break;
                    }                     
                }
            }            

        }

        // As with device types, a single empty predicate name counts as none.
        if (status == null && (predicates == null || predicates.getPredicate() == null || predicates.getPredicate().length == 0 
                || (predicates.getPredicate().length == 1 && StringUtility.isEmptyString(predicates.getPredicate()[0].getName())))) {
            status = SoapReturnStatus.PREDICATES_REQUIRED;
        }

        Collection availablePedicates = new ArrayList();

        // TreeSet collapses duplicates and orders the predicates by their natural ordering. Naming
        // the same predicate twice in the request stores it only once.
        Collection selectedPredicates = new TreeSet();

        if (status == null) {            

            availablePedicates.addAll(evDomain.getPredicates());

            // Loop through each predicate specified for the incoming request.
            for (SoapPredicateName soapPredicateName : predicates.getPredicate()) {

                boolean invalidPredicateName = true;

                for (Predicate predicate : (Collection<Predicate>) availablePedicates) {

                    String predicateName = soapPredicateName.getName();

                    // An empty predicate name inside the list is skipped rather than rejected. If
                    // the event domain has no predicates at all, the inner loop never runs and
                    // even an empty name ends as INVALID_PREDICATE_NAME.
                    if (StringUtility.isEmptyString(predicateName)) {
                        invalidPredicateName = false;
                        break;
                    }

                    if (predicate.getName().equalsIgnoreCase(predicateName.trim())) {
                        selectedPredicates.add(predicate);
                        invalidPredicateName = false;
                        break;
                    }
                }

                if (invalidPredicateName) {
                    status = SoapReturnStatus.INVALID_PREDICATE_NAME;
                    break;
                }    
            }
        }

        Collection availableRoles = new ArrayList();

        Collection selectedRoles = new HashSet();

        // Roles are optional, and unlike predicates an absent or empty role list is accepted. The
        // HashSet drops roles that are named twice.
        if (status == null && roles != null && roles.getRole().length > 0) {

            availableRoles.addAll(organizationService.getViewableAdministrativeGroupsInOrg(organization));

            // Loop through each role that the consumer wants to associate the subscription domain to.
            for (SoapRole soapRole : roles.getRole()) {

                boolean isInvalidRole = true;

                for (AdministrativeGroup role : (Collection<AdministrativeGroup>) availableRoles) {

                    String roleName = soapRole.getName();

                    // An empty role name is skipped, under the same rule as an empty predicate
                    // name.
                    if (StringUtility.isEmptyString(roleName)) {
                        isInvalidRole = false;
                        break;
                    }

                    if (role.getName().equalsIgnoreCase(roleName.trim())) {
                        selectedRoles.add(role);
                        isInvalidRole = false;
                        break;
                    }
                }

                if (isInvalidRole) {
                    status = SoapReturnStatus.ROLE_INVALID;
                    break;
                }    
            } 
        }

        // Any failure while building or saving the domain is reported as an unknown application error.
        if (status == null) {                                                   

            try {

                subDomain.setEventDomain(evDomain);

                subDomain.setName(subscriptionName.trim());

                if (!StringUtility.isEmptyString(subscriptionDomain.getDescription()))
                    subDomain.setDescription(subscriptionDomain.getDescription().trim());

                subDomain.setFyi(subscriptionDomain.isOneway());

                if (!StringUtility.isEmptyString(subscriptionDomain.getCustomPageURL())) {
                    subDomain.setCustomPageUrl(subscriptionDomain.getCustomPageURL().trim());
                }

                subDomain.setTimeframeSuppressed(subscriptionDomain.isTimeframe());

                subDomain.setGroupEscalationSuppressed(subscriptionDomain.isGroupEscalation());

                subDomain.setNotificationDelaySuppressed(subscriptionDomain.isNotificationDelay());

                subDomain.setOverrideTimeframeSuppressed(subscriptionDomain.isOverrideDeviceTimeFrame());                

                subDomain.setIgnoreDeviceDelaysSuppressed(subscriptionDomain.isIgnoreDeviceDelay());

                subDomain.setOverrideDeviceSeveritySuppressed(subscriptionDomain.isOverrideDeviceSeverity());

                // Device names of the organization are filtered by the selected types. A selected
                // TEXT type covers both text pagers and text phones.
                subDomain.setSuppressedDeviceNames(extractDeviceNames(orgDeviceNames, getDeviceTypes(selectedDeviceTypes)));

                SoapSubscriptionDefaults soapSubscriptionDefaults = subscriptionDomain.getSubscriptionDefaults();

                if (soapSubscriptionDefaults != null) {

                    subDomain.setIgnoreDeviceDelaysDefault(soapSubscriptionDefaults.isIgnoreDeviceDelay());

                    subDomain.setOverrideDeviceSeverityDefault(soapSubscriptionDefaults.isOverrideDeviceSeverity());

                    subDomain.setOverrideTimeframeDefault(soapSubscriptionDefaults.isOverrideDeviceTimeframe());
                }

                // Response choices are stored only for domains that are not one-way (FYI).
                // Responses that are blank after trimming are dropped. If no responses are given,
                // the actions are left unset.
                if (!subDomain.isFyi()) {

                    if (responseChoices != null && responseChoices.getResponses() != null && responseChoices.getResponses().length > 0) {

                        List actions = new ArrayList();

                        for (int i = 0; i < responseChoices.getResponses().length; i++) {

                            String action = responseChoices.getResponses()[i].getResponse().trim();

                            if (!StringUtility.isEmptyString(action))
                                actions.add(action);
                        }

                        subDomain.setActions(actions);
                    }
                }

                // Maps the management type to its stored code: "Self Managed" gives 1, "Managed"
                // gives 2, and anything else gives 3. Only "Both" reaches the else branch after
                // the check above, so "both" is stored as 3.
                if (managementType.equalsIgnoreCase("Self Managed")) {

                    subDomain.setManagementType(1);

                } else if (managementType.equalsIgnoreCase("Managed")) {

                    subDomain.setManagementType(2);

                } else {

                    subDomain.setManagementType(3);

                }

                // Predicates and roles are set only when something was selected, so an empty set
                // is never assigned.
                if (!selectedPredicates.isEmpty())
                    subDomain.setPredicates(selectedPredicates);

                if (!selectedRoles.isEmpty())
                    subDomain.setAdminGroups(selectedRoles);

                subscriptionService.saveOrUpdateSubscriptionDomain(subDomain);

                status = SoapReturnStatus.OK;

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }            
        }

        // orgId stays null when the organization was never looked up or was not found. The audit
        // event is then recorded without an organization.
        Long orgId = null;

        if ( organization != null )
            orgId = organization.getId();

        // Record the WSAPI action, and return the timestamp at which the server took that action.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddSubscriptionDomain", status, clientTime, clientIP, clientOSUser, orgId);

        // Create a return object with properly set data.
        return new AddSubscriptionDomainReturn(serverTimestamp, status);
    }

    /**
     * Maps upper-cased type names to device types. Names it does not recognise are ignored. For
     * example, {"TEXT", "EMAIL"} gives {TEXT_PAGER, TEXT_PHONE, EMAIL}.
     */
    private Set<DeviceType> getDeviceTypes(Collection<String> deviceTypeNames) {
        Set deviceTypes = new HashSet();

        if (deviceTypeNames.contains("EMAIL")) {
            deviceTypes.add(DeviceType.EMAIL);
        }
        if (deviceTypeNames.contains("IM")) {
            deviceTypes.add(DeviceType.IM);
        }
        if (deviceTypeNames.contains("TEXT")) {
            deviceTypes.add(DeviceType.TEXT_PAGER);
            deviceTypes.add(DeviceType.TEXT_PHONE);
        }
        if (deviceTypeNames.contains("VOICE")) {
            deviceTypes.add(DeviceType.VOICE);
        }
        if (deviceTypeNames.contains("VIRTUAL")) {
            deviceTypes.add(DeviceType.VIRTUAL);
        }
        return deviceTypes;
    }
}
