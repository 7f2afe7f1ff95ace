/*
 * Shared support for SOAP web-service handlers: it authenticates callers and checks their company,
 * writes one audit row per call, validates search and holiday parameters into SoapReturnStatus
 * codes, copies SOAP request objects onto domain devices and subscriptions, and walks notification
 * trees to collect person notifications and responses. The check and validation methods return
 * null on success and a status code on failure, while validate throws ValidateException instead. A
 * handler combines the user, organization and client time from validate with the server timestamp
 * from addNewWebServiceAuditEvent, as generateFindActiveUserNotificationsReturn does. Every method
 * shares the service and DAO fields filled by a constructor, and the instance holds no other
 * mutable state.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.SoapEventDAO;
import com.mitebex.apex.dao.hibernate.SoapEventDAOImpl;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.SubscriptionRecipientImpl;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.WebServiceAuditImpl;
import com.mitebex.apex.model.WebServiceAuthentication;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.RepeatingPattern;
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
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.dao.SoapSubscriptionDAO;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsReturn;
import com.mitebex.apex.web.soap.FindActiveUserNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindPersonNotificationsSearchParameters;
import com.mitebex.apex.web.soap.FindResponsesSearchParameters;
import com.mitebex.apex.web.soap.SoapBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDayOfMonth;
import com.mitebex.apex.web.soap.SoapDayOfWeek;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapEmailDevice;
import com.mitebex.apex.web.soap.SoapFindDetailedPersonNotificationList;
import com.mitebex.apex.web.soap.SoapFindPersonNotification;
import com.mitebex.apex.web.soap.SoapFindResponse;
import com.mitebex.apex.web.soap.SoapGenericDevice;
import com.mitebex.apex.web.soap.SoapHolidayFrequency;
import com.mitebex.apex.web.soap.SoapIMDevice;
import com.mitebex.apex.web.soap.SoapListPredicateParameter;
import com.mitebex.apex.web.soap.SoapListPredicateValue;
import com.mitebex.apex.web.soap.SoapNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapOneTimeOnly;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionTimeframe;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapTextPagerDevice;
import com.mitebex.apex.web.soap.SoapTextPhoneDevice;
import com.mitebex.apex.web.soap.SoapTextPredicate;
import com.mitebex.apex.web.soap.SoapVoiceDevice;
import com.mitebex.apex.web.soap.UpdatedEventsSearchParameters;
import com.mitebex.apex.web.view.time.RecurringSubscriptionScheduleView;
import com.mitebex.foundation.utility.StringUtility;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class WebServiceHelper {

	private static final Logger logger = Logger.getLogger(WebServiceHelper.class);
	/**
	 * Permission name that getAuthenticatedWebServiceUser requires on at least one of the user's
	 * administrative groups before it returns the user.
	 */
	protected final String WEB_SERVICE_PERMISSION = "ability.act.WebService";
	protected final String WEB_SERVICE_SERVICE_PROVIDER_PERMISSION = "ability.act.WebService.ServiceProviderUser";
	protected final int maxRetry = 10;
	protected final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";

	/**
	 * Shape check run before any parsing in getDateFromString: day, month and year of 1-2, 1-2 and
	 * 2-4 digits separated by slashes, then a 12-hour time with seconds and an AM/PM marker in
	 * either case. Text that fails it is rejected without reaching SimpleDateFormat.
	 */
	protected final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)";
	/**
	 * Shape check used by getDateOnlyFromString, the same date part as DATE_REGEX with no time.
	 */
	protected final String DATE_ONLY_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4}";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the long suffixes keep the product in long
	 * arithmetic.
	 */
	protected static final long ONE_DAY_IN_MILLISECOND = 24L*60L*60L*1000L;


	/**
	 * Default construction pulls every collaborator from a TelviRoWebServiceUtility, either
	 * through its typed getters or by bean name. Unlike the second constructor, this one fills
	 * every service field, so it is the one that supports licensing, archive lookups, recipient
	 * lookups and event paging.
	 */
	public WebServiceHelper(){
		serviceUtility = new TelviRoWebServiceUtility();//call constructor from TelviRoWebServiceUtility
		personService = serviceUtility.getPersonService();
		eventService = serviceUtility.getEventService();
		notificationService = serviceUtility.getNotificationService();
		authenticationService = serviceUtility.getAuthenticationService();
		customService = serviceUtility.getCustomService();
		groupService = serviceUtility.getGroupService();
		webServiceAuditService = serviceUtility.getWebServiceAuditService();
		auditDAO= serviceUtility.getAuditDAO();
		dynamicTeamService = serviceUtility.getDynamicTeamService();
		// Beans fetched by name are cast directly, so a bean of another type under one of these
		// names fails here with ClassCastException rather than later.
		replacementService = (ReplacementService) serviceUtility.getBean("webReplacementService");
		clusterService = (ClusterService) serviceUtility.getBean("webClusterService");
		userMessageService = (UserMessageService)serviceUtility.getBean("userMessageService");
		subscriptionService = (SubscriptionService)serviceUtility.getBean("webSubscriptionService");
		organizationService = (OrganizationService)serviceUtility.getBean("webOrganizationService");
		deviceService = (DeviceService)serviceUtility.getBean("webDeviceService");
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
		// The subscription DAO is created here rather than fetched, and must receive its session
		// factory before use.
		soapSubscriptionDAO=new SoapSubscriptionDAO();
		soapSubscriptionDAO.setSessionFactory((SessionFactory)serviceUtility.getBean("sessionFactory"));
		// The event DAO is bound to the archive session factory, not the main one, so
		// getPageOfEventActivity reads events through the archive session.
		soapEventDAO=new SoapEventDAOImpl();
		((SoapEventDAOImpl)soapEventDAO).setSessionFactory((SessionFactory)serviceUtility.getBean("archiveSessionFactory"));
		localeService = (LocaleService)serviceUtility.getBean("localeService");
	}

	/**
	 * Constructor taking the core services directly. It leaves serviceUtility, teamService,
	 * webServiceUserService, accessService, licenseComponentRegistry, clusterService,
	 * integrationManagementService, apiaMessageService, inboundAPXMLService, holidayService, both
	 * SOAP DAOs, archiveService and localeService null, so any method that reaches one of them
	 * needs an instance built by the no-arg constructor.
	 */
	public WebServiceHelper(PersonService personService, EventService eventService,
			NotificationService notificationService, AuthenticationService authenticationService,
			CustomService customService, GroupService groupService,
			WebServiceAuditService webServiceAuditService, AuditDAO auditDAO,
			DynamicTeamService dynamicTeamService, SubscriptionService subscriptionService,
			DeviceService deviceService, OrganizationService organizationService,
			UserMessageService userMessageService, ServiceProviderService serviceProviderService,
			ReplacementService replacementService, ScriptPackageService scriptPackageService) {
		super();
		this.personService = personService;
		this.eventService = eventService;
		this.notificationService = notificationService;
		this.authenticationService = authenticationService;
		this.customService = customService;
		this.groupService = groupService;
		this.webServiceAuditService = webServiceAuditService;
		this.auditDAO= auditDAO;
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
	 * Result holder filled by validate: the authenticated user, the organization resolved from the
	 * company name, and the parsed client timestamp, which is null when the caller sent none. As
	 * an inner class, each instance is tied to an enclosing helper.
	 */
	protected class ValidateReturn{
		WebServiceUser user;
		Organization org;
		Date clientTimestamp;
	}

	/**
	 * Carries a failure out of validate as a SoapReturnStatus plus optional detail text, so a
	 * caller can put both into its reply.
	 */
	protected class ValidateException extends Exception {
		private static final long serialVersionUID = 8840535687327559198L;
		SoapReturnStatus status;
		/**
		 * Null when only a status is given; validate fills it with the rejected timestamp text or
		 * the message of an unexpected exception.
		 */
		String description;

		ValidateException(SoapReturnStatus status){
			this.status = status;
			this.description = null;
		}

		ValidateException(SoapReturnStatus status, String description) {
			this.status = status;
			this.description = description;
		}

	}



	protected TelviRoWebServiceUtility serviceUtility;

	protected final PersonService personService;
	protected final EventService eventService;
	protected final NotificationService notificationService;
	protected final AuthenticationService authenticationService;
	protected final CustomService customService;
	protected final GroupService groupService;
	protected final WebServiceAuditService webServiceAuditService;
	protected final AuditDAO auditDAO;
	protected TeamService teamService;
	protected WebServiceUserService webServiceUserService;
	protected AccessService accessService;
	protected LicenseComponentRegistry licenseComponentRegistry;
	protected final DynamicTeamService dynamicTeamService;
	protected final ReplacementService replacementService;
	protected ClusterService clusterService;
	protected final UserMessageService userMessageService;
	protected final SubscriptionService subscriptionService;
	protected final DeviceService deviceService;
	protected final OrganizationService organizationService;
	protected final ServiceProviderService serviceProviderService;
	protected IntegrationManagementService integrationManagementService;
	protected MessageService apiaMessageService;
	protected InboundAPXMLService inboundAPXMLService;
	protected HolidayService holidayService;
	protected final ScriptPackageService scriptPackageService;
	protected SoapSubscriptionDAO soapSubscriptionDAO;
	protected SoapEventDAO soapEventDAO;
	protected ArchiveService archiveService;
	protected LocaleService localeService;



/******************* METHODS ********************/

	/**
	 * checks if webservice user has the correct permission
	 * @param webServiceUser
	 * @param permName
	 * @return
	 */
	protected boolean hasPermission (WebServiceUser webServiceUser,String permName) {
		// True as soon as any one group grants the permission; a user with no administrative
		// groups gets false.
		for(AdministrativeGroup role: webServiceUser.getAdministrativeGroups()) {
			if(role.hasSystemPermission(permName)) {
				return true;
			}//end if
		}//end for
		return false;
	}//end method

	/**
	 * checks if the extended web services license component is present
	 * @return null if licensed, otherwise the license error status
	 */
	protected SoapReturnStatus hasExtendedLicensing() {
		// Follows the class's convention of null meaning success, so a caller can return the
		// non-null status directly. Needs licenseComponentRegistry, which only the no-arg
		// constructor sets.
		if (licenseComponentRegistry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_EXTENDED)) {
			return null;
		}//end if
		return SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR;
	}//end method

	/**
	 * create web service audit events
	 * @param user
	 * @param methodName
	 * @param status
	 * @param clientTimestamp
	 * @param clientIP
	 * @param clientOSUser
	 * @param orgId
	 * @return server timestamp created
	 */
	protected Date addNewWebServiceAuditEvent(String user, String methodName, SoapReturnStatus status, Date clientTimestamp, String clientIP, String clientOSUser, Long orgId) {

		// One timestamp is both stored in the audit row and returned, so the server time in the
		// reply equals the audited time.
		Date currentDate = Calendar.getInstance().getTime();

		// An empty user name is stored as the literal text NULL rather than left blank.
		if (StringUtility.isEmptyString(user)) {
			user = "NULL";
		}//end if

		// Over-long values are cut to their first 97 characters plus "...", giving exactly the
		// 100-character limit; for example, a 150-character user name is stored as characters 0-96
		// followed by three dots.
		if (user != null && user.length() > 100) {
			user = user.substring(0, 97).concat("...");
		}//end if

		if (methodName != null && methodName.length() > 100) {
			methodName = methodName.substring(0, 97).concat("...");
		}//end if

		// The client IP has a lower 30-character limit: 27 characters plus "...".
		if (clientIP != null && clientIP.length() > 30) {
			clientIP =clientIP.substring(0, 27).concat("...");
		}//end if

		if (clientOSUser != null && clientOSUser.length() > 100) {
			clientOSUser = clientOSUser.substring(0, 97).concat("...");
		}//end if

		// status.toString() is called unconditionally, so status must be non-null here even though
		// null means success elsewhere in this class.
		WebServiceAudit wsAudit = new WebServiceAuditImpl(currentDate, user, methodName, status.toString(),
				clientTimestamp, clientIP, clientOSUser, orgId);

		webServiceAuditService.saveOrUpdateWebServiceAudit(wsAudit);
		return currentDate;

	}//end method

	/**
	 * get webservice user using log in and company information
	 * @param user
	 * @param password
	 * @param companyName
	 * @return webserviceuser
	 */
	protected WebServiceUser getAuthenticatedWebServiceUser(String user, String password,String companyName) {

		WebServiceAuthentication auth;

		//Check Input
		if(StringUtility.isEmptyString(user) || StringUtility.isEmptyString(password) || StringUtility.isEmptyString(companyName)) {
			return null;
		}//end if

		//Get User Object
		auth = authenticationService.authenticateWebServiceLogin(user, password, companyName);

		// A user is returned only if authentication found one and one of its groups holds
		// WEB_SERVICE_PERMISSION. A wrong password and a missing permission both give null, and
		// validate reports both as AUTHENTICATION_ERROR.
		if(auth.getAuthenticatedWebServiceUser() != null && this.hasPermission(auth.getAuthenticatedWebServiceUser(), WEB_SERVICE_PERMISSION)) {
			return auth.getAuthenticatedWebServiceUser();
		}else {
			return null;
		}//end if

	}//end method

	/**
	 * getting date from string format "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)";
	 * @param dateString
	 * @return date
	 */
	protected Date getDateFromString(String dateString) {

		Date date = null;

		// Null input or input that fails DATE_REGEX yields null without logging; only text that
		// passes the regex but fails to parse is logged.
		if(dateString != null) {
			if (dateString.matches(DATE_REGEX)) {
				try {
					// A new formatter is built on each call, so no SimpleDateFormat, which is not
					// thread-safe, is shared between requests.
					SimpleDateFormat formatter = new SimpleDateFormat();
					// Non-lenient parsing rejects out-of-range fields such as day 31 in a 30-day
					// month instead of rolling them into the next month.
					formatter.setLenient(false);
					// The first number is the day and the second the month, so input beginning 5/3
					// means day 5 of month 3, not month 5.
					formatter.applyPattern("d/M/y h:m:s a");
					// Parsing in GMT makes the same text give the same instant whatever the
					// server's default time zone is.
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					date = formatter.parse(dateString);
				}//end try
				catch (Exception e) {
					// A parse failure is logged and turned into a null result, which callers
					// report as an invalid date.
					logger.error(e.toString(),e);
				}//end catch
			}//end if
		}//end if
		return date;

	}//end method

	/**
	 * Gets a Date from a String
	 * @param dateString '(d)d/(M)M/yy(yy)'
	 * @return
	 */
	public Date getDateOnlyFromString(String dateString) {

		Date date = null;

		if(dateString != null) {
			// Same contract as getDateFromString without the time part: the string must match
			// DATE_ONLY_REGEX, is read day first and in GMT, and gives null on any failure. The
			// result is midnight GMT of that day.
			if (dateString.matches(DATE_ONLY_REGEX)) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat();
					formatter.setLenient(false);
					formatter.applyPattern("d/M/y");
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					date = formatter.parse(dateString);
				}//end try
				catch (Exception e) {
					logger.error(e.toString(),e);
				}//end catch
			}//end if
		}//end if
		return date;

	}//end method

	/**
	 * compares with string search parameter
	 * @param eventSearchParameters
	 * @return returnstatus
	 */
	protected SoapReturnStatus checkFindEventParameters(EventSearchParameters eventSearchParameters) {
		Date startOfDate = null;
		Date endOfDate = null;
		SoapReturnStatus status = null;

		// The search counts as specified if any one of end date, start date, incident identifier
		// or a non-empty event status list is present. Only a null parameter object or all four
		// missing gives NO_SEARCH_PARAMETERS_SPECIFIED, which is returned at once.
		boolean noSearchParameter = eventSearchParameters == null
			|| (StringUtility.isEmptyString(eventSearchParameters.getEndDate()) &&
				StringUtility.isEmptyString(eventSearchParameters.getStartDate()) &&
				StringUtility.isEmptyString(eventSearchParameters.getIncidentIdentifier()) &&
				(eventSearchParameters.getEventStatusList() == null || eventSearchParameters.getEventStatusList().getEventStatus().length == 0));
			
		if (noSearchParameter){
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
			return status;
		}//end if

		if (status == null) {
			// Datasource is optional; when given it must be Archive or Runtime in any letter case.
			if (!StringUtility.isEmptyString(eventSearchParameters.getDatasource())) {
				if (!eventSearchParameters.getDatasource().equalsIgnoreCase("Archive") &&
					!eventSearchParameters.getDatasource().equalsIgnoreCase("Runtime")) {
						status = SoapReturnStatus.INVALID_EVENT_DATASOURCE;
				}//end if
			}//end if
		}//end if

		if (status == null) {
			if(!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
				startOfDate = getDateFromString(eventSearchParameters.getStartDate());
				if(startOfDate == null) {
					status = SoapReturnStatus.INVALID_START_DATE;
				}
			}
		}

		// The end date is parsed even after an earlier failure, but it only sets a status if none
		// is set yet, so the first failing check wins. An empty end date means now, so a start
		// date later than now fails the range check below.
		if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
			endOfDate = getDateFromString(eventSearchParameters.getEndDate());
			if (status == null) {
				if (endOfDate == null) {
					status = SoapReturnStatus.INVALID_END_DATE;
				}
			}//end if
		} else {
			endOfDate = new Date();
		}//end if

		if (status == null) {
			// Equal start and end dates pass, since only an end strictly before the start is
			// rejected.
			if (endOfDate != null && startOfDate != null) {
				if (endOfDate.compareTo(startOfDate) < 0) {
					status = SoapReturnStatus.INVALID_DATE_RANGE;
				}//end if
			}//end if
		}

		if (status == null) {
			if (eventSearchParameters.getEventStatusList() != null) {

				// Accepted names are every EventStatus constant plus TERMINATED_EXTERNALLY,
				// matched case-insensitively against each requested entry.
				List<String> eventStatus = new ArrayList<String>();
				for (EventStatus es : EventStatus.values()) {
					eventStatus.add(es.toString());
				}
				eventStatus.add("TERMINATED_EXTERNALLY");

				for (int i = 0; i < eventSearchParameters.getEventStatusList().getEventStatus().length; i++) {
					boolean isValidStatus = false;
					Iterator eventStatusIterator = eventStatus.iterator();
					while (eventStatusIterator.hasNext()) {
						Object obj = (String) eventStatusIterator.next();
						if (obj.toString().equalsIgnoreCase(eventSearchParameters.getEventStatusList().getEventStatus()[i])) {
							if (obj.toString().equalsIgnoreCase("TERMINATED_EXTERNALLY")) {
								// The caller's array is changed in place: a request for
								// TERMINATED_EXTERNALLY leaves this check holding
								// TERMINATED_EXTERNAL, so later code using the same parameters
								// sees the rewritten value.
								eventSearchParameters.getEventStatusList().getEventStatus()[i] = "TERMINATED_EXTERNAL";
							}
							isValidStatus = true;
							break;
						}
					}
					// One unknown entry fails the whole list and stops the scan.
					if (!isValidStatus) {
						status = SoapReturnStatus.INVALID_STATE_LIST;
						break;
					}//end if
				}//end for
			}//end if
		}//end if

		if (status == null) {
			// An incident identifier is checked against the archive service; an identifier with no
			// events there gives UNKNOWN_INCIDENT. This runs only when every earlier check passed.
			if (eventSearchParameters.getIncidentIdentifier() != null && !"".equals(eventSearchParameters.getIncidentIdentifier())) {
				List<Event> eventList = this.archiveService.getEventsByIncidentId(eventSearchParameters.getIncidentIdentifier());
				if(eventList == null || eventList.size() == 0) {
					status = SoapReturnStatus.UNKNOWN_INCIDENT;
				}//end if
			}//end if
		}//end if

		return status;

	}//end method

	/**
	 * checks person notification string search parameter
	 * @param searchParameters
	 * @return return status
	 */
	protected SoapReturnStatus checkFindPersonNotificationsSearchParameters(FindPersonNotificationsSearchParameters searchParameters) {
		boolean noSearchParameter;
		SoapReturnStatus status = null;
		Date startOfDate = null;
		Date endOfDate = null;

		// Unlike checkFindEventParameters, there is no early return except for a null parameter
		// object. Each later check overwrites status, so the last failing check is the one reported.
		noSearchParameter = searchParameters == null ||(StringUtility.isEmptyString(searchParameters.getEndDate()) &&
			StringUtility.isEmptyString(searchParameters.getStartDate()));
		if (noSearchParameter){
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
			if (searchParameters == null) return status;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getStartDate())) {
			startOfDate = getDateFromString(searchParameters.getStartDate());
		}//end if

		// The start date is required even when only an end date is given: with an end date but no
		// start, startOfDate stays null and INVALID_START_DATE results, and the range check is
		// skipped.
		if(startOfDate == null){
			status = SoapReturnStatus.INVALID_START_DATE;
		}//end if
		if(!StringUtility.isEmptyString(searchParameters.getEndDate())) {
			endOfDate = getDateFromString(searchParameters.getEndDate());
			if(endOfDate == null) {
				status = SoapReturnStatus.INVALID_END_DATE;
			}// end if
		}else {
			endOfDate = new Date();
		} // end if

		if (endOfDate != null && startOfDate != null) {
			if (endOfDate.compareTo(startOfDate) < 0) {
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}//end if
		}//end if
		return status;
	}//end method

	/**
	 * check for responses to search for string input parameters
	 * @param searchParameters
	 * @return
	 */
	protected SoapReturnStatus checkFindResponsesSearchParameters(FindResponsesSearchParameters searchParameters) {
		boolean noSearchParameter;
		SoapReturnStatus status = null;
		Date startOfDate = null;
		Date endOfDate = null;

		// Only a null parameter object returns early. With both dates empty, status becomes
		// NO_SEARCH_PARAMETERS_SPECIFIED, then the missing start date overwrites it with
		// INVALID_START_DATE, the empty end becomes now, and INVALID_START_DATE is what is
		// returned.
		noSearchParameter = searchParameters == null ||(StringUtility.isEmptyString(searchParameters.getEndDate()) && StringUtility.isEmptyString(searchParameters.getStartDate()));
		if (noSearchParameter){
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
			if (searchParameters == null) return status;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getStartDate())) {
			startOfDate = getDateFromString(searchParameters.getStartDate());
		}//end if
		if(startOfDate == null){
			status = SoapReturnStatus.INVALID_START_DATE;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getEndDate())) {
			endOfDate = getDateFromString(searchParameters.getEndDate());
			if(endOfDate == null) {
				status = SoapReturnStatus.INVALID_END_DATE;
			}//end if
		}else {
			endOfDate = new Date();
		} // end if

		// Runs even after an earlier failure, so an unparseable end date (null) skips it, but a
		// valid pair in the wrong order replaces any earlier status with INVALID_DATE_RANGE.
		if (endOfDate != null && startOfDate != null) {
			if (endOfDate.compareTo(startOfDate) < 0) {
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}//end if
		}//end if

		return status;
	}//end method

	/**
	 * check for find updated events string search parameters
	 * @param searchParameters
	 * @return
	 */
	protected SoapReturnStatus checkFindUpdatedEventsParameters(UpdatedEventsSearchParameters searchParameters) {
		Date startOfDate = null;
		Date endOfDate = null;
		SoapReturnStatus status = null;

		// Besides dates, an incident identifier alone counts as a search parameter. Later checks
		// overwrite status, so the last failing check is reported.
		boolean noSearchParameter = searchParameters == null
			|| (StringUtility.isEmptyString(searchParameters.getEndDate()) &&
				StringUtility.isEmptyString(searchParameters.getStartDate()) &&
				StringUtility.isEmptyString(searchParameters.getIncidentIdentifier()));

		if (noSearchParameter){
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
			if (searchParameters == null) return status;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getStartDate())) {
			startOfDate = getDateFromString(searchParameters.getStartDate());
		}//end if
		// A start date is still required: a request with only an incident identifier gets
		// INVALID_START_DATE here.
		if(startOfDate == null){
			status = SoapReturnStatus.INVALID_START_DATE;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getEndDate())) {
			endOfDate = getDateFromString(searchParameters.getEndDate());
			if(endOfDate == null) {
				status = SoapReturnStatus.INVALID_END_DATE;
			}//end if
		}else {
			endOfDate = new Date();
		} // end if

		if (endOfDate != null && startOfDate != null) {
			if (endOfDate.compareTo(startOfDate) < 0) {
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}//end if
		}//end if

		// This check runs regardless of earlier results, so an unknown incident overwrites any
		// date error with UNKNOWN_INCIDENT; a known incident leaves the earlier status as it was.
		if (searchParameters.getIncidentIdentifier() != null && !"".equals(searchParameters.getIncidentIdentifier())) {
			List<Event> eventList = this.archiveService.getEventsByIncidentId(searchParameters.getIncidentIdentifier());
			if(eventList == null || eventList.size() == 0) {
				status = SoapReturnStatus.UNKNOWN_INCIDENT;
			}//end if
		}//end if

		return status;
	}//end method

	/**
	 * check find active usernotifications string search paramters
	 * @param searchParameters
	 * @return
	 */
	protected SoapReturnStatus checkFindPersonNotificationsByOwnerSearchParameters(FindActiveUserNotificationsSearchParameters searchParameters) {
		SoapReturnStatus status = null;

		// Only the owner field is checked; any other search fields are accepted as they are.
		if(searchParameters == null || StringUtility.isEmptyString(searchParameters.getOwner())){
			return SoapReturnStatus.OWNER_REQUIRED;
		}//end if

		return status;
	}//end method

	/**
	 * generate findactiveusernotifications return object
	 * @param user
	 * @param clientIP
	 * @param clientOSUser
	 * @param methodName
	 * @param status
	 * @param notificationList
	 * @param orgId
	 * @param clientTime
	 * @return ActiveUserNotifications
	 */
	protected FindActiveUserNotificationsReturn generateFindActiveUserNotificationsReturn(
		String user, String clientIP, String clientOSUser, String methodName, SoapReturnStatus status,
		SoapFindDetailedPersonNotificationList notificationList, Long orgId, Date clientTime) {

		Date serverTimestamp;

		// The audit row is written whatever the status, including failures, and its server
		// timestamp goes into the returned object.
		serverTimestamp =  addNewWebServiceAuditEvent(user, methodName,
					status, clientTime, clientIP, clientOSUser, orgId);
		return new FindActiveUserNotificationsReturn(serverTimestamp, status, notificationList);
	}//end method

	/**
	 * gets day name
	 * @param day
	 * @return day
	 */
	protected String getDayName(String day){
		// Maps a two-letter code to a full English day name, e.g. "MO" to "MONDAY". The match is
		// exact and case-sensitive; an unknown code gives index -1 and an
		// ArrayIndexOutOfBoundsException.
		List dayList = (List) Arrays.asList("SU","MO","TU","WE","TH","FR","SA");
		String[] dayListName = {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};
		return dayListName[dayList.indexOf(day)].toUpperCase();
	}//end method

	/**
	 * gets month name
	 * @param month
	 * @return month
	 */
	protected String getMonthName(String month){
		// Turns "1" to "12" into the upper-cased month name from DateFormatSymbols for the default
		// locale, so the text follows that locale. Non-numeric input or a value outside 1 to 12
		// gives an empty string.
		try{
			int intMonth = Integer.parseInt(month);
			DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
			return dateFormatSymbols.getMonths()[intMonth-1].toUpperCase();
		}catch(Exception e){logger.error(e.toString(),e); return "";}
	}//end method

	/**
	 * gets month value
	 * @param month
	 * @return month
	 */
	protected String getValueOfMonth(String month){
		// Inverse of getMonthName for English names: case-insensitive, e.g. "march" gives "3". An
		// unknown name gives index -1 and an ArrayIndexOutOfBoundsException, and null gives a
		// NullPointerException.
		List months = (List) Arrays.asList("JANUARY","FEBRUARY","MARCH","APRIL","MAY","JUNE","JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER");
		String[] monthValues = {"1","2","3","4","5","6","7","8","9","10","11","12"};
		return monthValues[months.indexOf(month.toUpperCase())];
	}//end method

	/**
	 * gets day value
	 * @param day
	 * @return month
	 */
	protected String getValueOfDay(String day){
		// Inverse of getDayName: a full day name in any case gives its two-letter code, e.g.
		// "Monday" gives "MO". Unknown names fail with ArrayIndexOutOfBoundsException.
		List days = (List) Arrays.asList("SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY");
		String[] dayValues = {"SU","MO","TU","WE","TH","FR","SA"};
		return dayValues[days.indexOf(day.toUpperCase())];
	}//end method

	/**
	 * gets condition value
	 * @param condition
	 * @return month
	 */
	protected String getValueOfCondition(String condition){
		// Turns an ordinal word into the position number used in recurrence rules: FIRST to FOURTH
		// give "1" to "4" and LAST gives "-1". Matching ignores case; unknown words throw as in
		// the other lookups.
		List conditions = (List) Arrays.asList("FIRST","SECOND","THIRD","FOURTH","LAST");
		String[] conditionValues = {"1","2","3","4","-1"};
		return conditionValues[conditions.indexOf(condition.toUpperCase())];
	}//end method

	/**
	 * gets fieldname value
	 * @param field
	 * @return field
	 */
	protected String getValueOfSearchFieldName(String field){
		// Matches the display label exactly, including case and spaces, and returns the accessor
		// name of the matching PersonSearchFieldName. Unlike the other lookups, an unknown label
		// gives null instead of throwing.
		List values = (List) Arrays.asList("Web Login","User Id","First Name","Last Name","Mobile User");
		String[] fieldNameValues = {PersonSearchFieldName.WEB_LOGIN.getAccessorName(),PersonSearchFieldName.USER_ID.getAccessorName(),PersonSearchFieldName.FIRST_NAME.getAccessorName(),
			PersonSearchFieldName.LAST_NAME.getAccessorName(),PersonSearchFieldName.MOBILE_USER.getAccessorName()};

		if(values.indexOf(field)>=0){
			return fieldNameValues[values.indexOf(field)];
		}//end if
		return null;
	}//end method

	/**
	 * gets dayposition name
	 * @param position
	 * @return dayposition
	 */
	protected String getDayPositionName(int position){
		// Inverse of getValueOfCondition: -1 gives LAST and 1 to 4 give FIRST to FOURTH. Any other
		// number, such as 0 or 5, is logged and gives an empty string.
		String[] dayList = {"FIRST","SECOND","THIRD","FOURTH"};
		if(position == -1){
			return "LAST";
		}else{
			try{			
				return dayList[position-1].toUpperCase();
			}catch(Exception e){logger.error(e.toString(),e);return "";}
		}
	}//end method

	/**
	 * gets device type using the webdevice input parameters
	 * @param webDeviceName
	 * @return device types set
	 */
	protected Set<DeviceType> getDeviceTypeByName(String webDeviceName) {

		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();

		// Reads one filter name, ignoring case. ALL expands to every viewable type and TEXT to
		// both text pager and text phone; any other name, VIRTUAL included, gives an empty set. A
		// null name throws NullPointerException.
		if (webDeviceName.equalsIgnoreCase("ALL")) {
			deviceTypes.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
		} else if (webDeviceName.equalsIgnoreCase("EMAIL")) {
			deviceTypes.add(DeviceType.EMAIL);
		} else if (webDeviceName.equalsIgnoreCase("IM")){
			deviceTypes.add(DeviceType.IM);
		} else if (webDeviceName.equalsIgnoreCase("TEXT")) {
			deviceTypes.add(DeviceType.TEXT_PAGER);
			deviceTypes.add(DeviceType.TEXT_PHONE);
		} else if (webDeviceName.equalsIgnoreCase("VOICE")) {
			deviceTypes.add(DeviceType.VOICE);
		}

		return deviceTypes;
	}//end method

	/**
	 * append device types
	 * @param deviceTypeNames
	 * @return device types set
	 */
	protected Set<DeviceType> getDeviceTypes(Collection<String> deviceTypeNames) {
		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();

		// Unlike getDeviceTypeByName, this uses Collection.contains, so names must be exact
		// uppercase, ALL is not understood and VIRTUAL is. For example, {"TEXT", "VOICE"} gives
		// TEXT_PAGER, TEXT_PHONE and VOICE.
		String DEVICE_FILTER_FIELD_EMAIL = "EMAIL";
		String DEVICE_FILTER_FIELD_TEXT = "TEXT";
		String DEVICE_FILTER_FIELD_VOICE = "VOICE";
		String DEVICE_FILTER_FIELD_IM = "IM";
		String DEVICE_FILTER_FIELD_VIRTUAL = "VIRTUAL";

		if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_EMAIL)) {
			deviceTypes.add(DeviceType.EMAIL);
		}
		if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_IM)) {
			deviceTypes.add(DeviceType.IM);
		}
		if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_TEXT)) {
			deviceTypes.add(DeviceType.TEXT_PAGER);
			deviceTypes.add(DeviceType.TEXT_PHONE);
		}
		if (deviceTypeNames.contains(DEVICE_FILTER_FIELD_VOICE)) {
			deviceTypes.add(DeviceType.VOICE);
		}
		if(deviceTypeNames.contains(DEVICE_FILTER_FIELD_VIRTUAL)){
			deviceTypes.add(DeviceType.VIRTUAL);
		}
		return deviceTypes;
	}//end method

	/**
	 * gets a page of event activity for the given dates
	 * @param companyId
	 * @param dateList
	 * @param sort
	 * @param isAscending
	 * @param zone
	 * @param pageNumber
	 * @param pageSize
	 * @return page of events
	 */
	protected EventDAO.EventsPage getPageOfEventActivity(long companyId, List<Date> dateList, String sort,
			boolean isAscending, TimeZone zone, int pageNumber, int pageSize) {
		// Convenience overload with no search criteria; the null criteria list is passed through
		// to the DAO.
		return getPageOfEventActivity(companyId, null, dateList, sort, isAscending, zone, pageNumber, pageSize);
	}//end method

	/**
	 * gets a page of event activity for the given criteria and dates
	 * @param companyId
	 * @param criteriaList
	 * @param dateList
	 * @param sort
	 * @param isAscending
	 * @param zone
	 * @param pageNumber
	 * @param pageSize
	 * @return page of events
	 */
	protected EventDAO.EventsPage getPageOfEventActivity(long companyId, List<SearchCriterion> criteriaList,
			List<Date> dateList, String sort, boolean isAscending, TimeZone zone, int pageNumber, int pageSize) {
		// The entity-name map comes from a static method of ArchiveServiceImpl and is handed to
		// the archive-bound event DAO along with the paging and sort arguments.
		Map<String, String> entityNames = ArchiveServiceImpl.getRuntimeOnlyEntityNames();
		return soapEventDAO.getPageOfEventsByDate(companyId, criteriaList, dateList, sort, isAscending, pageNumber,
				pageSize, entityNames);
	}//end method

	/**
	 * extract device names using deviceType
	 * @param allDeviceNamesInOrg
	 * @param deviceTypes
	 * @return set of orgDeviceNames
	 */
	protected Set<OrgDeviceName> extractDeviceNames(Collection<OrgDeviceName> allDeviceNamesInOrg, Collection<DeviceType> deviceTypes) {

		Set<OrgDeviceName> deviceNames = new HashSet<OrgDeviceName>();

		// Keeps the organization's device names whose type is in the requested collection; an
		// empty type collection gives an empty set.
		for (OrgDeviceName deviceName: allDeviceNamesInOrg) {
			if (deviceTypes.contains(deviceName.getType())) {
				deviceNames.add(deviceName);
			}//end if
		}//end for

		return deviceNames;
	}//end method

	/**
	 * checks device notification search string parameters
	 * @param searchParameters
	 * @return return status
	 */
	protected SoapReturnStatus checkFindDeviceNotificationsSearchParameters(FindDeviceNotificationsSearchParameters searchParameters) {
		boolean noSearchParameter;
		SoapReturnStatus status = null;
		Date startOfDate = null;
		Date endOfDate = null;

		// Same date rules as the other notification checks, including the required start date and
		// the overwriting of earlier statuses.
		noSearchParameter = (searchParameters == null) || (StringUtility.isEmptyString(searchParameters.getEndDate()) && StringUtility.isEmptyString(searchParameters.getStartDate()));

		if (noSearchParameter){
			status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
			if (searchParameters == null) return status;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getStartDate())) {
			startOfDate = getDateFromString(searchParameters.getStartDate());
		}//end if
		if(startOfDate == null){
			status = SoapReturnStatus.INVALID_START_DATE;
		}//end if

		if(!StringUtility.isEmptyString(searchParameters.getEndDate())) {
			endOfDate = getDateFromString(searchParameters.getEndDate());
			if(endOfDate == null) {
				status = SoapReturnStatus.INVALID_END_DATE;
			}//end if
		} else {
			endOfDate = new Date();
		} // end if

		if (endOfDate != null && startOfDate != null) {
			if (endOfDate.compareTo(startOfDate) < 0) {
				status = SoapReturnStatus.INVALID_DATE_RANGE;
			}//end if
		}//end if

		// The state filter is a comma-separated list matched case-insensitively against
		// DeliveryStatus names after trimming. StringTokenizer skips empty fields, so "A,,B" is
		// read as two entries, but an entry of only spaces trims to empty and is rejected.
		if (!StringUtility.isEmptyString(searchParameters.getState())) {
			DeliveryStatus[] statuses = DeliveryStatus.values();

			StringTokenizer tokenizer = new StringTokenizer(searchParameters.getState(),",",false);

			while (tokenizer.hasMoreTokens()) {
				boolean isValid = false;
				String state = tokenizer.nextToken().trim();

				for (int i = 0; i < statuses.length; i++) {
					if (state.equalsIgnoreCase(statuses[i].toString())) {
						isValid = true;
						break;
					}
				}
				// The first unknown entry returns INVALID_STATE_LIST at once, overriding any date
				// error found earlier.
				if (!isValid) {
					status = SoapReturnStatus.INVALID_STATE_LIST;
					return status;
				}

			}

		}

		return status;
	}//end method

	/**
	 * checks whether the delivery status is in the comma separated status list
	 * @param deliveryStatus
	 * @param statusList
	 * @return true if matched or if the list is empty
	 */
	protected boolean isDeliveryStatusMatch(DeliveryStatus deliveryStatus, String statusList) {
		// An empty or null list matches every status; otherwise the status name must equal one
		// trimmed entry, ignoring case.
		if (!StringUtility.isEmptyString(statusList)) {
			StringTokenizer tokenizer = new StringTokenizer(statusList, ",", false);
			while (tokenizer.hasMoreTokens()) {
				if (tokenizer.nextToken().trim().equalsIgnoreCase(deliveryStatus.toString())) {
					return true;
				}//end if
			}//end while
			return false;
		}//end if
		return true;
	}//end method

	/**
	 * copies all the soap device info entries to a new device object created
	 * @param newDevice
	 * @param soapDevice
	 * @param deviceType
	 * @param deviceName
	 * @param orgUserSerViceProvider
	 * @param priorityThreshhold
	 * @param countryCode
	 */
	protected void copyDeviceInfo(Device newDevice, SoapDevice soapDevice, DeviceType deviceType, OrgDeviceName deviceName, OrgUserServiceProvider orgUserSerViceProvider,
			NotificationPriority priorityThreshhold, String countryCode) {
		// Common fields are copied first, then the type-specific ones. The caller must pass a
		// newDevice and soapDevice of the subclasses that match deviceType, or the casts below
		// throw ClassCastException.
		newDevice.setDeviceName(deviceName);
		newDevice.setProvider(orgUserSerViceProvider);
		newDevice.setPriorityThreshhold(priorityThreshhold);
		newDevice.setDelay(soapDevice.getDelay());

		// The SOAP active flag is reduced to the two states ACTIVE and INACTIVE.
		if (soapDevice.isActive()){
			newDevice.setStatus(DeviceStatus.ACTIVE);
		} else {
			newDevice.setStatus(DeviceStatus.INACTIVE);
		}//end if

		// The SOAP default flag becomes the emergency-device flag.
		newDevice.setEmergencyDevice(soapDevice.isDefault());
		// Externally owned arrives as text, and Boolean.parseBoolean treats anything but "true" in
		// any case, null included, as false.
		newDevice.setExternallyOwned(Boolean.parseBoolean(soapDevice.getExternallyOwned()));
			
		// Types are compared by their toString text. countryCode is used only by the numeric
		// pager, text phone and voice branches, and a type with no branch keeps only the common
		// fields set above.
		if(deviceType.toString().equals(DeviceType.BES.toString())){
			((BESDevice) newDevice).setAddress(((SoapBlackBerryDevice)soapDevice).getPinOrEmail());

		}else if(deviceType.toString().equals(DeviceType.EMAIL.toString())){
			((EmailDevice)newDevice).setAddress(((SoapEmailDevice)soapDevice).getAddress());

		}else if(deviceType.toString().equals(DeviceType.IM.toString())){
			((InstantMsgDevice)newDevice).setAddress(((SoapIMDevice)soapDevice).getAddress());

		}else if(deviceType.toString().equals(DeviceType.NUMERIC_PAGER.toString())){
			((NumericPagerDevice)newDevice).setAreaCode(((SoapNumericPagerDevice)soapDevice).getAreaCode());
			((NumericPagerDevice)newDevice).setCountry(countryCode);
			((NumericPagerDevice)newDevice).setPagerNumber(((SoapNumericPagerDevice)soapDevice).getNumber());
			((NumericPagerDevice)newDevice).setPin( ((SoapNumericPagerDevice) soapDevice).getPin());

		}else if(deviceType.toString().equals(DeviceType.TEXT_PAGER.toString())){
			((TextPagerDevice)newDevice).setPin(((SoapTextPagerDevice)soapDevice).getPin());
			((TextPagerDevice)newDevice).setTwoWay(((SoapTextPagerDevice)soapDevice).isTwo_way());

		}else if(deviceType.toString().equals(DeviceType.TEXT_PHONE.toString())){
			((TextPhoneDevice)newDevice).setPhoneNumber(((SoapTextPhoneDevice)soapDevice).getNumber());
			((TextPhoneDevice)newDevice).setCountry(countryCode);

		}else if(deviceType.toString().equals(DeviceType.VOICE.toString())){
			((VoiceDevice)newDevice).setAreaCode(((SoapVoiceDevice) soapDevice).getAreaCode());
			((VoiceDevice)newDevice).setCountry(countryCode);
			((VoiceDevice)newDevice).setNumber(((SoapVoiceDevice) soapDevice).getNumber());
			((VoiceDevice)newDevice).setExtension(((SoapVoiceDevice) soapDevice).getExtension());

		}else if(deviceType.toString().equals(DeviceType.GENERIC.toString())){
			((GenDevice)newDevice).setPin(((SoapGenericDevice)soapDevice).getPin());
		}
		//end if

	}//end method

	/**
	 * coping all the subscription properties
	 * @param mySubscription
	 * @param soapSubscription
	 */
	protected void copySubscription(Subscription mySubscription, SoapSubscriptionParameter soapSubscription) {

		// Overwrites a subscription from its SOAP form: the weekly days and times first, then time
		// zone, device overrides, predicates, managers, recipients and scalar settings. The SOAP
		// day list, predicates, supervisor list and recipient list must all be non-null, since
		// each is dereferenced without a check.
		SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();
		SoapSubscriptionTimeframe soapTimeframe = soapSubscription.getSubscriptionTimeframe();
		RepeatingPattern rule = (RepeatingPattern) mySubscription.getTimeFrame().getRule();
		RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(mySubscription.getTimeFrame().getTimeZone(),rule);

		// Each day flag is parsed with Boolean.parseBoolean, so a missing or unrecognized value
		// turns that day off.
		rule.setOnMonday(Boolean.parseBoolean(soapTimeframe.getDayList().getMonday()));
		rule.setOnTuesday(Boolean.parseBoolean(soapTimeframe.getDayList().getTuesday()));
		rule.setOnWednesday(Boolean.parseBoolean(soapTimeframe.getDayList().getWednesday()));
		rule.setOnThursday(Boolean.parseBoolean(soapTimeframe.getDayList().getThursday()));
		rule.setOnFriday(Boolean.parseBoolean(soapTimeframe.getDayList().getFriday()));
		rule.setOnSaturday(Boolean.parseBoolean(soapTimeframe.getDayList().getSaturday()));
		rule.setOnSunday(Boolean.parseBoolean(soapTimeframe.getDayList().getSunday()));
		ruleView.setRecurrenceRule(rule);

		String startHour = "";
		String startMinute = "";

		if(soapTimeframe.getStartTime()!= null) {
			// Reads leading hour and minute digits, e.g. "08:30" gives hour "08" and minute "30";
			// a start time that does not match leaves the view's initial start time unchanged.
			String patternStr = "(^[0-9]+):([0-9]+)";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(soapTimeframe.getStartTime());
			if (matcher.find())
			{
				startHour = matcher.group(1);
				startMinute = matcher.group(2);
				ruleView.setInitStartDateTimeHour(startHour);
				ruleView.setInitStartDateTimeMinute(startMinute);
			}
		}

		// Duration fields must be numeric; empty or non-numeric text throws NumberFormatException
		// out of this method.
		ruleView.setInitialHourDuration(Integer.parseInt(soapTimeframe.getDurationHours()));
		ruleView.setInitialMinuteDuration(Integer.parseInt(soapTimeframe.getDurationMinutes()));

		// The rule is rebuilt only after all day, start and duration fields are set on the view,
		// so those must be assigned before this call.
		ruleView.buildRecurrenceRule();
		// The time zone is looked up by name within the subscription's organization and applied to
		// the existing time frame.
		OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization().getId(),soapTimeframe.getTimeZone());
		mySubscription.getTimeFrame().changeTimeZone(orgTimeZone);

		// Device overrides are replaced only when the request carries a type list; otherwise the
		// subscription keeps its current overrides. Types from each name are combined, then
		// matched against the organization's device names.
		if (soapSubscription.getDeviceTypeOverrides() != null && soapSubscription.getDeviceTypeOverrides().getType() != null){
			Set<DeviceType> deviceTypeOverrides = new HashSet<DeviceType>();
			String[] soapDeviceTypes = soapSubscription.getDeviceTypeOverrides().getType();

			for(int i= 0;i < soapDeviceTypes.length;i++){
				deviceTypeOverrides.addAll(this.getDeviceTypeByName(soapDeviceTypes[i]));
			}//end for

			Collection<OrgDeviceName> allDeviceNamesInOrg = organizationService.getOrgDeviceNames(subscriptionDomain.getOrganization());
			mySubscription.setDeviceNameOverrides(this.extractDeviceNames(allDeviceNamesInOrg, deviceTypeOverrides));
		}//end if

		SoapTextPredicate []textPredicates = soapSubscription.getPredicates().getTextPredicate();
		SoapListPredicateParameter []listPredicates = soapSubscription.getPredicates().getListPredicate();
		PredicateOperatorType operatorType = null;
		PredicateValue predicateValue = null;
		Set<String> values = null;

		if(textPredicates != null){
			for(int i = 0; i < textPredicates.length; i++){
				// The operator text must equal a PredicateOperatorType constant name exactly, or
				// valueOf throws IllegalArgumentException.
				operatorType = PredicateOperatorType.valueOf(textPredicates[i].getOperator());
				predicateValue = new PredicateValueImpl(subscriptionDomain.getPredicateByName(textPredicates[i].getName()));
				predicateValue.setSubscription(mySubscription);
				predicateValue.setOperatorType(operatorType);
				values = new HashSet<String>();
				values.add(textPredicates[i].getValue());
				predicateValue.setValues(values);
				mySubscription.addPredicateValue(predicateValue);
			}//end for
		}//end if

		if(listPredicates != null){
			for(int i = 0; i < listPredicates.length; i++){
				// List predicates get no operator set, unlike text predicates.
				predicateValue = new PredicateValueImpl(subscriptionDomain.getPredicateByName(listPredicates[i].getName()));
				predicateValue.setSubscription(mySubscription);
				values = new HashSet<String>();
				// An any-value list predicate is stored as the single value "%" instead of its
				// listed values.
				if(listPredicates[i].isAnyValue()){
					values.add("%");
				}else{
					SoapListPredicateValue[] soapListPredicateValues = listPredicates[i].getValues();
					for(int j = 0;j < soapListPredicateValues.length;j++){
						values.add(soapListPredicateValues[j].getValue());
					}//end for
				}//end if
				predicateValue.setValues(values);
				mySubscription.addPredicateValue(predicateValue);
			}//end for
		}//end if

		SoapSupervisor []supervisorNames = soapSubscription.getSupervisorList().getSupervisor();
		Set<Person> managers = mySubscription.getManagers();
		// Managers are cleared and rebuilt from the supervisor names, each resolved within the
		// subscription's organization.
		managers.clear();
		long orgId = subscriptionDomain.getOrganization().getId();
		for (int i = 0;i < supervisorNames.length; i++){
			Person person = personService.getPersonByTargetNameInOrg(supervisorNames[i].getTargetName(), orgId);
			managers.add(person);
		}//end for
		mySubscription.setManagers(managers);

		Set<SubscriptionRecipient> recipients = mySubscription.getRecipients();
		// Recipients are cleared and rebuilt as well. createSubscriptionRecipient can return null,
		// and that result is passed to add as it is.
		recipients.clear();
		SoapRecipient []soapRecipients = soapSubscription.getRecipientList().getRecipient();
		RecipientCategory type;
		for (int i = 0; i < soapRecipients.length; i++){
			type = RecipientCategory.valueOf(soapRecipients[i].getType());
			// Every recipient uses the first supervisor as its subscriber, so the supervisor list
			// must hold at least one entry whenever any recipient is sent, or index 0 throws.
			// RecipientCategory.valueOf needs an exact constant name.
			SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].getTargetName(), supervisorNames[0].getTargetName(), orgId, type);
			recipients.add(subsRecipient);
		}//end for

		mySubscription.setRecipients(recipients);
		mySubscription.setName(soapSubscription.getName());
		mySubscription.setEscalationOverride(soapSubscription.getEscalationOverride());
		// The notification delay must be numeric, while the three override flags fall back to
		// false on unrecognized text.
		mySubscription.setNotificationDelay(Integer.parseInt(soapSubscription.getNotificationDelay()));
		mySubscription.setOverrideDeviceSeverities(Boolean.parseBoolean(soapSubscription.getOverrideDeviceSeverity()));
		mySubscription.setIgnoreDeviceDelays(Boolean.parseBoolean(soapSubscription.getIgnoreDeviceDelays()));
		mySubscription.setOverrideDeviceTimeframes(Boolean.parseBoolean(soapSubscription.getOverrideTimeframe()));
	}//end method

	/**
	 * creates subscription recipient using recipient name
	 * @param recipientName
	 * @param subscriberName
	 * @param subscriberOrgId
	 * @param type
	 * @return subscriptionrecipient
	 */
	protected SubscriptionRecipient createSubscriptionRecipient( String recipientName, String subscriberName, long subscriberOrgId, RecipientCategory type){
		// Returns null when the subscriber is not found in the given organization, when the
		// recipient is not found, or when the recipient's category differs from the requested
		// type; otherwise it returns a new link between the two.
		SubscriptionRecipient subscriptionRecipient = new SubscriptionRecipientImpl();
		Person subscriber = personService.getPersonByTargetNameInOrg(subscriberName, subscriberOrgId);
		// The recipient is looked up in the subscriber's own organization, so subscriberOrgId
		// affects the result only through the subscriber lookup.
		Recipient recipient = subscriber != null ? accessService.getRecipientByTargetName(subscriber.getOrganization(), recipientName) : null;
		if (recipient == null || subscriber == null || !recipient.getCategory().equals(type)) return null;
		subscriptionRecipient.setRecipient(recipient);
		subscriptionRecipient.setSubscriber(subscriber);

		return subscriptionRecipient;
	}//end method

	/**
	 * filling person notification list
	 * @param sn
	 * @param startDate
	 * @param endDate
	 * @param personNotifications
	 */
	protected void fillPersonNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications) {
		// Recursively add PersonNotifications from children to list
		fillPersonNotificationsRecursive(sn, startDate, endDate, personNotifications);
	}//end method

	/**
	 * Depth-first walk over the notification's children, adding each person notification created
	 * strictly between the dates. A parent is added before its descendants, and categories not
	 * listed in the switch are neither added nor descended into.
	 */
	private void fillPersonNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindPersonNotification> personNotifications) {
		Set <Notification> notifications = rootNotif.getChildren();
		NotificationCategory cat;

		if (notifications != null) {

			for (Notification notification: notifications) {
				cat = notification.getCategory();

				switch (cat) {
					// There is no break after the PERSON case, so control falls through into the
					// recursive call and the children of a person notification are searched too.
					case PERSON:
						if (isWithinDates(notification.getCreationDate(), startDate, endDate)) {
							personNotifications.add(new SoapFindPersonNotification((PersonNotification)notification));
						}//end if
					case TEAM:
					case DEVICE:
					case GROUP:
						fillPersonNotificationsRecursive(notification, startDate, endDate, personNotifications);
				}//end switch

			}//end for

		}//end if

	}//end method

	/**
	 * Both bounds are exclusive: a date equal to the start or end is outside. A null date or start
	 * gives false, and a null end means now.
	 */
	private boolean isWithinDates(Date date, Date startDate, Date endDate) {
		if (date == null || startDate == null)
			return false;
		return (date.after(startDate) && date.before((endDate != null ? endDate : new Date())));
	}//end method


	/**
	 * filling responses notification list
	 * @param sn
	 * @param startDate
	 * @param endDate
	 * @param responseNotifications
	 */
	protected void fillResponseNotificationList(SourceNotification sn, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications) {
		// Recursively add responses from children to list
		fillResponseNotificationsRecursive(sn, startDate, endDate, responseNotifications);
	}//end method

	/**
	 * Collects notifications that have a non-empty reply whose reply time lies strictly between
	 * the dates, walking the tree depth-first.
	 */
	private void fillResponseNotificationsRecursive(Notification rootNotif, Date startDate, Date endDate, List<SoapFindResponse> responseNotifications) {
		Set <Notification> notifications = rootNotif.getChildren();
		NotificationCategory cat;
		String reply;

		if (notifications != null) {

			for (Notification notification: notifications) {
				cat = notification.getCategory();

				switch (cat) {
					case PERSON:
						reply = ((PersonNotification)notification).getReply();

						if (reply != null && reply.length() > 0 && isWithinDates(((PersonNotification)notification).getReplyTime(), startDate, endDate)) {
							responseNotifications.add(new SoapFindResponse((PersonNotification)notification));
						}//end if

						// Person notifications are both checked and descended into.
						fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
						break;

					// Device notifications are checked for a reply but their children are not
					// visited.
					case DEVICE:
						reply = ((DeviceNotification)notification).getReply();

						if (reply != null && reply.length() > 0 && isWithinDates(((DeviceNotification)notification).getReplyTime(), startDate, endDate)) {
							responseNotifications.add(new SoapFindResponse((DeviceNotification)notification));
						}//end if
						break;

					case TEAM:
					case GROUP:
						fillResponseNotificationsRecursive(notification, startDate, endDate, responseNotifications);
						break;

				}//end switch

			}//end for

		}//end if

	}//end method

	/**
	 * finds a device recipient by target name, restricted to the join filter if one is given
	 * @param targetName
	 * @param joinFilter
	 * @return device or null if not found or not in the filter
	 */
	protected Device findRecipientByTargetName(String targetName, List<Device> joinFilter) {
		try {
			// Only TelviRoNotFoundException is turned into null. A recipient that is not a
			// Device makes the cast throw ClassCastException.
			Device deviceByTarget = (Device) notificationService.findRecipient(targetName);
			// A null filter means no restriction. Otherwise the found device must be in the list
			// by equals, and one outside it is reported as not found.
			if (deviceByTarget != null && joinFilter != null && !joinFilter.contains(deviceByTarget)) {
				deviceByTarget = null;
			}//end if
			return deviceByTarget;
		}
		catch (TelviRoNotFoundException ex) {
			return null;
		}
	}//end method

	/**
	 * match contry type
	 * @param webServiceUser
	 * @param countryIdentifier
	 * @return country code
	 */
	protected String matchCountryIdentifier(WebServiceUser webServiceUser, String countryIdentifier) {
		// Looks through the countries of the web-service user's organization, comparing codes
		// ignoring case after trimming the requested identifier; no match gives null.
		List<Country> countries = organizationService.getCountriesInOrg(webServiceUser.getOrganization());

		for (Country country: countries) {
			String countryCode = country.getCountryCode();
			if (countryCode.equalsIgnoreCase(countryIdentifier.trim())) {
				// Returns the identifier as the caller sent it, untrimmed and in its original
				// case, not the stored country code.
				return countryIdentifier;
			}
		}

		return null;
	}

	/**
	 * gets username, password, company parameters and convert them to webserviceuser
	 * @param user
	 * @param password
	 * @param clientTimestamp
	 * @param company
	 * @return ValidateReturn
	 * @throws ValidateException
	 */
	protected ValidateReturn validate(String user, String password, String clientTimestamp, String company) throws ValidateException {
		try {
			ValidateReturn response = new ValidateReturn();

			// The company is checked first so that a missing, unknown or unusable company gives
			// its own specific status instead of AUTHENTICATION_ERROR.
			SoapReturnStatus status = validateCompany(company);
			if(status != null){
				throw new ValidateException(status);
			}

			// validateCompany is called a second time to obtain the Organization, and its name,
			// not the caller's company text, is used for login.
			response.org = organizationService.validateCompany(company);

			//After company validation, but before user authentication
			response.user = getAuthenticatedWebServiceUser(user, password, response.org.getName());
			if(response.user == null)
				throw new ValidateException(SoapReturnStatus.AUTHENTICATION_ERROR);

			// The client timestamp is optional: empty text gives null and passes, but non-empty
			// text that fails to parse is rejected with the text as description.
			response.clientTimestamp = getDateFromString(clientTimestamp);
			if(response.clientTimestamp == null && !StringUtility.isEmptyString(clientTimestamp)) {
				throw new ValidateException(SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, clientTimestamp);
			}//end if

			return response;
		}
		catch(ValidateException ex) {
			throw ex;
		}
		catch(Exception ex) {
			// Any other failure, such as a service error or a null organization, becomes
			// UNKNOWN_APPLICATION_ERROR with the exception message as description.
			throw new ValidateException(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR, ex.getMessage());
		}
	}

	/**
	 * validating company inputs
	 * @param company
	 * @return return status
	 */
	protected SoapReturnStatus validateCompany(String company) {

		try {
			// Turns the exceptions thrown by organizationService.validateCompany into status
			// codes; null means the company is usable. Exceptions of other types are not caught
			// here and propagate to the caller.
			organizationService.validateCompany(company);
		}
		catch (TelviRoNullArgumentException ex) {
			return SoapReturnStatus.COMPANY_REQUIRED;
		}
		catch (TelviRoCompanyNotSpecifiedException ex) {
			return SoapReturnStatus.COMPANY_REQUIRED;
		}
		catch (TelviRoCompanyUnrecognizedException ex) {
			return SoapReturnStatus.COMPANY_DOES_NOT_EXIST;
		}
		catch (TelviRoCompanyInvalidStateException ex) {
			// A company in a known invalid state gets a state-specific code, and any other state
			// gets INVALID_COMPANY.
			switch (ex.getStatus()) {

				case ASSIGNED:
					return SoapReturnStatus.COMPANY_ASSIGNED;

				case TERMINATED:
					return SoapReturnStatus.COMPANY_TERMINATED;

				case MAINTENANCE:
					return SoapReturnStatus.COMPANY_UNDER_MAINTENANCE;

				default: return SoapReturnStatus.INVALID_COMPANY;
			}
		}

		return null;

	}//end method

	/**
	 * validate method for soap dayofmonth object
	 * @param dayOfMonth
	 * @return return status
	 */
	private SoapReturnStatus validateDayOfMonth(SoapDayOfMonth dayOfMonth){
		SoapReturnStatus status = null;
		String[] months = {"JANUARY","FEBRUARY","MARCH","APRIL","MAY","JUNE","JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER"};
		// February allows 29 days because no year is given, so FEBRUARY 29 is accepted and
		// FEBRUARY 30 gives DAY_INVALID.
		int [] days = {31,29,31,30,31,30,31,31,30,31,30,31};
		boolean validMonth = false;

		// Month is checked before day, so a bad month is reported even when the day is also bad.
		if(!StringUtility.isEmptyString(dayOfMonth.getMonth())){
			for (int i = 0; i< months.length; i++){
				if(dayOfMonth.getMonth().equalsIgnoreCase(months[i])){
					validMonth = true;
					break;
				}//end if
			}//end for
			if(!validMonth){
				status = SoapReturnStatus.MONTH_INVALID;
			}//end if
		}else{
			status = SoapReturnStatus.NO_MONTH_SPECIFIED;
		}//end if

		if(status == null){
			if(StringUtility.isEmptyString(dayOfMonth.getDay())){
				status = SoapReturnStatus.NO_DAY_SPECIFIED;
			}else{
				//getting the index of the specified month
				int i = 0;
				// The month already matched above, so this loop stops at a valid index before
				// reaching 12 and days[i] is in range.
				for(i = 0;i < months.length; i++){
					if (dayOfMonth.getMonth().equalsIgnoreCase(months[i])){
						break;
					}//end if
				}//end for

				try{
					// A non-numeric day is caught and reported as DAY_INVALID, the same as an
					// out-of-range one.
					int day = Integer.parseInt(dayOfMonth.getDay());
					if(day < 1 || day > days[i]){
						status = SoapReturnStatus.DAY_INVALID;
					}//end if
				}catch(Exception e){status = SoapReturnStatus.DAY_INVALID;}//end catch

			}//end if
		}//end if

		return status;
	}//end method

	/**
	 * validate methods for holidayfrequency object
	 * @param holidayFrequency
	 * @return return status
	 */
	protected SoapReturnStatus validateHolidayFrequency(SoapHolidayFrequency holidayFrequency){
		SoapReturnStatus status = null;

	    // Only the first frequency form whose value is set is validated, in the order day of
	    // month, day of week, one time only. If none is set the result is null, which counts as
	    // valid.
	    if ((holidayFrequency.getDayOfMonth() != null) && holidayFrequency.getDayOfMonth().isSetValue()) {
			status = validateDayOfMonth(holidayFrequency.getDayOfMonth());
	    }
	    else if ((holidayFrequency.getDayOfWeek() != null) && holidayFrequency.getDayOfWeek().isSetValue()) {
			status = validateDayOfWeek(holidayFrequency.getDayOfWeek());

	    }
	    else if ((holidayFrequency.getOneTimeOnly() != null) && holidayFrequency.getOneTimeOnly().isSetValue()){
			status = validateOneTimeOnly(holidayFrequency.getOneTimeOnly());

	    }

		return status;
	}//end method

	/**
	 * validate elements from dayofweek
	 * @param dayOfWeek
	 * @return return status
	 */
	private SoapReturnStatus validateDayOfWeek(SoapDayOfWeek dayOfWeek){
		SoapReturnStatus status = null;
		// Checks run in the order condition, day, month, and each later check runs only if the
		// earlier ones passed, so the first problem is the one returned.
		String[] conditions = {"FIRST","SECOND","THIRD","FOURTH","LAST"};
		String[] months = {"JANUARY","FEBRUARY","MARCH","APRIL","MAY","JUNE","JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER"};
		String[] days = {"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};
		boolean validCondition = false;
		boolean validDay = false;
		boolean validMonth = false;

		//checking values in condition
		if(!StringUtility.isEmptyString(dayOfWeek.getCondition())){

			for (int i =0; i < conditions.length ; i++){
				if(dayOfWeek.getCondition().equalsIgnoreCase(conditions[i])){
					validCondition = true;
					break;
				}//end if
			}//end for

			if(!validCondition){
				status = SoapReturnStatus.CONDITION_INVALID;
			}//end if

		}else{
			status = SoapReturnStatus.NO_CONDITION_SPECIFIED;
		}//end if

		//checking values on day, returns invalid if day is not a day of week
		if(status == null){
			if(!StringUtility.isEmptyString(dayOfWeek.getDay())){
				for(int i = 0; i < days.length; i++){
					if(dayOfWeek.getDay().equalsIgnoreCase(days[i])){
						validDay = true;
						break;
					}//end if
				}//end for

				if(!validDay){
					status = SoapReturnStatus.DAY_INVALID;
				}//end if

			}else{
				status = SoapReturnStatus.NO_DAY_SPECIFIED;
			}//end if

			//checking for month element, returns invalid if month is empty
			if(status == null){
				if(StringUtility.isEmptyString(dayOfWeek.getMonth())){
					status = SoapReturnStatus.NO_MONTH_SPECIFIED;
				}else {
					for(int i = 0; i < months.length; i++){
						if (dayOfWeek.getMonth().equalsIgnoreCase(months[i])){
							validMonth = true;
							break;
						}//end if
					}//end for
					if(!validMonth){
						status = SoapReturnStatus.MONTH_INVALID;
					}//end if
				}//end if
			}//end if
		}//end if

		return status;
	}//end method

	/**
	 * validate elements in the onetimeonly
	 * @param oneTimeOnly
	 * @return return status
	 */
	private SoapReturnStatus validateOneTimeOnly(SoapOneTimeOnly oneTimeOnly){
		SoapReturnStatus status = null;
		// Unlike the other date formats here, a one-time date is written year first, as
		// year/month/day.
		String ONE_TIME_DATE_REGEX = "[0-9]{2,4}/[0-9]{1,2}/[0-9]{1,2}";

		if(oneTimeOnly.getDate() == null || !(oneTimeOnly.getDate().matches(ONE_TIME_DATE_REGEX))) {
			status = SoapReturnStatus.DATE_INVALID;
		}//end if

		// The parse runs even when the regex already failed; both failures give DATE_INVALID. A
		// null date makes parse throw, which is caught and reported as DATE_INVALID, and
		// non-lenient parsing also rejects values such as month 13.
		try {
			SimpleDateFormat formatter = new SimpleDateFormat();
			formatter.setLenient(false);
			formatter.applyPattern("yyyy/MM/dd");
			formatter.parse(oneTimeOnly.getDate());
		}//end try
		catch (Exception e) {
			status = SoapReturnStatus.DATE_INVALID;
		}//end catch

		return status;
	}//end method
}
