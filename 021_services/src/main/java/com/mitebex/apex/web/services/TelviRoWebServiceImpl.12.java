package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.PredicateValueImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.SubscriptionRecipientImpl;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.SoapListPredicateParameter;
import com.mitebex.apex.web.soap.SoapListPredicateValue;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.SoapSubscriptionTimeframe;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapTextPredicate;
import com.mitebex.apex.web.view.time.RecurringSubscriptionScheduleView;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aspectj.lang.JoinPoint;

public class TelviRoWebServiceImpl implements com.mitebex.apex.web.services.TelviRoWebService {

    protected PersonService personService;

    protected SubscriptionService subscriptionService;

    protected OrganizationService organizationService;

    protected AccessService accessService;

    private LicenseComponentRegistry licenseComponentRegistry;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_41;

    /**
     * Overwrites the subscription from the SOAP parameter. Managers and recipients are cleared and
     * refilled, but predicate values are added to any already on the subscription without clearing
     * them first.
     */
    private void copySubscription(Subscription mySubscription, SoapSubscriptionParameter soapSubscription) {

        SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();
        SoapSubscriptionTimeframe soapTimeframe = soapSubscription.getSubscriptionTimeframe();
        RepeatingPattern rule = (RepeatingPattern) mySubscription.getTimeFrame().getRule();
        RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(
                mySubscription.getTimeFrame().getTimeZone(), rule);
        // Boolean.parseBoolean is true only for "true" in any case; null or any other text turns
        // the day off.
        rule.setOnMonday(Boolean.parseBoolean(soapTimeframe.getDayList().getMonday()));
        rule.setOnTuesday(Boolean.parseBoolean(soapTimeframe.getDayList().getTuesday()));
        rule.setOnWednesday(Boolean.parseBoolean(soapTimeframe.getDayList().getWednesday()));
        rule.setOnThursday(Boolean.parseBoolean(soapTimeframe.getDayList().getThursday()));
        rule.setOnFriday(Boolean.parseBoolean(soapTimeframe.getDayList().getFriday()));
        rule.setOnSaturday(Boolean.parseBoolean(soapTimeframe.getDayList().getSaturday()));
        rule.setOnSunday(Boolean.parseBoolean(soapTimeframe.getDayList().getSunday()));
        ruleView.setRecurrenceRule(rule);
        if (soapTimeframe.getStartTime() != null) {
            // The pattern is anchored at the start only, so "08:30" gives hour "08" and minute
            // "30", and "8:30pm" also matches. If there is no match, or no start time, the view's
            // start time is left as it was.
            String patternStr = "(^[0-9]+):([0-9]+)";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(soapTimeframe.getStartTime());
            if (matcher.find()) {
                String startHour = matcher.group(1);
                String startMinute = matcher.group(2);
                ruleView.setInitStartDateTimeHour(startHour);
                ruleView.setInitStartDateTimeMinute(startMinute);
            }
        }
        // Integer.parseInt throws NumberFormatException on null or non-numeric text.
        ruleView.setInitialHourDuration(Integer.parseInt(soapTimeframe.getDurationHours()));
        ruleView.setInitialMinuteDuration(Integer.parseInt(soapTimeframe.getDurationMinutes()));
        // Called only after the rule days, start time and durations are set on the view.
        ruleView.buildRecurrenceRule();
        OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization()
                .getId(), soapTimeframe.getTimeZone());
        mySubscription.getTimeFrame().changeTimeZone(orgTimeZone);
        if (soapSubscription.getDeviceTypeOverrides() != null
                && soapSubscription.getDeviceTypeOverrides().getType() != null) {
            // Device overrides change only when some are supplied. Duplicate or overlapping names
            // collapse in the set, and unknown names add nothing.
            Set deviceTypeOverrides = new HashSet();
            String[] soapDeviceTypes = soapSubscription.getDeviceTypeOverrides().getType();
            for (int i = 0; i < soapDeviceTypes.length; i++) {
                deviceTypeOverrides.addAll(getDeviceTypeByName(soapDeviceTypes[i]));
            }
            Collection allDeviceNamesInOrg = organizationService.getOrgDeviceNames(subscriptionDomain
                    .getOrganization());
            mySubscription.setDeviceNameOverrides(extractDeviceNames(allDeviceNamesInOrg, deviceTypeOverrides));
        }
        // getPredicates() is dereferenced without a null check, so a missing predicates element
        // throws here.
        SoapTextPredicate[] textPredicates = soapSubscription.getPredicates().getTextPredicate();
        SoapListPredicateParameter[] listPredicates = soapSubscription.getPredicates().getListPredicate();
        if (textPredicates != null) {
            for (int i = 0; i < textPredicates.length; i++) {
                // valueOf needs the exact enum constant name and throws IllegalArgumentException
                // otherwise.
                PredicateOperatorType operatorType = PredicateOperatorType.valueOf(textPredicates[i].getOperator());
                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain
                        .getPredicateByName(textPredicates[i].getName()));
                predicateValue.setSubscription(mySubscription);
                predicateValue.setOperatorType(operatorType);
                Set values = new HashSet();
                // A text predicate always holds exactly one value.
                values.add(textPredicates[i].getValue());
                predicateValue.setValues(values);
                mySubscription.addPredicateValue(predicateValue);
            }
        }
        if (listPredicates != null) {
            for (int i = 0; i < listPredicates.length; i++) {
                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain
                        .getPredicateByName(listPredicates[i].getName()));
                predicateValue.setSubscription(mySubscription);
                Set values = new HashSet();
                if (!listPredicates[i].isAnyValue()) {
                    SoapListPredicateValue[] soapListPredicateValues = listPredicates[i].getValues();
                    for (int j = 0; j < soapListPredicateValues.length; j++) {
                        values.add(soapListPredicateValues[j].getValue());
                    }
                } else {
                    // "%" is stored as the single value when the list predicate accepts any value.
                    values.add("%");
                }
                predicateValue.setValues(values);
                mySubscription.addPredicateValue(predicateValue);
            }
        }
        SoapSupervisor[] supervisorNames = soapSubscription.getSupervisorList().getSupervisor();
        Set managers = mySubscription.getManagers();
        managers.clear();
        long orgId = subscriptionDomain.getOrganization().getId();
        // Supervisors are looked up by target name in the subscription domain's organization.
        for (int i = 0; i < supervisorNames.length; i++) {
            Person person = personService.getPersonByTargetNameInOrg(supervisorNames[i].getTargetName(), orgId);
            managers.add(person);
        }
        mySubscription.setManagers(managers);
        Set recipients = mySubscription.getRecipients();
        recipients.clear();
        SoapRecipient[] soapRecipients = soapSubscription.getRecipientList().getRecipient();
        for (int i = 0; i < soapRecipients.length; i++) {
            // valueOf throws IllegalArgumentException for a type that is not an exact
            // RecipientCategory name.
            RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
            SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].getTargetName(),
                    supervisorNames[0].getTargetName(), orgId, type);
            recipients.add(subsRecipient);
        }
        mySubscription.setRecipients(recipients);
        mySubscription.setName(soapSubscription.getName());
        mySubscription.setEscalationOverride(soapSubscription.getEscalationOverride());
        // Integer.parseInt throws NumberFormatException on null or non-numeric text.
        mySubscription.setNotificationDelay(Integer.parseInt(soapSubscription.getNotificationDelay()));
        mySubscription.setOverrideDeviceSeverities(Boolean.parseBoolean(soapSubscription.getOverrideDeviceSeverity()));
        mySubscription.setIgnoreDeviceDelays(Boolean.parseBoolean(soapSubscription.getIgnoreDeviceDelays()));
        mySubscription.setOverrideDeviceTimeframes(Boolean
                .parseBoolean(soapSubscription.getOverrideTimeframe()));
    }

    /**
     * Returns null when the subscriber is not found, when no recipient with that name exists in
     * the subscriber's organization, or when the recipient's category differs from the requested
     * type.
     */
    private SubscriptionRecipient createSubscriptionRecipient(String recipientName, String subscriberName, long orgId,
            RecipientCategory type) {
        SubscriptionRecipient subscriptionRecipient = new SubscriptionRecipientImpl();
        Person subscriber = personService.getPersonByTargetNameInOrg(subscriberName, orgId);
        Recipient recipient = subscriber == null ? null
                : accessService.getRecipientByTargetName(subscriber.getOrganization(), recipientName);
        if (recipient != null && subscriber != null && recipient.getCategory().equals(type)) {
            subscriptionRecipient.setRecipient(recipient);
            subscriptionRecipient.setSubscriber(subscriber);
            return subscriptionRecipient;
        }
        return null;
    }

    /**
     * Matching is case-insensitive. "ALL" expands to every viewable device type, "TEXT" maps to
     * both pager and phone, and any other name yields an empty set.
     */
    private Set<DeviceType> getDeviceTypeByName(String webDeviceName) {

        Set deviceTypes = new HashSet();
        if (webDeviceName.equalsIgnoreCase("ALL")) {
            deviceTypes.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
        } else if (webDeviceName.equalsIgnoreCase("EMAIL")) {
            deviceTypes.add(DeviceType.EMAIL);
        } else if (webDeviceName.equalsIgnoreCase("IM")) {
            deviceTypes.add(DeviceType.IM);
        } else if (webDeviceName.equalsIgnoreCase("TEXT")) {
            deviceTypes.add(DeviceType.TEXT_PAGER);
            deviceTypes.add(DeviceType.TEXT_PHONE);
        } else if (webDeviceName.equalsIgnoreCase("VOICE")) {
            deviceTypes.add(DeviceType.VOICE);
        }

        return deviceTypes;
    }

    @Override
    public AddSubscriptionReturn AddSubscription(String user, String password, String clientTimestamp, String clientIP,
            String clientOSUser, String company, String subscriptionDomainName, SoapSubscriptionParameter subscription) {

        // A null status means no check has failed yet. Each later check runs only while status is
        // still null, so the first failure decides the code that is returned, and reordering the
        // checks changes which error a caller sees.
        SoapReturnStatus status = hasExtendedLicensing();
        long subscriptionIdentifier = 0;

        if (status == null) {
            status = validateCompany(company.trim());
        }
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null) {
            // An empty company on a license that is not multi-tenant falls back to the default
            // organization's name.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            // The organization is looked up even if authentication fails, so the audit event can
            // still carry its id.
            organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        if (status == null
                && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        // The timestamp is parsed whatever the status, so the audit event gets it. An empty
        // timestamp is accepted as no client time; only a non-empty one that cannot be parsed is
        // an error.
        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        try {
            if (status == null) {
                SubscriptionDomain subscriptionDomain = subscriptionService.getSubscriptionDomainByName(
                        webServiceUser.getOrganization(), subscriptionDomainName);
                if (subscriptionDomain == null) {
                    status = SoapReturnStatus.INVALID_SUBSCRIPTION_DOMAIN;
                } else {
                    SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
                    if (status == null && subscriptionUtil.isEmptyPredicate()) {
                        status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
                    }
                    if (status == null && !subscriptionUtil.isListPredicateNull()) {
                        if (!subscriptionUtil.isListPredicateValid()) {
                            status = SoapReturnStatus.INVALID_LIST_PREDICATE;
                        }
                    }
                    if (status == null && !subscriptionUtil.isTextPredicateNull()) {
                        if (!subscriptionUtil.isTextPredicateValid()) {
                            status = SoapReturnStatus.INVALID_TEXT_PREDICATE;
                        }
                    }
                    Person person = null;
                    if (status == null && subscriptionUtil.isEmptySupervisor()) {
                        status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
                    }
                    if (status == null) {
                        // The first supervisor becomes the owning person. It is looked up in the
                        // organization named by the company, while the domain comes from the web
                        // service user's organization.
                        person = personService.getPersonByTargetNameInOrg(subscription.getSupervisorList()
                                .getSupervisor()[0].getTargetName(), organization.getId());
                        if (person == null) {
                            status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
                        } else {
                            // The subscription is created before the remaining checks. Its id is
                            // passed to the name check so the subscription does not count against
                            // its own name.
                            Subscription newSubscription = subscriptionService.createSubscription(subscriptionDomain,
                                    person);
                            subscriptionUtil.init(newSubscription, personService, accessService);
                            if (subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(), subscription
                                    .getName(), newSubscription.getId(), person.getOrganization().getId())) {
                                status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
                            }
                            if (status == null && subscriptionUtil.invalidPredicateName()) {
                                status = SoapReturnStatus.INVALID_PREDICATE_NAME;
                            }
                            if (status == null && subscriptionUtil.predicateTypeMismatch()) {
                                status = SoapReturnStatus.PREDICATE_TYPE_MISMATCH;
                            }
                            if (status == null && subscriptionUtil.invalidOperator()) {
                                status = SoapReturnStatus.INVALID_OPERATOR_TYPE;
                            }
                            if (status == null && subscriptionUtil.invalidStartDate()) {
                                status = SoapReturnStatus.INVALID_START_DATE;
                            }
                            if (status == null && subscriptionUtil.invalidStartTime()) {
                                status = SoapReturnStatus.INVALID_START_TIME;
                            }
                            if (status == null && subscriptionUtil.invalidTimeZone(webServiceUser.getOrganization())) {
                                status = SoapReturnStatus.INVALID_TIMEZONE;
                            }
                            if (status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)) {
                                status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                            }
                            // Fields the domain suppresses are not validated.
                            if (status == null && !subscriptionDomain.isGroupEscalationSuppressed()
                                    && subscriptionUtil.invalidEscalation()) {
                                status = SoapReturnStatus.INVALID_ESCALATION;
                            }
                            if (status == null && !subscriptionDomain.isIgnoreDeviceDelaysSuppressed()
                                    && subscriptionUtil.invalidIgnoreDeviceDelays()) {
                                status = SoapReturnStatus.INVALID_IGNORE_DEVICE_DELAYS;
                            }
                            if (status == null && !subscriptionDomain.isNotificationDelaySuppressed()
                                    && subscriptionUtil.invalidNotificationDelay()) {
                                status = SoapReturnStatus.INVALID_NOTIFICATION_DELAY;
                            }
                            if (status == null && !subscriptionDomain.isOverrideDeviceSeveritySuppressed()
                                    && subscriptionUtil.invalidOverrideDeviceSeverity()) {
                                status = SoapReturnStatus.INVALID_OVERRIDE_DEVICE_SEVERITY;
                            }
                            if (status == null && !subscriptionDomain.isTimeframeSuppressed()
                                    && subscriptionUtil.invalidOverrideTimeframe()) {
                                status = SoapReturnStatus.INVALID_OVERRIDE_TIMEFRAME;
                            }
                            if (status == null && subscriptionUtil.isEmptyRecipient()) {
                                status = SoapReturnStatus.SUBSCRIPTION_RECIPIENT_REQUIRED;
                            }
                            if (status == null && subscriptionUtil.invalidRecipientType()) {
                                status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
                            }
                            if (status == null && subscriptionUtil.invalidRecipientName(webServiceUser.getOrganization())) {
                                status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
                            }
                            // The duration and weekday checks apply only when the domain does not
                            // suppress the timeframe. Hours are checked first, then minutes, then
                            // weekdays.
                            if (status == null && !subscriptionDomain.isTimeframeSuppressed()) {
                                if (subscription.getSubscriptionTimeframe().invalidDurationHours()) {
                                    status = SoapReturnStatus.INVALID_DURATION_HOURS;
                                } else if (subscription.getSubscriptionTimeframe().invalidDurationMinutes()) {
                                    status = SoapReturnStatus.INVALID_DURATION_MINUTES;
                                } else if (subscription.getSubscriptionTimeframe().getDayList().invalid()) {
                                    status = SoapReturnStatus.INVALID_WEEKDAYS;
                                }
                            }
                            if (status == null && subscriptionUtil.invalidSupervisorName()) {
                                status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
                            }
                            if (status == null) {
                                // Builds the subscription from the validated SOAP values,
                                // replacing the one created for validation.
                                newSubscription = subscriptionUtil.getSubscription(organizationService,
                                        subscriptionDomain, person);
                                // Non-any predicate values whose value set is empty are left out
                                // before saving. They are collected first and removed after the
                                // loop, because removing them while iterating would throw
                                // ConcurrentModificationException.
                                Collection emptyPredicateValues = new ArrayList();
                                for (Iterator itor = newSubscription.getPredicateValues().iterator(); itor.hasNext();) {
                                    PredicateValue predicatValue = (PredicateValue) itor.next();
                                    if (!predicatValue.isAnyPredicateValue() && predicatValue.getValues().isEmpty()) {
                                        emptyPredicateValues.add(predicatValue);
                                    }
                                }
                                if (emptyPredicateValues.size() > 0) {
                                    newSubscription.getPredicateValues().removeAll(emptyPredicateValues);
                                }
                                // The identifier stays 0 unless the save succeeds.
                                subscriptionIdentifier = subscriptionService.saveOrUpdateSubscription(newSubscription)
                                        .getId();
                                status = SoapReturnStatus.OK;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs the exception before mapping it to a generic status.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
                    ajc$tjp_41);
            // Any exception during domain lookup, validation or saving becomes
            // UNKNOWN_APPLICATION_ERROR instead of propagating.
            status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
        }
        // orgId stays null when no organization was found, including when an earlier check failed
        // before the lookup.
        Long orgId = null;
        if (organization != null) {
            orgId = organization.getId();
        }
        // An audit event is written for every call, successful or not. The returned server
        // timestamp is the one this call produces.
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddSubscription", status, clientTime, clientIP,
                clientOSUser, orgId);

        return new AddSubscriptionReturn(serverTimestamp, status, subscriptionIdentifier);

    }
}
