package com.mitebex.apex.web.services;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Each SOAP operation validates in a fixed order, does its work only when every check passed, and
 * always records an audit event with the final status.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected CustomService customService;
	
	protected OrganizationService organizationService;
	private LicenseComponentRegistry licenseComponentRegistry;
	
	protected HolidayService holidayService;
	
	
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

}
