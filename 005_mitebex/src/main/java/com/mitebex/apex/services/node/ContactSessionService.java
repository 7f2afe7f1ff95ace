/*
 * Declares operations on contact sessions, reached by person, session id, contact id or
 * organization id. It covers validity checks, creating and populating sessions, deleting one
 * session, all sessions for an organization, or those expired since a given date, and counting
 * sessions.
 */
package com.mitebex.apex.services.node;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.Date;
import java.util.Map;

public interface ContactSessionService {

    public boolean isSessionValid(Person person);

    public void saveOrUpdateSession(ContactSession session);
    
    public void deleteSessionByPersonId(long personId);

    public void deleteSessionById(long sessionId);

    public boolean isContactSession(long contactId); 

    public ContactSession getContactSession(long contactId);

    public ContactSession createContactSession(long contactId, LiveNotification notification);

    /**
     * Takes the session to fill along with a contact id and an organization id, and returns a
     * ContactSession.
     */
    public ContactSession populateContactSession(ContactSession contact, long contactId, long organizationId);

    public void deleteAllContactSessions(long organizationId);
    
    public void deleteExpiredContactSessions(Date expiredSince);
    
    /**
     * Returns a map of Long to Long; this overload narrows the count to a SessionType, and the one
     * below takes no filter.
     */
    public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType);
    
    public Map<Long, Long>getCountOfSessionsByOrg();

    public Long getCountOfSessions(long organizationId);
}
