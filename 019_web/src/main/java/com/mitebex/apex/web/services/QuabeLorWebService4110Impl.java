/*
 * Answers a set of web-service operations, most of them by handing the arguments straight to a
 * shared QuabeLorWebService418Impl. FindWhoIsOnDuty, QueryGroup, AddTeam and UpdateTeam instead
 * run here against the services exposed by a per-instance WebServiceHelper416. The four local
 * operations share one shape: a single SoapReturnStatus starts out null, and each check runs only
 * while it is still null, so the earliest failure is the one reported. Each one resolves the
 * company, authenticates the caller, checks whether the operation is denied to that caller and
 * parses the client timestamp before doing its own work. Unless an exception escapes first, each
 * then writes an audit event and puts its server timestamp into the return object.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn;
import com.mitebex.apex.web.soap.AddCoverageReturn;
import com.mitebex.apex.web.soap.AddCustomHolidayReturn;
import com.mitebex.apex.web.soap.AddDeviceReturn;
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn;
import com.mitebex.apex.web.soap.AddEventReturn;
import com.mitebex.apex.web.soap.AddGroupReturn;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.AddTeamReturn;
import com.mitebex.apex.web.soap.AddTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.AddUserReturn;
import com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.DeleteCoverageReturn;
import com.mitebex.apex.web.soap.DeleteCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteDeviceReturn;
import com.mitebex.apex.web.soap.DeleteDeviceSearchCriteria;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeleteDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn;
import com.mitebex.apex.web.soap.DeleteEventReturn;
import com.mitebex.apex.web.soap.DeleteGroupReturn;
import com.mitebex.apex.web.soap.DeleteIncidentReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.DeleteTeamReturn;
import com.mitebex.apex.web.soap.DeleteTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.DeleteUserReturn;
import com.mitebex.apex.web.soap.DeviceNamesSearchParameters;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventTokens;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsReturn;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindCompanyDeviceNamesReturn;
import com.mitebex.apex.web.soap.FindCompanyDeviceTypesReturn;
import com.mitebex.apex.web.soap.FindCountriesReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.FindGroupsReturn;
import com.mitebex.apex.web.soap.FindHolidaysReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindPersonsReturn;
import com.mitebex.apex.web.soap.FindPhoneLoginReturn;
import com.mitebex.apex.web.soap.FindPriorityThresholdsReturn;
import com.mitebex.apex.web.soap.FindResponsesReturn;
import com.mitebex.apex.web.soap.FindResponsesSearchParameters;
import com.mitebex.apex.web.soap.FindSubscriptionsReturn;
import com.mitebex.apex.web.soap.FindTemporaryReplacementsReturn;
import com.mitebex.apex.web.soap.FindUserServiceProviderReturn;
import com.mitebex.apex.web.soap.GroupSearchParameters;
import com.mitebex.apex.web.soap.ImportScriptPackagesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.ListGroupMembersReturn;
import com.mitebex.apex.web.soap.OrderDevicesReturn;
import com.mitebex.apex.web.soap.PersonSearchParameters;
import com.mitebex.apex.web.soap.PredicateDetails;
import com.mitebex.apex.web.soap.QueryEventAuditTrailReturn;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters;
import com.mitebex.apex.web.soap.ResumeEventReturn;
import com.mitebex.apex.web.soap.SoapCategory;
import com.mitebex.apex.web.soap.SoapClusterList;
import com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter;
import com.mitebex.apex.web.soap.SoapCoverageParameter;
import com.mitebex.apex.web.soap.SoapGroupParameter;
import com.mitebex.apex.web.soap.SoapHolidayDetail;
import com.mitebex.apex.web.soap.SoapHolidayFrequency;
import com.mitebex.apex.web.soap.SoapOrderDevices;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapPhoneCredentials;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.SubscriptionSearchParameters;
import com.mitebex.apex.web.soap.SuspendEventReturn;
import com.mitebex.apex.web.soap.TemporaryReplacementDeleteCriteria;
import com.mitebex.apex.web.soap.TemporaryReplacementSearchParameters;
import com.mitebex.apex.web.soap.UpdateCompanyReturn;
import com.mitebex.apex.web.soap.UpdateCoverageReturn;
import com.mitebex.apex.web.soap.UpdateDeviceReturn;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.UpdateGroupReturn;
import com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
import com.mitebex.apex.web.soap.UpdateTeamReturn;
import com.mitebex.apex.web.soap.UpdateTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.UpdateUserReturn;
import com.mitebex.apex.web.soap.UpdatedEventsSearchParameters;
import com.mitebex.apex.web.soap.UserServiceProviderSearchParameters;
import com.mitebex.apex.web.soap.ValidateDeviceReturn;
import com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList;
import com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList;
import com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn;
import com.mitebex.apex.web.soap4110.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap4110.QueryGroupReturn;
import com.mitebex.apex.web.soap4110.SoapTeam;
import com.mitebex.apex.web.soap4110.SoapTeamService;
import com.mitebex.apex.web.soap416.DeviceParameters;
import com.mitebex.apex.web.soap417.FindDevicesReturn;
import com.mitebex.apex.web.soap417.QueryUserReturn;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Web service for this interface version. FindWhoIsOnDuty, QueryGroup, AddTeam and UpdateTeam are
 * implemented here. Every other operation forwards its arguments unchanged, in the same order, to
 * QuabeLorWebService418Impl.
 */
public class QuabeLorWebService4110Impl implements QuabeLorWebService4110 {
    /**
     * Static, so every instance of this class reads the same delegate. Each constructor call
     * replaces it with a new QuabeLorWebService418Impl, which means all instances forward to
     * whichever delegate was built most recently. The forwarding methods reach it only through
     * getAPWebserviceImpl.
     */
    private static QuabeLorWebService418Impl telviRoWebServiceImpl = null;

    /**
     * Per-instance helper that the four local operations depend on. It supplies the license check,
     * company validation, authentication, date parsing and audit writing, and exposes the
     * organization, group, team, person, access, device and dynamic-team services they call.
     */
    private WebServiceHelper416 webServiceHelper;

    /**
     * Builds both collaborators with their no-argument constructors, so forwarding and local
     * operations can be called right after construction with no further setup.
     */
    public QuabeLorWebService4110Impl() {
        telviRoWebServiceImpl = new QuabeLorWebService418Impl();
        //Initialization of the webServiceHelper instance.
        webServiceHelper = new WebServiceHelper416();
    }

    /**
     * The only accessor the forwarding methods use. It returns the shared static delegate, which
     * is non-null once any instance of this class has been constructed.
     */
    private QuabeLorWebService418Impl getAPWebserviceImpl() {
        return telviRoWebServiceImpl;
    }

    @Override
    public QueryUserReturn QueryUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName) {
        // The argument list is passed through unchanged. The result is the soap417 QueryUserReturn
        // exactly as the delegate builds it, with no status or audit handling added here.
        return getAPWebserviceImpl().QueryUser(user, password, clientTimestamp, clientIP, clientOSUser, company,
                targetName);
    }

    @Override
    public AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String owner, DeviceParameters device) {
        // Device operations take the soap416 DeviceParameters type. The owner is passed ahead of
        // the device, matching the delegate's parameter order.
        return getAPWebserviceImpl().AddDevice(user, password, clientTimestamp, clientIP, clientOSUser, company,
                owner, device);
    }

    @Override
    public UpdateDeviceReturn UpdateDevice(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, long deviceIdentifier, DeviceParameters device) {
        return getAPWebserviceImpl().UpdateDevice(user, password, clientTimestamp, clientIP, clientOSUser, company,
                deviceIdentifier, device);
    }

    @Override
    public FindDevicesReturn FindDevices(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, DeviceSearchParameters searchParameters) {
        // The result type is the soap417 FindDevicesReturn, passed back as the delegate returns
        // it.
        return getAPWebserviceImpl().FindDevices(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchParameters);
    }


/*
    Establish whether a coverage has scheduled shift in the specified dates, and pick up those dates with specification of
    who is covered by who in such dates
*/
    @Override
    public FindWhoIsOnDutyReturn FindWhoIsOnDuty(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName, String startDate, String endDate,
            Boolean includeRecipientDetails) {

        // Audit name recorded for this call whatever the outcome, because the audit event near the
        // end is written on every path that reaches it.
        final String methodName = "FindWhoIsOnDuty";
        // Licensing is checked first. A non-null result from hasExtendedLicensing becomes the
        // final status, and every later check is skipped because each one tests status == null.
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Group group = null;
        // Created up front so the response always carries a range object. Its dates are filled in
        // only when every validation passes.
        DateRange dateRange = new DateRangeImpl();
        Date serverTimestamp = null;
        // Becomes true only when the group exists and has shifts in the range, which is also the
        // only case where the status is OK. It decides which of the two response forms is built.
        boolean haveShift = false;

        // Once the license check has passed, the company must be non-null, because trim() runs
        // before any other check. A null company throws NullPointerException here, before the
        // audit event is written.
        if (status == null) status = webServiceHelper.validateCompany(company.trim());

        // If the company is empty on a single-tenant license, the default organization's name is
        // used in its place. On a multi-tenant license the empty value goes on unchanged. Only the
        // trimmed copy was passed to validateCompany; the authentication and organization lookups
        // receive company as it arrived.
        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            // The later checks treat a null user as failed authentication. The organization looked
            // up next by company name is used only for the audit orgId in this method.
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // This device-service setting must hold for the operation to proceed. When
        // isTextPhoneUsingCountryCode returns false, the call fails with
        // INVALID_WEB_SERVICES_VERSION.
        if (status == null && !webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
            status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
        }

        // Because this check comes after the device-setting check, a caller with bad credentials
        // on a system failing that setting gets INVALID_WEB_SERVICES_VERSION, not
        // AUTHENTICATION_ERROR.
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // The status == null guard also protects the dereference, since webServiceUser is only
        // known to be non-null once the authentication check has passed. Denial is looked up per
        // user by the request's formatted name.
        if (status == null
                && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_WHO_IS_ON_DUTY.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parsed outside the status chain because the audit event needs clientTime on every path.
        // An empty or missing timestamp is accepted; only a non-empty value that fails to parse is
        // an error.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        Date startOfDate = webServiceHelper.getDateFromString(startDate);

        // A start date that is missing or cannot be parsed yields null here and fails the call.
        if (status == null && startOfDate == null) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }

        // adjust the start time to current time if it's in past
        Date today = new Date();

        // The status guard also keeps a null startOfDate from being dereferenced, since a null
        // parse has just set INVALID_START_DATE. A start in the past is moved to now, so the range
        // check, the shift search and the returned range all begin at the current time. For
        // example, a start three days back becomes now.
        if (status == null && startOfDate.before(today)) {
            startOfDate = today;
        }

        // The end date is parsed whatever happened to the start. A null result fails only if
        // nothing earlier has failed.
        Date endOfDate = webServiceHelper.getDateFromString(endDate);

        if (status == null && endOfDate == null) {
            status = SoapReturnStatus.INVALID_END_DATE;
        }
        /*
         * if the end of date is in a past
         */
        if (status == null && endOfDate.before(today)) {
            // This runs before the ordering test, so an end in the past reports this status rather
            // than START_DATE_GREATER_THAN_END_DATE.
            status = SoapReturnStatus.END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME;
        }

        // if end date is before the start date
        if (status == null && endOfDate.before(startOfDate)) {
            // The end is compared with the start after clamping. A start yesterday and an end two
            // hours ahead passes, because the start has become now. A start tomorrow with an end
            // later today fails.
            status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
        }
        // the range may span at most the maximum number of days, 24 hours each
        if (status == null && ((endOfDate.getTime() - startOfDate.getTime())
                > (86400000L * webServiceHelper.groupService.getMaximumWhosOnDutyResults()))) {
            // The allowed span is 86400000 ms per day times getMaximumWhosOnDutyResults. With a
            // maximum of 7 the limit is 604,800,000 ms, so exactly 7 days passes (only strictly
            // greater fails) and 8 days fails. The L suffix makes the product long arithmetic, so
            // a large day count does not overflow int.
            status = SoapReturnStatus.INVALID_DATE_RANGE;
        }
        // if we still don't have an invalid parameter, continue.
        if (status == null) {
            try {
                // The group is looked up under the authenticated user's organization, not the one
                // resolved from the company name. Any exception from the lookup or from the shift
                // test becomes UNKNOWN_APPLICATION_ERROR.
                group = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(),
                        groupName);
                // The dates are stored before the group test, so the range in the response is
                // filled in even when the group is missing or has no shifts.
                dateRange.setStartDate(startOfDate);
                dateRange.setEndDate(endOfDate);

                if (group == null) {
                    status = SoapReturnStatus.GROUP_NOT_FOUND;
                } else // if the coverage has a shift in the range
                {
                    // The group itself decides whether it has shifts overlapping the range. A
                    // false result is reported as a status, not as an error.
                    haveShift = group.hasShiftsInRange(dateRange);
                    if (haveShift) {
                        status = SoapReturnStatus.OK;
                    } else {
                        status = SoapReturnStatus.GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE;
                    }
                }
            } catch (Exception e) {
                // Exceptions from the lookup or the shift test are reported as a status, so the
                // audit event is still written.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // orgId stays null when company validation failed or no organization matched the name. The
        // audit event is written with the null in that case.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        // Written once the final status is known, for success and failure alike. The timestamp it
        // returns becomes the response's server timestamp.
        serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP,
                clientOSUser, orgId);

        if (haveShift) {
            // GMT is looked up only on success. The group, the clamped range and this zone go to
            // the return object along with includeRecipientDetails, which is passed through as
            // received.
            TimeZone GMTTimeZone = webServiceHelper.organizationService.getTimeZoneByName("GMT");
            return new FindWhoIsOnDutyReturn(serverTimestamp, status, group, dateRange, GMTTimeZone,
                    includeRecipientDetails);
        }
        // Failure form of the response: no group and no time zone, with the status carrying the
        // reason. The range is whatever was set, which may still be empty.
        return new FindWhoIsOnDutyReturn(serverTimestamp, status, null, dateRange, null, includeRecipientDetails);
    }

    @Override
    public DeleteIncidentReturn DeleteIncident(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String incidentIdentifier) {
        return getAPWebserviceImpl().DeleteIncident(user, password, clientTimestamp, clientIP, clientOSUser, company,
                incidentIdentifier);
    }

    @Override
    public DeleteEventReturn DeleteEvent(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, Long eventIdentifier) {
        return getAPWebserviceImpl().DeleteEvent(user, password, clientTimestamp, clientIP, clientOSUser, company,
                eventIdentifier);
    }

    @Override
    public AddEventReturn AddEvent(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, EventTokens eventTokens) {
        return getAPWebserviceImpl().AddEvent(user, password, clientTimestamp, clientIP, clientOSUser, company,
                eventTokens);
    }

    @Override
    public SuspendEventReturn SuspendEvent(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, Long eventIdentifier) {
        return getAPWebserviceImpl().SuspendEvent(user, password, clientTimestamp, clientIP, clientOSUser, company,
                eventIdentifier);
    }

    @Override
    public ResumeEventReturn ResumeEvent(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, Long eventIdentifier) {
        return getAPWebserviceImpl().ResumeEvent(user, password, clientTimestamp, clientIP, clientOSUser, company,
                eventIdentifier);
    }

    @Override
    public FindPersonsReturn FindPersons(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, PersonSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindPersons(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchParameters);
    }

    @Override
    public FindGroupsReturn FindGroups(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, GroupSearchParameters groupSearchParameters) {
        return getAPWebserviceImpl().FindGroups(user, password, clientTimestamp, clientIP, clientOSUser, company,
                groupSearchParameters);
    }

    @Override
    public QueryEventReturn QueryEvent(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, Long eventIdentifier) {
        return getAPWebserviceImpl().QueryEvent(user, password, clientTimestamp, clientIP, clientOSUser, company,
                eventIdentifier);
    }

    @Override
    public QueryIncidentReturn QueryIncident(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String incidentIdentifier) {
        return getAPWebserviceImpl().QueryIncident(user, password, clientTimestamp, clientIP, clientOSUser, company,
                incidentIdentifier);
    }

    @Override
    public ListGroupMembersReturn ListGroupMembers(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName, Boolean includePersons, Boolean ignoreCoverages) {
        // Both Boolean flags are passed through as received, including null.
        return getAPWebserviceImpl().ListGroupMembers(user, password, clientTimestamp, clientIP, clientOSUser, company,
                groupName, includePersons, ignoreCoverages);
    }

    @Override
    public FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            TemporaryReplacementSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindTemporaryReplacements(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            TemporaryReplacementDeleteCriteria searchCriteria) {
        return getAPWebserviceImpl().DeleteTemporaryReplacement(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchCriteria);
    }

    @Override
    public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId,
            String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp) {
        // The replacement is identified by temporaryReplacementId. All other values, including the
        // start and end timestamps still as strings, pass through in the same order.
        return getAPWebserviceImpl().UpdateTemporaryReplacement(user, password, clientTimestamp, clientIP, clientOSUser,
                company, temporaryReplacementId, replacementUser, group, allGroups, startTimestamp, endTimestamp);
    }

    @Override
    public AddTemporaryReplacementReturn AddTemporaryReplacement(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String replacedUser, String replacementUser,
            String group, Boolean allGroups, String startTimestamp, String endTimestamp) {
        return getAPWebserviceImpl().AddTemporaryReplacement(user, password, clientTimestamp, clientIP, clientOSUser,
                company, replacedUser, replacementUser, group, allGroups, startTimestamp, endTimestamp);
    }

    @Override
    public FindSubscriptionsReturn FindSubscriptions(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, SubscriptionSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindSubscriptions(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchParameters);
    }

    @Override
    public FindCountriesReturn FindCountries(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company) {
        return getAPWebserviceImpl().FindCountries(user, password, clientTimestamp, clientIP, clientOSUser, company);
    }

    @Override
    public DeleteDeviceReturn DeleteDevice(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, DeleteDeviceSearchCriteria searchCriteria) {
        return getAPWebserviceImpl().DeleteDevice(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchCriteria);
    }

    @Override
    public FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, DeviceNamesSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindCompanyDeviceNames(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, UserServiceProviderSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindUserServiceProvider(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company) {
        return getAPWebserviceImpl().FindPriorityThresholds(user, password, clientTimestamp, clientIP, clientOSUser,
                company);
    }

    @Override
    public ValidateDeviceReturn ValidateDevice(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, long deviceIdentifier, int validationCode) {
        return getAPWebserviceImpl().ValidateDevice(user, password, clientTimestamp, clientIP, clientOSUser, company,
                deviceIdentifier, validationCode);
    }

    @Override
    public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, long deviceIdentifier) {
        return getAPWebserviceImpl().InitiateDeviceValidation(user, password, clientTimestamp, clientIP, clientOSUser,
                company, deviceIdentifier);
    }

    @Override
    public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, long deviceIdentifier,
            UpdateDeviceTimeframeParameter deviceTimeframe) {
        return getAPWebserviceImpl().UpdateDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser,
                company, deviceIdentifier, deviceTimeframe);
    }

    @Override
    public AddDeviceTimeframeReturn AddDeviceTimeframe(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, long deviceIdentifier,
            DeviceTimeframeParameter deviceTimeframe) {
        return getAPWebserviceImpl().AddDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser,
                company, deviceIdentifier, deviceTimeframe);
    }

    @Override
    public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchCriteria) {
        return getAPWebserviceImpl().DeleteDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchCriteria);
    }

    @Override
    public OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String owner, SoapOrderDevices devices) {
        return getAPWebserviceImpl().OrderDevices(user, password, clientTimestamp, clientIP, clientOSUser, company,
                owner, devices);
    }

    @Override
    public FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String person) {
        return getAPWebserviceImpl().FindPhoneLogin(user, password, clientTimestamp, clientIP, clientOSUser, company,
                person);
    }

    @Override
    public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String person,
            SoapPhoneCredentials phoneCredentials) {
        return getAPWebserviceImpl().UpdatePhoneCredentials(user, password, clientTimestamp, clientIP, clientOSUser,
                company, person, phoneCredentials);
    }

    @Override
    public QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String subscriptionDomainName,
            QuerySubscriptionSearchParameters searchParameters) {
        return getAPWebserviceImpl().QuerySubscription(user, password, clientTimestamp, clientIP, clientOSUser, company,
                subscriptionDomainName, searchParameters);
    }

    @Override
    public DeleteSubscriptionReturn DeleteSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, DeleteSubscriptionSearchCriteria searchCriteria) {
        return getAPWebserviceImpl().DeleteSubscription(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchCriteria);
    }

    @Override
    public UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, long identifier,
            SoapSubscriptionParameter subscription) {
        return getAPWebserviceImpl().UpdateSubscription(user, password, clientTimestamp, clientIP, clientOSUser, company,
                identifier, subscription);
    }

    @Override
    public AddSubscriptionReturn AddSubscription(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String subscriptionDomainName, SoapSubscriptionParameter subscription) {
        return getAPWebserviceImpl().AddSubscription(user, password, clientTimestamp, clientIP, clientOSUser, company,
                subscriptionDomainName, subscription);
    }

    @Override
    public RegisterIntegrationAgentReturn RegisterIntegrationAgent(String user, String password, String company,
            String name, String url, String agentStatus, String heartbeatInterval, String agentPassword,
            boolean allowsDirectESR, SoapIntegrationService services) {
        // The argument list differs from the other operations: there is no client timestamp, IP or
        // OS user, and the agent's own status, interval and password are passed as received.
        return getAPWebserviceImpl().RegisterIntegrationAgent(user, password, company, name, url, agentStatus,
                heartbeatInterval, agentPassword, allowsDirectESR, services);
    }

    @Override
    public FindHolidaysReturn FindHolidays(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company) {
        return getAPWebserviceImpl().FindHolidays(user, password, clientTimestamp, clientIP, clientOSUser, company);
    }

    @Override
    public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField) {
        return getAPWebserviceImpl().AddCompanyCustomFields(user, password, clientTimestamp, clientIP, clientOSUser,
                company, customField);
    }

    @Override
    public FindEventsReturn FindEvents(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, EventSearchParameters eventSearchParameters) {
        return getAPWebserviceImpl().FindEvents(user, password, clientTimestamp, clientIP, clientOSUser, company,
                eventSearchParameters);
    }

    @Override
    public DeleteUserReturn DeleteUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName) {
        return getAPWebserviceImpl().DeleteUser(user, password, clientTimestamp, clientIP, clientOSUser, company,
                targetName);
    }

    @Override
    public AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, SoapPersonParameters person) {
        return getAPWebserviceImpl().AddUser(user, password, clientTimestamp, clientIP, clientOSUser, company, person);
    }

    /*
     Queries a group by name within the company and returns it together with its organization.
     */

    @Override
    public QueryGroupReturn QueryGroup(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName) {

        // Audit name recorded for this call on every path that reaches the audit write.
        final String methodName = "QueryGroup";
        SoapReturnStatus status = null;
        Group group = null;
        Organization org = null;

        // This operation has no license check. The trim runs unconditionally, so a null company
        // throws NullPointerException before any audit event is written.
        status = webServiceHelper.validateCompany(company.trim());

        WebServiceUser webServiceUser = null;

        // The company is resolved the same way as in FindWhoIsOnDuty: on a single-tenant license
        // an empty name is replaced by the default organization's name.
        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // This org, found by company name, is used for the group lookup below. The result is
            // therefore scoped to the named company, and org may be null when nothing matches.
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // A null user from authentication fails the call here. The status guard on the next check
        // relies on this having passed.
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_GROUP.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parsed on every path because the audit event records it. As elsewhere, only a non-empty
        // timestamp that fails to parse is rejected.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {
                // A missing group reports UNKNOWN_GROUP, not the GROUP_NOT_FOUND used by
                // FindWhoIsOnDuty. Any exception during the lookup becomes
                // UNKNOWN_APPLICATION_ERROR.
                group = webServiceHelper.groupService.getCoverageByTargetName(org, groupName);
                if (group == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                } else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // orgId is null when company validation failed or no organization matched. The audit event
        // records it either way.
        Long orgId = null;
        if (org != null) {
            orgId = org.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
                clientIP, clientOSUser, orgId);
        // Built on every path that reaches here. The group is null unless it was found, org is
        // whatever the name lookup returned, and the organization service is handed to the return
        // object along with them.
        return new QueryGroupReturn(serverTimestamp, status, group, webServiceHelper.organizationService, org);
    }

    @Override
    public UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName, SoapPersonParameters person) {
        return getAPWebserviceImpl().UpdateUser(user, password, clientTimestamp, clientIP, clientOSUser, company,
                targetName, person);
    }

    @Override
    public DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String group) {
        return getAPWebserviceImpl().DeleteGroup(user, password, clientTimestamp, clientIP, clientOSUser, company,
                group);
    }

    @Override
    public UpdateGroupReturn UpdateGroup(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName, SoapGroupParameter group) {
        return getAPWebserviceImpl().UpdateGroup(user, password, clientTimestamp, clientIP, clientOSUser, company,
                groupName, group);
    }

    @Override
    public AddGroupReturn AddGroup(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, SoapGroupParameter group) {
        return getAPWebserviceImpl().AddGroup(user, password, clientTimestamp, clientIP, clientOSUser, company, group);
    }

    @Override
    public DeleteCoverageReturn DeleteCoverage(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String group, String coverage) {
        return getAPWebserviceImpl().DeleteCoverage(user, password, clientTimestamp, clientIP, clientOSUser, company,
                group, coverage);
    }

    @Override
    public AddTeamReturn AddTeam(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName, SoapTeam team) {
        // Audit name recorded both by the early null-team return and by the final audit write.
        final String methodName = "AddTeam";
        // Parsed first, before any validation, so the early null-team return below can already
        // record the client time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        SoapReturnStatus status = null;
        Organization organization = null;
        // A fresh service holds this request's team, group and validation state. Its init only
        // runs once the company, authentication, denial and timestamp checks have passed.
        SoapTeamService soapTeamService = new SoapTeamService();
        // Assembled and saved only after every validation has passed.
        TeamImpl impl = new TeamImpl();
        WebServiceUser webServiceUser = null;

        // The trim runs unconditionally, so a null company throws NullPointerException before
        // anything is audited.
        status = webServiceHelper.validateCompany(company.trim());
        // Computed inside the resolution block, so the early return and the final audit both have
        // it. It stays null when the company check fails or no organization matches.
        Long orgId = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            if (organization != null) {
                orgId = organization.getId();
            }
        }

        // A missing team is reported right after company resolution and before authentication. A
        // request with no team therefore gets VALIDATION_ERROR, audited and returned, even when
        // its credentials are wrong.
        if (status == null && team == null) {
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName,
                    SoapReturnStatus.VALIDATION_ERROR, clientTime, clientIP, clientOSUser, orgId);
            return (new AddTeamReturn(serverTimestamp, SoapReturnStatus.VALIDATION_ERROR));
        }

        // Authentication is checked only after the null-team test, so its status can only appear
        // when a team was supplied.
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // The status guard keeps webServiceUser from being dereferenced when authentication
        // failed.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_TEAM.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // The timestamp was parsed at the top; it is judged only here, after the denial check.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            // Hands soapTeamService the organization resolved from the company name and the
            // helper's services. It runs only while nothing has failed.
            soapTeamService.init(organization, webServiceHelper.organizationService, webServiceHelper.personService,
                    webServiceHelper.groupService, webServiceHelper.teamService, webServiceHelper.accessService,
                    webServiceHelper.dynamicTeamService);
        }

        Group groupObj = null;

        if (status == null) {
            // The group is looked up only when an organization was found. Otherwise groupObj stays
            // null, and the next check reports UNKNOWN_GROUP.
            if (organization != null) {
                groupObj = webServiceHelper.groupService
                        .getCoverageByTargetName(organization, groupName);
            }
        }

        if (status == null && groupObj == null) {
            status = SoapReturnStatus.UNKNOWN_GROUP;
        }

        // Validate SubTargetName
        if (status == null && StringUtility.isEmptyString(team.getName())) {
            // An empty or missing team name is reported as UNKNOWN_TEAM.
            status = SoapReturnStatus.UNKNOWN_TEAM;
        }

        // Validate team name
        if (status == null) {
            // Names are compared case-insensitively with each team the group already owns, so
            // "night" clashes with an existing "Night". The first match ends the scan.
            Set<Team> teams = groupObj.getOwnedTeams();
            for (Team eachTeam : teams) {
                if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName())) {
                    // Name is in use, can not continue
                    status = SoapReturnStatus.TEAM_NAME_IN_USE;
                    break;
                }
            }
        }

        // Now continue with the other validations
        soapTeamService.setTeam(team);
        // These two calls run whatever the status is, before any of the soapTeamService queries
        // below read the team or the group name.
        soapTeamService.setGroup(groupName);

        if (status == null) {
            // Duplicate members are rejected only when the group does not allow duplicates.
            // Otherwise they pass this check.
            boolean allowDuplicate = groupObj.isAllowedDuplicates();

            if (!allowDuplicate) {
                if (soapTeamService.isDuplicatedMember()) {
                    status = SoapReturnStatus.DUPLICATE_MEMBER;
                }
            }
        }

        // Validate Type
        TeamType teamType = soapTeamService.getTeamType();
        // getTeamType is called whatever the status is, but a null result becomes INVALID_TYPE
        // only if nothing failed earlier. Its value is later stored on the team and picks which
        // rotation fields are set.
        if (status == null && teamType == null) {
            status = SoapReturnStatus.INVALID_TYPE;
        }

        // validate rotation start if time based type
        Date rotationStart = webServiceHelper.getDateFromString(team.getRotationStart());

        // Type branches compare the request's type string case-insensitively with each TeamType's
        // formatted name. For a time-based round robin, the interval, start minute and unit are
        // validated in that order, each only if the previous passed. The rotation start, parsed
        // just above with the full date parser, must then be non-null.
        if (status == null && (team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN
                .getFormattedName()))) {

            // Validate Rotation Interval
            status = soapTeamService.validateRotationInterval();

            // Validate Rotation Start Minute
            if (status == null) {
                // The start minute is validated only once the interval has passed.
                status = soapTeamService.validateRotationStart();
            }
            // Validate Rotation Unit
            if (status == null) {
                // The unit is validated only once the start minute has passed.
                status = soapTeamService.validateRotationUnit();
            }

            // A rotation start that cannot be parsed fails here, after the service's own checks.
            // The parsed value is reused when the rotation fields are stored.
            if (status == null && (rotationStart == null)) {
                status = SoapReturnStatus.INVALID_ROTATION_START;
            }
        }

        // validate next rotation if coverage based.
        Date nextRotation = webServiceHelper.getDateOnlyFromString(team.getNextRotation());
        // The next rotation was parsed with the date-only parser. For a coverage-based rotation,
        // the interval, the next rotation and the rotation coverage are validated in that order,
        // each only if the previous passed.
        if (status == null && (team.getType().equalsIgnoreCase(TeamType.COVERAGE_BASED_ROTATION
                .getFormattedName()))) {

            // Validate Rotation Interval
            status = soapTeamService.validateRotationInterval();

            // Validate Next Rotation
            if (status == null) {
                status = soapTeamService.validateNextRotation(webServiceHelper);
            }
            // Validate Rotation Coverage
            if (status == null) {
                status = soapTeamService.validateRotationCoverage();
            }
        }

        // Validate Rotation Direction
        if (status == null && (team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN
                .getFormattedName())
                || team.getType().equalsIgnoreCase(TeamType.EVENT_BASED_ROUND_ROBIN
                .getFormattedName()) || team.getType().equalsIgnoreCase(TeamType
                .COVERAGE_BASED_ROTATION.getFormattedName()))) {
            // The rotation direction is checked only for the three rotating types. Any other type
            // skips the check.
            status = soapTeamService.validateRotationDirection();
        }

        if (status == null) {
            // Team members are validated last, after every type-specific check.
            status = soapTeamService.validateTeamMembers();
        }

        if (status == null) {
            try {
                // The owner is the group and SubTargetName is the request's name. TargetName and
                // LowerTargetName both receive groupName, and visibility comes from isReuse.
                impl.setOwner(groupObj);
                impl.setOrganization(organization);
                impl.setSubTargetName(team.getName());
                impl.setTargetName(groupName);
                impl.setLowerTargetName(groupName);
                impl.setDescription(team.getDescription());
                impl.setExternallyOwned(team.isExternallyOwned());
                impl.setVisible(team.isReuse());
                impl.setType(teamType);
                // First save, with the group as its second argument. The new team is then added to
                // the group's owned set in memory, before any rotation fields are set.
                webServiceHelper.teamService.saveOrUpdateTeam(impl, groupObj);
                Set<Team> teams = groupObj.getOwnedTeams();
                teams.add(impl);
                groupObj.setOwnedTeams(teams);

                // Nothing inside the try assigns status before this point, so this block runs
                // every time the try is entered.
                if (status == null) {
                    if (teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
                        impl.setRotationDirection(soapTeamService.getRotationDirection());
                        // The interval string is parsed with parseInt. A non-numeric value would
                        // throw NumberFormatException, which the outer catch turns into
                        // UNKNOWN_APPLICATION_ERROR.
                        impl.setRotationIntervalValue(Integer.parseInt(team
                                .getRotationInterval()));
                        impl.setRotationIntervalUnits(soapTeamService.getTimeUnit());
                        impl.setRotationStart(rotationStart);
                        impl.setInRotationList(soapTeamService.getInRotationList());
                    }
                    if (teamType.equals(TeamType.EVENT_BASED_ROUND_ROBIN)) {
                        // An event-based round robin only stores a direction; it has no interval
                        // or start.
                        impl.setRotationDirection(soapTeamService.getRotationDirection());
                    }
                    if (teamType.equals(TeamType.COVERAGE_BASED_ROTATION)) {
                        impl.setRotationDirection(soapTeamService.getRotationDirection());
                        // The coverage-based type stores the interval and the date-only next
                        // rotation, but no interval unit or rotation start.
                        impl.setRotationIntervalValue(Integer.parseInt(team
                                .getRotationInterval()));
                        impl.setNextRotation(nextRotation);
                        impl.setInRotationList(soapTeamService.getInRotationList());
                        impl.setRotationCoverage(soapTeamService.getRotationCoverage());
                    }
                    // Second save, this time with the member list, once the type-specific fields
                    // are on the team.
                    webServiceHelper.teamService.saveOrUpdateTeam(impl, soapTeamService.getMembers());

                    List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();

                    // Each delay from the service becomes one escalation of the default type, in
                    // list order. For example, delays 5 and 10 give two escalations. The list is
                    // set on the team after the second save.
                    for (int delay : soapTeamService.getDelayList()) {
                        escalationList.add(
                                new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
                    }

                    impl.setEscalationList(escalationList);

                    // OK is set before the membership step, and a failure there overrides it.
                    status = SoapReturnStatus.OK;
                }
                try {
                    // Membership is set in its own try. If it fails, the team saved above is
                    // deleted by id and the status becomes CIRCULAR_TEAM_MEMBER_REFERENCE.
                    impl.setMembers(soapTeamService.getMembers());
                } catch (Exception e) {
                    webServiceHelper.teamService.deleteTeam(impl.getId());
                    status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
                }
            } catch (Exception e) {
                // Any other exception in the save block, including the parseInt failure, becomes
                // UNKNOWN_APPLICATION_ERROR. deleteTeam is not called on this path.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The final audit write covers every path except the early null-team return. orgId may be
        // null here.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
                clientIP, clientOSUser, orgId);

        // The response carries only the server timestamp and the status; the created team is not
        // returned.
        return (new AddTeamReturn(serverTimestamp, status));
    }

    @Override
    public UpdateTeamReturn UpdateTeam(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName, String teamName, SoapTeam team) {

        // Audit name recorded for this call at the single audit write at the end.
        final String methodName = "UpdateTeam";
        SoapReturnStatus status = null;
        Team teamToUpdate = null;
        TeamType teamType = null;
        // A fresh service per call holds the update's team, target and parsed rotation values
        // until updateTeam applies them.
        SoapTeamService soapTeamService = new SoapTeamService();
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        // The trim runs unconditionally, so a null company throws NullPointerException before
        // anything is audited.
        status = webServiceHelper.validateCompany(company.trim());

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // This organization feeds only the audit orgId. Every lookup below uses
            // webServiceUser.getOrganization() instead.
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEAM.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parsed on every path because the audit event needs it. Only a non-empty timestamp that
        // fails to parse is rejected.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            // Initialised with the authenticated user's organization, not the one resolved from
            // the company name.
            soapTeamService
                    .init(webServiceUser.getOrganization(), webServiceHelper.organizationService,
                            webServiceHelper.personService, webServiceHelper.groupService,
                            webServiceHelper.teamService, webServiceHelper.accessService,
                            webServiceHelper.dynamicTeamService);

            // The request's team goes to the service before the group lookup, whether or not the
            // group turns out to exist.
            soapTeamService.setTeam(team);

            Group targetGroup = webServiceHelper.groupService.getCoverageByTargetName(
                    webServiceUser.getOrganization(), groupName);

            // A missing group sets UNKNOWN_GROUP, but the team lookup below still runs; only
            // setGroup is skipped.
            if (targetGroup == null) {
                status = SoapReturnStatus.UNKNOWN_GROUP;
            } else {
                soapTeamService.setGroup(groupName);
            }

            // The team is found under the key groupName, then "|", then teamName. For example,
            // group "Ops" and team "Night" give "Ops|Night". A null result passes the cast and is
            // caught by the next check.
            teamToUpdate = (Team) webServiceHelper.accessService.getGroupTeamRecipientByTargetName(
                    webServiceUser.getOrganization(), groupName + "|" + teamName);

            // Only reported when the group was found, because an earlier UNKNOWN_GROUP wins.
            if (status == null && teamToUpdate == null) {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }

            // The rename check runs only when a new name is given; an empty name skips it. A match
            // on the team being updated is allowed by comparing ids, so keeping the current name
            // passes. targetGroup is non-null here because a missing group has already set the
            // status.
            if (status == null && !StringUtility.isEmptyString(team.getName())) {
                Set<Team> teams = targetGroup.getOwnedTeams();
                for (Team eachTeam : teams) {
                    if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName())) {
                        if (eachTeam.getId() != teamToUpdate.getId()) {
                            // Name is in use, can not continue
                            status = SoapReturnStatus.TEAM_NAME_IN_USE;
                            break;
                        }
                    }
                }
            }
            if (status == null) {
                // The team being updated goes to the service before getTeamType is asked for the
                // type.
                soapTeamService.setTeamToUpdate(teamToUpdate);

                // Validate Type
                teamType = soapTeamService.getTeamType();
                // A null type fails here. The status guard on the next line keeps teamType from
                // being dereferenced.
                if (teamType == null) {
                    status = SoapReturnStatus.INVALID_TYPE;
                }
                // This method compares TeamType values directly, where AddTeam compares the
                // request's type string with formatted names.
                if (status == null && (teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN) || teamType
                        .equals(TeamType.COVERAGE_BASED_ROTATION))) {
                    // Validate Rotation Interval
                    status = soapTeamService.validateRotationInterval();
                    // For a time-based round robin the unit is validated before the start minute,
                    // the reverse of the order AddTeam uses.
                    if (status == null && teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
                        // Validate Rotation Unit
                        status = soapTeamService.validateRotationUnit();

                        if (status == null) {
                            // Validate Rotation Start Minute
                            status = soapTeamService.validateRotationStart();
                        }

                        if (status == null) {
                            // The parsed rotation start is handed to the service only when it is
                            // valid. Otherwise the call fails with INVALID_ROTATION_START.
                            Date rotationStart = webServiceHelper.getDateFromString(team.getRotationStart());
                            if (rotationStart != null) {
                                soapTeamService.setRotationStart(rotationStart);
                            } else {
                                status = SoapReturnStatus.INVALID_ROTATION_START;
                            }
                        }
                    }
                    // Rotation coverage is validated before the next rotation here, the reverse of
                    // the order AddTeam uses.
                    if (status == null && teamType.equals(TeamType.COVERAGE_BASED_ROTATION)) {
                        // Validate Rotation Coverage
                        status = soapTeamService.validateRotationCoverage();

                        // Validate Next Rotation
                        if (status == null) {
                            status = soapTeamService.validateNextRotation(webServiceHelper);
                        }
                        // The next rotation is optional. A null string leaves the service's value
                        // unset, while a non-null string that fails date-only parsing gives
                        // INVALID_NEXT_ROTATION.
                        if (status == null && team.getNextRotation() != null) {
                            Date nextRotation = webServiceHelper.getDateOnlyFromString(team.getNextRotation());
                            if (nextRotation != null) {
                                soapTeamService.setNextRotation(nextRotation);
                            } else {
                                status = SoapReturnStatus.INVALID_NEXT_ROTATION;
                            }
                        }
                    }
                }

                // Validate Rotation Direction
                if (status == null && (teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN) || teamType
                        .equals(TeamType.EVENT_BASED_ROUND_ROBIN) || teamType
                        .equals(TeamType.COVERAGE_BASED_ROTATION))) {
                    // The direction is checked only for the three rotating types, as in AddTeam.
                    status = soapTeamService.validateRotationDirection();
                }
            }

            if (status == null) {
                // Members are validated last, including when the type check was skipped because of
                // an earlier failure.
                status = soapTeamService.validateTeamMembers();
            }

            if (status == null) {
                try {
                    // updateTeam returns null on success, which is reported as OK. Any status it
                    // does return is passed through, and an exception becomes
                    // UNKNOWN_APPLICATION_ERROR.
                    status = soapTeamService.updateTeam();
                    if (status == null) {
                        status = SoapReturnStatus.OK;
                    }
                } catch (Exception e) {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            }
        }

        // orgId is null when company validation failed or no organization matched the name.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        // Written for every outcome that reaches here. Its timestamp goes into the response.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
                clientIP, clientOSUser, orgId);

        // Only the timestamp and status are returned; the updated team is not included.
        return (new UpdateTeamReturn(serverTimestamp, status));
    }

    @Override
    public DeleteTeamReturn DeleteTeam(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String group, String team) {
        // Team deletion has no local handling; the group and team names go to the delegate as
        // received.
        return getAPWebserviceImpl().DeleteTeam(user, password, clientTimestamp, clientIP, clientOSUser, company, group,
                team);
    }

    @Override
    public QueryEventAuditTrailReturn QueryEventAuditTrail(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, Long eventIdentifier, String reportType) {
        return getAPWebserviceImpl().QueryEventAuditTrail(user, password, clientTimestamp, clientIP, clientOSUser,
                company, eventIdentifier, reportType);
    }

    @Override
    public UpdateCoverageReturn UpdateCoverage(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String group, String coverageName, SoapCoverageParameter coverage) {
        return getAPWebserviceImpl().UpdateCoverage(user, password, clientTimestamp, clientIP, clientOSUser, company,
                group, coverageName, coverage);
    }

    @Override
    public AddCoverageReturn AddCoverage(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String groupName, SoapCoverageParameter coverage) {
        return getAPWebserviceImpl().AddCoverage(user, password, clientTimestamp, clientIP, clientOSUser, company,
                groupName, coverage);
    }

    @Override
    public DeleteCustomHolidayReturn DeleteCustomHoliday(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String holiday) {
        return getAPWebserviceImpl().DeleteCustomHoliday(user, password, clientTimestamp, clientIP, clientOSUser,
                company, holiday);
    }

    @Override
    public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company, String eventDomain,
            String predicate) {
        return getAPWebserviceImpl().DeleteEventDomainPredicate(user, password, clientTimestamp, clientIP, clientOSUser,
                company, eventDomain, predicate);
    }

    @Override
    public ImportScriptPackagesReturn ImportScriptPackages(String user, String password, String companyName,
            String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport) {
        // This operation takes companyName before the client timestamp, and that order is kept
        // when forwarding.
        return getAPWebserviceImpl().ImportScriptPackages(user, password, companyName, clientTimestamp, clientIP,
                clientOSUser, scriptPackageExport);
    }

    @Override
    public SubmitAPXMLReturn SubmitAPXML(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, APXMLMessageList messages) {
        return getAPWebserviceImpl().SubmitAPXML(user, password, clientTimestamp, clientIP, clientOSUser, company,
                messages);
    }

    @Override
    public ReceiveAPXMLReturn ReceiveAPXML(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services) {
        // agentId comes before company in this signature, and maxNumReturned is passed through
        // with no bounds check here.
        return getAPWebserviceImpl().ReceiveAPXML(user, password, clientTimestamp, clientIP, clientOSUser, agentId,
                company, maxNumReturned, services);
    }

    @Override
    public AddSubscriptionDomainReturn AddSubscriptionDomain(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String domain,
            SoapSubscriptionDomainDetails subscriptionDomain, SoapResponseChoices responseChoices,
            SoapPredicateNames predicates, SoapRoleList roles) {
        return getAPWebserviceImpl().AddSubscriptionDomain(user, password, clientTimestamp, clientIP, clientOSUser,
                company, domain, subscriptionDomain, responseChoices, predicates, roles);
    }

    @Override
    public AddCustomHolidayReturn AddCustomHoliday(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String name, String holiday, SoapHolidayDetail holidayDetails,
            SoapHolidayFrequency holidayFrequency) {
        return getAPWebserviceImpl().AddCustomHoliday(user, password, clientTimestamp, clientIP, clientOSUser, company,
                name, holiday, holidayDetails, holidayFrequency);
    }

    @Override
    public AddDynamicTeamReturn AddDynamicTeam(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String name, String description, SoapSearchCriterias searchCriterias,
            SoapSupervisorList supervisors) {
        return getAPWebserviceImpl().AddDynamicTeam(user, password, clientTimestamp, clientIP, clientOSUser, company,
                name, description, searchCriterias, supervisors);
    }

    @Override
    public AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String domain, PredicateDetails predicateDetails) {
        return getAPWebserviceImpl().AddEventDomainPredicates(user, password, clientTimestamp, clientIP, clientOSUser,
                company, domain, predicateDetails);
    }

    @Override
    public DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company, String category) {
        return getAPWebserviceImpl().DeleteCompanyCustomAttributes(user, password, clientTimestamp, clientIP,
                clientOSUser, company, category);
    }

    @Override
    public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category) {
        return getAPWebserviceImpl().AddCompanyCustomAttributes(user, password, clientTimestamp, clientIP, clientOSUser,
                company, category);
    }

    @Override
    public UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String oldCompany, String newCompany, String description, String state,
            String callInNumber, SoapClusterList clusters) {
        return getAPWebserviceImpl().UpdateCompany(user, password, clientTimestamp, clientIP, clientOSUser, company,
                oldCompany, newCompany, description, state, callInNumber, clusters);
    }

    @Override
    public DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String teamName) {
        return getAPWebserviceImpl().DeleteDynamicTeam(user, password, clientTimestamp, clientIP, clientOSUser, company,
                teamName);
    }

    @Override
    public FindEventsReturn FindUpdatedEvents(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, UpdatedEventsSearchParameters searchParameters) {
        // Returns the same FindEventsReturn type as FindEvents, but with the
        // UpdatedEventsSearchParameters the delegate expects.
        return getAPWebserviceImpl().FindUpdatedEvents(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchParameters);
    }

    @Override
    public FindPersonNotificationsReturn FindPersonNotifications(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company,
            FindPersonNotificationsSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindPersonNotifications(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public FindDeviceNotificationsReturn FindDeviceNotifications(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company,
            FindDeviceNotificationsSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindDeviceNotifications(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public FindResponsesReturn FindResponses(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, FindResponsesSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindResponses(user, password, clientTimestamp, clientIP, clientOSUser, company,
                searchParameters);
    }

    @Override
    public FindActiveUserNotificationsReturn FindActiveUserNotifications(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            FindActiveUserNotificationsSearchParameters searchParameters) {
        return getAPWebserviceImpl().FindActiveUserNotifications(user, password, clientTimestamp, clientIP, clientOSUser,
                company, searchParameters);
    }

    @Override
    public FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company) {
        // Like the other forwarding methods, this one adds no validation or audit handling of its
        // own; the delegate does all the work.
        return getAPWebserviceImpl().FindCompanyDeviceTypes(user, password, clientTimestamp, clientIP, clientOSUser,
                company);
    }
}
