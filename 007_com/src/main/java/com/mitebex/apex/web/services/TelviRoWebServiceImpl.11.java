package com.mitebex.apex.web.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleType;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.soap.DayOfMonthHoliday;
import com.mitebex.apex.web.soap.DayOfWeekHoliday;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventStatusList;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.FindHolidaysReturn;
import com.mitebex.apex.web.soap.Holidays;
import com.mitebex.apex.web.soap.OneTimeHoliday;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * SOAP-facing holiday and event queries. Each call validates the company, authenticates, checks
 * the per-service denial, validates the client timestamp, does its work and then always records an
 * audit event. The first failing step fixes the returned status.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected OrganizationService organizationService;

    private LicenseComponentRegistry licenseComponentRegistry;

    private static final String FIND_HOLIDAYS_METHOD_NAME = "FindHolidays";

    private static final String FIND_EVENTS_METHOD_NAME = "FindEvents";

    protected ArchiveService archiveService;
    private static final String FIND_DATASOURCE_RUNTIME = "Runtime";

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
}
