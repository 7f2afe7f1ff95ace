package com.mitebex.apex.web.services;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.apia.InboundAPXMLService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.dao.SoapEventDAO;
import com.mitebex.apex.web.dao.SoapSubscriptionDAO;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.WebServiceAuditImpl;
import com.mitebex.apex.model.WebServiceAuthentication;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.web.soap.DeleteEventReturn;
import com.mitebex.apex.web.soap.DeleteIncidentReturn;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateSystemException;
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
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.ResumeEventReturn;
import com.mitebex.apex.web.soap.SoapAttribute;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPerson;
import com.mitebex.apex.web.soap.SuspendEventReturn;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;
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
import net.fortuna.ical4j.model.Period;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.devices.DeviceType;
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
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.web.soap.AddDeviceReturn;
import com.mitebex.apex.web.soap.DeviceParameters;
import com.mitebex.apex.web.soap.FindPriorityThresholdsReturn;
import com.mitebex.apex.web.soap.FindUserServiceProviderReturn;
import com.mitebex.apex.web.soap.SoapBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapDeviceUtil;
import com.mitebex.apex.web.soap.SoapEmailDevice;
import com.mitebex.apex.web.soap.SoapGenericDevice;
import com.mitebex.apex.web.soap.SoapIMDevice;
import com.mitebex.apex.web.soap.SoapNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapTextPagerDevice;
import com.mitebex.apex.web.soap.SoapTextPhoneDevice;
import com.mitebex.apex.web.soap.SoapVoiceDevice;
import com.mitebex.apex.web.soap.UserServiceProviderSearchParameters;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.FindDevicesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.UpdateDeviceReturn;
import com.mitebex.apex.web.soap.ValidateDeviceReturn;
import java.util.HashMap;
import java.util.Locale;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.SoapSearchCriteria;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import java.util.HashSet;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.FindPhoneLoginReturn;
import com.mitebex.apex.web.soap.OrderDevicesReturn;
import com.mitebex.apex.web.soap.SoapOrderDevice;
import com.mitebex.apex.web.soap.SoapOrderDevices;
import com.mitebex.apex.web.soap.SoapPhoneCredentials;
import com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn;
import java.util.Collections;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.QuerySubscriptionReturn;
import com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters;
import com.mitebex.apex.web.soap.SoapPredicatesParameter;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.SubscriptionRecipientImpl;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.SoapListPredicateParameter;
import com.mitebex.apex.web.soap.SoapListPredicateValue;
import com.mitebex.apex.web.soap.SoapSubscriptionTimeframe;
import com.mitebex.apex.web.soap.SoapTextPredicate;
import com.mitebex.apex.web.view.time.RecurringSubscriptionScheduleView;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentImpl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRuleType;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.web.soap.DayOfMonthHoliday;
import com.mitebex.apex.web.soap.DayOfWeekHoliday;
import com.mitebex.apex.web.soap.FindHolidaysReturn;
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.Holidays;
import com.mitebex.apex.web.soap.OneTimeHoliday;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.Map;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.web.soap.CustomAttributes;
import com.mitebex.apex.web.soap.CustomFields;
import com.mitebex.apex.web.soap.DeleteUserReturn;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventStatusList;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.QueryUserReturn;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapFindCustomField;
import com.mitebex.apex.web.soap.SoapFindSupervisor;
import com.mitebex.apex.web.soap.SoapQueryUser;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.WebUserLogin;
import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.web.soap.AddUserReturn;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapUserService;
import com.mitebex.apex.attributes.AttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LDAPCredential;
import com.mitebex.apex.model.LDAPCredentialImpl;
import com.mitebex.apex.model.NativeCredential;
import com.mitebex.apex.model.NativeCredentialImpl;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.web.soap.SoapCustomAttributeList;
import com.mitebex.apex.web.soap.UpdateUserReturn;
import com.mitebex.apex.model.RecipientImpl;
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
import com.mitebex.apex.web.soap.DeleteCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn;
import com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList;
import com.mitebex.apex.web.soap.integrationAgent.APXMLService;
import com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList;
import com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn;
import com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.SoapOverrideDeviceTypes;
import com.mitebex.apex.web.soap.SoapPredicateName;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSubscriptionDefaults;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import java.util.TreeSet;
import com.mitebex.apex.web.soap.AddCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.SoapDayOfMonth;
import com.mitebex.apex.web.soap.SoapDayOfWeek;
import com.mitebex.apex.web.soap.SoapHolidayDetail;
import com.mitebex.apex.web.soap.SoapHolidayFrequency;
import com.mitebex.apex.web.soap.SoapOneTimeOnly;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.model.CustomFieldImpl;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn;
import com.mitebex.apex.web.soap.CustomFieldValue;
import com.mitebex.apex.web.soap.ImportScriptPackagesReturn;
import com.mitebex.apex.web.soap.SoapAttributes;
import com.mitebex.apex.web.soap.SoapCategory;
import com.mitebex.apex.web.soap.SoapClusterList;
import com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter;
import com.mitebex.apex.web.soap.UpdateCompanyReturn;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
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
import com.mitebex.apex.web.soap.PredicateDetails;
import com.mitebex.apex.web.soap.SoapFindPersonNotification;
import com.mitebex.apex.web.soap.SoapPersonNotificationList;
import com.mitebex.apex.web.soap.UpdatedEventsSearchParameters;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.web.soap.FindDeviceNotificationsReturn;
import com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindResponsesReturn;
import com.mitebex.apex.web.soap.FindResponsesSearchParameters;
import com.mitebex.apex.web.soap.SoapDeviceNotificationList;
import com.mitebex.apex.web.soap.SoapFindDeviceNotification;
import com.mitebex.apex.web.soap.SoapFindResponse;
import com.mitebex.apex.web.soap.SoapResponseList;
import java.util.StringTokenizer;

/**
 * Collaborators are mostly protected so subclasses can use them. licenseComponentRegistry and
 * scriptPackageService are private and are not visible to subclasses.
 *
 * Implementation of the TelviRoWebService interface.
 *
 * Every operation runs the same chain of steps: company validation (plus a license check in the
 * first two), authentication, the per-request permission check, client timestamp parsing,
 * request-specific checks, the work itself inside a try, and then an audit event. A null
 * returnStatus means no error so far. Each later check is guarded by it, so the first failure is
 * kept and is the status audited and returned.
 *
 * SOAP entry points share one pattern: status stays null while every check passes, each later
 * check runs only while it is still null, so the first failure decides the result, and every call
 * ends in an audit event whatever the outcome.
 *
 * SOAP endpoints that query, delete and update subscriptions. Each one runs the same chain:
 * company check, default-organization fallback, authentication, per-operation denial, client
 * timestamp, then the work inside a try. The status stays null until a step fails; every later
 * step is guarded by status == null, so the first failure is the one reported. An audit event is
 * written on every normal return, success or failure.
 *
 * This class serves the SOAP operations. Each operation resolves the company, authenticates the
 * caller, checks whether the operation is denied to that caller, validates the client timestamp
 * and then does its work. Every call, whether it succeeds or fails, ends with an audit row, and
 * the reply carries the server timestamp and status from that row.
 *
 * Each operation authenticates on every call and then runs a chain of checks. The first failing
 * check sets status, and every later step is skipped by its status == null guard. One audit event
 * is always written before returning, so failed calls are audited too.
 *
 * SOAP endpoint that adds or updates a coverage schedule of a group. Both operations record an
 * audit event with the final status, whatever the outcome.
 *
 * Each operation runs its checks in a fixed order, keeps the first failing status, and writes one
 * audit event per call before returning.
 *
 * Each SOAP operation validates in a fixed order, does its work only when every check passed, and
 * always records an audit event with the final status.
 * @see com.mitebex.apex.web.services.TelviRoWebService
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    private final int maxRetry = 10;
    protected final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";
    /**
     * Matches times such as "3/7/2024 9:05:00 pm". Month, day and hour take one or two digits,
     * minutes and seconds exactly two, and the year two to four. The am/pm marker is accepted in
     * any case. The pattern has no anchors, so matches() checks the whole string while find() also
     * accepts it inside longer text.
     */
    protected final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is a fixed day length in milliseconds, not a
     * calendar day.
     */
    private static final long ONE_DAY_IN_MILLISECOND = 86400000;

    protected PersonService personService;
    protected EventService eventService;
    protected NotificationService notificationService;
    protected AuthenticationService authenticationService;
    protected CustomService customService;
    protected GroupService groupService;
    protected WebServiceAuditService webServiceAuditService;
    protected WebServiceUserService webServiceUserService;
    protected AuditDAO auditDAO;
    protected TelviRoWebServiceUtility serviceUtility;
    protected DynamicTeamService dynamicTeamService;
    protected ReplacementService replacementService;
    protected UserMessageService userMessageService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected ClusterService clusterService;
    protected DeviceService deviceService;
    protected MessageService apiaMessageService;
    protected ServiceProviderService serviceProviderService;
    protected IntegrationManagementService integrationManagementService;
    protected AccessService accessService;
    /**
     * In this class it is only consulted to decide whether an empty company name falls back to the
     * default organization.
     */
    private LicenseComponentRegistry licenseComponentRegistry;
    protected ArchiveService archiveService;
    protected TeamService teamService;
    protected InboundAPXMLService inboundAPXMLService;
    protected HolidayService holidayService;
    private ScriptPackageService scriptPackageService;
    protected SoapSubscriptionDAO soapSubscriptionDAO;
    protected SoapEventDAO soapEventDAO;

	/**
	 * Holds one static join point descriptor per listed method execution. All of them are built once,
	 * during class initialization. Each descriptor records the join point kind, the method signature
	 * as text, and a source line number.
	 */
	// Static join point descriptors for the woven method executions
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_10;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_11;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_12;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_13;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_14;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_15;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_16;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_17;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_18;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_19;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_20;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_21;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_22;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_23;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_24;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_25;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_26;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_27;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_28;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_29;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_30;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_31;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_32;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_33;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_34;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_35;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_36;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_37;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_38;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_39;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_4;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_40;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_41;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_42;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_43;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_44;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_45;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_46;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_47;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_48;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_49;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_5;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_50;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_51;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_52;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_53;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_54;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_55;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_56;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_57;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_58;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_59;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_6;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_60;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_61;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_62;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_63;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_64;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_65;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_66;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_67;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_68;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_69;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_70;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_71;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_72;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_73;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_74;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_75;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_76;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_77;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_78;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_79;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_80;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_81;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_82;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_83;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_7;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_8;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_9;

	static {
		// Class.forName throws the checked ClassNotFoundException. A static initializer cannot
		// declare checked exceptions, so the whole build sits inside a try.
		try {
			// The Factory receives the source file name and the class. The file name is what each
			// descriptor's source location reports. Calling Class.forName on the class whose own
			// initializer is running returns the same Class object without re-running this block,
			// because the current thread already holds its initialization. The name is a string,
			// so a rename or package move that skips this literal fails at class initialization,
			// not at compile time.
			Factory factory = new Factory("TelviRoWebServiceImpl.java", Class.forName("com.mitebex.apex.web.services.TelviRoWebServiceImpl"));
			// makeESJP takes the kind, the signature and a line number. makeMethodSig takes, in
			// order: modifiers, method name, declaring type, parameter types, parameter names,
			// exception types and return type. Type and name lists are colon-terminated, and an
			// empty string means the list has no entries. Here one String parameter gives
			// "java.lang.String:" and "dateString:". The final number is the line the source
			// location reports for this join point, so it must follow the method if the method
			// moves.
			ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("4", "getDateFromString", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:", "dateString:", "", "java.util.Date"), 328);
			// The type and name lists must pair one to one, because position n in each describes
			// the same parameter. Here there is one type and one name.
			ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "validateCompany", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:", "company:", "", "com.mitebex.apex.web.soap.SoapReturnStatus"), 349);
			// This is the only entry with a non-empty exception list. Nested types use their
			// binary names with '$' (TelviRoWebServiceImpl$ValidateException,
			// TelviRoWebServiceImpl$ValidateReturn). A dotted form would not name the same
			// class. The four types pair with user, password, clientTimestamp and company.
			ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("4", "validate", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:company:", "com.mitebex.apex.web.services.TelviRoWebServiceImpl$ValidateException:", "com.mitebex.apex.web.services.TelviRoWebServiceImpl$ValidateReturn"), 374);
			// This is the first of the operations sharing a six-String prefix: user, password,
			// clientTimestamp, clientIP, clientOSUser, company. The operation's own arguments
			// follow. Here eventIdentifier is the boxed java.lang.Long, giving seven types and
			// seven names.
			ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.DeleteEventReturn"), 414);
			// Same prefix as DeleteEvent. The seventh argument is a String here, not a Long,
			// because the incident identifier is declared as text.
			ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteIncident", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:incidentIdentifier:", "", "com.mitebex.apex.web.soap.DeleteIncidentReturn"), 475);
			ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.QueryEventReturn"), 539);
			ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryIncident", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:incidentIdentifier:", "", "com.mitebex.apex.web.soap.QueryIncidentReturn"), 618);
			// The last parameter type is the fully qualified SOAP class. A short name would not
			// match the declared parameter type.
			ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.EventTokens:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventTokens:", "", "com.mitebex.apex.web.soap.AddEventReturn"), 679);
			ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "SuspendEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.SuspendEventReturn"), 817);
			ajc$tjp_9 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ResumeEvent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:", "", "com.mitebex.apex.web.soap.ResumeEventReturn"), 881);
			// Indices rise with the recorded line numbers (328 for index 0, up to 10157 for index
			// 81). Only the last two entries break that pattern.
			ajc$tjp_10 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPersons", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.PersonSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindPersonsReturn"), 945);
			ajc$tjp_11 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindGroups", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.GroupSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindGroupsReturn"), 1094);
			// This one has nine parameters. The two trailing ones are boxed java.lang.Boolean, so
			// a caller may pass null for them. The signature text must keep the boxed type to
			// match the declaration.
			ajc$tjp_12 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ListGroupMembers", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Boolean:java.lang.Boolean:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:includePersons:ignoreCoverages:", "", "com.mitebex.apex.web.soap.ListGroupMembersReturn"), 1217);
			ajc$tjp_13 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindTemporaryReplacements", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.TemporaryReplacementSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindTemporaryReplacementsReturn"), 1283);
			// The parameter names are copied as declared in the method, not derived from the type.
			// So "searchParameters" pairs with TemporaryReplacementDeleteCriteria here.
			ajc$tjp_14 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteTemporaryReplacement", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.TemporaryReplacementDeleteCriteria:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteTemporaryReplacementReturn"), 1349);
			// This has twelve parameters: the six-String prefix, then temporaryReplacementId
			// (Long), two Strings, allGroups (Boolean) and two timestamp Strings. The type and
			// name lists each hold twelve entries.
			ajc$tjp_15 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateTemporaryReplacement", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:java.lang.String:java.lang.String:java.lang.Boolean:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:temporaryReplacementId:replacementUser:group:allGroups:startTimestamp:endTimestamp:", "", "com.mitebex.apex.web.soap.UpdateTemporaryReplacementReturn"), 1416);
			// Unlike UpdateTemporaryReplacement, this one takes replacedUser and groupName, and it
			// has no Long identifier. It still has twelve entries per list.
			ajc$tjp_16 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddTemporaryReplacement", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Boolean:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:replacedUser:replacementUser:groupName:allGroups:startTimestamp:endTimestamp:", "", "com.mitebex.apex.web.soap.AddTemporaryReplacementReturn"), 1590);
			ajc$tjp_17 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindSubscriptions", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SubscriptionSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindSubscriptionsReturn"), 1733);
			// With no operation-specific argument, the lists stop at the shared six-String prefix.
			ajc$tjp_18 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindCountries", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindCountriesReturn"), 1800);
			ajc$tjp_19 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeleteDeviceSearchCriteria:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteDeviceReturn"), 1860);
			ajc$tjp_20 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindCompanyDeviceTypes", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindCompanyDeviceTypesReturn"), 1940);
			ajc$tjp_21 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindCompanyDeviceNames", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceNamesSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindCompanyDeviceNamesReturn"), 2003);
			ajc$tjp_22 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindUserServiceProvider", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.UserServiceProviderSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindUserServiceProviderReturn"), 2073);
			ajc$tjp_23 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPriorityThresholds", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindPriorityThresholdsReturn"), 2145);
			ajc$tjp_24 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:owner:device:", "", "com.mitebex.apex.web.soap.AddDeviceReturn"), 2204);
			// deviceIdentifier is the primitive "long", while the event operations use
			// "java.lang.Long". A signature's text distinguishes primitive from boxed, so each
			// entry must use exactly the declared form.
			ajc$tjp_25 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.DeviceParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:device:", "", "com.mitebex.apex.web.soap.UpdateDeviceReturn"), 2482);
			// Both device arguments are primitives, long and int, so neither can arrive as null.
			ajc$tjp_26 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ValidateDevice", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:int:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:validationCode:", "", "com.mitebex.apex.web.soap.ValidateDeviceReturn"), 2717);
			ajc$tjp_27 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindDevices", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindDevicesReturn"), 2797);
			// This is a private helper, not a service operation, so it lacks the client prefix.
			// The List appears as the raw "java.util.List" because generic arguments are not part
			// of the signature text.
			ajc$tjp_28 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "findRecipientByTargetName", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.util.List:", "targetName:joinFilter:", "", "com.mitebex.apex.model.Device"), 2896);
			ajc$tjp_29 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "InitiateDeviceValidation", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:", "", "com.mitebex.apex.web.soap.InitiateDeviceValidationReturn"), 2928);
			ajc$tjp_30 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:deviceTimeframe:", "", "com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn"), 3020);
			ajc$tjp_31 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.DeviceTimeframeParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:deviceIdentifier:deviceTimeframe:", "", "com.mitebex.apex.web.soap.AddDeviceTimeframeReturn"), 3161);
			// Ten parameters: the prefix, two Strings (name, description), then two SOAP
			// collection types for the search criteria and the supervisors.
			ajc$tjp_32 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddDynamicTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapSearchCriterias:com.mitebex.apex.web.soap.SoapSupervisorList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:name:description:searchCriterias:supervisors:", "", "com.mitebex.apex.web.soap.AddDynamicTeamReturn"), 3282);
			ajc$tjp_33 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindDeviceTimeframeReturn"), 3428);
			ajc$tjp_34 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteDeviceTimeframe", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn"), 3508);
			ajc$tjp_35 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "OrderDevices", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapOrderDevices:", "user:password:clientTimestamp:clientIP:clientOSUser:company:owner:devices:", "", "com.mitebex.apex.web.soap.OrderDevicesReturn"), 3591);
			ajc$tjp_36 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPhoneLogin", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:", "", "com.mitebex.apex.web.soap.FindPhoneLoginReturn"), 3695);
			ajc$tjp_37 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdatePhoneCredentials", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapPhoneCredentials:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:phoneCredentials:", "", "com.mitebex.apex.web.soap.UpdatePhoneCredentialsReturn"), 3762);
			// subscriptionDomainName comes before the search parameters, so it is the seventh of
			// eight entries in both lists.
			ajc$tjp_38 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QuerySubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.QuerySubscriptionSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:subscriptionDomainName:searchParameters:", "", "com.mitebex.apex.web.soap.QuerySubscriptionReturn"), 3840);
			ajc$tjp_39 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteSubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.DeleteSubscriptionReturn"), 3963);
			// Same primitive long identifier form as UpdateDevice, not the boxed Long used for
			// events.
			ajc$tjp_40 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateSubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:long:com.mitebex.apex.web.soap.SoapSubscriptionParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:subscriptionIdentifier:subscription:", "", "com.mitebex.apex.web.soap.UpdateSubscriptionReturn"), 4076);
			ajc$tjp_41 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddSubscription", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapSubscriptionParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:subscriptionDomainName:subscription:", "", "com.mitebex.apex.web.soap.AddSubscriptionReturn"), 4464);
			ajc$tjp_42 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindWhoIsOnDuty", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Boolean:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:startDate:endDate:includeRecipientDetails:", "", "com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn"), 4691);
			// This does not follow the shared prefix. The list starts user, password, company and
			// has no clientTimestamp, clientIP or clientOSUser. allowsDirectESR is the primitive
			// "boolean". It takes ten parameters in total.
			ajc$tjp_43 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "RegisterIntegrationAgent", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService:", "user:password:company:name:url:agentStatus:heartbeatInterval:agentPassword:allowsDirectESR:services:", "", "com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn"), 4794);
			// This is a private String helper with a single parameter. Its line (4936) sits ten
			// lines before getDayPositionName, so the two helpers are adjacent.
			ajc$tjp_44 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "getMonthName", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:", "month:", "", "java.lang.String"), 4936);
			// The single parameter is a primitive int. It is named position.
			ajc$tjp_45 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "getDayPositionName", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "int:", "position:", "", "java.lang.String"), 4946);
			// Another operation with only the shared prefix and no extra arguments.
			ajc$tjp_46 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindHolidays", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:", "", "com.mitebex.apex.web.soap.FindHolidaysReturn"), 4965);
			ajc$tjp_47 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindEvents", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.EventSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventSearchParameters:", "", "com.mitebex.apex.web.soap.FindEventsReturn"), 5129);
			// This is the first of the user operations that take a targetName String as the
			// seventh argument.
			ajc$tjp_48 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:", "", "com.mitebex.apex.web.soap.QueryUserReturn"), 5371);
			ajc$tjp_49 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:", "", "com.mitebex.apex.web.soap.DeleteUserReturn"), 5494);
			ajc$tjp_50 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapPersonParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:person:", "", "com.mitebex.apex.web.soap.AddUserReturn"), 5627);
			ajc$tjp_51 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateUser", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapPersonParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:targetName:person:", "", "com.mitebex.apex.web.soap.UpdateUserReturn"), 5805);
			ajc$tjp_52 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:", "", "com.mitebex.apex.web.soap.QueryGroupReturn"), 6397);
			ajc$tjp_53 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:", "", "com.mitebex.apex.web.soap.DeleteGroupReturn"), 6456);
			ajc$tjp_54 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapGroupParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:group:", "", "com.mitebex.apex.web.soap.AddGroupReturn"), 6519);
			ajc$tjp_55 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateGroup", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapGroupParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:group:", "", "com.mitebex.apex.web.soap.UpdateGroupReturn"), 6616);
			ajc$tjp_56 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapTeam:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:team:", "", "com.mitebex.apex.web.soap.AddTeamReturn"), 6731);
			ajc$tjp_57 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapTeam:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:teamName:team:", "", "com.mitebex.apex.web.soap.UpdateTeamReturn"), 6895);
			ajc$tjp_58 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:team:", "", "com.mitebex.apex.web.soap.DeleteTeamReturn"), 7017);
			// eventIdentifier is a boxed Long here too, followed by a reportType String. That
			// gives eight entries.
			ajc$tjp_59 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "QueryEventAuditTrail", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Long:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventIdentifier:reportType:", "", "com.mitebex.apex.web.soap.QueryEventAuditTrailReturn"), 7101);
			ajc$tjp_60 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteCoverage", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:coverageName:", "", "com.mitebex.apex.web.soap.DeleteCoverageReturn"), 7182);
			ajc$tjp_61 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateCoverage", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCoverageParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:coverageName:coverage:", "", "com.mitebex.apex.web.soap.UpdateCoverageReturn"), 7251);
			ajc$tjp_62 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCoverage", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCoverageParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:groupName:coverage:", "", "com.mitebex.apex.web.soap.AddCoverageReturn"), 7508);
			ajc$tjp_63 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteCustomHoliday", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:holiday:", "", "com.mitebex.apex.web.soap.DeleteCustomHolidayReturn"), 7761);
			ajc$tjp_64 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteEventDomainPredicate", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:eventDomain:predicate:", "", "com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn"), 7833);
			ajc$tjp_65 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "SubmitAPXML", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:messages:", "", "com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn"), 7916);
			// agentId sits between clientOSUser and company, so this list departs from the shared
			// prefix order. The int maxNumReturned comes before the services list.
			ajc$tjp_66 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ReceiveAPXML", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:int:com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList:", "user:password:clientTimestamp:clientIP:clientOSUser:agentId:company:maxNumReturned:services:", "", "com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn"), 7994);
			// Eleven parameters: the prefix, a domain String, then four SOAP types in the declared
			// order.
			ajc$tjp_67 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddSubscriptionDomain", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails:com.mitebex.apex.web.soap.SoapResponseChoices:com.mitebex.apex.web.soap.SoapPredicateNames:com.mitebex.apex.web.soap.SoapRoleList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:domain:subscriptionDomain:responseChoices:predicates:roles:", "", "com.mitebex.apex.web.soap.AddSubscriptionDomainReturn"), 8055);
			// Ten parameters. name and holiday are Strings before the two SOAP holiday types.
			ajc$tjp_68 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCustomHoliday", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapHolidayDetail:com.mitebex.apex.web.soap.SoapHolidayFrequency:", "user:password:clientTimestamp:clientIP:clientOSUser:company:name:holiday:holidayDetails:holidayFrequency:", "", "com.mitebex.apex.web.soap.AddCustomHolidayReturn"), 8373);
			// This is a private validator taking a single SOAP parameter. It returns the same
			// SoapReturnStatus type as validateCompany.
			ajc$tjp_69 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "validateDayOfMonth", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "com.mitebex.apex.web.soap.SoapDayOfMonth:", "dayOfMonth:", "", "com.mitebex.apex.web.soap.SoapReturnStatus"), 8593);
			ajc$tjp_70 = factory.makeESJP("method-execution", factory.makeMethodSig("2", "validateOneTimeOnly", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "com.mitebex.apex.web.soap.SoapOneTimeOnly:", "oneTimeOnly:", "", "com.mitebex.apex.web.soap.SoapReturnStatus"), 8696);
			ajc$tjp_71 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteCompanyCustomAttributes", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:category:", "", "com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn"), 8758);
			ajc$tjp_72 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCompanyCustomAttributes", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCategory:", "user:password:clientTimestamp:clientIP:clientOSUser:company:category:", "", "com.mitebex.apex.web.soap.AddCompanyCustomAttributesReturn"), 8837);
			// Twelve parameters. company, oldCompany and newCompany are separate Strings, so their
			// positions in the name list carry the meaning.
			ajc$tjp_73 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "UpdateCompany", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapClusterList:", "user:password:clientTimestamp:clientIP:clientOSUser:company:oldCompany:newCompany:description:state:callInNumber:clusters:", "", "com.mitebex.apex.web.soap.UpdateCompanyReturn"), 8925);
			ajc$tjp_74 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddCompanyCustomFields", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.SoapCompanyCustomFieldParameter:", "user:password:clientTimestamp:clientIP:clientOSUser:company:customField:", "", "com.mitebex.apex.web.soap.AddCompanyCustomFieldsReturn"), 9049);
			// companyName is the third entry here, ahead of clientTimestamp. This differs from the
			// prefix where company is sixth.
			ajc$tjp_75 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "ImportScriptPackages", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:companyName:clientTimestamp:clientIP:clientOSUser:scriptPackageExport:", "", "com.mitebex.apex.web.soap.ImportScriptPackagesReturn"), 9300);
			ajc$tjp_76 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "AddEventDomainPredicates", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.PredicateDetails:", "user:password:clientTimestamp:clientIP:clientOSUser:company:domain:predicateDetails:", "", "com.mitebex.apex.web.soap.AddEventDomainPredicatesReturn"), 9361);
			ajc$tjp_77 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "DeleteDynamicTeam", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:", "user:password:clientTimestamp:clientIP:clientOSUser:company:teamName:", "", "com.mitebex.apex.web.soap.DeleteDynamicTeamReturn"), 9505);
			// The return type is FindEventsReturn, the same as FindEvents. The two descriptors
			// differ by name, parameter type and line.
			ajc$tjp_78 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindUpdatedEvents", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.UpdatedEventsSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindEventsReturn"), 9581);
			ajc$tjp_79 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindPersonNotifications", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindPersonNotificationsReturn"), 9777);
			ajc$tjp_80 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindDeviceNotifications", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindDeviceNotificationsReturn"), 9969);
			ajc$tjp_81 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "FindResponses", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:com.mitebex.apex.web.soap.FindResponsesSearchParameters:", "user:password:clientTimestamp:clientIP:clientOSUser:company:searchParameters:", "", "com.mitebex.apex.web.soap.FindResponsesReturn"), 10157);
			// Both parameter lists and the exception list are empty, because this method takes no
			// arguments and declares nothing. "[I" is the JVM type descriptor for int[].
			ajc$tjp_82 = factory.makeESJP("method-execution", factory.makeMethodSig("1008", "$SWITCH_TABLE$com$mitebex$apex$model$location$OrganizationStatus", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "", "", "", "[I"), 72);
			// This records the same line (72) as the previous entry. The source location alone
			// cannot tell these two apart; only their names do.
			ajc$tjp_83 = factory.makeESJP("method-execution", factory.makeMethodSig("1008", "$SWITCH_TABLE$com$mitebex$apex$model$notifications$NotificationCategory", "com.mitebex.apex.web.services.TelviRoWebServiceImpl", "", "", "", "[I"), 72);
		} catch (Throwable th) {
			// Every failure, including Errors raised while building signatures, ends class
			// initialization. Ending this branch with a throw is what lets the compiler treat every
			// final field as definitely assigned.
			throw new ExceptionInInitializerError(th);
		}
	}

    private static int[] $SWITCH_TABLE$com$mitebex$apex$model$location$OrganizationStatus;


	public TelviRoWebServiceImpl() {
		super();
        serviceUtility = new TelviRoWebServiceUtility();

        personService = serviceUtility.getPersonService();
		eventService = serviceUtility.getEventService();
		notificationService = serviceUtility.getNotificationService();
		authenticationService = serviceUtility.getAuthenticationService();
		customService = serviceUtility.getCustomService();
		groupService = serviceUtility.getGroupService();
    	webServiceAuditService = serviceUtility.getWebServiceAuditService();
    	auditDAO = serviceUtility.getAuditDAO();
    	dynamicTeamService = serviceUtility.getDynamicTeamService();
    	replacementService = (ReplacementService)serviceUtility.getBean("webReplacementService");
    	clusterService = (ClusterService)serviceUtility.getBean("webClusterService");
    	userMessageService = (UserMessageService)serviceUtility.getBean("userMessageService");
    	subscriptionService = (SubscriptionService)serviceUtility.getBean("webSubscriptionService");
    	organizationService = (OrganizationService)serviceUtility.getBean("webOrganizationService");
    	deviceService = (DeviceService) serviceUtility.getBean("webDeviceService");
    	serviceProviderService = (ServiceProviderService)serviceUtility.getBean("webServiceProviderService");
    	integrationManagementService = (IntegrationManagementService)serviceUtility.getBean("webIntegrationManagementService");
    	accessService = (AccessService)serviceUtility.getBean("webAccessService");
        licenseComponentRegistry = (LicenseComponentRegistry)serviceUtility.getBean("licenseComponentRegistry");
        archiveService = (ArchiveService)serviceUtility.getBean("webArchiveService");
        teamService = (TeamService)serviceUtility.getBean("webTeamService");
        webServiceUserService = (WebServiceUserService)serviceUtility.getBean("webWebServiceUserService");
        apiaMessageService = (MessageService)serviceUtility.getBean("webApiaMessageService");
        inboundAPXMLService = (InboundAPXMLService)serviceUtility.getBean("webInboundAPXMLService");
        holidayService = (HolidayService)serviceUtility.getBean("webHolidayService");
        scriptPackageService = serviceUtility.getScriptPackageService();
        
        soapSubscriptionDAO = new SoapSubscriptionDAO();
        soapSubscriptionDAO.setSessionFactory((SessionFactory)serviceUtility.getBean("sessionFactory"));
        
        soapEventDAO = new SoapEventDAO();
        soapEventDAO.setSessionFactory((SessionFactory)serviceUtility.getBean("archiveSessionFactory"));
	}

	public TelviRoWebServiceImpl(PersonService personService,
			EventService eventService,
			NotificationService notificationService,
			AuthenticationService authenticationService,
			CustomService customService,
			GroupService groupService,
			WebServiceAuditService webServiceAuditService,
			AuditDAO auditDAO,
			DynamicTeamService dynamicTeamService,
			SubscriptionService subscriptionService,
			DeviceService deviceService,
			OrganizationService organizationService,
			UserMessageService userMessageService,
			ServiceProviderService serviceProviderService,
			ReplacementService replacementService,
			ScriptPackageService scriptPackageService
			) {
		this.personService = personService;
		this.eventService = eventService;
		this.notificationService = notificationService;
		this.authenticationService = authenticationService;
		this.customService = customService;
		this.groupService = groupService;
    	this.webServiceAuditService = webServiceAuditService;
    	this.auditDAO = auditDAO;
    	this.dynamicTeamService = dynamicTeamService;
    	this.subscriptionService = subscriptionService;
    	this.deviceService = deviceService;    	
    	this.organizationService = organizationService;
    	this.userMessageService = userMessageService;
    	this.serviceProviderService = serviceProviderService;
    	this.replacementService = replacementService;
    	this.scriptPackageService = scriptPackageService;
	}

	/**
	 * Convenience method to authenticate and get WebServiceUser
	 * @param user
	 * @param password
	 * @param companyName
	 * @return WebServiceUser
	 */
	protected WebServiceUser getAuthenticatedWebServiceUser(String user, String password, String companyName) {
		WebServiceUser webServiceUser = null;
		
		if(!StringUtility.isEmptyString(user) && !StringUtility.isEmptyString(password) &&
			!StringUtility.isEmptyString(companyName)) {
			WebServiceAuthentication auth = authenticationService.authenticateWebServiceLogin(user, password, companyName);
			if(auth.getAuthenticatedWebServiceUser() != null) {
				if(hasPermission(auth.getAuthenticatedWebServiceUser(), "ability.act.WebService")) {
					webServiceUser = auth.getAuthenticatedWebServiceUser();
				}
			}
		}
		
		return webServiceUser;
	}

	/**
	 * Check if the user has the specified permission
	 * @param webServiceUser
	 * @param permName
	 * @return boolean
	 */
	protected boolean hasPermission(WebServiceUser webServiceUser, String permName) {
		boolean valid = false;
		
		Iterator iter = webServiceUser.getAdministrativeGroups().iterator();
		while(iter.hasNext()) {
            AdministrativeGroup role = (AdministrativeGroup) iter.next();
            if (role.hasSystemPermission(permName)) {
            	valid = true;
            	break;
            }
        }
		return valid;
	}

	/**
	 * @param user
	 * @param methodName
	 * @param status
	 * @param clientTimestamp
	 * @param clientIP
	 * @param clientOSUser
	 * @param orgId
	 * @return Date
	 */
	protected Date addNewWebServiceAuditEvent(String user, String methodName, SoapReturnStatus status, Date clientTimestamp, String clientIP, String clientOSUser, Long orgId) {
		// Record empty user values as the string "NULL"
    	if(StringUtility.isEmptyString(user)) {
    		user = "NULL";
    	}
    	// Shorten values that are too long for the audit record.
    	if(user != null && user.length() > 100) {
    		user = user.substring(0, 97)+"...";
    	}
    	if(methodName != null && methodName.length() > 100) {
    		methodName = methodName.substring(0, 97)+"...";
    	}
    	if(clientIP != null && clientIP.length() > 30) {
    		clientIP = clientIP.substring(0, 27)+"...";
    	}
    	if(clientOSUser != null && clientOSUser.length() > 100) {
    		clientOSUser = clientOSUser.substring(0, 97)+"...";
    	}
    	
    	Date currentDate = Calendar.getInstance().getTime();
    	WebServiceAudit wsAudit = new WebServiceAuditImpl(currentDate, user, methodName, status.toString(), clientTimestamp, clientIP, clientOSUser, orgId);
    	webServiceAuditService.saveOrUpdateWebServiceAudit(wsAudit);
    	
    	return currentDate;
	}

	/**
	 * Check if the string is a date.
	 * @param dateString
	 * @return Date  
	 */
	protected Date getDateFromString(String dateString) {
		Date date = null;

		// Expected format: d/M/y h:m:s a
		if(dateString != null && dateString.matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)")){
			// Try to parse the date just to be sure something isn't odd in it (oct 45 for example)
			try {
                SimpleDateFormat formatter = new SimpleDateFormat();
                formatter.setLenient(false); // don't allow non-existent dates like February 31st
                formatter.applyPattern("d/M/y h:m:s a");
                // Parse as GMT
                formatter.setTimeZone( TimeZone.getTimeZone("GMT") );
                date = formatter.parse(dateString);
            } catch ( Exception e ) {
				// Can't parse the date, so treat it as not being a date
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            }
		}
		
		return date;
	}

	/**
	 * @param company
	 * @return SoapReturnStatus
	 */
	private SoapReturnStatus validateCompany(String company) {		
		try {
			organizationService.validateCompany(company);
			return null;
		} catch(TelviRoCompanyNotSpecifiedException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			return SoapReturnStatus.COMPANY_REQUIRED;
		} catch(TelviRoCompanyUnrecognizedException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			return SoapReturnStatus.COMPANY_DOES_NOT_EXIST;
		} catch(TelviRoCompanyInvalidStateException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			switch(e.getStatus()) {
			case MAINTENANCE:
				return SoapReturnStatus.COMPANY_UNDER_MAINTENANCE;
			case ASSIGNED:
				return SoapReturnStatus.COMPANY_ASSIGNED;					
			case TERMINATED:
				return SoapReturnStatus.COMPANY_TERMINATED;
			default:
				return SoapReturnStatus.INVALID_COMPANY;
			}
		}
	}

	protected ValidateReturn validate( String user, String password, String clientTimestamp, String company ) throws ValidateException {
		try
		{
			ValidateReturn response = new ValidateReturn();
			
			SoapReturnStatus status = this.validateCompany(company);

			if(status != null) // Validation failure
			{
				throw new ValidateException(status);
			}
			
			response.org = organizationService.validateCompany(company);
			response.user = this.getAuthenticatedWebServiceUser(user, password, response.org.getName());
			
			if(response.user==null) // Authentication failure
				throw new ValidateException(SoapReturnStatus.AUTHENTICATION_ERROR);
			
			// Validate the date format
			response.clientTimestamp = getDateFromString(clientTimestamp);
			if (response.clientTimestamp==null && !StringUtility.isEmptyString(clientTimestamp)) // Invalid client timestamp
				throw new ValidateException(SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, clientTimestamp);

			return response;

		} catch ( ValidateException e ) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
			ValidateException ex = e; throw ex;
		} catch(Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
            Exception ex = e;
            throw new ValidateException(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR, ex.getMessage());
		}
	}

	@Override
	public DeleteEventReturn DeleteEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {
		// Initialize our return and status variables
		SoapReturnStatus status = null;
		Date serverTimestamp = null;

		// Check to see if the company is legal, okay and exists.
		status = this.validateCompany( company.trim() );
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// If we are clear from the company concerns, proceed with the rest
		if( status == null )
		{
			// If we need to use the default
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
		
			organization = organizationService.getOrganizationByName(company);
		}
				
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT.getFormattedName())) {
        	status = SoapReturnStatus.SERVICE_DENIED;
        }
        
		Date clientTime = getDateFromString(clientTimestamp);
		if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
    	
		if(status == null) {
			try {
				Event event = eventService.getEvent(eventIdentifier);
				if(event == null) {
					status = SoapReturnStatus.UNKNOWN_EVENT;
				} else if(event.isTerminated()) {
					status = SoapReturnStatus.EVENT_ALREADY_DELETED;
				} else {
					eventService.sendDeleteEvent(eventIdentifier.longValue(), user);
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
				status = SoapReturnStatus.UNKNOWN_EVENT;
			}
			
		}	   

		Long orgId = null;
		if (organization != null) 
			orgId = organization.getId();

		serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteEvent", status, clientTime, clientIP, clientOSUser, orgId);
		return new DeleteEventReturn(serverTimestamp,status);
	}

	@Override
	public DeleteIncidentReturn DeleteIncident(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier)  {
		// Initialize our return and status variables
		SoapReturnStatus status = null;
		Date serverTimestamp = null;
		ArrayList<Long> ids = new ArrayList<Long>();

		// Check to see if the company is legal, okay and exists.
		status = this.validateCompany( company.trim() );
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if( status == null )
		{
			// If we need to use the default
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
		
			organization = organizationService.getOrganizationByName(company);
		}
				
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_INCIDENT.getFormattedName())) {
        	status = SoapReturnStatus.SERVICE_DENIED;
        }

		Date clientTime = getDateFromString(clientTimestamp);
		if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
    	
		if(status == null) {
			try {
			   List events = eventService.getEventsByIncidentId(incidentIdentifier);
			   for(Iterator t=events.iterator();t.hasNext();)
			   {
				   Event event=(Event)t.next();
				   eventService.sendDeleteEvent(event);
				   if ((event.getStatus() == EventStatus.ACTIVE) || (event.getStatus() == EventStatus.SUSPENDED))
					   ids.add(event.getId());
			   }
			   if (ids != null && ids.size()>0) {
				   status = SoapReturnStatus.OK;
			   } else {
			       status = SoapReturnStatus.UNKNOWN_INCIDENT;
			   }

			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_4);
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
			
		}	   

		Long orgId = null;
		if (organization != null) 
			orgId = organization.getId();

		serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteIncident", status, clientTime, clientIP, clientOSUser, orgId);
		return new DeleteIncidentReturn(serverTimestamp, status, ids);
	}

	@Override
	public QueryEventReturn QueryEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier)  {
		// Initialize our return and status variables
		SoapReturnStatus status = null;
		Date serverTimestamp = null;
		Event event = null;
		List auditEvents = new ArrayList();

		// Check to see if the company is legal, okay and exists.
		status = this.validateCompany( company.trim() );
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if( status == null )
		{
			// If we need to use the default
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
		
			organization = organizationService.getOrganizationByName(company);
		}
				
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT.getFormattedName())) {
        	status = SoapReturnStatus.SERVICE_DENIED;
        }

		Date clientTime = getDateFromString(clientTimestamp);
		if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
    	
		if(status == null) {
			try {
				event = archiveService.getEvent(eventIdentifier);
				if(event == null) 
					status = SoapReturnStatus.UNKNOWN_EVENT;
				else {
					// get the audit events for this message
					auditEvents = auditDAO.getProcessAuditEvents(event.getId());
					
				    status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
			
		}	   

		Long orgId = null;
		if (organization != null) 
			orgId = organization.getId();

		serverTimestamp = addNewWebServiceAuditEvent(user, "QueryEvent", status, clientTime, clientIP, clientOSUser, orgId);

		QueryEventReturn queryEventReturn = null;
		
		try {			
			queryEventReturn = new QueryEventReturn(serverTimestamp, status, event, auditEvents);
		} catch(HibernateSystemException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());
		} catch(org.hibernate.InstantiationException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());			
		}
		return queryEventReturn;
	}

    @Override
    public QueryIncidentReturn QueryIncident(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String incidentIdentifier) {
        SoapReturnStatus status = null;
        List events = new ArrayList();
        
        status = this.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_INCIDENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                events = this.eventService.getEventsByIncidentId(incidentIdentifier);

                if ((events != null) && (events.size() != 0)) {
                    status = SoapReturnStatus.OK;
                    
                } else {
                    status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
                
            } catch (Exception e) {               
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "QueryIncident", status, clientTime,
                clientIP, clientOSUser, orgId);
        
        return new QueryIncidentReturn(serverTimestamp, status, events);
    }

    @Override
    public AddEventReturn AddEvent(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, EventTokens eventTokens) {
        SoapReturnStatus status = null;
        Event event = null;
        
        status = this.validateCompany(company.trim());
        
        // COMPANY_ASSIGNED is not treated as an error for this operation
        if (status == SoapReturnStatus.COMPANY_ASSIGNED) {
            status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
	        webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
	        organization = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }

        Hashtable tokens = new Hashtable();
        if (status == null) {
            for (EventToken token : eventTokens.getEventToken()) {
                if (StringUtility.isEmptyString(token.getName())) {
                    status = SoapReturnStatus.EVENT_TOKEN_NAME_REQUIRED;
                    break;
                } else {
                    if (!StringUtility.isEmptyString(token.getValue())) {
                        tokens.put(token.getName(), token.getValue());
                    }
                }
            }
        }

        if (status == null) {
            long orgId = webServiceUser.getOrganization().getId();

            try {
                 
                event = this.eventService.createEvent();
                MessageTransformer messageTransformer = new MessageTransformer();
                
                event.setSender(webServiceUser.getTargetName());
                event.setCompanyId(orgId);
                event.setCompanyName(organization.getName());
                
                List recipients = new ArrayList();
                
                boolean hasIncedentId = false;
                if (tokens.containsKey("incident_id")) {
                    event.setIncidentId((String) tokens.get("incident_id"));
                    hasIncedentId = true;
                }
                
                Hashtable listTokens = messageTransformer.transformEventDataList(tokens); 
                Hashtable specialTokens = messageTransformer.extractSpecialData(listTokens);
                
                for(String key :(Set<String>) specialTokens.keySet()) {
                    event.getEventCommodity().addData(key, (String)specialTokens.get(key));
                   
                    if (key.equals("domain")) {
                        event.setDomainName((String)specialTokens.get(key));
                    }
                }
                
                messageTransformer.extractRecipientList(listTokens, recipients);
                event.getEventCommodity().addData("recipients", recipients);
                messageTransformer.removeSpecialDataKeys(listTokens);
                
                for (String key : (Set<String>) listTokens.keySet()) {
                    if (((List) listTokens.get(key)).size() == 1) {
                        event.getEventCommodity().addData(key, (String) ((List) listTokens.get(key)).get(0));
                    } else {
                        event.getEventCommodity().addData(key, (List) listTokens.get(key));
                    }
                }
                
                if ( !hasIncedentId ) {
                    event.setIncidentId(UUID.randomUUID().toString());
                }
                
                event.checkTokens();
                event = this.eventService.attachEvent(event);
                
                if (!hasIncedentId) {
                    event.setIncidentId("INCIDENT_ID-" + Long.toString(event.getId()));
                }
                
                eventService.persistEvent(event);
                notificationService.injectEventMessage(event);
                
                status = SoapReturnStatus.OK;

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddEvent", status,
                clientTime, clientIP, clientOSUser, orgId);
        
        if (event != null) {
            return new AddEventReturn(serverTimestamp, status, event.getId(), event.getIncidentId());
        } else {
            return new AddEventReturn(serverTimestamp, status, -1L, "-1");
        }
    }

    @Override
    public SuspendEventReturn SuspendEvent(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, Long eventIdentifier) {
        SoapReturnStatus status = this.hasExtendedLicensing();
        if (status == null) status = this.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.SUSPEND_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {               
            try {
                Event event = eventService.getEvent(eventIdentifier);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.ACTIVE) {
                    status = SoapReturnStatus.EVENT_NOT_ACTIVE;
                } else {
                    eventService.suspendEvent(eventIdentifier, user);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "SuspendEvent", status, 
                clientTime, clientIP, clientOSUser, orgId);

        return new SuspendEventReturn(serverTimestamp, status);
    }

    @Override
    public ResumeEventReturn ResumeEvent(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, Long eventIdentifier) {
        SoapReturnStatus status = this.hasExtendedLicensing();
        if (status == null) status = this.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.RESUME_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                Event event = eventService.getEvent(eventIdentifier);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.SUSPENDED) {
                    status = SoapReturnStatus.EVENT_NOT_SUSPENDED;
                } else {
                    eventService.resumeEvent(eventIdentifier, user);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, "ResumeEvent", status, 
                clientTime, clientIP, clientOSUser, orgId);

        return new ResumeEventReturn(serverTimestamp, status);
    }

    @Override
    public FindPersonsReturn FindPersons(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, PersonSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        Collection soapPersons = new ArrayList();
        
        status = this.validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSONS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            try {
                if (searchParameters != null) {
                    List attributes = new ArrayList();
                    List attributeIds = new ArrayList();
    
                    // get attribute id's from name/value soap attribute
                    if (searchParameters.getAttribute() != null) {
                        for (SoapAttribute soapAttribute : searchParameters.getAttribute()) {
                            Attribute attr = this.customService.getAttributeByCategoryAndValue(soapAttribute.getName(), soapAttribute.getValue());
    
                            if(attr == null) {
                                status = SoapReturnStatus.UNDEFINED_ATTRIBUTE;
                                break;
                            }
                            
                            attributes.add(attr);
                            attributeIds.add(String.valueOf(attr.getId()));
                        }
                    }
    
                    List customFieldSearchCriterions = new ArrayList();
                    // build search criteria from the desired custom fields
                    if (searchParameters.getCustomField() != null && status == null) {
                        for (SoapCustomField customField : searchParameters.getCustomField()) {
                            CustomField field = this.customService.getCustomFieldByName(customField.getName());
                            
                            if(field == null) {
                                status = SoapReturnStatus.UNDEFINED_CUSTOM_FIELD;
                                break;
                            }
                            
                            GenericSearchCriterion criterion = new GenericSearchCriterion();
                            criterion.setFieldName("custom_" + field.getId() + ":::" + field.getType());
                            criterion.setValue(customField.getValue());
                            criterion.setOperator(SearchType.EQUALS.toString());
                            
                            customFieldSearchCriterions.add(criterion);
                        }
                    }
    
                    SearchCriterion targetNameCriterion = new BasicSearchCriterionImpl();
                    targetNameCriterion.setSearchFieldName(
                        PersonSearchFieldName.USER_ID.getAccessorName());
                    targetNameCriterion.setOperator(SearchType.EQUALS);
                    targetNameCriterion.setValue(searchParameters.getTargetName());
        
                    if (status == null) {
                        PaginationSettings paginationSettings = new PaginationSettings();
        
                        PersonSearchCriteriaView criteriaView = new PersonSearchCriteriaView(webServiceUser.getOrganization());
                        criteriaView.setSearchCriterionList(customFieldSearchCriterions);
                        criteriaView.setShowAdvancedSearch(true);
                        criteriaView.setCustomAttributeIdList(attributeIds);
                        criteriaView.setSearchLogic(SearchCriteriaLogic.ALL.toString());

                        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
                        if (!StringUtility.isEmptyString(searchParameters.getTargetName())) {
                            criteria.addSearchCriterion(targetNameCriterion);
                        } else {
                            criteria = criteriaView.getSearchCriteria();
                        }
                        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
    
                        PersonsPage page = this.personService.getPageOfPersons(null, 
                                webServiceUser.getOrganization(), criteria, 
                                criteriaView.getCustomFieldSearchCriteria(), null, null, 
                                null, false, null, paginationSettings);
        
                        for (Person person : page.getPersons()) {
                            soapPersons.add(new SoapPerson(person));
                        }
        
                        if (soapPersons.isEmpty()) {
                            status = SoapReturnStatus.EMPTY_RESULT_SET;
                        } else {
                            status = SoapReturnStatus.OK;
                        }
                    }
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
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindPersons", status, clientTime, clientIP,
                clientOSUser, orgId);
        
        SoapPerson[] p = new SoapPerson[0];
        
        return new FindPersonsReturn(serverTimestamp, status,
                (SoapPerson[]) soapPersons.toArray(p));
    }

    @Override
    public FindGroupsReturn FindGroups( String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, GroupSearchParameters searchParameters ) {

        SoapReturnStatus status = null;
        Collection soapGroups = new ArrayList();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        } else if ( status == null
                    && webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_GROUPS.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ( status == null ) {

            try {

                SearchCriteria andCriteria = new HibernateSearchCriteriaImpl();
                andCriteria.setSearchCriteriaLogic( SearchCriteriaLogic.ALL );

                SearchCriteria orCriteria = new HibernateSearchCriteriaImpl();
                orCriteria.setSearchCriteriaLogic( SearchCriteriaLogic.ANY );

                Collection groups = new ArrayList();

                // Without any search parameter all coverages of the organization are returned
                if ( StringUtility.isEmptyString( searchParameters.getDescription() ) &&
                     StringUtility.isEmptyString( searchParameters.getGroupName() ) &&
                     StringUtility.isEmptyString( searchParameters.getMember() ) ) {

                    groups = organizationService.getCoveragesInOrg( webServiceUser.getOrganization() );

                } else {

                    // description
                    if ( !StringUtility.isEmptyString( searchParameters.getDescription() ) ) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName( GroupSearchFieldName.DESCRIPTION.getAccessorName() );
                        criterion.setValue( searchParameters.getDescription() );
                        criterion.setOperator( SearchType.CONTAINS );
                        andCriteria.addSearchCriterion( criterion );
                    }

                    // group name
                    if ( !StringUtility.isEmptyString( searchParameters.getGroupName() ) ) {
                        SearchCriterion criterion = new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName( GroupSearchFieldName.NAME.getAccessorName() );
                        criterion.setValue( searchParameters.getGroupName() );
                        criterion.setOperator( SearchType.EQUALS );
                        andCriteria.addSearchCriterion( criterion );
                    }

                    // member
                    if ( !StringUtility.isEmptyString( searchParameters.getMember() ) ) {
                        Person member = personService.getPersonByTargetNameInOrg( searchParameters.getMember(),
                                organization.getId() );

                        if ( member != null ) {
                            Set teams = member.getGroupMemberships();

                            if ( teams != null ) {
                                Iterator iter = teams.iterator();
                                Team team;

                                while ( iter.hasNext() ) {
                                    team = (Team) iter.next();

                                    SearchCriterion criterion = new BasicSearchCriterionImpl();
                                    criterion.setSearchFieldName( "ownedTeams" );
                                    criterion.setValue( team );
                                    criterion.setOperator( SearchType.IN );
                                    orCriteria.addSearchCriterion( criterion );
                                }
                            }
                        }
                    }

                    if ( !( andCriteria.getSearchCriterion().isEmpty() && orCriteria.getSearchCriterion().isEmpty() ) ) {
                        groups = groupService.filterCoverages( webServiceUser.getOrganization(), andCriteria,
                                orCriteria );
                    }
                }

                if ( !groups.isEmpty() ) {
                    Iterator iter = groups.iterator();
                    Group group = null;

                    while ( iter.hasNext() ) {
                        group = (Group) iter.next();
                        soapGroups.add( new SoapGroup( group ) );
                    }

                    status = SoapReturnStatus.OK;
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            } catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "FindGroups", status, clientTime, clientIP,
                clientOSUser, orgId );
        SoapGroup[] g = new SoapGroup[0];

        return new FindGroupsReturn( serverTimestamp, status, (SoapGroup[]) soapGroups.toArray( g ) );
    }

    @Override
    public ListGroupMembersReturn ListGroupMembers( String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, String groupName, Boolean includePersons,
            Boolean ignoreCoverages ) {

        SoapReturnStatus status = null;
        Group group = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        } else if ( status == null
                    && webServiceUser.isWebserviceDenied( WebServiceRequest.LIST_GROUP_MEMBERS.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ( status == null ) {
            try {
                group = groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName);

                if ( group == null ) {
                    status = SoapReturnStatus.GROUP_NOT_FOUND;
                }
                else {
                    status = SoapReturnStatus.OK;
                }

            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "ListGroupMembers", status, clientTime, clientIP,
                clientOSUser, orgId );

        return new ListGroupMembersReturn( serverTimestamp, status, group, includePersons, ignoreCoverages,
                dynamicTeamService );
    }

    @Override
    public FindTemporaryReplacementsReturn FindTemporaryReplacements( String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            TemporaryReplacementSearchParameters searchParameters ) {
        SoapReturnStatus status = hasExtendedLicensing();
        Person replacedUser = null;
        if (status == null) status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        }
        else if ( status == null
                  && webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_TEMPORARY_REPLACEMENTS.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( status == null && !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if ( status == null && StringUtility.isEmptyString( searchParameters.getReplacedUser() ) ) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if ( status == null ) {
            try {
                replacedUser =
                    personService.getPersonByTargetNameInOrg( searchParameters.getReplacedUser(), organization.getId() );
                if ( replacedUser == null ) {
                    status = SoapReturnStatus.REPLACED_USER_NOT_FOUND;
                }
                else {
                    status = SoapReturnStatus.OK;
                }

            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "FindTemporaryReplacements", status, clientTime,
                clientIP, clientOSUser, orgId );

        return new FindTemporaryReplacementsReturn( serverTimestamp, status, replacedUser );
    }

    @Override
    public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement( String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company,
            TemporaryReplacementDeleteCriteria searchParameters ) {
        SoapReturnStatus status = hasExtendedLicensing();
        if (status == null) status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        }
        else if ( status == null
                  && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_TEMPORARY_REPLACEMENT.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( status == null && !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        }

        if ( status == null && searchParameters == null) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if ( status == null ) {
            try {

                VacationReplacement vacation =
                    replacementService.getVacationReplacmentsById( searchParameters.getTemporaryReplacementId() );

                if ( vacation == null || !isInOrganization( vacation, organization ) ) {
                    status = SoapReturnStatus.NO_TEMPORARY_REPLACEMENTS_DELETED;

                }
                else {

                    status = SoapReturnStatus.OK;

                    replacementService.deleteVacationReplacement( String.valueOf( searchParameters
                            .getTemporaryReplacementId() ) );
                }

            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteTemporaryReplacement", status, clientTime,
                clientIP, clientOSUser, orgId );
        return new DeleteTemporaryReplacementReturn( status, serverTimestamp );
    }

    @Override
    public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement( String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser, String company, Long temporaryReplacementId,
            String replacementUser, String group, Boolean allGroups, String startTimestamp, String endTimestamp ) {
        SoapReturnStatus status = hasExtendedLicensing();
        if (status == null) status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null ) {
            if ( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );

            organization = organizationService.getOrganizationByName( company );
        }

        if ( status == null && webServiceUser == null ) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        }
        else if ( status == null
                  && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_TEMPORARY_REPLACEMENT.getFormattedName() ) ) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Attempt to get datetime from XML timestamp
        Date clientTime = getDateFromString( clientTimestamp );

        if ( status == null && !StringUtility.isEmptyString( clientTimestamp ) && clientTime == null ) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        }

        Date startDate = getDateFromString( startTimestamp );

        if ( status == null && !StringUtility.isEmptyString( startTimestamp ) && startDate == null ) {
            status = SoapReturnStatus.INVALID_START_TIMESTAMP;

        }

        Date endDate = getDateFromString( endTimestamp );

        if ( status == null && !StringUtility.isEmptyString( endTimestamp ) && endDate == null ) {
            status = SoapReturnStatus.INVALID_END_TIMESTAMP;

        }

        if ( status == null ) {
            try {

                VacationReplacement vacation = replacementService.getVacationReplacmentsById( temporaryReplacementId );

                if ( vacation == null || !isInOrganization( vacation, organization ) ) {
                    status = SoapReturnStatus.INVALID_TEMPORARY_REPLACEMENT_ID;

                }
                else {
                    Person replacedUser = vacation.getVacationer();

                    Person replacementUserObj = null;
                    Group groupObj = null;

                    if ( !StringUtility.isEmptyString( replacementUser ) ) {
                        replacementUserObj =
                            personService.getPersonByTargetNameInOrg( replacementUser, organization.getId() );

                        if ( replacementUserObj == null ) {
                            status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
                        }
                    }

                    if ( status == null && !allGroups ) {
                        if ( !StringUtility.isEmptyString( group ) ) {
                            groupObj = groupService.getCoverageByTargetName( replacedUser.getOrganization(), group );

                            if ( groupObj == null ) {
                                status = SoapReturnStatus.GROUP_NOT_FOUND;
                            }
                            else {

                                if ( !groupObj.hasWorker( replacedUser ) ) {
                                    status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
                                }
                            }
                        }
                    }

                    // Missing timestamps keep the current replacement period
                    if ( startDate == null ) {
                        startDate = ( (VacationReplacementImpl) vacation ).getReplacementPeriod().getStartDate();
                    }

                    if ( endDate == null ) {
                        endDate = ( (VacationReplacementImpl) vacation ).getReplacementPeriod().getEndDate();
                    }

                    if ( status == null && startDate != null && endDate != null
                         && endDate.compareTo( startDate ) <= 0 ) {
                        status = SoapReturnStatus.INVALID_PERIOD;
                    }

                    if ( status == null ) {
                        VacationReplacement vacationReplacement = vacation;

                        if ( replacementUserObj != null ) {
                            vacation.setReplacement( replacementUserObj );
                        }

                        Period replacementPeriod =
                            new Period( new net.fortuna.ical4j.model.DateTime( startDate ),
                                    new net.fortuna.ical4j.model.DateTime( endDate ) );

                        ( (VacationReplacementImpl) vacation ).setReplacementPeriod( new DateRangeImpl(
                                replacementPeriod ) );

                        TemporaryReplacementView viewBean = new TemporaryReplacementView( vacation, personService );

                        if ( viewBean.hasCircularDependencies() ) {
                            status = SoapReturnStatus.CIRCULAR_REFERENCE;
                        }

                        if ( status == null ) {

                            // A change between global and coverage replacement needs a new replacement object
                            if ( allGroups && vacation.getType().equals( VacationReplacementCategory.COVERAGE ) ) {
                                vacationReplacement = new GlobalVacationReplacementImpl();

                            }
                            else if ( groupObj != null && vacation.getType().equals( VacationReplacementCategory.GLOBAL )) {
                                vacationReplacement = new CoverageVacationReplacementImpl();
                                ( (CoverageVacationReplacementImpl) vacationReplacement ).setCoverage( groupObj );
                            }

                            if ( !vacation.getType().equals( vacationReplacement.getType() ) ) {
                                vacationReplacement.setName( vacation.getName() );
                                vacationReplacement.setReplacement( vacation.getReplacement() );
                                vacationReplacement.setVacationer( vacation.getVacationer() );

                                ( (VacationReplacementImpl) vacationReplacement ).setReplacementPeriod( new DateRangeImpl(
                                        replacementPeriod ) );

                                replacedUser.removeVacationReplacement( vacation );
                                replacedUser.addVacationReplacement( vacationReplacement );

                                replacementService.saveOrUpdateVacationReplacement( vacationReplacement );

                                temporaryReplacementId = ( (VacationReplacementImpl) vacationReplacement ).getId();

                                personService.saveOrUpdatePerson( replacedUser );

                            }
                            else {

                                replacementService.saveOrUpdateVacationReplacement( vacation );
                            }

                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            }
            catch ( Exception e ) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( organization != null ) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent( user, "UpdateTemporaryReplacement", status, clientTime,
                clientIP, clientOSUser, orgId );

        return new UpdateTemporaryReplacementReturn( serverTimestamp, temporaryReplacementId, status );
    }

    private boolean isInOrganization( VacationReplacement replacement, Organization organization ) {
        if ( replacement == null || organization == null ) {
            return false;
        }
        Person vacationer = replacement.getVacationer();
        return vacationer != null && vacationer.getOrganization() != null
               && organization.getId() == vacationer.getOrganization().getId();
    }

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
        Date clientTime = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTime == null)) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(userName, "AddTemporaryReplacement", returnStatus, clientTime,
                remoteHostName, remoteUserName, auditOrgId);
        // The object returned by addTemoraryReplacement must be a VacationReplacementImpl. This
        // cast sits outside the try, so a failure here is not turned into a status.
        if (newVacation != null) {
            // wrap our result.
            return new AddTemporaryReplacementReturn(returnStatus, ((VacationReplacementImpl) newVacation).getId(),
                    serverTimestamp);
        } else {
            // wrap our result..
            return new AddTemporaryReplacementReturn(returnStatus, Long.parseLong("-1"), serverTimestamp);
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

        Date clientTime = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTime == null)) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(userName, "FindSubscription", returnStatus, clientTime,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindSubscriptionsReturn(serverTimestamp, returnStatus, subDomain);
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
        List<Country> orgCountries = new ArrayList<Country>();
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

        Date clientTime = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTime == null)) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(userName, "FindCountries", returnStatus, clientTime,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindCountriesReturn(serverTimestamp, returnStatus, orgCountries);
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

        Date clientTime = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTime == null)) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(userName, "DeleteDevice", returnStatus, clientTime,
                remoteHostName, remoteUserName, auditOrgId);
        return new DeleteDeviceReturn(serverTimestamp, returnStatus);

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

        Date clientTime = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTime == null)) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(userName, "FindCompanyDeviceTypes", returnStatus, clientTime,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindCompanyDeviceTypesReturn(serverTimestamp, returnStatus, deviceTypes);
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

        Date clientTime = getDateFromString(clientTimeStamp);
        if (returnStatus == null && (!StringUtility.isEmptyString(clientTimeStamp) && clientTime == null)) {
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
        Date serverTimestamp = addNewWebServiceAuditEvent(userName, "FindCompanyDeviceNames", returnStatus, clientTime,
                remoteHostName, remoteUserName, auditOrgId);
        // wrap our result.
        return new FindCompanyDeviceNamesReturn(serverTimestamp, returnStatus, deviceNamesList);

    }

    @Override
    public FindUserServiceProviderReturn FindUserServiceProvider
        (
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, UserServiceProviderSearchParameters search
        )
    {
        SoapReturnStatus status = null;
        List users = null;

        //validate company name and authenticate web user
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null)
        {
            // An empty company falls back to the default organization only on a single-tenant
            // license; on a multi-tenant license the empty name is passed on to authentication and
            // lookup as is.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }
        if (status == null && webServiceUser == null)
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // webServiceUser is non-null here, since a null user already set AUTHENTICATION_ERROR and
        // the status check short-circuits.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_USER_SERVICE_PROVIDER.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // do not bother validating the client time stamp if authentication error has already occurred
        Date client = getDateFromString(clientTimestamp);
        // The timestamp is parsed even after a failure because the audit event below records it.
        // An empty timestamp is accepted; only a non-empty one that does not parse is rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && client == null)
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if (status == null)
        {
            try
            {
                DeviceType thisType = null;
                try
                {
                    // Matching is case-insensitive; a null or unknown type name throws and is
                    // turned into null, which is reported below as INVALID_DEVICE_TYPE.
                    thisType = DeviceType.valueOf(search.getDeviceType().toUpperCase());
                }
                catch (Exception e)
                {
                    thisType = null;
                }
                if (thisType != null)
                {
                    // Providers are taken from the authenticated web user's organization, not from
                    // the organization looked up by company name.
                    users = organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), thisType);
                }

                // users stays null only when the type did not resolve, so null means an invalid
                // type while an empty list means a valid type with no providers.
                if (users == null)
                {
                    status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                } else if (users.isEmpty())
                {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else
                {
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // orgId stays null when company validation failed before the organization was looked up,
        // and the audit event is then written without one.
        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }
        Date newClientTimestamp = addNewWebServiceAuditEvent(user, "FindUserServiceProvider", status, client, clientIP, clientOSUser, orgId);
        return new FindUserServiceProviderReturn(newClientTimestamp, status, users);

    }

    @Override
    public FindPriorityThresholdsReturn FindPriorityThresholds
        (
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company
        )
    {
        SoapReturnStatus status = null;
        NotificationPriority[] priorities = null;


        //validate company name and authenticate web user
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null)
        {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }
        if (status == null && webServiceUser == null)
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PRIORITY_THRESHOLDS.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // do not bother validating the client time stamp if authentication error has already occurred
        Date client = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && client == null)
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if (status == null)
        {
            try
            {
                // The returned array is the set of threshold values a caller may later pass to
                // AddDevice.
                priorities = NotificationPriority.getDisplayValues();
                status = SoapReturnStatus.OK;
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }
        Date newClientTimestamp = addNewWebServiceAuditEvent(user, "FindPriorityThresholds", status, client, clientIP, clientOSUser, orgId);
        return new FindPriorityThresholdsReturn(newClientTimestamp, status, priorities);
    }

    @Override
    public AddDeviceReturn AddDevice
        (
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, String owner, DeviceParameters device
        )
    {
        SoapReturnStatus status = null;
        Device newDevice = null;

        //validate company name and authenticate web user
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null)
        {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);

        }
        if (status == null && webServiceUser == null)
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName()))
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // do not bother validating the client time stamp if authentication error has already occurred
        Date client = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && client == null)
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        // A missing parameter block is its own status, checked before SoapDeviceUtil is built from
        // it.
        if (status == null && device == null)
        {
            status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
        }

        if (status == null)
        {
            // make sure only one device  is specified in the parameter so we are adding a single thing here
            try
            {

                SoapDeviceUtil util = new SoapDeviceUtil(device);

                // A null result means the parameters passed validation; any other value is
                // returned to the caller unchanged.
                status = util.validateDeviceParams();

                if (status == null)
                {
                    SoapDevice newSoapDevice = util.getTheUniqueDeviceNotNull();
                    DeviceType ourType = util.getDeviceType();

                    // the owner is looked up in the organization of the request; an owner
                    // outside that organization is reported as not found
                    Person ownerObj = null;
                    // The owner is searched by target name in the request's organization.
                    ownerObj = personService.getPersonByTargetNameInOrg(owner, organization.getId());
                    if (ownerObj == null)
                    {
                        status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
                    }

                    if (status == null)
                    {

                        // the device name must exist in the owner's organization and match the device type
                        OrgDeviceName orgName = organizationService.getOrgDeviceNameByName(ownerObj.getOrganization(), newSoapDevice.getName());
                        // Type names are compared as strings without regard to case.
                        if (orgName == null || !orgName.getType().toString().equalsIgnoreCase(ourType.toString()))
                        {
                            status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                        }
                        if (status == null)
                        {
                            // the name must be among the names of this type not yet used by the owner
                            Collection<OrgDeviceName> lDevices = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(ownerObj, ourType);
                            // lDevices holds the names of this type the owner does not already
                            // use. An empty list means every such name is taken.
                            if (lDevices == null || lDevices.size() == 0)
                            {
                                status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                            } else
                            {
                                boolean deviceValid = true;
                                for (OrgDeviceName dn : lDevices)
                                {
                                    if (orgName.compareTo(dn) == 0)
                                    {
                                        deviceValid = false;
                                        break;
                                    }
                                }
                                // deviceValid stays true only when orgName is absent from the free
                                // names, which means the owner already has a device with this
                                // name.
                                if (deviceValid)
                                {
                                    status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                                }
                            }
                        }

                        String useName = newSoapDevice.getUserServiceProvider().getName();
                        String useId = newSoapDevice.getUserServiceProvider().getIdentifier();

                        // At least one of provider name and identifier must be given.
                        if (status == null && StringUtility.isEmptyString(useName) && StringUtility.isEmptyString(useId))
                        {
                            status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
                        }

                        OrgUserServiceProvider useProv = null;
                        // When both are given the name wins and the identifier is ignored; the
                        // name is looked up in the request's organization.
                        if (status == null && !StringUtility.isEmptyString(useName))
                        {
                            useProv =
                                serviceProviderService.getUserServiceProviderByNameAndOrg(useName, organization.getId());
                            if (useProv == null)
                            {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;

                            }
                        }
                        if (status == null && StringUtility.isEmptyString(useName) && !StringUtility.isEmptyString(useId))
                        {

                            try
                            {
                                // A non-numeric or out-of-range identifier throws
                                // NumberFormatException and ends up as
                                // INVALID_USER_SERVICE_PROVIDER_ID.
                                long lid = Long.parseLong(useId);
                                useProv = serviceProviderService.getOrgUserServiceProvider(lid);
                                if (useProv == null)
                                {
                                    status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                                }
                            }
                            catch (Exception e)
                            {
                                // a malformed identifier is reported as an invalid provider id
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                            }

                        }

                        // the provider must be one of the user level providers for this device type
                        if (status == null)
                        {
                            // This check covers providers found by either name or identifier, so a
                            // provider fetched by bare identifier must still be a user level
                            // provider for this type in the owner's organization.
                            List<OrgUserServiceProvider> lProv =
                                organizationService.getUserLevelProvidersInOrgForDeviceType
                                    (
                                        ownerObj.getOrganization(),
                                        ourType
                                    );
                            boolean foundProvider = false;
                            for (OrgUserServiceProvider up : lProv)
                            {
                                // compareTo returning 0 is treated as the same provider.
                                if (up.compareTo(useProv) == 0)
                                {
                                    foundProvider = true;
                                    break;
                                }
                            }
                            if (!foundProvider)
                            {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
                            }
                        }

                        // check the priority threshold
                        NotificationPriority thePriority = null;
                        if (status == null)
                        {
                            try
                            {
                                // Matching is case-insensitive; a null or unknown threshold throws
                                // and becomes INVALID_PRIORITY_THRESHOLD.
                                thePriority = NotificationPriority.valueOf(newSoapDevice.getPriorityThreshold().toUpperCase());
                            }
                            catch (Exception e)
                            {
                                status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
                            }
                        }
                        //Now check the Country code if applicable
                        String validCountryCode = null;
                        // Only numeric pagers and voice devices carry a country code override. A
                        // null override is allowed and leaves the country null on the new device.
                        if (status == null && ((ourType == DeviceType.NUMERIC_PAGER) || (ourType == DeviceType.VOICE)))
                        {
                            String countryIdentifier = "";
                            if (ourType == DeviceType.NUMERIC_PAGER)
                            {
                                countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
                            }
                            if (ourType == DeviceType.VOICE)
                            {
                                countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
                            }
                            if (countryIdentifier != null)
                            {
                                // A null result means the identifier matched no country known for
                                // this web user.
                                validCountryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
                                if (validCountryCode == null)
                                {
                                    status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
                                }
                            }
                        }


                        if (status == null)
                        {
                            // so here we actually have a valid device that can be added to the system
                            newDevice = deviceService.createDevice(ownerObj, ourType);
                            copyDeviceInfo(newDevice, newSoapDevice, ourType, orgName, useProv, thePriority, validCountryCode);
                            newDevice = deviceService.saveOrUpdateDevice(newDevice);

                            status = SoapReturnStatus.OK;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }
        Date newClientTimestamp = addNewWebServiceAuditEvent(user, "AddDevice", status, client, clientIP, clientOSUser, orgId);
        if (newDevice != null)
        {
            return new AddDeviceReturn(newClientTimestamp, status, newDevice.getId());
        } else
        {
            // An id of -1 tells the caller that no device was created.
            return new AddDeviceReturn(newClientTimestamp, status, Long.parseLong("-1"));
        }
    }

    /**
     * Copies the validated request values onto a new device. The casts rely on newDevice and
     * newSoapDevice both being the subclasses matching ourType; a type not listed below gets only
     * the common fields.
     */
    private void copyDeviceInfo
        (
            Device newDevice, SoapDevice newSoapDevice, DeviceType ourType, OrgDeviceName orgName, OrgUserServiceProvider useProv,
            NotificationPriority thePriority, String country
        )
    {

        newDevice.setDeviceName(orgName);
        newDevice.setProvider(useProv);
        newDevice.setPriorityThreshhold(thePriority);
        newDevice.setDelay(newSoapDevice.getDelay());
        // The boolean active flag maps onto the two DeviceStatus values.
        if (newSoapDevice.isActive())
        {
            newDevice.setStatus(DeviceStatus.ACTIVE);
        }
        else
        {
            newDevice.setStatus(DeviceStatus.INACTIVE);
        }
        // The SOAP default flag becomes the device's emergency flag.
        newDevice.setEmergencyDevice(newSoapDevice.isDefault());
        // parseBoolean yields true only for "true" in any case; null or any other text becomes
        // false.
        newDevice.setExternallyOwned(Boolean.parseBoolean(newSoapDevice.getExternallyOwned()));

        // Types are compared by their string form; each branch copies the fields specific to that
        // device class.
        if (ourType.toString().equals(DeviceType.BES.toString()))
        {
            ((BESDevice) newDevice).setAddress(((SoapBlackBerryDevice) newSoapDevice).getPinOrEmail());
        }
        else if (ourType.toString().equals(DeviceType.EMAIL.toString()))
        {
            ((EmailDevice) newDevice).setAddress(((SoapEmailDevice) newSoapDevice).getAddress());
        }
        else if (ourType.toString().equals(DeviceType.IM.toString()))
        {
            ((InstantMsgDevice) newDevice).setAddress(((SoapIMDevice) newSoapDevice).getAddress());
        }
        else if (ourType.toString().equals(DeviceType.NUMERIC_PAGER.toString()))
        {
            ((NumericPagerDevice) newDevice).setAreaCode(((SoapNumericPagerDevice) newSoapDevice).getAreaCode());
            ((NumericPagerDevice) newDevice).setCountry(country);
            ((NumericPagerDevice) newDevice).setPagerNumber(((SoapNumericPagerDevice) newSoapDevice).getNumber());
            ((NumericPagerDevice) newDevice).setPin(((SoapNumericPagerDevice) newSoapDevice).getPin());
        } else if (ourType.toString().equals(DeviceType.TEXT_PAGER.toString()))
        {
            ((TextPagerDevice) newDevice).setPin(((SoapTextPagerDevice) newSoapDevice).getPin());
            ((TextPagerDevice) newDevice).setTwoWay(((SoapTextPagerDevice) newSoapDevice).isTwo_way());
        } else if (ourType.toString().equals(DeviceType.TEXT_PHONE.toString()))
        {
            ((TextPhoneDevice) newDevice).setPhoneNumber(((SoapTextPhoneDevice) newSoapDevice).getNumber());
        } else if (ourType.toString().equals(DeviceType.VOICE.toString()))
        {
            ((VoiceDevice) newDevice).setAreaCode(((SoapVoiceDevice) newSoapDevice).getAreaCode());
            ((VoiceDevice) newDevice).setCountry(country);
            ((VoiceDevice) newDevice).setNumber(((SoapVoiceDevice) newSoapDevice).getNumber());
            ((VoiceDevice) newDevice).setExtension(((SoapVoiceDevice) newSoapDevice).getExtension());
        } else if (ourType.toString().equals(DeviceType.GENERIC.toString()))
        {
            ((GenDevice) newDevice).setPin(((SoapGenericDevice) newSoapDevice).getPin());
        }
    }

   @Override
   public UpdateDeviceReturn UpdateDevice(final String user, final String password, final String clientTimestamp, final String clientIP,
      final String clientOSUser, String company, final long deviceIdentifier, final DeviceParameters device
   ) {
      SoapReturnStatus status = hasExtendedLicensing();
      if (status == null) status = validateCompany(company.trim());

      WebServiceUser webServiceUser = null;
      Organization organization = null;
      if(status == null) {
         if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
            company = organizationService.getDefaultOrganization().getName();
         }
         
         webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
         organization = organizationService.getOrganizationByName(company);
      }

      if(status == null && webServiceUser == null) {
         status = SoapReturnStatus.AUTHENTICATION_ERROR;
      }
      
      if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE.getFormattedName())) {
         status = SoapReturnStatus.SERVICE_DENIED;
      }
      
      Date clientTime = getDateFromString(clientTimestamp);
      if(status == null) {
         if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
         }
      }

      SoapDevice soapDevice = null;

      try {
         if (status == null) {
            Device dev = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
            if(dev == null) {
                status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
            }     
            else {
               Person personOwner = dev.getOwner();
               SoapDeviceUtil soapDeviceUtil = new SoapDeviceUtil(device);
                
               status = soapDeviceUtil.validateDeviceParams();

               if(status == null) {
                  DeviceType deviceType = dev.getType();
                  if(soapDeviceUtil.getDeviceType() !=  deviceType) {
                     status = SoapReturnStatus.TYPE_MISMATCH;
                  }   
                  else {
                     soapDevice = soapDeviceUtil.getTheUniqueDeviceNotNull();
                     
                     OrgDeviceName orgDeviceName = null;
                     //get OrgDeviceName from DeviceName input + checking
                     try {
                        //..1. null case: default devicename was not set -or - given device name not found
                        orgDeviceName = organizationService.getOrgDeviceNameByName(webServiceUser.getOrganization(), soapDevice.getName());
                        
                        if ( orgDeviceName == null || 
                           orgDeviceName.getName() == null ||
                           !orgDeviceName.getName().equalsIgnoreCase(soapDevice.getName())
                        ) {
                           status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                        }
                     }
                     catch (Exception e) {                        
                        status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                     }

                     //new name does not colide with existing ones (passive test)
                     if(status == null) {
                        //device names of this type not owned by the device's owner
                        Collection orgDeviceNames = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(personOwner, deviceType);
                        
                        boolean deviceNameInUse = true;
                        
                        if ( !dev.getDeviceName().getName().equalsIgnoreCase(soapDevice.getName())  ) {
                           for(Iterator iter = orgDeviceNames.iterator(); iter.hasNext(); ) {
                              OrgDeviceName orgDevName = (OrgDeviceName)iter.next();
                              
                              if(orgDevName.getName().equalsIgnoreCase(soapDevice.getName())) {
                                 deviceNameInUse = false;
                                 break;
                              }
                           }
                        } else {
                           deviceNameInUse = false;
                        }
                        if(deviceNameInUse) {
                           status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                        }
                     }

                     if(status == null) {
                        // ----- convert the given Priority Threshold String
                        // ---- Check NotificationPriority
                        NotificationPriority priorityThreshhold = null;
                        try {
                           priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());                        
                        }
                        catch (Exception ee) {
                           status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
                        }
                        
                        // --- check OrgUserServiceProvider
                        OrgUserServiceProvider orgUserServiceProvider = null;
                        
                        if (status == null) {
                           boolean notMatchedProvider = true;
                           String userServiceProviderName     = soapDevice.getUserServiceProvider().getName(); 
                           String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();
                           
                           if  (  StringUtility.isEmptyString(userServiceProviderName) &&
                                StringUtility.isEmptyString(userServiceProviderIdString)
                           ) {
                              status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
                           }    
                           
                           if ( status == null && 
                                !StringUtility.isEmptyString(userServiceProviderName)
                           ) {
                              orgUserServiceProvider = serviceProviderService.getUserServiceProviderByNameAndOrg(
                                 userServiceProviderName, (organization.getId())
                              );
                                                         
                              if(orgUserServiceProvider == null) {
                                 status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
                              }
                           }     

                           // ---- UserServiceProviderID check 
                           if ( status == null      && 
                                StringUtility.isEmptyString(userServiceProviderName) && 
                                !StringUtility.isEmptyString(userServiceProviderIdString) 
                           ) {
                              try {
                                 long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);

                                 orgUserServiceProvider = serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
                                 if (  orgUserServiceProvider == null ) {
                                    status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                                 }                        
                              } catch (Exception exc) {
                                 status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                              }	                             
                           }
                           
                           //the UserServiceProvider has been set: check the org and the deviceType from user device
                           if (status == null) {
                              
                              List orgUserServiceProviderList = organizationService.getUserLevelProvidersInOrgForDeviceType(
                                 webServiceUser.getOrganization(), deviceType
                              ); 
                              
                              // checking FETCHED OrgUSP and the INPUT one                           
                              for (Iterator iterator = orgUserServiceProviderList.iterator(); iterator.hasNext();) {
                                 OrgUserServiceProvider orgUSP = (OrgUserServiceProvider) iterator.next();
                                 
                                 if (orgUSP.equals(orgUserServiceProvider) ) {
                                    notMatchedProvider = false;
                                    break;
                                 }
                              }
                              
                              if (notMatchedProvider) {
                                 status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
                              }
                           }
                        }
                        
                        String countryCode = null;
                        if(status == null) {
                           // ---- If DeviceTypeNumeric Pager or Voice, check Country Code if present
                           if (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE) {
                              String countryIdentifier = "";
                              if (deviceType == DeviceType.NUMERIC_PAGER) {
                                 countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
                              }
                              if (deviceType == DeviceType.VOICE) {
                                 countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
                              }
                           
                              if (countryIdentifier != null) {
                                 countryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
                                 if(countryCode == null) {
                                    status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
                                 }
                              }
                           }
                        }                  
                        
                        if(status == null) {               
                           copyDeviceInfo(dev, soapDevice, deviceType, orgDeviceName, orgUserServiceProvider, priorityThreshhold, countryCode);

                           deviceService.saveOrUpdateDevice(dev);
                           
                           status = SoapReturnStatus.OK;              
                        }
                     }
                  } //end of else - type mismatch
               }
            } //end of else - device does exists

            if(status == null) {
               status = SoapReturnStatus.OK;
            }
         }   
      }
      catch (Exception ex) {
          status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
      }
      
      Long orgId = null;
      if (organization != null) {
          orgId = organization.getId();
      }
      Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateDevice", status, clientTime, clientIP, clientOSUser, orgId);
      
      return new UpdateDeviceReturn(serverTimestamp, status);
   }

   private String matchCountryIdentifier(WebServiceUser webServiceUser, String countryIdentifier) {
       
       List countries = organizationService.getCountriesInOrg(webServiceUser.getOrganization());
       for(final Iterator it = countries.iterator(); it.hasNext(); ) {
           Country country = (Country)it.next();            
           String countryCode = country.getCountryCode();
           if(countryCode.equalsIgnoreCase(countryIdentifier.trim()) ) {
               return countryIdentifier;
           }
       }
       return null;
   }

    @Override
    public ValidateDeviceReturn ValidateDevice(String user, String password, String clientTimestamp,
        String clientIP, String clientOSUser, String company, long deviceIdentifier, int validationCode) {
        
        SoapReturnStatus status = hasExtendedLicensing();
        Device device = null;
        
        if (status == null) status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
           if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
               company = organizationService.getDefaultOrganization().getName();
           }
           
           webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
           organization = organizationService.getOrganizationByName(company);
        }
        
        if(status == null && webServiceUser == null) {
           status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
         if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.VALIDATE_DEVICE.getFormattedName())) {
           status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if(status == null) {
           try {
               device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
               if(device == null) {
                   status = SoapReturnStatus.NO_SUCH_DEVICE;
               }
               
               if (status == null) {
                   if (device.getTestStatus().equals(DeviceTestStatus.PENDING) && (validationCode == device.getValidationCode())) {
                       deviceService.validateDevice(deviceIdentifier);
                       status = SoapReturnStatus.OK;
                   }
                   else if (device.getTestStatus().equals(DeviceTestStatus.TESTED)) {
                       status = SoapReturnStatus.DEVICE_IS_TESTED;
                   }
                   else {
                       status = SoapReturnStatus.INVALID_VALIDATION_CODE;
                   }
               }
            }
            catch(Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "ValidateDevice", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new ValidateDeviceReturn(serverTimestamp, status);
    }

    @Override
    public FindDevicesReturn FindDevices(String user, String password, String clientTimestamp,
        String clientIP, String clientOSUser, String company, DeviceSearchParameters searchParameters) {

        SoapReturnStatus status = null;
        List devices = new ArrayList();
        
        status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if(status == null) {
            if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        //both search parameter can not be blank
        if (status == null) {
            if(StringUtility.isEmptyString(searchParameters.getOwner()) && StringUtility.isEmptyString(searchParameters.getTargetName())) {
                status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            }
        }
        
        if(status == null) {
           try {
               //1. owner in search parameter
               if ( !StringUtility.isEmptyString(searchParameters.getOwner()) ) {                    
                   Person person = personService.getPersonByTargetNameInOrg(
                       searchParameters.getOwner(), organization.getId() );            
                   if(person == null) {
                       status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
                   }
                   else {
                       List devicesOfPerson = new ArrayList();
                       devicesOfPerson = person.getOrderedOwnedDevices();
                       
                       if ( !StringUtility.isEmptyString(searchParameters.getTargetName()) ) {
                           Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), devicesOfPerson);
                           if (deviceByTarget != null) {
                               devices.add(deviceByTarget);
                           }
                       }
                       else {
                           //only add devices that belongs to the owner - find all
                           devices.addAll(devicesOfPerson);
                       }
                   }
               }
               else {
                   Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), null);
                   if (deviceByTarget != null) {
                       devices.add(deviceByTarget);
                   }
               }
               
               if(status == null) {
                   if(devices == null || devices.isEmpty()) {
                       status = SoapReturnStatus.EMPTY_RESULT_SET;
                   }
                   else {
                       status = SoapReturnStatus.OK;
                   }
               }
            }
            catch(Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDevices", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new FindDevicesReturn(serverTimestamp, status, devices);
    }

    private Device findRecipientByTargetName(String targetName, List<Device> joinFilter) {
        Device deviceByTarget = null;
        try {
            deviceByTarget = (Device) notificationService.findRecipient( targetName );
            
            if ( deviceByTarget != null &&
                 joinFilter != null     &&
                 !joinFilter.contains(deviceByTarget)
            ) {
                //the TargetName was not inside the joinFilter List - Nullify
                deviceByTarget = null;
            }
        } catch (TelviRoNotFoundException e) {
           deviceByTarget = null;
        }
        
        return deviceByTarget;
    }

    @Override
    public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String password, String clientTimestamp, String clientIP,
        String clientOSUser, String company, long deviceIdentifier) {

        SoapReturnStatus status = hasExtendedLicensing();
        if (status == null) status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }   
        
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.INITIATE_DEVICE_VALIDATION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if(status == null) {
            if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        if(status == null) {
           try {
               Device device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
               if(device == null) {
                   status = SoapReturnStatus.NO_SUCH_DEVICE;
               }
               else if (device.getTestStatus().equals(DeviceTestStatus.UNTESTED)) {
                   Person person = device.getOwner();
                   Locale locale = new Locale(person.getPreferredLanguage().getCode());
                   HashMap messageTemplates = new HashMap();
                   messageTemplates.put("SUBJECT", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
                   messageTemplates.put("PAYLOAD", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
                   messageTemplates.put("ABBREVIATED", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));
                   
                   deviceService.testDevice(person, Long.toString(deviceIdentifier), messageTemplates);
                   status = SoapReturnStatus.OK;
               }
               else if (device.getTestStatus().equals(DeviceTestStatus.PENDING)) {
                   status = SoapReturnStatus.DEVICE_IS_PENDING;
               }                
               else {
                   status = SoapReturnStatus.DEVICE_IS_TESTED;
               }
                   
            }
            catch(Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "InitiateDeviceValidation", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new InitiateDeviceValidationReturn( serverTimestamp, status);
    }

	@Override
	public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {

		SoapReturnStatus requestStatus = hasExtendedLicensing();

		if (requestStatus == null) requestStatus = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization org = null;

		if (requestStatus == null) {
			if (StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()) {
				company = this.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
			org = this.organizationService.getOrganizationByName(company);
		}

		if (requestStatus == null && webServiceUser == null) {
			requestStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (requestStatus == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE_TIMEFRAME.getFormattedName())) {
			requestStatus = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = getDateFromString(clientTimestamp);

		if (requestStatus == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			requestStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		Date startTime = getDateFromString(deviceTimeframe.getStartTime());

		if (requestStatus == null && startTime == null) {
			requestStatus = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

		try {
			if (requestStatus == null) {
				Device device = deviceService.getDeviceInOrg(deviceIdentifier, org.getId());

				String timeframeName = deviceTimeframe.getName();

				if (requestStatus == null && StringUtility.isEmptyString(timeframeName)) {
					requestStatus = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}

				if (device == null) {
					requestStatus = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
				} else {
					DateRule dr = groupService.getRule(deviceTimeframe.getDeviceTimeframeIdentifier());

					if (requestStatus == null && dr == null) {
						requestStatus = SoapReturnStatus.INVALID_TIMEFRAME_IDENTIFIER;
					}

					if (requestStatus == null && !device.hasTimeframeRule(dr)) {
						requestStatus = SoapReturnStatus.TIMEFRAME_NOT_IN_DEVICE;
					}

					if (requestStatus == null && deviceTimeframe.getDurationHours() < 0) {
						requestStatus = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
					}

					if (requestStatus == null && deviceTimeframe.getDurationMinutes() < 0) {
						requestStatus = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
					}

					if (requestStatus == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
						requestStatus = SoapReturnStatus.INVALID_DURATION;
					}

					if (requestStatus == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday()
							&& !deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
						requestStatus = SoapReturnStatus.INVALID_WEEKDAYS;
					}

					if (requestStatus == null) {
						RepeatingPattern rule = (RepeatingPattern) dr;
						rule.setInitialStartDate(startTime);

						RecurringDeviceScheduleView view = new RecurringDeviceScheduleView(device.getOwnerOrgTimeZone(), rule);
						view.setName(deviceTimeframe.getName());
						view.setInitialHourDuration(deviceTimeframe.getDurationHours());
						view.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());

						view.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());


						if (!(view.getRecurrenceRule().isOnMonday()) == (deviceTimeframe.isMonday())) {
							view.getRecurrenceRule().setOnMonday(deviceTimeframe.isMonday());
						}

						if (!(view.getRecurrenceRule().isOnTuesday()) == (deviceTimeframe.isTuesday())) {
							view.getRecurrenceRule().setOnTuesday(deviceTimeframe.isTuesday());
						}

						if (!(view.getRecurrenceRule().isOnWednesday()) == (deviceTimeframe.isWednesday())) {
							view.getRecurrenceRule().setOnWednesday(deviceTimeframe.isWednesday());
						}

						if (!(view.getRecurrenceRule().isOnThursday()) == (deviceTimeframe.isThursday())) {
							view.getRecurrenceRule().setOnThursday(deviceTimeframe.isThursday());
						}

						if (!(view.getRecurrenceRule().isOnFriday()) == (deviceTimeframe.isFriday())) {
							view.getRecurrenceRule().setOnFriday(deviceTimeframe.isFriday());
						}

						if (!(view.getRecurrenceRule().isOnSaturday()) == (deviceTimeframe.isSaturday())) {
							view.getRecurrenceRule().setOnSaturday(deviceTimeframe.isSaturday());
						}

						if (!(view.getRecurrenceRule().isOnSunday()) == (deviceTimeframe.isSunday())) {
							view.getRecurrenceRule().setOnSunday(deviceTimeframe.isSunday());
						}

						view.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());

						rule = view.buildRecurrenceRule();
						deviceService.saveOrUpdateDevice(String.valueOf(device.getId()), rule);

						requestStatus = SoapReturnStatus.OK;
					}
				}
			}
		} catch (Exception e) {
			requestStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		if (org != null) {
			orgId = org.getId();
		}
		Date responseTime = this.addNewWebServiceAuditEvent(user, "UpdateDeviceTimeframe", requestStatus, clientTime, clientIP, clientOSUser, orgId);
		return new UpdateDeviceTimeframeReturn(responseTime, requestStatus);
	}

	/**
	 * This function will add a repeating device timeframe to the device specified.
	 */
	@Override
	public AddDeviceTimeframeReturn AddDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			long deviceIdentifier, DeviceTimeframeParameter deviceTimeframe) {
		SoapReturnStatus requestStatus = hasExtendedLicensing();
		Device myDevice = null;
		RepeatingPattern rule = null;
		if (requestStatus == null) requestStatus = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization org = null;

		if (requestStatus == null) {
			if (StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()) {
				company = this.organizationService.getDefaultOrganization().getName();
			}

			webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
			org = this.organizationService.getOrganizationByName(company);
		}

		if (requestStatus == null && webServiceUser == null) {
			requestStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if (requestStatus == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE_TIMEFRAME.getFormattedName())) {
			requestStatus = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = getDateFromString(clientTimestamp);

		if (requestStatus == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			requestStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		Date startTime = getDateFromString(deviceTimeframe.getStartTime());

		if (requestStatus == null && startTime == null) {
			requestStatus = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

		if (requestStatus == null) {
			try {

				myDevice = deviceService.getDeviceInOrg(deviceIdentifier, org.getId());
				String timeframeName = deviceTimeframe.getName();

				if (requestStatus == null && StringUtility.isEmptyString(timeframeName)) {
					requestStatus = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}

				if (myDevice == null) {
					requestStatus = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
				}

				if (requestStatus == null && deviceTimeframe.getDurationHours() < 0) {
					requestStatus = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
				}

				if (requestStatus == null && deviceTimeframe.getDurationMinutes() < 0) {
					requestStatus = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
				}

				if (requestStatus == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
					requestStatus = SoapReturnStatus.INVALID_DURATION;
				}

				if (requestStatus == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() && !deviceTimeframe.isThursday()
						&& !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
					requestStatus = SoapReturnStatus.INVALID_WEEKDAYS;
				}

				if (requestStatus == null) {
					Calendar c = groupService.createCalendarFromEpoch(myDevice.getOwnerOrgTimeZone().getTimeZone());
					rule = groupService.createTwentyFourSevenRecurringRule(myDevice.getOwnerOrgTimeZone().getTimeZone(), c);
					rule.setInitialStartDate(startTime);
					rule.setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
					rule.setOnMonday(deviceTimeframe.isMonday());
					rule.setOnTuesday(deviceTimeframe.isTuesday());
					rule.setOnWednesday(deviceTimeframe.isWednesday());
					rule.setOnThursday(deviceTimeframe.isThursday());
					rule.setOnFriday(deviceTimeframe.isFriday());
					rule.setOnSaturday(deviceTimeframe.isSaturday());
					rule.setOnSunday(deviceTimeframe.isSunday());

					RecurringDeviceScheduleView view = new RecurringDeviceScheduleView(myDevice.getOwnerOrgTimeZone(), rule);
					view.setName(deviceTimeframe.getName());
					view.setInitialHourDuration(deviceTimeframe.getDurationHours());
					view.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());

					rule = view.buildRecurrenceRule();

					if (myDevice.getDeviceTimeframe().hasInclusiveRule(rule)) {
						requestStatus = SoapReturnStatus.DUPLICATE_TIMEFRAME;
						rule = null;
					} else {
						deviceService.saveOrUpdateDevice(myDevice.getId() + "", rule);
						requestStatus = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				requestStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}

		}
		Long orgId = null;
		if (org != null) {
			orgId = org.getId();
		}
		Date responseTime = this.addNewWebServiceAuditEvent(user, "AddDeviceTimeframe", requestStatus, clientTime, clientIP, clientOSUser, orgId);
		if (rule != null) {
			return new AddDeviceTimeframeReturn(responseTime, requestStatus, rule.getId());
		} else {
			return new AddDeviceTimeframeReturn(responseTime, requestStatus, Long.parseLong("-1"));
		}
	}

	/**
	 * Creates a dynamic team from the given search criteria and supervisors.
	 * 
	 * @param user
	 * @param password
	 * @param clientTimestamp
	 * @param clientIP
	 * @param clientOSUser
	 * @param company
	 * @param name
	 * @param description
	 * @param searchCriterias
	 * @param supervisors
	 * @return dynamicTeamsReturn
	 */
	@Override
	public AddDynamicTeamReturn AddDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String name,
			String description, SoapSearchCriterias searchCriterias, SoapSupervisorList supervisors) {
		SoapReturnStatus requestStatus = hasExtendedLicensing();

		if (requestStatus == null) requestStatus = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization org = null;

		if (requestStatus == null) {
			if (StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
			org = this.organizationService.getOrganizationByName(company);
		}
		if (requestStatus == null && webServiceUser == null) {
			requestStatus = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		Date clientTime = getDateFromString(clientTimestamp);

		if (requestStatus == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			requestStatus = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (requestStatus == null) {
			try {
				if (StringUtility.isEmptyString(name)) {
					requestStatus = SoapReturnStatus.TARGET_NAME_INVALID;
				}

				if (requestStatus == null) {
					Recipient recipient = accessService.getRecipientByTargetName(organizationService.getOrganizationByName(company), name);
					if (recipient != null && !recipient.getIsDeleted()) {
						requestStatus = SoapReturnStatus.DYNAMIC_TEAM_NAME_IN_USE;
					}
				}

				if (requestStatus == null && (searchCriterias == null || searchCriterias.getSearchCriteria() == null)) {
					requestStatus = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
				}

				DynamicTeam newDynamicTeam = dynamicTeamService.createDynamicTeam(organizationService.getOrganizationByName(company));
				newDynamicTeam.setDescription(description);
				newDynamicTeam.setTargetName(name);

				SearchCriteria criteria = new HibernateSearchCriteriaImpl();
				criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

				if (requestStatus == null) {
					for (SoapSearchCriteria s : searchCriterias.getSearchCriteria()) {
						if (requestStatus == null && (StringUtility.isEmptyString(s.getCondition()) || StringUtility.isEmptyString(s.getField()) || StringUtility.isEmptyString(s.getValue()))) {
							requestStatus = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
						}

						if (requestStatus == null && SearchType.STRING_OPERATORS.get(s.getCondition()) == null) {
							requestStatus = SoapReturnStatus.INVALID_SEARCH_OPERATOR;
						}

						if (requestStatus == null && getValueOfSearchFieldName(s.getField()) == null) {
							requestStatus = SoapReturnStatus.INVALID_SEARCH_FIELD;
						}

						SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
						searchCriterion.setOperator(SearchType.STRING_OPERATORS.get(s.getCondition()));
						searchCriterion.setSearchFieldName(getValueOfSearchFieldName(s.getField()));
						searchCriterion.setValue(s.getValue());
						searchCriterion.setOrganization(organizationService.getOrganizationByName(company));
						searchCriterion.setCriteria(criteria);
						criteria.addSearchCriterion(searchCriterion);

						newDynamicTeam.setCriteria(criteria);
					}
				}

				if (requestStatus == null) {
					Set<Person> supervisorList = new HashSet<Person>();

					if (requestStatus == null && (supervisors == null || supervisors.getSupervisor() == null || supervisors.getSupervisor().length == 0)) {
						requestStatus = SoapReturnStatus.SUPERVISOR_REQUIRED;
					}

					long orgId = org.getId();
					if (requestStatus == null) {
						for (SoapSupervisor s : supervisors.getSupervisor()) {
							Person supervisor = personService.getPersonByTargetNameInOrg(s.getTargetName(), orgId);
							if (supervisor == null || !supervisor.isActive() || supervisor.getIsDeleted()) {
								if (requestStatus == null) {
									requestStatus = SoapReturnStatus.UNKNOWN_SUPERVISOR;
								}

								break;
							} else {
								supervisorList.add(supervisor);
							}
						}
					}

					if (requestStatus == null) {
						dynamicTeamService.attachDynamicTeam(newDynamicTeam);
						dynamicTeamService.saveOrUpdateWithSupervisors(newDynamicTeam, supervisorList);

						requestStatus = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				requestStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (org != null) {
			orgId = org.getId();
		}
		Date responseTime = this.addNewWebServiceAuditEvent(user, "AddDynamicTeam", requestStatus, clientTime, clientIP, clientOSUser, orgId);
		return new AddDynamicTeamReturn(requestStatus, responseTime);
	}

	@SuppressWarnings("unchecked")
	public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password, String clientTimestamp,
	                                                     String clientIP, String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		Device device = null;
		Set ruleList = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		
		if (status == null) status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_TIMEFRAME.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null)
		{
			try
			{
				device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
				if (device != null)
				{
					ruleList = device.getDeviceTimeframe().getRules().getInclusiveRules();
					if (ruleList == null)
						status = SoapReturnStatus.EMPTY_RESULT_SET;
					else
						status = SoapReturnStatus.OK;
				} else
					status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new FindDeviceTimeframeReturn(serverTimestamp, status, ruleList);
	}

	public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp,
	                                                         String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchParameters)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if (status == null) status = validateCompany(company.trim());
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE_TIMEFRAME.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		Date clientTime = getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if ((status == null) &&
		    (StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceTimeframeIdentifier()))) ||
		    (StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceIdentifier()))))
		{
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}
		
		if (status == null)
		{
			try
			{
				Device device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
				if (device == null)
				{
					status = SoapReturnStatus.NO_SUCH_DEVICE;
				} else
				{
					DateRule dateRule = groupService.getRule(searchParameters.getDeviceTimeframeIdentifier());
					if (dateRule == null)
					{
						status = SoapReturnStatus.NO_SUCH_DEVICE_TIMEFRAME;
					} else
					{
						if (device.hasTimeframeRule(dateRule))
						{
							if (device.getDeviceTimeframe().getIncludedRules().size() > 1)
							{
								device.removeInclusiveRule(dateRule.getId());
								status = SoapReturnStatus.OK;
							} else
							{
								status = SoapReturnStatus.UNDELETEABLE_DEVICE_TIMEFRAME;
							}
						} else
							status = SoapReturnStatus.NO_DEVICE_TIMEFRAMES_DELETED;
					}
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteDeviceTimeframeReturn(serverTimestamp, status);
	}

	public OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp,
	                                       String clientIP, String clientOSUser, String company, String owner, SoapOrderDevices devices)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.ORDER_DEVICES.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if (status == null)
		{
			try
			{
				Person deviceOwner = personService.getPersonByTargetNameInOrg(owner, organization.getId());
				
				if (deviceOwner != null)
				{
					
					List soapDeviceIds = new ArrayList();
					List ordinals = new ArrayList();
					
					for (SoapOrderDevice soapOrderDevice : devices.getDevice())
					{
						if (deviceOwner.hasOwnedDevice(Integer.parseInt(soapOrderDevice.getIdentifier() + "")))
						{
							if ((soapOrderDevice.getOrder() < 1) || (soapOrderDevice.getOrder() > (devices.getDevice().length)) || (ordinals.contains(soapOrderDevice.getOrder())))
							{
								status = SoapReturnStatus.INVALID_ORDER;
								break;
							} else
							{
								soapDeviceIds.add(Long.valueOf(soapOrderDevice.getIdentifier()));
								ordinals.add(Integer.valueOf(soapOrderDevice.getOrder()));
							}
						} else
						{
							status = SoapReturnStatus.INVALID_DEVICE;
							break;
						}
					}
					
					if (null == status) //all soap devices belong to this person
					{
						List ownedDeviceIds = deviceOwner.getOwnedDeviceIds();
						if (!soapDeviceIds.containsAll(ownedDeviceIds))
						{
							status = SoapReturnStatus.MISSING_DEVICE;
						} else //the provided device ids include all of the persons assigned devices
						{
							Collections.sort(ordinals);
							String[] orderedDeviceIds = new String[devices.getDevice().length];
							int orderIndex = 0;
							for (Object ordinal : ordinals)
							{
								int order = (Integer) ordinal;
								for (SoapOrderDevice soapOrderDevice : devices.getDevice())
								{
									if (soapOrderDevice.getOrder() == order)
										orderedDeviceIds[orderIndex++] = soapOrderDevice.getIdentifier() + "";
								}
							}
							
							//we only call setOrderForPersonsDevices if the devices match and are ordered properly
							personService.setOrderForPersonsDevices(deviceOwner, orderedDeviceIds);
							status = SoapReturnStatus.OK;
						}
					}
				} else
				{
					status = SoapReturnStatus.INVALID_OWNER;
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "OrderDevices", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new OrderDevicesReturn(serverTimestamp, status);
	}

	public FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		String phoneLogin = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if (status == null) status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PHONE_LOGIN.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null)
		{
			try
			{
				Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				
				if (targetPerson == null)
				{
					status = SoapReturnStatus.INVALID_PERSON;
				} else
				{
					if (targetPerson.getPhoneCredential() == null)
					{
						status = SoapReturnStatus.NO_PHONE_LOGIN;
					} else
					{
						phoneLogin = targetPerson.getPhoneLogin();
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindPhoneLogin", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new FindPhoneLoginReturn(serverTimestamp, status, phoneLogin);
	}

	public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName,
	                                                           SoapPhoneCredentials phoneCredentials)
	{
		SoapReturnStatus status = hasExtendedLicensing();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if (status == null) status = validateCompany(company.trim());
		
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if ((status == null) && (webServiceUser == null))
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if ((status == null) && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_PHONE_CREDENTIALS.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);
		if ((status == null) && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null)
		{
			try
			{
				Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
				
				if (targetPerson == null)
				{
					status = SoapReturnStatus.INVALID_PERSON;
				} else if (Long.parseLong(phoneCredentials.getLogin()) <= 0)
				{
					status = SoapReturnStatus.INVALID_LOGIN;
				} else if (Long.parseLong(phoneCredentials.getPassword()) <= 0)
				{
					status = SoapReturnStatus.INVALID_PASSWORD;
				} else
				{
					targetPerson.setPhoneLogin(phoneCredentials.getLogin());
					targetPerson.setPhonePassword(phoneCredentials.getPassword());
					
					try
					{
						personService.saveOrUpdatePerson(targetPerson);
					} catch (Exception e)
					{
						// logged by the ExceptionLogging aspect
						status = SoapReturnStatus.PHONE_LOGIN_EXISTS;
					}
					
					if (null == status)
						status = SoapReturnStatus.OK;
					
				}
			} catch (Exception e)
			{
				// logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null)
			orgId = organization.getId();
		
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdatePhoneLogin", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new UpdatePhoneCredentialsReturn(serverTimestamp, status);
	}

    @Override
    public QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp, 
            String clientIP, String clientOSUser, String company, String subscriptionDomainName,
            QuerySubscriptionSearchParameters searchParameters) {
        SoapReturnStatus status = hasExtendedLicensing();
        List<Subscription> subscriptionsFound = null;
        // Once the license check has passed, the company must be non-null, because trim is called
        // before any other check. A null company throws here, outside the try, and no audit event
        // is written.
        if (status == null) status = validateCompany(company.trim());
        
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

        if (status == null) status = validateCompany(company.trim());
        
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
        if (status == null) status = validateCompany(company.trim());
        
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

    /**
     * Overwrites the subscription from the SOAP parameter. Managers and recipients are cleared and
     * refilled, but predicate values are added to any already on the subscription without clearing
     * them first.
     */
    private void copySubscription(Subscription mySubscription, SoapSubscriptionParameter soapSubscription) {

        SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();
        SoapSubscriptionTimeframe soapTimeframe = soapSubscription.getSubscriptionTimeframe();
        RepeatingPattern rule = (RepeatingPattern) mySubscription.getTimeFrame().getRule();
        RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(
                mySubscription.getTimeFrame().getTimeZone(), rule);
        // Boolean.parseBoolean is true only for "true" in any case; null or any other text turns
        // the day off.
        rule.setOnMonday(Boolean.parseBoolean(soapTimeframe.getDayList().getMonday()));
        rule.setOnTuesday(Boolean.parseBoolean(soapTimeframe.getDayList().getTuesday()));
        rule.setOnWednesday(Boolean.parseBoolean(soapTimeframe.getDayList().getWednesday()));
        rule.setOnThursday(Boolean.parseBoolean(soapTimeframe.getDayList().getThursday()));
        rule.setOnFriday(Boolean.parseBoolean(soapTimeframe.getDayList().getFriday()));
        rule.setOnSaturday(Boolean.parseBoolean(soapTimeframe.getDayList().getSaturday()));
        rule.setOnSunday(Boolean.parseBoolean(soapTimeframe.getDayList().getSunday()));
        ruleView.setRecurrenceRule(rule);
        if (soapTimeframe.getStartTime() != null) {
            // The pattern is anchored at the start only, so "08:30" gives hour "08" and minute
            // "30", and "8:30pm" also matches. If there is no match, or no start time, the view's
            // start time is left as it was.
            String patternStr = "(^[0-9]+):([0-9]+)";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(soapTimeframe.getStartTime());
            if (matcher.find()) {
                String startHour = matcher.group(1);
                String startMinute = matcher.group(2);
                ruleView.setInitStartDateTimeHour(startHour);
                ruleView.setInitStartDateTimeMinute(startMinute);
            }
        }
        // Integer.parseInt throws NumberFormatException on null or non-numeric text.
        ruleView.setInitialHourDuration(Integer.parseInt(soapTimeframe.getDurationHours()));
        ruleView.setInitialMinuteDuration(Integer.parseInt(soapTimeframe.getDurationMinutes()));
        // Called only after the rule days, start time and durations are set on the view.
        ruleView.buildRecurrenceRule();
        OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization()
                .getId(), soapTimeframe.getTimeZone());
        mySubscription.getTimeFrame().changeTimeZone(orgTimeZone);
        if (soapSubscription.getDeviceTypeOverrides() != null
                && soapSubscription.getDeviceTypeOverrides().getType() != null) {
            // Device overrides change only when some are supplied. Duplicate or overlapping names
            // collapse in the set, and unknown names add nothing.
            Set deviceTypeOverrides = new HashSet();
            String[] soapDeviceTypes = soapSubscription.getDeviceTypeOverrides().getType();
            for (int i = 0; i < soapDeviceTypes.length; i++) {
                deviceTypeOverrides.addAll(getDeviceTypeByName(soapDeviceTypes[i]));
            }
            Collection allDeviceNamesInOrg = organizationService.getOrgDeviceNames(subscriptionDomain
                    .getOrganization());
            mySubscription.setDeviceNameOverrides(extractDeviceNames(allDeviceNamesInOrg, deviceTypeOverrides));
        }
        // getPredicates() is dereferenced without a null check, so a missing predicates element
        // throws here.
        SoapTextPredicate[] textPredicates = soapSubscription.getPredicates().getTextPredicate();
        SoapListPredicateParameter[] listPredicates = soapSubscription.getPredicates().getListPredicate();
        if (textPredicates != null) {
            for (int i = 0; i < textPredicates.length; i++) {
                // valueOf needs the exact enum constant name and throws IllegalArgumentException
                // otherwise.
                PredicateOperatorType operatorType = PredicateOperatorType.valueOf(textPredicates[i].getOperator());
                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain
                        .getPredicateByName(textPredicates[i].getName()));
                predicateValue.setSubscription(mySubscription);
                predicateValue.setOperatorType(operatorType);
                Set values = new HashSet();
                // A text predicate always holds exactly one value.
                values.add(textPredicates[i].getValue());
                predicateValue.setValues(values);
                mySubscription.addPredicateValue(predicateValue);
            }
        }
        if (listPredicates != null) {
            for (int i = 0; i < listPredicates.length; i++) {
                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain
                        .getPredicateByName(listPredicates[i].getName()));
                predicateValue.setSubscription(mySubscription);
                Set values = new HashSet();
                if (!listPredicates[i].isAnyValue()) {
                    SoapListPredicateValue[] soapListPredicateValues = listPredicates[i].getValues();
                    for (int j = 0; j < soapListPredicateValues.length; j++) {
                        values.add(soapListPredicateValues[j].getValue());
                    }
                } else {
                    // "%" is stored as the single value when the list predicate accepts any value.
                    values.add("%");
                }
                predicateValue.setValues(values);
                mySubscription.addPredicateValue(predicateValue);
            }
        }
        SoapSupervisor[] supervisorNames = soapSubscription.getSupervisorList().getSupervisor();
        Set managers = mySubscription.getManagers();
        managers.clear();
        long orgId = subscriptionDomain.getOrganization().getId();
        // Supervisors are looked up by target name in the subscription domain's organization.
        for (int i = 0; i < supervisorNames.length; i++) {
            Person person = personService.getPersonByTargetNameInOrg(supervisorNames[i].getTargetName(), orgId);
            managers.add(person);
        }
        mySubscription.setManagers(managers);
        Set recipients = mySubscription.getRecipients();
        recipients.clear();
        SoapRecipient[] soapRecipients = soapSubscription.getRecipientList().getRecipient();
        for (int i = 0; i < soapRecipients.length; i++) {
            // valueOf throws IllegalArgumentException for a type that is not an exact
            // RecipientCategory name.
            RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
            SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].getTargetName(),
                    supervisorNames[0].getTargetName(), orgId, type);
            recipients.add(subsRecipient);
        }
        mySubscription.setRecipients(recipients);
        mySubscription.setName(soapSubscription.getName());
        mySubscription.setEscalationOverride(soapSubscription.getEscalationOverride());
        // Integer.parseInt throws NumberFormatException on null or non-numeric text.
        mySubscription.setNotificationDelay(Integer.parseInt(soapSubscription.getNotificationDelay()));
        mySubscription.setOverrideDeviceSeverities(Boolean.parseBoolean(soapSubscription.getOverrideDeviceSeverity()));
        mySubscription.setIgnoreDeviceDelays(Boolean.parseBoolean(soapSubscription.getIgnoreDeviceDelays()));
        mySubscription.setOverrideDeviceTimeframes(Boolean
                .parseBoolean(soapSubscription.getOverrideTimeframe()));
    }

    /**
     * Returns null when the subscriber is not found, when no recipient with that name exists in
     * the subscriber's organization, or when the recipient's category differs from the requested
     * type.
     */
    private SubscriptionRecipient createSubscriptionRecipient(String recipientName, String subscriberName, long orgId,
            RecipientCategory type) {
        SubscriptionRecipient subscriptionRecipient = new SubscriptionRecipientImpl();
        Person subscriber = personService.getPersonByTargetNameInOrg(subscriberName, orgId);
        Recipient recipient = subscriber == null ? null
                : accessService.getRecipientByTargetName(subscriber.getOrganization(), recipientName);
        if (recipient != null && subscriber != null && recipient.getCategory().equals(type)) {
            subscriptionRecipient.setRecipient(recipient);
            subscriptionRecipient.setSubscriber(subscriber);
            return subscriptionRecipient;
        }
        return null;
    }

    /**
     * Matching is case-insensitive. "ALL" expands to every viewable device type, "TEXT" maps to
     * both pager and phone, and any other name yields an empty set.
     */
    private Set<DeviceType> getDeviceTypeByName(String webDeviceName) {

        Set deviceTypes = new HashSet();
        if (webDeviceName.equalsIgnoreCase("ALL")) {
            deviceTypes.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
        } else if (webDeviceName.equalsIgnoreCase("EMAIL")) {
            deviceTypes.add(DeviceType.EMAIL);
        } else if (webDeviceName.equalsIgnoreCase("IM")) {
            deviceTypes.add(DeviceType.IM);
        } else if (webDeviceName.equalsIgnoreCase("TEXT")) {
            deviceTypes.add(DeviceType.TEXT_PAGER);
            deviceTypes.add(DeviceType.TEXT_PHONE);
        } else if (webDeviceName.equalsIgnoreCase("VOICE")) {
            deviceTypes.add(DeviceType.VOICE);
        }

        return deviceTypes;
    }

    @Override
    public AddSubscriptionReturn AddSubscription(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String subscriptionDomainName, SoapSubscriptionParameter subscription) {

        // A null status means no check has failed yet. Each later check runs only while status is
        // still null, so the first failure decides the code that is returned, and reordering the
        // checks changes which error a caller sees.
        SoapReturnStatus status = hasExtendedLicensing();
        long subscriptionIdentifier = 0;

        if (status == null) {
            status = validateCompany(company.trim());
        }
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // An empty company on a license that is not multi-tenant falls back to the default
            // organization's name.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            // The organization is looked up even if authentication fails, so the audit event can
            // still carry its id.
            organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null
                && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // The timestamp is parsed whatever the status, so the audit event gets it. An empty
        // timestamp is accepted as no client time; only a non-empty one that cannot be parsed is
        // an error.
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        try {
            if (status == null) {
                SubscriptionDomain subscriptionDomain = subscriptionService.getSubscriptionDomainByName(
                        webServiceUser.getOrganization(), subscriptionDomainName);
                if (subscriptionDomain == null) {
                    status = SoapReturnStatus.INVALID_SUBSCRIPTION_DOMAIN;
                } else {
                    SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
                    if (status == null && subscriptionUtil.isEmptyPredicate()) {
                        status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
                    }
                    if (status == null && !subscriptionUtil.isListPredicateNull()) {
                        if (!subscriptionUtil.isListPredicateValid()) {
                            status = SoapReturnStatus.INVALID_LIST_PREDICATE;
                        }
                    }
                    if (status == null && !subscriptionUtil.isTextPredicateNull()) {
                        if (!subscriptionUtil.isTextPredicateValid()) {
                            status = SoapReturnStatus.INVALID_TEXT_PREDICATE;
                        }
                    }
                    Person person = null;
                    if (status == null && subscriptionUtil.isEmptySupervisor()) {
                        status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
                    }
                    if (status == null) {
                        // The first supervisor becomes the owning person. It is looked up in the
                        // organization named by the company, while the domain comes from the web
                        // service user's organization.
                        person = personService.getPersonByTargetNameInOrg(subscription.getSupervisorList()
                                .getSupervisor()[0].getTargetName(), organization.getId());
                        if (person == null) {
                            status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
                        } else {
                            // The subscription is created before the remaining checks. Its id is
                            // passed to the name check so the subscription does not count against
                            // its own name.
                            Subscription newSubscription = subscriptionService.createSubscription(subscriptionDomain,
                                    person);
                            subscriptionUtil.init(newSubscription, personService, accessService);
                            if (subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(), subscription
                                    .getName(), newSubscription.getId(), person.getOrganization().getId())) {
                                status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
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
                            // Fields the domain suppresses are not validated.
                            if (status == null && !subscriptionDomain.isGroupEscalationSuppressed()
                                    && subscriptionUtil.invalidEscalation()) {
                                status = SoapReturnStatus.INVALID_ESCALATION;
                            }
                            if (status == null && !subscriptionDomain.isIgnoreDeviceDelaysSuppressed()
                                    && subscriptionUtil.invalidIgnoreDeviceDelays()) {
                                status = SoapReturnStatus.INVALID_IGNORE_DEVICE_DELAYS;
                            }
                            if (status == null && !subscriptionDomain.isNotificationDelaySuppressed()
                                    && subscriptionUtil.invalidNotificationDelay()) {
                                status = SoapReturnStatus.INVALID_NOTIFICATION_DELAY;
                            }
                            if (status == null && !subscriptionDomain.isOverrideDeviceSeveritySuppressed()
                                    && subscriptionUtil.invalidOverrideDeviceSeverity()) {
                                status = SoapReturnStatus.INVALID_OVERRIDE_DEVICE_SEVERITY;
                            }
                            if (status == null && !subscriptionDomain.isTimeframeSuppressed()
                                    && subscriptionUtil.invalidOverrideTimeframe()) {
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
                            // The duration and weekday checks apply only when the domain does not
                            // suppress the timeframe. Hours are checked first, then minutes, then
                            // weekdays.
                            if (status == null && !subscriptionDomain.isTimeframeSuppressed()) {
                                if (subscription.getSubscriptionTimeframe().invalidDurationHours()) {
                                    status = SoapReturnStatus.INVALID_DURATION_HOURS;
                                } else if (subscription.getSubscriptionTimeframe().invalidDurationMinutes()) {
                                    status = SoapReturnStatus.INVALID_DURATION_MINUTES;
                                } else if (subscription.getSubscriptionTimeframe().getDayList().invalid()) {
                                    status = SoapReturnStatus.INVALID_WEEKDAYS;
                                }
                            }
                            if (status == null && subscriptionUtil.invalidSupervisorName()) {
                                status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
                            }
                            if (status == null) {
                                // Builds the subscription from the validated SOAP values,
                                // replacing the one created for validation.
                                newSubscription = subscriptionUtil.getSubscription(organizationService,
                                        subscriptionDomain, person);
                                // Non-any predicate values whose value set is empty are left out
                                // before saving. They are collected first and removed after the
                                // loop, because removing them while iterating would throw
                                // ConcurrentModificationException.
                                Collection emptyPredicateValues = new ArrayList();
                                for (Iterator itor = newSubscription.getPredicateValues().iterator(); itor.hasNext();) {
                                    PredicateValue predicatValue = (PredicateValue) itor.next();
                                    if (!predicatValue.isAnyPredicateValue() && predicatValue.getValues().isEmpty()) {
                                        emptyPredicateValues.add(predicatValue);
                                    }
                                }
                                if (emptyPredicateValues.size() > 0) {
                                    newSubscription.getPredicateValues().removeAll(emptyPredicateValues);
                                }
                                // The identifier stays 0 unless the save succeeds.
                                subscriptionIdentifier = subscriptionService.saveOrUpdateSubscription(newSubscription)
                                        .getId();
                                status = SoapReturnStatus.OK;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs the exception before mapping it to a generic status.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
                    ajc$tjp_41);
            // Any exception during domain lookup, validation or saving becomes
            // UNKNOWN_APPLICATION_ERROR instead of propagating.
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        // orgId stays null when no organization was found, including when an earlier check failed
        // before the lookup.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        // An audit event is written for every call, successful or not. The returned server
        // timestamp is the one this call produces.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddSubscription", status, clientTime, clientIP,
                clientOSUser, orgId);

        return new AddSubscriptionReturn(serverTimestamp, status, subscriptionIdentifier);

    }

	/**
	 * Finds the shifts of the named group within the given date range.
	 */
	@Override
	public FindWhoIsOnDutyReturn FindWhoIsOnDuty(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String groupName,
			String startDate,
			String endDate,
			Boolean includeRecipientDetails) {
		
		SoapReturnStatus status = hasExtendedLicensing();
		Group group = null;
		DateRange dateRange = new DateRangeImpl();
		boolean haveShift = false;
		
		if (status == null) {
			status = validateCompany(company.trim());
		}

		// authenticate
		WebServiceUser webServiceUser = null;
		Organization organization = null;
        if( status == null ) {
        	// if singleTenant, org:Default else needs validation for multi tenant system
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
        		company = organizationService.getDefaultOrganization().getName();
        	}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
        }
        // authenticate
        if (status == null && webServiceUser == null) {
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }//permission
        else if ( status == null &&
                webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_WHO_IS_ON_DUTY.getFormattedName() ) ) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);

		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		Date startOfDate = getDateFromString(startDate);
		if (status == null && startOfDate == null) {
			status = SoapReturnStatus.INVALID_START_DATE;
		}
		Date today = new Date();
		if (status == null && startOfDate.before(today)) {
			startOfDate = today;
		}
		Date endOfDate = getDateFromString(endDate);
		if (status == null && endOfDate == null) {
			status = SoapReturnStatus.INVALID_END_DATE;
		}
		if (status == null && endOfDate.before(today)) {
			status = SoapReturnStatus.END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME;
		}
		if (status == null && endOfDate.before(startOfDate)) {
			status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
		}
		if (status == null && (endOfDate.getTime() - startOfDate.getTime()) >
				(groupService.getMaximumWhosOnDutyResults() * ONE_DAY_IN_MILLISECOND)) {
			status = SoapReturnStatus.INVALID_DATE_RANGE;
		}
		if (status == null) {
			try {
				//get group first
				group = groupService.getCoverageByTargetName(
		                webServiceUser.getOrganization(), groupName);
				dateRange.setStartDate(startOfDate);
				dateRange.setEndDate(endOfDate);
				if (group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;
				}
				else {
					// check in dateRange
					haveShift = group.hasShiftsInRange(dateRange);
					if (haveShift) {
						status = SoapReturnStatus.OK;
					}
					else {
						status = SoapReturnStatus.GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE;
					}
				}
			}
			catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindWhoIsOnDuty", 
                status, clientTime, clientIP, clientOSUser, orgId);
        if (haveShift) {
        	TimeZone GMTTimeZone = organizationService.getTimeZoneByName("GMT");
        	
	        return new FindWhoIsOnDutyReturn(serverTimestamp, status, group, dateRange, GMTTimeZone,
	        		includeRecipientDetails);
        }
        return new FindWhoIsOnDutyReturn(serverTimestamp, status, null, dateRange, null, 
        		includeRecipientDetails);
	}

	/**
	 * the webservice method will register integration agent information.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public RegisterIntegrationAgentReturn RegisterIntegrationAgent(
			String user,
			String password,
			String company,
			String name,
			String url,
			String agentStatus,
			String heartbeatInterval,
			String agentPassword,
            boolean allowsDirectESR,
			SoapIntegrationService services) {
		
		SoapReturnStatus status = null;
		status = validateCompany(company.trim());
		
		// Authenticate the web service request
		WebServiceUser webServiceUser = null;
		if (status == null) {
        	// if singleTenant, org:Default else needs validation for multi tenant system
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
        		company = organizationService.getDefaultOrganization().getName();
        	}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
        }
        // authenticate
        if (status == null && webServiceUser == null) {
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }//permission
        else if ( status == null &&
                webServiceUser.isWebserviceDenied( WebServiceRequest.REGISTER_INTEGRATION_AGENT.getFormattedName() ) ) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		if (status == null) {
			status = SoapReturnStatus.OK;
			IntegrationAgentAccessControl integrationAgentAcssCtrl = integrationManagementService.getIntegrationAgentAcssCtrl();
			if (integrationAgentAcssCtrl != null && integrationAgentAcssCtrl.isAcssCtrlChecking()) {
				if (integrationAgentAcssCtrl.getIntegrationAgents() == null || (! integrationAgentAcssCtrl.getIntegrationAgents().contains(name))) {
					status = SoapReturnStatus.REGISTRATION_ACL_FAILED;
				}
			}
			try {
				int interval = Integer.parseInt(heartbeatInterval);
				if (interval < 1) {
					status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
				}
			}
			catch (Exception ex) {
				status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
			}
			
			IntegrationAgent integrationAgent = integrationManagementService.getIntegrationAgent(name);
			if (status.equals(SoapReturnStatus.OK)) { // no error from the top
				if (integrationAgent == null) {
					// brand new, create one
					integrationAgent = new IntegrationAgentImpl();
					integrationAgent.setExternalIdentifier(name);
				}
				
				integrationAgent.setLastAlive(new Timestamp(System.currentTimeMillis()));
				integrationAgent.setCurrentTimestamp(integrationAgent.getLastAlive());
		
				Set<IntegrationService> newServices = new HashSet<IntegrationService>();
				/* following map will be used to initialize the mapping table of the agent;
				 * the key is the agent's full name of the domain and service
				 */
				Map<String, IntegrationAgentService> statusMap = new HashMap<String, IntegrationAgentService>();
				if (services.getDomain() != null) {
					for (SoapIntegrationDomain domain : services.getDomain()) {
						EventDomain evDomain = subscriptionService.getEventDomainByName(
				                domain.getName(), 
				                webServiceUser.getOrganization().getName() );
						if (evDomain == null) {
							// domain not found.  set the status of all services in this domain to UNKNOWN_DOMAIN
							for (SoapService service : domain.getServiceList().getService()) {
								service.setStatus(SoapReturnStatus.UNKNOWN_DOMAIN.toString());
							}
						}
						else {
							for (SoapService service : domain.getServiceList().getService()) {
								IntegrationService integrationSerivce = integrationManagementService.getIntegrationService(service.getName(), evDomain);
								if (integrationSerivce == null) {
									// not found
									service.setStatus(SoapReturnStatus.UNKNOWN_SERVICE.toString());
								}
								else {
									newServices.add(integrationSerivce);
									statusMap.put(integrationAgent.getFullName(domain.getName(), service.getName()), new IntegrationAgentService(IntegrationServiceStatus.valueFromString(service.getStatus()), service.getUrl()));
									service.setStatus(SoapReturnStatus.OK.toString());
								}
							}
						}
					}
				}
				
				Organization organization = organizationService.getOrganizationByName(
		                webServiceUser.getOrganization().getName());
				
				integrationAgent.getServices().clear();
				integrationAgent.getServices().addAll(newServices);
				integrationAgent.updateAgentIntegrationServices(statusMap);
				integrationAgent.setUrl(url);
				integrationAgent.setStatus(IntegrationAgentStatus.valueOf(agentStatus));
				integrationAgent.setHeartbeatInterval(Integer.parseInt(heartbeatInterval));
				integrationAgent.setOrganization(organization);
				integrationAgent.setEncryptedPassword(agentPassword);
				integrationAgent.setAllowsDirectESR(allowsDirectESR);
				integrationManagementService.saveOrUpdateIntegrationAgent(integrationAgent);
				
				integrationManagementService.updateRegistration(name, url);
			}

			Collection integrationAgents = integrationManagementService.getAllIntegrationAgents();
			return new RegisterIntegrationAgentReturn(status, services, integrationAgents);
		}

		return new RegisterIntegrationAgentReturn(status, services, new ArrayList());
	}

	/**
	 * @return null when extended web services are licensed, otherwise the license error status
	 */
	protected SoapReturnStatus hasExtendedLicensing() {
		if (licenseComponentRegistry.hasLicenseComponent(
				LicensedComponent.HAS_WEB_SERVICES_EXTENDED) ) {
			return null;
		}
		return SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR;
	}

	private String getMonthName(String month) {
		try {
			 // Convert the String to int.
			int intMonth = Integer.parseInt(month);
			// Return month name using DateFormatSymbols.
		   	DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		   	return dateFormatSymbols.getMonths()[intMonth - 1].toUpperCase();
		}
		catch (Exception ex) {
			return "";
		}
	}

	/**
	 * converting -1,1,2,3,4 to LAST, FIRST, SECOND, THIRD, FOURTH
	 * assuming position is from 1-4 or -1
	 */
	private String getDayPositionName(int position) {
		String[] dayList = {"FIRST", "SECOND", "THIRD", "FOURTH"};
		if (position == -1) {
			return "LAST";
		}
		try {
			return dayList[position - 1].toUpperCase();
		}
		catch (Exception ex) {
			return "";
		}
	}

	/**
	 * convert SU, MO, TU etc. to full name
	 */
	private String getDayName(String day) {
		List dayList = Arrays.asList(new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"});
		String[] dayListName = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
		return dayListName[dayList.indexOf(day)].toUpperCase();
	}

	/**
	 * Finds the holidays of the company's organization.
	 */	
	public FindHolidaysReturn FindHolidays(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company ) {
		
		SoapReturnStatus status = hasExtendedLicensing();
		Holidays soapHolidays = new Holidays();
		
		if (status == null) {
			status = validateCompany(company.trim());
		}

		// authenticate
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if( status == null ) {
        	// if singleTenant, org:Default else needs validation for multi tenant system
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
        		company = organizationService.getDefaultOrganization().getName();
        	}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
        }
        // authenticate
        if (status == null && webServiceUser == null) {
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }//permission
        
        if ( status == null &&
                webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_HOLIDAYS.getFormattedName() ) ) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);

		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if (status == null) {
			try {
				List holidaysList = new ArrayList();
				holidaysList = organizationService.getHolidaysInOrg(webServiceUser.getOrganization());
				if (holidaysList != null && !holidaysList.isEmpty()) {	
					List dayOfMonthHolidayList = new ArrayList();
					List dayOfWeekHolidayList = new ArrayList();
					List oneTimeHolidayList = new ArrayList();
					Iterator iterator = holidaysList.iterator();
					while (iterator.hasNext()) {
						Holiday holiday = (Holiday)iterator.next();
						DateRuleType ruleType = holiday.getDateRuleType();
						DateRule dateRule = holiday.getDateRule();
						if (ruleType.equals(DateRuleType.REPEATINGPATTERN) && ((RepeatingPattern)dateRule).getFrequency().equals(ScheduleFrequency.YEARLY)) {
							if (StringUtility.isEmptyString(((RepeatingPattern)dateRule).getStringDayList())) {
								DayOfMonthHoliday dayOfMonthHoliday = new DayOfMonthHoliday();
								dayOfMonthHoliday.setName(holiday.getName());
								dayOfMonthHoliday.setDescription(holiday.getDescription());
								dayOfMonthHoliday.setIdentifier(holiday.getId());
								dayOfMonthHoliday.setCountryIdentifier(holiday.getCountry().getId());
								dayOfMonthHoliday.setMonth(getMonthName(((RepeatingPattern)dateRule).getStringMonthList()));
								dayOfMonthHoliday.setDay(((RepeatingPattern)dateRule).getStringMonthDayList());
								dayOfMonthHolidayList.add(dayOfMonthHoliday);
							}
							else {
								DayOfWeekHoliday dayOfWeekHoliday = new DayOfWeekHoliday();
								dayOfWeekHoliday.setName(holiday.getName());
								dayOfWeekHoliday.setIdentifier(holiday.getId());
								dayOfWeekHoliday.setDescription(holiday.getDescription());
								dayOfWeekHoliday.setCountryIdentifier(holiday.getCountry().getId());
								String dayList = ((RepeatingPattern)dateRule).getStringDayList();
								String day = dayList.substring(dayList.length() - 2, dayList.length());
								String position = dayList.substring(0, dayList.length() - 2);
								dayOfWeekHoliday.setWeekOfMonth(getDayPositionName(Integer.parseInt(position)));
								dayOfWeekHoliday.setWeekDay(getDayName(day));
								dayOfWeekHoliday.setMonth(getMonthName(((RepeatingPattern)dateRule).getStringMonthList()));
								dayOfWeekHolidayList.add(dayOfWeekHoliday);
							}
						}
						if (ruleType.equals(DateRuleType.RANGES)) {
							//iterate all the dates since this will be non-yearly
							Iterator rangeIterator = ((DateRangeCollection) dateRule).getAllDateRanges().iterator();
							while (rangeIterator.hasNext()) {
								DateRange dateRange = (DateRange) rangeIterator.next();
								OneTimeHoliday oneTimeHoliday = new OneTimeHoliday();
								oneTimeHoliday.setIdentifier(holiday.getId());
								oneTimeHoliday.setName(holiday.getName());
								oneTimeHoliday.setDescriptions(holiday.getDescription());
								oneTimeHoliday.setCountryIdentifier(holiday.getCountry().getId());
								Calendar cal = Calendar.getInstance();
								cal.setTime(dateRange.getStartDate());
								oneTimeHoliday.setDay(cal.get(Calendar.DATE));
								oneTimeHoliday.setYear(cal.get(Calendar.YEAR));
								oneTimeHoliday.setMonth(getMonthName(String.valueOf(cal.get(Calendar.MONTH) + 1)));
								oneTimeHolidayList.add(oneTimeHoliday);
							}
						}
					}
					//Now set values in corresponding holiday type Soap classes
					DayOfMonthHoliday[] dayOfMonthHolidayArray = new DayOfMonthHoliday[dayOfMonthHolidayList.size()]; 
					DayOfWeekHoliday[] dayOfWeekHolidayArray = new DayOfWeekHoliday[dayOfWeekHolidayList.size()];
					OneTimeHoliday[] oneTimeHolidayArray = new OneTimeHoliday[oneTimeHolidayList.size()];
					dayOfMonthHolidayList.toArray(dayOfMonthHolidayArray);
					dayOfWeekHolidayList.toArray(dayOfWeekHolidayArray);
					oneTimeHolidayList.toArray(oneTimeHolidayArray);
					soapHolidays.setDayOfMonthHoliday(dayOfMonthHolidayArray);
					soapHolidays.setDayOfWeekHoliday(dayOfWeekHolidayArray);
					soapHolidays.setOneTimeHoliday(oneTimeHolidayArray);
					status = SoapReturnStatus.OK;
				}
				else {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
			}
			catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindHolidays", 
    			status, clientTime, clientIP, clientOSUser, orgId);
			
			return new FindHolidaysReturn(serverTimestamp, status.toString(),
					soapHolidays);
	}

    @Override
    public FindEventsReturn FindEvents(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, EventSearchParameters eventSearchParameters) {
        SoapReturnStatus status = null;
        List events = new ArrayList();
        String datasource;
        
        // A null status means no error so far. Each later step runs only while it is still null,
        // so the first failing check decides the reply.
        status = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        datasource = "Runtime";  // default event datasource
                
        if (status==null) {
            // An empty company resolves to the default organization only on a single-tenant
            // licence. Under a multi-tenant licence the empty name goes on to authentication as
            // is.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status==null) {
            if (webServiceUser==null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
        }
        
        if (status==null) {
            if (webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_EVENTS.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
        }
        
        // parse the date parameters
        Date clientTime = getDateFromString(clientTimestamp);
        if (status==null) {
            if (!StringUtility.isEmptyString(clientTimestamp) && clientTime==null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        // check parameters
        if (status==null) {
            status = checkFindEventParameters(eventSearchParameters);
        }
        
        
        if (status == null) {
            try {
            	
            	// The datasource comes from the request here, and checkFindEventParameters has
            	// already limited a non-empty value to Archive or Runtime, ignoring case.
            	datasource = eventSearchParameters.getDatasource();
            	
                // gather search parameters
                List<SearchCriterion> searchList = new ArrayList<SearchCriterion>();
                if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                    SearchCriterion startDateCriterion =  new BasicSearchCriterionImpl();
                    startDateCriterion.setSearchFieldName("creationDate");
                    startDateCriterion.setOperator(SearchType.GREATER_THAN);
                    // The start date has already been confirmed to parse in
                    // checkFindEventParameters, so it is parsed again here rather than passed
                    // along.
                    startDateCriterion.setValue(getDateFromString(eventSearchParameters.getStartDate()));
                    startDateCriterion.setIsCaseInsensitive(false);
                    searchList.add(startDateCriterion);
                }
                
                // always put in an end date criterion
                SearchCriterion endDateCriterion =  new BasicSearchCriterionImpl();
                endDateCriterion.setSearchFieldName("creationDate");
                endDateCriterion.setOperator(SearchType.LESS_THAN);
                if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
                    // the explicit value overrides the default value
                    endDateCriterion.setValue(getDateFromString(eventSearchParameters.getEndDate()));
                }
                else {
                    // end has not been set, so set it to the current date
                    endDateCriterion.setValue(new Date());
                }
                endDateCriterion.setIsCaseInsensitive(false);
                searchList.add(endDateCriterion);
                
                if (eventSearchParameters.getIncidentIdentifier() != null && !eventSearchParameters.getIncidentIdentifier().isEmpty()) {
                    SearchCriterion criterion =  new BasicSearchCriterionImpl();
                    criterion.setSearchFieldName("incidentId");
                    criterion.setOperator(SearchType.EQUALS);
                    criterion.setValue(eventSearchParameters.getIncidentIdentifier());
                    searchList.add(criterion);
                }
                
                List<SearchCriterion> newSearchList = null;
                List<EventActivityPage> eventActivityPageList = new ArrayList<EventActivityPage>();
                // default time zone
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");
                EventStatusList eventStatusList = eventSearchParameters.getEventStatusList();
                // do search by status
                if (eventStatusList != null && eventStatusList.getEventStatus() != null && eventStatusList.getEventStatus().length != 0) {
                    for (int i = 0; i < eventStatusList.getEventStatus().length; i++) {
                        SearchCriterion criterion =  new BasicSearchCriterionImpl();
                        criterion.setSearchFieldName("status");
                        criterion.setOperator(SearchType.EQUALS);
                        criterion.setValue(eventStatusList.getEventStatus()[i]) ;
                        // Each requested status gets its own copy of the shared date and incident
                        // criteria and its own query, and the pages are simply appended. A status
                        // listed twice therefore fetches its events twice, and the events come
                        // back grouped by status in the order requested.
                        newSearchList = new ArrayList<SearchCriterion>(searchList);
                        newSearchList.add(criterion);
                        
                        // Only this one page is read for each query. Rows beyond what it returns
                        // are not collected.
                        EventActivityPage eventActivityPage = archiveService.getPageOfEventActivity(-1L, newSearchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource);
                        
                        if (eventActivityPage != null) {
                            eventActivityPageList.add(eventActivityPage);
                        }
                    }
                }
                else {
                    // no status
                    EventActivityPage eventActivityPage = archiveService.getPageOfEventActivity(-1L, searchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource) ;
                    
                    if (eventActivityPage != null) {
                        eventActivityPageList.add(eventActivityPage);
                    }
                }
                
                for (EventActivityPage page : eventActivityPageList) {
                    List<ActivityReportRow> activityReportRowList = new ArrayList<ActivityReportRow>();
                    activityReportRowList = page.getActivityReportRows();
                    for (ActivityReportRow row : activityReportRowList) {
                        // An event id that does not parse as a long throws, and the catch below
                        // turns that into UNKNOWN_APPLICATION_ERROR for the whole request.
                        events.add(archiveService.getEvent(Long.parseLong(row.getEventId())));
                    }
                }
                
                // A search that succeeds but matches nothing is reported as EMPTY_RESULT_SET, not
                // OK.
                if (events.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
                else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception exc) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The audit row is written for every outcome, including authentication and validation
        // failures. The organization id stays null when the lookup never ran or found nothing.
        Long orgId = null;
        if (organization!=null) {
            orgId = organization.getId();
        }

        // Add new audit event row
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "FindEvents", status, clientTime, clientIP, clientOSUser, orgId);
        FindEventsReturn findEventsReturn = new FindEventsReturn(serverTimestamp, status, events);
        return findEventsReturn;
    }

	/**
	 *  checks the event search parameters for bad data (start before end, bad dates, unknown states or incident)
	 */
	private SoapReturnStatus checkFindEventParameters(
			EventSearchParameters eventSearchParameters) {
		
        SoapReturnStatus status = null;

        Date startOfDate = null;
        Date endOfDate = null;
       
        // If the parameters are null, this returns early, which is what makes the later calls on
        // eventSearchParameters reachable only with a non-null object. A datasource on its own
        // does not count as a search parameter.
        boolean noSearchParameter = eventSearchParameters == null || 
								   (StringUtility.isEmptyString(eventSearchParameters.getEndDate()) &&
		 					        StringUtility.isEmptyString(eventSearchParameters.getStartDate()) && 
		 					        StringUtility.isEmptyString(eventSearchParameters.getIncidentIdentifier()) && 
		 					       (eventSearchParameters.getEventStatusList() == null || eventSearchParameters.getEventStatusList().getEventStatus().length == 0));
       
        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            	
            return status;
        } else if (status==null) {
	       if (!StringUtility.isEmptyString(eventSearchParameters.getDatasource())) {
	       		// Only Archive and Runtime, in any case, are accepted as datasources.
	       		if (!(eventSearchParameters.getDatasource().equalsIgnoreCase("Archive") || eventSearchParameters.getDatasource().equalsIgnoreCase("Runtime"))) {
	       			status = SoapReturnStatus.INVALID_EVENT_DATASOURCE;
	       		}
	       }
        }
       
        if (status==null) {
            if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                // start date is specified
                startOfDate = this.getDateFromString(eventSearchParameters.getStartDate());
                if (startOfDate==null) {
                    status = SoapReturnStatus.INVALID_START_DATE;
                }
            }
        }
        
        // This runs even after an earlier error, but it only sets a status while none is set, so
        // the first error is kept. With no end date the range ends now, so a start date in the
        // future gives INVALID_DATE_RANGE.
        if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
            endOfDate = this.getDateFromString(eventSearchParameters.getEndDate());
            if (status==null && endOfDate==null) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
       	} else { // no end date given, so end the range at the current date
       		endOfDate = new Date();
       	}
        
        if (status==null) {
            if (endOfDate!=null && startOfDate!=null) {
                // both start date and end date are known, make sure end date is not before start date
                if (endOfDate.compareTo(startOfDate) < 0) {
                    status = SoapReturnStatus.INVALID_DATE_RANGE;
                }
            }
        }
       
       if (status==null) {
           // check valid state
           if (eventSearchParameters.getEventStatusList()!=null) {
        	   // Make a list of the valid EventStatus names, plus the outside world name for TERMINATED_EXTERNAL
               List<String> eventStatus = new ArrayList<String>();
               for (EventStatus es: EventStatus.values()) {
                   eventStatus.add(es.toString());
               }
               // Callers may use TERMINATED_EXTERNALLY as well as every EventStatus name, and
               // matching ignores case.
               eventStatus.add("TERMINATED_EXTERNALLY");
               // loop through supplied status list, to make sure each one is a member of the valid list
               for (int i=0; i<eventSearchParameters.getEventStatusList().getEventStatus().length; i++) {
                   boolean isValidStatus = false;
                   for (Object obj: eventStatus) {
                       if (obj.toString().equalsIgnoreCase(eventSearchParameters.getEventStatusList().getEventStatus()[i])) {
	                       		// If it's the added item, translate it to the actual EventStatus name
	                       		if (obj.toString().equalsIgnoreCase("TERMINATED_EXTERNALLY")) {
	                       			// This writes back into the caller's status array, replacing
	                       			// the outside name TERMINATED_EXTERNALLY with the internal
	                       			// TERMINATED_EXTERNAL. FindEvents builds its status criteria
	                       			// from this same array afterwards, so this check must run
	                       			// before the search is built.
	                       			eventSearchParameters.getEventStatusList().getEventStatus()[i] = "TERMINATED_EXTERNAL";
	                       		}
	                           isValidStatus = true;
	                           break;
                       }
                   }
                   if (!isValidStatus) {
                       status = SoapReturnStatus.INVALID_STATE_LIST;
                       break;
                   }
               }
               
           }
       }
       
       if (status == null) {
    	   if (eventSearchParameters.getIncidentIdentifier() != null && !eventSearchParameters.getIncidentIdentifier().isEmpty()) {
    		   // The incident must already have at least one event in the archive service,
    		   // whichever datasource was requested.
    		   List<?> eventList = archiveService.getEventsByIncidentId(eventSearchParameters.getIncidentIdentifier());
    	
	            if (eventList == null || eventList.size() == 0) {
	       			status = SoapReturnStatus.UNKNOWN_INCIDENT;
	       		}
    	   }
       }
       
       return status;
	}

    @Override
    public QueryUserReturn QueryUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName) {
        
        SoapReturnStatus status = null;
        SoapQueryUser soapQueryUser=null;
        status  = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status==null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        if (status==null) {
            if (webServiceUser==null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
        }
        
        if (status==null) {
            if (webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_USER.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
        }
        
        // parse the date parameters
        Date clientTime = getDateFromString(clientTimestamp);
        if (status==null) {
            if (!StringUtility.isEmptyString(clientTimestamp) && clientTime==null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        // Users are looked up by target name only within the caller's organization.
        if (status==null) {
            
            // Get user
            Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
            
            
            if(person == null) {
                status = SoapReturnStatus.UNKNOWN_USER;              
            } else {
                try {
                    
                    soapQueryUser = new SoapQueryUser();
                    soapQueryUser.setActive(person.isActive());
                    soapQueryUser.setHasMobileAccess(person.getHasMobileAccess());
                    soapQueryUser.setExternallyOwned(person.isExternallyOwned());
                    soapQueryUser.setFirstName(person.getFirstName());
                    soapQueryUser.setLastName(person.getLastName());
                    
                    // The phone login is copied only when the person has one.
                    if (person.getPhoneLogin()!=null) {
                        soapQueryUser.setPhoneLogin(person.getPhoneLogin());
                    }
                    
                    soapQueryUser.setWebUserLogin(new WebUserLogin(person.getWebLogin(), person.getWebCredentialType()));
                    soapQueryUser.setLanguage(person.getPreferredLanguage().getLanguage().getName());
                    soapQueryUser.setTimeZone(person.getPreferredTimezone().getTimeZone().getName());
                    soapQueryUser.setTargetName(person.getTargetName());
                    
                    int i = 0;
                    // Each array is sized from its collection and filled while iterating that same
                    // collection, with i counting the slots.
                    SoapFindSupervisor supervisorArray[] = new SoapFindSupervisor[person.getSupervisors().size()];
                    
                    for (Person supervisor : person.getSupervisors()) {
                        supervisorArray[i] = new SoapFindSupervisor(supervisor.getTargetName());
                        i++;
                    }
                    soapQueryUser.setSupervisors(supervisorArray);
                    
                    soapQueryUser.setSite(person.getCurrentSite().getName());
                    Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
                    SoapRole roles[] = new SoapRole[adminGroupList.size()];
                    
                    i = 0 ;
                    for(AdministrativeGroup adminGroup : adminGroupList) {
                        roles[i] = new SoapRole();
                        roles[i].setName(adminGroup.getName());
                        i++;
                    }
                    soapQueryUser.setRoles(roles);
                  
                    i = 0 ;
                    // Every custom field of the person's organization appears in the reply. A
                    // field with no value for this person is sent without a value.
                    SoapFindCustomField customFieldsArray[] = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
                    for(CustomField attribute : person.getOrganization().getCustomFields()){
                    	customFieldsArray[i] = new SoapFindCustomField();
                        customFieldsArray[i].setName(attribute.getName());
                        Long customFieldId =  attribute.getId();
                        if (person.getCustomValueForFieldId(customFieldId)!=null) {
                            customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
                        }
                        i++;                  	
                    }
                    soapQueryUser.setCustomFields(new CustomFields(customFieldsArray));
                    
                    i = 0 ;
                    SoapCustomAttribute attributesArray[] = new SoapCustomAttribute[person.getCustomAttributes().size()];
                    for(Attribute attribute : person.getCustomAttributes()){
                		attributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
                        i++;                  	
                    }
                    soapQueryUser.setCustomAttributes(new CustomAttributes(attributesArray));

                    status = SoapReturnStatus.OK;
                    
                } catch (Exception exc) {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            }
        }
        
        Long orgId = null;
        if (organization!=null) {
            orgId = organization.getId();
        }
        
        // Add new audit event row
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "QueryUser", status, clientTime, clientIP, clientOSUser, orgId);
        QueryUserReturn queryUserreturn = new QueryUserReturn(serverTimestamp, status, soapQueryUser);
        return queryUserreturn;
        
    }

    @Override
    public DeleteUserReturn DeleteUser(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String targetName) {
    
        SoapReturnStatus status = null;
        status  = validateCompany(company.trim());
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if (status==null) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        
        
        if (status==null) {
            if (webServiceUser==null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
        }
        
        if (status==null) {
            if (webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_USER.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }
        }
        
        // parse the date parameters
        Date clientTime = getDateFromString(clientTimestamp);
        if (status==null) {
            if (!StringUtility.isEmptyString(clientTimestamp) && clientTime==null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }
        
        if (status==null) {
            
            // Get user
            Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());

            // If no Person matches the target name, the target may still be a web service user.
            // Only recipients in the WEB_SERVICE_USER category are deleted, and that category
            // check is what makes the cast below hold.
            if(person == null) {
                
                // check if it's a WebServiceUser to delete
                Recipient recipient = accessService.getRecipientByTargetName(webServiceUser.getOrganization(), targetName);
                
                if(recipient == null) {
                    status = SoapReturnStatus.UNKNOWN_USER;
                }
                if(recipient != null) {
                    // A recipient outside the web service user category is reported as an unknown
                    // user, just as if no recipient had been found.
                    if(!recipient.getCategory().equals(RecipientCategory.WEB_SERVICE_USER)) {
                        status = SoapReturnStatus.UNKNOWN_USER;
                    }
                }
                
                if(status == null) {
                    try {              
                        webServiceUserService.deleteWebServiceUser((WebServiceUser)recipient);                                 
                        status = SoapReturnStatus.OK;
                    } catch (Exception exc) {
                        status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                    }
                }
                
            } else {
                try {
                    // don't let supervisor of coverage get deleted
                    for (Group group: person.getCoveragesSupervised()) {
                        // A size of 1 or less means this person is the only supervisor of the
                        // coverage. The loop keeps going after a match, but the status stays the
                        // same.
                        if (group.getSupervisors().size() <= 1) {
                            status = SoapReturnStatus.USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP;
                        }
                    }
                    if(status == null) {
                        // guard against removal of the last company admin of a merged account
                        if(person.isCompanyAdmin() && person.isMergedAccount()){
                            if ( personService.findCompanyAdministrators(person, webServiceUser.getOrganization()).size() <= 1)
                                status = SoapReturnStatus.USER_IS_THE_LAST_COMPANY_ADMIN;
                        }
                        // if not merged account but super admin, dont allow for last super admin removal
                        else if(!person.isMergedAccount() && person.isSuperAdmin()){
                            AdministrativeGroup role = accessService.getAdminGroupByNameAndOrg("Super Admin", webServiceUser.getOrganization());
                            if(personService.findPersonsByAdministrativeGroups(person, webServiceUser.getOrganization(), role).size() <= 1)
                                status = SoapReturnStatus.USER_IS_THE_LAST_SUPERADMIN;
                        }
                    }
                    
                    if(status == null) {                  
                    	// Try delete operation, retrying up to 10 times if a lock cannot be acquired
	                    int count = 0;
	                    // This tries the delete up to 10 times, back to back with no pause, and
	                    // only lock failures lead to another try. On the tenth lock failure the
	                    // exception is rethrown to the outer catch and reported as
	                    // UNKNOWN_APPLICATION_ERROR. Any other exception leaves the loop on the
	                    // first attempt.
	                    while(true) {
	                    	count++;
	                    	// Remove Person
		                    try {
		                    	personService.deletePerson(person.getId());
		                    	// deletion succeeded, so set status as okay and leave the loop
		                    	status = SoapReturnStatus.OK;
		                    	break;
		                    }
		                    catch(CannotAcquireLockException cale) {
		                    	if (count >= 10) {
		                    		throw cale;
		                    	}
		                    }
		                    catch(LockAcquisitionException lae) {
		                    	if (count == 10) {
		                    		throw lae;
		                    	}              	
		                    }
		                  }
                    }
                    
                } catch (Exception exc) {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            }
        }     
        
        Long orgId = null;
        if (organization!=null) {
            orgId = organization.getId();
        }
        
        // Add new audit event row
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "DeleteUser", status, clientTime, clientIP, clientOSUser, orgId);
        DeleteUserReturn deleteUserreturn = new DeleteUserReturn(serverTimestamp, status);
        return deleteUserreturn;
    }

	@Override
	public AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, SoapPersonParameters person) {
		
		SoapReturnStatus status = null;

		//Check if company name is provided
		status = validateCompany(company.trim());


		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status ==null) {
		
		//if company name is not provided for single tenant license grant access to admin account of default tennant
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				// Only a single-tenant license falls back to the default organization. With a
				// multi-tenant license an empty company stays empty.
				company = organizationService.getDefaultOrganization().getName();
			}

			//Try to log on with the provided credentials
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			// The organization is looked up even when authentication fails, so the audit event can
			// still carry its id.
			organization = organizationService.getOrganizationByName(company);

		}

		//Check if WebServiceUser credentials authenticated
		if (status == null && webServiceUser == null) {
			// Setting status here also stops the access check below from calling a method on the
			// null user.
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		
		//Check access
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_USER.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		
		//Check if clientTimeStamp is convertible (if the field is not empty)
		Date clientTime = getDateFromString(clientTimestamp);
		// The timestamp is parsed before the status check so the audit event gets clientTime on
		// every path. An empty timestamp is allowed and leaves clientTime null.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}


		// From here each check runs only while status is still null, so the first failing check
		// decides the reported error and reordering the checks changes which error a caller sees.
		if (status == null) {
			try {
				//in this WS implementation, personObj will always be new object of person 
				Person personObj = new PersonImpl();

				SoapUserService soapUserService = new SoapUserService(person.getTargetName(), person.getFirstName(), person.getLastName(),
						person.isHasMobileAccess(), person.getTimeZone(), person.getLanguage(), person.getSite());
				
				//init user service with proper initialized values
				soapUserService.init(organizationService, personService, customService, webServiceUser.getOrganization());

				soapUserService.setActive(person.isActive());
				soapUserService.setExternallyOwned(person.isExternallyOwned());
				soapUserService.setSoapRoleList(person.getRoles());
				soapUserService.setPhoneLogin(person.getPhoneLogin());
				soapUserService.setWebLogin(person.getWebLogin());
				soapUserService.setSupervisorList(person.getSupervisors());
				soapUserService.setUser(personObj);
				soapUserService.setCustomAttributeList(person.getCustomAttributes());
				soapUserService.setCustomFieldList(person.getCustomFields());

				//check on target name
				if (status == null && !soapUserService.checkIfValidTargetName()) {
					status = SoapReturnStatus.TARGET_NAME_INVALID;
				}
				
				// Checks for target name uniqueness
				if (status == null && soapUserService.checkIfTargetNameInUse()) {
					status = SoapReturnStatus.TARGET_NAME_IN_USE;
				}

				//check on first name
				if (status == null && !soapUserService.checkIfValidFirstName()) {
					status = SoapReturnStatus.FIRST_NAME_INVALID;
				}

				//check on last name
				if (status == null && !soapUserService.checkIfValidLastName()) {
					status = SoapReturnStatus.LAST_NAME_INVALID;
				}

				//check on site
				if (status == null && !soapUserService.checkIfValidSite()) {
					status = SoapReturnStatus.SITE_INVALID;
				}

				//check on language
				if (status == null && !soapUserService.checkIfValidLanguage()) {
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}

				//check on timezone
				if (status == null && !soapUserService.checkIfValidTimezone()) {
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}
				
				//check for no roles sent
				if (status == null && soapUserService.checkIfNoRole()) {
					status = SoapReturnStatus.ROLE_REQUIRED;
				}
				
				//check on role
				if (status == null && !soapUserService.checkIfValidRoles()) {
					status = SoapReturnStatus.ROLE_INVALID;
				}

				//check on supervisors
				if (status == null && !soapUserService.checkIfValidSupervisors()) {
					status = SoapReturnStatus.SUPERVISOR_INVALID;
				}
								
				//Check on phone login 
				if (status == null && person.getPhoneLogin().isHasPhoneLogin()) {
					status = soapUserService.validatePhoneLogin();
					
					// Checks for phonelogin uniqueness
					if (status == null && soapUserService.checkIfPhoneLoginInUse()) {
						status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
					}
				
					//Verify that the phone password satisfies the applied password policy
					if (status == null && soapUserService.checkIfPhonePasswordViolatePolicy()) {
						status = SoapReturnStatus.PHONE_PASSWORD_VIOLATE_POLICY;
					}
				}

				//Check on web login 
				if (status == null) {
					// Web login is always validated, unlike phone login. Its uniqueness and policy
					// checks follow only if it passes.
					status = soapUserService.validateWebLogin();					
				}

				// Checks for weblogin uniqueness
				if (status == null && soapUserService.checkIfWebLoginInUse()) {
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}

				//Check the weblogin satisfies the applied password policy
				if (status == null && soapUserService.checkIfWebPasswordViolatePolicy()) {
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATE_POLICY;
				}
				
	
				//Handle LDAP-specific validation.
				//Verify that the type of login used matches that enabled for the login's domain
				if (status == null && person.getWebLogin().getType().equalsIgnoreCase("LDAP") && !soapUserService.checkIfLdapDomainValid()) {			
					status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
				}					

				//Check on custom fields for the person
				if (status == null) {
					status = soapUserService.validateCustomField();
				}

				//Check on custom attributes for the person
				if (status == null) {
					status = soapUserService.validateCustomAttribute();
				}

				if (status == null ) {
					//all validation are passed

					try {

						// A license violation maps to its own status. Any other exception, from
						// here or from the validations above, reaches the outer catch as
						// UNKNOWN_APPLICATION_ERROR.
						soapUserService.createUser();

						//If we reached this far, operation succeeded
						status = SoapReturnStatus.OK;

					} catch (TelviRoLicenseViolatedException aple) {
						//the exception is logged by the ExceptionLogging aspect
						status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;

					} 

				}

			} 
			catch (Exception e) {
				//the exception is logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		//All validations are done, or failed. We are here because the process is done or failed for 
		//some reason which is defined by status.

		//Add a new webservice audit event record and get the serverTimestamp
		Long orgId=null;
		// orgId stays null when company validation failed or no organization matches the name.
		if(organization != null){
			orgId = organization.getId();
		}		

		// An audit event is written for every call, successful or not, with the final status.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddUser", status, clientTime, clientIP, clientOSUser,orgId);

		//Construct and return the response (together with appropriate status). The value in the response is a server
		//timestamp of when the operation happened, along with the status of the call.
		return new AddUserReturn(serverTimestamp, status);
		
	}

	@Override
	public UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String targetName, SoapPersonParameters person) {
		SoapReturnStatus status = null;
		Site siteObj = null;
		OrgLanguage preferredLanguage = null;
		OrgTimeZone preferredTimezone = null;
		Set<AdministrativeGroup> roleList = new HashSet<AdministrativeGroup>();
		Set<Person> supervisorList = new HashSet<Person>();
		HashMap<Long, String> customFieldMap = null;

		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// The default organization is used only on single-tenant licenses; on multi-tenant
			// licenses an empty company stays empty.
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()){
				// If the company is not supplied and the license is not multi-tenant, use the default
				// company.
				company =  organizationService.getDefaultOrganization().getName();	
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password,	company);
			
			// This organization is only used for the audit event at the end and stays null if
			// company validation failed.
			organization = organizationService.getOrganizationByName(company);
		}
		// If the supplied username and password do not match an existing user in the system, return an AUTHENTICATION_ERROR status back.
		if (status == null
				&& webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_USER.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		// The timestamp is parsed whatever the status, because clientTime is also written to the
		// audit event; an unparseable value is only reported when every earlier check has passed.
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		Person personObj = null;
		// If the Target Name specified is not in use in the company, return an UNKNOWN_USER status back.
		if (status == null) {
			// The target person is looked up in the authenticated web service user's organization,
			// not the one named by the company parameter.
			personObj = personService.getPersonByTargetNameInOrg(targetName, webServiceUser.getOrganization().getId());
		}
		if (status == null && personObj == null) {
			status = SoapReturnStatus.UNKNOWN_USER;
		}
		// If Target Name is supplied
		if (status == null && !StringUtility.isEmptyString(person.getTargetName())) {
			// If the Target Name contains an invalid character or is longer than 100 characters, return a TARGET_NAME_INVALID status back.
			if (person.getTargetName().indexOf("|") >= 0 || person.getTargetName().length() > 100) {
				status = SoapReturnStatus.TARGET_NAME_INVALID;
			// If the Target Name specified is already in use in the company, return a TARGET_NAME_IN_USE status back.
			} else if (personService.checkIfTargetNameExistsForOrg(person.getTargetName(), personObj.getOrganization().getId(), personObj.getId())) {
				status = SoapReturnStatus.TARGET_NAME_IN_USE;
			}
		}
		// If First Name is supplied and the name is longer than 100 characters, return a FIRST_NAME_INVALID status back.
		if (status == null && !StringUtility.isEmptyString(person.getFirstName()) && person.getFirstName().length() > 100) {
			status = SoapReturnStatus.FIRST_NAME_INVALID;
		}
		// If Last Name is supplied and the name is longer than 100 characters, return a LAST_NAME_INVALID status back.
		if (status == null && !StringUtility.isEmptyString(person.getLastName()) && person.getLastName().length() > 100) {
			status = SoapReturnStatus.LAST_NAME_INVALID;
		}
		// If Site is supplied
		if (status == null) {
			List<Site> siteList = organizationService.getSitesInOrg(personObj.getOrganization());
			// A null site list, like an empty site name, means the site is not checked and not
			// changed; the first case-insensitive match is used.
			if (siteList != null && !StringUtility.isEmptyString(person.getSite())) {
				boolean isInvalidSite = true;
				for (Site s : siteList) {
					if (s.getName().equalsIgnoreCase(person.getSite())) {
						siteObj = s;
						isInvalidSite = false;
						break;
					}
				}
				// If the name does not match a site name in the company, return a SITE_INVALID status back.
				if (isInvalidSite) {
					status = SoapReturnStatus.SITE_INVALID;
				}
			}
		}
		// If Language is supplied
		if (status == null) {
			List<OrgLanguage> languageList = organizationService.getLanguagesInOrg(personObj.getOrganization());
			// Same rule as for sites: a null list or an empty name leaves the language unchanged.
			if (languageList != null && !StringUtility.isEmptyString(person.getLanguage())) {
				boolean isInvalidLanguage = true;
				for (OrgLanguage lang : languageList) {
					if (lang.getLanguage().getName().equalsIgnoreCase(person.getLanguage())) {
						preferredLanguage = lang;
						isInvalidLanguage = false;
						break;
					}
				}
				// If the name does not match a language name in the company, return a LANGUAGE_INVALID status back.
				if (isInvalidLanguage) {
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}
			}
		}
		// If Time Zone is supplied
		if (status == null) {
			List<OrgTimeZone> timeZoneList = organizationService.getTimeZonesInOrg(personObj.getOrganization());
			// Same rule as for sites: a null list or an empty name leaves the time zone unchanged.
			if (timeZoneList != null && !StringUtility.isEmptyString(person.getTimeZone())) {
				boolean isInvalidTimeZone = true;
				for (OrgTimeZone orgTimeZone : timeZoneList) {
					if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(person.getTimeZone())) {
						preferredTimezone = orgTimeZone;
						isInvalidTimeZone = false;
						break;
					}
				}
				// If the name does not match a time zone name in the company, return a TIMEZONE_INVALID status back.
				if (isInvalidTimeZone) {
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}
			}
		}
		
		if(status == null){
			// If the Role array is not supplied or empty, return a ROLE_REQUIRED status back.
			if(person.getRoles() == null || person.getRoles().getRole() == null || person.getRoles().getRole().length == 0) {
				status = SoapReturnStatus.ROLE_REQUIRED;
			} else {
				// For each element of the Role array, check if the Role name matches an existing administrative group in this company.
			// If at least one does not match, return a ROLE_INVALID status back.
				Collection<AdministrativeGroup> viewableRoles = organizationService.getViewableAdministrativeGroupsInOrg(personObj.getOrganization());
				if(viewableRoles != null) {
					for(SoapRole soapRole : person.getRoles().getRole()) {
						boolean isInvalidRole = true;
						for(AdministrativeGroup role : viewableRoles) {
							// An empty role name is accepted without adding a role, but only when
							// the company has at least one viewable role, because this check runs
							// inside the inner loop.
							if("".equals(soapRole.getName())) {
								isInvalidRole = false;
								break;
							} else if(role.getName().equalsIgnoreCase(soapRole.getName())) {
								roleList.add(role);
								isInvalidRole = false;
								break;
							}
						}
						if(isInvalidRole) {
							status = SoapReturnStatus.ROLE_INVALID;
							break;
						}
					}
				}
			}
		}
		
		// Check the Supervisor field, requires "ability.act.PersonSupervisor" permission
		// The following applies if the Supervisor array is not empty:
		if(status == null && person.getSupervisors() != null && person.getSupervisors().getSupervisor() != null && person.getSupervisors().getSupervisor().length > 0){
			// If no existing person in the current company matches the Target Name of any element of the Supervisor array, 
			// do not perform the update operation and return a SUPERVISOR_INVALID status back.
			SoapSupervisorList soapSupervisorList = person.getSupervisors();
			if(soapSupervisorList != null && soapSupervisorList.getSupervisor().length > 0){
				SoapSupervisor[] soapSupervisorArray = soapSupervisorList.getSupervisor();
				long orgId = webServiceUser.getOrganization().getId();
				for(int i=0; i < soapSupervisorArray.length; i++) {
					// Supervisor entries with an empty target name are skipped. Any non-empty name
					// must resolve in the web service user's organization and hold the supervisor
					// permission.
					if(!StringUtility.isEmptyString(soapSupervisorArray[i].getTargetName())){
						Person per = personService.getPersonByTargetNameInOrg(soapSupervisorArray[i].getTargetName(), orgId);
						if(per == null) {
							status = SoapReturnStatus.SUPERVISOR_INVALID;
							break;
						} else if(!(per.hasPermission("ability.act.PersonSupervisor"))) {
							status = SoapReturnStatus.SUPERVISOR_INVALID;
							break;
						} else {
							supervisorList.add(per);
						}
					}
				}
			}
		}
		
		// Check the Phone Login field
		if (status == null) {
			// If the Phone Login array is not supplied or if the hasPhoneLogin field is set to true 
			// and either the phoneLogin field or the phonePassword field is empty, 
			// return a PHONE_LOGIN_REQUIRED status back.
			if (person.getPhoneLogin() == null
					|| (person.getPhoneLogin().isHasPhoneLogin() && 
						(StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) || StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())))) {
				status = SoapReturnStatus.PHONE_LOGIN_REQUIRED;
			}	
			// If phoneLogin is supplied
			if (status == null && 
				person.getPhoneLogin().isHasPhoneLogin() && 
				!StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin())) {
				String login = person.getPhoneLogin().getPhoneLogin();
				boolean isNumeric = login.matches("[0-9]+");
				boolean isValidValue = true;
				boolean isValidLength = login.length() <= 30;
				// If the value is not numeric, contains more than 30 digits, or has a value less than 1, return a PHONE_LOGIN_INVALID status back.
				if (isNumeric && isValidLength) {
					// Parsed as a double because a login of up to 30 digits overflows long (19
					// digits at most); the value only has to be compared with zero, so "000" gives
					// 0 and is rejected while "0001" gives 1 and passes.
					if (Double.parseDouble(login) <= 0) {
						isValidValue = false;
					}
				}
				
				if ((!isNumeric) || (!isValidLength) || (!isValidValue)) {
					status = SoapReturnStatus.PHONE_LOGIN_INVALID;
				// If the login is already in use in the company
				} else if (personService.checkIfPhoneLoginExistsForOrg(login, personObj.getOrganization(), personObj.getId())) {
					status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
				}
			}	
			// If phonePassword is supplied
			if (status == null &&
				person.getPhoneLogin().isHasPhoneLogin() && 
				!StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())) {
				String pass = person.getPhoneLogin().getPhonePassword();
				boolean isNumeric = pass.matches("[0-9]+");
				boolean isValidLength = pass.length() <= 30;
				// If the value is not numeric or contains more than 30 digits, return a PHONE_PASSWORD_INVALID status back.
				if ((!isNumeric) || (!isValidLength)) {
					status = SoapReturnStatus.PHONE_PASSWORD_INVALID;
				}	
				// If the phone password does not meet the minimum password size requirement for the company, return a PHONE_PASSWORD_VIOLATES_POLICY status back.
				if(status == null && pass.length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize()) {
					status = SoapReturnStatus.PHONE_PASSWORD_VIOLATES_POLICY;
				}
			}
		}
		
		// Check the Web Login field
		if (status == null) {
			// If the Web Login array is not supplied or if all fields in the array are empty, return a WEB_LOGIN_REQUIRED status back.
			if (person.getWebLogin() == null
					|| ((StringUtility.isEmptyString(person.getWebLogin().getLdapDomain())) &&
						(StringUtility.isEmptyString(person.getWebLogin().getLogin())) &&
						(StringUtility.isEmptyString(person.getWebLogin().getPassword())) &&
						(StringUtility.isEmptyString(person.getWebLogin().getType())))) {
				status = SoapReturnStatus.WEB_LOGIN_REQUIRED;
			}
			// If the login field is supplied
			if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getLogin())) {
				// If the login contains more than 100 characters, return a WEB_LOGIN_INVALID status back.
				if (person.getWebLogin().getLogin().length() > 100) {
					status = SoapReturnStatus.WEB_LOGIN_INVALID;
				// If the login is already in use in the company, return a WEB_LOGIN_IN_USE status back.
				} else if (personService.checkIfWebLoginExistsForOrg(person.getWebLogin().getLogin(), personObj.getOrganization().getId(), personObj.getId())) {
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}
			}
			// If the password field is supplied
			if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getPassword())) {
				// If the password contains more than 30 characters, return a WEB_PASSWORD_INVALID status back.
				if (person.getWebLogin().getPassword().length() > 30) {
					status = SoapReturnStatus.WEB_PASSWORD_INVALID;
				}
				
				// If the password does not meet the minimum password size requirement for the company, return a WEB_PASSWORD_VIOLATES_POLICY status back.
				if(status == null && person.getWebLogin().getPassword().length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize()) {
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATES_POLICY;
				}
			}
			// If the type field is supplied
			if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getType())) {
				// If the type is not NATIVE or LDAP, return a WEB_LOGIN_TYPE_INVALID status back.
				if (!person.getWebLogin().getType().equalsIgnoreCase("NATIVE") && !person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
					status = SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
				// If the type is LDAP and the ldapDomain field is empty, return an LDAP_DOMAIN_MISSING status back. 
				} else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP") && StringUtility.isEmptyString(person.getWebLogin().getLdapDomain())) {
					status = SoapReturnStatus.LDAP_DOMAIN_MISSING;
				// If the type is LDAP and the ldapDomain field does not match a valid LDAP domain in the company, 
				//return an LDAP_DOMAIN_INVALID status back.
				} else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP") &&
						organizationService.getOrgLDAPDomainByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain()) == null) {
					status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
				}
			}
		}
		
		// Validate the Custom Field values, if present 
		if (status == null) {
			boolean isEmptyCustomFields = person.getCustomFields() == null || person.getCustomFields().getCustomField() == null ||
				person.getCustomFields().getCustomField().length == 0;
			// This is only relevant if the Custom Fields array contains at least one element.
			if (!isEmptyCustomFields) {
				// Set up a map to store the valid Custom Fields
				customFieldMap = new HashMap<Long, String>();
				
				// For each Custom Field field name specified
				SoapCustomField[] soapCustomFieldArray = person.getCustomFields().getCustomField();
				for (SoapCustomField customField : soapCustomFieldArray) {
					// If a field name is supplied
					if (customField.getName().length() > 0) {
						CustomField field = customService.getCustomFieldByName(customField.getName());
						if (field == null) {
							// If the field name does not match an existing custom field, return a CUSTOM_FIELD_INVALID status back.
							status = SoapReturnStatus.CUSTOM_FIELD_INVALID;
							break;
						} else {
							// A mandatory field must have a non-empty value. An empty value on an
							// optional field passes and is not added to the map.
							if (field.isMandatory() && customField.getValue().length() == 0) {
								// If that custom field is mandatory and the corresponding value is missing (empty), 
								// return a CUSTOM_FIELD_VALUE_INVALID status back.
								status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
								break;
							}
							// If the corresponding value was supplied, perform validation based on the type of that custom field. 
							// For all other validation errors, return a CUSTOM_FIELD_VALUE_INVALID status back.
							if (customField.getValue().length() > 0) {
								if (field.getEnumType().equals(CustomType.BOOLEAN)) {
									// For BOOLEAN custom field types, the corresponding value should be one of “true” or “false”
									if (!customField.getValue().equalsIgnoreCase("true") && !customField.getValue().equalsIgnoreCase("false")) {
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.LIST)) {
									// For LIST custom field types, the corresponding value must be a member of the pre-defined list set in the Custom Field definition.
									boolean valid = false;
									for (String value : field.getValues()) {
										if (customField.getValue().equalsIgnoreCase(value)) {
											valid = true;
											break;
										}
									}
									if (!valid) {
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.STRING)) {
									// For STRING custom field types, the corresponding value must have a length greater than or equal to the minimum length (if any) set in the definition.
									// For STRING custom field types, the corresponding value must have a length less than or equal to the maximum length (if any) set in the definition.
									if ((field.getMax() != null) && (field.getMin() != null) &&
											(customField.getValue().length() > field.getMaxValue() || customField.getValue().length() < field.getMinValue())) {
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.INTEGER)) {
									// For INTEGER custom field types, the corresponding value must be numeric.
									// For INTEGER custom field types, the corresponding value must have a value greater than or equal to the minimum value (if any) set in the definition.
									// For INTEGER custom field types, the corresponding value must have a value less than or equal to the maximum value (if any) set in the definition.
									try {
										// A value outside the int range makes parseInt throw,
										// which the catch below reports as
										// CUSTOM_FIELD_VALUE_INVALID.
										int value = Integer.parseInt(customField.getValue());
										if (value > field.getMaxValue() || value < field.getMinValue()) {
											status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
											break;
										}
									} catch (Exception e) {
										//this means that the input value is non-numeric
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.FLOAT)) {
									// For FLOAT custom field types, the corresponding value must be numeric.
									// For FLOAT custom field types, the corresponding value must have a value greater than or equal to the minimum value (if any) set in the definition.
									// For FLOAT custom field types, the corresponding value must have a value less than or equal to the maximum value (if any) set in the definition.
									try {
										float value = Float.parseFloat(customField.getValue());
										if (value > Float.parseFloat(field.getMax()) || value < Float.parseFloat(field.getMin())) {
											status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
											break;
										}
									} catch (Exception e) {
										//this means that the input value is non-numeric
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								}
								// If we get to this point, then the validation was successful
								if (status == null) {
									// Only fields with a non-empty value that passed validation
									// enter the map; customFieldMap stays null when the request
									// has no custom fields.
									customFieldMap.put(field.getId(), customField.getValue());
								}
							}
						}
					}
				}
			}
		}
		
		// Validate the Custom Attribute, if present 
		boolean isEmptyCustomAttributes = person.getCustomAttributes() == null ||
			person.getCustomAttributes().getCustomAttribute() == null || 
			person.getCustomAttributes().getCustomAttribute().length == 0;
		if (status == null && (!isEmptyCustomAttributes)) {
			Collection cateList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
			SoapCustomAttributeList customAttributeList  = person.getCustomAttributes();
			for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute()) {
				if (attribute.getName() != null) {
					boolean isValidName = false;
					
					// the organization has no custom attribute category. 
					// force to pass; as this valid case is not handled in the following loop.
					if (cateList.size() == 0 && attribute.getName().length() == 0) { 
						isValidName = true;
					}
					
					// If the Attribute name is not empty, it must correspond to a custom attribute category name that exists in the organization;
					// otherwise, it's invalid.
					for (Object categoryEntry : cateList) {
						AttributeCategory cate = (AttributeCategory) categoryEntry;
						if (cate.getName().equalsIgnoreCase(attribute.getName())) {
							isValidName = true;
							// if the Attribute name exists in the organization,
							// the Value must be one of the attribute names setup for this Attribute name/category in the organization.
							boolean isInvalidValue = true;
							// When the category matches, an empty value is always invalid, and a
							// non-empty value must match one of the category's attribute names,
							// ignoring case.
							if (!StringUtility.isEmptyString(attribute.getValue())) {
								for (Object attributeEntry : cate.getAttributes()) {
									Attribute attr = (Attribute) attributeEntry;
									if (attr.getName().equalsIgnoreCase(attribute.getValue())) {
										isInvalidValue = false;
										break;
									}
								}
							}
							if (isInvalidValue) {
								status = SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
								break;
							}
						} else {
							// If the Attribute name is empty, then it's valid.
							if (attribute.getName().length() == 0 ) {
								isValidName = true;
							}
						}
					}
					
					if (!isValidName) {
						status = SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
						break;
					}
				}
				
				// Leaves the outer loop as soon as the inner loop sets a value error, since its
				// own break only exits the category loop.
				if (status != null) {
					break;
				}
			}
		}
	
		if(status == null){
			try{
				//save update user request
				boolean isActive = person.isActive();
				if(isActive){
					personObj.setStatus(Status.ACTIVE);
				} else{
					personObj.setStatus(Status.INACTIVE);
				}
				
				//set has mobile access
				personObj.setHasMobileAccess(person.isHasMobileAccess());
				// Active status, mobile access and externally owned are always overwritten from
				// the request, whereas names, site, language and time zone only change when
				// supplied.
				personObj.setExternallyOwned(person.isExternallyOwned());
				
				if(!StringUtility.isEmptyString(person.getFirstName())){
					personObj.setFirstName(person.getFirstName());
				}
				
				if(!StringUtility.isEmptyString(person.getLastName())){
					personObj.setLastName(person.getLastName());
				}
				
				if(!StringUtility.isEmptyString(person.getTargetName())){
					personObj.setTargetName(person.getTargetName());
				}
				if(siteObj != null){
					personObj.setCurrentSite(siteObj);
				}
				if(preferredLanguage != null){
					personObj.setPreferredLanguage(preferredLanguage);
				}
				if(preferredTimezone != null){
					personObj.setPreferredTimezone(preferredTimezone);
				}
				
				// roles are only replaced when at least one role was matched
				if(!roleList.isEmpty()){
					personObj.setAdministrativeGroups(roleList);
				}
				// Unlike roles, supervisors are always replaced, so a request with no supervisors
				// leaves the person with an empty supervisor set.
				personObj.setSupervisors(supervisorList);
				
				// The phone login and password are written only together, and only when
				// hasPhoneLogin is set and both are non-empty.
				if (person.getPhoneLogin().isHasPhoneLogin() &&
					!StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) && 
					!StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())) 
				{
					personObj.setPhoneLogin(person.getPhoneLogin().getPhoneLogin());
					personObj.setPhonePassword(person.getPhoneLogin().getPhonePassword());
				}
				
				//lets assume that if we get this far, we are updating the user_setup's WebCredential
				WebCredential tmpWebCred = null;
				// only set when the credential type changes; otherwise stays null
				WebCredential newWebCred = null;
				NativeCredential newNativeCred = null;
				LDAPCredential newLdapCred = null;
				WebCredential existingWebCred = personObj.getWebCredential();
				tmpWebCred = existingWebCred;
				if (!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
					// if the login type is changed from NATIVE to LDAP, set up the LDAPCredential
					if (personObj.getWebCredentialType() != CredentialType.LDAP) {
						// The new credential is built from the existing one and copies its hash
						// and salt, so the user's password carries over the type change. A
						// non-null newWebCred tells the final save to replace the stored
						// credential.
						newLdapCred = new LDAPCredentialImpl(existingWebCred);
						newLdapCred.setLastChangeTime(new Date());
						newLdapCred.setCredential(existingWebCred.getCredential());
						newLdapCred.setCredentialSalt(existingWebCred.getCredentialSalt());
						newWebCred = newLdapCred;
						tmpWebCred = newLdapCred;
					}
					OrgLDAPDomain domain = organizationService.getOrgLDAPDomainByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain());
					((LDAPCredential)tmpWebCred).setOrgLDAPDomain(domain);
				} else if (!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("NATIVE") 
						&&	personObj.getWebCredentialType() != CredentialType.NATIVE) {
					// if the login type is changed from LDAP to NATIVE, set up the NativeCredential
					newNativeCred = new NativeCredentialImpl(existingWebCred);
					newNativeCred.setLastChangeTime(new Date());
					newNativeCred.setCredential(existingWebCred.getCredential());
					newNativeCred.setCredentialSalt(existingWebCred.getCredentialSalt());
					newWebCred = newNativeCred;
					tmpWebCred = newNativeCred;
				} 
				//map login
				if (!StringUtility.isEmptyString(person.getWebLogin().getLogin())) {
					String name = person.getWebLogin().getLogin();
					// The comparison is case-sensitive, so a change in case alone counts as a
					// change; the lowercase copy is updated with the name.
					if(!name.equals(personObj.getWebLogin())){
						tmpWebCred.setName(name);
						tmpWebCred.setNameLower(name.toLowerCase());
						tmpWebCred.setLastChangeTime(new Date());
					}
				}
				//map password
				if (!StringUtility.isEmptyString(person.getWebLogin().getPassword())) {
					String webPassword = person.getWebLogin().getPassword();
					byte[] saltBytes = tmpWebCred.getSaltBytes();
					//if the salt bytes were null, regenerate the salt bytes
					if (saltBytes == null) {
						// A fresh salt is only generated when the credential has none; it is
						// stored with the hash below only if the hash differs.
						saltBytes = StringUtility.generateSaltBytes();
					}
					String encryptedPassword = StringUtility.encrypt(webPassword, saltBytes);
					// The new password is hashed with the credential's current salt so that an
					// unchanged password produces the stored hash; the credential is then left
					// alone and its last change time is kept.
					if(!encryptedPassword.equals(personObj.getWebPassword())){
						tmpWebCred.setCredential(encryptedPassword);
						tmpWebCred.setSaltBytes(saltBytes);
						tmpWebCred.setLastChangeTime(new Date());
					}
				}

				// Existing custom attributes are removed and rebuilt only when the request carries
				// custom attributes; otherwise they stay as they are.
				if (!isEmptyCustomAttributes) {
					// if the code gets to this point,
					// remove any existing custom attributes for the user_setup (check if the object is null)
					if (personObj.getCustomAttributes() != null && personObj.getCustomAttributes().size() > 0) {
						Collection attributeIds = new ArrayList();
						for (Iterator iter = personObj.getCustomAttributes().iterator(); iter.hasNext();) {
							Attribute attribute = (Attribute) iter.next();
							attributeIds.add(String.valueOf(attribute.getId()));
						}
						personService.removeCustomAttributes(String.valueOf(personObj.getId()), attributeIds);
					}
					// if the user_setup has set any custom attributes, set them here
					Collection orgCategoryList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
					// Only pairs that match a category and one of its attribute names, ignoring
					// case, are added; validation above has already rejected all other non-empty
					// names.
					for (SoapCustomAttribute attr : person.getCustomAttributes().getCustomAttribute()) {
						for (Iterator i = orgCategoryList.iterator(); i.hasNext();) {
							CustomAttributeCategory attributeCategory = (CustomAttributeCategory) i.next();
							if (attributeCategory.getName().equalsIgnoreCase(attr.getName())) {
								for (Iterator j = attributeCategory.getAttributes().iterator(); j.hasNext();) {
									Attribute a = (Attribute) j.next();
									if (a.getName().equalsIgnoreCase(attr.getValue())) {
										personObj.addCustomAttribute(customService.getCustomAttribute(String.valueOf(a.getId())));
										break;
									}
								}
							}
						}
					}
					try {
						personService.saveOrUpdatePerson(personObj);
					} catch (TelviRoLicenseViolatedException e) {
						status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
					}
				}
				
				try {
					// Custom field values and a replacement credential, when newWebCred is
					// non-null, are saved together with the person; OK is set only after this save
					// returns.
					personService.saveOrUpdatePerson(personObj, customFieldMap, newWebCred);
					status = SoapReturnStatus.OK;
				} catch (TelviRoLicenseViolatedException e) {
					status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
				}
			}catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		// An audit event is recorded for every call with its final status, including
		// authentication and validation failures; orgId is null when no organization was found.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new UpdateUserReturn(serverTimestamp, status);
	}

    public QueryGroupReturn QueryGroup( String user, String password, String clientTimestamp, String clientIP,
                                        String clientOSUser, String company, String groupName )
    {
        SoapReturnStatus status = null;
        Group group = null;
        
        Organization org = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            // Under a single-tenant license an empty company means the default organization. Under
            // a multi-tenant license it stays empty for authentication and lookup.
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            org = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // The && means webServiceUser is only dereferenced when it is non-null, because a null
        // user has already set AUTHENTICATION_ERROR.
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.QUERY_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // Parsed whatever the status, so the audit event carries the client time even when an
        // earlier check failed.
        Date clientTime = getDateFromString( clientTimestamp );
        // An empty client timestamp is accepted. Only a non-empty one that fails to parse is
        // rejected.
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( status == null )
        {
            try
            {
                group = groupService.getCoverageByTargetName( org, groupName );
                if ( group == null )
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else
                {
                    status = SoapReturnStatus.OK;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        // orgId stays null when company did not resolve to an organization, and the audit event is
        // still written.
        Long orgId = null;
        if ( org != null )
        {
            orgId = org.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "QueryGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new QueryGroupReturn( serverTimestamp, status, group, organizationService, org );
    }

    public DeleteGroupReturn DeleteGroup( String user, String password, String clientTimestamp, String clientIP,
                                          String clientOSUser, String company, String groupName )
    {
        SoapReturnStatus status = null;
        Group objectGroup = null;
        
        Organization org = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            org = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if ( status == null &&
             webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString( clientTimestamp );
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( status == null )
        {
            try
            {
                objectGroup = groupService.getCoverageByTargetName( org, groupName );
                if ( objectGroup == null )
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                else
                {
                    // Deleted by id. The group object is still returned in the response.
                    long coverageId = objectGroup.getId();
                    groupService.deleteCoverage( coverageId );
                    status = SoapReturnStatus.OK;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( org != null )
        {
            orgId = org.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new DeleteGroupReturn( serverTimestamp, status, objectGroup );
    }

    public AddGroupReturn AddGroup( String user, String password, String clientTimestamp, String clientIP,
                                    String clientOSUser, String company, SoapGroupParameter group )
    {
        SoapReturnStatus status = null;
        Organization organization = null;
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString( clientTimestamp );
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        // A group must have a name, and this is checked before any service object is built.
        if ( ( status == null ) && ( StringUtility.isEmptyString( group.getName() ) ) )
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }
        try
        {
            if ( status == null )
            {
                Group newGroup = new GroupImpl();
                SoapGroupService soapGroupService = new SoapGroupService( group, organizationService, personService, newGroup );
                soapGroupService.setGroupService( groupService );
                soapGroupService.setOrganization( organization );
                if ( status == null && soapGroupService.checkIfNameInUse() )
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }
                // The time zone, site and observer checks use the authenticated user's
                // organization. The name check above uses the organization resolved from company.
                if ( status == null && !soapGroupService.isTimeZoneValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }
                if ( status == null && !soapGroupService.isSiteValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }
                if ( status == null )
                {
                    // At least one supervisor is required. A missing supervisor list and an empty
                    // array both fail.
                    if ( group.getSupervisors() == null || group.getSupervisors().getSupervisor().length == 0 )
                    {
                        status = SoapReturnStatus.SUPERVISOR_REQUIRED;
                    }
                }
                if ( status == null && !soapGroupService.isSupervisorListValid() )
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }
                if ( status == null && !soapGroupService.checkIfValidSupervisors() )
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }
                if ( status == null && !soapGroupService.isObserverListValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }
                // Add the group object
                if ( status == null )
                {
                    newGroup = soapGroupService.createGroup();
                    // Nested so that a license violation on save reports the group limit instead
                    // of falling through to the generic UNKNOWN_APPLICATION_ERROR below.
                    try
                    {
                        groupService.saveOrUpdateGroup( newGroup );
                        status = SoapReturnStatus.OK;
                    }
                    catch ( TelviRoLicenseViolatedException e )
                    {
                        // logged by the ExceptionLogging aspect
                        status = SoapReturnStatus.MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED;
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // logged by the ExceptionLogging aspect
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "AddGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new AddGroupReturn( serverTimestamp, status );
    }

    public UpdateGroupReturn UpdateGroup( String user, String password, String clientTimestamp, String clientIP,
                                          String clientOSUser, String company, String groupName,
                                          SoapGroupParameter group )
    {
        SoapReturnStatus status = hasExtendedLicensing();
        if (status == null) status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_GROUP.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString( clientTimestamp );
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( ( status == null ) && ( StringUtility.isEmptyString( groupName ) ) )
        {
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }
        Group updatedGroup = null;
        if ( status == null )
        {
            try
            {
                // The group is looked up in the authenticated user's organization, not in the one
                // resolved from company.
                updatedGroup = groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName );
                if ( updatedGroup == null )
                {
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                }
                // Only a non-empty new name is checked for a clash within the user's organization,
                // and the group's own id is passed with it. An empty name skips this check.
                if ( status == null && !StringUtility.isEmptyString( group.getName() ) &&
                    groupService.checkIfTargetNameExistsForOrg( group.getName(), webServiceUser.getOrganization()
                        .getId(), updatedGroup.getId() ) )
                {
                    status = SoapReturnStatus.GROUP_NAME_IN_USE;
                }
                // Built even when the group is unknown. Every check below is then skipped because
                // status is already set.
                SoapGroupService soapGroupService = new SoapGroupService( group, organizationService, personService,
                                                                          updatedGroup );
                soapGroupService.setGroupService( groupService );
                soapGroupService.setOrganization( organization );
                if ( status == null && !soapGroupService.isTimeZoneValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_TIMEZONE;
                }
                if ( status == null && !soapGroupService.isSiteValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.INVALID_SITE;
                }
                if ( status == null && !soapGroupService.isSupervisorListValid() )
                {
                    status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
                }
                if ( status == null && !soapGroupService.checkIfValidSupervisors() )
                {
                    status = SoapReturnStatus.SUPERVISOR_INVALID;
                }
                if ( status == null && !soapGroupService.isObserverListValid( webServiceUser.getOrganization() ) )
                {
                    status = SoapReturnStatus.UNKNOWN_ROLE;
                }
                if ( status == null )
                {
                    updatedGroup = soapGroupService.getUpdatedGroup();
                    groupService.saveOrUpdateGroup( updatedGroup );
                    status = SoapReturnStatus.OK;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "UpdateGroup", status, clientTime, clientIP,
                                                           clientOSUser, orgId );
        return new UpdateGroupReturn( serverTimestamp, status );
    }

    public AddTeamReturn AddTeam( String user, String password, String clientTimestamp, String clientIP,
                                  String clientOSUser, String company, String groupName, SoapTeam team )
    {
        // Parsed before any check so the audit event carries the client time even when the call
        // fails early.
        Date clientTime = getDateFromString( clientTimestamp );
        SoapReturnStatus status = null;
        Organization organization = null;
        
        SoapTeamService soapTeamService = new SoapTeamService();
        Team newTeam = new TeamImpl();
        status = validateCompany( company.trim() );
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        if ( status == null )
        {
            if ( ( StringUtility.isEmptyString( company ) ) && ( !licenseComponentRegistry.isMultiTenantLicense() ) )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
            if ( organization != null )
            {
                orgId = organization.getId();
            }
        }
        // A null team returns at once with its own audit event, because team.getRotationStart()
        // below is called whatever the status.
        if ( status == null && ( team == null ) )
        {
            status = SoapReturnStatus.VALIDATION_ERROR;
            Date serverTimestamp = addNewWebServiceAuditEvent( user, "AddTeam", status, clientTime, clientIP,
                                                               clientOSUser, orgId );
            return new AddTeamReturn( serverTimestamp, status );
        }
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // Only reached with a non-null webServiceUser, for the same && reason as the other
        // operations.
        if ( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_TEAM.getFormattedName() ) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if ( ( status == null ) && ( !StringUtility.isEmptyString( clientTimestamp ) ) && ( clientTime == null ) )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        if ( status == null )
        {
            soapTeamService.init( organization, organizationService, personService, groupService, teamService,
                                  accessService, dynamicTeamService);
        }
        Group groupObj = null;
        
        // With no resolved organization the group is never looked up, so the call ends with
        // UNKNOWN_GROUP.
        if ( status == null && organization != null )
        {
            groupObj = groupService.getCoverageByTargetName( organization, groupName );
        }
        if ( ( status == null ) && ( groupObj == null ) )
        {
            status = SoapReturnStatus.UNKNOWN_GROUP;
        }
        if ( status == null )
        {
            // A team without a name is reported as UNKNOWN_TEAM.
            if ( StringUtility.isEmptyString( team.getName() ) )
            {
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
        }
        if ( status == null )
        {
            Set teams = groupObj.getOwnedTeams();
            // Team names are unique within their group, ignoring case, so "Ops" clashes with an
            // existing "ops".
            for ( Iterator iterator = teams.iterator(); iterator.hasNext(); )
            {
                Team eachTeam = (Team) iterator.next();
                if ( eachTeam.getSubTargetName().equalsIgnoreCase( team.getName() ) )
                {
                    status = SoapReturnStatus.TEAM_NAME_IN_USE;
                    break;
                }
            }
        }
        // Given the team and group name before getTeamType and the validators below are called on
        // it.
        soapTeamService.setTeam( team );
        soapTeamService.setGroup( groupName );
        
        if ( status == null )
        {
            boolean allowDuplicate = groupObj.isAllowedDuplicates();
            // Duplicate members are only checked when the group does not allow them.
            if ( !allowDuplicate )
            {
                if ( soapTeamService.isDuplicatedMember() )
                {
                    status = SoapReturnStatus.DUPLICATE_MEMBER;
                }
            }
        }
        TeamType teamType = soapTeamService.getTeamType();
        if ( status == null && teamType == null )
        {
            status = SoapReturnStatus.INVALID_TYPE;
        }
        Date rotationStart = getDateFromString( team.getRotationStart() );
        // Only time-based round robin teams need rotation settings, and the type is matched
        // against the formatted name ignoring case. A rotation start that getDateFromString cannot
        // turn into a date gives INVALID_ROTATION_START.
        if ( ( status == null ) && ( team.getType().equalsIgnoreCase( TeamType.TIME_BASED_ROUND_ROBIN
            .getFormattedName() ) ) )
        {
            status = soapTeamService.validateRotation();
            if ( status == null )
            {
                if ( rotationStart == null )
                {
                    status = SoapReturnStatus.INVALID_ROTATION_START;
                }
            }
        }
        if ( status == null )
        {
            status = soapTeamService.validateTeamMembers();
        }
        if ( status == null )
        {
            try
            {
                // The team's target name is its group's name. Its own name is stored as the
                // sub-target name, which is what the clash check above compares.
                newTeam.setOwner( groupObj );
                newTeam.setOrganization( organization );
                newTeam.setSubTargetName( team.getName() );
                newTeam.setTargetName( groupName );
                ((RecipientImpl)newTeam).setLowerTargetName( groupName );
                
                newTeam.setDescription( team.getDescription() );
                newTeam.setExternallyOwned( team.isExternallyOwned() );
                newTeam.setVisible( team.isReuse() );
                
                newTeam.setType( teamType );
                // Saved against its owning group first, so the team exists before it joins the
                // group's owned set and is saved again with its members.
                teamService.saveOrUpdateTeam( newTeam, groupObj );
                
                Set teams = groupObj.getOwnedTeams();
                teams.add( newTeam );
                groupObj.setOwnedTeams( teams );
                if ( status == null )
                {
                    if ( teamType.equals( TeamType.TIME_BASED_ROUND_ROBIN ) )
                    {
                        // A non-numeric interval throws NumberFormatException here, which the
                        // outer catch reports as UNKNOWN_APPLICATION_ERROR.
                        newTeam.setRotationIntervalValue( Integer.parseInt( team.getRotationInterval() ) );
                        newTeam.setRotationIntervalUnits( soapTeamService.getTimeUnit() );
                        newTeam.setRotationStart( rotationStart );
                        newTeam.setInRotationList( soapTeamService.getInRotationList() );
                    }
                    
                    teamService.saveOrUpdateTeam( newTeam, soapTeamService.getMembers() );
                    
                    List escalationList = new ArrayList();
                    
                    // One escalation is made per delay, in the order getDelayList returns them,
                    // each with the default escalation type. For example, delays 0, 5 and 10 give
                    // three escalations.
                    for ( Iterator iterator = soapTeamService.getDelayList().iterator(); iterator.hasNext(); )
                    {
                        int delay = ( (Integer) iterator.next() ).intValue();
                        TeamEscalation teamEscalation = new TeamEscalation( Integer.valueOf( delay ), TeamEscalation.DEFAULT_TYPE );
                        escalationList.add( teamEscalation );
                    }
                    
                    newTeam.setEscalationList( escalationList );
                    status = SoapReturnStatus.OK;
                }
                try
                {
                    // Members are attached after the team has already been saved. If this throws,
                    // the saved team is deleted by id so no partial team remains, and the call
                    // reports a circular member reference instead of OK.
                    newTeam.setMembers( soapTeamService.getMembers() );
                }
                catch ( Exception e )
                {
                    // logged by the ExceptionLogging aspect
                    teamService.deleteTeam( newTeam.getId() );
                    status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
                }
            }
            catch ( Exception e )
            {
                // logged by the ExceptionLogging aspect
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "AddTeam", status, clientTime, clientIP, clientOSUser,
                                                           orgId );
        return new AddTeamReturn( serverTimestamp, status );
    }

	///////////////////////////////////////////////////////////////////////////
	// Manage Team Web Service
	@Override
	public UpdateTeamReturn UpdateTeam(
			String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String groupName, String teamName, SoapTeam team ) {
		
		SoapReturnStatus status = null;
		Team teamToUpdate = null;
		TeamType teamType = null;
		SoapTeamService soapTeamService = new SoapTeamService();
		status = validateCompany( company.trim() );

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if( status == null )		
		{	
			if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
			{
				company = organizationService.getDefaultOrganization().getName();
		    }
			
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		}

		if( status == null && webServiceUser == null )
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;		
		}

		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_TEAM.getFormattedName() ) == true )
		{
			status = SoapReturnStatus.SERVICE_DENIED;		
		}		
				
		Date clientTime = getDateFromString( clientTimestamp );
		if( status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null )
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;			
		}
		
		if( status == null )
		{
			soapTeamService.init( webServiceUser.getOrganization(), organizationService, personService, groupService, teamService, accessService, dynamicTeamService );
			soapTeamService.setTeam( team );
			
			Group targetGroup = groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName );
			
			if ( targetGroup == null )
			{
				status = SoapReturnStatus.UNKNOWN_GROUP;
			}
			else
			{
				soapTeamService.setGroup( groupName );
			}
			
			// teams are looked up by their target name, "group|team"
			teamToUpdate = (Team) accessService.getGroupTeamRecipientByTargetName( webServiceUser.getOrganization(), groupName + '|' + teamName );
			
			if ( status == null && teamToUpdate == null )
			{
				status = SoapReturnStatus.UNKNOWN_TEAM;
			}

			// Validate the given team name is not in use elsewhere.
			if(status == null && StringUtility.isEmptyString(team.getName()) == false) {
				for(Object ownedTeam : targetGroup.getOwnedTeams()) {
					Team eachTeam = (Team) ownedTeam;
					if(eachTeam.getSubTargetName().equalsIgnoreCase(team.getName()) && eachTeam.getId() != teamToUpdate.getId()) {
						status = SoapReturnStatus.TEAM_NAME_IN_USE;
						break;
					}
				}
			}
			
			if( status == null )
			{
				soapTeamService.setTeamToUpdate(teamToUpdate);
				teamType = soapTeamService.getTeamType();
	
				if ( teamType == null )
				{
					status = SoapReturnStatus.INVALID_TYPE;
				}
				
				if ( ( status == null ) && teamType.equals( TeamType.TIME_BASED_ROUND_ROBIN ) )
				{
					status = soapTeamService.validateRotation();
					
					if ( status == null )
					{
						Date rotationStart = getDateFromString( team.getRotationStart() );
						
						if ( rotationStart != null )
						{
							soapTeamService.setRotationStart( rotationStart );
						}
						else
						{
							status = SoapReturnStatus.INVALID_ROTATION_START;
						}
					}
				}
			}
			
			if( status == null )
			{
				status = soapTeamService.validateTeamMembers();
			}	
			
			if( status == null )			
			{	
				try
				{
					status = soapTeamService.updateTeam();

					if ( status == null )
					{
						status = SoapReturnStatus.OK;
					}				
				}
				catch ( Exception ex )
				{
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}		
		}		

		Long orgId = null;
		if (organization != null) {
		    orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent( user, "UpdateTeam", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new UpdateTeamReturn( serverTimestamp, status );
	}

	@Override
	public DeleteTeamReturn DeleteTeam(
			String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String groupName, String team ) {
		
		SoapReturnStatus status = null;
		Organization organization = null;
		status = validateCompany( company.trim() );

		WebServiceUser webServiceUser = null;
		
		if( status == null )		
		{	
			if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
			{
				company = organizationService.getDefaultOrganization().getName();
			}
	
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		}
		
		if( status == null && webServiceUser == null )
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;		
		}

		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_TEAM.getFormattedName() ) == true )
		{
			status = SoapReturnStatus.SERVICE_DENIED;		
		}
		
		Date clientTime = getDateFromString( clientTimestamp );
		if( status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null )
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;			
		}
		
		try
		{
			if( status == null )
			{
				Group groupObj = groupService.getCoverageByTargetName( organization, groupName );
				Team teamObj = (Team) accessService.getGroupTeamRecipientByTargetName( organization, groupName + '|' + team );

				if ( status == null && groupObj == null )
				{
					status = SoapReturnStatus.UNKNOWN_GROUP;
				}
				
				if ( status == null && teamObj == null )
				{
					status = SoapReturnStatus.UNKNOWN_TEAM;
				}
				
				if ( status == null )
				{
					teamService.deleteTeam( teamObj );
					status = SoapReturnStatus.OK;
				}			
			}
		}
		catch ( Exception ex )
		{
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if (organization != null) {
		    orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteTeam", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteTeamReturn( serverTimestamp, status );
	}

    /**
    * The QueryEventAuditTrail service provides the means to retrieve report information for a given event.
    *
    * @param user    Username of caller.
    *
    * @param password    Password of caller.
    *
    * @param clientTimestamp    Timestamp of client issuing the command.
    *
    * @param clientIP    IP address of client issuing the command.
    * 
    * @param clientOSUser	Username of user on computer
    * @param company    name of the company (organization)
    * @param eventIdentifier    id of the event to query
    * @param reportType    kind of report to perform (CHRONOLOGICAL or HIERARCHICAL)
    * @return the server timestamp, the status and the report rows
    */
    @Override
    public QueryEventAuditTrailReturn QueryEventAuditTrail(
            String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
            String company, Long eventIdentifier, String reportType
            ) {
        
        SoapReturnStatus status = null;
        
        List eventAuditReportRowList = new ArrayList();

        status = validateCompany( company.trim() );

        WebServiceUser webServiceUser = null;

        Organization organization = null;
        if (status == null) {       
            if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
            organization = organizationService.getOrganizationByName( company );
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT_AUDIT_TRAIL.getFormattedName()) == true) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString( clientTimestamp );
        if (status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null) {
                 status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            if (eventService.getEvent( eventIdentifier ) == null) {
                status = SoapReturnStatus.UNKNOWN_EVENT;
            }
        }

        if (status == null) {
            if (StringUtility.isEmptyString( reportType )) {
                status = SoapReturnStatus.REPORT_TYPE_REQUIRED;
            }
        }

        if (status == null) {
            if (!reportType.equalsIgnoreCase( "CHRONOLOGICAL" ) 
                    && !reportType.equalsIgnoreCase( "HIERARCHICAL" ))
            {
                status = SoapReturnStatus.REPORT_TYPE_INVALID;
            }
        }
        
        if (status == null) {

            try {
                TimeZone GMTTimeZone = organizationService.getTimeZoneByName("GMT");
                Locale locale = Locale.ENGLISH;

                if (reportType.equalsIgnoreCase("CHRONOLOGICAL")) {
                    eventAuditReportRowList = archiveService.getChronologicalEventAuditReportRows(eventIdentifier, GMTTimeZone, userMessageService, locale);
                } else {
                    eventAuditReportRowList = archiveService.getHierarchicalEventAuditReportRows(eventIdentifier, GMTTimeZone, userMessageService, locale);
                }
                
                if (eventAuditReportRowList == null || eventAuditReportRowList.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                }

            } catch (Exception ex) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent( user, "QueryEventAuditTrail", status, clientTime, clientIP, clientOSUser, orgId);
        
        return new QueryEventAuditTrailReturn( serverTimestamp, status, eventAuditReportRowList );
    }

    @Override
    public DeleteCoverageReturn DeleteCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String coverageName) {
    	SoapReturnStatus status = null;
		Group objectGroup = null;
		Organization org = null;
		CoverageTimeframe schedule = null;
		status = validateCompany( company.trim() );

		WebServiceUser webServiceUser = null;
		
		if( status == null )		
		{	
			if( StringUtility.isEmptyString( company ) == true && licenseComponentRegistry.isMultiTenantLicense() == false) 
			{
				company = organizationService.getDefaultOrganization().getName();
			}
	
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			org = organizationService.getOrganizationByName( company );
		}
		
		if( status == null && webServiceUser == null )
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;		
		}

		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_COVERAGE.getFormattedName() ) == true )
		{
			status = SoapReturnStatus.SERVICE_DENIED;		
		}
		
		Date clientTime = getDateFromString( clientTimestamp );
		if( status == null && StringUtility.isEmptyString( clientTimestamp ) == false && clientTime == null )
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;			
		}
		
		try
		{
			if( status == null )
			{
				objectGroup = groupService.getCoverageByTargetName(org, groupName);
				if(status == null && objectGroup == null)
				{
					status = SoapReturnStatus.UNKNOWN_GROUP;
				}
				else {
					schedule = objectGroup.getScheduleByName(coverageName);
					if(status == null && schedule == null)
					{
						status = SoapReturnStatus.UNKNOWN_COVERAGE;
					}
					else {
						objectGroup.removeSchedule(schedule);
						status = SoapReturnStatus.OK;
					}
				}
			}
		}
		catch ( Exception ex )
		{
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if (org != null) {
		    orgId = org.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent( user, "DeleteCoverage", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteCoverageReturn( serverTimestamp, status );
    }

  /**
   * Updates an existing coverage, found by group name and coverage name. A null status means no
   * check has failed yet. Every later check is guarded by status == null, so the first failure is
   * the one returned. The coverage kind comes from the stored schedule, not from the parameter, so
   * an update cannot turn one kind into another.
   */
  @Override
  public UpdateCoverageReturn UpdateCoverage(String user, String password, String sentTimestamp, String sourceIP,
      String sourceOSUser, String company, String groupName, String coverageName, SoapCoverageParameter coverageParameter)
  {

    SoapReturnStatus status = hasExtendedLicensing();
    if (status == null)
    {
      status = validateCompany(company.trim());
    }

    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status == null)
    {
      // A blank company falls back to the default organization only on a license that is not
      // multi-tenant. On a multi-tenant license the blank name is passed on as it is.
      if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
      {
        company = organizationService.getDefaultOrganization().getName();
      }

      // The organization is looked up separately from authentication so the audit event can carry
      // its id.
      webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
      organization = organizationService.getOrganizationByName(company);
    }

    if (status == null && webServiceUser == null)
    {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;//authentication
    }

    // webServiceUser is non-null here, because a null user has already set AUTHENTICATION_ERROR.
    if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COVERAGE.getFormattedName()))
    {
      status = SoapReturnStatus.SERVICE_DENIED; // access denied
    }

    // Parse the Client Timestamp
    Date clientTimestamp = getDateFromString(sentTimestamp);
    
    // The timestamp is parsed outside the status chain so the audit event gets it even after an
    // earlier failure. An empty timestamp is accepted; only a non-empty value that fails to parse
    // is rejected.
    if (status == null && !StringUtility.isEmptyString(sentTimestamp) && clientTimestamp == null) // Invalid Client Timestamp
    {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    // Check for valid parameters
    if (status == null && StringUtility.isEmptyString(groupName)) // group is null
    {
      status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED; 
    }
    if (status == null && StringUtility.isEmptyString(coverageName)) // no coverage name
    {
      status = SoapReturnStatus.NO_COVERAGE_NAME_SPECIFIED; 
    }
    Group group = null;
    CoverageTimeframe schedule = null;
    Team newTeam = null;
    if (status == null)
    {
      // Any exception thrown from here on becomes UNKNOWN_APPLICATION_ERROR. The audit event is
      // still written.
      try
      {
        group = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName.trim());

        if (group == null)
        {
          status = SoapReturnStatus.UNKNOWN_GROUP;
        }
        else
        {
          schedule = group.getScheduleByName(coverageName.trim());
        }
        if (status == null && schedule == null)
        {
          status = SoapReturnStatus.UNKNOWN_COVERAGE;
        } // When the user tries to modify the cov name and that new name given already exists
        if (status == null && schedule != null)
        {
          // The schedule's own id is passed so it is excluded from the duplicate check.
          // Resubmitting its current name is therefore not reported as COVERAGE_EXISTS.
          if (!StringUtility.isEmptyString(coverageParameter.getName()) && groupService.checkIfScheduleNameExists(coverageParameter.getName(), group.getId(), schedule.getId()))
           {
            status = SoapReturnStatus.COVERAGE_EXISTS; // Coverage Exists
           }
        }
        if (!StringUtility.isEmptyString(coverageParameter.getTeamName()) && status == null)
        {

          // UNKNOWN_TEAM
          for (Team team : group.getOwnedTeams())
          {
            // Team names match case-insensitively after trimming the requested name. The first
            // matching team decides the result.
            if (team.getSubTargetName().equalsIgnoreCase(coverageParameter.getTeamName().trim()))
            {
              if (team.isVisible())
              {                
                // This clears any UNKNOWN_TEAM set by owned teams that came before the match in
                // the loop.
                status = null; // If NULL reset status so that no team failures occur
                newTeam = team;
                break;
              }
              else // TEAM_NOT_REUSEABLE
              {
                status = SoapReturnStatus.TEAM_NOT_REUSEABLE;
                break;
              }
            }
            else
            {
              // This is set for every team that does not match. It only survives if no later team
              // matches.
              status = SoapReturnStatus.UNKNOWN_TEAM;
            }
          }
        }
        // A null status here implies the group and the schedule were both found.
        if (status == null && schedule.isOneTimeSchedule())
        {
          OneTimeScheduleView oneTimeView = new OneTimeScheduleView(schedule);
          OneTimeCoverageService oneTimeCoverageService = new OneTimeCoverageService(schedule, coverageParameter, oneTimeView);
          // The checks run in a fixed order (duration, start date, start time). Reordering them
          // changes which status a request with several errors gets back.
          if (!oneTimeCoverageService.isDurationValid())
          {
            status = SoapReturnStatus.INVALID_DURATION;
          }

          if (status == null && !oneTimeCoverageService.isStartDateValid())
          {
            status = SoapReturnStatus.INVALID_START_DATE;
          }

          if (status == null && !oneTimeCoverageService.isStartTimeValid())
          {
            status = SoapReturnStatus.INVALID_START_TIME;
          }
          if (status == null)
          {
            oneTimeCoverageService.setStartDateTime();
            CoverageTimeframe newTWF = oneTimeCoverageService.getSchedule();
            // An empty new name keeps the coverage name the request was addressed by.
            if (StringUtility.isEmptyString(coverageParameter.getName()))
            {
              newTWF.setName(coverageName);
            }
            else
              newTWF.setName(coverageParameter.getName());
            // newTeam stays null unless a visible team matched the requested name.
            newTWF.setWorkerTeam(newTeam);
            groupService.saveOrUpdateSchedule(newTWF);
            status = SoapReturnStatus.OK;
          }

        }
        else if (status == null && schedule.isHolidayContainerSchedule())
        {
          Site site = group.getSite();

          // Holiday coverage needs the group's site. The service objects below are still built,
          // but every later check is skipped once status is set.
          if (site == null)
          {
            status = SoapReturnStatus.HOLIDAY_SHIFT_NO_SITE_SET;
          }
          HolidayScheduleView holidayView = new HolidayScheduleView(schedule);
          HolidayCoverageService holidayCoverageService = new HolidayCoverageService(schedule, coverageParameter, holidayView);

          if (status == null && !holidayCoverageService.isDurationValid())
          {
            status = SoapReturnStatus.INVALID_DURATION;
          }

          if (status == null && !holidayCoverageService.isStartDateValid())
          {
            status = SoapReturnStatus.INVALID_START_DATE;
          }

          // With no end date, the recurrence end type is set to 0. Otherwise the end date is
          // validated.
          if (status == null && coverageParameter.getHolidayShift().isNoEndDate())
          {
            holidayCoverageService.setRecurrenceEndType(0);

          }
          else if (status == null)// Invalid End Date
          {
            // Code 0 means an invalid end date and 1 means the start is after the end. Any other
            // value passes.
            switch (holidayCoverageService.checkValidEndDate())
            {
              case 0:
                status = SoapReturnStatus.INVALID_END_DATE;
                break;
              case 1:
                status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                break;
            }
          }
          if (status == null && !holidayCoverageService.isStartTimeValid())
          {
            status = SoapReturnStatus.INVALID_START_TIME;
          }

          // The combined duration and start-time check runs last, after each value has passed on
          // its own.
          if (status == null && !holidayCoverageService.isDurationAndStarTimeValid())
          {
            status = SoapReturnStatus.INVALID_DURATION_AND_START_TIME;
          }
          if (status == null)
          {
            holidayCoverageService.setStartDateTime();
            CoverageTimeframe updatedTWF = holidayCoverageService.getSchedule();
            updatedTWF.setWorkerTeam(newTeam);
            groupService.saveOrUpdateSchedule(updatedTWF);
            status = SoapReturnStatus.OK;
          }
        }
        else if (status == null)
        {
          // Any schedule that is neither one-time nor holiday is treated as recurring. A pattern
          // of another type fails this cast, and the exception is caught as
          // UNKNOWN_APPLICATION_ERROR.
          RepeatingPattern repeatingPattern = (RepeatingPattern) schedule.getRepeatingPattern();
          RecurringCoverageScheduleView scheduleView = new RecurringCoverageScheduleView(schedule, repeatingPattern);

          RecurringCoverageService recurringCoverageService = new RecurringCoverageService(schedule, coverageParameter, repeatingPattern, scheduleView);

          // At least one weekday must be selected.
          if (!coverageParameter.getRecurringShift().getDayList().isFriday() && !coverageParameter.getRecurringShift().getDayList().isMonday() && !coverageParameter.getRecurringShift().getDayList().isSaturday() && !coverageParameter.getRecurringShift().getDayList().isSunday() && !coverageParameter.getRecurringShift().getDayList().isThursday() && !coverageParameter.getRecurringShift().getDayList().isTuesday() && !coverageParameter.getRecurringShift().getDayList().isWednesday())
          {
            status = SoapReturnStatus.AT_LEAST_A_DAY_IS_REQUIRED_TRUE;
          }
          if (status == null && !recurringCoverageService.isStartTimeValid())
          {
            status = SoapReturnStatus.INVALID_START_TIME;
          }

          if (status == null && !recurringCoverageService.isDurationValid())
          {
            status = SoapReturnStatus.INVALID_DURATION;
          }

          if (status == null && !recurringCoverageService.isInclude0rExcludeHolidaysValid())
          {
            status = SoapReturnStatus.INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS;
          }

          if (status == null)
          {
            // The day list is applied only when setRecurrence returns 0. Codes 1 to 7 each map to
            // the validation status named below.
            switch (recurringCoverageService.setRecurrence())
            {

              case 0:
                recurringCoverageService.setDayList();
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
          if (status == null)
          {
            recurringCoverageService.setStartDateTime();
            CoverageTimeframe newTWF = recurringCoverageService.getSchedule();
            if (StringUtility.isEmptyString(coverageParameter.getName()))
            {
              newTWF.setName(coverageName);
            }
            else
              newTWF.setName(coverageParameter.getName());
            newTWF.setWorkerTeam(newTeam);
            groupService.saveOrUpdateSchedule(newTWF);
          
            status = SoapReturnStatus.OK;

          }

        }

      }
      catch (Exception e)
      {
        // Persistence failures land here as well, so the caller sees a status rather than a fault.
        status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
      }
    }
    // This stays null when validation failed before the organization was looked up. In that case
    // the audit event carries no organization id.
    Long organizationId = null;
    if (organization != null)
    {
      organizationId = organization.getId();
    }

    // The audit event is written on every path, with the final status and the server time that is
    // returned to the caller.
    Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateCoverage", status, clientTimestamp, sourceIP, sourceOSUser, organizationId);
    return new UpdateCoverageReturn(serverTimestamp, status);
  }

  /**
   * Creates a new coverage in a group. Unlike an update, the name comes from coverageParameter and
   * is required. The parameter content decides the coverage kind. The same first-failure-wins
   * status chain and audit apply.
   */
  @Override
  public AddCoverageReturn AddCoverage(String user, String password, String sentTimestamp, String sourceIP, String sourceOSUser, String company, String groupName, SoapCoverageParameter coverageParameter)
  {

    SoapReturnStatus status = hasExtendedLicensing();
    if (status == null)
    {
      status = validateCompany(company.trim());
    }

    WebServiceUser webServiceUser = null;
    Organization organization = null;
    if (status == null)
    {
      // This is the same default-organization fallback as in UpdateCoverage: it applies only to a
      // blank company on a license that is not multi-tenant.
      if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
      {
        company = organizationService.getDefaultOrganization().getName();
      }
      webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
      organization = organizationService.getOrganizationByName(company);
    }

    if (status == null && webServiceUser == null)
    {
      status = SoapReturnStatus.AUTHENTICATION_ERROR;//authentication
    }

    if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COVERAGE.getFormattedName()))
    {
      status = SoapReturnStatus.SERVICE_DENIED; // access denied
    }

    // Parse the Client Timestamp
    Date clientTimestamp = getDateFromString(sentTimestamp);
    
    if (status == null && !StringUtility.isEmptyString(sentTimestamp) && clientTimestamp == null) // Invalid Client Timestamp
    {
      status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    }

    // Check for required parameters
    if (status == null && StringUtility.isEmptyString(groupName)) // group is null
    {
      status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED; 
    }
    // Note that only this check requires the coverage name. In UpdateCoverage the name in the
    // parameter is optional.
    if (status == null && StringUtility.isEmptyString(coverageParameter.getName())) // no coverage name
    {
      status = SoapReturnStatus.NO_COVERAGE_NAME_SPECIFIED; 
    }
    Group group = null;
    Team newTeam = null;
    if (status == null)
    {
      try
      {
        group = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName.trim());
        if (group == null)
        {
          status = SoapReturnStatus.UNKNOWN_GROUP;
        } // Coverage Exists
        else if (status == null && group.getScheduleByName(coverageParameter.getName().trim()) != null)
        {
          status = SoapReturnStatus.COVERAGE_EXISTS;
        }
        // checkCoverage returns 0 for an invalid parameter, 1 for one-time, 2 for holiday and 3
        // for recurring. It runs even after an earlier failure, but its result is ignored then.
        CoverageService coverageService = new CoverageService(coverageParameter);
        int coverageType = coverageService.checkCoverage();
        if (status == null && coverageType == 0) // invalid coverage parameter passed in
        {
          status = SoapReturnStatus.INVALID_COVERAGE_PARAMETER;
        }        
        else if (status == null)
        {
          // Null or whitespace-only team names skip the team lookup, so the schedule is saved with
          // a null team.
          if (coverageParameter.getTeamName() != null && !StringUtility.isEmptyString(coverageParameter.getTeamName().trim()))
          {
            
            // UNKNOWN_TEAM
            for (Team team : group.getOwnedTeams())
            {
              if (team.getSubTargetName().equalsIgnoreCase(coverageParameter.getTeamName().trim()))
              {
                if (team.isVisible())
                {
                  status = null; // If NULL reset status so that no team failures occur
                  newTeam = team;
                  break;
                }
                else // TEAM_NOT_REUSEABLE
                {
                  status = SoapReturnStatus.TEAM_NOT_REUSEABLE;
                  break;
                }
              }
              else
              {
                status = SoapReturnStatus.UNKNOWN_TEAM;
              }
            }
          }
          // A fresh schedule object is created before validation. saveOrUpdateSchedule is called
          // only after every check passes.
          if (status == null && coverageType == 1)
          {
            // one-time shift
            CoverageTimeframe schedule = groupService.createSingleSchedule(group);
            OneTimeScheduleView oneTimeView = new OneTimeScheduleView(schedule);
            OneTimeCoverageService oneTimeCoverageService = new OneTimeCoverageService(schedule, coverageParameter, oneTimeView);
            if (!oneTimeCoverageService.isDurationValid())
            {
              status = SoapReturnStatus.INVALID_DURATION;
            }
  
            if (status == null && !oneTimeCoverageService.isStartDateValid())
            {
              status = SoapReturnStatus.INVALID_START_DATE;
            }
  
            if (status == null && !oneTimeCoverageService.isStartTimeValid())
            {
              status = SoapReturnStatus.INVALID_START_TIME;
            }
            if (status == null)
            {
              oneTimeCoverageService.setStartDateTime();
              schedule = oneTimeCoverageService.getSchedule();
              schedule.setWorkerTeam(newTeam);
              // The trimmed name is stored, so later lookups by trimmed name find it.
              schedule.setName(coverageParameter.getName().trim());
              groupService.saveOrUpdateSchedule(schedule);
              status = SoapReturnStatus.OK;
            }

          }
          else if (status == null && coverageType == 2)
          {
            Site site = group.getSite();

            // Holiday coverage needs the group's site, as in UpdateCoverage.
            if (site == null)
            {
              status = SoapReturnStatus.HOLIDAY_SHIFT_NO_SITE_SET;
            }
            // The holiday schedule is created even when the site is missing. Only the checks and
            // the save below are skipped.
            CoverageTimeframe holidaySchedule = groupService.createDefaultHolidaySchedule(group);

            HolidayScheduleView holidayView = new HolidayScheduleView(holidaySchedule);
            HolidayCoverageService holidayCoverageService = new HolidayCoverageService(holidaySchedule, coverageParameter, holidayView);

            if (status == null && !holidayCoverageService.isDurationValid())
            {
              status = SoapReturnStatus.INVALID_DURATION;
            }

            if (status == null && !holidayCoverageService.isStartDateValid())
            {
              status = SoapReturnStatus.INVALID_START_DATE;
            }

            // With no end date, the recurrence end type is set to 0. Otherwise checkValidEndDate
            // applies the same 0 and 1 codes as in UpdateCoverage.
            if (status == null && coverageParameter.getHolidayShift().isNoEndDate())
            {
              holidayCoverageService.setRecurrenceEndType(0);
              
            }
            else if (status == null)// Invalid End Date
            {
              switch (holidayCoverageService.checkValidEndDate())
              {
                case 0:
                  status = SoapReturnStatus.INVALID_END_DATE;
                  break;
                case 1:
                  status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                  break;
              }
            }
            if (status == null && !holidayCoverageService.isStartTimeValid())
            {
              status = SoapReturnStatus.INVALID_START_TIME;
            }

            if (status == null && !holidayCoverageService.isDurationAndStarTimeValid())
            {
              status = SoapReturnStatus.INVALID_DURATION_AND_START_TIME;
            }
            if (status == null)
            {
              holidayCoverageService.setStartDateTime();
              holidaySchedule = holidayCoverageService.getSchedule();
              holidaySchedule.setWorkerTeam(newTeam);
              holidaySchedule.setName(coverageParameter.getName().trim());
              groupService.saveOrUpdateSchedule(holidaySchedule);
              status = SoapReturnStatus.OK;
            }
          }
          else if (status == null && coverageType == 3)
          {
            // The default repeating schedule supplies the RepeatingPattern that the recurrence
            // settings are written into.
            CoverageTimeframe schedule = groupService.createDefaultRepeatingSchedule(group);
            RepeatingPattern repeatingPattern = (RepeatingPattern) schedule.getRepeatingPattern();
            RecurringCoverageScheduleView scheduleView = new RecurringCoverageScheduleView(schedule, repeatingPattern);

            RecurringCoverageService recurringCoverageService = new RecurringCoverageService(schedule, coverageParameter, repeatingPattern, scheduleView);

            // At least one weekday must be selected before any other recurring check runs.
            if (!coverageParameter.getRecurringShift().getDayList().isFriday() && !coverageParameter.getRecurringShift().getDayList().isMonday() && !coverageParameter.getRecurringShift().getDayList().isSaturday() && !coverageParameter.getRecurringShift().getDayList().isSunday() && !coverageParameter.getRecurringShift().getDayList().isThursday() && !coverageParameter.getRecurringShift().getDayList().isTuesday() && !coverageParameter.getRecurringShift().getDayList().isWednesday())
            {
              status = SoapReturnStatus.AT_LEAST_A_DAY_IS_REQUIRED_TRUE;
            }
            if (status == null && !recurringCoverageService.isStartTimeValid())
            {
              status = SoapReturnStatus.INVALID_START_TIME;
            }

            if (status == null && !recurringCoverageService.isDurationValid())
            {
              status = SoapReturnStatus.INVALID_DURATION;
            }

            if (status == null && !recurringCoverageService.isInclude0rExcludeHolidaysValid())
            {
              status = SoapReturnStatus.INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS;
            }

            if (status == null)
            {
              // The return codes map to statuses exactly as in UpdateCoverage. The day list is
              // applied only on 0.
              switch (recurringCoverageService.setRecurrence())
              {

                case 0:
                  recurringCoverageService.setDayList();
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
            if (status == null)
            {
              recurringCoverageService.setStartDateTime();
              schedule = recurringCoverageService.getSchedule();
              schedule.setWorkerTeam(newTeam);
              schedule.setName(coverageParameter.getName().trim());
              groupService.saveOrUpdateSchedule(schedule);
              status = SoapReturnStatus.OK;

            }
          }

        }
      }
      catch (Exception e)
      {
        // As in UpdateCoverage, any exception, including a failed save, is reported as
        // UNKNOWN_APPLICATION_ERROR and still audited.
        status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
      }
    }
    Long organizationId = null;
    if (organization != null)
    {
      organizationId = organization.getId();
    }

    Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddCoverage", status, clientTimestamp, sourceIP, sourceOSUser, organizationId);
    return new AddCoverageReturn(serverTimestamp, status);

  }

	/**
	 * Deletes one custom holiday, by name, from the caller's organization. Returns OK, or the
	 * status of the first failed check.
	 */
	public DeleteCustomHolidayReturn DeleteCustomHoliday(	String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String holiday)
	{
		SoapReturnStatus	retStatus = hasExtendedLicensing();
		if (retStatus == null)
		{
			retStatus = validateCompany(company.trim());
		}
		WebServiceUser		wUser = null;
		Organization		org = null;
		
		if (retStatus == null)
		{
			// When no company is given and the license is not multi-tenant, the default
			// organization stands in for it.
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				 company = organizationService.getDefaultOrganization().getName();
			}
			wUser = getAuthenticatedWebServiceUser(user, password, company);
			org = organizationService.getOrganizationByName(company);
		}
			
		if (retStatus==null && wUser==null)
		{
			retStatus=SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		// wUser is non-null here, because a null user has already set AUTHENTICATION_ERROR and
		// retStatus is no longer null.
		if (retStatus==null && wUser.isWebserviceDenied(WebServiceRequest.DELETE_CUSTOM_HOLIDAY.getFormattedName()))
		{
			retStatus=SoapReturnStatus.SERVICE_DENIED;
		}
		// The timestamp is parsed whatever the status so the audit event can carry it. An empty
		// timestamp is allowed; only a non-empty one that fails to parse is rejected.
		Date	clientTimestampObj=getDateFromString(clientTimestamp);
		if (retStatus==null && !StringUtility.isEmptyString(clientTimestamp) && clientTimestampObj==null)
		{
			retStatus=SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if (retStatus==null && StringUtility.isEmptyString(holiday))
		{
			retStatus=SoapReturnStatus.NO_HOLIDAY_NAME_SPECIFIED;
		}

		if (retStatus==null)
		{
			try
			{
				List<String>	lstHolidayIds=new ArrayList<String>();
				List<Holiday>	lstCustomHolidays=organizationService.getCustomHolidaysInOrg(org);
				for(Holiday currHoliday:lstCustomHolidays)
				{
					// Names match case-insensitively after trimming the request value. The loop
					// breaks on the first match, so only one holiday is removed even if several
					// share the name.
					if (currHoliday.getName().equalsIgnoreCase(holiday.trim()))
					{
						lstHolidayIds.add(String.valueOf(currHoliday.getId()));
						break;
					}	
				}

				// Remove custom holidays
				if (lstHolidayIds.size()>0)
				{
				     organizationService.removeHolidaysFromOrg(org, lstHolidayIds);
				     retStatus=SoapReturnStatus.OK;
				}
				else
				{
					retStatus=SoapReturnStatus.NO_SUCH_HOLIDAY_IN_ORG;
				}
				
			}
			catch (Exception e)
			{
				retStatus=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}


		// org stays null when an earlier check failed, so the audit event is then recorded without
		// an organization id.
		Long orgId = null;
		if (org != null)
		{
			orgId = org.getId();
		}
		// Every call is audited with its final status, including rejected and failed ones.
		Date serverDate = addNewWebServiceAuditEvent(user,"DeleteCustomHoliday",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		return new DeleteCustomHolidayReturn(serverDate, retStatus);	
	}

	/**
	 * Removes a named predicate from a named event domain. Unknown domain and unknown predicate
	 * each get their own status.
	 */
	public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password, String clientTimestamp,	String clientIP,
			String clientOSUser, String company, String eventDomain, String predicate)
	{
		SoapReturnStatus	retStatus = hasExtendedLicensing();
		if (retStatus == null)
		{
			retStatus = validateCompany(company.trim());
		}
		Organization 	organization = null;
        WebServiceUser	wUser = null;
		if (retStatus == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			wUser = getAuthenticatedWebServiceUser(user, password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}

		if (retStatus==null && wUser==null)
		{
			retStatus=SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if (retStatus==null && wUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT_DOMAIN_PREDICATE.getFormattedName()))
		{
			retStatus=SoapReturnStatus.SERVICE_DENIED;
		}
		
		Date	clientTimestampObj=getDateFromString(clientTimestamp);
		if (retStatus==null && !StringUtility.isEmptyString(clientTimestamp) && clientTimestampObj==null)
		{
			retStatus=SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if (retStatus==null && StringUtility.isEmptyString(eventDomain))
		{
			retStatus=SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
		}
		if (retStatus==null && StringUtility.isEmptyString(predicate))
		{
			retStatus=SoapReturnStatus.PREDICATE_NAME_REQUIRED;
		}
		
		if (retStatus==null)
		{
			try
			{
				EventDomain	eventDM;
				Predicate	pred=null;
				eventDM = subscriptionService.getEventDomainByName(eventDomain,company);
				if (eventDM==null)
				{
					retStatus=SoapReturnStatus.INVALID_EVENT_DOMAIN_NAME;
				}
				else
				{
					pred=eventDM.getPredicateByName(predicate);
				}
				// Checked only while retStatus is still null, so INVALID_EVENT_DOMAIN_NAME is not
				// overwritten by INVALID_PREDICATE_NAME.
				if (retStatus==null && pred==null)
				{
					retStatus=SoapReturnStatus.INVALID_PREDICATE_NAME;
				}
				// Remove Predicate from Event Domain
				if (retStatus==null && pred!=null)
				{
					subscriptionService.removeEventDomainPredicateById(eventDM,String.valueOf(pred.getId()));
					retStatus=SoapReturnStatus.OK;
				}
			}
			catch (Exception e)
			{
				retStatus=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		Long orgId = null;
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverDate = addNewWebServiceAuditEvent(user,"DeleteEventDomainPredicate",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		return new DeleteEventDomainPredicateReturn(serverDate, retStatus);	
	}

	/**
	 * Passes each APXML message to the inbound service for the caller's organization and returns
	 * the replies in input order.
	 */
	public SubmitAPXMLReturn SubmitAPXML(	String user, String password, String clientTimestamp, String clientIP,
            								String clientOSUser, String company, APXMLMessageList messages)
	{
		SoapReturnStatus	retStatus = null;
		String				retDescription = null;
		APXMLMessageList	retResponses = new APXMLMessageList();
		Date				clientTimestampObj = null;
		Organization 		organization = null;

        try{
            // If the company is not specified and the license is not
            // multi-tenant, use the default organization.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                 company = organizationService.getDefaultOrganization().getName();
            }
            // Authenticate and validate.
            ValidateReturn vReturn = validate(user, password, clientTimestamp, company);
            organization = organizationService.getOrganizationByName(company);
            clientTimestampObj = vReturn.clientTimestamp;

	        if(vReturn.user.isWebserviceDenied(WebServiceRequest.SUBMIT_APXML.getFormattedName()))
	        {
	            throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);
	        }
	        
			// process and respond
			String[] apxmlMessages = (messages.getApxml() != null ? messages.getApxml() : new String[]{});
			List<String> responses = new ArrayList<String>(apxmlMessages.length);			

			for(String apxml: apxmlMessages)
			{
			    APMessage msg = inboundAPXMLService.process(apxml, vReturn.org, user);
			    // A null reply still adds an empty string, so response i always belongs to input
			    // message i.
			    responses.add(msg != null ? msg.getAPXMLMessage() : "");
			    // Stop processing once a response has a method other than 1.
			    if(msg != null && msg.getMethod() != 1)
			    {
			        break;
			    }
			}
			retStatus=SoapReturnStatus.OK;
			retResponses.setApxml(responses.toArray(new String[]{}));
		}
		catch (ValidateException ex)
		{
			retStatus = ex.status;
			retDescription = ex.description;
		}
		catch (Exception ex)
		{
			retStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			retDescription = ex.getMessage();
		}
		finally {
			// Runs for every outcome. If validate throws, the organization and client timestamp
			// stay null and the audit event is recorded without them.
			Long orgId = null;
			if (organization != null)
			{
				orgId = organization.getId();
			}
			addNewWebServiceAuditEvent(user,"SubmitAPXML",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		}
		SubmitAPXMLReturn ret = new SubmitAPXMLReturn();
		// A null status is reported as UNKNOWN_APPLICATION_ERROR, so the reply always carries a
		// status string.
		ret.setStatus(( retStatus != null ? retStatus.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString()));
		ret.setDescription(retDescription);
		ret.setResponses(retResponses);
		return ret;
	}

	/**
	 * Receive APXML for an APIA(or agent).
	 * 
	 * @param user The user name.
	 * @param agentId The name of the Agent you are requesting the message for.
	 */
	public ReceiveAPXMLReturn ReceiveAPXML(	String user, String password, String clientTimestamp, String clientIP,
            				   							String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services)
	{
		SoapReturnStatus	retStatus = null;
		String				retDescription = null;
		APXMLMessageList	retResponses = new APXMLMessageList();
		Date				clientTimestampObj = null;
		Organization 		organization = null;

        try{
            // If the company is not specified and the license is not
            // multi-tenant, use the default organization.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                 company = organizationService.getDefaultOrganization().getName();
            }

            // Authenticate and validate.
            ValidateReturn vReturn = validate(user, password, clientTimestamp, company);
            organization = organizationService.getOrganizationByName(company);
            clientTimestampObj = vReturn.clientTimestamp;

	        if(vReturn.user.isWebserviceDenied(WebServiceRequest.RECEIVE_APXML.getFormattedName()))
	        {
	            throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);
	        }
	        
			// process and respond.
			APXMLService[] arrServices = services.getServices();
			// With no services array nothing is dequeued, and the call still returns OK with an
			// empty response list.
			if(arrServices != null){

				String[]	serviceParam = new String[arrServices.length];

				//turn the array of Services into array of strings that is formatted
				//like so "domain|serviceName".
				for(int i=0; i < arrServices.length; i++){
					// Services are matched as "domain|serviceName"; domain "alerts" and service
					// "pager" become "alerts|pager".
					serviceParam[i] = new String(arrServices[i].getDomain()+"|"+arrServices[i].getServiceName());
				}
				
				// Send the organization Id.
				List<String> msgs = apiaMessageService.dequeue(vReturn.org.getId(), agentId, serviceParam, maxNumReturned);
				
				retResponses.setApxml(msgs.toArray(new String[msgs.size()]));
			}
			retStatus=SoapReturnStatus.OK;
		}
		catch (ValidateException ex)
		{
			retStatus = ex.status;
			retDescription = ex.description;
		}
		catch (Exception ex)
		{
			retStatus = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			retDescription = ex.getMessage();
		}
		finally
		{
			Long orgId = null;
			if (organization != null)
			{
				orgId = organization.getId();
			}
			addNewWebServiceAuditEvent(user,"ReceiveAPXML",retStatus,clientTimestampObj,clientIP,clientOSUser,orgId);
		}

		ReceiveAPXMLReturn ret=new ReceiveAPXMLReturn();
		ret.setStatus((retStatus!=null?retStatus.toString():SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString()));
		ret.setDescription(retDescription);
		ret.setResponses(retResponses);
		return ret;
	}	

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

	@Override
	public AddCustomHolidayReturn AddCustomHoliday(String user,
			String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String name, String holiday,
			SoapHolidayDetail holidayDetails, SoapHolidayFrequency holidayFrequency) {

		SoapReturnStatus status = null;
		Date clientTime = null;

		Organization organization = null;
		Holiday customHoliday = null;
		Holiday standardHoliday = null;

		status = this.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;

		if (status == null) {

			// An empty company falls back to the default organization only on a single-tenant
			// license. Otherwise the empty name is used as given.
			if (StringUtility.isEmptyString(company)
					&& !licenseComponentRegistry.isMultiTenantLicense())
				company = organizationService.getDefaultOrganization()
						.getName();
			webServiceUser = this.getAuthenticatedWebServiceUser(user, password,
					company);
			organization = organizationService.getOrganizationByName(company);
		}

		// Every later check is guarded by null == status, so the first failure found is the one
		// returned and the checks after it are skipped.
		if (null == status && null == webServiceUser)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;

		if (null == status
				&& webServiceUser
						.isWebserviceDenied(WebServiceRequest.ADD_CUSTOM_HOLIDAY.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;

		// The client time is parsed whatever the status, so the audit event gets it even when the
		// request fails.
		clientTime = this.getDateFromString(clientTimestamp);

		if (null == status
				&& !StringUtility.isEmptyString(clientTimestamp)
				&& clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if (null == status && StringUtility.isEmptyString(name))
			status = SoapReturnStatus.NO_CUSTOM_HOLIDAY_NAME_SPECIFIED;

		if (null == status && StringUtility.isEmptyString(holidayDetails.getCountry()))
			status = SoapReturnStatus.NO_COUNTRY_SPECIFIED;

		// At least one of day-of-month, day-of-week or one-time-only must be set.
		if (null == status
				&& (null == holidayFrequency 
						|| (holidayFrequency != null && !holidayFrequency.getDayOfMonth().isSetValue()
								&& !holidayFrequency.getDayOfWeek().isSetValue()
								&& !holidayFrequency.getOneTimeOnly()
								.isSetValue())))
			status = SoapReturnStatus.NO_HOLIDAY_FREQUENCY_SPECIFIED;

		try {
			if (null == status) {
				Country country = null;
				SortedSet<Country> countries = organization.getCountries();
				// The country must be one of the organization's countries, matched by name
				// ignoring case.
				for (Country eachCountry : countries) {
					if (eachCountry.getName().equalsIgnoreCase(
							holidayDetails.getCountry())) {
						country = eachCountry;
						break;
					}
				}
				if (null == country)
					status = SoapReturnStatus.COUNTRY_INVALID;

				if (null == status) {
					if (holidayService.checkIfNameExists(name, (long)0,
							country.getId(), organization))
						status = SoapReturnStatus.CUSTOM_HOLIDAY_NAME_IN_USE;

					List<Holiday> standardHolidays = holidayService
							.searchHolidays(country, "STANDARD_ONLY");

					// Linking a standard holiday is optional. When one is named, it must match a
					// standard holiday of the same country, ignoring case.
					if (null == status
							&& !StringUtility.isEmptyString(holiday)) {
						// loop through standard holidays and find match
						for (Holiday eachStandardHoliday : standardHolidays) {
							if (holiday.equalsIgnoreCase(eachStandardHoliday
									.getName())) {
								standardHoliday = eachStandardHoliday;
								break;
							}
						}

						if (null == standardHoliday){
							status = SoapReturnStatus.STANDARD_HOLIDAY_NAME_DOES_NOT_EXIST;
						}
					}

					if (null == status) {
						status = this.validateHolidayFrequency(holidayFrequency);

						if (null == status) {
							// Nothing is created until every validation above has passed.
							customHoliday = holidayService
									.createCustomHoliday(organization);

							customHoliday.setName(name);
							customHoliday.setCountry(country);

							if (standardHoliday != null)
								customHoliday
										.setStandardHoliday(standardHoliday);

							// add rules
							SoapDayOfMonth dayOfMonth = holidayFrequency
									.getDayOfMonth();
							// The checks run day-of-month first, then day-of-week, then
							// one-time-only, in the same order as validateHolidayFrequency. That
							// way the kind that was validated is the one that gets built.
							if (dayOfMonth != null
									&& dayOfMonth.isSetValue()) {

								// create date rule
								com.mitebex.apex.model.time.RepeatingPattern dateRule = new RepeatingPattern();
								dateRule
										.setFrequency(com.mitebex.apex.model.time.ScheduleFrequency.YEARLY);
								dateRule.setDescription(holidayDetails.getDescription());

								Calendar rangeCal = Calendar.getInstance();
								// Calendar months are zero-based, so 0 is January. Yearly rules
								// are anchored to a fixed one-day span starting 1 January 2005
								// 00:00.
								rangeCal.set(2005, 0, 1, 0, 0, 0);
								dateRule.setInitialStartDate(rangeCal.getTime());
								rangeCal.add(Calendar.DATE, 1);
								dateRule.setInitialEndDate(rangeCal.getTime());

								dateRule.setStringMonthList(getValueOfMonth(dayOfMonth.getMonth()));

								dateRule.setStringMonthDayList(dayOfMonth.getDay());

								customHoliday.setDateRule(dateRule);
							} else{							
								SoapDayOfWeek dayOfWeek = holidayFrequency.getDayOfWeek();
								if (dayOfWeek != null && dayOfWeek.isSetValue()){
									RepeatingPattern dateRule = new RepeatingPattern();
									dateRule.setFrequency(ScheduleFrequency.YEARLY);
									dateRule.setDescription(holidayDetails.getDescription());

									Calendar rangeCal = Calendar.getInstance();
									rangeCal.set(2005, 0, 1, 0, 0, 0);
									dateRule.setInitialStartDate(rangeCal.getTime());
									rangeCal.add(Calendar.DATE, 1);
									dateRule.setInitialEndDate(rangeCal.getTime());

									dateRule.setStringMonthList(getValueOfMonth(dayOfWeek.getMonth()));

									// Builds the day token as ordinal plus day code, e.g. "SECOND"
									// and "FRIDAY" give "2FR", and "LAST" and "MONDAY" give
									// "-1MO".
									String dayString = getValueOfCondition(dayOfWeek.getCondition()) + getValueOfDay(dayOfWeek.getDay());									
									dateRule.setStringDayList(dayString);
									customHoliday.setDateRule(dateRule);
								}else{
									SoapOneTimeOnly oneTimeOnly = holidayFrequency.getOneTimeOnly();
									if (oneTimeOnly != null && oneTimeOnly.isSetValue()){
										DateRangeCollection oneTimeDateRule = new DateRangeCollection();
										oneTimeDateRule.setDescription(holidayDetails.getDescription());										
										DateRange range = new DateRangeImpl();
										
										// validateOneTimeOnly has already accepted this as
										// year/month/day, so "2024/3/5" splits into "2024", "3"
										// and "5".
										String[] dateArray = oneTimeOnly.getDate().split("/");

										int year = Integer.valueOf(dateArray[0]);
										// Calendar months are zero-based, so "3" becomes 2.
										int month = Integer.valueOf(dateArray[1]) - 1;
										int day = Integer.valueOf(dateArray[2]);
										
										Calendar cal = Calendar.getInstance();

										cal.set(Calendar.YEAR, year);
	                                        cal.set(Calendar.MONTH, month);
	                                        cal.set(Calendar.DAY_OF_MONTH, day);
	                                        cal.set(Calendar.HOUR_OF_DAY, 0);
	                                        cal.set(Calendar.MINUTE, 0);
	                                        cal.set(Calendar.SECOND, 0);
	                                        cal.set(Calendar.MILLISECOND, 0);
	                                        
	                                        Date startDate = cal.getTime();
	                                        // The one-time range covers 24 hours from midnight of
	                                        // the given date.
	                                        cal.add(Calendar.HOUR_OF_DAY, 24);
	                                        Date endDate = cal.getTime();
	                                        range.setStartDate(startDate);
										range.setEndDate(endDate);
										oneTimeDateRule.addDateRange(range);
										customHoliday.setDateRule(oneTimeDateRule);
									}
								}								
							}

							holidayService.saveOrUpdateHoliday(customHoliday);
							status = SoapReturnStatus.OK;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception during lookup, building or saving becomes UNKNOWN_APPLICATION_ERROR.
			// The request is still audited below.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;

		// The organization id is logged only when the company resolved to an organization.
		// Otherwise the audit event carries null.
		if (organization != null)
			orgId = organization.getId();
		// log request
		Date serverTimestamp = this
				.addNewWebServiceAuditEvent(user, "AddCustomHoliday",
						status, clientTime, clientIP, clientOSUser, orgId);
		return new AddCustomHolidayReturn(serverTimestamp, status);

	}

	/**
	 * Returns null when the set frequency kind is valid, and also when no kind is set.
	 */
	private SoapReturnStatus validateHolidayFrequency(SoapHolidayFrequency holidayFrequency){
		SoapReturnStatus status = null;
		
		if (holidayFrequency.getDayOfMonth() != null
				&& holidayFrequency.getDayOfMonth().isSetValue()){
			status = validateDayOfMonth(holidayFrequency.getDayOfMonth());
		}else if (holidayFrequency.getDayOfWeek() != null
				&& holidayFrequency.getDayOfWeek().isSetValue()){
			status = validateDayOfWeek(holidayFrequency.getDayOfWeek());
		}else if (holidayFrequency.getOneTimeOnly() != null
				&& holidayFrequency.getOneTimeOnly().isSetValue()){
			status = validateOneTimeOnly(holidayFrequency.getOneTimeOnly());
		}
		
		return status;	
	}

	private SoapReturnStatus validateDayOfMonth(SoapDayOfMonth dayOfMonth){
		SoapReturnStatus status = null;
		
		String[] months = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
		// Day limits line up with months by index. February allows 29 so that a yearly rule for 29
		// February passes validation.
		int[] days = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

		boolean validMonth = false;
		
		if (!StringUtility.isEmptyString(dayOfMonth.getMonth())){
			for (int i = 0; i < months.length; i++){
				if (dayOfMonth.getMonth().equalsIgnoreCase(months[i])){
					validMonth = true;
					break;
				}
			}
			
			if (!validMonth)
				status = SoapReturnStatus.MONTH_INVALID;
		}else
			status = SoapReturnStatus.NO_MONTH_SPECIFIED;
			
		if (null == status)
			if (!StringUtility.isEmptyString(dayOfMonth.getDay())){
				// loop through month list to find selected month and get its max number of days
				int i = 0;
				// The month was already matched above, so this loop always stops at an index from
				// 0 to 11 and days[i] stays in bounds.
				for (i = 0; i < months.length; i++){
					if (dayOfMonth.getMonth().equalsIgnoreCase(months[i])){
						break;
					}
				}
				
				// check day against maximum number of days for the month
				try{
					int day = Integer.parseInt(dayOfMonth.getDay());
					// The day must fall from 1 to the month's maximum. Text that isn't a number is
					// reported as DAY_INVALID.
					if (day < 1 || day > days[i])
						status = SoapReturnStatus.DAY_INVALID;
				}catch(Exception e){
					status = SoapReturnStatus.DAY_INVALID;
				}
			}else
				status = SoapReturnStatus.NO_DAY_SPECIFIED;
		
		return status;
	}

	private SoapReturnStatus validateDayOfWeek(SoapDayOfWeek dayOfWeek){
		SoapReturnStatus status = null;
		
		String[] conditions = {"FIRST", "SECOND", "THIRD", "FOURTH", "LAST"};
		String[] months = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
		String[] days = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
		
		boolean validCondition = false;

		if (!StringUtility.isEmptyString(dayOfWeek.getCondition())){

			for (int i = 0; i < conditions.length; i++){
				if (dayOfWeek.getCondition().equalsIgnoreCase(conditions[i])){
					validCondition = true;
					break;
				}
			}
			if (!validCondition)
				status = SoapReturnStatus.CONDITION_INVALID;
		}else
			status = SoapReturnStatus.NO_CONDITION_SPECIFIED;
		
		if (null == status){
			if (!StringUtility.isEmptyString(dayOfWeek.getDay())){
				boolean validDay = false;
				for (int i = 0; i < days.length; i++){
					if (dayOfWeek.getDay().equalsIgnoreCase(days[i])){
						validDay = true;
						break;
					}
				}
				if (!validDay)
					status = SoapReturnStatus.DAY_INVALID;
			}else
				status = SoapReturnStatus.NO_DAY_SPECIFIED;
			
			if (null == status){
				if (!StringUtility.isEmptyString(dayOfWeek.getMonth())){
					boolean validMonth = false;
					for (int i = 0; i < months.length; i++){
						if (dayOfWeek.getMonth().equalsIgnoreCase(months[i])){
							validMonth = true;
							break;
						}
					}
					if (!validMonth)
						status = SoapReturnStatus.MONTH_INVALID;
				}else
					status = SoapReturnStatus.NO_MONTH_SPECIFIED;
			}
		}
		
		return status;
	}

	private SoapReturnStatus validateOneTimeOnly(SoapOneTimeOnly oneTimeOnly){
		SoapReturnStatus status = null;
		String ONE_TIME_DATE_REGEX = "[0-9]{2,4}/[0-9]{1,2}/[0-9]{1,2}";
		if (null == oneTimeOnly.getDate() ||
		!oneTimeOnly.getDate().matches(ONE_TIME_DATE_REGEX)){
			status = SoapReturnStatus.DATE_INVALID;
		}
		
		// The strict parse runs even when the regex check has already failed, and either failure
		// yields DATE_INVALID. Non-lenient parsing rejects dates like "2023/02/30".
		try {
			SimpleDateFormat formatter = new SimpleDateFormat();
			formatter.setLenient(false);
			formatter.applyPattern("yyyy/MM/dd");
			formatter.parse(oneTimeOnly.getDate());
		} catch (Exception e) {
			status = SoapReturnStatus.DATE_INVALID;
		}
	
		return status;
	}

	/**
	 * Translates the month name into its month number for the date rule
	 * @param month
	 * @return Value for month to be used
	 */	
	private String getValueOfMonth(String month){	
		List<String> months = Arrays.asList(new String[]{"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"});
		String[] monthValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
		// Callers validate the month name first. A name not in the list gives index -1 and throws.
		// Example: "march" gives "3".
		return monthValues[months.indexOf(month.toUpperCase())];		
	}

	private String getValueOfDay(String day){
		List<String> days = Arrays.asList(new String[]{"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"});
		String[] dayValues = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
		return dayValues[days.indexOf(day.toUpperCase())];
	}

	private String getValueOfCondition(String condition){
		List<String> conditions = Arrays.asList(new String[]{"FIRST", "SECOND", "THIRD", "FOURTH", "LAST"});
		// LAST maps to -1, which counts back from the end of the month. The other conditions count
		// forward from 1.
		String[] conditionValues = {"1", "2", "3", "4", "-1"};
		return conditionValues[conditions.indexOf(condition.toUpperCase())];
	}

	/**
	 * Matches the label exactly, including case, and returns null for any label not listed.
	 */
	private String getValueOfSearchFieldName(String field){		
		List<String> values = Arrays.asList(new String[]{"Web Login", "User Id", "First Name", "Last Name", "Mobile User"});
		String[] fieldNameValues = {"webCredential.name", "targetName", "firstName", "lastName", "hasMobileAccess"};		
		if (values.indexOf(field) >= 0)
			return fieldNameValues[values.indexOf(field)];
		else
			return null;
	}

	@Override
	public com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(
			String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company, String category) {
		
		SoapReturnStatus status = null;
		Date clientTime = null;

		status =validateCompany(company.trim());		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Long orgId = null;
		if (null == status) {		
			if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
					company = organizationService.getDefaultOrganization().getName();
			
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		
		if (null == status && null == webServiceUser)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;	

		if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;

		clientTime = this.getDateFromString(clientTimestamp);
		if (null == status && !StringUtility.isEmptyString(clientTimestamp)&& clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;  
		
		// The id is captured before any removal, so the same value serves both the category
		// removal and the audit event.
		if ( organization != null){
			orgId = organization.getId();
		}
		
		if (null == status){		
			try {
				CustomAttributeCategory cusAttrCategory = organization.findCategory(category);
				// Looks the category up by the given name within the resolved organization. An
				// unknown name leaves everything unchanged.
				if (cusAttrCategory == null){					
					status = SoapReturnStatus.UNKNOWN_CATEGORY_NAME;
				}else{					
					// A non-empty result is treated as the category still being in use. The
					// category is then kept and ATTRIBUTE_IS_IN_USE is returned.
					Map sites = customService.removeCustomAttributes(cusAttrCategory.getId()+"");
					if ( !sites.isEmpty() ){					
						status = SoapReturnStatus.ATTRIBUTE_IS_IN_USE;
					}else{						
						organizationService.removeCustomAttributeCategory(orgId.toString(), cusAttrCategory.getId()+"");						
						status = SoapReturnStatus.OK;						
					}
				}
					
			} catch (Exception e) {				
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}	
	
		// log request
		Date serverTimestamp = this.addNewWebServiceAuditEvent(user, "DeleteCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn(serverTimestamp, status);
	}

	@Override
	public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes( String user, String password, String clientTimestamp,
			                                                            String clientIP, String clientOSUser, String company, SoapCategory category )
	{
		SoapReturnStatus status = null;
	    Organization organization = null;

		status = validateCompany(company.trim());
	    // Get authenticated user
		WebServiceUser webServiceUser = null;
	    if ( status == null )
	    {
	    	if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
    		{
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    		organization = organizationService.getOrganizationByName(company); 	
    	}		
		
		// must be valid user and not have permission denied
		if(status == null && webServiceUser == null)
		    status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if(!(StringUtility.isEmptyString(clientTimestamp)) && clientTime == null )
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		if(StringUtility.isEmptyString(category.getCategoryName()))
			status = SoapReturnStatus.NO_CATEGORY_NAME_SPECIFIED;
			
		// no duplicate attributes in the submitted list
		SoapAttributes[] attributes = category.getAttributes();
		int length = attributes.length;
		if(status == null && length > 1)
		{
			for (int i = 0; i < length; i++) {
				for (int j = i + 1; j < length; j++) {
					if (attributes[i].getAttribute().equals(attributes[j].getAttribute())) {
						status = SoapReturnStatus.DUPLICATE_ATTRIBUTE;
						break;
					}
				}
				if(status != null)
					break;
			}
		}	
		if (status == null) {
			try
			{	
				CustomAttributeCategory cusAttrCategory = organization.findCategory(category.getCategoryName());
				if(cusAttrCategory != null)
					status = SoapReturnStatus.DUPLICATE_CATEGORY;

				if(status == null)
				{
					// Does not exist: Create category
					CustomAttributeCategory customAttributeCategory = new CustomAttributeCategoryImpl();
					customAttributeCategory.setName(category.getCategoryName());
					organizationService.addCustomAttributeCategory(organization.getId() + "", customAttributeCategory);
					
					// add all attributes under the new category
					String categoryId = customAttributeCategory.getId() + "";
					for (int i = 0; i < length; i++) {
						customService.addCustomAttribute(categoryId, attributes[i].getAttribute());
					}
					status = SoapReturnStatus.OK;
				}
			} catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId(); 
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddCompanyCustomAttributes", status, clientTime, clientIP, clientOSUser, orgId);

		return new AddCompanyCustomAttributesReturn(serverTimestamp, status);
	}

	/*
	 * This method will update an existing company with new information.
	 */	
	@Override
	public UpdateCompanyReturn UpdateCompany( String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser,
			String company, String oldCompany, String newCompany, String description, 
			String state, String callInNumber, SoapClusterList clusters )
	{
		SoapReturnStatus status = hasExtendedLicensing();
		if (status == null) status = validateCompany(company.trim());
		if ( status != null && status.name().compareToIgnoreCase("COMPANY_ASSIGNED") == 0)
			status = null;
		Organization organization = null;
		
		// Get authenticated user
		WebServiceUser webServiceUser = null;
	    if (status == null)
	    {
	    	if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) 
    		{
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    		organization = organizationService.getOrganizationByName(company); 	
    	}
		
		// must be valid user and not have permission denied
		if (status == null && webServiceUser == null )
		    status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COMPANY.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if (!StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		// Must have the old company name
		if (status == null && StringUtility.isEmptyString(oldCompany))
			status = SoapReturnStatus.OLD_COMPANY_REQUIRED;
		
		// Must have the company status
		if (status == null && StringUtility.isEmptyString(state))
			status = SoapReturnStatus.COMPANY_STATUS_REQUIRED;
		
		if (status == null) {
			Organization oldOrganization = null;
			try
			{	
				oldOrganization = organizationService.getOrganizationByName(oldCompany);
				
				// update company status
				try
				{
					OrganizationStatus orgStatus = OrganizationStatus.valueOf(state.toUpperCase());
					if (orgStatus != null) {
						oldOrganization.setStatus(orgStatus);
					} else {
						status = SoapReturnStatus.INVALID_COMPANY_STATUS;
					}
				} catch (Exception e) {
					status = SoapReturnStatus.INVALID_COMPANY_STATUS;
				}
				
				// update company call in number
				if (status == null && !StringUtility.isEmptyString(callInNumber)) {
					String regex = "[0-9\\(\\)., -]+";
					if (!callInNumber.matches(regex)) {
						status = SoapReturnStatus.INVALID_CALL_IN_NUMBER;
					} else {
						oldOrganization.setCallInNumber(callInNumber);
					}
				}
				
				if (status == null) {
					// Create a collection of clusters.
					Set<Cluster> newClusters = new HashSet<Cluster>();
					
					// make sure the list is not empty
					if ( clusters != null && clusters.getCluster() != null && (clusters.getCluster().length > 0) ) {
						String clusterName;
						Cluster cluster;
						
						Collection<String> clusterNames = new ArrayList<String>();
						
						//Go through the list of clusters, and make sure there are no duplicates
						for (int i = 0; i < clusters.getCluster().length; i++) {
							clusterName = clusters.getCluster()[i].getName();
							if (!StringUtility.isEmptyString(clusterName) && !clusterNames.contains(clusterName.toUpperCase())) {
								cluster = clusterService.getClusterByName(clusterName);
								if (cluster == null) {
									cluster = clusterService.createCluster();
									cluster.setName(clusterName);
									clusterService.saveOrUpdate(cluster);
								}
								newClusters.add(cluster);
								clusterNames.add(clusterName.toUpperCase());
							}
						}		
					}
					
					// update company new name
					if (!StringUtility.isEmptyString(newCompany)) {
						oldOrganization.setName(newCompany);
					}
					
					// update company description
					if (!StringUtility.isEmptyString(description)) {
						oldOrganization.setDescription(description);
					}
					
					// update company cluster
					organizationService.saveOrUpdateOrgClusters(oldOrganization, newClusters);
					organizationService.saveOrUpdateOrganization(oldOrganization);
					status = SoapReturnStatus.OK;
				}	
			} catch (TelviRoNotFoundException e) {
				status = SoapReturnStatus.OLD_COMPANY_DOES_NOT_EXIST;
			} catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId(); 
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateCompany", status, clientTime, clientIP, clientOSUser, orgId);

		return new UpdateCompanyReturn(serverTimestamp, status);
	} 

	/*
	 This method will add custom fields to an existing company.
	 */	
	public AddCompanyCustomFieldsReturn AddCompanyCustomFields( String user, String password, String clientTimestamp,
	        String clientIP, String clientOSUser,
	        String company, SoapCompanyCustomFieldParameter customField )
	{
		SoapReturnStatus status = null;
		status = validateCompany(company.trim());
		// Get authenticated user
		WebServiceUser webServiceUser = null;
		Organization organization = null;
	    if (status == null)
	    {
	    	if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) 
    		{
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    		organization = organizationService.getOrganizationByName(company); 	
    	}	
		
		// must be valid user and not have permission denied
		if (status == null && webServiceUser == null )
		    status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_FIELDS.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		if (status == null && (customField.getCustomFieldCheckbox() == null) && (customField.getCustomFieldDecimal() == null) &&
			(customField.getCustomFieldInteger() == null) && (customField.getCustomFieldList() == null) &&
			(customField.getCustomFieldPassword() == null)  &&  (customField.getCustomFieldText() == null))
			status = SoapReturnStatus.CUSTOM_FIELD_REQUIRED; 
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if(!(StringUtility.isEmptyString(clientTimestamp)) && clientTime == null )
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		if (status == null) {
			try
			{	
				List customFieldList = new ArrayList();
				List customFieldNameList = new ArrayList();
				CustomFieldImpl newCustomField = null;
				String name = "";
				
				//Check and add each different custom field type
				if (customField.getCustomFieldCheckbox() != null) {
					status = customField.getCustomFieldCheckbox().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldCheckbox().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization)) { //exists
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else if (customFieldNameList.contains(name.toUpperCase())) { //in list
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldCheckbox().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.BOOLEAN);
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldPassword() != null) {
					status = customField.getCustomFieldPassword().validate();  //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldPassword().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
						
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldPassword().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.PASSWORD);
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldText() != null) {
					status = customField.getCustomFieldText().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldText().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldText().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.STRING);
							newCustomField.setMin(customField.getCustomFieldText().getMin());
							newCustomField.setMax(customField.getCustomFieldText().getMax());
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldInteger() != null) { 
					status = customField.getCustomFieldInteger().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldInteger().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldInteger().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.INTEGER);
							newCustomField.setMin(customField.getCustomFieldInteger().getMin());
							newCustomField.setMax(customField.getCustomFieldInteger().getMax());
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldDecimal() != null) {	
					status = customField.getCustomFieldDecimal().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldDecimal().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							customFieldNameList.add(name.toUpperCase());
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldDecimal().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.FLOAT);
							newCustomField.setMin(customField.getCustomFieldDecimal().getMin());
							newCustomField.setMax(customField.getCustomFieldDecimal().getMax());
							customFieldList.add(newCustomField);
						}
					}
				}
				
				if (status == null && customField.getCustomFieldList() != null) {	
					status = customField.getCustomFieldList().validate(); //Make sure we have enough information
					if (status == null) {
						name = customField.getCustomFieldList().getName();
						if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization) ||
							customFieldNameList.contains(name.toUpperCase())) {
							
							status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
						} else {
							newCustomField = new CustomFieldImpl();
							newCustomField.setName(name);
							newCustomField.setMandatory(customField.getCustomFieldList().isMandatory());
							newCustomField.setOrganization(organization);
							newCustomField.setExternallyOwned(false);
							newCustomField.setType(CustomType.LIST);
							
							Collection values = new HashSet();
							CustomFieldValue[] items = customField.getCustomFieldList().getLists().getItems();
							for (int i=0; i<items.length; i++) {
								values.add(items[i].getValue());
							}
							
							newCustomField.setValues(values);
							customFieldList.add(newCustomField);
						}
					}
				}
				if (status == null) {
					for (Iterator iter = customFieldList.iterator(); iter.hasNext();) {
						newCustomField = (CustomFieldImpl)iter.next();
						
						//Organization ID is passed as a string
						organizationService.addCustomField(Long.toString(organization.getId()), newCustomField);
					}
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
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddCompanyCustomFields", status, clientTime, clientIP, clientOSUser, orgId);

		return new AddCompanyCustomFieldsReturn(serverTimestamp, status);
	}

	//import existing script packages
	@Override
	public ImportScriptPackagesReturn ImportScriptPackages( String user, String password, String companyName, 
			String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport)
	{
		SoapReturnStatus status = validateCompany(companyName.trim());
		
		// Get authenticated user
		WebServiceUser webServiceUser = getAuthenticatedWebServiceUser(user, password, companyName);
		// must be valid user
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		// check CLIENT timestamp (if supplied) and server timestamp
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null)
			if(!(StringUtility.isEmptyString(clientTimestamp)) && clientTime == null )
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		// Expect that the script exportData exists
		if(status == null && scriptPackageExport == null)
		{
			status = SoapReturnStatus.MISSING_SCRIPT_EXPORT;
		}
		
		Organization organization = organizationService.getOrganizationByName(companyName);

		if (status == null) 
		{
			try 
			{
				File exportFile = File.createTempFile("WS_","ImportScriptPackages");
				FileOutputStream exportStream = new FileOutputStream(exportFile);
				OutputStreamWriter exportWriter = new OutputStreamWriter(exportStream, "UTF-16");

				try 
				{
					exportWriter.write(scriptPackageExport);
					exportWriter.flush();
					boolean success = scriptPackageService.importScriptPackages(organization, new FileInputStream(exportFile));
					if (status == null && !success)
					{
						status = SoapReturnStatus.SCRIPT_EXPORT_FAILED;
					}
				} finally 
				{ 
					exportStream.close(); 
					exportWriter.close();
					exportFile.delete();
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		// no error means success
		if(status == null)
		{
			status = SoapReturnStatus.OK;
		}

		Date serverTimestamp = addNewWebServiceAuditEvent(user, "ImportScriptPackages", status, clientTime, clientIP, clientOSUser, organization == null ? null : organization.getId());
		
		return new ImportScriptPackagesReturn(serverTimestamp, status);
	}

	@Override
	public AddEventDomainPredicatesReturn AddEventDomainPredicates(String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company, String domain, PredicateDetails predicateDetails) {
		
		SoapReturnStatus returnCode = null;
		
		EventDomain eventDomain = null;

		returnCode = validateCompany(company);
		
		Organization organization = null;
		WebServiceUser webServiceUser = null;
		Long orgId = null;
		Date clientTime = null;
		CustomType eventDomainType = null;
		if(returnCode == null)
		{
			// Get Authenticated User
			webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
			// Get Organization for Audit
			organization = this.organizationService.getOrganizationByName(company);
		}
		if(returnCode==null && webServiceUser==null)
			returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_EVENT_DOMAIN_PREDICATES.getFormattedName()))
			returnCode = SoapReturnStatus.SERVICE_DENIED;
		
		clientTime = this.getDateFromString(clientTimestamp);
		if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
			returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		if(returnCode==null && StringUtility.isEmptyString(domain))
			returnCode = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
		if(organization != null)
			orgId = organization.getId();
		
		if(returnCode == null)
			eventDomain = this.subscriptionService.getEventDomainByName(domain, orgId);
		
		if(returnCode==null && eventDomain==null)
			returnCode = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
		if(returnCode==null && predicateDetails==null)
			returnCode = SoapReturnStatus.PREDICATE_DETAILS_REQUIRED;
		if(returnCode==null && StringUtility.isEmptyString(predicateDetails.getName()))
			returnCode = SoapReturnStatus.PREDICATE_NAME_REQUIRED;
		if(returnCode==null && eventDomain.getPredicateByName(predicateDetails.getName())!=null)
			returnCode = SoapReturnStatus.PREDICATE_EXISTS;
		if(returnCode==null && StringUtility.isEmptyString(predicateDetails.getType()))
			returnCode = SoapReturnStatus.PREDICATE_TYPE_REQUIRED;
		if(returnCode==null && (!predicateDetails.getType().equalsIgnoreCase("LIST") && !predicateDetails.getType().equalsIgnoreCase("TEXT")) )
			returnCode = SoapReturnStatus.PREDICATE_TYPE_INVALID;
		
		List<String> predicateValues = new ArrayList<String>();
		if(returnCode==null)
		{
			if(predicateDetails.getType().equalsIgnoreCase("LIST"))
			{
				eventDomainType=CustomType.LIST;
				if(predicateDetails.getList() == null || predicateDetails.getList().getItem()==null)
					returnCode = SoapReturnStatus.PREDICATE_VALUE_LIST_REQUIRED;
				else
				{
					EventPredicateItem[] predicateList = predicateDetails.getList().getItem();
					for (EventPredicateItem item : predicateList) 
					{
						if(!StringUtility.isEmptyString(item.getValue()))
							predicateValues.add(item.getValue());
					}
					if(predicateValues.size()<predicateList.length)
						returnCode = SoapReturnStatus.INVALID_PREDICATE_VALUE;
				}
			}
			else
			{
				eventDomainType = CustomType.STRING;
				if(predicateDetails.getList() != null && predicateDetails.getList().getItem()!=null)
				{
					EventPredicateItem[] predicateList = predicateDetails.getList().getItem();
					for (EventPredicateItem item : predicateList) 
					{
						if(!StringUtility.isEmptyString(item.getValue()))
						{
							returnCode = SoapReturnStatus.PREDICATE_VALUE_LIST_NOT_PERMITTED;
							break;
						}
					}
				}
			}
		}

		// Create Predicate
		if(returnCode==null)
		{
			try{
				
				Predicate newPredicateToAdd = new PredicateImpl();
				newPredicateToAdd.setName(predicateDetails.getName());
				newPredicateToAdd.setType(eventDomainType);
				newPredicateToAdd.setImportant(predicateDetails.getImportant());
				
				if(newPredicateToAdd.getType().equals(CustomType.LIST))
				{
					for (String value : predicateValues) 
					{
						PredicateListValue pvl = new PredicateListValueImpl(value);
						
						newPredicateToAdd.addListValue(pvl);
					}
				}
				
				eventDomain.addPredicate(newPredicateToAdd);
				
				subscriptionService.saveOrUpdateEventDomain(eventDomain);
			
				returnCode = SoapReturnStatus.OK;

			}catch(Exception ex)
			{
				returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "AddEventDomainPredicates", returnCode, clientTime, clientIP, clientOSUser, orgId);
		
		return new AddEventDomainPredicatesReturn(timestamp, returnCode);
	}

	@Override
	public DeleteDynamicTeamReturn DeleteDynamicTeam(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String teamName) {
		
		SoapReturnStatus returnCode = null;
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		
		// Validate Company
		if(returnCode==null)
			returnCode = this.validateCompany(company);
		if(returnCode==null)
		{
			// Authenticate User
			webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
			// Get Organization of User for Audit
			organization = this.organizationService.getOrganizationByName(company);
			// Convert Timestamp to Date
			clientTime = this.getDateFromString(clientTimestamp);
		}
		if(returnCode==null && webServiceUser==null)
			returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DYNAMIC_TEAM.getFormattedName()))
			returnCode = SoapReturnStatus.SERVICE_DENIED;
		// Validate the Time Stamp
		if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
			returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		DynamicTeam foundTeam = null;
		// Get the Team By Name
		if(returnCode==null)
		{
			// Get All Active Dynamic Teams for the Company 
			Collection<DynamicTeam> allActiveDT = this.dynamicTeamService.getDynamicTeams(organization);
			
			if(!allActiveDT.isEmpty())
			{
				for(DynamicTeam dynamicTeam : allActiveDT)
				{
					if(dynamicTeam.getTargetName().equalsIgnoreCase(teamName))
					{
						foundTeam = dynamicTeam;
						break;
					}
				}
			}
			
			if(foundTeam == null)
				returnCode = SoapReturnStatus.UNKNOWN_TEAM;
		}
		
		// Delete the Dynamic Team
		if(returnCode==null)
		{
			try{
				this.dynamicTeamService.deleteDynamicTeam(foundTeam);
				
				returnCode = SoapReturnStatus.OK;
			}catch(Exception ex)
			{
				returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if(organization != null)
			orgId = organization.getId();
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "DeleteDynamicTeam", returnCode, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteDynamicTeamReturn(timestamp,returnCode);
	}

	@Override
	public FindEventsReturn FindUpdatedEvents(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UpdatedEventsSearchParameters searchParameters)
	{
		SoapReturnStatus returnCode = null;
		List<Event> events = new ArrayList<Event>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		
		try {
			// Validate Company
			returnCode = this.validateCompany(company);
			if(returnCode==null)
			{
				// Authenticate User
				webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
				// Get Organization of User for Audit
				organization = this.organizationService.getOrganizationByName(company);
				// Convert Timestamp to Date
				clientTime = this.getDateFromString(clientTimestamp);
			}
			// Check Authentication
			if(returnCode==null && webServiceUser==null)
				returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
			if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_UPDATED_EVENTS.getFormattedName()))
				returnCode = SoapReturnStatus.SERVICE_DENIED;
			// Validate the Time Stamp
			if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
				returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			// Check Search Parameters
			if(returnCode==null)
				returnCode = this.checkFindUpdatedEventsParameters(searchParameters);
			
			// Search For the Events
			if(returnCode==null)
			{
				// Convert the Start and End Dates
				Date startDate = this.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.getDateFromString(searchParameters.getEndDate());

				List<SearchCriterion> searchCriteria = null;
				if(searchParameters.getIncidentIdentifier() != null && !"".equals(searchParameters.getIncidentIdentifier()))
				{
					searchCriteria = new ArrayList<SearchCriterion>();
					SearchCriterion sc = new BasicSearchCriterionImpl();
					sc.setSearchFieldName("incidentId");
					sc.setOperator(SearchType.EQUALS);
					sc.setValue(searchParameters.getIncidentIdentifier());
					sc.setIsCaseInsensitive(false);
					
					searchCriteria.add(sc);
				}
				
				List<Date> daterange = new ArrayList<Date>();
				if(startDate != null)
					daterange.add(startDate);
				if(endDate != null)
					daterange.add(endDate);
				else
					daterange.add(new Date());
				
				// Get the organization's GMT time zone
				TimeZone orgTZ = organizationService.getOrgTimeZoneByOrgIdName(webServiceUser.getOrganization().getId(),"GMT").getTimeZone();
				EventDAO.EventsPage page = this.getPageOfEventActivity(webServiceUser.getOrganization().getId(), searchCriteria, daterange, "creationDate", true, orgTZ, 1, 10000);
				
				events.addAll(page.getEvents());
			}
			
			// Set Return Code
			if(returnCode==null)
			{
				if(events.size() == 0)
					returnCode = SoapReturnStatus.EMPTY_RESULT_SET;
				else
					returnCode = SoapReturnStatus.OK;
			}
		}
		catch (Exception e) {
			returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if(organization != null)
			orgId = organization.getId();
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "FindUpdatedEvents", returnCode, clientTime, clientIP, clientOSUser, orgId);
		return new FindEventsReturn(timestamp, returnCode,events);
	}

	private EventDAO.EventsPage getPageOfEventActivity(long orgId, List<Date> dateRange, String sortField, boolean descending, TimeZone orgTZ, int pageNum, int itemsPerPage)
	{
		return this.getPageOfEventActivity(orgId, null, dateRange, sortField, descending, orgTZ, pageNum, itemsPerPage);
	}

	private EventDAO.EventsPage getPageOfEventActivity(long orgId, List<SearchCriterion> searchCriteria, List<Date> dateRange, String sortField, boolean descending, TimeZone orgTZ, int pageNum, int itemsPerPage)
	{
		Map<String, String> runtime = ArchiveServiceImpl.getRuntimeOnlyEntityNames();
		List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
		if (searchCriteria != null)
			criteria.addAll(searchCriteria);
		SearchCriterion companyCriterion = new BasicSearchCriterionImpl();
		companyCriterion.setSearchFieldName("companyId");
		companyCriterion.setOperator(SearchType.EQUALS);
		companyCriterion.setValue(orgId);
		criteria.add(companyCriterion);
		return soapEventDAO.getPageOfEventsByDate(criteria, dateRange, sortField, descending, pageNum, itemsPerPage, runtime);
	}

	private SoapReturnStatus checkFindUpdatedEventsParameters(UpdatedEventsSearchParameters searchParameters) 
	{
		SoapReturnStatus rc = null;
		Date endDateDate = null;
		Date startDateDate = null;

		boolean checkSearchParameters= (searchParameters==null || 
			(StringUtility.isEmptyString(searchParameters.getEndDate()) 
			&& StringUtility.isEmptyString(searchParameters.getStartDate())
			&& StringUtility.isEmptyString(searchParameters.getIncidentIdentifier())));
		
		if(checkSearchParameters)
			rc = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		if(searchParameters == null)
			return rc;
		// Check the Start Date
		if(!StringUtility.isEmptyString(searchParameters.getStartDate()))
			startDateDate=this.getDateFromString(searchParameters.getStartDate());
		if(startDateDate == null)
			rc=SoapReturnStatus.INVALID_START_DATE;
		// Check the End Date
		if(!StringUtility.isEmptyString(searchParameters.getEndDate()))
		{
			endDateDate=this.getDateFromString(searchParameters.getEndDate());
			if(endDateDate==null)
				rc=SoapReturnStatus.INVALID_END_DATE;
		}
		else
			endDateDate = new Date();
		
		// Check the Date Range
		if(endDateDate != null && startDateDate != null)
		{
			if(endDateDate.compareTo(startDateDate) < 0)
				rc=SoapReturnStatus.INVALID_DATE_RANGE;
		}
		if(searchParameters.getIncidentIdentifier() != null && !"".equals(searchParameters.getIncidentIdentifier()))
		{
			List<Event> events = this.archiveService.getEventsByIncidentId(searchParameters.getIncidentIdentifier());
			if(events == null || events.size() == 0)
				rc=SoapReturnStatus.UNKNOWN_INCIDENT;
		}
		return rc;
	}

	@Override
	public FindPersonNotificationsReturn FindPersonNotifications(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, FindPersonNotificationsSearchParameters searchParameters)
	{
		SoapReturnStatus returnCode = null;
		SoapPersonNotificationList personNotificationList = new SoapPersonNotificationList();
		List<SoapFindPersonNotification> personNotifications = new ArrayList<SoapFindPersonNotification>();
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;
		
		try {
			// Validate Company
			returnCode = this.validateCompany(company);
			if(returnCode==null)
			{
				// Authenticate User
				webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
				// Get Organization of User for Audit
				organization = this.organizationService.getOrganizationByName(company);
				// Convert Timestamp to Date
				clientTime = this.getDateFromString(clientTimestamp);
			}
			// Check Authentication
			if(returnCode==null && webServiceUser==null)
				returnCode = SoapReturnStatus.AUTHENTICATION_ERROR;
			if(returnCode==null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PERSON_NOTIFICATIONS.getFormattedName()))
				returnCode = SoapReturnStatus.SERVICE_DENIED;
			// Validate the Time Stamp
			if(returnCode==null && !StringUtility.isEmptyString(clientTimestamp) && clientTime==null)
				returnCode = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			// Check Search Parameters
			if(returnCode==null)
				returnCode = checkFindPersonNotificationsSearchParameters(searchParameters);
			
			// Search For the Person Notifications
			if(returnCode==null)
			{
				// Convert the Start and End Dates
				Date startDate = this.getDateFromString(searchParameters.getStartDate());
				Date endDate = this.getDateFromString(searchParameters.getEndDate());
				List<Date> daterange = new ArrayList<Date>();
				if(startDate != null)
					daterange.add(startDate);
				if(endDate != null)
					daterange.add(endDate);
				else
					daterange.add(new Date());
				
				// Get the GMT time zone
				TimeZone orgTZ = organizationService.getTimeZoneByName("GMT");
				EventDAO.EventsPage page = this.getPageOfEventActivity(webServiceUser.getOrganization().getId(), daterange, "creationDate", true, orgTZ, 1, 10000);
				
				if(page != null)
				{
					for(Event event: page.getEvents())
					{
						Set<SourceNotification> sourceNotifications = this.eventService.getEvent(event.getId()).getSourceNotifications();
						for(SourceNotification sn : sourceNotifications)
						{
							fillPersonNotificationList(sn,startDate, endDate, personNotifications);
						}
					}
				}
			}
			
			// Set Return Code
			if(returnCode==null)
			{
				if(personNotifications.size() == 0)
					returnCode = SoapReturnStatus.EMPTY_RESULT_SET;
				else
				{
					returnCode = SoapReturnStatus.OK;
					SoapFindPersonNotification[] not = new SoapFindPersonNotification[0];
					personNotificationList.setPersonNotification(personNotifications.toArray(not));
				}
			}
		}
		catch (Exception e) {
			returnCode = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if(organization != null)
			orgId = organization.getId();
		
		// Add Web Service Audit Event
		Date timestamp = this.addNewWebServiceAuditEvent(user, "FindPersonNotifications", returnCode, clientTime, clientIP, clientOSUser, orgId);
		return new FindPersonNotificationsReturn(timestamp, returnCode, personNotificationList);
	}

	private SoapReturnStatus checkFindPersonNotificationsSearchParameters(FindPersonNotificationsSearchParameters searchParameters) 
	{
		SoapReturnStatus rc = null;
		Date endDateDate = null;
		Date startDateDate = null;

		boolean checkSearchParameters= (searchParameters==null || 
			(StringUtility.isEmptyString(searchParameters.getEndDate()) 
			&& StringUtility.isEmptyString(searchParameters.getStartDate())));
		
		if(checkSearchParameters)
			rc = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		if(searchParameters == null)
			return rc;
		// Check the Start Date
		if(!StringUtility.isEmptyString(searchParameters.getStartDate()))
			startDateDate=this.getDateFromString(searchParameters.getStartDate());
		if(startDateDate == null)
			rc=SoapReturnStatus.INVALID_START_DATE;
		// Check the End Date
		if(!StringUtility.isEmptyString(searchParameters.getEndDate()))
		{
			endDateDate=this.getDateFromString(searchParameters.getEndDate());
			if(endDateDate==null)
				rc=SoapReturnStatus.INVALID_END_DATE;
		}
		else
			endDateDate = new Date();
		
		// Check the Date Range
		if(endDateDate != null && startDateDate != null)
		{
			if(endDateDate.compareTo(startDateDate) < 0)
				rc=SoapReturnStatus.INVALID_DATE_RANGE;
		}
		return rc;
	}

	private void fillPersonNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications)
	{
		fillPersonNotificationsRecursive(sn, startDate, endDate, personNotifications);
	}

    /**
     * Walks the notification tree below rootNotif and collects PERSON notifications created
     * strictly between startDate and endDate. PERSON, DEVICE, TEAM and GROUP nodes are all
     * descended into, so people found under a device or team are still collected; any other
     * category ends the walk along that branch.
     */
    private void fillPersonNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications) {
        // Children may be null on a leaf, which is treated as having no children.
        Set notifications = rootNotif.getChildren();
        if (notifications != null) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                Notification notification = it.next();
                NotificationCategory cat = notification.getCategory();
                
                switch (cat) {
                    case PERSON: {
                        if (isWithinDates(notification.getCreationDate(), startDate, endDate))
                            personNotifications.add(new SoapFindPersonNotification((PersonNotification)notification));
                    } break;
                    
                    // These categories add nothing themselves, but leaving the switch with break
                    // still reaches the recursive call below.
                    case DEVICE:
                    case TEAM:
                    case GROUP: {
                    } break;
                    
                    // Inside the loop, continue skips the recursive call below, so children of
                    // these nodes are never visited.
                    default:
                        // other categories are not descended into
                        continue;
                }
                
                fillPersonNotificationsRecursive(notification, startDate, endDate, personNotifications);
            }
        }        
    }

    /**
     * Finds the device notifications updated in the specified time period whose
     * delivery status matches the requested state list.
     */
    @Override
    public FindDeviceNotificationsReturn FindDeviceNotifications(
            String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            FindDeviceNotificationsSearchParameters searchParameters) {
        
        // A null status means every check so far has passed. Each later step is guarded by status
        // == null, so the first failure is the one reported.
        SoapReturnStatus status = null;
        SoapDeviceNotificationList notificationList = new SoapDeviceNotificationList();
        List notifications = new ArrayList();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try {
            status = validateCompany(company);
            if (status == null) {
                webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
                // The organization and client time are resolved only when the company is valid.
                // Otherwise the audit entry gets a null organization id and a null client time.
                organization =  organizationService.getOrganizationByName(company);
                
                clientTime = getDateFromString(clientTimestamp);
            }
            
            if ((status == null) && (webServiceUser == null))
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            
            // This dereferences webServiceUser and is only safe because the check above has
            // already set a status when the user is null.
            if ((status == null) && 
                    (webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_NOTIFICATIONS.getFormattedName()))) {
            	
                status = SoapReturnStatus.SERVICE_DENIED;
            }
            // An empty client timestamp is allowed. A non-empty one that does not parse is
            // rejected.
            if ((status == null) &&
                    (!StringUtility.isEmptyString(clientTimestamp)) &&
                    (clientTime == null)) {
                
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            
            //Check the search parameters for constraints
            if (status == null) {
                status = checkFindDeviceNotificationsSearchParameters(searchParameters);
            }

            
            if (status == null) {
                // The parameter check has already required a parseable start date, so dateList
                // always holds exactly two entries: the start, then the end or the current time.
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
                
                List dateList = new ArrayList();
                
                if (startDate != null) {
                    dateList.add(startDate);
                }
                
                if (endDate != null) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                // Device notifications are found by update time. Their creation date is not
                // filtered here.
                Set notificationIds = soapEventDAO.getUpdatedDeviceNotifications(dateList);
                
                for (Iterator<Long> it = notificationIds.iterator(); it.hasNext(); ) {
                    Long notificationId = it.next();
                    
                    DeviceNotification notification = notificationService.getDeviceNotification(notificationId);
                    // An empty state list matches every delivery status.
                    if (notification.getEvent().getCompanyId() == webServiceUser.getOrganization().getId()
                            && isDeliveryStatusMatch(notification.getDeliveryStatus(), searchParameters.getState()))
                        notifications.add(new SoapFindDeviceNotification(notification));
                }
            } // if status == null
            
            if (status == null) {
                if (notifications.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                    
                    // The zero-length typed array lets toArray allocate a
                    // SoapFindDeviceNotification[] of the right size.
                    SoapFindDeviceNotification[] not = new SoapFindDeviceNotification[0];
                    notificationList.setDeviceNotification((SoapFindDeviceNotification[])notifications.toArray(not));
                }
            }
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        // An audit event is written for every call, including failed and rejected ones, and its
        // timestamp is returned to the client.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDeviceNotifications", status, clientTime, clientIP, clientOSUser, orgId);
        return new FindDeviceNotificationsReturn(serverTimestamp, status, notificationList);
    }

    /**
     * Later checks overwrite earlier ones, so the last failing rule decides the status. The order
     * is: no parameters, start, end, range, state list. A missing start date therefore reports
     * INVALID_START_DATE even after NO_SEARCH_PARAMETERS_SPECIFIED was set. A start date is
     * required in practice.
     */
    private SoapReturnStatus checkFindDeviceNotificationsSearchParameters(FindDeviceNotificationsSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        
        Date startOfDate = null;
        Date endOfDate = null;
        
        boolean noSearchParameter = (searchParameters == null) ||
                                    ((StringUtility.isEmptyString(searchParameters.getEndDate())) &&
                                            (StringUtility.isEmptyString(searchParameters.getStartDate())));
        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            // Only a null object returns early, because every line below dereferences
            // searchParameters.
            if (searchParameters == null)
                return status;
        }
        
        if (! StringUtility.isEmptyString(searchParameters.getStartDate()))
            startOfDate = getDateFromString(searchParameters.getStartDate());
        
        if (startOfDate == null) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }
        if (! StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (endOfDate == null)
                status = SoapReturnStatus.INVALID_END_DATE;
        } else {
            // A missing end date means "up to now".
            endOfDate = new Date();
        }
        
        // The range is only compared when both dates parsed. An end equal to the start is
        // accepted.
        if (endOfDate != null && startOfDate != null && endOfDate.compareTo(startOfDate) < 0)
            status = SoapReturnStatus.INVALID_DATE_RANGE;
        
        
        // every state in the comma-separated list must name a delivery status
        if (! StringUtility.isEmptyString(searchParameters.getState())) {
            
            DeliveryStatus states[] = (DeliveryStatus.values());
            
            // StringTokenizer skips empty fields, so "A,,B" checks only A and B. A blank field
            // such as "A, ,B" trims to "" and fails.
            StringTokenizer tokenizer = new StringTokenizer(searchParameters.getState(), ",", false);
            while(tokenizer.hasMoreTokens()) {
                boolean isValid = false;
                String state = tokenizer.nextToken().trim();
                int index = 0;
                while (! isValid && index < states.length) {
                    // Matching is case-insensitive against DeliveryStatus.toString(), the same
                    // rule used in isDeliveryStatusMatch.
                    if (state.equalsIgnoreCase(states[index].toString()))
                        isValid = true;
                    index++;
                }
                if (! isValid) {
                    status = SoapReturnStatus.INVALID_STATE_LIST;
                    // Checking stops at the first unknown state.
                    break;
                }
            }
        }
        
        return status;
    }

    /**
     * Returns true when statusList is empty, or when one of its comma-separated entries equals the
     * status ignoring case and surrounding spaces.
     */
    private boolean isDeliveryStatusMatch(DeliveryStatus deliveryStatus, String statusList) {
        if (! StringUtility.isEmptyString(statusList)) {
            StringTokenizer tokenizer = new StringTokenizer(statusList, ",", false);
            while(tokenizer.hasMoreTokens()) {
                if (tokenizer.nextToken().trim().equalsIgnoreCase(deliveryStatus.toString()))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finds the person and device responses whose reply time lies in the
     * specified time period.
     */
    @Override
    public FindResponsesReturn FindResponses(
            String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            FindResponsesSearchParameters searchParameters) {
        
        SoapReturnStatus status = null;
        SoapResponseList responseList = new SoapResponseList();
        List responses = new ArrayList();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;
        
        try {
            status = validateCompany(company);
            if (status == null) {
                webServiceUser =  getAuthenticatedWebServiceUser(user, password, company);
                organization =  organizationService.getOrganizationByName(company);
                
                clientTime = getDateFromString(clientTimestamp);
            }
            
            if ((status == null) && (webServiceUser == null))
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            
            if ((status == null) && 
                 (webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_RESPONSES.getFormattedName()))) {
                
                status = SoapReturnStatus.SERVICE_DENIED;
            }
            
            if ((status == null) &&
                    (! StringUtility.isEmptyString(clientTimestamp)) &&
                    (clientTime == null)) {
                
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            
            if (status == null) {
                status = checkFindResponsesSearchParameters(searchParameters);
            }
            
            // As in FindDeviceNotifications, a passed check guarantees a start date, so dateList
            // holds exactly two entries.
            if (status == null) {
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
                
                List dateList = new ArrayList();
                if (startDate != null)
                    dateList.add(startDate);
                
                if (endDate != null) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");

                
                EventDAO.EventsPage eventPage = getPageOfEventActivity(webServiceUser.getOrganization().getId(), dateList, "creationDate", true, timezone, 1, 10000);
                if (eventPage != null) {
                    Set sourceNots;
                    for (Event event : eventPage.getEvents()) {
                            sourceNots = eventService.getEvent(event.getId()).getSourceNotifications();
                            
                            for ( SourceNotification sourceNot : (Set<SourceNotification>)sourceNots ) {
                                // Responses are filtered by reply time inside the walk,
                                // independent of the event's creation date.
                                fillResponseNotificationList(sourceNot, startDate, endDate, responses);
                            }
                    }
                }
            }
            
            if (status == null) {
                if (responses.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                    
                    SoapFindResponse[] resp = new SoapFindResponse[0];
                    responseList.setResponse((SoapFindResponse[])responses.toArray(resp));
                }
            }
        } catch (Exception e) {
            // logged by the ExceptionLogging aspect
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindResponses", status, clientTime, clientIP, clientOSUser, orgId);
        return new FindResponsesReturn(serverTimestamp, status, responseList);
    }

    /**
     * This follows the same overwrite order as the device-notification check, without the state
     * list.
     */
    private SoapReturnStatus checkFindResponsesSearchParameters(FindResponsesSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        
        Date startOfDate = null;
        Date endOfDate = null;
        
        boolean noSearchParameter = (searchParameters == null) ||
                                    ((StringUtility.isEmptyString(searchParameters.getEndDate())) &&
                                            (StringUtility.isEmptyString(searchParameters.getStartDate())));
        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            if (searchParameters == null)
                return status;
        }
        
        if (! StringUtility.isEmptyString(searchParameters.getStartDate()))
            startOfDate = getDateFromString(searchParameters.getStartDate());
        if (startOfDate == null) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }
        if (! StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (endOfDate == null)
                status = SoapReturnStatus.INVALID_END_DATE;
        } else {
            endOfDate = new Date();
        }
        
        if (endOfDate != null && startOfDate != null && endOfDate.compareTo(startOfDate) < 0)
            status = SoapReturnStatus.INVALID_DATE_RANGE;
        
        return status;
    }

    private void fillResponseNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications) {
        fillResponseNotificationsRecursive(sn, startDate, endDate, responseNotifications);
    }

    /**
     * Collects PERSON and DEVICE notifications that have a non-empty reply whose reply time lies
     * strictly between the dates. PERSON, TEAM and GROUP nodes are descended into. DEVICE nodes
     * are not, and categories without a case are ignored along with their children.
     */
    private void fillResponseNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications) {
        Set notifications = rootNotif.getChildren();
        if (notifications != null) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                Notification notification = it.next();
                NotificationCategory cat = notification.getCategory();
                switch (cat) {
                    case PERSON: {
                        String reply = ((PersonNotification)notification).getReply();
                        if (reply != null && reply.length() > 0)
                            if (isWithinDates(((PersonNotification)notification).getReplyTime(), startDate, endDate)) {
                                responseNotifications.add(new SoapFindResponse((PersonNotification)notification));
                            }
                        
                        // Children are visited whether or not this person replied.
                        fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
                    } break;
                    
                    case DEVICE: {
                        String reply = ((DeviceNotification)notification).getReply();
                        if (reply != null && reply.length() > 0)
                            if (isWithinDates(((DeviceNotification)notification).getReplyTime(), startDate, endDate)) {
                                responseNotifications.add(new SoapFindResponse((DeviceNotification)notification));
                            }
                    } break;
                    
                    case TEAM:
                    case GROUP: {
                    	fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
                    } break;
                }
            }
        }
    }

    /**
     * Both bounds are exclusive. With a start of 10:00, a date of exactly 10:00 is outside the
     * range. A null date or null start gives false, and a null end means the current time.
     */
    private boolean isWithinDates(Date date, Date startDate, Date endDate) {
        if (date == null || startDate == null) {
            return false;
        } else {
            if (date.after(startDate) && (date.before(endDate != null ? endDate : new Date()))) {
                return true;
            } else {
                return false;
            }
        }
        
    }

    /**
     * Carries a return status and an optional description, which is null when the one-argument
     * constructor is used.
     */
    private class ValidateException extends Exception {
		private static final long serialVersionUID = 8840535687327559198L;
		SoapReturnStatus status;
        String description;
        ValidateException(SoapReturnStatus status) {
            this.status = status;
            this.description = null;
        }
        
        ValidateException(SoapReturnStatus status, String description) { 
            this.status = status;
            this.description = description;
        }
    }

    /**
     * Groups the authenticated user, the organization and the parsed client timestamp.
     */
    private class ValidateReturn {
        WebServiceUser user;
        Organization org;
        Date clientTimestamp;
    }
}
