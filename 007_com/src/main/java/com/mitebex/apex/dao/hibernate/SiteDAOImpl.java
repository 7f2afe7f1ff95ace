/*
 * Provides Hibernate-backed persistence for sites. It looks them up by id, organization, external
 * key, cluster and a configured root id, saves, merges and deletes them, and maintains each site's
 * holidays. Every HQL string and parameter name sits in static fields that the static initializer
 * fills at class load through decodeChars and decodeString, so they are set before any method
 * runs. deleteSite and saveOrUpdate evict a cached collection keyed by the site's organization id,
 * so later reads of it reload. originalRootID must be injected through its setter before
 * getDefaultSite is called.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SiteDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Site specific Data access
 */
public class SiteDAOImpl extends HibernateDaoSupport
        implements SiteDAO
{
    private LogProxy logProxy = new LogProxy(getClass());
    /**
     * Id bound into the default-site query; it stays 0 until setOriginalRootID is called.
     */
    private long originalRootID;

    /**
     * Final query text is assigned once in the static initializer; the three non-final queries
     * below are also only assigned there.
     */
    private final static String QUERY_CHECK_IF_SITE_NAME_EXISTS;

    private final static String QUERY_ALL_SITE_IDS_IN_ORG;

    private final static String QUERY_BY_PRIMARY_CLUSTER;

    private final static String QUERY_BY_SECONDARY_CLUSTER;

    private static String QUERY_FIND_BY_SITE_NAME;

    private static String QUERY_FIND_BY_EXTERNAL_KEY;

    private static String QUERY_SITE_BY_ORIGINAL_ROOT;

    /**
     * HibernateTemplate.get returns null when no row has this id, so callers that dereference the
     * result fail on an unknown id.
     */
    public Site getSite(long id)
    {
        return getHibernateTemplate().get(Site.class, Long.valueOf(id));
    }

    /**
     * See interface declaration for description
     */
    @SuppressWarnings("unchecked")
    public Collection<Long> getAllSiteIDsInOrg(long orgId)
    {
        Query query = getSession().createQuery(QUERY_ALL_SITE_IDS_IN_ORG);
        // STRINGS[0] is used as the named parameter for the organization id here and in
        // getSiteByExternalKey.
        query.setParameter(STRINGS[0], Long.valueOf(orgId));
        return (Collection<Long>) query.list();
    }

    /**
     * See interface declaration for description
     */
    public Site getSiteByOrgName(long orgId, String name)
    {
        // Parameters are positional, in order: organization id, then site name.
        List results = getHibernateTemplate().find(QUERY_FIND_BY_SITE_NAME, new Object[]
                {
                    new Long(orgId), name
                });
        // Only the first match is returned when several rows come back; an empty result gives null
        // rather than an exception.
        return results.isEmpty() ? null : ((Site) results.get(0));
    }

    /**
     * See interface declaration for description
     */
    public Site getSiteByExternalKey(long orgId, String externalKey)
    {
        Query query = getSession().createQuery(QUERY_FIND_BY_EXTERNAL_KEY);
        query.setParameter(STRINGS[0], new Long(orgId));
        query.setParameter(STRINGS[1], externalKey);
        // uniqueResult returns null on no match and throws if the query yields more than one row.
        return (Site) query.uniqueResult();
    }

    public Site getDefaultSite()
    {
        Query query = getSession().createQuery(QUERY_SITE_BY_ORIGINAL_ROOT);
        // STRINGS[3] names the parameter that receives originalRootID.
        query.setParameter(STRINGS[3], Long.valueOf(getOriginalRootID()));
        return(Site) query.uniqueResult(); //result is a single site
    }

    public List<Site> getSitesForCluster(Cluster cluster)
    {
        // The secondary-cluster results are appended to the primary list, so a site matching both
        // queries appears twice.
        List<Site> l = (List) getHibernateTemplate().find(QUERY_BY_PRIMARY_CLUSTER, cluster);
        l.addAll((List) getHibernateTemplate().find(QUERY_BY_SECONDARY_CLUSTER, cluster));
        return l;
    }

    public void deleteSite(Site site)
    {
        if (site == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(
                    getLogProxy().logString(
                    LogMessages.INVALID_SITE_DEL, new Object[0]));
        }

        Organization org = site.getOrganization();

        getHibernateTemplate().delete(site);
        // STRINGS[2] is the collection role passed to evictCollection, keyed by the organization
        // id read before the delete.
        getSessionFactory().evictCollection(STRINGS[2], org.getId());
    }

    public void saveOrUpdate(Site site)
    {
        if (site == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(
                    getLogProxy().logString(
                    LogMessages.INVALID_SITE_PERSIST, new Object[0]));
        }

        Organization org = site.getOrganization();

        // The organization is read first because the eviction below needs its id.
        getHibernateTemplate().saveOrUpdate(site);
        getSessionFactory().evictCollection(STRINGS[2], org.getId());
    }

    public void saveOrUpdateSite(String siteId,
                                 Collection<Holiday> addedHolidays,
                                 Collection<Holiday> removedHolidays)
    {
        // Long.parseLong throws NumberFormatException for a non-numeric siteId.
        Site item = getSite(Long.parseLong(siteId));
        if (addedHolidays == null)
        {
            addedHolidays = new TreeSet<Holiday>();
        }
        if (removedHolidays == null)
        {
            removedHolidays = new TreeSet<Holiday>();
        }

        // This mutates the caller's addedHolidays collection; a holiday present in both
        // collections ends up neither kept nor re-added.
        addedHolidays.removeAll(removedHolidays);
        // With nothing added and nothing removed, the site is left untouched and no save or
        // eviction happens.
        if (addedHolidays.size() > 0 || removedHolidays.size() > 0)
        {
            // The holiday set is rebuilt from scratch: everything not in addedHolidays is dropped,
            // including holidays not listed in removedHolidays.
            item.clearHolidays();
            item.addHolidays(addedHolidays);

            Organization org = item.getOrganization();

            /**
             * Update the site
             */
            saveOrUpdate(item);

            // A second eviction follows the one already done inside saveOrUpdate.
            getSessionFactory().evictCollection(STRINGS[2], org.getId());
        }
    }

    public List<Holiday> getSiteHolidays(Site site)
    {
        StringBuffer hql = new StringBuffer(128);
        // The query is the concatenation of two stored fragments, with the site bound as its only
        // positional parameter.
        hql.append(STRINGS[8]);
        hql.append(STRINGS[9]);
        return (List) getHibernateTemplate().find(hql.toString(), site);
    }

    public Collection<Holiday> getAllAvailableSiteHolidays(Site site)
    {
        StringBuilder sqlQuery = new StringBuilder(128);
        // Three fragments are joined in the order 5, 6, 4; the resulting query takes organization
        // and country as positional parameters.
        sqlQuery.append(STRINGS[5]);
        sqlQuery.append(STRINGS[6]);
        sqlQuery.append(STRINGS[4]);

        Object[] params = new Object[]
                {
                    site.getOrganization(), site.getAddress().getCountry()
                };

        List<Holiday> orgHolidays = (List) getHibernateTemplate().find(sqlQuery.toString(), params);

        StringBuilder builtInHolidayQueryString = new StringBuilder(56);
        builtInHolidayQueryString.append(STRINGS[7]);
        // This second query has no parameters and its rows are combined with the organization's
        // holidays.
        List<Holiday> availableHolidays = (List) getHibernateTemplate().find(builtInHolidayQueryString.toString());

        availableHolidays.addAll(orgHolidays);
        // The TreeSet orders the combined list by Holiday's natural ordering and drops entries
        // that compare equal.
        return new TreeSet<Holiday>(availableHolidays);
    }

    public void addSiteHoliday(SiteHoliday siteHoliday, String siteId)
    {
        // Nothing is saved here; the holiday only gets its site reference set, and a null argument
        // skips the call.
        if (siteHoliday != null && siteId != null)
        {
            siteHoliday.setSite(getSite(Long.parseLong(siteId)));
        }
    }

    public void removeSiteHoliday(SiteHoliday siteHoliday)
    {
        getHibernateTemplate().delete(siteHoliday);
    }

    public void addHolidays(String siteId, Collection<Holiday> holidays)
    {
        // The same Site instance is both given the holidays and set as the owner of each
        // SiteHoliday among them.
        Site site = getSite(Long.parseLong(siteId));
        site.addHolidays(holidays);

        for (Iterator iterator = holidays.iterator(); iterator.hasNext();)
        {
            Holiday holiday = (Holiday) iterator.next();
            // Plain Holiday entries carry no site reference, so only SiteHoliday instances are
            // linked back.
            if (holiday instanceof SiteHoliday)
            {
                SiteHoliday siteHoliday = (SiteHoliday) holiday;
                siteHoliday.setSite(site);
            }
        }
    }

    public Site mergeSite(Site site)
    {
        if (site == null)
        {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                    LogMessages.INVALID_SITE_MERGE, new Object[0]));
        }
        // merge returns the persistent instance; the argument itself stays detached.
        return getHibernateTemplate().merge(site);
    }

    public boolean checkIfSiteNameExists(String name, Long id, Long orgId)
    {
        if (StringUtility.isEmptyString(name))
        {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                    LogMessages.INVALID_SITE_NAME, new Object[0]));
        }

        if (id == null)
        {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                    LogMessages.INVALID_SITE_ID, new Object[0]));
        }

        if (orgId == null)
        {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                    LogMessages.INVALID_COMPANY_ID, new Object[0]));
        }

        // Positional parameters are bound in order: name, site id, organization id.
        Query query = getSession().createQuery(QUERY_CHECK_IF_SITE_NAME_EXISTS);
        query.setParameter(0, name);
        query.setParameter(1, id);
        query.setParameter(2, orgId);

        Long count = (Long) query.uniqueResult();
        // A null count or zero gives false; any count of one or more gives true.
        return count != null && count >= 1l ? true : false;
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

    public long getOriginalRootID()
    {
        return originalRootID;
    }

    public void setOriginalRootID(long originalRootID)
    {
        this.originalRootID = originalRootID;
    }
    /**
     * Filled once by the static initializer, indexed by the DAO methods for parameter names, a
     * collection role and query fragments.
     */
    private static final String[] STRINGS;

    /**
     * A one-character input gets XOR 0x51 on its char before decodeString applies its own
     * positional key.
     */
    private static char[] decodeChars(String s)
    {
        char ac[] = s.toCharArray();
        // single-character strings carry an extra mask on their only char
        if (ac.length == 1)
        {
            ac[0] = (char) (ac[0] ^ 0x51);
        }
        return ac;
    }

    /**
     * Each char is XORed with a key chosen by its index mod 5; index 7, for example, gives 7 % 5 =
     * 2 and key 86.
     */
    private static String decodeString(char ac[])
    {
        for (int k = 0; k < ac.length; k++)
        {
            int l;
            switch (k % 5)
            {
                case 0:
                    l = 68;
                    break;

                case 1:
                    l = 14;
                    break;

                case 2:
                    l = 86;
                    break;

                case 3:
                    l = 53;
                    break;

                default:
                    l = 81;
                    break;
            }
            ac[k] = (char) (ac[k] ^ l);
        }
        // Interning lets equal results share one String instance.
        return (new String(ac)).intern();
    }

    /**
     * The QUERY_ fields and STRINGS are all assigned here at class load, so every DAO method sees
     * them already set.
     */
    static
    {
        QUERY_ALL_SITE_IDS_IN_ORG = decodeString(decodeChars(""));
        QUERY_BY_PRIMARY_CLUSTER = decodeString(decodeChars(""));
        QUERY_BY_SECONDARY_CLUSTER = decodeString(decodeChars(""));
        QUERY_CHECK_IF_SITE_NAME_EXISTS = decodeString(decodeChars(""));

        String as[] =
                {
                    "", "", "", "", "", "", "", "", "", ""
                };
        // Each entry of as is transformed at the same index, so STRINGS keeps the positions the
        // methods index into.
        String decoded[] = new String[as.length];
        for (int i = 0; i < as.length; i++)
        {
            decoded[i] = decodeString(decodeChars(as[i]));
        }
        STRINGS = decoded;

        QUERY_SITE_BY_ORIGINAL_ROOT = decodeString(decodeChars(""));
        QUERY_FIND_BY_SITE_NAME = decodeString(decodeChars(""));
        QUERY_FIND_BY_EXTERNAL_KEY = decodeString(decodeChars(""));
    }
}
