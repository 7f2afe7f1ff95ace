/*
 * Hibernate DAO for Site entities: lookups by id, name, external key, cluster, geocode and the
 * site of a configured root person, plus save, merge and delete. saveOrUpdate and deleteSite(Site)
 * evict the Organization.sites collection cache for the site's organization, so later loads of an
 * organization's sites read fresh data. The holiday methods combine stored SiteHoliday,
 * CustomHoliday and StandardHoliday rows and attach holidays to a site. originalRootID is injected
 * through its setter and read only by getDefaultSite. findSitesNotMatchingExternalKeys uses
 * splitList to bind large key lists in batches.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SiteDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.SiteStatus;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

@SuppressWarnings({
	"unchecked"
})
public class SiteDAOImpl extends HibernateDaoSupport
	implements SiteDAO {

	/* Logging Proxy */
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	// Stays 0 until setOriginalRootID is called; getDefaultSite uses it as the person id.
	private long originalRootID;
	
    /** 
     *	The HQL query for checking is site name already exists or not
     */    
    private final static String QUERY_CHECK_IF_SITE_NAME_EXISTS = 
        " select count(site) " +
        " from com.mitebex.apex.model.location.Site as site " +
        " where lower(site.name) = lower(?) " +
        " and site.id != ? " +        
        " and site.organization.id = ? ";

    /**
     * Query for returning all the IDs for the existing sites of an organization
     */
    private final static String QUERY_ALL_SITE_IDS_IN_ORG = 
        " select site.id " + 
        " from com.mitebex.apex.model.location.Site site " + 
        " where site.organization.id = :orgId ";
    
    // Compared by entity; used together with the secondary-cluster query in getSitesForCluster.
    private final static String QUERY_BY_PRIMARY_CLUSTER =
        "from com.mitebex.apex.model.location.Site site where site.primaryCluster = ?";

    private final static String QUERY_BY_SECONDARY_CLUSTER =
        "from com.mitebex.apex.model.location.Site site where site.secondaryCluster = ?";

    /**
     * The site by the original root
     */
    private static String QUERY_SITE_BY_ORIGINAL_ROOT = 
        "select distinct site from com.mitebex.apex.model.location.Site as site, " +
        "com.mitebex.apex.model.PersonImpl person where person.id=:originalRootID " +
        "and person.currentSite = site";    

    /**
     * Find a site by the site name
     */
    private static String QUERY_FIND_BY_SITE_NAME =
        " select site " +
        "  from com.mitebex.apex.model.location.Site as site, " +
        "        com.mitebex.apex.model.location.Organization as org " +
        " where site.organization = org " +
        "    and org.id = ? " +
        "   and site.name = ?";

    /**
     * Find site IDs by the site names
     */
    private static String QUERY_FIND_BY_SITE_NAMES =
        " select site.id " +
        "  from com.mitebex.apex.model.location.Site as site, " +
        "        com.mitebex.apex.model.location.Organization as org " +
        " where site.organization = org " +
        "    and org.id = :orgId " +
        "   and site.name in (:names)";

    /**
     * Find a site by the site ExternalKey
     */
    private static String QUERY_FIND_BY_EXTERNAL_KEY =
        " select site " +
        "  from com.mitebex.apex.model.location.Site as site, " +
        "        com.mitebex.apex.model.location.Organization as org " +
        " where site.organization = org " +
        "    and org.id = :orgId " +
        "   and site.externalKey = :externalKey";
    
    // Matches only ACTIVE sites of the organization that have both latitude and longitude set.
    private static String QUERY_FIND_BY_SITES_WITH_GEOCODE =
        " select site " +
        "  from com.mitebex.apex.model.location.Site as site " +
        "  where site.organization.id = :orgId " +
        "    and site.latitude is not null " +
        "   and site.longitude is not null " +
        "   and site.status = :status";
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#getSite(long)
     */
    @Override
    public Site getSite(long siteId)
    {
    	// HibernateTemplate.get returns null when no site has this id.
    	return (Site)getHibernateTemplate().get(Site.class, siteId);
    }
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#getAllSiteIDsInOrg(long)
     */
    @Override
    public Collection<Long> getAllSiteIDsInOrg(long orgId)
    {
        Query q = getSession().createQuery(QUERY_ALL_SITE_IDS_IN_ORG);
        
        q.setParameter("orgId", orgId);

        return q.list();
    }

    /**
     * @see com.mitebex.apex.dao.SiteDAO#getSiteByOrgName(long, java.lang.String)
     */
    @Override
    public Site getSiteByOrgName(long orgId, String name) {
        // Unlike the existence check, this name match is exact and case-sensitive; if several
        // sites match, the first returned is used, and none gives null.
        List<Site> l = getHibernateTemplate().find(QUERY_FIND_BY_SITE_NAME, new Object[] {
            new Long(orgId), name});
        
        if (l.isEmpty())
            return null;
        else
            return l.get(0);
    }

    /**
     * Returns the IDs of the organization's sites with the given names.
     */
    public List<Long> getSitesByNames(long orgId, List<String> names) {
        List<Long> siteIds = new ArrayList<Long>();

        // An empty names list returns an empty result without building a query with an empty IN
        // list.
        if (!names.isEmpty()) {
            final Query query = getSession().createQuery(QUERY_FIND_BY_SITE_NAMES);
            query.setParameter("orgId", orgId);
            query.setParameterList("names", names);
            
            @SuppressWarnings("rawtypes")
			final List queryResult = query.list();
            if(queryResult != null){
                siteIds.addAll(queryResult);
            }
        }
        return siteIds;
    }

    /**
     * @see com.mitebex.apex.dao.SiteDAO#getSiteByExternalKey(long, java.lang.String)
     */
    @Override
    public Site getSiteByExternalKey(long orgId, String referenceKey) {
        Query q = getSession()
            .createQuery(QUERY_FIND_BY_EXTERNAL_KEY);
        q.setParameter("orgId", new Long(orgId));
        q.setParameter("externalKey", referenceKey);

        // uniqueResult gives null when no site matches and throws if more than one site in the
        // organization shares the key.
        Site site = (Site) q.uniqueResult();
        
        return site;
    }
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#getDefaultSite()
     */
    @Override
    public Site getDefaultSite()
    {

    	// Finds the person with originalRootID and returns that person's current site, or null if
    	// there is none.
    	Query query = getSession().createQuery(QUERY_SITE_BY_ORIGINAL_ROOT);
        query.setParameter("originalRootID", getOriginalRootID());
        
        return (Site)query.uniqueResult();         
    }
    
    /**
     * Returns the sites that have the cluster as primary or secondary cluster.
     * @see com.mitebex.apex.dao.SiteDAO#getSitesForCluster(Cluster)
     */
    @Override
    public List<Site> getSitesForCluster(final Cluster aCluster)
    {
        // Primary matches come first, then secondary ones; a site with this cluster in both roles
        // appears twice.
        final List<Site> allSitesForCluster = (List<Site>) getHibernateTemplate().find(QUERY_BY_PRIMARY_CLUSTER, aCluster);
        allSitesForCluster.addAll((List<Site>)getHibernateTemplate().find(QUERY_BY_SECONDARY_CLUSTER, aCluster));
        
        return allSitesForCluster;
    }
    
    /**
     * Delete the site
     * @see com.mitebex.apex.dao.SiteDAO#deleteSite(com.mitebex.apex.model.location.Site)
     */
    @Override
    public void deleteSite(Site site) {

        if (site == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SITE_DEL));
        }

        // The organization is read before the delete so its id is still available for the cache
        // eviction afterwards.
        Organization org = site.getOrganization();
        getHibernateTemplate().delete(site);
        getSessionFactory().evictCollection(
            "com.mitebex.apex.model.location.Organization.sites",
            org.getId());
    }    
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#saveOrUpdate(com.mitebex.apex.model.location.Site)
     */
    @Override
    public void saveOrUpdate(Site site) {
        if (site == null) {
        	// Unable to update site that is null.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SITE_PERSIST));
        }

        Organization org = site.getOrganization();
        getHibernateTemplate().saveOrUpdate(site);
        getSessionFactory().evictCollection(
            "com.mitebex.apex.model.location.Organization.sites",
            org.getId());
    }

    /**
     * @see com.mitebex.apex.dao.SiteDAO#saveOrUpdateSite(String, Collection, Collection)
     */
    @Override
    public void saveOrUpdateSite(String siteIdStr, Collection<Holiday> holidaysToBeAdded, Collection<Holiday> holidaysTobeRemoved)
    {
        // Long.parseLong throws NumberFormatException for a non-numeric id string.
        Site site = getSite(Long.parseLong(siteIdStr));
        if (holidaysToBeAdded == null)
            holidaysToBeAdded = new TreeSet<Holiday>();
        if (holidaysTobeRemoved == null)
            holidaysTobeRemoved = new TreeSet<Holiday>();
            
        // Mutates the caller's add collection when it is not null. Holidays present in both
        // collections are dropped: adding {A, B} and removing {B} replaces the site's holidays
        // with {A}. If nothing is left to add, the site's current holidays remain unchanged.
        holidaysToBeAdded.removeAll(holidaysTobeRemoved);
              
        //If there are no holidays left to add just return
        if (holidaysToBeAdded.size() > 0)
        {
            //replace the site's holidays
            site.clearHolidays();
            site.addHolidays(holidaysToBeAdded);
            
            // Update the site itself.
            Organization org = site.getOrganization();
            saveOrUpdate(site);
            getSessionFactory().evictCollection(
                "com.mitebex.apex.model.location.Organization.sites",
                org.getId());   
        }

    }
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#getSiteHolidays(Site)
     */
    @Override
    public List<Holiday> getSiteHolidays(Site site)
    {
        java.lang.StringBuffer HQLBuffer = new java.lang.StringBuffer(128);
        HQLBuffer.append("from com.mitebex.apex.model.time.SiteHoliday ");
        HQLBuffer.append("where site = ?");
        
            
        // Selects SiteHoliday rows linked to this site.
        List<Holiday> holidays = getHibernateTemplate().find(HQLBuffer.toString(),
                                                                     site);
                                                                     
        return holidays;        
    }    
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#getAllAvailableSiteHolidays(Site)
     */
    @Override
    public Collection<Holiday> getAllAvailableSiteHolidays(Site site)
    {
        Collection<Holiday> stdHolidays;
        Collection<Holiday> customHolidays;
        
        java.lang.StringBuilder buf = new StringBuilder(128);
        buf.append("FROM com.mitebex.apex.model.time.CustomHoliday as holiday ");
        buf.append("WHERE holiday.organization = ? ");
        buf.append("AND holiday.country = ?");
        Object values[] = { site.getOrganization(),  
                            site.getAddress().getCountry()};
        
        // Custom holidays are limited to the site's organization and the country of its address.
        customHolidays = getHibernateTemplate().find(buf.toString(), values);         
        
        buf = new StringBuilder(56);
        buf.append("from com.mitebex.apex.model.time.StandardHoliday");
        stdHolidays = getHibernateTemplate().find(buf.toString());  
        
        // Appends the custom holidays to the standard list, then the TreeSet sorts the merged set
        // and removes duplicates according to Holiday's ordering.
        List<Holiday> l = (List<Holiday>)stdHolidays;
        l.addAll((Collection<Holiday>) customHolidays);
        stdHolidays = l;
        
        
        Collection<Holiday> mergedList = new TreeSet<Holiday>(stdHolidays);
        
        return mergedList;        
    }      
    
    @Override
    public void addSiteHoliday(SiteHoliday siteHoliday, String siteIdStr)
    {
        // Only links the holiday to the site; nothing is saved here, and a null argument makes it
        // do nothing.
        if (siteHoliday != null && siteIdStr != null ) {
            Site site = getSite(Long.parseLong(siteIdStr));
            siteHoliday.setSite(site);
        }
    }

    @Override
    public void removeSiteHoliday(SiteHoliday siteHoliday)
    {
        getHibernateTemplate().delete(siteHoliday);
    }
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#addHolidays(String, Collection)
     */
    @Override
    public void addHolidays(String siteIdStr, Collection<Holiday> holidays)
    {
        Site site = getSite(Long.parseLong(siteIdStr));
        site.addHolidays(holidays);
        
        // After adding the holidays to the site, it sets the back-reference on each SiteHoliday so
        // both sides of the association agree.
        for (Holiday holiday : holidays) {
            if (holiday instanceof SiteHoliday)
                ((SiteHoliday)holiday).setSite(site);            
        }
        
    }    
    
    /**
     * mergeSite
     * @see com.mitebex.apex.dao.SiteDAO#mergeSite(Site)
     */
    @Override
    public Site mergeSite(Site unmergedSite) {

        if (unmergedSite == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SITE_MERGE));
        }
		// merge returns the managed instance; the argument itself stays detached, so callers must
		// use the return value.
		return (Site)getHibernateTemplate().merge(unmergedSite);
    }
    
    /**
     * @see com.mitebex.apex.dao.SiteDAO#checkIfSiteNameExists
     */
    @Override
    public boolean checkIfSiteNameExists(String siteName, 
        Long siteId, 
        Long companyId){

        // All three arguments are checked before any query runs.
        if (StringUtility.isEmptyString(siteName)) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SITE_NAME));
        }
        if (siteId == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SITE_ID));
        }
        if (companyId == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }
        final Query query = getSession().createQuery(QUERY_CHECK_IF_SITE_NAME_EXISTS);
        query.setParameter(0, siteName);
        query.setParameter(1, siteId);
        query.setParameter(2, companyId);
        
        Long result = (Long)query.uniqueResult();
        
        // True when at least one other site in the same organization already uses the name,
        // ignoring case.
        if (result != null) {
			if(result >= 1){
				return true;
			} 
		} 

        return false;
    }        
    
    /**
     * getLogProxy
     */
     private LogProxy getLogProxy() {
         return logProxy;
     }

    /**
     * getOriginalRootID
     */
	public long getOriginalRootID() {
		return originalRootID;
	}
	
    /**
     * setOriginalRootID
     */
	public void setOriginalRootID(long originalRootID) {
		this.originalRootID = originalRootID;
	}

	
	/**
     * @see com.mitebex.apex.dao.SiteDAO#getSitesWithGeocode(long)
	 */
	@Override
	public List<Site> getSitesWithGeocode(long orgId) {
		final Query query = getSession().createQuery(QUERY_FIND_BY_SITES_WITH_GEOCODE);
        query.setParameter("orgId", orgId);
        query.setParameter("status", SiteStatus.ACTIVE);

        List<Site> results = (List<Site>)query.list();
        return results;
	}

	@Override
    public List<Site> findSitesNotMatchingExternalKeys(long organizationId, List<String> externalKeys) {
        
        // Batches of at most 1000 keys each get their own IN list. For 2500 keys the query gets
        // list_0, list_1 and list_2 with 1000, 1000 and 500 keys, joined with "and", so a site is
        // returned only if its key appears in none of them.
        final List<List<String>> externalKeyBatches = splitList(externalKeys, 1000);
        
        // HQL over the Site entity; sites with a null external key are never returned.
        String sql = "from Site where organization.id = :orgId and externalKey is not null ";
        //If external keys list is empty, the sites with all the external keys will be traversed.
        if (!externalKeys.isEmpty()) {
            sql += " and (";
            for (int i = 0; i < externalKeyBatches.size(); i++) {
        	if (i > 0) {
        	    sql += " and ";
        	}
        	sql += " externalKey not in (:list_" + i + ") ";
            }
            sql += ")";
        }
        
        final Query query = getSession()
                .createQuery(sql);
        query.setLong("orgId", organizationId);
        for (int i = 0; i < externalKeyBatches.size(); i++) {
	    // Each batch is bound to its own parameter name.
	    query.setParameterList("list_" + i, externalKeyBatches.get(i));
        }       
        
        return query.list();
    }
    
    @Override
    public boolean hasPersons(Site site) {
        final String sql = "select count(*) from PersonImpl p where currentSite.id = :siteId";
        final Query query = getSession().createQuery(sql);
        query.setLong("siteId", site.getId());
        // count(*) yields a Long that is unboxed for the comparison.
        final Long count = (Long) query.uniqueResult();
        return count > 0;
    }
    
    @Override
    public boolean deleteSite(long siteId) {
        // An HQL bulk delete runs directly in the database, so unlike deleteSite(Site) it does no
        // cascading and evicts no organization cache; it returns true only if exactly one row was
        // removed.
        int deletedCount = getSession().createQuery(
                "delete from Site where id = :siteId")
                .setParameter("siteId", siteId)
                .executeUpdate();
        return deletedCount == 1;
    }

    /**
     * @param list The list to split.
     * @param maxListSize The maximum size of each sublist. Must be {@code >= 1}.
     * @return The consecutive sublists of the passed-in list, each of size {@code <= maxListSize}.
     */
    private <T> List<List<T>> splitList(final List<T> list, final int maxListSize) {
        // Returns sublist views backed by the input list. An empty input yields an empty result; a
        // size of 5 with maxListSize 2 gives ranges [0,2), [2,4) and [4,5).
        final List<List<T>> splittedList = new ArrayList<List<T>>();
        int itemsRemaining = list.size();
        int start = 0;
        // Each pass takes a full batch or the remainder, so itemsRemaining reaches exactly zero as
        // long as maxListSize is at least 1.
        while (itemsRemaining != 0) {
            final int end;
            if (itemsRemaining >= maxListSize) {
        	end = start + maxListSize;
            } else {
        	end = start + itemsRemaining;        	
            }
            splittedList.add(list.subList(start, end));
            final int sizeOfFinalList = end - start;
            itemsRemaining -= sizeOfFinalList;
            start += sizeOfFinalList;
        }
        return splittedList;
    }
	
}
