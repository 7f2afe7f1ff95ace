/*
 * Creates, reads, deletes and saves sites through SiteDAO. It also reconciles a site's holidays
 * with a chosen holiday set by matching names. New sites are built in memory only and are
 * persisted later by saveOrUpdateSite. The DAOs are injected through setters.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.SiteDAO;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;
import com.mitebex.apex.services.view.SiteService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SiteServiceImpl implements SiteService {

    private LocaleDAO localeDAO = null;
    private SiteDAO siteDAO = null;
    private OrganizationDAO organizationDAO;
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.SiteService#createSite(com.mitebex.apex.model.location.Organization)
     */
    @Override
	public Site createSite(Organization org) {
    	// Returns an unsaved site linked to the organization.
    	Site site = new Site();
    	site.setOrganization(org);        
        return site;
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.SiteService#deleteSite(com.mitebex.apex.model.location.Site)
	 */
	@Override
	public void deleteSite(Site site) {
		// The merged instance returned by the DAO is the one deleted, not the caller's object.
		Site persistedSite = getSiteDAO().mergeSite(site);
		getSiteDAO().deleteSite(persistedSite);
	}

	@Override
	public void deleteSite(long siteId) {
		Site site = getSite(siteId);
		deleteSite(site);
	}

	@Override
	public Site getSite(long siteId) {
		return getSiteDAO().getSite(siteId);
	}
	
	public Collection<Long> getAllSiteIDsInOrg(long orgId) {
        return getSiteDAO().getAllSiteIDsInOrg(orgId);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.view.SiteService#getSitesForCluster(com.mitebex.apex.model.location.Cluster)
     */
    @Override
	public SortedSet<Site> getSitesForCluster(Cluster cluster) {
        List<Site> allSitesForCluster = getSiteDAO().getSitesForCluster(cluster);
        // The TreeSet orders sites by their natural ordering, so Site must be Comparable. Sites
        // that compare as equal collapse into one entry.
        return new TreeSet<Site>(allSitesForCluster);        
    }

	@Override
	public Site selectSiteWithId(String siteId, TreeSet<Site> siteList) {
		Site site;
		
        // A null list gives null. A non-numeric id throws NumberFormatException, but only when the
        // list has at least one site.
        if (siteList == null) {
            return null;
        }

        Iterator iterator = siteList.iterator();
        while (iterator.hasNext()) {
            site = (Site) iterator.next();
            if (site.getId() == Long.parseLong(siteId)) {
                return site;
            }
        }

        return null;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.SiteService#addSiteHoliday(com.mitebex.apex.model.time.SiteHoliday, java.lang.String)
	 */
	@Override
	public void addSiteHoliday(SiteHoliday siteHoliday, String siteIdStr) {
		getSiteDAO().addSiteHoliday(siteHoliday, siteIdStr);
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.SiteService#getAllAvailableSiteHolidays(com.mitebex.apex.model.location.Site)
	 */
	@Override
	public Collection<Holiday> getAllAvailableSiteHolidays(Site site) {
		return getSiteDAO().getAllAvailableSiteHolidays(site);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.SiteService#getSiteHolidays(com.mitebex.apex.model.location.Site)
	 */
	@Override
	public List<Holiday> getSiteHolidays(Site site) {
		return getSiteDAO().getSiteHolidays(site);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.SiteService#saveOrUpdateSite(com.mitebex.apex.model.location.Site)
	 */
	@Override
	public void saveOrUpdateSite(Site site) {
		// The secondary cluster is always cleared before saving, so any value the caller set is
		// discarded.
		site.setSecondaryCluster(null);
		getSiteDAO().saveOrUpdate(site);
	}
	
	@Override
	public boolean isDefaultSite(Site site) {
		// Uses equals against the DAO's default site; when there is no default site, the answer is
		// false.
		Site defaultSite = getSiteDAO().getDefaultSite();
		if (defaultSite != null && defaultSite.equals(site)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Makes the site's holidays match the selected set by name. For example, site {NewYear,
	 * Easter} with selected {Easter, Labour} removes NewYear through the DAO and adds a new
	 * SiteHoliday for Labour. The additions are only attached to the site in memory; this method
	 * does not call saveOrUpdate.
	 */
	public Map<String, List> saveOrUpdateSiteHoliday(long siteId, TreeSet<Holiday> selectedHolidays) {
		Site site = getSite(siteId);
		Map<String, List> unsavedObjects = new HashMap<String, List>();
		
		Collection<SiteHoliday> originalHolidays = site.getSiteHolidays();
		Collection<SiteHoliday> toBeDeleted = new TreeSet<SiteHoliday>();
		// Shared by both passes. It is reset to false after each matched item, so the next item
		// starts unmatched.
		boolean containsHoliday = false;
		
		if (originalHolidays == null || selectedHolidays == null) {
			return null;
		}		
		
		for (SiteHoliday siteHoliday : originalHolidays) {			
			for (Holiday holiday : selectedHolidays) {
				if (siteHoliday.getName().equals(holiday.getName())) {
					containsHoliday = true;
				}
			}
			if (!containsHoliday) {
				toBeDeleted.add(siteHoliday);
			} else {
				containsHoliday = false;
			}
		}

		if (!unsavedObjects.isEmpty()) {
			return unsavedObjects;
		}
		
		// Removals happen after the scan, so originalHolidays is not changed while it is being
		// iterated.
		for(SiteHoliday siteHoliday : toBeDeleted) {
			site.removeHoliday(siteHoliday);
			getSiteDAO().removeSiteHoliday(siteHoliday);
		}
		
		// Second pass: each selected holiday with no site holiday of the same name gets a new
		// SiteHoliday linked back to the site.
		for (Holiday holiday : selectedHolidays) {
			for (SiteHoliday siteHoliday : originalHolidays) {
				if (holiday.getName().equals(siteHoliday.getName())) {
					containsHoliday = true;
				}
			}
			if (!containsHoliday) {
				SiteHoliday newSiteHoliday = new SiteHoliday(holiday);
				newSiteHoliday.setSite(site);
				site.addHoliday(newSiteHoliday);
			} else {
				containsHoliday = false;
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.SiteService#getSiteByOrgName(long, java.lang.String)
	 */
	@Override
	public Site getSiteByOrgName(long orgId, String name) {
		return getSiteDAO().getSiteByOrgName(orgId, name);		
	}

	@Override
	public Site getSiteByExternalKey(long orgId, String referenceKey) {
		return getSiteDAO().getSiteByExternalKey(orgId, referenceKey);
	}

    public void setSiteDAO(SiteDAO dao) {
        this.siteDAO = dao;
    }

    /**
     * 
     * @return SiteDAO
     */
    public SiteDAO getSiteDAO() {
        return this.siteDAO;
    }

	/**
	 * 
	 * @return LocaleDAO
	 */
    public LocaleDAO getLocaleDAO() {
        return this.localeDAO;
    }

    public void setLocaleDAO(LocaleDAO dao) {
        this.localeDAO = dao;
    }

	public OrganizationDAO getOrganizationDAO() {
		return organizationDAO;
	}

	/**
	 * @param organizationDAO the organizationDAO to set
	 */
	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}
	
	@Override
	public boolean checkIfSiteNameExists(String siteName, Long siteId,
			Long companyId) {
		return getSiteDAO().checkIfSiteNameExists(siteName, siteId, companyId);
	}
}
