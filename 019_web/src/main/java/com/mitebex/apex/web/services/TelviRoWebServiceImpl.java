package com.mitebex.apex.web.services;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.soap.DeleteEventReturn;
import com.mitebex.apex.web.soap.DeleteIncidentReturn;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsReturn;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsSearchParameters;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotification;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotificationList;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.orm.hibernate3.HibernateSystemException;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.component.hub.MessageTransformer;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.web.search.GenericSearchCriterion;
import com.mitebex.apex.web.search.PersonSearchCriteriaView;
import com.mitebex.apex.web.soap.AddEventReturn;
import com.mitebex.apex.web.soap.EventToken;
import com.mitebex.apex.web.soap.EventTokens;
import com.mitebex.apex.web.soap.FindPersonsReturn;
import com.mitebex.apex.web.soap.PersonSearchParameters;
import com.mitebex.apex.web.soap.ResumeEventReturn;
import com.mitebex.apex.web.soap.SoapAttribute;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPerson;
import com.mitebex.apex.web.soap.SuspendEventReturn;
import java.util.Collection;
import java.util.Hashtable;
import java.util.UUID;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.search.GroupSearchFieldName;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;
import com.mitebex.apex.web.soap.DeleteTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.FindGroupsReturn;
import com.mitebex.apex.web.soap.FindTemporaryReplacementsReturn;
import com.mitebex.apex.web.soap.GroupSearchParameters;
import com.mitebex.apex.web.soap.ListGroupMembersReturn;
import com.mitebex.apex.web.soap.SoapGroup;
import com.mitebex.apex.web.soap.TemporaryReplacementDeleteCriteria;
import com.mitebex.apex.web.soap.TemporaryReplacementSearchParameters;
import com.mitebex.apex.web.soap.UpdateTemporaryReplacementReturn;
import com.mitebex.apex.web.view.profile.TemporaryReplacementView;
import java.util.Objects;
import java.util.Set;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.web.soap.AddTemporaryReplacementReturn;
import com.mitebex.apex.web.soap.DeleteDeviceReturn;
import com.mitebex.apex.web.soap.DeleteDeviceSearchCriteria;
import com.mitebex.apex.web.soap.DeviceNamesSearchParameters;
import com.mitebex.apex.web.soap.FindCompanyDeviceNamesReturn;
import com.mitebex.apex.web.soap.FindCompanyDeviceTypesReturn;
import com.mitebex.apex.web.soap.FindCountriesReturn;
import com.mitebex.apex.web.soap.FindSubscriptionsReturn;
import com.mitebex.apex.web.soap.SubscriptionSearchParameters;
import java.util.SortedSet;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.web.soap.AddDeviceReturn;
import com.mitebex.apex.web.soap.DeviceParameters;
import com.mitebex.apex.web.soap.FindPriorityThresholdsReturn;
import com.mitebex.apex.web.soap.FindUserServiceProviderReturn;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapDeviceUtil;
import com.mitebex.apex.web.soap.UpdateDeviceReturn;
import com.mitebex.apex.web.soap.UserServiceProviderSearchParameters;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.FindDevicesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.ValidateDeviceReturn;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import java.util.HashMap;
import java.util.Locale;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.SoapSearchCriteria;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import java.util.Calendar;
import java.util.HashSet;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.FindPhoneLoginReturn;
import com.mitebex.apex.web.soap.OrderDevicesReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters;
import com.mitebex.apex.web.soap.SoapOrderDevice;
import com.mitebex.apex.web.soap.SoapOrderDevices;
import com.mitebex.apex.web.soap.SoapPhoneCredentials;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn;
import java.util.Collections;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.SoapPredicatesParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentImpl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRuleType;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.web.soap.DayOfMonthHoliday;
import com.mitebex.apex.web.soap.DayOfWeekHoliday;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventStatusList;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.FindHolidaysReturn;
import com.mitebex.apex.web.soap.Holidays;
import com.mitebex.apex.web.soap.OneTimeHoliday;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import java.sql.Timestamp;
import java.util.Map;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.web.soap.AddUserReturn;
import com.mitebex.apex.web.soap.CustomAttributes;
import com.mitebex.apex.web.soap.CustomFields;
import com.mitebex.apex.web.soap.DeleteUserReturn;
import com.mitebex.apex.web.soap.QueryUserReturn;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapFindCustomField;
import com.mitebex.apex.web.soap.SoapFindSupervisor;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapQueryUser;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapUserService;
import com.mitebex.apex.web.soap.WebUserLogin;
import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LDAPCredential;
import com.mitebex.apex.model.LDAPCredentialImpl;
import com.mitebex.apex.model.NativeCredential;
import com.mitebex.apex.model.NativeCredentialImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.web.soap.SoapCustomAttributeList;
import com.mitebex.apex.web.soap.UpdateUserReturn;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.web.soap.AddGroupReturn;
import com.mitebex.apex.web.soap.AddTeamReturn;
import com.mitebex.apex.web.soap.DeleteGroupReturn;
import com.mitebex.apex.web.soap.QueryGroupReturn;
import com.mitebex.apex.web.soap.SoapGroupParameter;
import com.mitebex.apex.web.soap.SoapGroupService;
import com.mitebex.apex.web.soap.SoapTeam;
import com.mitebex.apex.web.soap.SoapTeamService;
import com.mitebex.apex.web.soap.UpdateGroupReturn;
import com.mitebex.apex.model.reports.EventAuditReportRow;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.soap.DeleteCoverageReturn;
import com.mitebex.apex.web.soap.DeleteTeamReturn;
import com.mitebex.apex.web.soap.QueryEventAuditTrailReturn;
import com.mitebex.apex.web.soap.UpdateTeamReturn;
import com.mitebex.apex.web.soap.AddCoverageReturn;
import com.mitebex.apex.web.soap.CoverageService;
import com.mitebex.apex.web.soap.HolidayCoverageService;
import com.mitebex.apex.web.soap.OneTimeCoverageService;
import com.mitebex.apex.web.soap.RecurringCoverageService;
import com.mitebex.apex.web.soap.SoapCoverageParameter;
import com.mitebex.apex.web.soap.UpdateCoverageReturn;
import com.mitebex.apex.web.view.time.HolidayScheduleView;
import com.mitebex.apex.web.view.time.OneTimeScheduleView;
import com.mitebex.apex.web.view.time.RecurringCoverageScheduleView;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.services.apia.LogMessages;
import com.mitebex.apex.web.soap.DeleteCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn;
import com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList;
import com.mitebex.apex.web.soap.integrationAgent.APXMLService;
import com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList;
import com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn;
import com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.web.soap.AddCustomHolidayReturn;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.SoapDayOfMonth;
import com.mitebex.apex.web.soap.SoapDayOfWeek;
import com.mitebex.apex.web.soap.SoapHolidayDetail;
import com.mitebex.apex.web.soap.SoapHolidayFrequency;
import com.mitebex.apex.web.soap.SoapOneTimeOnly;
import com.mitebex.apex.web.soap.SoapOverrideDeviceTypes;
import com.mitebex.apex.web.soap.SoapPredicateName;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSubscriptionDefaults;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import java.util.TreeSet;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.CustomFieldImpl;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn;
import com.mitebex.apex.web.soap.CustomFieldValue;
import com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.SoapAttributes;
import com.mitebex.apex.web.soap.SoapCategory;
import com.mitebex.apex.web.soap.SoapClusterList;
import com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter;
import com.mitebex.apex.web.soap.UpdateCompanyReturn;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.PredicateImpl;
import com.mitebex.apex.model.PredicateListValue;
import com.mitebex.apex.model.PredicateListValueImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn;
import com.mitebex.apex.web.soap.DeleteDynamicTeamReturn;
import com.mitebex.apex.web.soap.EventPredicateItem;
import com.mitebex.apex.web.soap.FindPersonNotificationsReturn;
import com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters;
import com.mitebex.apex.web.soap.ImportScriptPackagesReturn;
import com.mitebex.apex.web.soap.PredicateDetails;
import com.mitebex.apex.web.soap.SoapFindPersonNotification;
import com.mitebex.apex.web.soap.SoapPersonNotificationList;
import com.mitebex.apex.web.soap.UpdatedEventsSearchParameters;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.web.soap.FindDeviceNotificationsReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindResponsesReturn;
import com.mitebex.apex.web.soap.FindResponsesSearchParameters;
import com.mitebex.apex.web.soap.SoapDeviceNotificationList;
import com.mitebex.apex.web.soap.SoapFindDeviceNotification;
import com.mitebex.apex.web.soap.SoapFindResponse;
import com.mitebex.apex.web.soap.SoapResponseList;

/**
 * SOAP entry points; each method validates the company, authenticates the caller, checks the
 * per-method permission and client timestamp, runs its operation only while status is still null,
 * and reports the outcome as a status.
 *
 * Every operation here follows the same order: validate the company, authenticate, check for a
 * service denial, check the client timestamp, then do its own work. Status stays null while checks
 * pass. Because each later check is guarded by status == null, the first failure found is the one
 * reported, and exactly one audit event is written per call.
 *
 * SOAP entry points. Each operation runs its checks in a fixed order, and every check is guarded
 * by status == null, so the first failure found is the one reported and later checks never
 * overwrite it. Every call ends in an audit event, whether it succeeded or failed.
 *
 * Web service implementation. Among its operations are the device operations: validating a device,
 * finding devices, initiating device validation, and updating a device timeframe.
 *
 * SOAP operations that share one pipeline: licensing, company, authentication, per-operation
 * permission, client timestamp, then the operation itself. Each step runs only while status is
 * still null, so the first failure wins and is the status that gets audited and returned.
 *
 * SOAP entry points for querying, deleting and adding people. Every call runs the same chain:
 * company check, authentication, per-service permission, client timestamp, then the operation. A
 * status of null means no step has failed yet. Each later step runs only while it is still null,
 * so the first failure is the one reported.
 *
 * Each operation runs the same chain of checks: company, authentication, authorization, client
 * timestamp, then operation rules. Every check runs only while status is still null, so the first
 * failure decides the result. Whatever the outcome, an audit event is written and its server
 * timestamp goes into the reply.
 *
 * SOAP endpoints that add or update coverage schedules of a group. Every check runs only while
 * status is still null, so the first failure decides the result. Later checks never overwrite it,
 * except where a success sets OK.
 *
 * Each operation runs a fixed chain of checks in which a step runs only while status is still
 * null. The first failure decides the returned status, and an audit event is written for every
 * outcome.
 *
 * Implements the web service operations: importing script packages, adding event
 * domain predicates, deleting dynamic teams, and finding updated events and person
 * notifications, among others.
 *
 * SOAP endpoints that search notifications and responses. Each call runs its checks in a fixed
 * order, with a null status meaning "no failure yet", so the first failure decides the returned
 * status and every later step is skipped.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	private static final Logger logger = Logger.getLogger(TelviRoWebServiceImpl.class);
	
	//
	// Protected Member Variables
	//
	// Service Helper
	/**
	 * Protected so that subclasses can replace the helper holding the services.
	 *
	 * Helper class that contains reusable methods for all implementations of the {@link TelviRoWebService} interface.
	 *
	 * Supplies the services, license registry and audit logging that all operations use.
	 *
	 * Supplies every service and check used below; it must be set before any operation is called,
	 * since each one dereferences it first.
	 *
	 * Gives access to the organization, person, access, custom and web-service-user services, the
	 * license registry, and the audit log used by every call.
	 *
	 * Holds the WebServiceHelper for this web service.
	 * The web service helper.
	 */
	protected WebServiceHelper webServiceHelper;

	public TelviRoWebServiceImpl() {
		webServiceHelper = new WebServiceHelper();
	}

	/**
	 * Every service is handed to the helper; the methods reach them only through webServiceHelper.
	 */
	public TelviRoWebServiceImpl(PersonService personService, EventService eventService,
			NotificationService notificationService, AuthenticationService authenticationService,
			CustomService customService, GroupService groupService, WebServiceAuditService webServiceAuditService,
			AuditDAO auditDAO, DynamicTeamService dynamicTeamService, SubscriptionService subscriptionService,
			DeviceService deviceService, OrganizationService organizationService, UserMessageService userMessageService,
			ServiceProviderService serviceProviderService, ReplacementService replacementService, ScriptPackageService scriptPackageService) {
		webServiceHelper = new WebServiceHelper(personService, eventService, notificationService, authenticationService,
				customService, groupService, webServiceAuditService, auditDAO, dynamicTeamService, subscriptionService,
				deviceService, organizationService, userMessageService, serviceProviderService, replacementService, scriptPackageService);
	}


	@Override
	public FindActiveUserNotificationsReturn FindActiveUserNotifications (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, FindActiveUserNotificationsSearchParameters searchParameters) {

		String methodName = "FindActiveUserNotifications";
		SoapFindDetailedPersonNotificationList notificationList = new SoapFindDetailedPersonNotificationList();
		SoapReturnStatus status = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		Long orgId = null;

		String eventDomain = searchParameters.getEventDomain();
		String owner = searchParameters.getOwner();

		try {

			status = webServiceHelper.validateCompany(company);
			if (status == null) {

				//authenticate the web service caller
				organization = webServiceHelper.organizationService.validateCompany(company);
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, organization.getName());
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
				EventDomain eventDomainByName = webServiceHelper.subscriptionService.getEventDomainByName(eventDomain, orgId);
				if (eventDomainByName == null) {
					return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
							SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST, notificationList, orgId, clientTime);
				}
			}

			if (status == null) {
				//if we got here, then go through the different parameters and search
				List<PersonNotification> personNotifications;
				personNotifications = webServiceHelper.soapEventDAO.getActivePersonNotifications(owner, eventDomain, searchParameters.getIncidentId());
				//NOTE: the audit trails are not retrieved here

				//only return EMPTY_RESULT_SET if the expected list of response objects is empty
				if (personNotifications.size() == 0) {
					// On an empty result the notification list keeps no array, and the status
					// tells the caller there is nothing to read.
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} else {
					List<SoapFindDetailedPersonNotification> soapDetailedPersonNotificationList = new ArrayList<SoapFindDetailedPersonNotification>();
					for (PersonNotification pn : personNotifications) {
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


		return webServiceHelper.generateFindActiveUserNotificationsReturn(user, clientIP, clientOSUser, methodName, 
				status, notificationList, orgId, clientTime);
	}

	@Override
	public DeleteEventReturn DeleteEvent (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {

		String methodName = "DeleteEvent";
		SoapReturnStatus status = null;

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		// This check is not gated on status, so a malformed client timestamp replaces any earlier
		// failure status, such as AUTHENTICATION_ERROR, in both the audit record and the return.
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {

				Event event = webServiceHelper.eventService.getEvent(eventIdentifier);
				if (event == null) {
					// The checks run in this order, so a terminated event belonging to another
					// company reports EVENT_ALREADY_DELETED rather than
					// EVENT_DOES_NOT_EXIST_IN_COMPANY.
					status = SoapReturnStatus.UNKNOWN_EVENT;

				} else if (event != null && event.isTerminated()) {
					status = SoapReturnStatus.EVENT_ALREADY_DELETED;

				} else if (event != null && event.getCompanyId() != organization.getId()) {
					status = SoapReturnStatus.EVENT_DOES_NOT_EXIST_IN_COMPANY;

				} else {
					webServiceHelper.eventService.sendDeleteEvent(eventIdentifier, user, "MGT_SYS"); 
					status = SoapReturnStatus.OK;
				}
			}
			catch (Exception e) {
				// Unlike the other methods, any failure here, including one while sending the
				// delete, is reported as UNKNOWN_EVENT.
				status = SoapReturnStatus.UNKNOWN_EVENT;
			}			

		}
		Long orgId = null;
		// Organization stays null when company validation failed, so the audit entry then has no
		// organization id.
		if (organization != null) {
			orgId = organization.getId();
		}
		// Every outcome, including failures, is audited before returning, and the server timestamp
		// in the reply comes from that audit call.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);
		// Create new DeleteEventReturn soap object and return it
		return new DeleteEventReturn(serverTimestamp, status);

	}

	@Override
	public DeleteIncidentReturn DeleteIncident (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier) {

		String methodName = "DeleteIncident";
		SoapReturnStatus status = null;
		ArrayList<Long> ids = new ArrayList<Long>();

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_INCIDENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {
				List<Event> events = webServiceHelper.eventService.getEventsByIncidentId(incidentIdentifier);

				Iterator<Event> iter = events.iterator();

				while(iter.hasNext()) {

					Event event = iter.next();

					// Events of other companies are dropped from the list and never receive a
					// delete request.
					if (event.getCompanyId() != organization.getId()) {
						iter.remove();
					} else {
	                    // The caller is recorded as the last action user before the delete is
	                    // sent, so the deletion is attributed to them.
	                    event.setLastActionUser(user);
	                    webServiceHelper.eventService.sendDeleteEvent(event, "MGT_SYS");
	                    // The delete is sent for every event of the caller's company, but only
	                    // ACTIVE or SUSPENDED events count toward the result, so an incident whose
	                    // events were all in other states still gets delete requests yet reports
	                    // UNKNOWN_INCIDENT.
	                    if (event.getStatus() == EventStatus.ACTIVE
	                            || event.getStatus() == EventStatus.SUSPENDED) {
	                        ids.add(event.getId());
	                    }
	                }
				}

				// OK needs at least one collected id; for example, two events of which one is
				// ACTIVE and one in another state give OK with a single id.
				if (ids == null || ids.size() <= 0)
				{
					status = SoapReturnStatus.UNKNOWN_INCIDENT;
				}
				else
				{
					status = SoapReturnStatus.OK;
				}

			}
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}			

		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);
		// Create new DeleteIncidentReturn soap object and return it
		return new DeleteIncidentReturn(serverTimestamp, status, ids);

	}

	@Override
	public QueryEventReturn QueryEvent (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {

		String methodName = "QueryEvent";
		SoapReturnStatus status = null;
		Event event = null;
		List<ProcessAuditEvent> auditEvents = new ArrayList<ProcessAuditEvent>();

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {

				event = webServiceHelper.archiveService.getEvent(eventIdentifier);

				if (event == null) {
					status = SoapReturnStatus.UNKNOWN_EVENT;
				} else if (event.getCompanyId() != organization.getId()) {
					// The event is cleared so that another company's event is not placed into the
					// return.
					event = null;
					status = SoapReturnStatus.EVENT_DOES_NOT_EXIST_IN_COMPANY;
				} else {					
					// Audit events are loaded only for an event that passed the company check;
					// otherwise the return carries the empty list created above.
					auditEvents = webServiceHelper.auditDAO.getProcessAuditEvents(event.getId());
					status = SoapReturnStatus.OK;
				}
			}
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}			

		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);

		QueryEventReturn queryEventReturn = null;
		try
		{
			// Create new QueryEventReturn soap object and return it
			queryEventReturn = new QueryEventReturn(serverTimestamp, status, event, auditEvents);
		}
		catch (HibernateSystemException hse)
		{
			// a failure while building the return is reported as a notification still in process
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());
		}
		catch (org.hibernate.InstantiationException ie)
		{
			// handled the same way as the HibernateSystemException
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());
		}
		
		return queryEventReturn;

	}

	@Override
	public QueryIncidentReturn QueryIncident (String user, String password, 
			String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier) {

		String methodName = "QueryIncident";
		SoapReturnStatus status = null;
		// The list of events that will be returned
		List<Event> events = new ArrayList<Event>();

		// Perform all standard checks and validations for each web service method
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if (status == null) {
			//If company is not given and license is not multi-tenant, then set the company name with the default name, reset company name
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			//Authenticate the web service caller, check username/password
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the web service caller has permission to use this web service
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_INCIDENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Check for invalid format of client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {

			try {

				events = webServiceHelper.eventService.getEventsByIncidentId(incidentIdentifier);

				if (events != null) {
					Iterator<Event> iter = events.iterator();
					while (iter.hasNext()) {
						Event event = iter.next();
						// Only the caller's company's events stay in the list; if none remain, the
						// incident is reported as unknown.
						if (event.getCompanyId() != organization.getId()) {
							iter.remove();
						}
					}
				}

				// A null list from the service and an empty list after filtering both report
				// UNKNOWN_INCIDENT.
				if (events == null || events.size() == 0) {
					status = SoapReturnStatus.UNKNOWN_INCIDENT;
				} else {
					status = SoapReturnStatus.OK;
				}
			}
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}			

		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, 
				status, clientTime, clientIP, clientOSUser, orgId);

		// Create new QueryIncidentReturn soap object and return it
		return new QueryIncidentReturn(serverTimestamp, status, events);

	}

    @Override
	public AddEventReturn AddEvent(String user, 
                		           String password, 
                		           String clientTimestamp,
                                   String clientIP, 
                                   String clientOSUser,
                		           String company,
                                   EventTokens eventTokens) {
	    
        String methodName = "AddEvent";
        SoapReturnStatus status = null;
        Event event = null;
        
        status = webServiceHelper.validateCompany(company.trim());
        
        if (status == SoapReturnStatus.COMPANY_ASSIGNED){
            status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && 
        		!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) { 
                company = webServiceHelper.organizationService.getDefaultOrganization().getName(); 
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
                                                                             password, 
                                                                             company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // Validate existence of event tokens
        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }
        
        Hashtable<String,String> tokens = new Hashtable<String,String>();
        
        if (status == null) {
    
            for (EventToken token : eventTokens.getEventToken()) {
                
                // Validate that each event token has a name
                if (StringUtility.isEmptyString(token.getName()) ) {
                    status = SoapReturnStatus.EVENT_TOKEN_NAME_REQUIRED;
                    break;
                }
                
                if (!StringUtility.isEmptyString(token.getValue())) {
                    tokens.put(token.getName(), token.getValue());
                }
            }
        }
        
        if (status == null) {
        	long orgId = webServiceUser.getOrganization().getId();
        	try {
        		event = webServiceHelper.eventService.createEvent();
        		MessageTransformer messageTransformer = new MessageTransformer();
        		
        		event.setSender(webServiceUser.getTargetName());
        		event.setCompanyId(orgId);
        		event.setCompanyName(organization.getName());
        		
                List<String> recipients = new ArrayList<String>();
                
                // Special handling of "incident_id" allows user to provide their own id
                boolean hasIncedentId = false;
                if (tokens.containsKey("incident_id")) {
                    event.setIncidentId(tokens.get("incident_id"));
                    hasIncedentId = true;
                }
                
            	Hashtable<String,List<String>> listTokens = messageTransformer.transformEventDataList(tokens);
            	Hashtable<String,String> specialTokens = messageTransformer.extractSpecialData(listTokens);
            	for(String key : specialTokens.keySet()){
            		event.getEventCommodity().addData(key, specialTokens.get(key));
            		if(key.equals("domain")){
            			event.setDomainName(specialTokens.get(key));
            		}
            	}
        		messageTransformer.extractRecipientList(listTokens, recipients);
        		event.getEventCommodity().addData("recipients", recipients);
        		messageTransformer.removeSpecialDataKeys(listTokens);
        		
        		for(String key : listTokens.keySet()){
        			if(listTokens.get(key).size()==1){
        				event.getEventCommodity().addData(key, listTokens.get(key).get(0));
        			}else{
        				event.getEventCommodity().addData(key, listTokens.get(key));
        			}
        		}
        		
        		
        		if (!hasIncedentId) {
        		    // Temporary unique incident id until the event has an id
        		    event.setIncidentId(UUID.randomUUID().toString());
        		}
        		
        	    event.checkMaxPredicateValueLength();
                event = webServiceHelper.eventService.attachEvent(event);
                
                if (!hasIncedentId) {
                    // Incident id derived from the event id
                    event.setIncidentId("INCIDENT_ID-"+Long.toString(event.getId()));
                }
                // Save event
                webServiceHelper.eventService.persistEvent(event);
                
                // Inject event into queue
                webServiceHelper.notificationService.injectEventMessage(event);
                
                status = SoapReturnStatus.OK;
                
        	} catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) { orgId = organization.getId(); }
        
        // Log the transaction
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
                                                                           methodName, 
                                                                           status, 
                                                                           clientTime, 
                                                                           clientIP, 
                                                                           clientOSUser, 
                                                                           orgId);
        
        // Without an event, return -1 as event id and incident id
        if (event!=null) {
	        return new AddEventReturn(serverTimestamp, 
                    status, 
                    event.getId(), 
                    event.getIncidentId());
        } else {
	        return new AddEventReturn(serverTimestamp, 
	                				  status, 
	                				  -1L, 
	                				  "-1");
        }    
    }

    @Override
    public SuspendEventReturn SuspendEvent(String user, 
                                           String password, 
                                           String clientTimestamp,
                                           String clientIP,
                                           String clientOSUser,
                                           String company,
                                           Long eventIdentifier) {
        // Validate company and credentials 
        String methodName = "SuspendEvent";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && 
            	!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) { 
        		company = webServiceHelper.organizationService.getDefaultOrganization().getName(); }
                webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
                                                                        password, 
                                                                        company);
                organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.SUSPEND_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
        	
        	try {
        		
        		Event event = webServiceHelper.eventService.getEvent(eventIdentifier);
        		
        		if (event == null) {
        			status = SoapReturnStatus.EVENT_NOT_FOUND;
        		}
        		else if (event.getStatus() != EventStatus.ACTIVE) {
        			status = SoapReturnStatus.EVENT_NOT_ACTIVE;
        		}
        		else {
        			webServiceHelper.eventService.suspendEvent(eventIdentifier, user);
        			status = SoapReturnStatus.OK;
        		}
        		
        	} catch (Exception e) {
        			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	} 
        }
        
        Long orgId = null;
        if (organization != null) { orgId = organization.getId(); }
        	// Log the transaction
        	Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
                                                                           methodName, 
                                                                           status, 
                                                                           clientTime, 
                                                                           clientIP, 
                                                                           clientOSUser,
                                                                           orgId);
        
            
        return new SuspendEventReturn(serverTimestamp, status);
    }

    @Override
    public ResumeEventReturn ResumeEvent(String user, 
                                         String password, 
                                         String clientTimestamp,
                                         String clientIP,
                                         String clientOSUser,
                                         String company,
                                         Long eventIdentifier) {
        
        // Validate company and credentials
        String methodName = "ResumeEvent";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) { 
            if (StringUtility.isEmptyString(company) &&    
            	!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
            	company = webServiceHelper.organizationService.getDefaultOrganization().getName(); 
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
            													     password, 
            													     company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.RESUME_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
	        status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
	    }
        
        if (status == null) {
        	
	    	try {    	
	        		Event event = webServiceHelper.eventService.getEvent(eventIdentifier);
	
	            if (event == null) {
	            	status = SoapReturnStatus.EVENT_NOT_FOUND;
	            }
	            else if (event.getStatus() != EventStatus.SUSPENDED) {
							status = SoapReturnStatus.EVENT_NOT_SUSPENDED;
	            }
	            else {
	            	webServiceHelper.eventService.resumeEvent(eventIdentifier, user);
	            	status = SoapReturnStatus.OK;
	            }
	        		
	    	} catch (Exception e) {
	    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
	    	} 
        }
        
        Long orgId = null;
        if (organization != null) { orgId = organization.getId(); }
            // Log the transaction
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
                                                                               methodName, 
                                                                               status, 
                                                                               clientTime, 
                                                                               clientIP, 
                                                                               clientOSUser, 
                                                                               orgId);
        
        return new ResumeEventReturn(serverTimestamp, status);
    }

    @Override
    public FindPersonsReturn FindPersons(String user,
    		final String password,
    		final String clientTimestamp,
    		String clientIP,
    		String clientOSUser,
    		String company,
    		PersonSearchParameters searchParameters) {
    	final String methodName = "FindPersons";

    	Collection<SoapPerson> soapPersons = new ArrayList<SoapPerson>();

    	SoapReturnStatus status = webServiceHelper.validateCompany(company.trim());
    	WebServiceUser webServiceUser = null;
    	Organization organization = null;

    	if (status == null) {
    		if (StringUtility.isEmptyString(company) && 
            	!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
    			company = webServiceHelper.organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, 
    				password, 
    				company);

    		organization = 	webServiceHelper.organizationService.getOrganizationByName(company);
    	}

    	if (status == null && webServiceUser == null) {
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}

    	if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSONS.getFormattedName())) {
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}

    	Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

    	if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
    		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	}
    	if (status == null) {
    		try {

    			if (searchParameters != null) {

    				// Check Attributes exist
    				List<String> attributeIds = new ArrayList<String>();
    				if (searchParameters.getAttribute() != null) {
    					
    					for (SoapAttribute attr : searchParameters.getAttribute()) {
    						
    						Attribute attribute = webServiceHelper.customService.getAttributeByCategoryAndValue(organization.getId(), attr.getName(), attr.getValue());
    						if (attribute == null) {
    							status = SoapReturnStatus.UNDEFINED_ATTRIBUTE;
    							break;
    						}
    						attributeIds.add(String.valueOf(attribute.getId()));
    					}
    					
    				}
    				

    				// Check custom fields exist
    				List<GenericSearchCriterion> customFieldSearchCriterions = new ArrayList<GenericSearchCriterion>();
    				if (searchParameters.getCustomField() != null && status == null) {
    					
    					for (SoapCustomField sCustomField : searchParameters.getCustomField()) {
    						CustomField customField = webServiceHelper.customService.getCustomFieldByName(sCustomField.getName());
    						if (customField == null) {
    							status = SoapReturnStatus.UNDEFINED_CUSTOM_FIELD;
    							break;
    						}
    						GenericSearchCriterion criterion = new GenericSearchCriterion();	
    						criterion.setFieldName("custom_" + customField.getId() + ":::" + customField.getType());
    						criterion.setValue(sCustomField.getValue());
    						criterion.setOperator(SearchType.EQUALS.toString());
    						customFieldSearchCriterions.add(criterion);
    					}
    						
    				}
    				DefaultAdministrativeGroupImpl role = null;
    				if (!StringUtility.isEmptyString(searchParameters.getRoleName()) && organization != null) {
                        role = (DefaultAdministrativeGroupImpl) webServiceHelper.accessService.getAdminGroupByNameAndOrg(searchParameters.getRoleName(), organization);
                        if (role == null){
                            status = SoapReturnStatus.ROLE_INVALID;
                        }
                    }
                    
                    if (status == null) {
    				    PaginationSettings paginationSettings = new PaginationSettings();
                        
                        PersonSearchCriteriaView criteriaView = new PersonSearchCriteriaView(
                                webServiceUser.getOrganization());
                        criteriaView.setSearchCriterionList(customFieldSearchCriterions);
                        criteriaView.setShowAdvancedSearch(true);
                        criteriaView.setCustomAttributeIdList(attributeIds);
                        criteriaView.setSearchLogic(SearchCriteriaLogic.ALL.toString());
                        
                        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
                        if (!StringUtility.isEmptyString(searchParameters.getTargetName())){
                            SearchCriterion targetNameCriterion = new BasicSearchCriterionImpl();
                            targetNameCriterion.setSearchFieldName(PersonSearchFieldName.USER_ID.getAccessorName());
                            targetNameCriterion.setOperator(SearchType.EQUALS);
                            targetNameCriterion.setValue(searchParameters.getTargetName());
                            criteria.addSearchCriterion(targetNameCriterion);
                        } else {
                            criteria = criteriaView.getSearchCriteria();
                        }
                        	
                    	    criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
                    	    
                            PersonsPage page = null;

                            page = webServiceHelper.personService.getPageOfPersons(
                                    null, 
                                    webServiceUser.getOrganization(), 
                                    criteria, 
                                    criteriaView.getCustomFieldSearchCriteria(), 
                                    null, 
                                    null, 
                                    null, 
                                    false, 
                                    role, 
                                    paginationSettings, 
                                    false);
    
                            for (Person person : page.getPersons()) {
                                soapPersons.add(new SoapPerson(person));
                            }
                    
                        if (soapPersons.isEmpty()) {
                            status = SoapReturnStatus.EMPTY_RESULT_SET;
                        }
                        else {
                            status = SoapReturnStatus.OK;
                        }
                    }

    			} else {
    				status = SoapReturnStatus.EMPTY_RESULT_SET;
    			}

    		}  catch (Exception e) {
    			logger.error(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString(), e);
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}

    	Long orgId = null;
    	if (organization != null) { orgId = organization.getId(); }
    	// Log the transaction
    	Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, 
    			methodName, 
    			status, 
    			clientTime, 
    			clientIP, 
    			clientOSUser, 
    			orgId);

    	return new FindPersonsReturn(serverTimestamp, status, soapPersons.toArray(new SoapPerson[soapPersons.size()]));
    }

    @Override
    public FindGroupsReturn FindGroups(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, GroupSearchParameters searchParameters) {
        final String methodName = "FindGroups";
        // Status to be returned
        SoapReturnStatus status = null;
        // Groups
        Collection<SoapGroup> soapGroups = new ArrayList<SoapGroup>();

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;


        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_GROUPS.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                SearchCriteria andCriteria = new HibernateSearchCriteriaImpl();
                andCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

                SearchCriteria orCriteria = new HibernateSearchCriteriaImpl();
                orCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

                Collection<Group> groups = new ArrayList<Group>();

                //If all parameters are empty, return all and save processing.
                if (StringUtility.isEmptyString(searchParameters.getDescription())
                        && StringUtility.isEmptyString(searchParameters.getGroupName())
                        && StringUtility.isEmptyString(searchParameters.getMember())  ) {
                    groups = webServiceHelper.organizationService.getCoveragesInOrg(webServiceUser.getOrganization());
                } else {
                    if (!StringUtility.isEmptyString(searchParameters.getDescription())) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName(GroupSearchFieldName.DESCRIPTION.getAccessorName());
                        criterion.setValue(searchParameters.getDescription());
                        criterion.setOperator(SearchType.CONTAINS);

                        andCriteria.addSearchCriterion(criterion);
                    }
                    if (!StringUtility.isEmptyString(searchParameters.getGroupName())) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName(GroupSearchFieldName.NAME.getAccessorName());
                        criterion.setValue(searchParameters.getGroupName().toLowerCase());
                        criterion.setOperator(SearchType.EQUALS);

                        andCriteria.addSearchCriterion(criterion);
                    }
                    if (!StringUtility.isEmptyString(searchParameters.getMember())) {
                        Person member = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getMember(), organization.getId());
                        if(member!=null) {
                            Set<Team> teams = member.getGroupMemberships();

                            if (teams != null) {
                                for (Team team : teams) {
                                    SearchCriterion criterion = new BasicSearchCriterionImpl();
                                    criterion.setSearchFieldName("ownedTeams");
                                    criterion.setValue(team);
                                    criterion.setOperator(SearchType.IN);

                                    orCriteria.addSearchCriterion(criterion);
                                }
                            }
                        }
                    }
                    if (!andCriteria.getSearchCriterion().isEmpty() || !orCriteria.getSearchCriterion().isEmpty()) {
                        groups = webServiceHelper.groupService.filterCoverages(webServiceUser.getOrganization(), andCriteria, orCriteria);
                    }
                }
                if (groups.isEmpty()) {
                    // There are no groups.
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    // There are groups.
                    for (Group group : groups) {
                        soapGroups.add(new SoapGroup(group));
                    }
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        SoapGroup[] g = new SoapGroup[0];

        return new FindGroupsReturn(serverTimestamp, status, soapGroups.toArray(g));
    }

    @Override
    public ListGroupMembersReturn ListGroupMembers(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, Boolean includePersons, Boolean ignoreCoverages) {
        final String methodName = "ListGroupMembers";
        // Status to be returned
        SoapReturnStatus status = null;
        // Group
        Group group = null;

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.LIST_GROUP_MEMBERS.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                group = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
                if (group == null) {
                    // Group not found.
                    status = SoapReturnStatus.GROUP_NOT_FOUND;
                } else {
                    // Group found.
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new ListGroupMembersReturn(serverTimestamp, status, group, includePersons, ignoreCoverages);
    }

    @Override
    public FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementSearchParameters searchParameters) {
        final String methodName = "FindTemporaryReplacements";
        // Status to be returned
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        Person replacedUser = null;

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
         // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_TEMPORARY_REPLACEMENTS.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && StringUtility.isEmptyString(searchParameters.getReplacedUser())) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                replacedUser = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getReplacedUser(), organization.getId());

                if (replacedUser == null) {
                    // Replaced user not found.
                    status = SoapReturnStatus.REPLACED_USER_NOT_FOUND;
                } else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindTemporaryReplacementsReturn(serverTimestamp, status, replacedUser);
    }

    @Override
    public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, TemporaryReplacementDeleteCriteria searchParameters) {
        final String methodName = "DeleteTemporaryReplacement";
        // Status to be returned
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
         // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_TEMPORARY_REPLACEMENT.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null &&  !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && searchParameters == null) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {
                VacationReplacement vacationReplacement = webServiceHelper.replacementService.getVacationReplacmentsById(searchParameters.getTemporaryReplacementId());

                if (vacationReplacement == null) {
                    status = SoapReturnStatus.NO_TEMPORARY_REPLACEMENTS_DELETED;
                } else {
                    if (vacationReplacement.getReplacement().getOrganization().getId() != organization.getId()) {
                        status = SoapReturnStatus.TEMPORARY_REPLACEMENT_DOES_NOT_EXIST_IN_COMPANY;
                    } else {
                        status = SoapReturnStatus.OK;
                        webServiceHelper.replacementService.deleteVacationReplacement(String.valueOf(searchParameters.getTemporaryReplacementId()));
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteTemporaryReplacementReturn(status, serverTimestamp);
    }

    @Override
    public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId, String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp) {
        final String methodName = "UpdateTemporaryReplacement";
        // Status to be returned
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        // Validate the specified company
        status = webServiceHelper.validateCompany(company.trim());

        // Get the authenticated user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            // Determine whether to use the default company.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            // Get the company
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        // User not found, send back error
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
         // Verify if user has access to web service
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEMPORARY_REPLACEMENT.getFormattedName()) ){
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parse the time.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        Date startDate = webServiceHelper.getDateFromString(startTimestamp);
        // Invalid start date
        if (status == null && !StringUtility.isEmptyString(startTimestamp) && startDate == null) {
            status = SoapReturnStatus.INVALID_START_TIMESTAMP;
        }

        Date endDate = webServiceHelper.getDateFromString(endTimestamp);
        // Invalid end date
        if (status == null && !StringUtility.isEmptyString(endTimestamp) && endDate == null) {
            status = SoapReturnStatus.INVALID_END_TIMESTAMP;
        }

        // If everything's still OK, execute the operation.
        if (status == null) {
            try {

                VacationReplacement vacation = webServiceHelper.replacementService.getVacationReplacmentsById(temporaryReplacementId);

                if (vacation == null) {
                    // Invalid temporary replacement id.
                    status = SoapReturnStatus.INVALID_TEMPORARY_REPLACEMENT_ID;
                } else if (!Objects.equals(vacation.getVacationer().getOrganization().getId(), organization.getId())) {
                    status = SoapReturnStatus.TEMPORARY_REPLACEMENT_DOES_NOT_EXIST_IN_COMPANY;
                } else {
                    Person replacedUser = vacation.getVacationer();
                    Person replacementUserObj = null;
                    Group groupObj = null;

                    if (!StringUtility.isEmptyString(replacementUser)) {
                        replacementUserObj = webServiceHelper.personService.getPersonByTargetNameInOrg(replacementUser, organization.getId());
                        if (replacementUserObj == null) {
                            // Invalid replacement user.
                            status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
                        }
                    }

                    if (status == null && !allGroups && !StringUtility.isEmptyString(group)) {
                        //Check if group exists
                        groupObj = webServiceHelper.groupService.getCoverageByTargetName(replacedUser.getOrganization(), group);
                        if (groupObj == null) {
                            // Group not found.
                            status = SoapReturnStatus.GROUP_NOT_FOUND;
                        } else if(!groupObj.hasWorker(replacedUser) ) {
                            status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
                        }
                    }

                    if (startDate == null) {
                        startDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getStartDate();
                    }

                    if (endDate == null) {
                        endDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getEndDate();
                    }

                    if (status == null) {
                        // Check that the dates are valid if both are specified
                        if (startDate != null && endDate != null &&  endDate.compareTo(startDate) <= 0) {
                            status = SoapReturnStatus.INVALID_PERIOD;
                        }
                    }

                    if (status == null) {
                        // Modify vacation.
                        VacationReplacement replacement = vacation;
                        if (replacementUserObj != null) {
                            vacation.setReplacement(replacementUserObj);
                        }
                        Period replacementPeriod = new Period(new DateTime(startDate), new DateTime(endDate));
                        ((VacationReplacementImpl)vacation).setReplacementPeriod(new DateRangeImpl(replacementPeriod));

                        // Create the view bean and populate its fields.
                        TemporaryReplacementView viewBean = new TemporaryReplacementView(vacation, webServiceHelper.personService,webServiceHelper.notificationService,webServiceHelper.userMessageService);

                        if (viewBean.hasCircularDependencies()) {
                            status = SoapReturnStatus.CIRCULAR_REFERENCE;
                        }

                        if (status == null) {

                            // Coverage replacement can be changed to global.
                            if (allGroups && vacation.getType().equals(VacationReplacementCategory.COVERAGE)) {
                                replacement = new GlobalVacationReplacementImpl();
                            // Global replacement can be changed to coverage.
                            } else if (groupObj != null && vacation.getType().equals(VacationReplacementCategory.GLOBAL)) {
                                replacement = new CoverageVacationReplacementImpl();
                                // Set group
                                ((CoverageVacationReplacementImpl)replacement).setCoverage(groupObj);
                            }

                            // Type has changed, replace the old one with the new one.
                            if(!vacation.getType().equals(replacement.getType())) {
                                // Just set attributes in the new object, not needed to set everything.
                                replacement.setName(vacation.getName());
                                replacement.setReplacement(vacation.getReplacement());
                                replacement.setVacationer(vacation.getVacationer());
                                ((VacationReplacementImpl)replacement).setReplacementPeriod(new DateRangeImpl(replacementPeriod));
                                // Remove old one
                                replacedUser.removeVacationReplacement(vacation);
                                // Add new one
                                replacedUser.addVacationReplacement(replacement);
                                // Persist the new replacement.
                                webServiceHelper.replacementService.updateTemoraryReplacement(replacement);
                                // Replacement object id to be returned.
                                temporaryReplacementId = ((VacationReplacementImpl)replacement).getId();

                            } else {
                                webServiceHelper.replacementService.updateTemoraryReplacement(vacation);
                            }
                            viewBean.sendReplacementNotifications(replacementUserObj,replacedUser,startDate,endDate);
                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // Get the org id to pass to the audit log
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateTemporaryReplacementReturn(serverTimestamp, temporaryReplacementId, status);
    }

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

	@Override
	public FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, com.mitebex.apex.web.soap.UserServiceProviderSearchParameters searchParameters) {
		String methodName = "FindUserServiceProvider";
		SoapReturnStatus status = null;
		List<OrgUserServiceProvider> ogrUserServiceProviders = null;
		// A non-null result here skips authentication and organization lookup entirely, leaving
		// organization null, so the audit event is written with a null org id.
		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			//No Company Code is Specified and No multi Tenant License
			if(StringUtility.isEmptyString(company) && ! webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()){
				// Only a single-tenant license may omit the company. The default organization's
				// name is then used for both authentication and the organization lookup below.
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// webServiceUser is non-null whenever status is still null here, because a null user has
		// already set AUTHENTICATION_ERROR.
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_USER_SERVICE_PROVIDER.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		// Parsed before the status check so clientTime is available to the audit event even on
		// failure. An empty timestamp is accepted; only a non-empty one that fails to parse is
		// rejected.
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {
                DeviceType deviceType = null; 
				
				// an unknown or missing device type leaves deviceType null
				try {
				    // Upper-casing lets "voice" match VOICE. A null type or an unknown name
				    // throws, which is caught and treated as no type.
				    deviceType = DeviceType.valueOf(searchParameters.getDeviceType().toUpperCase());
				} catch (Exception e) {
				    deviceType = null;	
				}
				
				//returning the default list of provider for the organization for the given type
				if (deviceType != null) {
				    // Scoped to the authenticated user's organization, not to the organization
				    // looked up by company name.
				    ogrUserServiceProviders = webServiceHelper.organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(),deviceType);
				}
				
				//return no data found (invalid usp **type** ,empty) or ok.
				if (ogrUserServiceProviders == null) {
                    status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                } else if (ogrUserServiceProviders.isEmpty()) {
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
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "FindUserServiceProvider", status, clientTime, clientIP, clientOSUser, orgId);
		return new FindUserServiceProviderReturn(serverTimestamp, status, ogrUserServiceProviders);
	}

	@Override
	public FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {
		String methodName = "FindPriorityThresholds";
		SoapReturnStatus status = null;
		NotificationPriority[] notificationPriorities = null;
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

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PRIORITY_THRESHOLDS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {
				// The priority list does not depend on the organization; organization is only used
				// for the audit event.
				notificationPriorities = NotificationPriority.getDisplayValues();
				status = SoapReturnStatus.OK;
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "FindPriorityThresholds", status, clientTime, clientIP, clientOSUser, orgId);
		return new FindPriorityThresholdsReturn(serverTimestamp, status, notificationPriorities);
	}

	@Override
	public AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, DeviceParameters device) {
		String methodName = "AddDevice";
		SoapReturnStatus status = null;
		Device newDevice = null;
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
			status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null && device == null) {
			status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
		}

		if (status == null) {
			try {
				SoapDeviceUtil deviceUtil = new SoapDeviceUtil(device, webServiceHelper.deviceService);
				// Returns null when the parameters are valid, otherwise the status to report.
				status = deviceUtil.validateDeviceParams();
				if (status == null) {
					SoapDevice soapDevice = deviceUtil.getTheUniqueDeviceNotNull();

					DeviceType deviceType = deviceUtil.getDeviceType();

					Person ownerObj = webServiceHelper.personService.getPersonByTargetNameInOrg(owner, organization.getId());

					if (ownerObj == null) {
						status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
					}

					if (status == null) {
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

							if (deviceNameList == null || deviceNameList.size() == 0) {
								// no device names available for the person.
								status = SoapReturnStatus.DEVICE_NAME_IN_USE;
							} else {
								boolean inUse = true;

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
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDevice", status, clientTime, clientIP, clientOSUser, orgId);

		if (newDevice != null) {
			return new AddDeviceReturn(serverTimestamp, status, newDevice.getId());
		}else{
			// -1 is returned as the device id whenever no device was created.
			return new AddDeviceReturn(serverTimestamp, status, Long.parseLong("-1"));
		}
	}

	@Override
	public UpdateDeviceReturn UpdateDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceParameters device) {
		String methodName = "UpdateDevice";
		// Updates require extended licensing. A non-null status here skips every later step,
		// including authentication.
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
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
		try {
			if (status == null) {
				// The lookup is scoped to the caller's organization, so an id from another
				// organization reads as DEVICE_DOES_NOT_EXIST.
				Device dev = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());

				if (dev == null) {
					status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
				} else {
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
										orgUserServiceProvider = webServiceHelper.serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
										if (orgUserServiceProvider == null) {
											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
										}
									}

									if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
										try {
											long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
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
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "UpdateDevice", status, clientTime, clientIP, clientOSUser, orgId);
		// Unlike AddDevice, no device id is returned.
		return new UpdateDeviceReturn(serverTimestamp, status);
	}

  /**
   * Validates a device
   * <p>
   * Validates a device from the Web service.
   *
   * @param user            The username of the Web services user
   * @param password        The password of the Web services user
   * @param clientTimestamp The client time at the start of the request
   * @param clientIP        The IP address of the client
   * @param clientOSUser    The operating system user account of the client
   * @param company         The name of the company
   * @param deviceIdentifier     The identifier of the device to validate
   * @param validationCode  The code to validate the device
   *
   * @return A ValidateDeviceReturn object containing the return status
   *
   */
  @Override
  public ValidateDeviceReturn ValidateDevice(String user, String password,
      String clientTimestamp, String clientIP, String clientOSUser, String company,
      long deviceIdentifier, int validationCode) {
    String methodName = "ValidateDevice";

    SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
    Device device = null;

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
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.VALIDATE_DEVICE.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }

    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    if (status==null) {
      try {
        device = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        if(device==null) {
          status = SoapReturnStatus.NO_SUCH_DEVICE;
        }

        if (status==null) {
          if ((device.getTestStatus().equals(DeviceTestStatus.PENDING))
              && (validationCode == device.getValidationCode())) {
            webServiceHelper.deviceService.validateDevice(deviceIdentifier);
            status = SoapReturnStatus.OK;
          } else if (device.getTestStatus().equals(DeviceTestStatus.TESTED)) {
            status = SoapReturnStatus.DEVICE_IS_TESTED;
          } else {
            status = SoapReturnStatus.INVALID_VALIDATION_CODE;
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
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);
    return new ValidateDeviceReturn(serverTimestamp, status);
  }

  /**
   * Finds devices from the Web service.
   * <p>
   * Finds devices from the Web service with a search parameters object.
   *
   * @param user             The username of the Web services user
   * @param password         The password of the Web services user
   * @param clientTimestamp  The client time at the start of the request
   * @param clientIP         The IP address of the client
   * @param clientOSUser     The operating system user account of the client
   * @param company          The name of the company
   * @param searchParameters The search parameters for targets
   *
   * @return A FindDevicesReturn object containing the return status, and list of devices that match the search parameters
   */
  @Override
  public FindDevicesReturn FindDevices(String user, String password, String clientTimestamp, String clientIP,
                            String clientOSUser, String company, DeviceSearchParameters searchParameters) {
    String methodName="FindDevices";
    SoapReturnStatus status = null;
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

    if (status==null && StringUtility.isEmptyString(searchParameters.getOwner()) &&
        StringUtility.isEmptyString(searchParameters.getTargetName())) {
      status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
    }

    if (status==null) {
      try {
        if (!StringUtility.isEmptyString(searchParameters.getOwner())) {
          Person person = webServiceHelper.personService.getPersonByTargetNameInOrg(searchParameters.getOwner(),
              organization.getId());
          if (person == null) {
            status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
          } else {
            List<Device> devicesOfPerson = new ArrayList<Device>();
            devicesOfPerson = person.getOrderedOwnedDevices();
            if (!StringUtility.isEmptyString(searchParameters.getTargetName())) {
              Device deviceByTarget = webServiceHelper.findRecipientByTargetName(searchParameters.getTargetName(),
                  devicesOfPerson);
              if (deviceByTarget!=null) devices.add(deviceByTarget);
            } else {
              devices.addAll(devicesOfPerson);
            }
          }
        } else {
          Device deviceByTarget = webServiceHelper.findRecipientByTargetName(searchParameters.getTargetName(), null);
          if (deviceByTarget!=null) devices.add(deviceByTarget);
        }

        if (status==null) {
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
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);

    return new FindDevicesReturn(serverTimestamp, status, devices);
  }

  /**
   * Sends a validation message for the given device.
   * <p>
   * Only untested devices are sent a validation message.
   *
   * @param user             The username of the Web services user
   * @param password         The password of the Web services user
   * @param clientTimestamp  The client time at the start of the request
   * @param clientIP         The IP address of the client
   * @param clientOSUser     The operating system user account of the client
   * @param company          The name of the company
   * @param deviceIdentifier      The identifier of the device to validate
   *
   * @return A InitiateDeviceValidationReturn object containing the return status
   */
  @Override
  public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp, String clientIP,
                                     String clientOSUser, String company, long deviceIdentifier) {
    String methodName = "InitiateDeviceValidation";

    SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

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
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.INITIATE_DEVICE_VALIDATION.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }

    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (status==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    if (status==null) {
      try {
        Device device = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        if(device==null) {
          status = SoapReturnStatus.NO_SUCH_DEVICE;
        } else if (device.getTestStatus().equals(DeviceTestStatus.UNTESTED)) {
          Person person = device.getOwner();
          Locale locale = new Locale(person.getPreferredLanguage().getCode());

          HashMap<String, String> messageTemplates = new HashMap<String, String>();
          messageTemplates.put("SUBJECT", webServiceHelper.userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
          messageTemplates.put("PAYLOAD", webServiceHelper.userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
          messageTemplates.put("ABBREVIATED", webServiceHelper.userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));

          webServiceHelper.deviceService.testDevice(person, Long.toString(deviceIdentifier), messageTemplates);

          status = SoapReturnStatus.OK;
        } else if (device.getTestStatus().equals(DeviceTestStatus.PENDING)) {
          status = SoapReturnStatus.DEVICE_IS_PENDING;
        } else {
          status = SoapReturnStatus.DEVICE_IS_TESTED;
        }
      } catch (Exception e) {
        status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
      }
    }
    Long orgId = null;
    if (organization != null) {
      orgId = organization.getId();
    }
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);
    return new InitiateDeviceValidationReturn(serverTimestamp, status);
  }

  /**
   * Updates a timeframe of a device.
   * <p>
   * Updates the timeframe for the device.
   *
   * @param user             The username of the Web services user
   * @param password         The password of the Web services user
   * @param clientTimestamp  The client time at the start of the request
   * @param clientIP         The IP address of the client
   * @param clientOSUser     The operating system user account of the client
   * @param company          The name of the company
   * @param deviceIdentifier      The identifier of the device
   * @param deviceTimeframe  An {@link UpdateDeviceTimeframeParameter} object with new timeframe to apply to the device
   * @return An UpdateDeviceTimeframeReturn object containing the return status
   */
  @Override
  public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP,
                                          String clientOSUser, String company, long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {
    String methodName = "UpdateDeviceTimeframe";

    SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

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
    if (status==null && webServiceUser == null) {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;
    }
    if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE_TIMEFRAME.getFormattedName())) {
      status = SoapReturnStatus.SERVICE_DENIED;
    }


    Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
    if (status==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    Date startTime = webServiceHelper.getDateFromString(deviceTimeframe.getStartTime());
    if (status==null && startTime == null) {
      status = SoapReturnStatus.INVALID_START_TIMESTAMP;
    }

    try {
      if (status == null) {

        Device device = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        String timeframeName = deviceTimeframe.getName();
        if (status == null && StringUtility.isEmptyString(timeframeName)) {
          status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
        }
        if (device == null) {
          status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
        } else {
          DateRule dateRule = webServiceHelper.groupService.getRule(deviceTimeframe.getDeviceTimeframeIdentifier());
          if (status == null && dateRule == null) {
            status = SoapReturnStatus.INVALID_TIMEFRAME_IDENTIFIER;
          }
          if (status == null && !device.hasTimeframeRule(dateRule)) {
            status = SoapReturnStatus.TIMEFRAME_NOT_IN_DEVICE;
          }
          if (status == null && deviceTimeframe.getDurationHours() < 0) {
            status = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
          }
          if (status == null && deviceTimeframe.getDurationMinutes() < 0) {
            status = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
          }
          if (status == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
            status = SoapReturnStatus.INVALID_DURATION;
          }
          if (status == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() &&
              !deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
            status = SoapReturnStatus.INVALID_WEEKDAYS;
          }

          if (status == null) {
            RepeatingPattern rule = (RepeatingPattern) dateRule;
            rule.setInitialStartDate(startTime);
            RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(device.getOwnerOrgTimeZone(), rule);// set Org time zone
            ruleView.setName(deviceTimeframe.getName());
            ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
            ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
            ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());

            if (!ruleView.getRecurrenceRule().isOnMonday() == deviceTimeframe.isMonday()) {
              ruleView.getRecurrenceRule().setOnMonday(deviceTimeframe.isMonday());
            }
            if (!ruleView.getRecurrenceRule().isOnTuesday() == deviceTimeframe.isTuesday()) {
              ruleView.getRecurrenceRule().setOnTuesday(deviceTimeframe.isTuesday());
            }
            if (!ruleView.getRecurrenceRule().isOnWednesday() == deviceTimeframe.isWednesday()) {
              ruleView.getRecurrenceRule().setOnWednesday(deviceTimeframe.isWednesday());
            }
            if (!ruleView.getRecurrenceRule().isOnThursday() == deviceTimeframe.isThursday()) {
              ruleView.getRecurrenceRule().setOnThursday(deviceTimeframe.isThursday());
            }
            if (!ruleView.getRecurrenceRule().isOnFriday() == deviceTimeframe.isFriday()) {
              ruleView.getRecurrenceRule().setOnFriday(deviceTimeframe.isFriday());
            }
            if (!ruleView.getRecurrenceRule().isOnSaturday() == deviceTimeframe.isSaturday()) {
              ruleView.getRecurrenceRule().setOnSaturday(deviceTimeframe.isSaturday());
            }
            if (!ruleView.getRecurrenceRule().isOnSunday() == deviceTimeframe.isSunday()) {
              ruleView.getRecurrenceRule().setOnSunday(deviceTimeframe.isSunday());
            }
            ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());

            rule = ruleView.buildRecurrenceRule();
            webServiceHelper.deviceService.saveOrUpdateDevice(String.valueOf(device.getId()), rule);
            status = SoapReturnStatus.OK;
          }
        }
      }
    } catch(Exception e) {
      status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    }
    Long orgId = null;
    if (organization != null) {
      orgId = organization.getId();
    }
    Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
        clientIP, clientOSUser, orgId);

    return new UpdateDeviceTimeframeReturn(serverTimestamp, status );
  }

	@Override
	public AddDeviceTimeframeReturn AddDeviceTimeframe(String user,
			String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, long deviceIdentifier,
			DeviceTimeframeParameter deviceTimeframe) {

		String methodName = "AddDeviceTimeframe";
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
		Device myDevice = null;
		RepeatingPattern rule = null;
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			if(StringUtility.isEmptyString(company))
			{
				// Without a multi-tenant license an empty company means the default organization
				if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
				{
					company = webServiceHelper.organizationService.getDefaultOrganization().getName();
				}
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE_TIMEFRAME.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		Date startTime = webServiceHelper.getDateFromString(deviceTimeframe.getStartTime());
		if(status==null && startTime==null) {
				status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}
		if(status == null) {
			try {
				myDevice = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier,organization.getId());
				//Check no timeframe name is specified
				String timeframeName = deviceTimeframe.getName();
				if(status == null && StringUtility.isEmptyString(timeframeName)) {
					status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}
				//Check device exists
				if(myDevice == null) {
					status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
				}
				//Check whether hours are valid
				if(status == null && deviceTimeframe.getDurationHours()<0) {
					status  = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
				}
				//Check whether minutes are valid
					if(status == null && deviceTimeframe.getDurationMinutes()<0) {
						status  = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
				}
				//Check whether duration is valid (ie hours or minutes are non-zero)
				if(status == null && deviceTimeframe.getDurationHours()==0 && deviceTimeframe.getDurationMinutes()==0) {
					status  = SoapReturnStatus.INVALID_DURATION;
				}
				//Check whether days of week are specified
				if(status == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() &&
						!deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
					status = SoapReturnStatus.INVALID_WEEKDAYS;
				}
				if(status == null) {
					Calendar calendar = webServiceHelper.groupService.createCalendarFromEpoch(myDevice.getOwnerOrgTimeZone().getTimeZone());
					rule = webServiceHelper.groupService.createTwentyFourSevenRecurringRule(myDevice.getOwnerOrgTimeZone().getTimeZone(),calendar);
					//Set the timeframe start date
					rule.setInitialStartDate(startTime);
					rule.setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
					rule.setOnMonday(deviceTimeframe.isMonday());
					rule.setOnTuesday(deviceTimeframe.isTuesday());
					rule.setOnWednesday(deviceTimeframe.isWednesday());
					rule.setOnThursday(deviceTimeframe.isThursday());
					rule.setOnFriday(deviceTimeframe.isFriday());
					rule.setOnSaturday(deviceTimeframe.isSaturday());
					rule.setOnSunday(deviceTimeframe.isSunday());
					//Next we create a recurring device schedule view to get everything set up for the rule
					RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(myDevice.getOwnerOrgTimeZone(),rule);
					ruleView.setName(deviceTimeframe.getName());
					ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
					ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
					rule = ruleView.buildRecurrenceRule();
					//Check whether an analogous rule exists already
					if(myDevice.getDeviceTimeframe().hasInclusiveRule(rule)) {
						status = SoapReturnStatus.DUPLICATE_TIMEFRAME;
						rule = null;
					} else {
					//Save the new rule on the device
						webServiceHelper.deviceService.saveOrUpdateDevice(myDevice.getId()+"", rule);
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if(organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDeviceTimeframe",
				status, clientTime, clientIP, clientOSUser, orgId);
		if(rule!=null) {
			return new AddDeviceTimeframeReturn(serverTimestamp,status,rule.getId());
		} else {
			return new AddDeviceTimeframeReturn(serverTimestamp,status,Long.parseLong("-1"));
		}
	}

	@Override
	public AddDynamicTeamReturn AddDynamicTeam(String user,
			String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company,
			String name, String description,
			SoapSearchCriterias searchCriterias, SoapSupervisorList supervisors) {

		String methodName = "AddDynamicTeam";
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			if(StringUtility.isEmptyString(company))
			{
				// Without a multi-tenant license an empty company means the default organization
				if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
				{
					company = webServiceHelper.organizationService.getDefaultOrganization().getName();
				}
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);

		}
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if(status==null) {
			try {
				//Check that the name is given and no Dynamic Team with target name equal to "name" already exists
				if(StringUtility.isEmptyString(name)) {
					status = SoapReturnStatus.TARGET_NAME_INVALID;
				}
				if(status==null) {
					Recipient recipient = webServiceHelper.accessService.getRecipientByTargetName(
							webServiceHelper.organizationService.getOrganizationByName(company), name);
					if(recipient != null && !recipient.getIsDeleted()) {
						status = SoapReturnStatus.DYNAMIC_TEAM_NAME_IN_USE;
					}
				}
				//Check to see that search criteria are specified
				if(status == null && (searchCriterias == null || searchCriterias.getSearchCriteria() == null)) {
					status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
				}
				//Create the actual Dynamic Team
				DynamicTeam newDynamicTeam = webServiceHelper.dynamicTeamService.createDynamicTeam(webServiceHelper.organizationService.getOrganizationByName(company));
				newDynamicTeam.setDescription(description);
				newDynamicTeam.setTargetName(name);
				SearchCriteria criteria = new HibernateSearchCriteriaImpl();
				criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
				//Now add each search criterion to the Dynamic Team
				if(status==null) {
					for(SoapSearchCriteria searchCriteria : searchCriterias.getSearchCriteria()) {
					//Check whether there are any parameters missing (missing condition, field, or value)
					if(status == null && (
							StringUtility.isEmptyString(searchCriteria.getCondition()) ||
						    StringUtility.isEmptyString(searchCriteria.getField()) ||
						    StringUtility.isEmptyString(searchCriteria.getValue()) ))
					{
							status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
					}
					//Check whether condition is valid
					if(status==null && SearchType.STRING_OPERATORS.get(searchCriteria.getCondition())==null) {
							status = SoapReturnStatus.INVALID_SEARCH_OPERATOR;
					}
					//Check whether search field is valid
					if(status==null && webServiceHelper.getValueOfSearchFieldName(searchCriteria.getField())==null) {
							status = SoapReturnStatus.INVALID_SEARCH_FIELD;
					}
					//Actually construct the criterion and add it to update package
					SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
					searchCriterion.setOperator((SearchType)SearchType.STRING_OPERATORS.get(searchCriteria.getCondition()));
					searchCriterion.setSearchFieldName(webServiceHelper.getValueOfSearchFieldName(searchCriteria.getField()));
					searchCriterion.setValue(searchCriteria.getValue());
					searchCriterion.setOrganization(webServiceHelper.organizationService.getOrganizationByName(company));
					searchCriterion.setCriteria(criteria);
					criteria.addSearchCriterion(searchCriterion);
					newDynamicTeam.setCriteria(criteria);
					}
				}
				if(status==null) {
					Set<Person> supervisorList = new HashSet<Person>();
					//Check to see that at least one supervisor is specified
					if(status == null && (supervisors == null || supervisors.getSupervisor() == null || supervisors.getSupervisor().length == 0)) {
						status = SoapReturnStatus.SUPERVISOR_REQUIRED;
					}
					//Add each identified supervisor to the Dynamic Team
					long orgId = organization.getId();
					if(status == null) {
						for(SoapSupervisor soapSupervisor : supervisors.getSupervisor()) {
							Person supervisor = webServiceHelper.personService.getPersonByTargetNameInOrg(soapSupervisor.getTargetName(), orgId);
							if(supervisor == null || !supervisor.isActive() || supervisor.getIsDeleted()) {
								if(status == null) {
									status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
								}
								break;
							} else {
								supervisorList.add(supervisor);
							}
						}
					}
					if(status == null){
						webServiceHelper.dynamicTeamService.attachDynamicTeam(newDynamicTeam);
						webServiceHelper.dynamicTeamService.saveOrUpdateWithSupervisors(newDynamicTeam, supervisorList);
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if(organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDynamicTeam",
				status, clientTime, clientIP, clientOSUser, orgId);
		return new AddDynamicTeamReturn(status, serverTimestamp);
	}

		@Override
		public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password,
				                                         String clientTimestamp, String clientIP,
								                         String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters) {
			String methodName = "FindDeviceTimeframe";
			SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
			Device device = null;
			Set<DateRule> ruleList = null;
			status = webServiceHelper.validateCompany(company.trim());
			WebServiceUser webServiceUser = null;
			Organization organization = null;
			if(status == null)
			{
				if(StringUtility.isEmptyString(company))
				{
					// Without a multi-tenant license an empty company means the default organization
					if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
					{
						company = webServiceHelper.organizationService.getDefaultOrganization().getName();
					}
				}
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
				organization = webServiceHelper.organizationService.getOrganizationByName(company);
			}
            if(status == null && webServiceUser == null)
            {
                    status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
            if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_TIMEFRAME.getFormattedName()))
            {
                    status = SoapReturnStatus.SERVICE_DENIED;
            }
            Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
            if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
            		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            if(status==null) {
            	try {
            		//Check whether the device identifier is valid
            		device = webServiceHelper.deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
            		if(device != null) {
            		ruleList = device.getDeviceTimeframe().getRules().getInclusiveRules();
            		if(ruleList == null) {
            			status = SoapReturnStatus.EMPTY_RESULT_SET;
            		} else {
            			status = SoapReturnStatus.OK;
            		}
            		} else {
            			status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
            		}
				} catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
            }
            Long orgId = null;
			if(organization != null)
			{
				orgId = organization.getId();
			}
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "FindDeviceTimeframe",
                    status, clientTime, clientIP, clientOSUser, orgId);
			return new FindDeviceTimeframeReturn(serverTimestamp, status, ruleList);
		}

		@Override
		public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password,
						String clientTimestamp,String clientIP, String clientOSUser, String company,
						DeviceTimeframeDeleteParameters searchParameters )  {
			String methodName = "DeleteDeviceTimeframe";
			SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
			status = webServiceHelper.validateCompany(company.trim());
			WebServiceUser webServiceUser = null;
			Organization organization = null;
			if(status == null)
			{
				if(StringUtility.isEmptyString(company))
				{
					// Without a multi-tenant license an empty company means the default organization
					if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
					{
						company = webServiceHelper.organizationService.getDefaultOrganization().getName();
					}
				}
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
				organization = webServiceHelper.organizationService.getOrganizationByName(company);
			}

            if(status==null && webServiceUser==null)
            {
                    status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
            if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE_TIMEFRAME.getFormattedName()))
            {
                    status = SoapReturnStatus.SERVICE_DENIED;
            }
            Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
			if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            if(status==null && StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceTimeframeIdentifier())) || StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceIdentifier()))) {
            	status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            }
			if(status==null) {
				try {
					//Check whether a device with that identifier exists
					Device device = webServiceHelper.deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(),organization.getId());
					if(device==null) {
						status = SoapReturnStatus.NO_SUCH_DEVICE;
					} else {
						//Check whether device timeframe exists
						DateRule dateRule = webServiceHelper.groupService.getRule(searchParameters.getDeviceTimeframeIdentifier());
						if(dateRule==null) {
							status = SoapReturnStatus.NO_SUCH_DEVICE_TIMEFRAME;
						} else if(device.hasTimeframeRule(dateRule)) {
							//Check whether this is the last remaining device timeframe.  If it is, it cannot be deleted.
							//The following if statement checks whether there are more than one inclusive rules (i.e., device timeframes)
							if(device.getDeviceTimeframe().getIncludedRules().size()>1) {
								//Remove the rule with the specified ID from the device timeframe
								device.removeInclusiveRule(dateRule.getId());
								status = SoapReturnStatus.OK;
							} else {
								status = SoapReturnStatus.UNDELETEABLE_DEVICE_TIMEFRAME;
							}
						} else {
							status = SoapReturnStatus.NO_DEVICE_TIMEFRAMES_DELETED;
						}
					}
				} catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
			Long orgId = null;
			if(organization != null)
			{
				orgId = organization.getId();
			}
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteDeviceTimeframe",
                    status, clientTime, clientIP, clientOSUser, orgId);
			return new DeleteDeviceTimeframeReturn(serverTimestamp, status);
		}

	/**
	 * Change the order of the devices for a given person.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param owner The name of the User/Group/Resource/Custom Contact for which the device order is to change
	 * @param devices The devices of the owner, each with its identifier and new order
	 * @return OrderDevicesReturn the return object containing the result of the web service call
	 */
	@Override
	public OrderDevicesReturn OrderDevices(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String owner,
			SoapOrderDevices devices) {

		final String methodName = "OrderDevices";

		// A non-null result means the license rejects the call; every later step is then skipped.
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// An empty company falls back to the default organization only on a single-tenant
			// license. On a multi-tenant license the empty name is passed on as it stands.
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// A null user means the credentials did not match for this company. This check comes
		// before the permission check so that the next line never dereferences a null user.
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Permission is checked per operation name, so a user can be allowed some operations and
		// denied others.
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ORDER_DEVICES.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		// An empty timestamp is accepted and leaves clientTime null; only a non-empty value that
		// fails to parse is rejected. clientTime is parsed even after an earlier failure so the
		// audit can still record it.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// A failure in this block, such as a null organization or an unparsable device identifier,
		// ends up in the catch as UNKNOWN_APPLICATION_ERROR.
		if (status == null) {
			try {
				//Validate the owner
				Person deviceOwner = webServiceHelper.personService.getPersonByTargetNameInOrg(owner, organization.getId());
				if (deviceOwner != null) {

					List<Long> soapDeviceIds = new ArrayList<Long>();
					List<Integer> ordinals = new ArrayList<Integer>();

					//First we have to validate that all the device ids are
					//owned by the owner and that the order has no duplicates and
					//lies between 1 and the number of devices.
					for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
						// The identifier must parse as an int; a non-numeric or out-of-range value
						// throws and is reported as UNKNOWN_APPLICATION_ERROR, not INVALID_DEVICE.
						if (!deviceOwner.hasOwnedDevice(Integer.parseInt(soapOrderDevice.getIdentifier()+""))) {
							status = SoapReturnStatus.INVALID_DEVICE;
							break;
						}

						// Orders must be unique and lie in 1..n, where n is the number of
						// submitted devices, so they form a permutation of 1..n. For example, with
						// three devices, orders 2, 3, 1 pass, but 1, 1, 2 or 1, 2, 4 fail.
						if (soapOrderDevice.getOrder() < 1 || soapOrderDevice.getOrder() > devices.getDevice().length || ordinals.contains(soapOrderDevice.getOrder())) {
							status = SoapReturnStatus.INVALID_ORDER;
							break;
						}

						soapDeviceIds.add(Long.valueOf(soapOrderDevice.getIdentifier()));
						ordinals.add(soapOrderDevice.getOrder());
					}

					if (status == null) {
						//next we have to validate that all owned devices are represented
						//in the devices
						List<Long> ownedDeviceIds = deviceOwner.getOwnedDeviceIds();
						// Together with the ownership check above, this means no owned device can
						// be left out of the new order.
						if (!soapDeviceIds.containsAll(ownedDeviceIds)) {
							status = SoapReturnStatus.MISSING_DEVICE;
						} else {
							//This is the valid case. At this point
							//the number of device ids and ordinals are the same

							//create the array in the correct order
							Collections.sort(ordinals);
							// Because the orders are a permutation of 1..n, each sorted order
							// matches exactly one device and every slot gets filled. For example,
							// A with order 2 and B with order 1 give ["B", "A"].
							String[] orderedDeviceIds = new String[devices.getDevice().length];

							int i = 0;
							for (int order : ordinals) {
								for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
									if (soapOrderDevice.getOrder() == order) {
										orderedDeviceIds[i++] = soapOrderDevice.getIdentifier()+"";
									}
								}
							}

							// This is called only after all validation has passed, so a rejected
							// request never changes the stored order.
							webServiceHelper.personService.setOrderForPersonsDevices(deviceOwner, orderedDeviceIds);

							status = SoapReturnStatus.OK;
						}
					}
				} else {

					status = SoapReturnStatus.INVALID_OWNER;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// orgId stays null when the call failed before the organization was resolved, or when the
		// name matched no organization.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		// An audit event is written for every call, including failed ones. Its timestamp is the
		// server timestamp returned to the caller.
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new OrderDevicesReturn(serverTimestamp, status);
	}

	/**
	 * Retrieve the phone login associated with a given User/Group/Resource/Custom Contact
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param targetName The name of the User/Group/Resource/Custom Contact for look up.
	 * @return FindPhoneLoginReturn the return object containing the result of the web service call
	 */
	@Override
	public FindPhoneLoginReturn FindPhoneLogin(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String targetName) {

		final String methodName = "FindPhoneLogin";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		String phoneLogin = null;

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PHONE_LOGIN.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}


		if (status == null) {
			try {
				//Validate targetName and fetch person phone login if exists
				Person targetPerson = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				if (targetPerson == null) {
					status = SoapReturnStatus.INVALID_PERSON;
				} else if (targetPerson.getPhoneCredential() == null) {
					status = SoapReturnStatus.NO_PHONE_LOGIN;
				} else {
					phoneLogin = targetPerson.getPhoneLogin();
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

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new FindPhoneLoginReturn(serverTimestamp, status, phoneLogin);
	}

	/**
	 * Change the phone credentials associated with a given User/Group/Resource/Custom Contact.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param targetName The name of the User/Group/Resource/Custom Contact for look up.
	 * @param phoneCredentials The phone login and password to be assigned to the targetName.
	 * @return UpdatePhoneCredentialsReturn the return object containing the result of the web service call
	 */
	@Override
	public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String targetName,
			SoapPhoneCredentials phoneCredentials) {

		// The audit records this operation under this name, which differs from the operation name
		// UpdatePhoneCredentials.
		final String methodName = "UpdatePhoneLogin";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_PHONE_CREDENTIALS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {

				//Validate targetName and the new numeric phone credentials
				Person targetPerson = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				if (targetPerson == null) {
					status = SoapReturnStatus.INVALID_PERSON;
				} else if (Long.parseLong(phoneCredentials.getLogin()) <= 0) {
					status = SoapReturnStatus.INVALID_LOGIN;
				} else if (Long.parseLong(phoneCredentials.getPassword()) <= 0) {
					status = SoapReturnStatus.INVALID_PASSWORD;
				} else {

					// Both values are set before the save, so a failed save still leaves them on
					// this in-memory person.
					targetPerson.setPhoneLogin(phoneCredentials.getLogin());
					targetPerson.setPhonePassword(phoneCredentials.getPassword());

					// Any failure while saving is reported as PHONE_LOGIN_EXISTS, whatever its
					// cause.
					try {
						targetPerson = webServiceHelper.personService.saveOrUpdatePerson(targetPerson);
					} catch (Exception e) {
						status = SoapReturnStatus.PHONE_LOGIN_EXISTS;
					}

					// status is still null here only when the save succeeded.
					if (status == null) {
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

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new UpdatePhoneCredentialsReturn(serverTimestamp, status);
	}

	/**
	 * Retrieve the subscriptions associated with a given set of predicates, recipients and supervisors.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param subscriptionDomainName The name of the subscription domain that contains the subscriptions.
	 * @param searchParameters The filters under which the subscriptions will be searched.
	 * @return QuerySubscriptionReturn the return object containing the result of the web service call
	 */
	@Override
	public QuerySubscriptionReturn QuerySubscription(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String subscriptionDomainName,
			QuerySubscriptionSearchParameters searchParameters) {

		final String methodName = "QuerySubscription";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		List<Subscription> subscriptions = null;

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_SUBSCRIPTION.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		//Validate subscription domain name
		if (status == null && StringUtility.isEmptyString(subscriptionDomainName)) {
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
		}

		//At least one parameter has to be provided
		if (status == null			&&
			searchParameters.getPredicates() == null &&
			searchParameters.getRecipients() == null &&
			searchParameters.getSupervisors() == null) {

			status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
		}

		if (status == null) {
			try {
				List<Person> supervisors = new ArrayList<Person>();
				List<Recipient> recipients = new ArrayList<Recipient>();

				// From here on, lookups use the authenticated user's organization instead of the
				// one looked up by company name. The audit's orgId then comes from this
				// organization as well.
				organization = webServiceUser.getOrganization();
				SubscriptionDomain subscriptionDomain = webServiceHelper.subscriptionService.getSubscriptionDomainByName(organization, subscriptionDomainName);
				if (subscriptionDomain == null) {
					status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
				}

				// Supervisors are resolved within the organization. The first unknown target name
				// stops the search and rejects the whole request.
				if (status == null &&
						searchParameters.getSupervisors() != null &&
						searchParameters.getSupervisors().getSupervisor() != null) {

					//Validate all supervisor targetNames
					for (SoapSupervisor target : searchParameters.getSupervisors().getSupervisor()) {
						Person supervisor = webServiceHelper.personService.getPersonByTargetNameInOrg(target.getTargetName(), organization.getId());
						if (supervisor == null) {
							status = SoapReturnStatus.INVALID_SUPERVISOR_TARGETNAME;
							break;
						}

						//If this supervisor is valid, store it for search criteria
						supervisors.add(supervisor);
					}
				}

				if (status == null &&
						searchParameters.getRecipients() != null &&
						searchParameters.getRecipients().getRecipient() != null) {

					//Validate all recipient targetNames
					for (SoapRecipient target : searchParameters.getRecipients().getRecipient()) {
						// Recipients are resolved through the access service instead of the person
						// service. The first unknown target name rejects the whole request.
						Recipient recipient = webServiceHelper.accessService.getRecipientByTargetName(
								webServiceUser.getOrganization(),
								target.getTargetName());
						if (recipient == null) {
							status = SoapReturnStatus.INVALID_RECIPIENT_TARGETNAME;
							break;
						}

						//If this recipient is valid, store it for search criteria
						recipients.add(recipient);
					}
				}

				if (status == null) {
					// The query returns a single page fetched with default pagination settings.
					PaginationSettings paginationSettings = new PaginationSettings();

					subscriptions = webServiceHelper.subscriptionService.getPageOfRelatedSubscriptions(
							subscriptionDomain,
							searchParameters.predicatesAsHashMap(),
							paginationSettings,
							recipients,
							supervisors,
							true).getSubscriptions();
					// An empty page is reported as EMPTY_RESULT_SET and returned as an empty list.
					// subscriptions stays null only when an earlier step failed.
					if (subscriptions.isEmpty()) {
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

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new QuerySubscriptionReturn(serverTimestamp, status, subscriptions);
	}

	/**
	 * Delete subscription(s) depending on the search criteria.
	 * @param user The username used for authentication.
	 * @param password The password used for authentication.
	 * @param clientTimestamp Optional parameter provided by the calling application intended to track the
	 * 	time of the service request.
	 * @param clientIP Optional parameter provided by the calling application intended to track the IP
	 * 	address of the client system from which the service request is made.
	 * @param clientOSUser Optional parameter provided by the calling application intended to track the
	 * 	operating system login of the client account from which the service request is made.
	 * @param company The name of the organization against which the service request is made. This value may
	 * 	be left empty only if the license is not multi-tenant; the default organization is then used.
	 * @param searchParameters The filters under which the subscriptions will be searched.
	 * @return DeleteSubscriptionReturn the return object containing the result of the web service call
	 */
	@Override
	public DeleteSubscriptionReturn DeleteSubscription(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			DeleteSubscriptionSearchCriteria searchParameters) {

		final String methodName = "DeleteSubscription";

		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

		SubscriptionDomain subscriptionDomain = null;
		Subscription subscription = null;

		if (status == null) {
			status = webServiceHelper.validateCompany(company.trim());
		}

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_SUBSCRIPTION.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Validate client timestamp
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		//At least one parameter has to be provided
		if (status == null && StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) && StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}

		//Only one parameter can be provided
		if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

			status = SoapReturnStatus.BOTH_SEARCH_PARAMETERS_SPECIFIED;
		}

		if (status == null) {
			try {
				//delete the single subscription if an identifier is provided
				if (!StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())) {
					subscription = webServiceHelper.subscriptionService.getSubscriptionInOrg(Long.parseLong(searchParameters.getSubscriptionIdentifier()), organization.getId());
					// A missing subscription, one outside the organization, or one already marked
					// deleted all give NO_SUBSCRIPTIONS_DELETED.
					if (subscription != null && !subscription.getIsDeleted()) {
						Collection<String> subIds = new ArrayList<String>();
						subIds.add(String.valueOf(subscription.getId()));
						webServiceHelper.subscriptionService.removeSubscriptions(subIds);
						status = SoapReturnStatus.OK;
					} else {
						status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
					}
				}

				// The status guard keeps the two delete paths exclusive, although the checks above
				// already allow only one parameter.
				if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
					// The domain is resolved in the web service user's organization, while the
					// identifier path uses the organization looked up by company name.
					subscriptionDomain = webServiceHelper.subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(), searchParameters.getSubscriptionDomainName());
					if (subscriptionDomain == null) {
						status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION_DOMAIN;
					} else {
						Collection<Subscription> subscriptions = subscriptionDomain.getSubscriptions();
						Collection<String> subscriptionIds = new ArrayList<String>();
						for (Subscription aSub : subscriptions) {
							// Subscriptions already marked deleted are skipped, so only active
							// ones are removed and counted.
							if (!aSub.getIsDeleted()) {
								subscriptionIds.add(String.valueOf(aSub.getId()));
							}
						}
						//A domain without active subscriptions reports NO_SUBSCRIPTIONS_DELETED.
						if (subscriptionIds.size() > 0) {
							webServiceHelper.subscriptionService.removeSubscriptions(subscriptionIds);
							status = SoapReturnStatus.OK;
						} else {
							status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
						}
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

		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
				user,
				methodName,
				status,
				clientTime,
				clientIP,
				clientOSUser,
				orgId);
		return new DeleteSubscriptionReturn(serverTimestamp, status);
	}

	/**
	 * Updates subscription.
	 * 
	 * @param user
	 *            - user name
	 * @param password
	 *            - password
	 * @param subscriptionIdentifier
	 *            subscription unique ID
	 * @param clientTimestamp
	 *            client timestamp
	 * @param company
	 *            organization name
	 * @param clientIP
	 *            client IP address
	 * @param clientOSUser
	 *            client operating system user name
	 * @param subscription
	 *            subscription
	 * @return status and timestamp
	 */
	@Override
	public UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, long subscriptionIdentifier,
			SoapSubscriptionParameter subscription) {
		String methodName = "UpdateSubscription";
		SoapReturnStatus status = null;

		status = webServiceHelper.hasExtendedLicensing();

		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_SUBSCRIPTION.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		}

		if (status == null) {
			try {
				Subscription mySubscription = webServiceHelper.subscriptionService.getSubscription(subscriptionIdentifier);

				if (mySubscription == null || mySubscription.getIsDeleted() || !belongsToOrganization(mySubscription, webServiceUser.getOrganization())) {
					status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION;
				} else {
					SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
					subscriptionUtil.init(mySubscription, webServiceHelper.personService, webServiceHelper.accessService);

					SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();
					// check the subscription name. not allowing to change the subscription to an existing one
					if (webServiceHelper.subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(), subscription.getName(), subscriptionIdentifier, subscriptionDomain.getOrganization().getId())) {
						status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
					}

					SoapPredicatesParameter soapPredicates = subscription.getPredicates();
					if (soapPredicates == null && status == null) {
						status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
					}

					if (status == null && subscriptionUtil.invalidPredicateName()) {
						status = SoapReturnStatus.INVALID_PREDICATE_NAME;
					}

					// Check for predicate type mismatch
					if (status == null && subscriptionUtil.predicateTypeMismatch()) {
						status = SoapReturnStatus.PREDICATE_TYPE_MISMATCH;
					}

					if (status == null && subscriptionUtil.invalidOperator()) {
						status = SoapReturnStatus.INVALID_OPERATOR_TYPE;
					}

					// validate device type overrides
					if (status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)) {
						status = SoapReturnStatus.INVALID_DEVICE_TYPE;
					}

					// validate escalation data
					if (status == null && !subscriptionDomain.isGroupEscalationSuppressed() && subscriptionUtil.invalidEscalation()) {
						status = SoapReturnStatus.INVALID_ESCALATION;
					}

					if (status == null && subscription.getSubscriptionTimeframe() != null) {
						if (status == null && subscriptionUtil.invalidTimeZone(webServiceUser.getOrganization())) {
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
							long orgId = webServiceUser.getOrganization().getId();
							for (int i = 0; i < soapRecipients.length; i++) {
								try {
									RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
									if (type == null) {
										status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
										break;
									}
									SubscriptionRecipient subsRecipient = webServiceHelper.createSubscriptionRecipient(soapRecipients[i].getTargetName(),
											subscription.getSupervisorList().getSupervisor()[0].getTargetName(), orgId, type);
									if (subsRecipient == null) {
										status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
										break;
									}

								} catch (Exception ex) {
									status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
									break;
								}
							}
						}
					}
					if (status == null) {
						webServiceHelper.subscriptionService.attachSubscription(mySubscription);
						webServiceHelper.copySubscription(mySubscription, subscription);
						webServiceHelper.subscriptionService.saveOrUpdateSubscription(mySubscription);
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
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new UpdateSubscriptionReturn(serverTimestamp, status);
	}

	private boolean belongsToOrganization(Subscription subscription, Organization organization) {
		long organizationId = organization.getId();
		return subscription.getSubscriptionDomain().getOrganization().getId() == organizationId;
	}

	/**
	 * Creates new subscription.
	 * 
	 * @param user
	 *            - user name
	 * @param password
	 *            - password
	 * @param clientTimestamp
	 *            - client timestamp
	 * @param company
	 *            organization name
	 * @param clientIP
	 *            client IP address
	 * @param clientOSUser
	 *            client operating system user name
	 * @param subscriptionDomainName
	 *            subscription domain name
	 * @param subscription
	 *            subscription
	 * @return status, timestamp and the new subscription's identifier
	 */
	@Override
	public AddSubscriptionReturn AddSubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName,
			SoapSubscriptionParameter subscription) {
		String methodName = "AddSubscription";
		long subscriptionIdentifier = 0;
		SoapReturnStatus status = null;
		status = webServiceHelper.hasExtendedLicensing();
		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check to see if web service is denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		try {

			if (status == null) {
				SubscriptionDomain subscriptionDomain = webServiceHelper.subscriptionService
						.getSubscriptionDomainByName(webServiceUser.getOrganization(), subscriptionDomainName);
				if (subscriptionDomain == null) {
					status = SoapReturnStatus.INVALID_SUBSCRIPTION_DOMAIN;
				} else {
					SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);

					if (status == null && subscriptionUtil.isEmptyPredicate()) {
						status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
					}

					if (status == null && !subscriptionUtil.isListPredicateNull() && !subscriptionUtil.isListPredicateValid()) {
						status = SoapReturnStatus.INVALID_LIST_PREDICATE;
					}

					if (status == null && !subscriptionUtil.isTextPredicateNull() && !subscriptionUtil.isTextPredicateValid()) {
						status = SoapReturnStatus.INVALID_TEXT_PREDICATE;
					}

					Person person = null;

					if (status == null && subscriptionUtil.isEmptySupervisor()) {
						status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
					}

					if (status == null) {
						person = webServiceHelper.personService
								.getPersonByTargetNameInOrg(subscription.getSupervisorList().getSupervisor()[0].getTargetName(), organization.getId());
						if (person == null) {
							status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
						} else {
							Subscription newSubscription = webServiceHelper.subscriptionService.createSubscription(subscriptionDomain, person);
							subscriptionUtil.init(newSubscription, webServiceHelper.personService, webServiceHelper.accessService);
							if (webServiceHelper.subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(), subscription.getName(), newSubscription.getId(),
									person.getOrganization().getId())) {
								status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
							}
							if (status == null && subscriptionUtil.invalidPredicateName()) {
								status = SoapReturnStatus.INVALID_PREDICATE_NAME;
							}

							// Check for predicate type mismatch
							if (status == null && subscriptionUtil.predicateTypeMismatch()) {
								status = SoapReturnStatus.PREDICATE_TYPE_MISMATCH;
							}

							if (status == null && subscriptionUtil.invalidOperator()) {
								status = SoapReturnStatus.INVALID_OPERATOR_TYPE;
							}
							if (status == null && subscriptionUtil.invalidStartDate()) {
								status = SoapReturnStatus.INVALID_START_DATE;
							}

							if (status == null && subscriptionUtil.invalidStartTime()) {
								status = SoapReturnStatus.INVALID_START_TIME;
							}
							if (status == null && subscriptionUtil.invalidTimeZone(webServiceUser.getOrganization())) {
								status = SoapReturnStatus.INVALID_TIMEZONE;
							}

							if (status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)) {
								status = SoapReturnStatus.INVALID_DEVICE_TYPE;
							}

							if (status == null && !subscriptionDomain.isGroupEscalationSuppressed() && subscriptionUtil.invalidEscalation()) {
								status = SoapReturnStatus.INVALID_ESCALATION;
							}

							if (status == null && !subscriptionDomain.isIgnoreDeviceDelaysSuppressed() && subscriptionUtil.invalidIgnoreDeviceDelays()) {
								status = SoapReturnStatus.INVALID_IGNORE_DEVICE_DELAYS;
							}

							if (status == null && !subscriptionDomain.isNotificationDelaySuppressed() && subscriptionUtil.invalidNotificationDelay()) {
								status = SoapReturnStatus.INVALID_NOTIFICATION_DELAY;
							}

							if (status == null && !subscriptionDomain.isOverrideDeviceSeveritySuppressed() && subscriptionUtil.invalidOverrideDeviceSeverity()) {
								status = SoapReturnStatus.INVALID_OVERRIDE_DEVICE_SEVERITY;
							}

							if (status == null && !subscriptionDomain.isTimeframeSuppressed() && subscriptionUtil.invalidOverrideTimeframe()) {
								status = SoapReturnStatus.INVALID_OVERRIDE_TIMEFRAME;
							}

							if (status == null && subscriptionUtil.isEmptyRecipient()) {
								status = SoapReturnStatus.SUBSCRIPTION_RECIPIENT_REQUIRED;
							}

							if (status == null && subscriptionUtil.invalidRecipientType()) {
								status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
							}

							if (status == null && subscriptionUtil.invalidRecipientName(webServiceUser.getOrganization())) {
								status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
							}

							// timeframe
							if (status == null && !subscriptionDomain.isTimeframeSuppressed()) {
								// validate timeframe parameters
								if (subscription.getSubscriptionTimeframe().invalidDurationHours()) {
									status = SoapReturnStatus.INVALID_DURATION_HOURS;
								} else if (subscription.getSubscriptionTimeframe().invalidDurationMinutes()) {
									status = SoapReturnStatus.INVALID_DURATION_MINUTES;
								} else if (subscription.getSubscriptionTimeframe().getDayList().invalid()) {
									status = SoapReturnStatus.INVALID_WEEKDAYS;
								}
							}

							// supervisor
							if (status == null && subscriptionUtil.invalidSupervisorName()) {
								status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
							}

							if (status == null) {
								newSubscription = subscriptionUtil.getSubscription(webServiceHelper.organizationService, subscriptionDomain, person);
								Collection<PredicateValue> emptyPredicateValues = new ArrayList<PredicateValue>();
								for (PredicateValue predicatValue : newSubscription.getPredicateValues()) {
									if (!predicatValue.isAnyPredicateValue() && predicatValue.getValues().isEmpty()) {
										emptyPredicateValues.add(predicatValue);
									}
								}
								if (emptyPredicateValues.size() > 0) {
									newSubscription.getPredicateValues().removeAll(emptyPredicateValues);
								}
								subscriptionIdentifier = webServiceHelper.subscriptionService.saveOrUpdateSubscription(newSubscription).getId();
								status = SoapReturnStatus.OK;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new AddSubscriptionReturn(serverTimestamp, status, subscriptionIdentifier);
	}

	/**
	 * Finds user who is on coverage.
	 * 
	 * @param user
	 *            - user name
	 * @param password
	 *            - password
	 * @param clientTimestamp
	 *            - client timestamp
	 * @param company
	 *            organization name
	 * @param clientIP
	 *            client IP address
	 * @param clientOSUser
	 *            client operating system user name
	 * @param groupName
	 *            group name to search
	 * @param startDate
	 *            search start date
	 * @param endDate
	 *            search end date
	 * @param includeRecipientDetails
	 *            <code>true</code> if recipient details are needed
	 * @return status and timestamp
	 */

	@Override
	public FindWhoIsOnDutyReturn FindWhoIsOnDuty(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String startDate,
			String endDate, Boolean includeRecipientDetails) {
		String methodName = "FindWhoIsOnDuty";
		SoapReturnStatus status = null;
		Group group = null;
		DateRange dateRange = new DateRangeImpl();

		boolean haveShift = false;

		status = webServiceHelper.hasExtendedLicensing();

		status = webServiceHelper.validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
				company = webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}

		// Find Who Is On Duty is rejected when text phones use country codes
		if (status == null && webServiceHelper.deviceService.isTextPhoneUsingCountryCode()) {
			status = SoapReturnStatus.INVALID_WEB_SERVICES_VERSION;
		}

		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check to see if web service is denied
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_WHO_IS_ON_DUTY.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		}

		Date startOfDate = webServiceHelper.getDateFromString(startDate);
		if (status == null && startOfDate == null) {
			status = SoapReturnStatus.INVALID_START_DATE;
		}

		Date today = new Date();
		if (status == null && startOfDate.before(today)) {
			startOfDate = today;
		}

		Date endOfDate = webServiceHelper.getDateFromString(endDate);
		if (status == null && endOfDate == null) {
			status = SoapReturnStatus.INVALID_END_DATE;
		}
		// end date has to be later than the current time
		if (status == null && endOfDate.before(today)) {
			status = SoapReturnStatus.END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME;
		}
		// start date must be less or equals to end date
		if (status == null && endOfDate.before(startOfDate)) {
			status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
		}

		// the range may span at most the configured maximum number of days
		if (status == null && (endOfDate.getTime() - startOfDate.getTime()) > ((long) webServiceHelper.groupService.getMaximumWhosOnDutyResults() * 86400000l)) {
			status = SoapReturnStatus.INVALID_DATE_RANGE;
		}
		if (status == null) {
			try {

				group = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
				dateRange.setStartDate(startOfDate);
				dateRange.setEndDate(endOfDate);

				if (group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;
				} else {
					haveShift = group.hasShiftsInRange(dateRange);
					if (haveShift) {
						status = SoapReturnStatus.OK;

					} else {
						status = SoapReturnStatus.GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE;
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
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		if (haveShift) {
			TimeZone GMTTimeZone = webServiceHelper.organizationService.getTimeZoneByName("GMT");
			return new FindWhoIsOnDutyReturn(serverTimestamp, status, group, dateRange, GMTTimeZone, includeRecipientDetails);
		}

		return new FindWhoIsOnDutyReturn(serverTimestamp, status, null, dateRange, null, includeRecipientDetails);
	}

    //
    // Public Methods
    //

    /** @see TelviRoWebService#RegisterIntegrationAgent(String, String, String, String, String, String, String, String, boolean, SoapIntegrationService) */
    @Override
    public RegisterIntegrationAgentReturn RegisterIntegrationAgent(String user,
                                                                   String password,
                                                                   String company,
                                                                   String name,
                                                                   String url,
                                                                   String agentStatus,
                                                                   String heartbeatInterval,
                                                                   String agentPassword,
                                                                   boolean allowsDirectESR,
                                                                   SoapIntegrationService services)
    {
        SoapReturnStatus status = null;

        // Validate the company
        status = this.webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        
        if (status == null) {
            // Fall back to the default organization on single-tenant licenses
            if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            
            // Authenticate the user
            webServiceUser =  this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        }
        
        if (status == null && webServiceUser == null) {
             status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        // Check whether the caller is allowed to call this web service.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.REGISTER_INTEGRATION_AGENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        // If we get to here, then the registration can be completed
        if (status == null) {
            status = SoapReturnStatus.OK;
                        
            IntegrationAgentAccessControl integrationAgentAcssCtrl =  this.webServiceHelper.integrationManagementService.getIntegrationAgentAcssCtrl();
        
            // Check ACL
            if (integrationAgentAcssCtrl != null && integrationAgentAcssCtrl.isAcssCtrlChecking() &&
                (integrationAgentAcssCtrl.getIntegrationAgents() == null || !integrationAgentAcssCtrl.getIntegrationAgents().contains(name)))
            {
                status = SoapReturnStatus.REGISTRATION_ACL_FAILED;
            }
            
            try {
                if (Integer.parseInt(heartbeatInterval) < 1)
                    status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
            } catch (Exception e){
                status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
            }
            
            IntegrationAgent integrationAgent = this.webServiceHelper.integrationManagementService.getIntegrationAgent(name);
            
            if (status.equals(SoapReturnStatus.OK)) {
                //Create integration Agent
                if (integrationAgent == null) {
                    integrationAgent = new IntegrationAgentImpl();
                    integrationAgent.setExternalIdentifier(name);
                }
                
                //set current time
                integrationAgent.setLastAlive(new Timestamp(System.currentTimeMillis()));
                integrationAgent.setCurrentTimestamp(integrationAgent.getLastAlive());

                //get domain/service from DB
                Set<IntegrationService> newServices = new HashSet<IntegrationService>();
                Map<String, IntegrationAgentService> statusMap = new HashMap<String, IntegrationAgentService>();

                Set<String> orgs = new HashSet<String>();

                orgs.add(webServiceUser.getOrganization().getName());

                if (this.webServiceHelper.hasPermission(webServiceUser, "ability.act.WebService.ServiceProviderUser")) {
                    SortedSet<Organization> allOrgs = this.webServiceHelper.organizationService.getAllOrganizations();

                    // create list of Organization names
                    for(Organization org:allOrgs) {
                        if(org.getStatus() == OrganizationStatus.ACTIVE || org.getStatus() == OrganizationStatus.TEST)
                        {
                            orgs.add(org.getName());
                        }
                    }
                }
                //create a new service map to set status of domains /services acting as a cache for return
                HashMap<SoapService, String> servicesFound = new HashMap<SoapService, String>();

                if (services.getDomain()!=null) {
                    for (String currOrg : orgs) {
                        for(SoapIntegrationDomain domain : services.getDomain()) {
                            String domainName = domain.getName();
                            EventDomain evDomain = this.webServiceHelper.subscriptionService.getEventDomainByName(domainName, currOrg);
                            
                            if (evDomain != null) {
                                for(SoapService service : domain.getServiceList().getService()) {
                                    String serviceName = service.getName();
                                    IntegrationService integrationSerivce = this.webServiceHelper.integrationManagementService.getIntegrationService(serviceName, evDomain);
                                    
                                    if(integrationSerivce!=null) {
                                        newServices.add(integrationSerivce);
                                        statusMap.put(integrationAgent.getFullName(domainName, serviceName),
                                                new IntegrationAgentService(IntegrationServiceStatus.valueFromString(service.getStatus()),
                                                                            service.getUrl()));
                                        servicesFound.put(service, SoapReturnStatus.OK.toString());
                                    }
                                }
                            }
                        }
                    }
                    
                    //iterate through the services and set each one's status to the
                    // OK status if it was found, else the UNKNOWN_SERVICE status,
                    // when returned to client
                    for(SoapIntegrationDomain domain : services.getDomain()) {
                        for(SoapService service : domain.getServiceList().getService()) {
                            if(servicesFound.containsKey(service)) {
                                service.setStatus(servicesFound.get(service));
                            }
                            else {
                                service.setStatus(SoapReturnStatus.UNKNOWN_SERVICE.toString());
                            }
                        }
                    }
                }
                
                Organization organization = this.webServiceHelper.organizationService.getOrganizationByName(webServiceUser.getOrganization().getName());
                
                integrationAgent.getServices().clear();
                integrationAgent.getServices().addAll(newServices);
                
                //set domainService Map
                integrationAgent.updateAgentIntegrationServices(statusMap);
                integrationAgent.setUrl(url);
                integrationAgent.setStatus(IntegrationAgentStatus.valueOf(agentStatus));
                integrationAgent.setHeartbeatInterval(Integer.parseInt(heartbeatInterval));
                integrationAgent.setOrganization(organization);
                integrationAgent.setEncryptedPassword(agentPassword);
                integrationAgent.setAllowsDirectESR(allowsDirectESR);
                
                //save the agent into the DB and update registration
                this.webServiceHelper.integrationManagementService.saveOrUpdateIntegrationAgent(integrationAgent);
                this.webServiceHelper.integrationManagementService.updateRegistration(name, url);
            }
            
            //return all integration agents, not only the registering one
            Collection<IntegrationAgent> allAgents = this.webServiceHelper.integrationManagementService.getAllIntegrationAgents();
            return new RegisterIntegrationAgentReturn(status, services, allAgents);
        }
        else {
            return new RegisterIntegrationAgentReturn(status, services, new ArrayList<IntegrationAgent>());
        }
    }

    //
    // Overrides from the TelviRoWebService Interface
    //

    /**
     * @see TelviRoWebService#FindHolidays(String, String, String, String, String, String)
     */
    @Override
    public FindHolidaysReturn FindHolidays(String user,
                                           String password,
                                           String clientTimestamp,
                                           String clientIP,
                                           String clientOSUser,
                                           String company)
    {
        String methodName = "FindHolidays";

        // Check this instance of Apex for extended licensing compatibility
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        Holidays soapHolidays = new Holidays();
        
        
        status = webServiceHelper.validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {

            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                                 company = webServiceHelper.organizationService.getDefaultOrganization().getName();
                         }

            // Authenticate the user
            webServiceUser =  webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);

        }



        if (status == null && webServiceUser == null) {
             status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Check whether the caller is allowed to call this web service.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_HOLIDAYS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        //If we get to here, then the holidays can be looked up
        if (status == null) {
            try {

                List<Holiday> holidaysList = new ArrayList<Holiday>();

                holidaysList = webServiceHelper.organizationService.
                                                               getHolidaysInOrg(webServiceUser.getOrganization());
                if (holidaysList != null && !holidaysList.isEmpty()) {

                    List<DayOfMonthHoliday> dayOfMonthHolidayList = new ArrayList<DayOfMonthHoliday>();
                    List<DayOfWeekHoliday> dayOfWeekHolidayList = new ArrayList<DayOfWeekHoliday>();
                    List<OneTimeHoliday> oneTimeHolidayList = new ArrayList<OneTimeHoliday>();

                    for (Holiday holiday:holidaysList) {
                        DateRuleType ruleType = holiday.getDateRuleType();
                        DateRule dateRule = (DateRule)holiday.getDateRule();

                        //If the Holiday is recurring annually
                        if (ruleType.equals(DateRuleType.REPEATINGPATTERN) &&
                            ((RepeatingPattern)(dateRule)).getFrequency().equals(ScheduleFrequency.YEARLY)) {

                            //If the StringDayList is empty, DayOfMonthHoliday
                            if (StringUtility.isEmptyString(((RepeatingPattern)(dateRule)).getStringDayList())) {
                                DayOfMonthHoliday dayOfMonthHoliday = new DayOfMonthHoliday();

                                dayOfMonthHoliday.setName(holiday.getName());
                                dayOfMonthHoliday.setDescription(holiday.getDescription());
                                dayOfMonthHoliday.setIdentifier(holiday.getId());
                                dayOfMonthHoliday.setCountryIdentifier(holiday.getCountry().getId());
                                dayOfMonthHoliday.setMonth(webServiceHelper.getMonthName(((RepeatingPattern)(dateRule)).getStringMonthList()));
                                dayOfMonthHoliday.setDay(((RepeatingPattern)(dateRule)).getStringMonthDayList());

                                dayOfMonthHolidayList.add(dayOfMonthHoliday);
                            } else { //else if the StringDayList is non-empty, DayOfWeekHoliday

                                DayOfWeekHoliday dayOfWeekHoliday = new DayOfWeekHoliday();

                                dayOfWeekHoliday.setName(holiday.getName());
                                dayOfWeekHoliday.setIdentifier(holiday.getId());
                                dayOfWeekHoliday.setDescription(holiday.getDescription());
                                dayOfWeekHoliday.setCountryIdentifier(holiday.getCountry().getId());

                                //The StringDayList begins with the day position of the week and ends with 2 characters referring to the day of the week
                                String dayList = ((RepeatingPattern)(dateRule)).getStringDayList();
                                String day = dayList.substring(dayList.length()-2, dayList.length());
                                String position = dayList.substring(0, dayList.length()-2);

                                dayOfWeekHoliday.setWeekOfMonth(webServiceHelper.getDayPositionName(Integer.parseInt(position)));
                                dayOfWeekHoliday.setWeekDay(webServiceHelper.getDayName(day));
                                dayOfWeekHoliday.setMonth(webServiceHelper.getMonthName(((RepeatingPattern)(dateRule)).getStringMonthList()));

                                dayOfWeekHolidayList.add(dayOfWeekHoliday);
                            }
                        }

                        //A list of OneTimeHolidays will be generated from the list of DateRanges contained in
                         // the DateRangeCollection if DateRuleType is "RANGES"
                        if (ruleType.equals(DateRuleType.RANGES)) {
                            //For each of the Ranges in the DateRangeCollection, create a one time holiday
                            for (DateRange dateRange:(((DateRangeCollection)dateRule).getAllDateRanges())) {

                                OneTimeHoliday oneTimeHoliday = new OneTimeHoliday();

                                oneTimeHoliday.setIdentifier(holiday.getId());
                                oneTimeHoliday.setName(holiday.getName());
                                oneTimeHoliday.setDescriptions(holiday.getDescription());
                                oneTimeHoliday.setCountryIdentifier(holiday.getCountry().getId());

                                // Set the date values equal to the dates from the DateRange
                                Calendar cal = Calendar.getInstance();

                                cal.setTime(dateRange.getStartDate());

                                oneTimeHoliday.setDay(cal.get(Calendar.DAY_OF_MONTH));
                                oneTimeHoliday.setYear(cal.get(Calendar.YEAR));

                                oneTimeHoliday.setMonth(webServiceHelper.getMonthName(String.valueOf(cal.get(Calendar.MONTH) + 1)));

                                oneTimeHolidayList.add(oneTimeHoliday);
                            }
                        }
                    }

                    //Convert the holiday lists into arrays
                    DayOfMonthHoliday dayOfMonthHolidayArray[] = new DayOfMonthHoliday[dayOfMonthHolidayList.size()];
                    DayOfWeekHoliday dayOfWeekHolidayArray[] = new DayOfWeekHoliday[dayOfWeekHolidayList.size()];
                    OneTimeHoliday oneTimeHolidayArray[] = new OneTimeHoliday[oneTimeHolidayList.size()];

                    dayOfMonthHolidayList.toArray(dayOfMonthHolidayArray);
                    dayOfWeekHolidayList.toArray(dayOfWeekHolidayArray);
                    oneTimeHolidayList.toArray(oneTimeHolidayArray);

                    //Set the Holidays Object
                    soapHolidays.setDayOfMonthHoliday(dayOfMonthHolidayArray);
                    soapHolidays.setDayOfWeekHoliday(dayOfWeekHolidayArray);
                    soapHolidays.setOneTimeHoliday(oneTimeHolidayArray);
                    
                    status = SoapReturnStatus.OK;
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            }
            catch (Exception e) { 
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        
        Long orgId = null;
        if (null != organization){
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindHolidaysReturn(serverTimestamp,status.toString(),soapHolidays);
    }

  /**
   * @see TelviRoWebService#FindEvents(String, String, String, String, String, String, EventSearchParameters)
   */
    @Override
    public FindEventsReturn FindEvents(String user,
                        String password,
                        String clientTimestamp,
                        String clientIP,
                        String clientOSUser,
                        String company,
                        EventSearchParameters eventSearchParameters) {
        
        String methodName = "FindEvents";

        SoapReturnStatus status = null;
        List<Event> events = new ArrayList<Event>();
        
        status = webServiceHelper.validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        String datasource = "Runtime";
        if (status == null) {

            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                                 company = webServiceHelper.organizationService.getDefaultOrganization().getName();
                         }

            // Authenticate the user
            webServiceUser =  webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);

        }

        if (status == null && webServiceUser == null) {
             status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Check whether the caller is allowed to call this web service.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_EVENTS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // Check all of the parameters to make sure that they are correct
        if (status == null) {
            status = webServiceHelper.checkFindEventParameters(eventSearchParameters);
        }

        //If we get to here, then the events can be searched
        if (status == null) {



            try {

                datasource = eventSearchParameters.getDatasource();

                List<SearchCriterion> searchList = new ArrayList<SearchCriterion>();
                
                if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                    SearchCriterion startDateCriterion = new BasicSearchCriterionImpl();
                    startDateCriterion.setSearchFieldName("creationDate");
                    startDateCriterion.setOperator(SearchType.GREATER_THAN);
                    startDateCriterion.setValue(webServiceHelper.getDateFromString(eventSearchParameters.getStartDate()));
                    startDateCriterion.setIsCaseInsensitive(false);
                    searchList.add(startDateCriterion);
                }
                
                SearchCriterion endDateCriterion = new BasicSearchCriterionImpl();
                endDateCriterion.setSearchFieldName("creationDate");
                endDateCriterion.setOperator(SearchType.LESS_THAN);
                if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
                    endDateCriterion.setValue(webServiceHelper.getDateFromString(eventSearchParameters.getEndDate()));
                } else {
                    endDateCriterion.setValue(new Date());
                }
                endDateCriterion.setIsCaseInsensitive(false);
                searchList.add(endDateCriterion);
                
                if (eventSearchParameters.getIncidentIdentifier() != null && !eventSearchParameters.getIncidentIdentifier().equals("")) {
                    SearchCriterion incidentCriterion = new BasicSearchCriterionImpl();
                    incidentCriterion.setSearchFieldName("incidentId");
                    incidentCriterion.setOperator(SearchType.EQUALS);
                    incidentCriterion.setValue(eventSearchParameters.getIncidentIdentifier());
                    searchList.add(incidentCriterion);
                }

                List<SearchCriterion> newSearchList = null;
                List<EventActivityPage> eventActivityPageList = new ArrayList<EventActivityPage>();

                TimeZone timezone = webServiceHelper.organizationService.getTimeZoneByName("GMT");

                EventStatusList eventStatusList = eventSearchParameters.getEventStatusList();

                //setting search criterion and retrieving the Events
                if (eventStatusList != null && eventStatusList.getEventStatus() != null
                                                 && eventStatusList.getEventStatus().length != 0) {

                    for (int i = 0; i < eventStatusList.getEventStatus().length; i++) {                     
                        SearchCriterion statusCriterion = new BasicSearchCriterionImpl();
                        statusCriterion.setSearchFieldName("status");
                        statusCriterion.setOperator(SearchType.EQUALS);
                        statusCriterion.setValue(eventStatusList.getEventStatus()[i]);
                                 

                        //Copy the search criteria, add the latest status and retrieve the EventActivityPage
                        newSearchList = new ArrayList<SearchCriterion>(searchList);
                        newSearchList.add(statusCriterion);
                    
                        EventActivityPage eventActivityPage = webServiceHelper.archiveService.getPageOfEventActivity(
                                       -1L, newSearchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource);

                        if (eventActivityPage != null) {
                            eventActivityPageList.add(eventActivityPage);
                        }
                   }
                } else {
                    EventActivityPage eventActivityPage = webServiceHelper.archiveService.getPageOfEventActivity(
                                   -1L, searchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource);

                                    if (eventActivityPage != null) {
                                        eventActivityPageList.add(eventActivityPage);
                                    }
                }

                //Get all the EventActivityPages and get Event objects for all the events returned
                for (EventActivityPage page:eventActivityPageList) {
                    List<ActivityReportRow> activityReportRowList = new ArrayList<ActivityReportRow>();

                    //Get the list of ActivityReportRow Objects
                    activityReportRowList = page.getActivityReportRows();

                    //get an Event Object for each ActivityReportRow Object
                    for (ActivityReportRow row:activityReportRowList) {
                        events.add(webServiceHelper.archiveService.getEvent(Long.parseLong(row.getEventId())));
                    }
                }

                //if Event list is empty, return empty result
                if (events.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (null != organization){
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindEventsReturn(serverTimestamp, status, events);
    }

	@Override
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
		status = this.webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		// A non-null status from validateCompany skips authentication and the organization lookup.
		// Organization then stays null, and the audit entry carries no organization id.
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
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
		Date clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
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
			Person person = this.webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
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
					soapQueryUser = new SoapQueryUser();
					
					soapQueryUser.setActive(person.isActive());
					soapQueryUser.setHasMobileAccess(person.getHasMobileAccess());
					soapQueryUser.setExternallyOwned(person.isExternallyOwned());
					soapQueryUser.setFirstName(person.getFirstName());
					soapQueryUser.setLastName(person.getLastName());
					if (person.getPhoneLogin() != null)
					{
						soapQueryUser.setPhoneLogin(person.getPhoneLogin());
					}
					WebUserLogin webUserLogin = new WebUserLogin(person.getWebLogin(), person.getWebCredentialType());
					if (person.getLDAP() != null)
					{
						webUserLogin.setLdapDomain(person.getLDAP().getName());
					}
					soapQueryUser.setWebUserLogin(webUserLogin);
					soapQueryUser.setLanguage(person.getPreferredLanguage().getLanguage().getName());
					soapQueryUser.setTimeZone(person.getPreferredTimezone().getTimeZone().getName());
					soapQueryUser.setTargetName(person.getTargetName());
					
					int i=0;
					SoapFindSupervisor[] supervisors = new SoapFindSupervisor[person.getSupervisors().size()];
					for(Person supervisor : person.getSupervisors())
					{
						supervisors[i] = new SoapFindSupervisor(supervisor.getTargetName());
						i++;
					}
					soapQueryUser.setSupervisors(supervisors);
					
					soapQueryUser.setSite(person.getCurrentSite().getName());
					
					Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
					SoapRole[] roles = new SoapRole[adminGroupList.size()];
					i = 0;
					for(AdministrativeGroup adminGroup : adminGroupList)
					{
						roles[i] = new SoapRole();
						roles[i].setName(adminGroup.getName());
						i++;
					}
					soapQueryUser.setRoles(roles);
					
					i = 0;
					// There is one entry per custom field defined on the person's organization,
					// not per value the person holds. With 3 org fields and 1 value set, the reply
					// has 3 entries and 2 of them carry no value.
					SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
					for(CustomField attribute : person.getOrganization().getCustomFields())
					{
						customFieldsArray[i] = new SoapFindCustomField();
						customFieldsArray[i].setName(attribute.getName());
						
						// set value only if the person has this custom field set
						Long customFieldId = attribute.getId();
						if(person.getCustomValueForFieldId(customFieldId) != null)
						{
							customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
						}
						i++;
					}
					soapQueryUser.setCustomFields(new CustomFields(customFieldsArray));
					
					i = 0;
					SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[person.getCustomAttributes().size()];
					for(Attribute attribute : person.getCustomAttributes())
					{
						customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
						i++;
					}
					soapQueryUser.setCustomAttributes(new CustomAttributes(customAttributesArray));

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
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, "QueryUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new QueryUserReturn and return it.
		return new QueryUserReturn(serverTimestamp, status, soapQueryUser);
	}

	@Override
	public DeleteUserReturn DeleteUser(String user, 
									 String password, 
									 String clientTimestamp, 
									 String clientIP, 
									 String clientOSUser,
									 String company,
									 String targetName)
	{	
		String methodName = "DeleteUser";
		SoapReturnStatus status = null;
		
		// Did they send a valid company
		status = this.webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
		}
		
		// Did they authenticate correctly
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Can they use this web service
		if(status == null && 
		   webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_USER.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Is the client timestamp valid
		Date clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		// Is there a user to be deleted
		if(status == null)
		{
			Person person = this.webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
			if (person == null)
			{
				// With no person of that target name, the name may belong to a web service user.
				// That lookup uses the calling user's organization.
				Recipient recipient = this.webServiceHelper.accessService.getRecipientByTargetName(webServiceUser.getOrganization(), targetName);
				if(recipient == null)
				{
					status = SoapReturnStatus.UNKNOWN_USER;
				}
				
				// Recipients of any other category are reported as unknown, so this call can never
				// delete them. This check is also what makes the cast below valid.
				if(recipient != null && !recipient.getCategory().equals(RecipientCategory.WEB_SERVICE_USER))
				{
					status = SoapReturnStatus.UNKNOWN_USER;
				}
				
				if(status == null)
				{
					try
					{
						/* Delete web service user */
						this.webServiceHelper.webServiceUserService.deleteWebServiceUser((WebServiceUser)recipient);
						status = SoapReturnStatus.OK;
					}
					catch(Exception e)
					{
						status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
					}
				}
			}
			else
			{
				try
				{
					// If the person is the only supervisor of any group they supervise, deletion
					// is refused. A group with one supervisor would otherwise be left with none.
					for(Group group: person.getCoveragesSupervised())
					{
						if(group.getSupervisors().size() <= 1)
						{
							status = SoapReturnStatus.USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP;
						}
					}
					
					if(status == null)
					{
						// Merged accounts are checked as company admins and non-merged accounts as
						// super admins. A count of 1 or less means this person is the last one, so
						// deletion is refused.
						if (person.isCompanyAdmin() && person.isMergedAccount() )
						{
							// Merged account
							/* See if they are the last company admin */
							if (this.webServiceHelper.personService.findCompanyAdministrators(person, webServiceUser.getOrganization()).size() <= 1)
							{
								status = SoapReturnStatus.USER_IS_THE_LAST_COMPANY_ADMIN;
							}
						}
						else if(!person.isMergedAccount() && person.isSuperAdmin())
						{
							AdministrativeGroup role = this.webServiceHelper.accessService.getAdminGroupByNameAndOrg("Super Admin", webServiceUser.getOrganization());
							/* See if they are the last super admin */
							if(this.webServiceHelper.personService.findPersonsByAdministrativeGroups(person, webServiceUser.getOrganization(), role).size() <= 1)
							{
								status = SoapReturnStatus.USER_IS_THE_LAST_SUPERADMIN;
							}
						}
					}
					
					if(status == null)
					{
						// retry counts attempts, not retries. The delete is tried at most 10 times
						// and is attempted again straight away after each lock failure.
						int retry = 0;

						do
						{
							retry++;
							try
							{
								/* Delete user */
								this.webServiceHelper.personService.deletePerson(person.getId());
								status = SoapReturnStatus.OK;
								break;
							}
							// Lock failures are retried, up to 10 attempts in total.
							catch(CannotAcquireLockException  e)
							{
								// On the tenth lock failure the exception is rethrown. The outer
								// catch then reports UNKNOWN_APPLICATION_ERROR. Either exception
								// type ends the same way, because retry never exceeds 10.
								if (retry >= 10)
								{
									throw e; 
								}
							}
							catch(LockAcquisitionException  e)
							{
								if (retry == 10)
								{
									throw e; 
								}
							}
						} while(retry < 10);
					}
				}
				catch(Exception e)
				{
					// Any other failure, including a rethrown lock exception, is reported as
					// UNKNOWN_APPLICATION_ERROR.
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
			
		}
		
		// Create an audit log entry for this call
		Long orgId = null;
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new DeleteUserReturn and return it.
		return new DeleteUserReturn(serverTimestamp, status);
	}

	@Override
	public AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			SoapPersonParameters person)
	{
		String methodName = "AddUser";
		SoapReturnStatus status = null;
		
		// Did they send a valid company
		status = this.webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
		}
		
		// Did they authenticate correctly
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Can they use this web service
		if(status == null && 
		   webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_USER.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Is the client timestamp valid
		Date clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		// Every check below runs only while status is still null, so their order decides which
		// error a request with several problems gets. Target name comes first, then the name
		// fields, site, language, time zone, roles, supervisors, phone login, web login, LDAP
		// domain, custom fields and custom attributes.
		if(status == null)
		{
			try
			{
				// This is the empty person that soapUserService fills in; it is set on the service
				// through setUser.
				Person personObj = new PersonImpl();
				/* Translate the soap parameters to ones acceptible to the user service */
				SoapUserService soapUserService = new SoapUserService(person.getTargetName(), person.getFirstName(), 
						person.getLastName(), person.isHasMobileAccess(),
						person.getTimeZone(), person.getLanguage(), person.getSite());
				
				soapUserService.init(this.webServiceHelper.organizationService, this.webServiceHelper.personService, this.webServiceHelper.customService, webServiceUser.getOrganization());						
				soapUserService.setActive(person.isActive());
				soapUserService.setExternallyOwned(person.isExternallyOwned());
				soapUserService.setSoapRoleList(person.getRoles());
				soapUserService.setPhoneLogin(person.getPhoneLogin());
				soapUserService.setWebLogin(person.getWebLogin());
			    soapUserService.setSupervisorList(person.getSupervisors());
			    soapUserService.setUser(personObj);
			    soapUserService.setCustomAttributeList(person.getCustomAttributes());
			    soapUserService.setCustomFieldList(person.getCustomFields());
			    if (status == null && !soapUserService.checkIfValidTargetName())
				{
					status = SoapReturnStatus.TARGET_NAME_INVALID;
				}
				if (status == null && soapUserService.checkIfTargetNameInUse())
				{
					status = SoapReturnStatus.TARGET_NAME_IN_USE;
				}
				if (status == null && !soapUserService.checkIfValidFirstName())
				{
					status = SoapReturnStatus.FIRST_NAME_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidLastName())
				{
					status = SoapReturnStatus.LAST_NAME_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidSite())
				{
					status = SoapReturnStatus.SITE_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidLanguage())
				{
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidTimezone())
				{
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}
				if (status == null && soapUserService.checkIfNoRole())
				{
					status = SoapReturnStatus.ROLE_REQUIRED;
				}
				if (status == null && !soapUserService.checkIfValidRoles())
				{
					status = SoapReturnStatus.ROLE_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidSupervisors())
				{
					status = SoapReturnStatus.SUPERVISOR_INVALID;
				}
				// Phone login rules apply only when a phone login is supplied and flagged as
				// present. Without one, the phone checks are skipped entirely.
				if (status == null && person.getPhoneLogin() != null && person.getPhoneLogin().isHasPhoneLogin())
				{
					// validatePhoneLogin returns null when the phone login is acceptable, or the
					// failure status otherwise.
					status = soapUserService.validatePhoneLogin();
					if (status == null && soapUserService.checkIfPhoneLoginInUse())
					{
						status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
					}
					if (status == null && soapUserService.checkIfPhonePasswordViolatePolicy())
					{
						status = SoapReturnStatus.PHONE_PASSWORD_VIOLATE_POLICY;
					}						
				}
				if (status == null)
				{
					// Web login is validated on every request, unlike phone login. Like
					// validatePhoneLogin, validateWebLogin returns null on success.
					status = soapUserService.validateWebLogin();
				}
				if (status == null && soapUserService.checkIfWebLoginInUse())
				{
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}
				if (status == null && soapUserService.checkIfWebPasswordViolatePolicy())
				{
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATE_POLICY;
				}
				// The domain is checked only for logins whose type is "LDAP", compared without
				// regard to case.
				if (status == null && person.getWebLogin().getType().equalsIgnoreCase("LDAP") && !soapUserService.checkIfLdapDomainValid())
				{
					status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
				}
				if (status == null) 
				{ 
					// validateCustomField and validateCustomAttribute also return null on success,
					// or the status to report.
					status = soapUserService.validateCustomField(); 
				}
				if (status == null) 
				{ 
					status = soapUserService.validateCustomAttribute(); 
				}
				if (status == null)
				{
					try
					{
						/* Create user */
						soapUserService.createUser();
						status = SoapReturnStatus.OK;
					}
					catch(TelviRoLicenseViolatedException e)
					{
						status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
					}
				}
			}
			catch(Exception e)
			{
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		// Create an audit log entry for this call
		Long orgId = null;
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, "AddUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new AddUserReturn and return it.
		return new AddUserReturn(serverTimestamp, status);
	}		

    @Override
    public UpdateUserReturn UpdateUser(String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            String targetName,
            SoapPersonParameters person) {

        String methodName = "UpdateUser";
        SoapReturnStatus rc = null;
        Site siteObj = null;
        OrgLanguage preferredLanguage = null;
        OrgTimeZone preferredTimezone = null;
        Set<AdministrativeGroup> roleList = new HashSet<AdministrativeGroup>();
        Set<Person> supervisorList = new HashSet<Person>();
        HashMap<Long,String> customFieldMap = null;

        // Validate the company name
        rc = webServiceHelper.validateCompany(company.trim() );
        // Create the web service user if no errors so far
        WebServiceUser webServiceUser = null;
        Organization org = null;
        if (rc == null) {
            if( StringUtility.isEmptyString( company)) {
            	//if this is company is null and it is not multitenant server, use default org.
                if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense() ) {
                    company = webServiceHelper.organizationService.getDefaultOrganization().getName();
                }
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company );
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // Validate the credentials
        if(rc == null && webServiceUser == null) {
            rc = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Make sure this web service is allowed for the user
        if(rc == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_USER.getFormattedName()) ) {
            rc = SoapReturnStatus.SERVICE_DENIED;
        }

        // Validate the client timestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if(rc == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            rc = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // Get and validate the person being updated
        Person personObj = null;
        if(rc == null) {
            personObj = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName,
                webServiceUser.getOrganization().getId() );
        }
        if(rc == null && personObj == null) {
            rc = SoapReturnStatus.UNKNOWN_USER;
        }

        // if targetname is empty, just use the old value
        if(rc == null && !StringUtility.isEmptyString(person.getTargetName())) {
	        if(person.getTargetName().indexOf("|")<0 && person.getTargetName().length() <= 100 ) {
		        if( webServiceHelper.personService.checkIfTargetNameExistsForOrg(person.getTargetName(),
			                                 personObj.getOrganization().getId(), personObj.getId()) ) {
		            rc = SoapReturnStatus.TARGET_NAME_IN_USE;
		        }
	        } else {
	        	rc = SoapReturnStatus.TARGET_NAME_INVALID;
	        }
        }

        // Validate the first name
        if(rc == null && !StringUtility.isEmptyString(person.getFirstName()) && person.getFirstName().length() > 100 ) {
            rc = SoapReturnStatus.FIRST_NAME_INVALID;
        }

        // Validate the last name
        if(rc == null && !StringUtility.isEmptyString(person.getLastName()) && person.getLastName().length() > 100 ) {
            rc = SoapReturnStatus.LAST_NAME_INVALID;
        }

        // Validate the site
        if(rc == null) {
            List <Site> siteList = webServiceHelper.organizationService.getSitesInOrg( personObj.getOrganization() );
            if(siteList != null && !StringUtility.isEmptyString(person.getSite())) {
                Iterator<Site> iterator = siteList.iterator();
                boolean foundIt = false;

                Site s;
                while( iterator.hasNext()) {
                    s = iterator.next();
                    if(s.getName().equalsIgnoreCase(person.getSite())) {
                        siteObj = s;
                        foundIt = true;
                        break;
                    }
                }

                if(!foundIt ) {
                    rc = SoapReturnStatus.SITE_INVALID;
                }
            }
        }

        // Validate the language
        if (rc == null) {
            List <OrgLanguage> languageList = webServiceHelper.organizationService.getLanguagesInOrg( personObj.getOrganization() );
            if (languageList != null && !StringUtility.isEmptyString(person.getLanguage())) {
                Iterator<OrgLanguage> iterator = languageList.iterator();
                boolean foundIt = false;

            OrgLanguage orgLanguage;
            while( iterator.hasNext()) {
                orgLanguage = iterator.next();
                if(orgLanguage.getLanguage().getName().equalsIgnoreCase(person.getLanguage())) {
                    preferredLanguage = orgLanguage;
                    foundIt = true;
                    break;
                }
            }

                if (!foundIt)
                    rc = SoapReturnStatus.LANGUAGE_INVALID;
            }
        }

        // Validate the timezone
        if (rc == null) {
            List <OrgTimeZone> timeZoneList = webServiceHelper.organizationService.getTimeZonesInOrg(personObj.getOrganization() );
            if (timeZoneList != null && !StringUtility.isEmptyString(person.getTimeZone())) {
                Iterator<OrgTimeZone> iterator = timeZoneList.iterator();
                boolean foundIt = false;

            OrgTimeZone orgTimeZone;
            while (iterator.hasNext()) {
                orgTimeZone = iterator.next();
                if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(person.getTimeZone())) {
                    preferredTimezone = orgTimeZone;
                    foundIt = true;
                    break;
                }
            }

                if (!foundIt)
                    rc = SoapReturnStatus.TIMEZONE_INVALID;

            }
        }

        // Verify the roles
        if(rc == null) {
            if(person.getRoles() == null ||
                person.getRoles().getRole() == null ||
                person.getRoles().getRole().length == 0) {
                rc = SoapReturnStatus.ROLE_REQUIRED;
            } else {
                Collection <AdministrativeGroup> viewableRoles;

                viewableRoles = webServiceHelper.organizationService.getViewableAdministrativeGroupsInOrg(personObj.getOrganization());
                if(viewableRoles != null) {
                    for(SoapRole soapRole : person.getRoles().getRole()) {
                        Iterator<AdministrativeGroup> iterator = viewableRoles.iterator();
                        boolean isInvalidRole = true;
     
                        AdministrativeGroup role;
                        while (iterator.hasNext()) {
                            role = iterator.next();
                            if ("".equals(soapRole.getName()) ) {
                                isInvalidRole = false;
                                break;
                            }
                            if (role.getName().equalsIgnoreCase(soapRole.getName() ) ) {
                                roleList.add(role);
                                isInvalidRole = false;
                                break;
                            }
                        }
    
                        if (isInvalidRole) {
                            rc = SoapReturnStatus.ROLE_INVALID;
                            break;
                        }
                    }
                }
             }
        }
     
        // Verify the supervisors
        if( rc == null && person.getSupervisors() != null &&
                person.getSupervisors().getSupervisor() != null && person.getSupervisors().getSupervisor().length > 0) {
        	SoapSupervisorList soapSupervisorList = person.getSupervisors();
        	if(soapSupervisorList != null && soapSupervisorList.getSupervisor().length > 0) {
        		SoapSupervisor[] soapSupervisorArray = soapSupervisorList.getSupervisor();
        		long orgId = webServiceUser.getOrganization().getId();
        		for (int i=0;i < soapSupervisorArray.length; i++) {
        			if(!StringUtility.isEmptyString(soapSupervisorArray[i].getTargetName())) {
        				Person per = webServiceHelper.personService.getPersonByTargetNameInOrg(soapSupervisorArray[i].getTargetName(), orgId);
        				if(per == null) {
        					rc = SoapReturnStatus.SUPERVISOR_INVALID;
        		            break;		
        				}
        				if(!per.hasPermission("ability.act.PersonSupervisor")){
        					rc = SoapReturnStatus.SUPERVISOR_INVALID;
        		            break;
        				}
        				supervisorList.add(per);
        			}
        		}
        	}
        }

        // Validate the phone login parameters
        if(rc == null) {
            // The phoneLogin parameter is required
            if(person.getPhoneLogin() == null ||
               ( person.getPhoneLogin().isHasPhoneLogin() &&
               ( StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) ||
                StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()) ) ) ) {
                rc = SoapReturnStatus.PHONE_LOGIN_REQUIRED;
            }

            // Validate the phone login
            if(rc == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) ) {
                String login = person.getPhoneLogin().getPhoneLogin();
                boolean isNumericLogin = login.matches("[0-9]+");
                boolean isValidValue = true;
                boolean isValidLength = login.length() <= 30 ? true : false;

                if(isNumericLogin && isValidLength && Double.parseDouble(login) <= 0 ) {
                    isValidValue = false;
                }

                if(!isNumericLogin  || !isValidLength || !isValidValue ) {
                    rc = SoapReturnStatus.PHONE_LOGIN_INVALID;
                } else {
                    if( webServiceHelper.personService.checkIfPhoneLoginExistsForOrg(login, personObj.getOrganization(), personObj.getId()) ) {
                        rc = SoapReturnStatus.PHONE_LOGIN_IN_USE;
                    }
                }

            }

            // Validate phone password
            if(rc == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()) ) {
                String pass = person.getPhoneLogin().getPhonePassword();
                boolean isNumericPW = pass.matches("[0-9]+");
                boolean isValidLength = pass.length() <= 30 ? true : false;

                if(!isNumericPW || !isValidLength) {
                    rc = SoapReturnStatus.PHONE_PASSWORD_INVALID;
                }
                if(rc == null && ( pass.length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize() ) ) {
                        rc = SoapReturnStatus.PHONE_PASSWORD_VIOLATES_POLICY;
                    }
                }
            }

        // Validate the web login parameters
        if(rc == null) {

            // The webLogin parameter is required
            if(person.getWebLogin() == null ||
               ( StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()) &&
                StringUtility.isEmptyString(person.getWebLogin().getLogin()) &&
                StringUtility.isEmptyString(person.getWebLogin().getPassword()) &&
                StringUtility.isEmptyString(person.getWebLogin().getType()) ) ) {
                rc = SoapReturnStatus.WEB_LOGIN_REQUIRED;
            }

            // Validate the web login
            if(rc == null && !StringUtility.isEmptyString(person.getWebLogin().getLogin()) ) {
                if(person.getWebLogin().getLogin().length() > 100) {
                    rc = SoapReturnStatus.WEB_LOGIN_INVALID;
                } else {
                    if( webServiceHelper.personService.checkIfWebLoginExistsForOrg(person.getWebLogin().getLogin(),
                        personObj.getOrganization().getId(), personObj.getId() ) ) {
                        rc = SoapReturnStatus.WEB_LOGIN_IN_USE;
                    }
                }
            }

            // Validate web password
            if(rc == null && !StringUtility.isEmptyString(person.getWebLogin().getPassword()) ) {
                    if(person.getWebLogin().getPassword().length() > 30) {
                    rc = SoapReturnStatus.WEB_PASSWORD_INVALID;
                } else {
                        if (rc == null  && person.getWebLogin().getPassword().length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize()) {
                            rc = SoapReturnStatus.WEB_PASSWORD_VIOLATES_POLICY;
                        }
                    }
                }

            // Validate the login type
            if(rc == null && !StringUtility.isEmptyString(person.getWebLogin().getType()) ) {
                if(!person.getWebLogin().getType().equalsIgnoreCase("NATIVE") && !person.getWebLogin().getType().equalsIgnoreCase("LDAP") ) {
                    rc = SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
                } else {
                    if( person.getWebLogin().getType().equalsIgnoreCase("LDAP") && StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()) )  {
                        rc = SoapReturnStatus.LDAP_DOMAIN_MISSING;
                    } else {
                        if( person.getWebLogin().getType().equalsIgnoreCase("LDAP") && webServiceHelper.organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain() ) == null ) {
                            rc = SoapReturnStatus.LDAP_DOMAIN_INVALID;
                        }
                    }
                }
            }
        }

        // Verify the custom field list
        if(rc == null ) {
            boolean isEmptyCustomFields = person.getCustomFields() == null || person.getCustomFields().getCustomField() == null || 
                person.getCustomFields().getCustomField().length == 0 ? true : false;

            if(!isEmptyCustomFields) {

            customFieldMap = new HashMap<Long,String>();
            SoapCustomField[] soapCustomFieldArray = person.getCustomFields().getCustomField();

            for(SoapCustomField customField : soapCustomFieldArray) {
                if(customField.getName().length() > 0 ) {
                    CustomField field = webServiceHelper.customService.getCustomFieldByName(customField.getName() );
                    if(field == null) {
                        rc = SoapReturnStatus.CUSTOM_FIELD_INVALID;
                        break;
                    }

                    if(field.isMandatory() && customField.getValue().length() == 0) {
                        rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                        break;
                    }

                    if(customField.getValue().length() > 0) {
                        if(field.getEnumType().equals(CustomType.BOOLEAN)) {
                            if(!customField.getValue().equalsIgnoreCase("true") && !customField.getValue().equalsIgnoreCase("false")) {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(field.getEnumType().equals(CustomType.LIST)) {
                            boolean found = false;
                            for(String value : field.getValues()) {
                                if(customField.getValue().equalsIgnoreCase(value) ) {
                                    found = true;
                                    break;
                                }
                            }
                            if(!found) {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }
                        if(field.getEnumType().equals(CustomType.STRING) && field.getMax() != null && field.getMin() != null) {
                            if(customField.getValue().length()>field.getMaxValue() ||
                                customField.getValue().length()<field.getMinValue()) {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(field.getEnumType().equals(CustomType.INTEGER)) {
                            //check int value
                            int i = 0;
                            try
                            {
                                i = Integer.parseInt(customField.getValue() );
                                if(i > field.getMaxValue() || i < field.getMinValue() ) {
                                    rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID; 
                                    break;
                                }
                            }
                            catch(Exception e)
                            {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(field.getEnumType().equals(CustomType.FLOAT) ) {
                            //check float value
                            float f = 0.0f;
                            try
                            {
                                f = Float.parseFloat(customField.getValue() );
                                if(f > Float.parseFloat( field.getMax() ) || f < Float.parseFloat( field.getMin() ) ) {
                                    rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }
                            catch(Exception e)
                            {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(rc == null) {
                            customFieldMap.put(field.getId(), customField.getValue() );
                        }
                       }
                   }
                }
            }
        }

        // Verify the custom attribute list
        boolean isEmptyCustomAttributes = person.getCustomAttributes() == null || person.getCustomAttributes().getCustomAttribute() == null || 
            person.getCustomAttributes().getCustomAttribute().length == 0 ? true : false;
        if (rc == null && !isEmptyCustomAttributes) {
            Collection<CustomAttributeCategory> cateList = webServiceHelper.customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId() );

            // Get the custom attributes
            SoapCustomAttributeList customAttributeList = person.getCustomAttributes();
            Iterator<CustomAttributeCategory> cateItr;

            // Loop through the list of custom attributes
            for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute()) {
                if (attribute.getName() != null) {
                    boolean isValidName = false;
                    if(cateList.size() == 0 && attribute.getName().length() == 0) {
                        isValidName = true;
                    }
                    cateItr = cateList.iterator();
                    while(cateItr.hasNext()) {
                        CustomAttributeCategory cate = cateItr.next();
                        if(!cate.getName().equalsIgnoreCase(attribute.getName())) {
                            if(attribute.getName().length() == 0) {
                                isValidName = true;
                            }
                            continue;
                        } else {
                            isValidName = true;
                        }

                        boolean isInvalidValue = true;
                        if(!StringUtility.isEmptyString(attribute.getValue())) {
                            Iterator<Attribute> attrItr = cate.getAttributes().iterator();
                            Attribute value;
                            while (attrItr.hasNext()) {
                                value = attrItr.next();
                                if (value.getName().equalsIgnoreCase(attribute.getValue())) {
                                    isInvalidValue = false;
                                    break;
                                }
                            }
                        }

                        if (isInvalidValue) {
                            rc = SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
                            break;
                        }
                    }
    
                    if(!isValidName) {
                        rc = SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
                        break;
                    }

                    if (rc != null)
                        break;

                }
            }
        }

        // User check passed edit user
        if (rc == null) {
            try {
                if (person.isActive())
                    personObj.setStatus(Status.ACTIVE);
                else
                    personObj.setStatus(Status.INACTIVE);

                personObj.setHasMobileAccess(person.isHasMobileAccess());
            	personObj.setExternallyOwned(person.isExternallyOwned());
                if (!StringUtility.isEmptyString(person.getFirstName()))
                    personObj.setFirstName(person.getFirstName());

                if (!StringUtility.isEmptyString(person.getLastName()))
                    personObj.setLastName(person.getLastName());

                if (!StringUtility.isEmptyString(person.getTargetName()) )
                	personObj.setTargetName(person.getTargetName());

                if (siteObj != null)
                    personObj.setCurrentSite(siteObj);

                if (preferredLanguage != null)
                    personObj.setPreferredLanguage(preferredLanguage);

                if (preferredTimezone != null)
                    personObj.setPreferredTimezone(preferredTimezone);

                if (!roleList.isEmpty()) {
                    personObj.setAdministrativeGroups(roleList);
                }
                
                personObj.setSupervisors(supervisorList);

                if( person.getPhoneLogin().isHasPhoneLogin() &&
                		!StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) &&
                		!StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()) ) {
                        personObj.setPhoneLogin(person.getPhoneLogin().getPhoneLogin() );
                        personObj.setPhonePassword(person.getPhoneLogin().getPhonePassword() );
                }

                // Set only when the credential type changes to a new credential object
                WebCredential newNativeCredential = null;
                WebCredential webCredential = (WebCredential) personObj.getWebCredential();
                if ( !StringUtility.isEmptyString(person.getWebLogin().getType()) && 
                     person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
                    if(personObj.getWebCredentialType() != CredentialType.LDAP ){
                        LDAPCredential ldapCredential = new LDAPCredentialImpl(webCredential);
                        ldapCredential.setLastChangeTime(new Date());
                        ldapCredential.setCredential(webCredential.getCredential());
                        ldapCredential.setCredentialSalt(webCredential.getCredentialSalt());
                        newNativeCredential = ldapCredential;
                        webCredential = ldapCredential;
                    }
                    OrgLDAP orgLDAP = webServiceHelper.organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain() );
                    ((LDAPCredential) webCredential).setOrgLDAP(orgLDAP); 
                } else if(!StringUtility.isEmptyString(person.getWebLogin().getType()) &&
                    person.getWebLogin().getType().equalsIgnoreCase("NATIVE")) {
                    if(personObj.getWebCredentialType() != CredentialType.NATIVE) {
                        NativeCredential nativeCredential = new NativeCredentialImpl((WebCredential) webCredential);
                        nativeCredential.setLastChangeTime(new Date());
                        nativeCredential.setCredential(webCredential.getCredential());
                        nativeCredential.setCredentialSalt(webCredential.getCredentialSalt());
                        newNativeCredential = nativeCredential;
                        webCredential = nativeCredential;
                    }
                }

                if (!StringUtility.isEmptyString(person.getWebLogin().getLogin())) {
                    String webLoginName = person.getWebLogin().getLogin();
                    if( !webLoginName.equals(personObj.getWebLogin() ) ) {
                        webCredential.setName(webLoginName);
                        webCredential.setNameLower(webLoginName.toLowerCase());
                        webCredential.setLastChangeTime( new Date());
                    }
                }

                if (!StringUtility.isEmptyString(person.getWebLogin().getPassword())) {
                    String webPassword = person.getWebLogin().getPassword();
                    byte[] saltBytes = webCredential.getSaltBytes();
                    if (saltBytes == null)
                        saltBytes = StringUtility.generateSaltBytes();
                    
                    String pass = StringUtility.encrypt(webPassword, saltBytes);
                    if(!pass.equals(personObj.getWebPassword()) ) {
                    	webCredential.setCredential(pass);
                    	webCredential.setSaltBytes(saltBytes);
                    	webCredential.setLastChangeTime( new Date());
                    }
                }

                if (!isEmptyCustomAttributes) {
                	//Only execute this when custom attribute list.
                	if (personObj.getCustomAttributes() != null && personObj.getCustomAttributes().size() > 0) {
                        Collection<String> attributeIds = new ArrayList<String>();
                        for(Attribute attribute : personObj.getCustomAttributes()) {
                        	attributeIds.add(String.valueOf(attribute.getId()));
                        }
                        
                        webServiceHelper.personService.removeCustomAttributes(String.valueOf(personObj.getId()), attributeIds );
                    }
                    
                    Collection<CustomAttributeCategory> orgCategoryList = webServiceHelper.customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId() );
                    for (SoapCustomAttribute attr : person.getCustomAttributes().getCustomAttribute()) {
                        for (CustomAttributeCategory attributeCategory : orgCategoryList) {
                            if(attributeCategory.getName().equalsIgnoreCase(attr.getName())) {
                                for(Attribute categoryAttribute: attributeCategory.getAttributes()){
                                    if(categoryAttribute.getName().equalsIgnoreCase(attr.getValue() )) {

                                        //When find a value matches whole category of custom attributes with same name, add it to saved custom attributes.
                                        personObj.addCustomAttribute(webServiceHelper.customService.getCustomAttribute(String.valueOf(categoryAttribute.getId() )) );
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    try {
                        webServiceHelper.personService.saveOrUpdatePerson(personObj);
                    } catch (TelviRoLicenseViolatedException ALVE) {
                        rc = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                    }
                }

                try {
                    webServiceHelper.personService.saveOrUpdatePerson(personObj, customFieldMap, newNativeCredential);
                    rc = SoapReturnStatus.OK;
                } catch (TelviRoLicenseViolatedException ALVE) {
                    rc = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                }
            } catch(Exception e) {
                rc = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( org != null)
            orgId = org.getId();

        // Add an audit event accordingly
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, rc,clientTime,
                clientIP, clientOSUser, orgId);

        // Return the result to the client
          return new UpdateUserReturn(serverTimestamp, rc);
    }

    @Override
    public QueryGroupReturn QueryGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                       String company, String groupName)
    {
        final String methodName = "QueryGroup";
        SoapReturnStatus status = null;
        Group group = null;
        Organization org = null;
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        if (status == null) {
            // Only a single-tenant license falls back to the default organization when company is
            // empty. On a multi-tenant license the empty name is passed to authentication and
            // lookup unchanged.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null)
        {
            try {
                group = webServiceHelper.groupService.getCoverageByTargetName(org, groupName);
                if (group == null)
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else{
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e)
            {
                // Exceptions are turned into a status rather than rethrown, so the audit event
                // below is still written.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        // org stays null when validation failed before the lookup, and the audit event then
        // carries a null organization id.
        if(org!=null){
            orgId = org.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        // group is passed even when it is null, so a failed query still builds a reply.
        return new QueryGroupReturn(serverTimestamp, status, group, webServiceHelper.organizationService, org);
    }

    @Override
    public com.mitebex.apex.web.soap.DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                                                 String company, String groupName) {
        final String methodName = "DeleteGroup";
        SoapReturnStatus status = null;
        Group objectGroup = null;
        Organization org = null;
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null)
        {
            try
            {
                objectGroup = webServiceHelper.groupService.getCoverageByTargetName(org, groupName);
                if (objectGroup == null)
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else
                {
                    // The id comes from the group found by name. The same object is returned in
                    // the reply after it is deleted.
                    long coverageId = objectGroup.getId();
                    webServiceHelper.groupService.deleteCoverage(coverageId);
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if(org!=null){
            orgId = org.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser,orgId);
        return new DeleteGroupReturn(serverTimestamp, status, objectGroup);
    }

    @Override
    public AddGroupReturn AddGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                   String company, SoapGroupParameter group) {
        final String methodName = "AddGroup";
        SoapReturnStatus status = null;
        Organization organization = null;
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // An empty group name is rejected before any service object is built.
        if (status==null && StringUtility.isEmptyString(group.getName()))
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

        try {

            if (status==null)
            {
                // An empty GroupImpl is handed to the service. On success it is replaced by the
                // group that createGroup builds.
                Group newGroup =  new GroupImpl();
                SoapGroupService soapGroupService = new SoapGroupService(group,
                                                                         webServiceHelper.organizationService,
                                                                         webServiceHelper.personService,
                                                                         newGroup);
                soapGroupService.setGroupService(webServiceHelper.groupService);
                soapGroupService.setOrganization(organization);

                if (status==null && soapGroupService.checkIfNameInUse())
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }

                if (status==null && !soapGroupService.isTimeZoneValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }

                if (status==null && !soapGroupService.isSiteValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }

                // Adding a group needs at least one supervisor. UpdateGroup has no such check.
                if (status==null && (group.getSupervisors() == null || group.getSupervisors().getSupervisor().length == 0))
                {
                    status = SoapReturnStatus.SUPERVISOR_REQUIRED;
                }

                if (status==null && !soapGroupService.isSupervisorListValid())
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }

                if (status==null && !soapGroupService.checkIfValidSupervisors())
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }

                if (status==null && !soapGroupService.isObserverListValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }
                if (status==null)
                {
                    newGroup = soapGroupService.createGroup();
                    try
                    {
                        // Only the license exception is caught here and reported as the group
                        // limit being reached. Any other failure reaches the outer catch as
                        // UNKNOWN_APPLICATION_ERROR.
                        webServiceHelper.groupService.saveOrUpdateGroup(newGroup);
                        status = SoapReturnStatus.OK;
                    }
                    catch (TelviRoLicenseViolatedException apLicEx)
                    {
                        status = SoapReturnStatus.MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED;
                    }

                }

            }

        }
        catch (Exception e)
        {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }

        Long orgId = null;
        if(organization!=null){
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddGroupReturn(serverTimestamp, status);
    }

    @Override
    public UpdateGroupReturn UpdateGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                         String company, String groupName, SoapGroupParameter group) {
        final String methodName = "UpdateGroup";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_GROUP.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Validate clientTimestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime==null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null && StringUtility.isEmptyString(groupName))
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

        Group updatedGroup = null;
        if (status==null)
        {
            try {

                // The group is looked up in the authenticated user's organization, not the one
                // resolved from the company name.
                updatedGroup = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);

                if (updatedGroup==null)
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                // The group's own id is excluded from the name check, so keeping the current name
                // is not a conflict. An empty new name skips the check. If the group was not
                // found, status is already set and the condition stops before
                // updatedGroup.getId().
                if (status==null && !StringUtility.isEmptyString(group.getName())&& webServiceHelper.groupService.checkIfTargetNameExistsForOrg(group.getName(), webServiceUser.getOrganization().getId(), updatedGroup.getId()))
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }

                // The service is built even when the group was not found. Its checks are then all
                // skipped because status is already set.
                SoapGroupService soapGroupService = new SoapGroupService(group,
                                                                         webServiceHelper.organizationService,
                                                                         webServiceHelper.personService,
                                                                         updatedGroup);
                soapGroupService.setGroupService(webServiceHelper.groupService);
                soapGroupService.setOrganization(organization);
                if (status==null && !soapGroupService.isTimeZoneValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }

                if (status==null && !soapGroupService.isSiteValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }
                if (status==null && !soapGroupService.isSupervisorListValid())
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }

                if (status==null && !soapGroupService.checkIfValidSupervisors())
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }

                if (status==null && !soapGroupService.isObserverListValid(webServiceUser.getOrganization()))
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }

                if (status==null)
                {
                    // getUpdatedGroup is used only once every check has passed.
                    updatedGroup = soapGroupService.getUpdatedGroup();
                    webServiceHelper.groupService.saveOrUpdateGroup(updatedGroup);
                    status = SoapReturnStatus.OK;
                }

            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if(organization!=null){
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateGroupReturn(serverTimestamp, status);
    }

    @Override
    public AddTeamReturn AddTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
                                 String company, String groupName, SoapTeam team) {
        final String methodName = "AddTeam";
        // The timestamp is parsed up front so the early return for a null team can still log it.
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        SoapReturnStatus status = null;
        Organization organization = null;
        SoapTeamService soapTeamService = new SoapTeamService();
        TeamImpl impl = new TeamImpl();
        //check if valid company
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            if(organization!=null){
                orgId = organization.getId();
            }
        }

        // check if object is null
        if (status==null && team == null)
        {
            // The null team is rejected here, before authentication, and returns at once. Every
            // later step dereferences team. The audit entry still gets the client time and
            // organization id resolved above.
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, SoapReturnStatus.VALIDATION_ERROR, clientTime, clientIP, clientOSUser, orgId);
            return new AddTeamReturn(serverTimestamp, SoapReturnStatus.VALIDATION_ERROR);
        }

        // authentication
        if (status==null && webServiceUser==null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // authorization
        if (status==null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_TEAM.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Validate clientTimestamp
        if (status==null && !StringUtility.isEmptyString(clientTimestamp)&&clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null)
        {
            soapTeamService.init(organization,
                                 webServiceHelper.organizationService,
                                 webServiceHelper.personService,
                                 webServiceHelper.groupService,
                                 webServiceHelper.teamService,
                                 webServiceHelper.accessService,
                                 webServiceHelper.dynamicTeamService);
        }

        Group groupObj = null;
        if(status==null){
            // With no organization the lookup is skipped, and groupObj stays null, which reports
            // UNKNOWN_GROUP.
            if(organization!=null){
                groupObj = webServiceHelper.groupService.getCoverageByTargetName(organization,groupName);
            }
        }

        if (status==null && groupObj==null)
        {
            status = SoapReturnStatus.UNKNOWN_GROUP;
        }

        // check name isn't empty
        if (status==null && StringUtility.isEmptyString(team.getName()))
        {
            status = SoapReturnStatus.UNKNOWN_TEAM;
        }

        // check if the team name is unique within the group
        if (status==null)
        {
            Set<Team> teams = groupObj.getOwnedTeams();
            for (Team eachTeam : teams)
            {
                // Team names must be unique within the owning group, ignoring case. For example
                // "Ops" clashes with an existing "ops".
                if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName()))
                {
                    status =  SoapReturnStatus.TEAM_NAME_IN_USE;
                    break;
                }
            }
        }

        // The team and group name are set on the service before it is asked below for duplicates,
        // team type, rotation and members.
        soapTeamService.setTeam(team);
        soapTeamService.setGroup(groupName);

        // check if theres a duplicate member
        if (status==null)
        {
            // Duplicate members are rejected only when the group does not allow them.
            boolean allowDuplicate = groupObj.isAllowedDuplicates();
            if (!allowDuplicate && soapTeamService.isDuplicatedMember())
                status = SoapReturnStatus.DUPLICATE_MEMBER;
        }

        TeamType teamType = soapTeamService.getTeamType();
        if (status==null && teamType == null)
        {
            status = SoapReturnStatus.INVALID_TYPE;
        }

        // check rotation format if round robin
        Date rotationStart = webServiceHelper.getDateFromString(team.getRotationStart());

        // Rotation rules apply only when the requested type matches the time-based round robin
        // name, ignoring case. Such a team also needs a rotation start that parses as a date.
        if (status==null && team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName()))
        {
            status = soapTeamService.validateRotation();
            if (status==null && rotationStart == null)
            {
                status = SoapReturnStatus.INVALID_ROTATION_START;
            }
        }

        if (status == null)
        {
            status = soapTeamService.validateTeamMembers();
        }

        if(status==null){
            try{
                impl.setOwner(groupObj);
                impl.setOrganization(organization);
                impl.setSubTargetName(team.getName());
                impl.setTargetName(groupName);
                impl.setLowerTargetName(groupName);
                impl.setDescription(team.getDescription());
                impl.setExternallyOwned(team.isExternallyOwned());
                impl.setVisible(team.isReuse());
                impl.setType(teamType);
                // The first save gives the team an id and ties it to the group before it joins the
                // group's owned set. The rollback delete further down relies on that id. A second
                // save then attaches the members.
                webServiceHelper.teamService.saveOrUpdateTeam(impl, groupObj);

                // add the new team to the group's owned teams
                Set<Team> teams = groupObj.getOwnedTeams();
                teams.add(impl);
                groupObj.setOwnedTeams(teams);

                if (status == null)
                {
                    if (teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN))
                    {
                        // parseInt throws on a non-numeric interval. The outer catch then reports
                        // UNKNOWN_APPLICATION_ERROR.
                        impl.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
                        impl.setRotationIntervalUnits(soapTeamService.getTimeUnit());
                        impl.setRotationStart(rotationStart);
                        impl.setInRotationList(soapTeamService.getInRotationList());
                    }
                    webServiceHelper.teamService.saveOrUpdateTeam(impl, soapTeamService.getMembers());
                    // Set team's escalation delay list
                    List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
                    // Each delay becomes one escalation of the default type, in list order. For
                    // example delays 5 and 10 give two entries: 5 then 10.
                    for (int delay : soapTeamService.getDelayList()) {
                        escalationList.add(new TeamEscalation(delay, TeamEscalation.DEFAULT_TYPE));
                    }
                    impl.setEscalationList(escalationList);
                    status = SoapReturnStatus.OK;
                }

                try{
                    impl.setMembers(soapTeamService.getMembers());
                }
                catch(Exception e){
                    // If setMembers throws, the exception is reported as a circular member
                    // reference. The team saved above is deleted so no partial team stays behind,
                    // and this status replaces the OK set just before.
                    webServiceHelper.teamService.deleteTeam(impl.getId());
                    status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
                }

            }
            catch(Exception e){
                 // Any other failure in saving or linking the team is reported as
                 // UNKNOWN_APPLICATION_ERROR.
                 status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The audit event is written on every path that reaches here, using the organization id
        // resolved at the start.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new AddTeamReturn(serverTimestamp, status);
    }

    @Override
    public UpdateTeamReturn UpdateTeam(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, String groupName, String teamName, SoapTeam team) {
        String methodName = "UpdateTeam";
        SoapReturnStatus status = null;
        Team teamToUpdate = null;
        TeamType teamType = null;
        SoapTeamService soapTeamService = new SoapTeamService();
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);

            organization = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.UPDATE_TEAM
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            soapTeamService.init(webServiceUser.getOrganization(),
                    webServiceHelper.organizationService,
                    webServiceHelper.personService,
                    webServiceHelper.groupService,
                    webServiceHelper.teamService,
                    webServiceHelper.accessService,
                    webServiceHelper.dynamicTeamService);

            soapTeamService.setTeam(team);
            Group targetGroup = webServiceHelper.groupService
                    .getCoverageByTargetName(webServiceUser.getOrganization(),
                            groupName);
            if (targetGroup == null) {
                status = SoapReturnStatus.UNKNOWN_GROUP;
            } else {
                soapTeamService.setGroup(groupName);
            }
            teamToUpdate = (Team) webServiceHelper.accessService
                    .getGroupTeamRecipientByTargetName(webServiceUser
                            .getOrganization(), groupName + "|" + teamName);
            if (status == null && teamToUpdate == null) {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
            // A new name must not be used by another team of the same group
            if (status == null && !StringUtility.isEmptyString(team.getName())) {
                Set<Team> teams = targetGroup.getOwnedTeams();
                for (Team eachTeam : teams) {
                    if (eachTeam.getSubTargetName().equalsIgnoreCase(
                            team.getName())) {

                        if (eachTeam.getId() != teamToUpdate.getId()) {
                            status = SoapReturnStatus.TEAM_NAME_IN_USE;
                            break;
                        }
                    }
                }
            }
            if (status == null) {
                soapTeamService.setTeamToUpdate(teamToUpdate);
                // Validate teamType
                teamType = soapTeamService.getTeamType();
                if (teamType == null) {
                    status = SoapReturnStatus.INVALID_TYPE;
                }
                if (status == null
                        && teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN)) {

                    // Validate rotation frequency
                    status = soapTeamService.validateRotation();
                    // Validate Rotation Start
                    if (status == null) {
                        Date rotationStart = webServiceHelper
                                .getDateFromString(team.getRotationStart());
                        if (rotationStart != null) {
                            soapTeamService.setRotationStart(rotationStart);
                        } else {
                            status = SoapReturnStatus.INVALID_ROTATION_START;
                        }
                    }
                }
            }

            // Do we have a valid teamMember list?
            if (status == null) {
                status = soapTeamService.validateTeamMembers();
            }

            if (status == null) {
                try {
                    status = soapTeamService.updateTeam();
                    if (status == null) {
                        status = SoapReturnStatus.OK;
                    }
                } catch (Exception e) {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "UpdateTeam", status, clientTime, clientIP, clientOSUser,
                orgId);

        return new UpdateTeamReturn(serverTimestamp, status);
    }

    @Override
    public DeleteTeamReturn DeleteTeam(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, String groupName, String team) {
        String methodName = "DeleteTeam";
        SoapReturnStatus status = null;
        Team teamObj = null;
        Group groupObj = null;
        Organization organization = null;

        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);
            organization = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.DELETE_TEAM
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        try {

            if (status == null) {
                groupObj = webServiceHelper.groupService
                        .getCoverageByTargetName(organization, groupName);
                teamObj = (Team) webServiceHelper.accessService
                        .getGroupTeamRecipientByTargetName(organization, groupName
                                + "|" + team);

                if (status == null && groupObj == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }

                if (status == null && teamObj == null) {
                    status = SoapReturnStatus.UNKNOWN_TEAM;
                }

                if (status == null) {
                    webServiceHelper.teamService.deleteTeam(teamObj);
                    status = SoapReturnStatus.OK;
                }
            }
        } catch (Exception e) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "DeleteTeam", status, clientTime, clientIP, clientOSUser,
                orgId);

        return new DeleteTeamReturn(serverTimestamp, status);
    }

    /**
     * Queries the archive database for an event's audit trail. The audit trail
     * can be retrieved in one of two formats: chronologically, where events
     * will be returned at a single level, or hierarchically, where steps of the
     * event will be grouped with the step which generated them. The root of the
     * event will be the parent of all other step.
     *
     * @param user             The user attempting to make the call.
     * @param password         The user's password.
     * @param clientTimestamp  The time, as understood on the client where the web
     *                         service is called from, when the method was called.
     * @param clientIP         The IP address, according to the client, that the
     *                         web service call is coming from.
     * @param clientOSUser     The operating system user used at the client to run
     *                         the web service call.
     * @param company          The company that the event trail is being retrieved
     *                         for.
     * @param eventIdentifier  The event's ID used to identify it in the archive
     *                         database. (required)
     * @param reportType       The type of report used in generating returned rows
     *                         (required) A hierarchical report shows the
     *                         relationship between the different audit rows
     *                         whereas a chronological report shows the audit rows
     *                         sorted by the entry time. Allowable values:
     *                         CHRONOLOGICAL, HIERARCHICAL.
     * @return QueryEventAuditTrailReturn from calling the QueryEventAuditTrail
     * service.
     */
    @Override
    public QueryEventAuditTrailReturn QueryEventAuditTrail(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, Long eventIdentifier,
            String reportType) {

        // Methodname
        String methodName = "QueryEventAuditTrail";
        // Return status
        SoapReturnStatus status = null;
        // Returned list of rows for the audit trail
        List<EventAuditReportRow> eventAuditReportRowList = new ArrayList<EventAuditReportRow>();

        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;

        Organization organization = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);
            organization = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.QUERY_EVENT_AUDIT_TRAIL
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null
                && webServiceHelper.eventService.getEvent(eventIdentifier) == null) {
            status = SoapReturnStatus.UNKNOWN_EVENT;
        }

        if (status == null && StringUtility.isEmptyString(reportType)) {
            status = SoapReturnStatus.REPORT_TYPE_REQUIRED;
        }

        if (status == null
                && (!reportType.equalsIgnoreCase("CHRONOLOGICAL") && !reportType
                        .equalsIgnoreCase("HIERARCHICAL"))) {
            status = SoapReturnStatus.REPORT_TYPE_INVALID;
        }

        if (status == null) {

            try {
                TimeZone GMTTimeZone = webServiceHelper.organizationService
                        .getTimeZoneByName("GMT");
                Locale locale = Locale.ENGLISH;

                if (reportType.equalsIgnoreCase("CHRONOLOGICAL")) {

                    eventAuditReportRowList = webServiceHelper.archiveService
                            .getChronologicalEventAuditReportRows(
                                    eventIdentifier, GMTTimeZone,
                                    webServiceHelper.userMessageService, locale,
                                    false);
                } else {

                    eventAuditReportRowList = webServiceHelper.archiveService
                            .getHierarchicalEventAuditReportRows(eventIdentifier,
                                    GMTTimeZone,
                                    webServiceHelper.userMessageService, locale,
                                    false);
                }

                if (eventAuditReportRowList != null
                        && eventAuditReportRowList.size() != 0) {
                    status = SoapReturnStatus.OK;
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "QueryEventAuditTrail", status, clientTime, clientIP,
                clientOSUser, orgId);

        return new QueryEventAuditTrailReturn(serverTimestamp, status,
                eventAuditReportRowList);
    }

    /**
     * Delete the specified group's named coverage.
     *
     * @param user             The user making the request.
     * @param password         The password of the user.
     * @param clientTimestamp  The timestamp, as understood on the client.
     * @param clientIP         The IP address of the client making the request.
     * @param clientOSUser     The username of the operating system running the
     *                         client.
     * @param company          The Company that the Coverage belongs to.
     * @param groupName        The Coverage Group that coverage belongs to.
     * @param coverageName     The coverage to be deleted.
     * @return DeleteCoverageReturn which contains the servers timestamp as well as
     * the SoapReturnStatus reflecting the result of the service call.
     */
    @Override
    public DeleteCoverageReturn DeleteCoverage(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, String groupName, String coverageName) {
        String methodName = "DeleteCoverage";

        SoapReturnStatus status = null;
        Group objectGroup = null;
        Organization org = null;
        CoverageTimeframe schedule = null;

        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;

        if (status == null) {
            if (StringUtility.isEmptyString(company)
                    && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService
                        .getDefaultOrganization().getName();
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,
                    password, company);
            org = webServiceHelper.organizationService
                    .getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null
                && webServiceUser
                .isWebserviceDenied(WebServiceRequest.DELETE_COVERAGE
                        .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {

                objectGroup = webServiceHelper.groupService
                        .getCoverageByTargetName(org, groupName);

                if (objectGroup == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                } else {

                    schedule = objectGroup.getScheduleByName(coverageName);

                    if (schedule == null) {
                        status = SoapReturnStatus.UNKNOWN_COVERAGE;
                    } else {
                        objectGroup.removeSchedule(schedule);
                        status = SoapReturnStatus.OK;
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (org != null) {
            orgId = org.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user,
                "DeleteCoverage", status, clientTime, clientIP, clientOSUser,
                orgId);
        return new DeleteCoverageReturn(serverTimestamp, status);
    }

    @Override
    public UpdateCoverageReturn UpdateCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String coverageName, SoapCoverageParameter coverage) {
        String methodName = "UpdateCoverage";

        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        if (status == null) {
            // trim() requires a non-null company. The untrimmed value is used later for the
            // default-organization fallback and the lookups.
            status = webServiceHelper.validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;

        // validate user and company
        if (status == null) {
            // On a single-tenant license a blank company falls back to the default organization.
            // Multi-tenant installs keep the blank name, and the lookups then use that blank name.
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // validate user privileges and service access
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // The earlier null check on webServiceUser sets a status, so this short-circuit only
        // dereferences an authenticated user.
        if (status == null && webServiceUser.isWebserviceDenied(com.mitebex.apex.model.WebServiceRequest.UPDATE_COVERAGE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // validate timestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        // An empty timestamp is accepted, and only a non-empty value that does not parse is
        // rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // if the group name is blank, return error
        if (status == null && StringUtility.isEmptyString(groupName)) {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

        if (status == null && StringUtility.isEmptyString(coverageName)) {
            status = SoapReturnStatus.NO_COVERAGE_NAME_SPECIFIED;
        }

        CoverageTimeframe updatedSchedule = null;
        Group updatedGroup = null;
        Team teamToUpdate = null;

        // check if all required parameters are set
        if (status == null) {
            try {
                // The group is looked up in the authenticated user's organization. The
                // organization resolved from the company name is used only for the audit record.
                updatedGroup = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName.trim());

                // it is an error if the group is not found
                if (updatedGroup == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                } else {
                    updatedSchedule = updatedGroup.getScheduleByName(coverageName.trim());
                }

                // check if coverage is unknown
                if (status == null && updatedSchedule == null) {
                    status = SoapReturnStatus.UNKNOWN_COVERAGE;
                }

                // check if schedule name already exists
                if (status == null && updatedSchedule != null &&
                        !StringUtility.isEmptyString(coverage.getName()) &&
                        webServiceHelper.groupService.checkIfScheduleNameExists(coverage.getName(), updatedGroup.getId(), updatedSchedule.getId())) {
                    status = SoapReturnStatus.COVERAGE_EXISTS;
                }

                // check if team is unknown
                if (!StringUtility.isEmptyString(coverage.getTeamName()) && status == null) {
                    for (Team inUseTeam : updatedGroup.getOwnedTeams()) {
                        // Team names match case-insensitively after trimming. A match resets the
                        // UNKNOWN_TEAM left by earlier non-matching teams and ends the loop.
                        if (inUseTeam.getSubTargetName().equalsIgnoreCase(coverage.getTeamName().trim())) {
                            status = null;
                            teamToUpdate = inUseTeam;
                            break;
                        } else {
                            status = SoapReturnStatus.UNKNOWN_TEAM;
                        }
                    }
                } else {
                    status = SoapReturnStatus.UNKNOWN_TEAM;
                }

                // The branch is chosen by the kind of the stored schedule, not by the request. The
                // SoapCoverageParameter must carry shift data of the same kind, because the
                // holiday and recurring branches read getHolidayShift() and getRecurringShift()
                // directly.
                if (status == null && updatedSchedule.isOneTimeSchedule()) {
                    OneTimeScheduleView oneTimeSchedule = new OneTimeScheduleView(updatedSchedule);
                    OneTimeCoverageService coverageUtil = new OneTimeCoverageService(updatedSchedule, coverage, oneTimeSchedule);

                    // validate if shift time has 0 hour and 0 minutes
                    if (!coverageUtil.isDurationValid()) {
                        status = SoapReturnStatus.INVALID_DURATION;
                    }
                    // validate shift start date
                    if (status == null && !coverageUtil.isStartDateValid()) {
                        status = SoapReturnStatus.INVALID_START_DATE;
                    }
                    // validate shift start time
                    if (status == null && !coverageUtil.isStartTimeValid()) {
                        status = SoapReturnStatus.INVALID_START_TIME;
                    }

                    // successful update of shift
                    if (status == null) {
                        coverageUtil.setStartDateTime();
                        CoverageTimeframe newSchedule = coverageUtil.getSchedule();

                        // A blank new name keeps the schedule under the name it was requested by.
                        if (StringUtility.isEmptyString(coverage.getName())) {
                            newSchedule.setName(coverageName);
                        } else {
                            newSchedule.setName(coverage.getName());
                        }

                        newSchedule.setWorkerTeam(teamToUpdate);

                        webServiceHelper.groupService.saveOrUpdateSchedule(newSchedule);
                        status = SoapReturnStatus.OK;
                    }
                } else if (status == null && updatedSchedule.isHolidayContainerSchedule()) {
                    // A holiday schedule needs the group's site. Without one, every following
                    // check is skipped because status is already set.
                    Site site = updatedGroup.getSite();

                    // if HOLIDAY SHIFT is requested check if group has a site set
                    if (site == null) {
                        status = SoapReturnStatus.HOLIDAY_SHIFT_NO_SITE_SET;
                    }

                    HolidayScheduleView holidayScheduleView = new HolidayScheduleView(updatedSchedule);
                    HolidayCoverageService coverageUtil = new HolidayCoverageService(updatedSchedule, coverage, holidayScheduleView);

                    // check if the duaration is valid
                    if (status == null && !coverageUtil.isDurationValid()) {
                        status = SoapReturnStatus.INVALID_DURATION;
                    }

                    // check if start date is valid
                    if (status == null && !coverageUtil.isStartDateValid()) {
                        status = SoapReturnStatus.INVALID_START_DATE;
                    }

                    // check if end date is valid
                    if (status == null && coverage.getHolidayShift().isNoEndDate()) {
                        coverageUtil.setRecurrenceEndType(0);
                    } else if (status == null) {
                        switch (coverageUtil.checkValidEndDate()) {
                            case 0:
                                status = SoapReturnStatus.INVALID_END_DATE;
                                break;
                            case 1:
                                status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                                break;
                        }
                    }

                    // check if start time is valid
                    if (status == null && !coverageUtil.isStartTimeValid()) {
                        status = SoapReturnStatus.INVALID_START_TIME;
                    }

                    if (status == null && !coverageUtil.isDurationAndStarTimeValid()) {
                        status = SoapReturnStatus.INVALID_DURATION_AND_START_TIME;
                    }

                    if (status == null) {
                        coverageUtil.setStartDateTime();
                        CoverageTimeframe newSchedule = coverageUtil.getSchedule();

                        newSchedule.setWorkerTeam(teamToUpdate);

                        webServiceHelper.groupService.saveOrUpdateSchedule(newSchedule);
                        status = SoapReturnStatus.OK;
                    }
                } else if (status == null) {
                    RepeatingPattern rule = (RepeatingPattern) updatedSchedule.getRepeatingPattern();
                    RecurringCoverageScheduleView recurringCoverage = new RecurringCoverageScheduleView(updatedSchedule, rule);
                    RecurringCoverageService coverageUtil = new RecurringCoverageService(updatedSchedule, coverage, rule, recurringCoverage);

                    // validate if any of the DAYS OF THE WEEK are set CORRECTLY
                    if (!coverage.getRecurringShift().getDayList().isFriday() && !coverage.getRecurringShift().getDayList().isMonday() && !coverage.getRecurringShift().getDayList().isSaturday() && !coverage.getRecurringShift().getDayList().isSunday() && !coverage.getRecurringShift().getDayList().isThursday() && !coverage.getRecurringShift().getDayList().isTuesday() && !coverage.getRecurringShift().getDayList().isWednesday()) {
                        status = SoapReturnStatus.AT_LEAST_A_DAY_IS_REQUIRED_TRUE;
                    }

                    // validate start time
                    if (status == null && !coverageUtil.isStartTimeValid()) {
                        status = SoapReturnStatus.INVALID_START_TIME;
                    }

                    // check if the duration is valid
                    if (status == null && !coverageUtil.isDurationValid()) {
                        status = SoapReturnStatus.INVALID_DURATION;
                    }

                    // check if EXCLUDEORINCLUDEHOLIDAY is valid
                    if (status == null && !coverageUtil.isInclude0rExcludeHolidaysValid()) {
                        status = SoapReturnStatus.INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS;
                    }

                    // check if the recurrence is valid
                    if (status == null) {
                        // setRecurrence() reports its outcome as a code. 0 means accepted, and
                        // only then is the day list applied. 1 to 7 map to the statuses below. Any
                        // other value leaves status null, so the save still runs.
                        switch (coverageUtil.setRecurrence()) {
                            case 0:
                                coverageUtil.setDayList();
                                break;
                            case 1:
                                status = SoapReturnStatus.INVALID_START_DATE;
                                break;
                            case 2:
                                status = SoapReturnStatus.INVALID_FREQUENCY;
                                break;
                            case 3:
                                status = SoapReturnStatus.INVALID_REPEATING_PATTERN;
                                break;
                            case 4:
                                status = SoapReturnStatus.INVALID_INTERVAL;
                                break;
                            case 5:
                                status = SoapReturnStatus.INVALID_END_DATE;
                                break;
                            case 6:
                                status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                                break;
                            case 7:
                                status = SoapReturnStatus.INVALID_OCCURRENCES;
                                break;
                        }
                    }

                    if (status == null) {
                        coverageUtil.setStartDateTime();
                        // The recurring branch replaces updatedSchedule with the rebuilt schedule
                        // from the service, and that object is the one saved.
                        updatedSchedule = coverageUtil.getSchedule();

                        if (StringUtility.isEmptyString(coverage.getName())) {
                            updatedSchedule.setName(coverageName);
                        } else {
                            updatedSchedule.setName(coverage.getName());
                        }

                        updatedSchedule.setWorkerTeam(teamToUpdate);

                        webServiceHelper.groupService.saveOrUpdateSchedule(updatedSchedule);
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
        // Exactly one audit event is written per call that reaches here, with the final status.
        // orgId stays null when the company name did not resolve to an organization.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new UpdateCoverageReturn(serverTimestamp, status);
    }

    @Override
    public AddCoverageReturn AddCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, SoapCoverageParameter coverage) {
        String methodName = "AddCoverage";

        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        if (status == null) {
            status = webServiceHelper.validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;

        // validate user and company
        if (status == null) {
            // if this is a single tenant system use the default org, if company tag left blank
            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }

            // A null result means authentication failed, which the next check reports as
            // AUTHENTICATION_ERROR.
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // validate user privileges and service access
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // validate user privileges and service access
        if (status == null && webServiceUser.isWebserviceDenied(com.mitebex.apex.model.WebServiceRequest.ADD_COVERAGE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // validate timestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // if the group name is blank, return error
        if (status == null && StringUtility.isEmptyString(groupName)) {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

        // if the coverage name blank, return error
        if (status == null && StringUtility.isEmptyString(coverage.getName())) {
            status = SoapReturnStatus.NO_COVERAGE_NAME_SPECIFIED;
        }

        Group updatedGroup = null;
        Team newTeam = null;

        // check if all required parameters are set
        if (status == null) {
            try {
                updatedGroup = webServiceHelper.groupService.getCoverageByTargetName(webServiceUser.getOrganization(), (groupName.trim()));

                // it is an error if the group is not found
                if (updatedGroup == null) {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                } else if (status == null && updatedGroup.getScheduleByName(coverage.getName().trim()) != null) { // check if schedule name already exists
                    status = SoapReturnStatus.COVERAGE_EXISTS;
                }

                // The coverage parameter is classified even when the group lookup failed, but the
                // result is only acted on while status is null.
                CoverageService coverageService = new CoverageService(coverage);

                // checkCoverage() yields 0 for an invalid parameter, and 1, 2 or 3 for a one-time,
                // holiday or recurring shift respectively.
                int validCoverageCode = coverageService.checkCoverage();

                if (status == null && validCoverageCode == 0) {
                    status = SoapReturnStatus.INVALID_COVERAGE_PARAMETER;
                } else if (status == null) {
                    // check if team is unknown
                    if (!StringUtility.isEmptyString(coverage.getTeamName().trim())) {
                        for (Team inUseTeam : updatedGroup.getOwnedTeams()) {
                            if (inUseTeam.getSubTargetName().equalsIgnoreCase(coverage.getTeamName().trim())) {
                                // a visible team can always be reused; a hidden one only if no schedule uses it
                                if (inUseTeam.isVisible()) {
                                    status = null;
                                    newTeam = inUseTeam;
                                    break;
                                } else {
                                    // For a hidden team, its owner's schedules are searched for
                                    // any that use it. A single user makes the team unavailable to
                                    // the new coverage.
                                    Set<CoverageTimeframe> schedules = inUseTeam.getOwner().getSchedulesByTeam(inUseTeam);
                                    if (schedules.isEmpty()) {
                                        status = null;
                                        newTeam = inUseTeam;
                                        break;
                                    } else {
                                        status = SoapReturnStatus.TEAM_NOT_REUSEABLE;
                                        break;
                                    }
                                }
                            } else {
                                status = SoapReturnStatus.UNKNOWN_TEAM;
                            }
                        }
                    }

                    // check if this is a ONE TIME SHIFT
                    if (status == null && validCoverageCode == 1) {
                        // The schedule object is created from the group before any shift
                        // validation. Only when every check passes is it filled in and saved.
                        CoverageTimeframe addedSchedule = webServiceHelper.groupService.createSingleSchedule(updatedGroup);
                        OneTimeScheduleView oneTimeSchedule = new OneTimeScheduleView(addedSchedule);
                        OneTimeCoverageService coverageUtil = new OneTimeCoverageService(addedSchedule, coverage, oneTimeSchedule);

                        // validate if shift time has 0 hour and 0 minutes
                        if (!coverageUtil.isDurationValid()) {
                            status = SoapReturnStatus.INVALID_DURATION;
                        }

                        // validate shift start date
                        if (status == null && !coverageUtil.isStartDateValid()) {
                            status = SoapReturnStatus.INVALID_START_DATE;
                        }

                        // validate shift start time
                        if (status == null && !coverageUtil.isStartTimeValid()) {
                            status = SoapReturnStatus.INVALID_START_TIME;
                        }

                        // successful update of shift
                        if (status == null) {
                            coverageUtil.setStartDateTime();
                            addedSchedule = coverageUtil.getSchedule();
                            addedSchedule.setWorkerTeam(newTeam);
                            addedSchedule.setName(coverage.getName().trim());

                            webServiceHelper.groupService.saveOrUpdateSchedule(addedSchedule);
                            status = SoapReturnStatus.OK;
                        }
                    }

                    // check if this is a HOLIDAY SHIFT
                    else if (status == null && validCoverageCode == 2) {
                        Site site = updatedGroup.getSite();

                        // if HOLIDAY SHIFT is requested check if group has a site set
                        if (site == null) {
                            status = SoapReturnStatus.HOLIDAY_SHIFT_NO_SITE_SET;
                        } else {
                            // The holiday schedule is only created once a site is confirmed, so a
                            // group without a site gets no schedule object.
                            CoverageTimeframe addedSchedule = webServiceHelper.groupService.createDefaultHolidaySchedule(updatedGroup);
                            HolidayScheduleView holidayScheduleView = new HolidayScheduleView(addedSchedule);
                            HolidayCoverageService coverageUtil = new HolidayCoverageService(addedSchedule, coverage, holidayScheduleView);

                            // check if the duaration is valid
                            if (status == null && !coverageUtil.isDurationValid()) {
                                status = SoapReturnStatus.INVALID_DURATION;
                            }

                            // check if start date is valid
                            if (status == null && !coverageUtil.isStartDateValid()) {
                                status = SoapReturnStatus.INVALID_START_DATE;
                            }

                            // check if end date is valid
                            if (status == null && coverage.getHolidayShift().isNoEndDate()) {
                                coverageUtil.setRecurrenceEndType(0);
                            } else if (status == null) {
                                switch (coverageUtil.checkValidEndDate()) {
                                    case 0:
                                        status = SoapReturnStatus.INVALID_END_DATE;
                                        break;
                                    case 1:
                                        status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                                        break;
                                }
                            }

                            // check if start time is valid
                            if (status == null && !coverageUtil.isStartTimeValid()) {
                                status = SoapReturnStatus.INVALID_START_TIME;
                            }

                            if (status == null && !coverageUtil.isDurationAndStarTimeValid()) {
                                status = SoapReturnStatus.INVALID_DURATION_AND_START_TIME;
                            }

                            if (status == null) {
                                coverageUtil.setStartDateTime();
                                addedSchedule = coverageUtil.getSchedule();
                                addedSchedule.setWorkerTeam(newTeam);
                                addedSchedule.setName(coverage.getName().trim());

                                webServiceHelper.groupService.saveOrUpdateSchedule(addedSchedule);
                                status = SoapReturnStatus.OK;
                            }
                        }
                    }

                    // check if this is a RECURRING SHIFT
                    else if (status == null && validCoverageCode == 3) {
                        // The default repeating schedule supplies the RepeatingPattern that the
                        // recurrence settings are written into.
                        CoverageTimeframe addedSchedule = webServiceHelper.groupService.createDefaultRepeatingSchedule(updatedGroup);
                        RepeatingPattern rule = (RepeatingPattern) addedSchedule.getRepeatingPattern();
                        RecurringCoverageScheduleView recurringCoverage = new RecurringCoverageScheduleView(addedSchedule, rule);
                        RecurringCoverageService coverageUtil = new RecurringCoverageService(addedSchedule, coverage, rule, recurringCoverage);

                        // validate if any of the DAYS OF THE WEEK are set CORRECTLY
                        if (!coverage.getRecurringShift().getDayList().isFriday() && !coverage.getRecurringShift().getDayList().isMonday() && !coverage.getRecurringShift().getDayList().isSaturday() && !coverage.getRecurringShift().getDayList().isSunday() && !coverage.getRecurringShift().getDayList().isThursday() && !coverage.getRecurringShift().getDayList().isTuesday() && !coverage.getRecurringShift().getDayList().isWednesday()) {
                            status = SoapReturnStatus.AT_LEAST_A_DAY_IS_REQUIRED_TRUE;
                        }

                        // validate start time
                        if (status == null && !coverageUtil.isStartTimeValid()) {
                            status = SoapReturnStatus.INVALID_START_TIME;
                        }

                        // check if the duration is valid
                        if (status == null && !coverageUtil.isDurationValid()) {
                            status = SoapReturnStatus.INVALID_DURATION;
                        }

                        // check if EXCLUDEORINCLUDEHOLIDAY is valid
                        if (status == null && !coverageUtil.isInclude0rExcludeHolidaysValid()) {
                            status = SoapReturnStatus.INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS;
                        }

                        // check if the recurrence is valid
                        if (status == null) {
                            // Same return codes as in UpdateCoverage. 0 applies the day list, 1 to
                            // 7 reject the request, and any other value lets the save proceed.
                            switch (coverageUtil.setRecurrence()) {
                                case 0:
                                    coverageUtil.setDayList();
                                    break;
                                case 1:
                                    status = SoapReturnStatus.INVALID_START_DATE;
                                    break;
                                case 2:
                                    status = SoapReturnStatus.INVALID_FREQUENCY;
                                    break;
                                case 3:
                                    status = SoapReturnStatus.INVALID_REPEATING_PATTERN;
                                    break;
                                case 4:
                                    status = SoapReturnStatus.INVALID_INTERVAL;
                                    break;
                                case 5:
                                    status = SoapReturnStatus.INVALID_END_DATE;
                                    break;
                                case 6:
                                    status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                                    break;
                                case 7:
                                    status = SoapReturnStatus.INVALID_OCCURRENCES;
                                    break;
                            }
                        }

                        if (status == null) {
                            coverageUtil.setStartDateTime();
                            addedSchedule = coverageUtil.getSchedule();
                            addedSchedule.setWorkerTeam(newTeam);
                            addedSchedule.setName(coverage.getName().trim());

                            webServiceHelper.groupService.saveOrUpdateSchedule(addedSchedule);
                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures anywhere in the lookup, validation or save are reported as one generic
                // status, and the audit event is still written.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new AddCoverageReturn(serverTimestamp, status);
    }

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

	/**
	 * This method is defined in the Web Service API with the name "AddSubscriptionDomain". It
	 * allows you to add a subscription domain.
	 * 
     * @param user the web service user name.
     * @param password the web service user password.
     * @param clientTimestamp a datetime representing the current date and time of the client system.
     * @param clientIP the public IP address of the client system. Optional. 
     * @param clientOSUser the printName of the OS user who initiated the request. Optional. 
     * @param company the printName of the Organization to add the subscription domain to. May be omitted only if the license is not multi-tenant.
     * @param domain the printName of the event domain to add the subscription domain to. 
     * @param subscriptionDomain the subscription domain to be added. 
     * @param responseChoices the responses available for the SER user to select when responding to an alarm. 
     * @param predicates the predicates available for the SER user to select from for this subscription domain. 
     * @param roles the roles available for the SER user to select from for this subscription domain. 
     * @return A AddSubscriptionDomainReturn object that contains the fields serverTimestamp and status.
     */
	@Override
	public AddSubscriptionDomainReturn AddSubscriptionDomain(
			String user,
			String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            String domain,
            SoapSubscriptionDomainDetails subscriptionDomain,
            SoapResponseChoices responseChoices,
            SoapPredicateNames predicates,
            SoapRoleList roles) {
		
		String methodName = "AddSubscriptionDomain";
		
		SoapReturnStatus status = null;
		SubscriptionDomainImpl subDomain = new SubscriptionDomainImpl();
		
		//check if org validation was successful
        status = webServiceHelper.validateCompany(company);
        
        // SoapReturnStatus depends on authentication and authorization tests
        Organization organization = null;
        WebServiceUser webServiceUser = null;
        // Later steps in this method depend on this chain. A null status means the company check
        // passed, and later checks assume the user and organization were looked up here.
        if (status == null) {
        	// only in cases of licenses that do not allow multi-tenancy can we expect a null company name and if so, default it to the default organization
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
        		company = webServiceHelper.organizationService.getDefaultOrganization().getName();
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
		// The check on the next line relies on this one. Because && short-circuits,
		// isWebserviceDenied is reached only when a user was found.
		if (status == null && webServiceUser == null) status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION_DOMAIN.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Client timestamp validation
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		// Validation of the Domain name
		if (status == null && StringUtility.isEmptyString(domain)) {
			status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
		}
		
		//checking if domain is valid
		EventDomain evDomain = null;
		if (status == null) {
			// The lookup uses the trimmed name and is scoped to the organization's name.
			evDomain = webServiceHelper.subscriptionService.getEventDomainByName(domain.trim(), organization.getName());
		}
		if (status == null && evDomain == null) {
			status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
		}
			
		// Subscription Domain Name validation, must be not blank and must be a unique name in the OC for the company
		String subscriptionName = subscriptionDomain.getName();
		if (status == null && StringUtility.isEmptyString(subscriptionName)) {
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
		}
		// Uniqueness is checked on the trimmed name, which is the same value stored later.
		if (status == null && webServiceHelper.subscriptionService.getSubscriptionDomainByName(organization, subscriptionName.trim()) != null) {
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_EXISTS;
		}
		
		
		// Type of Management validation, must be not blank - valid values are: "Both", "Managed", "Self Managed"
		String managementType = subscriptionDomain.getTypeOfManagement();
		if (status == null && StringUtility.isEmptyString(managementType)) {
			status = SoapReturnStatus.MANAGEMENT_TYPE_REQUIRED;
		} 
		boolean validTypeOfManagement = true;
		if (status == null) {
			// Matching ignores case and surrounding spaces, so " managed " passes this check.
			validTypeOfManagement = managementType.trim().equalsIgnoreCase("Both") || managementType.trim().equalsIgnoreCase("Managed") || managementType.trim().equalsIgnoreCase("Self Managed");
		}
		if (status == null && !validTypeOfManagement) {
			status = SoapReturnStatus.INVALID_MANAGEMENT_TYPE;
		}

		//OverrideDeviceTypes Validation (must be "At least one of the values selected from the current list of override device types in this organization")
		SoapOverrideDeviceTypes overrideDeviceTypes = subscriptionDomain.getOverrideDeviceTypes();
		// A single entry with a blank name counts as no selection. Blank entries among several are
		// skipped in the loop below.
		if (status == null && (overrideDeviceTypes == null || overrideDeviceTypes.getDeviceType() == null || overrideDeviceTypes.getDeviceType().length == 0 || (overrideDeviceTypes.getDeviceType().length == 1 && StringUtility.isEmptyString(overrideDeviceTypes.getDeviceType()[0].getName())) ) ) {
			status = SoapReturnStatus.OVERRIDE_DEVICE_TYPES_REQUIRED;
		} 
		
		List<String> availableDeviceTypes = new ArrayList<String>();
		List<String> selectedDeviceTypes = new ArrayList<String>();
		
		//Setting subscription domain organization
		subDomain.setOrganization(organization);
		
		//obtaining current list of device types in org 
		List<String> deviceTypes = new ArrayList<String>();
		List<OrgDeviceName> orgDeviceNames = webServiceHelper.organizationService.getOrgDeviceNames(organization);
		for (OrgDeviceName deviceName : orgDeviceNames) {
			deviceTypes.add(deviceName.getTypeName());
		}
		
		//Validating if override device types are in current list of device types in org
		if (status == null) {
			for (String type : deviceTypes) {
				// On an Express license, VOICE is left out of the available types, so a request
				// that names it is rejected as an invalid device type.
				if (type.equalsIgnoreCase(DeviceType.VOICE.name()) && webServiceHelper.licenseComponentRegistry.getLicensedVersionComponent().isVersionExpress()) {
					continue;
				}	
				// Available types are upper-cased, and request names are trimmed and upper-cased
				// before lookup, so the match ignores case.
				availableDeviceTypes.add(type.toUpperCase());
			}
			
			// The first unknown type stops the loop. Any partly filled selection is then unused,
			// because status is no longer null.
			for (int i = 0; i < overrideDeviceTypes.getDeviceType().length; i++) {
				String type = overrideDeviceTypes.getDeviceType()[i].getName();
				if (! StringUtility.isEmptyString(type)) {
					if (! availableDeviceTypes.contains(type.trim().toUpperCase())) {
						status = SoapReturnStatus.INVALID_DEVICE_TYPE;
						break;
					} else {
						selectedDeviceTypes.add(type.trim().toUpperCase());
					}
				}
			}
		}

		//Predicates Validation (required, at least one item selected from the list of current domain predicates)
		if (status == null && (predicates == null || predicates.getPredicate() == null || predicates.getPredicate().length == 0 || (predicates.getPredicate().length == 1 && StringUtility.isEmptyString(predicates.getPredicate()[0].getName())))) {
			status = SoapReturnStatus.PREDICATES_REQUIRED;
		}
		
		Collection<Predicate> availablePedicates = new ArrayList<Predicate>();
		// The TreeSet collapses a predicate named twice into one entry and orders entries by the
		// Predicate natural ordering.
		Collection<Predicate> selectedPredicates = new TreeSet<Predicate>();
		
		//validating if predicates are valid for current event domain
		if (status == null) {
			availablePedicates.addAll(evDomain.getPredicates());
			SoapPredicateName[] requestPredicates = predicates.getPredicate();
			for (SoapPredicateName soapPredicateName : requestPredicates) {
				// A blank predicate name is skipped, not rejected. This happens only inside the
				// inner loop, so if the event domain has no predicates, every entry, blank or not,
				// ends in INVALID_PREDICATE_NAME.
				boolean invalidPredicateName = true;
				for (Predicate predicate : availablePedicates) {
					String predicateName = soapPredicateName.getName();
					if (StringUtility.isEmptyString(predicateName)){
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

		//Roles validation (if there are items, then only valid roles accepted)
		Collection<AdministrativeGroup> availableRoles = new ArrayList<AdministrativeGroup>();
		// The HashSet collapses a role named twice, by AdministrativeGroup equality.
		Collection<AdministrativeGroup> selectedRoles = new HashSet<AdministrativeGroup>();
		// Roles are optional. With none given, the domain gets no admin groups from this request.
		if (status == null && roles != null && roles.getRole().length > 0) {
			availableRoles.addAll(webServiceHelper.organizationService.getViewableAdministrativeGroupsInOrg(organization));
			
			SoapRole[] requestRoles = roles.getRole();
			for (SoapRole soapRole : requestRoles) {
				// As with predicates, blank names are skipped only when the organization has at
				// least one viewable group. With no groups, any entry is ROLE_INVALID.
				boolean isInvalidRole = true;
				for (AdministrativeGroup role : availableRoles) {
					String roleName = soapRole.getName();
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
		if (status == null) {
			try {
				

				// Set the required attributes
				subDomain.setEventDomain(evDomain);
				subDomain.setName(subscriptionName.trim());
				
				if (! StringUtility.isEmptyString(subscriptionDomain.getDescription())) {
					subDomain.setDescription(subscriptionDomain.getDescription().trim());
				}
				
				// The one-way flag is stored as FYI. It also decides below whether response
				// choices are kept.
				subDomain.setFyi(subscriptionDomain.isOneway());
				
				if ( ! StringUtility.isEmptyString(subscriptionDomain.getCustomPageURL())) {
					subDomain.setCustomPageUrl(subscriptionDomain.getCustomPageURL().trim());
				}
				
				subDomain.setTimeframeSuppressed(subscriptionDomain.isTimeframe());
				subDomain.setGroupEscalationSuppressed(subscriptionDomain.isGroupEscalation());
				subDomain.setNotificationDelaySuppressed(subscriptionDomain.isNotificationDelay());
				subDomain.setOverrideTimeframeSuppressed(subscriptionDomain.isOverrideDeviceTimeFrame());
				subDomain.setIgnoreDeviceDelaysSuppressed(subscriptionDomain.isIgnoreDeviceDelay());
				subDomain.setOverrideDeviceSeveritySuppressed(subscriptionDomain.isOverrideDeviceSeverity());
				
				// Suppressed device names come from the organization's device names for the
				// override types that were selected above.
				subDomain.setSuppressedDeviceNames(webServiceHelper.extractDeviceNames(orgDeviceNames, webServiceHelper.getDeviceTypes(selectedDeviceTypes)));
				
				/*****************************************************************************
				 * subscription Defaults
				 *****************************************************************************/
				SoapSubscriptionDefaults soapSubscriptionDefaults = subscriptionDomain.getSubscriptionDefaults();
	            // Defaults are optional. When they are absent, the three default flags keep
	            // whatever SubscriptionDomainImpl starts with.
	            if (soapSubscriptionDefaults != null) {
	            	subDomain.setIgnoreDeviceDelaysDefault(soapSubscriptionDefaults.isIgnoreDeviceDelay());
	            	subDomain.setOverrideDeviceSeverityDefault(soapSubscriptionDefaults.isOverrideDeviceSeverity());
	            	subDomain.setOverrideTimeframeDefault(soapSubscriptionDefaults.isOverrideDeviceTimeframe());
	            }	
	            
	            /*****************************************************************************
				 * Action choices
				 *****************************************************************************/
	            if (! subDomain.isFyi() && responseChoices != null && responseChoices.getResponses() != null && responseChoices.getResponses().length > 0) {
	            	List<String> actions = new ArrayList<String>();
	            	for (int i = 0; i < responseChoices.getResponses().length; i++) {
						String action = responseChoices.getResponses()[i].getResponse().trim();
						if (! StringUtility.isEmptyString(action)) {
							actions.add(action);	
						}
					}
					subDomain.setActions(actions);
	            }
	            
	            // Setting management Type
				if (managementType.equalsIgnoreCase("Self Managed")) {
					subDomain.setManagementType(1);
				} else if (managementType.equalsIgnoreCase("Managed")) {
					subDomain.setManagementType(2);
				} else {//"Both"
					subDomain.setManagementType(3);
				}
	            
	            
				// Setting predicates
				if ( ! selectedPredicates.isEmpty()) {
					subDomain.setPredicates(selectedPredicates);
				}	
				
				//Setting roles
				if ( ! selectedRoles.isEmpty()) {
					subDomain.setAdminGroups(selectedRoles);
				}
				
				//Saving the new Subscription Domain
				webServiceHelper.subscriptionService.saveOrUpdateSubscriptionDomain(subDomain);
				status = SoapReturnStatus.OK;
  
			} catch (Exception e) {
            	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }		
		}
		// orgId stays null when the request failed before the organization was resolved.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        // The audit event is recorded for successes and failures alike. Its returned time becomes
        // the reply's serverTimestamp.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddSubscriptionDomain", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddSubscriptionDomainReturn(serverTimestamp, status);
        
	}

	/**
	 * This method is defined in the Web Service API with the name "AddCustomHoliday". It
	 * allows you to add a custom holiday.
	 * 
     * @param user the web service user name.
     * @param password the web service user password.
     * @param clientTimestamp a datetime representing the current date and time of the client system.
     * @param clientIP the public IP address of the client system. Optional. 
     * @param clientOSUser the printName of the OS user who initiated the request. Optional.
     * @param company the printName of the OC organization in which you want to add the custom holiday. May be omitted only if the license is not multi-tenant.
     * @param name the name of the custom holiday. 
     * @param holiday the name of the standard holiday on which this custom holiday will be based. 
     * @param holidayDetails the details required to initiate a custom holiday. 
     * @param holidayFrequency the frequency of the custom holiday. Choose and provide values for one of its fields.
     * @return A AddCustomHolidayReturn object that contains the fields serverTimestamp and status. 
     */
    @Override
    public AddCustomHolidayReturn AddCustomHoliday(
    		String user,
    		String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company, 
            String name, 
            String holiday, 
            SoapHolidayDetail holidayDetails, 
            SoapHolidayFrequency holidayFrequency){
    	
    	String methodName = "AddCustomHoliday";
    	
    	SoapReturnStatus status = null;
    	Organization organization = null;
    	Holiday standardHoliday = null;
    	
    	//check if org validation was successful
        status = webServiceHelper.validateCompany(company.trim());
        
        // SoapReturnStatus depends on authentication and authorization tests
        WebServiceUser webServiceUser = null;
        if (status == null) {
        	// only in cases of licenses that do not allow multi-tenancy can we expect a null company name and if so, default it to the default organization
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
        		company = webServiceHelper.organizationService.getDefaultOrganization().getName();
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
		if (status == null && webServiceUser == null) status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_CUSTOM_HOLIDAY.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Client timestamp validation
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
			
		// Name is mandatory, can't be empty and must not be a duplicate within the OC
		if (status == null && StringUtility.isEmptyString(name)) {
			status = SoapReturnStatus.NO_CUSTOM_HOLIDAY_NAME_SPECIFIED;
		} 
		
		//Country is Required
		if (status == null && StringUtility.isEmptyString(holidayDetails.getCountry())) {
			status = SoapReturnStatus.NO_COUNTRY_SPECIFIED;
		}
			
		//One of the frequency options is required
		if (status == null && (holidayFrequency == null 
				|| !holidayFrequency.getDayOfMonth().isSetValue() 
				&& !holidayFrequency.getDayOfWeek().isSetValue() 
				&& !holidayFrequency.getOneTimeOnly().isSetValue())) {
			status = SoapReturnStatus.NO_HOLIDAY_FREQUENCY_SPECIFIED;
		}
		
		// This try covers the country, name and holiday lookups as well as the save, so an
		// exception from any of them maps to UNKNOWN_APPLICATION_ERROR.
		try {
			if (status == null) {
				Country country = null;
				SortedSet<Country> countries = organization.getCountries();
				for (Country eachCountry : countries) {
					// The country name is matched ignoring case, only against countries assigned
					// to this organization.
					if (eachCountry.getName().equalsIgnoreCase(holidayDetails.getCountry())) {
						country = eachCountry;
						break;
					}
				}
				//The country does not exist within the organization.
				if (country == null) {
					status = SoapReturnStatus.COUNTRY_INVALID;
				}
				
				if (status == null) {
					//The holiday name is a duplicate 
					if (webServiceHelper.holidayService.checkIfNameExists(name, 0L, country.getId(), organization)) {
						status = SoapReturnStatus.CUSTOM_HOLIDAY_NAME_IN_USE;
					}

					//The standard holiday name is invalid 
					List<Holiday> standardHolidays = webServiceHelper.holidayService.searchHolidays(country, "STANDARD_ONLY");
					// The base standard holiday is optional. A blank name leaves the custom
					// holiday without one, while a non-blank name must match a standard holiday of
					// the chosen country, ignoring case.
					if (status == null && ! StringUtility.isEmptyString(holiday)) {
						for (Holiday eachStandardHoliday : standardHolidays) {
							if (holiday.equalsIgnoreCase(eachStandardHoliday.getName())) {
								standardHoliday = eachStandardHoliday;
								break;
							}
						}
						if (standardHoliday == null) {
							status = SoapReturnStatus.STANDARD_HOLIDAY_NAME_DOES_NOT_EXIST;
						}
					}
					
					if (status == null) {					
						// A null result means the frequency values passed validation.
						status = webServiceHelper.validateHolidayFrequency(holidayFrequency);
						if (status == null) {
							// creating a new custom holiday with all required fields
							Holiday customHoliday = webServiceHelper.holidayService.createCustomHoliday(organization);
							customHoliday.setName(name);
							customHoliday.setCountry(country);
							if (standardHoliday != null) {
								customHoliday.setStandardHoliday(standardHoliday);
							}
							SoapDayOfMonth dayOfMonth = holidayFrequency.getDayOfMonth();
							// If more than one option is set, day of month wins over day of week,
							// and day of week wins over one time only.
							if (dayOfMonth != null && dayOfMonth.isSetValue()) {
								// A yearly rule whose initial range spans exactly one day. The
								// month and day lists decide which day recurs.
								RepeatingPattern dateRule = new RepeatingPattern();
								dateRule.setFrequency(ScheduleFrequency.YEARLY);
								dateRule.setDescription(holidayDetails.getDescription());
								Calendar rangeCal = Calendar.getInstance();
								rangeCal.set(2005, 0, 1, 0, 0, 0);
								dateRule.setInitialStartDate(rangeCal.getTime());
								rangeCal.add(Calendar.DATE, 1);
								dateRule.setInitialEndDate(rangeCal.getTime());
								
								dateRule.setStringMonthList(webServiceHelper.getValueOfMonth(dayOfMonth.getMonth()));
								dateRule.setStringMonthDayList(dayOfMonth.getDay());
								customHoliday.setDateRule(dateRule);
							} else {
								SoapDayOfWeek dayOfWeek = holidayFrequency.getDayOfWeek();
								if (dayOfWeek != null && dayOfWeek.isSetValue()) {
									RepeatingPattern dateRule = new RepeatingPattern();
									dateRule.setFrequency(ScheduleFrequency.YEARLY);
									dateRule.setDescription(holidayDetails.getDescription());
									Calendar rangeCal = Calendar.getInstance();
									rangeCal.set(2005, 0, 1, 0, 0, 0);
									dateRule.setInitialStartDate(rangeCal.getTime());
									rangeCal.add(Calendar.DATE, 1);
									dateRule.setInitialEndDate(rangeCal.getTime());
									dateRule.setStringMonthList(webServiceHelper.getValueOfMonth(dayOfWeek.getMonth()));
									// The day list is the condition value followed directly by the
									// day value.
									String dayString = webServiceHelper.getValueOfCondition(dayOfWeek.getCondition()) + webServiceHelper.getValueOfDay(dayOfWeek.getDay());
									dateRule.setStringDayList(dayString);
									customHoliday.setDateRule(dateRule);
								} else {
									//oneTimeOnly
									SoapOneTimeOnly oneTimeOnly = holidayFrequency.getOneTimeOnly();
									if (oneTimeOnly != null && oneTimeOnly.isSetValue()) {
										DateRangeCollection oneTimeDateRule = new DateRangeCollection();
										oneTimeDateRule.setDescription(holidayDetails.getDescription());
										DateRange range = new DateRangeImpl();
										// The date is expected as year/month/day. Text that
										// reaches this point without three numeric parts throws,
										// and the catch below turns that into
										// UNKNOWN_APPLICATION_ERROR.
										String[] dateArray = oneTimeOnly.getDate().split("/");
										int year = Integer.valueOf(dateArray[0]);
										// Calendar months are zero-based, so an input month of 3
										// becomes Calendar month 2.
										int month = Integer.valueOf(dateArray[1]) - 1;
										int day = Integer.valueOf(dateArray[2]);
							    		Calendar cal = Calendar.getInstance();
							    		cal.set(Calendar.YEAR, year);
							    		cal.set(Calendar.MONTH, month);
							    		cal.set(Calendar.DAY_OF_MONTH, day);
							    	    // Clearing every time field, including milliseconds, makes
							    	    // the range start exactly at local midnight.
							    	    cal.set(Calendar.HOUR_OF_DAY, 0);
							    	    cal.set(Calendar.MINUTE, 0);
						    			cal.set(Calendar.SECOND, 0);
						    			cal.set(Calendar.MILLISECOND, 0);
						    			Date startDate = cal.getTime();
						    			// The end is 24 hours after the start, so the range covers
						    			// the whole chosen day.
						    			cal.add(Calendar.HOUR_OF_DAY, 24);
						    			Date endDate = cal.getTime();
										range.setStartDate(startDate);
										range.setEndDate(endDate);
										oneTimeDateRule.addDateRange(range);
										customHoliday.setDateRule(oneTimeDateRule);
									}
								}
							}
							// The holiday is saved only after its date rule is attached. OK is set
							// only once the save returns.
							webServiceHelper.holidayService.saveOrUpdateHoliday(customHoliday);
							status = SoapReturnStatus.OK;
						}
					}
				}
			}
			 
		} catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }	
		
		// orgId stays null when the request failed before the organization was resolved, but the
		// audit event is still written.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddCustomHoliday", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCustomHolidayReturn(serverTimestamp, status);
    }

    @Override
    public DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String category) { 
        final String methodName = "DeleteCompanyCustomAttributes";
        
        SoapReturnStatus status = null;
        
        // validate company in the request
        status = webServiceHelper.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Long orgId = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (organization != null) {
        	orgId = organization.getId();
        }
        
        if (status == null) {
        	try {
        		CustomAttributeCategory cusAttrCategory = organization.findCategory(category);
        		if (cusAttrCategory == null) {
        			status = SoapReturnStatus.UNKNOWN_CATEGORY_NAME;
        		}
        		else {
        			Map<String, String> map = webServiceHelper.customService.removeCustomAttributes(cusAttrCategory.getId() + "");
        			if (!map.isEmpty()) {
        				status = SoapReturnStatus.ATTRIBUTE_IS_IN_USE;
                    }
        			else {
        				webServiceHelper.organizationService.removeCustomAttributeCategory(orgId.toString(), cusAttrCategory.getId() + "");
        				status = SoapReturnStatus.OK;
        			}                   	
        		}
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteCompanyCustomAttributesReturn(serverTimestamp, status);
    }

    @Override
    public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category) { 
        final String methodName = "AddCompanyCustomAttributes";
        
        SoapReturnStatus status = null;
        Organization organization = null;
        
     // validate company in the request
        status = webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // Verify category name is present in the request
        if (status == null && StringUtility.isEmptyString(category.getCategoryName())) {
        	status = SoapReturnStatus.NO_CATEGORY_NAME_SPECIFIED;
        }
        
        SoapAttributes[] attributes = category.getAttributes();
        int length = attributes.length;
        
        // check if same attribute name is present multiple times in the request
        if (status == null && length > 1) {
        	for (int i = 0; i < length; i++) {
        		for (int j = i+1; j < length; j++) {
        			if (attributes[i].getAttribute().equals(attributes[j].getAttribute())) {
    					status = SoapReturnStatus.DUPLICATE_ATTRIBUTE;	
    					break;
        			}
        		}
        		if (status != null) {
        			break;
        		}
        	}
        }
        
        if (status == null) {
        	try {
        		CustomAttributeCategory cusAttrCategory = organization.findCategory(category.getCategoryName());
            	if (cusAttrCategory != null) {
            		status = SoapReturnStatus.DUPLICATE_CATEGORY;
            	}
            
            	if (status == null) {
            		CustomAttributeCategory newCusAttrCategory = new CustomAttributeCategoryImpl();
            		newCusAttrCategory.setName(category.getCategoryName());
            		webServiceHelper.organizationService.addCustomAttributeCategory(organization.getId() + "", newCusAttrCategory);
            		String categoryId = newCusAttrCategory.getId() + "";

            		for (int i = 0; i < length; i++) {
            			webServiceHelper.customService.addCustomAttribute(categoryId, attributes[i].getAttribute());
            		}
            	
            		status = SoapReturnStatus.OK;
            	}
            
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) {
        	orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCompanyCustomAttributesReturn(serverTimestamp, status);
    }    

    @Override
    public UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String oldCompany, String newCompany, String description, String state, String callInNumber, SoapClusterList clusters) { 
        final String methodName = "UpdateCompany";
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();

        status = webServiceHelper.validateCompany(company.trim());
        if (status != null && status.name().compareToIgnoreCase("COMPANY_ASSIGNED") == 0) {
        	status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null  && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COMPANY.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }  
        
        if (status == null && StringUtility.isEmptyString(oldCompany)) {
        	status = SoapReturnStatus.OLD_COMPANY_REQUIRED;
        }
        
        if (status == null && StringUtility.isEmptyString(state)) {
        	status = SoapReturnStatus.COMPANY_STATUS_REQUIRED;
        }
        
        if (status == null) {
        	try {
        		Organization oldOrganization = webServiceHelper.organizationService.getOrganizationByName(oldCompany);
        		try {
        			OrganizationStatus orgStatus = OrganizationStatus.valueOf(state.toUpperCase());
        			if (orgStatus != null) {
        				oldOrganization.setStatus(orgStatus);
        			}
        			else {
        				status = SoapReturnStatus.INVALID_COMPANY_STATUS;
        			}
        		}
        		catch (Exception ex) {
        			status = SoapReturnStatus.INVALID_COMPANY_STATUS;
        		}
        		
        		if (status == null && !StringUtility.isEmptyString(callInNumber)) {
        			final String regex = "[0-9\\(\\)., -]+";
        			if (!callInNumber.matches(regex)) {
        				status = SoapReturnStatus.INVALID_CALL_IN_NUMBER;
        			}
        			else {
        				oldOrganization.setCallInNumber(callInNumber);
        			}
        		}
        
        		if (status == null) {
        			Set<Cluster> newClusters = new HashSet<Cluster>();
        			if (clusters != null && clusters.getCluster() != null && clusters.getCluster().length > 0) {
        				Collection<String> clusterNames = new ArrayList<String>(); 
        				for (int i=0; i < clusters.getCluster().length; i++) {
        					String clusterName = clusters.getCluster()[i].getName();
        					if (!StringUtility.isEmptyString(clusterName) && !clusterNames.contains(clusterName.toUpperCase())) {
        						Cluster cluster = webServiceHelper.clusterService.getClusterByName(clusterName);
        						// Create cluster if it does not exist in the telviro system
        						if (cluster == null) {
        							cluster = webServiceHelper.clusterService.createCluster();
        							cluster.setName(clusterName);
        							webServiceHelper.clusterService.saveOrUpdate(cluster);
        						}
        						newClusters.add(cluster);
        						clusterNames.add(clusterName.toUpperCase());
        					}
        				}
        			}
        			if (!StringUtility.isEmptyString(newCompany)) {
        				oldOrganization.setName(newCompany);
        			}
        			if (!StringUtility.isEmptyString(description)) {
        				oldOrganization.setDescription(description);
        			}
        			webServiceHelper.organizationService.saveOrUpdateOrgClusters(oldOrganization, newClusters);
        			webServiceHelper.organizationService.saveOrUpdateOrganization(oldOrganization);
        			status = SoapReturnStatus.OK;
        		}   		
        	}
        	catch (TelviRoNotFoundException ex) {
        		status = SoapReturnStatus.OLD_COMPANY_DOES_NOT_EXIST;
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) {
        	orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "UpdateCompany", status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateCompanyReturn(serverTimestamp, status);
    } 

    @Override
    public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField) { 
        final String methodName = "AddCompanyCustomFields";
        
        SoapReturnStatus status = null;
        
        // validate company in the request
        status = webServiceHelper.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_FIELDS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if (status == null && customField.getCustomFieldCheckbox() == null && customField.getCustomFieldDecimal() == null && customField.getCustomFieldInteger() == null
        		&& customField.getCustomFieldList() == null && customField.getCustomFieldPassword() == null && customField.getCustomFieldText() == null) {
        	status = SoapReturnStatus.CUSTOM_FIELD_REQUIRED;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status =  SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }  
        
        if (status == null) {
        	try {
        		List<CustomField> customFieldList = new ArrayList<CustomField>();
        		List<String> customFieldNameList = new ArrayList<String>();
        		
        		if (customField.getCustomFieldCheckbox() != null) {
        			status = customField.getCustomFieldCheckbox().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldCheckbox().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization)) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;	
        				}
        				else if (customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					customFieldNameList.add(name.toUpperCase());
        					CustomField customFieldCheckbox = new CustomFieldImpl();
        					customFieldCheckbox.setName(name);
        					customFieldCheckbox.setMandatory(customField.getCustomFieldCheckbox().isMandatory());
        					customFieldCheckbox.setOrganization(organization);
        					customFieldCheckbox.setExternallyOwned(false);
        					customFieldCheckbox.setType(CustomType.BOOLEAN);
        					customFieldList.add(customFieldCheckbox);
        				}
        			}
        		}
        		
        		if (status == null && customField.getCustomFieldPassword() != null) {
        			status = customField.getCustomFieldPassword().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldPassword().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					customFieldNameList.add(name.toUpperCase());
        					CustomField customFieldPassword = new CustomFieldImpl();
        					customFieldPassword.setName(name);
        					customFieldPassword.setMandatory(customField.getCustomFieldPassword().isMandatory());
        					customFieldPassword.setOrganization(organization);
        					customFieldPassword.setExternallyOwned(false);
        					customFieldPassword.setType(CustomType.PASSWORD);
        					customFieldList.add(customFieldPassword);
        				}
        			}
        		}
        		
        		if (status == null && customField.getCustomFieldText() != null) {
        			status = customField.getCustomFieldText().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldText().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					customFieldNameList.add(name.toUpperCase());
        					CustomField customFieldText = new CustomFieldImpl();
        					customFieldText.setName(name);
        					customFieldText.setMandatory(customField.getCustomFieldText().isMandatory());
        					customFieldText.setOrganization(organization);
        					customFieldText.setExternallyOwned(false);
        					customFieldText.setType(CustomType.STRING);
        					customFieldText.setMin(customField.getCustomFieldText().getMin());
        					customFieldText.setMax(customField.getCustomFieldText().getMax());
        					customFieldList.add(customFieldText);
        				}
        			}
        		}
        		if (status == null && customField.getCustomFieldInteger() != null) {
        			status = customField.getCustomFieldInteger().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldInteger().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					customFieldNameList.add(name.toUpperCase());
        					CustomField customFieldInteger = new CustomFieldImpl();
        					customFieldInteger.setName(name);
        					customFieldInteger.setMandatory(customField.getCustomFieldInteger().isMandatory());
        					customFieldInteger.setOrganization(organization);
        					customFieldInteger.setExternallyOwned(false);
        					customFieldInteger.setType(CustomType.INTEGER);
        					customFieldInteger.setMin(customField.getCustomFieldInteger().getMin());
        					customFieldInteger.setMax(customField.getCustomFieldInteger().getMax());
        					customFieldList.add(customFieldInteger);
        				}
        			}
        		}
        		if (status == null && customField.getCustomFieldDecimal() != null) {
        			status = customField.getCustomFieldDecimal().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldDecimal().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					customFieldNameList.add(name.toUpperCase());
        					CustomField customFieldDecimal = new CustomFieldImpl();
        					customFieldDecimal.setName(name);
        					customFieldDecimal.setMandatory(customField.getCustomFieldDecimal().isMandatory());
        					customFieldDecimal.setOrganization(organization);
        					customFieldDecimal.setExternallyOwned(false);
        					customFieldDecimal.setType(CustomType.FLOAT);
        					customFieldDecimal.setMin(customField.getCustomFieldDecimal().getMin());
        					customFieldDecimal.setMax(customField.getCustomFieldDecimal().getMax());
        					customFieldList.add(customFieldDecimal);
        				}
        			}
        		}
        		
        		if (status == null && customField.getCustomFieldList() != null) {
        			status = customField.getCustomFieldList().validate();
        			if (status == null) {
        				String name = customField.getCustomFieldList().getName();
        				if (webServiceHelper.customService.checkIfCustomFieldNameExists(name, new Long(0), organization) || customFieldNameList.contains(name.toUpperCase())) {
        					status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
        				}
        				else {
        					CustomField customFieldTypeList = new CustomFieldImpl();
        					customFieldTypeList.setName(name);
        					customFieldTypeList.setMandatory(customField.getCustomFieldList().isMandatory());
        					customFieldTypeList.setOrganization(organization);
        					customFieldTypeList.setExternallyOwned(false);
        					customFieldTypeList.setType(CustomType.LIST);
        					Collection<String> values = new HashSet<String>();
        					CustomFieldValue[] items = customField.getCustomFieldList().getLists().getItems();
        					for (int i = 0; i < items.length; i++) {
        						values.add(items[i].getValue());
        					}
        					customFieldTypeList.setValues(values);
        					customFieldList.add(customFieldTypeList);
        				}
        			}
        		}
        		
        		if (status == null) {
        			for (CustomField newCustomField: customFieldList) {
        				webServiceHelper.organizationService.addCustomField(Long.toString(organization.getId()), newCustomField);
        			}
        			status = SoapReturnStatus.OK;
        		}
        		
        	}
        	catch (Exception e) {
        		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        	}
        }
        
        Long orgId = null;
        if (organization != null) {
        	orgId = organization.getId();
        }
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddCompanyCustomFields", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCompanyCustomFieldsReturn(serverTimestamp, status);
    }     

    ////////////////////////////////////////////////////////////////////////////////////////////
    /////////////                          ImportScriptPackages()                 //////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public com.mitebex.apex.web.soap.ImportScriptPackagesReturn ImportScriptPackages(
        String user, 
        String password, 
        String companyName,
        String clientTimestamp, 
        String clientIP, 
        String clientOSUser, 
        String scriptPackageExport) {
        
        String methodName = "ImportScriptPackages";
        SoapReturnStatus status = null;
        
        WebServiceUser webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, companyName);
        if (webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
            && clientTime == null) { 
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && scriptPackageExport == null) {
            status = SoapReturnStatus.MISSING_SCRIPT_EXPORT;
        }
        
        Organization organization = webServiceHelper.organizationService.getOrganizationByName(companyName);
        
        if (status == null) {
            // Dump string to file for ScriptPackage's importScriptPackages method to consume.
            try {
                File exportFile = File.createTempFile("WS_", "ImportScriptPackages");
                FileOutputStream exportStream = new FileOutputStream(exportFile);
                OutputStreamWriter exportWriter = new OutputStreamWriter(exportStream, "UTF-16");

                try {
                    exportWriter.write(scriptPackageExport);
                    exportWriter.flush();

                    boolean success = webServiceHelper.scriptPackageService.importScriptPackages(organization, new FileInputStream(exportFile));

                    if (status == null && !success) {
                        status = SoapReturnStatus.SCRIPT_EXPORT_FAILED;
                    } 
                } finally {
                    exportStream.close();
                    exportWriter.close();
                    exportFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        if (status == null) {
            status = SoapReturnStatus.OK;
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                                                    user, 
                                                    "ImportScriptPackages", 
                                                    (SoapReturnStatus)status, 
                                                    clientTime, 
                                                    clientIP, 
                                                    clientOSUser, 
                                                    organization.getId());
        return new com.mitebex.apex.web.soap.ImportScriptPackagesReturn(serverTimestamp, status);
    }

    @Override
    public com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp, 
            String clientIP, String clientOSUser, String company, String domain, com.mitebex.apex.web.soap.PredicateDetails predicateDetails) {
        
        String methodName = "AddEventDomainPredicates";
        SoapReturnStatus status = null;
        EventDomain eventDomain = null;
        
        status = webServiceHelper.validateCompany(company);
        
        Organization organization = null;
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        Date clientTime = null;
        CustomType predicateType = null;
        
        if (status == null) { // Get Auth info for audit log
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT_DOMAIN_PREDICATES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) { 
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && StringUtility.isEmptyString(domain)) {
            status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
        }
        
        if (organization != null) {
            orgId = organization.getId();
        }
        
        if (status == null) {
            eventDomain = webServiceHelper.subscriptionService.getEventDomainByName(domain, orgId.longValue());
        }
        
        if (status == null && eventDomain == null) {
            status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
        }
        
        if (status == null && predicateDetails == null) {
            status = SoapReturnStatus.PREDICATE_DETAILS_REQUIRED;
        }
        
        if (status == null && StringUtility.isEmptyString(predicateDetails.getName())) {
            status = SoapReturnStatus.PREDICATE_NAME_REQUIRED;
        }
        
        if (status == null && eventDomain.getPredicateByName(predicateDetails.getName()) != null) {
            status = SoapReturnStatus.PREDICATE_EXISTS;
        }
        
        if (status == null && StringUtility.isEmptyString(predicateDetails.getType())) {
            status = SoapReturnStatus.PREDICATE_TYPE_REQUIRED;
        }
        
        if (status == null) { 
            if (!predicateDetails.getType().equalsIgnoreCase("LIST") && !predicateDetails.getType().equalsIgnoreCase("TEXT")) {
                status = SoapReturnStatus.PREDICATE_TYPE_INVALID;
            }
        }
        
        // Assign List values if Type is LIST; otherwise ensure list is empty if Type is TEXT and set Type to CustomType STRING
        List<String> predicateValueList = new ArrayList<>();
        if (status == null) {
            if (predicateDetails.getType().equalsIgnoreCase("LIST")) {
                predicateType = CustomType.LIST;
                if (predicateDetails.getList() != null && predicateDetails.getList().getItem() != null) {
                    EventPredicateItem [] items = predicateDetails.getList().getItem();
                    for (EventPredicateItem item : items) {
                        if (!StringUtility.isEmptyString(item.getValue())) {
                            predicateValueList.add(item.getValue());
                        }
                    }
                    if (predicateValueList.size() < items.length) {
                        status = SoapReturnStatus.INVALID_PREDICATE_VALUE;
                    }
                } else {
                    status = SoapReturnStatus.PREDICATE_VALUE_LIST_REQUIRED;
                }
            } else { // Has to be TEXT, stored as CustomType.STRING 
                predicateType = CustomType.STRING;
                if (predicateDetails.getList() != null && predicateDetails.getList().getItem() != null) {
                    EventPredicateItem [] items = predicateDetails.getList().getItem();
                    for (EventPredicateItem item : items) {
                        if (!StringUtility.isEmptyString(item.getValue())) {
                            // List data not allowed for Predicates of Type STRING
                            status = SoapReturnStatus.PREDICATE_VALUE_LIST_NOT_PERMITTED;  
                            break;
                        }
                    }
                }
            }
        }
        
        if (status == null) {
            try {
                Predicate predicate = new PredicateImpl();
                predicate.setName(predicateDetails.getName());
                predicate.setType(predicateType);
                predicate.setImportant(predicateDetails.getImportant());
                if (predicate.getType().equals(CustomType.LIST)) {
                    for (String value : predicateValueList) {
                        PredicateListValue predicateListValue = new PredicateListValueImpl(value);
                        predicate.addListValue(predicateListValue);
                    }
                }
                eventDomain.addPredicate(predicate);
                webServiceHelper.subscriptionService.saveOrUpdateEventDomain(eventDomain);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                                                    user, 
                                                    "AddEventDomainPredicates", 
                                                    (SoapReturnStatus)status, 
                                                    clientTime, 
                                                    clientIP, 
                                                    clientOSUser,
                                                    orgId);
        return new com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn(serverTimestamp, status);
    }

    @Override
    public com.mitebex.apex.web.soap.DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp, 
            String clientIP, String clientOSUser, String company, String teamName)
    {
        String methodName = "DeleteDynamicTeam";
        SoapReturnStatus status = null;
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        status = webServiceHelper.validateCompany(company);
        
        if (status == null)
        {
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        }
        
        if (status == null && webServiceUser == null) 
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DYNAMIC_TEAM.getFormattedName())) 
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
            && clientTime == null) 
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
  
        DynamicTeam dynamicTeam = null;
        if (status == null)
        {
            Collection<DynamicTeam> dynamicTeams = webServiceHelper.dynamicTeamService.getDynamicTeams(organization);
            if (!dynamicTeams.isEmpty()) {
                Iterator<DynamicTeam> iterator = dynamicTeams.iterator();
                while (iterator.hasNext()) {
                    DynamicTeam eachDynamicTeam = iterator.next();
                    if (eachDynamicTeam.getTargetName().equalsIgnoreCase(teamName)) {
                        dynamicTeam = eachDynamicTeam;
                        break;
                    }
                }
            }
            if (dynamicTeam == null) {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
        }
        
        if (status == null) 
        {
            try {
                webServiceHelper.dynamicTeamService.deleteDynamicTeam(dynamicTeam);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                                                    user, 
                                                    "DeleteDynamicTeam", 
                                                    (SoapReturnStatus)status, 
                                                    clientTime, 
                                                    clientIP, 
                                                    clientOSUser,
                                                    orgId);
        return new com.mitebex.apex.web.soap.DeleteDynamicTeamReturn(serverTimestamp, status);
    }

    @Override
    public com.mitebex.apex.web.soap.FindEventsReturn FindUpdatedEvents(
            String user, 
            String password, 
            String clientTimestamp,
            String clientIP, 
            String clientOSUser, 
            String company, 
            com.mitebex.apex.web.soap.UpdatedEventsSearchParameters searchParameters) {
        
        String methodName = "FindUpdatedEvents";
        SoapReturnStatus status = null;
        List<Event> eventList = new ArrayList<Event>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try{
        
        status = webServiceHelper.validateCompany(company);
        
        if (status == null)
        {
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);
            clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        }
        
        if (status == null && webServiceUser == null) 
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_UPDATED_EVENTS.getFormattedName())) 
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)
            && clientTime == null) 
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
  
        if (status == null) 
        {
            status = webServiceHelper.checkFindUpdatedEventsParameters(searchParameters);
        } 

        if (status == null) 
        {
            Date startDate = webServiceHelper.getDateFromString(searchParameters.getStartDate());
            Date endDate = webServiceHelper.getDateFromString(searchParameters.getEndDate());
            
            List<SearchCriterion> searchList = null;
            //if incidentIdentifier is not empty, add this to the search list
            if (searchParameters.getIncidentIdentifier() != null && !searchParameters.getIncidentIdentifier().isEmpty())
            {
                searchList = new ArrayList<>();
                SearchCriterion incidentIdCriterion = new BasicSearchCriterionImpl();
                incidentIdCriterion.setSearchFieldName("incidentId");
                incidentIdCriterion.setOperator(SearchType.EQUALS);
                incidentIdCriterion.setValue(searchParameters.getIncidentIdentifier());
                incidentIdCriterion.setIsCaseInsensitive(false);
                searchList.add(incidentIdCriterion);
            }
                
            List<Date> dateList = new ArrayList<>();
            if (startDate != null)
            {
                dateList.add(startDate);
            } 
            if (endDate != null) 
            {
                dateList.add(endDate);
            }
            else
            {
                dateList.add(new Date());
            }
    
            TimeZone timezone = webServiceHelper.organizationService.getOrgTimeZoneByOrgIdName(webServiceUser.getOrganization().getId(), "GMT").getTimeZone();
            
            // get Event Page, add all the events to the event list and filter their string data
            EventDAO.EventsPage eventPage = webServiceHelper.getPageOfEventActivity(organization.getId(), searchList, dateList, "creationDate", true, timezone, 1, 10000);
            eventList.addAll(eventPage.getEvents());
            for (Event event : eventList) {
                event.filterStringData();
            }
        }
            
        if (status == null) 
        {
            if (eventList.size() == 0) {
                status = SoapReturnStatus.EMPTY_RESULT_SET;
            } else {
                status = SoapReturnStatus.OK;
            }
            
        }
        } catch (Exception e)
        {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                user, 
                "FindUpdatedEvents", 
                (SoapReturnStatus)status, 
                clientTime, 
                clientIP, 
                clientOSUser,
                orgId);
        
        return new com.mitebex.apex.web.soap.FindEventsReturn(serverTimestamp, status, eventList);
    }

    @Override
    public com.mitebex.apex.web.soap.FindPersonNotificationsReturn FindPersonNotifications(
            String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters searchParameters) {
        
        String methodName = "FindPersonNotifications";
        SoapReturnStatus status = null;
        SoapPersonNotificationList notificationList = new SoapPersonNotificationList();
        List<SoapFindPersonNotification> notifications = new ArrayList<SoapFindPersonNotification>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try {
            status = webServiceHelper.validateCompany(company);
            
            if (status == null)
            {
                webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
                organization = webServiceHelper.organizationService.getOrganizationByName(company);
                clientTime = webServiceHelper.getDateFromString(clientTimestamp);
            }
            
            if (status == null && webServiceUser == null) 
            {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
            
            if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSON_NOTIFICATIONS.getFormattedName())) 
            {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
            
            if (status == null && !StringUtility.isEmptyString(clientTimestamp)
                && clientTime == null) 
            {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
      
            if (status == null) 
            {
                status = webServiceHelper.checkFindPersonNotificationsSearchParameters(searchParameters);
            }
            
            // Date range is optional; a missing end date defaults to now.
            if (status == null) {
                
                Date startDate = webServiceHelper.getDateFromString(searchParameters.getStartDate());
                Date endDate = webServiceHelper.getDateFromString(searchParameters.getEndDate());
                List<Date> dateList = new ArrayList<>();
                if (startDate != null) {
                    dateList.add(startDate);
                } 
                if (endDate != null) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                TimeZone timezone = webServiceHelper.organizationService.getTimeZoneByName("GMT");
                
                // Get Event Page for the date range and collect person notifications from each event's source notifications.
                EventDAO.EventsPage eventPage = webServiceHelper.getPageOfEventActivity(organization.getId(), dateList, "creationDate", true, timezone, 1, 10000);
                if (eventPage != null) {
                    for (Event event : eventPage.getEvents()) {
                        Set<SourceNotification> sourceNots = webServiceHelper.eventService.getEvent(event.getId()).getSourceNotifications();
                        for (SourceNotification sourceNot : sourceNots) {
                            webServiceHelper.fillPersonNotificationList( sourceNot, startDate, endDate, notifications);
                        }
                    }
                }
            }
                
            if (status == null) {
                if (notifications.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                    SoapFindPersonNotification[] not = new SoapFindPersonNotification[0];
                    notificationList.setPersonNotification(notifications.toArray(not));
                }
                
            }
        } catch (Exception e) {
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(
                user, 
                "FindPersonNotifications", 
                (SoapReturnStatus)status, 
                clientTime, 
                clientIP, 
                clientOSUser,
                orgId);
        
        return new com.mitebex.apex.web.soap.FindPersonNotificationsReturn(serverTimestamp, status, notificationList);
    }

	@Override
	public FindDeviceNotificationsReturn FindDeviceNotifications(String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company,
			FindDeviceNotificationsSearchParameters searchParameters) {

		String methodName = "FindDeviceNotifications";
		SoapReturnStatus status = null;
		SoapDeviceNotificationList notificationList = new SoapDeviceNotificationList();
		List<SoapFindDeviceNotification> notifications = new ArrayList<SoapFindDeviceNotification>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		Date clientTime = null;
		try {
			status = this.webServiceHelper.validateCompany(company);
			if (status == null) {
				webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
				// The organization and client time are resolved even when authentication fails, so
				// that the audit entry below can still record them.
				organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
				clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
			}
			if (status == null && webServiceUser == null) {
				status = SoapReturnStatus.AUTHENTICATION_ERROR;
			}
			// webServiceUser cannot be null here, because a null user has already set
			// AUTHENTICATION_ERROR and short-circuits this test.
			if (status == null
					&& webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_NOTIFICATIONS
							.getFormattedName())) {
				status = SoapReturnStatus.SERVICE_DENIED;
			}
			// An empty client timestamp is accepted and audited as null; only a non-empty value
			// that fails to parse is rejected.
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			}
			if (status == null) {
				status = this.webServiceHelper.checkFindDeviceNotificationsSearchParameters(searchParameters);
			}

			// Getting actual result
			if (status == null) {
				Date startDate = this.webServiceHelper.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.webServiceHelper.getDateFromString(searchParameters.getEndDate());

				// The list holds the start date if one is given, then the end date, defaulting to
				// the current time. It has one element when no start date is sent.
				List<Date> dateList = new ArrayList<Date>();
				if (startDate != null) {
					dateList.add(startDate);
				}
				if (endDate != null) {
					dateList.add(endDate);
				}
				else {
					dateList.add(new Date());
				}

				Set<Long> notificationIds = this.webServiceHelper.soapEventDAO.getUpdatedDeviceNotifications(organization
						.getName(), dateList);

				DeviceNotification notification;
				for (Long notificationId : notificationIds) {
					notification = this.webServiceHelper.notificationService.getDeviceNotification(notificationId);
					// Only notifications whose delivery status matches the requested state are
					// returned.
					if (this.webServiceHelper.isDeliveryStatusMatch(notification.getDeliveryStatus(), searchParameters
							.getState())) {
						notifications.add(new SoapFindDeviceNotification(notification));
					}
				}
			}

			if (status == null) {
				// A successful search with no matches reports EMPTY_RESULT_SET rather than OK and
				// leaves the list unset.
				if (notifications.size() == 0) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
				else {
					status = SoapReturnStatus.OK;

					// A zero-length array only supplies the element type; toArray allocates one of
					// the right size.
					SoapFindDeviceNotification[] not = new SoapFindDeviceNotification[0];
					notificationList.setDeviceNotification(notifications.toArray(not));
				}
			}

		}
		catch (Exception e) {
			// Any exception, including one thrown partway through collecting results, becomes a
			// single generic status. The list is set only as the last step, so it stays empty.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		// orgId stays null when the company was invalid or not found.
		if (organization != null) {
			orgId = organization.getId();
		}

		// The audit entry is written for every call, successful or not. It sits outside the try,
		// so a failure here propagates to the caller.
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);

		return new FindDeviceNotificationsReturn(serverTimestamp, status, notificationList);
	}

	@Override
	public FindResponsesReturn FindResponses(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, FindResponsesSearchParameters searchParameters) {

		String methodName = "FindResponses";
		SoapReturnStatus status = null;
		SoapResponseList responseList = new SoapResponseList();
		List<SoapFindResponse> responses = new ArrayList<SoapFindResponse>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		Date clientTime = null;
		try {
			status = this.webServiceHelper.validateCompany(company);
			if (status == null) {
				webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
				organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
				clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
			}
			if (status == null && webServiceUser == null) {
				status = SoapReturnStatus.AUTHENTICATION_ERROR;
			}
			if (status == null
					&& webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_RESPONSES.getFormattedName())) {
				status = SoapReturnStatus.SERVICE_DENIED;
			}
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			}
			if (status == null) {
				status = this.webServiceHelper.checkFindResponsesSearchParameters(searchParameters);
			}

			// Getting actual result
			if (status == null) {
				Date startDate = this.webServiceHelper.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.webServiceHelper.getDateFromString(searchParameters.getEndDate());

				List<Date> dateList = new ArrayList<Date>();
				if (startDate != null) {
					dateList.add(startDate);
				}
				if (endDate != null) {
					dateList.add(endDate);
				}
				else {
					dateList.add(new Date());
				}

				// Only the first page of up to 10000 events is searched
				TimeZone timezone = this.webServiceHelper.organizationService.getTimeZoneByName("GMT");
				EventDAO.EventsPage eventPage = this.webServiceHelper.getPageOfEventActivity(organization.getId(), dateList,
						"creationDate", true, timezone, 1, 10000);

				// A null page is treated as no events and yields EMPTY_RESULT_SET.
				if (eventPage != null) {
					for (Event event : eventPage.getEvents()) {
						// Each event is reloaded by id to obtain its source notifications.
						Set<SourceNotification> sourceNots = this.webServiceHelper.eventService.getEvent(event.getId())
								.getSourceNotifications();
						for (SourceNotification sourceNot : sourceNots) {
							// responses is passed in to be filled, and the start and end dates are
							// checked again for each notification.
							this.webServiceHelper.fillResponseNotificationList(sourceNot, startDate, endDate, responses);
						}
					}
				}
			}

			if (status == null) {
				if (responses.size() == 0) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
				else {
					status = SoapReturnStatus.OK;

					SoapFindResponse[] resp = new SoapFindResponse[0];
					responseList.setResponse(responses.toArray(resp));
				}
			}

		}
		catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);

		return new FindResponsesReturn(serverTimestamp, status, responseList);
	}
}
