/*
 * Serves version 4.1.8 of the web service interface. Most operations go straight to one base
 * implementation object. The operations handled here validate the company, resolve the
 * organization, authenticate, check the caller's permission for the request and parse the client
 * timestamp, then run their own checks and work. A null status means nothing has failed yet, and
 * the checks are guarded by it, so the first failure is the one reported. Four of them end with an
 * audit entry whose timestamp goes into the reply, while FindActiveUserNotifications builds every
 * reply through one helper method. The two collaborators are created in the constructor, and no
 * per-call state is kept in fields.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.person.PersonNotification;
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
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotification;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotificationList;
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
import com.mitebex.apex.web.soap416.DeviceParameters;
import com.mitebex.apex.web.soap416.SoapDeviceUtil;
import com.mitebex.apex.web.soap417.FindDevicesReturn;
import com.mitebex.apex.web.soap417.QueryUserReturn;
import com.mitebex.apex.web.soap417.SoapQueryUser;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Web service of interface version 4.1.8. QueryUser and FindDevices answer with the 4.1.7 user and
 * device views, AddDevice and UpdateDevice take the 4.1.6 device parameters (text phones with
 * a country code), and FindActiveUserNotifications is served here; these use the web service
 * helper of version 4.1.6. Every other operation forwards its arguments unchanged, in the same
 * order, to the base web service implementation, so its licence, authentication, permission
 * and audit handling apply as they are.
 */
public class QuabeLorWebService418Impl {

	/**
	 * The one base implementation instance shared by all forwarded operations; it is created with
	 * this object and never replaced.
	 */
	private final TelviRoWebServiceImpl telviRoWebServiceImpl;

	/**
	 * Provides the services, licence checks, parsing and auditing used by the operations
	 * implemented in this class.
	 */
	private final WebServiceHelper416 webServiceHelper;

	/**
	 * Each instance builds its own base implementation and helper, so no two instances share them
	 * through these fields.
	 */
	public QuabeLorWebService418Impl() {
		telviRoWebServiceImpl = new TelviRoWebServiceImpl();
		webServiceHelper = new WebServiceHelper416();
	}

	/**
	 * Every forwarded operation reaches the base implementation only through this accessor, so
	 * this is the single place that picks the target of all forwarded calls.
	 */
	private TelviRoWebServiceImpl getBaseImpl() {
		return telviRoWebServiceImpl;
	}

	public DeleteIncidentReturn DeleteIncident(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier) {
		return getBaseImpl().DeleteIncident(user, password, clientTimestamp, clientIP, clientOSUser, company, incidentIdentifier);
	}

	/**
	 * eventIdentifier is a Long object and may be null; a null is forwarded as it is.
	 */
	public DeleteEventReturn DeleteEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {
		return getBaseImpl().DeleteEvent(user, password, clientTimestamp, clientIP, clientOSUser, company, eventIdentifier);
	}

	public AddEventReturn AddEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, EventTokens eventTokens) {
		return getBaseImpl().AddEvent(user, password, clientTimestamp, clientIP, clientOSUser, company, eventTokens);
	}

	public SuspendEventReturn SuspendEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {
		return getBaseImpl().SuspendEvent(user, password, clientTimestamp, clientIP, clientOSUser, company, eventIdentifier);
	}

	public ResumeEventReturn ResumeEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {
		return getBaseImpl().ResumeEvent(user, password, clientTimestamp, clientIP, clientOSUser, company, eventIdentifier);
	}

	public FindPersonsReturn FindPersons(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, PersonSearchParameters searchParameters) {
		return getBaseImpl().FindPersons(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindGroupsReturn FindGroups(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, GroupSearchParameters groupSearchParameters) {
		return getBaseImpl().FindGroups(user, password, clientTimestamp, clientIP, clientOSUser, company, groupSearchParameters);
	}

	public QueryEventReturn QueryEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {
		return getBaseImpl().QueryEvent(user, password, clientTimestamp, clientIP, clientOSUser, company, eventIdentifier);
	}

	public QueryIncidentReturn QueryIncident(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier) {
		return getBaseImpl().QueryIncident(user, password, clientTimestamp, clientIP, clientOSUser, company, incidentIdentifier);
	}

	/**
	 * includePersons and ignoreCoverages are Boolean objects, so either may be null, and no
	 * default is filled in here.
	 */
	public ListGroupMembersReturn ListGroupMembers(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, Boolean includePersons, Boolean ignoreCoverages) {
		return getBaseImpl().ListGroupMembers(user, password, clientTimestamp, clientIP, clientOSUser, company, groupName, includePersons, ignoreCoverages);
	}

	public FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementSearchParameters searchParameters) {
		return getBaseImpl().FindTemporaryReplacements(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementDeleteCriteria searchCriteria) {
		return getBaseImpl().DeleteTemporaryReplacement(user, password, clientTimestamp, clientIP, clientOSUser, company, searchCriteria);
	}

	/**
	 * The start and end timestamps stay text here; any parsing of them is left to the base
	 * implementation.
	 */
	public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId, String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp) {
		return getBaseImpl().UpdateTemporaryReplacement(user, password, clientTimestamp, clientIP, clientOSUser, company, temporaryReplacementId, replacementUser, group, allGroups, startTimestamp, endTimestamp);
	}

	/**
	 * The replaced user is named by text, whereas the update above identifies the replacement by
	 * its numeric id.
	 */
	public AddTemporaryReplacementReturn AddTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String replacedUser, String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp) {
		return getBaseImpl().AddTemporaryReplacement(user, password, clientTimestamp, clientIP, clientOSUser, company, replacedUser, replacementUser, group, allGroups, startTimestamp, endTimestamp);
	}

	public FindSubscriptionsReturn FindSubscriptions(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SubscriptionSearchParameters searchParameters) {
		return getBaseImpl().FindSubscriptions(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindCountriesReturn FindCountries(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		return getBaseImpl().FindCountries(user, password, clientTimestamp, clientIP, clientOSUser, company);
	}

	/**
	 * Device deletion is forwarded, so the text-phone country-code setting that makes AddDevice,
	 * UpdateDevice and FindDevices answer INVALID_WEB_SERVICES_VERSION is not consulted here.
	 */
	public DeleteDeviceReturn DeleteDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeleteDeviceSearchCriteria searchCriteria) {
		return getBaseImpl().DeleteDevice(user, password, clientTimestamp, clientIP, clientOSUser, company, searchCriteria);
	}

	public FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceNamesSearchParameters searchParameters) {
		return getBaseImpl().FindCompanyDeviceNames(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UserServiceProviderSearchParameters searchParameters) {
		return getBaseImpl().FindUserServiceProvider(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		return getBaseImpl().FindPriorityThresholds(user, password, clientTimestamp, clientIP, clientOSUser, company);
	}

	/**
	 * The device id and the validation code are primitives, so neither can be null.
	 */
	public ValidateDeviceReturn ValidateDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, int validationCode) {
		return getBaseImpl().ValidateDevice(user, password, clientTimestamp, clientIP, clientOSUser, company, deviceIdentifier, validationCode);
	}

	/**
	 * Takes only the device id; the validation code that ValidateDevice checks is not part of this
	 * request.
	 */
	public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier) {
		return getBaseImpl().InitiateDeviceValidation(user, password, clientTimestamp, clientIP, clientOSUser, company, deviceIdentifier);
	}

	/**
	 * The device is identified by a primitive long id kept outside the timeframe parameter.
	 */
	public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {
		return getBaseImpl().UpdateDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser, company, deviceIdentifier, deviceTimeframe);
	}

	public AddDeviceTimeframeReturn AddDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceTimeframeParameter deviceTimeframe) {
		return getBaseImpl().AddDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser, company, deviceIdentifier, deviceTimeframe);
	}

	public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters) {
		return getBaseImpl().FindDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchCriteria) {
		return getBaseImpl().DeleteDeviceTimeframe(user, password, clientTimestamp, clientIP, clientOSUser, company, searchCriteria);
	}

	public OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, SoapOrderDevices devices) {
		return getBaseImpl().OrderDevices(user, password, clientTimestamp, clientIP, clientOSUser, company, owner, devices);
	}

	public FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String person) {
		return getBaseImpl().FindPhoneLogin(user, password, clientTimestamp, clientIP, clientOSUser, company, person);
	}

	public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String person, SoapPhoneCredentials phoneCredentials) {
		return getBaseImpl().UpdatePhoneCredentials(user, password, clientTimestamp, clientIP, clientOSUser, company, person, phoneCredentials);
	}

	/**
	 * Subscriptions are queried within the named subscription domain, as AddSubscription also
	 * takes a domain name, while UpdateSubscription addresses a subscription by its long
	 * identifier.
	 */
	public QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName, QuerySubscriptionSearchParameters searchParameters) {
		return getBaseImpl().QuerySubscription(user, password, clientTimestamp, clientIP, clientOSUser, company, subscriptionDomainName, searchParameters);
	}

	public DeleteSubscriptionReturn DeleteSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeleteSubscriptionSearchCriteria searchCriteria) {
		return getBaseImpl().DeleteSubscription(user, password, clientTimestamp, clientIP, clientOSUser, company, searchCriteria);
	}

	public UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long identifier, SoapSubscriptionParameter subscription) {
		return getBaseImpl().UpdateSubscription(user, password, clientTimestamp, clientIP, clientOSUser, company, identifier, subscription);
	}

	public AddSubscriptionReturn AddSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName, SoapSubscriptionParameter subscription) {
		return getBaseImpl().AddSubscription(user, password, clientTimestamp, clientIP, clientOSUser, company, subscriptionDomainName, subscription);
	}

	public FindHolidaysReturn FindHolidays(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		return getBaseImpl().FindHolidays(user, password, clientTimestamp, clientIP, clientOSUser, company);
	}

	public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField) {
		return getBaseImpl().AddCompanyCustomFields(user, password, clientTimestamp, clientIP, clientOSUser, company, customField);
	}

	public FindEventsReturn FindEvents(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, EventSearchParameters eventSearchParameters) {
		return getBaseImpl().FindEvents(user, password, clientTimestamp, clientIP, clientOSUser, company, eventSearchParameters);
	}

	/**
	 * User deletion is forwarded; QueryUser is the only user operation handled in this class.
	 */
	public DeleteUserReturn DeleteUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName) {
		return getBaseImpl().DeleteUser(user, password, clientTimestamp, clientIP, clientOSUser, company, targetName);
	}

	/**
	 * AddUser and UpdateUser share SoapPersonParameters; the update names its target user
	 * separately.
	 */
	public AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapPersonParameters person) {
		return getBaseImpl().AddUser(user, password, clientTimestamp, clientIP, clientOSUser, company, person);
	}

	public UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName, SoapPersonParameters person) {
		return getBaseImpl().UpdateUser(user, password, clientTimestamp, clientIP, clientOSUser, company, targetName, person);
	}

	public DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String group) {
		return getBaseImpl().DeleteGroup(user, password, clientTimestamp, clientIP, clientOSUser, company, group);
	}

	public UpdateGroupReturn UpdateGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, SoapGroupParameter group) {
		return getBaseImpl().UpdateGroup(user, password, clientTimestamp, clientIP, clientOSUser, company, groupName, group);
	}

	public AddGroupReturn AddGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapGroupParameter group) {
		return getBaseImpl().AddGroup(user, password, clientTimestamp, clientIP, clientOSUser, company, group);
	}

	/**
	 * Coverage and team deletion both name the group first and the item within it second.
	 */
	public DeleteCoverageReturn DeleteCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String group, String coverage) {
		return getBaseImpl().DeleteCoverage(user, password, clientTimestamp, clientIP, clientOSUser, company, group, coverage);
	}

	public DeleteTeamReturn DeleteTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String group, String team) {
		return getBaseImpl().DeleteTeam(user, password, clientTimestamp, clientIP, clientOSUser, company, group, team);
	}

	public QueryEventAuditTrailReturn QueryEventAuditTrail(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier, String reportType) {
		return getBaseImpl().QueryEventAuditTrail(user, password, clientTimestamp, clientIP, clientOSUser, company, eventIdentifier, reportType);
	}

	public UpdateCoverageReturn UpdateCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String group, String coverageName, SoapCoverageParameter coverage) {
		return getBaseImpl().UpdateCoverage(user, password, clientTimestamp, clientIP, clientOSUser, company, group, coverageName, coverage);
	}

	public AddCoverageReturn AddCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, SoapCoverageParameter coverage) {
		return getBaseImpl().AddCoverage(user, password, clientTimestamp, clientIP, clientOSUser, company, groupName, coverage);
	}

	public DeleteCustomHolidayReturn DeleteCustomHoliday(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String holiday) {
		return getBaseImpl().DeleteCustomHoliday(user, password, clientTimestamp, clientIP, clientOSUser, company, holiday);
	}

	/**
	 * Predicates are deleted one at a time by domain and predicate name, whereas
	 * AddEventDomainPredicates takes a details object.
	 */
	public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String eventDomain, String predicate) {
		return getBaseImpl().DeleteEventDomainPredicate(user, password, clientTimestamp, clientIP, clientOSUser, company, eventDomain, predicate);
	}

	public SubmitAPXMLReturn SubmitAPXML(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, APXMLMessageList messages) {
		return getBaseImpl().SubmitAPXML(user, password, clientTimestamp, clientIP, clientOSUser, company, messages);
	}

	public AddSubscriptionDomainReturn AddSubscriptionDomain(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String domain, SoapSubscriptionDomainDetails subscriptionDomain, SoapResponseChoices responseChoices, SoapPredicateNames predicates, SoapRoleList roles) {
		return getBaseImpl().AddSubscriptionDomain(user, password, clientTimestamp, clientIP, clientOSUser, company, domain, subscriptionDomain, responseChoices, predicates, roles);
	}

	public AddCustomHolidayReturn AddCustomHoliday(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String name, String holiday, SoapHolidayDetail holidayDetails, SoapHolidayFrequency holidayFrequency) {
		return getBaseImpl().AddCustomHoliday(user, password, clientTimestamp, clientIP, clientOSUser, company, name, holiday, holidayDetails, holidayFrequency);
	}

	public AddDynamicTeamReturn AddDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String name, String description, SoapSearchCriterias searchCriterias, SoapSupervisorList supervisors) {
		return getBaseImpl().AddDynamicTeam(user, password, clientTimestamp, clientIP, clientOSUser, company, name, description, searchCriterias, supervisors);
	}

	public AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String domain, PredicateDetails predicateDetails) {
		return getBaseImpl().AddEventDomainPredicates(user, password, clientTimestamp, clientIP, clientOSUser, company, domain, predicateDetails);
	}

	public DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String category) {
		return getBaseImpl().DeleteCompanyCustomAttributes(user, password, clientTimestamp, clientIP, clientOSUser, company, category);
	}

	public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category) {
		return getBaseImpl().AddCompanyCustomAttributes(user, password, clientTimestamp, clientIP, clientOSUser, company, category);
	}

	/**
	 * oldCompany and newCompany are separate from the caller's company and are forwarded after it
	 * in that order.
	 */
	public UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String oldCompany, String newCompany, String description, String state, String callInNumber, SoapClusterList clusters) {
		return getBaseImpl().UpdateCompany(user, password, clientTimestamp, clientIP, clientOSUser, company, oldCompany, newCompany, description, state, callInNumber, clusters);
	}

	public DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String teamName) {
		return getBaseImpl().DeleteDynamicTeam(user, password, clientTimestamp, clientIP, clientOSUser, company, teamName);
	}

	/**
	 * Replies with FindEventsReturn, the same reply type as FindEvents, so callers read both the
	 * same way.
	 */
	public FindEventsReturn FindUpdatedEvents(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UpdatedEventsSearchParameters searchParameters) {
		return getBaseImpl().FindUpdatedEvents(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	/**
	 * Person notifications in general are forwarded; only the active-notification search is
	 * handled in this class.
	 */
	public FindPersonNotificationsReturn FindPersonNotifications(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindPersonNotificationsSearchParameters searchParameters) {
		return getBaseImpl().FindPersonNotifications(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindDeviceNotificationsReturn FindDeviceNotifications(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindDeviceNotificationsSearchParameters searchParameters) {
		return getBaseImpl().FindDeviceNotifications(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindResponsesReturn FindResponses(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindResponsesSearchParameters searchParameters) {
		return getBaseImpl().FindResponses(user, password, clientTimestamp, clientIP, clientOSUser, company, searchParameters);
	}

	public FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		return getBaseImpl().FindCompanyDeviceTypes(user, password, clientTimestamp, clientIP, clientOSUser, company);
	}

	/**
	 * companyName comes before the client timestamp here, unlike the other operations, and is
	 * forwarded in that same position.
	 */
	public ImportScriptPackagesReturn ImportScriptPackages(String user, String password, String companyName, String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport) {
		return getBaseImpl().ImportScriptPackages(user, password, companyName, clientTimestamp, clientIP, clientOSUser, scriptPackageExport);
	}

	/**
	 * agentId sits between the client details and company, and maxNumReturned is a primitive int,
	 * so it is never null.
	 */
	public ReceiveAPXMLReturn ReceiveAPXML(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services) {
		return getBaseImpl().ReceiveAPXML(user, password, clientTimestamp, clientIP, clientOSUser, agentId, company, maxNumReturned, services);
	}

	/**
	 * This operation takes no client timestamp, IP or OS user, and allowsDirectESR is a primitive
	 * boolean.
	 */
	public RegisterIntegrationAgentReturn RegisterIntegrationAgent(String user, String password, String company, String name, String url, String agentStatus, String heartbeatInterval, String agentPassword, boolean allowsDirectESR, SoapIntegrationService services) {
		return getBaseImpl().RegisterIntegrationAgent(user, password, company, name, url, agentStatus, heartbeatInterval, agentPassword, allowsDirectESR, services);
	}

	/**
	 * Returns one person's 4.1.7 user view, found by target name in the caller's organization. The
	 * checks run in order (company, authentication, permission, client timestamp, person lookup),
	 * each only while status is still null, and the reply carries the view only when it could be
	 * built.
	 */
	public QueryUserReturn QueryUser(String user, 
									 String password, 
									 String clientTimestamp, 
									 String clientIP, 
									 String clientOSUser,
									 String company,
									 String targetName)
	{	
		String methodName = "QueryUser";
		SoapReturnStatus status = null;
		SoapQueryUser soapQueryUser = null;
		
		// Did they send a valid company
		status = webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		// A non-null status from validateCompany skips authentication and the organization lookup.
		// Organization then stays null, and the audit entry carries no organization id.
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				// company is reassigned before authentication, so both the authentication and the
				// organization lookup use the default organization's name.
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			// A null user means the credentials were not accepted for this company; the check
			// below turns that into AUTHENTICATION_ERROR.
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			// This organization scopes the person lookup and supplies the audit entry's
			// organization id.
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}
		
		// Did they authenticate correctly
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Can they use this web service
		if(status == null && 
		   webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_USER.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Is the client timestamp valid
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		// An empty timestamp is accepted and leaves clientTime null. Only a non-empty string that
		// fails to parse is rejected. The parse runs even after an earlier failure so the audit
		// entry can still record the client time.
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		// Is there a user to be queried
		if(status == null)
		{
			// The lookup is scoped to the organization resolved from the company name, so a person
			// with the same target name in another organization is not found.
			Person person = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
			if (person == null)
			{
				status = SoapReturnStatus.UNKNOWN_USER;
			}
			else
			{
				// Any exception while building the reply turns into UNKNOWN_APPLICATION_ERROR
				// rather than propagating, so the audit entry below is still written.
				try
				{
					// The reply of this interface version is built by the 4.1.7 user view; the LDAP
					// domain of an LDAP user is added to its web login.
					soapQueryUser = new SoapQueryUser(person);
					if (person.getLDAPDomain() != null)
					{
						soapQueryUser.getWebUserLogin().setLdapDomain(person.getLDAPDomain().getDomainName());
					}
					// Set last, so an exception while adding the LDAP domain leaves the error
					// status rather than OK.
					status = SoapReturnStatus.OK;
				}
				catch(Exception e)
				{
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}			
		}
		
		// Create an audit log entry for this call
		Long orgId = null;
		// The audit entry is written on every path, success or failure, and its timestamp becomes
		// the server timestamp in the reply.
		if (organization != null)
		{
			orgId = organization.getId();
		}
		// The operation is named by a literal here, and a failed call is recorded with its failure
		// status.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "QueryUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new QueryUserReturn and return it.
		return new QueryUserReturn(serverTimestamp, status, soapQueryUser);
	}

	/**
	 * Creates one device for a named owner. After the common checks it refuses requests while text
	 * phones use country codes. It then validates the parameters, the owner, the device name and
	 * whether it is free, the user service provider, the priority threshold and any country code
	 * override, and only then creates and saves the device.
	 */
	public AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, DeviceParameters device) {
		String methodName = "AddDevice";
		SoapReturnStatus status = null;
		Device newDevice = null;
		// company is trimmed only for this check; the empty test and authentication below see the
		// untrimmed value.
		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// If the admin settings are enabled to use country codes, then we need to reject add requests
		if (status == null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
			// This check comes before the authentication check, so while the setting is on, even a
			// caller with wrong credentials gets INVALID_WEB_SERVICES_VERSION.
			status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// The user can't be null here, because the previous check sets a status whenever the user
		// is null.
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// Tested before the parameters reach the device utility, so a missing parameter set is
		// reported with its own status.
		if (status == null && device == null) {
			status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
		}

		if (status == null) {
			try {
				SoapDeviceUtil deviceUtil = new SoapDeviceUtil(device, webServiceHelper.deviceService);
				// Returns null when the parameters are valid, otherwise the status to report.
				status = deviceUtil.validateDeviceParams();
				if (status == null) {
					// The name, the user service provider and the priority threshold are all read
					// from this one device view.
					SoapDevice soapDevice = deviceUtil.getTheUniqueDeviceNotNull();

					// The requested type drives the name check, the list of free names, the
					// provider list, the country-code branch and the device creation.
					DeviceType deviceType = deviceUtil.getDeviceType();

					// The owner is looked up in the caller's organization, so a target name known
					// only in another organization gives DEVICE_OWNER_NOT_FOUND.
					Person ownerObj = webServiceHelper.personService.getPersonByTargetNameInOrg(owner, organization.getId());

					if (ownerObj == null) {
						status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
					}

					if (status == null) {
						// The name is resolved in the owner's own organization, whereas
						// UpdateDevice resolves it in the authenticated user's organization.
						OrgDeviceName deviceName = webServiceHelper.organizationService.getOrgDeviceNameByName(ownerObj.getOrganization(), soapDevice.getName());

						// The name must exist in the owner's organization and its type must match
						// the requested device type, compared case-insensitively by string form.
						if (deviceName == null || !deviceName.getType().toString().equalsIgnoreCase(deviceType.toString())) {
							status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
						}

						if (status == null) {
							// These are the names of this type the owner does not already use. A
							// requested name missing from this collection is already taken by the
							// owner.
							Collection<OrgDeviceName> deviceNameList = webServiceHelper.organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(ownerObj, deviceType);

							// An empty collection means the owner already uses every name of this
							// type, so any request gets DEVICE_NAME_IN_USE.
							if (deviceNameList == null || deviceNameList.size() == 0) {
								// no device names available for the person.
								status = SoapReturnStatus.DEVICE_NAME_IN_USE;
							} else {
								boolean inUse = true;

								// A match with compareTo equal to 0 clears the flag. Example: if
								// the owner already has the requested name, it is missing from the
								// collection, the loop ends with inUse true, and
								// DEVICE_NAME_IN_USE is set.
								for (OrgDeviceName orgDeviceName : deviceNameList) {
									if (deviceName.compareTo(orgDeviceName) == 0) {
										inUse = false;
										break;
									}
								}

								if (inUse) {
									status = SoapReturnStatus.DEVICE_NAME_IN_USE;
								}
							}
						}

						// NO, not returning if 'IDENTIFIER' if it is NOT filled because it is optional as well as
						// 'NAME'.
						String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
						// Name takes precedence over identifier: the identifier is only consulted
						// when the name is empty.
						String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();

						// Abort when values for both NAME and IDENTIFIER
						// are not provided.
						if (status == null && StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)) {
							status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
						}
						OrgUserServiceProvider orgUserSerViceProvider = null;

						if (status == null && !StringUtility.isEmptyString(userServiceProviderName)) {
							// The name lookup is scoped to the caller's organization id.
							orgUserSerViceProvider = webServiceHelper.serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());

							if (orgUserSerViceProvider == null) {
								status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
							}
						}

						if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
							try {
								// A non-numeric identifier throws NumberFormatException, which is
								// reported as INVALID_USER_SERVICE_PROVIDER_ID.
								long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
								// This lookup is given no organization; the membership check below
								// limits the result to the owner's organization's providers.
								orgUserSerViceProvider = webServiceHelper.serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
								if (orgUserSerViceProvider == null) {
									status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
								}
							} catch (Exception ex) {
								status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
							}
						}

						if (status == null) {
							// Whichever way the provider was found, it must be one of the owner's
							// organization's user-level providers for this device type.
							List<OrgUserServiceProvider> orgProviderList = webServiceHelper.organizationService.getUserLevelProvidersInOrgForDeviceType(ownerObj.getOrganization(), deviceType);
							boolean validProvider = false;

							// compareTo equal to 0 counts as the same provider; an empty list
							// leaves validProvider false and gives INVALID_USER_SERVICE_PROVIDER.
							for (OrgUserServiceProvider provoder : orgProviderList) {
								if (provoder.compareTo(orgUserSerViceProvider) == 0) {
									validProvider = true;
									break;
								}
							}

							if (!validProvider) {
								status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
							}
						}

						// The text is upper-cased before valueOf, so a priority constant's name is
						// accepted in any letter case, but a name with extra spaces is not.
						NotificationPriority priorityThreshhold = null;

						if (status == null) {
							try {
								// A null threshold throws on toUpperCase and is reported the same
								// way as an unknown name.
								priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
							} catch (Exception e) {
								status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
							}
						}

						String countryCode = null;
						// Only numeric pager and voice devices carry a country code override. A
						// null override is not an error and leaves countryCode null.
						if (status == null && (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE)) {
							// One of the branches below always replaces this initial value,
							// because the enclosing test admits only these two types.
							String countryIdentifier = "";

							if (deviceType == DeviceType.NUMERIC_PAGER) {
								countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
							}

							if (deviceType == DeviceType.VOICE) {
								countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
							}

							// If an override country code is supplied, then let's try to validate it
							if (countryIdentifier != null) {
								// A null match means the supplied identifier was not recognised
								// for this user.
								countryCode = webServiceHelper.matchCountryIdentifier(webServiceUser, countryIdentifier);

								if (countryCode == null) {
									status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
								}
							}
						}

						if (status == null) {
							// The device is created, then filled from the request, then persisted.
							// The saved instance is kept so its id can be returned.
							newDevice = webServiceHelper.deviceService.createDevice(ownerObj, deviceType);
							webServiceHelper.copyDeviceInfo(newDevice, soapDevice, deviceType, deviceName, orgUserSerViceProvider, priorityThreshhold, countryCode);
							newDevice = webServiceHelper.deviceService.saveOrUpdateDevice(newDevice);
							status = SoapReturnStatus.OK;
						}
					}//ownerObj
				}
			} catch (Exception e) {
				// Any unexpected runtime failure during validation or persistence is reported as a
				// generic application error.
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		// orgId stays null when the organization was never resolved, for example after a failed
		// company check.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		// The entry records the final status, either OK or the first failure.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDevice", status, clientTime, clientIP, clientOSUser, orgId);

		if (newDevice != null) {
			return new AddDeviceReturn(serverTimestamp, status, newDevice.getId());
		}else{
			// -1 is returned as the device id whenever no device was created.
			return new AddDeviceReturn(serverTimestamp, status, Long.parseLong("-1"));
		}
	}

	/**
	 * Changes an existing device of the caller's organization, found by id. It needs extended
	 * licensing first, then follows AddDevice's checks with two differences: the type may not
	 * change, and the device may keep its current name. The priority threshold is checked before
	 * the user service provider, so a request that is wrong in both gets
	 * INVALID_PRIORITY_THRESHOLD.
	 */
	public UpdateDeviceReturn UpdateDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceParameters device) {
		String methodName = "UpdateDevice";
		// Updates require extended licensing. A non-null status here skips every later step,
		// including authentication.
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
			// Reached only when the licensing check returned null; otherwise the company is never
			// checked.
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// If the admin settings are enabled to use country codes, then we need to reject update requests
		if (status == null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
			// As in AddDevice, this check comes before the authentication check and takes
			// precedence over a credential failure.
			status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		SoapDevice soapDevice = null;
		// Everything from the device lookup to the save sits inside this try, so any exception
		// becomes UNKNOWN_APPLICATION_ERROR and the audit entry is still written.
		try {
			if (status == null) {
				// The lookup is scoped to the caller's organization, so an id from another
				// organization reads as DEVICE_DOES_NOT_EXIST.
				Device dev = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());

				if (dev == null) {
					status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
				} else {
					// The stored owner, not anything in the request, decides which names count as
					// free.
					Person personOwner = dev.getOwner();
					SoapDeviceUtil soapDeviceUtil = new SoapDeviceUtil(device, webServiceHelper.deviceService);
					status = soapDeviceUtil.validateDeviceParams();

					if (status == null) {
						DeviceType deviceType = dev.getType();

						// An update cannot change a device's type.
						if (soapDeviceUtil.getDeviceType() != deviceType) {
							status = SoapReturnStatus.TYPE_MISMATCH;
						} else {
							soapDevice = soapDeviceUtil.getTheUniqueDeviceNotNull();
							// check if name is valid
							OrgDeviceName orgDeviceName = null;

							try {
								// The name is resolved in the authenticated user's organization
								// and must match the requested name case-insensitively. Any lookup
								// failure reads as UNKNOWN_DEVICE_NAME.
								orgDeviceName = webServiceHelper.organizationService.getOrgDeviceNameByName(webServiceUser.getOrganization(), soapDevice.getName());

								if (orgDeviceName == null || orgDeviceName.getName() == null) {
									status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
								} else {
									// Guards against a lookup that returns a different name: a
									// request for "pager" accepts a stored "Pager" but no other
									// name.
									if (!orgDeviceName.getName().equalsIgnoreCase(soapDevice.getName())) {
										status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
									}
								}
							}
							catch (Exception ex) {
								status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
							}

							if (status == null) {
								// in use ??
								Collection<OrgDeviceName> orgDeviceNames = webServiceHelper.organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(personOwner, deviceType);
								boolean deviceNameInUse = true;

								// Keeping the device's current name is always allowed. Any other
								// name must be one the owner does not already use for this type.
								if (dev.getDeviceName().getName().equalsIgnoreCase(soapDevice.getName())) {
									deviceNameInUse = false;
								} else {
									// Example: renaming a device called "Home Phone" to "home
									// phone" passes the first test, while renaming it to "Work
									// Phone" passes only if "Work Phone" is in the collection,
									// compared case-insensitively.
									for (OrgDeviceName orgDevName : orgDeviceNames) {
										if (orgDevName.getName().equalsIgnoreCase(soapDevice.getName())) {
											deviceNameInUse = false;
											break;
										}
									}
								}

								if (deviceNameInUse) {
									status = SoapReturnStatus.DEVICE_NAME_IN_USE;
								}
							}

							if (status == null) {
								NotificationPriority priorityThreshhold = null;
								try {
									priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
								} catch (Exception ex) {
									status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
								}
								// Stays null when the priority check failed, but every later use
								// of it is guarded by status being null.
								OrgUserServiceProvider orgUserServiceProvider = null;

								if (status == null) {
									// NO, not returning if 'IDENTIFIER' if it is NOT filled because it is optional as
									// well as 'NAME'.
									String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
									String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();

									// Abort when values for both NAME and IDENTIFIER
									// are not provided.
									if (StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)) {
										status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
									}

									if (status == null && !StringUtility.isEmptyString(userServiceProviderName)) {
										// Scoped to the caller's organization id, like the name
										// lookup in AddDevice.
										orgUserServiceProvider = webServiceHelper.serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
										if (orgUserServiceProvider == null) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
										}
									}

									if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
										try {
											long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
											// Given no organization; only the membership test
											// below ties the provider to the authenticated user's
											// organization.
											orgUserServiceProvider = webServiceHelper.serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
											if (orgUserServiceProvider == null) {
												status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
											}
										} catch (Exception e) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
										}
									}

									if (status == null) {
										boolean notMatchedProvider = true;
										// Providers come from the authenticated user's
										// organization, whereas AddDevice uses the owner's
										// organization.
										List<OrgUserServiceProvider> orgUserServiceProviderList = webServiceHelper.organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), deviceType);
										for (OrgUserServiceProvider orgUSP : orgUserServiceProviderList) {
											// Membership is tested with equals here, where
											// AddDevice uses compareTo.
											if (orgUSP.equals(orgUserServiceProvider)) {
												notMatchedProvider = false;
												break;
											}
										}
										if (notMatchedProvider) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
										}
									} // status null
								}

								String countryCode = null;
								// The override rule matches AddDevice: it applies only to numeric
								// pagers and voice devices, and a null override is accepted and
								// leaves no country code.
								if (status == null && (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE)) {
									String countryIdentifier = "";

									if (deviceType == DeviceType.NUMERIC_PAGER) {
										countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
									}

									if (deviceType == DeviceType.VOICE) {
										countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();

									}

									if (countryIdentifier != null) {
										countryCode = webServiceHelper.matchCountryIdentifier(webServiceUser, countryIdentifier);
										if (countryCode == null) {
											status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
										}
									}
								}

								if (status == null) {
									// The existing device is modified in place and saved; no new
									// device is created.
									webServiceHelper.copyDeviceInfo(dev, soapDevice, deviceType, orgDeviceName, orgUserServiceProvider, priorityThreshhold, countryCode);
									// The saved instance that is returned is not kept; dev already
									// holds the changes, and no id is returned.
									webServiceHelper.deviceService.saveOrUpdateDevice(dev);
									status = SoapReturnStatus.OK;
								}

							}
						}
					}
				}
				if (status == null) {
					status = SoapReturnStatus.OK;
				}

			}
		} catch (Exception ex) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		// The audit entry is written after the catch, so an exception path is also recorded, with
		// UNKNOWN_APPLICATION_ERROR.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "UpdateDevice", status, clientTime, clientIP, clientOSUser, orgId);
		// Unlike AddDevice, no device id is returned.
		return new UpdateDeviceReturn(serverTimestamp, status);
	}

  /**
   * Finds devices by owner, by target name, or by both. It is gated like AddDevice, including the
   * country-code refusal, and it needs at least one of the two search fields. With an owner it
   * searches only that person's devices, in their stored order; without one it searches by target
   * name alone.
   */
  public FindDevicesReturn FindDevices(String user, String password, String clientTimestamp, String clientIP,
                            String clientOSUser, String company, DeviceSearchParameters searchParameters) {
    String methodName="FindDevices";
    SoapReturnStatus status = null;
    // Starts empty and is returned on every path, so a failure answers with an empty list rather
    // than null.
    java.util.List<Device> devices = new ArrayList<Device>();

    status = webServiceHelper.validateCompany(company.trim());
    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status==null) {
      if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
        company = webServiceHelper.organizationService.getDefaultOrganization().getName();
      }
      webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
      organization = webServiceHelper.organizationService.getOrganizationByName(company);
    }

    if (status==null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
      status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
    }
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICES.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }

    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    // Both fields empty gives NO_SEARCH_PARAMETERS_SPECIFIED before any lookup is made.
    if (status==null && StringUtility.isEmptyString(searchParameters.getOwner()) &&
        StringUtility.isEmptyString(searchParameters.getTargetName())) {
      status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
    }

    if (status==null) {
      try {
        // When an owner is given, it is resolved in the caller's organization and bounds the
        // search.
        if (!StringUtility.isEmptyString(searchParameters.getOwner())) {
          Person person = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getOwner(),
              organization.getId());
          if (person == null) {
            status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
          } else {
            List<Device> devicesOfPerson = new ArrayList<Device>();
            // When no target name is given, the owner's devices go into the reply in this order.
            devicesOfPerson = person.getOrderedOwnedDevices();
            if (!StringUtility.isEmptyString(searchParameters.getTargetName())) {
              // The owner's devices are handed to the target-name search, which yields at most one
              // device here.
              Device deviceByTarget = webServiceHelper.findRecipientByTargetName(searchParameters.getTargetName(),
                  devicesOfPerson);
              if (deviceByTarget!=null) devices.add(deviceByTarget);
            } else {
              devices.addAll(devicesOfPerson);
            }
          }
        } else {
          // With no owner, the target-name search gets no device list to narrow it.
          Device deviceByTarget = webServiceHelper.findRecipientByTargetName(searchParameters.getTargetName(), null);
          if (deviceByTarget!=null) devices.add(deviceByTarget);
        }

        if (status==null) {
          // An owner with no devices and a target name with no match both end here as
          // EMPTY_RESULT_SET; an earlier DEVICE_OWNER_NOT_FOUND is kept, because this runs only
          // while status is null.
          if (devices == null || devices.isEmpty()) {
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
    // Here the audit entry is named from methodName rather than from a literal.
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);

    // The list is returned as filled, in the order the devices were added.
    return new FindDevicesReturn(serverTimestamp, status, devices);
  }

	/**
	 * Lists a person's active notifications, optionally narrowed by event domain and incident id.
	 * Unlike the other operations here, it does no default-organization substitution: the
	 * organization comes from the organization service's validateCompany, and the caller
	 * authenticates against that organization's name. A failed company check or parameter check
	 * does not return early but is carried to the final return.
	 */
	public FindActiveUserNotificationsReturn FindActiveUserNotifications (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, FindActiveUserNotificationsSearchParameters searchParameters) {

		String methodName = "FindActiveUserNotifications";
		// Created empty before any check, so every reply, early or final, carries a list object;
		// its array is set only when notifications are found.
		SoapFindDetailedPersonNotificationList notificationList = new SoapFindDetailedPersonNotificationList();
		SoapReturnStatus status = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		Long orgId = null;

		// Read once and used for both the checks and the search.
		String eventDomain = searchParameters.getEventDomain();
		String owner = searchParameters.getOwner();

		try {

			status = webServiceHelper.validateCompany(company);
			if (status == null) {

				//authenticate the web service caller
				organization = webServiceHelper.organizationService.validateCompany(company);
				// Authentication uses the resolved organization's name, not the raw company text.
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, organization.getName());
				// orgId and clientTime are set only in this block, so when the company check fails
				// both stay null in the final reply.
				orgId = organization != null ? organization.getId() : null;
				clientTime = webServiceHelper.getDateFromString(clientTimestamp);
			}

			// Each failed check returns at once through the same builder as the final return, with
			// an empty notification list, so the first failure in the order authentication,
			// permission, timestamp, parameters, owner, event domain wins.
			if (status == null && webServiceUser == null) {
				return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
						SoapReturnStatus.AUTHENTICATION_ERROR, notificationList, orgId, clientTime);
			}

			//check if the web service caller has permission to use this web service
			if (status == null && webServiceUser != null && 
					webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_ACTIVE_USER_NOTIFICATIONS.getFormattedName())) {
				return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
						SoapReturnStatus.SERVICE_DENIED, notificationList, orgId, clientTime);
			}

			// Check for invalid format of client timestamp
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
						SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, notificationList, orgId, clientTime);
			}

			if (status == null) {
				//validate the search parameters
				status = webServiceHelper.checkFindPersonNotificationsByOwnerSearchParameters(searchParameters);
			}

			if (status == null) {
				//make sure owner is correct and belongs to the company
				String personIdByTargetName = webServiceHelper.personService.getPersonIdByTargetName(organization, owner);
				// The owner must resolve to a person within the caller's organization before any
				// search is done.
				if (personIdByTargetName == null) {

					return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
							SoapReturnStatus.INVALID_OWNER, notificationList, orgId, clientTime);

				}
			}

			// An empty event domain skips the existence check and is passed to the search as
			// given.
			if (status == null && !StringUtility.isEmptyString(eventDomain)) {
				// Looked up by name within the caller's organization id.
				EventDomain eventDomainByName = webServiceHelper.subscriptionService.getEventDomainByName(eventDomain, orgId);
				if (eventDomainByName == null) {
					return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
							SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST, notificationList, orgId, clientTime);
				}
			}

			if (status == null) {
				//if we got here, then go through the different parameters and search
				List<PersonNotification> personNotifications;
				// The incident id comes straight from the parameters, and the owner is passed as
				// its target name, not as the id found above.
				personNotifications = webServiceHelper.soapEventDAO.getActivePersonNotifications(owner, eventDomain, searchParameters.getIncidentId(), organization);
				//NOTE: the audit trails are not retrieved here

				//only return EMPTY_RESULT_SET if the expected list of response objects is empty
				if (personNotifications.size() == 0) {
					// On an empty result the notification list keeps no array, and the status
					// tells the caller there is nothing to read.
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} else {
					List<SoapFindDetailedPersonNotification> soapDetailedPersonNotificationList = new ArrayList<SoapFindDetailedPersonNotification>();
					for (PersonNotification pn : personNotifications) {
						// One SOAP notification is made per person notification, in result order.
						soapDetailedPersonNotificationList.add(new SoapFindDetailedPersonNotification(pn));
					}
					status = SoapReturnStatus.OK;
					// The array keeps the order of the search result; three notifications give an
					// array of length three.
					notificationList.setDetailedPersonNotification(soapDetailedPersonNotificationList.toArray(new SoapFindDetailedPersonNotification[soapDetailedPersonNotificationList.size()]));
				}
			}


		} 
		catch (Exception e) {
			// Any exception in validation or search is mapped to UNKNOWN_APPLICATION_ERROR, and
			// the reply is still built and returned normally.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}


		// Reached after success, an empty result, a failed company or parameter check, or an
		// exception; the reply carries the status set on that path.
		return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
				status, notificationList, orgId, clientTime);
	}
}
