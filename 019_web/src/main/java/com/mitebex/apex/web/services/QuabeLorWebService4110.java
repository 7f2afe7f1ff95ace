/*
 * Declares the contract for a SOAP-style web service. Every operation takes the same six leading
 * strings (userTerritory, userName, password, clientName, clientCode, userTimezone), then its own
 * arguments, and returns its own Return type. The interface holds no state and sets no call order,
 * so a caller passes the six leading values again on every call. Most request and result types
 * come from the soap package, with a few from soap4110, soap416, soap417 and the integrationAgent
 * subpackage.
 */
package com.mitebex.apex.web.services;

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
import com.mitebex.apex.web.soap416.DeviceParameters;
import com.mitebex.apex.web.soap417.FindDevicesReturn;
import com.mitebex.apex.web.soap417.QueryUserReturn;

/**
 * Interface methods are implicitly public and abstract, so the explicit public on each has no
 * effect. Adding a method here without a default body makes every implementing class fail to
 * compile until it supplies one.
 */
public interface QuabeLorWebService4110 {

	/**
	 * Creates a device for a String userId from a soap416 DeviceParameters. UpdateDevice takes the
	 * same DeviceParameters type, so a change to that class affects both operations.
	 */
	public AddDeviceReturn AddDevice(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId,
			DeviceParameters deviceParameters);

	/**
	 * The device is addressed by a primitive long, so the signature cannot carry null. A missing
	 * id arrives as a number such as 0, and the implementation must tell it apart from a real id.
	 */
	public UpdateDeviceReturn UpdateDevice(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, long deviceId,
			DeviceParameters deviceParameters);

	/**
	 * Takes no argument beyond the six common values, like FindCountries, FindCompanyDeviceTypes
	 * and FindPriorityThresholds. Any narrowing of the result must therefore come from the caller
	 * identity and client fields.
	 */
	public FindHolidaysReturn FindHolidays(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone);

	public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, SoapCompanyCustomFieldParameter customFields);

	/**
	 * The search parameters come from the soap package, but the result type comes from soap417.
	 */
	public FindDevicesReturn FindDevices(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, DeviceSearchParameters searchParameters);

	/**
	 * onDutyTime is a plain String, not a date type, so its format is the implementation's
	 * business. includeDetails is a boxed Boolean, so null can reach the implementation as a third
	 * value besides true and false.
	 */
	public FindWhoIsOnDutyReturn FindWhoIsOnDuty(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName,
			String teamName, String onDutyTime, Boolean includeDetails);

	/**
	 * Incidents are keyed by a String id, while the event operations take a Long. Passing an event
	 * id here does not compile.
	 */
	public DeleteIncidentReturn DeleteIncident(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String incidentId);

	/**
	 * Like SuspendEvent, ResumeEvent, QueryEvent and QueryEventAuditTrail, this takes a boxed Long
	 * eventId, so null is a legal argument at this level.
	 */
	public DeleteEventReturn DeleteEvent(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, Long eventId);

	/**
	 * No event id is passed in; the whole request travels in EventTokens.
	 */
	public AddEventReturn AddEvent(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, EventTokens eventTokens);

	/**
	 * Has the same argument list as ResumeEvent and DeleteEvent; only the return type tells these
	 * operations apart.
	 */
	public SuspendEventReturn SuspendEvent(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, Long eventId);

	public ResumeEventReturn ResumeEvent(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, Long eventId);

	public FindPersonsReturn FindPersons(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, PersonSearchParameters searchParameters);

	public FindGroupsReturn FindGroups(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, GroupSearchParameters searchParameters);
	
	public QueryEventReturn QueryEvent(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, Long eventId);
	
	public QueryIncidentReturn QueryIncident(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String incidentId);
	
	/**
	 * Both flags are boxed Booleans, so each may be true, false or null independently.
	 */
	public ListGroupMembersReturn ListGroupMembers(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName,
			Boolean includeTeams, Boolean includeCoverages);
	
	public FindTemporaryReplacementsReturn FindTemporaryReplacements(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, TemporaryReplacementSearchParameters searchParameters);
	
	/**
	 * Deletion is driven by a criteria object rather than the Long id that
	 * UpdateTemporaryReplacement takes.
	 */
	public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, TemporaryReplacementDeleteCriteria deleteCriteria);
	
	/**
	 * Apart from the leading id, the trailing arguments (custom1, custom2, custom3, monitorStart,
	 * monitorStop) match AddTemporaryReplacement in name, type and order. Reordering them here
	 * should be mirrored there. custom3 is a boxed Boolean and may be null.
	 */
	public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, Long replacementId, String custom1,
			String custom2, Boolean custom3, String monitorStart, String monitorStop);
	
	/**
	 * The replacement is described by the String replacing; the Long replacementId that
	 * UpdateTemporaryReplacement uses is not an input here.
	 */
	public AddTemporaryReplacementReturn AddTemporaryReplacement(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String replacing, String custom1,
			String custom2, Boolean custom3, String monitorStart, String monitorStop);
	
	public FindSubscriptionsReturn FindSubscriptions(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, SubscriptionSearchParameters searchParameters);

	public FindCountriesReturn FindCountries(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone);

	/**
	 * Devices are deleted through a criteria object, not the long deviceId that UpdateDevice and
	 * ValidateDevice take.
	 */
	public DeleteDeviceReturn DeleteDevice(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, DeleteDeviceSearchCriteria searchCriteria);

	public FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone);

	public FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, DeviceNamesSearchParameters searchParameters);

	public FindUserServiceProviderReturn FindUserServiceProvider(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, UserServiceProviderSearchParameters searchParameters);

	public FindPriorityThresholdsReturn FindPriorityThresholds(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone);

	/**
	 * Takes the device id as a primitive long and the code as a primitive int, so neither can be
	 * null. A negative or zero code is not ruled out by the signature.
	 */
	public ValidateDeviceReturn ValidateDevice(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, long deviceId, int validationCode);

	/**
	 * Shares the primitive long deviceId with ValidateDevice but takes no code, so the two
	 * operations key on the same device id.
	 */
	public InitiateDeviceValidationReturn InitiateDeviceValidation(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, long deviceId);

	/**
	 * Addresses the timeframe itself by its own long id. AddDeviceTimeframe instead takes the
	 * owning device's id, and the two use different parameter types.
	 */
	public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, long timeframeId, UpdateDeviceTimeframeParameter timeframeParameter);

	/**
	 * Creates a timeframe under a device id. DeviceTimeframeParameter is a separate type from
	 * UpdateDeviceTimeframeParameter, so a field added to one is not seen by the other operation.
	 */
	public AddDeviceTimeframeReturn AddDeviceTimeframe(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, long deviceId, DeviceTimeframeParameter timeframeParameter);

	public FindDeviceTimeframeReturn FindDeviceTimeframe(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, DeviceTimeframeSearchParameters searchParameters);

	/**
	 * Deletion goes through a DeviceTimeframeDeleteParameters object rather than a single
	 * timeframe id.
	 */
	public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, DeviceTimeframeDeleteParameters deleteParameters);

	/**
	 * Like FindPhoneLogin, UpdatePhoneCredentials, QueryUser, UpdateUser and DeleteUser, this
	 * addresses the user by a String userId.
	 */
	public OrderDevicesReturn OrderDevices(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId, SoapOrderDevices orderDevices);

	public FindPhoneLoginReturn FindPhoneLogin(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId);

	public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId, SoapPhoneCredentials phoneCredentials);

	/**
	 * Takes a subscription name and a search-parameter object together. FindSubscriptions takes
	 * only search parameters, and DeleteSubscription takes a criteria object.
	 */
	public QuerySubscriptionReturn QuerySubscription(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String subscriptionName, QuerySubscriptionSearchParameters searchParameters);

	public DeleteSubscriptionReturn DeleteSubscription(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, DeleteSubscriptionSearchCriteria searchCriteria);

	/**
	 * Identifies the subscription by a primitive long id, while AddSubscription names a String
	 * subscriptionDomain. Both take the same SoapSubscriptionParameter type.
	 */
	public UpdateSubscriptionReturn UpdateSubscription(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, long subscriptionId, SoapSubscriptionParameter subscriptionParameter);

	public AddSubscriptionReturn AddSubscription(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String subscriptionDomain, SoapSubscriptionParameter subscriptionParameter);

	/**
	 * active is a primitive boolean, so unlike the boxed Boolean flags elsewhere it cannot be
	 * null. Its result and service types come from the integrationAgent subpackage.
	 */
	public RegisterIntegrationAgentReturn RegisterIntegrationAgent(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String agentName, String agentAddress, boolean active, SoapIntegrationService integrationService);

	public FindEventsReturn FindEvents(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, EventSearchParameters searchParameters);

	/**
	 * Returns a soap417 type, while AddUser, UpdateUser and DeleteUser return soap-package types.
	 */
	public QueryUserReturn QueryUser(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId);

	public DeleteUserReturn DeleteUser(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId);

	/**
	 * No userId is passed; the person is fully described by SoapPersonParameters. UpdateUser takes
	 * the same type plus a separate userId.
	 */
	public AddUserReturn AddUser(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, SoapPersonParameters personParameters);

	/**
	 * Returns a soap4110 type, unlike FindGroups, which returns a soap-package type.
	 */
	public QueryGroupReturn QueryGroup(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName);

	public UpdateUserReturn UpdateUser(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String userId, SoapPersonParameters personParameters);

	public DeleteGroupReturn DeleteGroup(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName);

	/**
	 * Takes the group's name separately from SoapGroupParameter. AddGroup takes only the parameter
	 * object.
	 */
	public UpdateGroupReturn UpdateGroup(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, SoapGroupParameter groupParameter);

	public AddGroupReturn AddGroup(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, SoapGroupParameter groupParameter);

	/**
	 * A coverage is addressed by the pair of group name and coverage name, as in UpdateCoverage.
	 */
	public DeleteCoverageReturn DeleteCoverage(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, String coverage);

	/**
	 * Teams are addressed inside a group by groupName. AddTeam and UpdateTeam share the soap4110
	 * SoapTeam type.
	 */
	public AddTeamReturn AddTeam(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, SoapTeam team);

	/**
	 * Takes teamName apart from the SoapTeam value, so the team being changed is named by the
	 * separate teamName argument.
	 */
	public UpdateTeamReturn UpdateTeam(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, String teamName, SoapTeam team);

	public DeleteTeamReturn DeleteTeam(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, String teamName);

	/**
	 * Adds a free-text auditFilter String to the boxed Long eventId shared with the other event
	 * operations.
	 */
	public QueryEventAuditTrailReturn QueryEventAuditTrail(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, Long eventId, String auditFilter);

	public UpdateCoverageReturn UpdateCoverage(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, String coverage, SoapCoverageParameter coverageParameter);

	public AddCoverageReturn AddCoverage(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, SoapCoverageParameter coverageParameter);

	/**
	 * Custom holidays are removed by name alone. AddCustomHoliday also takes a description, a
	 * SoapHolidayDetail and a SoapHolidayFrequency.
	 */
	public DeleteCustomHolidayReturn DeleteCustomHoliday(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String holidayName);

	/**
	 * Removes a single predicate by name from an event domain. AddEventDomainPredicates takes a
	 * PredicateDetails object instead.
	 */
	public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String eventDomain, String predicateName);

	/**
	 * The whole package content travels as one String argument.
	 */
	public ImportScriptPackagesReturn ImportScriptPackages(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String scriptPackages);

	/**
	 * Sends a list of messages as an APXMLMessageList and returns a SubmitAPXMLReturn, both from
	 * the integrationAgent subpackage.
	 */
	public SubmitAPXMLReturn SubmitAPXML(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, APXMLMessageList messageList);

	/**
	 * messageCount is a primitive int, so zero or a negative value is not excluded by the
	 * signature.
	 */
	public ReceiveAPXMLReturn ReceiveAPXML(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String agentName, int messageCount, APXMLServiceList serviceList);

	/**
	 * Besides the subscription name, takes four separate objects: domain details, response
	 * choices, predicate names and a role list.
	 */
	public AddSubscriptionDomainReturn AddSubscriptionDomain(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String subscription, SoapSubscriptionDomainDetails domainDetails,
			SoapResponseChoices responseChoices, SoapPredicateNames predicateNames, SoapRoleList roleList);

	public AddCustomHolidayReturn AddCustomHoliday(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String holidayName, String description, 
			SoapHolidayDetail holidayDetail, SoapHolidayFrequency holidayFrequency);

	/**
	 * Needs both a group and a team name, plus search criteria and a supervisor list.
	 */
	public AddDynamicTeamReturn AddDynamicTeam(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String groupName, String teamName, 
			SoapSearchCriterias searchCriterias, SoapSupervisorList supervisorList);

	public AddEventDomainPredicatesReturn AddEventDomainPredicates(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String eventDomain, PredicateDetails predicateDetails);

	/**
	 * Removes attributes by a category name String, while AddCompanyCustomAttributes takes a whole
	 * SoapCategory.
	 */
	public DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String categoryName);

	public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, SoapCategory category);

	/**
	 * companyName names the company to change, and newCompanyName carries the replacement name.
	 * timezone here is a separate argument from the leading userTimezone.
	 */
	public UpdateCompanyReturn UpdateCompany(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String companyName, String newCompanyName, String description, 
			String timezone, String locale, SoapClusterList clusterList);

	/**
	 * Takes only a teamName, with no groupName, unlike AddDynamicTeam.
	 */
	public DeleteDynamicTeamReturn DeleteDynamicTeam(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, String teamName);
	
	/**
	 * Returns the same FindEventsReturn type as FindEvents, so a change to that class alters both
	 * operations' results. Only the search-parameter type differs.
	 */
	public FindEventsReturn FindUpdatedEvents(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, UpdatedEventsSearchParameters searchParameters);
	
	/**
	 * FindPersonNotifications, FindDeviceNotifications, FindResponses and
	 * FindActiveUserNotifications each pair their own search-parameter type with their own return
	 * type.
	 */
	public FindPersonNotificationsReturn FindPersonNotifications(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, FindPersonNotificationsSearchParameters searchParameters);
	
	public FindDeviceNotificationsReturn FindDeviceNotifications(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, FindDeviceNotificationsSearchParameters searchParameters);
	
	public FindResponsesReturn FindResponses(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, FindResponsesSearchParameters searchParameters);
	
	public FindActiveUserNotificationsReturn FindActiveUserNotifications(String userTerritory, String userName,
			String password, String clientName, String clientCode, String userTimezone, FindActiveUserNotificationsSearchParameters searchParameters);
}
