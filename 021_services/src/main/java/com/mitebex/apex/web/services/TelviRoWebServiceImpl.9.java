package com.mitebex.apex.web.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSearchCriteria;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected PersonService personService;
	protected GroupService groupService;
	protected DynamicTeamService dynamicTeamService;
	protected OrganizationService organizationService;
	protected DeviceService deviceService;
	protected AccessService accessService;
	private LicenseComponentRegistry licenseComponentRegistry;

	@Override
	public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {

		SoapReturnStatus requestStatus = hasExtendedLicensing();

		requestStatus = validateCompany(company.trim());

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
		requestStatus = validateCompany(company.trim());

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

		requestStatus = validateCompany(company.trim());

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
						searchCriterion.setOperator((SearchType) SearchType.STRING_OPERATORS.get(s.getCondition()));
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

}
