/*
 * Reads and writes event domain constants through the Hibernate session provided by the Spring DAO
 * support base class. Lookups go by primary key, by a named query that takes a constant name plus
 * an owning domain id, or by a named query that lists the constants of one domain. Saves and
 * deletes go through the Hibernate template. Each method that takes a name or an object checks it
 * with NullUtil before it touches the session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EventDomainConstantDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;
import com.quabelor.reb.helper.NullUtil;

import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class EventDomainConstantDAOImpl extends HibernateDaoSupport implements
        EventDomainConstantDAO {

    /**
     * These are the names of queries declared in the Hibernate mapping, not HQL text, so each must
     * match a mapped query name exactly or the lookup fails when it is called.
     */
    private static final String EVENT_CONSTANT_BY_CASE_INSENSITIVE_NAME = "EVENT_CONSTANT_BY_CASE_INSENSITIVE_NAME";
    private static final String EVENT_CONSTANTS_BY_EVENT_DOMAIN = "EVENT_CONSTANTS_BY_EVENT_DOMAIN";

    @Override
    public EventDomainConstant getEventDomainConstantById(long id) {
        // Session.get returns null when no row has this id, so callers must handle a null result.
        return (EventDomainConstant) this.getSession().get(
                EventDomainConstantImpl.class, id);
    }

    @Override
    public EventDomainConstant getEventDomainConstantByName(
            final String constantName, final long eventDomainId) {
        NullUtil.assertNotNull(constantName, "constantName");

        final Query query = this.getSession().getNamedQuery(
                EVENT_CONSTANT_BY_CASE_INSENSITIVE_NAME);

        query.setParameter("name", constantName);
        query.setParameter("domainId", eventDomainId);

        // uniqueResult returns null when nothing matches and throws if the name matches more than
        // one row in that domain.
        return (EventDomainConstant) query.uniqueResult();
    }

    @Override
    public List<EventDomainConstant> getEventDomainConstantsByEventDomain(final EventDomain eventDomain) {
        NullUtil.assertNotNull(eventDomain, "eventDomain");

        final Query query = this.getSession().getNamedQuery(
                EVENT_CONSTANTS_BY_EVENT_DOMAIN);

        // The domain entity itself is bound here, not its id, unlike the name lookup above.
        query.setParameter("domain", eventDomain);

        return query.list();
    }


    @Override
    public void saveOrUpdate(final EventDomainConstant constant) {
        NullUtil.assertNotNull(constant, "constant");
        this.getHibernateTemplate().saveOrUpdate(constant);
    }

    @Override
    public void delete(final EventDomainConstant constant) {
        NullUtil.assertNotNull(constant, "constant");
        this.getHibernateTemplate().delete(constant);
    }
}
