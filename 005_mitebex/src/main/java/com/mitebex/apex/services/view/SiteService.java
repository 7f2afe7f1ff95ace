/*
 * Declares the site operations for the view layer. Sites are created for an organization and found
 * by id, by name or external key within an organization, or by cluster. Sites are saved or deleted
 * by entity or by id, and holidays are read, listed as available and stored per site. Only
 * signatures are fixed here, so implementations decide what a lookup returns when nothing matches.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

@SuppressWarnings("JavaDoc")
public interface SiteService {
    
    Site createSite(Organization tenant);

    Site getSite(long id);

    Collection<Long> getAllSiteIDsInOrg(long orgId);

    SortedSet<Site> getSitesForCluster(Cluster cluster);

    /**
     * The requested id arrives as an unparsed String next to the sorted candidate set, and the
     * result is a single Site.
     */
    Site selectSiteWithId(String requestedSiteIdEntry, TreeSet<Site> sites);
    
    Site getSiteByOrgName(long orgId, String name);

    List<Holiday> getSiteHolidays(Site site);

    Collection<Holiday> getAllAvailableSiteHolidays(Site site);

    void saveOrUpdateSite(Site site);

    boolean isDefaultSite(Site site);

    /**
     * The return type is a map of raw Lists, so callers must cast each element they read from it.
     */
    Map<String, List> saveOrUpdateSiteHoliday(long id, TreeSet<Holiday> holidays);

    void deleteSite(Site site);

    void deleteSite(long id);

    void addSiteHoliday(SiteHoliday siteHoliday, String organizationName);

    /**
     * Both organization ids are boxed Longs, so either can be null at the type level, unlike the
     * primitive ids used elsewhere here.
     */
    boolean checkIfSiteNameExists(String name, Long orgId, Long orgIdFromSession);

    Site getSiteByExternalKey(long orgId, String externalKey);
}
