package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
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
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.Map;

/**
 * Implementation class for contact session service
 */
public class ContactSessionServiceImpl extends TelviRoObject implements ContactSessionService {

    private ContactSessionDAO sessionDAO;
    private PersonDAO personDAO;
    private DeviceDAO deviceDAO;
    private LocaleDAO localeDAO;
    private LiveNotificationDAO liveNotificationDAO;
    private AuditService auditService;


	/*
	 * (non-Javadoc)
	 * @see
	 * com.mitebex.apex.services.node.ContactSessionService#isSessionValid(com.mitebex.apex.model.Person)
	 */
	@Override
	public boolean isSessionValid(Person person) {
		return getSessionDAO().isSessionValid(person);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.mitebex.apex.services.node.ContactSessionService#saveOrUpdateSession(com.mitebex.apex.model.notifications
	 * .ContactSession)
	 */
	@Override
	public void saveOrUpdateSession(ContactSession session) {
		getSessionDAO().saveOrUpdateSession(session);
	}

    /*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.node.ContactSessionService#deleteSessionByPersonId(long)
	 */
	@Override
	public void deleteSessionByPersonId(long personId) {
		getSessionDAO().deleteSessionByPersonId(personId);
	}

    /**
     * Deletes a contact session by id
     *
     * @param sessionId long value of the contact session id
     */
    @Override
    public void deleteSessionById(long sessionId) {
        getSessionDAO().deleteSession(sessionId);
    }

	/**
	 * Returns the value of the instance variable 'sessionDAO' (the dao for this session).
	 * 
	 * @return the sessionDAO
	 */
	public ContactSessionDAO getSessionDAO() {
		return sessionDAO;
	}

	/**
	 * Sets the instance variable 'sessionDAO' (the dao for this session).
	 * 
	 * @param sessionDAO
	 *            The sessionDAO to set.
	 */
	public void setSessionDAO(ContactSessionDAO sessionDAO) {
		this.sessionDAO = sessionDAO;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.node.ContactSessionService#isContactSession(long)
	 */
	@Override
	public boolean isContactSession(long contactSessionId) {
		// True exactly when the DAO finds a session with this id.
		ContactSession session = getSessionDAO().getContactSession(contactSessionId);
		if (session != null) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.node.ContactSessionService#getContactSession(long)
	 */
	@Override
	public ContactSession getContactSession(long contactSessionId) {
		return getSessionDAO().getContactSession(contactSessionId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitebex.apex.services.node.ContactSessionService#deleteAllContactSessions(long)
	 */
	@Override
	public void deleteAllContactSessions(long nodeId) {
		getSessionDAO().deleteAllContactSessions(nodeId);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.mitebex.apex.services.node.ContactSessionService#createContactSession(long,
	 * com.mitebex.apex.model.notifications.live.LiveNotification)
	 */
	@Override
	public ContactSession createContactSession(long nodeId, LiveNotification ln) {
		// The live notification is written back before its content fields are read and before any
		// check below can throw. The update therefore happens even when no session is created.
		getLiveNotificationDAO().updateLiveNotification(ln);
		// The session's person, device and script version come from the notification's content
		// fields under these keys.
		long personId = ln.getContentLongField("cspersonid");
		long deviceId = ln.getContentLongField("csdeviceid");

		Person person = getPersonDAO().getPerson(personId);
		Device device = getDeviceDAO().getDevice(deviceId);
		if (person == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_PERSON));
		}
		if (device == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_DEVICE));
		}

		// Non-voice devices are rejected here, ahead of the VoiceDevice cast, which would
		// otherwise throw ClassCastException.
		if (device.getType_2() != DeviceType.VOICE) {
			throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_DETYPE));
		}

		VoiceDevice voiceDevice = (VoiceDevice) device;
		PhoneNumber pNumber = voiceDevice.getPhoneNumber();

        // Give a phone number without a country code the country code of the
        // person's current site.
        if (StringUtility.isEmptyString(pNumber.getCountryCode())) {
            // This requires the person to have a current site. The country is looked up by its id
            // in string form.
            long countryId = person.getCurrentSite().getCountryId();
            Country country = getLocaleDAO().getCountryById(Long.toString(countryId));
            pNumber.setCountryCode(country.getCountryCode());
        }

		ContactSession cs = new ContactSession();
		cs.setCreateTime(new java.util.Date());
		// A new session starts with its last active time equal to its create time.
		cs.setLastActiveTime(cs.getCreateTime());
		cs.setPersonId(person.getId());

		cs.setPhoneNumber(pNumber);

		// An empty script is stored as null rather than as an empty string.
		if (StringUtility.isEmptyString(ln.getContentStringField("contactscript"))) {
			cs.setContactScript(null);
		} else {
			cs.setContactScript(ln.getContentStringField("contactscript"));
		}
		cs.setScriptPackageVersionId(ln.getContentLongField("csverionid"));

		cs.setStatus(ContactSession.Status.PROCESS); // default Status
		cs.setTargetName(voiceDevice.getTargetName());
		cs.setDeviceTargetName(voiceDevice.getDeviceName().getName());
		cs.setNodeId(nodeId);
		cs.setProviderId(ln.getDeliveryProvider().getId());
		cs.setOrgId(person.getOrganization().getId());
		cs.setSessionType(SessionType.OUTBOUND);

        // The create audit event is saved before the uniqueness check. A rejected attempt
        // therefore leaves both this event and the failed event below.
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(ln.getEventId(), ln.getId(),
                TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);

		// A false result means the person already has a contact session. This method then throws,
		// while populateContactSession returns null for the same case.
		if (!getSessionDAO().checkAndSaveUniquePersonContactSession(cs)) {
			NotificationAuditEvent failedAuditEvent = NotificationAuditEvent.createEvent(ln.getEventId(), ln.getId(),
					TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION_FAILED);
			getAuditService().saveOrUpdateAuditEvent(failedAuditEvent);
			throw new TelviRoInvalidDataException(logString(LogMessages.CONT_ALREADY_EXISTS_FOR_PERSON));
		}
		return cs;
	}

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.services.node.ContactSessionService#populateContactSession(com.mitebex.apex.model.notifications.
     * ContactSession, long, long)
     */
    @Override
    public ContactSession populateContactSession(ContactSession session, long personId, long nodeId) {
        // Unlike createContactSession, this fills in a session supplied by the caller; that
        // instance is modified and returned.
        Person person = getPersonDAO().getPerson(personId);
        if (person == null) {
            throw new TelviRoInvalidDataException(logString(LogMessages.CONT_NO_PERSON));
        }

        session.setPersonId(person.getId());
        session.setNodeId(nodeId);
        session.setTargetName(person.getNotificationTargetName());
        session.setCreateTime(new java.util.Date());
        session.setLastActiveTime(session.getCreateTime());
        session.setStatus(ContactSession.Status.PROCESS); // default Status
        session.setOrgId(person.getOrganization().getId());

        // Here the audit event is saved only after the session passes the uniqueness check. It
        // carries zero event and notification ids, as no live notification is involved.
        if (getSessionDAO().checkAndSaveUniquePersonContactSession(session)) {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(0l, 0l,
                    TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        } else {
            // A duplicate session for the person gives null, not an exception, so callers must
            // check the result.
            session = null;
        }

        return session;
    }

    /**
     * @return the device DAO
     */
    public DeviceDAO getDeviceDAO() {
        return deviceDAO;
    }

    /**
     * @param deviceDAO the device DAO to set
     */
    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    /**
     * @return the person DAO
     */
    public PersonDAO getPersonDAO() {
        return personDAO;
    }

    /**
     * @param personDAO the personDAO to set
     */
    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    /**
     * @return the liveNotificationDAO
     */
    public LiveNotificationDAO getLiveNotificationDAO() {
        return liveNotificationDAO;
    }

    /**
     * @param liveNotificationDAO the liveNotificationDAO to set
     */
    public void setLiveNotificationDAO(LiveNotificationDAO liveNotificationDAO) {
        this.liveNotificationDAO = liveNotificationDAO;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.services.node.ContactSessionService#deleteExpiredContactSessions(java.util.Date)
     */
    @Override
    public void deleteExpiredContactSessions(Date expiryTime) {
        getSessionDAO().deleteExpiredContactSessions(expiryTime);
    }

    /**
     * @return the auditService
     */
    public AuditService getAuditService() {
        return auditService;
    }

    /**
     * @param auditService the auditService to set
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * @return the locale DAO.
     */
    public LocaleDAO getLocaleDAO() {
        return localeDAO;
    }

    /**
     * @param localDAO the locale DAO to set
     */
    public void setLocaleDAO(LocaleDAO localDAO) {
        localeDAO = localDAO;
    }

    /**
     * Returns a map of contact session counts by org id for the given session type.
     * 
     * @param sessionType the type of sessions to count
     * @return Map of number of sessions per organization with Org Id as Key and Long as count value.
     */
    @Override
    public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType) {
        return getSessionDAO().getCountOfSessionsByOrg(sessionType);
    }

	/**
	 * @see com.mitebex.apex.services.node.ContactSessionService#getCountOfSessionsByOrg()
	 */
	@Override
	public Map<Long, Long> getCountOfSessionsByOrg() {
		return getSessionDAO().getCountOfSessionsByOrg();
	}

	/**
	 * @see com.mitebex.apex.services.node.ContactSessionService#getCountOfSessions(long)
	 */
	@Override
	public Long getCountOfSessions(long orgId) {
		return getSessionDAO().getCountOfSessions(orgId);
	}

}
