/*
 * Declares the SOAP operations as one flat interface. Each method is named after its operation and
 * starts with the same block of caller arguments in a fixed order: user, password, client
 * timestamp, client IP, client OS user, company. The operation's own arguments follow, and each
 * method has its own return type. The operations cover events, incidents, persons, groups, teams,
 * coverages, devices, timeframes, subscriptions, holidays, custom attributes and fields, and APXML
 * exchange with integration agents. A few operations change the common argument order or leave
 * part of it out.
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
import com.mitebex.apex.web.soap.DeviceParameters;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventTokens;
import com.mitebex.apex.web.soap.FindCompanyDeviceNamesReturn;
import com.mitebex.apex.web.soap.FindCompanyDeviceTypesReturn;
import com.mitebex.apex.web.soap.FindCountriesReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.FindDevicesReturn;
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
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.GroupSearchParameters;
import com.mitebex.apex.web.soap.ImportScriptPackagesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.ListGroupMembersReturn;
import com.mitebex.apex.web.soap.OrderDevicesReturn;
import com.mitebex.apex.web.soap.PersonSearchParameters;
import com.mitebex.apex.web.soap.PredicateDetails;
import com.mitebex.apex.web.soap.QueryEventAuditTrailReturn;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.QueryGroupReturn;
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters;
import com.mitebex.apex.web.soap.QueryUserReturn;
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
import com.mitebex.apex.web.soap.SoapTeam;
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

/**
 * The SOAP web service: every operation takes the caller's credentials (user, password), the client's timestamp, IP and OS user and the company, and returns a reply carrying a status.
 */
public interface TelviRoWebService {

	/**
	 * Takes the event identifier as a boxed Long, so it may arrive as null; QueryEvent,
	 * SuspendEvent and ResumeEvent take the same form.
	 */
	DeleteEventReturn DeleteEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier);

	/**
	 * Incidents are identified by a text identifier, unlike events, which use a numeric one.
	 */
	DeleteIncidentReturn DeleteIncident(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier);

	/**
	 * Same leading block and Long identifier as DeleteEvent; only the return type differs.
	 */
	QueryEventReturn QueryEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier);

	/**
	 * Looks up an incident by the same text identifier that DeleteIncident takes.
	 */
	QueryIncidentReturn QueryIncident(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier);

	/**
	 * The new event's content arrives as one EventTokens object, the only operation here that
	 * takes that type.
	 */
	AddEventReturn AddEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, EventTokens eventTokens);

	/**
	 * SuspendEvent and ResumeEvent take only the event identifier after the leading block, and
	 * each returns its own reply type.
	 */
	SuspendEventReturn SuspendEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier);

	ResumeEventReturn ResumeEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier);

	/**
	 * Search operations bundle their filters into one parameter object, here
	 * PersonSearchParameters.
	 */
	FindPersonsReturn FindPersons(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, PersonSearchParameters searchParameters);

	/**
	 * Filters with a GroupSearchParameters object, in the same shape as FindPersons.
	 */
	FindGroupsReturn FindGroups(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, GroupSearchParameters searchParameters);

	/**
	 * The group is named by text, and both flags are boxed Booleans, so either one may arrive as
	 * null.
	 */
	ListGroupMembersReturn ListGroupMembers(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, Boolean includePersons, Boolean ignoreCoverages);

	/**
	 * Takes the filters as a TemporaryReplacementSearchParameters object.
	 */
	FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementSearchParameters searchParameters);

	/**
	 * Deletes by a TemporaryReplacementDeleteCriteria object rather than by an id, although the
	 * parameter is named searchParameters.
	 */
	DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementDeleteCriteria searchParameters);

	/**
	 * Identifies the replacement by a boxed Long id and passes the new values as separate
	 * arguments; the start and end timestamps arrive as text and allGroups as a boxed Boolean.
	 */
	UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId, String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp);

	/**
	 * The leading parameters carry different names here (userName, remoteHostName, remoteUserName,
	 * companyName) but hold the same values in the same order. Only add takes replacedUser; the
	 * update call has no such argument.
	 */
	AddTemporaryReplacementReturn AddTemporaryReplacement(String userName, String userPassword, String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName, String replacedUser, String replacementUser, String group, Boolean allGroups, String startTimeStamp, String endTimeStamp);

	/**
	 * Takes its filters as a SubscriptionSearchParameters object named search.
	 */
	FindSubscriptionsReturn FindSubscriptions(String userName, String userPassword, String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName, SubscriptionSearchParameters search);

	/**
	 * Takes only the leading block, with no filter argument.
	 */
	FindCountriesReturn FindCountries(String userName, String userPassword, String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName);

	/**
	 * Deletes devices by a criteria object, whereas the update, validation and timeframe calls
	 * take a primitive long device identifier.
	 */
	DeleteDeviceReturn DeleteDevice(String userName, String userPassword, String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName, DeleteDeviceSearchCriteria search);

	/**
	 * Like FindCountries, it takes only the leading block.
	 */
	FindCompanyDeviceTypesReturn FindCompanyDeviceTypes(String userName, String userPassword, String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName);

	/**
	 * Narrows the names with a DeviceNamesSearchParameters object.
	 */
	FindCompanyDeviceNamesReturn FindCompanyDeviceNames(String userName, String userPassword, String clientTimeStamp, String remoteHostName, String remoteUserName, String companyName, DeviceNamesSearchParameters search);

	/**
	 * Takes a UserServiceProviderSearchParameters object as its only filter.
	 */
	FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UserServiceProviderSearchParameters search);

	/**
	 * Takes no filter beyond the leading block.
	 */
	FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company);

	/**
	 * Names the owner separately from the DeviceParameters; UpdateDevice takes a device identifier
	 * in place of the owner.
	 */
	AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, DeviceParameters device);

	/**
	 * deviceIdentifier is a primitive long, so a caller cannot leave it out the way a boxed event
	 * identifier can be null.
	 */
	UpdateDeviceReturn UpdateDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceParameters device);

	/**
	 * The validation code is a primitive int passed together with the device identifier.
	 */
	ValidateDeviceReturn ValidateDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, int validationCode);

	/**
	 * Filters with a DeviceSearchParameters object.
	 */
	FindDevicesReturn FindDevices(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceSearchParameters searchParameters);

	/**
	 * Takes only the device identifier after the leading block, with no validation code.
	 */
	InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier);

	/**
	 * Timeframe update and add both take a device identifier but use different parameter types for
	 * the timeframe.
	 */
	UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe);

	/**
	 * Takes the new timeframe as a DeviceTimeframeParameter.
	 */
	AddDeviceTimeframeReturn AddDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceTimeframeParameter deviceTimeframe);

	/**
	 * A dynamic team is given as a name, a description, SoapSearchCriterias and a
	 * SoapSupervisorList; this interface declares no update call for it, only DeleteDynamicTeam.
	 */
	AddDynamicTeamReturn AddDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String name, String description, SoapSearchCriterias searchCriterias, SoapSupervisorList supervisors);

	/**
	 * Filters with a DeviceTimeframeSearchParameters object.
	 */
	FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters);

	/**
	 * Deletes by a DeviceTimeframeDeleteParameters object rather than by a device identifier.
	 */
	DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchParameters);

	/**
	 * Names an owner, as AddDevice does, and passes the devices as one SoapOrderDevices object.
	 */
	OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, SoapOrderDevices devices);

	/**
	 * targetName is the same kind of text argument that UpdatePhoneCredentials, QueryUser,
	 * DeleteUser and UpdateUser take.
	 */
	FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName);

	/**
	 * Pairs targetName with the new values in a SoapPhoneCredentials object.
	 */
	UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName, SoapPhoneCredentials phoneCredentials);

	/**
	 * Names the subscription domain by text, next to a QuerySubscriptionSearchParameters object.
	 */
	QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName, QuerySubscriptionSearchParameters searchParameters);

	/**
	 * Deletes by a DeleteSubscriptionSearchCriteria object rather than by an identifier.
	 */
	DeleteSubscriptionReturn DeleteSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeleteSubscriptionSearchCriteria searchParameters);

	/**
	 * Identifies the subscription by a primitive long; AddSubscription names a domain instead, and
	 * both take a SoapSubscriptionParameter.
	 */
	UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long subscriptionIdentifier, SoapSubscriptionParameter subscription);

	/**
	 * Takes the domain name and the same SoapSubscriptionParameter type that the update call
	 * takes.
	 */
	AddSubscriptionReturn AddSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName, SoapSubscriptionParameter subscription);

	/**
	 * The start and end dates are text, and includeRecipientDetails is a boxed Boolean that may be
	 * null.
	 */
	FindWhoIsOnDutyReturn FindWhoIsOnDuty(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String startDate, String endDate, Boolean includeRecipientDetails);

	/**
	 * Unlike the other operations, it takes no client timestamp, IP or OS user. After the company
	 * come the agent's name, URL, status, heartbeat interval as text, agent password, a primitive
	 * allowsDirectESR flag and a SoapIntegrationService object.
	 */
	RegisterIntegrationAgentReturn RegisterIntegrationAgent(String user, String password, String company, String name, String url, String agentStatus, String heartbeatInterval, String agentPassword, boolean allowsDirectESR, SoapIntegrationService services);

	/**
	 * Takes only the leading block.
	 */
	FindHolidaysReturn FindHolidays(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company);

	/**
	 * Filters with an EventSearchParameters object.
	 */
	FindEventsReturn FindEvents(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, EventSearchParameters eventSearchParameters);

	/**
	 * Addresses the user by targetName, as the delete and update calls do.
	 */
	QueryUserReturn QueryUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName);

	/**
	 * Removes the user named by targetName.
	 */
	DeleteUserReturn DeleteUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName);

	/**
	 * Add takes only the SoapPersonParameters; update also names its target by targetName.
	 */
	AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapPersonParameters person);

	/**
	 * Combines targetName with a full SoapPersonParameters object.
	 */
	UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName, SoapPersonParameters person);

	/**
	 * Groups are addressed by their name as text.
	 */
	QueryGroupReturn QueryGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName);

	/**
	 * Deletes the group named by groupName.
	 */
	DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName);

	/**
	 * The new group arrives as a SoapGroupParameter, with no separate name argument.
	 */
	AddGroupReturn AddGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapGroupParameter group);

	/**
	 * Takes the group's current name together with a SoapGroupParameter.
	 */
	UpdateGroupReturn UpdateGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, SoapGroupParameter group);

	/**
	 * Teams are addressed inside a group: add names only the group, while update and delete name
	 * both the group and the team.
	 */
	AddTeamReturn AddTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, SoapTeam team);

	/**
	 * Takes the group name, the team name and a SoapTeam object.
	 */
	UpdateTeamReturn UpdateTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String teamName, SoapTeam team);

	/**
	 * The team is passed as a text argument named team.
	 */
	DeleteTeamReturn DeleteTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String team);

	/**
	 * Takes a boxed Long event identifier and a reportType as text.
	 */
	QueryEventAuditTrailReturn QueryEventAuditTrail(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier, String reportType);

	/**
	 * A coverage is addressed by its group name and its coverage name.
	 */
	DeleteCoverageReturn DeleteCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String coverageName);

	/**
	 * The leading parameters are named sentTimestamp, sourceIP and sourceOSUser here, but sit in
	 * the same positions as clientTimestamp, clientIP and clientOSUser elsewhere.
	 */
	UpdateCoverageReturn UpdateCoverage(String user, String password, String sentTimestamp, String sourceIP, String sourceOSUser, String company, String groupName, String coverageName, SoapCoverageParameter coverageParameter);

	/**
	 * Takes the group name and a SoapCoverageParameter, with no separate coverage name argument.
	 */
	AddCoverageReturn AddCoverage(String user, String password, String sentTimestamp, String sourceIP, String sourceOSUser, String company, String groupName, SoapCoverageParameter coverageParameter);

	/**
	 * The holiday is passed as a single text argument.
	 */
	DeleteCustomHolidayReturn DeleteCustomHoliday(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String holiday);

	/**
	 * Names both the event domain and the predicate as text.
	 */
	DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String eventDomain, String predicate);

	/**
	 * Takes the messages as one APXMLMessageList object.
	 */
	SubmitAPXMLReturn SubmitAPXML(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, APXMLMessageList messages);

	/**
	 * agentId sits in sixth place and company moves to seventh; maxNumReturned is a primitive int.
	 */
	ReceiveAPXMLReturn ReceiveAPXML(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services);

	/**
	 * Besides the domain name, takes separate objects for the domain details, response choices,
	 * predicate names and roles.
	 */
	AddSubscriptionDomainReturn AddSubscriptionDomain(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String domain, SoapSubscriptionDomainDetails subscriptionDomain, SoapResponseChoices responseChoices, SoapPredicateNames predicates, SoapRoleList roles);

	/**
	 * Takes a name and a holiday as text, plus SoapHolidayDetail and SoapHolidayFrequency objects.
	 */
	AddCustomHolidayReturn AddCustomHoliday(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String name, String holiday, SoapHolidayDetail holidayDetails, SoapHolidayFrequency holidayFrequency);

	/**
	 * Attributes are addressed by category name, and the add call takes a whole SoapCategory
	 * instead.
	 */
	com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String category);

	/**
	 * The category and its attributes arrive as a single SoapCategory object.
	 */
	AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category);

	/**
	 * oldCompany and newCompany are separate arguments from the company in the leading block,
	 * followed by description, state, callInNumber and a SoapClusterList.
	 */
	UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String oldCompany, String newCompany, String description, String state, String callInNumber, SoapClusterList clusters);

	/**
	 * Takes the field definition as a SoapCompanyCustomFieldParameter.
	 */
	AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField);

	/**
	 * companyName comes third here, before clientTimestamp, not sixth as in the other operations;
	 * the export arrives as one String.
	 */
	ImportScriptPackagesReturn ImportScriptPackages(String user, String password, String companyName, String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport);

	/**
	 * Names the domain and passes the predicates as a PredicateDetails object.
	 */
	AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String domain, PredicateDetails predicateDetails);

	/**
	 * Addresses the dynamic team by its name alone.
	 */
	DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String teamName);

	/**
	 * Returns the same FindEventsReturn type as FindEvents but filters with
	 * UpdatedEventsSearchParameters.
	 */
	FindEventsReturn FindUpdatedEvents(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UpdatedEventsSearchParameters searchParameters);

	/**
	 * Filters with a FindPersonNotificationsSearchParameters object.
	 */
	FindPersonNotificationsReturn FindPersonNotifications(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindPersonNotificationsSearchParameters searchParameters);

	/**
	 * Filters with a FindDeviceNotificationsSearchParameters object.
	 */
	FindDeviceNotificationsReturn FindDeviceNotifications(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindDeviceNotificationsSearchParameters searchParameters);

	/**
	 * Filters with a FindResponsesSearchParameters object.
	 */
	FindResponsesReturn FindResponses(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindResponsesSearchParameters searchParameters);
}
