/*
 * Looks up, saves and deletes UserSession records through Spring's HibernateTemplate, matching
 * rows by example, that is, a fresh UserSessionImpl with one property set. Lookup and delete by
 * session id share the private findByExample helper, while the IP-address delete builds its own
 * example.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.UserSession;
import com.mitebex.apex.model.UserSessionImpl;

import java.util.List;

import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Loads persisted version of UserSession from the hibernate database. 
 *
 */
public class UserSessionDAOImpl extends HibernateDaoSupport implements UserSessionDAO {
	private UserSession findByExample(final String sessionId) {
		UserSession example = new UserSessionImpl();
		example.setSessionId(sessionId);
		
		List<UserSession> results = getHibernateTemplate().findByExample(example);
		// An empty result gives null, and when several rows match only the first returned is used.
		return results.size() > 0 ? results.get(0) : null;
    }

	@Override
    public UserSession findBySessionId(final String sessionId) {
    	return findByExample(sessionId);
    }

	@Override
    public void deleteBySessionId(final String sessionId) {
        UserSession session = findByExample(sessionId);
        
        // An unknown session id is ignored rather than reported.
        if (session != null) { getHibernateTemplate().delete(session); }
    }

	@Override
    public Long save(UserSession userSession) {
        // The cast expects the mapped identifier to be a Long.
        return (Long) getHibernateTemplate().save(userSession);
    }

	@Override
    public void deleteAllByIpAddress(String ipAddress) {
    	UserSession example = new UserSessionImpl();
    	example.setIpAddress(ipAddress);
    	
    	HibernateTemplate template = getHibernateTemplate();
    	List sessions = template.findByExample(example);
    	// With no matching rows, deleteAll is not called.
    	if (!sessions.isEmpty()) {
    		template.deleteAll(sessions);
    	}
    }

}
