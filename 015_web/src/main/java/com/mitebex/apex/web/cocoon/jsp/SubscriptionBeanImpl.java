/*
 * Backs a subscription edit page: it loads a Subscription into editable fields, reads them back
 * from a submitted request, and writes them onto a Subscription again. The four-argument
 * constructor copies the domain's suppression flags and suppressed device types first, then the
 * subscription's own values, recipients, device overrides and predicates. Device-type overrides
 * are not stored as flags; they are derived from the set of device names held in DeviceFilterData,
 * so the checkbox names ("useDeviceFilterEmail" and so on) and the selected device names must be
 * converted both ways. readFromRequest rebuilds that set from request parameters, and
 * getSubscriptionValues pushes the result onto the subscription.
 */
package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.SubscriptionRecipientImpl;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;
import com.mitebex.apex.web.view.time.RecurringSubscriptionScheduleView;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.cocoon.environment.Request;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubscriptionBeanImpl extends PredicateContainerBeanImpl implements SubscriptionBean {

    protected final static Log logger = LogFactory.getLog(SubscriptionBeanImpl.class);
	/**
	 * Per-instance copy of the viewable device types, so setHasVoiceLicense(false) can remove
	 * VOICE here without changing DeviceType.VIEWABLE_DEVICE_TYPES or other beans.
	 */
	private final List<DeviceType> VIEWABLE_DEVICE_TYPES = new ArrayList<DeviceType>(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));

	private String name;
	private String escalationOverride;
	private boolean overrideDeviceTimeframes;
	private boolean ignoreDeviceDelays;
	private boolean overrideDeviceSeverities;
	private long notificationDelay;
	private boolean timeframeSuppressed;
	private boolean groupEscalationSuppressed;
	private boolean notificationDelaySuppressed;
	private boolean overrideTimeframeSuppressed;
	private boolean ignoreDeviceDelaysSuppressed;
	private boolean overrideDeviceSeveritySuppressed;

	/**
	 * Viewable types minus suppressed types, built by setDeviceTypeOverridesAllowed. It stays null
	 * until setSuppressedDeviceTypes runs from the four-argument constructor, and the
	 * is*FilterAllowed methods dereference it directly.
	 */
	private ArrayList<DeviceType> deviceTypeOverridesAllowed;
	/**
	 * Device types the subscription domain suppresses, taken from the types of its suppressed
	 * device names; VOICE is added when there is no voice licence.
	 */
	private Set<DeviceType> suppressedDeviceTypes;

	private RecurringSubscriptionScheduleView ruleView = null;
	
	private OrgTimeZone orgTimeZone;
	private String timeZoneId;
	private boolean isSelfSubscription;
	private String subscriptionType;
	private ArrayList<String> recipients;
	private ArrayList<String> validDeviceTypeValues;
	private ArrayList<String> validDeviceTypeLabels;
	private ArrayList<String> validOperatorTypeValues;
	private ArrayList<String> validOperatorTypeLabels;
	private Collection<Recipient> recipientList;
	/**
	 * Holds the selected device names; every device-type override reported to the page is
	 * recomputed from this set.
	 */
	private DeviceFilterData deviceFilterData;
	private boolean hasVoiceLicense = true;
	
	/**
	 * Every device name in the organisation; extractDeviceNames uses it to expand a device type
	 * into all devices of that type.
	 */
	private Collection<OrgDeviceName> allDeviceNamesInOrg;

	
	/**
	 * Collapses device names to their distinct types, so three email addresses and one pager yield
	 * just {EMAIL, TEXT_PAGER}.
	 */
	private Set<DeviceType> extractDeviceTypes(Collection<OrgDeviceName> deviceNames) {
		Set<DeviceType> retVal = new HashSet<DeviceType>();
		
		for (OrgDeviceName deviceName : deviceNames) {
			retVal.add(deviceName.getType());
		}
		return retVal;
	}
	
	/**
	 * Enum identity comparison is enough here, because DeviceType values are enum constants.
	 * allDeviceNamesInOrg must be set first.
	 */
	private Set<OrgDeviceName> extractDeviceNames(DeviceType deviceType) {
		Set<OrgDeviceName> retval = new HashSet<OrgDeviceName>();
		for (OrgDeviceName deviceName : allDeviceNamesInOrg) {
			if (deviceName.getType() == deviceType) {
				retval.add(deviceName);
			}
		}
		return retval;
	}

	/**
	 * Leaves deviceFilterData, ruleView, allDeviceNamesInOrg and the suppression state unset;
	 * callers must supply them before using the device or schedule methods.
	 */
	public SubscriptionBeanImpl() {
		
	}

	/**
	 * Order matters: the filter data must be set before readFromSubscription writes to it, and the
	 * suppressed types must be set before anything asks which overrides are allowed.
	 */
	public SubscriptionBeanImpl(Subscription subscription, RecurringSubscriptionScheduleView existingRuleView,Collection<OrgDeviceName> allDeviceNamesInOrg, DeviceFilterData deviceFilterData) {
		this();
		ruleView = existingRuleView;
		this.hasVoiceLicense = true;
		setDeviceFilterData(deviceFilterData);
		
		
		SubscriptionDomain domain = subscription.getSubscriptionDomain();
		setTimeframeSuppressed(domain.isTimeframeSuppressed());
		setGroupEscalationSuppressed(domain.isGroupEscalationSuppressed());
		setNotificationDelaySuppressed(domain.isNotificationDelaySuppressed());
		setOverrideTimeframeSuppressed(domain.isOverrideTimeframeSuppressed());
		setIgnoreDeviceDelaysSuppressed(domain.isIgnoreDeviceDelaysSuppressed());
		setOverrideDeviceSeveritySuppressed(domain.isOverrideDeviceSeveritySuppressed());
		// This also computes deviceTypeOverridesAllowed, so every is*FilterAllowed method depends
		// on this call having run.
		setSuppressedDeviceTypes(extractDeviceTypes(domain.getSuppressedDeviceNames()));
		
		// Must be assigned before readFromSubscription, which expands override types into device
		// names from this collection.
		this.allDeviceNamesInOrg = allDeviceNamesInOrg;
		
		readFromSubscription(subscription);
	}

	/**
	 * Copies the scalar settings and recipients, then turns the subscription's device-name
	 * overrides into the filter set, then loads predicates and refills the type and operator lists
	 * shown on the page.
	 */
	private void readFromSubscription(Subscription subscription) {
		setName(subscription.getName());
		setOrgTimeZone(subscription.getTimeFrame().getTimeZone());
		setTimeZoneId(String.valueOf(subscription.getTimeFrame().getTimeZone().getId()));
		setEscalationOverride(subscription.getEscalationOverride());
		setOverrideDeviceTimeframes(subscription.isOverrideDeviceTimeframes());
		setIgnoreDeviceDelays(subscription.isIgnoreDeviceDelays());
		setOverrideDeviceSeverities(subscription.isOverrideDeviceSeverities());
		setNotificationDelay(subscription.getNotificationDelay());
		setRecipients(subscription);
		setRecipientList(subscription);
		// TODO find some better code to do this with.
		Person[] tempManagerIds = new Person[subscription.getManagers().size()];
		subscription.getManagers().toArray(tempManagerIds);
		
		Set<DeviceType> deviceTypes = extractDeviceTypes(subscription.getDeviceNameOverrides());
		// With no overrides, every device in the organisation becomes the filter set, so the page
		// shows each device type present in the organisation as overridden.
		if (deviceTypes.isEmpty()) {
		    getDeviceFilterData().setFilteredDevices(new HashSet<OrgDeviceName>(allDeviceNamesInOrg));
		} else {
		    // Overrides are widened to whole types: if the subscription overrides only one of two
		    // org email devices, both email devices end up in the filter set.
		    setDeviceTypeOverrides(deviceTypes);
		}
		
		subscription.getManagers().toArray(tempManagerIds);
		populatePredicates(subscription);		
		// Runs after populatePredicates so the label/value lists match the full DeviceType and
		// PredicateOperatorType enums.
		setDeviceTypes();
	    setOperatorTypes();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Never returns null; an unset name reads as the empty string.
	 */
	public String getName() {
		if (name == null) {
			return "";
		}
		return name;
	}

	/**
	 * Null handling is the same as getName, but the result is XML-escaped for markup; for example,
	 * "A&B" becomes "A&amp;B".
	 */
	public String getWebName() {
		// Same null handling as getName, but the non-null name is passed through escapeXml.
		if (name == null) {
			return "";
		}
		return StringEscapeUtils.escapeXml(name);
	}	
	
	/**
	 * Builds one checkbox name per distinct type among the filtered devices, by prefixing
	 * "useDeviceFilter" to the type's toString value.
	 */
	public ArrayList<String> getDeviceTypeOverrides() {
		ArrayList<String> deviceTypeOverrides = new ArrayList<String>();
		
		for (DeviceType deviceType : extractDeviceTypes(getDeviceFilterData().getFilteredDevices())) {
			deviceTypeOverrides.add("useDeviceFilter" + deviceType.toString());
		}
		
		return deviceTypeOverrides;
	}
        
    /**
     * Same as getDeviceTypeOverrides but keeps the enum values, which getWebDeviceTypeNames needs.
     */
    private ArrayList<DeviceType> getDeviceTypeOverridesEnum() {
        ArrayList<DeviceType> deviceTypeOverrides = new ArrayList<DeviceType>();
        
        for (DeviceType deviceType : extractDeviceTypes(getDeviceFilterData().getFilteredDevices())) {
            deviceTypeOverrides.add(deviceType);
        }
        
        return deviceTypeOverrides;
    }
	
	/**
	 * Maps one checkbox name to its device types through getDeviceTypeNames, then adds every org
	 * device of those types to the current filter set. A name that getDeviceTypeNames does not
	 * recognise adds nothing.
	 */
	public void addDeviceTypeOverrides(String type) {
		Set<OrgDeviceName> deviceNames = getDeviceFilterData().getFilteredDevices();
		Collection<String> DType = new ArrayList<String>();
		DType.add(type);
		Collection<DeviceType> typesEnum = getDeviceTypeNames(DType);
		
		for (DeviceType dt : typesEnum) {
		    for (OrgDeviceName orgDeviceName : (extractDeviceNames(dt))){
			deviceNames.add(orgDeviceName);
		    }
		}
		getDeviceFilterData().setFilteredDevices(deviceNames);
	}
	
	/**
	 * Replaces the filter set with the devices of the named types; each name goes through
	 * upper-casing and DeviceType.valueOf, which throws IllegalArgumentException for a name that
	 * is not an enum constant. An empty list empties the filter set.
	 */
	public void setDeviceTypeOverrides(ArrayList<String> deviceTypeOverrides) {
		Set<OrgDeviceName> deviceNames = new HashSet<OrgDeviceName>();
        for (String stringDeviceType : deviceTypeOverrides) {
            DeviceType deviceType = DeviceType.valueOf(stringDeviceType.toUpperCase());
            deviceNames.addAll((extractDeviceNames(deviceType)));
        }
        getDeviceFilterData().setFilteredDevices(deviceNames);
	}
	
	/**
	 * Unlike the String overload, this adds to the existing filter set instead of replacing it.
	 */
	public void setDeviceTypeOverrides(Collection<DeviceType> deviceTypeOverrides) {
	    Set<OrgDeviceName> deviceNames = getDeviceFilterData().getFilteredDevices();
	    for (DeviceType deviceType : deviceTypeOverrides) {
		deviceNames.addAll(extractDeviceNames(deviceType));
	    }
	    getDeviceFilterData().setFilteredDevices(deviceNames);
	}
	
	public String getEscalationOverride() {
		if (escalationOverride == null) {
			return "";
		}
		return escalationOverride;
	}
	
	public void setEscalationOverride(String escalationOverride) {
		this.escalationOverride = escalationOverride;
	}	
	
	public boolean isIgnoreDeviceDelays() {
		return ignoreDeviceDelays;
	}
	
	public void setIgnoreDeviceDelays(boolean ignoreDeviceDelays) {
		this.ignoreDeviceDelays = ignoreDeviceDelays;
	}
	
	public boolean isOverrideDeviceSeverities() {
		return overrideDeviceSeverities;
	}
	
	public void setOverrideDeviceSeverities(boolean overrideDeviceSeverities) {
		this.overrideDeviceSeverities = overrideDeviceSeverities;
	}
	
	public boolean isOverrideDeviceTimeframes() {
		return overrideDeviceTimeframes;
	}
	
	public void setOverrideDeviceTimeframes(boolean overrideDeviceTimeframes) {
		this.overrideDeviceTimeframes = overrideDeviceTimeframes;
	}
	
	/**
	 * These schedule getters read through ruleView, which only the four-argument constructor
	 * assigns.
	 */
	public String getDurationHours() {
		return ruleView.getInitialHourDuration().toString();
	}

	public String getDurationMinutes() {
		return ruleView.getInitialMinuteDuration().toString();
		}

	public boolean isOnFriday() {
		return ruleView.getRecurrenceRule().isOnFriday();
	}

	public boolean isOnMonday() {
		return ruleView.getRecurrenceRule().isOnMonday();
	}

	public boolean isOnSaturday() {
		return ruleView.getRecurrenceRule().isOnSaturday();
	}

	public boolean isOnSunday() {
		return ruleView.getRecurrenceRule().isOnSunday();
	}

	public boolean isOnThursday() {
		return ruleView.getRecurrenceRule().isOnThursday();
	}

	public boolean isOnTuesday() {
		return ruleView.getRecurrenceRule().isOnTuesday();
	}

	public boolean isOnWednesday() {
		return ruleView.getRecurrenceRule().isOnWednesday();
	}

	public String getStartTime() {
		return ruleView.getStartTime();
	}

	public String getEndTime() {
		return ruleView.getEndTime();
}
	
	/**
	 * The four valid-type list getters create their list lazily and return the live list, so a
	 * caller's changes alter this bean.
	 */
	public ArrayList<String> getValidDeviceTypeLabels() {
		if (validDeviceTypeLabels == null) {
			validDeviceTypeLabels = new ArrayList<String>();
		}
		return validDeviceTypeLabels;
	}
	
	public ArrayList<String> getValidDeviceTypeValues() {
		if (validDeviceTypeValues == null) {
			validDeviceTypeValues = new ArrayList<String>();
		}
		return validDeviceTypeValues;
	}
	
	public ArrayList<String> getValidOperatorTypeLabels() {
		if (validOperatorTypeLabels == null) {
			validOperatorTypeLabels = new ArrayList<String>();
		}
		return validOperatorTypeLabels;
	}
	
	public ArrayList<String> getValidOperatorTypeValues() {
		if (validOperatorTypeValues == null) {
			validOperatorTypeValues = new ArrayList<String>();
		}
		return validOperatorTypeValues;
	}	
	
	/**
	 * Labels and values are appended in the same enum order, so index i in one list matches index
	 * i in the other.
	 */
	private void setDeviceTypes() {
		getValidDeviceTypeLabels().clear();
		getValidDeviceTypeValues().clear();
		
		for (DeviceType type : DeviceType.values()) {
			addValidDeviceTypeLabel(type.getFormattedName());
			addValidDeviceTypeValue(type.getName());
		}

	}

	/**
	 * Same parallel label/value construction for predicate operators.
	 */
	private void setOperatorTypes() {
		getValidOperatorTypeLabels().clear();
		getValidOperatorTypeValues().clear();
		
		for (PredicateOperatorType type : PredicateOperatorType.values()) {
			addValidOperatorTypeLabel(type.getFormattedName());
			addValidOperatorTypeValue(type.getName());
		}

	}

	public void addValidDeviceTypeLabel(String label) {
		getValidDeviceTypeLabels().add(label);
	}
	
	public void addValidDeviceTypeValue(String value) {
		getValidDeviceTypeValues().add(value);
	}
	
	public void addValidOperatorTypeLabel(String label) {
		getValidOperatorTypeLabels().add(label);
	}
	
	public void addValidOperatorTypeValue(String value) {
		getValidOperatorTypeValues().add(value);
	}
	
	/**
	 * Rebuilds the override list on every call, so its order follows HashSet iteration and is not
	 * stable across calls.
	 */
	public String getDeviceTypeOverride(int ndx) {
		return getDeviceTypeOverrides().get(ndx);
	}
	
	public String getValidDeviceTypeLabel(int ndx) {
		return getValidDeviceTypeLabels().get(ndx);
	}

	public String getValidDeviceTypeValue(int ndx) {
		return getValidDeviceTypeValues().get(ndx);
	}
	
	public String getValidOperatorTypeLabel(int ndx) {
		return getValidOperatorTypeLabels().get(ndx);
	}

	public String getValidOperatorTypeValue(int ndx) {
		return getValidOperatorTypeValues().get(ndx);
	}

	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.web.cocoon.jsp.SubscriptionBean#readFromRequest(org.apache.cocoon.environment.Request)
	 */
	public void readFromRequest(Request request) {
		// Resets the inputs, then reads the scalar fields, then rebuilds the device filter and
		// predicate selections from the parameter names. It finishes by refilling the type and
		// operator lists.
		resetInputs();
		String name = request.getParameter("name");
		String escalationOverride = request.getParameter("escalate");
		String overrideDeviceTimeframes = request.getParameter("overrideTimeframes");
		String ignoreDeviceDelays = request.getParameter("ignoreDeviceDelays");
		String overrideDeviceSeverities = request.getParameter("overrideSeverities");
		String timeZoneId = request.getParameter("timezone");
		String notificationDelay = request.getParameter("notificationDelay");
		
		// always execute this to make sure that the device filter is 
		// cleared out.
                getDeviceFilterData().clear();
	
		setName(name);
		setEscalationOverride(escalationOverride);
		// Boolean.parseBoolean yields true only for "true", in any case; a missing parameter or a
		// value such as "on" gives false.
		setOverrideDeviceTimeframes(Boolean.parseBoolean(overrideDeviceTimeframes));
		setIgnoreDeviceDelays(Boolean.parseBoolean(ignoreDeviceDelays));
		setOverrideDeviceSeverities(Boolean.parseBoolean(overrideDeviceSeverities));
		
		// A missing or empty delay gives 0, and so does a value that fails parsing: "15" gives 15,
		// "abc" gives 0.
		if (!StringUtility.isEmptyString(notificationDelay)) {
			try {
				setNotificationDelay(Long.parseLong(notificationDelay));
			} catch (Exception e) {
				setNotificationDelay(0);
			}
		} else {
			setNotificationDelay(0);
		}
		
		// Only the id string is stored; orgTimeZone is not updated from the request.
		setTimeZoneId(timeZoneId);
		
		// clear out the overrides
		setDeviceTypeOverrides(new ArrayList<String>());
		// Each parameter name is examined once, and its prefix decides whether it sets predicate
		// values, a predicate operator, or adds device types to the filter.
		Enumeration nameEnum = request.getParameterNames();
		while (nameEnum.hasMoreElements()) {
			String parameterName = (String) nameEnum.nextElement();
			String unescapedParameterName = unescapeXml(parameterName);
			// The prefix is tested on the raw parameter name, but the predicate name is cut from
			// the unescaped name, so escaped characters in predicate names are restored before
			// lookup.
			if (parameterName.startsWith("PREDICATE_VALUE_")) {
				String predicateName = unescapedParameterName.substring("PREDICATE_VALUE_".length());
				PredicateBeanImpl predicateBean = getPredicate(predicateName);
				// Multi-valued parameter: every submitted value becomes a selected value, in
				// request order.
				predicateBean.setSelectedValues( new ArrayList<String>(Arrays.asList( request.getParameterValues(parameterName) ) ));
			} else if (parameterName.startsWith("PREDICATE_OPERATOR_")) {
				String predicateName = unescapedParameterName.substring("PREDICATE_OPERATOR_".length());
				PredicateBeanImpl predicateBean = getPredicate(predicateName);
				predicateBean.setSelectedOperatorType(request.getParameter(parameterName));
			} else if (parameterName.startsWith("useDeviceFilter")) {
				// The whole parameter name is passed through, so only the exact names recognised
				// by getDeviceTypeNames add devices.
				addDeviceTypeOverrides(parameterName);
			}
		}

		// Refills the lists emptied by resetInputs's superclass call, if any, so the page can
		// render again after a submit.
		setDeviceTypes();
		setOperatorTypes();
		
	}

	/**
	 * Builds the result from the current overrides rather than the argument. "useDeviceFilterAll"
	 * short-circuits to every viewable type name, and Text contributes all text device type names.
	 */
	public Collection<String> getDeviceFilterNames(Collection<String> stringDeviceNames) {
		Collection<String> filterDeviceTypeNames = new HashSet<String>();
		
		if (hasDeviceTypeOverride("useDeviceFilterAll")) {
			filterDeviceTypeNames.addAll(DeviceType.getViewableDeviceTypeNames());
		} else {
			if (hasDeviceTypeOverride("useDeviceFilterEmail")) {
				filterDeviceTypeNames.add(DeviceType.EMAIL.getName());
			}
			if (hasDeviceTypeOverride("useDeviceFilterIM")) {
				filterDeviceTypeNames.add(DeviceType.IM.getName());
			}
			if (hasDeviceTypeOverride("useDeviceFilterText")) {
				filterDeviceTypeNames.addAll(DeviceType.getTextDeviceTypeNames());
			}
			if (hasDeviceTypeOverride("useDeviceFilterVoice")) {
				filterDeviceTypeNames.add(DeviceType.VOICE.getName());
			}
		}

		return filterDeviceTypeNames;
	}
	
	// A customer filter is defined by the presence of string vals for ALL, email, text, voice, etc...
	public Collection<DeviceType> getDeviceTypeNames(Collection<String> deviceTypeNames) {
		// "useDeviceFilterAll" takes precedence over the individual names. "useDeviceFilterText"
		// expands to both TEXT_PAGER and TEXT_PHONE; for example {"useDeviceFilterText",
		// "useDeviceFilterIM"} gives {IM, TEXT_PAGER, TEXT_PHONE}.
		Collection<DeviceType> filterDeviceTypeNames = new HashSet<DeviceType>();
		
		if (deviceTypeNames.contains("useDeviceFilterAll")) {			
			filterDeviceTypeNames.addAll(VIEWABLE_DEVICE_TYPES);
		} else {
			if (deviceTypeNames.contains("useDeviceFilterEmail")) {
				filterDeviceTypeNames.add(DeviceType.EMAIL);
			}
			if (deviceTypeNames.contains("useDeviceFilterIM")) {
				filterDeviceTypeNames.add(DeviceType.IM);
			}
			if (deviceTypeNames.contains("useDeviceFilterText")) {
				filterDeviceTypeNames.add(DeviceType.TEXT_PAGER);
				filterDeviceTypeNames.add(DeviceType.TEXT_PHONE);
			}
			if (deviceTypeNames.contains("useDeviceFilterVoice")) {
				filterDeviceTypeNames.add(DeviceType.VOICE);
			}
		}

		return filterDeviceTypeNames;
	}
        
	/**
	 * Reverse of getDeviceTypeNames: a set covering every viewable type, or every allowed type, is
	 * reported as the single name "useDeviceFilterAll".
	 */
	public ArrayList<String> getWebDeviceTypeNames(Collection<DeviceType> deviceTypeNames) {
		ArrayList<String> webDeviceTypeNames = new ArrayList<String>();
		
        if (deviceTypeNames.containsAll(VIEWABLE_DEVICE_TYPES)) {
          webDeviceTypeNames.add("useDeviceFilterAll");
        } else {
          // containsAll on an empty list is true, so when no override is allowed any collection
          // here is reported as "All".
          if (deviceTypeNames.containsAll(deviceTypeOverridesAllowed)) {
            webDeviceTypeNames.add("useDeviceFilterAll");
          } else {
            webDeviceTypeNames.addAll(getDeviceTypeNames_2(deviceTypeNames));
          }
        }
		
		return webDeviceTypeNames;
	}

	/**
	 * Emits names in a fixed order (Email, IM, Text, Voice). Either text type alone is enough for
	 * "useDeviceFilterText", so two text types produce one name.
	 */
	private ArrayList<String> getDeviceTypeNames_2(
			Collection<DeviceType> deviceTypeNames) {
		ArrayList<String> webDeviceTypeNames = new ArrayList<String>();
            
    if (deviceTypeNames.contains(DeviceType.EMAIL)) {
      webDeviceTypeNames.add("useDeviceFilterEmail");
    }
    if (deviceTypeNames.contains(DeviceType.IM)) {
      webDeviceTypeNames.add("useDeviceFilterIM");
    }
    if ((deviceTypeNames.contains(DeviceType.TEXT_PAGER)) || (deviceTypeNames.contains(DeviceType.TEXT_PHONE))) {
      webDeviceTypeNames.add("useDeviceFilterText");
    }
    if (deviceTypeNames.contains(DeviceType.VOICE)) {
      webDeviceTypeNames.add("useDeviceFilterVoice");
    }

		return webDeviceTypeNames;
	}
	
	/**
	 * Writes the bean back onto the subscription and returns the same object. Recipients and
	 * device overrides are purged and rebuilt, not merged.
	 */
	public Subscription getSubscriptionValues(Subscription subscription, Person loggedInUser) {
		subscription.setName(getName());
		subscription.setEscalationOverride(getEscalationOverride());
		subscription.setOverrideDeviceTimeframes(isOverrideDeviceTimeframes());
		subscription.setIgnoreDeviceDelays(isIgnoreDeviceDelays());
		subscription.setOverrideDeviceSeverities(isOverrideDeviceSeverities());
		subscription.setNotificationDelay(getNotificationDelay());
		// The time zone comes from orgTimeZone, which is set when reading a subscription, not from
		// the timeZoneId read out of a request.
		subscription.getTimeFrame().changeTimeZone(getOrgTimeZone());
		
		subscription.purgeAllSubscribers();
		
		for (Recipient recipient : getRecipientList()) {
			// Each recipient is re-wrapped with the logged-in user, so every saved recipient
			// records the person doing this save.
			SubscriptionRecipient subsRecipient = new SubscriptionRecipientImpl(recipient, loggedInUser);
			subscription.addRecipient(subsRecipient);
		}
		
		subscription.purgeDeviceNameOverrides();
		// The filter set becomes the base overrides; the loop below adds more devices to the
		// collection returned by getDeviceNameOverrides.
		subscription.setDeviceNameOverrides(getDeviceFilterData().getFilteredDevices());
		
		// Add the devices of the selected, non-suppressed device types
		for (DeviceType deviceType : getSelectedDeviceTypeNames()) {
		    subscription.getDeviceNameOverrides().addAll(extractDeviceNames(deviceType));
		}
		
		// Predicates are applied last, after names, recipients and devices are in place.
		for (PredicateBeanImpl predicate : getPredicates()) {
			applyPredicateBean(subscription,predicate);
		}
		
		return subscription;
	}

	/**
	 * With exactly one allowed override, the checkbox state is ignored and every viewable,
	 * non-suppressed type is used. Otherwise the checked types are used, minus the suppressed
	 * ones.
	 */
	private Collection<DeviceType> getSelectedDeviceTypeNames() {
	    Collection<DeviceType> retVal;
	    
	    // Example: with EMAIL, IM and VOICE suppressed and both text types allowed, the allowed
	    // web names collapse to {"useDeviceFilterText"}, so this branch is taken.
	    if (onlyOneDeviceTypeOverrideAllowed()) {
		retVal = new ArrayList<DeviceType>(VIEWABLE_DEVICE_TYPES);
		retVal.removeAll(suppressedDeviceTypes);
	    } else {
		retVal =  getDeviceTypeNames(getDeviceTypeOverrides());
		retVal.removeAll(suppressedDeviceTypes);
	    }
	    return retVal;
	}

	 
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.web.cocoon.jsp.SubscriptionBean#resetAll()
	 */
	public void resetAll() {
		// Clears the superclass state and this bean's inputs, then refills the type and operator
		// lists.
		super.resetAll();
		resetInputs();
		setDeviceTypes();
		setOperatorTypes();
	}

	/**
	 * Clears only the name, escalation, the three override flags and the filter set;
	 * notificationDelay, time zone and recipients keep their values.
	 */
	public void resetInputs() {
		super.resetInputs();
		name = null;
		escalationOverride = null;
		overrideDeviceSeverities = false;
		overrideDeviceTimeframes = false;
		ignoreDeviceDelays = false;
                deviceFilterData.clear();
	}
	
	/**
	 * Stops at the first predicate bean reporting a value; with no predicates this is false.
	 */
	public boolean hasAtLeastOnePredicateValue() {
		for(PredicateBeanImpl predicate : getPredicates()) {
			if (predicate.hasAtLeastOnePredicateValue()) {
				return true;
			}
		}
		return false;
	}

        /**
         * True when at least one predicate bean was added.
         */
        public boolean hasSubscriptionDomainPredicates() {
            return ! getPredicates().isEmpty();
        }

        /**
         * Scans the predicate map, not the beans, for any STRING predicate; the next two methods
         * do the same for LIST and for a given type.
         */
        public boolean hasSubscriptionDomainTextPredicates() {
            for (Predicate predicate : getPredicateMap().values()) {
                if (predicate.getType() == CustomType.STRING) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasSubscriptionDomainListPredicates() {
            for (Predicate predicate : getPredicateMap().values()) {
                if (predicate.getType() == CustomType.LIST) {
                    return true;
                }
            }
            return false;
        }
    public boolean hasSubscriptionDomainPredicates(CustomType type) {
        for (Predicate predicate : getPredicateMap().values()) {
            if (predicate.getType() == type) {
                return true;
            }
        }
        return false;
    }

	/**
	 * These has*DeviceFilter checks recompute the web names from the filter set on every call, so
	 * "All" and an individual name are never reported together.
	 */
	public boolean hasAllDeviceFilter() {
		return getWebDeviceTypeNames(getDeviceTypeOverridesEnum()).contains("useDeviceFilterAll");
	}

	public boolean hasEmailDeviceFilter() {				
    return getWebDeviceTypeNames(getDeviceTypeOverridesEnum()).contains("useDeviceFilterEmail");
	}

	public boolean hasIMDeviceFilter() {		
    return getWebDeviceTypeNames(getDeviceTypeOverridesEnum()).contains("useDeviceFilterIM");
	}

	public boolean hasTextDeviceFilter() {		
    return getWebDeviceTypeNames(getDeviceTypeOverridesEnum()).contains("useDeviceFilterText");
	}

	public boolean hasVoiceDeviceFilter() {
    return getWebDeviceTypeNames(getDeviceTypeOverridesEnum()).contains("useDeviceFilterVoice");
	}
    
    public boolean hasBESDeviceFilter() {
        return getWebDeviceTypeNames(getDeviceTypeOverridesEnum()).contains("useDeviceFilterBES");
    }

	/*
	 * Always returns false.
	 */
	@Deprecated
	public boolean hasVirtualDeviceFilter() {
        return false;
    }

	/**
	 * Counts web names, not enum values: allowing only TEXT_PAGER and TEXT_PHONE gives one name,
	 * so "All" is not offered.
	 */
	public boolean isAllDeviceFilterAllowed() {
        if (getDeviceTypeOverridesAllowed().size() > 1)
        	return true;
        return false;
	}

	public boolean isEmailDeviceFilterAllowed() {		
        return deviceTypeOverridesAllowed.contains(DeviceType.EMAIL);
	}

	public boolean isIMDeviceFilterAllowed() {
        return deviceTypeOverridesAllowed.contains(DeviceType.IM);
	}

	/**
	 * Text is offered only when both text device types are allowed.
	 */
	public boolean isTextDeviceFilterAllowed() {
        if (deviceTypeOverridesAllowed.contains(DeviceType.TEXT_PAGER) &&
        		deviceTypeOverridesAllowed.contains(DeviceType.TEXT_PHONE))
        	return true;
        return false;
	}

	/**
	 * Voice needs both the type allowed and a voice licence.
	 */
	public boolean isVoiceDeviceFilterAllowed() {
        if (deviceTypeOverridesAllowed.contains(DeviceType.VOICE)
        		&& hasVoiceLicense)
        	return true;
        return false;
	}
	
	 public boolean isBESFilterAllowed() {
	        return deviceTypeOverridesAllowed.contains(DeviceType.BES);
    }
	 
	 
	/*
	 * Always returns false.
	 */
	@Deprecated
	public boolean isVirtualDeviceFilterAllowed() {
		return false;
	}

	/**
	 * Checks the enum type by mapping the current checkbox names back through getDeviceTypeNames.
	 */
	public boolean hasDeviceTypeOverride(DeviceType deviceType) {
		return getDeviceTypeNames(getDeviceTypeOverrides()).contains(deviceType);
	}
	
	/**
	 * Exact match against the names built by getDeviceTypeOverrides.
	 */
	public boolean hasDeviceTypeOverride(String webDeviceTypeName) {
		return getDeviceTypeOverrides().contains(webDeviceTypeName);
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public OrgTimeZone getOrgTimeZone() {
		return orgTimeZone;
	}

	public void setOrgTimeZone(OrgTimeZone orgTimeZone) {
		this.orgTimeZone = orgTimeZone;
	}

	
	public boolean isSelfSubscription() {
		return isSelfSubscription;
	}

	public void setSelfSubscription(boolean isSelfSubscription) {
		this.isSelfSubscription = isSelfSubscription;
	}

	public long getNotificationDelay() {
		return notificationDelay;
	}

	public void setNotificationDelay(long notificationDelay) {
		this.notificationDelay = notificationDelay;
	}

	/**
	 * True when all five listed suppression flags are set and there is either no selected device
	 * or no device override allowed, so the page has nothing left to edit.
	 */
	public boolean allOverridesSuppressed() {
		if (groupEscalationSuppressed &&
		    ignoreDeviceDelaysSuppressed && 
		    notificationDelaySuppressed &&
		    overrideDeviceSeveritySuppressed &&
		    overrideTimeframeSuppressed &&
		    (getDeviceFilterData().getFilteredDevices().isEmpty() || !deviceTypeOverridesAllowed())
		   ) {
			return true;
		}
		return false;
	}

	public boolean isGroupEscalationSuppressed() {
		return groupEscalationSuppressed;
	}

	public boolean isIgnoreDeviceDelaysSuppressed() {
		return ignoreDeviceDelaysSuppressed;
	}

	public boolean isNotificationDelaySuppressed() {
		return notificationDelaySuppressed;
	}

	public boolean isOverrideDeviceSeveritySuppressed() {
		return overrideDeviceSeveritySuppressed;
	}

	public boolean isOverrideTimeframeSuppressed() {
		return overrideTimeframeSuppressed;
	}

	public boolean isTimeframeSuppressed() {
		return timeframeSuppressed;
	}

	/**
	 * Allowed types as web names, in getDeviceTypeNames_2 order.
	 */
	public ArrayList<String> getDeviceTypeOverridesAllowed() {
		return getDeviceTypeNames_2(deviceTypeOverridesAllowed);
	}
	
	/**
	 * Null when nothing is allowed; otherwise the first allowed web name, so Email wins over IM,
	 * Text and Voice.
	 */
	public String getOnlyDeviceTypeOverridesAllowed() {
		if (deviceTypeOverridesAllowed.isEmpty()) { return null; }
		
		return getDeviceTypeOverridesAllowed().get(0);
	}
	
	public boolean deviceTypeOverridesAllowed() {
		return !getDeviceTypeOverridesAllowed().isEmpty();
	}

	/**
	 * Size 1 counts web names, so two text types with nothing else still count as one.
	 */
	public boolean onlyOneDeviceTypeOverrideAllowed() {
        if (getDeviceTypeOverridesAllowed().size() == 1)
        	return true;
        return false;
	}

	/**
	 * Constant list value returned to the page for predicate lists.
	 */
	public String getAnyPredicateListValue() {
		return "%";
	}

	public ArrayList<String> getRecipients() {
		return recipients;
	}

	public void initializeJacozoomIfNecessary() {
		WebUIUtility.initializeJacozoomIfNecessary();
	}
	
	/**
	 * A predicate with a stored value gets a bean built from that value; otherwise a bean from the
	 * bare predicate. In both cases the predicate is indexed by name, and a later predicate with
	 * the same name replaces the earlier map entry.
	 */
	private void populatePredicates(Subscription subscription) {
		for (Predicate predicate : subscription.getPredicates()) {
			PredicateValue predicateValue = subscription.getPredicateValue(predicate);
			if (predicateValue != null) {
				addPredicateBean(new PredicateBeanImpl(predicateValue));
			} else {
				addPredicateBean(predicate);
			}
			getPredicateMap().put(predicate.getName(), predicate);
		}
	}

	
	private void applyPredicateBean(Subscription subscription, PredicateBeanImpl predicateBean) {
		// The predicate map is passed so the bean can resolve its predicate by name when writing
		// to the subscription.
		predicateBean.applyPredicateBean(subscription, getPredicateMap());
	}

	private void setTimeframeSuppressed(boolean suppressed) {
		timeframeSuppressed = suppressed;
	}

	/**
	 * Keeps the given set itself, so adding VOICE here also changes the set the caller passed in.
	 */
	private void setSuppressedDeviceTypes(Set<DeviceType> deviceTypes) {
		suppressedDeviceTypes = deviceTypes;
		if (hasVoiceLicense == false && suppressedDeviceTypes != null) {
		    suppressedDeviceTypes.add(DeviceType.VOICE);
		}
		setDeviceTypeOverridesAllowed();
	}

	/**
	 * The list is created from the viewable types only once; later calls only remove more
	 * suppressed types and never add any back.
	 */
	private void setDeviceTypeOverridesAllowed() {
		if (deviceTypeOverridesAllowed == null) {
			deviceTypeOverridesAllowed = new ArrayList<DeviceType>(VIEWABLE_DEVICE_TYPES);
		}
		deviceTypeOverridesAllowed.removeAll(suppressedDeviceTypes);
	}
	

	private void setGroupEscalationSuppressed(boolean set) {
		groupEscalationSuppressed = set;
	}

	private void setIgnoreDeviceDelaysSuppressed(boolean set) {
		ignoreDeviceDelaysSuppressed = set;
	}

	private void setNotificationDelaySuppressed(boolean set) {
		notificationDelaySuppressed = set;
	}

	private void setOverrideDeviceSeveritySuppressed(boolean set) {
		overrideDeviceSeveritySuppressed = set;
	}

	private void setOverrideTimeframeSuppressed(boolean set) {
		overrideTimeframeSuppressed = set;
	}

	/* setRecipients
	 * stores off the names of the current recipients of this subscription
	 */
	private void setRecipients(Subscription subscription) {
		// Recipient names in the subscription's order; duplicates are kept.
		recipients = new ArrayList<String>();
		for (SubscriptionRecipient recipient : subscription.getRecipients()) {
			recipients.add(recipient.getRecipientName());
		}
	}

	/* setRecipientList
	 * stores off a list of Recipients that are tied to this subscription.
	 */
	public void setRecipientList(Subscription subscription) {
		// Replaces any list the bean held before with the subscription's current recipients.
		recipientList = new ArrayList<Recipient>();
		for (SubscriptionRecipient recipient : subscription.getRecipients()) {
			recipientList.add(recipient.getRecipient());
		}
	}
	
	/* getRecipientList
	 * Returns a list of Recipient objects associated with this Subscriptions
	 * (non-Javadoc)
	 * @see com.mitebex.apex.web.cocoon.jsp.SubscriptionBean#getRecipientList()
	 */
	public Collection<Recipient> getRecipientList() {
		// Lazily created, so callers always get a list, and changes to it are changes to the bean.
		if (recipientList == null) {
			recipientList = new ArrayList<Recipient>();
		}
		
		return recipientList;
	}
	
	/**
	 * Ids are compared as decimal strings: a recipient with id 42 is removed when ids contains
	 * "42". The iterator's remove keeps the loop valid while removing.
	 */
	public void removeRecipients(Collection<String> ids) {
		Iterator<Recipient> iter = getRecipientList().iterator();
		while (iter.hasNext()) {
			Recipient recipient = iter.next();
			long id = recipient.getId();
			if(ids.contains(Long.toString(id))) {
				iter.remove();
			}
		}
	}
	
	public void removeRecipient(Recipient recipientToRemove) {
		getRecipientList().remove(recipientToRemove);
	}
	
	/**
	 * A HashSet is used, so equal recipients appear once.
	 */
	public Collection<Recipient> getRecipientsForCategory(RecipientCategory category) {
		Collection<Recipient> recipients = new HashSet<Recipient>();
		for (Recipient recipient: getRecipientList()) {
			if (recipient.getCategory().equals(category)) {
				recipients.add(recipient);
			}
		}
		return recipients;
	}

	public void addRecipient(Collection<Recipient> recipients) {
		// Appends without checking for duplicates.
		getRecipientList().addAll(recipients);
	}

	public String getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

    public DeviceFilterData getDeviceFilterData() {
        // The assert is checked only when the JVM runs with assertions enabled.
        assert (deviceFilterData != null);
        return deviceFilterData;
    }
    public boolean isHasVoiceLicense() {
        return hasVoiceLicense;
    }
    /**
     * Turning the licence off suppresses VOICE, drops it from this bean's viewable list and
     * recomputes allowed overrides; turning it back on restores none of these.
     */
    public void setHasVoiceLicense(boolean hasVoiceLicense) {
        this.hasVoiceLicense = hasVoiceLicense;
        if (hasVoiceLicense == false) {
            if (suppressedDeviceTypes != null) {
                suppressedDeviceTypes.add(DeviceType.VOICE);
            }
            VIEWABLE_DEVICE_TYPES.remove(DeviceType.VOICE);
            setDeviceTypeOverridesAllowed();
        }
    }

    public void setDeviceFilterData(DeviceFilterData deviceFilterData) {
        this.deviceFilterData = deviceFilterData;
    }

    /**
     * Returns the same set as getDeviceFilterData().getFilteredDevices().
     */
    public Set<OrgDeviceName> getSuppressedDeviceNames() {
        return  deviceFilterData.getFilteredDevices();
    }
	
}
