package com.mitebex.apex.web.cocoon.jsp;

import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgTimeZone;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import org.apache.cocoon.environment.Request;

/**
 * The subscription form as the JSP pages see it: the values read from the request, the predicates, overrides, device filters and recipients of one subscription.
 */
public interface SubscriptionBean {

	void setName(String name);

	String getName();

	String getWebName();

	ArrayList<String> getDeviceTypeOverrides();

	void addDeviceTypeOverrides(String type);

	void setDeviceTypeOverrides(ArrayList<String> deviceTypeOverrides);

	void setDeviceTypeOverrides(Collection<DeviceType> deviceTypeOverrides);

	String getEscalationOverride();

	void setEscalationOverride(String escalationOverride);

	boolean isIgnoreDeviceDelays();

	void setIgnoreDeviceDelays(boolean ignoreDeviceDelays);

	boolean isOverrideDeviceSeverities();

	void setOverrideDeviceSeverities(boolean overrideDeviceSeverities);

	boolean isOverrideDeviceTimeframes();

	void setOverrideDeviceTimeframes(boolean overrideDeviceTimeframes);

	String getDurationHours();

	String getDurationMinutes();

	boolean isOnFriday();

	boolean isOnMonday();

	boolean isOnSaturday();

	boolean isOnSunday();

	boolean isOnThursday();

	boolean isOnTuesday();

	boolean isOnWednesday();

	String getStartTime();

	String getEndTime();

	ArrayList<String> getValidDeviceTypeLabels();

	ArrayList<String> getValidDeviceTypeValues();

	ArrayList<String> getValidOperatorTypeLabels();

	ArrayList<String> getValidOperatorTypeValues();

	void addValidDeviceTypeLabel(String label);

	void addValidDeviceTypeValue(String value);

	void addValidOperatorTypeLabel(String label);

	void addValidOperatorTypeValue(String value);

	String getDeviceTypeOverride(int ndx);

	String getValidDeviceTypeLabel(int ndx);

	String getValidDeviceTypeValue(int ndx);

	String getValidOperatorTypeLabel(int ndx);

	String getValidOperatorTypeValue(int ndx);

	void readFromRequest(Request request);

	Collection<String> getDeviceFilterNames(Collection<String> stringDeviceNames);

	Collection<DeviceType> getDeviceTypeNames(Collection<String> deviceTypeNames);

	ArrayList<String> getWebDeviceTypeNames(Collection<DeviceType> deviceTypeNames);

	Subscription getSubscriptionValues(Subscription subscription, Person loggedInUser);

	void resetAll();

	void resetInputs();

	boolean hasAtLeastOnePredicateValue();

	boolean hasSubscriptionDomainPredicates();

	boolean hasSubscriptionDomainTextPredicates();

	boolean hasSubscriptionDomainListPredicates();

	boolean hasSubscriptionDomainPredicates(CustomType type);

	boolean hasAllDeviceFilter();

	boolean hasEmailDeviceFilter();

	boolean hasIMDeviceFilter();

	boolean hasTextDeviceFilter();

	boolean hasVoiceDeviceFilter();

	boolean hasBESDeviceFilter();

	boolean hasVirtualDeviceFilter();

	boolean isAllDeviceFilterAllowed();

	boolean isEmailDeviceFilterAllowed();

	boolean isIMDeviceFilterAllowed();

	boolean isTextDeviceFilterAllowed();

	boolean isVoiceDeviceFilterAllowed();

	boolean isBESFilterAllowed();

	boolean isVirtualDeviceFilterAllowed();

	boolean hasDeviceTypeOverride(DeviceType deviceType);

	boolean hasDeviceTypeOverride(String webDeviceTypeName);

	String getTimeZoneId();

	void setTimeZoneId(String timeZoneId);

	OrgTimeZone getOrgTimeZone();

	void setOrgTimeZone(OrgTimeZone orgTimeZone);

	boolean isSelfSubscription();

	void setSelfSubscription(boolean isSelfSubscription);

	long getNotificationDelay();

	void setNotificationDelay(long notificationDelay);

	boolean allOverridesSuppressed();

	boolean isGroupEscalationSuppressed();

	boolean isIgnoreDeviceDelaysSuppressed();

	boolean isNotificationDelaySuppressed();

	boolean isOverrideDeviceSeveritySuppressed();

	boolean isOverrideTimeframeSuppressed();

	boolean isTimeframeSuppressed();

	ArrayList<String> getDeviceTypeOverridesAllowed();

	String getOnlyDeviceTypeOverridesAllowed();

	boolean deviceTypeOverridesAllowed();

	boolean onlyOneDeviceTypeOverrideAllowed();

	String getAnyPredicateListValue();

	ArrayList<String> getRecipients();

	void initializeJacozoomIfNecessary();

	void setRecipientList(Subscription subscription);

	Collection<Recipient> getRecipientList();

	void removeRecipients(Collection<String> ids);

	void removeRecipient(Recipient recipientToRemove);

	Collection<Recipient> getRecipientsForCategory(RecipientCategory category);

	void addRecipient(Collection<Recipient> recipients);

	String getSubscriptionType();

	void setSubscriptionType(String subscriptionType);

	DeviceFilterData getDeviceFilterData();

	boolean isHasVoiceLicense();

	void setHasVoiceLicense(boolean hasVoiceLicense);

	void setDeviceFilterData(DeviceFilterData deviceFilterData);

	Set<OrgDeviceName> getSuppressedDeviceNames();
}
