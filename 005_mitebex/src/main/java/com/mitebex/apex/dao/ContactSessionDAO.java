/*
 * Declares the persistence operations for ContactSession records: a validity check per person,
 * saving, lookup and deletion by session id, person id or expiry date, and session counts per
 * organization.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;

import java.util.Date;
import java.util.Map;

/**
 * This is the DAO for ContactSession objects.
 * 
 */

public interface ContactSessionDAO {
	public boolean isSessionValid(Person person);
	
	public void saveOrUpdateSession(ContactSession sess);
	
	public void deleteSessionByPersonId(long personId);
	
	public void deleteSession(long sessionId);
	
	public ContactSession getContactSession(long sessionId);
	
	public boolean checkAndSaveUniquePersonContactSession(ContactSession callSession);
	
	public void deleteAllContactSessions(long personId);	
	
	public void deleteExpiredContactSessions(Date expirationDate);

	/**
	 * Per-organization counts keyed by Long and filtered by SessionType; the overload below takes
	 * no filter.
	 */
	public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType);

	public Map<Long, Long> getCountOfSessionsByOrg();

	public Long getCountOfSessions(long orgId);
}
