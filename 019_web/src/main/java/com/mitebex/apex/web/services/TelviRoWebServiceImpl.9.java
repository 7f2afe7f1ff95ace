package com.mitebex.apex.web.services;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.SoapPredicatesParameter;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected WebServiceHelper webServiceHelper;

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

}
