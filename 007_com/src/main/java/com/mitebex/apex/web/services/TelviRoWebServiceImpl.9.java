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
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.DeleteSubscriptionReturn;
import com.mitebex.apex.web.soap.DeleteSubscriptionSearchCriteria;
import com.mitebex.apex.web.soap.SoapListPredicateParameter;
import com.mitebex.apex.web.soap.SoapListPredicateValue;
import com.mitebex.apex.web.soap.SoapPredicatesParameter;
import com.mitebex.apex.web.soap.SoapRecipient;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.SoapSubscriptionTimeframe;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapTextPredicate;
import com.mitebex.apex.web.soap.UpdateSubscriptionReturn;
import com.mitebex.apex.web.view.time.RecurringSubscriptionScheduleView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelviRoWebServiceImpl implements TelviRoWebService {
    protected PersonService personService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected AccessService accessService;
    private LicenseComponentRegistry licenseComponentRegistry;

    /**
     * This method will delete Subscriptions based on search parameters.
     *
     * @param user                   The name of the user accessing the web service.
     * @param password               The password for the account specified in the 'user' argument.
     * @param clientTimestamp        The date-time that the web service was accessed. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientIP               The IP address of the host making the request. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientOSUser           The name of the user running the client application making the request. If this
     *                               value is supplied, it is stored along with the request for auditing purposes only.
     * @param company                The name of a company. This is required by multi-tenant environments.
     *                               For single-tenant environments it may be left blank
     * @param searchParameters       The criteria used to search for the subscription(s) that should be deleted.
     * @return Returns the timestamp when the web service was accessed from the server.
     */
    @Override
    public DeleteSubscriptionReturn DeleteSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company,
            DeleteSubscriptionSearchCriteria searchParameters) {
        String methodName = "DeleteSubscription";
        SoapReturnStatus status = hasExtendedLicensing();
        SubscriptionDomain subscriptionDomain = null;
        Subscription subscription = null;

        status = validateCompany(company.trim());

        //Try to get, org, user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if ( status == null ) {   //still good so far...
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        // Only authenticated users may access this method.
        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.
                DELETE_SUBSCRIPTION.getFormattedName())) {

            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // If both subscriptionDomain and subscriptionIdentifier are empty
        if (status == null && StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) &&
            StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

            status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
        }

        // If both subscriptionDomainName and subscriptionIdentifier are specified
        if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier()) &&
            !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {

            status = SoapReturnStatus.BOTH_SEARCH_PARAMETERS_SPECIFIED;
        }

        if (status == null) {
            // Delete the subscription(s)
            try {
                if (!StringUtility.isEmptyString(searchParameters.getSubscriptionIdentifier())) {
                    subscription = subscriptionService.getSubscriptionInOrg(Long.parseLong(searchParameters.getSubscriptionIdentifier()),organization.getId());
                    if (subscription != null && !subscription.getIsDeleted()) {
                        Collection<String> subIds = new ArrayList<String>();
                        subIds.add(String.valueOf(subscription.getId()));
                        subscriptionService.removeSubscriptions(subIds);
                        status = SoapReturnStatus.OK;
                    } else {
                        // Subscription does not exist or is already deleted.
                        status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
                    }
                }

                if (status == null && !StringUtility.isEmptyString(searchParameters.getSubscriptionDomainName())) {
                    subscriptionDomain = subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(),
                            searchParameters.getSubscriptionDomainName());
                    if (subscriptionDomain == null) {
                        // Subscription domain does not exist.
                        status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION_DOMAIN;
                    } else {
                        Collection<Subscription> subscriptions = subscriptionDomain.getSubscriptions();
                        Collection<String> subscriptionIds = new ArrayList<String>();
                        // Only provide service for non-deleted Subscriptions.
                        for (Subscription aSub: subscriptions) {
                            if (!aSub.getIsDeleted()) {
                                subscriptionIds.add(String.valueOf(aSub.getId()));
                            }
                        }
                        if (subscriptionIds.size() > 0 ) {
                            subscriptionService.removeSubscriptions(subscriptionIds);
                            status = SoapReturnStatus.OK;
                        } else {
                            status = SoapReturnStatus.NO_SUBSCRIPTIONS_DELETED;
                        }
                    }
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            //Only provide org id if we were able to get the Org object.
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteSubscriptionReturn(serverTimestamp, status);
    }

    /**
     * This method updates a Subscription using the data provided in the supplied
     * SoapSubscriptionParameter instance.
     *
     * @param user                   The name of the user accessing the web service.
     * @param password               The password for the account specified in the 'user' argument.
     * @param clientTimestamp        The date-time that the web service was accessed. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientIP               The IP address of the host making the request. If this value is supplied, it is
     *                               stored along with the request for auditing purposes only.
     * @param clientOSUser           The name of the user running the client application making the request. If this
     *                               value is supplied, it is stored along with the request for auditing purposes only.
     * @param company                The name of a company. This is required by multi-tenant environments.
     *                               For single-tenant environments it may be left blank
     * @param subscriptionIdentifier The unique identifier of the target Subscription, which will be updated.
     * @param subscription           The SoapSubscriptionParameter object containing the new data, which should be used
     *                               to overwrite the Subscription data.
     * @return Returns the timestamp when the web service was accessed from the server.
     */
    @Override
    public UpdateSubscriptionReturn UpdateSubscription(String user, String password, String clientTimestamp,
            String clientIP, String clientOSUser, String company, long subscriptionIdentifier,
            SoapSubscriptionParameter subscription) {
        String methodName = "UpdateSubscription";
        SoapReturnStatus status = hasExtendedLicensing();


        status = validateCompany(company.trim());

        //Try to get, org, user
        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if ( status == null ) {   //still good so far...
            if ( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
                company = organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.
                UPDATE_SUBSCRIPTION.getFormattedName())) {

            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = getDateFromString(clientTimestamp);
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try {
                Subscription mySubscription = subscriptionService.getSubscriptionInOrg(subscriptionIdentifier, organization.getId());

                // Return UNKNOWN_SUBSCRIPTION if subscription is deleted
                if (mySubscription != null && !mySubscription.getIsDeleted()) {
                    SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
                    subscriptionUtil.init(mySubscription, personService, accessService);

                    SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();
                    if (subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(),
                            subscription.getName(), subscriptionIdentifier, subscriptionDomain.getOrganization().getId())) {

                        status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
                    }

                    SoapPredicatesParameter soapPredicates = subscription.getPredicates();
                    if (soapPredicates == null && status == null) {
                        status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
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

                    if (status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)) {
                        status = SoapReturnStatus.INVALID_DEVICE_TYPE;
                    }

                    if (status == null && !subscriptionDomain.isGroupEscalationSuppressed()
                            && subscriptionUtil.invalidEscalation()) {
                        status = SoapReturnStatus.INVALID_ESCALATION;
                    }

                    if (status == null && subscription.getSubscriptionTimeframe() != null){
                        if (status == null && subscriptionUtil.invalidTimeZone(webServiceUser.getOrganization())) {
                            status = SoapReturnStatus.INVALID_TIMEZONE;
                        }

                        if (status == null && subscriptionUtil.invalidStartDate()) {
                            status = SoapReturnStatus.INVALID_START_DATE;
                        }

                        if (status == null && subscriptionUtil.invalidStartTime()) {
                            status = SoapReturnStatus.INVALID_START_TIME;
                        }
                    }

                    if (status == null && subscriptionUtil.isEmptySupervisor()) {
                        status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
                    }

                    if (status == null && subscriptionUtil.invalidSupervisorName()) {
                        status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
                    }

                    if (status == null) {
                        if (status == null && subscriptionUtil.isEmptyRecipient()) {
                            status = SoapReturnStatus.SUBSCRIPTION_RECIPIENT_REQUIRED;
                        }

                        if (status == null) {
                            SoapRecipient[] soapRecipients = subscription.getRecipientList().getRecipient();
                            long orgId = webServiceUser.getOrganization().getId();

                            for (int i = 0; i < soapRecipients.length; i++) {
                                try {
                                    RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
                                    if (type == null) {
                                        status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
                                        break;
                                    }

                                    SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].
                                            getTargetName(), subscription.getSupervisorList().getSupervisor()[0].
                                            getTargetName(), orgId, type);
                                    if (subsRecipient == null) {
                                        status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
                                        break;
                                    }
                                } catch (Exception ex) {
                                    status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
                                    break;
                                }
                            }
                        }
                    }

                    if (status == null) {
                        // Attach the Subscription to the current session.
                        subscriptionService.attachSubscription(mySubscription);
                        copySubscription(mySubscription, subscription);
                        subscriptionService.saveOrUpdateSubscription(mySubscription);
                        status = SoapReturnStatus.OK;
                    }
                } else {
                    status = SoapReturnStatus.UNKNOWN_SUBSCRIPTION;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (organization != null) {
            //Only provide org id if we were able to get the Org object.
            orgId = organization.getId();
        }
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new UpdateSubscriptionReturn(serverTimestamp, status);
    }

    private Set<OrgDeviceName> extractDeviceNames(Collection<OrgDeviceName> allDeviceNamesInOrg, Collection<DeviceType> deviceTypes) {
        Set<OrgDeviceName> deviceNames = new HashSet<OrgDeviceName>();
        for (OrgDeviceName deviceName : allDeviceNamesInOrg) {
            if (deviceTypes.contains(deviceName.getType())) {
                deviceNames.add(deviceName);
            }
        }
        return deviceNames;
    }

    private void copySubscription(Subscription mySubscription, SoapSubscriptionParameter soapSubscription) {
        SubscriptionDomain subscriptionDomain = mySubscription.getSubscriptionDomain();

        // The time frame...
        SoapSubscriptionTimeframe soapTimeframe = soapSubscription.getSubscriptionTimeframe();

        RepeatingPattern rule = (RepeatingPattern) mySubscription.getTimeFrame().getRule();
        RecurringSubscriptionScheduleView ruleView = new RecurringSubscriptionScheduleView(mySubscription.
                getTimeFrame().getTimeZone(), rule);

        rule.setOnMonday(Boolean.parseBoolean(soapTimeframe.getDayList().getMonday()));
        rule.setOnTuesday(Boolean.parseBoolean(soapTimeframe.getDayList().getTuesday()));
        rule.setOnWednesday(Boolean.parseBoolean(soapTimeframe.getDayList().getWednesday()));
        rule.setOnThursday(Boolean.parseBoolean(soapTimeframe.getDayList().getThursday()));
        rule.setOnFriday(Boolean.parseBoolean(soapTimeframe.getDayList().getFriday()));
        rule.setOnSaturday(Boolean.parseBoolean(soapTimeframe.getDayList().getSaturday()));
        rule.setOnSunday(Boolean.parseBoolean(soapTimeframe.getDayList().getSunday()));

        ruleView.setRecurrenceRule(rule);

        // Hours and minutes start time...
        if (soapTimeframe.getStartTime() != null) {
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

        ruleView.setInitialHourDuration(Integer.parseInt(soapTimeframe.getDurationHours()));
        ruleView.setInitialMinuteDuration(Integer.parseInt(soapTimeframe.getDurationMinutes()));
        ruleView.buildRecurrenceRule();

        OrgTimeZone orgTimeZone = organizationService.getOrgTimeZoneByOrgIdName(subscriptionDomain.getOrganization().
                getId(), soapTimeframe.getTimeZone());
        mySubscription.getTimeFrame().changeTimeZone(orgTimeZone);

        // Device overrides
        // Skip this parameter if it is not provided by the caller.
        if (soapSubscription.getDeviceTypeOverrides() != null && soapSubscription.getDeviceTypeOverrides().getType()
                != null) {

            Set<DeviceType> deviceTypeOverrides = new HashSet<DeviceType>();
            String[] soapDeviceTypes = soapSubscription.getDeviceTypeOverrides().getType();

            for (int i = 0; i < soapDeviceTypes.length; i++) {
                deviceTypeOverrides.addAll(getDeviceTypeByName(soapDeviceTypes[i]));
            }

            Collection<OrgDeviceName> allDeviceNamesInOrg = organizationService.getOrgDeviceNames(subscriptionDomain.
                    getOrganization());
            mySubscription.setDeviceNameOverrides(extractDeviceNames(allDeviceNamesInOrg, deviceTypeOverrides));
        }

        // Predicates...
        SoapTextPredicate[] textPredicates = soapSubscription.getPredicates().getTextPredicate();
        SoapListPredicateParameter[] listPredicates = soapSubscription.getPredicates().getListPredicate();

        if (textPredicates != null) {
            for (int i = 0; i < textPredicates.length; i++) {
                PredicateOperatorType operatorType = PredicateOperatorType.valueOf(textPredicates[i].getOperator());

                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain.
                        getPredicateByName(textPredicates[i].getName()));

                predicateValue.setSubscription(mySubscription);
                predicateValue.setOperatorType(operatorType);

                Set<String> values = new HashSet<String>();
                values.add(textPredicates[i].getValue());
                predicateValue.setValues(values);

                mySubscription.addPredicateValue(predicateValue);
            }
        }

        if (listPredicates != null) {
            for (int i = 0; i < listPredicates.length; i++) {
                PredicateValue predicateValue = new PredicateValueImpl(subscriptionDomain.
                        getPredicateByName(listPredicates[i].getName()));

                predicateValue.setSubscription(mySubscription);
                Set<String> values = new HashSet<String>();

                if (listPredicates[i].isAnyValue()) {
                    values.add("%");
                } else {
                    SoapListPredicateValue[] soapListPredicateValues = listPredicates[i].getValues();
                    for (int j = 0; j < soapListPredicateValues.length; j++) {
                        values.add(soapListPredicateValues[j].getValue());
                    }
                }

                predicateValue.setValues(values);
                mySubscription.addPredicateValue(predicateValue);
            }
        }

        // Supervisors...
        SoapSupervisor[] supervisorNames = soapSubscription.getSupervisorList().getSupervisor();
        Set<Person> managers = mySubscription.getManagers();
        // Empty the collection before we add elements to it.
        managers.clear();

        long orgId = subscriptionDomain.getOrganization().getId();
        for (int i = 0; i < supervisorNames.length; i++) {
            Person person = personService.getPersonByTargetNameInOrg(supervisorNames[i].getTargetName(), orgId);
            managers.add(person);
        }

        mySubscription.setManagers(managers);

        // Recipients...
        Set<SubscriptionRecipient> recipients = mySubscription.getRecipients();
        // Empty the collection before we add elements to it.
        recipients.clear();

        SoapRecipient[] soapRecipients = soapSubscription.getRecipientList().getRecipient();
        for (int i = 0; i < soapRecipients.length; i++) {
            RecipientCategory type = RecipientCategory.valueOf(soapRecipients[i].getType());
            SubscriptionRecipient subsRecipient = createSubscriptionRecipient(soapRecipients[i].getTargetName(),
                    supervisorNames[0].getTargetName(), orgId, type);
            recipients.add(subsRecipient);
        }

        mySubscription.setRecipients(recipients);

        // The subscription...
        mySubscription.setName(soapSubscription.getName());
        mySubscription.setEscalationOverride(soapSubscription.getEscalationOverride());
        mySubscription.setNotificationDelay(Integer.parseInt(soapSubscription.getNotificationDelay()));
        mySubscription.setOverrideDeviceSeverities(Boolean.parseBoolean(soapSubscription.getOverrideDeviceSeverity()));
        mySubscription.setIgnoreDeviceDelays(Boolean.parseBoolean(soapSubscription.getIgnoreDeviceDelays()));
        mySubscription.setOverrideDeviceTimeframes(Boolean.parseBoolean(soapSubscription.getOverrideTimeframe()));
    }

    private SubscriptionRecipient createSubscriptionRecipient(String recipientName, String subscriberName,
            long subscriberOrgId, RecipientCategory type) {

        SubscriptionRecipient subscriptionRecipient = new SubscriptionRecipientImpl();

        Person subscriber = personService.getPersonByTargetNameInOrg(subscriberName, subscriberOrgId);
        Recipient recipient = accessService.getRecipientByTargetName(subscriber.getOrganization(), recipientName);

        if (recipient == null || subscriber == null || !recipient.getCategory().equals(type)) {
            return null;
        }

        subscriptionRecipient.setRecipient(recipient);
        subscriptionRecipient.setSubscriber(subscriber);

        return subscriptionRecipient;
    }

    /**
     * Translate a device name used by the web service into the matching device types.
     */
    private Set<DeviceType> getDeviceTypeByName(String webDeviceName) {
        Set<DeviceType> deviceTypes = new HashSet<DeviceType>();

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

}
