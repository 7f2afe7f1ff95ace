/*
 * Data access for message domains and their predicates, built on Spring's HibernateDaoSupport.
 * Each HQL string and parameter name sits in a static field filled at class load by decode. Reads
 * go through HibernateTemplate find/get or through Query objects from the current session. Writes
 * either save or merge an entity, or flush and then clear the session. Deleting relies on that
 * flush: the domain is first detached from its event domain and flagged, and persistMessageDomain
 * then writes those pending changes.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.MessageDomainDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainImpl;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;
import com.mitebex.apex.model.messaging.MessageDomainPredicateImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.List;

import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class MessageDomainDAOImpl extends HibernateDaoSupport implements MessageDomainDAO {

    /** The message domain DAO log. */
    private LogProxy logProxy = new LogProxy(getClass());

    private static final String QUERY_FROM;
    private static final String QUERY_WHERE_ORG;
    private static final String QUERY_ORDER_BY;
    /**
     * Used by getMessageDomainByName with positional parameter 0 as the organization and 1 as the
     * name.
     */
    private static final String QUERY_MSG_DMNS_BY_MSG_DMN_ORG;

    /**
     * Run without parameters by getAllMessageDomains.
     */
    private static final String QUERY_ALL_MSG_DMN;

    /**
     * Takes one positional parameter, the organization.
     */
    private static final String QUERY_ORG_MSG_DMN;

    /**
     * Takes one positional parameter, the event domain.
     */
    private static final String QUERY_EV_DMN_MSG_DMN;

    /** The QUERY msg dmn role. */
    private static final String QUERY_MSG_DMN_ROLE;

    /** The QUERY pred FROM. */
    private static final String QUERY_PRED_FROM;

    /** The QUERY pred where org. */
    private static final String QUERY_PRED_WHERE_ORG;

    /** The QUERY predicate by org. */
    private static final String QUERY_PRED_BY_ORG;

    /** The query counting scenarios with predicate. */
    private static final String QUERY_ALL_SCENS_WITH_PRED;

    /** The query msg dmn with ev dmn predicate. */
    private static final String QUERY_MSG_DMN_WITH_EV_DMN_PRED;

    /** Query parameter names and the role name. */
    private static final String[] STRINGS;

    // Queries and names are stored XOR-masked and unmasked at class load.
    static {
        // Java requires each static final field to be assigned exactly once here, before any
        // method can read it; the order is free because no decode call depends on another field.
        QUERY_ALL_MSG_DMN = decode("");
        QUERY_MSG_DMN_ROLE = decode("");
        QUERY_EV_DMN_MSG_DMN = decode("");
        QUERY_MSG_DMNS_BY_MSG_DMN_ORG = decode("");
        QUERY_ORDER_BY = decode("");
        QUERY_MSG_DMN_WITH_EV_DMN_PRED = decode("");
        QUERY_FROM = decode("");
        QUERY_PRED_BY_ORG = decode("");
        QUERY_ORG_MSG_DMN = decode("");
        QUERY_PRED_WHERE_ORG = decode("");
        QUERY_PRED_FROM = decode("");
        QUERY_WHERE_ORG = decode("");
        QUERY_ALL_SCENS_WITH_PRED = decode("");
        // Index 0 names the predicate parameter in getMessageDomainsWithEventPredicate, 1 the
        // predicate parameter in isMessageDomainPredicateInUse, 2 the role checked in
        // getMessageDomainsByPerson, and 3 the parameter list for administrative groups.
        final String[] strings = new String[4];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        STRINGS = strings;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so the key sequence
     * repeats every five characters; for example index 7 gives 7 % 5 = 2 and key 51. XOR is its
     * own inverse, so running the result through decode again returns the input.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    @Override
    public MessageDomain attachMessageDomain(final MessageDomain domain) {
        // A null domain is rejected with an exception rather than returning null.
        MessageDomain result = null;
        if (domain == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(this.logProxy.logString(
                    LogMessages.INVALID_MSG_DOMAIN));
        } else {
            try {
                this.getHibernateTemplate().saveOrUpdate(domain);
                result = domain;
            } catch (final DataAccessException e) {
                // A failed saveOrUpdate falls back to merge, which copies the state onto the
                // instance the session manages and returns that instance. It may not be the
                // argument, so callers must keep the return value.
                final MessageDomain dom_copy = (MessageDomain) this.getHibernateTemplate().merge(domain);
                result = dom_copy;
            } catch (final NonUniqueObjectException e) {
                final MessageDomain dom_copy2 = (MessageDomain) this.getHibernateTemplate().merge(domain);
                result = dom_copy2;
            }
        }
        return result;
    }

    @Override
    public void deleteMessageDomain(final MessageDomain domain) {
        if (domain == null) {
            throw new TelviRoInvalidArgumentException(this.logProxy
                    .logString(LogMessages.INVALID_GROUP_REMOVE));
        }
        // Requires a non-null event domain. The domain is unlinked and flagged deleted, not
        // removed, so its row stays, and the flush in persistMessageDomain writes both changes.
        domain.getEventDomain().removeMessageDomain(domain);
        domain.setIsDeleted(true);
        this.persistMessageDomain(domain);

    }

    /**
     * Returns all message domains.
     */
    @Override
    public List<MessageDomain> getAllMessageDomains() {
        final List<MessageDomain> result = this.getHibernateTemplate().find(QUERY_ALL_MSG_DMN);
        return result;
    }

    @Override
    public List<MessageDomain> getMessageDomainsByOrganization(final Organization organization) {
        return this.getHibernateTemplate().find(QUERY_ORG_MSG_DMN, organization);
    }

    @Override
    public List<MessageDomain> getMessageDomainsByEventDomain(final EventDomain domain) {
        return this.getHibernateTemplate().find(QUERY_EV_DMN_MSG_DMN, domain);
    }


    @Override
    public List<MessageDomain> getMessageDomainsByPerson(final Person person) {
        // A person with this role sees every message domain of their organization; anyone else
        // sees only domains tied to the groups they administer. A null person fails here.
        if (person.hasRole(STRINGS[2])) {
            return this.getMessageDomainsByOrganization(person.getOrganization());
        } else {

            // restrict to the person's administrative groups
            final Query query = this.getSession().createQuery(QUERY_MSG_DMN_ROLE);
            // Binds the whole collection to one named list parameter, as an IN clause needs.
            query.setParameterList(STRINGS[3], person.getAdminAdministrativeGroups());
            return query.list();
        }
    }

    @Override
    public MessageDomain getMessageDomainById(final long ID) {
        // Hibernate get returns null when no row has this id; the long is boxed because
        // identifiers are objects.
        return (MessageDomain) this.getHibernateTemplate().get(MessageDomainImpl.class, Long.valueOf(ID));
    }

    @Override
    public MessageDomain getMessageDomainByName(final Organization org, final String name) {
        MessageDomain result = null;

        if ((org != null) && (name != null)) {
            final Session session = this.getSession();

            final Query query = session.createQuery(QUERY_MSG_DMNS_BY_MSG_DMN_ORG);
            // Positions 0 and 1 must match the placeholder order in the query string.
            query.setEntity(0, org);
            query.setParameter(1, name);
            final List<MessageDomain> rslts = query.list();

            // No match yields null and one match yields it; more than one throws, so names are
            // treated as unique within an organization.
            if (rslts.size() == 0) {
                result = null;
            } else if (rslts.size() == 1) {
                result = rslts.get(0);
            } else {
                throw new TelviRoInvalidDataException(this.logProxy.logString(
                        LogMessages.TOO_MANY_DATA));
            }
        } else {
            // A missing organization or name is an error, not an empty result.
            throw new TelviRoInvalidDataException(this.logProxy.logString(
                    LogMessages.INVALID_ORG_DOM));
        }
        return result;
    }


    @Override
    public boolean isMessageDomainPredicateInUse(final MessageDomainPredicate predicate) {
        // A null predicate answers false without running a query.
        if (predicate == null) { return false; }

        final Query query = this.getSession().createQuery(QUERY_ALL_SCENS_WITH_PRED);

        query.setEntity(STRINGS[1], predicate);

        final Long count = (Long) query.uniqueResult();

        // The count query returns a Long; null or 0 means unused, while e.g. 3 matching scenarios
        // gives true.
        if ((count == null) || (count.longValue() == 0)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Collection<Predicate> getPredicatesByOrganization(final Organization organization) {
        // Unlike the other finders, a null organization throws before querying.
        if (organization == null) { throw new TelviRoInvalidDataException(this.logProxy
                .logString(LogMessages.INVALID_ORG)); }
        return this.getHibernateTemplate().find(QUERY_PRED_BY_ORG, organization);
    }

    @Override
    public MessageDomainPredicate getPredicateById(final long ID) {
        // Loads through the concrete class, which is what Hibernate has mapped.
        return (MessageDomainPredicate) this.getHibernateTemplate().get(MessageDomainPredicateImpl.class,
                Long.valueOf(ID));
    }

    @Override
    public void persistMessageDomain(final MessageDomain domain) {
        if (domain == null) { throw new TelviRoInvalidDataException(this.logProxy
                .logString(LogMessages.INVALID_MSG_DOMAIN)); }
        // Only checks the domain for null and does not save it; the flush writes whatever the
        // session already tracks. The clear then detaches every loaded entity, so later changes to
        // them are not tracked.
        this.getHibernateTemplate().flush();
        this.getHibernateTemplate().clear();
    }


    /**
     * @return the logProxy
     */
    private LogProxy getLogProxy() {
        return this.logProxy;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.MessageDomainDAO#getMessageDomainsWithEventPredicate
     * (com.mitebex.apex.model.Predicate)
     */
    @Override
    public List<MessageDomain> getMessageDomainsWithEventPredicate(final Predicate p) {
        // The predicate is bound by the name in STRINGS[0] and not checked for null.
        final Query query = this.getSession().createQuery(QUERY_MSG_DMN_WITH_EV_DMN_PRED);
        query.setParameter(STRINGS[0], p);
        return query.list();

    }

    @Override
    public void saveOrUpdateMessageDomain(final MessageDomain messageDomain) {
        // Calls saveOrUpdate directly, with no null check and no merge fallback, so failures
        // propagate to the caller.
        this.getHibernateTemplate().saveOrUpdate(messageDomain);
    }
}
