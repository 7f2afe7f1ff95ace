package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.web.soap.AddCustomHolidayReturn;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.SoapDayOfMonth;
import com.mitebex.apex.web.soap.SoapDayOfWeek;
import com.mitebex.apex.web.soap.SoapHolidayDetail;
import com.mitebex.apex.web.soap.SoapHolidayFrequency;
import com.mitebex.apex.web.soap.SoapOneTimeOnly;
import com.mitebex.apex.web.soap.SoapOverrideDeviceTypes;
import com.mitebex.apex.web.soap.SoapPredicateName;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSubscriptionDefaults;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Each operation runs a fixed chain of checks in which a step runs only while status is still
 * null. The first failure decides the returned status, and an audit event is written for every
 * outcome.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {

	
	/** The web service helper. */
	protected WebServiceHelper webServiceHelper;
	
	/**
	 * This method is defined in the Web Service API with the name "AddSubscriptionDomain". It
	 * allows you to add a subscription domain.
	 * 
     * @param user the web service user name.
     * @param password the web service user password.
     * @param clientTimestamp a datetime representing the current date and time of the client system.
     * @param clientIP the public IP address of the client system. Optional. 
     * @param clientOSUser the printName of the OS user who initiated the request. Optional. 
     * @param company the printName of the Organization to add the subscription domain to. May be omitted only if the license is not multi-tenant.
     * @param domain the printName of the event domain to add the subscription domain to. 
     * @param subscriptionDomain the subscription domain to be added. 
     * @param responseChoices the responses available for the SER user to select when responding to an alarm. 
     * @param predicates the predicates available for the SER user to select from for this subscription domain. 
     * @param roles the roles available for the SER user to select from for this subscription domain. 
     * @return A AddSubscriptionDomainReturn object that contains the fields serverTimestamp and status.
     */
	@Override
	public AddSubscriptionDomainReturn AddSubscriptionDomain(
			String user,
			String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            String domain,
            SoapSubscriptionDomainDetails subscriptionDomain,
            SoapResponseChoices responseChoices,
            SoapPredicateNames predicates,
            SoapRoleList roles) {
		
		String methodName = "AddSubscriptionDomain";
		
		SoapReturnStatus status = null;
		SubscriptionDomainImpl subDomain = new SubscriptionDomainImpl();
		
		//check if org validation was successful
        status = webServiceHelper.validateCompany(company);
        
        // SoapReturnStatus depends on authentication and authorization tests
        Organization organization = null;
        WebServiceUser webServiceUser = null;
        // Later steps in this method depend on this chain. A null status means the company check
        // passed, and later checks assume the user and organization were looked up here.
        if (status == null) {
        	// only in cases of licenses that do not allow multi-tenancy can we expect a null company name and if so, default it to the default organization
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
        		company = webServiceHelper.organizationService.getDefaultOrganization().getName();
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
		// The check on the next line relies on this one. Because && short-circuits,
		// isWebserviceDenied is reached only when a user was found.
		if (status == null && webServiceUser == null) status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION_DOMAIN.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Client timestamp validation
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		// Validation of the Domain name
		if (status == null && StringUtility.isEmptyString(domain)) {
			status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
		}
		
		//checking if domain is valid
		EventDomain evDomain = null;
		if (status == null) {
			// The lookup uses the trimmed name and is scoped to the organization's name.
			evDomain = webServiceHelper.subscriptionService.getEventDomainByName(domain.trim(), organization.getName());
		}
		if (status == null && evDomain == null) {
			status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
		}
			
		// Subscription Domain Name validation, must be not blank and must be a unique name in the OC for the company
		String subscriptionName = subscriptionDomain.getName();
		if (status == null && StringUtility.isEmptyString(subscriptionName)) {
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
		}
		// Uniqueness is checked on the trimmed name, which is the same value stored later.
		if (status == null && webServiceHelper.subscriptionService.getSubscriptionDomainByName(organization, subscriptionName.trim()) != null) {
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_EXISTS;
		}
		
		
		// Type of Management validation, must be not blank - valid values are: "Both", "Managed", "Self Managed"
		String managementType = subscriptionDomain.getTypeOfManagement();
		if (status == null && StringUtility.isEmptyString(managementType)) {
			status = SoapReturnStatus.MANAGEMENT_TYPE_REQUIRED;
		} 
		boolean validTypeOfManagement = true;
		if (status == null) {
			// Matching ignores case and surrounding spaces, so " managed " passes this check.
			validTypeOfManagement = managementType.trim().equalsIgnoreCase("Both") || managementType.trim().equalsIgnoreCase("Managed") || managementType.trim().equalsIgnoreCase("Self Managed");
		}
		if (status == null && !validTypeOfManagement) {
			status = SoapReturnStatus.INVALID_MANAGEMENT_TYPE;
		}

		//OverrideDeviceTypes Validation (must be "At least one of the values selected from the current list of override device types in this organization")
		SoapOverrideDeviceTypes overrideDeviceTypes = subscriptionDomain.getOverrideDeviceTypes();
		// A single entry with a blank name counts as no selection. Blank entries among several are
		// skipped in the loop below.
		if (status == null && (overrideDeviceTypes == null || overrideDeviceTypes.getDeviceType() == null || overrideDeviceTypes.getDeviceType().length == 0 || (overrideDeviceTypes.getDeviceType().length == 1 && StringUtility.isEmptyString(overrideDeviceTypes.getDeviceType()[0].getName())) ) ) {
			status = SoapReturnStatus.OVERRIDE_DEVICE_TYPES_REQUIRED;
		} 
		
		List<String> availableDeviceTypes = new ArrayList<String>();
		List<String> selectedDeviceTypes = new ArrayList<String>();
		
		//Setting subscription domain organization
		subDomain.setOrganization(organization);
		
		//obtaining current list of device types in org 
		List<String> deviceTypes = new ArrayList<String>();
		List<OrgDeviceName> orgDeviceNames = webServiceHelper.organizationService.getOrgDeviceNames(organization);
		for (OrgDeviceName deviceName : orgDeviceNames) {
			deviceTypes.add(deviceName.getTypeName());
		}
		
		//Validating if override device types are in current list of device types in org
		if (status == null) {
			for (String type : deviceTypes) {
				// On an Express license, VOICE is left out of the available types, so a request
				// that names it is rejected as an invalid device type.
				if (type.equalsIgnoreCase(DeviceType.VOICE.name()) && webServiceHelper.licenseComponentRegistry.getLicensedVersionComponent().isVersionExpress()) {
					continue;
				}	
				// Available types are upper-cased, and request names are trimmed and upper-cased
				// before lookup, so the match ignores case.
				availableDeviceTypes.add(type.toUpperCase());
			}
			
			// The first unknown type stops the loop. Any partly filled selection is then unused,
			// because status is no longer null.
			for (int i = 0; i < overrideDeviceTypes.getDeviceType().length; i++) {
				String type = overrideDeviceTypes.getDeviceType()[i].getName();
				if (! StringUtility.isEmptyString(type)) {
					if (! availableDeviceTypes.contains(type.trim().toUpperCase())) {
						status = SoapReturnStatus.INVALID_DEVICE_TYPE;
						break;
					} else {
						selectedDeviceTypes.add(type.trim().toUpperCase());
					}
				}
			}
		}

		//Predicates Validation (required, at least one item selected from the list of current domain predicates)
		if (status == null && (predicates == null || predicates.getPredicate() == null || predicates.getPredicate().length == 0 || (predicates.getPredicate().length == 1 && StringUtility.isEmptyString(predicates.getPredicate()[0].getName())))) {
			status = SoapReturnStatus.PREDICATES_REQUIRED;
		}
		
		Collection<Predicate> availablePedicates = new ArrayList<Predicate>();
		// The TreeSet collapses a predicate named twice into one entry and orders entries by the
		// Predicate natural ordering.
		Collection<Predicate> selectedPredicates = new TreeSet<Predicate>();
		
		//validating if predicates are valid for current event domain
		if (status == null) {
			availablePedicates.addAll(evDomain.getPredicates());
			SoapPredicateName[] requestPredicates = predicates.getPredicate();
			for (SoapPredicateName soapPredicateName : requestPredicates) {
				// A blank predicate name is skipped, not rejected. This happens only inside the
				// inner loop, so if the event domain has no predicates, every entry, blank or not,
				// ends in INVALID_PREDICATE_NAME.
				boolean invalidPredicateName = true;
				for (Predicate predicate : availablePedicates) {
					String predicateName = soapPredicateName.getName();
					if (StringUtility.isEmptyString(predicateName)){
						invalidPredicateName = false;
						break;
					}
					if (predicate.getName().equalsIgnoreCase(predicateName.trim())) {
						selectedPredicates.add(predicate);
						invalidPredicateName = false;
						break;
					}
				}
				if (invalidPredicateName) {
					status = SoapReturnStatus.INVALID_PREDICATE_NAME;
					break;
				}
			}
		}

		//Roles validation (if there are items, then only valid roles accepted)
		Collection<AdministrativeGroup> availableRoles = new ArrayList<AdministrativeGroup>();
		// The HashSet collapses a role named twice, by AdministrativeGroup equality.
		Collection<AdministrativeGroup> selectedRoles = new HashSet<AdministrativeGroup>();
		// Roles are optional. With none given, the domain gets no admin groups from this request.
		if (status == null && roles != null && roles.getRole().length > 0) {
			availableRoles.addAll(webServiceHelper.organizationService.getViewableAdministrativeGroupsInOrg(organization));
			
			SoapRole[] requestRoles = roles.getRole();
			for (SoapRole soapRole : requestRoles) {
				// As with predicates, blank names are skipped only when the organization has at
				// least one viewable group. With no groups, any entry is ROLE_INVALID.
				boolean isInvalidRole = true;
				for (AdministrativeGroup role : availableRoles) {
					String roleName = soapRole.getName();
					if (StringUtility.isEmptyString(roleName)) {
						isInvalidRole = false;
						break;
					}
					if (role.getName().equalsIgnoreCase(roleName.trim())) {
						selectedRoles.add(role);
						isInvalidRole = false;
						break;
					}
				}
				if (isInvalidRole) {
					status = SoapReturnStatus.ROLE_INVALID;
					break;
				}
			}
		}			
		if (status == null) {
			try {
				

				// Set the required attributes
				subDomain.setEventDomain(evDomain);
				subDomain.setName(subscriptionName.trim());
				
				if (! StringUtility.isEmptyString(subscriptionDomain.getDescription())) {
					subDomain.setDescription(subscriptionDomain.getDescription().trim());
				}
				
				// The one-way flag is stored as FYI. It also decides below whether response
				// choices are kept.
				subDomain.setFyi(subscriptionDomain.isOneway());
				
				if ( ! StringUtility.isEmptyString(subscriptionDomain.getCustomPageURL())) {
					subDomain.setCustomPageUrl(subscriptionDomain.getCustomPageURL().trim());
				}
				
				subDomain.setTimeframeSuppressed(subscriptionDomain.isTimeframe());
				subDomain.setGroupEscalationSuppressed(subscriptionDomain.isGroupEscalation());
				subDomain.setNotificationDelaySuppressed(subscriptionDomain.isNotificationDelay());
				subDomain.setOverrideTimeframeSuppressed(subscriptionDomain.isOverrideDeviceTimeFrame());
				subDomain.setIgnoreDeviceDelaysSuppressed(subscriptionDomain.isIgnoreDeviceDelay());
				subDomain.setOverrideDeviceSeveritySuppressed(subscriptionDomain.isOverrideDeviceSeverity());
				
				// Suppressed device names come from the organization's device names for the
				// override types that were selected above.
				subDomain.setSuppressedDeviceNames(webServiceHelper.extractDeviceNames(orgDeviceNames, webServiceHelper.getDeviceTypes(selectedDeviceTypes)));
				
				/*****************************************************************************
				 * subscription Defaults
				 *****************************************************************************/
				SoapSubscriptionDefaults soapSubscriptionDefaults = subscriptionDomain.getSubscriptionDefaults();
	            // Defaults are optional. When they are absent, the three default flags keep
	            // whatever SubscriptionDomainImpl starts with.
	            if (soapSubscriptionDefaults != null) {
	            	subDomain.setIgnoreDeviceDelaysDefault(soapSubscriptionDefaults.isIgnoreDeviceDelay());
	            	subDomain.setOverrideDeviceSeverityDefault(soapSubscriptionDefaults.isOverrideDeviceSeverity());
	            	subDomain.setOverrideTimeframeDefault(soapSubscriptionDefaults.isOverrideDeviceTimeframe());
	            }	
	            
	            /*****************************************************************************
				 * Action choices
				 *****************************************************************************/
	            if (! subDomain.isFyi() && responseChoices != null && responseChoices.getResponses() != null && responseChoices.getResponses().length > 0) {
	            	List<String> actions = new ArrayList<String>();
	            	for (int i = 0; i < responseChoices.getResponses().length; i++) {
						String action = responseChoices.getResponses()[i].getResponse().trim();
						if (! StringUtility.isEmptyString(action)) {
							actions.add(action);	
						}
					}
					subDomain.setActions(actions);
	            }
	            
	            // Setting management Type
				if (managementType.equalsIgnoreCase("Self Managed")) {
					subDomain.setManagementType(1);
				} else if (managementType.equalsIgnoreCase("Managed")) {
					subDomain.setManagementType(2);
				} else {//"Both"
					subDomain.setManagementType(3);
				}
	            
	            
				// Setting predicates
				if ( ! selectedPredicates.isEmpty()) {
					subDomain.setPredicates(selectedPredicates);
				}	
				
				//Setting roles
				if ( ! selectedRoles.isEmpty()) {
					subDomain.setAdminGroups(selectedRoles);
				}
				
				//Saving the new Subscription Domain
				webServiceHelper.subscriptionService.saveOrUpdateSubscriptionDomain(subDomain);
				status = SoapReturnStatus.OK;
  
			} catch (Exception e) {
            	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }		
		}
		// orgId stays null when the request failed before the organization was resolved.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        // The audit event is recorded for successes and failures alike. Its returned time becomes
        // the reply's serverTimestamp.
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddSubscriptionDomain", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddSubscriptionDomainReturn(serverTimestamp, status);
        
	}
	
	/**
	 * This method is defined in the Web Service API with the name "AddCustomHoliday". It
	 * allows you to add a custom holiday.
	 * 
     * @param user the web service user name.
     * @param password the web service user password.
     * @param clientTimestamp a datetime representing the current date and time of the client system.
     * @param clientIP the public IP address of the client system. Optional. 
     * @param clientOSUser the printName of the OS user who initiated the request. Optional.
     * @param company the printName of the OC organization in which you want to add the custom holiday. May be omitted only if the license is not multi-tenant.
     * @param name the name of the custom holiday. 
     * @param holiday the name of the standard holiday on which this custom holiday will be based. 
     * @param holidayDetails the details required to initiate a custom holiday. 
     * @param holidayFrequency the frequency of the custom holiday. Choose and provide values for one of its fields.
     * @return A AddCustomHolidayReturn object that contains the fields serverTimestamp and status. 
     */
    @Override
    public AddCustomHolidayReturn AddCustomHoliday(
    		String user,
    		String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company, 
            String name, 
            String holiday, 
            SoapHolidayDetail holidayDetails, 
            SoapHolidayFrequency holidayFrequency){
    	
    	String methodName = "AddCustomHoliday";
    	
    	SoapReturnStatus status = null;
    	Organization organization = null;
    	Holiday standardHoliday = null;
    	
    	//check if org validation was successful
        status = webServiceHelper.validateCompany(company.trim());
        
        // SoapReturnStatus depends on authentication and authorization tests
        WebServiceUser webServiceUser = null;
        if (status == null) {
        	// only in cases of licenses that do not allow multi-tenancy can we expect a null company name and if so, default it to the default organization
        	if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
        		company = webServiceHelper.organizationService.getDefaultOrganization().getName();
        	webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        	organization = webServiceHelper.organizationService.getOrganizationByName(company);
        }
		if (status == null && webServiceUser == null) status = SoapReturnStatus.AUTHENTICATION_ERROR;
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_CUSTOM_HOLIDAY.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Client timestamp validation
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
			
		// Name is mandatory, can't be empty and must not be a duplicate within the OC
		if (status == null && StringUtility.isEmptyString(name)) {
			status = SoapReturnStatus.NO_CUSTOM_HOLIDAY_NAME_SPECIFIED;
		} 
		
		//Country is Required
		if (status == null && StringUtility.isEmptyString(holidayDetails.getCountry())) {
			status = SoapReturnStatus.NO_COUNTRY_SPECIFIED;
		}
			
		//One of the frequency options is required
		if (status == null && (holidayFrequency == null 
				|| !holidayFrequency.getDayOfMonth().isSetValue() 
				&& !holidayFrequency.getDayOfWeek().isSetValue() 
				&& !holidayFrequency.getOneTimeOnly().isSetValue())) {
			status = SoapReturnStatus.NO_HOLIDAY_FREQUENCY_SPECIFIED;
		}
		
		// This try covers the country, name and holiday lookups as well as the save, so an
		// exception from any of them maps to UNKNOWN_APPLICATION_ERROR.
		try {
			if (status == null) {
				Country country = null;
				SortedSet<Country> countries = organization.getCountries();
				for (Country eachCountry : countries) {
					// The country name is matched ignoring case, only against countries assigned
					// to this organization.
					if (eachCountry.getName().equalsIgnoreCase(holidayDetails.getCountry())) {
						country = eachCountry;
						break;
					}
				}
				//The country does not exist within the organization.
				if (country == null) {
					status = SoapReturnStatus.COUNTRY_INVALID;
				}
				
				if (status == null) {
					//The holiday name is a duplicate 
					if (webServiceHelper.holidayService.checkIfNameExists(name, 0L, country.getId(), organization)) {
						status = SoapReturnStatus.CUSTOM_HOLIDAY_NAME_IN_USE;
					}

					//The standard holiday name is invalid 
					List<Holiday> standardHolidays = webServiceHelper.holidayService.searchHolidays(country, "STANDARD_ONLY");
					// The base standard holiday is optional. A blank name leaves the custom
					// holiday without one, while a non-blank name must match a standard holiday of
					// the chosen country, ignoring case.
					if (status == null && ! StringUtility.isEmptyString(holiday)) {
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
						// A null result means the frequency values passed validation.
						status = webServiceHelper.validateHolidayFrequency(holidayFrequency);
						if (status == null) {
							// creating a new custom holiday with all required fields
							Holiday customHoliday = webServiceHelper.holidayService.createCustomHoliday(organization);
							customHoliday.setName(name);
							customHoliday.setCountry(country);
							if (standardHoliday != null) {
								customHoliday.setStandardHoliday(standardHoliday);
							}
							SoapDayOfMonth dayOfMonth = holidayFrequency.getDayOfMonth();
							// If more than one option is set, day of month wins over day of week,
							// and day of week wins over one time only.
							if (dayOfMonth != null && dayOfMonth.isSetValue()) {
								// A yearly rule whose initial range spans exactly one day. The
								// month and day lists decide which day recurs.
								RepeatingPattern dateRule = new RepeatingPattern();
								dateRule.setFrequency(ScheduleFrequency.YEARLY);
								dateRule.setDescription(holidayDetails.getDescription());
								Calendar rangeCal = Calendar.getInstance();
								rangeCal.set(2005, 0, 1, 0, 0, 0);
								dateRule.setInitialStartDate(rangeCal.getTime());
								rangeCal.add(Calendar.DATE, 1);
								dateRule.setInitialEndDate(rangeCal.getTime());
								
								dateRule.setStringMonthList(webServiceHelper.getValueOfMonth(dayOfMonth.getMonth()));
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
									dateRule.setStringMonthList(webServiceHelper.getValueOfMonth(dayOfWeek.getMonth()));
									// The day list is the condition value followed directly by the
									// day value.
									String dayString = webServiceHelper.getValueOfCondition(dayOfWeek.getCondition()) + webServiceHelper.getValueOfDay(dayOfWeek.getDay());
									dateRule.setStringDayList(dayString);
									customHoliday.setDateRule(dateRule);
								} else {
									//oneTimeOnly
									SoapOneTimeOnly oneTimeOnly = holidayFrequency.getOneTimeOnly();
									if (oneTimeOnly != null && oneTimeOnly.isSetValue()) {
										DateRangeCollection oneTimeDateRule = new DateRangeCollection();
										oneTimeDateRule.setDescription(holidayDetails.getDescription());
										DateRange range = new DateRangeImpl();
										// The date is expected as year/month/day. Text that
										// reaches this point without three numeric parts throws,
										// and the catch below turns that into
										// UNKNOWN_APPLICATION_ERROR.
										String[] dateArray = oneTimeOnly.getDate().split("/");
										int year = Integer.valueOf(dateArray[0]);
										// Calendar months are zero-based, so an input month of 3
										// becomes Calendar month 2.
										int month = Integer.valueOf(dateArray[1]) - 1;
										int day = Integer.valueOf(dateArray[2]);
							    		Calendar cal = Calendar.getInstance();
							    		cal.set(Calendar.YEAR, year);
							    		cal.set(Calendar.MONTH, month);
							    		cal.set(Calendar.DAY_OF_MONTH, day);
							    	    // Clearing every time field, including milliseconds, makes
							    	    // the range start exactly at local midnight.
							    	    cal.set(Calendar.HOUR_OF_DAY, 0);
							    	    cal.set(Calendar.MINUTE, 0);
						    			cal.set(Calendar.SECOND, 0);
						    			cal.set(Calendar.MILLISECOND, 0);
						    			Date startDate = cal.getTime();
						    			// The end is 24 hours after the start, so the range covers
						    			// the whole chosen day.
						    			cal.add(Calendar.HOUR_OF_DAY, 24);
						    			Date endDate = cal.getTime();
										range.setStartDate(startDate);
										range.setEndDate(endDate);
										oneTimeDateRule.addDateRange(range);
										customHoliday.setDateRule(oneTimeDateRule);
									}
								}
							}
							// The holiday is saved only after its date rule is attached. OK is set
							// only once the save returns.
							webServiceHelper.holidayService.saveOrUpdateHoliday(customHoliday);
							status = SoapReturnStatus.OK;
						}
					}
				}
			}
			 
		} catch (Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }	
		
		// orgId stays null when the request failed before the organization was resolved, but the
		// audit event is still written.
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddCustomHoliday", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddCustomHolidayReturn(serverTimestamp, status);
    }
}
