/*
 * Serves organization data by delegating most reads and writes to OrganizationDAO and to other
 * DAOs and services, each injected through a setter. For an organization that is still new,
 * saveOrUpdateOrganization copies script packages, event domains, providers, functions, admin
 * groups, message domains, panels, policies, countries, languages and time zones from the company
 * template, saves it, then copies the template sites. The country, language, time zone and cluster
 * updates make two passes: the first collects dropped entries still in use, returned as an error
 * map, and only an empty map lets the second pass apply changes. Other methods filter people and
 * admin groups by permissions, validate company names, and compare quota totals with licences.
 */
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
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Address;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgCluster;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLDAPDomain;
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
import com.mitebex.apex.model.messaging.MessageDomainPredicateImpl;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.apex.model.search.HolidaySearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CustomHoliday;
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

import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Every collaborator arrives through a setter; registerRequired lists six of them (the
 * organization, date rule, person, device, role and subscription DAOs), while the rest, such as
 * the access, script and message domain services, are used without being listed there.
 */
public class OrganizationServiceImpl extends TelviRoObject 
	implements OrganizationService
{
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
	/**
	 * Fixed labels filled by the static block below; validateCompany uses index 0 as its
	 * null-argument message, and the time-zone and cluster checks put index 1 before site names, 2
	 * before coverage names, 3 before subscription names and 4 before person names.
	 */
	private static final String[] strings;

	// the string table is stored encoded and decoded once at class load
	static {
		// The entry order is the index contract used elsewhere in the class, so inserting or
		// reordering entries changes which label each error message or name prefix receives.
		strings = new String[] {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))
		};
	}
	
	
	public int getNumberOfOrganizations(){
		return getOrganizationDAO().getNumberOfOrganizations();
	}

	public List<String> getAllOrganizationNames(){
		return getOrganizationDAO().getAllOrganizationNames();
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#isMSPInstalled()
	 */
	public boolean isMSPInstalled(){
		// Multi-tenancy is read from the licence registry reached through licenseService, not from
		// the stored organizations; validateCompany uses the answer to choose between a lookup by
		// name and a check against the default company.
		return getLicenseComponentRegistry().isMultiTenantLicense();
	}

	public Organization attachOrganization(Organization organization){
		return getOrganizationDAO().attachOrganization(organization);
	}

	public void persistOrganization(Organization organization){
		getOrganizationDAO().persistOrganization(organization);
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getAllOrganizations()
	 */
	public SortedSet<Organization> getAllOrganizations(){
		// Copying into a TreeSet orders the organizations by their natural ordering and keeps only
		// one of any two that the ordering treats as equal.
		return new TreeSet<Organization>(getOrganizationDAO().getAllOrganizations());
	}
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrganization(long)
	 */
	public Organization getOrganization(long id){
		return getOrganizationDAO().getOrganizationById(id);
	}

    public Organization getOrganizationByName(String name){
        return getOrganizationDAO().getOrganizationByName(name);
    }

	public long getOrgIdByName(String orgName){
		return getOrganizationDAO().getOrgIdByName(orgName);
	}

	public Organization getDefaultOrganization(){
		return getOrganizationDAO().getDefaultOrganization();
	}

	public boolean isDefaultOrganization(Organization org){
		// A null organization raises TelviRoInvalidArgumentException instead of giving false, so
		// callers cannot use this method as a null test.
		if (org != null)
		{
			return org.isDefaultCompany();
		}
		throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_CMP_ORG));
	}

	public Organization mergeOrganization(Organization org) {
		Organization merged = getOrganizationDAO().mergeOrganization(org);
		// The merged instance's device names are read while it is freshly merged; the value is
		// discarded and only the call itself matters here.
		merged.getOrgDeviceNames();
		return merged;
	}

	public Organization createOrganization() {
		// Only builds the object in memory; nothing reaches the database until
		// saveOrUpdateOrganization or persistOrganization is called with it.
		return new Organization();
	}

	private void copyEventDomains(Organization oldOrg, Organization newOrg) {
		List<ScriptPackage> packageList;
		EventDomain ed;
		EventDomain newEd;
		// Script packages are copied first because each new event domain is then linked to the
		// copied package whose name matches its script package name; setScriptPackage leaves the
		// domain as constructed when no copied package has that name.
		packageList = copyScriptPackages(oldOrg, newOrg);
		for (Iterator<EventDomain> i = oldOrg.getEventDomains().iterator(); i.hasNext();) {
			ed = i.next();
			// The EventDomainImpl copy constructor builds the domain for newOrg from the template
			// domain; it is added to newOrg only after its package link has been resolved.
			newEd = new EventDomainImpl(newOrg, ed);
			setScriptPackage(newEd, packageList);
			newOrg.addEventDomain(newEd);
		}
	}

	private void copyMessageDomains(Organization newOrg) {
		// Always copies from the company template, whatever organization saveOrUpdateOrganization
		// used, and needs newOrg's event domains to be in place already because each message
		// domain is linked by event domain name.
		Organization oldOrg = getCompanyTemplate();
		MessageDomain md;
		MessageDomain newMD;
		for (Iterator<MessageDomain> ii = getMessageDomainService().getMessageDomainsByOrganization(oldOrg).iterator(); ii.hasNext();) {
			md = ii.next();
			newMD = getMessageDomainService().createMessageDomain();
			newMD.setName(md.getName());
			newMD.setDescription(md.getDescription());
			newMD.setOrganization(newOrg);
			// Finds the copied event domain by the template domain's name; copyEventDomains must
			// have run first, otherwise the lookup on the next lines has nothing to return and
			// reading its predicates fails.
			newMD.setEventDomain(newOrg.getEventDomainByName(md.getEventDomain().getName()));
			// One MessageDomainPredicateImpl is made for every predicate of the new event domain,
			// so the copied message domain starts with all of that domain's predicates rather than
			// the template's own selection.
			Collection modPredicates = new HashSet();
			for (Iterator<Predicate> i = newMD.getEventDomain().getPredicates().iterator(); i.hasNext();) {
				Predicate predicate = i.next();
				modPredicates.add(new MessageDomainPredicateImpl(predicate, newMD));
			}
			newMD.setModifiedPredicates(modPredicates);
			// Each message domain is saved at once through the message domain service, before the
			// organization itself is saved by the caller.
			getMessageDomainService().saveOrUpdateMessageDomain(newMD);
		}
	}

	private void setScriptPackage(EventDomain newEd, List<ScriptPackage> packageList) {
		for (Iterator<ScriptPackage> i = packageList.iterator(); i.hasNext();) {
			ScriptPackage scriptPackage = i.next();
			// Linear search by exact name; the first matching package wins and the loop stops, and
			// no match leaves newEd untouched.
			if (scriptPackage.getName().equals(newEd.getScriptPackageName())) {
				newEd.setScriptPackage(scriptPackage);
				break;
			}
		}
	}

	public void copyTemplateCompanyRoles(Organization org) {
		// For every template admin group a group with the same name and description is created,
		// added to org, given its functions and attached through the access service. Functions
		// must already be on org, which is why saveOrUpdateOrganization calls copyFunctions before
		// this.
		for (Iterator<AdministrativeGroup> i = getCompanyTemplate().getAdminGroups().iterator(); i.hasNext();) {
			AdministrativeGroup templateRole = i.next();
			AdministrativeGroup role = new DefaultAdministrativeGroupImpl();
			role.setName(templateRole.getName());
			role.setDescription(templateRole.getDescription());
			role.setOrganization(org);
			org.addAdminGroup(role);
			// Runs on every pass of the loop and walks all template groups each time; groups not
			// yet added to org are skipped by its name lookup returning null, so each pass links
			// functions for the groups added so far.
			copyTemplateCompanyRoleFunctions(org);
			getAccessService().attachAdministrativeGroup(role);
		}
	}

	public void copyPermissionsGrant(Organization newOrg) {
		// Rebuilds each template group's permission grants on newOrg's group of the same name,
		// pointing each grant at newOrg's group named like the template grant's target. Template
		// groups newOrg lacks are skipped; a target name newOrg lacks passes null as the grant's
		// target.
		for (Iterator<AdministrativeGroup> ii = getCompanyTemplate().getAdminGroups().iterator(); ii.hasNext();) {
			AdministrativeGroup currentRole = ii.next();
			AdministrativeGroup newRole = newOrg.getRoleByName(currentRole.getName());
			if (newRole == null)
				continue;
			for (Iterator<AdministrativeGroupPermissionGrant> ij = currentRole.getPermissionGrants().iterator(); ij.hasNext();) {
				AdministrativeGroupPermissionGrant grant = ij.next();
				AdministrativeGroup newTargetRole = newOrg.getRoleByName(grant.getTargetAdminGroup().getName());
				newRole.addPermissionGrant(new AdministrativeGroupPermissionGrant(newTargetRole, grant.getPermission()));
			}
		}
	}

	private void copyTemplateCompanyRoleFunctions(Organization newOrg) {
		for (Iterator<AdministrativeGroup> i = getCompanyTemplate().getAdminGroups().iterator(); i.hasNext();) {
			AdministrativeGroup templateRole = i.next();
			// Template groups and their functions are both matched to newOrg by name, so a
			// template function whose name newOrg lacks passes null to addRole.
			AdministrativeGroup role = newOrg.getRoleByName(templateRole.getName());
			if (role == null) continue;
			for (Iterator<Role> ij = templateRole.getRoles().iterator(); ij.hasNext();) {
				Role function = ij.next();
				Role newFunction = newOrg.getFunctionByName(function.getName());
				role.addRole(newFunction);
			}
		}
	}

	private void copyFunctions(Organization templateOrg, Organization newOrg) {
		for (Iterator<Role> i = templateOrg.getFunctions().iterator(); i.hasNext();) {
			Role role = i.next();
			// Each template function is wrapped in a new OrgRoleImpl bound to newOrg; these copies
			// are what copyTemplateCompanyRoleFunctions later finds by name.
			newOrg.addFunction(new OrgRoleImpl(newOrg, role));
		}
	}

	private void copyUserLevelProviders(Organization oldOrg, Organization newOrg) {
		// Each user-level provider of oldOrg is duplicated through its copy constructor,
		// re-pointed at newOrg, and its device type is added to newOrg's device types before the
		// provider itself is added.
		for (Iterator<OrgUserServiceProvider> i = getUserLevelProvidersInOrg(oldOrg).iterator(); i.hasNext();) {
			OrgUserServiceProvider oldProvider = i.next();
			OrgUserServiceProvider newProvider = new OrgUserServiceProvider(oldProvider);
			newProvider.setOrganization(newOrg);
			newOrg.addDeviceType(newProvider.getDeviceType());
			// This inner loop does not depend on the provider: on every pass of the outer loop it
			// copies all of oldOrg's device names into newOrg, and when oldOrg has no providers no
			// device names are copied at all.
			for (Iterator<OrgDeviceName> ii = oldOrg.getOrgDeviceNames().iterator(); ii.hasNext();) {
				OrgDeviceName deviceName = ii.next();
				// A new OrgDeviceName is built from the same standard device name and bound to
				// newOrg, then description, name, lower-case name and type are copied one by one.
				OrgDeviceName newDeviceName = new OrgDeviceName(deviceName.getStandardDeviceName(), newOrg);
				newDeviceName.setDescription(deviceName.getDescription());
				newDeviceName.setName(deviceName.getName());
				newDeviceName.setLowerName(deviceName.getLowerName());
				newDeviceName.setType(deviceName.getType());
				newOrg.addDeviceName(newDeviceName);
			}
			newOrg.addUserLevelProvider(newProvider);
		}
	}

	private List<ScriptPackage> copyScriptPackages(Organization oldOrg, Organization newOrg){
		ScriptPackageImpl newPkg;
		ScriptPackageVersionImpl newVer;
		ScriptImpl newScript;
		// Copies three levels, package, its versions and each version's scripts, reading the
		// template packages by oldOrg's id. Each parent is saved through the business script
		// service before its children are created and saved. The returned list holds only the new
		// packages, in source order, for setScriptPackage to match by name.
		List<ScriptPackage> packageList = new ArrayList<ScriptPackage>();
		for (Iterator<ScriptPackage> i = getBusinessScriptService().getScriptPackages(oldOrg.getId()).iterator(); i.hasNext();) {
			ScriptPackage pkg = i.next();
			newPkg = new ScriptPackageImpl();
			newPkg.setName(pkg.getName());
			newPkg.setDescription(pkg.getDescription());
			newPkg.setOrganization(newOrg);
			newPkg.setType(pkg.getType());
			getBusinessScriptService().saveOrUpdate(newPkg);
			for (Iterator<ScriptPackageVersion> ii = pkg.getVersions().iterator(); ii.hasNext();) {
				ScriptPackageVersion ver = ii.next();
				newVer = new ScriptPackageVersionImpl();
				newVer.setNotes(ver.getNotes());
				newVer.setRevision(ver.getRevision());
				newVer.setScriptPackageName(ver.getScriptPackageName());
				newVer.setStatus(ver.getStatus());
				newVer.setVersion(ver.getVersion());
				// Each version is re-pointed at the new package rather than the template package,
				// and each script below at the new version, so no copied object refers back to the
				// template's packages.
				newVer.setScriptPackage(newPkg);
				getBusinessScriptService().saveOrUpdate(newVer);
				for (Iterator<Script> ij = ver.getScripts().iterator(); ij.hasNext();) {
					Script script = ij.next();
					newScript = new ScriptImpl();
					newScript.setCode(script.getCode());
					newScript.setName(script.getName());
					newScript.setNotes(script.getNotes());
					newScript.setType(script.getType());
					newScript.setScriptPackageVersion(newVer);
					getBusinessScriptService().saveOrUpdate(newScript);
				}
			}
			packageList.add(newPkg);
		}
		return packageList;
	}

	private void copyPasswordPolices(Organization oldOrg, Organization newOrg) {
		// A fresh policy object receives each field of the template policy one by one, so the new
		// organization never shares the template's policy instance; a template without a policy
		// makes the first getter call throw NullPointerException.
		OrgPasswordPolicy oldPasswordPolicy = oldOrg.getPasswordPolicy();
		OrgPasswordPolicy newPasswordPolicy = new OrgPasswordPolicyImpl();
		newPasswordPolicy.setMinimumSize(oldPasswordPolicy.getMinimumSize());
		newPasswordPolicy.setHistorySize(oldPasswordPolicy.getHistorySize());
		newPasswordPolicy.setExpiryPeriod(oldPasswordPolicy.getExpiryPeriod());
		newPasswordPolicy.setPasswordComplexity(oldPasswordPolicy.getPasswordComplexity());
		newPasswordPolicy.setMinimumPasswordAge(oldPasswordPolicy.getMinimumPasswordAge());
		newPasswordPolicy.setLockoutThreshold(oldPasswordPolicy.getLockoutThreshold());
		newPasswordPolicy.setLockoutDuration(oldPasswordPolicy.getLockoutDuration());
		newPasswordPolicy.setLockoutReset(oldPasswordPolicy.getLockoutReset());
		newPasswordPolicy.setDisplayLastLogin(oldPasswordPolicy.isDisplayLastLogin());
		newPasswordPolicy.setEmailPasswordReset(oldPasswordPolicy.isEmailPasswordReset());
		newOrg.setPasswordPolicy(newPasswordPolicy);
	}

	private void copyLDAPServer(Organization oldOrg, Organization newOrg) {
		// Copies only hosts, ports and domains into a new OrgLDAPImpl; any other settings of the
		// template server are not carried over.
		OrgLDAP oldLDAP = oldOrg.getLdap();
		OrgLDAP newLDAP = new OrgLDAPImpl();
		newLDAP.setPrimaryHost(oldLDAP.getPrimaryHost());
		newLDAP.setSecondaryHost(oldLDAP.getSecondaryHost());
		newLDAP.setPrimaryPort(oldLDAP.getPrimaryPort());
		newLDAP.setSecondaryPort(oldLDAP.getSecondaryPort());
		for (Iterator<OrgLDAPDomain> i = oldLDAP.getOrgLDAPDomains().iterator(); i.hasNext();) {
			OrgLDAPDomain oldDomain = i.next();
			// Each domain is rebuilt against the new LDAP and newOrg and added straight into the
			// collection returned by the new LDAP's getter, so that getter must return a mutable
			// collection rather than null.
			OrgLDAPDomain newDomain = new OrgLDAPDomain(newLDAP, newOrg);
			newDomain.setDomainName(oldDomain.getDomainName());
			newDomain.setTemplate(oldDomain.getTemplate());
			newLDAP.getOrgLDAPDomains().add(newDomain);
		}
		newOrg.setLdap(newLDAP);
	}

	private void copyCountries(Organization oldOrg, Organization newOrg) {
		// Country instances are added as they are, whereas languages and time zones below are
		// wrapped in new OrgLanguage and OrgTimeZone objects owned by newOrg.
		for (Iterator<Country> i = oldOrg.getCountries().iterator(); i.hasNext();) {
			Country country = i.next();
			newOrg.addCountry(country);
		}
	}

	private void copyLanguages(Organization oldOrg, Organization newOrg) {
		// Each template language becomes a new OrgLanguage owned by newOrg and pointing at the
		// same Language.
		for (Iterator<OrgLanguage> i = oldOrg.getOrgLanguages().iterator(); i.hasNext();) {
			OrgLanguage oldLanguage = i.next();
			OrgLanguage newLanguage = new OrgLanguage();
			newLanguage.setOrganization(newOrg);
			newLanguage.setLanguage(oldLanguage.getLanguage());
			newOrg.addOrgLanguage(newLanguage);
		}
	}

	private void copyTimezone(Organization oldOrg, Organization newOrg) {
		// Each template time zone becomes a new OrgTimeZone owned by newOrg and pointing at the
		// same TimeZone.
		for (Iterator<OrgTimeZone> i = oldOrg.getOrgTimeZones().iterator(); i.hasNext();) {
			OrgTimeZone timeZone = i.next();
			OrgTimeZone newTimeZone = new OrgTimeZone();
			newTimeZone.setOrganization(newOrg);
			newTimeZone.setTimeZone(timeZone.getTimeZone());
			newOrg.addOrgTimeZones(newTimeZone);
		}
	}

	private void copySite(Organization oldOrg, Organization newOrg) {
		// Runs only after the new organization has been saved, and needs copyLanguages and
		// copyTimezone to have run, because each site's language and time zone are looked up on
		// newOrg by the template site's names.
		for (Iterator<Site> i = oldOrg.getSites().iterator(); i.hasNext();) {
			Site SiteTemplate = i.next();
			Site site = new Site();
			site.setName(SiteTemplate.getName());
			site.setStatus(SiteTemplate.getStatus());
			site.setOrganization(newOrg);
			// The address is copied rather than shared so the new site owns its own Address
			// object; the status is copied as is.
			site.setAddress(copyAddress(SiteTemplate.getAddress()));
			site.setLanguage(newOrg.getLanguageByName(SiteTemplate.getLanguage().getName()));
			site.setTimezone(newOrg.getTimeZoneByName(SiteTemplate.getTimezone().getName()));
			newOrg.addSite(site);
		}
	}

	private Address copyAddress(Address addressTemplate) {
		// Builds a new Address with the same lines, city, region and mail code; the Country
		// reference is the same object as the template's.
		Address addr = new Address();
		addr.setLineOne(addressTemplate.getLineOne());
		addr.setLineTwo(addressTemplate.getLineTwo());
		addr.setCityName(addressTemplate.getCityName());
		addr.setCountry(addressTemplate.getCountry());
		addr.setRegionName(addressTemplate.getRegionName());
		addr.setMailCode(addressTemplate.getMailCode());
		return addr;
	}

	public OrgLanguage getOrgLanguage(long id) {
		return getOrganizationDAO().getOrgLanguageById(id);
	}

	public List<OrgLanguage> getLanguagesInOrg(Organization org) {
		List<OrgLanguage> orgLanguages = getOrganizationDAO().getLanguagesInOrg(org);
		// The DAO list is sorted in place with OrgLanguage's default comparator and that same list
		// is returned.
		Collections.sort(orgLanguages, OrgLanguage.getDefaultComparator());
		return orgLanguages;
	}

	public Set<OrgLanguage> getLanguagesInAllOrg() {
		return getOrganizationDAO().getLanguagesInAllOrg();
	}

	public SortedSet<OrgLanguage> getOrgLanguagesFromLanguages(Set<Language> languageSet, Organization search) {
		// Each Language becomes the organization's OrgLanguage, or an unsaved one from
		// getOrgLanguageByLanguage when the organization lacks it; the TreeSet keeps one of any
		// entries its ordering treats as equal.
		SortedSet<OrgLanguage> orgLanguageSet = new TreeSet<OrgLanguage>();
		for (Iterator i = languageSet.iterator(); i.hasNext();) {
			Language language = (Language) i.next();
			orgLanguageSet.add(getOrgLanguageByLanguage(language, search));
		}
		return orgLanguageSet;
	}

	// returns an unsaved OrgLanguage when the organization does not have the language yet
	private OrgLanguage getOrgLanguageByLanguage(Language language, Organization search) {
		// The DAO answer decides whether a new object is needed; the new OrgLanguage is not saved
		// here, so a caller that keeps it must persist it.
		OrgLanguage orgLanguage = getOrganizationDAO().getOrgLanguageByLanguage(language, search);
		if (orgLanguage == null) {
			orgLanguage = new OrgLanguage();
			orgLanguage.setLanguage(language);
			orgLanguage.setOrganization(search);
		}
		return orgLanguage;
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#deleteOrganization(long)
	 */
	public void deleteOrganization(long id){
		// Loads the organization by id and hands it to the overload below, which attaches it
		// before deleting it.
		deleteOrganization(getOrganization(id));
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#deleteOrganization(com.mitebex.apex.model.location.Organization)
	 */
	public void deleteOrganization(Organization orgW){
		// The organization passed in is attached first so the DAO deletes the attached instance
		// rather than the one the caller holds.
		Organization orgO = attachOrganization(orgW);
		getOrganizationDAO().deleteOrganization(orgO);
	}

	public OrgTimeZone getOrgTimeZoneWithId(String id, SortedSet<OrgTimeZone> currentTimeZones) {
		// An empty id or a null set raises TelviRoInvalidArgumentException; an empty set returns
		// null without parsing the id. The id is parsed again on every comparison, so a
		// non-numeric id throws NumberFormatException at the first element. Example: id "42"
		// returns the element whose getId() is 42, or null when none matches.
		if (!StringUtility.isEmptyString(id) && currentTimeZones != null) {
			OrgTimeZone orgTimeZone;
			for (Iterator<OrgTimeZone> i = currentTimeZones.iterator(); i.hasNext();) {
				orgTimeZone = i.next();
				if (orgTimeZone.getId() == Long.parseLong(id)) return orgTimeZone;
			}
			return null;
		} else {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_TIMEZONE));
		}
	}

	public OrgLanguage getOrgLanguageWithId(String id, SortedSet<OrgLanguage> currentLanguages) {
		// Same contract as getOrgTimeZoneWithId: empty id or null set throws
		// TelviRoInvalidArgumentException, a non-numeric id throws NumberFormatException at the
		// first element, and no match returns null.
		if (!StringUtility.isEmptyString(id) && currentLanguages != null) {
			OrgLanguage orgLanguage;
			for (Iterator<OrgLanguage> i = currentLanguages.iterator(); i.hasNext();) {
				orgLanguage = i.next();
				if (orgLanguage.getId() == Long.parseLong(id)) return orgLanguage;
			}
			return null;
		} else {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_LAN));
		}

	}

	public List<OrgTimeZone> getTimeZonesInOrg(Organization org) {
		// Sorts the DAO list in place with OrgTimeZone's default comparator before returning it.
		List<OrgTimeZone> orgTimeZones = getOrganizationDAO().getTimeZonesInOrg(org);
		Collections.sort(orgTimeZones, OrgTimeZone.getDefaultComparator());
		return orgTimeZones;
	}

	public List<Site> getSitesInOrg(Organization org) {
		return getOrganizationDAO().getSitesInOrg(org);
	}

	public List<Country> getCountriesInOrg(Organization org) {
		// Reads the countries from the organization object rather than the DAO and copies them
		// into a new list, so sorting does not touch the organization's own set.
		ArrayList<Country> orgCountries = new ArrayList<Country>(org.getCountries());
		Collections.sort(orgCountries, Country.getDefaultComparator());
		return orgCountries;
	}

	public Country getCountriesInOrgByCountryCode(Organization org, String countryCode) {
		return getOrganizationDAO().getCountriesInOrgByCountryCode(org,  countryCode);
	}

	public SortedSet<Region> getRegionsInOrg(Organization org) {
		// Builds the union of the regions of all the organization's countries, ordered and
		// deduplicated by Region's natural ordering; an organization without countries gives an
		// empty set.
		List<Country> countries = getCountriesInOrg(org);
		SortedSet<Region> currentRegions = new TreeSet<Region>();
		for (Iterator<Country> i = countries.iterator(); i.hasNext();) {
			Country country = i.next();
			currentRegions.addAll(country.getRegions());
		}
		return currentRegions;
	}

	public List<Person> getPersonsInOrg(Organization org, Person loggedOnPerson){
		List<Person> personsInOrg = getOrganizationDAO().getPersonsInOrg(org);
		// filterPersonsForView removes, in place, the persons the logged-on person may not select,
		// so the returned list is the DAO list after filtering.
		filterPersonsForView(personsInOrg, loggedOnPerson);
		return personsInOrg;
	}

	public List<Long> getPersonIDsInOrg(Organization org){
		return getOrganizationDAO().getPersonIDsInOrg(org);
	}


	public List<Person> getPersonsInOrgExcluding(Person person,
			Organization company, Person loggedOnPerson) {
		List<Person> personsExcluding = getOrganizationDAO().getPersonsInOrgExcluding(person, company);
		// The DAO list without the given person is filtered in place by the logged-on person's
		// permissions before being returned.
		filterPersonsForView(personsExcluding, loggedOnPerson);
		return personsExcluding;
	}

	@SuppressExceptionLogging
	public List<Person> getPersonsInOrgExcluding(long omitPersonId, Organization company) {
		try {
			// The omitted person is looked up first so that its not-found exception can switch to
			// the full list of the company's persons.
			Person omitPerson = getPersonDAO().getPerson(omitPersonId);
			return getOrganizationDAO().getPersonsInOrgExcluding(omitPerson, company);
		} catch (TelviRoUserDoesNotExistException e) {
			// Just return all persons, which is always valid
			// XXX: How does this differ from the functionality in getPersonsInOrg()?  The only thing I could
			// think of is filterPersonsForView() but that's not being run here, so why is TelviRoUserDoesNotExistException
			// being caught at all?
			return getOrganizationDAO().getPersonsInOrg(company);
		}
	}

	public List<GroupableRecipient> getAvailableGroupsPersonsInOrg(Organization org, Team team) {
		// Persons first, then groups of the organization, minus the team's current members;
		// removeAll compares with equals, so every equal occurrence of a member is dropped and a
		// member that is not in the organization simply matches nothing.
		List<GroupableRecipient> recipients = new ArrayList<GroupableRecipient>();
		List<Person> persons = getOrganizationDAO().getPersonsInOrg(org);
		List<Team> groups = getOrganizationDAO().getGroupsInOrg(org);
		recipients.addAll(persons);
		recipients.addAll(groups);
		recipients.removeAll(team.getMembers());
		return recipients;
	}

	public List<OrgDeviceName> getOrgDeviceNames(Organization org) {
		return getOrganizationDAO().getOrgDeviceNames(org);
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrgDeviceNameByName(Organization, java.lang.String)
	 */
	public OrgDeviceName getOrgDeviceNameByName(Organization company, String orgDeviceName) {
		return getOrganizationDAO().getOrgDeviceNameByName(company, orgDeviceName);
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrgDeviceName(Organization, java.lang.Long)
	 */
	public OrgDeviceName getOrgDeviceName(Organization company, Long id) {
		return getOrganizationDAO().getOrgDeviceName(company, id);
	}

	public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization org, DeviceType deviceType) {
		return getOrganizationDAO().getOrgDeviceNamesForDeviceType(org, deviceType);
	}

	public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person, DeviceType deviceType) {
		return getOrganizationDAO().getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(person, deviceType);
	}


	/**
	 * @return the personDAO
	 */
	public PersonDAO getPersonDAO() {
		return personDAO;
	}

	/**
	 * @param personDAO the personDAO to set
	 */
	public void setPersonDAO(PersonDAO personDAO) {
		this.personDAO = personDAO;
	}

	/**
	 * @param organizationDAO The organizationDAO to set.
	 */
	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}

	/**
	 * @return the organizationDAO
	 */
	public OrganizationDAO getOrganizationDAO() {
		return organizationDAO;
	}

	/**
	 * @return the dateRuleDAO
	 */
	public DateRuleDAO getDateRuleDAO() {
		return dateRuleDAO;
	}

	/**
	 * @param dateRuleDAO the dateRuleDAO to set
	 */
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


	public void setServiceProviderService(
			ServiceProviderService serviceProviderService) {
		this.serviceProviderService = serviceProviderService;
	}


	/**
	 * @return the holidayService
	 */
	public HolidayService getHolidayService() {
		return holidayService;
	}

	/**
	 * @param holidayService the holidayService to set
	 */
	public void setHolidayService(HolidayService holidayService) {
		this.holidayService = holidayService;
	}

	/**
	 * 
	 * @return Returns the licenseService.
	 */
	public LicenseService getLicenseService() {
		return licenseService;
	}

	/**
	 * 
	 * @param licenseService LicenseService to use.
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization org) {
		return getOrganizationDAO().getUserLevelProvidersInOrg(org);
	}

	public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization org, DeviceType deviceType) {
		return getOrganizationDAO().getUserLevelProvidersInOrgForDeviceType(org, deviceType);
	}

	public SortedSet<Group> getCoveragesInOrg(Organization org) {
		return new TreeSet<Group>(getOrganizationDAO().getCoveragesInOrg(org));
	}

	public OrgLDAPDomain getOrgLDAPDomainByNameInOrg(long orgId, String domainName) {
		return getOrganizationDAO().getOrgLDAPDomainByNameInOrg(orgId, domainName);
	}

	public void saveOrUpdateOrgLDAP(OrgLDAP orgLDAP){
		getOrganizationDAO().saveOrUpdate(orgLDAP);
	}

	// a new organization is populated from the company template before it is saved
	public void saveOrUpdateOrganization(Organization currentOrg){
		// isNew is read once before the save and reused after it, so the site copy still runs for
		// an organization that was new on entry. The copy order matters: script packages with
		// event domains before message domains and messaging panels, functions before admin
		// groups, and languages and time zones before sites.
		boolean isNewOrganization = currentOrg.isNew();
		if (isNewOrganization) {
			// The template fetched here feeds the copies that take it as an argument;
			// copyMessageDomains, copyMessagingPanels and copyTemplateCompanyRoles fetch it again
			// on their own.
			Organization org = getCompanyTemplate();
			copyEventDomains(org, currentOrg);
			copyUserLevelProviders(org, currentOrg);
			copyFunctions(org, currentOrg);
			copyTemplateCompanyRoles(currentOrg);
			copyMessageDomains(currentOrg);
			copyMessagingPanels(currentOrg);
			copyPasswordPolices(org, currentOrg);
			copyLDAPServer(org, currentOrg);
			copyCountries(org, currentOrg);
			copyLanguages(org, currentOrg);
			copyTimezone(org, currentOrg);
		}
		// Existing organizations skip every copy step and are only saved here.
		getOrganizationDAO().saveOrUpdate(currentOrg);
		if (isNewOrganization) {
			// Sites are copied after the save and no further save follows in this method, so the
			// added sites rely on the caller or a later save to be stored.
			copySite(getCompanyTemplate(), currentOrg);
		}
	}

	private void copyMessagingPanels(Organization newOrg) {
		// Every copied panel gets newOrg's event domain with the template panel's event domain
		// name, so copyEventDomains must run first; the template panel's ranking, name,
		// description and URI are copied as they are.
		Organization oldOrg = getCompanyTemplate();
		CustomMessagingPanel cmp;
		Collection viewableAGroups;
		Collection templateMessagingPanels = getCustomDAO().getCustomMessagingPanels(oldOrg);
		// The viewable groups are read once through OrganizationDAO and exclude super-admin and
		// company-admin groups; each copied panel is given all of them, not the template panel's
		// own roles.
		viewableAGroups = getViewableAdministrativeGroupsInOrg(newOrg);				
		CustomMessagingPanel newCmp;
		for (Iterator<CustomMessagingPanel> ii = templateMessagingPanels.iterator(); ii.hasNext();) {
			cmp = ii.next();
			newCmp = new CustomMessagingPanelImpl();
			newCmp.setOrganization(newOrg);
			newCmp.setEventDomain(newOrg.getEventDomainByName(cmp.getEventDomain().getName()));
			newCmp.setRankingNumber(cmp.getRankingNumber());
			newCmp.setName(cmp.getName());
			newCmp.setDescription(cmp.getDescription());
			newCmp.setURI(cmp.getURI());
			for (Iterator ij = viewableAGroups.iterator(); ij.hasNext();) {
				AdministrativeGroup group = (AdministrativeGroup) ij.next();
				newCmp.addRole(group);
			}
			// Each panel is attached through CustomDAO straight after it is built, one call per
			// template panel.
			getCustomDAO().attachCustomMessagingPanel(newCmp);
		}
	}


	// returns the device names still using the given types, keyed by type name,
	// or null after the types have been removed from the organization
	public Map<String, List<OrgDeviceName>> removeDeviceTypes(Collection<DeviceType> deviceTypes, Organization org) {
		// Every device name of the organization whose type is in deviceTypes blocks the removal.
		// Example: removing types A and B when names n1 and n2 both use A gives a map from A's
		// type name to [n1, n2], and nothing is removed. Removal is all-or-nothing and only
		// changes the organization's set of valid device types in memory; no save happens here.
		Map<String, List<OrgDeviceName>> errors = new HashMap<String, List<OrgDeviceName>>();
		Collection deviceNames = getDeviceDao().getOrgDeviceNameList(org);
		for (Iterator i = deviceNames.iterator(); i.hasNext();) {
			OrgDeviceName deviceName = (OrgDeviceName) i.next();
			if (deviceTypes.contains(deviceName.getType())) {
				addMapEntry(errors, deviceName.getTypeName(), deviceName);
			}
		}
		if (errors.size() == 0) {
			org.getValidDeviceTypes().removeAll(deviceTypes);
			return null;
		} else {
			return errors;
		}
	}

	private void addMapEntry(Map<String, List<OrgDeviceName>> errors, String typeName, OrgDeviceName deviceName) {
		// Groups device names under their type name in insertion order; the first name for a type
		// creates its LinkedList.
		if (!errors.containsKey(typeName)) {
			List<OrgDeviceName> list = new LinkedList<OrgDeviceName>();
			list.add(deviceName);
			errors.put(typeName, list);
			return;
		}
		((List) errors.get(typeName)).add(deviceName);
	}

	public Map<String, List<OrgDeviceName>> removeDeviceType(DeviceType deviceType, Organization org) {
		// A TreeSet needs DeviceType to be comparable; the single type goes through the same
		// all-or-nothing check as a larger set.
		Set<DeviceType> nameSetOfDeviceToRemove = new TreeSet<DeviceType>();
		nameSetOfDeviceToRemove.add(deviceType);
		return removeDeviceTypes(nameSetOfDeviceToRemove, org);
	}

	public Map<String, List<OrgDeviceName>> removeDeviceTypes(Set<DeviceType> orgDeviceNamesToRemove, Organization org) {
		// The cast selects the Collection overload; without it overload resolution would pick this
		// Set method again and call itself without end.
		return removeDeviceTypes((Collection<DeviceType>) orgDeviceNamesToRemove, org);
	}

	// returns the removed countries still used by sites, keyed by country name;
	// otherwise applies the new countries and returns null
	public Map<String, List> saveOrUpdateCountries(Organization orgWhere, SortedSet<Country> countries) {
		// Pass one matches current countries to the new set by name and records each missing one
		// with the names of sites still using it. Pass two runs only when no site blocks a
		// removal: it removes the dropped countries, adds new ones matched by id, and saves. A
		// null current or new set changes nothing and returns null. Example: current FR and DE,
		// new FR and IT, one site in DE gives a map from DE to that site's name, and nothing
		// changes.
		Organization currentOrg = attachOrganization(orgWhere);
		Map<String, List> errors = new HashMap<String, List>();
		SortedSet<Country> orgCountries = currentOrg.getCountries();
		SortedSet<Country> countriesToDelete = new TreeSet<Country>();
		if (orgCountries != null && countries != null) {
			boolean found;
			for (Iterator<Country> ii = orgCountries.iterator(); ii.hasNext();) {
				Country orgCountry = ii.next();
				found = false;
				for (Iterator<Country> i = countries.iterator(); i.hasNext();) {
					Country country = i.next();
					if (orgCountry.getName().equals(country.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					List<String> siteNames = new ArrayList<String>();
					List<Site> sitesWithOrgCountry = getOrganizationDAO().getSitesWithCountry(currentOrg, orgCountry);
					if (sitesWithOrgCountry != null && !sitesWithOrgCountry.isEmpty()) {
						for (Iterator ij = sitesWithOrgCountry.iterator(); ij.hasNext();) {
							Site site = (Site) ij.next();
							siteNames.add(site.getName());
						}
					}
					if (!siteNames.isEmpty()) {
						errors.put(orgCountry.getName(), siteNames);
					}
					// Recorded for deletion even when blocked; this list is used only if the error
					// map stays empty.
					countriesToDelete.add(orgCountry);
				}
			}
			if (!errors.isEmpty()) {
				return errors;
			} else {
				Country orgCountry;
				for (Iterator ij = countriesToDelete.iterator(); ij.hasNext();) {
					orgCountry = (Country) ij.next();
					currentOrg.removeCountry(orgCountry);
				}
				for (Iterator<Country> i = countries.iterator(); i.hasNext();) {
					Country country = i.next();
					found = false;
					for (Iterator<Country> ii = orgCountries.iterator(); ii.hasNext();) {
						orgCountry = ii.next();
						// The add pass matches by id while the removal pass matched by name, so a
						// new set that holds a different Country object with the same id is not
						// added again.
						if (country.getId() == orgCountry.getId()) {
							found = true;
							break;
						}
					}
					if (!found) {
						currentOrg.addCountry(country);
					}
				}
				// Unlike the language, time zone and cluster updates, this one ends with an
				// explicit save of the organization.
				getOrganizationDAO().saveOrUpdate(currentOrg);
			}
		}
		return null;
	}

	// returns the removed languages still used by sites or persons, keyed by language name;
	// otherwise applies the new languages and returns null
	public Map<String, List> saveOrUpdateOrgLanguages(Organization orgWhere, Set<Language> languages) {
		// Languages are matched by name in both passes; a dropped language is blocked by sites of
		// this organization or by persons using it, and the error list mixes site names and person
		// display names. Dropped OrgLanguages are also deleted through the DAO, new ones are saved
		// before being added, and the organization itself is not saved here.
		Organization currentOrg = attachOrganization(orgWhere);
		Map<String, List> errors = new HashMap<String, List>();
		SortedSet<OrgLanguage> orgLanguages = currentOrg.getOrgLanguages();
		SortedSet<OrgLanguage> languagesDelete = new TreeSet<OrgLanguage>();
		if (orgLanguages != null && languages != null) {
			boolean found;
			for (Iterator<OrgLanguage> ii = orgLanguages.iterator(); ii.hasNext();) {
				OrgLanguage orgLanguage = ii.next();
				found = false;
				for (Iterator<Language> i = languages.iterator(); i.hasNext();) {
					Language language = i.next();
					if (orgLanguage.getLanguage().getName().equals(language.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					List<String> objectNames = new ArrayList<String>();
					List<Site> sitesWithOrgLanguage = getOrganizationDAO().getSitesWithOrgLanguage(currentOrg,
							orgLanguage);
					// Persons are queried by OrgLanguage alone, without passing the organization.
					List<Person> personsWithOrgLanguage = getOrganizationDAO().getPersonsWithOrgLanguage(orgLanguage);
					if (sitesWithOrgLanguage != null && !sitesWithOrgLanguage.isEmpty()) {
						for (Iterator ij = sitesWithOrgLanguage.iterator(); ij.hasNext();) {
							Site site = (Site) ij.next();
							objectNames.add(site.getName());
						}
					}
					if (personsWithOrgLanguage != null && !personsWithOrgLanguage.isEmpty()) {
						for (Iterator ij = personsWithOrgLanguage.iterator(); ij.hasNext();) {
							Person person = (Person) ij.next();
							objectNames.add(person.getDisplayName());
						}
					}
					if (!objectNames.isEmpty()) {
						errors.put(orgLanguage.getLanguage().getName(), objectNames);
					}
					languagesDelete.add(orgLanguage);
				}
			}
			if (!errors.isEmpty()) {
				return errors;
			} else {
				OrgLanguage orgLanguage;
				for (Iterator ij = languagesDelete.iterator(); ij.hasNext();) {
					orgLanguage = (OrgLanguage) ij.next();
					currentOrg.removeOrgLanguage(orgLanguage);
					// Removed from the organization and then deleted through the DAO, so the
					// OrgLanguage row goes away rather than only the link.
					getOrganizationDAO().deleteOrgLanguage(orgLanguage);
				}
				for (Iterator<Language> i = languages.iterator(); i.hasNext();) {
					Language language = i.next();
					found = false;
					for (Iterator<OrgLanguage> ii = orgLanguages.iterator(); ii.hasNext();) {
						orgLanguage = ii.next();
						if (language.getName().equals(orgLanguage.getLanguage().getName())) {
							found = true;
							break;
						}
					}
					if (!found) {
						orgLanguage = new OrgLanguage();
						orgLanguage.setOrganization(currentOrg);
						orgLanguage.setLanguage(language);
						// The new OrgLanguage is saved first and then added to the organization;
						// the time zone and cluster updates do these two steps the other way
						// round.
						getOrganizationDAO().saveOrUpdate(orgLanguage);
						currentOrg.addOrgLanguage(orgLanguage);
					}
				}
			}
		}
		return null;
	}

	// returns the removed time zones still in use, keyed by time zone id;
	// otherwise applies the new time zones and returns null
	public Map<String, List> saveOrUpdateOrgTimeZones(Organization orgWhere, Set<TimeZone> timeZones) {
		// Matched by time zone ID; blockers are sites, persons, coverages and subscriptions that
		// use the dropped OrgTimeZone, and each name in the error list is prefixed with its kind's
		// label from strings. Example: a dropped zone used by site S and person P gives a map from
		// the zone's ID to [label1+S, label4+P].
		Organization currentOrg = attachOrganization(orgWhere);
		Map<String, List> errors = new HashMap<String, List>();
		SortedSet<OrgTimeZone> orgTimeZones = currentOrg.getOrgTimeZones();
		SortedSet<OrgTimeZone> timeZonesDelete = new TreeSet<OrgTimeZone>();
		if (orgTimeZones != null && timeZones != null) {
			boolean found;
			for (Iterator<OrgTimeZone> ii = orgTimeZones.iterator(); ii.hasNext();) {
				OrgTimeZone orgTimeZone = ii.next();
				found = false;
				for (Iterator<TimeZone> i = timeZones.iterator(); i.hasNext();) {
					TimeZone timeZone = i.next();
					if (orgTimeZone.getTimeZone().getID().equals(timeZone.getID())) {
						found = true;
						break;
					}
				}
				if (!found) {
					List<String> objectNames = new ArrayList<String>();
					List<Site> sitesWithOrgTimeZone = getOrganizationDAO().getSitesWithOrgTimeZone(currentOrg,
							orgTimeZone);
					List<Person> personsWithOrgTimeZone = getOrganizationDAO().getPersonsWithOrgTimeZone(orgTimeZone);
					List<Group> coveragesWithOrgTimeZone = getOrganizationDAO().getCoveragesWithOrgTimeZone(orgTimeZone);
					List<Subscription> subscriptionsWithOrgTimeZone = getOrganizationDAO().getSubscriptionsWithOrgTimeZone(orgTimeZone);
					if (sitesWithOrgTimeZone != null && !sitesWithOrgTimeZone.isEmpty()) {
						for (Iterator ij = sitesWithOrgTimeZone.iterator(); ij.hasNext();) {
							Site sites = (Site) ij.next();
							objectNames.add(strings[1] + sites.getName());
						}
					}
					if (personsWithOrgTimeZone != null && !personsWithOrgTimeZone.isEmpty()) {
						for (Iterator ij = personsWithOrgTimeZone.iterator(); ij.hasNext();) {
							Person person = (Person) ij.next();
							objectNames.add(strings[4] + person.getDisplayName());
						}
					}
					if (coveragesWithOrgTimeZone != null && !coveragesWithOrgTimeZone.isEmpty()) {
						for (Iterator ij = coveragesWithOrgTimeZone.iterator(); ij.hasNext();) {
							Group coverage = (Group) ij.next();
							objectNames.add(strings[2] + coverage.getDisplayName());
						}
					}
					if (subscriptionsWithOrgTimeZone != null && !subscriptionsWithOrgTimeZone.isEmpty()) {
						for (Iterator ij = subscriptionsWithOrgTimeZone.iterator(); ij.hasNext();) {
							Subscription subs = (Subscription) ij.next();
							objectNames.add(strings[3] + subs.getName());
						}
					}
					if (!objectNames.isEmpty()) {
						errors.put(orgTimeZone.getTimeZone().getID(), objectNames);
					}
					timeZonesDelete.add(orgTimeZone);
				}
			}
			if (!errors.isEmpty()) {
				return errors;
			} else {
				OrgTimeZone orgTimeZone;
				for (Iterator ij = timeZonesDelete.iterator(); ij.hasNext();) {
					orgTimeZone = (OrgTimeZone) ij.next();
					currentOrg.removeOrgTimeZones(orgTimeZone);
					getOrganizationDAO().deleteOrgTimeZone(orgTimeZone);
				}
				for (Iterator<TimeZone> i = timeZones.iterator(); i.hasNext();) {
					TimeZone timeZone = i.next();
					found = false;
					for (Iterator<OrgTimeZone> ii = orgTimeZones.iterator(); ii.hasNext();) {
						orgTimeZone = ii.next();
						if (timeZone.getID().equals(orgTimeZone.getTimeZone().getID())) {
							found = true;
							break;
						}
					}
					if (!found) {
						orgTimeZone = new OrgTimeZone();
						orgTimeZone.setOrganization(currentOrg);
						orgTimeZone.setTimeZone(timeZone);
						currentOrg.addOrgTimeZones(orgTimeZone);
						// The new OrgTimeZone is added to the organization before it is saved, and
						// the organization itself is not saved in this method.
						getOrganizationDAO().saveOrUpdate(orgTimeZone);
					}
				}
			}
		}
		return null;
	}

	public Map<String, List> saveOrUpdateOrgHolidays(Organization currentOrg, Collection<Holiday> holidaysWhere) {
		// Both arguments are checked before use; the organization is then replaced by its attached
		// instance so its holiday set can be changed in place.
		ensureValidParameter(currentOrg);
		ensureValidParameter(holidaysWhere);

		currentOrg = attachOrganization(currentOrg);

		//get the current holiday collection from the organization object
		SortedSet<OrgHoliday> orgHolidays = currentOrg.getHolidays();

		//collect the holidays the organization should end up with
		Set<OrgHoliday> orgHolidaysFromDb = new HashSet<OrgHoliday>(holidaysWhere.size());

		// Builds the set of holidays the organization should end with: a non-standard holiday
		// already in the organization's set is kept as is, anything else is saved through the
		// holiday service and wrapped in a new OrgHoliday owned by the organization.
		for (Iterator<Holiday> iter = holidaysWhere.iterator(); iter.hasNext();) {
			Holiday holiday = iter.next();
			// Only a holiday that is already an OrgHoliday can be found in the organization's set,
			// which is why the cast in this branch holds; a standard holiday always takes the
			// save-and-wrap branch even when present.
			if (!holiday.isStandardHoliday() && orgHolidays.contains(holiday)) {
				//no need to do anything to the holiday as the element exists in the collection
				//all we need to do is to add the holiday to the orgHolidaysFromDb collection
				orgHolidaysFromDb.add((OrgHoliday) holiday);
			} else {
				//standard or new holiday: save it and attach a copy to the organization
				getHolidayService().saveOrUpdateHoliday(holiday);
				OrgHoliday orgHoliday = new OrgHoliday(holiday);
				orgHoliday.setOrganization(currentOrg);
				orgHolidaysFromDb.add(orgHoliday);
			}
		}

		//now that we have the collection of holidays, we need to traverse both sets
		//to determine what holidays we should be deleting

		if (orgHolidays.size() > 0) {
			Holiday orgHoliday;
			// Existing entries that are not in the new set are removed through the iterator, which
			// is how the set can shrink while it is being walked.
			for (Iterator<OrgHoliday> iter = orgHolidays.iterator(); iter.hasNext();) {
				orgHoliday = (OrgHoliday) iter.next();
				if (!orgHolidaysFromDb.contains(orgHoliday)) {
					iter.remove();
				}
			}
		}

		// Every new-set entry is passed to addHoliday, including ones that were already present
		// and were kept above.
		for (Iterator<OrgHoliday> orgHolidaysFromDbItr = orgHolidaysFromDb.iterator(); orgHolidaysFromDbItr.hasNext();) {
			currentOrg.addHoliday(orgHolidaysFromDbItr.next());
		}
		// Always null: unlike the other update methods this one never reports blockers, and it
		// does not save the organization itself.
		return null;
	}

	// returns the removed clusters still used by sites, keyed by cluster name;
	// otherwise applies the new clusters and returns null
	public Map<String, List> saveOrUpdateOrgClusters(Organization orgWhere, Set<Cluster> clusters) {
		// Same two passes as the country update, matched by cluster name and blocked only by sites
		// of this organization, whose names get the site label strings[1] as in the time-zone
		// check. Dropped clusters are kept in a HashSet, so their deletion order is unspecified;
		// new OrgClusters are added before being saved and the organization is not saved here.
		Organization currentOrg = attachOrganization(orgWhere);
		Map<String, List> errors = new HashMap<String, List>();
		Set<OrgCluster> orgClusters = currentOrg.getOrgClusters();
		Set<OrgCluster> clustersDelete = new HashSet<OrgCluster>();
		if (orgClusters != null && clusters != null) {
			boolean found;
			for (Iterator<OrgCluster> ii = orgClusters.iterator(); ii.hasNext();) {
				OrgCluster orgCluster = ii.next();
				found = false;
				for (Iterator<Cluster> i = clusters.iterator(); i.hasNext();) {
					Cluster cluster = i.next();
					if (orgCluster.getCluster().getName().equals(cluster.getName())) {
						found = true;
						break;
					}
				}
				if (!found) {
					List<String> siteNames = new ArrayList<String>();
					List<Site> sitesWithOrgCluster = getOrganizationDAO().getSitesWithOrgCluster(currentOrg, orgCluster);
					if (sitesWithOrgCluster != null && !sitesWithOrgCluster.isEmpty()) {
						for (Iterator ij = sitesWithOrgCluster.iterator(); ij.hasNext();) {
							Site site = (Site) ij.next();
							siteNames.add(strings[1] + site.getName());
						}
					}
					if (!siteNames.isEmpty()) {
						errors.put(orgCluster.getCluster().getName(), siteNames);
					}
					clustersDelete.add(orgCluster);
				}
			}
			if (!errors.isEmpty()) {
				return errors;
			} else {
				OrgCluster orgCluster;
				for (Iterator ij = clustersDelete.iterator(); ij.hasNext();) {
					orgCluster = (OrgCluster) ij.next();
					currentOrg.removeOrgClusters(orgCluster);
					// Removed from the organization and then deleted through the DAO so the
					// OrgCluster row goes away as well.
					getOrganizationDAO().deleteOrgCluster(orgCluster);
				}
				for (Iterator<Cluster> i = clusters.iterator(); i.hasNext();) {
					Cluster cluster = i.next();
					found = false;
					for (Iterator<OrgCluster> ii = orgClusters.iterator(); ii.hasNext();) {
						orgCluster = ii.next();
						if (cluster.getName().equals(orgCluster.getCluster().getName())) {
							found = true;
							break;
						}
					}
					if (!found) {
						orgCluster = new OrgCluster();
						orgCluster.setOrganization(currentOrg);
						orgCluster.setCluster(cluster);
						currentOrg.addOrgClusters(orgCluster);
						getOrganizationDAO().saveOrUpdate(orgCluster);
					}
				}
			}
		}
		return null;
	}

	public List<OrgRole> getRolesInOrg(Organization org) {
		return getOrganizationDAO().getRolesInOrg(org);
	}

	public List<OrgRole> getVisibleRolesInOrg(Organization org) {
		// Keeps the organization's roles whose names are not in the access service's filtered-role
		// names; the roles are read twice from the DAO, once to size the result list and once to
		// iterate, and the filtered names are requested again for every role.
		List<OrgRole> allOrgRolesInOrg = getRolesInOrg(org);
		List<OrgRole> orgRoles = new ArrayList<OrgRole>(allOrgRolesInOrg.size());
		for (Iterator iter = getRolesInOrg(org).iterator(); iter.hasNext();) {
			OrgRole current  = (OrgRole) iter.next();
			if (!getAccessService().getFilteredRoles().contains(current.getName())) {
				orgRoles.add(current);
			}
		}
		return orgRoles;
	}

	public Collection<AdministrativeGroup> getFilteredAdministrativeGroupsInOrg(Collection<AdministrativeGroup> selectedFrom, String permission,
			Organization filterBy) {
		// Returns the groups on which any selected group holds the given permission, limited to
		// filterBy's viewable groups, without duplicates and in first-seen order. Null or empty
		// selectedFrom gives a new empty list without touching the DAO.
		if (selectedFrom != null && !selectedFrom.isEmpty()) {
			Collection<AdministrativeGroup> viewableAdministrativeGroups = getViewableAdministrativeGroupsInOrg(filterBy);
			Collection<AdministrativeGroup> orgAdminGroups = new ArrayList<AdministrativeGroup>();
			for (Iterator iter = selectedFrom.iterator(); iter.hasNext();) {
				AdministrativeGroup current = (AdministrativeGroup) iter.next();
				Collection<AdministrativeGroup> additionalAdminGroups = current.getAdminGroupsWithPermission(viewableAdministrativeGroups,
						permission);
				for (Iterator iterator = additionalAdminGroups.iterator(); iterator.hasNext();) {
					AdministrativeGroup roles = (AdministrativeGroup) iterator.next();
					// contains on a list is a linear equals scan, which keeps the result free of
					// duplicates at a cost that grows with its size.
					if (!orgAdminGroups.contains(roles)) {
						orgAdminGroups.add(roles);
					}
				}
			}
			return orgAdminGroups;
		} else {
			return new ArrayList<AdministrativeGroup>();
		}
	}

	public Collection<AdministrativeGroup> getViewableAdministrativeGroupsInOrg(Organization org) {
		// Super-admin and company-admin groups are removed in place from the DAO's collection
		// through its iterator, so that collection must support removal and is the one returned.
		Collection<AdministrativeGroup> allAdminGroupsInOrg = getAllAdministrativeGroupsInOrg(org);
		for (Iterator iter = allAdminGroupsInOrg.iterator(); iter.hasNext();) {
			AdministrativeGroup role = (AdministrativeGroup) iter.next();
			if (role.isSuperAdmin() || role.isCompanyAdmin()) {
				iter.remove();
			}
		}
		return allAdminGroupsInOrg;
	}

	public Collection<AdministrativeGroup> getAllAdministrativeGroupsInOrg(Organization org) {
		return getOrganizationDAO().getAdministrativeGroupsInOrg(org);
	}

	public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization org, Collection<String> txtOrgAdminGroupPermGrantsSelected) {
		Collection<AdministrativeGroup> administrativeGroups = new HashSet<AdministrativeGroup>();

		// Each selected id string is parsed to a Long; a non-numeric entry throws
		// NumberFormatException before any group is matched. Example: "3" and "7" return the
		// organization's groups with ids 3 and 7, and ids of other organizations' groups are
		// ignored.
		Collection<Long> selectedIds = getLongIds(txtOrgAdminGroupPermGrantsSelected);

		for (Iterator<AdministrativeGroup> iter = org.getAdminGroups().iterator(); iter.hasNext();) {
			AdministrativeGroup administrativeGroup = iter.next();
			if (selectedIds.contains(administrativeGroup.getId())) {
				administrativeGroups.add(administrativeGroup);
			}
		}
		return administrativeGroups;
	}

	private Collection<Long> getLongIds(Collection<String> selectedIds) {
		Collection<Long> longIds = new HashSet<Long>();
		// Duplicate id strings collapse in the HashSet; a null collection throws
		// NullPointerException when iterated.
		for (Iterator iter = selectedIds.iterator(); iter.hasNext();) {
			String item = (String) iter.next();
			longIds.add(Long.valueOf(item));
		}
		return longIds;
	}

	// viewable admin groups other than those named like the selected one
	public Collection<AdministrativeGroup> getOtherAdministrativeGroupsInOrg(AdministrativeGroup selectedAdminGroup, Organization org){
		// The result is the viewable-group collection itself, minus every group that shares the
		// selected group's name.
		Collection<AdministrativeGroup> adminGroups = getViewableAdministrativeGroupsInOrg(org);
		removeByName(adminGroups, selectedAdminGroup);
		return adminGroups;
	}

	private void removeByName(Collection<AdministrativeGroup> adminGroups, AdministrativeGroup admin){
		// A null collection is left alone; otherwise every group with the same name is removed,
		// not only the identical object.
		if(adminGroups != null){
			for (Iterator iter = adminGroups.iterator(); iter.hasNext();) {
				AdministrativeGroup current = (AdministrativeGroup) iter.next();
				if (current.getName().equals(admin.getName()))
					iter.remove();
			}
		}
	}

	public List<Holiday> getHolidaysInOrg(Organization currentOrganization){
		return getOrganizationDAO().getHolidaysInOrg(currentOrganization);
	}

	public List<Holiday> getHolidaysInOrgWithCountry(Organization currentOrganization, Country country){
		return getOrganizationDAO().getHolidaysInOrgWithCountry(currentOrganization, country);
	}

	public void addStandardHolidaysToOrg(Organization currentOrganization, List<String> holidaysWhere) {
		// Each id is handled on its own: a non-numeric id or a data-access failure is printed and
		// skipped, so one bad entry does not stop the rest. Standard holidays are added to the
		// organization as they are, not wrapped in OrgHoliday as addStandardHolidaysFromSite does,
		// and the organization is saved once at the end whatever happened.
		for (Iterator<String> iter = holidaysWhere.iterator(); iter.hasNext();) {
			String holliday = iter.next();
			try {
				long id = Long.parseLong(holliday);
				Holiday standardHoliday = dateRuleDAO.getStandardHoliday(id);
				if (standardHoliday != null) {
					currentOrganization.addHoliday(standardHoliday);
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		getOrganizationDAO().saveOrUpdate(currentOrganization);
	}

	public void removeHolidaysFromOrg(Organization currentOrganization, List<String> arrayList) {
		// Ids that are not numeric, fail in the DAO or find no holiday are skipped; only holidays
		// found by id are removed, and the organization is saved once after all ids.
		for (Iterator<String> iter = arrayList.iterator(); iter.hasNext();) {
			String holliday = iter.next();
			try {
				long id = Long.parseLong(holliday);
				OrgHoliday orgHoliday = (OrgHoliday) organizationDAO.getOrgHoliday(id);
				if (orgHoliday != null) {
					currentOrganization.removeHoliday(orgHoliday);
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		getOrganizationDAO().saveOrUpdate(currentOrganization);
	}

	public List<Holiday> getCustomHolidaysInOrg(Organization currentOrganization){
		return getOrganizationDAO().getCustomHolidaysInOrg(currentOrganization);
	}

	public void addCustomHolidaysToOrg(Organization currentOrganization, List<String> holidaysWhere) {
		// Same per-item handling as addStandardHolidaysToOrg: bad or failing ids are printed and
		// skipped, found custom holidays are added, and the organization is saved once at the end.
		for (Iterator<String> iter = holidaysWhere.iterator(); iter.hasNext();) {
			String holliday = iter.next();
			try {
				long id = Long.parseLong(holliday);
				CustomHoliday customHoliday = dateRuleDAO.getCustomHoliday(id);
				if (customHoliday != null) {
					currentOrganization.addHoliday((Holiday) customHoliday);
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		getOrganizationDAO().saveOrUpdate(currentOrganization);
	}

	public List<Person> getAvailableSchedulePersons(Organization currentOrg, CoverageTimeframe timeframe, Person user) {
		List<Person> personsAvailable = getPersonsInOrg(currentOrg, user);
		// Starts from the persons the user may select and removes the timeframe's workers only
		// when the timeframe is saved (id above 0); a null or unsaved timeframe leaves the list
		// whole.
		if(timeframe != null && timeframe.getId() > 0){
			personsAvailable.removeAll(timeframe.getWorkers());
		}
		return personsAvailable;
	}

	public List<Recipient> getAllRecipientsInOrg(Organization currentOrg, Person currentUser) {
		List<Recipient> orgRecipients = getOrganizationDAO().getAllRecipientsInOrg(currentOrg);
		// Only recipients of the PERSON category are filtered, with the same rule as
		// filterPersonsForView; groups and other categories always stay in the list.
		for (Iterator iter = orgRecipients.iterator(); iter.hasNext();) {
			Recipient current = (Recipient) iter.next();
			// do a simple filtering of the users that are actually in the current
			// users hierarchy
			if (current.getCategory().equals(RecipientCategory.PERSON)){
				Person person = (Person) current;
				// A person is kept when they are not a super admin, or are also a company admin,
				// and the current user has use, view or edit admin-group permission on them.
				// Example: a super admin who is not a company admin is always removed, whatever
				// the current user's permissions.
				if ((!person.isSuperAdmin() || person.isCompanyAdmin())
						&& (currentUser.hasUseAdminGroupPermission(person) || currentUser.hasViewAdminGroupPermission(person) || currentUser
								.hasEditAdminGroupPermission(person))) {
					// do nothing just do not want to remove
				} else {
					iter.remove();
				}
			
			}
		}
		return orgRecipients;
	}

	public DeviceDAO getDeviceDao() {
		return deviceDao;
	}

	public void setDeviceDao(DeviceDAO deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void addCustomAttributeCategory(String orgId, String entityType) {
		organizationDAO.addCustomAttributeCategory(orgId, entityType);
	}

	public void removeCustomAttributeCategory(String orgId, String entityType) {
		organizationDAO.removeCustomAttributeCategory(orgId, entityType);
	}

	public void addCustomAttributeCategory(String orgId, CustomAttributeCategory category) {
		organizationDAO.addCustomAttributeCategory(orgId, category);
	}

	public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long organizationId, String externalKey) {
		return getOrganizationDAO().getCustomAttributeCategoryByExternalKey(organizationId, externalKey);
	}

	public Attribute getCustomAttributeByExternalKey(long organizationId, String externalKey) {
		return getOrganizationDAO().getCustomAttributeByExternalKey(organizationId, externalKey);
	}

	public CustomField getCustomFieldByExternalKey(long organizationId, String externalKey) {
		return getOrganizationDAO().getCustomFieldByExternalKey(organizationId, externalKey);
	}

	public void removeCustomField(String orgId, String fieldId) {
		organizationDAO.removeCustomField(orgId, fieldId);
	}

	public Map<String, String> removeCustomFields(String orgId, Collection<String> fieldIds) {
		return organizationDAO.removeCustomFields(orgId, fieldIds);
	}

	public void addCustomField(String orgId, CustomField field) {
		organizationDAO.addCustomField(orgId, field);
	}

	public void addCustomField(String orgId, CustomField field, Collection<String> roleIds) {
		organizationDAO.addCustomField(orgId, field, roleIds);
	}

	public CustomField getCustomField(String orgId, String customFieldName) {
		return organizationDAO.getCustomField(orgId, customFieldName);
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrgLDAPDomain(long)
	 */
	public OrgLDAPDomain getOrgLDAPDomain(long id){
		return getOrganizationDAO().getOrgLDAPDomain(id);
	}

	/**
	 * This method filters person objects that are in the domain hierarchy that are selectable by the logged on user in
	 * the current org
	 *
	 * @param personsWhere Person objects
	 * @param currentUser currently logged on user, who is the selecting user
	 */
	private void filterPersonsForView(Collection<Person> personsWhere, Person currentUser) {

		// A null collection is ignored; otherwise persons are removed in place through the
		// iterator, so the collection must support removal.
		if (personsWhere == null) {
			return;
		}
		for (Iterator<Person> iter = personsWhere.iterator(); iter.hasNext();) {
			Person current = iter.next();
			// Kept only when both halves hold: the person is not a plain super admin (a super
			// admin who is also company admin passes), and currentUser has at least one of use,
			// view or edit admin-group permission over them.
			if ((!current.isSuperAdmin() || current.isCompanyAdmin())
					&& (currentUser.hasUseAdminGroupPermission(current)	|| currentUser.hasViewAdminGroupPermission(current)
					|| currentUser.hasEditAdminGroupPermission(current))) {
				// do nothing just do not want to remove
			} else {
				iter.remove();
			}
		}
	}

	/**
	 * @return the subscriptionDAO
	 */
	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	/**
	 * @param subscriptionDAO the subscriptionDAO to set
	 */
	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}

	/**
	 * 
	 * @return Returns the administrativeGroupDAO.
	 */
	public AdministrativeGroupDAO getAdministrativeGroupDAO() {
		return administrativeGroupDAO;
	}

	/**
	 * 
	 * @param administrativeGroupDAO AdminGroupDAO to use.
	 */
	public void setAdministrativeGroupDAO(AdministrativeGroupDAO administrativeGroupDAO) {
		this.administrativeGroupDAO = administrativeGroupDAO;
	}

	/**
	 * @return the localeDAO
	 */
	public LocaleDAO getLocaleDAO() {
		return localeDAO;
	}

	/**
	 * @param localeDAO the localeDAO to set
	 */
	public void setLocaleDAO(LocaleDAO localeDAO) {
		this.localeDAO = localeDAO;
	}

	/**
	 * @return the accessService
	 */
	public AccessService getAccessService() {
		return accessService;
	}

	/**
	 * @param accessService the accessService to set
	 */
	public void setAccessService(AccessService accessService) {
		this.accessService = accessService;
	}

	/**
	 * @return Returns the customDAO.
	 */
	public CustomDAO getCustomDAO() {
		return customDAO;
	}

	/**
	 * @param customDAO CustomDAO to use.
	 */
	public void setCustomDAO(CustomDAO customDAO) {
		this.customDAO = customDAO;
	}

	/**
	 * @return the resourceDAO
	 */
	public ResourceDAO getResourceDAO() {
		return resourceDAO;
	}

	/**
	 * @param resourceDAO ResourceDAO to use.
	 */
	public void setResourceDAO(ResourceDAO resourceDAO) {
		this.resourceDAO = resourceDAO;
	}

	// removes the named event domains that are no longer in use and returns
	// an error message for each one that could not be removed
	public ArrayList<String> removeEventDomains(String orgId, Collection<String> eventDomainNames) {
		// Checks each named domain in a fixed order, subscription domains, message domains, custom
		// messaging panels, then resource items, and reports only the first that applies. The
		// organization is saved once after all names, even when every domain was refused.
		ensureValid();
		// orgId must be numeric; otherwise Long.parseLong throws NumberFormatException before
		// anything changes.
		Organization org = getOrganization(Long.parseLong(orgId));
		ArrayList<String> errors = new ArrayList<String>();
		EventDomain ed;
		IntegrationManagementService integrationService = getIntegrationManagementService();
		for (Iterator<String> i = eventDomainNames.iterator(); i.hasNext();) {
			String name = i.next();
			ed = org.getEventDomain(name);
			int numberOfResourceItems = getResourceDAO().getResourceItemDetailCountByDomain(ed);
			Collection<String> deleteCollection = new ArrayList<String>();
			@SuppressWarnings("unused")
			List<IntegrationService> services = new ArrayList<IntegrationService>();
			// The ids of the domain's integration services are gathered before the checks, but
			// those services are deleted only when the domain passes every check.
			for (Iterator<IntegrationService> j = integrationService.getIntegrationServicesForDomain(ed).iterator(); j.hasNext();) {
				IntegrationService service = j.next();
				Long id = service.getId();
				deleteCollection.add(String.valueOf(id));
			}

			if (ed.hasSubscriptionDomains()) {
				errors.add(logString(LogMessages.INVALID_RMOV_ED, new Object[] {ed.getName() }));
			} else if (ed.hasMessageDomains()) {
				errors.add(logString(LogMessages.INVALID_RMOV_MD, new Object[] {ed.getName() }));
			} else if (ed.hasCustomMessagingPanels()){
				errors.add(logString(LogMessages.INVALID_RMOV_CR, new Object[] {ed.getName() }));
			} else if (numberOfResourceItems > 0) {
				errors.add(logString(LogMessages.INVALID_RMOV_PR, new Object[] {ed.getName() }));
			} else {
				// Integration services go first, then the domain leaves the organization, then the
				// subscription DAO drops its references to the domain.
				integrationService.deleteIntegrationServices(deleteCollection);
				org.removeEventDomain(ed);
				getSubscriptionDAO().removeEventDomain(ed);
			}

		}
		getOrganizationDAO().saveOrUpdate(org);
		return errors;
	}

	public void setDefaultEventDomain(String orgId, EventDomain defaultEventDomain) {
		subscriptionDAO.setDefaultEventDomain(orgId, defaultEventDomain);
	}

	public void deleteOrgDeviceNames(String orgId, Collection<String> onOrgDeviceNames) {
		// The device names are removed from the entity the DAO returns; no explicit save follows
		// in this method.
		getOrganizationDAO().getOrganizationById(Long.parseLong(orgId)).removeOrgDeviceNames(onOrgDeviceNames);
	}

	public List<Object> registerRequired() {
		// Only these six collaborators are handed to createRequiredList; the other injected DAOs
		// and services are not part of this list.
		return createRequiredList(
			new Object[] {
			getOrganizationDAO(),
			getDateRuleDAO(),
			getPersonDAO(),
			getDeviceDao(),
			getRoleDAO(),
			getSubscriptionDAO()
			});
	}

	public IntegrationManagementService getIntegrationManagementService() {
		return integrationManagementService;
	}

	/**
	 * @param integrationService IntegrationManagementService to use.
	 */
	public void setIntegrationManagementService(IntegrationManagementService integrationService) {
		this.integrationManagementService = integrationService;
	}
	public int getSystemOrganizationCount() {
		return getOrganizationDAO().getSystemOrganizationCount();
	}
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#checkIfCompanyNameExists(java.lang.String,
	 *      java.lang.Long)
	 */
	public boolean checkIfCompanyNameExists(String companyName, Long id) {
		return getOrganizationDAO().checkIfCompanyNameExists(companyName, id);
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#checkIfOrgDeviceNameNameExists(java.lang.String,
	 *      DeviceType, java.lang.Long)
	 */
	public boolean checkIfOrgDeviceNameNameExists(String name, DeviceType deviceType, Long id) {
		return getOrganizationDAO().checkIfOrgDeviceNameNameExists(name, deviceType, id);
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrgLanguageByOrgIdName(long, String)
	 */
	public OrgLanguage getOrgLanguageByOrgIdName(long orgId, String languagename) {
		// A null name or a name the locale DAO does not know returns null; otherwise the
		// organization is loaded by id and its OrgLanguage for that language is returned.
		if(languagename!=null) {
			Language language = getLocaleDAO().getLanguageByName(languagename);
			if(language == null) {
				return null;
			}
			Organization organization = getOrganization(orgId);
			return getOrganizationDAO().getOrgLanguageByLanguage(language, organization);
		}
		return null;
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrgTimeZoneByOrgIdName(long, String)
	 */
	public OrgTimeZone getOrgTimeZoneByOrgIdName(long orgId , String timeZone) {
		// A null name or a time zone the locale DAO does not know returns null; otherwise the
		// organization's OrgTimeZone for that zone is returned.
		if(timeZone!=null) {
			TimeZone timeZoneObject = getLocaleDAO().getTimezoneByName(timeZone);
			if(timeZoneObject == null) {
				return null;
			}
			Organization organization = getOrganization(orgId);
			return getOrganizationDAO().getOrgTimeZoneByTimeZone(timeZoneObject, organization);
		}
		return null;
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getTimeZoneByName(String)
	 */
	public TimeZone getTimeZoneByName(String timeZoneName) {
		// For a non-null name the result is whatever the locale DAO returns for it, null included.
		if(timeZoneName!=null) {
			TimeZone timeZoneObject = getLocaleDAO().getTimezoneByName(timeZoneName);
			if(timeZoneObject == null) {
				return null;
			}
			return timeZoneObject;
			
		}
		return null;
	}
		
	/**
	 * This method is used to save or update a given EventDomain
	 */
	public void saveOrUpdateDomain(EventDomainImpl eventDomain){
		getOrganizationDAO().saveOrUpdateDomain(eventDomain);
	}

	public List<CustomPage> getCustomPagesInOrg(Organization org) {
		return getOrganizationDAO().getCustomPagesInOrg(org);
	}
	
	/**
	 * Adds the standard holidays of the site's country unless another site already uses that country.
	 *
	 * @see com.mitebex.apex.services.view.OrganizationService#addStandardHolidaysFromSite(
	 * com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.location.Site)
	 */
	public void addStandardHolidaysFromSite(Organization org, Site site) {
		// If the site is already in org's sites it matches its own country and nothing is added,
		// so the check only has effect before the site joins the organization. Each standard
		// holiday of the country is wrapped in a new OrgHoliday owned by org, and nothing is saved
		// here.
		boolean containsSite = false;
		for (Iterator<Site> i = org.getSites().iterator(); i.hasNext();) {
			Site currSite = i.next();
			if (site.getCountryId() == currSite.getCountryId()) {
				containsSite = true;
				break;
			}
		}
		if (!containsSite) {
			// The country is fetched by the site's country id turned into a string, and the
			// holiday service is asked only for standard holidays of that country.
			Country country = getLocaleDAO().getCountryById(String.valueOf(site.getCountryId()));
			Collection<Holiday> standardHolidays = getHolidayService().searchHolidays(country, HolidaySearchType.STANDARD_ONLY.toString());
			for (Iterator<Holiday> i = standardHolidays.iterator(); i.hasNext();) {
				Holiday holiday = i.next();
				OrgHoliday orgHoliday = new OrgHoliday(holiday);
				orgHoliday.setOrganization(org);
				org.addHoliday(orgHoliday);
			}
		}
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getPersonsUsingOrgLDAPDomain(com.mitebex.apex.model.location.OrgLDAPDomain)
	 * 
	 */
	public Collection<Person> getPersonsUsingOrgLDAPDomain(OrgLDAPDomain ldapDomain){
		return getOrganizationDAO().getPersonsUsingOrgLDAPDomain(ldapDomain);
	}

	public BusinessScriptService getBusinessScriptService() {
		return businessScriptService;
	}

	/**
	 * @param businessScriptService BusinessScriptService to use.
	 */
	public void setBusinessScriptService(BusinessScriptService businessScriptService) {
		this.businessScriptService = businessScriptService;
	}

	public Organization getCompanyTemplate() {
		return getOrganizationDAO().getCompanyTemplate();
	}

	/**
	 * 
	 * @return Returns the messageDomainService.
	 */
	public MessageDomainService getMessageDomainService() {
		return messageDomainService;
	}

	/**
	 * 
	 * @param viewMessagesService MessageDomainService to use.
	 */
	public void setMessageDomainService(MessageDomainService viewMessagesService) {
		this.messageDomainService = viewMessagesService;
	}
	
	/**
	 * @return the siteDAO
	 */
	public SiteDAO getSiteDAO() {
		return siteDAO;
	}

	/**
	 * @param siteDAO the siteDAO to set
	 */
	public void setSiteDAO(SiteDAO siteDAO) {
		this.siteDAO = siteDAO;
	}

	public SortedSet<Organization> getOrganizationsByUser(Person currentUser){
		// Super admins see every organization; anyone else gets a one-element sorted set holding
		// their own organization.
		if (currentUser.isSuperAdmin()){
			return getAllOrganizations();
		}else{
			List<Organization> orgList = new ArrayList<Organization>();
			orgList.add(currentUser.getOrganization());
			return new TreeSet<Organization>(orgList);
		}
	}

	public void saveOrUpdateOrgQuotas(Organization org, Set<OrgQuota> orgQuotas) {
		// The attached organization's quota set is cleared and refilled with the given quotas
		// before saving, so quotas missing from the argument are dropped.
		Organization orgAttached = attachOrganization(org);
		orgAttached.getOrgQuotas().clear();
		orgAttached.getOrgQuotas().addAll(orgQuotas);
		getOrganizationDAO().saveOrUpdate(orgAttached);
	}
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getCompanyQuotaTotals(com.mitebex.apex.model.location.Organization)
	 */

	public OrgQuotas getCompanyQuotaTotals(Organization company) {
		return getOrganizationDAO().getOrgQuotaTotals(company);
	}

	public List<OrgQuotas> getAllCompanyQuotaTotals() {
		return getOrganizationDAO().getAllOrgQuotaTotals();
	}
	
	public Organization validateCompany( String companyName ) throws
		TelviRoCompanyNotSpecifiedException,
		TelviRoCompanyUnrecognizedException,
		TelviRoCompanyInvalidStateException{
		// A null name throws TelviRoNullArgumentException with the first string-table label; the
		// name is then trimmed and resolved by name under multi-tenancy, or checked against the
		// default company otherwise. Example: " north " becomes "north" before either path sees
		// it.
		if ( companyName == null ){
			throw new TelviRoNullArgumentException( strings[0] ); //$NON-NLS-1$
		}

		companyName = companyName.trim();

		Organization company;
		if ( isMSPInstalled() ){
			company = validateMSPCompany( companyName );
		} else {
			company = validateNonMSPCompany( companyName );
		}

		// A company that is assigned, in maintenance or terminated is refused with
		// TelviRoCompanyInvalidStateException carrying its status; any other status is accepted.
		if ( company.getStatus().isAssigned() ||
			 company.getStatus().isMaintenace() ||
			 company.getStatus().isTerminated() ){
			throw new TelviRoCompanyInvalidStateException(
						logString(LogMessages.COMPANY_INACTIVE,
							new Object[] { companyName,
										   company.getStatus().getFormattedName()
								}
						),
						company.getStatus()
			);
		}
		return company;
	}
	
	private Organization validateMSPCompany( String companyName ) throws
		TelviRoCompanyNotSpecifiedException,
		TelviRoCompanyUnrecognizedException{
		// The asserts record that callers pass a non-null, already trimmed name; they run only
		// when Java assertions are enabled.
		assert companyName != null;
		assert companyName.length() == companyName.trim().length();

		// Under multi-tenancy an empty name cannot pick a company and raises
		// TelviRoCompanyNotSpecifiedException.
		if ( companyName.length() == 0 ){
			throw new TelviRoCompanyNotSpecifiedException( logString( LogMessages.EMPTY_COMPANY_NAME ) );
		}

		Organization company;
		try {
			// A lookup that ends in TelviRoNotFoundException is turned into
			// TelviRoCompanyUnrecognizedException naming the company.
			company = getOrganizationByName( companyName );
		}
		catch ( TelviRoNotFoundException e ){
			throw new TelviRoCompanyUnrecognizedException(
						logString( LogMessages.UNRECOGNIZED_COMPANY, new Object[] { companyName } ) );
		}
		return company;
	}
	
	private Organization validateNonMSPCompany( String companyName ) throws
		TelviRoCompanyUnrecognizedException{
		assert companyName != null;
		assert companyName.length() == companyName.trim().length();

		//Without multi-tenancy an empty company name means the default company.
		//Any other name must match the default company name, ignoring case.
		Organization company = getDefaultOrganization();

		// Example: with a default company named Main, "", "main" and "MAIN" all return it, while
		// "other" raises TelviRoCompanyUnrecognizedException.
		if ( companyName.length() > 0 && !companyName.equalsIgnoreCase( company.getName() ) ){
			throw new TelviRoCompanyUnrecognizedException(
					logString( LogMessages.NOT_DEFAULT_COMPANY, new Object[] { companyName } ) );
		}
		return company;
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getTotalUserQuota()
	 */
	public Integer getTotalUserQuota() {

		return getTotalQuotas(QuotaType.MAX_USERS);
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getTotalGroupQuota()
	 */
	public Integer getTotalGroupQuota() {
		return getTotalQuotas(QuotaType.MAX_GROUPS);
	}
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getTotalMobileUserQuota()
	 */
	public Integer getTotalMobileUserQuota() {
		return getTotalQuotas(QuotaType.MAX_MOBILE_GATEWAY_USERS);
	}

	/**
	 *Computes the total value of a quota for all companies, if any quota is unlimited, returns -1 indicating unlimited.
	 */
	public Integer getTotalQuotas(QuotaType quotaType) {
		// Example: three companies with quotas 10, none and 25 give 35; if any company's quota of
		// this type is unlimited the result is -1 at once. Companies without a quota of this type
		// are skipped, and the int sum wraps like any Java int on overflow.
		int totalQuotaValue = 0;
		OrgQuota orgQuotas;
		List<OrgQuotas> list = getAllCompanyQuotaTotals();
		for (Iterator<OrgQuotas> i = list.iterator(); i.hasNext(); ) {
			OrgQuotas orgQuota = i.next();
			orgQuotas = orgQuota.getQuota(quotaType);
			// The unlimited test carries its own null guard because it runs before the null skip
			// below.
			if(orgQuotas != null && orgQuotas.isUnlimited()) return -1;
			if (null == orgQuotas) continue;
			totalQuotaValue += orgQuotas.getQuotaValue();			
		}
		return totalQuotaValue;
	}
	
	
	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#hasAnyQuotaExceededLicense()
	 */
	public boolean hasAnyQuotaExceededLicense() {
		
		// Groups, users, mobile gateway users and SIP line appearances are checked in that order,
		// and the first breach returns true. A missing licence counts as a breach whenever the
		// total is non-zero; otherwise the licence's allowsValue decides, and an unlimited total
		// of -1 is passed to it like any number.
		License groupsAllowed = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_GROUPS);
		Integer totalGroups = getTotalQuotas(QuotaType.MAX_GROUPS);
		
		if((groupsAllowed == null && totalGroups.intValue() != 0) || (groupsAllowed != null && !groupsAllowed.allowsValue(totalGroups))){
			return true;
		}
		
		License totalUsersAllowed = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_USERS);
		Integer totalUsers = getTotalQuotas(QuotaType.MAX_USERS);
		if((totalUsersAllowed == null && totalUsers.intValue() != 0) || (totalUsersAllowed != null && !totalUsersAllowed.allowsValue(totalUsers))){			
			return true;
		}
		
		License totalMobileUsersAllowed = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
		Integer totalMobileUsers = getTotalQuotas(QuotaType.MAX_MOBILE_GATEWAY_USERS);
		if((totalMobileUsersAllowed == null && totalMobileUsers.intValue() != 0) || (totalMobileUsersAllowed != null && !totalMobileUsersAllowed.allowsValue(totalMobileUsers))){
			return true;
		}
		
		  
		License sipLineAppearancesAllowed = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_TOTAL_SIP_APPEARANCES);
		// The inbound and outbound totals are added, so one unlimited side gives -1 plus the other
		// side. Example: inbound unlimited and outbound 20 give 19.
		Integer totalSipLineAppearances = getTotalQuotas(QuotaType.MIN_VOICE_LINES_INBOUND) + getTotalQuotas(QuotaType.MIN_VOICE_LINES_OUTBOUND); 
		if((sipLineAppearancesAllowed == null && totalSipLineAppearances.intValue() != 0) || (sipLineAppearancesAllowed != null && !sipLineAppearancesAllowed.allowsValue(totalSipLineAppearances))){
			return true;
		}
		
		return false;
	}

	private LicenseComponentRegistry getLicenseComponentRegistry() {
		return getLicenseService().getLicenseComponentRegistry();
	}

	private static char[] toChars(String s) {
		// Multi-character input is returned unchanged; a one-character string has its only
		// character XORed with a fixed key before decode runs.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x7e;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// Each character is XORed in place with one of five fixed keys chosen by its index modulo
		// 5, and the result is interned so equal strings share one instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 30;
					break;
				default:
					key = 126;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * @see com.mitebex.apex.services.view.OrganizationService#getOrgTimeZoneByOrgIdNameIgnoreCase(long, String)
	 */
	public OrgTimeZone getOrgTimeZoneByOrgIdNameIgnoreCase(long orgId, String timeZoneName) {
		// Scans every time zone of the organization loaded by id and returns the first whose name
		// matches ignoring case; a null name or no match gives null.
		if (timeZoneName != null) {
			for (OrgTimeZone orgTimeZone : getOrganizationDAO().getTimeZonesInOrg(getOrganization(orgId))) {
				if (timeZoneName.equalsIgnoreCase(orgTimeZone.getName())) {
					return orgTimeZone;
				}
			}
		}
		return null;
	}

	public boolean checkIfLDAPNameExists(Long companyId, String name, Long ldapId) {
		return getOrganizationDAO().checkIfLDAPNameExists(companyId, name, ldapId);
	}

	public boolean hasLDAPUsers(Long companyId, Long ldapId) {
		return getOrganizationDAO().hasLDAPUsers(companyId, ldapId);
	}

	public OrgLDAP getOrgLDAPByNameInOrg(long orgId, String referenceKey) {
		return getOrganizationDAO().getOrgLDAPByNameInOrg(orgId, referenceKey);
	}

	/**
	 * Never returns null. A server that does not exist, or that belongs to a different
	 * organization, raises TelviRoRuntimeException.
	 */
	@Override
	public OrgLDAP getOrgLDAP(Organization org, long orgLDAPId) {
		OrgLDAP ldap = getOrganizationDAO().getOrgLDAP(orgLDAPId);
		// Ownership is checked by comparing organization ids, so a server of another organization
		// is refused just like a missing one, and the message names the requesting organization's
		// id rather than the LDAP id.
		if (ldap != null && ldap.getOrganization().getId() == org.getId()) {
			return ldap;
		}
		throw new TelviRoRuntimeException("Requested ldap record does not exist for company: " + org.getId());
	}

	@Override
	public List<Long> getAllOrganizationIdsWithStatus(List<OrganizationStatus> status) {
		return getOrganizationDAO().getAllOrganizationIdsWithStatus(status);
	}

	/** Global configuration, holder of the SAN location. */
	private ConfigurationDAO configurationDAO;

	/** Company constants, moved with the hostname prefix. */
	private CompanyConstantService companyConstantService;

	public ConfigurationDAO getConfigurationDAO() {
		return configurationDAO;
	}

	public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
	}

	public CompanyConstantService getCompanyConstantService() {
		return companyConstantService;
	}

	public void setCompanyConstantService(CompanyConstantService companyConstantService) {
		this.companyConstantService = companyConstantService;
	}

	@Override
	public String getSANLocation() {
		// The key sets only the parameter key before the global configuration map is queried; no
		// entry gives null, otherwise the stored value, which may itself be null, is returned.
		QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
		key.setParameterKey(ConfigurationParameterKey.SAN_LOCATION);
		QualifiedConfigurationParameter sanLocation = getConfigurationDAO().getGlobalConfiguration().get(key);
		return (sanLocation == null) ? null : sanLocation.getValue();
	}

	@Override
	public boolean isGlobalSANLocationExist() {
		// A location made only of whitespace counts as absent, the same as null.
		String sanLocation = getSANLocation();
		return sanLocation != null && sanLocation.trim().length() > 0;
	}

	@Override
	public boolean isWritingGroupRevisionsToKafka(Organization organization) {
		// A null organization gives false without consulting the company constant service;
		// otherwise the answer is the AUDITSTORE_PRODUCER_SERVICE constant's boolean value.
		return organization != null
				&& getCompanyConstantService().getConstantBooleanValue(organization, ConstantKey.AUDITSTORE_PRODUCER_SERVICE);
	}

	@Override
	public void moveCompanyConstants(Organization organization, String newHostnamePrefix, String oldHostnamePrefix) {
		// "scheme://old.host" becomes "scheme://new.host"; the prefix is matched without regard to case.
		Pattern oldHost = Pattern.compile("://" + Pattern.quote(oldHostnamePrefix) + "\\.", Pattern.CASE_INSENSITIVE);
		String newHost = Matcher.quoteReplacement("://" + newHostnamePrefix + ".");
		for (CompanyConstant constant : getCompanyConstantService().getCompanyConstantsByOrg(organization)) {
			String value = constant.getValue();
			// The first matcher only tests for a match; a fresh matcher then does the replacement,
			// since one matcher's find would leave it part way through the value.
			if (value != null && oldHost.matcher(value).find()) {
				// stored under the organization by name: constants read from customer config carry no organization
				getCompanyConstantService().setConstantValue(organization, constant.getName(),
						oldHost.matcher(value).replaceAll(newHost));
			}
		}
	}
}
