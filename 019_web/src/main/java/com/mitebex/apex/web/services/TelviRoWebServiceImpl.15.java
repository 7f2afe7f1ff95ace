package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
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
import java.util.Set;

/**
 * SOAP endpoints that add or update coverage schedules of a group. Every check runs only while
 * status is still null, so the first failure decides the result. Later checks never overwrite it,
 * except where a success sets OK.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
    protected WebServiceHelper webServiceHelper;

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
}
