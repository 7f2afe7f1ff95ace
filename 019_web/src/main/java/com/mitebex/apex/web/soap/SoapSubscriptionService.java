/*
 * Checks a SOAP subscription request held in a SoapSubscriptionParameter and copies its values
 * onto a Subscription. The constructor supplies the parameter, and init must then supply the
 * subscription and the person and access services. The invalid* methods return true when they find
 * a problem, and the is*Valid methods return true when the input is acceptable. getSubscription
 * applies the values through the set* helpers, which assume those checks passed: they call valueOf
 * and look up names without handling a failure. Both the parameter and the subscription are shared
 * state, and the subscription is changed in place.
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
import com.mitebex.apex.model.location.TimeZone;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SoapSubscriptionService {
	
	private static final Logger logger = Logger.getLogger(SoapSubscriptionService.class);
	
	/**
	 * Day, month and year without padding, parsed non-leniently. For example, "5/12/2024" and
	 * "05/12/24" both parse, while "31/2/2024" is rejected.
	 */
	private static final String INPUT_DATE_FORMAT = "d/M/y";
	/**
	 * Output form for start dates. hh is the 12-hour field, so a date parsed at midnight formats
	 * as, for example, "2024/12/05 12:00".
	 */
	private static final String RECURRING_DATE_FORMAT = "yyyy/MM/dd hh:mm";
	/**
	 * Shape check run before parsing: 1 to 2 digit day and month and a 2 to 4 digit year, so
	 * "2024-12-05" fails without reaching the formatter.
	 */
	private static final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4}";
	/**
	 * parameter comes from the constructor, and the other three fields from init.
	 */
	private Subscription subscription;
	private SoapSubscriptionParameter parameter;
	private PersonService personService;
	private AccessService accessService;
	
	
	/**
	 * Leaves parameter null, so only getDeviceTypeByName, isDateValid and formatDate work on an
	 * instance built this way.
	 */
	public SoapSubscriptionService(){}
	
	
	public SoapSubscriptionService(SoapSubscriptionParameter parameter){
		this.parameter = parameter;
	}
	
	/**
	 * Must run before any method that reads subscription, personService or accessService, such as
	 * the predicate name and type checks, the supervisor and recipient lookups, and
	 * getSubscription.
	 */
	public void init(Subscription subscription, PersonService personService, AccessService accessService){
		this.subscription = subscription;
		this.personService = personService;
		this.accessService = accessService;
	}
	
	/**
	 * Expects getPredicates() to be non-null; isEmptyPredicate is the check that tolerates null.
	 */
	public boolean isListPredicateNull(){
		
		if(parameter.getPredicates().getListPredicate() == null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Iterates without a null check, so call it only after isListPredicateNull returns false.
	 * Entries marked any-value skip the check because setListPredicate stores "%" for them. For
	 * example, values ["A", ""] return false.
	 */
	public boolean isListPredicateValid(){
		
		for(SoapListPredicateParameter listPredicate : parameter.getPredicates().getListPredicate()){
			
			if(!listPredicate.isAnyValue()){
				
				SoapListPredicateValue values = listPredicate.getValues();
				
				for(String value : values.getValue()){
					
					if(StringUtility.isEmptyString(value)){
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
	 * Rejects empty strings only, so " " passes. A null name, operator or value throws instead of
	 * returning false.
	 */
	public boolean isTextPredicateValid(){
		
		for(SoapTextPredicate textPredicate : parameter.getPredicates().getTextPredicate()){
				
			if(textPredicate.getName().length() <= 0 || textPredicate.getOperator().length() <= 0 || textPredicate.getValue().length() <= 0 ){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The domain comes from the subscription given to init. Text predicates are checked before
	 * list predicates, and the first unknown name returns true. Null predicate arrays are skipped.
	 */
	public boolean invalidPredicateName(){
		
		SoapPredicatesParameter predicates= parameter.getPredicates();
		
		if(predicates != null && predicates.getTextPredicate() != null){
			for(int i=0;i<predicates.getTextPredicate().length;i++){
				if(!subscription.getSubscriptionDomain().hasPredicate(predicates.getTextPredicate()[i].getName())){
					return true;
				}
			}
		}
			
		if(predicates != null && predicates.getListPredicate() != null){
			for(int i=0;i<predicates.getListPredicate().length;i++){
				if(!subscription.getSubscriptionDomain().hasPredicate(predicates.getListPredicate()[i].getName())){
					return true;
				}
			}
		}
		 
		return false;
	}
	
	/**
	 * Only "true" or "false" in any case are accepted, so "TRUE" passes and "yes" or "1" fail. A
	 * null value throws.
	 */
	public boolean invalidOverrideDeviceSeverity(){
		if(!parameter.getOverrideDeviceSeverity().equalsIgnoreCase("true") && !parameter.getOverrideDeviceSeverity().equalsIgnoreCase("false")){
			return true;
		}
		return false;
	}
	
	/**
	 * Same rule as invalidOverrideDeviceSeverity.
	 */
	public boolean invalidOverrideTimeframe(){
		if(!parameter.getOverrideTimeframe().equalsIgnoreCase("true") && !parameter.getOverrideTimeframe().equalsIgnoreCase("false")){
			return true;
		}
		return false;
	}
	
	public boolean invalidStartTime() {
		SoapSubscriptionTimeframe soapSubsTimeframe = parameter.getSubscriptionTimeframe();
		// A missing or blank start time counts as valid, because the timeframe then keeps no start
		// time.
		if(soapSubsTimeframe == null) return false;
		if(soapSubsTimeframe.getStartTime() == null || soapSubsTimeframe.getStartTime().trim().isEmpty() ) return false;

		// Anchored only at the start, so find() ignores trailing text: "9:30pm" gives hour 9 and
		// minute 30 and passes, while "24:00" fails on the hour.
		String patternStr = "(^[0-9]+):([0-9]+)";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(soapSubsTimeframe.getStartTime());
		if(matcher.find()) {
			// A digit run beyond int range makes parseInt throw NumberFormatException rather than
			// return.
			int startHour = Integer.parseInt(matcher.group(1));
			int startMinute = Integer.parseInt(matcher.group(2));
						
			if(startHour<0 || startHour > 23 ){
				return true;
			}
			if(startMinute<0 || startMinute > 59){
				return true;
			}
			return false;
		}
		return true;
	}
	
	public boolean invalidStartDate(){
		SoapSubscriptionTimeframe soapSubsTimeframe = parameter.getSubscriptionTimeframe();
		if(soapSubsTimeframe==null)return false;
		if(soapSubsTimeframe.getStartDate()==null)return false;
		if(soapSubsTimeframe.getStartDate().trim().isEmpty())return false;
		// A missing or blank date is valid; otherwise it must pass isDateValid with the d/M/y
		// format.
		return !isDateValid( soapSubsTimeframe.getStartDate(), INPUT_DATE_FORMAT );
	}
	
	/**
	 * Two stages: matches() requires the whole string to fit DATE_REGEX, then the non-lenient
	 * parse rejects impossible days. For example, "31/2/2024" passes the regex but fails the
	 * parse, which is logged and returns false.
	 */
	protected boolean isDateValid(String dateString, String pattern){
		if(dateString != null && dateString.matches(DATE_REGEX)) {
			
			try{
				SimpleDateFormat formatter  = new SimpleDateFormat();
				formatter.setLenient( false );           
				formatter.applyPattern( pattern );
				formatter.setTimeZone( TimeZone.getTimeZone("GMT") );
				formatter.parse(dateString);
				return true;
			}
			catch(Exception e){
				logger.error(e.toString(), e);
				return false;
			}
		}
		else 
		{
			return false;
		}
	}

	/**
	 * Expects getPredicates() to be non-null. Each operator is upper-cased and looked up among the
	 * PredicateOperatorType constant names, so any case is accepted. Any exception, including one
	 * from a null operator, marks the request invalid.
	 */
	public boolean invalidOperator(){
		if(parameter.getPredicates().getTextPredicate() == null ){
			return false;
		}
		for(int i=0;i<parameter.getPredicates().getTextPredicate().length;i++){
			try{
				PredicateOperatorType.valueOf(parameter.getPredicates().getTextPredicate()[i].getOperator().toUpperCase());
			}
			catch(Exception ex){
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each recipient must exist in org under its target name, and its category must equal the
	 * requested type. valueOf throws on an unknown type, and the recipient list is read without a
	 * null check, so isEmptyRecipient and invalidRecipientType need to pass first.
	 */
	public boolean invalidRecipientName(Organization org){
		
		for(int i=0;i<parameter.getRecipientList().getRecipient().length;i++){
			SoapRecipient soapRecipient = parameter.getRecipientList().getRecipient()[i];
			RecipientCategory recipientType = RecipientCategory.valueOf(soapRecipient.getType().toUpperCase());			
			Recipient recipient = accessService.getRecipientByTargetName(org, soapRecipient.getTargetName());
			if(recipient == null){
				return true;
			}
			else if(!(recipient.getCategory().equals(recipientType))){
				return true;
			}
		}		
		return false;
	}
	
	public boolean invalidEscalation(){
			if(parameter.getEscalationOverride() != null){
				// Comma-separated non-negative integers with an optional trailing comma: "1,2,3"
				// and "1,2," pass, while "", "1,,2" and " 1" fail. A null override is not checked.
				String regexp = "(?:[0-9]+,)*(?:[0-9]+,?)";
				if(!parameter.getEscalationOverride().matches(regexp)){
					return true;
				}
			}
		
		return false;
	}

	public boolean invalidDeviceTypeOverrides(SubscriptionDomain domain){
		List<String> deviceTypeOverrides = new ArrayList<String>(); 
		deviceTypeOverrides = domain.getAllAvailableDeviceTypes();
		if(parameter.getDeviceTypeOverrides() == null || parameter.getDeviceTypeOverrides().getType() == null){
			return false;
		}
		else{
			// Blank entries are skipped; the others are upper-cased before lookup, so "email"
			// passes if the domain lists "EMAIL".
			for(String type : parameter.getDeviceTypeOverrides().getType()){
				if(type.length() != 0 && !deviceTypeOverrides.contains(type.toUpperCase())){
					return true;
				}	
			}
		}
		return false;
	}
	
	public boolean invalidTimeZone(Organization org){
		// valid starts true and becomes false on the first case-insensitive name match, so the
		// method returns true, meaning invalid, only when no org time zone matches. A null
		// requested zone never matches.
		boolean valid = true;
		if(parameter.getSubscriptionTimeframe() == null ){
			return false;
		}
		Set<OrgTimeZone> timeZones = org.getOrgTimeZones(); 
		Iterator<OrgTimeZone> it = timeZones.iterator();
		
		while(it.hasNext()){
			 OrgTimeZone timeZone = it.next();
			 if(timeZone.getTimeZone().getName().equalsIgnoreCase(parameter.getSubscriptionTimeframe().getTimeZone())){
				 valid = false;
				 break;
			 }
		}
		
		return valid;
	}
	
	/**
	 * Null predicates, or text and list arrays that are each null or empty, count as empty.
	 */
	public boolean isEmptyPredicate(){
		if(parameter.getPredicates() == null){
			return true;
		}
		
		return (parameter.getPredicates().getTextPredicate() == null || parameter.getPredicates().getTextPredicate().length == 0 ) &&
		(parameter.getPredicates().getListPredicate() == null || parameter.getPredicates().getListPredicate().length == 0 );
	}
	
	public boolean isEmptySupervisor(){
		return (parameter.getSupervisorList() == null || parameter.getSupervisorList().getSupervisor() == null || parameter.getSupervisorList().getSupervisor().length == 0 );
	}

	public boolean isEmptyRecipient(){
		return (parameter.getRecipientList() == null || parameter.getRecipientList().getRecipient() == null || parameter.getRecipientList().getRecipient().length == 0 );
	}
	
	/**
	 * Reads the supervisor list without a null check, so isEmptySupervisor must return false
	 * first. Lookups are limited to the organization of the subscription's domain.
	 */
	public boolean invalidSupervisorName(){
		Person supervisor;
		
		long orgId = subscription.getSubscriptionDomain().getOrganization().getId();
		
		for(int i=0; i<parameter.getSupervisorList().getSupervisor().length;i++){
			supervisor = personService.getPersonByTargetNameInOrg(parameter.getSupervisorList().getSupervisor()[i].getTargetName(), orgId );
			if(supervisor== null){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any exception, including one from a null type, marks the list invalid.
	 */
	public boolean invalidRecipientType(){
		for(int i=0; i<parameter.getRecipientList().getRecipient().length;i++){
			try{
				RecipientCategory.valueOf(parameter.getRecipientList().getRecipient()[i].getType().toUpperCase());
			}
			catch(Exception ex){
				return true;
			}
		}
		return false;
	}
	
	public boolean invalidIgnoreDeviceDelays(){
		if(!parameter.getIgnoreDeviceDelays().equalsIgnoreCase("true") && !parameter.getIgnoreDeviceDelays().equalsIgnoreCase("false")){
			return true;
		}
		return false;
	}
	
	/**
	 * Each text predicate becomes a PredicateValue with a single value and its parsed operator,
	 * added to the subscription. It relies on invalidOperator and invalidPredicateName having
	 * passed, because valueOf throws and the looked-up Predicate is passed on as is.
	 */
	public void setTextPredicate(){
		if (parameter.getPredicates() == null) {
			return;
		}
		
		SoapTextPredicate[] predicates = parameter.getPredicates().getTextPredicate();
		
		if (predicates == null) {
			return;
		}
		
		for (int i=0; i<predicates.length;i++) {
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
	 * List predicates get no operator. Any-value entries store the single value "%", and the other
	 * entries store their values in a HashSet, so duplicates collapse.
	 */
	public void setListPredicate(){
		if (parameter.getPredicates() == null) {
			return;
		}
		
		SoapListPredicateParameter[] predicates = parameter.getPredicates().getListPredicate();
		
		if (predicates == null) {
			return;
		}
		for (int i=0; i<predicates.length;i++) {
			Predicate predicate = subscription.getSubscriptionDomain().getPredicateByName(predicates[i].getName());
			
			PredicateValue predicateValue = new PredicateValueImpl(predicate);
			predicateValue.setSubscription(subscription);
			
			Set<String> values = new HashSet<String>();
			
			if(predicates[i].isAnyValue()){
				values.add("%");
			}
			else{
				for(int j=0;j<predicates[i].getValues().getValue().length;j++){
					values.add(predicates[i].getValues().getValue()[j]);
				}	
			}
			
			predicateValue.setValues(values);
			predicateValue.setSubscription(subscription); 
			subscription.addPredicateValue(predicateValue);
		}
	}
	
	/**
	 * Text predicates are added before list predicates.
	 */
	public void setPredicates(){
	
		setTextPredicate();
		setListPredicate();
	}
	
	/**
	 * Matching ignores case. "TEXT" expands to two device types and "ALL" to every viewable type.
	 * An unknown name yields an empty set without an error, and a null name throws.
	 */
	public Set<DeviceType> getDeviceTypeByName(String webDeviceName){
				
		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
		
		if(webDeviceName.equalsIgnoreCase("ALL")){
			deviceTypes.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
		}
		else if(webDeviceName.equalsIgnoreCase("EMAIL")){
			deviceTypes.add(DeviceType.EMAIL);
		}
		else if(webDeviceName.equalsIgnoreCase("IM")){
			deviceTypes.add(DeviceType.IM);
		}
		else if(webDeviceName.equalsIgnoreCase("TEXT")){
			deviceTypes.add(DeviceType.TEXT_PAGER);
			deviceTypes.add(DeviceType.TEXT_PHONE);
		}
		else if(webDeviceName.equalsIgnoreCase("VOICE")){
			deviceTypes.add(DeviceType.VOICE);
		}
		
		return deviceTypes;
	}
	
	/**
	 * Returns the union of the per-name results. For example, {"email","text"} gives EMAIL,
	 * TEXT_PAGER and TEXT_PHONE.
	 */
	public Set<DeviceType> getDeviceTypeByName(String[] webDeviceNames){
		
		Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
		
		for(String webDeviceName : webDeviceNames){
		
			deviceTypes.addAll(getDeviceTypeByName(webDeviceName));
		}
		
		return deviceTypes;
	}
	
	/**
	 * A null override block leaves the subscription's current overrides unchanged. Otherwise they
	 * are replaced by every org device whose type name equals a requested name, ignoring case, so
	 * an empty type array clears them. A null type array throws.
	 */
	public void setDeviceTypeOverrides(OrganizationService organizationService, SubscriptionDomain subscriptionDomain) {

		
		if(parameter.getDeviceTypeOverrides() == null){
			return;
		}
		
		List<OrgDeviceName> orgDevices = organizationService.getOrgDeviceNames(subscriptionDomain.getOrganization());

		String[] webDeviceName = parameter.getDeviceTypeOverrides().getType();
		
		Set<OrgDeviceName> deviceNameOverrides = new HashSet<OrgDeviceName>(); 
		
		for(String name : webDeviceName){
			
			for(OrgDeviceName orgDevice : orgDevices){
				
				if(orgDevice.getType().getName().equalsIgnoreCase(name)){
					deviceNameOverrides.add(orgDevice);
				}
			}
		}
				
		subscription.setDeviceNameOverrides(deviceNameOverrides);
	}
	
	public void setTimeZone(OrganizationService organizationService, SubscriptionDomain subscriptionDomain){
		
		// Reached only through setTimeFrame after its null check on the timeframe. A null zone
		// name keeps the subscription's current zone.
		String timeZoneStr = parameter.getSubscriptionTimeframe().getTimeZone();
		
		if(timeZoneStr == null ){
			return;
		}

		// invalidTimeZone confirms the name exists among the org's zones; the result is passed on
		// without a null check.
		OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization().getId(), timeZoneStr);

		subscription.getTimeFrame().changeTimeZone(orgTimeZone);
		
	}
	
	public void setTimeFrame(OrganizationService organizationService, SubscriptionDomain subscriptionDomain){
		
		SoapSubscriptionTimeframe timeFrame = parameter.getSubscriptionTimeframe();
		
		if(timeFrame == null){
			return;
		}
		
		// A suppressed domain timeframe leaves the subscription's timeframe untouched.
		if(subscriptionDomain.isTimeframeSuppressed()){
			return;
		}
		
		// Must run before the view is built, because the view takes the subscription's time zone
		// at construction.
		setTimeZone(organizationService, subscriptionDomain);
		
		RepeatingPattern rule = (RepeatingPattern) subscription.getTimeFrame().getRule();
		
		SoapStringDayList dayList = timeFrame.getDayList();
		// parseBoolean is true only for "true" in any case, so any other text, or null, turns that
		// day off.
		rule.setOnMonday(Boolean.parseBoolean(dayList.getMonday()));
		rule.setOnTuesday(Boolean.parseBoolean(dayList.getTuesday()));
		rule.setOnWednesday(Boolean.parseBoolean(dayList.getWednesday()));
		rule.setOnThursday(Boolean.parseBoolean(dayList.getThursday()));
		rule.setOnFriday(Boolean.parseBoolean(dayList.getFriday()));
		rule.setOnSaturday(Boolean.parseBoolean(dayList.getSaturday()));
		rule.setOnSunday(Boolean.parseBoolean(dayList.getSunday()));
		
		RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(subscription.getTimeFrame().getTimeZone(), rule);

		// Durations must be integer strings; parseInt throws NumberFormatException for null or
		// non-numeric text.
		ruleView.setInitialHourDuration(Integer.parseInt(timeFrame.getDurationHours()));
		ruleView.setInitialMinuteDuration(Integer.parseInt(timeFrame.getDurationMinutes()));		
		
		if(timeFrame.getStartTime() == null || timeFrame.getStartTime().trim() == "" ){
			// no start time given
		}
		else {
			
		// Same pattern as invalidStartTime. The groups are passed on as strings, so "07:05" yields
		// "07" and "05" with their leading zeros.
		String patternStr = "(^[0-9]+):([0-9]+)";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(timeFrame.getStartTime());
		
		if(matcher.find()) {
			String startHour = matcher.group(1);
			String startMinute = matcher.group(2);
			ruleView.setInitStartDateTimeHour(startHour);
			ruleView.setInitStartDateTimeMinute(startMinute);
			}
		}
		
		// Converts d/M/y to RECURRING_DATE_FORMAT, for example "5/12/2024" to "2024/12/05 12:00".
		// An empty string is not null, so it reaches formatDate, fails to parse and is passed on
		// unchanged.
		if(timeFrame.getStartDate() != null){
			ruleView.setInitialStartDate(formatDate(timeFrame.getStartDate(), RECURRING_DATE_FORMAT));
		}
		
		rule = ruleView.buildRecurrenceRule();
		
	}

	
	/**
	 * Always parses with INPUT_DATE_FORMAT, then applies pattern only for output. Both steps use
	 * the same zone, so the calendar date does not shift. On a parse failure the error is logged
	 * and the input string is returned unchanged.
	 */
	protected String formatDate(String dateString, String pattern){
		String formattedDate;
		try{
			SimpleDateFormat formatter  = new SimpleDateFormat();
			formatter.setLenient( false );           
			formatter.applyPattern( INPUT_DATE_FORMAT );
			formatter.setTimeZone( TimeZone.getTimeZone("GMT") );
			Date date = formatter.parse(dateString);
			formatter.applyPattern( pattern );
			formattedDate = formatter.format(date);
			return formattedDate;
		}
		catch(Exception e){
			logger.error(e.toString(), e);
			return dateString;
		}
	}
	
	/**
	 * Replaces the managers with the persons found by target name. The list is read without a null
	 * check, and a name that is not found would add null to the set, so isEmptySupervisor and
	 * invalidSupervisorName are expected to pass first.
	 */
	public void setSupervisorName(){
		SoapSupervisor[] supervisors = parameter.getSupervisorList().getSupervisor();
		
		Person supervisor;
		Set<Person> managers = new HashSet<Person>();
		long orgId = subscription.getSubscriptionDomain().getOrganization().getId();
		
		for(int i=0; i<supervisors.length;i++){
			supervisor = personService.getPersonByTargetNameInOrg(supervisors[i].getTargetName(), orgId );
			managers.add(supervisor);
		}
		
		subscription.setManagers(managers);
	}
	
	public void setSubscriptionRecipient(Recipient subscriber){
		// A null list or array leaves the subscription's recipients unchanged.
		if (parameter.getRecipientList() == null) {
			return;
		}
		
		SoapRecipient[] recipients = parameter.getRecipientList().getRecipient();
		
		if (recipients == null) {
			return;
		}
		
		Recipient recipient;
		SubscriptionRecipient subRecipient;
		Set<SubscriptionRecipient> subRecipients = new HashSet<SubscriptionRecipient>();
		subRecipient = new SubscriptionRecipientImpl();
		
		for (int i=0; i<recipients.length;i++) {
			// Looks up the target name in the subscriber's organization and pairs each result with
			// that subscriber.
			recipient = accessService.getRecipientByTargetName(subscriber.getOrganization(), recipients[i].getTargetName());
			subRecipient = new SubscriptionRecipientImpl();
			subRecipient.setSubscriber(subscriber);
			subRecipient.setRecipient(recipient);
			subRecipients.add(subRecipient);			
		}
		
		subscription.setRecipients(subRecipients);
	}

	/**
	 * Fields whose domain flag is suppressed keep their current values. When not suppressed, a
	 * non-empty notification delay must be an integer string; an empty one keeps the current value.
	 */
	public Subscription getSubscription(OrganizationService organizationService, SubscriptionDomain subscriptionDomain, GroupableRecipient subscriber){
	
		
		// Mutates and returns the Subscription given to init, in a fixed order: name, predicates,
		// timeframe, device overrides, domain-gated flags, supervisors, then recipients.
		subscription.setName(parameter.getName());
		
		setPredicates();
		
		setTimeFrame(organizationService, subscriptionDomain);
		
		setDeviceTypeOverrides(organizationService, subscriptionDomain);
		
		if(!subscriptionDomain.isGroupEscalationSuppressed()){
			subscription.setEscalationOverride(parameter.getEscalationOverride());
		}
		
		if(!subscriptionDomain.isNotificationDelaySuppressed() && !StringUtility.isEmptyString(parameter.getNotificationDelay())){
			subscription.setNotificationDelay(Integer.parseInt(parameter.getNotificationDelay()));
		}
		
		if(!subscriptionDomain.isOverrideDeviceSeveritySuppressed()){
			subscription.setOverrideDeviceSeverities(Boolean.parseBoolean(parameter.getOverrideDeviceSeverity()));
		}
		
		// Has no suppression flag, so it is set on every call.
		subscription.setIgnoreDeviceDelays(Boolean.parseBoolean(parameter.getIgnoreDeviceDelays()));
		
		if(!subscriptionDomain.isOverrideTimeframeSuppressed()){
			subscription.setOverrideDeviceTimeframes(Boolean.parseBoolean(parameter.getOverrideTimeframe()));
		}
		
		// Called unconditionally, so the request must carry a supervisor list.
		setSupervisorName();
		
		setSubscriptionRecipient(subscriber);
				
		return subscription;
	}
	

	/**
	 * A text predicate must map to a STRING type and a list predicate to a LIST type.
	 * getPredicateByName's result is dereferenced, so invalidPredicateName must have returned
	 * false first.
	 */
	public boolean predicateTypeMismatch(){
		
		SoapPredicatesParameter predicates= parameter.getPredicates();
		
		if(predicates != null && predicates.getTextPredicate() != null){
			for(int i=0;i<predicates.getTextPredicate().length;i++){
				
				if(!subscription.getSubscriptionDomain().getPredicateByName(predicates.getTextPredicate()[i].getName()).getType().equals(CustomType.STRING)){
					return true;
				}
			}
		}
			
		if(predicates != null && predicates.getListPredicate() != null){
			for(int i=0;i<predicates.getListPredicate().length;i++){
				
				if(!subscription.getSubscriptionDomain().getPredicateByName(predicates.getListPredicate()[i].getName()).getType().equals(CustomType.LIST)){
					return true;
				}
			}
		}
		 
		return false;
	}
	
	/**
	 * An empty delay is accepted. Otherwise any int string passes, including "-3", while "5m" or a
	 * value beyond int range returns true.
	 */
	public boolean invalidNotificationDelay(){
		try{
			if(!StringUtility.isEmptyString(parameter.getNotificationDelay()))
				Integer.parseInt(parameter.getNotificationDelay());
		}
		catch(Exception e){
			return true;
		}
		
		return false;
	}
}
