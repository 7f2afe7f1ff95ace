package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermissionGrant;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.OrgRoleImpl;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.DateRuleDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.ResourceDAO;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.dao.SiteDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.devices.DeviceName;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Address;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgCluster;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLDAPImpl;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.OrgPasswordPolicyImpl;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Region;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;
import com.mitebex.apex.model.messaging.CustomMessagingPanelImpl;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.MessageDomainPredicate;
import com.mitebex.apex.model.messaging.MessageDomainPredicateImpl;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.apex.model.search.HolidaySearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.OrgHoliday;
import com.mitebex.apex.services.messaging.MessageDomainService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.dao.DataAccessException;

/**
 * Extends TelviRoObject, which supplies logString, ensureValid, ensureValidParameter and
 * createRequiredList used below.
 */
public class OrganizationServiceImpl extends TelviRoObject implements OrganizationService {

    /**
     * Each collaborator is injected through its setter and read through its getter, though a few
     * methods use organizationDAO, dateRuleDAO and subscriptionDAO directly; registerRequired
     * lists six of them.
     */
    private OrganizationDAO organizationDAO;
    private PersonDAO personDAO;
    private DateRuleDAO dateRuleDAO;
    private DeviceDAO deviceDao;
    private RoleDAO roleDAO;
    private SubscriptionDAO subscriptionDAO;
    private AdministrativeGroupDAO administrativeGroupDAO;
    private LocaleDAO localeDAO;
    private ResourceDAO resourceDAO;
    private SiteDAO siteDAO;
    private CustomDAO customDAO;
    private HolidayService holidayService;
    private ServiceProviderService serviceProviderService;
    private AccessService accessService;
    private IntegrationManagementService integrationManagementService;
    private BusinessScriptService businessScriptService;
    private LicenseService licenseService;
    private MessageDomainService messageDomainService;

    @Override
    @SuppressWarnings({"unchecked"})
    public int getNumberOfOrganizations() {
        return getOrganizationDAO().getNumberOfOrganizations();
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<String> getAllOrganizationNames() {
        return getOrganizationDAO().getAllOrganizationNames();
    }

    @Override
    public boolean isMSPInstalled() {
        // The MSP answer is whatever the license registry reports for a multi-tenant license, so
        // the license service must be set before this or validateCompany is used.
        return getLicenseComponentRegistry().isMultiTenantLicense();
    }

    @Override
    public Organization attachOrganization(Organization org) {
        // Callers in this class go on with the instance returned here, not the argument;
        // deleteOrganization and each reconciliation method below begin by attaching.
        return getOrganizationDAO().attachOrganization(org);
    }

    @Override
    public void persistOrganization(Organization org) {
        getOrganizationDAO().persistOrganization(org);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public SortedSet<Organization> getAllOrganizations() {
        // Copies the DAO result into a TreeSet, so the result follows Organization's natural
        // ordering and entries that compare equal collapse into one.
        return new TreeSet<Organization>(getOrganizationDAO().getAllOrganizations());
    }

    @Override
    public Organization getOrganization(long orgId) {
        return getOrganizationDAO().getOrganizationById(orgId);
    }

    @Override
    public Organization getOrganizationByName(String orgName) {
        return getOrganizationDAO().getOrganizationByName(orgName);
    }

    @Override
	public long getOrgIdByName(String organizationName) {
        return getOrganizationDAO().getOrgIdByName(organizationName);
	}

    @Override
    public Organization getDefaultOrganization() {
        return getOrganizationDAO().getDefaultOrganization();
    }

    @Override
    public boolean isDefaultOrganization(Organization organization) {
        // A null argument is rejected with TelviRoInvalidArgumentException rather than answered
        // with false.
        if (organization == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_CMP_ORG));
        }

        return organization.isDefaultCompany();
    }

    @Override
    public Organization mergeOrganization(Organization org) {
        // Callers must continue with the returned instance, which is what the DAO handed back from
        // the merge, not with the argument they passed in.
        Organization persistedOrg = getOrganizationDAO().mergeOrganization(org);
        // Before leaving, make sure all associated device names are retrieved
        persistedOrg.getOrgDeviceNames();
        return persistedOrg;
    }

    @Override
    public Organization createOrganization() {
        // Returns a new, unsaved Organization; template settings are copied into it only when it
        // is later passed to saveOrUpdateOrganization while it still reports itself as new.
        return new Organization();
    }

    private void copyEventDomains(Organization sourceOrg, Organization targetOrg) {
        // Script packages are copied first because each new event domain is linked to a copied
        // package by name through setScriptPackage; the copies are known here only through the
        // returned list.
        List<ScriptPackage> pkgs = copyScriptPackages(sourceOrg, targetOrg);
        
        for (EventDomain domain : sourceOrg.getEventDomains()) {
            
            // The domain is built for targetOrg from the template domain, then setScriptPackage
            // points it at the copied package of the same name, if one exists.
            EventDomainImpl eventDomain = new EventDomainImpl(targetOrg, domain);
            setScriptPackage(eventDomain, pkgs);
            
            targetOrg.addEventDomain(eventDomain);
        }
    }

    private void copyMessageDomains(Organization targetOrg) {
        
        // The source is the company template fetched again here, so this needs a target whose
        // event domains were already copied from that template; each message domain finds its
        // event domain there by name.
        Organization sourceOrg = getCompanyTemplate();
        
        List<MessageDomain> messageDomains = getMessageDomainService().getMessageDomainsByOrganization(sourceOrg);
        
        for (MessageDomain messageDomain : messageDomains) {
            
            MessageDomain newMessageDomain = getMessageDomainService().createMessageDomain();

            newMessageDomain.setName(messageDomain.getName());
            newMessageDomain.setDescription(messageDomain.getDescription());
            newMessageDomain.setOrganization(targetOrg);
            
            //We have to find the copied event domain in the target organization by name
            newMessageDomain.setEventDomain(targetOrg.getEventDomainByName(messageDomain.getEventDomain().getName()));
            
            // Predicates come from the target organization's copied event domain, not from the
            // template message domain, so each new message domain starts with one
            // MessageDomainPredicateImpl per predicate of its event domain.
            Collection<MessageDomainPredicate> newMdpSet = new HashSet<MessageDomainPredicate>();
            
            for (Predicate mdp : newMessageDomain.getEventDomain().getPredicates()) {
                MessageDomainPredicate newMdp = new MessageDomainPredicateImpl(mdp, newMessageDomain);
                newMdpSet.add(newMdp);
            }
            
            newMessageDomain.setModifiedPredicates(newMdpSet);
            
            // Each message domain is saved through the message domain service as soon as it is
            // built, whereas the event domains, functions and locale copies are only added to
            // targetOrg's collections.
            getMessageDomainService().saveOrUpdateMessageDomain(newMessageDomain);
        }
    }

    private void setScriptPackage(EventDomain domain, List<ScriptPackage> pkgs) {
        // Linear search by exact, case-sensitive name: the first package whose name equals the
        // domain's script package name wins, and when none matches this method leaves the domain's
        // script package as it was.
        for (ScriptPackage pkg : pkgs) {
            if (pkg.getName().equals(domain.getScriptPackageName())) {
                domain.setScriptPackage(pkg);
                break;
            }
        }
    }

    @Override
    public void copyTemplateCompanyRoles(Organization targetOrg) {
        // Only each template group's name and description are copied here; functions are attached
        // by copyTemplateCompanyRoleFunctions, and permission grants are handled separately by
        // copyPermissionsGrant.
        Organization sourceOrg = getCompanyTemplate();
        // 1. copy all administrative groups
        for (AdministrativeGroup group : sourceOrg.getAdminGroups()) {
            // DefaultAdministrativeGroupImpl is used for every copy, whatever implementation the
            // template group has.
            AdministrativeGroup newGroup = new DefaultAdministrativeGroupImpl();
            newGroup.setName(group.getName());
            newGroup.setDescription(group.getDescription());
            newGroup.setOrganization(targetOrg);
            
            targetOrg.addAdminGroup(newGroup);
            
            // This walks every template group and adds functions to each same-named group already
            // in targetOrg, so groups added on earlier passes are visited again; the functions
            // must already be in targetOrg, as copyFunctions ensures in saveOrUpdateOrganization.
            copyTemplateCompanyRoleFunctions(targetOrg);
            // attachAdministrativeGroup is called once per new group, right after the functions
            // pass.
            getAccessService().attachAdministrativeGroup(newGroup);
        }                
    }
    
    @Override
    public void copyPermissionsGrant(Organization targetOrg) {
        // Grants are rebuilt rather than shared, and the groups must already exist in targetOrg,
        // since both the owning group and each grant's target are found there by name.
        Organization sourceOrg = getCompanyTemplate();
        
        for (AdministrativeGroup group : sourceOrg.getAdminGroups()) {
            AdministrativeGroup updatedGroup = targetOrg.getRoleByName(group.getName());
            
            // A template group with no same-named group in targetOrg is skipped together with all
            // of its grants.
            if (updatedGroup == null) {
                continue;
            }
            for (AdministrativeGroupPermissionGrant grant : group.getPermissionGrants()) {
                // Resolving the target by name turns a grant between two template groups into a
                // grant between the same-named groups of the new organization, keeping the
                // template's permission.
                AdministrativeGroup targetAdminGroup = targetOrg.getRoleByName(grant.getTargetAdminGroup().getName());
                AdministrativeGroupPermissionGrant newGrant = 
                    new AdministrativeGroupPermissionGrant(targetAdminGroup, grant.getPermission());
                updatedGroup.addPermissionGrant(newGrant);
            }
        }
    }

    private void copyTemplateCompanyRoleFunctions(Organization targetOrg) {
        // Both groups and functions are matched by name, so a template group X holding function F
        // gets targetOrg's own F, not the template's role object.
        Organization sourceOrg = getCompanyTemplate();

        // 2. add functions to the administrative groups
        for (AdministrativeGroup group : sourceOrg.getAdminGroups()) {
            AdministrativeGroup newGroup = targetOrg.getRoleByName(group.getName());
            if (newGroup == null) {
                continue;
            }
            Collection<Role> functions = group.getRoles();
            for (Role function : functions) {
                Role orgFunction = targetOrg.getFunctionByName(function.getName());
                newGroup.addRole(orgFunction);
            }
        }
    }
    
    private void copyFunctions(Organization sourceOrg, Organization targetOrg) {
        // Each template function becomes a new OrgRoleImpl owned by targetOrg;
        // copyTemplateCompanyRoleFunctions later finds these by name.
        for (Role role : sourceOrg.getFunctions()) {
            targetOrg.addFunction(new OrgRoleImpl(targetOrg, role));
        }
    }
    
    private void copyUserLevelProviders(Organization sourceOrg, Organization targetOrg) {
        
        // UserLevelServiceProviders
        Collection<OrgUserServiceProvider> defaultServiceProviders = getUserLevelProvidersInOrg(sourceOrg);

        // The template's providers are read through the DAO via getUserLevelProvidersInOrg rather
        // than from sourceOrg's own collections.
        for (OrgUserServiceProvider oldServiceProvider : defaultServiceProviders) {
            OrgUserServiceProvider newServiceProvider = new OrgUserServiceProvider(oldServiceProvider);
            
            newServiceProvider.setOrganization(targetOrg);
            // The device type is taken from the new provider and registered with targetOrg before
            // the provider itself is added at the end of the pass.
            DeviceType deviceType = newServiceProvider.getDeviceType();
            
            //Copied DeviceType is added to the organization.
            targetOrg.addDeviceType(deviceType);
            
            Set<OrgDeviceName> orgDeviceNames = sourceOrg.getOrgDeviceNames();
            
            // This loop sits inside the provider loop, so the template's device names are copied
            // once per provider: with two providers addDeviceName is called twice for each name,
            // and with no providers none is copied.
            for (OrgDeviceName orgDeviceName : orgDeviceNames) {
                // Each copy keeps the template's standard device name but belongs to targetOrg;
                // name, lower-case name, description and type are then taken from the original.
                OrgDeviceName newOrgDvcName = new OrgDeviceName(orgDeviceName.getStandardDeviceName(), targetOrg);
                
                newOrgDvcName.setDescription(orgDeviceName.getDescription());
                newOrgDvcName.setName(orgDeviceName.getName());
                newOrgDvcName.setLowerName(orgDeviceName.getLowerName());
                newOrgDvcName.setType(orgDeviceName.getType());
                
                targetOrg.addDeviceName(newOrgDvcName);
            }
            targetOrg.addUserLevelProvider(newServiceProvider);
        }
    }
    
    private List<ScriptPackage> copyScriptPackages(Organization sourceOrg, Organization targetOrg) {
        // Returns only the new packages, in the order the business script service listed the
        // template's packages, for copyEventDomains to match by name.
        List<ScriptPackage> pkgs = new ArrayList<ScriptPackage>();
        
        // Packages are read by the source organization's id through the business script service,
        // not from sourceOrg's own collections.
        List<ScriptPackage> scriptPkgList = getBusinessScriptService().getScriptPackages(sourceOrg.getId());
        
        for (ScriptPackage scriptPkg : scriptPkgList) {
            ScriptPackage newScriptPkg = new ScriptPackageImpl();
            
            newScriptPkg.setName(scriptPkg.getName());
            newScriptPkg.setDescription(scriptPkg.getDescription());
            newScriptPkg.setOrganization(targetOrg);
            newScriptPkg.setType(scriptPkg.getType());
            
            // The package is saved before its versions because each version refers to it, and each
            // version is saved before its scripts for the same reason.
            getBusinessScriptService().saveOrUpdate(newScriptPkg);
            
            for (ScriptPackageVersion sv : scriptPkg.getVersions()) {
                //We are only interested in the "production" version.
                if (sv.getStatus() != ScriptPackageVersionStatus.PRODUCTION) {
                    continue;
                }
                
                // A package with no production version is still copied, just without versions; one
                // with several production versions gets a copy of each, with its notes, revision
                // and scripts.
                ScriptPackageVersionImpl ver = new ScriptPackageVersionImpl();
                
                ver.setNotes(sv.getNotes());
                ver.setRevision(sv.getRevision());
                ver.setScriptPackageName(sv.getScriptPackageName());
                ver.setStatus(sv.getStatus());
                ver.setVersion(sv.getVersion());
                ver.setScriptPackage(newScriptPkg);
                
                getBusinessScriptService().saveOrUpdate(ver);
                
                for (Script scp : sv.getScripts()) {
                    ScriptImpl script = new ScriptImpl();
                    
                    script.setCode(scp.getCode());
                    script.setName(scp.getName());
                    script.setNotes(scp.getNotes());
                    script.setType(scp.getType());
                    
                    script.setScriptPackageVersion(ver);
                    
                    getBusinessScriptService().saveOrUpdate(script);
                }
            }
            
            pkgs.add(newScriptPkg);
        }
        
        return pkgs;
    }
    
    /**
     * The target gets a fresh OrgPasswordPolicyImpl with each setting copied one by one; the
     * template must have a password policy, since its fields are read without a null check.
     */
    private void copyPasswordPolices(Organization sourceOrg, Organization targetOrg) {
        OrgPasswordPolicy pwdPolicy = sourceOrg.getPasswordPolicy();
        OrgPasswordPolicy newPwdPolicy = new OrgPasswordPolicyImpl();
        
        newPwdPolicy.setMinimumSize(pwdPolicy.getMinimumSize());
        newPwdPolicy.setHistorySize(pwdPolicy.getHistorySize());
        newPwdPolicy.setExpiryPeriod(pwdPolicy.getExpiryPeriod());
        newPwdPolicy.setPasswordComplexity(pwdPolicy.getPasswordComplexity());
        newPwdPolicy.setMinimumPasswordAge(pwdPolicy.getMinimumPasswordAge());
        newPwdPolicy.setLockoutThreshold(pwdPolicy.getLockoutThreshold());
        newPwdPolicy.setLockoutDuration(pwdPolicy.getLockoutDuration());
        newPwdPolicy.setLockoutReset(pwdPolicy.getLockoutReset());
        newPwdPolicy.setDisplayLastLogin(pwdPolicy.isDisplayLastLogin());
        newPwdPolicy.setEmailPasswordReset(pwdPolicy.isEmailPasswordReset());
        targetOrg.setPasswordPolicy(newPwdPolicy);
    }
    
    private void copyLDAPServer(Organization sourceOrg, Organization targetOrg) {
        // When the template has no servers, or a null list, targetOrg's list is left untouched;
        // otherwise it is replaced as a whole by the new list.
        List<OrgLDAP> ldaps = sourceOrg.getLdaps();
        
        if (ldaps != null && ldaps.size() > 0) {
            List<OrgLDAP> newldaps = new ArrayList<OrgLDAP>(ldaps.size());
            
            // Each server is copied field by field, ranking number included, so the copies keep
            // the template's order; the bind credentials are copied as well.
            for (OrgLDAP ldap : ldaps) {
                OrgLDAP newLdap = new OrgLDAPImpl();
                
                newLdap.setOrganization(targetOrg);
                newLdap.setName(ldap.getName());
                newLdap.setDescription(ldap.getDescription());
                newLdap.setRankingNumber(ldap.getRankingNumber());
                newLdap.setPrimaryHost(ldap.getPrimaryHost());
                newLdap.setSecondaryHost(ldap.getSecondaryHost());
                newLdap.setPrimaryPort(ldap.getPrimaryPort());
                newLdap.setSecondaryPort(ldap.getSecondaryPort());
                newLdap.setPrimarySecure(ldap.isPrimarySecure());
                newLdap.setSecondarySecure(ldap.isSecondarySecure());
                newLdap.setType(ldap.getType());
                newLdap.setBaseDn(ldap.getBaseDn());
                newLdap.setBindDn(ldap.getBindDn());
                newLdap.setBindPassword(ldap.getBindPassword());
                newLdap.setSearchFilter(ldap.getSearchFilter());
                newldaps.add(newLdap);
            }
            targetOrg.setLdaps(newldaps);
        }
    }
    
    private void copyCountries(Organization sourceOrg, Organization targetOrg) {
        
        // Countries are not cloned: the template's own Country objects are added to targetOrg.
        Collection<Country> countries = sourceOrg.getCountries();
        
        for (Country country : countries) {
            targetOrg.addCountry(country);
        }
    }
    
    private void copyLanguages(Organization sourceOrg, Organization targetOrg) {
        // Each OrgLanguage link is new and owned by targetOrg, but it points at the same Language
        // object as the template's link.
        Collection<OrgLanguage> languages = sourceOrg.getOrgLanguages();
        
        for (OrgLanguage oldLanguage : languages) {
            OrgLanguage newLanguage = new OrgLanguage();
            
            newLanguage.setOrganization(targetOrg);
            newLanguage.setLanguage(oldLanguage.getLanguage());
            
            targetOrg.addOrgLanguage(newLanguage);
        }
    }

    private void copyTimezone(Organization sourceOrg, Organization targetOrg) {
        
        // As with languages, each OrgTimeZone link is new for targetOrg while the TimeZone it
        // refers to is shared with the template.
        Collection<OrgTimeZone> timezones = sourceOrg.getOrgTimeZones();
        
        for (OrgTimeZone oldTimezone : timezones) {
            OrgTimeZone newTimezone = new OrgTimeZone();
            
            newTimezone.setOrganization(targetOrg);
            newTimezone.setTimeZone(oldTimezone.getTimeZone());
            
            targetOrg.addOrgTimeZones(newTimezone);
        }
    }

    private void copySite(Organization sourceOrg, Organization targetOrg) {
        // Must run after copyLanguages and copyTimezone, because each site's language and time
        // zone are resolved by name among targetOrg's copies; each template site must have both
        // set.
        Collection<Site> sites = sourceOrg.getSites();
        
        for (Site oldSite : sites) {
            Site newSite = new Site();
            
            newSite.setName(oldSite.getName());
            newSite.setStatus(oldSite.getStatus());
            newSite.setOrganization(targetOrg);
            newSite.setAddress(copyAddress(oldSite.getAddress()));
            newSite.setLanguage(targetOrg.getLanguageByName(oldSite.getLanguage().getName()));
            newSite.setTimezone(targetOrg.getTimeZoneByName(oldSite.getTimezone().getName()));
            
            targetOrg.addSite(newSite);
        }
    }
    
    private Address copyAddress(Address oldAddress) {
        // Builds a new Address with the same lines, city, region and mail code; the country is the
        // same object, not a copy.
        Address newAddress = new Address();
        
        newAddress.setLineOne(oldAddress.getLineOne());
        newAddress.setLineTwo(oldAddress.getLineTwo());
        newAddress.setCityName(oldAddress.getCityName());
        newAddress.setCountry(oldAddress.getCountry());
        newAddress.setRegionName(oldAddress.getRegionName());
        newAddress.setMailCode(oldAddress.getMailCode());
        
        return newAddress;
    }
    
    @Override
    public OrgLanguage getOrgLanguage(long orgLangId) {
        return getOrganizationDAO().getOrgLanguageById(orgLangId);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgLanguage> getLanguagesInOrg(Organization org) {
        // The list the DAO returned is sorted in place with OrgLanguage's default comparator and
        // then returned.
        List<OrgLanguage> result = getOrganizationDAO().getLanguagesInOrg(org);
        Collections.sort(result, OrgLanguage.getDefaultComparator());
        return result;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Set<OrgLanguage> getLanguagesInAllOrg() {
        return getOrganizationDAO().getLanguagesInAllOrg();
    }

    @Override
    public SortedSet<OrgLanguage> getOrgLanguagesFromLanguages(Set<Language> selectedLanguages, Organization org) {
        // Languages the organization already has map to their stored OrgLanguage, others to a new
        // unsaved one; the TreeSet orders by OrgLanguage's natural ordering and drops entries that
        // compare equal.
        SortedSet<OrgLanguage> orgLanguages = new TreeSet<OrgLanguage>();
        
        for (Language language : selectedLanguages) {
            OrgLanguage orgLanguage = getOrgLanguageByLanguage(language, org);
            orgLanguages.add(orgLanguage);
        }
        
        return orgLanguages;
    }

    private OrgLanguage getOrgLanguageByLanguage(Language language, Organization org) {
        // A miss yields a transient OrgLanguage linked to language and org; nothing is saved here,
        // so the caller decides whether to persist it.
        OrgLanguage orgLanguage = getOrganizationDAO().getOrgLanguageByLanguage(language, org);
        if (orgLanguage == null) {
            OrgLanguage newOrgLanguage = new OrgLanguage();
            
            newOrgLanguage.setLanguage(language);
            newOrgLanguage.setOrganization(org);
            return newOrgLanguage;
        }
        else {
            return orgLanguage;
        }
    }

    @Override
    public void deleteOrganization(long id) {
        // Looks the organization up by id and then follows the same attach-then-delete path as the
        // other overload.
        Organization org = getOrganization(id);
        deleteOrganization(org);
    }

    @Override
    public void deleteOrganization(Organization org) {
        // The DAO deletes the instance returned by attachOrganization, not the argument itself.
        Organization persistedOrganization = attachOrganization(org);
        getOrganizationDAO().deleteOrganization(persistedOrganization);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public OrgTimeZone getOrgTimeZoneWithId(String orgTimeZoneId, SortedSet<OrgTimeZone> orgTimeZoneList) {
        // An empty id or a null set is rejected up front. The id is parsed on every comparison, so
        // a non-numeric id throws NumberFormatException once the set has an entry, and no match
        // returns null; e.g. "42" returns the entry whose id is 42.
        if (StringUtility.isEmptyString(orgTimeZoneId) || orgTimeZoneList == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_TIMEZONE));
        }
        Iterator<OrgTimeZone> iterator = orgTimeZoneList.iterator();
        while (iterator.hasNext()) {
            OrgTimeZone orgTimeZone = iterator.next();
            if (orgTimeZone.getId() == Long.parseLong(orgTimeZoneId)){ 
                return orgTimeZone;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public OrgLanguage getOrgLanguageWithId(String orgLanguageId, SortedSet<OrgLanguage> orgLanguageList) {
        // Same contract as getOrgTimeZoneWithId: an empty id or null set throws, a non-numeric id
        // throws NumberFormatException at the first comparison, and no match gives null.
        if (StringUtility.isEmptyString(orgLanguageId) || orgLanguageList == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_LAN));
        }
        Iterator<OrgLanguage> iterator = orgLanguageList.iterator();
        while (iterator.hasNext()) {
            OrgLanguage orgLanguage = iterator.next();
            if (orgLanguage.getId() == Long.parseLong(orgLanguageId)){ 
                return orgLanguage;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgTimeZone> getTimeZonesInOrg(Organization org) {
        // Sorted in place with OrgTimeZone's default comparator, as getLanguagesInOrg does for
        // languages.
        List<OrgTimeZone> result = getOrganizationDAO().getTimeZonesInOrg(org);
        Collections.sort(result, OrgTimeZone.getDefaultComparator());
        return result;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<Site> getSitesInOrg(Organization org) {
        return getOrganizationDAO().getSitesInOrg(org);
    }

    @Override
    public List<Country> getCountriesInOrg(Organization org) {
        // Copies org's own country set into a new list before sorting, so that set is not
        // reordered; no DAO call is made.
        List<Country> result = new ArrayList<Country>(org.getCountries());
        Collections.sort(result, Country.getDefaultComparator());
        return result;
    }
    
    @Override
    public Country getCountriesInOrgByCountryCode(Organization org, String countryCode) {
        return getOrganizationDAO().getCountriesInOrgByCountryCode(org, countryCode);
    }

    @Override
    public SortedSet<Region> getRegionsInOrg(Organization org) {
        // Union of the regions of every country in the organization, kept in Region's natural
        // ordering; a region that compares equal to one already added appears once.
        List<Country>           countries   = getCountriesInOrg(org);
        SortedSet<Region>       regions     = new TreeSet<Region>();
        
        for (Country country : countries) {
            regions.addAll(country.getRegions());
        }
        
        return regions;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<Person> getPersonsInOrg(Organization org, Person loggedInUser) {
        // The DAO list is filtered in place by filterPersonsForView, so the returned list holds
        // only persons loggedInUser may see.
        List<Person> persons = getOrganizationDAO().getPersonsInOrg(org);
        filterPersonsForView(persons, loggedInUser);
        return persons;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<Long> getPersonIDsInOrg(Organization org) {
        return getOrganizationDAO().getPersonIDsInOrg(org);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<Person> getPersonsInOrgExcluding(Person person, Organization org, Person loggedInUser) {
        // The excluded person is passed as an object; the result is then filtered for loggedInUser
        // exactly as in getPersonsInOrg.
        List<Person> persons = getOrganizationDAO().getPersonsInOrgExcluding(person, org);
        filterPersonsForView(persons, loggedInUser);
        return persons;
    }

    @Override
    @SuppressExceptionLogging
    @SuppressWarnings({"unchecked"})
    public List<Person> getPersonsInOrgExcluding(long personId, Organization org) {
        try {
            // Unlike the overload above, this one applies no viewer filter to the persons it
            // returns.
            Person person = getPersonDAO().getPerson(personId);
            return getOrganizationDAO().getPersonsInOrgExcluding(person, org);
        }
        catch (TelviRoUserDoesNotExistException e) {
            // No such person to exclude: return all persons in the organization
            return getOrganizationDAO().getPersonsInOrg(org);
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<GroupableRecipient> getAvailableGroupsPersonsInOrg(Organization org, Team g) {
        // Persons come first, then groups, in DAO order; members of team g are then removed using
        // their equals method, so g must not be null.
        List<Person> persons = getOrganizationDAO().getPersonsInOrg(org);
        List<Group>  groups  = getOrganizationDAO().getGroupsInOrg(org);

        List<GroupableRecipient> personsGroups = new ArrayList<GroupableRecipient>();
        
        personsGroups.addAll(persons);
        personsGroups.addAll(groups);

        // exclude current members of the team
        personsGroups.removeAll(g.getMembers());

        return personsGroups;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgDeviceName> getOrgDeviceNames(Organization org) {
        return getOrganizationDAO().getOrgDeviceNames(org);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public OrgDeviceName getOrgDeviceNameByName(Organization org, String deviceName) {
        return getOrganizationDAO().getOrgDeviceNameByName(org, deviceName);
    }

    @Override
    public OrgDeviceName getOrgDeviceName(Organization org, Long id) {
        return getOrganizationDAO().getOrgDeviceName(org, id);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization org, DeviceType deviceType) {
        return getOrganizationDAO().getOrgDeviceNamesForDeviceType(org, deviceType);
    }

    @Override
    public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person, DeviceType deviceType) {
        return getOrganizationDAO().getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(person, deviceType);
    }

    public PersonDAO getPersonDAO() {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    public void setOrganizationDAO(OrganizationDAO dao) {
        this.organizationDAO = dao;
    }

    public OrganizationDAO getOrganizationDAO() {
        return this.organizationDAO;
    }
    
    public DateRuleDAO getDateRuleDAO() {
        return dateRuleDAO;
    }

    public void setDateRuleDAO(DateRuleDAO dateRuleDAO) {
        this.dateRuleDAO = dateRuleDAO;
    }

    public RoleDAO getRoleDAO() {
        return roleDAO;
    }
    
    public void setRoleDAO(RoleDAO roleDAO) {
        this.roleDAO = roleDAO;
    }

    public ServiceProviderService getServiceProviderService() {
        return serviceProviderService;
    }

    public void setServiceProviderService(ServiceProviderService serviceProviderService) {
        this.serviceProviderService = serviceProviderService;
    }

    public HolidayService getHolidayService() {
        return holidayService;
    }

    public void setHolidayService(HolidayService holidayService) {
        this.holidayService = holidayService;
    }

    public LicenseService getLicenseService() {
        return this.licenseService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization org) {
        return getOrganizationDAO().getUserLevelProvidersInOrg(org);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization org, DeviceType devType) {
        return getOrganizationDAO().getUserLevelProvidersInOrgForDeviceType(org, devType);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public SortedSet<Group> getCoveragesInOrg(Organization org) {
        // Coverages are copied into a TreeSet, so they follow Group's natural ordering and entries
        // that compare equal collapse.
        return new TreeSet<Group>(getOrganizationDAO().getCoveragesInOrg(org));
    }

    @Override
    public boolean checkIfLDAPNameExists(Long companyId, String name, Long ldapId) {
        return getOrganizationDAO().checkIfLDAPNameExists(companyId,name,ldapId);
    }
    
    @Override
    public boolean hasLDAPUsers(Long companyId, Long ldapId) {
        return getOrganizationDAO().hasLDAPUsers(companyId, ldapId);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Collection<Person> getPersonsByOrgLDAP(OrgLDAP orgLDAP) {
        return getOrganizationDAO().getPersonsByOrgLDAP(orgLDAP);
    }

    @Override
    public OrgLDAP getOrgLDAPByNameInOrg(long orgId, String referenceKey) {
        return getOrganizationDAO().getOrgLDAPByNameInOrg(orgId, referenceKey);
    }

    @Override
    public void saveOrUpdateOrgLDAP(OrgLDAP orgLDAP) {
        // Saved through the organization DAO's general saveOrUpdate; setOrderForOrgLDAP calls this
        // for each server it re-ranks.
        getOrganizationDAO().saveOrUpdate(orgLDAP);
    }

    /**
     * Never returns null. A server that does not exist, or that belongs to a different
     * organization, raises TelviRoRuntimeException, so a caller scoped to one organization gets
     * nothing from another by id.
     */
    @Override
    public OrgLDAP getOrgLDAP(Organization org, long orgLDAPId) {
        OrgLDAP ldap = getOrganizationDAO().getOrgLDAP(orgLDAPId);
        if(ldap != null && ldap.getOrganization().getId() == org.getId()) {
            return ldap;
        }
        throw new TelviRoRuntimeException("Requested ldap record does not exist for company: " + org.getId());
    }

    @Override
    public void deleteOrgLDAP(OrgLDAP orgLDAP) {
        getOrganizationDAO().deleteOrgLDAP(orgLDAP);
    }

    @Override
    public void deleteAllOrgLDAPById(Organization org, Collection<Long> ldapIds) {
        // Each id goes through getOrgLDAP, so an unknown id or one from another organization
        // throws and stops the loop, leaving servers deleted so far removed and the ranks not yet
        // renumbered.
        for (Long id: ldapIds) {
            OrgLDAP ldap = getOrgLDAP(org, id);
            if(ldap != null) {
                getOrganizationDAO().deleteOrgLDAP(ldap);
            }
        }
        // After the deletions the remaining servers are renumbered so their ranks run from 0 with
        // no gaps.
        reorderOrgLDAPList(org);        
    }

    private void reorderOrgLDAPList(Organization org) {
        // This is necessary as some ranking number might
        // be missing due to those deleted, and we want absolute
        // contiguous ranking order                
        List<OrgLDAP> list = getOrderedOrgLDAPList(org);
        // E.g. remaining ranks 0, 2 and 5 become 0, 1 and 2; only the objects' ranking numbers
        // change, and no DAO call is made here.
        for (int i=0; i < list.size(); i++) {
            list.get(i).setRankingNumber(i);
        }
    }

    @Override
    public void moveUpOrgLDAP(Organization org, int index) {
        // index is a 0-based position in ranking order and must lie in 1..size-1; any other value,
        // including 0 for the top server, does nothing.
        List<OrgLDAP> list = getOrderedOrgLDAPList(org);
        
        if (index > 0 && index < list.size()) {
            // Swap!
            OrgLDAP previous = list.get(index-1);
            OrgLDAP current = list.get(index);
            
            // The two servers take each other's positions as ranks, e.g. index 2 gives current
            // rank 1 and previous rank 2, so ranks follow list positions from 0.
            current.setRankingNumber(index-1);
            previous.setRankingNumber(index);

            // Make sure that organizationLDAPs are in order
            java.util.Collections.swap(org.getLdaps(), index-1, index);
        }
        
    }

    @Override
    public void moveDownOrgLDAP(Organization org, int index) {
        List<OrgLDAP> list = getOrderedOrgLDAPList(org);
        
        // Valid when 0 <= index <= size-2, e.g. with three servers only positions 0 and 1 can
        // move; the last server cannot move down.
        if (index > -1 && list.size() - index > 1) {
            // Swap!
            OrgLDAP current = list.get(index);
            OrgLDAP next = list.get(index+1);

            // Ranks are again set to positions, and org.getLdaps() is swapped at the same indexes,
            // which assumes that list is held in ranking order too.
            current.setRankingNumber(index+1);
            next.setRankingNumber(index);
            
            // Make sure that organizationLDAPs are in order
            java.util.Collections.swap(org.getLdaps(), index, index+1);
        }
    }

    @Override
    public OrgLDAP createOrgLDAP(Person creator) {
        // The new server gets the next rank after the highest one in the creator's organization: 0
        // when there are none, 3 when the highest is 2; it is not saved here.
        OrgLDAP ldap = new OrgLDAPImpl();
        ldap.setOrganization(creator.getOrganization());
        ldap.setRankingNumber(getHighestLDAPRankingNumber(creator.getOrganization())+1);
        return ldap;
    }

    private int getHighestLDAPRankingNumber(Organization org) {
        // Starts at -1 so an organization with no servers yields -1 and createOrgLDAP then assigns
        // 0; the >= test finds the maximum regardless of list order.
        int highest = -1;
    
        for (OrgLDAP cmp : getOrderedOrgLDAPList(org)) {
            if (cmp.getRankingNumber() >= highest) {
                highest = cmp.getRankingNumber();
            }
        }
        return highest;
    }

    @Override
    public List<OrgLDAP> getOrderedOrgLDAPList(Organization org) {
        // Sorting a new ArrayList leaves the collection returned by getOrgLDAPList in its original
        // order.
        List<OrgLDAP> list = new ArrayList<OrgLDAP>(getOrgLDAPList(org.getId()));
        Collections.sort(list, new Comparator<OrgLDAP>() {
            @Override
            public int compare(OrgLDAP cp1, OrgLDAP cp2) {
                // The comparator reduces the rank difference to -1, 0 or 1: ranks 3 and 7 give -4
                // / 4 = -1, so 3 sorts first; equal ranks keep their DAO order because
                // Collections.sort is stable.
                int difference = (cp1.getRankingNumber() - cp2.getRankingNumber());
                return difference == 0 ? 0 : difference / Math.abs(difference);
            }
        });
        return list;
     }

    @Override
    public List<OrgLDAP> getOrgLDAPList(long orgId) {
        // The organization's servers as the DAO returns them, with no order imposed here;
        // getOrderedOrgLDAPList sorts a copy.
        return getOrganizationDAO().getOrgLDAPByOrg(orgId);
    }

    @Override
    public void setOrderForOrgLDAP(Organization org, String[] pageRanks) {
        // pageRanks lists, in the new order, the 1-based positions the servers now hold in ranking
        // order; the server at position pageRanks[i] gets rank i+1 and is saved. E.g. {"2","1"}
        // gives the second server rank 1 and the first rank 2; a non-numeric entry throws
        // NumberFormatException and an out-of-range one IndexOutOfBoundsException.
        List<OrgLDAP> pagesByRank = getOrderedOrgLDAPList(org);
        for (int i=0; i < pageRanks.length; i++) {
            OrgLDAP ldap = pagesByRank.get(Integer.valueOf(pageRanks[i]).intValue() - 1);
            ldap.setRankingNumber(i+1);
            saveOrUpdateOrgLDAP(ldap);
        }
    }

    @Override
    public void saveOrUpdateOrganization(Organization org) {
        
        // The flag is read once before saving and reused after it, so both copy phases act on the
        // same answer.
        boolean newOrg = org.isNew();
        if (newOrg) {
            // copy the company template's settings into the new organization
            Organization companyTemplate = getCompanyTemplate();
            
            // Order matters: event domains precede message domains and messaging panels, which
            // find them by name; functions precede roles, whose functions are found by name;
            // languages and time zones precede the sites copied after the save.
            copyEventDomains(companyTemplate, org);
            copyUserLevelProviders(companyTemplate, org);
            copyFunctions(companyTemplate, org); 
            copyTemplateCompanyRoles(org);
            copyMessageDomains(org);
            copyMessagingPanels(org);
            copyPasswordPolices(companyTemplate, org);
            copyLDAPServer(companyTemplate, org);
            copyCountries(companyTemplate, org);
            copyLanguages(companyTemplate, org);
            copyTimezone(companyTemplate, org);
        }
        // The organization is saved here whether new or not; for an existing organization this is
        // the only step.
        getOrganizationDAO().saveOrUpdate(org);
        if (newOrg) {
            Organization companyTemplate = getCompanyTemplate();
            // After the Company and dependency objects are saved, save the Site
            copySite(companyTemplate, org);
        }
    }

    private void copyMessagingPanels(Organization org) {
        Organization companyTemplate = getCompanyTemplate();
        // Template panels come from the custom DAO; each new panel is granted every viewable
        // administrative group of the new organization, not the template panel's own roles, and is
        // attached through the custom DAO one by one.
        Collection<CustomMessagingPanel> panels = getCustomDAO().getCustomMessagingPanels(companyTemplate);
        Collection<AdministrativeGroup> adminRoles = getViewableAdministrativeGroupsInOrg(org);
        
        for (CustomMessagingPanel p : panels) {
            CustomMessagingPanel customMessagingPanel = new CustomMessagingPanelImpl();
            customMessagingPanel.setOrganization(org);

            // We'll have to get the Event Domain based on the name
            customMessagingPanel.setEventDomain(org.getEventDomainByName(p.getEventDomain().getName()));
            // Rank, name, description and URI are copied unchanged from the template panel.
            customMessagingPanel.setRankingNumber(p.getRankingNumber());
            customMessagingPanel.setName(p.getName());
            customMessagingPanel.setDescription(p.getDescription());
            customMessagingPanel.setURI(p.getURI());
        
            for (AdministrativeGroup ag : adminRoles) {
                customMessagingPanel.addRole(ag);
            }
    
            getCustomDAO().attachCustomMessagingPanel(customMessagingPanel);
        }
    }
    
    
    @Override
    public Map<String, List<OrgDeviceName>> removeDeviceTypes(Collection<DeviceType> deviceTypesTobeRemoved,
                                                             Organization org) {
        // All or nothing: if any device name of the organization uses one of the types, nothing is
        // removed and the map lists, per type name, the device names using it; only when none is
        // in use are the types removed from the valid set and null returned.
        Map<String, List<OrgDeviceName>> deviceTypesInUse = new HashMap<String, List<OrgDeviceName>>();
        Collection<DeviceName> orgDeviceNames = getDeviceDao().getOrgDeviceNameList(org);
        for (DeviceName orgDeviceName1 : orgDeviceNames) {
            OrgDeviceName orgDeviceName = (OrgDeviceName) orgDeviceName1;
            // E.g. removing {A, B} while two device names have type A returns {A's name: [first,
            // second]}, and B is kept as well.
            if (deviceTypesTobeRemoved.contains(orgDeviceName.getType())) {
                addMapEntry(deviceTypesInUse, orgDeviceName.getTypeName(), orgDeviceName);
            }
        }

        if (deviceTypesInUse.size() == 0) {
            org.getValidDeviceTypes().removeAll(deviceTypesTobeRemoved);
            return null;
        }
        else {
            return deviceTypesInUse;
        }
    }

    private void addMapEntry(Map<String, List<OrgDeviceName>> map, String deviceTypeName, OrgDeviceName deviceNameUsingIt) {
        // Groups device names under their type name, creating a LinkedList the first time a name
        // is seen and appending afterwards, so insertion order is kept per type.
        if (!map.containsKey(deviceTypeName)) {
            List<OrgDeviceName> list = new LinkedList<OrgDeviceName>();
            list.add(deviceNameUsingIt);
            map.put(deviceTypeName, list);
        }
        else {
            map.get(deviceTypeName).add(deviceNameUsingIt);
        }
    }

    @Override
    public Map <String, List<OrgDeviceName>> removeDeviceType(DeviceType deviceTypeRemoved, Organization org){
        // Wraps the single type in a TreeSet, which relies on DeviceType's natural ordering, and
        // reuses the collection overload.
        Set <DeviceType> toBeRemoved = new TreeSet <DeviceType>();
        toBeRemoved.add(deviceTypeRemoved);
        return removeDeviceTypes(toBeRemoved, org);
    }
    
    @Override
    public Map<String,List<OrgDeviceName>> removeDeviceTypes(Set<DeviceType> deviceTypesTobeRemoved, Organization org){
        // The cast to Collection selects the Collection overload; without it this call would
        // resolve to this same Set overload and recurse.
        return removeDeviceTypes((Collection<DeviceType>)deviceTypesTobeRemoved, org);
    }
    
    @Override
    public Map<String, List> saveOrUpdateCountries(Organization currOrg, SortedSet<Country> selectedCountries) {
        // Countries are matched by name when deciding what to drop and by id when deciding what to
        // add. If a dropped country is used by a site, nothing changes and a map of country name
        // to site names is returned; otherwise the set is updated, the organization saved and null
        // returned, and a null original or selected set returns null unchanged.
        Organization org = attachOrganization(currOrg);
        Map <String, List> unsavedObjects = new HashMap <String, List>();
        SortedSet <Country> originalCountries = org.getCountries();
        SortedSet <Country> toBeDeleted = new TreeSet <Country>();
        
        // The flag is shared across iterations and reset to false at the end of each pass of both
        // loops.
        boolean containsCountry = false;
        
        // Check if either list is null
        if (originalCountries != null && selectedCountries != null) {
            // Check names of countries stored in db against the selected ones
            for (Country orgCountry: originalCountries) {
                Iterator<Country> iterator = selectedCountries.iterator();
                while (iterator.hasNext()) {
                    Country country = iterator.next();
                    
                    // Names are compared with equals, so matching is case-sensitive and every
                    // selected country is scanned even after a match.
                    if (orgCountry.getName().equals(country.getName())) {
                        containsCountry = true;
                    }
                }
                //If it doesn't already contain the country and it is not selected, delete
                if (!containsCountry) {
                    // Check if we are in a current state of Sites using country
                    List <String> usingOrgCountry = new ArrayList<String>();
                    // Only sites count as users here; e.g. dropping a country used by sites S1 and
                    // S2 records {country name: [S1, S2]}.
                    List <Site> sitesWithOrgCountry = getOrganizationDAO().getSitesWithCountry(org, orgCountry);
                    if (sitesWithOrgCountry != null && !sitesWithOrgCountry.isEmpty()) {
                        for (Site site : sitesWithOrgCountry) {
                            usingOrgCountry.add(site.getName());
                        }
                    }
                    if (!usingOrgCountry.isEmpty()) {
                        unsavedObjects.put(orgCountry.getName(),usingOrgCountry);
                    }
                    // The country is queued for deletion even when it is in use; the early return
                    // below then discards the whole queue.
                    toBeDeleted.add(orgCountry);
                }
                containsCountry = false;
            }

            // If there are any Countries whose deletion is prevented, return them
            if (!unsavedObjects.isEmpty()) {
                return unsavedObjects;
            }
            
            // Delete the Country
            for (Country country: toBeDeleted) {
                // Removal only changes the organization's set; no DAO delete is issued for the
                // country itself.
                org.removeCountry(country);
            }

            for (Country country: selectedCountries) {
                Iterator<Country> iterator = originalCountries.iterator();
                while(iterator.hasNext()) {
                    Country orgCountry = iterator.next();
                    
                    // A selected country is added only if no existing country has the same id.
                    if (country.getId() == orgCountry.getId()) {
                        containsCountry = true;
                    }
                }
                
                if (!containsCountry) {
                    org.addCountry(country);
                }
                containsCountry = false;
            }
            // Update Organization
            getOrganizationDAO().saveOrUpdate(org);
            return null;
        }
        else {
            return null;
        }
    }
    
    @Override
    public Map<String, List> saveOrUpdateOrgLanguages(Organization currOrg, Set<Language> selectedLanguages) {
        // Same reconciliation as saveOrUpdateCountries, but by language name in both directions,
        // and use by persons as well as sites blocks a removal. Removed links are deleted through
        // the DAO, new links are saved one by one, and the organization itself is not saved here.
        Organization org = attachOrganization(currOrg);
        Map <String, List> unsavedObjects = new HashMap <String, List>();
        SortedSet <OrgLanguage> originalLanguages = org.getOrgLanguages();
        SortedSet <OrgLanguage> toBeDeleted = new TreeSet <OrgLanguage>();
        boolean containsLanguage = false;
        
        // Check if either list is null
        if (originalLanguages != null && selectedLanguages != null) {
            // Check names of languages stored in db against the selected ones
            for (OrgLanguage orgLanguage: originalLanguages) {
                Iterator<Language> iterator = selectedLanguages.iterator();
                while (iterator.hasNext()) {
                    Language language = iterator.next();
                    
                    if (orgLanguage.getLanguage().getName().equals(language.getName())) {
                        containsLanguage = true;
                    }
                }
                //If it doesn't already contain the language and it is not selected, delete
                if (!containsLanguage) {
                    // Check if we are in a current state of Sites or Persons using language
                    List <String> usingOrgLanguage = new ArrayList<String>();
                    List <Site> sitesWithOrgLanguage = getOrganizationDAO().getSitesWithOrgLanguage(org, orgLanguage);
                    // Persons are looked up by the OrgLanguage alone, without the organization;
                    // their display names join the site names in the blocking list.
                    List <Person> personsWithOrgLanguage = getOrganizationDAO().getPersonsWithOrgLanguage(orgLanguage);

                    if (sitesWithOrgLanguage != null && !sitesWithOrgLanguage.isEmpty()) {
                        for (Site site : sitesWithOrgLanguage) {
                            usingOrgLanguage.add(site.getName());
                        }
                    }
                    
                    if (personsWithOrgLanguage != null && !personsWithOrgLanguage.isEmpty()) {
                        for (Person person : personsWithOrgLanguage) {
                            usingOrgLanguage.add(person.getDisplayName());
                        }
                    }
                    if (!usingOrgLanguage.isEmpty()) {
                        unsavedObjects.put(orgLanguage.getLanguage().getName(),usingOrgLanguage);
                    }
                    toBeDeleted.add(orgLanguage);
                }
                containsLanguage = false;
            }

            // If there are any Languages whose deletion is prevented, return them
            if (!unsavedObjects.isEmpty()) {
                // Returning here leaves every language in place, including those that were free to
                // remove.
                return unsavedObjects;
            }
            
            // Delete the Language
            for (OrgLanguage orgLanguage: toBeDeleted) {
                org.removeOrgLanguage(orgLanguage);
                getOrganizationDAO().deleteOrgLanguage(orgLanguage);
            }

            for (Language language: selectedLanguages) {
                Iterator<OrgLanguage> iterator = originalLanguages.iterator();
                while(iterator.hasNext()) {
                    OrgLanguage orgLanguage = iterator.next();
                    
                    if (language.getName().equals(orgLanguage.getLanguage().getName())) {
                        containsLanguage = true;
                    }
                }
                
                if (!containsLanguage) {
                    OrgLanguage newOrgLanguage = new OrgLanguage();
                    newOrgLanguage.setOrganization(org);
                    newOrgLanguage.setLanguage(language);
                    getOrganizationDAO().saveOrUpdate(newOrgLanguage);
                    org.addOrgLanguage(newOrgLanguage);
                }
                containsLanguage = false;
            }
            return null;
        }
        else {
            return null;
        }
    }
    @Override
    public Map<String, List> saveOrUpdateOrgTimeZones(Organization currOrg, Set<TimeZone> selectedTimeZones) {
        // Same pattern keyed by TimeZone.getID(); a zone used by sites, persons, coverage groups
        // or subscriptions blocks the whole call, each user prefixed with its kind, e.g. a zone
        // used by site S and user U yields {zone id: ["Site: S", "User: U"]}.
        Organization org = attachOrganization(currOrg);
        Map <String, List> unsavedObjects = new HashMap <String, List>();
        SortedSet <OrgTimeZone> originalTimeZones = org.getOrgTimeZones();
        SortedSet <OrgTimeZone> toBeDeleted = new TreeSet <OrgTimeZone>();
        boolean containsTimeZone = false;
        
        // Check if either list is null
        if (originalTimeZones != null && selectedTimeZones != null) {
            // Check ids of timeZone stored in db against the selected ones
            for (OrgTimeZone orgTimeZone: originalTimeZones) {
                Iterator<TimeZone> iterator = selectedTimeZones.iterator();
                while (iterator.hasNext()) {
                    TimeZone timeZone = iterator.next();
                    
                    if (orgTimeZone.getTimeZone().getID().equals(timeZone.getID())) {
                        containsTimeZone = true;
                    }
                }
                //If it doesn't already contain the timeZone and it is not selected, delete
                if (!containsTimeZone) {
                    // Check if we are in a current state of Sites, or Persons, or Groups or Subscriptions using the timezone
                    List <String> usingOrgTimeZone = new ArrayList<String>();
                    List <Site> sitesWithOrgTimeZone = getOrganizationDAO().getSitesWithOrgTimeZone(org, orgTimeZone);
                    List <Person> personsWithOrgTimeZone = getOrganizationDAO().getPersonsWithOrgTimeZone(orgTimeZone);
                    // Coverage groups are found through getCoveragesWithOrgTimeZone and listed
                    // under the "Group: " prefix by display name.
                    List <Group> groupsWithOrgTimeZone = getOrganizationDAO().getCoveragesWithOrgTimeZone(orgTimeZone);
                    List <Subscription> subscriptionsWithOrgTimeZone = getOrganizationDAO().getSubscriptionsWithOrgTimeZone(orgTimeZone);
                    
                    if (sitesWithOrgTimeZone != null && !sitesWithOrgTimeZone.isEmpty()) {
                        for (Site site : sitesWithOrgTimeZone) {
                            usingOrgTimeZone.add("Site: " + site.getName());
                        }
                    }
                    
                    if (personsWithOrgTimeZone != null && !personsWithOrgTimeZone.isEmpty()) {
                        for (Person person : personsWithOrgTimeZone) {
                            usingOrgTimeZone.add("User: " + person.getDisplayName());
                        }
                    }
                    
                    if (groupsWithOrgTimeZone != null && !groupsWithOrgTimeZone.isEmpty()) {
                        for (Group grp : groupsWithOrgTimeZone) {
                            usingOrgTimeZone.add("Group: " + grp.getDisplayName());
                        }
                    }
                    
                    if (subscriptionsWithOrgTimeZone != null && !subscriptionsWithOrgTimeZone.isEmpty()) {
                        for (Subscription sub : subscriptionsWithOrgTimeZone) {
                            usingOrgTimeZone.add("Subscription: " + sub.getName());
                        }
                    }
                    if (!usingOrgTimeZone.isEmpty()) {
                        unsavedObjects.put(orgTimeZone.getTimeZone().getID(),usingOrgTimeZone);
                    }
                    toBeDeleted.add(orgTimeZone);
                }
                containsTimeZone = false;
            }

            // If there are any TimeZones whose deletion is prevented, return them
            if (!unsavedObjects.isEmpty()) {
                return unsavedObjects;
            }
            
            // Delete the Timezone
            for (OrgTimeZone orgTimeZone: toBeDeleted) {
                org.removeOrgTimeZones(orgTimeZone);
                getOrganizationDAO().deleteOrgTimeZone(orgTimeZone);
            }

            for (TimeZone timeZone: selectedTimeZones) {
                Iterator<OrgTimeZone> iterator = originalTimeZones.iterator();
                while(iterator.hasNext()) {
                    OrgTimeZone orgTimeZone = iterator.next();
                    if (timeZone.getID().equals(orgTimeZone.getTimeZone().getID())) {
                        containsTimeZone = true;
                    }
                }
                
                if (!containsTimeZone) {
                    OrgTimeZone newOrgTimeZone = new OrgTimeZone();
                    newOrgTimeZone.setOrganization(org);
                    newOrgTimeZone.setTimeZone(timeZone);
                    org.addOrgTimeZones(newOrgTimeZone);
                    // Unlike the language path, the new link is added to the organization before
                    // it is saved.
                    getOrganizationDAO().saveOrUpdate(newOrgTimeZone);
                }
                containsTimeZone = false;
            }
            return null;
        }
        else {
            return null;
        }
    }

    @Override
    public Map<String, List> saveOrUpdateOrgHolidays(Organization currOrg, Collection<Holiday> selectedHolidays) {
        // Both arguments pass ensureValidParameter before the organization is attached. The result
        // is always null: no usage check blocks holiday changes.
        ensureValidParameter(currOrg);
        ensureValidParameter(selectedHolidays);

        Organization org = attachOrganization(currOrg);

        SortedSet<OrgHoliday>   oldHolidays = org.getHolidays();
        Set<OrgHoliday>         newHolidays = new HashSet<OrgHoliday>(selectedHolidays.size());
        for (Holiday currHoliday : selectedHolidays) {

            // A non-standard holiday already associated with the organization is kept as it is.
            if (!currHoliday.isStandardHoliday() && (oldHolidays.contains(currHoliday))) {
                newHolidays.add((OrgHoliday) currHoliday);
            }
            // Otherwise persist the holiday and create a new OrgHoliday from it for this organization.
            else {
                getHolidayService().saveOrUpdateHoliday(currHoliday);
                
                // A standard holiday is always saved and wrapped again, even when the organization
                // already lists it; only a held non-standard holiday is reused as it is.
                OrgHoliday newHoliday = new OrgHoliday(currHoliday);
                newHoliday.setOrganization(org);
                newHolidays.add(newHoliday);
            }
        }

        // Remove anything from the current collection that didn't come in the "new" collection and re-associate
        // the new holidays with the organization object.
        if (oldHolidays.size() > 0) {

            Iterator<OrgHoliday> iterHolidays = oldHolidays.iterator();
            while (iterHolidays.hasNext()) {
                OrgHoliday oldHoliday = iterHolidays.next();
                // Because newHolidays is a HashSet, membership uses OrgHoliday's equals and
                // hashCode; an old entry equal to a new one stays, and every entry of newHolidays
                // is then added.
                if (!newHolidays.contains(oldHoliday)) {
                    iterHolidays.remove();
                }
            }
        }
        for (OrgHoliday currHoliday : newHolidays) {
            org.addHoliday(currHoliday);
        }
        return null;
    }

    
    @Override
    public Map<String, List> saveOrUpdateOrgClusters(Organization currOrg, Set<Cluster> selectedClusters) {
        // Same reconciliation, keyed by cluster name and blocked only by sites, listed with the
        // "Site: " prefix; the queue of removals is a HashSet, so the order in which they are
        // deleted is unspecified.
        Organization org = attachOrganization(currOrg);
        Map <String, List> unsavedObjects = new HashMap <String, List>();
        Set <OrgCluster> originalOrgClusters = org.getOrgClusters();
        Set <OrgCluster> toBeDeleted = new HashSet <OrgCluster>();
        boolean containsCluster = false;
        
        // Check if either list is null
        if (originalOrgClusters != null && selectedClusters != null) {
            // Check names of clusters stored in db against the selected ones
            for (OrgCluster orgCluster: originalOrgClusters) {
                Iterator<Cluster> iterator = selectedClusters.iterator();
                while (iterator.hasNext()) {
                    Cluster cluster = iterator.next();
                    
                    if (orgCluster.getCluster().getName().equals(cluster.getName())) {
                        containsCluster = true;
                    }
                }
                //If it doesn't already contain the cluster and it is not selected, delete
                if (!containsCluster) {
                    // Check if we are in a current state of Sites using the cluster
                    List <String> usingOrgCluster = new ArrayList<String>();
                    List <Site> sitesWithOrgCluster = getOrganizationDAO().getSitesWithOrgCluster(org, orgCluster);
                    if (sitesWithOrgCluster != null && !sitesWithOrgCluster.isEmpty()) {
                        for (Site site : sitesWithOrgCluster) {
                            usingOrgCluster.add("Site: " + site.getName());
                        }
                    }

                    if (!usingOrgCluster.isEmpty()) {
                        unsavedObjects.put(orgCluster.getCluster().getName(),usingOrgCluster);
                    }
                    toBeDeleted.add(orgCluster);
                }
                containsCluster = false;
            }

            // If there are any Clusters whose deletion is prevented, return them
            if (!unsavedObjects.isEmpty()) {
                return unsavedObjects;
            }
            
            // Delete the required clusters
            for (OrgCluster orgCluster: toBeDeleted) {
                org.removeOrgClusters(orgCluster);
                getOrganizationDAO().deleteOrgCluster(orgCluster);
            }

            for (Cluster cluster: selectedClusters) {
                Iterator<OrgCluster> iterator = originalOrgClusters.iterator();
                while(iterator.hasNext()) {
                    OrgCluster orgCluster = iterator.next();
                    if (cluster.getName().equals(orgCluster.getCluster().getName())) {
                        containsCluster = true;
                    }
                }
                
                if (!containsCluster) {
                    OrgCluster newOrgCluster = new OrgCluster();
                    newOrgCluster.setOrganization(org);
                    newOrgCluster.setCluster(cluster);
                    org.addOrgClusters(newOrgCluster);
                    getOrganizationDAO().saveOrUpdate(newOrgCluster);
                }
                containsCluster = false;
            }
            return null;
        }
        else {
            return null;
        }
    }
    
    @Override
    @SuppressWarnings({"unchecked"})
    public List<OrgRole> getRolesInOrg(Organization org) {
        return getOrganizationDAO().getRolesInOrg(org);
    }

    /**
     * Returns the roles of the organization whose names are not among the
     * filtered roles of the access service.
     */
    @Override
    public List<OrgRole> getVisibleRolesInOrg(Organization org) {
        // The first getRolesInOrg call only sizes the result list; the loop makes a second DAO
        // call, and getFilteredRoles is fetched again for each role.
        List <OrgRole> roles = new ArrayList <OrgRole> (getRolesInOrg(org).size());
        
        for (OrgRole role : getRolesInOrg(org)) {
            if (!getAccessService().getFilteredRoles().contains(role.getName())) {
                roles.add(role);
            }
        }
        
        return roles;
    }

    /**
     * Gets the administrative groups from the given collection that have the given permission and
     * are viewable in the given organization.
     * 
     * If supplied the empty list, then the method will also return the empty list;
     * 
     * @return A filtered collection of administrative groups;
     * if supplied the null value then an *empty* collection will be returned.
     * 
     */
    @Override
	public Collection<AdministrativeGroup> getFilteredAdministrativeGroupsInOrg(Collection<AdministrativeGroup> roles, String permissionName, Organization organization) {
        
        if (roles == null || roles.isEmpty()) {
            return new ArrayList<AdministrativeGroup>();
        }
        
        // Each supplied group contributes the viewable groups its getAdminGroupsWithPermission
        // returns for permissionName; the union keeps first-seen order, with duplicates skipped by
        // a contains check that is linear per call.
        Collection<AdministrativeGroup> viewableRoles = getViewableAdministrativeGroupsInOrg(organization);
        Collection<AdministrativeGroup> allowableRoles = new ArrayList<AdministrativeGroup>();
        
        for (AdministrativeGroup role : roles) {
            for (AdministrativeGroup adminGroup : role.getAdminGroupsWithPermission(viewableRoles, permissionName)) {
                if (!allowableRoles.contains(adminGroup)) {
                    allowableRoles.add(adminGroup);
                }
            }
        }
        
        return allowableRoles;
    }

    /**
     * Gets the administrative groups that can be viewed (not "super admin" or "company admin")
     * for this organization.
     * 
     */
    @Override
    public Collection<AdministrativeGroup> getViewableAdministrativeGroupsInOrg(Organization organization) {
        // Entries are removed through the iterator of the collection the DAO returned, so that
        // collection must support removal; the same collection object is returned.
        Collection<AdministrativeGroup> adminGroups = getAllAdministrativeGroupsInOrg(organization);
        Iterator<AdministrativeGroup> iter = adminGroups.iterator();

        while (iter.hasNext()) {
            AdministrativeGroup nextAG = iter.next();
            if (nextAG.isSuperAdmin() || nextAG.isCompanyAdmin()) {
                iter.remove();
            }
        }      
        return adminGroups;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Collection<AdministrativeGroup> getAllAdministrativeGroupsInOrg(Organization organization) {
        // Returns every administrative group, super admin and company admin ones included;
        // getViewableAdministrativeGroupsInOrg trims those.
        return getOrganizationDAO().getAdministrativeGroupsInOrg(organization);
    }
    
    /**
     * Takes the given collection of *numeric* ids and finds the matching administrative groups
     * for the given organization.
     * 
     * @param organization The organization to scope the groups to.
     * @param strIds The *numeric* ids of the administrative groups to find.
     * @return A collection -- or rather HashSet, which is a Collection -- of the administrative groups that are found.
     * 
     * @throws NumberFormatException If a supplied id is not numeric (valid).
     */
    @Override
    public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization organization, Collection<String> strIds) {
        Collection<AdministrativeGroup> groups = new HashSet<AdministrativeGroup>();
        // Matches against org.getAdminGroups() in memory; unknown ids are ignored and duplicates
        // collapse, since both collections are HashSets.
        Collection<Long> ids = getLongIds(strIds);
        
        for (AdministrativeGroup group : organization.getAdminGroups()) {
            if (ids.contains(group.getId())) {
                groups.add(group);
            }
        }
        
        return groups;
    }

    /**
     * Gets the administrative groups that can be viewed (not "super admin" or "company admin")
     * for this organization except for the given administrative group.
     * 
     * @param administrativeGroup The administrative group to remove from the results, if present at all.
     * @return A view of the viewable administrative groups except for the supplied administrative group.
     */
    @Override
    public Collection<AdministrativeGroup> getOtherAdministrativeGroupsInOrg(AdministrativeGroup administrativeGroup, Organization organization) {
        Collection<AdministrativeGroup> orgAdminGroups = getViewableAdministrativeGroupsInOrg(organization);
        // Removal is by name, not identity, so every viewable group sharing the given group's name
        // is dropped.
        removeByName(orgAdminGroups, administrativeGroup);
        return orgAdminGroups;
    }

    private void removeByName(Collection<AdministrativeGroup> orgAdminGroups, AdministrativeGroup administrativeGroup) {
        // A null collection is left alone; administrativeGroup must be non-null whenever the
        // collection has entries.
        if (orgAdminGroups != null) {
            Iterator<AdministrativeGroup> iter = orgAdminGroups.iterator();
            while (iter.hasNext()) {
                if (iter.next().getName().equals(administrativeGroup.getName())) {
                    iter.remove();
                }
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public List<Holiday> getHolidaysInOrg(Organization org) {
        return getOrganizationDAO().getHolidaysInOrg(org);
    }
    
    @Override
    @SuppressWarnings({"unchecked"})
    public List<Holiday> getHolidaysInOrgWithCountry(Organization org, Country country) {
        return getOrganizationDAO().getHolidaysInOrgWithCountry(org, country);
    }

    @Override
    public void addStandardHolidaysToOrg(Organization org, List<String> holidayIds) {

        // Each id is parsed and looked up as a standard holiday; a non-numeric id or a
        // DataAccessException is printed and skipped, and an unknown id is ignored, so the rest
        // are still added. The organization is saved once after the loop, even if nothing was
        // added.
        for (String idStr : holidayIds) {
            try {
                long id = Long.parseLong(idStr);
                Holiday standardHoliday = dateRuleDAO.getStandardHoliday(id);

                if (standardHoliday != null) {
                    org.addHoliday(standardHoliday);
                }
            }
            catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        getOrganizationDAO().saveOrUpdate(org);
    }
    
    @Override
    public void removeHolidaysFromOrg(Organization org, List<String> holidayIds) {

        // Same per-id tolerance as addStandardHolidaysToOrg, but each id is looked up as an
        // OrgHoliday and removed from org; the organization is saved once at the end.
        for (String idStr : holidayIds) {
            try {
                long id = Long.parseLong(idStr);
                OrgHoliday orgHoliday = (OrgHoliday) organizationDAO.getOrgHoliday(id);

                if (orgHoliday != null) {
                    org.removeHoliday(orgHoliday);
                }
            }
            catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        getOrganizationDAO().saveOrUpdate(org);
    }    
    
    @Override
    @SuppressWarnings({"unchecked"})
    public List<Holiday> getCustomHolidaysInOrg(Organization org) {
        return getOrganizationDAO().getCustomHolidaysInOrg(org);
    }
    
    @Override
    public void addCustomHolidaysToOrg(Organization org, List<String> holidayIds) {

        // Identical to addStandardHolidaysToOrg except that ids resolve through getCustomHoliday.
        for (String idStr : holidayIds) {
            try {
                long id = Long.parseLong(idStr);
                Holiday customHoliday = dateRuleDAO.getCustomHoliday(id);
                if (customHoliday != null) {
                    org.addHoliday(customHoliday);
                }
            }
            catch (DataAccessException dae) {
                dae.printStackTrace();
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        getOrganizationDAO().saveOrUpdate(org);
    }
    
    @Override
    public List<Person> getAvailableSchedulePersons(Organization organization, CoverageTimeframe schedule, Person loggedInUser) {
        // Starts from the viewer-filtered persons; workers are removed only for a schedule with an
        // id above 0, so a null or unsaved schedule leaves every visible person available.
        List<Person> orgPersons = getPersonsInOrg(organization, loggedInUser);
        
        if(schedule != null && schedule.getId() > 0L) {
            orgPersons.removeAll(schedule.getWorkers());
        }    
        
        return orgPersons;
    }
    
    @Override
    @SuppressWarnings({"unchecked"})
    public List<Recipient> getAllRecipientsInOrg(Organization org, Person loggedInUser) {
        // Applies the same visibility rule as filterPersonsForView, but only to recipients whose
        // category is PERSON; groups and other recipients are kept unconditionally.
        List<Recipient> allOrgRecipients = getOrganizationDAO().getAllRecipientsInOrg(org);
        
        Iterator<Recipient> iter = allOrgRecipients.iterator();

        while (iter.hasNext()) {
          Recipient r = iter.next();
          
          if(r.getCategory().equals(RecipientCategory.PERSON)) {
              Person p = (Person)r;
              
              // Only allow users of the appropriate privilege to see certain users.
              if (p.isSuperAdmin() && !p.isCompanyAdmin() || 
                  (!loggedInUser.hasUseAdminGroupPermission(p) && 
                   !loggedInUser.hasViewAdminGroupPermission(p) && 
                   !loggedInUser.hasEditAdminGroupPermission(p))) {
                  
                  iter.remove();
              }
          }
        }
        return allOrgRecipients;
    }
    
    public DeviceDAO getDeviceDao() {
        return deviceDao;
    }

    public void setDeviceDao(DeviceDAO deviceDao) {
        this.deviceDao = deviceDao;
    }

    @Override
    public void addCustomAttributeCategory(String orgId, String category) {
        // These custom attribute and custom field methods address the organization by a string id
        // and use the organizationDAO field directly instead of its getter.
        organizationDAO.addCustomAttributeCategory(orgId, category);

    }

    @Override
    public void removeCustomAttributeCategory(String orgId, String categoryId) {
        organizationDAO.removeCustomAttributeCategory(orgId, categoryId);
    }

    @Override
    public void addCustomAttributeCategory(String orgId, CustomAttributeCategory category) {
        organizationDAO.addCustomAttributeCategory(orgId, category);

    }

    @Override
    public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String externalKey) {
        return getOrganizationDAO().getCustomAttributeCategoryByExternalKey(orgId, externalKey);
    }

    @Override
    public Attribute getCustomAttributeByExternalKey(long orgId,
            String externalKey) {
        return getOrganizationDAO().getCustomAttributeByExternalKey(orgId, externalKey);
    }

    @Override
    public CustomField getCustomFieldByExternalKey(long orgId,
            String externalKey) {
        return getOrganizationDAO().getCustomFieldByExternalKey(orgId, externalKey);
    }

    @Override
    public void removeCustomField(String orgId, String customFieldId) {
        organizationDAO.removeCustomField(orgId, customFieldId);
    }

    @Override
    public Map<String, String> removeCustomFields(String orgId, Collection<String> customFieldIds) {
        return organizationDAO.removeCustomFields(orgId, customFieldIds);        
    }
    
    @Override
    public void addCustomField(String orgId, CustomField customField) {
        organizationDAO.addCustomField(orgId, customField);
    }

    @Override
    public void addCustomField(String orgId, CustomField customField, Collection<String> predefined_values) {
        organizationDAO.addCustomField(orgId, customField, predefined_values);
    }
    
    @Override
    public CustomField getCustomField(String orgId, String customFieldId) {
        return organizationDAO.getCustomField(orgId, customFieldId);
    }

    
    //Removes all Persons from the given collection that are not authorized, or privileged enough, to view.
    private void filterPersonsForView(Collection<Person> persons, Person loggedInUser) {
        // A null collection is left alone. A person is removed when super admin but not company
        // admin, or when loggedInUser holds none of the use, view or edit admin group permissions
        // on them; since && binds tighter than ||, a super admin who is also company admin stays
        // if any of those permissions is held.
        if(persons == null) {
            return;
        }
        Iterator<Person> iter = persons.iterator();

        while (iter.hasNext()) {
            Person nextPerson = iter.next();
              
            // Only allow users of the appropriate privilege to see certain users.
            if (nextPerson.isSuperAdmin() && !nextPerson.isCompanyAdmin() || 
                (!loggedInUser.hasUseAdminGroupPermission(nextPerson) && 
                 !loggedInUser.hasViewAdminGroupPermission(nextPerson) && 
                 !loggedInUser.hasEditAdminGroupPermission(nextPerson))) {
                  
                iter.remove();
            }
        }        
    }
    
    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }

    public AdministrativeGroupDAO getAdministrativeGroupDAO() {
        return administrativeGroupDAO;
    }

    public void setAdministrativeGroupDAO(AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    public LocaleDAO getLocaleDAO() {
        return localeDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO) {
      this.localeDAO = localeDAO;
    }

    public AccessService getAccessService() {
        return accessService;
    }

    public void setAccessService(AccessService accessService) {
        this.accessService = accessService;
    }

    public CustomDAO getCustomDAO() {
        return customDAO;
    }

    public void setCustomDAO(CustomDAO customDAO) {
        this.customDAO = customDAO;
    }

    public ResourceDAO getResourceDAO() {
        return resourceDAO;
    }

    public void setResourceDAO(ResourceDAO resourceDAO) {
        this.resourceDAO = resourceDAO;
    }

    /**
     * For each id, integration services tied to the domain are deleted only when the domain itself
     * is removed; a refused domain keeps them. Only the first blocking reason is reported per
     * domain, in this order: subscription domains, message domains, custom messaging panels,
     * resource items, then active messages. An empty list means
     * every domain was removed. A non-numeric orgId throws NumberFormatException before anything
     * is touched.
     */
    @Override
    public ArrayList<String> removeEventDomains(String orgId, Collection<String> eventDomainIds) {
        ensureValid();
        // orgId is parsed before any domain is looked up; each domain id must resolve through
        // org.getEventDomain, since the checks that follow call methods on the result.
        Organization org = getOrganization(Long.parseLong(orgId));
        ArrayList <String> errorMessages = new ArrayList <String> ();
        IntegrationManagementService integrationManagementService = getIntegrationManagementService();
        for (String eventDomainId : eventDomainIds) {
            EventDomain domain = org.getEventDomain(eventDomainId);
            // The resource item count and the integration service ids are gathered for each
            // domain, even one that an earlier check will refuse.
            int resourceItems = getResourceDAO().getResourceItemDetailCountByDomain(domain);
            Collection<String> integrationServiceIds = new ArrayList<String>();
            List integrationServiceList = integrationManagementService.getIntegrationServicesForDomain(domain);
            for (IntegrationService integrationService : (List<IntegrationService>) integrationServiceList) {
                integrationServiceIds.add(String.valueOf(integrationService.getId()));
            }
            if (domain.hasSubscriptionDomains()) {
                errorMessages.add(logString(LogMessages.INVALID_RMOV_ED, new Object[] {domain.getName()}));
            }
            else if (domain.hasMessageDomains()) {
                errorMessages.add(logString(LogMessages.INVALID_RMOV_MD, new Object[] {domain.getName()}));
            }
            else if (domain.hasCustomMessagingPanels()) {
                errorMessages.add(logString(LogMessages.INVALID_RMOV_CR, new Object[] {domain.getName()}));
            }
            else if (resourceItems > 0) {
                errorMessages.add(logString(LogMessages.INVALID_RMOV_PR, new Object[] {domain.getName()}));
            }
            else if (subscriptionDAO.countActiveMessagesInDomain(domain.getId()) > 0) {
                errorMessages.add(logString(LogMessages.INVALID_RMOV_EV, new Object[] {domain.getName()}));
            }
            else{
                // Integration services are deleted before the domain itself is removed through the
                // subscription DAO.
                integrationManagementService.deleteIntegrationServices(integrationServiceIds);
                getSubscriptionDAO().removeEventDomain(domain);
            }
        }
        return errorMessages;
    }

    @Override
    public void setDefaultEventDomain(String orgId, EventDomain eventDomain) {
        
        subscriptionDAO.setDefaultEventDomain(orgId, eventDomain);
    }

    @Override
    public void deleteOrgDeviceNames(String orgId, Collection<String> ids) {
        // Removal happens only on the organization's collection, with string ids; nothing is saved
        // here, and a non-numeric orgId throws NumberFormatException.
        Organization org = getOrganizationDAO().getOrganizationById(Long.parseLong(orgId));
        org.removeOrgDeviceNames(ids);
    }

    public List<Object> registerRequired() {
        
        // Passes six collaborators to createRequiredList; the other injected DAOs and services are
        // not in this list.
        return createRequiredList(new Object[] { getOrganizationDAO(), getDateRuleDAO(), getPersonDAO(), getDeviceDao(), getRoleDAO(), getSubscriptionDAO() });
    }

    @Override
    public int getSystemOrganizationCount() {
        return getOrganizationDAO().getSystemOrganizationCount();
    }
    
    @Override
    public boolean checkIfCompanyNameExists(String companyName, Long companyId) {
         return getOrganizationDAO().checkIfCompanyNameExists(companyName, companyId);
    }
    
    @Override
    public boolean checkIfOrgDeviceNameNameExists(String name, DeviceType deviceType, Long companyId) {
        return getOrganizationDAO().checkIfOrgDeviceNameNameExists(name, deviceType, companyId);
               
    }

    @Override
    public OrgLanguage getOrgLanguageByOrgIdName(long orgId, String name) {
        
        // Null for a null name or a name the locale DAO does not know; otherwise the organization
        // is loaded by id and its link to that language is looked up.
        if (name != null) {
            Language targetLanguage = getLocaleDAO().getLanguageByName(name);
            
            if (targetLanguage == null) {
                return null;
            }
            
            return getOrganizationDAO().getOrgLanguageByLanguage(targetLanguage, getOrganization(orgId));
        }
        
        return null;
    }

    @Override
    public OrgTimeZone getOrgTimeZoneByOrgIdName(long orgId, String name) {
        
        // Mirrors getOrgLanguageByOrgIdName for time zones: null for a null or unknown name,
        // otherwise the organization's link to that zone.
        if (name != null) {
            TimeZone targetTimeZone = getLocaleDAO().getTimezoneByName(name);
            
            if (targetTimeZone == null) {
                return null;
            }
            
            return getOrganizationDAO().getOrgTimeZoneByTimeZone(targetTimeZone, getOrganization(orgId));
        }
        
        return null;
    }

    @Override
    public TimeZone getTimeZoneByName(String name) {
        
        // Returns the locale DAO's result for a non-null name and null otherwise; the inner check
        // returns the same null the DAO gave.
        if (name != null) {
            TimeZone targetTimeZone = getLocaleDAO().getTimezoneByName(name);
            
            if (targetTimeZone == null) {
                return null;
            }
            
            return targetTimeZone;
        }
        
        return null;
    }

    @Override
    public void saveOrUpdateDomain(EventDomainImpl eventDomain) {
        getOrganizationDAO().saveOrUpdateDomain(eventDomain);
    }
    
    @Override
    public List<CustomPage> getCustomPagesInOrg(Organization org) {
        return getOrganizationDAO().getCustomPagesInOrg(org);
    }

    private Collection<Long> getLongIds(Collection<String> subscriptionIds) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; duplicates collapse in
        // the HashSet, e.g. ["7", "7", "9"] gives {7, 9}.
        Collection<Long> ids = new HashSet<Long>();

        for (String id : subscriptionIds) {
                ids.add(Long.valueOf(id));
        }
        return ids;
    }
    
    @Override
    public void addStandardHolidaysFromSite(Organization org, Site site) {
        // Standard holidays are added only for a country no site of the organization already has;
        // a site already in org.getSites() matches itself, so none are added for it. The country
        // is loaded by the site's country id turned into a string.
        boolean foundCounty = false;
        Collection <Site> sites = org.getSites();
        for(Site item : sites) {
            if(site.getCountryId() == item.getCountryId()) {
                foundCounty = true;
                break;
            }
        }
        if(!foundCounty){
            Country country = getLocaleDAO().getCountryById(String.valueOf(site.getCountryId()));
            List<Holiday> holidays = getHolidayService().searchHolidays(country, HolidaySearchType.STANDARD_ONLY.toString());
            for(Holiday holiday : holidays) {
                // Each standard holiday of the country is wrapped in a new OrgHoliday for org;
                // nothing is saved here.
                OrgHoliday orgHoliday = new OrgHoliday(holiday);
                orgHoliday.setOrganization(org);
                org.addHoliday(orgHoliday);
            }
        }
    }


    /**
     * @return Returns the integrationManagementService.
     */
    public IntegrationManagementService getIntegrationManagementService() {
        return integrationManagementService;
    }
    /**
     * @param integrationManagementService The integrationManagementService to set.
     */
    public void setIntegrationManagementService(IntegrationManagementService integrationManagementService) {
        this.integrationManagementService = integrationManagementService;
    }

    public BusinessScriptService getBusinessScriptService() {
        return this.businessScriptService;
    }

    public void setBusinessScriptService(BusinessScriptService businessScriptService) {
        this.businessScriptService = businessScriptService;
    }

    @Override
    public Organization getCompanyTemplate() {
        
        // Several copy steps fetch the template again through this call instead of sharing one
        // instance, so saveOrUpdateOrganization asks the DAO for it more than once.
        return getOrganizationDAO().getCompanyTemplate();
    }

    public MessageDomainService getMessageDomainService() {
        return messageDomainService;
    }

    public void setMessageDomainService(MessageDomainService messagingService) {
        this.messageDomainService = messagingService;
    }

    public SiteDAO getSiteDAO() {
        return siteDAO;
    }

    public void setSiteDAO(SiteDAO siteDAO) {
        this.siteDAO = siteDAO;
    }

    @Override
    public SortedSet<Organization> getOrganizationsByUser(Person user) {
        
        // A super admin gets every organization; anyone else gets a one-element sorted set holding
        // their own organization.
        if (user.isSuperAdmin()) {
            return getAllOrganizations();
        }
        
        List organizations = new ArrayList();
        organizations.add(user.getOrganization());
        return new TreeSet<Organization>(organizations);
    }
    
    @Override
    public void saveOrUpdateOrgQuotas(Organization currOrg, Set<OrgQuota> orgQuotas) {
        Organization org = attachOrganization(currOrg);
        // The quotas are replaced wholesale: the attached organization's set is cleared and
        // refilled from orgQuotas, then the organization is saved.
        org.getOrgQuotas().clear();
        org.getOrgQuotas().addAll(orgQuotas);

        getOrganizationDAO().saveOrUpdate(org);
    }
    
    @Override
    public OrgQuotas getCompanyQuotaTotals(Organization org) {
        return getOrganizationDAO().getOrgQuotaTotals(org);
    }
    
    @Override
    public List<OrgQuotas> getAllCompanyQuotaTotals() {
        return  getOrganizationDAO().getAllOrgQuotaTotals();
    }


    /**
     * Validates the given name as either a default organization name in a non-MSP installation
     * or as a full organization name in an MSP installation.
     * 
     * @param companyName The name of the (candidate) organization to validate.
     * @return The valid organization itself, for further processing.
     * @throws TelviRoCompanyNotSpecifiedException If an empty name is supplied
     *             in an MSP installation.
     * @throws TelviRoCompanyUnrecognizedException If the supplied name is not recognized.
     * @throws TelviRoCompanyInvalidStateException Organization cannot log in due to its lifecycle processing state.
     */
    @Override
    public Organization validateCompany(String companyName) throws TelviRoCompanyNotSpecifiedException,
                                                                   TelviRoCompanyUnrecognizedException,
                                                                   TelviRoCompanyInvalidStateException {
        // Check input.
        if (companyName == null) {
            throw new TelviRoNullArgumentException("companyName");
        }
        // Trimming happens once here and both helpers assert it, e.g. "  X " is checked as "X".
        // The license picks the lookup path; an organization whose status is assigned, maintenance
        // or terminated is then refused with that status attached.
        companyName = companyName.trim();
        
        // Get the company record.
        Organization org = isMSPInstalled() ? validateMSPCompany(companyName) : validateNonMSPCompany(companyName);
        
        // Check organization state.
        if (org.getStatus().isAssigned() || org.getStatus().isMaintenace() || org.getStatus().isTerminated()) {
            throw new TelviRoCompanyInvalidStateException(logString(LogMessages.COMPANY_INACTIVE, new Object[] { companyName, org.getStatus().getFormattedName() }), 
                                                             org.getStatus());
        }
        return org;
    }

    private Organization validateMSPCompany(String companyName) throws TelviRoCompanyNotSpecifiedException,
                                                                       TelviRoCompanyUnrecognizedException {
        assert companyName != null;
        assert companyName.length() == companyName.trim().length();   // The caller has already trimmed the name.
        
        // In MSP mode an empty name cannot fall back to a default organization, so it is refused
        // before any lookup.
        if (companyName.length() == 0) {
            // Empty name is not valid for MSP installations.
            throw new TelviRoCompanyNotSpecifiedException(logString(LogMessages.EMPTY_COMPANY_NAME));
        }
        
        // Look for the organization.
        try {
            // A lookup miss comes back as TelviRoNotFoundException and is turned into
            // TelviRoCompanyUnrecognizedException below.
            return getOrganizationByName(companyName);
        }
        catch (TelviRoNotFoundException e) {
        }
        // Reached only when the lookup threw TelviRoNotFoundException; any other exception from it
        // propagates unchanged.
        throw new TelviRoCompanyUnrecognizedException(logString(LogMessages.UNRECOGNIZED_COMPANY, new Object[] { companyName }));
    }

    private Organization validateNonMSPCompany(String companyName) throws TelviRoCompanyUnrecognizedException {
        assert companyName != null;
        assert companyName.length() == companyName.trim().length();   // The caller has already trimmed the name.

        // Without MSP only the default organization can be chosen: an empty name or its name in
        // any letter case returns it, anything else is refused; e.g. with default name X, both ""
        // and "x" succeed.
        Organization defaultOrg = getDefaultOrganization();
        
        // Just ensure we don't have an invalid name for the default organization.
        if (companyName.length() > 0 && !companyName.equalsIgnoreCase(defaultOrg.getName())) {
            throw new TelviRoCompanyUnrecognizedException(logString(LogMessages.NOT_DEFAULT_COMPANY, new Object[] { companyName }));
        }
        return defaultOrg;
    }
    
    @Override
    public Integer getTotalUserQuota() {
        return getTotalQuotas(QuotaType.MAX_USERS);
    }

    @Override
    public Integer getTotalGroupQuota() {
        return getTotalQuotas(QuotaType.MAX_GROUPS);
    }
    
    @Override
    public Integer getTotalMobileUserQuota() {
        return getTotalQuotas(QuotaType.MAX_MOBILE_GATEWAY_USERS);
    }
    
    /**
     * Sums the given quota type over every organization's totals, skipping organizations without
     * it; any unlimited quota makes the total -1 at once. E.g. 10 and 20 give 30, while 10 and
     * unlimited give -1.
     */
    public Integer getTotalQuotas (QuotaType quotaType) {
        int result = 0;
        
        for (OrgQuotas quotas : getAllCompanyQuotaTotals()) {
            OrgQuota orgQuota = quotas.getQuota(quotaType);
            if (orgQuota != null && orgQuota.isUnlimited()) {
               return -1; 
            }
            if (orgQuota != null) {
                result += orgQuota.getQuotaValue();
            }           
        }
        
        return result;
    }

    @Override
    public boolean hasAnyQuotaExceededLicense() {
        // Group Quota
        License groupLicense = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_GROUPS);
        // Checks groups, users, mobile gateway users and SIP appearances in that order and stops
        // at the first excess. Without a license any non-zero total counts as exceeded, -1 for
        // unlimited included; with one, the total must satisfy allowsValue.
        Integer totalGroupsQuota = getTotalQuotas(QuotaType.MAX_GROUPS);
        if (groupLicense == null && totalGroupsQuota != 0 || 
                (groupLicense != null && !groupLicense.allowsValue(totalGroupsQuota))) {
            return true;
        }
        
        // User Quota
        License userLicense = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_USERS);
        Integer totalUsersQuota = getTotalQuotas(QuotaType.MAX_USERS);
        if (userLicense == null && totalUsersQuota != 0 || 
                (userLicense != null && !userLicense.allowsValue(totalUsersQuota))) {
            return true;
        }
        
        // Mobile Gateway Quota
        License mobileGatewayUserLicense = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
        Integer totalMobileGatewayUsersQuota = getTotalQuotas(QuotaType.MAX_MOBILE_GATEWAY_USERS);
        if (mobileGatewayUserLicense == null && totalMobileGatewayUsersQuota != 0 ||
                (mobileGatewayUserLicense != null && !mobileGatewayUserLicense.allowsValue(totalMobileGatewayUsersQuota))) {
            return true;
        }
        
        // SIP appearances Quota
        License sipAppearancesLicense = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_TOTAL_SIP_APPEARANCES);
        // The SIP total is inbound plus outbound minimum voice lines, e.g. 4 and 6 give 10.
        Integer sipVoidLinesQuota = getTotalQuotas(QuotaType.MIN_VOICE_LINES_INBOUND) + getTotalQuotas(QuotaType.MIN_VOICE_LINES_OUTBOUND);
        if (sipAppearancesLicense == null && sipVoidLinesQuota != 0 ||
                (sipAppearancesLicense != null && !sipAppearancesLicense.allowsValue(sipVoidLinesQuota))) {
            
            return true;
        }
         
        return false;
    }
    
    private LicenseComponentRegistry getLicenseComponentRegistry() {
        // Fetched through the license service on every call; nothing is cached in this class.
        return getLicenseService().getLicenseComponentRegistry();
    }
}
