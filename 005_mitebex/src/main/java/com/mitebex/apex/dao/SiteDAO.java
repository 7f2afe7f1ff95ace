/*
 * Declares storage access for sites and their holidays. Sites are found by id, by organization id
 * and name or external key, by cluster, or as the default site. Sites are saved, merged or
 * deleted. Holidays are read for a site, added or removed one SiteHoliday at a time, or added in
 * bulk for an organization given by name.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;

import java.util.Collection;
import java.util.List;

public interface SiteDAO {

    public Site getSite(long id);

    public Collection<Long> getAllSiteIDsInOrg(long id);

    public Site getSiteByOrgName(long id, String name);

    public Site getDefaultSite();

    public List<Site> getSitesForCluster(Cluster cluster);

    public void deleteSite(Site site);

    public void saveOrUpdate(Site detachedSite);

    /**
     * Takes the site by name and the change to its holidays as separate added and removed
     * collections.
     */
    public void saveOrUpdateSite(String name, Collection<Holiday> addedHolidays, Collection<Holiday> removedHolidays);

    public List<Holiday> getSiteHolidays(Site site);

	public void addSiteHoliday(SiteHoliday siteHoliday, String organizationName);

	public void removeSiteHoliday(SiteHoliday siteHoliday);

	public Collection<Holiday> getAllAvailableSiteHolidays(Site site);


	public void addHolidays(String organizationName, Collection<Holiday> holidays);

	public Site mergeSite(Site site);

    /**
     * siteId and orgId are boxed Long, so the signature accepts null for either.
     */
    public boolean checkIfSiteNameExists(String name, Long siteId, Long orgId);

    public Site getSiteByExternalKey(long id, String externalKey);
}
