/*
 * Reads, writes and deletes ResponseConfiguration rows through a Hibernate session taken from the
 * injected SessionFactory. Every method goes through getSession, so setSessionFactory must run
 * before any call.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ResponseConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * Hibernate Data Access Object
 * Response configuration object
 */

public class ResponseConfigurationDAOImpl  implements ResponseConfigurationDAO {
	private SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	private Session getSession() {
		assert sessionFactory != null;
		// With allowCreate true, Spring returns the session bound to the current transaction or
		// opens a new one.
		return SessionFactoryUtils.doGetSession(sessionFactory, true);
	}
	
	public void save(ResponseConfiguration config) throws TelviRoNonUniqueException{	
		getSession().saveOrUpdate(config);
	}
	
	public List<ResponseConfiguration> retrieveByEventDomain(EventDomain domain) {
		// The domain must be non-null, since its id is read to bind the named query.
		return getSession().getNamedQuery("retrieveByEventDomain").
			setParameter("domainId", domain.getId()).
			list();
	}
	
	public Contribution getContribution(EventDomain domain, String response) {
		// The response is matched case-insensitively and as given, so any "%" in it acts as a
		// wildcard; uniqueResult gives null when nothing matches and throws when several rows
		// match.
		return (Contribution) getSession().createCriteria(ResponseConfiguration.class)
			.add(Restrictions.eq("domain", domain))
			.add(Restrictions.or(Restrictions.ilike("", response),
					Restrictions.or(Restrictions.ilike("shortText", response), Restrictions.ilike("fullText", response)))
			)
			.setProjection(Projections.property("contribution"))
			.uniqueResult();
	}
	
	public void remove(Long id) {
		// A bulk HQL delete skips the session cache, so a copy already loaded in this session
		// stays there.
		getSession().createQuery("delete from ResponseConfiguration where id = ?")
			.setParameter(0, id)
			.executeUpdate();
	}

}
