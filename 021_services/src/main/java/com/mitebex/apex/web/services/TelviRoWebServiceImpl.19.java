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
 * SOAP endpoint that adds or updates a coverage schedule of a group. Both operations record an
 * audit event with the final status, whatever the outcome.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService
{
  protected GroupService groupService;
  protected OrganizationService organizationService;

  private LicenseComponentRegistry licenseComponentRegistry;
  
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

}
