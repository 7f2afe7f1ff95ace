/*
 * Checks a SOAP subscription request and copies it onto a Subscription model. The constructor
 * supplies the request and init supplies the subscription and lookup services, so both must happen
 * before most methods run. The validators only read the request and answer true or false.
 * getSubscription then applies the name, predicates, timeframe, device overrides, flags,
 * supervisors and recipients in a fixed order. Several setters and validators index arrays or
 * parse text without guards, so the emptiness and invalid checks are meant to pass before
 * building.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.SubscriptionRecipientImpl;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.view.time.RecurringSubscriptionScheduleView;
import com.mitebex.foundation.utility.StringUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoapSubscriptionService {
	
	private static final String INPUT_DATE_FORMAT = "d/M/y";
	/**
	 * Output pattern used by formatDate for the recurring start date; hh is the 12-hour clock, so
	 * a date-only input at GMT midnight formats with hour 12.
	 */
	private static final String RECURRING_DATE_FORMAT = "yyyy/MM/dd hh:mm";
	// Valid input date format is d/m/yy with 1, 2 digits of day and month and 2, 4 digits of year.
	private static final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4}";
	/**
	 * Filled in step by step by the set methods and returned by getSubscription.
	 */
	private Subscription subscription;
	/**
	 * Request being checked and copied; only the one-argument constructor sets it.
	 */
	private SoapSubscriptionParameter parameter;
	private PersonService personService;
	private AccessService accessService;
	
	/**
	 * Leaves parameter null, so any method that reads the request throws NullPointerException on
	 * this instance.
	 */
	public SoapSubscriptionService() {
		
	}
	
	public SoapSubscriptionService(SoapSubscriptionParameter parameter) {
		this.parameter = parameter;
	}
	
	/**
	 * Must run before any method that uses the subscription's domain or the person and access
	 * lookups.
	 */
	public void init(Subscription subscription, PersonService personService, AccessService accessService) {
		this.subscription = subscription;
		this.personService = personService;
		this.accessService = accessService;
	}
	
	/**
	 * Dereferences getPredicates without a check, so isEmptyPredicate has to rule out a missing
	 * predicates object first.
	 */
	public boolean isListPredicateNull(){
		if(parameter.getPredicates().getListPredicate() == null){
			return true;
		}
		return false;
	}
	
	/**
	 * A list predicate flagged any-value skips the check. Otherwise one empty value string rejects
	 * the whole request, e.g. values "a" and "" give false. A null list array throws here, so
	 * isListPredicateNull comes first.
	 */
	public boolean isListPredicateValid(){
		for(SoapListPredicateParameter listPredicate : parameter.getPredicates().getListPredicate()){
			if(listPredicate.isAnyValue() == false){
				for(SoapListPredicateValue value : listPredicate.getValues()){
					if(StringUtility.isEmptyString(value.getValue())){
						return false;
					}
				}							
			}
		}
		return true;
	}
	
	public boolean isTextPredicateNull(){
		if(parameter.getPredicates().getTextPredicate() == null){
			return true;
		}
		return false;
	}	
	
	/**
	 * Each name, operator and value needs at least one character. A single space has length 1 and
	 * passes, and a null field throws.
	 */
	public boolean isTextPredicateValid(){
		for(SoapTextPredicate textPredicate : parameter.getPredicates().getTextPredicate()){
			if(textPredicate.getName().length() <= 0 || textPredicate.getOperator().length() <= 0 || textPredicate.getValue().length() <= 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns true at the first text or list predicate whose name the subscription's domain lacks;
	 * missing predicates or arrays leave nothing to check.
	 */
	public boolean invalidPredicateName() {
		SoapPredicatesParameter predicates = parameter.getPredicates();
		if(predicates!=null && predicates.getTextPredicate() != null) {
			for(int i=0; i<predicates.getTextPredicate().length; i++) {				
				if (!subscription.getSubscriptionDomain().hasPredicate(predicates.getTextPredicate()[i].getName())) { 					
					return true;
				}
			}	
		}
		if(predicates != null && predicates.getListPredicate() != null) {
			for(int i=0; i<predicates.getListPredicate().length; i++) {				
    			if (!subscription.getSubscriptionDomain().hasPredicate(predicates.getListPredicate()[i].getName())) { 					
    				return true;
    			}
			}
		}
		return false;
	}
	
	/**
	 * Only "true" or "false" in any case pass, e.g. "TRUE" is valid and "yes" invalid.
	 * getSubscription later uses Boolean.parseBoolean, which would quietly turn "yes" into false.
	 */
	public boolean invalidOverrideDeviceSeverity() {
		if(!parameter.getOverrideDeviceSeverity().equalsIgnoreCase("true") && !parameter.getOverrideDeviceSeverity().equalsIgnoreCase("false")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same true/false rule as invalidOverrideDeviceSeverity, for the value later handed to
	 * setOverrideDeviceTimeframes.
	 */
	public boolean invalidOverrideTimeframe() {
		if(!parameter.getOverrideTimeframe().equalsIgnoreCase("true") && !parameter.getOverrideTimeframe().equalsIgnoreCase("false")) {
			return true;
		}
		return false;
	}

	/**
	 * A missing timeframe or blank start time counts as valid, since setTimeFrame then leaves the
	 * start time unset.
	 */
	public boolean invalidStartTime() {		
		SoapSubscriptionTimeframe soapSubsTimeframe = parameter.getSubscriptionTimeframe();
		if(soapSubsTimeframe == null) {
			return false;
		}
		if(soapSubsTimeframe.getStartTime() == null || soapSubsTimeframe.getStartTime().trim().isEmpty()) {
			return false;
		}
		// parse input
		String patternStr = "(^[0-9]+):([0-9]+)";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(soapSubsTimeframe.getStartTime());
		if(matcher.find()) {
			;
		}
		else {
			// no start time is found
			return true;
		}
		
		// Both groups are digits only, so parseInt fails just on overflow, e.g. a ten-digit hour,
		// which throws NumberFormatException instead of returning true.
		int startHour = Integer.parseInt(matcher.group(1));
		int startMinute = Integer.parseInt(matcher.group(2));
		
		// validate the start time
		if((startHour>=0) && (startHour<=23) && (startMinute>=0) &&(startMinute<=59)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Like the start time, an absent or blank start date counts as valid.
	 */
	public boolean invalidStartDate() {
		SoapSubscriptionTimeframe soapSubsTimeframe = parameter.getSubscriptionTimeframe();
		if(soapSubsTimeframe == null) {
			return false;
		}
		if(soapSubsTimeframe.getStartDate() == null) {
			return false;
		}
		if(soapSubsTimeframe.getStartDate().trim().isEmpty()) {
			return false;
		}
		
		// "31/2/2024" fits DATE_REGEX but the strict parse rejects it, so this returns true.
		return !isDateValid(soapSubsTimeframe.getStartDate(), INPUT_DATE_FORMAT);
	}
	
	/**
     * Return true whether the <code>dateString</code> has a valid
     * date format, otherwise return false.
     */
    protected boolean isDateValid(String dateString, String pattern) {
    	if (dateString == null || !dateString.matches(DATE_REGEX))
    		return false;
    	try {
    		// A new local formatter per call avoids sharing SimpleDateFormat, which is not
    		// thread-safe.
    		SimpleDateFormat formatter = new SimpleDateFormat();
    		// Strict parsing makes "32/1/2024" fail; a lenient formatter would roll it over to 1
    		// February.
    		formatter.setLenient(false);
    		formatter.applyPattern(pattern);
    		// Fixing the zone keeps the parse independent of the server's default zone.
    		formatter.setTimeZone(com.mitebex.apex.model.location.TimeZone.getTimeZone("GMT"));
    		formatter.parse(dateString);
    	} catch (Exception e) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Each operator is upper-cased and must name a PredicateOperatorType constant. Any failure,
     * including a null operator caught by the broad catch, returns true. setTextPredicate relies
     * on this check having passed.
     */
    public boolean invalidOperator() {
    	if(parameter.getPredicates().getTextPredicate() == null) {
    		return false;
    	}
    	for(int i=0; i<parameter.getPredicates().getTextPredicate().length; i++) {
    		try {
    			PredicateOperatorType.valueOf(parameter.getPredicates().getTextPredicate()[i].getOperator().toUpperCase());
    		}
    		catch(Exception e) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Each recipient must resolve by target name within the organization, and its category must
     * equal the requested type. An unknown type makes valueOf throw IllegalArgumentException
     * uncaught here, so invalidRecipientType has to pass first.
     */
    public boolean invalidRecipientName(Organization org) {
    	for(int i=0; i<parameter.getRecipientList().getRecipient().length; i++) {
    		SoapRecipient soapRecipient = parameter.getRecipientList().getRecipient()[i];
			RecipientCategory recipientType = RecipientCategory.valueOf(soapRecipient.getType().toUpperCase());
			Recipient recipient = accessService.getRecipientByTargetName(org, soapRecipient.getTargetName());     		
    		if(recipient == null) {
    			return true;
    		}
    		if(!recipient.getCategory().equals(recipientType)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * A null override means none was given and is valid. "4,7,8" and "4,7,8," pass, while "",
     * "4,,7" and " 4" return true.
     */
    public boolean invalidEscalation() {
    	if(parameter.getEscalationOverride() != null) {
    		// e.g. 4,7,8,
        	String regexp = new String("(?:[0-9]+,)*(?:[0-9]+,?)");
        	if(!parameter.getEscalationOverride().matches(regexp)) {
        		return true;
        	}
    	}
    	return false;
    }
    
    /**
     * Blank entries are skipped. Every other entry is upper-cased and looked up in the domain's
     * available device type list, and the first miss returns true.
     */
    public boolean invalidDeviceTypeOverrides(SubscriptionDomain domain) {
    	List<?> deviceTypeEnums = new ArrayList<DeviceType>();
    	deviceTypeEnums = domain.getAllAvailableDeviceTypes();
    	if(parameter.getDeviceTypeOverrides() == null || parameter.getDeviceTypeOverrides().getType() == null) {
    		return false;
    	}
    	for(String type : parameter.getDeviceTypeOverrides().getType()) {
    		if(type.length()==0) continue;
    		if(!deviceTypeEnums.contains(type.toUpperCase())) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * The requested zone must equal one of the organization's zone names, ignoring case. An
     * organization with no zones, or a null requested name, yields true.
     */
    public boolean invalidTimeZone(Organization org) {
    	if(parameter.getSubscriptionTimeframe() == null) {
    		return false;
    	}
    	Set<OrgTimeZone> timeZones = org.getOrgTimeZones();
    	for(OrgTimeZone timeZone : timeZones) {
    		if(timeZone.getTimeZone().getName().equalsIgnoreCase(parameter.getSubscriptionTimeframe().getTimeZone())) {
    			return false;
    		}
    	}
    	return true;
    }  
	
	/**
	 * True when there is no predicates object or both arrays are null or empty; one list predicate
	 * with no text predicates gives false.
	 */
	public boolean isEmptyPredicate() {
		if(parameter.getPredicates() == null) {
			return true;
		}
		if( (parameter.getPredicates().getTextPredicate() == null || parameter.getPredicates().getTextPredicate().length == 0) && 
				(parameter.getPredicates().getListPredicate() == null ||  parameter.getPredicates().getListPredicate().length ==0) ) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Guard for invalidSupervisorName and setSupervisorName, which index the supervisor array
	 * without checks.
	 */
	public boolean isEmptySupervisor() {
		if((parameter.getSupervisorList()==null ) || (parameter.getSupervisorList().getSupervisor() == null) || 
			(parameter.getSupervisorList().getSupervisor().length == 0) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Guard for invalidRecipientName and invalidRecipientType, which index the recipient array
	 * without checks.
	 */
	public boolean isEmptyRecipient() {
		if((parameter.getRecipientList() == null) || (parameter.getRecipientList().getRecipient() == null) ||
				(parameter.getRecipientList().getRecipient().length == 0) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each supervisor target name is looked up within the organization of the subscription's
	 * domain. setSupervisorName repeats the same lookup and stores whatever it returns.
	 */
	public boolean invalidSupervisorName() {
		long orgId = subscription.getSubscriptionDomain().getOrganization().getId();		
		for(int i=0; i<parameter.getSupervisorList().getSupervisor().length; i++) {
			Person supervisor = personService.getPersonByTargetNameInOrg(parameter.getSupervisorList().getSupervisor()[i].getTargetName(), orgId);
			if (supervisor == null) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * A null type throws inside the try and is caught, so it counts as invalid rather than
     * propagating.
     */
    public boolean invalidRecipientType() {
    	for(int i=0; i<parameter.getRecipientList().getRecipient().length; i++) {
    		try {
    			RecipientCategory.valueOf(parameter.getRecipientList().getRecipient()[i].getType().toUpperCase());
    		}
    		catch(Exception e) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Same true/false rule as invalidOverrideDeviceSeverity, for the ignore-device-delays flag.
     */
    public boolean invalidIgnoreDeviceDelays() {
    	if(!parameter.getIgnoreDeviceDelays().equalsIgnoreCase("true") && !parameter.getIgnoreDeviceDelays().equalsIgnoreCase("false")) {
			return true;
		}
		return false;
    }
    
    /**
     * Each text predicate becomes one PredicateValue holding exactly one value and the parsed
     * operator. valueOf throws on an unknown operator, and the domain lookup assumes a known name,
     * so invalidOperator and invalidPredicateName come first.
     */
    public void setTextPredicate() {
    	if(parameter.getPredicates() == null) {
			return;
		}
		SoapTextPredicate[] predicates = parameter.getPredicates().getTextPredicate();
		if(predicates == null) {
			return;
		}
		for (int i=0; i<predicates.length; i++) {
			PredicateOperatorType operatorType = PredicateOperatorType.valueOf(predicates[i].getOperator().toUpperCase());
			Predicate predicate = subscription.getSubscriptionDomain().getPredicateByName(predicates[i].getName());
    		PredicateValue predicateValue = new PredicateValueImpl(predicate);
    		predicateValue.setSubscription(subscription);
    		predicateValue.setOperatorType(operatorType);
    		Set<String> values = new HashSet<String>();
    		values.add(predicates[i].getValue());
    		predicateValue.setValues(values);
    		subscription.addPredicateValue(predicateValue);    		
		}		
    }
    
    /**
     * List predicates get no operator type. Their values go into a HashSet, so duplicates
     * collapse, e.g. "a","a","b" stores two values.
     */
    public void setListPredicate() {
    	if(parameter.getPredicates() == null) {
    		return;
    	}
    	SoapListPredicateParameter[] predicates = parameter.getPredicates().getListPredicate();
    	if(predicates == null)
    		return;
    	for (int i=0; i<predicates.length; i++) {
    		Predicate predicate = subscription.getSubscriptionDomain().getPredicateByName(predicates[i].getName());
    		PredicateValue predicateValue = new PredicateValueImpl(predicate);
    		predicateValue.setSubscription(subscription);
    		Set<String> values = new HashSet<String>();
    		if(!predicates[i].isAnyValue()) {
    			for (int j=0; j<predicates[i].getValues().length; j++) {
        			values.add(predicates[i].getValues()[j].getValue());
        		}	
    		}
    		else {
    			// An any-value predicate stores the single marker "%" instead of its listed
    			// values.
    			values.add("%");
    		}    		
    		predicateValue.setValues(values);
    		predicateValue.setSubscription(subscription);
    		subscription.addPredicateValue(predicateValue);
    	}
    }
	
	/**
	 * Text predicates are added before list predicates; both go through
	 * subscription.addPredicateValue.
	 */
	public void setPredicates() {
		setTextPredicate();
		setListPredicate();
	}
	
	/**
	 * Matches the web name ignoring case. "TEXT" expands to both pager and phone types, an unknown
	 * name gives an empty set, and a null name throws.
	 */
	public Set<DeviceType> getDeviceTypeByName(String webDeviceName) {
		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
		if(webDeviceName.equalsIgnoreCase("ALL")) {
			deviceTypes.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
		}
		else if(webDeviceName.equalsIgnoreCase("EMAIL")) {
			deviceTypes.add(DeviceType.EMAIL);
		}
		else if(webDeviceName.equalsIgnoreCase("IM")) {
			deviceTypes.add(DeviceType.IM);
		}
		else if(webDeviceName.equalsIgnoreCase("TEXT")) {
			deviceTypes.add(DeviceType.TEXT_PAGER);
			deviceTypes.add(DeviceType.TEXT_PHONE);
		}
		else if(webDeviceName.equalsIgnoreCase("VOICE")) {
			deviceTypes.add(DeviceType.VOICE);
		}
		return deviceTypes;
	}
	
	/**
	 * Union over the names, e.g. {"email","text"} gives EMAIL, TEXT_PAGER and TEXT_PHONE.
	 */
	public Set<DeviceType> getDeviceTypeByName(String[]webDeviceNames) {
		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
		for(String webDeviceName : webDeviceNames) {
			deviceTypes.addAll(getDeviceTypeByName(webDeviceName));
		}
		return deviceTypes;
	}
	
	/**
	 * Requested names are matched against the organization's device names ignoring case, and names
	 * with no match are dropped. The result replaces the subscription's override set.
	 */
	public void setDeviceTypeOverrides(OrganizationService organizationService, SubscriptionDomain subscriptionDomain) {
		if(parameter.getDeviceTypeOverrides() == null) {
    		return;
    	}
		List<OrgDeviceName> orgDevices = organizationService.getOrgDeviceNames(subscriptionDomain.getOrganization());
		String[] webDeviceNames = parameter.getDeviceTypeOverrides().getType();
		Set<OrgDeviceName> deviceNameOverrides = new HashSet<OrgDeviceName>();
		for(String name : webDeviceNames) {
			for(OrgDeviceName orgDevice : orgDevices) {
				if(orgDevice.getName().equalsIgnoreCase(name))
					deviceNameOverrides.add(orgDevice);
			}
		}
		subscription.setDeviceNameOverrides(deviceNameOverrides);
	}
	
	/**
	 * Called only from setTimeFrame, after it has checked that the timeframe exists.
	 * invalidTimeZone is what confirms the name belongs to the organization.
	 */
	public void setTimeZone(OrganizationService organizationService, SubscriptionDomain subscriptionDomain) {
		String timeZoneStr = parameter.getSubscriptionTimeframe().getTimeZone();
		if( timeZoneStr == null) {
			return;
		}
		OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization().getId(), timeZoneStr);
		subscription.getTimeFrame().changeTimeZone(orgTimeZone);
	}
	
	public void setTimeFrame(OrganizationService organizationService, SubscriptionDomain subscriptionDomain) {
		// Setup time frame
    	SoapSubscriptionTimeframe timeFrame = parameter.getSubscriptionTimeframe();
    	// Suppressed timeframes leave the subscription's existing timeframe untouched.
    	if((timeFrame == null) || subscriptionDomain.isTimeframeSuppressed() ) return;
    	
    	// Runs first because the schedule view below is built from the timeframe's zone.
    	this.setTimeZone(organizationService, subscriptionDomain);
    	RepeatingPattern rule = (RepeatingPattern)subscription.getTimeFrame().getRule();
    	SoapStringDayList dayList = timeFrame.getDayList();
    	// Boolean.parseBoolean turns any text other than "true" in any case, null included, into a
    	// day switched off.
    	rule.setOnMonday(Boolean.parseBoolean(dayList.getMonday()));
    	rule.setOnTuesday(Boolean.parseBoolean(dayList.getTuesday()));
    	rule.setOnWednesday(Boolean.parseBoolean(dayList.getWednesday()));
    	rule.setOnThursday(Boolean.parseBoolean(dayList.getThursday()));
    	rule.setOnFriday(Boolean.parseBoolean(dayList.getFriday()));
    	rule.setOnSaturday(Boolean.parseBoolean(dayList.getSaturday()));
    	rule.setOnSunday(Boolean.parseBoolean(dayList.getSunday()));
    	RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(subscription.getTimeFrame().getTimeZone(), rule);
    	// No validator here checks the durations, so non-numeric text throws
    	// NumberFormatException.
    	ruleView.setInitialHourDuration(Integer.parseInt(timeFrame.getDurationHours()));
    	ruleView.setInitialMinuteDuration(Integer.parseInt(timeFrame.getDurationMinutes()));
    	
		if(timeFrame.getStartTime() == null || timeFrame.getStartTime().trim() == "") {
			;
		}
		else {
			// parse input
			String patternStr = "(^[0-9]+):([0-9]+)";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(timeFrame.getStartTime());
			if(matcher.find()) {
				// Hour and minute are passed on as the matched text, e.g. "07:05" gives "07" and
				// "05".
				String startHour = matcher.group(1);
				String startMinute = matcher.group(2);		
				ruleView.setInitStartDateTimeHour(startHour);
				ruleView.setInitStartDateTimeMinute(startMinute);
			}
		}
    	
    	if(timeFrame.getStartDate() != null) {
    		// Converts e.g. "5/3/2024" to "2024/03/05 12:00"; text that does not parse is passed
    		// through unchanged.
    		ruleView.setInitialStartDate(formatDate(timeFrame.getStartDate(), RECURRING_DATE_FORMAT));
    	}
    	rule = ruleView.buildRecurrenceRule();
	}
	
	/**
	 * The input is always read with INPUT_DATE_FORMAT whatever pattern is passed. It is then
	 * re-formatted with the same GMT formatter so the day does not shift, and any failure returns
	 * the original string.
	 */
	protected String formatDate(String dateString, String pattern) {
		try {
    		SimpleDateFormat formatter = new SimpleDateFormat();
    		formatter.setLenient(false);
    		formatter.applyPattern(INPUT_DATE_FORMAT);
    		formatter.setTimeZone(com.mitebex.apex.model.location.TimeZone.getTimeZone("GMT"));
    		Date date = formatter.parse(dateString);
    		formatter.applyPattern(pattern);
    		return formatter.format(date);
    	} catch (Exception e) {
    		return dateString;
    	}
	}
	
	/**
	 * Replaces the managers with the supervisors found in the domain's organization.
	 * invalidSupervisorName confirms beforehand that every target name resolves.
	 */
	public void setSupervisorName() {
		SoapSupervisor[] supervisors = parameter.getSupervisorList().getSupervisor();
		Set<Person> managers = new HashSet<Person>();
		long orgId = subscription.getSubscriptionDomain().getOrganization().getId();
		for(int i=0; i<supervisors.length; i++) {
			Person supervisor = personService.getPersonByTargetNameInOrg(supervisors[i].getTargetName(), orgId);
			managers.add(supervisor);
		}
		subscription.setManagers(managers);
	}
	
	/**
	 * Each target name is resolved in the subscriber's organization, and every entry shares that
	 * subscriber. A missing list or array leaves the existing recipients untouched.
	 */
	public void setSubscriptionRecipient(Recipient subscriber) {
		if(parameter.getRecipientList() == null) {
			return;
		}
		SoapRecipient[] recipients = parameter.getRecipientList().getRecipient();
		if(recipients == null){
			return;
		}		
		Set<SubscriptionRecipient> subRecipients = new HashSet<SubscriptionRecipient>();
    	SubscriptionRecipient subRecipient = new SubscriptionRecipientImpl();
		for(int i=0; i<recipients.length; i++) {
			Recipient recipient = accessService.getRecipientByTargetName(subscriber.getOrganization(), recipients[i].getTargetName());
			subRecipient = new SubscriptionRecipientImpl();
			subRecipient.setSubscriber(subscriber);
			subRecipient.setRecipient(recipient);
			subRecipients.add(subRecipient);
		}
		subscription.setRecipients(subRecipients);
	}
	
	/**
	 * Each override flag is applied only when the domain does not suppress it, while
	 * ignore-device-delays is always set. The notification delay is parsed only when non-empty,
	 * relying on invalidNotificationDelay. setSupervisorName reads the supervisor list without a
	 * null check.
	 */
	public Subscription getSubscription(OrganizationService organizationService, SubscriptionDomain subscriptionDomain, GroupableRecipient subscriber) {
    	subscription.setName(parameter.getName());
    	setPredicates();
    	setTimeFrame(organizationService, subscriptionDomain);
    	setDeviceTypeOverrides(organizationService, subscriptionDomain);
    	if(!subscriptionDomain.isGroupEscalationSuppressed()) {
    		subscription.setEscalationOverride(parameter.getEscalationOverride());
        }
    	if(!subscriptionDomain.isNotificationDelaySuppressed() && !StringUtility.isEmptyString(parameter.getNotificationDelay())) {
    		subscription.setNotificationDelay(Integer.parseInt(parameter.getNotificationDelay()));
        }
    	if(!subscriptionDomain.isOverrideDeviceSeveritySuppressed()) {
    		subscription.setOverrideDeviceSeverities(Boolean.parseBoolean(parameter.getOverrideDeviceSeverity()));
        }
    	subscription.setIgnoreDeviceDelays(Boolean.parseBoolean(parameter.getIgnoreDeviceDelays()));
    	if(!subscriptionDomain.isOverrideTimeframeSuppressed()) { 
    		subscription.setOverrideDeviceTimeframes(Boolean.parseBoolean(parameter.getOverrideTimeframe()));
        }
    	setSupervisorName();
    	setSubscriptionRecipient(subscriber);    	
		return subscription;
	}
	
	/**
	 * Text predicates must map to STRING predicates and list predicates to LIST ones. The domain
	 * lookup result is dereferenced directly, so invalidPredicateName must pass first.
	 */
	public boolean predicateTypeMismatch() {
		SoapPredicatesParameter predicates = parameter.getPredicates();
		if(predicates != null && predicates.getTextPredicate() != null) {
			for(int i=0; i<predicates.getTextPredicate().length; i++) {				
				if (!subscription.getSubscriptionDomain().getPredicateByName(predicates.getTextPredicate()[i].getName())
					.getType().equals(CustomType.STRING)) { 					
					return true;

				}
			}	
		}
		if(predicates != null && predicates.getListPredicate() != null) {
			for(int i=0; i<predicates.getListPredicate().length; i++) {				
    			if (!subscription.getSubscriptionDomain().getPredicateByName(predicates.getListPredicate()[i].getName())
    				.getType().equals(CustomType.LIST)) {    					
    				return true;
    			}
			}
		}
		return false;
	}
	
	/**
	 * Empty input is valid. "15" and "-5" parse and pass, while "15m" or "99999999999" fail
	 * parseInt and return true.
	 */
	public boolean invalidNotificationDelay() {
		try{
			if(!StringUtility.isEmptyString(parameter.getNotificationDelay()))	
				Integer.parseInt(parameter.getNotificationDelay());	
			return false;
		}
		catch(Exception e){
			return true;
		}
	}
}
