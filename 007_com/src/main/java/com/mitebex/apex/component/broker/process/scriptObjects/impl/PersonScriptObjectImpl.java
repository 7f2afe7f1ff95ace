/*
 * Exposes one person to the script interpreter. populateVariables copies the person's identity,
 * site, language, relationships, credentials and time zone into named script variables, and the
 * interpreter-accessible methods let scripts query fast-access scenarios, active enhanced
 * messages, custom fields and integration services, launch or halt scenarios, and write audit
 * entries. Only personId survives save and load through XStream, because the Person and every
 * service are transient. After load, hydrate must run to restore the services and re-fetch the
 * Person by id, and every method that uses getPerson() or a service depends on that having
 * happened.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.PersonAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.PersonScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.PhoneScriptObject;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.reports.EventSummaryPage;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.ReportService;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.messaging.ScenarioService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.utility.StringUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Provides access to a {@link Person}.
 */
@Configurable("personScriptObject")
public class PersonScriptObjectImpl extends TelviRoScriptObjectImpl implements PersonScriptObject {

    /**
     * Passed to setName in the constructor, so every instance is named this in scripts.
     */
    public static final String OBJECT_NAME = "person";
    /**
     * Key under which populateVariables stores the person's id as a string.
     */
    public static final String RESERVED_VARIABLE_ID = "";
    public static final String RESERVED_VARIABLE_TARGETNAME = "targetName";
    public static final String RESERVED_VARIABLE_COMPANYNAME = "companyName";
    public static final String RESERVED_VARIABLE_SITE = "site";
    public static final String RESERVED_VARIABLE_COUNTRY = "country";
    public static final String RESERVED_VARIABLE_LANGUAGE = "language";
    public static final String RESERVED_VARIABLE_FIRSTNAME = "firstName";
    public static final String RESERVED_VARIABLE_LASTNAME = "lastName";
    public static final String RESERVED_VARIABLE_LOGIN = "login";
    public static final String RESERVED_VARIABLE_PASSWORD = "password";
    public static final String RESERVED_VARIABLE_PHONE_LOGIN = "phoneLogin";
    public static final String RESERVED_VARIABLE_PHONE_PASSWORD = "phonePassword";
    public static final String RESERVED_VARIABLE_RECORDED_NAME = "recordedName";
    public static final String RESERVED_VARIABLE_TIME_ZONE = "timeZone";
    public static final String RESERVED_VARIABLE_ROLES = "roles";
    public static final String RESERVED_VARIABLE_ATTRIBUTES = "attributes";
    public static final String RESERVED_VARIABLE_SUPERVISORS = "supervisors";
    public static final String RESERVED_VARIABLE_GROUP_MEMBERSHIPS = "groupMemberships";
    public static final String RESERVED_VARIABLE_DEVICES = "devices";
    public static final String RESERVED_VARIABLE_CUSTOM_FIELDS = "customFields";
    public static final String RESERVED_VARIABLE_VACATION_REPLACEMENT = "vacationReplacement";
    public static final String RESERVED_VARIABLE_SUPERVISED_GROUPS = "supervisedGroups";
    public static final String RESERVED_VARIABLE_HAS_MOBILE_ACCESS = "hasMobileAccess";

    /**
     * The only non-transient state. save and load carry it across, and hydrate uses it to reload
     * the Person.
     */
    private long personId;
    /**
     * Assigned only in hydrate (or through setPerson), so methods that call getPerson() see null
     * until hydration has run.
     */
    private transient Person person;
    /**
     * The service references are transient like the Person, so a deserialized instance has none
     * until hydrate copies them in.
     */
    private transient PersonService personService;
    private transient ScenarioService scenarioService;
    private transient AuditService auditService;
    private transient NotificationService notificationService;
    private transient IntegrationManagementService integrationManagementService;
    private transient EnhancedMessageService enhancedMessageService;
    private transient ReportService reportService;
    private transient EventService eventService;

    // Encoded string constants, decoded once at class load.
    private static final String[] STRINGS;

    static {
        // Table of decoded constants built once in the static initializer; the shown code reads
        // only STRINGS[0], as a time zone ID in getActiveScenarioMsgDetails.
        String[] strings = new String[3];
        // The inner call resolves to decode(String), which returns a char array, and the outer
        // call to decode(char[]), which turns it into the final String.
        strings[0] = decode(decode(""));
        strings[1] = decode(decode(""));
        strings[2] = decode(decode(""));
        STRINGS = strings;
    }

    public PersonScriptObjectImpl() {
        super();

        // Registers this object under OBJECT_NAME so scripts can refer to it by that name.
        this.setName(OBJECT_NAME);

    }

    @InterpreterAccessable
    public String getRecipientCategory() {
        // Always reports the PERSON category; it does not depend on any loaded data.
        return RecipientCategory.PERSON.getName();
    }

    @InterpreterAccessable
    public boolean hasPhoneCredentials() {
        // True only if both variables exist. populateVariables adds the pair together and only
        // when the person has a phone credential, so after population they are both present or
        // both absent.
        return variableExists(RESERVED_VARIABLE_PHONE_LOGIN)
                && variableExists(RESERVED_VARIABLE_PHONE_PASSWORD);
    }

    /**
     * Retrieve data from the core entity and populate script variables.
     *
     * @param person the Person that contains all the data
     */
    public void populateVariables(final Person person) {
        // this should only be called when the script variables are empty!
        this.ensureValid();
        // populateVariables must run on an empty container; a second call throws
        // TelviRoInvalidStateException instead of adding duplicate variables.
        if (getVariableContainer().size() > 0) {
            throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_SET_VARIABLE));
        }

        // The current site supplies company name, site name, country and the fallback time zone;
        // if getCurrentSite returns null, the next dereference throws NullPointerException.
        Site site = person.getCurrentSite();

        // Single-valued entries go through addScriptVariable; the id is stored as its decimal
        // text, so id 42 becomes "42".
        addScriptVariable(RESERVED_VARIABLE_ID, Long.toString(person.getId()), false);
        addScriptVariable(RESERVED_VARIABLE_TARGETNAME, person.getNotificationTargetName(), false);
        addScriptVariable(RESERVED_VARIABLE_COMPANYNAME, site.getOrganization().getName(), false);
        addScriptVariable(RESERVED_VARIABLE_SITE, site.getName(), false);
        addScriptVariable(RESERVED_VARIABLE_COUNTRY, site.getAddress().getCountry().getName(), false);
        addScriptVariable(RESERVED_VARIABLE_LANGUAGE, person.getPreferredLanguage().getLanguage().getName(), false);

        addScriptVariable(RESERVED_VARIABLE_FIRSTNAME, person.getFirstName(), false);
        addScriptVariable(RESERVED_VARIABLE_LASTNAME, person.getLastName(), false);
        // Each multi-valued entry follows one pattern: build a ScriptVariable, add one value per
        // collection element, then saveVariable it. saveVariable is called even when the
        // collection is empty.
        ScriptVariable supervisor = new ScriptVariable(RESERVED_VARIABLE_SUPERVISORS);
        for (Person p : person.getSupervisors()) {
            supervisor.addValue(p.getNotificationTargetName(), true);
        }
        saveVariable(supervisor);

        ScriptVariable ownedDevice = new ScriptVariable(RESERVED_VARIABLE_DEVICES);
        // Device order in the variable follows getOrderedOwnedDevices.
        for (Device dev : person.getOrderedOwnedDevices()) {
            ownedDevice.addValue(dev.getNotificationTargetName(), true);
        }
        saveVariable(ownedDevice);
        ScriptVariable memberships = new ScriptVariable(RESERVED_VARIABLE_GROUP_MEMBERSHIPS);
        // Records the notification target name of each team's owner, not a name of the team
        // itself.
        for (Team team : person.getGroupMemberships()) {
            memberships.addValue(team.getOwner().getNotificationTargetName(), true);
        }
        saveVariable(memberships);
        ScriptVariable adminGroup = new ScriptVariable(RESERVED_VARIABLE_ROLES);
        // The roles variable holds the names of the person's administrative groups.
        for (AdministrativeGroup tempAdminGroup : person.getAdministrativeGroups()) {
            adminGroup.addValue(tempAdminGroup.getName(), true);
        }
        saveVariable(adminGroup);
        ScriptVariable customAttrsElem = new ScriptVariable(RESERVED_VARIABLE_ATTRIBUTES);
        for (Attribute attr : person.getCustomAttributes()) {
            customAttrsElem.addValue(attr.getName(), true);
        }
        saveVariable(customAttrsElem);
        ScriptVariable customFieldsElem = new ScriptVariable(RESERVED_VARIABLE_CUSTOM_FIELDS);
        // Only custom field names are recorded here; getCustomFieldValue looks up a value on
        // demand and decrypts password-type fields.
        for (Entry<Long, CustomValue> entry : person.getCustomValueMap().entrySet()) {
            CustomValue value = entry.getValue();
            customFieldsElem.addValue(value.getCustomField().getName(), true);
        }
        saveVariable(customFieldsElem);

        addScriptVariable(RESERVED_VARIABLE_LOGIN, person.getWebLogin(), false);
        addScriptVariable(RESERVED_VARIABLE_PASSWORD, person.getWebPassword(), false);
        // Mobile related fields
        ScriptVariable hasMobileAccess = new ScriptVariable(RESERVED_VARIABLE_HAS_MOBILE_ACCESS);
        // Stored as one value through setValue rather than a list built with addValue.
        hasMobileAccess.setValue(person.getHasMobileAccess());
        saveVariable(hasMobileAccess);

        // Phone login and password are added only when a phone credential exists;
        // hasPhoneCredentials relies on this.
        if (person.getPhoneCredential() != null) {
            addScriptVariable(RESERVED_VARIABLE_PHONE_LOGIN, person.getPhoneLogin(), false);
            addScriptVariable(RESERVED_VARIABLE_PHONE_PASSWORD, person.getPhonePassword(), false);
        }
        addScriptVariable(RESERVED_VARIABLE_RECORDED_NAME, person.getRecordedName(), false);
        // Uses the person's preferred time zone when set, otherwise the site's; either way the
        // stored value is the java.util.TimeZone ID string.
        if (person.hasPreferredTimezone()) {
            addScriptVariable(RESERVED_VARIABLE_TIME_ZONE, person.getPreferredTimezone().getTimeZone().getID(), false);
        } else {
            addScriptVariable(RESERVED_VARIABLE_TIME_ZONE, site.getTimezone().getTimeZone().getID(), false);
        }

        ScriptVariable supervisedGroupsElem = new ScriptVariable(RESERVED_VARIABLE_SUPERVISED_GROUPS);
        // Raw Iterator with a cast, so any element that is not a Group throws ClassCastException
        // here.
        for (Iterator it = person.getCoveragesSupervised().iterator(); it.hasNext();) {
            Group g = (Group) it.next();
            supervisedGroupsElem.addValue(g.getNotificationTargetName(), true);
        }
        saveVariable(supervisedGroupsElem);
    }

    @Override
    public long getRecipientId() {
        // For this recipient type the recipient id is the person id.
        return this.getPersonId();
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    @Override
    public List<Object> registerRequired() {
        // Builds the required list from the person id alone, in line with the id being the only
        // state that save keeps.
        return this.createRequiredList(getPersonId());
    }

    @Override
    public synchronized String save() {
        // Serializes the whole object with XStream; transient fields, which include the Person and
        // all services, are left out of the XML.
        return this.getXStream().toXML(this);
    }

    public synchronized void load(String objectData) {
        // Deserializes into a separate instance and copies only its personId onto this object; the
        // services and Person stay as they were until hydrate is called.
        PersonScriptObjectImpl personScriptObj = (PersonScriptObjectImpl) this.getXStream().fromXML(objectData);
        this.setPersonId(personScriptObj.getPersonId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void hydrate(List<Object> list) {
        // An empty list is rejected. The first element must be a TelviRoHydrationController, or
        // the cast throws ClassCastException.
        if (list.size() <= 0) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
        }
        ensureValidParameter((TelviRoHydrationController) list.get(0));
        // The parameter is validated before the superclass hydrates its own state.
        super.hydrate(list);

        // A null audit service is taken to mean the services are missing, and a factory-made
        // person script object supplies all eight. If the audit service is already set, none of
        // the others are replaced.
        if (getAuditService() == null) {
            PersonScriptObject personObject = getTelviRoScriptObjectFactory().createPersonScriptObject();
            setAuditService(personObject.getAuditService());
            setNotificationService(personObject.getNotificationService());
            setPersonService(personObject.getPersonService());
            setScenarioService(personObject.getScenarioService());
            setIntegrationManagementService(personObject.getIntegrationManagementService());
            setEnhancedMessageService(personObject.getEnhancedMessageService());
            setReportService(personObject.getReportService());
            setEventService(personObject.getEventService());
        }
        // The Person is reloaded last because this needs the PersonService set above; the id comes
        // from setPersonId or load.
        setPerson(getPersonService().getPerson(getPersonId()));
    }

    @InterpreterAccessable
    public String formatDateTimeLocale(String input) {
        // Parses with the default locale's FULL date and FULL time style. Input that does not
        // match is returned unchanged, so text that is already formatted passes through.
        DateFormat locDf = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        Date date = null;
        try {
            date = locDf.parse(input);
        } catch (ParseException parseEx) {
            // Ok to ignore this exception, implies that the string is already
            // in the desired format. Just return the input.
        }
        // A parsed date is rendered again, this time in the person's time zone through
        // formatDateTime.
        if (date != null) {
            return formatDateTime(date);
        } else {
            return input;
        }
    }

    @InterpreterAccessable
    public String formatDateTimeLocale(long dateInMillis) {
        // The argument is milliseconds since the epoch, as java.util.Date expects.
        Date date = new Date(dateInMillis);
        return formatDateTime(date);
    }

    private String formatDateTime(Date date) {
        // Formats in FULL date and time style for the default locale. If the person service
        // returns no time zone, the formatter keeps the JVM default zone.
        DateFormat locDf = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        TimeZone personTimeZone = getPersonService().getPersonTimeZone(getPersonId());
        if (personTimeZone != null) {
            locDf.setTimeZone(personTimeZone);
        }
        return locDf.format(date);
    }

    @Override
    public PersonService getPersonService() {
        return personService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    @Override
    public ScenarioService getScenarioService() {
        return scenarioService;
    }

    public void setScenarioService(ScenarioService scenarioService) {
        this.scenarioService = scenarioService;
    }

    @InterpreterAccessable
    public boolean hasFastAccessMenu() {
        // Fetches the person through PersonService by id rather than using the field set in
        // hydrate; the same holds for getFastAccessMenuItems and both launch methods.
        Person person = getPersonService().getPerson(getPersonId());
        return !getScenarioService().getFastAccessScenarios(person).isEmpty();
    }

    @InterpreterAccessable
    public ScriptVariable getFastAccessMenuItems() {
        Person person = getPersonService().getPerson(getPersonId());
        return getScenarioService().getFastAccessScenarioScriptVariable(person);
    }

    @InterpreterAccessable
    public boolean hasActiveScenarios() {
        // Builds the complete filtered id list and tests only whether it is empty.
        return !getActiveScenarioMsgIds().isEmpty();
    }

    @InterpreterAccessable
    public ScriptVariable getActiveScenarioMsgIds() {
        ScriptVariable result = new ScriptVariable();
        // Iterates the active enhanced messages launched by the person cached in hydrate, adding
        // each message id whose event still exists.
        for (EnhancedMessage msg : getEnhancedMessageService().getActiveEnhancedMessagesByLauncher(getPerson())) {
            // Message is only valid if there is a corresponding event
            if (getEventService().getEvent(msg.getEventId()) != null) {
                result.add(msg.getId());
            }
        }
        return result;
    }

    /**
     * @param msgId
     *            - ScriptVariable containing the messageId of the active enhanced message
     */
    @InterpreterAccessable
    public ScriptVariable getActiveScenarioMsgDetails(ScriptVariable msgId) {
        // The result is positional: scenario name, creation time in milliseconds, recipient count,
        // failed, one-way success, two-way success, not yet notified, the tally size N, and then N
        // pairs of count and response. With tallies Yes=3 and No=1 it ends 2, 3, "Yes", 1, "No",
        // with the pairs in the map's iteration order.
        ScriptVariable activeMsgDetails = new ScriptVariable();
        // The id is read with toLong. If no message is found, the next line throws
        // NullPointerException.
        EnhancedMessage msg = getEnhancedMessageService().getEnhancedMessage(msgId.toLong());
        activeMsgDetails.add(msg.getScenario().getName());
        activeMsgDetails.add(msg.getCreationTime().getTime());
        // The event summary is computed in the time zone named by STRINGS[0], not in the person's
        // time zone.
        EventSummaryPage eventSummary = getReportService().getEventSummary(TimeZone.getTimeZone(STRINGS[0]), msg.getEventId(), msg);
        activeMsgDetails.add(eventSummary.getRecipientCount());
        activeMsgDetails.add(eventSummary.getFailedCount());
        activeMsgDetails.add(eventSummary.getSuccessOneWayCount());
        activeMsgDetails.add(eventSummary.getSuccessTwoWayCount());
        activeMsgDetails.add(eventSummary.getNotYetNotifiedCount());

        Map<String, Integer> responseTallyMap = getEnhancedMessageService().getResponseTallyMap(msg);
        // The tally size is written first so a script knows how many count and response pairs
        // follow.
        activeMsgDetails.add(responseTallyMap.size());
        for (Entry<String, Integer> keyVal : responseTallyMap.entrySet()) {
            activeMsgDetails.add(keyVal.getValue());
            activeMsgDetails.add(keyVal.getKey().toString());
        }
        return activeMsgDetails;
    }

    @InterpreterAccessable
    public boolean launchFastAccessScenario(ScriptVariable selection) {
        Person person = getPersonService().getPerson(getPersonId());

        // The selection is converted to an int and passed to the scenario service together with
        // the freshly fetched person.
        return getScenarioService().launchFastAccessScenario(person, selection.toInteger().intValue());
    }

    @InterpreterAccessable
    public boolean launchFastAccessScenario(ScriptVariable selection, PhoneScriptObject phoneacc) {
        Person person = getPersonService().getPerson(getPersonId());
        // The phone object's voice message is passed along, so this launch carries the recorded
        // voice content.
        VoiceMessage voiceMessage = phoneacc.getVoiceMessage();

        return getScenarioService().launchFastAccessScenario(person, selection.toInteger().intValue(), voiceMessage);
    }

    @InterpreterAccessable
    public void haltActiveScenario(ScriptVariable msgId) {
        // Parses the variable's string value. Text that is not numeric throws
        // NumberFormatException before anything is halted.
        Long messageId = Long.parseLong(msgId.getValueString());
        // The halt is recorded with this person and the VOICE device type.
        getEnhancedMessageService().haltEnhancedMessage(messageId, getPerson(), DeviceType.VOICE);
    }

    @InterpreterAccessable
    /**
     * This method writes a log message to the audit system
     */
    public boolean report(String message) {
        // An empty message returns false without writing an audit event; a null message throws
        // NullPointerException here.
        if (message.length() == 0) {
            return false;
        }
        boolean isReportSuccess = true;
        // Any exception while creating or saving the PERSON_REPORT event is caught and turned into
        // a false result, so scripts never see it.
        try {
            PersonAuditEvent aetEvent = PersonAuditEvent.createEvent(getPersonId(), TelviRoAuditEventType.PERSON_REPORT);
            aetEvent.setAuditMessage(message);
            auditService.saveOrUpdateAuditEvent(aetEvent);
        } catch (Exception ex) {
            isReportSuccess = false;
        }
        return isReportSuccess;
    }

    @InterpreterAccessable
    /**
     * This method writes a log message to the audit system having the provided id
     */
    public boolean report(String message, long auditId) {
        // Returns the notification service's own result for auditing under the given id.
        return notificationService.auditNotification(message, auditId);
    }

    /**
     * Get a list of {@link IntegrationService} names which are associated with the domain and are accessible by the
     * user
     * 
     * @return List of strings
     */
    @InterpreterAccessable
    public ScriptVariable getAccessibleIntegrationServices(String domain) {
        // A service is listed only if the person can access it and its event domain name equals
        // the given domain.
        ScriptVariable integrationServiceList = new ScriptVariable();
        List<IntegrationService> integrationServices = getIntegrationManagementService().getIntegrationServices();
        for (IntegrationService integrationService : integrationServices) {
            // Uses the Person cached by hydrate for the access check.
            if (!integrationService.isAccessibleBy(getPerson())) {
                continue;
            }
            String eventDomain = integrationService.getEventDomain().getName();
            // Both names must be non-empty and are compared trimmed and case-insensitively, so "
            // Alerts " matches "alerts". An empty domain yields an empty list.
            if (!StringUtility.isEmptyString(domain) && !StringUtility.isEmptyString(eventDomain)) {
                if (domain.trim().equalsIgnoreCase(eventDomain.trim())) {
                    integrationServiceList.add(integrationService.getName());
                }
            }
        }
        return integrationServiceList;
    }

    @Override
    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @InterpreterAccessable
    public CompanyScriptObject getCompany() {
        // The local named person holds the person's Organization.
        Organization person = getPerson().getOrganization();
        // Each call creates a new company script object from the node component context; none is
        // cached.
        return getTelviRoScriptObjectFactory().createCompanyScriptObject(getNodeComponentContext(), person);
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    @InterpreterAccessable
    public ScriptVariable getCustomFieldValue(String customFieldName) throws SymmetricCipherException {
        ScriptVariable result = new ScriptVariable();
        // Matches field names case-insensitively and stops at the first match; if none matches,
        // the result has no values.
        for (Entry<Long, CustomValue> entry : getPerson().getCustomValueMap().entrySet()) {
            CustomValue value = entry.getValue();
            if (value.getCustomField().getName().compareToIgnoreCase(customFieldName) == 0) {
                String returnValue;
                // PASSWORD-type values are decrypted with the person service's symmetric cipher,
                // and a decryption failure propagates as SymmetricCipherException; other types are
                // returned as stored.
                if (value.getCustomField().getEnumType() == CustomType.PASSWORD) {
                    returnValue = getPersonService().getSymmetricCipher().decrypt(value.getValue());
                } else {
                    returnValue = value.getValue();
                }
                result.addValue(returnValue);
                break;
            }
        }
        return result;
    }

    @Override
    public IntegrationManagementService getIntegrationManagementService() {
        return integrationManagementService;
    }

    public void setIntegrationManagementService(IntegrationManagementService integrationManagementService) {
        this.integrationManagementService = integrationManagementService;
    }

    @Override
    public EnhancedMessageService getEnhancedMessageService() {
        return enhancedMessageService;
    }

    public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService) {
        this.enhancedMessageService = enhancedMessageService;
    }

    @Override
    public ReportService getReportService() {
        return reportService;
    }

    public void setReportService(ReportService reportService) {
        this.reportService = reportService;
    }

    @Override
    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    // First decoding step: a single-character string has its character flipped.
    private static char[] decode(String s) {
        // Only an input of exactly one character is changed, by XOR with a fixed value; any other
        // length comes back as its characters unaltered.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x73;
        }
        return chars;
    }

    // Second decoding step: each character is XORed with a repeating five-value sequence.
    private static String decode(char[] chars) {
        // Each character is XORed with a mask chosen by its index modulo 5, so the masks repeat
        // every five characters; the array is changed in place.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
