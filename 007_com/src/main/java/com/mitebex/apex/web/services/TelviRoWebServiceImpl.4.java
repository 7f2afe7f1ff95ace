package com.mitebex.apex.web.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Country;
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
 * SOAP web service methods. Each one follows the same order: license or company check,
 * authentication, per-method permission, client timestamp, then the operation, ending in an audit
 * event and a return status.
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
     * Creates a temporary replacement for the replaced user. It is global when allGroups is set,
     * or limited to one group the replaced user works in. The new id is returned only on success.
     */
    @Override
    public AddTemporaryReplacementReturn AddTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String replacedUser, String replacementUser, String groupName, Boolean allGroups,
            String startTimestamp, String endTimestamp) {

        // A null status means "no failure yet". Each check runs only while it is still null, so
        // the first failure is kept and later checks are skipped.
        SoapReturnStatus status;
        String methodName = "AddTemporaryReplacement";
        VacationReplacement newVacation = null;

        // Verify license with invoking the method
        status = hasExtendedLicensing();

        // The company check runs only when the license check passed.
        if (status == null) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // If this is not multitenant and no org has been passed in, get the sole org
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                // The sole organization is substituted before authentication, so the user is
                // checked against it. Multi-tenant callers must always name a company.
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }
        // no web service user by that name and password
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // This user is not authorized to execute this method
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_TEMPORARY_REPLACEMENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Check for invalid clientTimestamping
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        Date startDate = getDateFromString(startTimestamp);
        // Unlike the client timestamp, the start and end timestamps are mandatory.
        if (status == null && (StringUtility.isEmptyString(startTimestamp) || startDate == null)) {
            status = SoapReturnStatus.INVALID_START_TIMESTAMP;
        }

        Date endDate = getDateFromString(endTimestamp);
        if (status == null && (StringUtility.isEmptyString(endTimestamp) || endDate == null)) {
            status = SoapReturnStatus.INVALID_END_TIMESTAMP;
        }

        // No replaced user string passed in
        if (status == null && StringUtility.isEmptyString(replacedUser)) {
            status = SoapReturnStatus.INVALID_REPLACED_USER;
        }

        // No replacement user string passed in
        if (status == null && StringUtility.isEmptyString(replacementUser)) {
            status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
        }
        if (status == null) {
            try {
                Person replacedUserObj = null;
                Person replacementUserObj = null;
                Group groupObj = null;

                // Inside this block a later check can overwrite a status set by an earlier one. If
                // both people are missing, INVALID_REPLACEMENT_USER is what gets reported.
                replacedUserObj = this.personService.getPersonByTargetNameInOrg(replacedUser, organization.getId());
                if (replacedUserObj == null) {
                    status = SoapReturnStatus.INVALID_REPLACED_USER;
                }

                replacementUserObj = this.personService.getPersonByTargetNameInOrg(replacementUser, organization.getId());
                if (replacementUserObj == null) {
                    status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
                }

                // No group string passed in and not being asked to do global replacement
                if (StringUtility.isEmptyString(groupName) && !allGroups) {
                    status = SoapReturnStatus.GROUP_NOT_FOUND;
                }

                // Only look up the group when someone has passed in a group name to perform a group replacement
                if (status == null && !allGroups && !StringUtility.isEmptyString(groupName)) {

                    groupObj = this.groupService.getCoverageByTargetName(replacedUserObj.getOrganization(), groupName);
                    if (groupObj == null) {
                        status = SoapReturnStatus.GROUP_NOT_FOUND;
                    } else if (!groupObj.hasWorker(replacedUserObj)) {
                        status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
                    }
                }

                // Verify that the end date is actually after the start date
                if (status == null && (startDate != null && endDate != null && endDate.compareTo(startDate) <= 0)) {
                    status = SoapReturnStatus.INVALID_PERIOD;
                }

                if (status == null) {
                    VacationReplacement vacationReplacement = null;

                    DateRange range = new DateRangeImpl();
                    range.setStartDate(startDate);
                    range.setEndDate(endDate);

                    //If there's no group, or it's okay to do global replacement, then do global replacement
                    if (groupObj == null || allGroups) {
                        GlobalVacationReplacementImpl globalReplacement = new GlobalVacationReplacementImpl();
                        globalReplacement.setVacationer(replacedUserObj);
                        globalReplacement.setReplacement(replacementUserObj);
                        globalReplacement.setReplacementPeriod(range);
                        vacationReplacement = (VacationReplacement) globalReplacement;
                    } else {
                        CoverageVacationReplacementImpl coverageReplacement = new CoverageVacationReplacementImpl();
                        coverageReplacement.setVacationer(replacedUserObj);
                        coverageReplacement.setReplacement(replacementUserObj);
                        coverageReplacement.setCoverage(groupObj);
                        coverageReplacement.setReplacementPeriod(range);
                        vacationReplacement = coverageReplacement;
                    }

                    // The cycle check runs on the unsaved replacement, and the replacement is
                    // stored only when it passes. newVacation stays null on every other path.
                    TemporaryReplacementView viewBean = new TemporaryReplacementView(vacationReplacement, personService);
                    // they have a circular reference!!
                    if (viewBean.hasCircularDependencies()) {
                        status = SoapReturnStatus.CIRCULAR_REFERENCE;
                    } else {
                        newVacation = this.replacementService.addTemoraryReplacement(vacationReplacement);
                        status = SoapReturnStatus.OK;
                    }
                }
            } catch (Exception e) {
                // Something unaccountable has gone horribly wrong.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;

            }
        }
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        // Every call is audited, including failed ones. orgId stays null when the company never
        // resolved to an organization.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        if (newVacation != null) {
            // The cast is there to read the stored replacement's id.
            return new AddTemporaryReplacementReturn(status, ((VacationReplacementImpl) newVacation).getId(), serverTimestamp);
        } else {
            // An id of -1 tells the caller that nothing was stored, whatever the status says.
            return new AddTemporaryReplacementReturn(status, Long.parseLong("-1"), serverTimestamp);
        }
    }

    /**
     * Looks up one subscription domain by name in the caller's organization.
     */
    @Override
    public FindSubscriptionsReturn FindSubscriptions(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, SubscriptionSearchParameters searchParameters) {
        SoapReturnStatus status;
        String methodName = "FindSubscription";
        SubscriptionDomain subDomain = null;

        // Verify license with invoking the method
        status = hasExtendedLicensing();

        if (status == null) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // If this is not multitenant and no org has been passed in, get the sole org
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }
        // no web service user by that name and password
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // This user is not authorized to execute this method
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_SUBSCRIPTIONS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Check for invalid clientTimestamping
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // A subscription domain name is required. Without one nothing is searched.
        if (status == null && StringUtility.isEmptyString(searchParameters.getSubscriptionDomain())) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (status == null) {
            try {
                // Get the subscription
                subDomain = this.subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(), searchParameters.getSubscriptionDomain());

                if (subDomain == null) {
                    status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
                } else {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        // subDomain is non-null only when the status is OK.
        return new FindSubscriptionsReturn(serverTimestamp, status, subDomain);
    }

    /**
     * Lists the countries used in the caller's organization.
     */
    @Override
    public FindCountriesReturn FindCountries(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {

        SoapReturnStatus status = null;
        String methodName = "FindCountries";
        // This starts as an empty list, so the return carries a list even when validation fails
        // before the lookup.
        List<Country> orgCountries = new ArrayList<Country>();
        // FindCountries has no extended-licensing check, unlike AddTemporaryReplacement and
        // FindSubscriptions.
        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // If this is not multitenant and no org has been passed in, get the sole org
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }
        // no web service user by that name and password
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // This user is not authorized to execute this method
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_COUNTRIES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Check for invalid clientTimestamping
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {
                // Get the countries in the organization
                orgCountries = this.organizationService.getCountriesInOrg(webServiceUser.getOrganization());

                // An empty result is reported as EMPTY_RESULT_SET, a status distinct from OK, so
                // callers can tell "nothing found" apart from success.
                if (orgCountries.isEmpty()) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindCountriesReturn(serverTimestamp, status, orgCountries);
    }

    /**
     * Deletes one device in the caller's organization, unless it is the owner's last active
     * default emergency device.
     */
    @Override
    public DeleteDeviceReturn DeleteDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
            DeleteDeviceSearchCriteria searchParameters) {
        SoapReturnStatus status = null;
        String methodName = "DeleteDevice";
        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // If this is not multitenant and no org has been passed in, get the sole org
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }
        // no web service user by that name and password
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // This user is not authorized to execute this method
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Check for invalid clientTimestamping
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // Both the criteria object and its device identifier are required before any lookup.
        if (status == null && (searchParameters == null || searchParameters.getDeviceIdentifier() == null)) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (status == null) {
            try {
                // The device is looked up within the caller's organization, so an identifier from
                // another organization yields NO_DEVICES_DELETED.
                Device device = this.deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
                if (device == null) {
                    status = SoapReturnStatus.NO_DEVICES_DELETED;
                } else {

                    Person owner = device.getOwner();

                    // The owner's last active default device may not be deleted
                    if (this.personService.getActiveDefaultDeviceCount(owner) == 1 && device.isEmergencyDevice()) {
                        status = SoapReturnStatus.LAST_DEFAULT_DEVICE;
                    } else {
                        this.deviceService.deleteDevice(device);
                        status = SoapReturnStatus.OK;
                    }
                }
            } catch (Exception e) {
                // Something unaccountable has gone horribly wrong.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteDeviceReturn(serverTimestamp, status);

    }

    /**
     * Returns the device types valid for the resolved organization.
     */
    @Override
    public FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company) {

        SoapReturnStatus status = null;
        String methodName = "FindCompanyDeviceTypes";
        Organization organization = null;
        SortedSet<DeviceType> deviceTypes = null;

        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        if (status == null) {
            // If this is not multitenant and no org has been passed in, get the sole org
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }
        // no web service user by that name and password
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // This user is not authorized to execute this method
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_COMPANY_DEVICE_TYPES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Check for invalid clientTimestamping
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {
                if (organization != null) {
                    deviceTypes = organization.getValidDeviceTypes();
                }

                // No device types is reported as EMPTY_RESULT_SET rather than OK.
                if (deviceTypes.isEmpty()) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindCompanyDeviceTypesReturn(serverTimestamp, status, deviceTypes);
    }

    /**
     * Returns the organization's device names for one device type given by name.
     */
    @Override
    public FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, DeviceNamesSearchParameters searchParameters) {

        SoapReturnStatus status = null;
        String methodName = "FindCompanyDeviceNames";
        List<OrgDeviceName> deviceNamesList = null;
        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // If this is not multitenant and no org has been passed in, get the sole org
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }
        // no web service user by that name and password
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // This user is not authorized to execute this method
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_COMPANY_DEVICE_NAMES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Check for invalid clientTimestamping
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {
                DeviceType deviceType = null;
                try {
                    // Upper-casing lets callers send the type name in any case. An unknown name,
                    // or a missing type, is caught here and reported as DEVICE_TYPE_NOT_FOUND
                    // rather than UNKNOWN_APPLICATION_ERROR.
                    deviceType = DeviceType.valueOf((searchParameters.getDeviceType().toUpperCase()));
                } catch (Exception e) {
                    status = SoapReturnStatus.DEVICE_TYPE_NOT_FOUND;
                }

                if (status == null) {
                    deviceNamesList = this.organizationService.getOrgDeviceNamesForDeviceType(organization, deviceType);

                    // No names for a valid type is reported as EMPTY_RESULT_SET, separate from an
                    // unknown type.
                    if (deviceNamesList.isEmpty()) {
                        status = SoapReturnStatus.EMPTY_RESULT_SET;
                    } else {
                        status = SoapReturnStatus.OK;
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindCompanyDeviceNamesReturn(serverTimestamp, status, deviceNamesList);
    }

}
