package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.WebServiceAuditImpl;
import com.mitebex.apex.model.WebServiceAuthentication;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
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
import com.mitebex.apex.web.soap.DeleteEventReturn;
import com.mitebex.apex.web.soap.DeleteIncidentReturn;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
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
import com.mitebex.apex.web.soap.ResumeEventReturn;
import com.mitebex.apex.web.soap.SoapAttribute;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPerson;
import com.mitebex.apex.web.soap.SuspendEventReturn;
import com.mitebex.apex.web.soap.UpdateEventReturn;
import com.mitebex.apex.web.soap.UpdateIncidentReturn;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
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
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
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
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.soap.DeviceSearchParameters;
import com.mitebex.apex.web.soap.FindDevicesReturn;
import com.mitebex.apex.web.soap.InitiateDeviceValidationReturn;
import com.mitebex.apex.web.soap.UpdateDeviceReturn;
import com.mitebex.apex.web.soap.ValidateDeviceReturn;
import java.util.Locale;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.SoapSearchCriteria;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import java.util.HashSet;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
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
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.SubscriptionRecipientImpl;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.SoapListPredicateParameter;
import com.mitebex.apex.web.soap.SoapListPredicateValue;
import com.mitebex.apex.web.soap.SoapPredicatesParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.SoapSubscriptionTimeframe;
import com.mitebex.apex.web.soap.SoapTextPredicate;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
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
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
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
import java.util.Iterator;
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
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.DeleteCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn;
import com.mitebex.apex.web.soap.SoapOverrideDeviceTypes;
import com.mitebex.apex.web.soap.SoapPredicateName;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSubscriptionDefaults;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList;
import com.mitebex.apex.web.soap.integrationAgent.APXMLService;
import com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList;
import com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn;
import com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn;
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
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.person.PersonNotification;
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
import com.mitebex.apex.model.notifications.device.DeviceNotification;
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
 * Every operation runs the same chain of steps. A null status means "no failure yet", and each
 * later step runs only while status is still null. Once the work is done, an audit event is always
 * written with the final status, even after failures.
 *
 * SOAP web service methods. Each one follows the same order: license or company check,
 * authentication, per-method permission, client timestamp, then the operation, ending in an audit
 * event and a return status.
 *
 * Implements the SOAP operations. Each one runs the same sequence of checks: company string,
 * authentication, per-request denial, then client timestamp. Only then does it do its work. It
 * always writes an audit event and returns the server timestamp with the status, whether the call
 * succeeded or failed.
 *
 * SOAP entry points. Each call checks licensing, company, authentication, service denial and
 * client timestamp, then runs its operation and always writes an audit event. A null status means
 * no check has failed yet. Each later step runs only while status is null, so the first failing
 * check decides the returned status.
 *
 * SOAP-facing holiday and event queries. Each call validates the company, authenticates, checks
 * the per-service denial, validates the client timestamp, does its work and then always records an
 * audit event. The first failing step fixes the returned status.
 *
 * Each operation runs the same chain: validate the company, authenticate, check the per-operation
 * permission, parse the client timestamp, do the work, then always write an audit event. Every
 * step after the company check runs only while status is still null, so the first failure is the
 * one reported and audited.
 *
 * Implements TelviRoWebService on top of the person, custom and organization services; the
 * license registry only decides whether an empty company falls back to the default organization.
 *
 * Each operation runs its checks in a fixed order. status stays null until the first failing
 * check, and every later check is guarded by status == null, so the first error found is the one
 * reported. An audit event is always written with the final status, and its server timestamp goes
 * into the response.
 *
 * SOAP coverage endpoints. Each method runs a chain of checks where status stays null until one
 * fails, so only the first failure is reported. Every call, whether it fails or succeeds, ends in
 * an audit event whose server timestamp is returned to the caller.
 *
 * Each SOAP operation follows the same pattern. It validates the company, authenticates the user,
 * checks service permission and the client timestamp, performs the work, and always writes an
 * audit event before returning a status.
 */
// this class implements the web service operations defined in the TelviRoWebService interface
public class TelviRoWebServiceImpl implements TelviRoWebService {

    private static final Logger logger = Logger.getLogger(TelviRoWebServiceImpl.class);

    private class ValidateReturn {
        WebServiceUser user;
        Organization org;
        Date clientTimestamp;
    }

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

    private final int maxRetry = 10;
    protected final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";
    protected final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)";

    private static final long ONE_DAY_IN_MILLISECOND = 86400000;

    // services used to implement web service operations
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
     * Decides whether an empty company may fall back to the default organization.
     */
    private LicenseComponentRegistry licenseComponentRegistry;
    protected ArchiveService archiveService;
    protected TeamService teamService;
    protected InboundAPXMLService inboundAPXMLService;
    protected HolidayService holidayService;
    private ScriptPackageService scriptPackageService;

    protected SoapSubscriptionDAO soapSubscriptionDAO;
    protected SoapEventDAO soapEventDAO;

    private static final String FIND_HOLIDAYS_METHOD_NAME = "FindHolidays";

    private static final String FIND_EVENTS_METHOD_NAME = "FindEvents";

    private static final String FIND_DATASOURCE_RUNTIME = "Runtime";

    /**
     * Looks up all services and DAOs through the service utility.
     */
    public TelviRoWebServiceImpl() {
        serviceUtility = new TelviRoWebServiceUtility();
        this.personService = serviceUtility.getPersonService();
        this.eventService = serviceUtility.getEventService();
        this.notificationService = serviceUtility.getNotificationService();
        this.authenticationService = serviceUtility.getAuthenticationService();
        this.customService = serviceUtility.getCustomService();
        this.groupService = serviceUtility.getGroupService();
        this.webServiceAuditService = serviceUtility.getWebServiceAuditService();
        this.auditDAO = serviceUtility.getAuditDAO();
        this.dynamicTeamService = serviceUtility.getDynamicTeamService();
        this.replacementService = (ReplacementService) serviceUtility.getBean("webReplacementService");
        this.clusterService = (ClusterService) serviceUtility.getBean("webClusterService");
        this.userMessageService = (UserMessageService) serviceUtility.getBean("userMessageService");
        this.subscriptionService = (SubscriptionService) serviceUtility.getBean("webSubscriptionService");
        this.organizationService = (OrganizationService) serviceUtility.getBean("webOrganizationService");
        this.deviceService = (DeviceService) serviceUtility.getBean("webDeviceService");
        this.serviceProviderService = (ServiceProviderService) serviceUtility.getBean("webServiceProviderService");
        this.integrationManagementService = (IntegrationManagementService) serviceUtility.getBean("webIntegrationManagementService");
        this.accessService = (AccessService) serviceUtility.getBean("webAccessService");
        this.licenseComponentRegistry = (LicenseComponentRegistry) serviceUtility.getBean("licenseComponentRegistry");
        this.archiveService = (ArchiveService) serviceUtility.getBean("webArchiveService");
        this.teamService = (TeamService) serviceUtility.getBean("webTeamService");
        this.webServiceUserService = (WebServiceUserService) serviceUtility.getBean("webWebServiceUserService");
        this.apiaMessageService = (MessageService) serviceUtility.getBean("webApiaMessageService");
        this.inboundAPXMLService = (InboundAPXMLService) serviceUtility.getBean("webInboundAPXMLService");
        this.holidayService = (HolidayService) serviceUtility.getBean("webHolidayService");
        this.scriptPackageService = serviceUtility.getScriptPackageService();

        soapSubscriptionDAO = new SoapSubscriptionDAO();
        soapSubscriptionDAO.setSessionFactory((SessionFactory) serviceUtility.getBean("sessionFactory"));
        soapEventDAO = new SoapEventDAO();
        soapEventDAO.setSessionFactory((SessionFactory) serviceUtility.getBean("archiveSessionFactory"));
    }

    /**
     * Creates the service with explicitly supplied dependencies.
     */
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
                                    ScriptPackageService scriptPackageService) {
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
     * This method will use the supplied authentication credentials and
     * attempt to locate and authenticate a matching WebServiceUser.
     * For the credentials to be successfully verified they must have
     * at least the "ability.act.WebService" permission enabled.
     *
     * @param user user name.
     * @param password user's password.
     * @return WebServiceUser reference or null if not found.
     */
    protected WebServiceUser getAuthenticatedWebServiceUser(String user, String password, String companyName) {
        if (StringUtility.isEmptyString(user)
            || StringUtility.isEmptyString(password)
            || StringUtility.isEmptyString(companyName)) {
            return null;
        }

        WebServiceAuthentication auth = this.authenticationService.authenticateWebServiceLogin(user, password, companyName);

        // verify the user has access to the service.
        if (auth.getAuthenticatedWebServiceUser() == null ||
            !hasPermission(auth.getAuthenticatedWebServiceUser(), "ability.act.WebService")) {
            return null;
        }
        return auth.getAuthenticatedWebServiceUser();
    }

    /**
     * Determines if the given WebServiceUser has the specified permission.
     *
     * @param webServiceUser to check permission against
     * @param permName permission key name.
     * @return true if the given WebServiceUser has the assigned permission.
     */
    protected boolean hasPermission(WebServiceUser webServiceUser, String permName) {
        for (AdministrativeGroup role : webServiceUser.getAdministrativeGroups()) {
            if (role.hasSystemPermission(permName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new entry within the WebServiceAudit table. This
     * method will also ensure that the method name and user do not exceed
     * 100 characters and the ip address does not exceed 30 characters.
     *
     * @param user will be truncated if it exceeds 100 characters
     * @param methodName will be truncated if it exceeds 100 characters
     * @param status SoapReturnStatus
     * @param clientTimestamp may be null
     * @param clientIP will be truncated if it exceeds 30 characters
     * @param clientOSUser will be truncated if it exceeds 100 characters
     * @return the time at which the audit entry was added.
     */
    protected Date addNewWebServiceAuditEvent(String user,
                                              String methodName,
                                              SoapReturnStatus status,
                                              Date clientTimestamp,
                                              String clientIP,
                                              String clientOSUser,
                                              Long orgId) {
        Date currentDate = Calendar.getInstance().getTime();

        // for NULL data values set to null string
        if(StringUtility.isEmptyString(user)){
            user = "NULL";
        }

        // make sure user name does not exceed 100 chars
        if(user != null && user.length() > 100){
            user = user.substring(0,97) + "...";
        }

        // make sure method length does not exceed 100 chars
        if(methodName != null && methodName.length() > 100){
            methodName = methodName.substring(0,97) + "...";
        }

        // make sure ip length does not exceed 30 chars
        if(clientIP != null && clientIP.length() > 30){
            clientIP = clientIP.substring(0,27) + "...";
        }

        // make sure client os user does not exceed 100 chars
        if(clientOSUser != null && clientOSUser.length() > 100){
            clientOSUser = clientOSUser.substring(0,97) + "...";
        }

        WebServiceAudit wsAudit = new WebServiceAuditImpl(currentDate, user,
                                                          methodName, status.toString(), clientTimestamp,
                                                          clientIP, clientOSUser, orgId);
        webServiceAuditService.saveOrUpdateWebServiceAudit(wsAudit);

         return currentDate;
    }

    /**
     * a date parser that accepts a date string formated like so:<br/>
     * 17/01/2007 02:00:00 pm<br/>
     *
     * @param dateString
     */
    protected Date getDateFromString(String dateString) {
        Date date = null;
        if (dateString == null || !(dateString.matches(DATE_REGEX))) {
            return date;
        } else {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat();
                formatter.setLenient(false);
                formatter.applyPattern("d/M/y h:m:s a");

                // always parse as GMT
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = formatter.parse(dateString);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
            return date;
        }
    }

    private SoapReturnStatus validateCompany(String company) {
        try {
            organizationService.validateCompany(company);
        } catch (TelviRoCompanyNotSpecifiedException ex) {
            return SoapReturnStatus.COMPANY_REQUIRED;
        } catch (TelviRoCompanyUnrecognizedException ex) {
            return SoapReturnStatus.COMPANY_DOES_NOT_EXIST;
        } catch (TelviRoCompanyInvalidStateException ex) {
            switch (ex.getStatus()) {
            case ASSIGNED:
                return SoapReturnStatus.COMPANY_ASSIGNED;

            case TERMINATED:
                return SoapReturnStatus.COMPANY_TERMINATED;

            case MAINTENANCE:
                return SoapReturnStatus.COMPANY_UNDER_MAINTENANCE;

            default:
                return SoapReturnStatus.INVALID_COMPANY;
            }
        }

        return null;
    }

    protected ValidateReturn validate(String user,
                                     String password,
                                     String clientTimestamp,
                                     String company) throws ValidateException {

        try {
            ValidateReturn response = new ValidateReturn();

            SoapReturnStatus status = validateCompany(company);

            if (status != null)
                throw new ValidateException(status);

            response.org = organizationService.validateCompany(company);

            // the user must authenticate and hold the web service permission
            response.user = getAuthenticatedWebServiceUser(user,
                                                        password,
                                                        response.org.getName());

            // authentication error data
            if(response.user == null) {
                throw new ValidateException(SoapReturnStatus.AUTHENTICATION_ERROR);
            }

            response.clientTimestamp = getDateFromString(clientTimestamp);

            if (response.clientTimestamp == null && !StringUtility.isEmptyString(clientTimestamp)) {
                throw new ValidateException(SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, clientTimestamp);
            }

            return response;

        } catch (ValidateException ex) {
            // just re-throw validation exceptions
            throw ex;

        } catch (Exception ex) {
            // Catch generic exceptions and return a SOAP-safe message to the client
            throw new ValidateException(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR, ex.getMessage());
        }
    }

    /**
     * Deletes an event triggered by telviro
     *
     * @param user The telviRo webservices user who is making this service call.
     * @param password The telviRo webservices password who is making this service call.
     * @param company to which this action applies
     * @param eventIdentifier telviro event id
     * @return DeleteEventReturn containing the date (time) for when the delete Event was processed
     *                           by TelviRo.
     */
    public DeleteEventReturn DeleteEvent(String user,
                                         String password,
                                         String clientTimestamp,
                                         String clientIP,
                                         String clientOSUser,
                                         String company,
                                         Long eventIdentifier){
        String methodName ="DeleteEvent";
        SoapReturnStatus status = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                Event event = eventService.getEvent(eventIdentifier);
                if (event == null) {
                    status = SoapReturnStatus.UNKNOWN_EVENT;
                } else if (event.isTerminated()) {
                    status = SoapReturnStatus.EVENT_ALREADY_DELETED;
                } else {
                    this.eventService.sendDeleteEvent(eventIdentifier.longValue(), user);
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_EVENT;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteEventReturn(serverTimestamp, status);
    }

    /**
     * Deletes all events of an incident triggered by telviro
     *
     * @param user The telviRo webservices user who is making this service call.
     * @param password The telviRo webservices password who is making this service call.
     * @param company to which this action applies
     * @param incidentIdentifier telviro incident id
     * @return DeleteIncidentReturn containing the date (time) for when the delete Incident was processed
     *                           by TelviRo.
     */
    public DeleteIncidentReturn DeleteIncident(String user,
                                               String password,
                                               String clientTimestamp,
                                               String clientIP,
                                               String clientOSUser,
                                               String company,
                                               String incidentIdentifier){
        String methodName ="DeleteIncident";
        SoapReturnStatus status = null;
        ArrayList<Long> ids = new ArrayList<Long>();

        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_INCIDENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                List<Event> events = this.eventService.getEventsByIncidentId(incidentIdentifier);
                for(Event event: events) {
                    this.eventService.sendDeleteEvent(event);
                    if(event.getStatus() == EventStatus.ACTIVE ||
                       event.getStatus() == EventStatus.SUSPENDED) {
                     ids.add(event.getId());
                    }
                }
                if(ids != null && ids.size() > 0)
                {
                     status = SoapReturnStatus.OK;
                }
                else {
                    status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteIncidentReturn(serverTimestamp, status, ids);
    }

    /**
     * Returns an event's information from the event audit data
     *
     * @param user The telviro webservices user who is making this service call.
     * @param password The telviro webservices password who is making this service call.
     * @param eventIdentifier telviro event id
     * @return QueryEventReturn containing the Event For the approriate event id.
     */
    public QueryEventReturn QueryEvent(String user,
                                       String password,
                                       String clientTimestamp,
                                       String clientIP,
                                       String clientOSUser,
                                       String company,
                                       Long eventIdentifier){
        String methodName ="QueryEvent";
        SoapReturnStatus status = null;
        Event event = null;

        List<ProcessAuditEvent> auditEvents = new ArrayList<ProcessAuditEvent>();

        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                event = this.archiveService.getEvent(eventIdentifier);
                if(event == null)
                    status = SoapReturnStatus.UNKNOWN_EVENT;
                else {
                    auditEvents = this.auditDAO.getProcessAuditEvents(event.getId());
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        QueryEventReturn queryEventReturn = null;
        try {
            queryEventReturn = new QueryEventReturn(serverTimestamp, status, event, auditEvents);
        }
        catch(HibernateSystemException hse) {
            queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList<ProcessAuditEvent>());
        }
        catch(org.hibernate.InstantiationException ie) {
            queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList<ProcessAuditEvent>());
        }
        return queryEventReturn;
    }

    /**
     * Returns all the Events associated with a particular Incident
     * @param user The telviro webservices user who is making this service call.
     * @param password The telviro webservices password who is making this service call.
     * @param incidentIdentifier telviro incident id
     * @return QueryIncidentReturn containing all Events associated with a particular Incident
     */
    public QueryIncidentReturn QueryIncident(String user,
                                             String password,
                                             String clientTimestamp,
                                             String clientIP,
                                             String clientOSUser,
                                             String company,
                                             String incidentIdentifier){
        String methodName ="QueryIncident";
        SoapReturnStatus status = null;
        List<Event> events = new ArrayList<Event>();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_INCIDENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                events = this.eventService.getEventsByIncidentId(incidentIdentifier);
                if(events == null || events.size() == 0) {
                     status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
                else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new QueryIncidentReturn(serverTimestamp, status, events);
    }


    /**
     * Adds a new event to the system.
     * <p>
     * Data is provided as token pairs, using a name/value construct. Tokens with an empty
     * value are ignored.
     * </p>
     * 
     * Returns the event identifier as the {@code eventId}. If no event could be created
     * for this request, then the {@code eventId} will be <i>-1</i>.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */
    @Override
    public AddEventReturn AddEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, EventTokens eventTokens) {
        
        String methodName = "AddEvent";
        SoapReturnStatus status = null;
        Event event = null;

        status = validateCompany(company.trim());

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

        Date clientTime = getDateFromString(timestamp);
        if (!StringUtility.isEmptyString(timestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }

        Hashtable<String, String> tokens = new Hashtable<String, String>();
        if (status == null) {
            for (EventToken token : eventTokens.getEventToken()) {
                if (StringUtility.isEmptyString(token.getName())) {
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
                event = eventService.createEvent();
                MessageTransformer transformer = new MessageTransformer();
                
                event.setSender(webServiceUser.getTargetName());
                event.setCompanyId(orgId);
                event.setCompanyName(organization.getName());
                
                List<String> recipients = new ArrayList<String>();
                
                boolean hasIncedentId = false;
                if (tokens.containsKey("incident_id")){
                    event.setIncidentId(tokens.get("incident_id"));
                    hasIncedentId = true;
                }
                
                Hashtable<String, List<String>> listTokens = transformer.transformEventDataList(tokens);
                
                Hashtable<String, String> specialTokens = transformer.extractSpecialData(listTokens);
                
                for (String key : specialTokens.keySet()){
                    event.getEventCommodity().addData(key, specialTokens.get(key));

                    if (key.equals("domain")){
                        event.setDomainName(specialTokens.get(key));
                    }
                }
                
                transformer.extractRecipientList(listTokens, recipients);
                
                event.getEventCommodity().addData("recipients", recipients);
                
                transformer.removeSpecialDataKeys(listTokens);
                
                // single values are stored as plain strings, multiple values as lists
                for (String key : listTokens.keySet()){
                    if (listTokens.get(key).size() == 1){
                        event.getEventCommodity().addData(key,  listTokens.get(key).get(0));
                    }
                    else{
                        event.getEventCommodity().addData(key, listTokens.get(key));
                    }
                }
                
                // temporary incident id until the event id is known
                if (!hasIncedentId){
                    event.setIncidentId(UUID.randomUUID().toString());
                }
                
                event.checkTokens();
                
                event = eventService.attachEvent(event);
                
                if (!hasIncedentId){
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
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        if (event != null) {
            return new AddEventReturn(serverTimestamp, status, event.getId(), event.getIncidentId());
        } else {
            return new AddEventReturn(serverTimestamp, status, -1L, "-1");
        }
    }

    /**
     * Suspends an event with the specified identifier. If the event does not exist the status
     * is EVENT_NOT_FOUND; if it is not active the status is EVENT_NOT_ACTIVE.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */    
    @Override
    public SuspendEventReturn SuspendEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, Long eventID) {
        
        String methodName = "SuspendEvent";
        SoapReturnStatus status = hasExtendedLicensing();

        status = validateCompany(company.trim());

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

        Date clientTime = getDateFromString(timestamp);
        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null){
            try {
                Event event = eventService.getEvent(eventID);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.ACTIVE) {
                    status = SoapReturnStatus.EVENT_NOT_ACTIVE;
                } else {
                    eventService.suspendEvent(eventID, user);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        return new SuspendEventReturn(serverTimestamp, status);
    }

    /**
     * Resumes an event with the specified identifier. If the event does not exist the status
     * is EVENT_NOT_FOUND; if it is not suspended the status is EVENT_NOT_SUSPENDED.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */    
    @Override
    public ResumeEventReturn ResumeEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, Long eventID) {
        
        String methodName = "ResumeEvent";
        SoapReturnStatus status = hasExtendedLicensing();

        status = validateCompany(company.trim());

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

        Date clientTime = getDateFromString(timestamp);
        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null){
            try {
                Event event = eventService.getEvent(eventID);
                if (event == null) {
                    status = SoapReturnStatus.EVENT_NOT_FOUND;
                } else if (event.getStatus() != EventStatus.SUSPENDED) {
                    status = SoapReturnStatus.EVENT_NOT_SUSPENDED;
                } else {
                    eventService.resumeEvent(eventID, user);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        return new ResumeEventReturn(serverTimestamp, status);
    }

    /**
     * Injects an update message with the given tokens for the selected event.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * @param ipaddress the ip address of the client
     * @param osuser the client's os user
     * @param company company name
     * @param eventID id of the event
     * @param scriptName name of the script handling the update
     * @param eventTokens additional parameters for the event
     * 
     * @return the status and service information of the request
     */
    @Override
    public UpdateEventReturn UpdateEvent(String user, String password, String timestamp, String ipaddress, String osuser, String company, Long eventID, String scriptName, EventTokens eventTokens) {
        
        String methodName = "UpdateEvent";     
        Organization organization = null;
        Date clientTime = getDateFromString(timestamp);
        WebServiceUser webServiceUser = null;
        SoapReturnStatus status = validateCompany(company.trim());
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

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_EVENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        Event event = eventService.getEvent(eventID);
        if(event == null) {
            status = SoapReturnStatus.EVENT_NOT_FOUND;
        }

        if (status == null && (eventTokens == null || eventTokens.getEventToken() == null)) {
            status = SoapReturnStatus.EVENT_TOKEN_REQUIRED;
        }
        
        if (status == null) {
            Map<String, List<String>> tokens = new HashMap<String, List<String>>();
            for(EventToken token : eventTokens.getEventToken()) {
                if(!StringUtility.isEmptyString(token.getName()) && !StringUtility.isEmptyString(token.getValue())) {
                    List<String> value = tokens.get(token.getName());
                    if (value == null) {
                        value = new ArrayList<String>(1);
                    }
                    
                    value.add(token.getValue());
                    
                    tokens.put(token.getName(), value);
                }
            }
            
            Map<String, Map<String, List<String>>> eventsTokens = new HashMap<String, Map<String, List<String>>>();
            eventsTokens.put(Long.toString(event.getId()), tokens);
            
            String companyName = company;
            if (organization != null){
                companyName = organization.getName();
            }

            notificationService.injectUpdateEventMessage(event, scriptName, companyName, eventsTokens);
            status = SoapReturnStatus.OK;
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);
        return new UpdateEventReturn(serverTimestamp, status);
    }

    /**
     * Injects an update message with the given tokens for the selected incident.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * @param ipaddress the ip address of the client
     * @param osuser the client's os user
     * @param company company name
     * @param incidentIdentifier id of the incident
     * @param scriptName name of the script handling the update
     * @param eventTokens additional parameters for the event
     * 
     * @return the status and service information of the request
     */
    @Override
    public UpdateIncidentReturn UpdateIncident(String user, String password, String timestamp, String ipaddress,
            String osuser, String company, String incidentIdentifier, String scriptName, EventTokens eventTokens) {
        
        String methodName = "UpdateIncident"; 
        Organization organization = null;
        WebServiceUser webServiceUser = null;
        List<Event> events = new ArrayList<Event>();

        SoapReturnStatus status = validateCompany(company.trim());
        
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

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_INCIDENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(timestamp);
        if (status == null && !StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null) {
            events = eventService.getEventsByIncidentId(incidentIdentifier);
            
            if (events == null || events.isEmpty()){
                status = SoapReturnStatus.UNKNOWN_INCIDENT;
            }
            else{
                Map<String, List<String>> tokens = new HashMap<String, List<String>>();

                Map<String, Map<String, List<String>>> eventsTokens = new HashMap<String, Map<String, List<String>>>();
                
                if (eventTokens != null && eventTokens.getEventToken() != null) {
                    for(EventToken token : eventTokens.getEventToken()) {
                        if(!StringUtility.isEmptyString(token.getName()) && !StringUtility.isEmptyString(token.getValue())) {
                            List<String> value = tokens.get(token.getName());
                            if (value == null) {
                                value = new ArrayList<String>(1);
                            }
                            
                            value.add(token.getValue());
                            
                            tokens.put(token.getName(), value);
                        }
                    }
                }
                
                // incident updates are not bound to a single event
                eventsTokens.put(Long.toString(-1), tokens);
                
                String companyName = company;
                if (organization != null){
                    companyName = organization.getName();
                }

                notificationService.injectUpdateIncidentMessage(incidentIdentifier, scriptName, companyName, eventsTokens);
                status = SoapReturnStatus.OK;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);    
        return new UpdateIncidentReturn(serverTimestamp, status,  events);
    }

    /**
     * Searches the system's persons by target name, or otherwise by custom fields and attributes.
     * 
     * @param user the web service user name
     * @param password the caller's password
     * @param timestamp the date and time of the client request
     * 
     * @return the status and service information of the request
     */
    @Override
    public FindPersonsReturn FindPersons(String user, String password, String timestamp, String ipaddress, String osuser, String company, PersonSearchParameters searchParameters) {
        String methodName = "FindPersons";
        SoapReturnStatus status = null;

        Collection<SoapPerson> soapPersons = new ArrayList<SoapPerson>();
        
        status = validateCompany(company.trim());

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

        Date clientTime = getDateFromString(timestamp);
        if (!StringUtility.isEmptyString(timestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null ) {
            try {
                if ( searchParameters != null ) {
                    List<Attribute> attributes = new ArrayList<Attribute>();
                    List<String> attributeIds = new ArrayList<String>();
    
                    if ( searchParameters.getAttribute() != null ) {
                        for (SoapAttribute attribute : searchParameters.getAttribute()) {
                            Attribute attr = customService.getAttributeByCategoryAndValue(attribute.getName(), attribute.getValue());
            
                            if ( attr == null ) {
                                status = SoapReturnStatus.UNDEFINED_ATTRIBUTE;
                                break;
                            }
            
                            attributes.add(attr);
                            attributeIds.add(String.valueOf(attr.getId()));
                        }
                    }
    
                    List<GenericSearchCriterion> customFieldSearchCriterions = new ArrayList<GenericSearchCriterion>();
                    
                    if ( searchParameters.getCustomField() != null && status == null ) {
                        for (SoapCustomField customField : searchParameters.getCustomField()) {
                            CustomField field = customService.getCustomFieldByName(customField.getName());
            
                            if ( field == null ) {
                                status = SoapReturnStatus.UNDEFINED_CUSTOM_FIELD;
                                break;
                            }
            
                            GenericSearchCriterion criterion = new GenericSearchCriterion();
                            criterion.setFieldName("custom_" +field.getId() +":::" + field.getType());
                            criterion.setValue(customField.getValue());
                            criterion.setOperator(SearchType.EQUALS.toString());
            
                            customFieldSearchCriterions.add(criterion);
                        }
                    }
    
    
                    SearchCriterion targetNameCriterion = new BasicSearchCriterionImpl();
                    targetNameCriterion.setSearchFieldName(PersonSearchFieldName.USER_ID.getAccessorName());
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
                        
                        if (!StringUtility.isEmptyString(searchParameters.getTargetName())){
                            criteria.addSearchCriterion(targetNameCriterion);
                        }
                        else {
                            criteria = criteriaView.getSearchCriteria();
                        }
    
                        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
                        PersonsPage page = personService.getPageOfPersons(null, webServiceUser.getOrganization(), criteria, criteriaView.getCustomFieldSearchCriteria(), null, null, null, false, null, paginationSettings);
    
                        for ( Person person : page.getPersons() ) {
                            soapPersons.add(new SoapPerson(person));
                        }
    
                        if ( soapPersons.isEmpty() ) {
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
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, ipaddress, osuser, orgId);

        SoapPerson[] p = new SoapPerson[0];

        return new FindPersonsReturn(serverTimestamp, status, soapPersons.toArray(p));
    }

	/**
	 * FindGroups searches for groups matching the specified parameters.
	 * If no parameter is specified, all groups of the organization are returned.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param searchParameters LIST including the fields to search against and parameters to use
	 * 
	 * @return LIST of SoapGroup objects if found
	 */
	@Override
	public FindGroupsReturn FindGroups(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			GroupSearchParameters searchParameters) {

		String methodName = "FindGroups";
		SoapReturnStatus status = null;
		Collection<SoapGroup> soapGroups = new ArrayList<SoapGroup>();
		status = validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// An empty company name falls back to the default organization only under a
			// single-tenant license. Under a multi-tenant license the empty name is passed on as
			// it is.
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// webServiceUser cannot be null here, because a null user already set AUTHENTICATION_ERROR
		// above and the status check short-circuits.
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_GROUPS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {

				// This search criteria uses ALL logic (i.e. AND)
				SearchCriteria andCriteria = new HibernateSearchCriteriaImpl();
				// Description and name criteria are combined with AND. The member's teams go into
				// the OR criteria, one IN criterion per team, so a group matches if it owns any of
				// them.
				andCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

				// This search criteria uses ANY logic (i.e. OR)
				SearchCriteria orCriteria = new HibernateSearchCriteriaImpl();
				orCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

				Collection<Group> groups = new ArrayList<Group>();

				// If all parameters are empty, return the full collection of groups
				if(StringUtility.isEmptyString(searchParameters.getDescription())
								&& StringUtility.isEmptyString(searchParameters.getGroupName())
								&& StringUtility.isEmptyString(searchParameters.getMember())) {
					// With no parameters at all, every coverage in the user's organization is
					// returned without filtering.
					groups = organizationService.getCoveragesInOrg(webServiceUser.getOrganization());
				} else {
					// Append description criterion as 'contains'
					if(!StringUtility.isEmptyString(searchParameters.getDescription())) {
						SearchCriterion criterion = new BasicSearchCriterionImpl();
						criterion.setSearchFieldName(GroupSearchFieldName.DESCRIPTION.getAccessorName());
						criterion.setValue(searchParameters.getDescription());
						// Description matches on a substring, while the group name below must
						// match exactly.
						criterion.setOperator(SearchType.CONTAINS);
						andCriteria.addSearchCriterion(criterion);
					}

					// Append group name criterion
					if(!StringUtility.isEmptyString(searchParameters.getGroupName())) {
						SearchCriterion criterion = new BasicSearchCriterionImpl();
						criterion.setSearchFieldName(GroupSearchFieldName.NAME.getAccessorName());
						criterion.setValue(searchParameters.getGroupName());
						criterion.setOperator(SearchType.EQUALS);
						andCriteria.addSearchCriterion(criterion);
					}

					// Append member criterion as 'can contain'
					if(!StringUtility.isEmptyString(searchParameters.getMember())) {
						Person member = personService.getPersonByTargetNameInOrg(searchParameters.getMember(), organization.getId());

						// The member is looked up by person, the search itself runs on the member's teams
						if(member != null) {
							Set<Team> teams = member.getGroupMemberships();
							if(teams != null) {
								for(Team team : teams) {
									SearchCriterion criterion = new BasicSearchCriterionImpl();

									// Match groups whose owned teams include this team
									criterion.setSearchFieldName("ownedTeams");
									criterion.setValue(team);
									criterion.setOperator(SearchType.IN);
									orCriteria.addSearchCriterion(criterion);
								}
							}
						}
					}
					// The filter runs only if at least one criterion was added. For example, if
					// only a member is given and that person is not found or has no teams, both
					// lists stay empty, groups stays the empty list and the result is
					// EMPTY_RESULT_SET.
					if (!andCriteria.getSearchCriterion().isEmpty()
							|| !orCriteria.getSearchCriterion().isEmpty()) {
						groups = groupService.filterCoverages(webServiceUser.getOrganization(), andCriteria, orCriteria);
					}
				}

				if (groups.isEmpty()) {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				} else {
					for (Group group : groups) {
						soapGroups.add(new SoapGroup(group));
					}
					status = SoapReturnStatus.OK;
				}
			} catch(Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		// The audit event is written for every call, including authentication failures, and its
		// return value becomes the server timestamp in the response. orgId stays null when no
		// organization was resolved.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		// The zero-length array gives toArray its element type. An empty result comes back as an
		// empty array, not null.
		SoapGroup[] g = new SoapGroup[0];
		
		return new FindGroupsReturn(serverTimestamp, status, soapGroups.toArray(g));
	}

	/**
	 * Returns all of the members of the specified group.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param groupName the name of the group to list members for
	 * @param includePersons whether to include the members directly in the group
	 * @param ignoreCoverages whether to search only for teams and ignore coverage schedule members
	 * 
	 * @return the group and its members
	 */
	@Override
	public ListGroupMembersReturn ListGroupMembers(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			String groupName, Boolean includePersons, Boolean ignoreCoverages) {

		String methodName = "ListGroupMembers";
		SoapReturnStatus status = null;
		Group group = null;

		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.LIST_GROUP_MEMBERS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null) {
			try {
				group = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
				if (group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;
				} else {
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		// group is null whenever status is not OK. The include and ignore flags are passed through
		// unchanged.
		return new ListGroupMembersReturn(serverTimestamp, status, group, includePersons, ignoreCoverages, dynamicTeamService);
	}

	/**
	 * Finds the Temporary Replacements of the replaced user given in the search parameters.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param searchParameters the user to search Temporary Replacements for
	 * 
	 * @return the results of the Temporary Replacement search
	 */
	@Override
	public FindTemporaryReplacementsReturn FindTemporaryReplacements(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company,
			TemporaryReplacementSearchParameters searchParameters) {

		String methodName = "FindTemporaryReplacements";
		// The temporary replacement operations first check extended licensing, which leaves status
		// null when it passes. Company validation and authentication run only after that.
		SoapReturnStatus status = hasExtendedLicensing();
		Person replacedUser = null;
		if (status == null) {
			status = validateCompany(company.trim());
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

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_TEMPORARY_REPLACEMENTS.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		// Here the timestamp check only runs while status is null, so the first failure reported
		// is kept.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// If the user is empty or null, return status 'NO_SEARCH_PARAMETERS_SPECIFIED' as there was no search criteria specified
		if(status == null && (searchParameters == null || StringUtility.isEmptyString(searchParameters.getReplacedUser()))) {
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}

		// Find the User
		if (status == null) {
			try {
				replacedUser = personService.getPersonByTargetNameInOrg(searchParameters.getReplacedUser(), organization.getId());
				if (replacedUser == null) {
					status = SoapReturnStatus.REPLACED_USER_NOT_FOUND;
				} else {
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new FindTemporaryReplacementsReturn(serverTimestamp, status, replacedUser);
	}

	/**
	 * Deletes the Temporary Replacement with the id given in the search parameters.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param searchParameters the search parameters
	 * 
	 * @return the status of the deletion and the server timestamp
	 */
	@Override
	public DeleteTemporaryReplacementReturn DeleteTemporaryReplacement(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			TemporaryReplacementDeleteCriteria searchParameters) {

		String methodName = "DeleteTemporaryReplacement";
		SoapReturnStatus status = hasExtendedLicensing();

		if (status == null) {
			status = validateCompany(company.trim());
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

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_TEMPORARY_REPLACEMENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// If the search parameters are null, return status 'NO_SEARCH_PARAMETERS_SPECIFIED' as there was no search criteria specified
		if (status == null && searchParameters == null) {
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
		}

		// Delete the Temporary Replacement
		if (status == null) {
			try {
				VacationReplacement replacement = replacementService.getVacationReplacmentsById(searchParameters.getTemporaryReplacementId());
				// A missing id and a replacement from another organization both give the same
				// status, so the caller cannot tell them apart.
				if (!belongsToOrganization(replacement, organization)){
					status = SoapReturnStatus.NO_TEMPORARY_REPLACEMENTS_DELETED;
				}else{
					// OK is set before the delete call. If the delete throws, the catch below
					// replaces it with UNKNOWN_APPLICATION_ERROR.
					status = SoapReturnStatus.OK;
					// The delete call takes the id as a string.
					replacementService.deleteVacationReplacement(String.valueOf(searchParameters.getTemporaryReplacementId()));
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

		return new DeleteTemporaryReplacementReturn(status, serverTimestamp);
	}

	/**
	 * Updates the Temporary Replacement with the given id.
	 * @param user the name of the user to authenticate
	 * @param password the password to authenticate
	 * @param clientTimestamp the client timestamp
	 * @param clientIP the client IP
	 * @param clientOSUser operating system user
	 * @param temporaryReplacementId the id of the Temporary Replacement to update
	 * @param replacementUser the user who takes over during the Temporary Replacement
	 * @param group the group for the Temporary Replacement
	 * @param allGroups for all groups
	 * @param startTimestamp the date and time the Temporary Replacement will start
	 * @param endTimestamp the date and time the Temporary Replacement will end
	 * 
	 * @return the id of the updated Temporary Replacement, which is new if its type changed
	 */
	@Override
	public UpdateTemporaryReplacementReturn UpdateTemporaryReplacement(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company, 
			Long temporaryReplacementId, String replacementUser, String group, Boolean allGroups,
			String startTimestamp, String endTimestamp) {

		String methodName = "UpdateTemporaryReplacement";
		SoapReturnStatus status = hasExtendedLicensing();

		if (status == null) {
			status = validateCompany(company.trim());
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

		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEMPORARY_REPLACEMENT.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Create a Date from the client string
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// Create a Date from the replacement start string
		Date startDate = getDateFromString(startTimestamp);
		if (status == null && !StringUtility.isEmptyString(startTimestamp) && startDate == null) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

		// Create a Date from the replacement end string
		Date endDate = getDateFromString(endTimestamp);
		if (status == null && !StringUtility.isEmptyString(endTimestamp) && endDate == null) {
			status = SoapReturnStatus.INVALID_END_TIMESTAMP;
		}

		// Get Temporary Replacement and try to update
		if (status == null) {
			try {
				VacationReplacement vacation = replacementService.getVacationReplacmentsById(temporaryReplacementId);
				// A missing replacement and one whose vacationer is in another organization are
				// both reported as an invalid id.
				if (!belongsToOrganization(vacation, organization)) {
					status = SoapReturnStatus.INVALID_TEMPORARY_REPLACEMENT_ID;
				}else{
					Person replacedUser = vacation.getVacationer();
					Person replacementUserObj = null;
					Group groupObj = null;
					// An empty replacement user name keeps the current replacement person.
					if (!StringUtility.isEmptyString(replacementUser)){
						replacementUserObj = personService.getPersonByTargetNameInOrg(replacementUser,organization.getId());
						if (replacementUserObj == null) {
							status = SoapReturnStatus.INVALID_REPLACEMENT_USER;
						}
					}

					// The group lookup is skipped when all groups are requested or no group name
					// is given. The group is looked up in the replaced user's organization, and
					// the replaced user must be one of its workers.
					if (status == null && !allGroups && !StringUtility.isEmptyString(group)){
						groupObj = groupService.getCoverageByTargetName(replacedUser.getOrganization(), group);
						if (groupObj == null) {
							status = SoapReturnStatus.GROUP_NOT_FOUND;
						}else{
							if (!groupObj.hasWorker(replacedUser)){
								status = SoapReturnStatus.REPLACED_USER_NOT_MEMBER_OF_GROUP;
							}
						}
					}

					// A missing start or end keeps the current period's value, so a caller can
					// move just one end. The cast assumes the stored replacement is a
					// VacationReplacementImpl.
					if (startDate == null){
						startDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getStartDate();
					}
					if (endDate == null){
						endDate = ((VacationReplacementImpl)vacation).getReplacementPeriod().getEndDate();
					}
					// The end must be strictly after the start. For example, start 10:00 and end
					// 10:00 is rejected as INVALID_PERIOD.
					if (status == null && startDate!=null && endDate!=null && endDate.compareTo(startDate)<=0){
						status = SoapReturnStatus.INVALID_PERIOD;
					}

					// Attempt save
					if (status == null){
						VacationReplacement newReplacement = vacation;
						if (replacementUserObj != null){
							// The fetched object is changed in memory before validation, and it is
							// saved only if every check passes.
							vacation.setReplacement(replacementUserObj);
						}
						Period replacementPeriod = new Period(new DateTime(startDate), new DateTime(endDate));
						((VacationReplacementImpl)vacation).setReplacementPeriod(new DateRangeImpl(replacementPeriod));

						// Validate proposed Temporary Replacement before applying
						TemporaryReplacementView viewBean = new TemporaryReplacementView(vacation, personService);
						// This check runs after the new replacement user and period are set on the
						// object, so it sees the proposed state. If it fails, nothing is saved
						// here.
						if (viewBean.hasCircularDependencies()) {
							status = SoapReturnStatus.CIRCULAR_REFERENCE;
						}

						// Replace the Temporary Replacement with a new one when its type changes
						if (status == null){

							// Pick the replacement of the requested type
							if (allGroups && vacation.getType().equals(VacationReplacementCategory.COVERAGE)){
								newReplacement = new GlobalVacationReplacementImpl();
							}else if (groupObj != null && vacation.getType().equals(VacationReplacementCategory.GLOBAL)){
								newReplacement = new CoverageVacationReplacementImpl();
								((CoverageVacationReplacementImpl)newReplacement).setCoverage(groupObj);
							}

							// The type changed, so move the data over to the new replacement
							if (!vacation.getType().equals(newReplacement.getType())){
								newReplacement.setName(vacation.getName());
								newReplacement.setReplacement(vacation.getReplacement());
								newReplacement.setVacationer(vacation.getVacationer());
								((VacationReplacementImpl)newReplacement).setReplacementPeriod(new DateRangeImpl(replacementPeriod));
								replacedUser.removeVacationReplacement(vacation);
								replacedUser.addVacationReplacement(newReplacement);
								replacementService.saveOrUpdateVacationReplacement(newReplacement);
								// The returned id changes whenever the replacement type changes.
								temporaryReplacementId=((VacationReplacementImpl)newReplacement).getId();
								personService.saveOrUpdatePerson(replacedUser);
							}else{
								// Same type: the existing replacement is saved in place and the
								// returned id is unchanged.
								replacementService.saveOrUpdateVacationReplacement(vacation);
							}

							status = SoapReturnStatus.OK;
						}
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		// Create and populate the return value
		Long orgId = null;
		if (organization!=null){
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		// On any failure the id sent in the request is returned unchanged.
		return new UpdateTemporaryReplacementReturn(serverTimestamp, temporaryReplacementId, status);
	}

	/**
	 * Returns whether the given Temporary Replacement exists and its replaced user is in the given organization.
	 */
	private boolean belongsToOrganization(VacationReplacement replacement, Organization organization) {
		// False for a missing replacement, a missing organization, or an organization without an
		// id.
		if (replacement == null || organization == null || organization.getId() == null) {
			return false;
		}
		Person vacationer = replacement.getVacationer();
		// A vacationer with no organization never matches. Ids are compared with equals because
		// they are boxed Long values, and == would compare object identity.
		return vacationer != null && vacationer.getOrganization() != null
				&& organization.getId().equals(vacationer.getOrganization().getId());
	}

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

    /**
     * This method returns information on all the user service provider available within
     * an organization for a particular notification device type.
     */
    @Override
    public FindUserServiceProviderReturn FindUserServiceProvider(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, UserServiceProviderSearchParameters searchParameters) {

        String methodName = "FindUserServiceProvider";
        // A null status means no check has failed yet. Every later step is guarded by status ==
        // null, so the first failure is the one reported.
        SoapReturnStatus status = null;
        List<OrgUserServiceProvider> ogrUserServiceProviders = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) { // not invalid org string

            // An empty company is replaced by the default organization only on a license that is
            // not multi-tenant. On a multi-tenant license the empty name is passed on unchanged.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            // The organization is looked up separately from authentication so the audit event can
            // carry its id even when authentication fails.
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_USER_SERVICE_PROVIDER.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // The timestamp is parsed even after an earlier failure, so the audit event still records
        // the client time when it can be read.
        Date clientTime = getDateFromString(clientTimestamp);

        // An empty timestamp is accepted. Only a non-empty one that cannot be parsed is rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            try {
                DeviceType deviceType = null;

                // Any failure here gives a null type, whether the value is null or not an enum
                // constant. The user then gets INVALID_DEVICE_TYPE instead of an application
                // error. Case is ignored, so "voice" matches VOICE.
                try {
                    deviceType = DeviceType.valueOf(searchParameters.getDeviceType().toUpperCase());
                } catch (Exception ex) {
                    deviceType = null;
                }
                if (deviceType != null)  {
                    // The providers are searched in the authenticated user's organization.
                    ogrUserServiceProviders = organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), deviceType);
                }

                // A null list covers both an unparseable type and a lookup that returned null. An
                // empty list means the type is valid but has no providers.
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

        // The org id stays null when the company did not resolve, and the audit event is written
        // without one.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        // The audit event is written for every outcome, including validation and authentication
        // failures.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindUserServiceProviderReturn(serverTimestamp, status, ogrUserServiceProviders);
    }

    /**
     * This method returns a list of all the valid priority thresholds.
     */
    @Override
    public FindPriorityThresholdsReturn FindPriorityThresholds(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company) {

        String methodName = "FindPriorityThresholds";
        SoapReturnStatus status = null;
        NotificationPriority[] notificationPriorities = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) { // not invalid org string

            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PRIORITY_THRESHOLDS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {

            try {
                // These are the display values, which need not be every NotificationPriority
                // constant.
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindPriorityThresholdsReturn(serverTimestamp, status, notificationPriorities);
    }

    /**
     * This method will add a device to a person in an organization.
     */
    @Override
    public AddDeviceReturn AddDevice(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, DeviceParameters device) {

        String methodName = "AddDevice";
        SoapReturnStatus status = null;
        Device newDevice = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) { // not invalid org string

            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // A null parameter block is rejected before SoapDeviceUtil is built from it.
        if (status == null && device == null) {
            status = SoapReturnStatus.NO_DEVICES_SPECIFIED;
        }

        if (status == null) {

            try {

                SoapDeviceUtil deviceUtil = new SoapDeviceUtil(device);
                // validateDeviceParams returns null when the parameters pass, keeping the same
                // null-means-ok rule.
                status = deviceUtil.validateDeviceParams();

                if (status == null) {

                    SoapDevice soapDevice = deviceUtil.getTheUniqueDeviceNotNull();
                    DeviceType deviceType = deviceUtil.getDeviceType();
                    // The owner is looked up by target name within the requested organization
                    // only.
                    Person ownerObj = personService.getPersonByTargetNameInOrg(owner, organization.getId());
                    if (ownerObj == null) {
                        status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
                    }

                    if (status == null) {

                        OrgDeviceName deviceName = organizationService.getOrgDeviceNameByName(ownerObj.getOrganization(), soapDevice.getName());
                        // The name must exist in the owner's organization and be defined for the
                        // same device type. The two types are compared by their string forms,
                        // ignoring case.
                        if (deviceName == null || !deviceName.getType().toString().equalsIgnoreCase(deviceType.toString())) {
                            status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
                        }

                        if (status == null) {

                            // This list holds the names of this type that the owner does not
                            // already use. An empty list means every name of the type is taken.
                            Collection<OrgDeviceName> deviceNameList = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(ownerObj, deviceType);
                            if (deviceNameList == null || deviceNameList.size() == 0) {
                                status = SoapReturnStatus.DEVICE_NAME_IN_USE;
                            } else {
                                boolean inUse = true;
                                for (OrgDeviceName orgDeviceName : deviceNameList) {
                                    // The requested name is free only if it appears in the list of
                                    // names not yet used by the owner.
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

                        String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
                        String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();

                        // A provider must be given either by name or by identifier.
                        if (status == null && StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)) {
                            status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
                        }

                        OrgUserServiceProvider orgUserSerViceProvider = null;

                        // When both are given, the name wins and the identifier is ignored.
                        if (status == null && !StringUtility.isEmptyString(userServiceProviderName)) {
                            orgUserSerViceProvider = serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
                            if (orgUserSerViceProvider == null) {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
                            }
                        }

                        if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)) {
                            try {
                                // A non-numeric identifier fails to parse and is reported the same
                                // way as an unknown id.
                                long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
                                orgUserSerViceProvider = serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
                                if (orgUserSerViceProvider == null) {
                                    status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                                }
                            } catch (Exception e) {
                                status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
                            }
                        }

                        if (status == null) {
                            // The resolved provider must also be one of the user-level providers
                            // offered for this device type in the owner's organization. A provider
                            // that exists but serves another type is rejected.
                            List<OrgUserServiceProvider> orgProviderList = organizationService.getUserLevelProvidersInOrgForDeviceType(ownerObj.getOrganization(), deviceType);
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
                                // A null or unknown threshold throws, and that is mapped to
                                // INVALID_PRIORITY_THRESHOLD. Case is ignored.
                                priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
                            } catch (Exception e) {
                                status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
                            }
                        }

                        String countryCode = null;

                        // Only numeric pager and voice devices carry a country code.
                        if (status == null && (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE)) {

                            String countryIdentifier = "";
                            if (deviceType == DeviceType.NUMERIC_PAGER) {
                                countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
                            }
                            if (deviceType == DeviceType.VOICE) {
                                countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
                            }

                            // A null override leaves countryCode null, and the device is saved
                            // without a country. A non-null override must match, or the request
                            // fails.
                            if (countryIdentifier != null) {
                                countryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
                                if (countryCode == null) {
                                    status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
                                }
                            }
                        }

                        if (status == null) {

                            // The device is created for the owner, filled in, and then saved. The
                            // saved instance replaces the local one so that its id is the one
                            // returned.
                            newDevice = deviceService.createDevice(ownerObj, deviceType);
                            copyDeviceInfo(newDevice, soapDevice, deviceType, deviceName, orgUserSerViceProvider, priorityThreshhold, countryCode);
                            newDevice = deviceService.saveOrUpdateDevice(newDevice);
                            // OK is set only after the save returns. An exception from the save is
                            // caught below and reported as UNKNOWN_APPLICATION_ERROR.
                            status = SoapReturnStatus.OK;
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        if (newDevice != null) {
            return new AddDeviceReturn(serverTimestamp, status, newDevice.getId());
        } else {
            // An id of -1 tells the caller that no device id is available.
            return new AddDeviceReturn(serverTimestamp, status, Long.parseLong("-1"));
        }
    }

    /**
     * Copies the settings of the SOAP device onto the newly created device,
     * including the type-specific fields.
     */
    private void copyDeviceInfo(Device newDevice, SoapDevice soapDevice, DeviceType deviceType, OrgDeviceName deviceName, OrgUserServiceProvider orgUserSerViceProvider, NotificationPriority priorityThreshhold, String countryCode) {

        // The fields common to all device types are copied first, then the fields for the given
        // type.
        newDevice.setDeviceName(deviceName);
        newDevice.setProvider(orgUserSerViceProvider);
        newDevice.setPriorityThreshhold(priorityThreshhold);
        newDevice.setDelay(soapDevice.getDelay());
        // The boolean active flag maps to ACTIVE or INACTIVE status.
        if (soapDevice.isActive()) {
            newDevice.setStatus(DeviceStatus.ACTIVE);
        } else {
            newDevice.setStatus(DeviceStatus.INACTIVE);
        }
        // The SOAP default flag becomes the emergency-device flag.
        newDevice.setEmergencyDevice(soapDevice.isDefault());
        // parseBoolean gives true only for "true" in any case. Null or any other text gives false.
        newDevice.setExternallyOwned(Boolean.parseBoolean(soapDevice.getExternallyOwned()));
        // Each branch casts both objects to the subclass for the type. This relies on createDevice
        // returning the matching subclass and on the SOAP device being the matching SOAP class. A
        // mismatch throws ClassCastException, which AddDevice reports as an application error. A
        // type with no branch keeps only the common fields.
        if (deviceType.toString().equals(DeviceType.BES.toString())) {
            ((BESDevice)newDevice).setAddress(((SoapBlackBerryDevice)soapDevice).getPinOrEmail());
        } else if (deviceType.toString().equals(DeviceType.EMAIL.toString())) {
            ((EmailDevice)newDevice).setAddress(((SoapEmailDevice)soapDevice).getAddress());
        } else if (deviceType.toString().equals(DeviceType.IM.toString())) {
            ((InstantMsgDevice)newDevice).setAddress(((SoapIMDevice)soapDevice).getAddress());
        } else if (deviceType.toString().equals(DeviceType.NUMERIC_PAGER.toString())) {
            ((NumericPagerDevice)newDevice).setAreaCode(((SoapNumericPagerDevice)soapDevice).getAreaCode());
            ((NumericPagerDevice)newDevice).setCountry(countryCode);
            ((NumericPagerDevice)newDevice).setPagerNumber(((SoapNumericPagerDevice)soapDevice).getNumber());
            ((NumericPagerDevice)newDevice).setPin(((SoapNumericPagerDevice)soapDevice).getPin());
        } else if (deviceType.toString().equals(DeviceType.TEXT_PAGER.toString())) {
            ((TextPagerDevice)newDevice).setPin(((SoapTextPagerDevice)soapDevice).getPin());
            ((TextPagerDevice)newDevice).setTwoWay(((SoapTextPagerDevice)soapDevice).isTwo_way());
        } else if (deviceType.toString().equals(DeviceType.TEXT_PHONE.toString())) {
            ((TextPhoneDevice)newDevice).setPhoneNumber(((SoapTextPhoneDevice)soapDevice).getNumber());
        } else if (deviceType.toString().equals(DeviceType.VOICE.toString())) {
            ((VoiceDevice)newDevice).setAreaCode(((SoapVoiceDevice)soapDevice).getAreaCode());
            ((VoiceDevice)newDevice).setCountry(countryCode);
            ((VoiceDevice)newDevice).setNumber(((SoapVoiceDevice)soapDevice).getNumber());
            ((VoiceDevice)newDevice).setExtension(((SoapVoiceDevice)soapDevice).getExtension());
        } else if (deviceType.toString().equals(DeviceType.GENERIC.toString())) {
            ((GenDevice)newDevice).setPin(((SoapGenericDevice)soapDevice).getPin());
        }
    }

	@Override
	public UpdateDeviceReturn UpdateDevice(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceParameters device) {
		String methodName = "UpdateDevice";
		SoapReturnStatus status = hasExtendedLicensing();
		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null){
			if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
				//empty company
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
			organization = organizationService.getOrganizationByName(company);
		}
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        SoapDevice soapDevice = null;
        try{
        		if (status == null){
        			Device dev = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
        			if (dev == null){
        				status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
        			} else {
        				Person personOwner = dev.getOwner();
        				
        				SoapDeviceUtil soapDeviceUtil = new SoapDeviceUtil(device);
        				status = soapDeviceUtil.validateDeviceParams();
        				if (status == null){
        					DeviceType deviceType = dev.getType();
        					if (soapDeviceUtil.getDeviceType() != deviceType){
        						status = SoapReturnStatus.TYPE_MISMATCH;
        					} else {
        						soapDevice = soapDeviceUtil.getTheUniqueDeviceNotNull();
        						OrgDeviceName orgDeviceName = null;
        						try {
        							orgDeviceName = organizationService.getOrgDeviceNameByName(webServiceUser.getOrganization(), soapDevice.getName());
        							if (orgDeviceName == null || orgDeviceName.getName() == null || !orgDeviceName.getName().equalsIgnoreCase(soapDevice.getName())){
        								status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
        							} 
        						} catch (Exception ex){
        							status = SoapReturnStatus.UNKNOWN_DEVICE_NAME;
        						}
        						if (status == null){
        							//device name can not be changed to a name that is currently in use
        							Collection<OrgDeviceName> orgDeviceNames = organizationService.getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(personOwner, deviceType);
        							boolean isDeviceNameInUse = true;
        							if (!dev.getDeviceName().getName().equalsIgnoreCase(soapDevice.getName())) {
        								for (OrgDeviceName orgDevName :orgDeviceNames){
        									if (orgDevName.getName().equalsIgnoreCase(soapDevice.getName())){
        										isDeviceNameInUse = false;
        										break;
        									}
        								}
        							} else {
        								isDeviceNameInUse = false;
        							}
        							if (isDeviceNameInUse){
        								status = SoapReturnStatus.DEVICE_NAME_IN_USE;
        							}
        						}
        						if (status == null){
        							//check notification priority threshhold 
        							NotificationPriority priorityThreshhold = null;
        							try{
        								priorityThreshhold = NotificationPriority.valueOf(soapDevice.getPriorityThreshold().toUpperCase());
        							} catch (Exception ex){
        								status = SoapReturnStatus.INVALID_PRIORITY_THRESHOLD;
        							}

        							OrgUserServiceProvider orgUserServiceProvider = null;
        							if(status == null){
        								//if user service provider (unique) name not specified sp identifier is required
        								//if user service provider(unique) name is specified then sp identifier is ignored
        								String userServiceProviderName = soapDevice.getUserServiceProvider().getName();
        								String userServiceProviderIdString = soapDevice.getUserServiceProvider().getIdentifier();
        								if (StringUtility.isEmptyString(userServiceProviderName) && StringUtility.isEmptyString(userServiceProviderIdString)){
        									status = SoapReturnStatus.USER_SERVICE_PROVIDER_NAME_OR_ID_REQUIRED;
        								}
        								if (status == null && !StringUtility.isEmptyString(userServiceProviderName)){
        									orgUserServiceProvider = serviceProviderService.getUserServiceProviderByNameAndOrg(userServiceProviderName, organization.getId());
        									if (orgUserServiceProvider == null)
        										status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_NAME;
        								}
        								if (status == null && StringUtility.isEmptyString(userServiceProviderName) && !StringUtility.isEmptyString(userServiceProviderIdString)){
        									try{
        										long userServiceProviderIdLong = Long.parseLong(userServiceProviderIdString);
        										orgUserServiceProvider = serviceProviderService.getOrgUserServiceProvider(userServiceProviderIdLong);
        										if (orgUserServiceProvider == null){
        											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
        										} 
        									} catch (Exception e){
        										status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER_ID;
        									}
        								}

        								//the specified user service provider must be one of the organization's providers for this device type
        								if (status == null){
        									boolean notMatchedProvider = true;
        									List<OrgUserServiceProvider> orgUserServiceProviderList = organizationService.getUserLevelProvidersInOrgForDeviceType(webServiceUser.getOrganization(), deviceType);
        									for (OrgUserServiceProvider orgUSP:orgUserServiceProviderList ){
        										if (orgUSP.equals(orgUserServiceProvider)){
        											notMatchedProvider = false;
        											break;
        										}
        									}
        									if (notMatchedProvider){
        											status = SoapReturnStatus.INVALID_USER_SERVICE_PROVIDER;
        									}
        								}
        							}
        							String countryCode = null;
        							if (status == null){
        								if (deviceType == DeviceType.NUMERIC_PAGER || deviceType == DeviceType.VOICE){
        									//check country code

        									String countryIdentifier = "";
        									if (deviceType == DeviceType.NUMERIC_PAGER){
        										countryIdentifier = device.getNumericPagerDevice().getCountryCodeOverride();
        									}
        									if (deviceType == DeviceType.VOICE){
        										countryIdentifier = device.getVoiceDevice().getCountryCodeOverride();
        									}

        									if (countryIdentifier != null){
        											countryCode = matchCountryIdentifier(webServiceUser, countryIdentifier);
        											if (countryCode == null){
        												status = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
        											}
        									} 
        								} 
        							}
        							//now copy device info
        							if (status == null){
        								copyDeviceInfo(dev, soapDevice, deviceType, orgDeviceName, orgUserServiceProvider, priorityThreshhold, countryCode);
        								deviceService.saveOrUpdateDevice(dev);
        								status = SoapReturnStatus.OK;
        							}
        						}
        					}
        				}
        			}


        			if (status == null)
        				status = SoapReturnStatus.OK;
        		}
        }catch(Exception ex){
        	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateDeviceReturn(serverTimestamp, status);
    }

	private String matchCountryIdentifier(WebServiceUser webServiceUser, String countryIdentifier) {
		List<Country> countries = organizationService.getCountriesInOrg(webServiceUser.getOrganization());
		for (Country country : countries) {
			String countryCode = country.getCountryCode();
			if (countryCode.equalsIgnoreCase(countryIdentifier.trim()))
				return countryIdentifier;
		}
		return null;
	}

    @Override
    public ValidateDeviceReturn ValidateDevice(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier, int validationCode) {
        String methodName = "ValidateDevice";
        SoapReturnStatus status = hasExtendedLicensing();
        Device device = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null){
        	if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
        		//empty company
        		company = organizationService.getDefaultOrganization().getName();
        	}
           webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
           organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.VALIDATE_DEVICE.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		
		if (status == null){
			try {
				
		   		device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
		   		if (device == null){
		   			status = SoapReturnStatus.NO_SUCH_DEVICE;
		   		}
		   		if (status == null){
		   			if (device.getTestStatus().equals(DeviceTestStatus.PENDING) && validationCode == device.getValidationCode().intValue()){
		   				deviceService.validateDevice(deviceIdentifier);
		   				status = SoapReturnStatus.OK;
		   			} else if (device.getTestStatus().equals(DeviceTestStatus.TESTED)){
		   				status = SoapReturnStatus.DEVICE_IS_TESTED;
		   			} else {
		   				status = SoapReturnStatus.INVALID_VALIDATION_CODE;
		   			}
		   		} 
			} catch (Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new ValidateDeviceReturn(serverTimestamp, status);
    }

    @Override
    public FindDevicesReturn FindDevices(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceSearchParameters searchParameters) {
        String methodName = "FindDevices";
        SoapReturnStatus status = null;
        List<Device> devices = new ArrayList<Device>();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null){
        	if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
        		//empty company
        		company = organizationService.getDefaultOrganization().getName();
        	}
           webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
           organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        if (status == null && StringUtility.isEmptyString(searchParameters.getOwner()) && StringUtility.isEmptyString(searchParameters.getTargetName())){
        	//at least owner or target name are required
        	status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
		if (status == null){
			try {
				if (!StringUtility.isEmptyString(searchParameters.getOwner())){
					Person person = personService.getPersonByTargetNameInOrg(searchParameters.getOwner(), organization.getId());
					if (person == null){
						// person not found in organization
						status = SoapReturnStatus.DEVICE_OWNER_NOT_FOUND;
					} else {
						//person in organization 
						List<Device> devicesOfPerson = new ArrayList<Device>();
						devicesOfPerson = person.getOrderedOwnedDevices();
						if (!StringUtility.isEmptyString(searchParameters.getTargetName())){
							//both owner and target name are specified
							Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), devicesOfPerson);
							if (deviceByTarget != null)
								devices.add(deviceByTarget);
						} else {
							//search by owner only
							devices.addAll(devicesOfPerson);
						}
					}
				} else {
					//owner field is empty, search by target
					Device deviceByTarget = findRecipientByTargetName(searchParameters.getTargetName(), null);
					if (deviceByTarget != null)
						devices.add(deviceByTarget);
				}
				
				if (status == null){
					if (devices != null && !devices.isEmpty())
						status = SoapReturnStatus.OK;
					else
						status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
			} catch (Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new FindDevicesReturn(serverTimestamp, status, devices);
        
    }

    private Device findRecipientByTargetName(String targetName, List<Device> joinFilter){
		try {
			Device deviceByTarget = (Device)notificationService.findRecipient(targetName);
			if (deviceByTarget != null && joinFilter != null && !joinFilter.contains(deviceByTarget))
				//Target is found but does not satisfy join filter
				deviceByTarget = null;
			
			return deviceByTarget;
		} catch (TelviRoNotFoundException ex){
			//Target with specified name does not exist
			return null;
		}
    }

    @Override
    public InitiateDeviceValidationReturn InitiateDeviceValidation(String user, String hashedPassword, String clientTimestamp, String clientIP, String clientOSUser, String company, long deviceIdentifier) {
        String methodName = "InitiateDeviceValidation";
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null){
        	if (StringUtility.isEmptyString(company) && licenseComponentRegistry.isMultiTenantLicense() == false){
        		//empty company
        		company = organizationService.getDefaultOrganization().getName();
        	}
           webServiceUser = getAuthenticatedWebServiceUser(user, hashedPassword, company);
           organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null)
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.INITIATE_DEVICE_VALIDATION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			
		if (status == null){
			try {
		   		Device device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
		   		if (device == null){
		   			status = SoapReturnStatus.NO_SUCH_DEVICE;
		   		} else if (device.getTestStatus().equals(DeviceTestStatus.UNTESTED)){
		   			Person person = device.getOwner();
		   			Locale locale = new Locale(person.getPreferredLanguage().getCode());
		   			HashMap<String, String> messageTemplates = new HashMap<>(); 
		   			messageTemplates.put("SUBJECT",userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_SUBJECT));
		   			messageTemplates.put("PAYLOAD",userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_PAYLOAD));
		   			messageTemplates.put("ABBREVIATED", userMessageService.getMessage(locale, UserMessageType.VALIDATION_MESSAGE_ABBREVIATED));
		   			deviceService.testDevice(person, Long.toString(deviceIdentifier), messageTemplates);
		   			status = SoapReturnStatus.OK;
		   		} else if (device.getTestStatus().equals(DeviceTestStatus.PENDING)){
		   			status = SoapReturnStatus.DEVICE_IS_PENDING;
		   		} else {
		   			status = SoapReturnStatus.DEVICE_IS_TESTED;
		   		}
			} catch (Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
        Long orgId = null;
        if (organization != null)
        	orgId = organization.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new InitiateDeviceValidationReturn(serverTimestamp, status);
    }

	/**
    *
    * This method updates a device to be available for the specified timeframe.
    *
    * @param user The name of the person attempting to use the application.
    * @param password The password of the person.
    * @param clientTimestamp The time of the event as reported by the client.
    * @param clientIP The IP address of the client that made the request used to record the event.
    * @param clientOSUser The name of the local machine's user that made the request.
    * @param company The company the user wishes to assume.
    * @param deviceIdentifier The long that represents the device whose timeframe is updated.
    * @param deviceTimeframe an UpdateDeviceTimeframeParameter that identifies the device timeframe to update and
    *              holds its new values.
    * @return UpdateDeviceTimeframeReturn holding the server timestamp and the status of the request.
    *
    */
	@Override
	public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp,
	
			String clientIP, String clientOSUser, String company, long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {
		String methodName = "UpdateDeviceTimeframe";
		SoapReturnStatus status = hasExtendedLicensing();

		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		//if status == null, then there is an authenticated webServiceUser
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE_TIMEFRAME.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		//Convert the clientTimestamp to a Date
		Date clientTime = getDateFromString(clientTimestamp);
		//Check to make sure the client timestamp was in the correct format
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		//Convert the Start Time to a date
		Date startTime = getDateFromString(deviceTimeframe.getStartTime());
		//Check to make sure the Start Time was in the correct format
		if (status == null && startTime == null) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

    //We need to put this in a try/catch, so that we can return an "Application Error" for unknown situations.
    try {

			if(status == null) {
        		//Find the device
        		Device device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
				//Grab the name of the timeframe from the sent deviceTimeframe
				String timeframeName = deviceTimeframe.getName();

				//Check for timeframeName being empty
				if (status == null && StringUtility.isEmptyString(timeframeName)) {
					status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}

				if (device == null) {
					status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
				} else {
					DateRule dateRule = groupService.getRule(deviceTimeframe.getDeviceTimeframeIdentifier());

					if (status == null && dateRule == null) {
						status = SoapReturnStatus.INVALID_TIMEFRAME_IDENTIFIER;
					}
					
					if (status == null && !device.hasTimeframeRule(dateRule)) {
						status = SoapReturnStatus.TIMEFRAME_NOT_IN_DEVICE;
					}

					//Determine if the duration hours are Less Than Zero
					if (status == null && deviceTimeframe.getDurationHours() < 0) {
						status = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
					}

					//Determine if the duration minutes are Less Than Zero
					if (status == null && deviceTimeframe.getDurationMinutes() < 0) {
						status = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
					}

					if (status == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
						status = SoapReturnStatus.INVALID_DURATION;
					}

					//Determine if there are any days throughout the week to update
					if (status == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() && !deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
						status = SoapReturnStatus.INVALID_WEEKDAYS;
					}

					if (status == null) {
						RepeatingPattern rule = (RepeatingPattern) dateRule;
						//Invoke the setter for the Start Time to determine the initial start date of the timeframe
						rule.setInitialStartDate(startTime);
						RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(device.getOwnerOrgTimeZone(), rule);
						ruleView.setName(deviceTimeframe.getName());
						ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
						ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
						//This boolean determines whether or not the timeframe should come into effect if the specified date lands on a holiday
						ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
						if (!ruleView.getRecurrenceRule().isOnMonday() == deviceTimeframe.isMonday()) {
		        			ruleView.getRecurrenceRule().setOnMonday(deviceTimeframe.isMonday()); //Monday
		        		}
						if (!ruleView.getRecurrenceRule().isOnTuesday() == deviceTimeframe.isTuesday()) {
		        			ruleView.getRecurrenceRule().setOnTuesday(deviceTimeframe.isTuesday()); //Tuesday
		        		}
						if (!ruleView.getRecurrenceRule().isOnWednesday() == deviceTimeframe.isWednesday()) {
		        			ruleView.getRecurrenceRule().setOnWednesday(deviceTimeframe.isWednesday()); //Wednesday
		        		}
						if (!ruleView.getRecurrenceRule().isOnThursday() == deviceTimeframe.isThursday()) {
		        			ruleView.getRecurrenceRule().setOnThursday(deviceTimeframe.isThursday()); //Thursday
		        		}
						if (!ruleView.getRecurrenceRule().isOnFriday() == deviceTimeframe.isFriday()) {
		        			ruleView.getRecurrenceRule().setOnFriday(deviceTimeframe.isFriday()); //Friday
		        		}
						if (!ruleView.getRecurrenceRule().isOnSaturday() == deviceTimeframe.isSaturday()) {
		        			ruleView.getRecurrenceRule().setOnSaturday(deviceTimeframe.isSaturday()); //Saturday
		        		}
						if (!ruleView.getRecurrenceRule().isOnSunday() == deviceTimeframe.isSunday()) {
		        			ruleView.getRecurrenceRule().setOnSunday(deviceTimeframe.isSunday()); //Sunday
		        		}
						ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
						rule = ruleView.buildRecurrenceRule();
						deviceService.saveOrUpdateDevice(String.valueOf(device.getId()), rule);
						status = SoapReturnStatus.OK;
					}
				}
			}
		}
    	catch (Exception e) {
    		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    	}
    	Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);

		return new UpdateDeviceTimeframeReturn(serverTimestamp, status);
	}

	@Override
	public AddDeviceTimeframeReturn AddDeviceTimeframe(String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceTimeframeParameter deviceTimeframe){
		String methodName = "AddDeviceTimeframe";
		SoapReturnStatus status = hasExtendedLicensing();
		Device myDevice = null;
		RepeatingPattern rule = null;

		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		//if status == null, then there is an authenticated webServiceUser
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE_TIMEFRAME.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Convert the Client Timestamp to a Date
		Date clientTime = getDateFromString(clientTimestamp);

		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		//Convert the Start Time to a Date
		Date startTime = getDateFromString(deviceTimeframe.getStartTime());

		//If throughout any of the things that follow it is determined that a field that was set is not valid, flag it with a status
		if (status == null && startTime == null) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

    //We need to put this in a try/catch, so that we can return an "Application Error" for unknown situations.
    if(status == null) {
	    try {
				myDevice = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
				//Grab the name of the timeframe from the sent deviceTimeframe
				String timeframeName = deviceTimeframe.getName();

				//Check for timeframeName being empty
				if (status == null && StringUtility.isEmptyString(timeframeName)) {
					status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}

				if(myDevice == null) {
					status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
				}
				//Check if the specified # of hours for the Duration of the timeframe is invalid
				if(status == null && (deviceTimeframe.getDurationHours() < 0)) {
					status = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
				}

				//Check if the specified # of minutes for the Duration of the timeframe is invalid
				if(status == null && (deviceTimeframe.getDurationMinutes() < 0)) {
					status = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
				}
				if(status == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
					status = SoapReturnStatus.INVALID_DURATION;
				}
				//Check if the sent object has any of the days set to true
				if(status == null && (!deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() && !deviceTimeframe.isThursday()
						&& !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday())) {
					status = SoapReturnStatus.INVALID_WEEKDAYS;
				}

				if (status == null)
				{
					//We need a calendar from zero time
					Calendar calendar = groupService.createCalendarFromEpoch(myDevice.getOwnerOrgTimeZone().getTimeZone());
					rule = groupService.createTwentyFourSevenRecurringRule(myDevice.getOwnerOrgTimeZone().getTimeZone(), calendar);
					//Set the initial start date before setting the days
					rule.setInitialStartDate(startTime);
	        		rule.setExcludeHolidays(deviceTimeframe.isExcludeHolidays()); //Specifies if holidays are excluded
	        		rule.setOnMonday(deviceTimeframe.isMonday()); //Monday
	        		rule.setOnTuesday(deviceTimeframe.isTuesday()); //Tuesday
	        		rule.setOnWednesday(deviceTimeframe.isWednesday()); //Wednesday
	        		rule.setOnThursday(deviceTimeframe.isThursday()); //Thursday
	        		rule.setOnFriday(deviceTimeframe.isFriday()); //Friday
	        		rule.setOnSaturday(deviceTimeframe.isSaturday()); //Saturday
	        		rule.setOnSunday(deviceTimeframe.isSunday()); //Sunday
	        		//Use the RecurringDeviceScheduleView to apply the name and duration and build the final rule
	        		RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(myDevice.getOwnerOrgTimeZone(),rule);
	        		ruleView.setName(deviceTimeframe.getName());
	        		ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
					ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
					rule = ruleView.buildRecurrenceRule();

					/* Check for duplicate timeframes */
					if (myDevice.getDeviceTimeframe().hasInclusiveRule(rule)) {
						status = SoapReturnStatus.DUPLICATE_TIMEFRAME;
						
						rule = null;
					} else {
						deviceService.saveOrUpdateDevice(myDevice.getId()+"", rule);
						status = SoapReturnStatus.OK;
					}
				}
	    }
	    catch (Exception e) {
	    	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
	    }
		}
		Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);

		if (rule != null)
			return new AddDeviceTimeframeReturn(serverTimestamp, status, rule.getId());
		else
			return new AddDeviceTimeframeReturn(serverTimestamp, status, Long.parseLong("-1"));
	}

/**
 * Adds a dynamic team.
 *
 * @param user Username of the web service requestor.
 * @param password The password belonging to the given user.
 * @param clientTimestamp The time of the request as reported by the client.
 * @param clientIP The IP address of the client that made the request.
 * @param clientOSUser The name of the local machine's user that made the request.
 * @param company The user's company.
 * @param name The name of the dynamic team.
 * @param description The description of the dynamic team.
 * @param searchCriterias The search criteria that define the members of the dynamic team.
 * @param supervisors The supervisors of the dynamic team.
 *
 * @return an AddDynamicTeamReturn with the status of the AddDynamicTeam request.
 */
    @Override
    public AddDynamicTeamReturn AddDynamicTeam(String user, String password, String clientTimestamp, String clientIP,
    		String clientOSUser, String company, String name, String description, SoapSearchCriterias searchCriterias,
    		SoapSupervisorList supervisors) {
        String methodName = "AddDynamicTeam";
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());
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
        Date clientTime = getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try{
            	if(StringUtility.isEmptyString(name)){
            		status = SoapReturnStatus.TARGET_NAME_INVALID;
            	}
            	if (status == null) {
            		Recipient recipient = accessService.getRecipientByTargetName(organizationService.getOrganizationByName(company), name);
            		if (recipient != null && !recipient.getIsDeleted()) {
            			status = SoapReturnStatus.DYNAMIC_TEAM_NAME_IN_USE;
            		}
            	}
            	if(status == null && (searchCriterias == null || searchCriterias.getSearchCriteria() == null)){
            		status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
            	}

            DynamicTeam newDynamicTeam = dynamicTeamService.createDynamicTeam(organizationService.getOrganizationByName(company));
            newDynamicTeam.setDescription(description);
            newDynamicTeam.setTargetName(name);
            SearchCriteria criteria = new HibernateSearchCriteriaImpl();
            criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
            SearchCriterion searchCriterion;

        	// Add each SearchCriteria to the set of SearchCriterion
            if (status == null) {
                for( SoapSearchCriteria searchCriteria : searchCriterias.getSearchCriteria() ){
                	if(status == null && (StringUtility.isEmptyString(searchCriteria.getCondition()) || StringUtility.isEmptyString(searchCriteria.getField()) || StringUtility.isEmptyString(searchCriteria.getValue()))){
                		status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
                	}
                	if(status == null && SearchType.STRING_OPERATORS.get(searchCriteria.getCondition()) == null){
                		status = SoapReturnStatus.INVALID_SEARCH_OPERATOR;
                	}
                	if(status == null && getValueOfSearchFieldName(searchCriteria.getField()) == null){
                		status = SoapReturnStatus.INVALID_SEARCH_FIELD;
                	}
                	searchCriterion = new BasicSearchCriterionImpl();
                	searchCriterion.setOperator((SearchType) SearchType.STRING_OPERATORS.get(searchCriteria.getCondition()));
                	searchCriterion.setSearchFieldName(getValueOfSearchFieldName(searchCriteria.getField()));
                	searchCriterion.setValue(searchCriteria.getValue());
                	searchCriterion.setOrganization(organizationService.getOrganizationByName(company));
                	searchCriterion.setCriteria(criteria);
                	criteria.addSearchCriterion(searchCriterion);
                	newDynamicTeam.setCriteria(criteria);

                }
            }

            if (status == null) {
                Set<Person> supervisorList = new HashSet<Person>();

                if(status == null && (supervisors == null || supervisors.getSupervisor() == null || supervisors.getSupervisor().length == 0)){
                	status = SoapReturnStatus.SUPERVISOR_REQUIRED;
                }

            	long orgId = organization.getId();
            	if (status == null) {
            		for (SoapSupervisor soapSupervisor : supervisors.getSupervisor()) {
            			Person supervisor = personService.getPersonByTargetNameInOrg(soapSupervisor.getTargetName(), orgId);

            			//Only active, non-deleted people can supervise the team
            			if (supervisor != null && supervisor.isActive() && !supervisor.getIsDeleted()) {
            				supervisorList.add(supervisor);
            				continue;
            			}
            			if (status == null) {
            				status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
            			}

            			break;
            		}
            	}
            	if (status == null) {
            		dynamicTeamService.attachDynamicTeam(newDynamicTeam);
            		dynamicTeamService.saveOrUpdateWithSupervisors(newDynamicTeam, supervisorList);
            		status = SoapReturnStatus.OK;
            	}
            }
            }
            catch (Exception e) {
            	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
        }
        Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddDynamicTeam", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddDynamicTeamReturn( status, serverTimestamp );
    }

	@Override
	public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company,
			DeviceTimeframeSearchParameters searchParameters) {
			String methodName = "FindDeviceTimeframe";
			SoapReturnStatus status = hasExtendedLicensing();
			Device device = null;
			Set<DateRule> ruleList = null;
			status = validateCompany(company.trim());
			WebServiceUser webServiceUser = null;
			Organization organization = null;
			if (status == null) {
				if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
					company = organizationService.getDefaultOrganization().getName();
				}
				webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
				organization = organizationService.getOrganizationByName(company);
			}
			if(status == null && webServiceUser == null) {
				status = SoapReturnStatus.AUTHENTICATION_ERROR;
			}
			
			//if status == null, then there is an authenticated webServiceUser
			if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_TIMEFRAME.getFormattedName())) {
				status = SoapReturnStatus.SERVICE_DENIED;
			}
			Date clientTime = getDateFromString(clientTimestamp);
			if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			}

		    //We need to put this in a try/catch, so that we can return an "Application Error" for unknown situations.
		    if(status == null) {
			    try {
			    	device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());

			    	if(device != null) {
			    		ruleList = device.getDeviceTimeframe().getRules().getInclusiveRules();

			    		if(ruleList == null) {
			    			status = SoapReturnStatus.EMPTY_RESULT_SET;
			    		}
			    		else {
			    			status = SoapReturnStatus.OK;
			    		}
			    	}
			    	else {
			    		//Device was not found
			    		status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
			    	}
			    }
			    catch (Exception e) {
			    	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			    }
			}
			Long orgId = null;
			if( organization != null ) {
				orgId = organization.getId();
			}
			Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);

			return new FindDeviceTimeframeReturn(serverTimestamp, status, ruleList);
		}

    @Override
    public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, DeviceTimeframeDeleteParameters searchParameters) {
        String methodName = "DeleteDeviceTimeframe";
        // Null here means the licence allows these extended operations. Any non-null value is
        // returned as-is after auditing.
        SoapReturnStatus status = hasExtendedLicensing();
        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            // A blank company falls back to the default organization only on a single-tenant
            // licence. On a multi-tenant licence the blank name is passed on unchanged.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE_TIMEFRAME.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // Parsed even after an earlier failure, so the audit event can still carry the client
        // time. A blank timestamp yields no client time and is not an error.
        Date clientTime = getDateFromString(clientTimestamp);
        if (!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status && StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceTimeframeIdentifier())) || StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceIdentifier()))) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (null == status) {
            try {
                Device device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
                if (device == null) {
                    status = SoapReturnStatus.NO_SUCH_DEVICE;
                } else {
                    // The rule is looked up by id alone. Whether it belongs to this device is
                    // checked separately below.
                    DateRule dateRule = groupService.getRule(searchParameters.getDeviceTimeframeIdentifier());

                    if (dateRule == null) {
                        status = SoapReturnStatus.NO_SUCH_DEVICE_TIMEFRAME;

                    } else {
                        // A rule that exists but is not attached to this device deletes nothing
                        // and reports NO_DEVICE_TIMEFRAMES_DELETED.
                        if (device.hasTimeframeRule(dateRule)) {
                            // A device must keep at least one included rule. With exactly one,
                            // removal is refused as UNDELETEABLE_DEVICE_TIMEFRAME.
                            if (device.getDeviceTimeframe().getIncludedRules().size() > 1) {
                                device.removeInclusiveRule(dateRule.getId());
                                status = SoapReturnStatus.OK;
                            } else {
                                status = SoapReturnStatus.UNDELETEABLE_DEVICE_TIMEFRAME;
                            }
                        } else {
                            status = SoapReturnStatus.NO_DEVICE_TIMEFRAMES_DELETED;
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure in lookup or removal is reported as UNKNOWN_APPLICATION_ERROR rather
                // than thrown to the SOAP caller.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // prepare audit event logging and return data
        Long orgId = null;
        // The organization stays null when an early check failed, and the audit event is then
        // written with a null org id.
        if (organization != null) {
            orgId = organization.getId();
        }
        // Every request is audited, whatever its outcome. The server timestamp returned to the
        // client comes from that audit event.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteDeviceTimeframeReturn(serverTimestamp, status);
    }

    @Override
    public OrderDevicesReturn OrderDevices(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String owner, SoapOrderDevices devices) {
        String methodName = "OrderDevices";
        SoapReturnStatus status = hasExtendedLicensing();
        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.ORDER_DEVICES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status) {

            try {
                // The owner is resolved by target name within the caller's company only.
                Person deviceOwner = personService.getPersonByTargetNameInOrg(owner, organization.getId());
                if (deviceOwner != null) {
                    List<Long> soapDeviceIds = new ArrayList<>();
                    List<Integer> ordinals = new ArrayList<>();
                    // The first invalid entry stops the loop. Its status is kept and no order is
                    // saved.
                    for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
                        // Every listed device must already belong to the owner. An identifier that
                        // does not parse as an int throws, which the outer catch reports as
                        // UNKNOWN_APPLICATION_ERROR.
                        if (!deviceOwner.hasOwnedDevice(Integer.parseInt("" + soapOrderDevice.getIdentifier()))) {
                            status = SoapReturnStatus.INVALID_DEVICE;
                            break;
                        }

                        // Orders must lie in 1..n, where n is the number of listed devices, with
                        // no repeats. This makes them a permutation of 1..n. Example: 3 devices
                        // may use 2,3,1 but not 1,1,3 or 0,1,2.
                        if (soapOrderDevice.getOrder() < 1 || soapOrderDevice.getOrder() > devices.getDevice().length || ordinals.contains(soapOrderDevice.getOrder())) {
                            status = SoapReturnStatus.INVALID_ORDER;
                            break;
                        }

                        soapDeviceIds.add(Long.valueOf(soapOrderDevice.getIdentifier()));
                        ordinals.add(soapOrderDevice.getOrder());
                    }

                    if (null == status) {
                        List<Long> ownedDeviceIds = deviceOwner.getOwnedDeviceIds();

                        // Every device the owner has must be listed. Together with the ownership
                        // check above, the request must cover the owner's whole device set.
                        if (!soapDeviceIds.containsAll(ownedDeviceIds)) {
                            status = SoapReturnStatus.MISSING_DEVICE;
                        } else {
                            // After sorting, the ordinals are 1..n. Because they are unique, each
                            // pass of the inner loop matches exactly one device, so i ends at n
                            // with no gaps. Example: orders {A:2, B:3, C:1} give [C, A, B].
                            Collections.sort(ordinals);
                            String[] orderedDeviceIds = new String[devices.getDevice().length];
                            int i = 0;
                            for (int order : ordinals) {
                                for (SoapOrderDevice soapOrderDevice : devices.getDevice()) {
                                    if (soapOrderDevice.getOrder() == order) {
                                        orderedDeviceIds[i++] = "" + soapOrderDevice.getIdentifier();
                                    }
                                }
                            }
                            // The array position is the new device order passed to the person
                            // service.
                            personService.setOrderForPersonsDevices(deviceOwner, orderedDeviceIds);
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

        // prepare audit event logging and return data
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new OrderDevicesReturn(serverTimestamp, status);
    }

    @Override
    public FindPhoneLoginReturn FindPhoneLogin(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName) {
        String methodName = "FindPhoneLogin";
        SoapReturnStatus status = hasExtendedLicensing();
        String phoneLogin = null;

        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_PHONE_LOGIN.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status) {
            try {
                // The target is resolved within the caller's company, not by name across all
                // organizations.
                Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
                if (targetPerson == null) {
                    status = SoapReturnStatus.INVALID_PERSON;

                } else if (targetPerson.getPhoneCredential() == null) {
                    status = SoapReturnStatus.NO_PHONE_LOGIN;

                } else {
                    // phoneLogin stays null for every status other than OK.
                    phoneLogin = targetPerson.getPhoneLogin();
                    status = SoapReturnStatus.OK;
                }

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // prepare audit event logging and return data
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new FindPhoneLoginReturn(serverTimestamp, status, phoneLogin);
    }

    @Override
    public UpdatePhoneCredentialsReturn UpdatePhoneCredentials(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName, SoapPhoneCredentials phoneCredentials) {
        // The audit event records this operation under this name, not under the SOAP operation
        // name.
        String methodName = "UpdatePhoneLogin";
        SoapReturnStatus status = hasExtendedLicensing();

        if (null == status) {
            status = validateCompany(company.trim());
        }

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_PHONE_CREDENTIALS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (null == status) {
            try {
                Person targetPerson = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
                if (targetPerson == null) {
                    status = SoapReturnStatus.INVALID_PERSON;

                } else if (Long.parseLong(phoneCredentials.getLogin()) <= 0) {
                    status = SoapReturnStatus.INVALID_LOGIN;

                } else if (Long.parseLong(phoneCredentials.getPassword()) <= 0) {
                    status = SoapReturnStatus.INVALID_PASSWORD;

                } else {
                    targetPerson.setPhoneLogin(phoneCredentials.getLogin());
                    targetPerson.setPhonePassword(phoneCredentials.getPassword());

                    // The inner catch turns any save failure into PHONE_LOGIN_EXISTS, so the
                    // failure does not reach the outer catch and become UNKNOWN_APPLICATION_ERROR.
                    try {
                        targetPerson = personService.saveOrUpdatePerson(targetPerson);
                    } catch (Exception e) {
                        status = SoapReturnStatus.PHONE_LOGIN_EXISTS;
                    }

                    // Status is still null here only when the save succeeded.
                    if (null == status) {
                        status = SoapReturnStatus.OK;
                    }
                }

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // prepare audit event logging and return data
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdatePhoneCredentialsReturn(serverTimestamp, status);
    }

    @Override
    public QuerySubscriptionReturn QuerySubscription(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String subscriptionDomainName, QuerySubscriptionSearchParameters searchParameters) {
        String methodName = "QuerySubscription";		
        SoapReturnStatus status = hasExtendedLicensing();
        List<Subscription> subscriptions = null;
		
        if (null == status) {
            status = validateCompany(company.trim());
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (null == status) {
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // check authentication
        if (null == status && null == webServiceUser) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // check service denial
        if (null == status && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (null == status && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        // A blank domain name fails before any domain lookup is attempted.
        if (null == status && StringUtility.isEmptyString(subscriptionDomainName)) {
            status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
        }
        
        // At least one of predicates, recipients or supervisors must be supplied. Supplying any
        // one of them is enough.
        if (null == status && searchParameters.getPredicates() == null && searchParameters.getRecipients() == null && searchParameters.getSupervisors() == null) {
            status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
        }
        
        if (null == status) {
            try {
            	List<Person> supervisors = new ArrayList<>();
            	List<Recipient> recipients = new ArrayList<>();
            	// From here on, the organization is the authenticated user's own. Domain,
            	// supervisor and recipient lookups and the audit org id all use it instead of the
            	// organization found by company name.
            	organization = webServiceUser.getOrganization();
            	SubscriptionDomain subscriptionDomain = subscriptionService.getSubscriptionDomainByName(organization, subscriptionDomainName);
            	if (subscriptionDomain == null) {
            		status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NOT_FOUND;
            	}
            	
            	// When no supervisors are given, the list stays empty and is passed on as an empty
            	// filter.
            	if (null == status && searchParameters.getSupervisors() != null && searchParameters.getSupervisors().getSupervisor() != null) {
            		// The first unknown supervisor target name stops the search with
            		// INVALID_SUPERVISOR_TARGETNAME.
            		for (SoapSupervisor target : searchParameters.getSupervisors().getSupervisor()) {
            			Person supervisor = personService.getPersonByTargetNameInOrg(target.getTargetName(), organization.getId());
            			if (supervisor == null) {
            				status = SoapReturnStatus.INVALID_SUPERVISOR_TARGETNAME;
            				break;
            			}
            			supervisors.add(supervisor);
            		}
            	}
            	
            	if (null == status && searchParameters.getRecipients() != null && searchParameters.getRecipients().getRecipient() != null) {
            		// The first unknown recipient target name stops the search with
            		// INVALID_RECIPIENT_TARGETNAME.
            		for (SoapRecipient target : searchParameters.getRecipients().getRecipient()) {
            			Recipient recipient = accessService.getRecipientByTargetName(webServiceUser.getOrganization(), target.getTargetName());
            			if (recipient == null) {
            				status = SoapReturnStatus.INVALID_RECIPIENT_TARGETNAME;
            				break;
            			}
            			recipients.add(recipient);
            		}
            	}
            	
            	if (null == status) {
            		// Default pagination settings are used. The result is whatever page those
            		// defaults select.
            		PaginationSettings paginationSettings = new PaginationSettings();
            		subscriptions = subscriptionService.getPageOfRelatedSubscriptions(subscriptionDomain, searchParameters.predicatesAsHashMap(), paginationSettings, recipients, supervisors, true).getSubscriptions();
            		
            		// A query that matches nothing reports EMPTY_RESULT_SET instead of OK, but
            		// still returns the empty list.
            		if (subscriptions.isEmpty()) {
            			status = SoapReturnStatus.EMPTY_RESULT_SET;
            		} else {
            			status = SoapReturnStatus.OK;
            		}
            	}
            	
            } catch (Exception e) {
                // subscriptions stays null on failure, so the return carries no list for error
                // statuses other than EMPTY_RESULT_SET.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        
        // prepare audit event logging and return data
    	Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new QuerySubscriptionReturn(serverTimestamp, status, subscriptions);
    }

    /**
     * This method will delete Subscriptions based on search parameters.
     *
     * @param user                   The name of the user accessing the web service.
     * @param password               The password for the account specified in the 'user' argument.
     * @param clientTimestamp        The date-time that the web service was accessed. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientIP               The IP address of the host making the request. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientOSUser           The name of the user running the client application making the request. If this
     *                               value is supplied, it is stored along with the request for auditing purposes only.
     * @param company                The name of a company. This is required by multi-tenant environments.
     *                               For single-tenant environments it may be left blank
     * @param searchParameters       The criteria used to search for the subscription(s) that should be deleted.
     * @return Returns the timestamp when the web service was accessed from the server.
     */
    @Override
    public DeleteSubscriptionReturn DeleteSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company,
            DeleteSubscriptionSearchCriteria searchParameters) {
        String methodName = "DeleteSubscription";
        SoapReturnStatus status = hasExtendedLicensing();
        SubscriptionDomain subscriptionDomain = null;
        Subscription subscription = null;

        status = validateCompany(company.trim());

        //Try to get, org, user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if ( status == null ) {   //still good so far...
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // Only authenticated users may access this method.
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.
                DELETE_SUBSCRIPTION.getFormattedName())) {

            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // If both subscriptionDomain and subscriptionIdentifier are empty
        if (status == null && StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) &&
            StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        // If both subscriptionDomainName and subscriptionIdentifier are specified
        if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) &&
            !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

            status = SoapReturnStatus.BOTH_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (status == null) {
            // Delete the subscription(s)
            try {
                if (!StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())) {
                    subscription = subscriptionService.getSubscriptionInOrg(Long.parseLong(searchParameters.getSubscriptionIdentifier()),organization.getId());
                    if (subscription != null && !subscription.getIsDeleted()) {
                        Collection<String> subIds = new ArrayList<String>();
                        subIds.add(String.valueOf(subscription.getId()));
                        subscriptionService.removeSubscriptions(subIds);
                        status = SoapReturnStatus.OK;
                    } else {
                        // Subscription does not exist or is already deleted.
                        status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
                    }
                }

                if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
                    subscriptionDomain = subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(),
                            searchParameters.getSubscriptionDomainName());
                    if (subscriptionDomain == null) {
                        // Subscription domain does not exist.
                        status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION_DOMAIN;
                    } else {
                        Collection<Subscription> subscriptions = subscriptionDomain.getSubscriptions();
                        Collection<String> subscriptionIds = new ArrayList<String>();
                        // Only provide service for non-deleted Subscriptions.
                        for (Subscription aSub: subscriptions) {
                            if (!aSub.getIsDeleted()) {
                                subscriptionIds.add(String.valueOf(aSub.getId()));
                            }
                        }
                        if (subscriptionIds.size() > 0 ) {
                            subscriptionService.removeSubscriptions(subscriptionIds);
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
            //Only provide org id if we were able to get the Org object.
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteSubscriptionReturn(serverTimestamp, status);
    }

    /**
     * This method updates a Subscription using the data provided in the supplied
     * SoapSubscriptionParameter instance.
     *
     * @param user                   The name of the user accessing the web service.
     * @param password               The password for the account specified in the 'user' argument.
     * @param clientTimestamp        The date-time that the web service was accessed. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientIP               The IP address of the host making the request. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientOSUser           The name of the user running the client application making the request. If this
     *                               value is supplied, it is stored along with the request for auditing purposes only.
     * @param company                The name of a company. This is required by multi-tenant environments.
     *                               For single-tenant environments it may be left blank
     * @param subscriptionIdentifier The unique identifier of the target Subscription, which will be updated.
     * @param subscription           The SoapSubscriptionParameter object containing the new data, which should be used
     *                               to overwrite the Subscription data.
     * @return Returns the timestamp when the web service was accessed from the server.
     */
    @Override
    public UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, long subscriptionIdentifier,
            SoapSubscriptionParameter subscription) {
        String methodName = "UpdateSubscription";
        SoapReturnStatus status = hasExtendedLicensing();


        status = validateCompany(company.trim());

        //Try to get, org, user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if ( status == null ) {   //still good so far...
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.
                UPDATE_SUBSCRIPTION.getFormattedName())) {

            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {
                Subscription mySubscription = subscriptionService.getSubscriptionInOrg(subscriptionIdentifier, organization.getId());

                // Return UNKNOWN_SUBSCRIPTION if subscription is deleted
                if (mySubscription != null && !mySubscription.getIsDeleted()) {
                    SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
                    subscriptionUtil.init(mySubscription, personService, accessService);

                    SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();
                    if (subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(),
                            subscription.getName(), subscriptionIdentifier, subscriptionDomain.getOrganization().getId())) {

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

                    if (status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)) {
                        status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                    }

                    if (status == null && !subscriptionDomain.isGroupEscalationSuppressed()
                            && subscriptionUtil.invalidEscalation()) {
                        status = SoapReturnStatus.INVALID_ESCALATION;
                    }

                    if (status == null && subscription.getSubscriptionTimeframe() != null){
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

                                    SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].
                                            getTargetName(), subscription.getSupervisorList().getSupervisor()[0].
                                            getTargetName(), orgId, type);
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
                        // Attach the Subscription to the current session.
                        subscriptionService.attachSubscription(mySubscription);
                        copySubscription(mySubscription, subscription);
                        subscriptionService.saveOrUpdateSubscription(mySubscription);
                        status = SoapReturnStatus.OK;
                    }
                } else {
                    status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            //Only provide org id if we were able to get the Org object.
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateSubscriptionReturn(serverTimestamp, status);
    }

    private Set<OrgDeviceName> extractDeviceNames(Collection<OrgDeviceName> allDeviceNamesInOrg, Collection<DeviceType> deviceTypes) {
        Set<OrgDeviceName> deviceNames = new HashSet<OrgDeviceName>();
        for (OrgDeviceName deviceName : allDeviceNamesInOrg) {
            if (deviceTypes.contains(deviceName.getType())) {
                deviceNames.add(deviceName);
            }
        }
        return deviceNames;
    }

    private void copySubscription(Subscription mySubscription, SoapSubscriptionParameter soapSubscription) {
        SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();

        // The time frame...
        SoapSubscriptionTimeframe soapTimeframe = soapSubscription.getSubscriptionTimeframe();

        RepeatingPattern rule = (RepeatingPattern) mySubscription.getTimeFrame().getRule();
        RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(mySubscription.
                getTimeFrame().getTimeZone(), rule);

        rule.setOnMonday(Boolean.parseBoolean(soapTimeframe.getDayList().getMonday()));
        rule.setOnTuesday(Boolean.parseBoolean(soapTimeframe.getDayList().getTuesday()));
        rule.setOnWednesday(Boolean.parseBoolean(soapTimeframe.getDayList().getWednesday()));
        rule.setOnThursday(Boolean.parseBoolean(soapTimeframe.getDayList().getThursday()));
        rule.setOnFriday(Boolean.parseBoolean(soapTimeframe.getDayList().getFriday()));
        rule.setOnSaturday(Boolean.parseBoolean(soapTimeframe.getDayList().getSaturday()));
        rule.setOnSunday(Boolean.parseBoolean(soapTimeframe.getDayList().getSunday()));

        ruleView.setRecurrenceRule(rule);

        // Hours and minutes start time...
        if (soapTimeframe.getStartTime() != null) {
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

        ruleView.setInitialHourDuration(Integer.parseInt(soapTimeframe.getDurationHours()));
        ruleView.setInitialMinuteDuration(Integer.parseInt(soapTimeframe.getDurationMinutes()));
        ruleView.buildRecurrenceRule();

        OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization().
                getId(), soapTimeframe.getTimeZone());
        mySubscription.getTimeFrame().changeTimeZone(orgTimeZone);

        // Device overrides
        // Skip this parameter if it is not provided by the caller.
        if (soapSubscription.getDeviceTypeOverrides() != null && soapSubscription.getDeviceTypeOverrides().getType()
                != null) {

            Set<DeviceType> deviceTypeOverrides = new HashSet<DeviceType>();
            String[] soapDeviceTypes = soapSubscription.getDeviceTypeOverrides().getType();

            for (int i = 0; i < soapDeviceTypes.length; i++) {
                deviceTypeOverrides.addAll(getDeviceTypeByName(soapDeviceTypes[i]));
            }

            Collection<OrgDeviceName> allDeviceNamesInOrg = organizationService.getOrgDeviceNames(subscriptionDomain.
                    getOrganization());
            mySubscription.setDeviceNameOverrides(extractDeviceNames(allDeviceNamesInOrg, deviceTypeOverrides));
        }

        // Predicates...
        SoapTextPredicate[] textPredicates = soapSubscription.getPredicates().getTextPredicate();
        SoapListPredicateParameter[] listPredicates = soapSubscription.getPredicates().getListPredicate();

        if (textPredicates != null) {
            for (int i = 0; i < textPredicates.length; i++) {
                PredicateOperatorType operatorType = PredicateOperatorType.valueOf(textPredicates[i].getOperator());

                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain.
                        getPredicateByName(textPredicates[i].getName()));

                predicateValue.setSubscription(mySubscription);
                predicateValue.setOperatorType(operatorType);

                Set<String> values = new HashSet<String>();
                values.add(textPredicates[i].getValue());
                predicateValue.setValues(values);

                mySubscription.addPredicateValue(predicateValue);
            }
        }

        if (listPredicates != null) {
            for (int i = 0; i < listPredicates.length; i++) {
                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain.
                        getPredicateByName(listPredicates[i].getName()));

                predicateValue.setSubscription(mySubscription);
                Set<String> values = new HashSet<String>();

                if (listPredicates[i].isAnyValue()) {
                    values.add("%");
                } else {
                    SoapListPredicateValue[] soapListPredicateValues = listPredicates[i].getValues();
                    for (int j = 0; j < soapListPredicateValues.length; j++) {
                        values.add(soapListPredicateValues[j].getValue());
                    }
                }

                predicateValue.setValues(values);
                mySubscription.addPredicateValue(predicateValue);
            }
        }

        // Supervisors...
        SoapSupervisor[] supervisorNames = soapSubscription.getSupervisorList().getSupervisor();
        Set<Person> managers = mySubscription.getManagers();
        // Empty the collection before we add elements to it.
        managers.clear();

        long orgId = subscriptionDomain.getOrganization().getId();
        for (int i = 0; i < supervisorNames.length; i++) {
            Person person = personService.getPersonByTargetNameInOrg(supervisorNames[i].getTargetName(), orgId);
            managers.add(person);
        }

        mySubscription.setManagers(managers);

        // Recipients...
        Set<SubscriptionRecipient> recipients = mySubscription.getRecipients();
        // Empty the collection before we add elements to it.
        recipients.clear();

        SoapRecipient[] soapRecipients = soapSubscription.getRecipientList().getRecipient();
        for (int i = 0; i < soapRecipients.length; i++) {
            RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
            SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].getTargetName(),
                    supervisorNames[0].getTargetName(), orgId, type);
            recipients.add(subsRecipient);
        }

        mySubscription.setRecipients(recipients);

        // The subscription...
        mySubscription.setName(soapSubscription.getName());
        mySubscription.setEscalationOverride(soapSubscription.getEscalationOverride());
        mySubscription.setNotificationDelay(Integer.parseInt(soapSubscription.getNotificationDelay()));
        mySubscription.setOverrideDeviceSeverities(Boolean.parseBoolean(soapSubscription.getOverrideDeviceSeverity()));
        mySubscription.setIgnoreDeviceDelays(Boolean.parseBoolean(soapSubscription.getIgnoreDeviceDelays()));
        mySubscription.setOverrideDeviceTimeframes(Boolean.parseBoolean(soapSubscription.getOverrideTimeframe()));
    }

    private SubscriptionRecipient createSubscriptionRecipient(String recipientName, String subscriberName,
            long subscriberOrgId, RecipientCategory type) {

        SubscriptionRecipient subscriptionRecipient = new SubscriptionRecipientImpl();

        Person subscriber = personService.getPersonByTargetNameInOrg(subscriberName, subscriberOrgId);
        Recipient recipient = accessService.getRecipientByTargetName(subscriber.getOrganization(), recipientName);

        if (recipient == null || subscriber == null || !recipient.getCategory().equals(type)) {
            return null;
        }

        subscriptionRecipient.setRecipient(recipient);
        subscriptionRecipient.setSubscriber(subscriber);

        return subscriptionRecipient;
    }

    /**
     * Translate a device name used by the web service into the matching device types.
     */
    private Set<DeviceType> getDeviceTypeByName(String webDeviceName) {
        Set<DeviceType> deviceTypes = new HashSet<DeviceType>();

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
	public AddSubscriptionReturn AddSubscription(String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String subscriptionDomainName,
			SoapSubscriptionParameter subscription) {

		String methodName = "AddSubscription";
	
		SoapReturnStatus status = hasExtendedLicensing(); //Check for extended web services license
		long subscriptionIdentifier = 0;

		if (status == null) {
			status = validateCompany(company.trim()); //Check for company name
		}
    	
    	WebServiceUser webServiceUser = null;
    	Organization organization = null;
    	
    	if( status == null ) {
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
				// Assume default company if none provided for single tenant deployments
				company = organizationService.getDefaultOrganization().getName();
			}
			// Get the user and the organization
	    	webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
	    }
		
    	//The username and password are not valid
    	if(status == null && webServiceUser == null){
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}
    	
    	//Check if the web service is denied for the user
    	if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION.getFormattedName())){
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}
    	
    	//Client time is provided and is invalid
    	Date clientTime = getDateFromString(clientTimestamp);
    	if(status == null &&  !StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
    		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	}
   			
		try {
			if(status == null){
				SubscriptionDomain subscriptionDomain = subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(), subscriptionDomainName);
				
				//No subscription domain found by passed in subscription domain name value
				if(subscriptionDomain == null) {
					status = SoapReturnStatus.INVALID_SUBSCRIPTION_DOMAIN;
				} else {
					SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
					
					//Predicate is empty (all predicates are null)
					if(status == null && subscriptionUtil.isEmptyPredicate()){
						status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
					}

					//No List predicate found with passed in Predicate name
					if(status == null && !subscriptionUtil.isListPredicateNull() && !subscriptionUtil.isListPredicateValid()){
						status = SoapReturnStatus.INVALID_LIST_PREDICATE;
					}
					//No Text predicate found with passed in Predicate name
					if(status == null && !subscriptionUtil.isTextPredicateNull() && !subscriptionUtil.isTextPredicateValid()){
						status = SoapReturnStatus.INVALID_TEXT_PREDICATE;
					}
					
					Person person = null;
					//No supervisor found
					if(status == null && subscriptionUtil.isEmptySupervisor()){
						status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
					}else if(status == null){
						//For AddSubscription the supervisor is looked up against the personService only (by targetName)
						person = personService.getPersonByTargetNameInOrg(subscription.getSupervisorList().getSupervisor()[0].getTargetName(), organization.getId());
						if(person == null){
							status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
						}else{
							
							Subscription newSubscription = subscriptionService.createSubscription(subscriptionDomain, person);
							subscriptionUtil.init(newSubscription,personService,accessService);
							
							if(subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(),
									subscription.getName(),
									newSubscription.getId(),
									person.getOrganization().getId())){
								status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
							}
							
							//INVALID_PREDICATE_NAME
							if(status == null && subscriptionUtil.invalidPredicateName()){
								status = SoapReturnStatus.INVALID_PREDICATE_NAME;
							}
							
							//PREDICATE_TYPE_MISMATCH
							if(status == null && subscriptionUtil.predicateTypeMismatch()){
								status = SoapReturnStatus.PREDICATE_TYPE_MISMATCH;
							}
							
							//INVALID_OPERATOR_TYPE
							if(status == null && subscriptionUtil.invalidOperator()){
								status = SoapReturnStatus.INVALID_OPERATOR_TYPE;
							}
							
							//INVALID_START_DATE
							if(status == null && subscriptionUtil.invalidStartDate()){//check to make sure the startDate was converted correctly
								status = SoapReturnStatus.INVALID_START_DATE;
							}
							
							//INVALID_START_TIME
							if(status == null && subscriptionUtil.invalidStartTime()){
								status = SoapReturnStatus.INVALID_START_TIME;
							}
							
		    				//INVALID_TIMEZONE
							if(status == null && subscriptionUtil.invalidTimeZone(webServiceUser.getOrganization())){
		    					status = SoapReturnStatus.INVALID_TIMEZONE;
		    				}
							
							//INVALID_DEVICE_TYPE
							if(status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)){
								status = SoapReturnStatus.INVALID_DEVICE_TYPE;
							}

							//INVALID_ESCALATION
							if(status == null && !subscriptionDomain.isGroupEscalationSuppressed()){
								if(subscriptionUtil.invalidEscalation()){
									status = SoapReturnStatus.INVALID_ESCALATION;
								}
							}
							
							//INVALID_IGNORE_DEVICE_DELAYS
							if(status == null && !subscriptionDomain.isIgnoreDeviceDelaysSuppressed()){
								if(subscriptionUtil.invalidIgnoreDeviceDelays()){
									status = SoapReturnStatus.INVALID_IGNORE_DEVICE_DELAYS;
								}
							}
							
							//INVALID_NOTIFICATION_DELAY
							if(status == null && !subscriptionDomain.isNotificationDelaySuppressed()){
								if(subscriptionUtil.invalidNotificationDelay()){
									status = SoapReturnStatus.INVALID_NOTIFICATION_DELAY;
								}
							}
													
							//INVALID_OVERRIDE_DEVICE_SEVERITY
							if(status == null && !subscriptionDomain.isOverrideDeviceSeveritySuppressed()){
								if(subscriptionUtil.invalidOverrideDeviceSeverity()){
									status = SoapReturnStatus.INVALID_OVERRIDE_DEVICE_SEVERITY;
								}
							}

							//INVALID_OVERRIDE_TIMEFRAME
							if(status == null && !subscriptionDomain.isTimeframeSuppressed()){
								if(subscriptionUtil.invalidOverrideTimeframe()){
									status = SoapReturnStatus.INVALID_OVERRIDE_TIMEFRAME;
								}
							}
							
							//SUBSCRIPTION_RECIPIENT_REQUIRED
							if(status == null && subscriptionUtil.isEmptyRecipient()){
								status = SoapReturnStatus.SUBSCRIPTION_RECIPIENT_REQUIRED;
							}
							
							//INVALID_RECIPIENT_TYPE
							if(status == null && subscriptionUtil.invalidRecipientType()){
								status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
							}
							
							//INVALID_RECIPIENT_NAME
							if(status == null && subscriptionUtil.invalidRecipientName(webServiceUser.getOrganization())){
								status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
							}
	
							
							//INVALID_DURATION_HOURS
							if(status == null && !subscriptionDomain.isTimeframeSuppressed()){
								if(subscription.getSubscriptionTimeframe().invalidDurationHours()){
									status = SoapReturnStatus.INVALID_DURATION_HOURS;
								}else if(subscription.getSubscriptionTimeframe().invalidDurationMinutes()){
									//INVALID_DURATION_MINUTES
									status = SoapReturnStatus.INVALID_DURATION_MINUTES;
								}else if(subscription.getSubscriptionTimeframe().getDayList().invalid()){
									//INVALID_WEEKDAYS
									status = SoapReturnStatus.INVALID_WEEKDAYS;
								}
							}

	    					//INVALID_SUPERVISOR_NAME
							if(status == null && subscriptionUtil.invalidSupervisorName()){
								status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
							}
							
							if(status == null){
								//Get the new subscription from what was passed in and drop any non-"any" predicates that have no values
								newSubscription = subscriptionUtil.getSubscription(organizationService,subscriptionDomain,person);
								Collection<PredicateValue> emptyPredicateValues = new ArrayList<PredicateValue>();
								for( PredicateValue predicatValue : newSubscription.getPredicateValues() ) {
									if(!predicatValue.isAnyPredicateValue() && predicatValue.getValues().isEmpty()) {
										emptyPredicateValues.add(predicatValue);
									}
								}
								
								if(emptyPredicateValues.size() > 0){
									newSubscription.getPredicateValues().removeAll(emptyPredicateValues);
								}
		    					
								subscriptionIdentifier = subscriptionService.saveOrUpdateSubscription(newSubscription).getId(); //get subscription identifier
								status = SoapReturnStatus.OK;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		
		// Audit the request
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddSubscription", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new AddSubscriptionReturn(serverTimestamp, status, subscriptionIdentifier);			
	}

	@Override
	public FindWhoIsOnDutyReturn FindWhoIsOnDuty(String user,
			String password, 
			String clientTimestamp, 
			String clientIP, 
			String clientOSUser,
			String company, 
			String groupName, 
			String startDate,
			String endDate,
		    Boolean includeRecipientDetails) {
		String methodName = "FindWhoIsOnDuty";
		
		SoapReturnStatus status = hasExtendedLicensing(); //Check for extended web services license
		 
		Group group = null;
		DateRange dateRange = new DateRangeImpl();// empty daterange which will be populated if valid.
		
		boolean haveShift = false;

		if (status == null) {
			status = validateCompany(company.trim()); //Check for company name
		}
    	
    	WebServiceUser webServiceUser = null;
    	Organization organization = null;
    	
    	if( status == null ) {
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
				// Assume default company if none provided for single tenant deployments
				company = organizationService.getDefaultOrganization().getName();
			}
			// Get the user and the organization
	    	webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
	    }
		
    	//The username and password are not valid
    	if(status == null && webServiceUser == null){
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}
    	
    	//Check if the web service is denied for the user
    	if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_WHO_IS_ON_DUTY.getFormattedName())){
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}
    	
    	//Client time is provided and is invalid
    	Date clientTime = getDateFromString(clientTimestamp);
    	if(status == null &&  !StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
    		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	}
    	
    	//Validate date range
    	Date startOfDate = getDateFromString(startDate);
    	if(status == null && startOfDate == null){
    		status = SoapReturnStatus.INVALID_START_DATE;
    	}
			    	
    	Date today = new Date();
		if(status == null && startOfDate.before(today)){
			startOfDate = today;			
		}			
		
    	Date endOfDate = getDateFromString(endDate);
    	if(status == null && endOfDate == null){
    		status = SoapReturnStatus.INVALID_END_DATE;
    	}
    	
    	if (status == null && endOfDate.before(today)) {
    		status = SoapReturnStatus.END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME;
    	}
    	
    	if( status == null && endOfDate.before(startOfDate) ) {
    		status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
    	}
    	    	
		//Validate Range of Dates
		if(status == null && 
		(endOfDate.getTime() - startOfDate.getTime() > groupService.getMaximumWhosOnDutyResults() * 86400000L )){ //<-- # of days in millisecond
			status = SoapReturnStatus.INVALID_DATE_RANGE;
		}
		
		if(status == null){
			try {
				group = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
						
				dateRange.setStartDate(startOfDate);
				dateRange.setEndDate(endOfDate);
					
				if(group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;					
				} else {

					haveShift = group.hasShiftsInRange(dateRange);
					if(!haveShift){
						status = SoapReturnStatus.GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE;
					}else{
						status = SoapReturnStatus.OK;
					}
				}
			}catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		
		}
				
		Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		
		// Audit the request
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindWhoIsOnDuty", status, clientTime, clientIP, clientOSUser, orgId);
		
		//Shifts are always returned in GMT
		if(haveShift){
    		TimeZone GMTTimeZone = organizationService.getTimeZoneByName("GMT");
    		return new FindWhoIsOnDutyReturn(serverTimestamp, status, group, dateRange, GMTTimeZone, includeRecipientDetails);        		
		}		
		return new FindWhoIsOnDutyReturn(serverTimestamp, status, null, dateRange, null, includeRecipientDetails);        
					
	}

	@Override
	public RegisterIntegrationAgentReturn RegisterIntegrationAgent(
			String user, String password, String company, String name,
			String url, String agentStatus, String heartbeatInterval,
			String agentPassword, boolean allowsDirectESR,
			SoapIntegrationService services)
	{
		SoapReturnStatus status = null;
    	
		status = validateCompany(company.trim()); //Check for company name
    	WebServiceUser webServiceUser = null;
    	
    	if( status == null ) {
    		if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
    			// Assume default company if none provided for single tenant deployments
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		// Get the user
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    	}
		
    	//The username and password are not valid
    	if(status == null && webServiceUser == null){
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}
    	
    	//Check if the web service is denied for the user
    	if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.REGISTER_INTEGRATION_AGENT.getFormattedName())){
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}
		
		if (status == null) {
			status = SoapReturnStatus.OK;

			IntegrationAgentAccessControl integrationAgentAcssCtrl = integrationManagementService.getIntegrationAgentAcssCtrl();
			if (null != integrationAgentAcssCtrl && integrationAgentAcssCtrl.isAcssCtrlChecking()) {

				if (null == integrationAgentAcssCtrl.getIntegrationAgents() || !integrationAgentAcssCtrl.getIntegrationAgents().contains(name)) {

					status = SoapReturnStatus.REGISTRATION_ACL_FAILED;
				}
			}

			try {
				if (Integer.parseInt(heartbeatInterval) < 1) {
					status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
			}

			IntegrationAgent integrationAgent = integrationManagementService.getIntegrationAgent(name);
			if (status.equals(SoapReturnStatus.OK)) {

				if (null == integrationAgent) {
					integrationAgent = new IntegrationAgentImpl();
					integrationAgent.setExternalIdentifier(name);
				}
				integrationAgent.setLastAlive(new Timestamp(System.currentTimeMillis()));
				integrationAgent.setCurrentTimestamp(integrationAgent.getLastAlive());
				Set<IntegrationService> newServices = new HashSet<IntegrationService>();
				Map<String, IntegrationAgentService> statusMap = new HashMap<String, IntegrationAgentService>();
				EventDomain evDomain = null;

				if (null != services.getDomain()) {
					for (SoapIntegrationDomain domain : services.getDomain()) {
						evDomain = subscriptionService.getEventDomainByName(domain.getName(), webServiceUser.getOrganization().getName());
						if (evDomain == null) {
							for (SoapService service : domain.getServiceList().getService()) {
								service.setStatus(SoapReturnStatus.UNKNOWN_DOMAIN.toString());
							}
						} else {
							IntegrationService integrationSerivce = null;
							for (SoapService service : domain.getServiceList().getService()) {
								integrationSerivce = integrationManagementService.getIntegrationService(service.getName(), evDomain);
								if (integrationSerivce == null) {
									service.setStatus(SoapReturnStatus.UNKNOWN_SERVICE.toString());
								} else {
									newServices.add(integrationSerivce);
									statusMap.put(
											integrationAgent.getFullName(domain.getName(), service.getName()),
											new IntegrationAgentService(IntegrationServiceStatus.valueFromString(service.getStatus()), service.getUrl()));
									service.setStatus(SoapReturnStatus.OK.toString());
								}
							}
						}
					}
				}
				Organization organization = organizationService.getOrganizationByName(webServiceUser.getOrganization().getName());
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
			
			Collection<IntegrationAgent> allAgents = integrationManagementService.getAllIntegrationAgents();
            return new RegisterIntegrationAgentReturn(status, services, allAgents);
		}
		return new RegisterIntegrationAgentReturn(status, services, new ArrayList<IntegrationAgent>());

	}

	protected SoapReturnStatus hasExtendedLicensing() {
		SoapReturnStatus error = null;
		if( !(licenseComponentRegistry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_EXTENDED)) ) {
	    	error = SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR;
	    }
		return error;
	}

	/**
	 * Translates the integer month value into a String representation of the month. Note that the month
	 * is 1 based (Jan is 1).
	 * 
	 * @param month the month number as a string
	 * @return the upper cased month name, or an empty string if the month is invalid
	 */
    private String getMonthName(String month) {
    	try {
	    	int intMonth = Integer.parseInt(month);
	    	// The months array is 0 based, so need to subtract one before lookup
	    	// the long name is returned and upper cased below
	        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
	        return dateFormatSymbols.getMonths()[intMonth - 1].toUpperCase();
    	} catch(Exception e) {
    		logger.error(e.toString(), e);
    	}
    	return "";
    }

    /**
     * Returns the string representation of the position of a day in the month,
     * for example the 1st, 2nd, 3rd, 4th or last Friday.
     * @param position The position of the day. 1 for the first occurrence of this day
     * of the month, 2 for the second and etc., -1 for the last.
     * @return The string representation, or an empty string if the position is invalid
     */
    private String getDayPositionName(int position){
    	
    	String [] dayList = {"FIRST", "SECOND", "THIRD", "FOURTH"};      
    	
    	if(position == -1){
    		return "LAST"; //-1 stands for the last occurrence in the month
    	}else{
    		try {
    			return dayList[position - 1].toUpperCase();
    		} catch(Exception e) {
    			logger.error(e.toString(), e);
    		}
    	}
    	
    	return "";
    }

    /**
     * Returns the string representation of the day. The day parameter passed in
     * is a two letter abbreviation such as MO, TH or FR.
     * @param day String abbr for day of the week
     * @return The string representation
     */
    private String getDayName(String day){
    	
		List<String> dayList = Arrays.asList("SU","MO","TU","WE","TH","FR","SA");     
    	String [] dayListName = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY",
		"THURSDAY", "FRIDAY", "SATURDAY"};
    	
    	return dayListName[dayList.indexOf(day)].toUpperCase();
    	
    }

    /**
     * Reports the caller's organization holidays, split into day-of-month, day-of-week and
     * one-time holidays.
     */
    public FindHolidaysReturn FindHolidays(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company) {

        final String methodName = FIND_HOLIDAYS_METHOD_NAME;
        SoapReturnStatus status = hasExtendedLicensing();
        Holidays soapHolidays = new Holidays();

        status = validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // Only single-tenant installs fall back to the default organization. For multi-tenant
            // installs an empty company is passed on as is.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        // This is only reached with a non-null user, because status is still null only when
        // authentication succeeded.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_HOLIDAYS
                .getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // The timestamp is parsed before the status check so the audit event gets the client time
        // even on failure. An empty timestamp is not an error.
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)) {
            if (clientTime == null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }

        if (status == null) {
            try {
                List<Holiday> holidaysList = new ArrayList<Holiday>();
                holidaysList = organizationService.getHolidaysInOrg(webServiceUser.getOrganization());
                if (holidaysList != null && !holidaysList.isEmpty()) {
                    List<DayOfMonthHoliday> dayOfMonthHolidayList = new ArrayList<DayOfMonthHoliday>();
                    List<DayOfWeekHoliday> dayOfWeekHolidayList = new ArrayList<DayOfWeekHoliday>();
                    List<OneTimeHoliday> oneTimeHolidayList = new ArrayList<OneTimeHoliday>();

                    /*
                     * Populating three different kinds of holidays
                     */
                    for (Holiday holiday : holidaysList) {
                        DateRuleType ruleType = holiday.getDateRuleType();
                        DateRule dateRule = holiday.getDateRule();
                        // Only yearly repeating patterns and date-range collections are exported.
                        // Holidays with any other rule type or frequency are skipped without
                        // error.
                        if (ruleType.equals(DateRuleType.REPEATINGPATTERN)
                                && ((RepeatingPattern) dateRule).getFrequency().equals(
                                        ScheduleFrequency.YEARLY)) {
                            // An empty day list means a fixed day of the month. A non-empty list
                            // means a weekday at a position within the month.
                            if (StringUtility.isEmptyString(((RepeatingPattern) dateRule).getStringDayList())) {
                                DayOfMonthHoliday dayOfMonthHoliday = new DayOfMonthHoliday();
                                dayOfMonthHoliday.setName(holiday.getName());
                                dayOfMonthHoliday.setDescription(holiday.getDescription());
                                dayOfMonthHoliday.setIdentifier(holiday.getId());
                                dayOfMonthHoliday.setCountryIdentifier(holiday.getCountry().getId());
                                dayOfMonthHoliday.setMonth(getMonthName(((RepeatingPattern) dateRule)
                                        .getStringMonthList()));
                                dayOfMonthHoliday.setDay(((RepeatingPattern) dateRule).getStringMonthDayList());

                                dayOfMonthHolidayList.add(dayOfMonthHoliday);

                            } else {
                                DayOfWeekHoliday dayOfWeekHoliday = new DayOfWeekHoliday();
                                dayOfWeekHoliday.setName(holiday.getName());
                                dayOfWeekHoliday.setIdentifier(holiday.getId());
                                dayOfWeekHoliday.setDescription(holiday.getDescription());
                                dayOfWeekHoliday.setCountryIdentifier(holiday.getCountry().getId());
                                String dayList = ((RepeatingPattern) dateRule).getStringDayList();
                                // The day list ends in a two-character day token and everything
                                // before it is the position. For example, a four-character list
                                // gives position from characters 0–1 and day from 2–3. A list
                                // shorter than two characters or a non-numeric position throws,
                                // and the catch below turns that into UNKNOWN_APPLICATION_ERROR.
                                String day = dayList.substring(dayList.length() - 2, dayList.length());
                                String position = dayList.substring(0, dayList.length() - 2);
                                dayOfWeekHoliday.setWeekOfMonth(getDayPositionName(Integer.parseInt(position)));
                                dayOfWeekHoliday.setWeekDay(getDayName(day));
                                dayOfWeekHoliday.setMonth(getMonthName(((RepeatingPattern) dateRule)
                                        .getStringMonthList()));
                                dayOfWeekHolidayList.add(dayOfWeekHoliday);
                            }
                        }

                        if (ruleType.equals(DateRuleType.RANGES)) {

                            // Each range becomes its own one-time holiday carrying the same
                            // holiday id. Only the range's start date is used.
                            for (DateRange dateRange : ((DateRangeCollection) dateRule).getAllDateRanges()) {
                                OneTimeHoliday oneTimeHoliday = new OneTimeHoliday();
                                oneTimeHoliday.setIdentifier(holiday.getId());
                                oneTimeHoliday.setName(holiday.getName());
                                oneTimeHoliday.setDescriptions(holiday.getDescription());
                                oneTimeHoliday.setCountryIdentifier(holiday.getCountry().getId());
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dateRange.getStartDate());
                                oneTimeHoliday.setDay(cal.get(Calendar.DATE));
                                oneTimeHoliday.setYear(cal.get(Calendar.YEAR));
                                // Calendar.MONTH is zero-based, so January comes back as 0 and is
                                // passed on as "1". Day and year are read in the JVM default time
                                // zone.
                                oneTimeHoliday.setMonth(getMonthName(String.valueOf(cal.get(Calendar.MONTH) + 1)));
                                oneTimeHolidayList.add(oneTimeHoliday);

                            }
                        }
                    }

                    // Each array is sized exactly, so toArray fills it in place. An empty category
                    // is sent as a zero-length array, not null.
                    DayOfMonthHoliday[] dayOfMonthHolidayArray = new DayOfMonthHoliday[dayOfMonthHolidayList.size()];
                    DayOfWeekHoliday[] dayOfWeekHolidayArray = new DayOfWeekHoliday[dayOfWeekHolidayList.size()];
                    OneTimeHoliday[] oneTimeHolidayArray = new OneTimeHoliday[oneTimeHolidayList.size()];
                    dayOfMonthHolidayList.toArray(dayOfMonthHolidayArray);
                    dayOfWeekHolidayList.toArray(dayOfWeekHolidayArray);
                    oneTimeHolidayList.toArray(oneTimeHolidayArray);
                    soapHolidays.setDayOfMonthHoliday(dayOfMonthHolidayArray);
                    soapHolidays.setDayOfWeekHoliday(dayOfWeekHolidayArray);
                    soapHolidays.setOneTimeHoliday(oneTimeHolidayArray);

                    // OK is returned even if every holiday was skipped, in which case all three
                    // arrays are empty.
                    status = SoapReturnStatus.OK;

                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            } catch (Exception e) { // All other unknown exceptions.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        // orgId stays null when the request failed before the organization lookup.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        // The audit event is written for every outcome, and its timestamp is returned as the
        // server timestamp.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, FIND_HOLIDAYS_METHOD_NAME, status, clientTime,
                clientIP, clientOSUser, orgId);

        // Status is never null here, because every path through the try block sets it.
        return new FindHolidaysReturn(serverTimestamp, status.toString(), soapHolidays);

    }

    /**
     * Finds events by creation date window, incident id and status list, reading from the
     * requested datasource.
     */
    @Override
    public FindEventsReturn FindEvents(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, EventSearchParameters eventSearchParameters) {

        final String methodName = FIND_EVENTS_METHOD_NAME;
        SoapReturnStatus status = null;
        List<Event> events = new ArrayList<Event>();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        String datasource = FIND_DATASOURCE_RUNTIME;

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
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_EVENTS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp)) {
            if (clientTime == null) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
        }

        if (status == null) {
            // Parameter checks run only after authentication, so unauthenticated callers never
            // reach the archive lookup made for incident ids.
            status = checkFindEventParameters(eventSearchParameters);
        }

        if (status == null) {
            try {
                datasource = eventSearchParameters.getDatasource();
                List<SearchCriterion> searchList = new ArrayList<SearchCriterion>();

                // The start bound is exclusive and is added only when given. Its format was
                // already checked by checkFindEventParameters.
                if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                    SearchCriterion startDateCriterion = new BasicSearchCriterionImpl();
                    startDateCriterion.setSearchFieldName("creationDate");
                    startDateCriterion.setOperator(SearchType.GREATER_THAN);
                    startDateCriterion.setValue(getDateFromString(eventSearchParameters.getStartDate()));
                    startDateCriterion.setIsCaseInsensitive(false);
                    searchList.add(startDateCriterion);
                }

                // The end bound is always added and is exclusive. It defaults to the current time.
                SearchCriterion endDateCriterion = new BasicSearchCriterionImpl();
                endDateCriterion.setSearchFieldName("creationDate");
                endDateCriterion.setOperator(SearchType.LESS_THAN);
                if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
                    endDateCriterion.setValue(getDateFromString(eventSearchParameters.getEndDate()));
                } else {
                    endDateCriterion.setValue(new Date());
                }
                endDateCriterion.setIsCaseInsensitive(false);
                searchList.add(endDateCriterion);

                if (eventSearchParameters.getIncidentIdentifier() != null
                        && !eventSearchParameters.getIncidentIdentifier().equals("")) {
                    SearchCriterion incidentCriterion = new BasicSearchCriterionImpl();
                    incidentCriterion.setSearchFieldName("incidentId");
                    incidentCriterion.setOperator(SearchType.EQUALS);
                    incidentCriterion.setValue(eventSearchParameters.getIncidentIdentifier());
                    searchList.add(incidentCriterion);
                }
                List<SearchCriterion> newSearchList = null;
                List<EventActivityPage> eventActivityPageList = new ArrayList<EventActivityPage>();
                // The page query always runs in GMT.
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");
                EventStatusList eventStatusList = eventSearchParameters.getEventStatusList();
                if (eventStatusList != null && eventStatusList.getEventStatus() != null
                        && eventStatusList.getEventStatus().length != 0) {
                    for (int i = 0; i < eventStatusList.getEventStatus().length; i++) {
                        SearchCriterion statusCriterion = new BasicSearchCriterionImpl();
                        statusCriterion.setSearchFieldName("status");
                        statusCriterion.setOperator(SearchType.EQUALS);
                        statusCriterion.setValue(eventStatusList.getEventStatus()[i]);
                        // Each status gets a fresh copy of the base criteria, so status criteria
                        // never pile up in searchList. Results from all statuses are simply
                        // concatenated.
                        newSearchList = new ArrayList<SearchCriterion>(searchList);
                        newSearchList.add(statusCriterion);
                        EventActivityPage eventActivityPage = archiveService.getPageOfEventActivity(-1L, newSearchList,
                                "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization()
                                        .getId(), datasource);
                        if (eventActivityPage != null) {
                            eventActivityPageList.add(eventActivityPage);
                        }
                    }
                } else {
                    EventActivityPage eventActivityPage = archiveService.getPageOfEventActivity(-1L, searchList,
                            "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(),
                            datasource);
                    if (eventActivityPage != null) {
                        eventActivityPageList.add(eventActivityPage);
                    }
                }

                for (EventActivityPage page : eventActivityPageList) {
                    List<ActivityReportRow> activityReportRowList = new ArrayList<ActivityReportRow>();
                    activityReportRowList = page.getActivityReportRows();
                    for (ActivityReportRow row : activityReportRowList) {
                        // One archive lookup runs per row. A non-numeric event id throws and ends
                        // as UNKNOWN_APPLICATION_ERROR.
                        events.add(archiveService.getEvent(Long.parseLong(row.getEventId())));
                    }
                }

                // Status is decided by the events collected, not by how many pages came back.
                if (events.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                }

            } catch (Exception e) { // All other unknown exceptions.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, FIND_EVENTS_METHOD_NAME, status, clientTime,
                clientIP, clientOSUser, orgId);

        return new FindEventsReturn(serverTimestamp, status, events);
    }

    /**
     * Returns null when every check passes, otherwise the first failing check's status. The checks
     * run in a fixed order: presence, datasource, start date, end date, range, statuses, incident.
     * Status values may be rewritten in place.
     */
    private SoapReturnStatus checkFindEventParameters(EventSearchParameters eventSearchParameters) {

        SoapReturnStatus status = null;
        Date startOfDate = null;
        Date endOfDate = null;
        // The request counts as empty when start date, end date, incident id and status list are
        // all absent. Datasource alone does not count.
        boolean noSearchParameter = (eventSearchParameters == null
                || (StringUtility.isEmptyString(eventSearchParameters.getEndDate())
                        && StringUtility.isEmptyString(eventSearchParameters.getStartDate())
                        && StringUtility.isEmptyString(eventSearchParameters.getIncidentIdentifier()) && (eventSearchParameters
                        .getEventStatusList() == null || eventSearchParameters.getEventStatusList().getEventStatus().length == 0)));

        if (noSearchParameter) {
            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            return status;
        }
        // An empty datasource is allowed. Otherwise it must be Archive or Runtime, ignoring case.
        if (status == null && !StringUtility.isEmptyString(eventSearchParameters.getDatasource())) {
            if (!eventSearchParameters.getDatasource().equalsIgnoreCase("Archive")
                    && !eventSearchParameters.getDatasource().equalsIgnoreCase("Runtime")) {
                status = SoapReturnStatus.INVALID_EVENT_DATASOURCE;
            }
        }

        if (status == null && !StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
            startOfDate = getDateFromString(eventSearchParameters.getStartDate());

            if (startOfDate == null) {
                status = SoapReturnStatus.INVALID_START_DATE;
            }
        }

        // The end date is parsed even after an earlier failure, but its error is reported only if
        // nothing failed before it.
        if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
            endOfDate = getDateFromString(eventSearchParameters.getEndDate());
            if (status == null && endOfDate == null) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
        } else {
            // A missing end date means "now", so a start date later than now with no end date
            // fails with INVALID_DATE_RANGE.
            endOfDate = new Date();
        }

        // Equal start and end dates pass. Only an end date strictly before the start date is
        // rejected.
        if (status == null && endOfDate != null && startOfDate != null && !(endOfDate.compareTo(startOfDate) >= 0)) {
            status = SoapReturnStatus.INVALID_DATE_RANGE;
        }

        if (status == null && eventSearchParameters.getEventStatusList() != null) {

            List<String> eventStatus = new ArrayList<String>();
            for (EventStatus es : EventStatus.values()) {
                eventStatus.add(es.toString());
            }

            // TERMINATED_EXTERNALLY is accepted as an extra spelling on top of the EventStatus
            // names. Matching is case-insensitive.
            eventStatus.add("TERMINATED_EXTERNALLY");

            for (int i = 0; i < eventSearchParameters.getEventStatusList().getEventStatus().length; i++) {
                boolean isValidStatus = false;
                for (Object obj : eventStatus) {
                    if (obj.toString().equalsIgnoreCase(eventSearchParameters.getEventStatusList().getEventStatus()[i])) {
                        if (obj.toString().equalsIgnoreCase("TERMINATED_EXTERNALLY")) {
                            // This rewrites the caller's status array in place, so the query built
                            // later in FindEvents searches for TERMINATED_EXTERNAL. Every other
                            // accepted value is left exactly as the client cased it.
                            eventSearchParameters.getEventStatusList().getEventStatus()[i] = "TERMINATED_EXTERNAL";
                        }
                        isValidStatus = true;
                        break;
                    }
                }
                // The scan stops at the first unknown status.
                if (!isValidStatus) {
                    status = SoapReturnStatus.INVALID_STATE_LIST;
                    break;
                }
            }
        }

        // A given incident id must match at least one event in the archive, which costs an extra
        // archive call.
        if (status == null) {
            if (eventSearchParameters.getIncidentIdentifier() != null
                    && !eventSearchParameters.getIncidentIdentifier().equals("")) {
                List<Event> eventList = archiveService.getEventsByIncidentId(eventSearchParameters
                        .getIncidentIdentifier());
                if (eventList == null || eventList.size() == 0) {
                    status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
            }
        }
        return status;
    }

	/**
	 * The Web Service: Query User web service checks a recipient exists in
	 * the system and returns its details.
	 * @return  soapReturnStatus.OK - If the recipient exists in the system
	 *          soapReturnStatus.UNKNOWN_USER - if the recipient is not in the system 
	 */
	@Override
	public QueryUserReturn QueryUser(final String user, final String password, 
			  final String clientTimestamp, 
			  final String clientIP, final String clientOSUser, 
			  String company,
			  final String targetName) {
		
		String methodName = "QueryUser";

		SoapReturnStatus status = null;
		
		SoapQueryUser soapQueryUser = null;

		// if company id defaults to what parameter use?
		status = validateCompany(company.trim());
		
		// Do not return errors until after auditing if we can help it.
		// These variables are used for auditing
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// Find the web service user and organization if we haven't already
		// encountered a failed status
		if(status == null) {
			// An empty company becomes the default organization's name only under a
			// non-multi-tenant license. Under a multi-tenant license the empty name goes to
			// authentication and the organization lookup unchanged. The test reads the untrimmed
			// parameter.
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			// why are we authenticating before checking if web service is denied?
			webServiceUser =  getAuthenticatedWebServiceUser(user, 
					password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
		// Fail on null web service user
		if(status == null && webServiceUser == null) {								
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Fail on the web service user not having permission
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_USER.getFormattedName())) {								
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Parsed before the status check so the audit always gets the client time when one can be
		// read. An empty timestamp is allowed and leaves clientTime null. Only a non-empty string
		// that fails to parse is rejected.
		Date clientTime = getDateFromString(clientTimestamp);
			
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {								
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if (status == null) {
			
			Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
			
			if (person == null) {
				status = SoapReturnStatus.UNKNOWN_USER;
			}
			else {
				try {
					
					soapQueryUser = new SoapQueryUser();
					soapQueryUser.setActive(person.isActive());
					soapQueryUser.setHasMobileAccess(person.getHasMobileAccess());
					soapQueryUser.setExternallyOwned(person.isExternallyOwned());
					soapQueryUser.setFirstName(person.getFirstName());
					soapQueryUser.setLastName(person.getLastName());
					if (person.getPhoneLogin()!=null) {
						soapQueryUser.setPhoneLogin(person.getPhoneLogin());
					}
					soapQueryUser.setWebUserLogin(new WebUserLogin(person.getWebLogin(), person.getWebCredentialType()));
					soapQueryUser.setLanguage(person.getPreferredLanguage().getLanguage().getName());
					soapQueryUser.setTimeZone(person.getPreferredTimezone().getTimeZone().getName());
					soapQueryUser.setTargetName(person.getTargetName());
					
					
					int i = 0;
					// The array is sized from the collection and then filled by iterating the same
					// collection. The two must agree, or the loop overruns the array or leaves
					// trailing nulls.
					SoapFindSupervisor[] supervisors = new SoapFindSupervisor[person.getSupervisors().size()];
									
					for (Person supervisor : person.getSupervisors()) {
						supervisors[i] = new SoapFindSupervisor(supervisor.getTargetName());
						i++;		
					}
					
					soapQueryUser.setSupervisors(supervisors);														
					soapQueryUser.setSite(person.getCurrentSite().getName());
					
					Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
					SoapRole[] roles = new SoapRole[adminGroupList.size()];
					
					i=0;
					for (AdministrativeGroup adminGroup : adminGroupList) {
						roles[i] = new SoapRole();
						roles[i].setName(adminGroup.getName());
						i++;
					}
					
				    soapQueryUser.setRoles(roles);					
					i=0;
					// One entry is produced for every custom field of the person's organization.
					// The value is left unset when the person has none for that field, so a
					// missing field and an empty value look alike to the caller.
					SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[(person.getOrganization().getCustomFields().size())];					
					for (CustomField attribute : person.getOrganization().getCustomFields()) {							
						customFieldsArray[i] = new SoapFindCustomField();
						customFieldsArray[i].setName(attribute.getName());
						
						Long customFieldId = attribute.getId();
						if (person.getCustomValueForFieldId(customFieldId) != null) {
							customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
						}
						
						i++;		
					}
					soapQueryUser.setCustomFields(new CustomFields(customFieldsArray));
							
					//Custom Attributes.
					i=0;
					SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[(person.getCustomAttributes().size())];
					
					for (Attribute attribute : person.getCustomAttributes()) {							
						customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
						i++;		
					}
					soapQueryUser.setCustomAttributes(new CustomAttributes(customAttributesArray));
					
					
					status = SoapReturnStatus.OK;
					
				}
				catch (Exception e) {
					status=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
		}

		// Record the audit event
		Long orgId = null;
		// The organization is still null when the company check failed, and the event is then
		// audited with a null organization id.
		if(organization != null) {									
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, 
				"QueryUser", status, 
				clientTime, clientIP, 
				clientOSUser, orgId);

		
		return new QueryUserReturn(serverTimestamp, status, soapQueryUser);
		
	}

	/**
	 * Deletes a person by target name, or a web service user of that name if no person matches.
	 * Deletion is refused while the person is the last supervisor of a group, the last company
	 * admin or the last Super Admin.
	 */
	@Override
	public DeleteUserReturn DeleteUser(final String user, final String password, 
			  final String clientTimestamp, 
			  final String clientIP, final String clientOSUser, 
			  String company,
			  final String targetName) {
		
		String methodName = "DeleteUser";
		
		SoapReturnStatus status = null;

		// if company id defaults to what parameter use?
		status = validateCompany(company.trim());
		
		// Do not return errors until after auditing if we can help it.
		// These variables are used for auditing
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// Find the web service user and organization if we haven't already
		// encountered a failed status
		if(status == null) {
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			// why are we authenticating before checking if web service is denied?
			webServiceUser =  getAuthenticatedWebServiceUser(user, 
					password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
		// Fail on null web service user
		if(status == null && webServiceUser == null) {								
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Fail on the web service user not having permission
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_USER.getFormattedName())) {								
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = getDateFromString(clientTimestamp);
			
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {								
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		
		if (status == null) {						
			//if person is null - check if webserviceuser
			Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
													
			// With no person of that target name, the name may belong to a web service user. That
			// lookup uses the authenticated web service user's organization rather than the
			// organization found by company name.
			if (person == null) {
				Recipient recipient = accessService.getRecipientByTargetName(webServiceUser.getOrganization(), targetName);
				
				if (recipient == null) {
					status = SoapReturnStatus.UNKNOWN_USER;
				}
				
				//if recipient is not null, check if belongs to webservice
				if (recipient != null) {
					if(!recipient.getCategory().equals(RecipientCategory.WEB_SERVICE_USER)) {
						status = SoapReturnStatus.UNKNOWN_USER;
					}
				}
				
				// we know it is a webservice user if control passes here 
				//so there's no need to check for coverage, last company admin, etc. 
				if (status == null) {
					try {
						// The cast is valid only because the category check above leaves status
						// null for WEB_SERVICE_USER recipients alone.
						webServiceUserService.deleteWebServiceUser((WebServiceUser)recipient);
						status= SoapReturnStatus.OK;
					}
					catch (Exception e) {
						status=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
					}
				}
			}
			else {
				try {			
					//Check if User is the last supervisor for some coverages
					for (Group group : person.getCoveragesSupervised()) {						
						if (group.getSupervisors().size() <= 1) {
							status=SoapReturnStatus.USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP;
						}
					}
					
					if (status == null) {						
						//Check if the User is the last Company Admin
						if (person.isCompanyAdmin() && person.isMergedAccount()) {																
							if (personService.findCompanyAdministrators(person, 
									webServiceUser.getOrganization()).size() <= 1) {
								status=SoapReturnStatus.USER_IS_THE_LAST_COMPANY_ADMIN;
							}
						}
						//For a non-merged Super Admin, check whether this person is
						//the last Super Admin via their group
						else if (!person.isMergedAccount() && person.isSuperAdmin()) {
							// The role is looked up by the literal group name "Super Admin" within
							// the web service user's organization.
							AdministrativeGroup role = accessService.getAdminGroupByNameAndOrg("Super Admin", 
									webServiceUser.getOrganization());
							
							if (personService.findPersonsByAdministrativeGroups(person, 
									webServiceUser.getOrganization(), role).size() <= 1) {
								status=SoapReturnStatus.USER_IS_THE_LAST_SUPERADMIN;
							}
						}
					}
					
					if(status == null)  {
						
						// Retry the delete up to 10 times when the database
						// reports a lock failure.
						int retry = 0;
						// Makes at most 10 delete attempts, with no pause between them. Lock
						// failures on attempts 1 to 9 are swallowed and retried. On attempt 10 the
						// lock exception is rethrown, and the outer catch reports it as
						// UNKNOWN_APPLICATION_ERROR. Any other exception leaves the loop on the
						// first attempt.
						do {
							retry++;
							try {
								personService.deletePerson(person.getId());
								status= SoapReturnStatus.OK;
								break;
						        } 
						        catch (CannotAcquireLockException ex) { 
									if (retry >= 10) {
										throw ex;
									}
								}
						        catch (LockAcquisitionException ex) { 
									// Because retry never goes above 10, this == test behaves the
									// same as the >= test used for the other lock exception.
									if (retry == 10) {
										throw ex;
									}
								}
						        
						    } while (retry < 10);												
					}	
				}
				catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
				
			}
		}
		// Record the audit event
		Long orgId = null;
		if(organization != null) {									
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, 
				"DeleteUser", status, 
				clientTime, clientIP, 
				clientOSUser, orgId);

		
		return new DeleteUserReturn(serverTimestamp, status);
	}

	/**
	 * <PRE>
	 * The Web Server: Add User web service allows a recipient to be added to the system.
	 * </PRE>
	 *  
	 * @param user The web service users username.
	 * @param password The web service users password.
	 * @param clientTimestamp The time the authentication request was sent.
	 * @param clientIP The web service users IP address as a <b>String</b>.
	 * @param clientOSUser The operating system user of the client.
	 * @param company The company to add this user to.  If empty and the license is not multi-tenant, the default Organization is used.
	 * @param person Every property of a User.
	 * 
	 * @return AddUserReturn
	 * <ul>
	 * <li>The server timestamp of the audit event.</li>
	 * <li>The status message of the request.  See <b>SoapReturnStatus</b> for all possible status messages.</li>
	 * </ul>
	 * 
	 */
	@Override
	public AddUserReturn AddUser( final String user, final String password, 
		final String clientTimestamp, 
		final String clientIP, final String clientOSUser, 
		String company,
		final SoapPersonParameters person)
	{		
		String methodName = "AddUser";

		SoapReturnStatus status = null;

		// if company id defaults to what parameter use?
		status = validateCompany(company.trim());
		
		// Do not return errors until after auditing if we can help it.
		// These variables are used for auditing
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// Find the web service user and organization if we haven't already
		// encountered a failed status
		if(status == null) {
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			// why are we authenticating before checking if web service is denied?
			webServiceUser =  getAuthenticatedWebServiceUser(user, 
					password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
		// Fail on null web service user
		if(status == null && webServiceUser == null) {								
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Fail on the web service user not having permission
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_USER.getFormattedName())) {								
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = getDateFromString(clientTimestamp);
			
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {								
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if (status == null) {
			try {						
				Person personObj = new PersonImpl();
				SoapUserService soapUserService = new SoapUserService(person.getTargetName(), person.getFirstName(), 
																	  person.getLastName(), person.isHasMobileAccess(),
																	  person.getTimeZone(), person.getLanguage(), person.getSite());
				// The new user is built in the authenticated web service user's organization, not
				// in the organization looked up by company name.
				soapUserService.init(organizationService, personService, customService,  webServiceUser.getOrganization());
				
				soapUserService.setActive(person.isActive());
				soapUserService.setExternallyOwned(person.isExternallyOwned());				
				soapUserService.setSoapRoleList(person.getRoles());				
				soapUserService.setPhoneLogin(person.getPhoneLogin());
				soapUserService.setWebLogin(person.getWebLogin());
				soapUserService.setSupervisorList(person.getSupervisors());
				soapUserService.setUser(personObj);
				soapUserService.setCustomAttributeList(person.getCustomAttributes());
				soapUserService.setCustomFieldList(person.getCustomFields());
				
				//Validate each property, stopping at the first failure
				if (status == null && !soapUserService.checkIfValidTargetName()) {
					status = SoapReturnStatus.TARGET_NAME_INVALID;			
				}
				if (status == null &&  soapUserService.checkIfTargetNameInUse()) {
					status = SoapReturnStatus.TARGET_NAME_IN_USE;
				}
				if (status == null &&  !soapUserService.checkIfValidFirstName()) {
					status = SoapReturnStatus.FIRST_NAME_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidLastName()) {
					status = SoapReturnStatus.LAST_NAME_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidSite()) {
					status = SoapReturnStatus.SITE_INVALID;
				}				
				if (status == null &&  !soapUserService.checkIfValidLanguage()) {
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidTimezone()) {
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}				
				if (status == null &&  soapUserService.checkIfNoRole()) {
					status = SoapReturnStatus.ROLE_REQUIRED;
				}				
				if (status == null &&  !soapUserService.checkIfValidRoles()) {
					status = SoapReturnStatus.ROLE_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidSupervisors()) {
					status = SoapReturnStatus.SUPERVISOR_INVALID;
				}				
				// getPhoneLogin() must not be null, since it is dereferenced here. Phone login
				// validation, in-use and password policy checks run only when the request asks for
				// a phone login.
				if (status == null && person.getPhoneLogin().isHasPhoneLogin()) {
					status = soapUserService.validatePhoneLogin();
					if (status == null && soapUserService.checkIfPhoneLoginInUse()) {
						status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
					}
					if (status==null && soapUserService.checkIfPhonePasswordViolatePolicy()) {
						status = SoapReturnStatus.PHONE_PASSWORD_VIOLATE_POLICY;
					}
				}
				// Unlike the phone login, the web login is validated on every request.
				if (status == null) {
					status = soapUserService.validateWebLogin();							
				}
				if (status == null && soapUserService.checkIfWebLoginInUse()) {
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}
				if (status==null && soapUserService.checkIfWebPasswordViolatePolicy()) {
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATE_POLICY;			
				}
				
				// getWebLogin() and its type must not be null. The LDAP domain is checked only for
				// type "LDAP", matched ignoring case.
				if (status==null && person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
					if (!soapUserService.checkIfLdapDomainValid()) {
						status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
					}
				}
					
				if(status == null)  {
					status = soapUserService.validateCustomField();				
				}
				
				
				if(status == null)  {				
					status = soapUserService.validateCustomAttribute();
				}
				
				if (status == null) {
					try {
						soapUserService.createUser();
						status=SoapReturnStatus.OK;
					}
					catch(TelviRoLicenseViolatedException e) {
						status=SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
					}
				}								
			}		
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		
		// Record the audit event
		Long orgId = null;
		if(organization != null) {									
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, 
				"AddUser", status, 
				clientTime, clientIP, 
				clientOSUser, orgId);

		
		return new AddUserReturn(serverTimestamp, status);
	}

    /*
     * Validates the given person parameters against the target person and,
     * if all checks pass, applies the changes and saves the person.
     */
    @Override
    public UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName,
            SoapPersonParameters person)
    {
        // Passed to the audit event so each entry names the request that produced it.
        String methodName = "UpdateUser";

        // Status stays null while checks pass; every later check is guarded by status == null, so
        // the first failing check decides the error the caller sees, and reordering checks changes
        // which error is reported.
        SoapReturnStatus status = null;
        Site siteObj = null;
        OrgLanguage preferredLanguage = null;
        OrgTimeZone preferredTimezone = null;
        Set<AdministrativeGroup> roleList = new HashSet<AdministrativeGroup>();
        // Starts empty rather than null because the person's supervisors are always replaced with
        // this set, so a request with no supervisors clears them.
        Set<Person> supervisorList = new HashSet<Person>();
        // Stays null when no custom fields are sent, and the final save then receives null for the
        // map.
        HashMap<Long, String> customFieldMap = null;

        // check if company name is valid
        status = validateCompany(company.trim());

        // check if webservice user is valid
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null)
        {
            // If company was not specified, retrieve default company.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                // Only single-tenant licenses fall back to the default organization; with a
                // multi-tenant license an empty company is passed on unchanged.
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            // Resolved only to tag the audit event; it can stay null, and the audit event is still
            // written without an organization id.
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null)
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        // webServiceUser cannot be null here, because a null user already set AUTHENTICATION_ERROR
        // above.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_USER.getFormattedName()))
            status = SoapReturnStatus.SERVICE_DENIED;

        // get clientTimestamp date time
        Date clientTime = getDateFromString(clientTimestamp);
        // The timestamp is parsed even after an earlier failure so the audit event gets the client
        // time; an empty timestamp is allowed, but a non-empty one that does not parse is
        // rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        Person personObj = null;
        // The target is looked up only in the caller's own organization, so a web service user can
        // only update people in that organization.
        if (status == null)
        {
            // check if targetName exists for the organization that the web
            // service user belongs to
            personObj = personService.getPersonByTargetNameInOrg(targetName, webServiceUser.getOrganization().getId());
        }
        if (status == null && personObj == null)
        {
            status = SoapReturnStatus.UNKNOWN_USER;
        }

        // check if target name is valid
        if (status == null && !StringUtility.isEmptyString(person.getTargetName()))
        {
            // A new target name must be at most 100 characters with no '|'. The uniqueness check
            // excludes this person's own id, so resending the current name passes.
            if (person.getTargetName().indexOf("|") < 0 && person.getTargetName().length() <= 100)
            {
                // check if target name already exists for any other user in the
                // organization
                if (personService.checkIfTargetNameExistsForOrg(person.getTargetName(), personObj.getOrganization().getId(), personObj.getId()))
                {
                    status = SoapReturnStatus.TARGET_NAME_IN_USE;
                }
            }
            else
            {
                status = SoapReturnStatus.TARGET_NAME_INVALID;
            }
        }

        // check if first name is valid
        if (status == null && !StringUtility.isEmptyString(person.getFirstName()) && person.getFirstName().length() > 100)
        {
            // First name can be empty, in which case it is not being updated
            status = SoapReturnStatus.FIRST_NAME_INVALID;
        }

        // check if last name is valid
        if (status == null && !StringUtility.isEmptyString(person.getLastName()) && person.getLastName().length() > 100)
        {
            // Last name can be empty, in which case it is not being updated
            status = SoapReturnStatus.LAST_NAME_INVALID;
        }

        // check if site is valid
        if (status == null)
        {
            List<Site> siteList = organizationService.getSitesInOrg(personObj.getOrganization());
            // A null site list or an empty site value skips the check, and the current site is
            // kept.
            if (siteList != null && !StringUtility.isEmptyString(person.getSite()))
            {
                boolean isInvalidSite = true;
                for (Site s : siteList)
                {
                    // Names match case-insensitively and the first match wins.
                    if (s.getName().equalsIgnoreCase(person.getSite()))
                    {
                        siteObj = s;
                        isInvalidSite = false;
                        break;
                    }
                }
                if (isInvalidSite)
                {
                    status = SoapReturnStatus.SITE_INVALID;
                }
            }
        }

        // check if language is valid
        if (status == null)
        {
            // Same pattern as the site: an empty language leaves the preference unchanged, and a
            // non-empty one must match an organization language by name, ignoring case.
            List<OrgLanguage> languageList = organizationService.getLanguagesInOrg(personObj.getOrganization());
            if (languageList != null && !StringUtility.isEmptyString(person.getLanguage()))
            {
                boolean isInvalidLanguage = true;
                for (OrgLanguage lang : languageList)
                {
                    if (lang.getLanguage().getName().equalsIgnoreCase(person.getLanguage()))
                    {
                        preferredLanguage = lang;
                        isInvalidLanguage = false;
                        break;
                    }
                }

                if (isInvalidLanguage)
                {
                    status = SoapReturnStatus.LANGUAGE_INVALID;
                }
            }

            // WE will not check here for a default, as this is an update user
            // method. They will explicitly pass through what they want or
            // else it will not be changed.
        }

        // check if timezone is valid
        if (status == null)
        {
            // An empty time zone leaves the preference unchanged; a non-empty one must match an
            // organization time zone by name, ignoring case.
            List<OrgTimeZone> timeZoneList = organizationService.getTimeZonesInOrg(personObj.getOrganization());
            if (timeZoneList != null && !StringUtility.isEmptyString(person.getTimeZone()))
            {
                boolean isInvalidTimeZone = true;
                for (OrgTimeZone orgTimeZone : timeZoneList)
                {
                    if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(person.getTimeZone()))
                    {
                        preferredTimezone = orgTimeZone;
                        isInvalidTimeZone = false;
                        break;
                    }
                }

                if (isInvalidTimeZone)
                {
                    status = SoapReturnStatus.TIMEZONE_INVALID;
                }
            }
        }

        // check if role is valid
        if (status == null)
        {
            // At least one role entry is required even though this is an update; a missing or
            // zero-length role array gives ROLE_REQUIRED.
            if (person.getRoles() != null && person.getRoles().getRole() != null && person.getRoles().getRole().length != 0)
            {
                Collection<AdministrativeGroup> viewableRoles = organizationService.getViewableAdministrativeGroupsInOrg(personObj.getOrganization());
                // With a null viewable-role collection no role is checked, roleList stays empty
                // and the person's roles stay unchanged.
                if (viewableRoles != null)
                {
                    for (SoapRole soapRole : person.getRoles().getRole())
                    {
                        boolean isInvalidRole = true;
                        for (AdministrativeGroup role : viewableRoles)
                        {
                            // An empty role name is only accepted inside the loop, so it passes
                            // only when the organization has at least one viewable role; if there
                            // are none, every entry is rejected as ROLE_INVALID.
                            if ("".equals(soapRole.getName()))
                            {
                                // A person can have empty role here, as this is
                                // an update operation.
                                isInvalidRole = false;
                                break;
                            }

                            if (role.getName().equalsIgnoreCase(soapRole.getName()))
                            {
                                roleList.add(role);
                                isInvalidRole = false;
                                break;
                            }
                        }

                        if (isInvalidRole)
                        {
                            status = SoapReturnStatus.ROLE_INVALID;
                            break;
                        }
                    }
                }
            }
            else
            {
                // at least one role has to be given
                status = SoapReturnStatus.ROLE_REQUIRED;
            }
        }

        // check if supervisor is valid
        if (status == null && person.getSupervisors() != null && person.getSupervisors().getSupervisor() != null && person.getSupervisors().getSupervisor().length > 0)
        {
            SoapSupervisorList soapSupervisorList = person.getSupervisors();
            if (soapSupervisorList != null && soapSupervisorList.getSupervisor().length > 0)
            {
                SoapSupervisor[] soapSupervisorArray = soapSupervisorList.getSupervisor();
                // Supervisors are resolved in the caller's organization, the same scope as the
                // target person.
                long orgId = webServiceUser.getOrganization().getId();

                for (int i = 0; i < soapSupervisorArray.length; i++)
                {
                    // supervisors with an empty target name are ignored
                    if (!StringUtility.isEmptyString(soapSupervisorArray[i].getTargetName()))
                    {
                        Person per = personService.getPersonByTargetNameInOrg(soapSupervisorArray[i].getTargetName(), orgId);
                        if (per == null)
                        {
                            status = SoapReturnStatus.SUPERVISOR_INVALID;
                            break;
                        }
                        // A supervisor must exist and hold the PersonSupervisor ability; either
                        // failure stops at the first bad entry.
                        if (!per.hasPermission("ability.act.PersonSupervisor"))
                        {
                            status = SoapReturnStatus.SUPERVISOR_INVALID;
                            break;
                        }
                        supervisorList.add(per);
                    }
                }
            }
        }

        // check phone credentials
        if (status == null)
        {
            // check if phone credentials were specified
            if (person.getPhoneLogin() == null || person.getPhoneLogin().isHasPhoneLogin()
                    && (StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) || StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())))
            {
                // Reached when the phone login object is missing, or when it claims a phone login
                // but the login or password is empty. The && binds tighter than ||, so a missing
                // object always fails here.
                status = SoapReturnStatus.PHONE_LOGIN_REQUIRED;
            }
            // getPhoneLogin() is non-null from here on, because the check above set a status
            // otherwise.
            if (status == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()))
            {
                // check if valid phone login was specified
                String login = person.getPhoneLogin().getPhoneLogin();
                // String.matches must match the whole string, so only plain digits pass, with no
                // sign, spaces or decimal point.
                boolean isNumeric = login.matches("[0-9]+");
                boolean isValidValue = true;
                boolean isValidLength = login.length() <= 30;

                // Parsed as a double so up to 30 digits do not overflow. For example, "0042" is 42
                // and passes, while "000" is 0 and is rejected.
                if (isNumeric && isValidLength)
                {
                    // a numeric phone login has to be greater than zero
                    if (Double.parseDouble(login) <= 0)
                    {
                        isValidValue = false;
                    }
                }

                if (!isNumeric || !isValidLength || !isValidValue)
                {
                    status = SoapReturnStatus.PHONE_LOGIN_INVALID;
                }
                else
                {
                    // check if phone login already exists for this organization
                    if (personService.checkIfPhoneLoginExistsForOrg(login, personObj.getOrganization(), personObj.getId()))
                    {
                        status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
                    }
                }
            }
            // The phone password must be digits only, at most 30 characters, and at least the
            // organization's minimum password size. With a minimum of 6, "1234" gives
            // PHONE_PASSWORD_VIOLATES_POLICY.
            if (status == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()))
            {
                // check if valid phone password was specified
                String pass = person.getPhoneLogin().getPhonePassword();
                boolean isNumeric = pass.matches("[0-9]+");
                boolean isValidLength = pass.length() <= 30;

                if (!isNumeric || !isValidLength)
                {
                    status = SoapReturnStatus.PHONE_PASSWORD_INVALID;
                }

                // check if phone password violates organization's password
                // policy
                if (status == null && pass.length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize())
                {
                    status = SoapReturnStatus.PHONE_PASSWORD_VIOLATES_POLICY;
                }
            }
        }

        // check web credentials
        if (status == null)
        {
            // check whether web credentials were specified
            if (person.getWebLogin() == null
                    || (StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()) && StringUtility.isEmptyString(person.getWebLogin().getLogin())
                            && StringUtility.isEmptyString(person.getWebLogin().getPassword()) && StringUtility.isEmptyString(person.getWebLogin().getType())))
            {
                // Web credentials are required only in the sense that at least one of domain,
                // login, password or type must be non-empty; each non-empty field is then
                // validated on its own.
                status = SoapReturnStatus.WEB_LOGIN_REQUIRED;
            }
            // getWebLogin() is non-null past the required check.
            if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getLogin()))
            {
                // check whether valid web login has been specified
                if (person.getWebLogin().getLogin().length() > 100)
                {
                    status = SoapReturnStatus.WEB_LOGIN_INVALID;
                }
                else
                {
                    // check if web login already exists for this organization
                    if (personService.checkIfWebLoginExistsForOrg(person.getWebLogin().getLogin(), personObj.getOrganization().getId(), personObj.getId()))
                    {
                        status = SoapReturnStatus.WEB_LOGIN_IN_USE;
                    }
                }
            }

            // A web password must be at most 30 characters and at least the organization's minimum
            // password size.
            if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getPassword()))
            {
                // check whether any web login password was specified
                if (person.getWebLogin().getPassword().length() > 30)
                {
                    status = SoapReturnStatus.WEB_PASSWORD_INVALID;
                }
                else
                {
                    // checking whether given web password violates
                    // organization's password policy
                    if (status == null && person.getWebLogin().getPassword().length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize())
                        status = SoapReturnStatus.WEB_PASSWORD_VIOLATES_POLICY;

                }
            }
            // The type is compared ignoring case and must be NATIVE or LDAP. LDAP also needs a
            // domain that names an LDAP configuration in the person's organization.
            if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getType()))
            {
                // check whether any web login type was specified
                // validate user-specified web login type
                if (!person.getWebLogin().getType().equalsIgnoreCase("NATIVE") && !person.getWebLogin().getType().equalsIgnoreCase("LDAP"))
                {
                    status = SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
                }
                else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP") && StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()))
                {
                    // no LDAP domain specified
                    status = SoapReturnStatus.LDAP_DOMAIN_MISSING;
                }
                else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP")
                        && organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain()) == null)
                {
                    // unknown LDAP domain given
                    status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
                }
            }
        }

        // check if custom fields are valid
        if (status == null)
        {
            // check if empty custom fields was specified
            boolean isEmptyCustomFields = ((person.getCustomFields() == null) || (person.getCustomFields().getCustomField() == null) || (person.getCustomFields().getCustomField().length == 0));

            // Custom fields are optional; the map is only built when at least one field is sent.
            if (!isEmptyCustomFields)
            {
                customFieldMap = new HashMap<Long, String>();

                SoapCustomField soapCustomFieldArray[] = person.getCustomFields().getCustomField();
                // Entries with an empty name are skipped. The map is keyed by field id, so the
                // same field sent twice keeps the later value.
                for (SoapCustomField customField : soapCustomFieldArray)
                {
                    // ignore empty custom fields when passed explicitly
                    if (customField.getName().length() > 0)
                    {
                        CustomField field = customService.getCustomFieldByName(customField.getName());
                        if (field == null)
                        {
                            status = SoapReturnStatus.CUSTOM_FIELD_INVALID;
                            break;
                        }
                        else if (field.isMandatory() && customField.getValue().length() == 0)
                        {
                            // A mandatory field cannot be sent empty. An empty value for an
                            // optional field passes and is not put in the map.
                            status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                            break;
                        }
                        else if (customField.getValue().length() > 0)
                        {
                           
                            if(field.getEnumType().equals(CustomType.BOOLEAN))
                            {
                                // Booleans accept only "true" or "false", ignoring case.
                                if(!customField.getValue().equalsIgnoreCase("true") && !customField.getValue().equalsIgnoreCase("false"))
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }
                            
                            // check if provided value is valid
                            if (field.getEnumType().equals(CustomType.LIST))
                            {
                                boolean valid = false;
                                for (String value : field.getValues())
                                {
                                    // List values match ignoring case, but the value is stored as
                                    // the caller sent it.
                                    if (customField.getValue().equalsIgnoreCase(value))
                                    {
                                        valid = true;
                                        break;
                                    }
                                }
                                if (!valid)
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }

                            // validate length if String
                            if (field.getEnumType().equals(CustomType.STRING))
                            {
                                if (field.getMax() != null && field.getMin() != null)
                                {
                                    if (customField.getValue().length() > field.getMaxValue() || customField.getValue().length() < field.getMinValue())
                                    {
                                        status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                        break;
                                    }
                                }
                            }

                            // validate integer
                            if (field.getEnumType().equals(CustomType.INTEGER))
                            {
                                try
                                {
                                    // "12.5", "abc" and values outside the int range throw
                                    // NumberFormatException and are reported as invalid by the
                                    // catch below.
                                    int value = Integer.parseInt(customField.getValue());
                                    // Integer.parseInt will throw exception if value is invalid
                                    if (value > field.getMaxValue() || value < field.getMinValue())
                                    {
                                        status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }

                            // validate float
                            if (field.getEnumType().equals(CustomType.FLOAT))
                            {
                                try
                                {
                                    // The bounds are parsed from the field's max and min strings;
                                    // if either does not parse as a float, the value is rejected
                                    // through the catch.
                                    float value = Float.parseFloat(customField.getValue());
                                    if (value > Float.parseFloat(field.getMax()) || value < Float.parseFloat(field.getMin()))
                                    {
                                        status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }

                            // fill map
                            if (status == null)
                            {
                                // Only values that passed every type check reach the map.
                                customFieldMap.put(field.getId(), customField.getValue());
                            }
                        }
                    }
                }
            }
        }

        // check if custom attribute is valid
        boolean isEmptyCustomAttributes = person.getCustomAttributes() == null || person.getCustomAttributes().getCustomAttribute() == null
                || person.getCustomAttributes().getCustomAttribute().length == 0;
        // Custom attributes are optional; when none are sent, the person's existing attributes are
        // left untouched further down.
        if (status == null && !isEmptyCustomAttributes)
        {
            boolean isValidName = false;
            boolean isInvalidValue = false;
            Collection<CustomAttributeCategory> cateList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
            SoapCustomAttributeList customAttributeList = person.getCustomAttributes();
            
            for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute())
            {
                // Entries with a null name are skipped entirely.
                if(attribute.getName() != null)
                {
                    // Reset for each entry so one valid attribute cannot make the next one pass.
                    isValidName = false;
                    // When there are no custom attributes present in the system
                    if (cateList.size() == 0 && attribute.getName().length() == 0)
                        isValidName = true;
                    for (CustomAttributeCategory cate : cateList)
                    {
                        // checking if the name sent by user is valid or not
                        if (!cate.getName().equalsIgnoreCase(attribute.getName()))
                        {
                            if (attribute.getName().length() == 0)
                                isValidName = true;

                            continue;
                        }

                        isValidName = true;
                        // Once the name matches a category, the value must be non-empty and equal,
                        // ignoring case, to one of that category's attribute names.
                        isInvalidValue = true;
                        if (!StringUtility.isEmptyString(attribute.getValue()))
                        {
                            for (Attribute attr : cate.getAttributes())
                            {
                                if (attr.getName().equalsIgnoreCase(attribute.getValue()))
                                {
                                    isInvalidValue = false;
                                    break;
                                }
                            }
                        }
                        if (isInvalidValue)
                        {
                            status = SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
                            break;
                        }
                    }

                    if (!isValidName)
                    {
                        status = SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
                        break;
                    }
                    if (status != null)
                        break;
                }
            }
        }

        if (status == null)
        {
            try
            {
                // Status, mobile access and externally-owned are always overwritten from the
                // request, unlike the optional fields below, which change only when non-empty.
                if (person.isActive()) {
                    personObj.setStatus(Status.ACTIVE);
                } else {
                    personObj.setStatus(Status.INACTIVE);
                }
                 
                personObj.setHasMobileAccess(person.isHasMobileAccess());

                personObj.setExternallyOwned(person.isExternallyOwned());
                
                // set first name
                if (!StringUtility.isEmptyString(person.getFirstName()))
                {
                    personObj.setFirstName(person.getFirstName());
                }

                // set last name
                if (!StringUtility.isEmptyString(person.getLastName()))
                {
                    personObj.setLastName(person.getLastName());
                }

                // set target name
                if (!StringUtility.isEmptyString(person.getTargetName()))
                {
                    personObj.setTargetName(person.getTargetName());
                }

                // set site
                if (siteObj != null)
                {
                    personObj.setCurrentSite(siteObj);
                }

                // set language
                if (preferredLanguage != null)
                {
                    personObj.setPreferredLanguage(preferredLanguage);
                }

                // set time zone
                if (preferredTimezone != null)
                {
                    personObj.setPreferredTimezone(preferredTimezone);
                }


                // set role
                if (!roleList.isEmpty())
                {
                    // An empty roleList, for example when only empty role names were sent, leaves
                    // the current roles in place.
                    personObj.setAdministrativeGroups(roleList);
                }

                // set supervisor
                personObj.setSupervisors(supervisorList);

                // set phone login and phone password
                if (person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin())
                        && !StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()))
                {
                    // Phone credentials change only when hasPhoneLogin is set and both login and
                    // password are non-empty; otherwise the stored values stay.
                    personObj.setPhoneLogin(person.getPhoneLogin().getPhoneLogin());
                    personObj.setPhonePassword(person.getPhoneLogin().getPhonePassword());
                }

                //set webCredential object


                //begin setWebCredential

                WebCredential newWebCredential = null;
                // This variable is retargeted to any newly built credential, so the login and
                // password updates below always apply to the credential that will be saved.
                WebCredential existingWebCredential = personObj.getWebCredential();


                if(!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("LDAP"))
                {
                    if (personObj.getWebCredentialType() != CredentialType.LDAP)
                    {                        
                        // A new credential is built only when the type actually changes. In every
                        // other case newWebCredential stays null, and null is what the final save
                        // receives.
                        LDAPCredential ldapCred = new LDAPCredentialImpl(existingWebCredential);
                        
                        ldapCred.setLastChangeTime(new Date());
                        
                        // keep the existing password
                        ldapCred.setCredential(existingWebCredential.getCredential());
                        ldapCred.setCredentialSalt(existingWebCredential.getCredentialSalt());
                        
                        newWebCredential = ldapCred;
                        // Points the later name and password updates at the replacement rather
                        // than the old credential object.
                        existingWebCredential = newWebCredential;
                    }
                    
                    // set webcredential
                    OrgLDAP ldap = organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain());
                    
                    ((LDAPCredential)existingWebCredential).setOrgLDAP(ldap);
                }
                else if(!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("NATIVE"))
                {
                    if(personObj.getWebCredentialType()!= CredentialType.NATIVE)
                    {                        
                        // Mirrors the LDAP branch: built only when switching to NATIVE, copying
                        // the existing stored credential and salt.
                        NativeCredential nativeCred = new NativeCredentialImpl(existingWebCredential);
                        nativeCred.setLastChangeTime(new Date());
                        
                        // keep the existing password
                        nativeCred.setCredential(existingWebCredential.getCredential());
                        nativeCred.setCredentialSalt(existingWebCredential.getCredentialSalt());
                        
                        newWebCredential = nativeCred;
                        existingWebCredential = newWebCredential;
                       
                    }
                }
                
                if (!StringUtility.isEmptyString(person.getWebLogin().getLogin()))
                {
                    String name = person.getWebLogin().getLogin();
                    
                    // The comparison is case-sensitive, so changing only the case of the login
                    // counts as a change and updates the change time.
                    if(!name.equals(personObj.getWebLogin()))
                    {
                        existingWebCredential.setName(name);
                        existingWebCredential.setNameLower(name.toLowerCase());
                        existingWebCredential.setLastChangeTime(new Date());
                    }
                }
                
                if (!StringUtility.isEmptyString(person.getWebLogin().getPassword()))
                {
                    String webPassword = person.getWebLogin().getPassword();

                    // The existing salt is reused so that the same password encrypts to the same
                    // string, letting the comparison below detect an unchanged password. A new
                    // salt is generated only when none is stored.
                    byte[] saltBytes = existingWebCredential.getSaltBytes();
                    if(saltBytes == null)
                    {
                        saltBytes = StringUtility.generateSaltBytes();
                    }

                    String encryptedPassword = StringUtility.encrypt(webPassword,saltBytes);
                    
                    // When the result matches the stored web password, the credential and its
                    // change time are left as they are.
                    if(!encryptedPassword.equals(personObj.getWebPassword()))
                    {
                        existingWebCredential.setCredential(encryptedPassword);
                        existingWebCredential.setSaltBytes(saltBytes);
                        existingWebCredential.setLastChangeTime(new Date()); 
                    }
                }
                
                
                //end setWebCredential
                // Replace this person's custom attributes with the given ones
                if (!isEmptyCustomAttributes)
                {
                    // delete custom attributes
                    if (personObj.getCustomAttributes() != null && personObj.getCustomAttributes().size() > 0)
                    {
                        // Existing attributes are all removed by id and then rebuilt from the
                        // request, so the request replaces the whole set.
                        Collection<String> attributeIds = new ArrayList<String>();

                        for (Attribute attribute : personObj.getCustomAttributes())
                        {
                            attributeIds.add(String.valueOf(attribute.getId()));
                        }

                        personService.removeCustomAttributes(String.valueOf(personObj.getId()), attributeIds);
                    }

                    // add custom attributes
                    Collection<CustomAttributeCategory> orgCategoryList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
                    for (SoapCustomAttribute attr : person.getCustomAttributes().getCustomAttribute())
                    {
                        for (CustomAttributeCategory attributeCategory : orgCategoryList)
                        {
                            // Names and values match ignoring case; anything that matches nothing,
                            // such as empty names, is skipped without error.
                            if (attributeCategory.getName().equalsIgnoreCase(attr.getName()))
                            {
                                for (Attribute a : attributeCategory.getAttributes())
                                {
                                    if (a.getName().equalsIgnoreCase(attr.getValue()))
                                    {
                                        personObj.addCustomAttribute(customService.getCustomAttribute(String.valueOf(a.getId())));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                   
                    try
                    {
                        // save person
                        personService.saveOrUpdatePerson(personObj);
                    }
                    catch (TelviRoLicenseViolatedException e)
                    {
                        status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                    }

                }
                
                try
                {
                    // save person
                    personService.saveOrUpdatePerson(personObj, customFieldMap, (WebCredential)newWebCredential);
                    // OK is set only after the save returns without an exception.
                    status = SoapReturnStatus.OK;
                }
                catch (TelviRoLicenseViolatedException e)
                {
                    // A license or quota violation on save is reported as its own status instead
                    // of as a generic error.
                    status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                }
            }
            catch (Exception e)
            {
                // Any other exception while applying or saving changes becomes
                // UNKNOWN_APPLICATION_ERROR.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The audit event is written for every outcome, including early validation failures, where
        // the organization and therefore orgId may be null.
        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }

        // insert web service audit event
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new UpdateUserReturn(serverTimestamp, status);
    }

	@Override
	public QueryGroupReturn QueryGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName){
        String methodName = "QueryGroup";
		SoapReturnStatus status = null;
		Group group = null;
    	Organization org = null;
		// validateCompany returns null when the company passes. Any non-null value here skips
		// authentication and lookup entirely.
		status = validateCompany(company.trim());
    	
		WebServiceUser webServiceUser = null;
		if(status == null)
		{
			// An empty company falls back to the default organization only under a single-tenant
			// license. With a multi-tenant license, the empty name is used as given.
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
			 webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			 //Get the org object
			 org = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) 
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;

		// webServiceUser cannot be null here, because a null user already set AUTHENTICATION_ERROR
		// above and the status guard short-circuits.
		if(status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.QUERY_GROUP.getFormattedName() ) )
			status = SoapReturnStatus.SERVICE_DENIED;

		// The timestamp is parsed even after earlier failures so the audit event still records it.
		// An empty timestamp is accepted as null time; only a non-empty value that fails to parse
		// is rejected.
		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if(status == null) {

			// Any exception from the lookup is reported as UNKNOWN_APPLICATION_ERROR rather than
			// propagated to the caller.
			try {
				group = groupService.getCoverageByTargetName(org, groupName);
				
				if (group == null){
					status = SoapReturnStatus.UNKNOWN_GROUP;
				} else {
					status = SoapReturnStatus.OK;
				}
				
			} catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}

		}
		
		// org stays null when company validation failed or the name matched nothing, so the audit
		// event is then written without an organization id.
		Long orgId = null;
		if (org != null) orgId = org.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		
		// group is null for every status except OK.
		return new QueryGroupReturn(serverTimestamp, status, group, organizationService, org);

	}

	@Override
	public DeleteGroupReturn DeleteGroup(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName){

        String methodName = "DeleteGroup";
        SoapReturnStatus status = null;
		Group objectGroup = null;
    	Organization org = null;
		status = validateCompany(company.trim());
    	
		WebServiceUser webServiceUser = null;
		if(status == null)
		{
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
			 webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			 //Get the org object
			 org = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) 
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;

		if(status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.DELETE_GROUP.getFormattedName() ) )
			status = SoapReturnStatus.SERVICE_DENIED;

		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if(status == null) {

			try {
				objectGroup = groupService.getCoverageByTargetName(org, groupName);
				
				if (objectGroup == null){
					status = SoapReturnStatus.UNKNOWN_GROUP;
				} else {
					// The coverage is deleted by the id of the group just looked up. That same
					// object is still returned in the response after deletion.
					long coverageId = objectGroup.getId();
					groupService.deleteCoverage(coverageId);
					status = SoapReturnStatus.OK;
				}
				
			} catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}

		}
		
		Long orgId = null;
		if (org != null) orgId = org.getId();
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		
		return new DeleteGroupReturn(serverTimestamp, status, objectGroup);

	}

	@Override
	public AddGroupReturn AddGroup( String user,
									String password,
									String clientTimestamp,
									String clientIP,
									String clientOSUser,
									String company,
									SoapGroupParameter group) {

        String methodName = "AddGroup";
		SoapReturnStatus status = null;
		Organization organization = null;
		Group newGroup = null;

		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		if(status == null)
		{
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
            webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			 //Get the org object
			 organization = organizationService.getOrganizationByName(company);
		}

		if(status == null && webServiceUser == null) 
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if(status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_GROUP.getFormattedName() ) ) 
        	status = SoapReturnStatus.SERVICE_DENIED;
		
		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		// The group name is checked before anything is built, so a missing name wins over every
		// later validation error.
		if (status == null && StringUtility.isEmptyString(group.getName()))
			status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;

		try {
			if(status == null) {
				newGroup = new GroupImpl();
				SoapGroupService soapGroupService = new SoapGroupService(group, organizationService, personService, newGroup);
				soapGroupService.setGroupService(groupService);
				soapGroupService.setOrganization(organization);
				
				// These checks run in this order, which fixes which status a request with several
				// problems receives.
				if(status == null && soapGroupService.checkIfNameInUse())
                    status = SoapReturnStatus.GROUP_NAME_IN_USE; 
				if(status == null && !soapGroupService.isTimeZoneValid(webServiceUser.getOrganization()))
					status = SoapReturnStatus.INVALID_TIMEZONE;
				if (status == null && !soapGroupService.isSiteValid(webServiceUser.getOrganization()))
				    status = SoapReturnStatus.INVALID_SITE;
				// A missing supervisors element and an empty supervisor array are both reported as
				// SUPERVISOR_REQUIRED.
				if(status == null && ( group.getSupervisors() == null || group.getSupervisors().getSupervisor().length == 0))
					status = SoapReturnStatus.SUPERVISOR_REQUIRED;
				if(status == null && !soapGroupService.isSupervisorListValid())
					status = SoapReturnStatus.UNKNOWN_SUPERVISOR;			
				if(status == null && !soapGroupService.checkIfValidSupervisors())
					status = SoapReturnStatus.SUPERVISOR_INVALID;			
				if(status == null && !soapGroupService.isObserverListValid(webServiceUser.getOrganization()))
			   		status = SoapReturnStatus.UNKNOWN_ROLE;
                
				if(status == null) {
					newGroup = soapGroupService.createGroup();
					// The license exception is caught here so it maps to its own status instead of
					// the generic error set by the outer catch.
					try{
						groupService.saveOrUpdateGroup(newGroup);
						status = SoapReturnStatus.OK;
					} catch(TelviRoLicenseViolatedException e) {
						// this exception is thrown if the number of coverages exceeds the license count
						status = SoapReturnStatus.MAXIMUM_NUMBER_OF_ALLOWED_GROUPS_EXCEEDED;
					}
				}
			}
		} catch (Exception e){
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
        
        Long orgId = null;
		if (organization != null) orgId = organization.getId();
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        
    	return new AddGroupReturn(serverTimestamp, status);
	}

	@Override
	public UpdateGroupReturn UpdateGroup( String user, 
									   String password,
                                       String clientTimestamp,
                                       String clientIP,
                                       String clientOSUser,
                                       String company,
                                       String groupName,
                                       SoapGroupParameter group){

        String methodName = "UpdateGroup";
        SoapReturnStatus status = hasExtendedLicensing();
		status = validateCompany( company.trim() );
		WebServiceUser webServiceUser = null;
		Organization organization = null;

		if( status == null )
		{
			if( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() )
				company = organizationService.getDefaultOrganization().getName();
			webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		}
		if( status == null && webServiceUser == null )
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.UPDATE_GROUP.getFormattedName() ) ) 
        	status = SoapReturnStatus.SERVICE_DENIED;

		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

		if(status == null && StringUtility.isEmptyString(groupName)){
			status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;
        }

		Group updatedGroup = null;
		if(status == null) {
			try {

				// The group is looked up in the authenticated user's organization, not in the
				// organization resolved from the company name.
				updatedGroup =  groupService.getCoverageByTargetName( webServiceUser.getOrganization(), groupName );
				if( status == null && updatedGroup == null)
                    status = SoapReturnStatus.UNKNOWN_GROUP;
				// A rename is only checked when a new name is given. The group's own id is passed
				// so that keeping its current name does not count as in use.
				if(status == null && !StringUtility.isEmptyString( group.getName() ) )
                {
					// check whether another group of the organization already uses the new name
                    if (groupService.checkIfTargetNameExistsForOrg(group.getName(), webServiceUser.getOrganization().getId(), updatedGroup.getId())) {
                        status = SoapReturnStatus.GROUP_NAME_IN_USE;
                    }
                }
                
                // This is built even when a status is already set. The checks below are then all
                // skipped.
                SoapGroupService soapGroupService = new SoapGroupService( group, organizationService, personService, updatedGroup );
				soapGroupService.setGroupService(groupService);
				soapGroupService.setOrganization(organization);
             
				if( status == null && !soapGroupService.isTimeZoneValid( webServiceUser.getOrganization() ) )
					status = SoapReturnStatus.INVALID_TIMEZONE;
				if( status == null && !soapGroupService.isSiteValid( webServiceUser.getOrganization() ))
				    status = SoapReturnStatus.INVALID_SITE;
				if( status == null && !soapGroupService.isSupervisorListValid())
					status = SoapReturnStatus.UNKNOWN_SUPERVISOR;			
				if( status == null && !soapGroupService.checkIfValidSupervisors())
					status = SoapReturnStatus.SUPERVISOR_INVALID;			
				if( status == null && !soapGroupService.isObserverListValid( webServiceUser.getOrganization() ) )
			   		status = SoapReturnStatus.UNKNOWN_ROLE;			  
				if( status == null )
				{
					 // SoapGroupService has a copy of the Group object, which should now be updated
					 updatedGroup = soapGroupService.getUpdatedGroup();
                     groupService.saveOrUpdateGroup(updatedGroup);
					 
					 status = SoapReturnStatus.OK;
				}	
			
			} catch (Exception e){
				
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			
			}
		}
        
        Long orgId = null;
		if (organization != null) orgId = organization.getId();
        Date serverTimestamp = addNewWebServiceAuditEvent( user, methodName, status, clientTime, clientIP, clientOSUser, orgId );
    	
		return new UpdateGroupReturn(serverTimestamp, status);
	}

	@Override
	public AddTeamReturn AddTeam(
			String user, 
			String password, 
			String clientTimestamp, 
			String clientIP, 
			String clientOSUser,
			String company,
			String groupName,
			SoapTeam team) {

		String methodName = "AddTeam";
		// The timestamp is parsed first so the early return for a null team can still audit it.
		Date clientTime = getDateFromString(clientTimestamp);
		SoapReturnStatus status = null;
		Organization organization = null;
		SoapTeamService soapTeamService = new SoapTeamService();
		TeamImpl impl = new TeamImpl();
		
    	status = validateCompany( company.trim() );
    	WebServiceUser webServiceUser = null;

		Long orgId = null;
    	if( status == null )
    	{
    		if( StringUtility.isEmptyString( company ) && !licenseComponentRegistry.isMultiTenantLicense() )
                company = organizationService.getDefaultOrganization().getName();
    		webServiceUser = getAuthenticatedWebServiceUser( user, password, company );
			organization = organizationService.getOrganizationByName( company );
		    
			if( organization != null )
				orgId = organization.getId();
		}

    	// A null team returns VALIDATION_ERROR at once, before the authentication result is looked
    	// at. Bad credentials with a null team therefore still report VALIDATION_ERROR.
    	if( status == null && team == null ){
    		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, SoapReturnStatus.VALIDATION_ERROR, clientTime, clientIP, clientOSUser, orgId );
    		return new AddTeamReturn(serverTimestamp, SoapReturnStatus.VALIDATION_ERROR);
        }
    	
    	if(status == null && webServiceUser == null)
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	if( status == null && webServiceUser.isWebserviceDenied( WebServiceRequest.ADD_TEAM.getFormattedName() ) ) 
    		status = SoapReturnStatus.SERVICE_DENIED;
    	if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	
    	if( status == null)
    		soapTeamService.init(organization, organizationService, personService, groupService, teamService, accessService, dynamicTeamService);
    	
    	Group groupObj = null;
		// With no organization found, groupObj stays null and the request ends as UNKNOWN_GROUP.
		if(status == null && organization != null) {
			groupObj = groupService.getCoverageByTargetName(organization, groupName);
		}
		
		if(status == null && groupObj == null)
			status = SoapReturnStatus.UNKNOWN_GROUP;
		// An empty team name is reported as UNKNOWN_TEAM.
		if(status == null && StringUtility.isEmptyString(team.getName()))
			status = SoapReturnStatus.UNKNOWN_TEAM;
		
		if(status == null)
		{
			Set<Team> teams = groupObj.getOwnedTeams();
			
			Iterator<Team> i = teams.iterator();
			// Names are compared case-insensitively, so "Ops" and "ops" clash. The first match
			// ends the scan.
			while(i.hasNext())
			{
				Team eachTeam = i.next();
				/*
				 * Do a text compare here to see if the Team name is already present in this group. 
				 */
				if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName()))
				{
					status = SoapReturnStatus.TEAM_NAME_IN_USE;
					break;					
				}
			}
		}
		
		// The team and group name are set on the helper whatever the status is.
		soapTeamService.setTeam(team);
		soapTeamService.setGroup(groupName);
		
		if (status == null){

			// Check if duplicates are allowed
			// and whether or not the team contains a duplicate member
			boolean allowDuplicate = groupObj.isAllowedDuplicates();
			// Duplicate members are rejected only when the group does not allow duplicates.
			if (!allowDuplicate && soapTeamService.isDuplicatedMember())
				status = SoapReturnStatus.DUPLICATE_MEMBER;
		}
		
		/*
		 * Check that the type is correct for the team
		 */
		TeamType teamType = soapTeamService.getTeamType();				
		// The type is resolved even after an earlier failure, but only a null type with no earlier
		// error sets INVALID_TYPE.
		if(status == null && teamType == null)
			status = SoapReturnStatus.INVALID_TYPE;
		
		// The rotation start is parsed for every team type, but it is required only for time-based
		// round robin.
		Date rotationStart = getDateFromString(team.getRotationStart());
		// The type string is matched against the formatted name case-insensitively. Further down,
		// the resolved enum is compared instead.
		if (status == null && team.getType().equalsIgnoreCase(TeamType.TIME_BASED_ROUND_ROBIN.getFormattedName())){

			status = soapTeamService.validateRotation();
			if( status == null && rotationStart == null )
				status = SoapReturnStatus.INVALID_ROTATION_START;
			
		}
		
		// validate the team members
		if(status == null){
			
			status = soapTeamService.validateTeamMembers();
		
		}
		
		try {
			
			if(status == null){
				
				impl.setOwner(groupObj);
				impl.setOrganization(organization);
				impl.setSubTargetName(team.getName());
				impl.setTargetName(groupName);
				impl.setLowerTargetName(groupName);
				impl.setDescription(team.getDescription());
				impl.setExternallyOwned(team.isExternallyOwned());
				impl.setVisible(team.isReuse());
				impl.setType(teamType);
				
				// The team is saved before rotation, members and escalations are applied. This
				// gives it an id that the member rollback below deletes by.
				teamService.saveOrUpdateTeam(impl, groupObj);
				
				// The new team is also added to the group's in-memory owned set.
				Set<Team> teams = groupObj.getOwnedTeams();
				teams.add(impl);
				groupObj.setOwnedTeams(teams);
			
				if( status == null )
				{
					if( teamType.equals( TeamType.TIME_BASED_ROUND_ROBIN ) )
					{
						// A non-numeric rotation interval throws here and ends as
						// UNKNOWN_APPLICATION_ERROR through the outer catch.
						impl.setRotationIntervalValue(Integer.parseInt(team.getRotationInterval()));
						impl.setRotationIntervalUnits(soapTeamService.getTimeUnit());
						impl.setRotationStart(rotationStart);
						impl.setInRotationList(soapTeamService.getInRotationList());
					}
					teamService.saveOrUpdateTeam(impl, soapTeamService.getMembers());
					/*
					 * Build the escalation list from the delays
					 */
					List<TeamEscalation> escalationList = new ArrayList<TeamEscalation>();
					// One escalation is created per delay, in list order, all with the default
					// type. For example, delays 5 and 10 give two escalations.
					for( int delay : soapTeamService.getDelayList() )
					{
						escalationList.add( new TeamEscalation( delay, TeamEscalation.DEFAULT_TYPE ) );
					}
					
					impl.setEscalationList(escalationList);
					status = SoapReturnStatus.OK;
				}
				// Any exception while attaching members deletes the saved team and is reported as
				// CIRCULAR_TEAM_MEMBER_REFERENCE. This overrides the OK set above.
				try{
					impl.setMembers(soapTeamService.getMembers());
				}catch(Exception e){
					teamService.deleteTeam(impl.getId());
					status = SoapReturnStatus.CIRCULAR_TEAM_MEMBER_REFERENCE;
				}
	
			}
		} catch (Exception e){
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		
    	return new AddTeamReturn(serverTimestamp, status);
    	
	}

	@Override
	public UpdateTeamReturn UpdateTeam(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String groupName, String teamName, SoapTeam team) {
		
		String methodName = "UpdateTeam";
		SoapReturnStatus status = null;
		Team teamToUpdate = null;
		TeamType teamType = null;
		SoapTeamService soapTeamService = new SoapTeamService();
		
		// Check that the company exists
		status = validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// If no error, try to get user
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
	
		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
			
		}
		
		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_TEAM.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}	
		
		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// Validate/set all arguments on soapTeamService, then call the method to perform the update
		if (status == null) {
			// validate group (exists)
			// validate/get team object to be updated (exists)
			soapTeamService.init(webServiceUser.getOrganization(), organizationService, personService, 
					groupService, teamService, accessService, dynamicTeamService);
			soapTeamService.setTeam(team);
			Group targetGroup = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
			if (targetGroup == null) {
				status = SoapReturnStatus.UNKNOWN_GROUP;
			} else {
				soapTeamService.setGroup(groupName);
			}
			teamToUpdate = (Team) accessService.getGroupTeamRecipientByTargetName(webServiceUser.getOrganization(), groupName + "|" + teamName);
			if (status == null && teamToUpdate == null) {
				status = SoapReturnStatus.UNKNOWN_TEAM;
			}
			
			// If there is a name for the team, make sure it is not already being used by a different team for this group
			if (status == null && !StringUtility.isEmptyString(team.getName())) {
				Set<Team> teams = targetGroup.getOwnedTeams();
				for (Iterator<Team> teamIterator = teams.iterator(); teamIterator.hasNext();) {
					Team eachTeam = teamIterator.next();
					if (eachTeam.getSubTargetName().equalsIgnoreCase(team.getName())) {
						if (eachTeam.getId() != teamToUpdate.getId()) {
							status = SoapReturnStatus.TEAM_NAME_IN_USE;
							break;
						}
					}
				}
			}
			
			// validate team type (exists)
			// if this is a round-robin team, validate rotation
			//   validate rotation start (exists)
			if (status == null) {
				soapTeamService.setTeamToUpdate(teamToUpdate);
				teamType = soapTeamService.getTeamType();
				if (teamType == null) {
					status = SoapReturnStatus.INVALID_TYPE;
				}
				if (status == null && teamType.equals(TeamType.TIME_BASED_ROUND_ROBIN)) {
					status = soapTeamService.validateRotation();
					if (status == null) {
						// validate rotation start
						Date rotationStart = getDateFromString(team.getRotationStart());
						if (rotationStart != null) {
							soapTeamService.setRotationStart(rotationStart);
						} else {
							status = SoapReturnStatus.INVALID_ROTATION_START;
						}
					}
				}
			}
				
			// validate team members
			if (status == null) {
				status = soapTeamService.validateTeamMembers();
			}
			
			// update the team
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
		if(organization != null) {
			orgId = organization.getId();
		}
				
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP,
				clientOSUser, orgId);

		return new UpdateTeamReturn(serverTimestamp, status);
	}

	// Delete the specified team
	@Override
	public DeleteTeamReturn DeleteTeam(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, String groupName, String team) {

		String methodName = "DeleteTeam";
		SoapReturnStatus status = null;
		Organization organization = null;
		// Check that the company exists
		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		// If no error, try to get user
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_TEAM.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
	
        try {
        	// Get the Group object by the group's targetName
        	// Get the Team object by the team's targetName
        	if (status == null) {
        		Group groupObj = groupService.getCoverageByTargetName(organization, groupName);
				Team teamObj = (Team) accessService.getGroupTeamRecipientByTargetName(organization, groupName + "|" + team);

				if(status == null && groupObj == null) {
					status = SoapReturnStatus.UNKNOWN_GROUP;
				}
				if (status == null && teamObj == null) {
					status = SoapReturnStatus.UNKNOWN_TEAM;
				}
				if (status == null) {
					teamService.deleteTeam(teamObj);
					status = SoapReturnStatus.OK;
				}
			}
		} catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
	
		Long orgId = null;
		if(organization != null) {
			orgId = organization.getId();
		}
		
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);
		
		return new DeleteTeamReturn(serverTimestamp, status);

	}

	@Override
	//To retrieve a list of the audit trail entries associated with a particular event
	public QueryEventAuditTrailReturn QueryEventAuditTrail(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, Long eventIdentifier, String reportType) {

		String methodName = "QueryEventAuditTrail";
		SoapReturnStatus status = null;
		List<EventAuditReportRow> eventAuditReportRowList = new ArrayList<EventAuditReportRow>();

		// Check that the company exists
		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// If no error, try to get user

		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}

		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT_AUDIT_TRAIL.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		if (status == null && eventService.getEvent(eventIdentifier) == null) {
			status = SoapReturnStatus.UNKNOWN_EVENT;
		}
		
		// Check that there is a report type and that it is valid
		if (status == null && StringUtility.isEmptyString(reportType)) {
			status = SoapReturnStatus.REPORT_TYPE_REQUIRED;
		}
		if (status == null && !reportType.equalsIgnoreCase("CHRONOLOGICAL") && !reportType.equalsIgnoreCase("HIERARCHICAL")) {
			status = SoapReturnStatus.REPORT_TYPE_INVALID;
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
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if(organization != null) {
			orgId = organization.getId();
		}
			
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);

		return new QueryEventAuditTrailReturn(serverTimestamp, status, eventAuditReportRowList);
	}

	@Override
	public DeleteCoverageReturn DeleteCoverage(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser,
			String company, String groupName, String coverageName) {
		
		String methodName = "DeleteCoverage";
		SoapReturnStatus status = null;
		Group objectGroup = null;
		Organization org = null;
		CoverageTimeframe schedule = null;
		
		// Check that the company exists
		status = validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		
		// If no error, try to get user
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			org = organizationService.getOrganizationByName(company);
		}
		
		// Check if the webServiceUser is valid
		if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Check if the webservice is denied for user?
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_COVERAGE.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}	
		
		// Validate the client timestamp if it exists
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		// delete the coverage with exception catching
		if (status == null) {
			try {
				objectGroup = groupService.getCoverageByTargetName(org, groupName);
				if(objectGroup == null) {
					status = SoapReturnStatus.UNKNOWN_GROUP;
				} else {
					schedule = objectGroup.getScheduleByName(coverageName);
					if(schedule == null) {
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
		if(org != null) {
			orgId = org.getId();
		}
		
		// Audit this request's event
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime,
				clientIP, clientOSUser, orgId);
		
		return new DeleteCoverageReturn (serverTimestamp, status);
	}

    /**
     * Updates an existing named coverage of a group. The stored schedule's type picks the
     * one-time, holiday or repeating path; the kind of parameters supplied does not.
     */
    @Override
    public UpdateCoverageReturn UpdateCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, String coverageName, SoapCoverageParameter coverage) {
        String methodName = "UpdateCoverage";

        // Company Validation
        SoapReturnStatus status = hasExtendedLicensing();
        // The licensing check runs first; the company is validated only when it returns null.
        if (status == null)
            status = validateCompany(company.trim());

        // Authenticate user
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // An empty company is accepted only on a single-tenant license, where the default
            // organization's name is used for authentication and lookup. On a multi-tenant license
            // the empty name is passed on as it is.
            if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // A null user after authentication stops the chain here. The later calls on webServiceUser
        // rely on every one of them being guarded by status == null.
        if (status == null && webServiceUser == null)
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COVERAGE.getFormattedName()))
            status = SoapReturnStatus.SERVICE_DENIED;

        // This is parsed even when an earlier check failed, because the audit event needs it. An
        // empty timestamp is allowed and audits as a null client time.
        Date clientTime = this.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        // validate group name
        if (status == null && StringUtility.isEmptyString(groupName))
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;

        // validate coverage name
        if (status == null && StringUtility.isEmptyString(coverageName))
            status = SoapReturnStatus.NO_COVERAGE_NAME_SPECIFIED;

        Group updatedGroup = null;
        CoverageTimeframe updatedSchedule = null;
        Team teamToUpdate = null;

        // Any exception from lookup, validation or saving becomes UNKNOWN_APPLICATION_ERROR, and
        // the audit event below is still written.
        if (status == null) {
            try {
                // See if we can find the group.
                updatedGroup = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName.trim());
                if (updatedGroup == null)
                    status = SoapReturnStatus.UNKNOWN_GROUP;
                else
                    updatedSchedule = updatedGroup.getScheduleByName(coverageName.trim());

                if (status == null && updatedSchedule == null)
                    status = SoapReturnStatus.UNKNOWN_COVERAGE;

                // Check for a schedule name if necessary
                if (status == null && updatedSchedule != null && !StringUtility.isEmptyString(coverage.getName())) {
                    // Runs only when a new name is supplied. An empty name keeps coverageName as
                    // the schedule name further down.
                    if(groupService.checkIfScheduleNameExists(coverage.getName(), updatedGroup.getId(), updatedSchedule.getId())) {
                        status = SoapReturnStatus.COVERAGE_EXISTS;
                    }
                }

                // Check for team name if coming in
                if (!StringUtility.isEmptyString(coverage.getTeamName()) && status == null) {
                    // The status ends as UNKNOWN_TEAM only when no owned team matches, because
                    // every non-matching team sets it and a visible match resets it to null and
                    // stops the loop. A matching hidden team stops with TEAM_NOT_REUSEABLE. If the
                    // group owns no teams, the name is never compared and teamToUpdate stays null.
                    for (Team inUseTeam : updatedGroup.getOwnedTeams()) {
                        if (inUseTeam.getSubTargetName().equalsIgnoreCase(coverage.getTeamName().trim())) {
                            if (inUseTeam.isVisible()) {
                                status = null;
                                teamToUpdate = inUseTeam;
                                break;
                            } else {
                                status = SoapReturnStatus.TEAM_NOT_REUSEABLE;
                                break;
                            }
                        } else {
                            status = SoapReturnStatus.UNKNOWN_TEAM;
                        }
                    }
                }

                // Check the validity of the coverage parameters
                if (status == null && updatedSchedule.isOneTimeSchedule()) {

                    OneTimeScheduleView oneTimeSchedule = new OneTimeScheduleView(updatedSchedule);
                    OneTimeCoverageService coverageUtil = new OneTimeCoverageService(updatedSchedule, coverage, oneTimeSchedule);

                    if (!coverageUtil.isDurationValid())
                        status = SoapReturnStatus.INVALID_DURATION;

                    if (status == null && !coverageUtil.isStartDateValid())
                        status = SoapReturnStatus.INVALID_START_DATE;

                    if (status == null && !coverageUtil.isStartTimeValid())
                        status = SoapReturnStatus.INVALID_START_TIME;

                    if (status == null) {
                        // set the dates so that this coverage coming or running
                        coverageUtil.setStartDateTime();
                        CoverageTimeframe newSchedule = coverageUtil.getSchedule();
                        if (StringUtility.isEmptyString(coverage.getName()))
                            newSchedule.setName(coverageName);
                        else
                            newSchedule.setName(coverage.getName());
                        newSchedule.setWorkerTeam(teamToUpdate);
                        groupService.saveOrUpdateSchedule(newSchedule);
                        // OK is set only after the save returns. A throwing save is reported as
                        // UNKNOWN_APPLICATION_ERROR.
                        status = SoapReturnStatus.OK;
                    }

                } else if (status == null && updatedSchedule.isHolidayContainerSchedule()) {
                // attempt to create a holiday shift
                    // Ensure that a site is assigned, all of the holiday shift rules are dependent on having a site
                    Site site = updatedGroup.getSite();
                    // A missing site only sets the status. The view and service are still built,
                    // and the null-status guards skip the remaining checks.
                    if (site == null)
                        status = SoapReturnStatus.HOLIDAY_SHIFT_NO_SITE_SET;

                    HolidayScheduleView holidayScheduleView = new HolidayScheduleView(updatedSchedule);
                    HolidayCoverageService coverageUtil = new HolidayCoverageService(updatedSchedule, coverage, holidayScheduleView);

                    if (status == null && !coverageUtil.isDurationValid())
                        status = SoapReturnStatus.INVALID_DURATION;

                    if (status == null && !coverageUtil.isStartDateValid())
                        status = SoapReturnStatus.INVALID_START_DATE;

                    // isNoEndDate is only evaluated when status is null. With an earlier error the
                    // else branch runs, but its own guard does nothing.
                    if (status == null && coverage.getHolidayShift().isNoEndDate())
                        coverageUtil.setRecurrenceEndType(0);
                    else {
                        if (status == null) {
                            // Only results 0 and 1 are errors. Any other result counts as a valid
                            // end date.
                            switch (coverageUtil.checkValidEndDate()) {
                                case 0:
                                    status = SoapReturnStatus.INVALID_END_DATE;
                                    break;
                                case 1:
                                    status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
                                    break;
                            }
                        }
                    }

                    if (status == null && !coverageUtil.isStartTimeValid())
                        status = SoapReturnStatus.INVALID_START_TIME;

                    // The combined check runs only after start time and duration have each passed
                    // on their own.
                    if (status == null && !coverageUtil.isDurationAndStarTimeValid())
                        status = SoapReturnStatus.INVALID_DURATION_AND_START_TIME;

                    // Let's try to propagate the holiday shift
                    if (status == null) {
                        // set the dates so that this coverage is current
                        coverageUtil.setStartDateTime();
                        CoverageTimeframe newSchedule = coverageUtil.getSchedule();
                        newSchedule.setWorkerTeam(teamToUpdate);
                        groupService.saveOrUpdateSchedule(newSchedule);
                        status = SoapReturnStatus.OK;
                    }

                } else if (status == null) {
                // This must be a repeating schedule
                    RepeatingPattern rule = (RepeatingPattern)updatedSchedule.getRepeatingPattern();
                    RecurringCoverageScheduleView recurringCoverage = new RecurringCoverageScheduleView(updatedSchedule, rule);
                    RecurringCoverageService coverageUtil = new RecurringCoverageService(updatedSchedule, coverage, rule, recurringCoverage);

                    // At least one weekday flag must be set. A missing recurring shift or day list
                    // throws and ends as UNKNOWN_APPLICATION_ERROR.
                    if (!coverage.getRecurringShift().getDayList().isFriday()
                            && !coverage.getRecurringShift().getDayList().isMonday()
                            && !coverage.getRecurringShift().getDayList().isSaturday()
                            && !coverage.getRecurringShift().getDayList().isSunday()
                            && !coverage.getRecurringShift().getDayList().isThursday()
                            && !coverage.getRecurringShift().getDayList().isTuesday()
                            && !coverage.getRecurringShift().getDayList().isWednesday())
                        status = SoapReturnStatus.AT_LEAST_A_DAY_IS_REQUIRED_TRUE;

                    if (status == null && !coverageUtil.isStartTimeValid())
                        status = SoapReturnStatus.INVALID_START_TIME;

                    if (status == null && !coverageUtil.isDurationValid())
                        status = SoapReturnStatus.INVALID_DURATION;

                    if (status == null && !coverageUtil.isInclude0rExcludeHolidaysValid())
                        status = SoapReturnStatus.INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS;

                    if (status == null) {
                        // setRecurrence reports its result as a code. Only 0 goes on to apply the
                        // day list, and codes 1 to 7 map to specific errors.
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
                        // set the dates so that this coverage coming or running
                        coverageUtil.setStartDateTime();
                        // The repeating path replaces updatedSchedule with the service's schedule
                        // before naming and saving it.
                        updatedSchedule = coverageUtil.getSchedule();
                        if (StringUtility.isEmptyString(coverage.getName())) {
                            updatedSchedule.setName(coverageName);
                        } else {
                            updatedSchedule.setName(coverage.getName());
                        }
                        updatedSchedule.setWorkerTeam(teamToUpdate);
                        groupService.saveOrUpdateSchedule(updatedSchedule);
                        status = SoapReturnStatus.OK;
                    }

                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The organization can be null when an earlier check failed before lookup or when the name
        // was not found. The audit then carries no organization id.
        Long orgId = null;
        if (organization != null)
            orgId = organization.getId();

        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateCoverageReturn(serverTimestamp, status);
    }

    /**
     * Adds a named coverage to a group. The kind of parameters supplied picks the one-time,
     * holiday or repeating path through CoverageService.checkCoverage.
     */
    @Override
    public AddCoverageReturn AddCoverage(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String groupName, SoapCoverageParameter coverage) {
        String methodName = "AddCoverage";

        // Company Validation
        SoapReturnStatus status = hasExtendedLicensing();
        if (status == null)
            status = validateCompany(company.trim());

        // Authenticate user
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null)
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COVERAGE.getFormattedName()))
            status = SoapReturnStatus.SERVICE_DENIED;

        Date clientTime = this.getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        if (status == null && StringUtility.isEmptyString(groupName))
            status = SoapReturnStatus.NO_GROUP_NAME_SPECIFIED;

        //null value check for coverage name
        if (status == null && StringUtility.isEmptyString(coverage.getName()))
            status = SoapReturnStatus.NO_COVERAGE_NAME_SPECIFIED;

        Group updatedGroup = null;
        Team newTeam = null;

        if (status == null) {
            try {
                // see if we can find the group
                updatedGroup = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName.trim());
                if (updatedGroup == null)
                    status = SoapReturnStatus.UNKNOWN_GROUP;

                else {
                	// The duplicate-name check uses the trimmed name, which is also the name
                	// stored on save.
                	if (status == null && updatedGroup.getScheduleByName(coverage.getName().trim()) != null)
                    	status = SoapReturnStatus.COVERAGE_EXISTS;
				}

                // Check for coverage parameter present: 0 none, 1 one-time, 2 holiday, 3 recurring
                CoverageService coverageService = new CoverageService(coverage);
                int validCoverageCode = coverageService.checkCoverage();
                // With an earlier error this falls into the else branch, where the inner status ==
                // null guard skips all work.
                if (status == null && validCoverageCode == 0) {
                    status = SoapReturnStatus.INVALID_COVERAGE_PARAMETER;
                } else {
                    if (status == null) {
	                    // Check for team name if coming in
	                    if (coverage.getTeamName() != null && !StringUtility.isEmptyString(coverage.getTeamName().trim())) {
	                        // Same rule as in UpdateCoverage: non-matching teams set UNKNOWN_TEAM,
	                        // a visible match clears it and stops, a hidden match stops with
	                        // TEAM_NOT_REUSEABLE, and an empty team list leaves newTeam null with
	                        // status unchanged.
	                        for (Team inUseTeam : updatedGroup.getOwnedTeams()) {
	                            if (inUseTeam.getSubTargetName().equalsIgnoreCase(coverage.getTeamName().trim())) {
	                                if (inUseTeam.isVisible()) {
	                                    status = null;
	                                    newTeam = inUseTeam;
	                                    break;
	                                } else {
	                                    status = SoapReturnStatus.TEAM_NOT_REUSEABLE;
	                                    break;
	                                }
	                            } else {
	                                status = SoapReturnStatus.UNKNOWN_TEAM;
	                            }
	                        }
	                    }

	                    // Check the validity of the one-time coverage parameters
	                    if (status == null && validCoverageCode == 1) {
	                        // create a one-time schedule for this group
	                        CoverageTimeframe addedSchedule = groupService.createSingleSchedule(updatedGroup);
	                        OneTimeScheduleView oneTimeSchedule = new OneTimeScheduleView(addedSchedule);

	                        OneTimeCoverageService coverageUtil = new OneTimeCoverageService(addedSchedule, coverage, oneTimeSchedule);
	                        // Check for all required fields and valid value
	                        if (!coverageUtil.isDurationValid())
	                            status = SoapReturnStatus.INVALID_DURATION;

	                        if (status == null && !coverageUtil.isStartDateValid())
	                            status = SoapReturnStatus.INVALID_START_DATE;

	                        if (status == null && !coverageUtil.isStartTimeValid())
	                            status = SoapReturnStatus.INVALID_START_TIME;

	                        // Let's try to save the one-time schedule when status == null
	                        if (status == null) {
	                            // set the dates so that this coverage comes or runs
	                            coverageUtil.setStartDateTime();
	                            addedSchedule = coverageUtil.getSchedule();
	                            addedSchedule.setWorkerTeam(newTeam);
	                            // AddCoverage always stores the trimmed coverage name.
	                            // UpdateCoverage stores whichever name it uses untrimmed.
	                            addedSchedule.setName(coverage.getName().trim());
	                            groupService.saveOrUpdateSchedule(addedSchedule);
	                            status = SoapReturnStatus.OK;
	                        }
	                    } else if (status == null && validCoverageCode == 2) {
	                        // attempt to create a holiday shift
	                        // Ensure that a site is assigned, all of the holiday shift rules are dependent on having a site
	                        Site site = updatedGroup.getSite();
	                        if (site == null) {
	                            status = SoapReturnStatus.HOLIDAY_SHIFT_NO_SITE_SET;
	                        }
	                        // create a holiday shift schedule for this group
	                        CoverageTimeframe addedSchedule = groupService.createDefaultHolidaySchedule(updatedGroup);
	                        HolidayScheduleView holidayScheduleView = new HolidayScheduleView(addedSchedule);

	                        HolidayCoverageService coverageUtil = new HolidayCoverageService(addedSchedule, coverage, holidayScheduleView);
	                        // Check for all required fields and valid value
	                        if (status == null && !coverageUtil.isDurationValid())
	                            status = SoapReturnStatus.INVALID_DURATION;

	                        if (status == null && !coverageUtil.isStartDateValid())
	                            status = SoapReturnStatus.INVALID_START_DATE;

	                        // Same end-date handling as in UpdateCoverage. No end date skips
	                        // checkValidEndDate, and only results 0 and 1 from checkValidEndDate
	                        // are errors.
	                        if (status == null && coverage.getHolidayShift().isNoEndDate())
	                            coverageUtil.setRecurrenceEndType(0);
	                        else {
	                            if (status == null) {
	                                switch (coverageUtil.checkValidEndDate()) {
	                                    case 0:
	                                        status = SoapReturnStatus.INVALID_END_DATE;
	                                        break;
	                                    case 1:
	                                        status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
	                                        break;
	                                }
	                            }
	                        }

	                        if (status == null && !coverageUtil.isStartTimeValid())
	                            status = SoapReturnStatus.INVALID_START_TIME;

	                        if (status == null && !coverageUtil.isDurationAndStarTimeValid())
	                            status = SoapReturnStatus.INVALID_DURATION_AND_START_TIME;

	                        // Let's try to propagate the holiday shift when status == null
	                        if (status == null) {
	                            // set the dates so that this coverage is current
	                            coverageUtil.setStartDateTime();
	                            addedSchedule = coverageUtil.getSchedule();
	                            addedSchedule.setWorkerTeam(newTeam);
	                            addedSchedule.setName(coverage.getName().trim());
	                            groupService.saveOrUpdateSchedule(addedSchedule);
	                            status = SoapReturnStatus.OK;
	                        }
	                    } else if (status == null && validCoverageCode == 3) {
	                        // create a repeating schedule for this group
	                        CoverageTimeframe addedSchedule = groupService.createDefaultRepeatingSchedule(updatedGroup);
	                        RepeatingPattern rule = (RepeatingPattern)addedSchedule.getRepeatingPattern();
	                        RecurringCoverageScheduleView recurringCoverage = new RecurringCoverageScheduleView(addedSchedule, rule);

	                        RecurringCoverageService coverageUtil = new RecurringCoverageService(addedSchedule, coverage, rule, recurringCoverage);
	                        // At least one weekday flag must be set before the recurrence fields
	                        // are checked.
	                        if (!coverage.getRecurringShift().getDayList().isFriday()
	                                && !coverage.getRecurringShift().getDayList().isMonday()
	                                && !coverage.getRecurringShift().getDayList().isSaturday()
	                                && !coverage.getRecurringShift().getDayList().isSunday()
	                                && !coverage.getRecurringShift().getDayList().isThursday()
	                                && !coverage.getRecurringShift().getDayList().isTuesday()
	                                && !coverage.getRecurringShift().getDayList().isWednesday()) {
								status = SoapReturnStatus.AT_LEAST_A_DAY_IS_REQUIRED_TRUE;
							}
	                        if (status == null && !coverageUtil.isStartTimeValid())
	                            status = SoapReturnStatus.INVALID_START_TIME;

	                        if (status == null && !coverageUtil.isDurationValid())
	                            status = SoapReturnStatus.INVALID_DURATION;

	                        if (status == null && !coverageUtil.isInclude0rExcludeHolidaysValid())
	                            status = SoapReturnStatus.INVALID_INCLUDE_OR_EXCLUDE_HOLIDAYS;

	                        if (status == null) {
	                            // Only code 0 applies the day list. Codes 1 to 7 map to the errors
	                            // below.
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
	                            // set the dates so that this coverage coming or running
	                            coverageUtil.setStartDateTime();
	                            addedSchedule = coverageUtil.getSchedule();
	                            addedSchedule.setWorkerTeam(newTeam);
	                            addedSchedule.setName(coverage.getName().trim());
	                            groupService.saveOrUpdateSchedule(addedSchedule);
	                            status = SoapReturnStatus.OK;
	                        }
	                    }
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null)
            orgId = organization.getId();

        // Audited for every outcome. The returned timestamp comes from this audit event, not from
        // the save.
        Date serverTimestamp = this.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCoverageReturn(serverTimestamp, status);
    }

	@Override
	public DeleteCustomHolidayReturn DeleteCustomHoliday(String user, String password, String clientTimestamp, String clientIP, 
			                                             String clientOSUser, String company, String holiday) {
		final String methodName = "DeleteCustomHoliday";
		// Every check below runs only while status is still null, so the first failure decides the
		// returned status and later checks are skipped. The licensing check comes first, so an
		// unlicensed call never reaches authentication.
		SoapReturnStatus status = hasExtendedLicensing();
		if (status == null)
			status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization org = null;
		if (status == null)
		{
			// With a single-tenant license, an empty company means the default organization. Its
			// name is put in before authentication so the user is checked against that
			// organization.
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			org = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		// A null status here means authentication passed, so webServiceUser is known to be
		// non-null.
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_CUSTOM_HOLIDAY.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		// The timestamp is parsed even after a failure so the audit event can still record the
		// client time. An empty timestamp is allowed, and only a non-empty value that fails to
		// parse is rejected.
		Date clientTime= getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) 
	    	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		if(status == null && StringUtility.isEmptyString(holiday))
			status = SoapReturnStatus.NO_HOLIDAY_NAME_SPECIFIED;
		
		if(status == null) {
    		try {	
    			List<String> holidayIds = new ArrayList<String>();
    			// Holiday names are matched case-insensitively against the trimmed request value.
    			// Only the first match is removed, so the id list holds at most one entry.
    			List<Holiday> customHolidays = organizationService.getCustomHolidaysInOrg(org);
			    for(Holiday customHoliday:customHolidays) {
					if(customHoliday.getName().equalsIgnoreCase(holiday.trim())){
						holidayIds.add(String.valueOf(customHoliday.getId()));
						break;
					}		
				}
				if(holidayIds.size() > 0) {
					organizationService.removeHolidaysFromOrg(org, holidayIds);	
	       		    status = SoapReturnStatus.OK;
				}
				else
	       		    status = SoapReturnStatus.NO_SUCH_HOLIDAY_IN_ORG;	
    		}
    		catch(Exception ex) {
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}
		// The organization stays null when validation failed before the lookup, and the audit
		// event then carries no organization id.
		Long orgId = null;
		if (org!=null)
		{
			orgId = org.getId();
		}

		// The audit event is written for every outcome, including failures, and its server time is
		// what the caller receives.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteCustomHolidayReturn(serverTimestamp, status);
	}

	@Override
	public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password, String clientTimestamp,
			                                                           String clientIP, String clientOSUser, String company,
			                                                           String eventDomain, String predicate) {
		final String methodName = "DeleteEventDomainPredicate";
		SoapReturnStatus status = hasExtendedLicensing();
		if (status == null)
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
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
	
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT_DOMAIN_PREDICATE.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		Date clientTime= getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) 
	    	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
	    if(status == null && StringUtility.isEmptyString(eventDomain))
			status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
	    if(status == null && StringUtility.isEmptyString(predicate))
			status = SoapReturnStatus.PREDICATE_NAME_REQUIRED;

	    if(status == null) {
    		try {	
    			Predicate pred = null;
				// The event domain is looked up by the company name after any default-organization
				// substitution.
				EventDomain eventDM = subscriptionService.getEventDomainByName(eventDomain, company);
				if (eventDM == null){
					status = SoapReturnStatus.INVALID_EVENT_DOMAIN_NAME;
				}
				else{
					pred = eventDM.getPredicateByName(predicate);	
				}
				if(status == null && pred == null)
					status = SoapReturnStatus.INVALID_PREDICATE_NAME;
  			
				if(status == null && pred != null) {
					// The predicate is removed by its id, passed as a string.
					subscriptionService.removeEventDomainPredicateById(eventDM, String.valueOf(pred.getId()));	
	       		    status = SoapReturnStatus.OK;
				}
    		}
    		catch(Exception ex) {
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}
		Long orgId = null;
		if (organization!=null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteEventDomainPredicateReturn(serverTimestamp, status);
	}

	/**
	 * Failures here are signalled by ValidateException rather than a status chain, and this method
	 * writes no audit event.
	 */
	@Override
	public SubmitAPXMLReturn SubmitAPXML(String user, String password, String clientTimestamp, String clientIP, 
            String clientOSUser, String company, APXMLMessageList messages) {
		
		SoapReturnStatus status = null;
		String description = null;	
		APXMLMessageList responseList = new APXMLMessageList();
		Date clientTime = null;
		Organization organization = null;
		try {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			// Validation runs before the organization lookup, so a rejected call never reaches
			// that lookup.
			ValidateReturn validated = validate(user, password, clientTimestamp, company);
			organization = organizationService.getOrganizationByName(company);
			clientTime = validated.clientTimestamp;
			if(validated.user.isWebserviceDenied(WebServiceRequest.SUBMIT_APXML.getFormattedName()))
				throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);

			// A null message array is treated as empty, but the messages wrapper itself must not
			// be null.
			String[] inboundApxmls = (messages.getApxml() != null) ? messages.getApxml() : new String[0];

			List<String> responses = new ArrayList<String>(inboundApxmls.length);
			for(String apxmlMessage : inboundApxmls) {
				APMessage response = inboundAPXMLService.process(apxmlMessage, validated.org, user);
				// A null result is stored as an empty string so responses stay index-aligned with
				// the messages handled.
				responses.add((response != null) ? response.getAPXMLMessage() : "");
				// stop processing at the first response whose method is not 1
				if(response != null && response.getMethod() != 1) {
					// The messages after this one are not processed, so the response list can be
					// shorter than the input.
					break;
				}
			}
			status = SoapReturnStatus.OK;			
			// The responses are set only on success; on any failure the caller gets an empty list.
			responseList.setApxml(responses.toArray(new String[0]));
		} 
		catch(ValidateException ex) {
			status = ex.status;
			description = ex.description;
		}
		catch(Exception ex) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			description = ex.getMessage();
		}
		SubmitAPXMLReturn result = new SubmitAPXMLReturn();
        // A null status never reaches the caller, because it becomes UNKNOWN_APPLICATION_ERROR.
        result.setStatus(status != null ? status.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString());
        result.setDescription(description);
        result.setResponses(responseList);
        return result;
	}

	@Override
	public ReceiveAPXMLReturn ReceiveAPXML(String user, String password, String clientTimestamp, String clientIP, 
            String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services) {
		SoapReturnStatus status = null;
		String description = null;	
		APXMLMessageList responseList = new APXMLMessageList();
		Date clientTime = null;
		Organization organization = null;

		try {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			ValidateReturn validated = validate(user, password, clientTimestamp, company);
			organization = organizationService.getOrganizationByName(company);
			clientTime = validated.clientTimestamp;
			if(validated.user.isWebserviceDenied(WebServiceRequest.RECEIVE_APXML.getFormattedName()))
				throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);
			
			// The services wrapper must not be null. A null service array skips the dequeue and
			// still returns OK with no messages.
			APXMLService[] dlists = services.getServices();
		
			if(dlists != null ) {	        
				String[] serviceParam = new String[dlists.length];
				for (int i=0; i < dlists.length; i++){
					// Each queue key is domain and service name joined by a bar, for example
					// "billing" and "alerts" give "billing|alerts".
					serviceParam[i] = new String(dlists[i].getDomain() + "|" + dlists[i].getServiceName());
				}	
				List<String> msgs = apiaMessageService.dequeue(validated.org.getId(), agentId, serviceParam, maxNumReturned);
				responseList.setApxml(msgs.toArray(new String[msgs.size()]));
			}
				
			status = SoapReturnStatus.OK;
		} 
		catch(ValidateException ex) {
			status = ex.status;
			description = ex.description;
		}
		catch(Exception ex) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			description = ex.getMessage();
		}
		ReceiveAPXMLReturn result = new ReceiveAPXMLReturn();
        result.setStatus(status != null ? status.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString());
        result.setDescription(description);
        result.setResponses(responseList);
        return result;
	}

	@Override
	public AddSubscriptionDomainReturn AddSubscriptionDomain(String user, String password, String clientTimestamp,
			                                                 String clientIP, String clientOSUser, String company,
			                                                 String domain, SoapSubscriptionDomainDetails subscriptionDomain, 
			                                                 SoapResponseChoices responseChoices, SoapPredicateNames predicates, SoapRoleList roles) {
		final String methodName = "AddSubscriptionDomain";
		SoapReturnStatus status = null;
		SubscriptionDomainImpl subDomain= new SubscriptionDomainImpl();
		
		// This method has no extended-licensing check, and company is validated without trimming.
		status = validateCompany(company);
		Organization organization=null;
		WebServiceUser webServiceUser=null;
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}	
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION_DOMAIN.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) 
	    	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
	    
		if(status == null && StringUtility.isEmptyString(domain))
	    	status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
	    
		EventDomain evDomain = null;
		if(status == null) {
			 evDomain  = subscriptionService.getEventDomainByName(domain.trim(), organization.getName());	
		}
		
		if(status == null && evDomain == null)
			status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
		
		// subscriptionDomain must not be null, because its fields are read even after an earlier
		// failure.
		String subscriptionName = subscriptionDomain.getName();
		if(status == null && StringUtility.isEmptyString(subscriptionName)){
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
		}
		
		// Names must be unique within the organization, compared after trimming.
		if(status == null && subscriptionService.getSubscriptionDomainByName(organization, subscriptionName.trim()) != null)
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_EXISTS;	
		
		String managementType = subscriptionDomain.getTypeOfManagement();
		if(status == null && StringUtility.isEmptyString(managementType)){
			status = SoapReturnStatus.MANAGEMENT_TYPE_REQUIRED;
		}
		
		boolean validTypeOfManagement = true;
		if(status == null) {
			// The accepted management types are "Both", "Managed" and "Self Managed", in any case
			// after trimming.
			validTypeOfManagement = managementType.trim().equalsIgnoreCase("Both") || 
								                   managementType.trim().equalsIgnoreCase("Managed") ||
					                               managementType.trim().equalsIgnoreCase("Self Managed");
		}
		if(status == null && !validTypeOfManagement)
			status = SoapReturnStatus.INVALID_MANAGEMENT_TYPE;	
		
		SoapOverrideDeviceTypes overrideDeviceTypes = subscriptionDomain.getOverrideDeviceTypes();
		// A list holding a single entry with a blank name counts as no device types.
		if(status == null && (overrideDeviceTypes == null ||
				overrideDeviceTypes.getDeviceType() == null   || 
				overrideDeviceTypes.getDeviceType().length == 0 ||
				(overrideDeviceTypes.getDeviceType().length == 1 &&
			     StringUtility.isEmptyString(overrideDeviceTypes.getDeviceType()[0].getName()))))
		{
			status = SoapReturnStatus.OVERRIDE_DEVICE_TYPES_REQUIRED;
		}
		
		List<String> availableDeviceTypes = new ArrayList<String>();	
		List<String> selectedDeviceTypes = new ArrayList<String>();

		//validate Device types
		subDomain.setOrganization(organization);
		List<String> deviceTypes = new ArrayList<String>();
		// Device names are loaded before the status check because they are reused later to build
		// the suppressed device names.
		List<OrgDeviceName> orgDeviceNames = organizationService.getOrgDeviceNames(organization);
		for(OrgDeviceName deviceName:orgDeviceNames) {
			deviceTypes.add(deviceName.getTypeName());
		}
		if(status == null) {					
			for(String type:deviceTypes) {
				//Remove voice device type for express
				if(type.equalsIgnoreCase(DeviceType.VOICE.name()) && licenseComponentRegistry.getLicensedVersionComponent().isVersionExpress())
					continue;
				// Types are upper-cased on both sides so the comparison ignores case.
				availableDeviceTypes.add(type.toUpperCase());
			}
			// Blank entries are skipped, and the first unknown type fails the whole request.
			for(int i = 0; i < overrideDeviceTypes.getDeviceType().length;i++) {
				String type = overrideDeviceTypes.getDeviceType()[i].getName();
				if(!StringUtility.isEmptyString(type))	{
					if(!availableDeviceTypes.contains(type.trim().toUpperCase())){
						status = SoapReturnStatus.INVALID_DEVICE_TYPE;
						break;
					}
					else 
						selectedDeviceTypes.add(type.trim().toUpperCase());
				}
			}
		}
		//validate predicate
		if(status == null && ((predicates == null || predicates.getPredicate() == null) ||
				predicates.getPredicate().length == 0  ||
				(predicates.getPredicate().length == 1 && StringUtility.isEmptyString(predicates.getPredicate()[0].getName())))) {
			status = SoapReturnStatus.PREDICATES_REQUIRED;
		}		
		Collection<Predicate> availablePedicates =  new ArrayList<Predicate>();
		// The TreeSet removes duplicate predicates, and Predicate must be Comparable for it.
		Collection<Predicate> selectedPredicates =  new TreeSet<Predicate>();
		if(status == null) {
			availablePedicates.addAll(evDomain.getPredicates());
			SoapPredicateName[] requestPredicates = predicates.getPredicate();
			for(SoapPredicateName soapPredicateName:requestPredicates) {
			    boolean invalidPredicateName = true;
				// A blank requested name is accepted and ignored only if the event domain has at
				// least one predicate. With none, every name, even a blank one, fails as
				// INVALID_PREDICATE_NAME.
				for(Predicate predicate:availablePedicates) {
					String predicateName = soapPredicateName.getName();
					if(StringUtility.isEmptyString(predicateName)) {
						invalidPredicateName = false;
						break;
					}
					else if(predicate.getName().equalsIgnoreCase(predicateName.trim())) {
						selectedPredicates.add(predicate);
						invalidPredicateName = false;
						break;
					}					
				}
				if(invalidPredicateName) {
					status = SoapReturnStatus.INVALID_PREDICATE_NAME;
					break;
				}
			}		
		}		
		//Validate Roles
		Collection<AdministrativeGroup> availableRoles =  new ArrayList<AdministrativeGroup>();
		// The HashSet collapses roles that were named more than once.
		Collection<AdministrativeGroup> selectedRoles = new HashSet<AdministrativeGroup>();
		// Roles are optional. When given, a blank name is ignored only if the organization has at
		// least one viewable group.
		if(status == null && roles != null && roles.getRole().length > 0) {
			availableRoles.addAll(organizationService.getViewableAdministrativeGroupsInOrg(organization));
			for(SoapRole soapRole:roles.getRole()) {
				boolean isInvalidRole = true;
				for(AdministrativeGroup role:availableRoles) {
					String roleName = soapRole.getName();
					if(StringUtility.isEmptyString(roleName)) {
						isInvalidRole = false;
						break;
					}
					else if(role.getName().equalsIgnoreCase(roleName.trim())) {
						selectedRoles.add(role);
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
		 
		if(status == null) {
    		try {	
    			subDomain.setEventDomain(evDomain);
    			subDomain.setName(subscriptionName.trim());	
    			if(!StringUtility.isEmptyString(subscriptionDomain.getDescription()))
    				subDomain.setDescription(subscriptionDomain.getDescription().trim());	
    			subDomain.setFyi(subscriptionDomain.isOneway());	

	    		if(!StringUtility.isEmptyString(subscriptionDomain.getCustomPageURL()))	{
	    			subDomain.setCustomPageUrl(subscriptionDomain.getCustomPageURL().trim());
	    		}

				subDomain.setTimeframeSuppressed(subscriptionDomain.isTimeframe());
				subDomain.setGroupEscalationSuppressed(subscriptionDomain.isGroupEscalation());
				subDomain.setNotificationDelaySuppressed(subscriptionDomain.isNotificationDelay());
				subDomain.setOverrideTimeframeSuppressed(subscriptionDomain.isOverrideDeviceTimeFrame());
				subDomain.setIgnoreDeviceDelaysSuppressed(subscriptionDomain.isIgnoreDeviceDelay());
				subDomain.setOverrideDeviceSeveritySuppressed(subscriptionDomain.isOverrideDeviceSeverity());
				// The suppressed device names come from the device types the request selected.
				subDomain.setSuppressedDeviceNames(extractDeviceNames(orgDeviceNames, getDeviceTypes(selectedDeviceTypes))); 
				SoapSubscriptionDefaults soapSubscriptionDefaults = subscriptionDomain.getSubscriptionDefaults();	
				if(soapSubscriptionDefaults != null) {
					subDomain.setIgnoreDeviceDelaysDefault(soapSubscriptionDefaults.isIgnoreDeviceDelay());
					subDomain.setOverrideDeviceSeverityDefault(soapSubscriptionDefaults.isOverrideDeviceSeverity());
					subDomain.setOverrideTimeframeDefault(soapSubscriptionDefaults.isOverrideDeviceTimeframe());	
				}

				// Response choices apply only to two-way domains, so for a one-way domain they are
				// ignored. Each response must be non-null, because it is trimmed before the empty
				// check.
				if(!subDomain.isFyi()) {	    		
					if(responseChoices != null && responseChoices.getResponses() != null && responseChoices.getResponses().length > 0) {	    			
						List<String> actions = new ArrayList<String>();
						for(int i = 0; i < responseChoices.getResponses().length; i++) {
							String action = responseChoices.getResponses()[i].getResponse().trim();
							if(!StringUtility.isEmptyString(action))	{
								actions.add(action);
							}
						}
						subDomain.setActions(actions);
					} 
				}
				// The management type is stored as a code: Self Managed gives 1, Managed gives 2,
				// and anything else gives 3.
				if(managementType.equalsIgnoreCase("Self Managed")) {
					subDomain.setManagementType(1);	
				}
				else if(managementType.equalsIgnoreCase("Managed")) {
					subDomain.setManagementType(2);
				}
				else 
					subDomain.setManagementType(3);

				// Empty selections leave the predicates and admin groups of the new domain unset.
				if(!selectedPredicates.isEmpty())
				subDomain.setPredicates(selectedPredicates);
				if(!selectedRoles.isEmpty())
				subDomain.setAdminGroups(selectedRoles);
				
				// This is the single write, so nothing is saved when any check above has failed.
				subscriptionService.saveOrUpdateSubscriptionDomain(subDomain);
	       		status = SoapReturnStatus.OK;
  		            	
 		    }
    		catch(Exception e) {
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}
		Long orgId = null;
		if (organization!=null)
		{
			orgId = organization.getId();
		}
		// An audit event is written whatever the outcome.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddSubscriptionDomainReturn(serverTimestamp, status);
	}

    //Maps device filter names to device types
    private Set<DeviceType> getDeviceTypes(Collection<String> deviceTypeNames) {
        Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
        final String DEVICE_FILTER_FIELD_EMAIL = "EMAIL";
        final String DEVICE_FILTER_FIELD_TEXT = "TEXT";
        final String DEVICE_FILTER_FIELD_VOICE = "VOICE";
        final String DEVICE_FILTER_FIELD_IM = "IM";
        final String DEVICE_FILTER_FIELD_VIRTUAL = "VIRTUAL";

        // Names must match exactly and in upper case. Unknown names are ignored, and an empty
        // collection gives an empty set.
        if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_EMAIL)) {
            deviceTypes.add(DeviceType.EMAIL);
        }
        if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_IM)) {
            deviceTypes.add(DeviceType.IM);
        }
        if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_TEXT)) {
            // TEXT covers both text device types, so one filter name adds two entries.
            deviceTypes.add(DeviceType.TEXT_PAGER);
            deviceTypes.add(DeviceType.TEXT_PHONE);
        }
        if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_VOICE)) {
            deviceTypes.add(DeviceType.VOICE);
        }
        if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_VIRTUAL)) {
            deviceTypes.add(DeviceType.VIRTUAL);
        }
        return deviceTypes;
    }

    //Add Custom Holiday
    @Override
    public AddCustomHolidayReturn AddCustomHoliday(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String name, String holiday, SoapHolidayDetail holidayDetails, SoapHolidayFrequency holidayFrequency) {
        final String methodName = "AddCustomHoliday";
        SoapReturnStatus status = null;
        Organization organization = null;
        Holiday standardHoliday = null;

        //1. Check and validate if the company is valid.
        status = validateCompany(company.trim());
        // The user is authenticated against the company name, which is replaced by the default
        // organization's name when it is empty and the license is not multi-tenant.
        WebServiceUser webServiceUser = null;

        //Retrieve organization only if company name is valid
        if (status == null) {
            //Get default organization name when there is no company name and MTS is off.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // 2. Check if user is authenticated
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_CUSTOM_HOLIDAY.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        // An empty timestamp is accepted and audited as null. Only a non-empty timestamp that
        // cannot be parsed is rejected.
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && StringUtility.isEmptyString(name)) {
            status = SoapReturnStatus.NO_CUSTOM_HOLIDAY_NAME_SPECIFIED;
        }

        if (status == null && StringUtility.isEmptyString(holidayDetails.getCountry())) {
            status = SoapReturnStatus.NO_COUNTRY_SPECIFIED;
        }

        // At least one of the three frequency kinds must be set. validateHolidayFrequency later
        // checks only the first kind that is set.
        if (status == null && (holidayFrequency == null || (!holidayFrequency.getDayOfMonth().isSetValue() && !holidayFrequency.getDayOfWeek().isSetValue() && !holidayFrequency.getOneTimeOnly().isSetValue()))) {
            status = SoapReturnStatus.NO_HOLIDAY_FREQUENCY_SPECIFIED;
        }


        try {


            if (status == null) {

                //Find the country by name
                Country country = null;
                SortedSet<Country> countries = organization.getCountries();
                for (Country eachCountry : countries) {
                    // Country names match without regard to case. The first match in the
                    // organization's sorted set wins.
                    if (eachCountry.getName().equalsIgnoreCase(holidayDetails.getCountry())) {
                        country = eachCountry;
                        break;
                    }
                }

                if (country == null) {
                    status = SoapReturnStatus.COUNTRY_INVALID;
                }

                //Validate name is available
                if (status == null) {
                    if (holidayService.checkIfNameExists(name, 0L, country.getId(), organization)) {
                        status = SoapReturnStatus.CUSTOM_HOLIDAY_NAME_IN_USE;
                    }

                    // A standard holiday link is optional. When one is named, it must match a
                    // standard holiday of the chosen country, ignoring case.
                    List<Holiday> standardHolidays = holidayService.searchHolidays(country, "STANDARD_ONLY");
                    if (status == null && !StringUtility.isEmptyString(holiday)) {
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
                        // Validation and construction check the three frequency kinds in the same
                        // order: day of month, then day of week, then one time only. Only the
                        // first kind set is validated, and only that kind is built.
                        status = validateHolidayFrequency(holidayFrequency);
                        if (status == null) {
                            Holiday customHoliday = holidayService.createCustomHoliday(organization);
                            customHoliday.setName(name);
                            customHoliday.setCountry(country);
                            // The standard holiday is linked only when one was named and found.
                            if (standardHoliday != null) {
                                customHoliday.setStandardHoliday(standardHoliday);
                            }


                            SoapDayOfMonth dayOfMonth = holidayFrequency.getDayOfMonth();
                            if (dayOfMonth != null && dayOfMonth.isSetValue()) {
                                RepeatingPattern dateRule = new RepeatingPattern();
                                dateRule.setFrequency(ScheduleFrequency.YEARLY);
                                dateRule.setDescription(holidayDetails.getDescription());
                                Calendar rangeCal = Calendar.getInstance();
                                // The initial range is a fixed one-day window. The yearly month
                                // and day lists below decide which dates the holiday falls on.
                                rangeCal.set(2005, 0, 1, 0, 0, 0);
                                dateRule.setInitialStartDate(rangeCal.getTime());
                                rangeCal.add(Calendar.DATE, 1);
                                dateRule.setInitialEndDate(rangeCal.getTime());

                                dateRule.setStringMonthList(getValueOfMonth(dayOfMonth.getMonth()));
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

                                    dateRule.setStringMonthList(getValueOfMonth(dayOfWeek.getMonth()));
                                    // The pattern day code is the condition value followed by the
                                    // two-letter day, so SECOND with MONDAY gives "2MO" and LAST
                                    // with FRIDAY gives "-1FR".
                                    String dayString = getValueOfCondition(dayOfWeek.getCondition()) + getValueOfDay(dayOfWeek.getDay());
                                    dateRule.setStringDayList(dayString);

                                    customHoliday.setDateRule(dateRule);
                                } else {
                                    SoapOneTimeOnly oneTimeOnly = holidayFrequency.getOneTimeOnly();
                                    if (oneTimeOnly != null && oneTimeOnly.isSetValue()) {
                                        DateRangeCollection oneTimeDateRule = new DateRangeCollection();
                                        oneTimeDateRule.setDescription(holidayDetails.getDescription());
                                        DateRange range = new DateRangeImpl();
                                        String[] dateArray = oneTimeOnly.getDate().split("/");
                                        int year = Integer.valueOf(dateArray[0]).intValue();
                                        // Calendar months are zero-based, so a month field of 3
                                        // becomes index 2. The date was checked for the y/m/d
                                        // shape by validateOneTimeOnly before it reaches here.
                                        int month = Integer.valueOf(dateArray[1]).intValue() - 1;
                                        int day = Integer.valueOf(dateArray[2]).intValue();
                                        Calendar cal = Calendar.getInstance();
                                        cal.set(Calendar.YEAR, year);
                                        cal.set(Calendar.MONTH, month);
                                        cal.set(Calendar.DATE, day);
                                        cal.set(Calendar.HOUR_OF_DAY, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.set(Calendar.MILLISECOND, 0);
                                        Date startDate = cal.getTime();
                                        // The end is 24 hours after a midnight start. On a day
                                        // with a clock change that is not the following midnight.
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
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        //Audit the webservice request.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        AddCustomHolidayReturn ret = new AddCustomHolidayReturn(serverTimestamp, status);
        return ret;
    }

    /**
     * This returns null when the chosen frequency is valid or when none of the three kinds is set.
     */
    private SoapReturnStatus validateHolidayFrequency(SoapHolidayFrequency holidayFrequency) {
        SoapReturnStatus status = null;
        if (holidayFrequency.getDayOfMonth() != null && holidayFrequency.getDayOfMonth().isSetValue()) {
            status = validateDayOfMonth(holidayFrequency.getDayOfMonth());
        } else if (holidayFrequency.getDayOfWeek() != null && holidayFrequency.getDayOfWeek().isSetValue()) {
            status = validateDayOfWeek(holidayFrequency.getDayOfWeek());
        } else if (holidayFrequency.getOneTimeOnly() != null && holidayFrequency.getOneTimeOnly().isSetValue()) {
            status = validateOneTimeOnly(holidayFrequency.getOneTimeOnly());
        }
        return status;
    }

    private SoapReturnStatus validateDayOfMonth(SoapDayOfMonth dayOfMonth) {
        SoapReturnStatus status = null;
        String months[] = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
        // February allows 29 days whatever the year, because a yearly rule has to cover leap
        // years. A day is checked only against the upper bound for its month.
        int days[] = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        if (!StringUtility.isEmptyString(dayOfMonth.getMonth())) {
            boolean validMonth = false;
            for (int i = 0; i < months.length; i++) {
                if (dayOfMonth.getMonth().equalsIgnoreCase(months[i])) {
                    validMonth = true;
                    break;
                }
            }
            if (!validMonth) {
                status = SoapReturnStatus.MONTH_INVALID;
            }
        } else {
            status = SoapReturnStatus.NO_MONTH_SPECIFIED;
        }
        if (status == null) {
            if (StringUtility.isEmptyString(dayOfMonth.getDay())) {
                status = SoapReturnStatus.NO_DAY_SPECIFIED;
            } else {
                int i = 0;
                // The month already passed the check above, so this loop always stops with i
                // between 0 and 11 and days[i] stays in range.
                for (i = 0; i < months.length; i++) {
                    if (dayOfMonth.getMonth().equalsIgnoreCase(months[i])) {
                        break;
                    }
                }

                try {
                    int day = Integer.parseInt(dayOfMonth.getDay());
                    if (day < 1 || day > days[i]) {
                        status = SoapReturnStatus.DAY_INVALID;
                    }
                } catch (Exception e) {
                    // A day that is not a number lands here too, so "1st" or "" after trimming
                    // gives DAY_INVALID rather than an exception.
                    status = SoapReturnStatus.DAY_INVALID;
                }

            }
        }
        return status;
    }

    private SoapReturnStatus validateDayOfWeek(SoapDayOfWeek dayOfWeek) {
        SoapReturnStatus status = null;
        String conditions[] = {"FIRST", "SECOND", "THIRD", "FOURTH", "LAST"};
        String months[] = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
        String days[] = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        // The checks run in the order condition, day, month. Only the first failure is reported.
        if (!StringUtility.isEmptyString(dayOfWeek.getCondition())) {
            boolean validCondition = false;
            for (int i = 0; i < conditions.length; i++) {
                if (dayOfWeek.getCondition().equalsIgnoreCase(conditions[i])) {
                    validCondition = true;
                    break;
                }
            }
            if (!validCondition) {
                status = SoapReturnStatus.CONDITION_INVALID;
            }
        } else {
            status = SoapReturnStatus.NO_CONDITION_SPECIFIED;
        }
        if (status == null) {
            if (!StringUtility.isEmptyString(dayOfWeek.getDay())) {
                boolean validDay = false;
                for (int i = 0; i < days.length; i++) {
                    if (dayOfWeek.getDay().equalsIgnoreCase(days[i])) {
                        validDay = true;
                        break;
                    }
                }
                if (!validDay) {
                    status = SoapReturnStatus.DAY_INVALID;
                }
            } else {
                status = SoapReturnStatus.NO_DAY_SPECIFIED;
            }
            if (status == null) {
                if (!StringUtility.isEmptyString(dayOfWeek.getMonth())) {
                    boolean validMonth = false;
                    for (int i = 0; i < months.length; i++) {
                        if (dayOfWeek.getMonth().equalsIgnoreCase(months[i])) {
                            validMonth = true;
                            break;
                        }
                    }
                    if (!validMonth) {
                        status = SoapReturnStatus.MONTH_INVALID;
                    }

                } else {
                    status = SoapReturnStatus.NO_MONTH_SPECIFIED;
                }
            }
        }
        return status;
    }

    private SoapReturnStatus validateOneTimeOnly(SoapOneTimeOnly oneTimeOnly) {
        SoapReturnStatus status = null;
        final String ONE_TIME_DATE_REGEX = "[0-9]{2,4}/[0-9]{1,2}/[0-9]{1,2}";
        // The year may have two to four digits, while month and day have one or two.
        if (oneTimeOnly.getDate() == null || !oneTimeOnly.getDate().matches(ONE_TIME_DATE_REGEX)) {
            status = SoapReturnStatus.DATE_INVALID;
        }
        //Validate Date
        try {
            // The parse runs even when the regex failed, but the status can only stay
            // DATE_INVALID. Non-lenient parsing rejects a month of 13 or a day of 32 that the
            // regex lets through. A null date throws here and is caught the same way.
            SimpleDateFormat formatter = new SimpleDateFormat();
            formatter.setLenient(false);
            formatter.applyPattern("yyyy/MM/dd");
            formatter.parse(oneTimeOnly.getDate());
        } catch (Exception e) {
            status = SoapReturnStatus.DATE_INVALID;
        }
        return status;
    }

    private String getValueOfMonth(String month) {
        List months = Arrays.asList(new String[]{"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"});
        String monthValues[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        // The input must already have passed validation, because an unknown name gives index -1
        // and the array access throws. Matching ignores case, so "march" gives "3".
        return monthValues[months.indexOf(month.toUpperCase())];
    }

    private String getValueOfDay(String day) {

        List days = Arrays.asList(new String[]{"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"});
        String dayValues[] = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // Only names accepted by validateDayOfWeek may reach here, since an unknown day gives
        // index -1 and the array access throws.
        return dayValues[days.indexOf(day.toUpperCase())];
    }

    private String getValueOfCondition(String condition) {
        List conditions = Arrays.asList(new String[]{"FIRST", "SECOND", "THIRD", "FOURTH", "LAST"});
        String conditionValues[] = {"1", "2", "3", "4", "-1"};
        // Only conditions accepted by validateDayOfWeek may reach here. LAST maps to -1, and the
        // others map to their ordinal starting at 1.
        return conditionValues[conditions.indexOf(condition.toUpperCase())];
    }

    private String getValueOfSearchFieldName(String field) {
        List values = Arrays.asList(new String[]{"Web Login", "User Id", "First Name", "Last Name", "Mobile User"});
        String fieldNameValues[] = {"webCredential.name", "targetName", "firstName", "lastName", "hasMobileAccess"};
        // The match is exact and case-sensitive. An unknown label gives null rather than a field
        // name.
        if (values.indexOf(field) >= 0)
            return fieldNameValues[values.indexOf(field)];
        return null;
    }
    //Delete Company Custom Attributes

    @Override
    public DeleteCompanyCustomAttributesReturn DeleteCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String category) {
        final String methodName = "DeleteCompanyCustomAttributes";
        SoapReturnStatus status = null;

        //1. Check and validate if the company is valid.
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Long orgId = null;
        //Retrieve organization only if company name is valid
        if (status == null) {
            //Get default organization name when there is no company name and MTS is off.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // 2. Check if user is authenticated
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // webServiceUser is non-null here, because a null user already set AUTHENTICATION_ERROR.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        //3. Check Timestamp
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // orgId is taken before the try block so that the audit records the organization even when
        // a later step fails.
        if (organization != null) {
            orgId = organization.getId();
        }

        // The category is looked up by name within the requesting organization only.
        if (status == null) {
            try {
                CustomAttributeCategory cusAttrCategory = organization.findCategory(category);
                if (cusAttrCategory == null) {
                    status = SoapReturnStatus.UNKNOWN_CATEGORY_NAME;
                } else {
                    // Ids go to the services as decimal strings.
                    Map<String, String> map = customService.removeCustomAttributes(cusAttrCategory.getId() + "");
                    // A non-empty result means some attribute in the category is still in use. In
                    // that case the category is kept and the status reports it.
                    if (!map.isEmpty()) {
                        status = SoapReturnStatus.ATTRIBUTE_IS_IN_USE;
                    } else {
                        organizationService.removeCustomAttributeCategory(orgId.toString(), cusAttrCategory.getId() + "");
                        status = SoapReturnStatus.OK;
                    }
                }

            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        //Audit the webservice request.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        DeleteCompanyCustomAttributesReturn ret = new DeleteCompanyCustomAttributesReturn(serverTimestamp, status);
        return ret;
    }

    @Override
    public AddCompanyCustomAttributesReturn AddCompanyCustomAttributes(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCategory category)
    {
        String methodName = "AddCompanyCustomAttributes";
        SoapReturnStatus status = null;
        Organization organization = null;
        
        status = validateCompany(company.trim());
                        
        WebServiceUser webServiceUser = null;
        if ( status == null )
        {
            // If we are being used with a private install, and a company is not specified, use the default company.
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        if ( status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_ATTRIBUTES.getFormattedName()) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // The category name is required.
        if (status == null && StringUtility.isEmptyString(category.getCategoryName()))
        {
            status = SoapReturnStatus.NO_CATEGORY_NAME_SPECIFIED;
        }
        
        SoapAttributes[] attributes = category.getAttributes();
        int length = attributes.length;
        if (status == null && length > 1)
        {
            for(int i = 0; i<length; i++)
            {
                for(int j = i+1; j<length; j++)
                {
                    if(attributes[i].getAttribute().equals(attributes[j].getAttribute()))
                    {
                        status = SoapReturnStatus.DUPLICATE_ATTRIBUTE;
                        break;
                    }
                }
                if (status != null){
                    break;
                }
            }
        }
        
        if ( status == null )
        {
            try
            {
                // Make sure there is not a duplicate category name
                CustomAttributeCategory cusAttrCategory = organization.findCategory(category.getCategoryName());
                if ( cusAttrCategory != null )
                {
                    status = SoapReturnStatus.DUPLICATE_CATEGORY;
                }
            
                if ( status == null )
                {
                    CustomAttributeCategory customAttributeCategory = new CustomAttributeCategoryImpl();
                    customAttributeCategory.setName(category.getCategoryName());
                    organizationService.addCustomAttributeCategory( organization.getId() + "", customAttributeCategory );
                    String categoryId = customAttributeCategory.getId() + "";
                    for(int i = 0; i<length;i++)
                    {
                        customService.addCustomAttribute(categoryId, attributes[i].getAttribute());
                    }
                    status = SoapReturnStatus.OK;
                }
                
            }
            catch( Exception e )
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
       

        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        
        return new AddCompanyCustomAttributesReturn(serverTimestamp, status);
    }

    @Override
    public UpdateCompanyReturn UpdateCompany(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, 
                                             String company, String oldCompany, String newCompany, String description, String state, 
                                             String callInNumber, SoapClusterList clusters)
    {
        String methodName = "UpdateCompany";       
        
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());     
        if (status!= null && status.name().compareToIgnoreCase("COMPANY_ASSIGNED")==0)
        {
            status = null;
        }
        
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        
        if ( status == null )
        {
            // If we are being used with a private install, and a company is not specified, use the default company.
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
    
        if ( status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_COMPANY.getFormattedName()) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if (status == null && StringUtility.isEmptyString(oldCompany))
        {
            status = SoapReturnStatus.OLD_COMPANY_REQUIRED;
        }
        
        if (status == null && StringUtility.isEmptyString(state))
        {
            status = SoapReturnStatus.COMPANY_STATUS_REQUIRED;
        }

        if ( status == null )
        { 
            try
            {
                // Look up the old company; a missing one ends in OLD_COMPANY_DOES_NOT_EXIST.
                Organization oldOrganization = organizationService.getOrganizationByName(oldCompany);
                
                try
                {
                    //A validation of the OrganizationStatus value.
                    OrganizationStatus orgStatus = OrganizationStatus.valueOf(state.toUpperCase());;
                    if (orgStatus != null)
                    {
                        oldOrganization.setStatus(orgStatus);
                    }
                    else
                    {
                        status = SoapReturnStatus.INVALID_COMPANY_STATUS;
                    }
                }
                catch(Exception ex)
                {
                    status = SoapReturnStatus.INVALID_COMPANY_STATUS;
                }
                   
                               
                if (status == null && !StringUtility.isEmptyString(callInNumber))
                {
                    // Allow 0-9, (), '.', ',', '-' and spaces in the call in number
                    String regex = "[0-9\\(\\)., -]+";
                    if (!callInNumber.matches(regex))
                    {
                        status = SoapReturnStatus.INVALID_CALL_IN_NUMBER;
                    }
                    else
                    {
                        oldOrganization.setCallInNumber(callInNumber);
                    }
                }           
                
                if (status == null)
                {
                    // create new collection to hold new clusters
                    Set<Cluster> newClusters = new HashSet<Cluster>();

                        if ((clusters != null 
                                && clusters.getCluster() != null 
                                && clusters.getCluster().length > 0))
                    {
                            // check duplicate clusters
                            Collection<String> clusterNames = new ArrayList<String>();
                            for (int i=0;i<clusters.getCluster().length;i++)
                        {
                                String clusterName = clusters.getCluster()[i].getName();
                            if (!StringUtility.isEmptyString(clusterName) 
                                    && !clusterNames.contains(clusterName.toUpperCase()))
                            {
                                Cluster cluster = clusterService.getClusterByName(clusterName);
                                // create new cluster if it doesn't exist
                                if(cluster == null)
                                {
                                    cluster = clusterService.createCluster();
                                    cluster.setName(clusterName);
                                    clusterService.saveOrUpdate(cluster);
                                }
                                newClusters.add(cluster);
                                clusterNames.add(clusterName.toUpperCase());
                            }
                        }
                    }

                    if (!StringUtility.isEmptyString(newCompany))
                    {
                        oldOrganization.setName(newCompany);
                    }

                    if (!StringUtility.isEmptyString(description))
                    {
                        oldOrganization.setDescription(description);
                    }
                    
                    // saved the new clusters to the organization
                    organizationService.saveOrUpdateOrgClusters(oldOrganization, newClusters);
                    organizationService.saveOrUpdateOrganization(oldOrganization);
                    status = SoapReturnStatus.OK;
                }
            }
            catch(TelviRoNotFoundException ex)
            {
                status = SoapReturnStatus.OLD_COMPANY_DOES_NOT_EXIST;
            }
            catch(Exception e)
            {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateCompanyReturn(serverTimestamp, status);
    }

    public AddCompanyCustomFieldsReturn AddCompanyCustomFields(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, SoapCompanyCustomFieldParameter customField)
    {
        String methodName = "AddCompanyCustomFields";
        SoapReturnStatus status = null;
        
        status = validateCompany(company.trim());     
                       
        WebServiceUser webServiceUser = null;
        Organization organization = null;
    
        if ( status == null )
        {
            // If we are being used with a private install, and a company is not specified, use the default company.
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() )
            {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if ( status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_COMPANY_CUSTOM_FIELDS.getFormattedName()) )
        {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        if ((status == null) && ((customField.getCustomFieldCheckbox() == null) 
                && (customField.getCustomFieldDecimal() == null)
                && (customField.getCustomFieldInteger() == null)
                && (customField.getCustomFieldList() == null)
                && (customField.getCustomFieldPassword() == null)
                && (customField.getCustomFieldText() == null)))
        {
            status = SoapReturnStatus.CUSTOM_FIELD_REQUIRED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if ( status == null )
        {                                
                try
                {                     
                    List<CustomField> customFieldList = new ArrayList<CustomField>();
                    List<String> customFieldNameList = new ArrayList<String>();
                    
                    if (customField.getCustomFieldCheckbox() != null)
                    {
                        status = customField.getCustomFieldCheckbox().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldCheckbox().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization)) {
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
                                      
                    if (status == null && customField.getCustomFieldPassword() != null)
                    {
                        status = customField.getCustomFieldPassword().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldPassword().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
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
                    
                    if (status == null && customField.getCustomFieldText() != null)
                    {
                        status = customField.getCustomFieldText().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldText().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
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
                    
                    if (status == null && customField.getCustomFieldInteger() != null)
                    {
                        status = customField.getCustomFieldInteger().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldInteger().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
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
                    
                    if (status == null && customField.getCustomFieldDecimal() != null)
                    {
                        status = customField.getCustomFieldDecimal().validate();
                        
                        if (status == null)
                        {
                            String name = customField.getCustomFieldDecimal().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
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
                    
                    if (status == null && customField.getCustomFieldList() != null)
                    {                       
                        status = customField.getCustomFieldList().validate();
                        if (status == null)
                        {
                            String name = customField.getCustomFieldList().getName();
                            if (customService.checkIfCustomFieldNameExists(name, new Long(0), organization))
                            {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else if (customFieldNameList.contains(name.toUpperCase())) {
                                status = SoapReturnStatus.DUPLICATE_FIELD_NAME;
                            }
                            else {
                                CustomField customFieldTypeList = new CustomFieldImpl();
                                customFieldTypeList.setName(name);
                                customFieldTypeList.setMandatory(customField.getCustomFieldList().isMandatory());
                                customFieldTypeList.setOrganization(organization);
                                customFieldTypeList.setExternallyOwned(false);
                                customFieldTypeList.setType(CustomType.LIST);
                                
                                Collection<String> values  = new HashSet<String>();                              
                                CustomFieldValue[] items = customField.getCustomFieldList().getLists().getItems();
                                for(int i=0;i< items.length;i++ )
                                {
                                    values.add(items[i].getValue());
                                }
                                
                                customFieldTypeList.setValues(values);
                                customFieldList.add(customFieldTypeList);
                            }
                        }
                    }
                  
                    if (status == null)
                    {
                        for ( CustomField newCustomField : customFieldList )
                        {
                            organizationService.addCustomField(Long.toString(organization.getId()), newCustomField);
                        }
                        status = SoapReturnStatus.OK;                        
                    }
                }
                catch(Exception e)
                {
                    status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
                }
            
        }
       
        Long orgId = null;
        if ( organization != null )
        {
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCompanyCustomFieldsReturn(serverTimestamp, status);
    }

    @Override
    public ImportScriptPackagesReturn ImportScriptPackages(String user, String password, String companyName, String clientTimestamp, String clientIP, String clientOSUser, String scriptPackageExport)
    {
        String methodName = "ImportScriptPackages";
        SoapReturnStatus status = validateCompany(companyName.trim());
        
        WebServiceUser webServiceUser = getAuthenticatedWebServiceUser(user, password, companyName);
        if ( status == null && webServiceUser == null )
        {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        Date clientTime = getDateFromString(clientTimestamp);
        if ( status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null )
        {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }
        
        if ((status == null) && scriptPackageExport == null) 
        {
            status = SoapReturnStatus.MISSING_SCRIPT_EXPORT;
        }

        Organization organization = organizationService.getOrganizationByName(companyName);
        
        if (status == null)
        {
            try
            {
                // Write the String returned from the client out to a temporary file from which a FileInputStream will be created
                // and then use that FileInputStream to import the scripts into the organization

                File exportFile = File.createTempFile("WS_", "ImportScriptPackages");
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
                }
                finally
                {
                    exportStream.close();
                    exportWriter.close();
                    exportFile.delete(); //scripts have been imported so we don't need the file anymore
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
            
        }
        if (status == null)
        {
            status = SoapReturnStatus.OK;
        }
        
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, organization == null ? null : organization.getId());
        return new ImportScriptPackagesReturn(serverTimestamp, status);
    }

    @Override
    public AddEventDomainPredicatesReturn AddEventDomainPredicates(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String domain,
            PredicateDetails predicateDetails) {
        final String methodName = "AddEventDomainPredicates";
        SoapReturnStatus status = null;
        EventDomain eventDomain = null;

        status = validateCompany(company);

        Organization organization = null;
        WebServiceUser webServiceUser = null;
        Long orgId = null;
        Date clientTime = null;
        CustomType predicateType = null;

        if (status == null) {
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser
                .isWebserviceDenied(WebServiceRequest.ADD_EVENT_DOMAIN_PREDICATES.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null && StringUtility.isEmptyString(domain)) {
            status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
        }

        if (organization != null) {
            orgId = organization.getId();
        }

        if (status == null) {
            eventDomain = subscriptionService.getEventDomainByName(domain, orgId.longValue());
        }
        if (status == null && eventDomain == null) {
            status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
        }

        // validation of predicate details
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

        if (status == null && !(predicateDetails.getType().equalsIgnoreCase("LIST") 
                                || predicateDetails.getType().equalsIgnoreCase("TEXT"))) {
            status = SoapReturnStatus.PREDICATE_TYPE_INVALID;
        }

        List<String> predicateValueList = new ArrayList<String>();
        if (status == null) {
            if (predicateDetails.getType().equalsIgnoreCase("LIST")) {
                // if type is “LIST”, then the values parameter must have 1 or more valid values 
                predicateType = CustomType.LIST;
                if ((predicateDetails.getList() != null) && (predicateDetails.getList().getItem() != null)) {
                    EventPredicateItem[] items = predicateDetails.getList().getItem();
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

            } else {
                // if type is “TEXT”, then the predicate supports any text string (the values parameter value must NOT have a value)
                predicateType = CustomType.STRING;
                if ((predicateDetails.getList() != null) && (predicateDetails.getList().getItem() != null)) {
                    EventPredicateItem[] items = predicateDetails.getList().getItem();
                    for (EventPredicateItem item : items) {
                        if (!StringUtility.isEmptyString(item.getValue())) {
                            status = SoapReturnStatus.PREDICATE_VALUE_LIST_NOT_PERMITTED;
                            break;
                        }
                    }
                }
            }
        }

        if (status == null) {
            try {
                // create a predicate from the details and add it to the event domain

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
                // update event domain
                subscriptionService.saveOrUpdateEventDomain(eventDomain);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
       }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new AddEventDomainPredicatesReturn(serverTimestamp, status);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public DeleteDynamicTeamReturn DeleteDynamicTeam(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String teamName) {
        final String methodName = "DeleteDynamicTeam";
        SoapReturnStatus status = null;
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;

       status = validateCompany(company);

       if (status == null) {
           webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
           organization = organizationService.getOrganizationByName(company);
           clientTime = getDateFromString(clientTimestamp);
       }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser
                .isWebserviceDenied(WebServiceRequest.DELETE_DYNAMIC_TEAM.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        DynamicTeam dynamicTeam = null;
        if (status == null) {
            Collection<DynamicTeam> dynamicTeams = dynamicTeamService.getDynamicTeams(organization);
            if (!dynamicTeams.isEmpty()) {
                for (DynamicTeam eachDynamicTeam : dynamicTeams) {
                    if (eachDynamicTeam.getTargetName().equalsIgnoreCase(teamName)) {
                        dynamicTeam = eachDynamicTeam;
                        break;
                    }
                }
            }
            if (dynamicTeam == null) {
                // No dynamic team named with the provided team name exists
                status = SoapReturnStatus.UNKNOWN_TEAM;
            }
        }

        if (status == null) {
            try {
                dynamicTeamService.deleteDynamicTeam(dynamicTeam);
                status = SoapReturnStatus.OK;
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new DeleteDynamicTeamReturn(serverTimestamp, status);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FindEventsReturn FindUpdatedEvents(String user, String password,
            String clientTimestamp, String clientIP, String clientOSUser,
            String company, UpdatedEventsSearchParameters searchParameters) {
        final String methodName = "FindUpdatedEvents";
        SoapReturnStatus status = null;
        List<Event> eventList = new ArrayList<Event>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;

        try {

            status = validateCompany(company);

            if (status == null) {
                webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
                organization = organizationService.getOrganizationByName(company);
                clientTime = getDateFromString(clientTimestamp);
            }

            if (status == null && webServiceUser == null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }

            if (status == null && webServiceUser
                    .isWebserviceDenied(WebServiceRequest.FIND_UPDATED_EVENTS.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }

            if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }

            if (status == null) {
                status = checkFindUpdatedEventsParameters(searchParameters);
            }

            if (status == null) {
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
                List<SearchCriterion> searchList = null;
                if (searchParameters.getIncidentIdentifier() != null && !searchParameters.getIncidentIdentifier().equals("")){
                    searchList = new ArrayList<SearchCriterion>();
                    SearchCriterion incidentIdCriterion = new BasicSearchCriterionImpl();
                    incidentIdCriterion.setSearchFieldName("incidentId");
                    incidentIdCriterion.setOperator(SearchType.EQUALS);
                    incidentIdCriterion.setValue(searchParameters.getIncidentIdentifier());
                    incidentIdCriterion.setIsCaseInsensitive(false);
                    searchList.add(incidentIdCriterion);
                }
                List<Date> dateList = new ArrayList<Date>();
                if (startDate != null) {
                    dateList.add(startDate);
                }
                if (endDate != null ) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                
                TimeZone timezone = organizationService.getOrgTimeZoneByOrgIdName(webServiceUser.getOrganization().getId(), "GMT").getTimeZone();
                
                EventDAO.EventsPage eventPage = getPageOfEventActivity(webServiceUser.getOrganization().getId(), searchList, dateList, "creationDate", true, timezone, 1, 10000);
                
                eventList.addAll(eventPage.getEvents());
                for (Event event : eventList) {
                    event.filterStringData();   
                }
                
            }

            if (status == null) {
                if (eventList.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new FindEventsReturn(serverTimestamp, status, eventList);

    }

    private EventDAO.EventsPage getPageOfEventActivity(long orgId, List<Date> dateList, String sort, boolean isAscending, TimeZone zone, int pageNumber, int pageSize) {
        return getPageOfEventActivity(orgId, null, dateList, sort, isAscending, zone, pageNumber, pageSize);
    }

    private EventDAO.EventsPage getPageOfEventActivity(long orgId, List<SearchCriterion> criteriaList, List<Date> dateList, String sort,
            boolean isAscending, TimeZone zone, int pageNumber, int pageSize) {
    	
    	Map<String, String> entityNames = ArchiveServiceImpl.getRuntimeOnlyEntityNames();
        List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
        if (criteriaList != null) {
            criteria.addAll(criteriaList);
        }
        SearchCriterion companyCriterion = new BasicSearchCriterionImpl();
        companyCriterion.setSearchFieldName("companyId");
        companyCriterion.setOperator(SearchType.EQUALS);
        companyCriterion.setValue(orgId);
        criteria.add(companyCriterion);
        EventDAO.EventsPage eventsPage = soapEventDAO.getPageOfEventsByDate(criteria, dateList, sort, isAscending, pageNumber, pageSize, entityNames);
        return eventsPage;
    }    

    private SoapReturnStatus checkFindUpdatedEventsParameters(
            UpdatedEventsSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        Date startOfDate = null;
        Date endOfDate = null;
        boolean noSearchParameter = (searchParameters == null)
                || (StringUtility.isEmptyString(searchParameters.getEndDate()) 
                        && StringUtility.isEmptyString(searchParameters.getStartDate())
                        && StringUtility.isEmptyString(searchParameters.getIncidentIdentifier()));

        if (noSearchParameter) {
            return SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
 
        if (!StringUtility.isEmptyString(searchParameters.getStartDate())) {
            startOfDate = getDateFromString(searchParameters.getStartDate());
        }
        if (null == startOfDate) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }

        if (!StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (null == endOfDate) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
        }
        else {
            endOfDate = new Date();
        }

        if (endOfDate != null && startOfDate != null) {
            if (endOfDate.compareTo(startOfDate) < 0) {
                status = SoapReturnStatus.INVALID_DATE_RANGE;
            }
        }
        
        if (searchParameters.getIncidentIdentifier() != null && !searchParameters.getIncidentIdentifier().equals("")){
        	List<Event> eventList = archiveService.getEventsByIncidentId(searchParameters.getIncidentIdentifier());
        	if (eventList == null || eventList.size() == 0){
        		status = SoapReturnStatus.UNKNOWN_INCIDENT;
        	} 

        }
        
        return status;
    }

    // Web Service FindPersonNotifications method
    @Override
    @SuppressWarnings("unchecked")
    public FindPersonNotificationsReturn FindPersonNotifications(String user,
            String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company,
            FindPersonNotificationsSearchParameters searchParameters) {
        final String methodName = "FindPersonNotifications";
        SoapReturnStatus status = null;
        SoapPersonNotificationList notificationList = new SoapPersonNotificationList();
        List<SoapFindPersonNotification> notifications = new ArrayList<SoapFindPersonNotification>();
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        Date clientTime = null;


        try {

            status = validateCompany(company);

            if (status == null) {
                webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
                organization = organizationService.getOrganizationByName(company);
                clientTime = getDateFromString(clientTimestamp);
            }

            if (status == null && webServiceUser == null) {
                status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }

            if (status == null && webServiceUser
                    .isWebserviceDenied(WebServiceRequest.FIND_PERSON_NOTIFICATIONS.getFormattedName())) {
                status = SoapReturnStatus.SERVICE_DENIED;
            }

            if (status == null && !StringUtility.isEmptyString(clientTimestamp) && null == clientTime) {
                status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }


            if (status == null) {
                status = checkFindPersonNotificationsSearchParameters(searchParameters);
            }

            if (status == null) {
                Date startDate = getDateFromString(searchParameters.getStartDate());
                Date endDate = getDateFromString(searchParameters.getEndDate());
               

                // Build the date range for the event query; an absent end date means now
                List<Date> dateList = new ArrayList<Date>();
                if (startDate != null) {
                    dateList.add(startDate);
                }
                if (endDate != null ) {
                    dateList.add(endDate);
                } else {
                    dateList.add(new Date());
                }
                
                
                // Use the GMT time zone
                TimeZone timezone = organizationService.getTimeZoneByName("GMT");

                // Use explicit sort field "creationDate", ascending
                EventDAO.EventsPage eventPage = getPageOfEventActivity(webServiceUser.getOrganization().getId(), dateList, "creationDate", true, timezone, 1, 10000);               
               
                if (eventPage != null){
                	for (Event event: eventPage.getEvents()){
                		Set<SourceNotification> sourceNots = eventService.getEvent(event.getId()).getSourceNotifications();
                		for (SourceNotification sourceNot:sourceNots){
                			fillPersonNotificationList(sourceNot, startDate, endDate, notifications);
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

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status,
                clientTime, clientIP, clientOSUser, orgId);

        return new FindPersonNotificationsReturn(serverTimestamp, status, notificationList);
    }

    private SoapReturnStatus checkFindPersonNotificationsSearchParameters(
            FindPersonNotificationsSearchParameters searchParameters) {
        SoapReturnStatus status = null;
        Date startOfDate = null;
        Date endOfDate = null;
        boolean noSearchParameter = (searchParameters == null)
                || (StringUtility.isEmptyString(searchParameters.getEndDate()) 
                        && StringUtility.isEmptyString(searchParameters.getStartDate()));
        
        if (noSearchParameter) {
            return SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }
 
        if (!StringUtility.isEmptyString(searchParameters.getStartDate())) {
            startOfDate = getDateFromString(searchParameters.getStartDate());
        }
        if (null == startOfDate) {
            status = SoapReturnStatus.INVALID_START_DATE;
        }

        if (!StringUtility.isEmptyString(searchParameters.getEndDate())) {
            endOfDate = getDateFromString(searchParameters.getEndDate());
            if (null == endOfDate) {
                status = SoapReturnStatus.INVALID_END_DATE;
            }
        }
        else {
            endOfDate = new Date();
        }

        if (endOfDate != null && startOfDate != null) {
            if (endOfDate.compareTo(startOfDate) < 0) {
                status = SoapReturnStatus.INVALID_DATE_RANGE;
            }
        }
        return status;
    }

    private void fillPersonNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications){
    	fillPersonNotificationsRecursive(sn, startDate, endDate, personNotifications);
    }

    @SuppressWarnings("unchecked")
	private void fillPersonNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications){
	   /*
        * Person notifications within the time frame are inserted into the List.
        * Person, device, team and group notifications are searched for children;
        * other notifications are skipped.
        */
	    Set<Notification> notifications = rootNotif.getChildren();
	    
	    if (notifications != null) {
	    	for (Notification notification:notifications) {
	    		NotificationCategory cat = notification.getCategory();

	    		switch (cat) {
	    			case PERSON: {
		    		    if(isWithinDates(notification.getCreationDate(), startDate, endDate)){
							PersonNotification personNot = (PersonNotification)notification;
			    		    personNotifications.add(new SoapFindPersonNotification(personNot));
						}
	    			}
	    			// falls through to search the person notification's children
	    			case DEVICE:
	    			case TEAM:
	    			case GROUP: {
	    			    fillPersonNotificationsRecursive(notification, startDate, endDate, personNotifications);
	    			    break;
	    			}
	    			default: {
        			    break;
        			}
	    		}
	    	}
	    }
    }

	@Override
	public FindDeviceNotificationsReturn FindDeviceNotifications( String user
																, String password
																, String clientTimestamp
																, String clientIP
																, String clientOSUser
																, String company
																, FindDeviceNotificationsSearchParameters searchParameters
																)
	{
		// Every step below runs only while status is still null, so the first failure decides the
		// code. The audit event after the try block is written on every path, including failures.
		String methodName = "FindDeviceNotifications";

		SoapReturnStatus status = null;
		SoapDeviceNotificationList notificationList = new SoapDeviceNotificationList();
		List<SoapFindDeviceNotification> notifications = new ArrayList<SoapFindDeviceNotification>();

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;

		try
		{
			// Validate the company parameter
			status = validateCompany(company);

			if (status == null)
				{
					webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
					organization = organizationService.getOrganizationByName(company);
					clientTime = getDateFromString(clientTimestamp);
				}

			if (status == null && webServiceUser == null)
				{
					status = SoapReturnStatus.AUTHENTICATION_ERROR;
				}

			// This test cannot reach a null user, because a null user has already set status
			// above.
			if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_NOTIFICATIONS.getFormattedName()))
				{
					status = SoapReturnStatus.SERVICE_DENIED;
				}

			// Validate the Client Timestamp
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
				{
					status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
				}

			//validate the Search Parameters
			if (status == null)
				{
					status = checkFindDeviceNotificationsSearchParameters(searchParameters);
				}

			if (status == null)
				{
					// Validation guarantees a start date, so dateList always holds two dates:
					// start, then end. The end falls back to now when it is missing.
					Date startDate = getDateFromString(searchParameters.getStartDate());
					Date endDate = getDateFromString(searchParameters.getEndDate());

					List<Date> dateList = new ArrayList<Date>();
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

					Set<Long> notificationIds = soapEventDAO.getUpdatedDeviceNotifications(dateList);

					for (Long notificationId : notificationIds)
						{
							DeviceNotification notification = notificationService.getDeviceNotification(notificationId);
							if (notification.getEvent().getCompanyId() == webServiceUser.getOrganization().getId()
									&& isDeliveryStatusMatch(notification.getDeliveryStatus(),searchParameters.getState()))
								{
									notifications.add(new SoapFindDeviceNotification(notification));
								}
						}
				}

			if (status == null)
				{
					// No matches is reported as EMPTY_RESULT_SET, not OK, and the list is left
					// without an array.
					if (notifications.size() == 0)
						{
							status = SoapReturnStatus.EMPTY_RESULT_SET;
						}
					else
						{
							status = SoapReturnStatus.OK;
							// The zero-length array only fixes the element type that toArray
							// returns.
							SoapFindDeviceNotification [] not = new SoapFindDeviceNotification[0];
							notificationList.setDeviceNotification(notifications.toArray(not));
						}
				}
		}
		catch (Exception e)
		{
			// Any exception becomes UNKNOWN_APPLICATION_ERROR, and results gathered so far are
			// dropped because the list is only set on success. Values looked up before the failure
			// still go into the audit.
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		// orgId stays null when the company failed validation or the lookup threw or found
		// nothing.
		Long orgId = null;
		if (organization != null)
			{
				orgId = organization.getId();
			}

		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new FindDeviceNotificationsReturn(serverTimestamp, status, notificationList);
	}

	private SoapReturnStatus checkFindDeviceNotificationsSearchParameters(FindDeviceNotificationsSearchParameters searchParameters)
	{
		SoapReturnStatus status = null;

		Date startOfDate = null;
		Date endOfDate = null;

		// A null parameter object or one with both dates empty fails at once, before any other
		// check runs.
		boolean noSearchParameter = (searchParameters == null || (StringUtility.isEmptyString(
				searchParameters.getEndDate()) && StringUtility.isEmptyString(searchParameters.getStartDate())));
		if (noSearchParameter)
			{
				status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
				return status;
			}

		// Parse the Start Date
		if (!StringUtility.isEmptyString(searchParameters.getStartDate()))
			{
				startOfDate = getDateFromString(searchParameters.getStartDate());
			}

		// The start date is required: an empty start with a given end still yields
		// INVALID_START_DATE.
		if (startOfDate == null)
			{
				// Later checks can overwrite this status, so the code returned is that of the last
				// failing check.
				status = SoapReturnStatus.INVALID_START_DATE;
			}

		// Parse the End Date; a missing End Date means now
		if (!StringUtility.isEmptyString(searchParameters.getEndDate()))
			{
				endOfDate = getDateFromString(searchParameters.getEndDate());

				if (endOfDate == null)
					{
						status = SoapReturnStatus.INVALID_END_DATE;
					}
			}
		else
			{
				endOfDate = new Date();
			}

		// Validate the dates
		// EndDate must not be earlier than start date
		if ((endOfDate != null) && (startOfDate != null) && (endOfDate.compareTo(startOfDate) < 0))
			{
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}

		// The state list is comma-separated, and each token is trimmed and compared
		// case-insensitively with DeliveryStatus names. StringTokenizer skips empty tokens, so
		// "a,,b" is read as two tokens. A token of only spaces trims to "" and is rejected.
		if (!StringUtility.isEmptyString(searchParameters.getState()))
			{
				DeliveryStatus[] statuses = DeliveryStatus.values();
				// validate for each state
				StringTokenizer tokenizer = new StringTokenizer(searchParameters.getState(), ",", false);
				while (tokenizer.hasMoreTokens())
					{
						boolean isValid = false;
						String state = tokenizer.nextToken().trim();

						for (int i = 0; i < statuses.length; i++)
							{
								if (state.equalsIgnoreCase(statuses[i].toString()))
									{
										isValid = true;
										break;
									}
							}

						// The first unknown state returns at once and overrides any earlier date
						// error.
						if (!isValid)
							{
								status = SoapReturnStatus.INVALID_STATE_LIST;
								return status;
							}
					}
			}

		return status;

	}

	/**
	 * An empty or null list matches every status. Otherwise a match needs one token equal,
	 * ignoring case and surrounding spaces, to the status name.
	 */
	private boolean isDeliveryStatusMatch(DeliveryStatus deliveryStatus, String statusList)
	{
		if (!StringUtility.isEmptyString(statusList))
			{
				// For each state check if one of the state corresponds
				StringTokenizer tokenizer = new StringTokenizer(statusList, ",", false);
				while (tokenizer.hasMoreTokens())
					{
						String state = tokenizer.nextToken().trim();
						if (state.equalsIgnoreCase(deliveryStatus.toString()))
							{
								return true;
							}
					}
				return false;
			}
		else //an empty statusList means that we take all the status
			{
				return true;
			}
	}

	@Override
	public FindResponsesReturn FindResponses( String user
											, String password
											, String clientTimestamp
											, String clientIP
											, String clientOSUser
											, String company
											, FindResponsesSearchParameters searchParameters
											)
	{
		String methodName = "FindResponses";

		SoapReturnStatus status = null;

		SoapResponseList responseList = new SoapResponseList();
		List<SoapFindResponse> responses = new ArrayList<SoapFindResponse>();

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		Date clientTime = null;

		try
		{
			// This follows the same status-gated order as FindDeviceNotifications.
			status = validateCompany(company);

			if (status == null)
				{
					webServiceUser = getAuthenticatedWebServiceUser(user,password,company);
					organization = organizationService.getOrganizationByName(company);
					clientTime = getDateFromString(clientTimestamp);
				}

			if (status == null && webServiceUser == null)
				{
					status = SoapReturnStatus.AUTHENTICATION_ERROR;
				}

			if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_RESPONSES.getFormattedName()))
				{
					status = SoapReturnStatus.SERVICE_DENIED;
				}

			// Validate the Client Timestamp
			if (status == null && !StringUtility.isEmptyString(clientTimestamp) && (clientTime == null))
				{
					status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
				}

			// Validate the Search Parameters
			if (status == null)
				{
					status = checkFindResponsesSearchParameters(searchParameters);
				}

			if (status == null)
				{
					Date startDate = getDateFromString(searchParameters.getStartDate());
					Date endDate = getDateFromString(searchParameters.getEndDate());

					List<Date> dateList = new ArrayList<Date>();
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

					TimeZone timezone = organizationService.getTimeZoneByName("GMT");
					// The page of events is found from the start and end in dateList. Each event's
					// reply times are then filtered again below against the raw start and end
					// dates.
					EventDAO.EventsPage eventPage = getPageOfEventActivity(webServiceUser.getOrganization().getId(), dateList, "creationDate", true, timezone, 1, 10000);

					// A null page leaves responses empty, which gives EMPTY_RESULT_SET.
					if (eventPage != null)
						{
							for (Event event : eventPage.getEvents())
								{
									Set<SourceNotification> sourceNots = eventService.getEvent(event.getId()).getSourceNotifications();

									for (SourceNotification sourceNot : sourceNots)
										{
											fillResponseNotificationList(sourceNot, startDate, endDate, responses);
										}
								}
						}
				}

			if (status == null)
				{
					if (responses.size() == 0)
						{
							status = SoapReturnStatus.EMPTY_RESULT_SET;
						}
					else
						{
							status = SoapReturnStatus.OK;
							SoapFindResponse[] resp = new SoapFindResponse[0];
							responseList.setResponse(responses.toArray(resp));
						}
				}
		}
		catch (Exception e)
		{
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}

		Long orgId = null;
		if (organization != null)
			{
				orgId = organization.getId();
			}

		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
		return new FindResponsesReturn(serverTimestamp, status, responseList);
	}

	/**
	 * These are the same date rules as the device search, without a state list.
	 */
	private SoapReturnStatus checkFindResponsesSearchParameters(FindResponsesSearchParameters searchParameters)
	{
		SoapReturnStatus status = null;

		Date startOfDate = null;
		Date endOfDate = null;

		boolean noSearchParameter = (searchParameters == null || (StringUtility.isEmptyString(
				searchParameters.getEndDate()) && StringUtility.isEmptyString(searchParameters.getStartDate())));
		if (noSearchParameter)
			{
				status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
				return status;
			}

		// Parse the Start Date
		if (!StringUtility.isEmptyString(searchParameters.getStartDate()))
			{
				startOfDate = getDateFromString(searchParameters.getStartDate());
			}

		if (startOfDate == null)
			{
				status = SoapReturnStatus.INVALID_START_DATE;
			}

		// Parse the End Date; a missing End Date means now
		if (!StringUtility.isEmptyString(searchParameters.getEndDate()))
			{
				endOfDate = getDateFromString(searchParameters.getEndDate());

				if (endOfDate == null)
					{
						status = SoapReturnStatus.INVALID_END_DATE;
					}
			}
		else
			{
				endOfDate = new Date();
			}

		// Validate the dates
		// EndDate must not be earlier than start date
		if ((endOfDate != null) && (startOfDate != null) && (endOfDate.compareTo(startOfDate) < 0))
			{
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}

		return status;

	}

	private void fillResponseNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications)
	{
		fillResponseNotificationsRecursive(sn, startDate, endDate, responseNotifications);
	}

	/**
	 * The walk goes depth-first through child notifications. PERSON is collected and then
	 * descended into, TEAM and GROUP are only descended into, and DEVICE is collected but treated
	 * as a leaf. Other categories and null children are skipped.
	 */
	private void fillResponseNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications)
	{
		Set<Notification> notifications = rootNotif.getChildren();

		if (notifications != null)
			{
				for (Notification notification : notifications)
					{
						NotificationCategory cat = notification.getCategory();

						switch (cat)
						{
						case PERSON:
							String personReply = ((PersonNotification)notification).getReply();
							// Only notifications with a non-empty reply count as responses.
							if ((personReply != null) && (personReply.length() > 0))
								{
									// Just add the notification if the properties of the notification correspond to the search parameters
									if (isWithinDates(((PersonNotification)notification).getReplyTime(), startDate, endDate))
										{
											responseNotifications.add(new SoapFindResponse((PersonNotification)notification));
										}
								}

							fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
							break;
						case TEAM:
							fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
							break;
						case GROUP:
							fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
							break;
						case DEVICE:
							String reply = ((DeviceNotification)notification).getReply();
							if ((reply != null) && (reply.length() > 0))
								{
									// Just add the notification if the properties of the notification correspond to the search parameters
									if (isWithinDates(((DeviceNotification)notification).getReplyTime(), startDate, endDate))
										{
											responseNotifications.add(new SoapFindResponse((DeviceNotification)notification));
										}
								}
							break;
						default:
							break;
						}
					}
			}
	}

	/**
	 * Both bounds are exclusive. For example, with start 10:00 and end 11:00, a reply at 10:30 is
	 * included, but replies at exactly 10:00 or 11:00 are not. A null reply time or start date
	 * never matches.
	 */
	private boolean isWithinDates(Date date , Date startDate, Date endDate)
	{
		if (date != null && startDate != null)
			{
				// A null end means the current time at each call. That can be slightly later than
				// the "now" used to build dateList.
				return (date.after(startDate) && (date.before(endDate != null ? endDate : new Date())));

			}
		return false;
	}
}
