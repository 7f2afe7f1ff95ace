/*
 * Service layer for sites and their holidays, mostly passing work to an injected SiteDAO. It
 * creates unsaved sites and finds sites by id in lists already loaded. It also keeps a site's
 * holidays in step with a chosen set, matching them by name. siteDAO must be set before use;
 * localeDAO and organizationDAO are stored but no method here reads them.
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
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SiteServiceImpl implements SiteService
{
    private LocaleDAO localeDAO = null;
    private SiteDAO siteDAO = null;

    private OrganizationDAO organizationDAO;

    @Override
    public Site createSite(Organization organization)
    {
        Site site = new Site();
        site.setOrganization(organization);
        return site;
    }

    @Override
    public void deleteSite(Site site)
    {
        // The merged, attached instance is what gets deleted, not the argument itself.
        Site attached = getSiteDAO().mergeSite(site);
        getSiteDAO().deleteSite(attached);
    }

    @Override
    public void deleteSite(long id)
    {
        deleteSite(getSite(id));
    }

    @Override
    public Site getSite(long id)
    {
        return getSiteDAO().getSite(id);
    }

    @Override
    public Collection<Long> getAllSiteIDsInOrg(long orgId)
    {
        return getSiteDAO().getAllSiteIDsInOrg(orgId);
    }

    @Override
    public SortedSet<Site> getSitesForCluster(Cluster cluster)
    {
        List<Site> sites = getSiteDAO().getSitesForCluster(cluster);
        // The TreeSet orders sites by their natural ordering, and sites that compare equal
        // collapse into one entry.
        return new TreeSet<Site>(sites);
    }

    @Override
    public Site selectSiteWithId(String id, TreeSet<Site> sites)
    {
        // A null set returns null before the id is parsed. A non-numeric id throws
        // NumberFormatException only once the set has at least one site.
        if (sites == null)
        {
            return null;
        }
        for (Site site : sites)
        {
            if (site.getId() == Long.parseLong(id))
            {
                return site;
            }
        }
        return null;
    }

    @Override
    public void addSiteHoliday(SiteHoliday siteHoliday, String country)
    {
        getSiteDAO().addSiteHoliday(siteHoliday, country);
    }

    @Override
    public Collection<Holiday> getAllAvailableSiteHolidays(Site site)
    {
        return getSiteDAO().getAllAvailableSiteHolidays(site);
    }

    @Override
    public List<Holiday> getSiteHolidays(Site site)
    {
        return getSiteDAO().getSiteHolidays(site);
    }

    @Override
    public void saveOrUpdateSite(Site site)
    {
        /* The secondary cluster is always cleared before saving */
        site.setSecondaryCluster(null);
        getSiteDAO().saveOrUpdate(site);
    }

    @Override
    public boolean isDefaultSite(Site site)
    {
        Site defaultSite = getSiteDAO().getDefaultSite();
        // false when no default site exists; otherwise the answer comes from Site.equals.
        if (defaultSite != null && defaultSite.equals(site))
        {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, List> saveOrUpdateSiteHoliday(long siteId, TreeSet<Holiday> holidays)
    {
        boolean foundItem = false;

        Site site = getSite(siteId);

        Map<String, List> errorMap = new HashMap<String, List>();

        Collection<SiteHoliday> siteHolidays = site.getSiteHolidays();
        Collection<SiteHoliday> holidaysToRemove = new TreeSet<SiteHoliday>();
        // A site with no holiday collection, or a null holidays set, returns null with no changes.
        if (siteHolidays == null || holidays == null)
        {
            return null;
        }
        // Identify the Set Items to remove
        for (SiteHoliday sh : siteHolidays)
        {
            for (Holiday holiday : holidays)
            {
                if (sh.getName().equals(holiday.getName()))
                {
                    foundItem = true;
                    break;
                }
            }
            if (!foundItem)
            {
                // The flag is reset after each site holiday, so a match for one entry does not
                // carry over to the next.
                holidaysToRemove.add(sh);
            }
            foundItem = false;
        }
        if (!errorMap.isEmpty())
        {
            return errorMap;
        }
        // Remove the items from the Java Collection and the Database
        for (SiteHoliday holiday : holidaysToRemove)
        {
            site.removeHoliday(holiday);
            // Removes from both the site's collection and the database, so the two stay in step.
            getSiteDAO().removeSiteHoliday(holiday);
        }
        // Identify the Set Items to add
        for (Holiday holiday : holidays)
        {
            for (SiteHoliday sh : siteHolidays)
            {
                if (holiday.getName().equals(sh.getName()))
                {
                    foundItem = true;
                    break;
                }
            }
            if (!foundItem)
            {
                // A new SiteHoliday is linked both ways, to the site and into the site's
                // collection.
                SiteHoliday sh = new SiteHoliday(holiday);
                sh.setSite(site); // assign to this site
                site.addHoliday(sh);
            }
            foundItem = false;
        }
        return null;
    }

    @Override
    public Site getSiteByOrgName(long orgId, String siteName)
    {
        return getSiteDAO().getSiteByOrgName(orgId, siteName);
    }

    @Override
    public Site getSiteByExternalKey(long orgId, String externalKey)
    {
        return getSiteDAO().getSiteByExternalKey(orgId, externalKey);
    }

    public void setSiteDAO(SiteDAO siteDAO)
    {
        this.siteDAO = siteDAO;
    }

    public SiteDAO getSiteDAO()
    {
        return this.siteDAO;
    }

    public LocaleDAO getLocaleDAO()
    {
        return localeDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO)
    {
        this.localeDAO = localeDAO;
    }

    public OrganizationDAO getOrganizationDAO()
    {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO)
    {
        this.organizationDAO = organizationDAO;
    }

    @Override
    public boolean checkIfSiteNameExists(String siteName, Long organizationId, Long siteId)
    {
        return getSiteDAO().checkIfSiteNameExists(siteName, organizationId, siteId);
    }
}
