package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.AddTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.DeleteDeviceReturn;
import com.mitebex.apex.web.soap.DeleteDeviceSearchCriteria;
import com.mitebex.apex.web.soap.DeviceNamesSearchParameters;
import com.mitebex.apex.web.soap.FindCompanyDeviceNamesReturn;
import com.mitebex.apex.web.soap.FindCompanyDeviceTypesReturn;
import com.mitebex.apex.web.soap.FindCountriesReturn;
import com.mitebex.apex.web.soap.FindSubscriptionsReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SubscriptionSearchParameters;
import com.mitebex.apex.web.view.profile.TemporaryReplacementView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

/**
 * Every operation runs the same chain of steps: company validation (plus a license check in the
 * first two), authentication, the per-request permission check, client timestamp parsing,
 * request-specific checks, the work itself inside a try, and then an audit event. A null
 * returnStatus means no error so far. Each later check is guarded by it, so the first failure is
 * kept and is the status audited and returned.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
    protected PersonService personService;
    protected GroupService groupService;
    protected ReplacementService replacementService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected DeviceService deviceService;
    private LicenseComponentRegistry licenseComponentRegistry;

    /**
     * AddTemporaryReplacement
     * 
     * <div class="service_desc">
     * <span class="service_desc_item">Description</span> Adds a temporary replacement for a user, either for one
     * group or for all groups.<br>
     * <span class="service_desc_item">Return Codes</span> Authentication Error, Service Denied, Invalid Client
     * Timestamp, Invalid Start Timestamp, Invalid End Timestamp, Invalid Replaced User, Invalid Replacement User,
     * Group Not Found, Replaced User Not Member of Group, Invalid Period, Circular Reference, Unknown Application
     * Error, OK.<br>
     * </div>
     * 
     * @param userName
     * @param userPassword
     * @param clientTimeStamp
     * @param remoteHostName
     * @param remoteUserName
     * @param companyName
     * @param replacedUser
     * @param replacementUser
     * @param group
     * @param allGroups
     * @param startTimeStamp
     * @param endTimeStamp
     * 
     * @return AddTemporaryReplacementReturn with the id of the new replacement, or -1 if none was added
     */
    @Override
    public AddTemporaryReplacementReturn AddTemporaryReplacement(String userName, String userPassword,
            String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName,
            String replacedUser, String replacementUser, String group, Boolean allGroups, String startTimeStamp,
            String endTimeStamp) {
        // first things first check our license.
        SoapReturnStatus returnStatus = hasExtendedLicensing();

        // newVacation stays null unless a replacement is actually persisted.
        VacationReplacement newVacation = null;
        if (returnStatus == null) {
            returnStatus = validateCompany(companyName.trim());
        }
        WebServiceUser user = null;
        Organization org = null;
        if (returnStatus == null) // we can authenticate
        {
            // With an empty company name on a single-tenant license, the default organization is
            // used for both authentication and the org lookup. On a multi-tenant license, the
            // empty name is passed through as it is.
            if (StringUtility.isEmptyString(companyName) && !licenseComponentRegistry.isMultiTenantLicense()) {
                companyName = organizationService.getDefaultOrganization().getName();
            }
            user = getAuthenticatedWebServiceUser(userName, userPassword, companyName);
            org = organizationService.getOrganizationByName(companyName);
        }
        // This must stay ahead of the isWebserviceDenied call, which dereferences user. The
        // returnStatus == null guard there relies on this step having caught a null user.
        if (returnStatus == null && user == null) {
            returnStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (returnStatus == null && user.isWebserviceDenied(WebServiceRequest.ADD_TEMPORARY_REPLACEMENT
                .getFormattedName())) {
            returnStatus = SoapReturnStatus.SERVICE_DENIED;
        }

        // The client timestamp is parsed even when an earlier step has failed, so the audit event
        // can still record it. An empty client timestamp is accepted; only a non-empty value that
        // does not parse is rejected.
        Date clientTimeStamp2 = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTimeStamp2 == null)) {
            returnStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        Date startDate = getDateFromString(startTimeStamp);
        // Unlike the client timestamp, start and end are required. An empty value or one that
        // cannot be parsed is rejected.
        if (returnStatus == null && (StringUtility.isEmptyString(startTimeStamp) || startDate == null)) {
            returnStatus = SoapReturnStatus.INVALID_START_TIMESTAMP;
        }

        Date endDate = getDateFromString(endTimeStamp);
        if (returnStatus == null && (StringUtility.isEmptyString(endTimeStamp) || endDate == null)) {
            returnStatus = SoapReturnStatus.INVALID_END_TIMESTAMP;
        }

        if (returnStatus == null && (StringUtility.isEmptyString(replacedUser))) {
            returnStatus = SoapReturnStatus.INVALID_REPLACED_USER;
        }

        if (returnStatus == null && (StringUtility.isEmptyString(replacementUser))) {
            returnStatus = SoapReturnStatus.INVALID_REPLACEMENT_USER;
        }
        if (returnStatus == null) {
            try {
                Person vacationPerson = null;
                Person replacementPerson = null;
                Group coverage = null;

                // get the replaced user.
                vacationPerson = personService.getPersonByTargetNameInOrg(replacedUser, org.getId());
                // Unlike the checks outside this block, these three lookups are not guarded by
                // returnStatus == null. When several of them fail, the last one to run decides the
                // status. For example, if both users are unknown, the result is
                // INVALID_REPLACEMENT_USER.
                if (vacationPerson == null) {
                    returnStatus = SoapReturnStatus.INVALID_REPLACED_USER;
                }

                // get the replacement user
                replacementPerson = personService.getPersonByTargetNameInOrg(replacementUser, org.getId());
                if (replacementPerson == null) {
                    returnStatus = SoapReturnStatus.INVALID_REPLACEMENT_USER;
                }

                // Unboxing allGroups fails when it is null. That happens inside the try, so the
                // request ends as UNKNOWN_APPLICATION_ERROR rather than as one of the specific
                // statuses.
                if (StringUtility.isEmptyString(group) && !allGroups) {
                    returnStatus = SoapReturnStatus.GROUP_NOT_FOUND;
                }

                // if we're applying the replacement to a specific coverage get it.
                if (returnStatus == null && !allGroups && !StringUtility.isEmptyString(group)) {
                    // get the coverage by its target name.
                    coverage = groupService.getCoverageByTargetName(vacationPerson.getOrganization(), group);
                    if (coverage == null) {
                        returnStatus = SoapReturnStatus.GROUP_NOT_FOUND;
                    } else if (!coverage.hasWorker(vacationPerson)) {
                        returnStatus = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
                    }
                }

                // the end date must be after the start date.
                if (returnStatus == null && startDate != null && endDate != null
                        && endDate.compareTo(startDate) <= 0) {
                    returnStatus = SoapReturnStatus.INVALID_PERIOD;
                }

                if (returnStatus == null) {
                    VacationReplacement newVacationImpl = null;
                    DateRange replacementPeriod = new DateRangeImpl();
                    replacementPeriod.setStartDate(startDate);
                    replacementPeriod.setEndDate(endDate);
                    // When allGroups is true, a global replacement is created and any group name
                    // that was given is ignored. coverage is only set when allGroups is false.
                    if (coverage != null && !allGroups) {
                        CoverageVacationReplacementImpl vaccationImpl = new CoverageVacationReplacementImpl();
                        vaccationImpl.setVacationer(vacationPerson);
                        vaccationImpl.setReplacement(replacementPerson);
                        vaccationImpl.setCoverage(coverage);
                        vaccationImpl.setReplacementPeriod(replacementPeriod);
                        newVacationImpl = vaccationImpl;
                    } else {
                        GlobalVacationReplacementImpl vaccationImpl = new GlobalVacationReplacementImpl();
                        vaccationImpl.setVacationer(vacationPerson);
                        vaccationImpl.setReplacement(replacementPerson);
                        vaccationImpl.setReplacementPeriod(replacementPeriod);
                        newVacationImpl = vaccationImpl;
                    }

                    // The circular-dependency test runs on the unsaved replacement. Nothing is
                    // persisted when it reports a cycle.
                    TemporaryReplacementView tRAS = new TemporaryReplacementView(newVacationImpl, personService);
                    if (tRAS.hasCircularDependencies()) {
                        returnStatus = SoapReturnStatus.CIRCULAR_REFERENCE;
                    } else {
                        // newVacation becomes non-null only on this path. That is what decides
                        // whether the response carries a real id or -1.
                        newVacation = replacementService.addTemoraryReplacement(newVacationImpl);
                        returnStatus = SoapReturnStatus.OK;
                    }
                }

            } catch (Exception e) {
                // Turn exception (if any) into an unknown application error
                returnStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        // auditOrgId stays null when validation or authentication stopped the request before org
        // was looked up, or when no organization has that name. The audit event is written for
        // every outcome.
        Long auditOrgId = null;
        if (org != null) {
            auditOrgId = org.getId();
        }
        // The Date returned by the audit call is the one echoed back in the response.
        Date s = addNewWebServiceAuditEvent(userName, "AddTemporaryReplacement", returnStatus, clientTimeStamp2,
                remoteHostName, remoteUserName, auditOrgId);
        // The object returned by addTemoraryReplacement must be a VacationReplacementImpl. This
        // cast sits outside the try, so a failure here is not turned into a status.
        if (newVacation != null) {
            // wrap our result.
            return new AddTemporaryReplacementReturn(returnStatus, ((VacationReplacementImpl) newVacation).getId(),
                    s);
        } else {
            // wrap our result..
            return new AddTemporaryReplacementReturn(returnStatus, Long.parseLong("-1"), s);
        }
    }

    /**
     * FindSubscriptions
     * 
     * <div class="service_desc">
     * <span class="service_desc_item">Description</span> Returns the subscription domain with the given name.<br>
     * <span class="service_desc_item">Return Codes</span> Authentication Error, Service Denied, Invalid Client
     * Timestamp, No Search Parameters Specified, Subscription Domain Not Found, Unknown Application Error, OK.<br>
     * </div>
     * 
     * @param userName
     * @param userPassword
     * @param clientTimeStamp
     * @param remoteHostName
     * @param remoteUserName
     * @param companyName
     * @param search
     * 
     * @return FindSubscriptionsReturn
     */
    @Override
    public FindSubscriptionsReturn FindSubscriptions(String userName, String userPassword, String clientTimeStamp,
            String remoteHostName, String remoteUserName, String companyName, SubscriptionSearchParameters search) {
        // first things first check our license.
        SoapReturnStatus returnStatus = hasExtendedLicensing();

        SubscriptionDomain subDomain = null;
        if (returnStatus == null) {
            returnStatus = validateCompany(companyName.trim());
        }
        WebServiceUser user = null;
        Organization org = null;
        if (returnStatus == null) // we can authenticate
        {
            if (StringUtility.isEmptyString(companyName) && !licenseComponentRegistry.isMultiTenantLicense()) {
                companyName = organizationService.getDefaultOrganization().getName();
            }
            user = getAuthenticatedWebServiceUser(userName, userPassword, companyName);
            org = organizationService.getOrganizationByName(companyName);
        }
        if (returnStatus == null && user == null) {
            returnStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (returnStatus == null && user.isWebserviceDenied(WebServiceRequest.FIND_SUBSCRIPTIONS.getFormattedName())) {
            returnStatus = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTimeStamp2 = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTimeStamp2 == null)) {
            returnStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (returnStatus == null && StringUtility.isEmptyString(search.getSubscriptionDomain())) {
            returnStatus = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (returnStatus == null) {
            try {

                // The domain is searched in the authenticated user's organization, not through
                // org.
                subDomain = subscriptionService.getSubscriptionDomainByName(user.getOrganization(),
                        search.getSubscriptionDomain());
                if (subDomain == null) {
                    returnStatus = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
                } else {
                    returnStatus = SoapReturnStatus.OK;
                }

            } catch (Exception e) {
                // Turn exception (if any) into an unknown application error
                returnStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long auditOrgId = null;
        if (org != null) {
            auditOrgId = org.getId();
        }
        Date s = addNewWebServiceAuditEvent(userName, "FindSubscription", returnStatus, clientTimeStamp2,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindSubscriptionsReturn(s, returnStatus, subDomain);
    }

    /**
     * FindCountries
     * 
     * <div class="service_desc">
     * <span class="service_desc_item">Description</span> Returns the countries of the user's organization.<br>
     * <span class="service_desc_item">Return Codes</span> Authentication Error, Service Denied, Invalid Client
     * Timestamp, Empty Result Set, Unknown Application Error, OK.<br>
     * </div>
     * 
     * @param userName
     * @param userPassword
     * @param clientTimeStamp
     * @param remoteHostName
     * @param remoteUserName
     * @param companyName
     * @return FindCountriesReturn
     */
    @Override
    public FindCountriesReturn FindCountries(String userName, String userPassword, String clientTimeStamp,
            String remoteHostName, String remoteUserName, String companyName) {
        // This operation and the ones after it do not call hasExtendedLicensing. Company
        // validation is the first gate.
        SoapReturnStatus returnStatus = null;
        // orgCountries starts as an empty list, so failure paths return an empty list rather than
        // null.
        List<?> orgCountries = new ArrayList<Object>();
        returnStatus = validateCompany(companyName.trim());
        WebServiceUser user = null;
        Organization org = null;
        if (returnStatus == null) // we can authenticate
        {
            if (StringUtility.isEmptyString(companyName) && !licenseComponentRegistry.isMultiTenantLicense()) {
                companyName = organizationService.getDefaultOrganization().getName();
            }
            user = getAuthenticatedWebServiceUser(userName, userPassword, companyName);
            org = organizationService.getOrganizationByName(companyName);
        }
        if (returnStatus == null && user == null) {
            returnStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (returnStatus == null && user.isWebserviceDenied(WebServiceRequest.FIND_COUNTRIES.getFormattedName())) {
            returnStatus = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTimeStamp2 = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTimeStamp2 == null)) {
            returnStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (returnStatus == null) {
            try {

                orgCountries = organizationService.getCountriesInOrg(user.getOrganization());
                if (orgCountries.isEmpty()) {
                    returnStatus = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    returnStatus = SoapReturnStatus.OK;
                }

            } catch (Exception e) {
                returnStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long auditOrgId = null;
        if (org != null) {
            auditOrgId = org.getId();
        }
        Date s = addNewWebServiceAuditEvent(userName, "FindCountries", returnStatus, clientTimeStamp2,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindCountriesReturn(s, returnStatus, orgCountries);
    }

    /**
     * DeleteDevice
     * 
     * <div class="service_desc">
     * <span class="service_desc_item">Description</span> Deletes a device of the organization, unless it is the
     * owner's last active default device.<br>
     * <span class="service_desc_item">Return Codes</span> Authentication Error, Service Denied, Invalid Client
     * Timestamp, No Search Parameters Specified, No Devices Deleted, Last Default Device, Unknown Application
     * Error, OK.<br>
     * </div>
     * 
     * @param userName
     * @param userPassword
     * @param clientTimeStamp
     * @param remoteHostName
     * @param remoteUserName
     * @param companyName
     * @param search
     * @return DeleteDeviceReturn
     */
    @Override
    public DeleteDeviceReturn DeleteDevice(String userName, String userPassword, String clientTimeStamp,
            String remoteHostName, String remoteUserName, String companyName, DeleteDeviceSearchCriteria search) {
        SoapReturnStatus returnStatus = null;
        returnStatus = validateCompany(companyName.trim());
        WebServiceUser user = null;
        Organization org = null;
        if (returnStatus == null) // we can authenticate
        {
            if (StringUtility.isEmptyString(companyName) && !licenseComponentRegistry.isMultiTenantLicense()) {
                companyName = organizationService.getDefaultOrganization().getName();
            }
            user = getAuthenticatedWebServiceUser(userName, userPassword, companyName);
            org = organizationService.getOrganizationByName(companyName);
        }
        if (returnStatus == null && user == null) {
            returnStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (returnStatus == null && user.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE.getFormattedName())) {
            returnStatus = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTimeStamp2 = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTimeStamp2 == null)) {
            returnStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // A missing criteria object and a missing device identifier are both reported as
        // NO_SEARCH_PARAMETERS_SPECIFIED.
        if (returnStatus == null && (search == null || search.getDeviceIdentifier() == null)) {
            returnStatus = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (returnStatus == null) {
            try {
                // The device is looked up only within the caller's organization. An identifier
                // that is not found there deletes nothing.
                Device deviceToDelete = deviceService.getDeviceInOrg(search.getDeviceIdentifier(), org.getId());
                if (deviceToDelete == null) {
                    returnStatus = SoapReturnStatus.NO_DEVICES_DELETED;
                } else // if it is valid determine if it's the last-default device.
                {
                    Person deviceOwnerFromDevice = deviceToDelete.getOwner();
                    // Deletion is refused only when both conditions hold: the owner has exactly
                    // one active default device and this device is an emergency device. For
                    // example, a count of 1 with an emergency device gives LAST_DEFAULT_DEVICE,
                    // while a count of 2 lets the delete go ahead. The count is read before the
                    // delete.
                    if (personService.getActiveDefaultDeviceCount(deviceOwnerFromDevice) == 1
                            && deviceToDelete.isEmergencyDevice()) {
                        returnStatus = SoapReturnStatus.LAST_DEFAULT_DEVICE;
                    } else {
                        // if it's not the last device go ahead and delete it.
                        deviceService.deleteDevice(deviceToDelete);
                        returnStatus = SoapReturnStatus.OK;
                    }
                }

            } catch (Exception e) {
                returnStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long auditOrgId = null;
        if (org != null) {
            auditOrgId = org.getId();
        }
        Date s = addNewWebServiceAuditEvent(userName, "DeleteDevice", returnStatus, clientTimeStamp2,
                remoteHostName, remoteUserName, auditOrgId);
        return new DeleteDeviceReturn(s, returnStatus);

    }

    /**
     * FindCompanyDeviceTypes
     * 
     * <div class="service_desc">
     * <span class="service_desc_item">Description</span> Returns the device types that are valid in the
     * organization.<br>
     * <span class="service_desc_item">Return Codes</span> Authentication Error, Service Denied, Invalid Client
     * Timestamp, Empty Result Set, Unknown Application Error, OK.<br>
     * </div>
     * 
     * @param userName
     * @param userPassword
     * @param clientTimeStamp
     * @param remoteHostName
     * @param remoteUserName
     * @param companyName
     * @return FindCompanyDeviceTypesReturn
     */
    @Override
    public FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String userName, String userPassword,
            String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName) {
        SoapReturnStatus returnStatus = null;
        Organization org = null;
        // deviceTypes stays null on every failure path, so failed responses carry null.
        SortedSet<DeviceType> deviceTypes = null;
        returnStatus = validateCompany(companyName.trim());
        WebServiceUser user = null;
        if (returnStatus == null) // we can authenticate
        {
            if (StringUtility.isEmptyString(companyName) && !licenseComponentRegistry.isMultiTenantLicense()) {
                companyName = organizationService.getDefaultOrganization().getName();
            }
            user = getAuthenticatedWebServiceUser(userName, userPassword, companyName);
            org = organizationService.getOrganizationByName(companyName);
        }
        if (returnStatus == null && user == null) {
            returnStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (returnStatus == null && user
                .isWebserviceDenied(WebServiceRequest.FIND_COMPANY_DEVICE_TYPES.getFormattedName())) {
            returnStatus = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTimeStamp2 = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTimeStamp2 == null)) {
            returnStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (returnStatus == null) {
            try {
                // When org is null, deviceTypes stays null. The isEmpty call below then throws,
                // and the catch reports UNKNOWN_APPLICATION_ERROR.
                if (org != null) {
                    deviceTypes = org.getValidDeviceTypes();
                }
                if (deviceTypes.isEmpty()) {
                    returnStatus = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    returnStatus = SoapReturnStatus.OK;
                }

            } catch (Exception e) {
                returnStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long auditOrgId = null;
        if (org != null) {
            auditOrgId = org.getId();
        }
        Date s = addNewWebServiceAuditEvent(userName, "FindCompanyDeviceTypes", returnStatus, clientTimeStamp2,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindCompanyDeviceTypesReturn(s, returnStatus, deviceTypes);
    }

    /**
     * FindCompanyDeviceNames
     * 
     * <div class="service_desc">
     * <span class="service_desc_item">Description</span> Returns the device names that are configured in the
     * organization for a specific device type.<br>
     * <span class="service_desc_item">Return Codes</span> Authentication Error, Service Denied, Invalid Client
     * Timestamp, Device Type Not Found, Empty Result Set, Unknown Application Error, OK.<br>
     * </div>
     * 
     * @param userName
     * @param userPassword
     * @param clientTimeStamp
     * @param remoteHostName
     * @param remoteUserName
     * @param companyName
     * @param search
     * @return FindCompanyDeviceNamesReturn
     */
    @SuppressWarnings("unchecked")
    @Override
    public FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String userName, String userPassword,
            String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName,
            DeviceNamesSearchParameters search) {
        SoapReturnStatus returnStatus = null;
        // deviceNamesList stays null on every path except a successful lookup, so failed responses
        // carry null.
        List deviceNamesList = null;
        returnStatus = validateCompany(companyName.trim());
        WebServiceUser user = null;
        Organization org = null;
        if (returnStatus == null) // we can authenticate
        {
            if (StringUtility.isEmptyString(companyName) && !licenseComponentRegistry.isMultiTenantLicense()) {
                companyName = organizationService.getDefaultOrganization().getName();
            }
            user = getAuthenticatedWebServiceUser(userName, userPassword, companyName);
            org = organizationService.getOrganizationByName(companyName);
        }
        if (returnStatus == null && user == null) {
            returnStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (returnStatus == null && user
                .isWebserviceDenied(WebServiceRequest.FIND_COMPANY_DEVICE_NAMES.getFormattedName())) {
            returnStatus = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTimeStamp2 = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTimeStamp2 == null)) {
            returnStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (returnStatus == null) {
            try {
                // The inner try separates bad input from other failures. Only an exception from
                // resolving the device type maps to DEVICE_TYPE_NOT_FOUND; anything later falls
                // through to the outer catch.
                DeviceType deviceTypeFromInterface = null;

                try {
                    // Matching is against the enum constant names after uppercasing, so "email"
                    // and "EMAIL" are treated the same. A null search, a null type or an unknown
                    // name throws here and is reported as DEVICE_TYPE_NOT_FOUND, not as an
                    // application error.
                    deviceTypeFromInterface = DeviceType.valueOf(search.getDeviceType().toUpperCase());
                } catch (Exception e) {
                    // this may be an invalid input.
                    returnStatus = SoapReturnStatus.DEVICE_TYPE_NOT_FOUND;
                }
                if (returnStatus == null) {
                    deviceNamesList = organizationService.getOrgDeviceNamesForDeviceType(org,
                            deviceTypeFromInterface);
                    if (deviceNamesList.isEmpty()) {
                        returnStatus = SoapReturnStatus.EMPTY_RESULT_SET;
                    } else {
                        returnStatus = SoapReturnStatus.OK;
                    }
                }

            } catch (Exception e) {
                // Turn exception (if any) into an unknown application error
                returnStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long auditOrgId = null;
        if (org != null) {
            auditOrgId = org.getId();
        }
        Date s = addNewWebServiceAuditEvent(userName, "FindCompanyDeviceNames", returnStatus, clientTimeStamp2,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindCompanyDeviceNamesReturn(s, returnStatus, deviceNamesList);

    }

}
