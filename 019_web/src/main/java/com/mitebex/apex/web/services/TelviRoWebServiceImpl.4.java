package com.mitebex.apex.web.services;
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
 * Every operation here follows the same order: validate the company, authenticate, check for a
 * service denial, check the client timestamp, then do its own work. Status stays null while checks
 * pass. Because each later check is guarded by status == null, the first failure found is the one
 * reported, and exactly one audit event is written per call.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	/**
	 * Helper class that contains reusable methods for all implementations of the {@link TelviRoWebService} interface.
	 */
	protected WebServiceHelper webServiceHelper;

	/**
	 * Creates a coverage-specific replacement when a group is named and allGroups is false, and a
	 * global replacement otherwise. Returns the new replacement id on success and -1 on any
	 * failure.
	 */
	@Override
	public AddTemporaryReplacementReturn AddTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String replacedUser, String replacementUser, String groupName, Boolean allGroups, String startTimestamp, String endTimestamp) {
		final String methodName = "AddTemporaryReplacement";
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
		VacationReplacement newVacation = null;
		// Make sure company specified, and it is valid
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// An empty company falls back to the default organization only under a single-tenant
			// license. The name is swapped in before authentication so that both the login and the
			// organization lookup use it.
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		} // end if

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		} // end if

		// webServiceUser cannot be null here, because a null user has already set
		// AUTHENTICATION_ERROR and the status guard stops evaluation.
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_TEMPORARY_REPLACEMENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		} // end if

		// Check client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		// The client timestamp is optional. Only a non-empty value that fails to parse is
		// rejected, and an empty one is audited as a null client time.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		} // end if

		// Start time can't be empty
		Date startDate = webServiceHelper.getDateFromString(startTimestamp);

		// The start timestamp is mandatory. Both an empty value and an unparsable one give
		// INVALID_START_TIMESTAMP.
		if (status == null && (StringUtility.isEmptyString(startTimestamp) || startDate == null)) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		} // end if

		// End time can't be empty
		Date endDate = webServiceHelper.getDateFromString(endTimestamp);
		if (status == null && (StringUtility.isEmptyString(endTimestamp) || endDate == null)) {
			status = SoapReturnStatus.INVALID_END_TIMESTAMP;
		} // end if

		// Replaced user can't be empty
		if (status == null && StringUtility.isEmptyString(replacedUser)) {
			status = SoapReturnStatus.INVALID_REPLACED_USER;
		} // end if

		// Replacement user can't be empty
		if (status == null && StringUtility.isEmptyString(replacementUser)) {
			status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
		} // end if

		// orgId is null when the company could not be resolved, and the audit event is then
		// written without an organization.
		Long orgId = organization != null ? organization.getId() : null;

		Date serverTimestamp = null;

		if (status == null) {
			try {
				Person replacedUserObj = null;
				Person replacementUserObj = null;
				Group groupObj = null;

				// lookup replacedUser
				replacedUserObj = webServiceHelper.personService.getPersonByTargetNameInOrg(replacedUser, organization.getId());
				// replaced user must exist
				if (replacedUserObj == null) {
					status = SoapReturnStatus.INVALID_REPLACED_USER;
				} // end if

				// lookup replacementUser
				replacementUserObj = webServiceHelper.personService.getPersonByTargetNameInOrg(replacementUser, organization.getId());
				// replacement user must exist
				if (replacementUserObj == null) {
					status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
				} // end if

				// group can't be empty
				if (StringUtility.isEmptyString(groupName) && !allGroups) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;
				} // end if

				// lookup group
				if (status == null && !allGroups && !StringUtility.isEmptyString(groupName)) {
					groupObj = webServiceHelper.groupService.getCoverageByTargetName(replacedUserObj.getOrganization(), groupName);
					// group must exist
					if (groupObj == null) {
						status = SoapReturnStatus.GROUP_NOT_FOUND;
					}
					// replaced user must be member of group
					else if (!groupObj.hasWorker(replacedUserObj)) {
						status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
					}
				}// end if

				// Check for invalid replacement period
				if (status == null && startDate != null && endDate != null && endDate.compareTo(startDate) <= 0) {
					status = SoapReturnStatus.INVALID_PERIOD;
				} // end if

				// passed all the validation checks
				if (status == null) {
					VacationReplacement vacationReplacement = null;
					DateRange range = new DateRangeImpl();
					range.setStartDate(startDate);
					range.setEndDate(endDate);

					// check if it is coverage specific.
					if (groupObj != null && !allGroups) {
						CoverageVacationReplacementImpl coverageReplacement = new CoverageVacationReplacementImpl();
						coverageReplacement.setVacationer(replacedUserObj);
						coverageReplacement.setReplacement(replacementUserObj);
						coverageReplacement.setCoverage(groupObj);
						coverageReplacement.setReplacementPeriod(range);
						vacationReplacement = coverageReplacement;
					}
					else { // global replacement
						GlobalVacationReplacementImpl globalReplacement = new GlobalVacationReplacementImpl();
						globalReplacement.setVacationer(replacedUserObj);
						globalReplacement.setReplacement(replacementUserObj);
						globalReplacement.setReplacementPeriod(range);
						vacationReplacement = globalReplacement;
					}

					TemporaryReplacementView viewBean = new TemporaryReplacementView(vacationReplacement, webServiceHelper.personService,
							webServiceHelper.notificationService, webServiceHelper.userMessageService);
					// check for circular dependencies
					if (viewBean.hasCircularDependencies()) {
						status = SoapReturnStatus.CIRCULAR_REFERENCE;
					}
					else {
						// save the replacement to the db
						newVacation = webServiceHelper.replacementService.addTemoraryReplacement(vacationReplacement);
						status = SoapReturnStatus.OK;
						// send replacement messages
						viewBean.sendReplacementNotifications(replacementUserObj, replacedUserObj, startDate, endDate);
						// The success path writes its own audit event and returns early, so the
						// audit at the end of the method is not written a second time.
						serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
						return new AddTemporaryReplacementReturn(status, ((VacationReplacementImpl) newVacation).getId(), serverTimestamp);
					} // end if
				} // end if
			} // end try
			catch (Exception e) {
				// Any exception from lookup, save or notification is reported as
				// UNKNOWN_APPLICATION_ERROR, and the call is still audited below.
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			} // end catch
		} // end if

		serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		// -1 in place of an id marks that no replacement was created.
		return new AddTemporaryReplacementReturn(status, Long.parseLong("-1"), serverTimestamp);
	}

	@Override
	public FindSubscriptionsReturn FindSubscriptions(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			SubscriptionSearchParameters searchParameters) {

		// Audit entries for this call are recorded under this name.
		final String methodName = "FindSubscription";
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
		SubscriptionDomain subDomain = null;
		// Make sure company specified, and it is valid
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		} // end if

		// Check if user is authenticated
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		} // end if

		// Check if user has service denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_SUBSCRIPTIONS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		} // end if

		// Check client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		} // end if

		// We should have a subscription domain
		if (status == null && (searchParameters == null || StringUtility.isEmptyString(searchParameters.getSubscriptionDomain()))) {
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		} // end if

		// Get sub domain by name
		if (status == null) {
			try {
				// The domain is looked up in the authenticated user's organization rather than the
				// one resolved from the company name.
				subDomain = webServiceHelper.subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(), searchParameters.getSubscriptionDomain());
				if (subDomain == null) {
					status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
				} // end if
				else {
					status = SoapReturnStatus.OK;
				} // end else
			} // end try
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			} // end catch
		} // end if

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		} // end if
		// Write our audit event
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		// subDomain is null unless the domain was found.
		return new FindSubscriptionsReturn(serverTimestamp, status, subDomain);

	}

	@Override
	public FindCountriesReturn FindCountries(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		final String methodName = "FindCountries";
		SoapReturnStatus status = null;
		// The list starts empty so that a failed call returns an empty list instead of null.
		List<Country> orgCountries = new ArrayList<Country>();
		// Make sure company specified, and it is valid
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		} // end if

		// Check if user is authenticated
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		} // end if

		// Check if user has service denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_COUNTRIES.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		} // end if

		// Check client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		} // end if

		// get the organization countries
		if (status == null) {
			try {
				orgCountries = webServiceHelper.organizationService.getCountriesInOrg(webServiceUser.getOrganization());
				// An organization with no countries is reported as EMPTY_RESULT_SET, not OK.
				if (orgCountries.isEmpty()) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} // end if
				else {
					status = SoapReturnStatus.OK;
				} // end else
			} // end try
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			} // end catch
		} // end if

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}// end if

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new FindCountriesReturn(serverTimestamp, status, orgCountries);

	}

	@Override
	public DeleteDeviceReturn DeleteDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			DeleteDeviceSearchCriteria searchParameters) {
		final String methodName = "DeleteDevice";
		SoapReturnStatus status = null;
		// Make sure company specified, and it is valid
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		} // end if

		// Check if user is authenticated
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		} // end if

		// Check if user has service denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		} // end if

		// Check client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		} // end if

		// device identifier must be specified.
		if (status == null && (searchParameters == null || searchParameters.getDeviceIdentifier() == null)) {
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		} // end if

		if (status == null) {
			try {
				// The lookup is scoped to the caller's organization, so a device in another
				// organization is not found and gives NO_DEVICES_DELETED.
				Device device = webServiceHelper.deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
				if (device == null) {
					status = SoapReturnStatus.NO_DEVICES_DELETED;
				} // end if
				else {
					Person owner = device.getOwner();
					// last active default device
					if (webServiceHelper.personService.getActiveDefaultDeviceCount(owner) == 1 && device.isEmergencyDevice()) {
						status = SoapReturnStatus.LAST_DEFAULT_DEVICE;
					} // end if
					// delete in good conscience
					else {
						webServiceHelper.deviceService.deleteDevice(device);
						status = SoapReturnStatus.OK;
					} // end else
				}// end else
			}// end try
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			} // end catch
		} // end if

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}// end if

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new DeleteDeviceReturn(serverTimestamp, status);
	}

	@Override
	public FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		final String methodName = "FindCompanyDeviceTypes";
		SoapReturnStatus status = null;
		Organization organization = null;
		// deviceTypes stays null unless the lookup succeeds, and the null is passed on in the
		// return.
		SortedSet<DeviceType> deviceTypes = null;
		// Make sure company specified, and it is valid
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		} // end if

		// Check if user is authenticated
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		} // end if

		// Check if user has service denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_COMPANY_DEVICE_TYPES.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		} // end if

		// Check client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		} // end if

		if (status == null) {
			try {
				if (organization != null) {
					deviceTypes = organization.getValidDeviceTypes();
				} // end if

				if (deviceTypes.isEmpty()) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} // end if
				else {
					status = SoapReturnStatus.OK;
				} // end else
			} // end try
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			} // end catch
		} // end if

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		} // end if

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new FindCompanyDeviceTypesReturn(serverTimestamp, status, deviceTypes);
	}

	@Override
	public FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			DeviceNamesSearchParameters searchParameters) {
		final String methodName = "FindCompanyDeviceNames";
		SoapReturnStatus status = null;
		// deviceNamesList stays null unless the lookup succeeds, and the null is passed on in the
		// return.
		List<OrgDeviceName> deviceNamesList = null;
		// Make sure company specified, and it is valid
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		} // end if

		// Check if user is authenticated
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		} // end if

		// Check if user has service denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_COMPANY_DEVICE_NAMES.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		} // end if

		// Check client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		} // end if

		if (status == null) {
			try {
				DeviceType deviceType = null;

				try {
					// The type name is upper-cased before matching, so a lower- or mixed-case name
					// matches its constant. A null or unknown name throws, and that is reported as
					// DEVICE_TYPE_NOT_FOUND.
					deviceType = DeviceType.valueOf(searchParameters.getDeviceType().toUpperCase());
				}
				catch (Exception e) {
					// This inner catch keeps a bad device type apart from the
					// UNKNOWN_APPLICATION_ERROR set by the outer catch.
					status = SoapReturnStatus.DEVICE_TYPE_NOT_FOUND;
				} // end catch
				if (status == null) {
					deviceNamesList = webServiceHelper.organizationService.getOrgDeviceNamesForDeviceType(organization, deviceType);

					// An empty list for a valid type is reported as EMPTY_RESULT_SET, not OK.
					if (deviceNamesList.isEmpty()) {
						status = SoapReturnStatus.EMPTY_RESULT_SET;
					} // end if
					else {
						status = SoapReturnStatus.OK;
					} // end else
				} // end if
			} // end try
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			} // end catch
		} // end if

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		} // end if

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new FindCompanyDeviceNamesReturn(serverTimestamp, status, deviceNamesList);
	}

}
