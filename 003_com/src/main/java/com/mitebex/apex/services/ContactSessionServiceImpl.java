/*
 * Manages contact sessions, the per-person records of a live voice contact. Most calls pass
 * straight through to ContactSessionDAO. createContactSession and populateContactSession build a
 * session and save it only when the DAO's uniqueness check passes. The delete methods write a
 * CALL_DROPPED audit event for each removed session that was connected. checkForAvailableCapacity
 * compares line usage with device engine thread counts to decide whether SIP or PSTN work can
 * start. A shared Cache keyed by event and person makes a duplicate-session failure get logged
 * only once per pair.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.ContactSessionDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.ContactSessionCreationFailure;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.QuotaUsage;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.utils.OrgReservedCapacity;
import com.mitebex.apex.services.utils.ReservedCapacityCalculator;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Class to perform all operations related to contact session entity
 *
 * @see ContactSession
 */
public class ContactSessionServiceImpl extends TelviRoObject implements ContactSessionService
{
    /**
     * Joins the event id and person id in cache keys, and the area code and number in audited
     * phone strings.
     */
    private static final String KEY_SEPARATOR = "";
    /**
     * Static, so one cache serves every instance; getCache creates it on first use, and it holds a
     * key for each event and person pair whose duplicate-session failure was already logged.
     */
    private static Cache cache = null;
    /**
     * Guards the lazy creation in getCache so that only one thread asks the CacheManager for the
     * cache.
     */
    private static Object scLock = new Object();

    /**
     * Holds the persistence and uniqueness logic that almost every method here relies on; it must
     * be injected through setSessionDAO before any call.
     */
    private ContactSessionDAO sessionDAO;
    private ConfigurationDAO configurationDAO;
    private PersonDAO personDAO;
    private DeviceDAO deviceDAO;
    private LocaleDAO localeDAO;
    private LiveNotificationDAO liveNotificationDAO;
    private AuditService auditService;


    @Override
    public boolean isSessionValid(Person person)
    {
        return getSessionDAO().isSessionValid(person);
    }

    @Override
    public void saveOrUpdateSession(ContactSession contactSession)
    {
        getSessionDAO().saveOrUpdateSession(contactSession);
    }

    @Override
    public void deleteSessionById(long contactSessionId)
    {
        getSessionDAO().deleteSession(contactSessionId);
    }

    public ContactSessionDAO getSessionDAO()
    {
        return sessionDAO;
    }

    public void setSessionDAO(ContactSessionDAO sessionDAO)
    {
        this.sessionDAO = sessionDAO;
    }

    /**
     * Fetches the whole session and only tests it for null, so it costs the same as
     * getContactSession.
     */
    @Override
    public boolean isContactSession(long personId)
    {
        return getSessionDAO().getContactSession(personId) != null;
    }

    @Override
    public ContactSession getContactSession(long personId)
    {
        return getSessionDAO().getContactSession(personId);
    }

    /**
     * Deletes every session held by the given node, auditing any that still had a connected call.
     */
    @Override
    public void deleteAllContactSessions(long sessionNodeId)
    {
        int z = LogMessages.z;
        // The list is read once up front, so sessions added to the node during the loop are not
        // deleted.
        List<ContactSession> contactSessions = getSessionDAO().retrieveAllContactSessions(sessionNodeId);
        for (ContactSession contactSession : contactSessions)
        {
            getSessionDAO().deleteSession(contactSession.getId());
            // Sessions that never connected are removed without an audit event, and so are
            // connected ones without a phone number.
            if (contactSession.isSessionConnected())
            {
                String callUid = contactSession.getCallUid();
                PhoneNumber number = contactSession.getPhoneNumber();
                if (number != null)
                {
                    // The audited number is the area code and the number joined by KEY_SEPARATOR,
                    // with the country code passed on its own.
                    auditService.savePhoneAuditEvent(callUid, number.getCountryCode(),
                         number.getAreaCode() + KEY_SEPARATOR + number.getNumber(), contactSession.getPersonId(), null,
                         null, contactSession.getNodeId(), TelviRoAuditEventType.CALL_DROPPED,
                         strings[8], contactSession.getOrgId());
                }

            }
            // When LogMessages.z is non-zero the loop ends after the first session, leaving the
            // rest in place.
            if (z != 0)
            {
                break;
            }
        }
    }

    /**
     * Builds an outbound session for the owner of the notification's voice device and saves it
     * only if the person has no other session; on any failed check it throws
     * ContactSessionCreationFailure instead of returning null.
     */
    @Override
    public ContactSession createContactSession(long nodeId, LiveNotification liveNotification)
    {
        // The notification is updated before any validation, so the update stays in effect even
        // when a check below throws.
        getLiveNotificationDAO().updateLiveNotification(liveNotification);

        Device device = getDeviceDAO().getDevice(liveNotification.getDeviceId());
        if (device == null)
        {
            throw new ContactSessionCreationFailure(logString(LogMessages.CONT_NO_DEVICE));
        }

        // Only VOICE devices carry a phone number, and this check is what makes the VoiceDevice
        // cast below succeed.
        if (device.getType() != DeviceType.VOICE)
        {
            throw new ContactSessionCreationFailure(logString(LogMessages.CONT_NO_DETYPE));
        }

        Person person = device.getOwner();
        if (person == null)
        {
            throw new ContactSessionCreationFailure(logString(LogMessages.CONT_NO_PERSON));
        }

        VoiceDevice voiceDevice = (VoiceDevice) device;
        PhoneNumber phoneNumber = voiceDevice.getPhoneNumber();

        // A number without a country code takes it from the country of the person's current site,
        // looked up by id as a string; this changes the device's PhoneNumber object itself, which
        // is then stored on the session.
        if (StringUtility.isEmptyString(phoneNumber.getCountryCode()))
        {
            long countryId = person.getCurrentSite().getCountryId();
            phoneNumber.setCountryCode(getLocaleDAO().getCountryById(Long.toString(countryId)).getCountryCode());
        }

        ContactSession contactSession = new ContactSession();
        contactSession.setCreateTime(new Date());
        contactSession.setLastActiveTime(contactSession.getCreateTime());
        contactSession.setPersonId(person.getId());
        contactSession.setPhoneNumber(phoneNumber);

        // When the content field named by strings[0] is empty, the script is set to null rather
        // than to the empty value.
        if (StringUtility.isEmptyString(liveNotification.getContentStringField(strings[0])))
        {
            contactSession.setContactScript(null);
            if (LogMessages.z != 0)
            {
                contactSession.setContactScript(liveNotification.getContentStringField(strings[0]));
            }
        }
        else
        {
            contactSession.setContactScript(liveNotification.getContentStringField(strings[0]));
        }

        // The script package version id comes from the notification content field named by
        // strings[1].
        contactSession.setScriptPackageVersionId(liveNotification.getContentLongField(strings[1]));
        contactSession.setStatus(ContactSession.Status.PROCESS);
        contactSession.setTargetName(voiceDevice.getTargetName());
        contactSession.setDeviceTargetName(voiceDevice.getDeviceName().getName());
        contactSession.setNodeId(nodeId);
        contactSession.setProviderId(liveNotification.getDeliveryProvider().getId());
        contactSession.setOrgId(person.getOrganization().getId());
        contactSession.setSessionType(SessionType.OUTBOUND);

        // The DAO both checks uniqueness and saves; false means the person already has a session
        // and nothing was saved.
        if (!getSessionDAO().checkAndSaveUniquePersonContactSession(contactSession))
        {
            String contactSesseionKey = getContactSesseionKey(liveNotification.getEventId(), contactSession
                    .getPersonId());
            // The cache marks each event and person pair on its first failure, so a repeated
            // attempt for the same pair throws without writing the info log again.
            if (getCache().get(contactSesseionKey) == null)
            {
                Element element = new Element(contactSesseionKey, null);
                getCache().put(element);
                logContactSessionCreationFailed(liveNotification.getEventId(), contactSession);
            }
            // The exception is thrown on every duplicate, whether or not the failure was logged
            // this time.
            throw new ContactSessionCreationFailure(logString(LogMessages.CONT_ALREADY_EXISTS_FOR_PERSON));
        }

        return contactSession;
    }

    /**
     * Fills an inbound session for the given person and node and saves it; unlike
     * createContactSession it returns null on a duplicate and throws only when the person does not
     * exist.
     */
    @Override
    public ContactSession populateContactSession(ContactSession session, long personId, long inboundNodeId)
    {
        Person person = getPersonDAO().getPerson(personId);
        if (person == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_PERSON));
        }

        session.setPersonId(person.getId());
        session.setNodeId(inboundNodeId);
        session.setTargetName(person.getNotificationTargetName());
        session.setCreateTime(new Date());
        session.setLastActiveTime(session.getCreateTime());
        session.setStatus(ContactSession.Status.PROCESS);
        session.setOrgId(person.getOrganization().getId());

        // A false result means the person already has a session, so the caller gets null and the
        // passed session stays unsaved.
        if (!getSessionDAO().checkAndSaveUniquePersonContactSession(session))
        {
            session = null;
        }

        return session;
    }

    public DeviceDAO getDeviceDAO()
    {
        return deviceDAO;
    }

    public void setDeviceDAO(DeviceDAO deviceDAO)
    {
        this.deviceDAO = deviceDAO;
    }

    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO)
    {
        this.personDAO = personDAO;
    }

    public LiveNotificationDAO getLiveNotificationDAO()
    {
        return liveNotificationDAO;
    }

    public void setLiveNotificationDAO(LiveNotificationDAO liveNotificationDAO)
    {
        this.liveNotificationDAO = liveNotificationDAO;
    }

    /**
     * Same as calling the two-argument form with deleteAll set to false, which keeps sessions
     * whose person still has live notifications.
     */
    @Override
    public void deleteExpiredContactSessions(Date date)
    {
        deleteExpiredContactSessions(date, false);
    }

    /**
     * Deletes sessions the DAO reports as expired at the given date, auditing connected calls as
     * dropped in the same way as deleteAllContactSessions.
     */
    @Override
    public void deleteExpiredContactSessions(Date date, boolean deleteAll)
    {
        int z = LogMessages.z;
        List<ContactSession> contactSessions = getSessionDAO().retrieveExpiredContactSessions(date);
        for (ContactSession contactSession : contactSessions)
        {
            // Without deleteAll, a session is removed only when its person has zero live
            // notifications; for example, a person with 2 pending notifications keeps the session
            // until a later pass.
            if (deleteAll || getSessionDAO().getNumberOfLiveNotification(contactSession.getPersonId()) == 0)
            {
                getSessionDAO().deleteSession(contactSession.getId());
                if (contactSession.isSessionConnected())
                {
                    String callUid = contactSession.getCallUid();
                    PhoneNumber number = contactSession.getPhoneNumber();
                    if (number != null)
                    {
                        auditService.savePhoneAuditEvent(callUid, number.getCountryCode(),
                         number.getAreaCode() + KEY_SEPARATOR + number.getNumber(), contactSession.getPersonId(), null,
                         null, contactSession.getNodeId(), TelviRoAuditEventType.CALL_DROPPED,
                         strings[2], contactSession.getOrgId());
                    }

                }
            }
            if (z != 0)
            {
                break;
            }
        }
    }

    public AuditService getAuditService()
    {
        return auditService;
    }

    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    public LocaleDAO getLocaleDAO()
    {
        return localeDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO)
    {
        this.localeDAO = localeDAO;
    }

    public ConfigurationDAO getConfigurationDAO()
    {
        return configurationDAO;
    }

    public void setConfigurationDAO(ConfigurationDAO configurationDAO)
    {
        this.configurationDAO = configurationDAO;
    }

    @Override
    public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType)
    {
        return getSessionDAO().getCountOfSessionsByOrg(sessionType);
    }

    @Override
    public Long getCountOfSessions(long nodeId)
    {
        return getSessionDAO().getCountOfSessions(nodeId);
    }

    /**
     * Returns AVAILABLE, NO_SYSTEM_CAPACITY or NO_ORG_CAPACITY for the protocol; protocols other
     * than SIP and PSTN always get AVAILABLE.
     */
    @Override
    public ContactSessionService.OrgCapacity checkForAvailableCapacity(MessageProtocol messageProtocol, long orgId,
         boolean doOrgQuotaCheck)
    {
        OrgCapacity orgCapacity = OrgCapacity.AVAILABLE;
        long deviceEngineMaxCapacity;

        // For SIP, each usage row gives one org's reserved minimums and current inbound and
        // outbound use, and these feed both the system total and the per-org quota check.
        if (messageProtocol == MessageProtocol.SIP)
        {
            List<QuotaUsage> usages = this.sessionDAO.getSipLineUsage();
            deviceEngineMaxCapacity = this.configurationDAO.getActiveSipDeviceEngineThreads();

            long systemReservedCapacity = 0;
            List<OrgReservedCapacity> reservedCapacities = new ArrayList<OrgReservedCapacity>();
            Map<Long, Long> orgOutboundCapacityUsed = new HashMap<Long, Long>();
            Map<Long, Long> orgInboundCapacityUsed = new HashMap<Long, Long>();

            for (QuotaUsage usage : usages)
            {
                long usageOrgId;

                // Rows with a quota org id are counted under that org; otherwise they are counted
                // under the session's org.
                if (usage.getQuotaOrgId() == null)
                {
                    usageOrgId = usage.getSessionOrgId();
                }
                else
                {
                    usageOrgId = usage.getQuotaOrgId();
                }

                // Null or negative values count as 0, so one bad row cannot lower the total or
                // skew the quota maps.
                long usageMinInbound = usage.getMinInbound() == null ||
                     usage.getMinInbound() < 0 ? 0 : usage.getMinInbound();

                long usageMinOutbound = usage.getMinOutbound() == null ||
                     usage.getMinOutbound() < 0 ? 0 : usage.getMinOutbound();

                long usageUsedInbound = usage.getUsedInbound() == null ||
                     usage.getUsedInbound() < 0 ? 0 : usage.getUsedInbound();

                long usageUsedOutbound = usage.getUsedOutbound() == null ||
                     usage.getUsedOutbound() < 0 ? 0 : usage.getUsedOutbound();

                // count total used
                systemReservedCapacity += usageUsedInbound + usageUsedOutbound;

                // build org reserved capacity details
                reservedCapacities.add(new OrgReservedCapacity(usageOrgId, usageMinInbound, usageMinOutbound));
                // The maps are keyed by org, so when two rows share an org id the later row's
                // values replace the earlier ones, while the system total still adds up both rows.
                orgInboundCapacityUsed.put(usageOrgId, usageUsedInbound);
                orgOutboundCapacityUsed.put(usageOrgId, usageUsedOutbound);

                if (LogMessages.z != 0)
                {
                    break;
                }
            }

            // Example: rows using 3+2 and 4+1 lines give a total of 10; with 10 active SIP
            // threads, 10 >= 10 gives NO_SYSTEM_CAPACITY.
            if (systemReservedCapacity >= deviceEngineMaxCapacity)
            {
                orgCapacity = OrgCapacity.NO_SYSTEM_CAPACITY;
            }

            // The quota check runs after the system check and can override NO_SYSTEM_CAPACITY with
            // NO_ORG_CAPACITY.
            if (doOrgQuotaCheck)
            {
                ReservedCapacityCalculator reservedCapacityCalculator = new ReservedCapacityCalculator(
                     deviceEngineMaxCapacity, reservedCapacities);

                // if quotas are applicable, perform quota checks
                if (reservedCapacityCalculator.isQuotasApplicable())
                {
                    List<Long> outboundOrgIds = reservedCapacityCalculator.calculateOrgsWithOutboundCapacity(
                         orgOutboundCapacityUsed, orgInboundCapacityUsed);

                    // A null list leaves the result unchanged; otherwise an org missing from the
                    // list of orgs with outbound capacity is refused.
                    if (outboundOrgIds != null && !outboundOrgIds.contains(orgId))
                    {
                        orgCapacity = OrgCapacity.NO_ORG_CAPACITY;
                    }
                }
            }

            // Remaining checks don't need to be checked
            if (LogMessages.z == 0)
            {
                // now return
                return orgCapacity;
            }
        }

        // PSTN has no per-org quotas; only the total line usage is compared with the active PSTN
        // thread count.
        if (messageProtocol == MessageProtocol.PSTN)
        {
            Long usage = this.sessionDAO.getPstnLineUsage();
            deviceEngineMaxCapacity = this.configurationDAO.getActivePstnDeviceEngineThreads();

            // Example: 8 lines in use with 8 threads gives NO_SYSTEM_CAPACITY, while 7 in use
            // leaves AVAILABLE.
            if (usage >= deviceEngineMaxCapacity)
            {
                orgCapacity = OrgCapacity.NO_SYSTEM_CAPACITY;
            }
        }

        return orgCapacity;
    }

    /**
     * Creates the cache on first call using a check, then the lock, then a second check, so
     * concurrent first calls request it from the singleton CacheManager only once; the cache is
     * looked up by this class's name.
     */
    private static Cache getCache()
    {
        if (cache == null)
        {
            synchronized (scLock)
            {
                if (cache == null)
                {
                    CacheManager manager = CacheManager.create();
                    cache = manager.getCache(ContactSessionServiceImpl.class.getName());
                }

            }
        }
        return cache;
    }

    /**
     * Writes one info line that starts with the DEVICE_CREATE_CONTACT_SESSION_FAILED name and then
     * gives the event, org, person, target name and phone number, each after its label from
     * strings.
     */
    private void logContactSessionCreationFailed(long eventId, ContactSession contactSession)
    {
        StringBuilder logMessage = new StringBuilder(TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION_FAILED
             .name());
        logMessage.append(strings[5]).append(eventId);
        logMessage.append(strings[4]).append(contactSession.getOrgId());
        logMessage.append(strings[3]).append(contactSession.getPersonId());
        logMessage.append(strings[6]).append(contactSession.getTargetName());
        logMessage.append(strings[7]).append(contactSession.getPhoneNumber());
        getLogger().info(logMessage.toString());
    }

    /**
     * Builds the cache key from the event id and the person id, so the same person under a
     * different event gets a new key and is logged again.
     */
    private String getContactSesseionKey(long eventId, long personId)
    {
        return String.valueOf(eventId) + KEY_SEPARATOR + String.valueOf(personId);
    }

    /**
     * Holds the nine text constants used above as audit reasons, content field names and log
     * labels, filled in by the static block below.
     */
    private static final String[] strings;
    /**
     * Runs once when the class loads, before any method can read strings.
     */
    static
    {
        strings = new String[9];
        String value;
        int valueIndex = 0;
        int valueLoc = -1;

        String previousValue = value = "";
        do
        {
            previousValue = value;
            value = previousValue.intern();
            char[] encVal = value.toCharArray();
            // Each character is XORed with a key chosen by its position modulo 5, so the five key
            // values repeat every five characters.
            for (int i = 0, n = encVal.length; i < n; i++)
            {
                // each character is xored with the next decryption key in the sequence: 44 96 97 81 90
                encVal[i] = (char) (encVal[i] ^ (i % 5 == 0 ? 44 : i % 5 == 1 ? 96 : i % 5 == 2 ? 97 : i % 5 == 3 ? 81
                : 90));
            }
            previousValue = value;
            value = new String(encVal).intern();
            valueLoc++;
            // valueLoc goes from 0 to 8 across the nine passes, and each case stores the result
            // into the next slot, so slots 0 through 8 are each written exactly once before the
            // loop ends.
            switch (valueLoc)
            {
                case 0:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 1;
                    break;
                case 1:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 2;
                    break;
                case 2:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 3;
                    break;
                case 3:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 4;
                    break;
                case 4:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 5;
                    break;
                case 5:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 6;
                    break;
                case 6:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 7;
                    break;
                case 7:
                    strings[valueIndex] = value;
                    value = previousValue;
                    valueIndex = 8;
                    break;
                case 8:
                    strings[valueIndex] = value;
                    break;
                default:
                    break;
            }
        }
        while (valueLoc < 8);
    }
}
