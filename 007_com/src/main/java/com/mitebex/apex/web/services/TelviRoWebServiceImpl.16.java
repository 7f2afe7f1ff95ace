package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.soap.AddCoverageReturn;
import com.mitebex.apex.web.soap.CoverageService;
import com.mitebex.apex.web.soap.HolidayCoverageService;
import com.mitebex.apex.web.soap.OneTimeCoverageService;
import com.mitebex.apex.web.soap.RecurringCoverageService;
import com.mitebex.apex.web.soap.SoapCoverageParameter;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.UpdateCoverageReturn;
import com.mitebex.apex.web.view.time.HolidayScheduleView;
import com.mitebex.apex.web.view.time.OneTimeScheduleView;
import com.mitebex.apex.web.view.time.RecurringCoverageScheduleView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Date;

/**
 * SOAP coverage endpoints. Each method runs a chain of checks where status stays null until one
 * fails, so only the first failure is reported. Every call, whether it fails or succeeds, ends in
 * an audit event whose server timestamp is returned to the caller.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected GroupService groupService;
    protected OrganizationService organizationService;

    private LicenseComponentRegistry licenseComponentRegistry;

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
}
