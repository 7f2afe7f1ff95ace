/*
 * Persists and queries ResponseConfiguration entities through Hibernate, using the session tied to
 * the injected SessionFactory. setSessionFactory must run before any data method, because
 * getSession asserts the factory is set and every operation takes its session from it. Query
 * names, parameter names and property paths come from the STRINGS table, filled when the class
 * loads.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ResponseConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

public class ResponseConfigurationDAOImpl implements ResponseConfigurationDAO {
	/** Encoded string constants, decoded when the class is loaded. */
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	private SessionFactory sessionFactory;

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	private Session getSession() {
		assert (sessionFactory != null);
		// Passing true lets a new session be opened when none is bound to the current transaction.
		return SessionFactoryUtils.doGetSession(sessionFactory, true);
	}

	@Override
	public void save(ResponseConfiguration responseConfiguration)
			throws TelviRoNonUniqueException {
		// saveOrUpdate inserts a transient entity or updates a detached one, so this method serves
		// both new and existing configurations.
		getSession().saveOrUpdate(responseConfiguration);

	}

	@Override
	public List<ResponseConfiguration> retrieveByEventDomain(EventDomain domain) {
		List<ResponseConfiguration> configs = getSession()
				.getNamedQuery(STRINGS[1])
				.setParameter(STRINGS[2], domain.getId()).list();
		return configs;
	}

	@Override
	public void remove(Long id) {
		// The query binds the id as its first positional parameter and runs straight against the
		// database, so entities already loaded in the session are not updated.
		getSession().createQuery(STRINGS[0])
				.setParameter(0, id).executeUpdate();

	}

	@Override
	public Contribution getContribution(EventDomain eventDomain, String contributionName) {
		Criteria crit = getSession().createCriteria(ResponseConfiguration.class);
		crit.add(Restrictions.eq(STRINGS[4], eventDomain))
			.add(Restrictions.or(Restrictions.ilike("", contributionName), Restrictions.or(Restrictions.ilike(STRINGS[5], contributionName), Restrictions.ilike(STRINGS[3], contributionName))))
			.setProjection(Projections.property("contribution"));
		// uniqueResult gives null when nothing matches and throws if more than one row matches.
		return (Contribution) crit.uniqueResult();
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		// Each character is XOR-ed with a five-value repeating key.
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 8;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 9;
				break;
			default:
				key = 13;
				break;
			}
			// The key depends on index mod 5; for example, index 6 gives 1 and uses key 8.
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
