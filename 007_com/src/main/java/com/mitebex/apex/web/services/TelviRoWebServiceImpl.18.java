package com.mitebex.apex.web.services;

import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.soap.AddCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteCompanyCustomAttributesReturn;
import com.mitebex.apex.web.soap.SoapDayOfMonth;
import com.mitebex.apex.web.soap.SoapDayOfWeek;
import com.mitebex.apex.web.soap.SoapHolidayDetail;
import com.mitebex.apex.web.soap.SoapHolidayFrequency;
import com.mitebex.apex.web.soap.SoapOneTimeOnly;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Each SOAP operation follows the same pattern. It validates the company, authenticates the user,
 * checks service permission and the client timestamp, performs the work, and always writes an
 * audit event before returning a status.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

    protected CustomService customService;

    protected OrganizationService organizationService;

    private LicenseComponentRegistry licenseComponentRegistry;
    protected HolidayService holidayService;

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
}
