/*
 * Loads and saves Site entities through Spring's HibernateDaoSupport, using HibernateTemplate
 * calls for simple reads and writes and HQL on the current session for id, key and name lookups.
 * The methods that save or delete a site then evict the organization's cached "sites" collection,
 * so the next read of Organization.sites reloads it. The holiday methods load a site from an id
 * passed as a string. They either replace the site's holidays or link SiteHoliday entries back to
 * it. getDefaultSite relies on originalRootID being set first, since it returns the current site
 * of the person with that id.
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
import java.util.List;
import java.util.TreeSet;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * This DAO is responsible for fetching and persisting
 * Site information.
 */
public class SiteDAOImpl extends HibernateDaoSupport implements SiteDAO 
{   
	private LogProxy logProxy;
    /**
     * Person id that getDefaultSite looks up; it stays 0 until setOriginalRootID is called.
     */
    private long originalRootID;

	public SiteDAOImpl() {
		super();
		// Built with the runtime class; it formats the messages placed in the argument and save
		// exceptions thrown below.
		logProxy = new LogProxy(getClass());
    }
    
	/* Query to check if a site name exists or not.
	 * -Checking for validity of site name is case insensitive.
	 * -Site name is unique for an organization.
	 * */
	private static final String QUERY_CHECK_IF_SITE_NAME_EXISTS = " select count(site) " +
			" from com.mitebex.apex.model.location.Site as site " +
			" where lower(site.name) = lower(?) " +
			" and site.id != ? " +
			" and site.organization.id = ? ";
	
	public Site getSite(long siteId)
    {
         // HibernateTemplate.get returns null when no Site row has this id, so callers must handle
         // a null result.
         return (Site)getHibernateTemplate().get(Site.class, siteId);
    }
    
    public Collection<Long> getAllSiteIDsInOrg(long orgId) {
		// Selects only ids, so the unchecked list from q.list() holds Long values; an organization
		// with no sites gives an empty list.
		final String QUERY_ALL_SITE_IDS_IN_ORG = " select site.id "
		        + " from com.mitebex.apex.model.location.Site site "
		        + " where site.organization.id = :orgId "; 
		
		Query q = this.getSession().createQuery(QUERY_ALL_SITE_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		
		return q.list();
	}

    
    public Site getSiteByOrgName(long orgId, String name) {
        // Binds orgId then name to the two positional markers of QUERY_FIND_BY_SITE_NAME. That
        // query compares site.name without lower(), unlike checkIfSiteNameExists. Only the first
        // row is returned, or null when none match.
        List<Site> l = this.getHibernateTemplate().find(QUERY_FIND_BY_SITE_NAME, new Object[]{ new Long(orgId), name });
        if (l.isEmpty())
            return null;
        else
            return l.get(0);
    }

    public Site getSiteByExternalKey(long orgId, String referenceKey) {
        Query q = this.getSession().createQuery(QUERY_FIND_BY_EXTERNAL_KEY);
        q.setParameter("orgId", new Long(orgId));
        q.setParameter("externalKey", referenceKey);
        // uniqueResult yields null when no site matches and throws when more than one row matches
        // the organization and external key.
        Site site = (Site)q.uniqueResult();
        return site;
    }
	
    /**
     * Joins Site to PersonImpl through person.currentSite, so the result is the current site of
     * the one person whose id is bound.
     */
    private static String QUERY_SITE_BY_ORIGINAL_ROOT = "select distinct site from com.mitebex.apex.model.location.Site as site, com.mitebex.apex.model.PersonImpl person where person.id=:originalRootID and person.currentSite = site";

    public Site getDefaultSite() {
        Query query = this.getSession().createQuery(QUERY_SITE_BY_ORIGINAL_ROOT);
        // With originalRootID never set, this queries person id 0.
        query.setParameter("originalRootID", getOriginalRootID());
        return (Site)query.uniqueResult();    
    }

    public List<Site> getSitesForCluster(Cluster cluster) {
        // Runs two separate queries and appends the secondary-cluster matches to the primary list.
        // A site whose primary and secondary cluster are both this cluster therefore appears
        // twice.
        List<Site> allSitesForCluster = this.getHibernateTemplate().find("from com.mitebex.apex.model.location.Site site where site.primaryCluster = ?", cluster);
        allSitesForCluster.addAll(this.getHibernateTemplate().find("from com.mitebex.apex.model.location.Site site where site.secondaryCluster = ?", cluster));

        return allSitesForCluster;
    }

    public void deleteSite(Site site) {

    	// Rejected before site.getOrganization() is called, so a null site surfaces as a
    	// save/update exception rather than a NullPointerException.
    	if ( site == null ) throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SITE_DEL, new Object[0]));
        // The organization is read before the delete so its id is still available for the cache
        // eviction that follows.
        Organization org = site.getOrganization();
        getHibernateTemplate().delete(site);
        // Evict the collection of sites from the organizations cache
        getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.sites", org.getId());
    }
    
    public void saveOrUpdate(Site site) {

        // Same null guard as deleteSite, with the persist message.
        if ( site == null ) throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SITE_PERSIST, new Object[0]));
        Organization org = site.getOrganization();
        getHibernateTemplate().saveOrUpdate(site);
        // Evict the collection of sites from the organizations cache
        getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.sites", org.getId());
    }
    
    public void saveOrUpdateSite(String siteIdStr, Collection<Holiday> holidaysToBeAdded, Collection<Holiday> holidaysTobeRemoved)
    {
        Site site = getSite(Long.parseLong(siteIdStr));
        // Null arguments become empty sets so the size checks below work. removeAll then changes
        // the caller's own "add" collection.
        if (holidaysToBeAdded == null) holidaysToBeAdded = new TreeSet<Holiday>();
        if (holidaysTobeRemoved == null) holidaysTobeRemoved = new TreeSet<Holiday>();
        // A holiday in both collections is dropped from the additions. For example, add {A, B} and
        // remove {B} leaves {A}.
        holidaysToBeAdded.removeAll(holidaysTobeRemoved);
        // When there is nothing to add or remove, the site is neither changed nor saved.
        if (holidaysToBeAdded.size() > 0 || holidaysTobeRemoved.size() > 0){
            
            // remove all holidays and difference, add them back in
            site.clearHolidays();
            // After clearHolidays the site holds exactly holidaysToBeAdded. For example, a site
            // with {X, Y}, add {A} and remove {X} ends with {A}, and Y goes too.
            site.addHolidays(holidaysToBeAdded);
            
            Organization org = site.getOrganization();
            // saveOrUpdate(Site) already evicts the organization's sites collection, so the
            // eviction below runs a second time.
            saveOrUpdate(site);
            // Evict the collection of sites from the organizations cache
            getSessionFactory().evictCollection("com.mitebex.apex.model.location.Organization.sites", org.getId());
        }    

    }
    /**
     * Retrieves list of all Site Holidays
     */
    public List<Holiday> getSiteHolidays(Site site)
    {
        // Positional HQL that returns the SiteHoliday rows linked to the given site, handed back
        // as a list of Holiday.
        StringBuffer HQLBuffer = new StringBuffer(128);
        HQLBuffer.append("from com.mitebex.apex.model.time.SiteHoliday ");
        HQLBuffer.append("where site = ?");
        
        return getHibernateTemplate().find(HQLBuffer.toString(), site);
        
    }
    /**
     * Retrieves the standard holidays together with the custom holidays
     * of the site's organization and country
     * 
     * @param site 
     * @return set of holidays
     */
    @SuppressWarnings("unchecked")   // this is ok for template cast
    public Collection<Holiday> getAllAvailableSiteHolidays(Site site)
    {
        final StringBuilder buf = new StringBuilder(128);
        buf.append("FROM com.mitebex.apex.model.time.CustomHoliday as holiday ");
        buf.append("WHERE holiday.organization = ? ");
        buf.append("AND holiday.country = ?");
        
        // Bound in order to the two "?" markers: organization first, then country. The site's
        // address must be non-null here.
        final Object[] values =
        {
            site.getOrganization(), site.getAddress().getCountry()
        };
        
        final List customHolidays = getHibernateTemplate().find(buf.toString(), values);
        buf.setLength(0);
        buf.append("from com.mitebex.apex.model.time.StandardHoliday");
        // The same builder is reused after setLength(0) for the unfiltered StandardHoliday query.
        final List stdHolidays = getHibernateTemplate().find(buf.toString());
        // Custom holidays are appended to the standard list. The TreeSet below sorts them by
        // Holiday's natural order and keeps one of any two holidays that compare as equal.
        stdHolidays.addAll(customHolidays);

        // Store all the holidays in a set
        final Collection<Holiday> availableHolidays = new TreeSet<Holiday>(stdHolidays);
        return availableHolidays;
    }
    
    /**
     * Adds a site specific holiday to the specified site
     * 
     * @param siteHoliday the siteHoliday to add
     * @param siteIdStr The site id of the site to which holidays need to be added
     */
    public void addSiteHoliday(SiteHoliday siteHoliday, String siteIdStr)
    {
        // If either argument is null, nothing happens and no error is raised.
        if (siteHoliday != null && siteIdStr != null)
        {
            Site site = getSite(Long.parseLong(siteIdStr));
            // Only sets the holiday's site reference. The holiday is neither saved nor added to
            // the site's holiday collection here.
            siteHoliday.setSite(site);
        }
    }
    
    public void removeSiteHoliday(SiteHoliday siteHoliday)
    {
        getHibernateTemplate().delete(siteHoliday);
    }

	public void addHolidays(String siteIdStr, Collection<Holiday> holidays) {
            Site site = getSite(Long.parseLong(siteIdStr));
            // Every holiday goes into the site's collection. The loop below also back-links the
            // SiteHoliday ones, while other Holiday types are only added.
            site.addHolidays(holidays);

            for ( Holiday holiday : holidays)
            {
                if ( holiday instanceof SiteHoliday )
                {
                    ((SiteHoliday)holiday).setSite(site);
                }
            }
	}

	public Site mergeSite(Site unmergedSite) {
		if ( unmergedSite == null ) throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SITE_MERGE, new Object[0]));
		// merge returns the persistent copy and leaves the argument detached, so callers must use
		// the returned Site.
		return (Site)getHibernateTemplate().merge(unmergedSite);
	}
	

	private static String QUERY_FIND_BY_SITE_NAME = " select site " +
	        "  from com.mitebex.apex.model.location.Site as site," +
	        "        com.mitebex.apex.model.location.Organization as org" +
	        " where site.organization = org" +
	        "    and org.id = ?" +
	        "    and site.name = ?";

    private static String QUERY_FIND_BY_EXTERNAL_KEY = " select site " +
    "  from com.mitebex.apex.model.location.Site as site," +
    "        com.mitebex.apex.model.location.Organization as org" +
    " where site.organization = org" +
    "    and org.id = :orgId" +
    "    and site.externalKey = :externalKey";


	/**
	 * Method to check if site name already exists or not.
	 */
	public boolean checkIfSiteNameExists(String siteName, 
			Long siteId, Long companyId) {
		
		// All three arguments are checked before any query runs; each failure throws with its own
		// message.
		if ( StringUtility.isEmptyString(siteName) ) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(
							LogMessages.INVALID_SITE_NAME, new Object[0]));
		}
		if(siteId == null) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(
							LogMessages.INVALID_SITE_ID, new Object[0]));
		}
		
		if(companyId == null) {
			throw new TelviRoInvalidArgumentException(
					getLogProxy().logString(
							LogMessages.INVALID_COMPANY_ID, new Object[0]));
		}
		Query query = this.getSession().createQuery(QUERY_CHECK_IF_SITE_NAME_EXISTS);
		query.setParameter(0, siteName);
		// siteId is excluded from the count, so a site keeping its own current name does not count
		// as a clash.
		query.setParameter(1, siteId);
		query.setParameter(2, companyId);
		Long result = (Long)query.uniqueResult();
		// A count of 1 or more means another site in the organization has the name, ignoring case.
		// For example, checking "North" for site 5 in organization 7, where site 3 is "north",
		// counts 1 and returns true.
		if(result != null && result >= 1) {
			return true;
		}
		return false;
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}

    public long getOriginalRootID() {
        return originalRootID;
    }

    /**
     * Must be called before getDefaultSite for that method to find the intended person.
     */
    public void setOriginalRootID(long originalRootID) {
        this.originalRootID = originalRootID;
    }
}
