/*
 * Creates, looks up, counts and deletes contact sessions, and passes most calls straight to the
 * injected session DAO. The main path is createContactSession. It stores the live notification and
 * reads a person id and a device id from the notification's commodity through the STRINGS keys. It
 * then loads and checks both, fills a new ContactSession, and lets the DAO save it only if the
 * person has no session yet. populateContactSession uses the same save-if-unique step for a
 * session the caller has already partly built, but it reports a clash by returning null instead of
 * throwing. Both paths record audit events through the audit service.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.dao.ContactSessionDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.Map;

public class ContactSessionServiceImpl extends TelviRoObject implements ContactSessionService
{
    /**
     * Each DAO and the audit service are supplied through their setters. The empty constructor
     * leaves them null, so they must all be set before any service method runs.
     */
    private ContactSessionDAO sessionDAO;

    private PersonDAO personDAO;

    private DeviceDAO deviceDAO;

    private LocaleDAO localeDAO;

    private LiveNotificationDAO liveNotificationDAO;

    private AuditService auditService;

    public ContactSessionServiceImpl()
    {
    }

    public boolean isSessionValid(Person person)
    {
        return getSessionDAO().isSessionValid(person);
    }

    public void saveOrUpdateSession(ContactSession session)
    {
        getSessionDAO().saveOrUpdateSession(session);
    }

    public void deleteSessionByPersonId(long personId)
    {
        getSessionDAO().deleteSessionByPersonId(personId);
    }

    public void deleteSessionById(long sessionId)
    {
        getSessionDAO().deleteSession(sessionId);
    }

    public ContactSessionDAO getSessionDAO()
    {
        return sessionDAO;
    }

    public void setSessionDAO(ContactSessionDAO sessionDAO)
    {
        this.sessionDAO = sessionDAO;
    }

    public boolean isContactSession(long sessionId)
    {
        // Does a full session lookup and reports true only when the DAO returns a non-null
        // session.
        return getSessionDAO().getContactSession(sessionId) != null ? true : false;
    }

    public ContactSession getContactSession(long sessionId)
    {
        return getSessionDAO().getContactSession(sessionId);
    }

    public void deleteAllContactSessions(long personId)
    {
        getSessionDAO().deleteAllContactSessions(personId);
    }

    public ContactSession createContactSession(long nodeId, LiveNotification liveNotification)
    {
        // The notification update is issued before any check, so it happens even when one of the
        // checks below throws.
        getLiveNotificationDAO().updateLiveNotification(liveNotification);
        NotificationCommodity notificationCommodity = liveNotification.getNotificationCommodity();
        // STRINGS[3] and STRINGS[2] are the commodity keys for the person id and the device id.
        // STRINGS[1] and STRINGS[0] are read further down for the contact script and the script
        // package version id.
        long personId = notificationCommodity.getLongValue(STRINGS[3]);
        long deviceId = notificationCommodity.getLongValue(STRINGS[2]);

        Person person = getPersonDAO().getPerson(personId);
        Device device = getDeviceDAO().getDevice(deviceId);

        if (person == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_PERSON, new Object[0]));
        }
        if (device == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_DEVICE, new Object[0]));
        }
        // The cast to VoiceDevice below depends on this check, because only voice-typed devices
        // get past it.
        if (device.getType() != DeviceType.VOICE)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_DETYPE, new Object[0]));
        }

        VoiceDevice voiceDevice = (VoiceDevice)device;
        PhoneNumber phoneNumber = voiceDevice.getPhoneNumber();

        // When the number has no country code, the code for the country of the person's current
        // site is looked up. The country id is passed as a string, and the code is set on the
        // number object taken from the device, which the session then carries.
        if (StringUtility.isEmptyString(phoneNumber.getCountryCode()))
        {
            long countryId = person.getCurrentSite().getCountryId();

            String countryCode = getLocaleDAO().getCountryById(Long.toString(countryId)).getCountryCode();
            phoneNumber.setCountryCode(countryCode);
        }

        ContactSession session = new ContactSession();
        // The last active time is set to the same Date object as the create time, so a new session
        // starts with both equal.
        session.setCreateTime(new Date());
        session.setLastActiveTime(session.getCreateTime());
        session.setPersonId(person.getId());
        session.setPhoneNumber(phoneNumber);
        session.setContactScript(notificationCommodity.getStringValue(STRINGS[1]));
        session.setScriptPackageVersionId(notificationCommodity.getLongValue(STRINGS[0]));
        session.setStatus(ContactSession.Status.PROCESS);
        session.setTargetName(voiceDevice.getTargetName());
        session.setDeviceTargetName(voiceDevice.getDeviceName().getName());
        session.setNodeId(nodeId);
        session.setProviderId(liveNotification.getDeliveryProvider().getId());
        session.setOrgId(person.getOrganization().getId());
        // Every session built here is outbound, while populateContactSession leaves the session
        // type as the caller set it.
        session.setSessionType(SessionType.OUTBOUND);

        //Audit that we created a session
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(liveNotification.getEventId(),
                liveNotification.getId(),
                TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);

        //Ensure that the contact session does not already exist
        boolean contactSessionCheck = getSessionDAO().checkAndSaveUniquePersonContactSession(session);

        // A false result means the person already has a session and nothing was saved. The
        // created-session audit event above has already been written, so a clash leaves both the
        // created and the failed events on record before the exception.
        if (!contactSessionCheck)
        {
            NotificationAuditEvent failedSessionEvent = NotificationAuditEvent.createEvent(liveNotification.getEventId(),
                    liveNotification.getId(),
                    TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION_FAILED);
            getAuditService().saveOrUpdateAuditEvent(failedSessionEvent);
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_ALREADY_EXISTS_FOR_PERSON, new Object[0]));
        }
        return session;
    }

    /**
     * Fills in the given contact session for a person and saves it if that person has no other session.
     *
     * @param personId     The person we're dealing with
     * @param nodeId       The node of the session
     * @return the session, or null if the person already has one
     */
    public ContactSession populateContactSession(ContactSession session, long personId, long nodeId)
    {
        //Check that the person exists
        Person person = getPersonDAO().getPerson(personId);

        // An unknown person id throws here, unlike a duplicate session, which yields null further
        // down.
        if (person == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_PERSON, new Object[0]));
        }

        session.setPersonId(person.getId());
        session.setNodeId(nodeId);
        // Here the target name comes from the person, not from a device as in
        // createContactSession. Phone number, script, provider and session type are not touched,
        // so they keep whatever the caller put on the session.
        session.setTargetName(person.getNotificationTargetName());
        session.setCreateTime(new Date());
        session.setLastActiveTime(session.getCreateTime());
        session.setStatus(ContactSession.Status.PROCESS);

        session.setOrgId(person.getOrganization().getId());

        //Ensure that the contact session does not already exist
        boolean contactSessionCheck = getSessionDAO().checkAndSaveUniquePersonContactSession(session);

        // Returning null instead of throwing lets callers treat an existing session as a normal
        // outcome. No audit event is written in that case.
        if (!contactSessionCheck)
        {
            return null;
        }

        //Audit that we created a session
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(0,
                0,
                TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION);
        // The audit event is saved only after a successful unique save. It uses zero for the event
        // and notification ids, since this method has no live notification.
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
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
     * The cutoff is passed unchanged to the DAO, which decides which sessions count as expired.
     */
    public void deleteExpiredContactSessions(Date timeLimit)
    {
        getSessionDAO().deleteExpiredContactSessions(timeLimit);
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

    /**
     * Both overloads return per-organization session counts from the DAO, and this one narrows
     * them to a single session type.
     */
    public Map<Long,Long> getCountOfSessionsByOrg(SessionType sessionType)
     {
       return getSessionDAO().getCountOfSessionsByOrg(sessionType);
     }

    public Map<Long,Long> getCountOfSessionsByOrg()
    {
      return getSessionDAO().getCountOfSessionsByOrg();
    }

    /**
     * Returns the DAO's session count for one organization as a boxed Long.
     */
    public Long getCountOfSessions(long orgId)
    {
      return getSessionDAO().getCountOfSessions(orgId);
    }

    /**
     * Holds the four commodity keys read by createContactSession, filled once when the class
     * loads.
     */
    private static final String[] STRINGS;
    static
    {
        final String[] S = new String[4];
        for(int s = 0; s < S.length; s++)
        {
            // Each of the four slots is filled by one decode call, in index order.
            S[s] = decode("");
        }
        STRINGS = S;
    }

    // Unscrambles a string table entry with a repeating five-value XOR key.
    private static String decode(String encoded)
    {
        // Works on a char array taken from the input, so the input string is unchanged and the
        // output has the same length.
        char[] b2 = encoded.toCharArray();
        for(int i2 = 0; i2 < b2.length; i2++)
        {
            int key;
            // The key repeats every five characters and is chosen by index modulo 5. For example,
            // index 7 gives 7 % 5 = 2, so that character uses the third key value.
            switch(i2 % 5)
            {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 32;
                    break;
            }
            // XOR is its own inverse, so applying decode to its own output gives back the original
            // text.
            b2[i2] = (char)(b2[i2] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(b2).intern();
    }
}
