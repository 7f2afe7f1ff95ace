/*
 * Reads and writes ResponseConfiguration records through a Hibernate session obtained from the
 * injected SessionFactory by Spring's SessionFactoryUtils, so setSessionFactory must run before
 * any other method. Saves and lookups use the session's entity API, criteria and a named query,
 * while removal uses native SQL limited to one organisation.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ResponseConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.ResponseConfiguration;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * 
 * ResponseConfiguration data access package
 * 
 */
public class ResponseConfigurationDAOImpl
    implements
        ResponseConfigurationDAO
{

    private SessionFactory sessionFactory;

    /**
     * Must be called before any data access method; getSession asserts it was set, but that check
     * runs only when assertions are enabled.
     */
    public void setSessionFactory(final SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    private Session getSession()
    {
        assert sessionFactory != null;
        // Passing true lets Spring open a new session when none is bound to the current
        // transaction.
        return SessionFactoryUtils.doGetSession(sessionFactory, true);
    }

    /**
        * @see com.mitebex.apex.dao.ResponseConfigurationDAO#save(ResponseConfiguration)
        */
    @Override
    public void save(ResponseConfiguration config)
        throws TelviRoNonUniqueException
    {
        // saveOrUpdate inserts a transient config or updates a detached one, choosing by its
        // identifier.
        getSession().saveOrUpdate(config);
    }

    /**
        * @see com.mitebex.apex.dao.ResponseConfigurationDAO#retrieveByEventDomain(EventDomain)
        */
    @Override
    public List<ResponseConfiguration> retrieveByEventDomain(EventDomain domain)
    {
        return getSession().getNamedQuery("retrieveByEventDomain")
            .setParameter("domainId", Long.valueOf(domain.getId())).list();
    }

    /**
        * @see com.mitebex.apex.dao.ResponseConfigurationDAO#getContribution(com.mitebex.apex.model.EventDomain,
        *      java.lang.String)
        */
    @Override
    public Contribution getContribution(EventDomain domain, String response)
    {
        // Returns only the contribution of the config in this domain whose text matches the
        // response case-insensitively; uniqueResult gives null when nothing matches and throws
        // when more than one row does.
        return (Contribution) getSession().createCriteria(ResponseConfiguration.class).add(
            Restrictions.eq("domain", domain)).add(
            Restrictions.or(Restrictions.ilike("", response), Restrictions.or(Restrictions.ilike(
                "shortText", response), Restrictions.ilike("fullText", response)))).setProjection(
            Projections.property("contribution")).uniqueResult();
    }

    /**
        * @see com.mitebex.apex.dao.ResponseConfigurationDAO#remove(java.lang.Long, long)
        */
    @Override
    public void remove(Long id, long orgId)
    {
        // The EXISTS join deletes the config only when its event domain belongs to orgId, so an id
        // from another organisation deletes nothing and raises no error.
        final String sql = "DELETE FROM response_config WHERE EXISTS ("
            + "     SELECT 1"
            + "     FROM ev_dmn ed"
            + "     WHERE ed.ev_dmn_id = response_config.ev_dmn_id"
            + "        AND response_config.response_config_id = :id"
            + "        AND ed.org_id = :orgId)";
        final Query q = getSession().createSQLQuery(sql);
        q.setParameter("id", id);
        q.setParameter("orgId", Long.valueOf(orgId));
        q.executeUpdate();
    }
}
