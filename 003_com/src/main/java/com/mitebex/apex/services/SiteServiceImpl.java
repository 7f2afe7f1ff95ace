/*
 * Manages sites: most calls pass straight to the injected SiteDAO, while the SiteDTO overload of
 * saveOrUpdateSite builds or loads a Site, copies the form fields onto it and saves it. That
 * overload takes the country, language and time zone only from the organization's own lists, and
 * the primary cluster from its cluster set. Site holidays are kept in step with a chosen set by
 * comparing names. The DAO and OrganizationService fields are filled through setters and must be
 * set before any method that uses them is called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.SiteDAO;
import com.mitebex.apex.model.location.Address;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.OrgCluster;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.dto.SiteDTO;
import com.mitebex.apex.model.location.validation.SiteValidator;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SiteService;
import com.quabelor.reb.client.validation.ValidationResults;
import com.quabelor.reb.exceptions.ValidationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SiteServiceImpl implements SiteService {
    private LocaleDAO localeDAO = null;
    /**
     * Set through setSiteDAO; most methods reach it through getSiteDAO, but
     * findSitesNotMatchingExternalKeys and hasPersons read the field directly.
     */
    private SiteDAO siteDAO = null;

    private OrganizationDAO organizationDAO;
    /**
     * Used only by the DTO save path, to load the organization and the countries, languages and
     * time zones it allows.
     */
    private OrganizationService organizationService;


    @Override
    public Site createSite(Organization org) {
        // The site is only built and tied to its organization here; nothing is persisted until
        // saveOrUpdateSite is called.
        Site site = new Site();
        site.setOrganization(org);
        return site;
    }

    @Override
    public void deleteSite(Site site) {
        //merge first, then delete the persisted instance
        Site persistedSite = getSiteDAO().mergeSite(site);
        // The merged instance returned by the DAO is deleted, not the argument, which may be a
        // detached copy.
        getSiteDAO().deleteSite(persistedSite);
    }

    @Override
    public boolean deleteSite(long siteId) {
        return getSiteDAO().deleteSite(siteId);
    }

    @Override
    public Site getSite(long siteId) {
        return getSiteDAO().getSite(siteId);
    }

    @Override
    public Collection<Long> getAllSiteIDsInOrg(long orgId) {
        return getSiteDAO().getAllSiteIDsInOrg(orgId);
    }


    @Override
    public SortedSet<Site> getSitesForCluster(Cluster cluster) {
        List<Site> allSitesForCluster = getSiteDAO().getSitesForCluster(cluster);
        // The TreeSet orders sites by their natural ordering and keeps only one of any sites that
        // compare as equal.
        return new TreeSet<Site>(allSitesForCluster);
    }

    /**
     * Given a string representation of a siteId, return a particular site from a list.
     *
     * @param siteId   The siteId to match.
     * @param siteList The list to check in.
     * @return the selected site if match found otherwise null.
     */
    @Override
    public Site selectSiteWithId(String siteId, TreeSet<Site> siteList) {
        // An empty list also returns null without parsing siteId, so a non-numeric siteId throws
        // NumberFormatException from parseLong only when the list has entries.
        if (siteList == null) {
            return null;
        }
        for (Site site : siteList) {
            if (site.getId() == Long.parseLong(siteId)) {
                return site;
            }
        }
        return null;
    }

    @Override
    public void addSiteHoliday(SiteHoliday siteHoliday, String siteIdStr) {
        getSiteDAO().addSiteHoliday(siteHoliday, siteIdStr);
    }

    @Override
    public Collection<Holiday> getAllAvailableSiteHolidays(Site site) {
        return getSiteDAO().getAllAvailableSiteHolidays(site);
    }

    @Override
    public List<Holiday> getSiteHolidays(Site site) {
        return getSiteDAO().getSiteHolidays(site);
    }

    @Override
    public void saveOrUpdateSite(Site site) {
        // Every save through this overload, including the DTO path, stores the site with no
        // secondary cluster.
        site.setSecondaryCluster(null);
        getSiteDAO().saveOrUpdate(site);
    }

    @Override
    public long saveOrUpdateSite(SiteDTO dto) throws ValidationException {
        // Stays -1 when dto is null, so callers get -1 for "nothing saved".
        long siteId = -1;
        if (dto != null) {
            // Validation runs before any lookup; on errors it throws ValidationException and
            // nothing on the site is changed.
            validateSite(dto);

            Organization company = organizationService.getOrganization(dto.getOrgId());
            Site site;
            // An id of -1 marks a new site built for the organization; any other id, for example
            // 42, loads the stored site through getSite(42).
            if (dto.getId() == -1) {
                //it's a new site
                site = createSite(company);
            } else {
                site = getSite(dto.getId());
            }
            site.setName(dto.getName());
            site.setStatus(dto.getStatus());

            //copy address fields
            Address address = site.getAddress();
            address.setLineOne(dto.getAddressLine1());
            address.setLineTwo(dto.getAddressLine2());
            address.setCityName(dto.getCity());
            address.setRegionName(dto.getRegion());
            address.setMailCode(dto.getMailCode());

            //set country object and valiadte against org object
            List<Country> countryList = organizationService.getCountriesInOrg(company);
            if (countryList != null) {
                long selectedCountryId = dto.getSelectedCountryId();
                for (Country country : countryList) {
                    // If no country in the organization's list has the selected id, the address
                    // keeps its previous country.
                    if (selectedCountryId == country.getId()) {
                        address.setCountry(country);
                        break;
                    }
                }
            }

            //set the primary cluster
            Set<OrgCluster> clusterSet = company.getOrgClusters();
            if (clusterSet != null) {
                long selectedOrgClusterId = dto.getSelectedOrgClusterId();
                // A positive id that matches no cluster leaves the old primary cluster in place.
                // Zero or below clears it, but only when the organization's cluster set is not
                // null.
                if (selectedOrgClusterId > 0) {
                    for (OrgCluster cluster : clusterSet) {
                        if (selectedOrgClusterId == cluster.getId()) {
                            site.setPrimaryCluster(cluster);
                            break;
                        }
                    }
                } else {
                    //orgCluster is set to none
                    site.setPrimaryCluster(null);
                }
            }

            //set language object and validate against org object
            List<OrgLanguage> orgLanguageList = organizationService.getLanguagesInOrg(company);
            if (orgLanguageList != null) {
                long selectedOrgLanguageId = dto.getSelectedOrgLanguageId();
                for (OrgLanguage orgLanguage : orgLanguageList) {
                    // An id outside the organization's languages leaves the site's current
                    // language unchanged; the time zone loop below follows the same rule.
                    if (selectedOrgLanguageId == orgLanguage.getId()) {
                        site.setLanguage(orgLanguage);
                        break;
                    }
                }
            }

            //set time zone object and validate against org object
            List<OrgTimeZone> orgTimeZoneList = organizationService.getTimeZonesInOrg(company);
            if (orgTimeZoneList != null) {
                long selectedOrgTimeZoneId = dto.getSelectedOrgTimeZoneId();
                for (OrgTimeZone orgTimeZone : orgTimeZoneList) {
                    if (selectedOrgTimeZoneId == orgTimeZone.getId()) {
                        site.setTimezone(orgTimeZone);
                        break;
                    }
                }
            }

            site.setLatitude(dto.getLatitude());
            site.setLongitude(dto.getLongitude());

            saveOrUpdateSite(site);
            // Read after the save, so for a new site it is whatever id the site carries once
            // saveOrUpdate returns.
            siteId = site.getId();
        }
        return siteId;
    }

    @Override
    public boolean isDefaultSite(Site site) {
        Site defaultSite = getSiteDAO().getDefaultSite();
        // Returns false when no default site exists; otherwise the answer depends on Site.equals.
        return (defaultSite != null) && (defaultSite.equals(site));
    }

    @Override
    @SuppressWarnings({"unchecked", "unchecked"})
    public Map<String, List> saveOrUpdateSiteHoliday(long siteId, TreeSet<Holiday> selectedHolidays) {
        // Holidays are matched by name only. For example, with stored {A, B} and selected {B, C},
        // the first pass marks A for deletion, B is kept, and the second pass adds a new
        // SiteHoliday for C.
        Site site = getSite(siteId);
        Map<String, List> unsavedObjects = new HashMap<String, List>();

        /*Get all the persisted site holidays so that the ones no longer selected
        * can be deleted*/
        Collection<SiteHoliday> originalHolidays = site.getSiteHolidays();
        Collection<SiteHoliday> toBeDeleted = new TreeSet<SiteHoliday>();

        // One flag is shared by both passes; it is reset to false after each outer item that found
        // a match, so every outer item starts its search from false.
        boolean containsHoliday = false;

        // If either collection is null the site's holidays are left untouched.
        if (originalHolidays != null && selectedHolidays != null) {
            //forming the list of holidays to be deleted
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

            //removing the toBeDeleted list of holidays
            for (SiteHoliday siteHoliday : toBeDeleted) {
                site.removeHoliday(siteHoliday);
                // Each holiday is removed both from the site's collection and through the DAO.
                getSiteDAO().removeSiteHoliday(siteHoliday);
            }

            //Compare selected holidays from UI with saved holidays and add which are not saved
            for (Holiday holiday : selectedHolidays) {
                for (SiteHoliday siteHoliday : originalHolidays) {
                    if (holiday.getName().equals(siteHoliday.getName())) {
                        containsHoliday = true;
                    }
                }

                if (!containsHoliday) {
                    // The new SiteHoliday is attached to the site on both sides, but no save call
                    // is made in this method.
                    SiteHoliday newSiteHoliday = new SiteHoliday(holiday);
                    newSiteHoliday.setSite(site);
                    site.addHoliday(newSiteHoliday);
                } else {
                    containsHoliday = false;
                }
            }
        }
        return null;
    }

    @Override
    public Site getSiteByOrgName(long orgId, String name) {
        return getSiteDAO().getSiteByOrgName(orgId, name);
    }

    @Override
    public List<Site> getSitesWithGeocode(long orgId) {
        return getSiteDAO().getSitesWithGeocode(orgId);
    }

    @Override
    public List<Site> findSitesNotMatchingExternalKeys(final long organizationId, final List<String> externalKeys) {
        // Reads the field directly rather than through getSiteDAO, so the setter must have run
        // first.
        return siteDAO.findSitesNotMatchingExternalKeys(organizationId, externalKeys);
    }

    @Override
    public boolean hasPersons(Site site) {
        return siteDAO.hasPersons(site);
    }

    /*
     * Gets the site based on organization id and referenceKey
     */
    @Override
    public Site getSiteByExternalKey(long orgId, String referenceKey) {
        return getSiteDAO().getSiteByExternalKey(orgId, referenceKey);
    }

    public void setSiteDAO(SiteDAO siteDAO) {
        this.siteDAO = siteDAO;
    }

    public SiteDAO getSiteDAO() {
        return siteDAO;
    }

    public LocaleDAO getLocaleDAO() {
        return localeDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO) {
        this.localeDAO = localeDAO;
    }

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    @Override
    public boolean checkIfSiteNameExists(String siteName, Long siteId, Long companyId) {
        return getSiteDAO().checkIfSiteNameExists(siteName, siteId, companyId);
    }

    private void validateSite(SiteDTO dto) throws ValidationException {
        if (dto != null) {
            // The validator is handed this service, so the validation checks can call back into
            // it.
            SiteValidator validator = new SiteValidator(this);

            ValidationResults results = validator.validateSite(dto);
            if (results.hasErrors()) {
                // The exception carries the full ValidationResults so the caller can report every
                // error, not just the first.
                ValidationException ex = new ValidationException();
                ex.setValidationResults(results);
                throw ex;
            }
        }
    }

    public OrganizationService getOrganizationService() {
        return organizationService;
    }

    public void setOrganizationService(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }
}
