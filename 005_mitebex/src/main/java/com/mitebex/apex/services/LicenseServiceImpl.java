/*
 * Manages the product's license codes: it parses and checks 40-character codes, stores them
 * through the license DAO, and answers capacity questions such as how many nodes, device engines
 * or Java clients the licenses allow. Adding a code, singly or from a file parsed by
 * decodeLicense, validates it, may split a merged root account and disable SSO when a
 * multi-company license arrives, then saves or replaces the stored license. It then refreshes an
 * encrypted ACTIVE/INACTIVE count checksum, reloads the Spring-managed LicenseComponentRegistry
 * and may seed the single company's quotas. Reading licenses compares that checksum with the
 * stored licenses and records the outcome in the static LicenseImpl licensing-valid flag, which
 * other code shares. Limit lookups go through the registry bean, so the application context, DAOs,
 * services and message cipher must all be injected before any call.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.LicenseDAO;
import com.mitebex.apex.dao.NodeComponentDAO;
import com.mitebex.apex.dao.NodeDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidLicenseException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicenseIdentificationChecksum;
import com.mitebex.apex.licensing.LicenseImpl;
import com.mitebex.apex.licensing.LicenseStatus;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.encryption.LicenseComponentDecoder;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.location.NodeType;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.licensing.MessageCipher;
import com.mitebex.foundation.licensing.encryption.LicenseSecurity;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class LicenseServiceImpl extends TelviRoObject implements
		LicenseService, ApplicationContextAware {

	/**
	 * Set by Spring through ApplicationContextAware; the registry bean is looked up from it on
	 * every limit query.
	 */
	private ApplicationContext applicationContext;
	private LicenseDAO licenseDAO;
	private ConfigurationDAO configurationDAO;
	private NodeComponentDAO nodeComponentDAO;
	private MessageCipher messageCipher;
	private NodeDAO nodeDAO;
	private OrganizationDAO organizationDAO;
	private AdministrativeGroupDAO administrativeGroupJDBCDAO;
	private OrganizationService organizationService;
	private PersonService personService;

	/**
	 * Matches a decoded checksum such as " ACTIVE 3  INACTIVE 2 ", allowing any whitespace around
	 * and between tokens; group 1 is the active count and group 2 the inactive count.
	 */
	private static final String STR_IDENTIFICATION_CHECKSUM_REGEX = "^[\\s]*ACTIVE[\\s]+([\\d]+)[\\s]+INACTIVE[\\s]+([\\d]+)[\\s]*$";
	
	public NodeComponentDAO getNodeComponentDAO() {
		return nodeComponentDAO;
	}

	public void setNodeComponentDAO(NodeComponentDAO nodeComponentDAO) {
		this.nodeComponentDAO = nodeComponentDAO;
	}
	
	/**
	 * processVersion
	 * 
	 * @param plicense
	 * @param pEncodedLicenseText
	 * @param pEncodedInstallDate
	 */
	private void processVersion(final License plicense,
			final String pEncodedLicenseText, final String pEncodedInstallDate) {
		// Active temporary licenses are set inactive and deleted first, so a version license does
		// not sit beside an earlier temporary grant.
		Collection<License> licenses = getLicenseDAO().getAllActiveLicenses();
		for (final License l : licenses) {
			if (l.isTemporary()) {
				l.setStatus(LicenseStatus.INACTIVE);
				getLicenseDAO().deleteLicense(l);
			}
		}
		// getLicensedVersion goes through getAllLicenses, so this lookup can also rewrite the
		// checksum and reset the static validity flag; the current unexpired version license is
		// removed so the new code replaces it instead of being stored alongside it.
		License currVersionLicense = this.getLicensedVersion();
		if (currVersionLicense != null)
			getLicenseDAO().deleteLicense(currVersionLicense);
		getLicenseDAO().saveNewLicense(pEncodedLicenseText, pEncodedInstallDate);
	}

	/**
	 * updateLicense
	 * 
	 * @param plicense
	 * @param pEncodedLicenseText
	 * @param pEncodedInstallDate
	 */
	private boolean updateLicense(final License plicense,
			final String pEncodedLicenseText, final String pEncodedInstallDate) {
		// Only active stored licenses are considered; the first one for the same component and of
		// the same kind (both permanent or both temporary) is overwritten in place, and false
		// tells the caller to save a new row instead.
		Collection<License> licenses = getLicenseDAO().getAllActiveLicenses();
		for (final License l : licenses) {
			if (plicense.isOfComponent(l.getLicensedComponent())
					&& ((plicense.isPermanent() && l.isPermanent()) || (plicense
							.isTemporary() && l.isTemporary()))) {
				getLicenseDAO().updateLicense(l, pEncodedLicenseText,
						pEncodedInstallDate);
				return true;
			}
		}
		return false;
	}

	/**
	 * isVersionLicense
	 * 
	 * @param plicenseText
	 * @return boolean
	 */
	private boolean isVersionLicense(final String plicenseText) {
		// Decodes without the length check, so callers are expected to have passed the text
		// through validateLicense first.
		final LicenseComponentDecoder decoder = new LicenseComponentDecoder();
		final License l = decoder.decode(plicenseText);
		return l.isVersion();
	}

	/**
	 * addLicense
	 * 
	 * @param plicenseText
	 * @param person
	 * @throws TelviRoInvalidLicenseException
	 */
	@Override
	public List<String> addLicense(final String plicenseText,final Person person)
			throws TelviRoInvalidLicenseException {

		// Validation runs before decoding so a malformed code throws before anything is written or
		// changed.
		validateLicense(plicenseText);
		License l = (new LicenseComponentDecoder()).decode(plicenseText);

		// The returned list holds the new root login and password when a merged root account was
		// split, otherwise null.
		List <String> webLogin=addLicense(plicenseText, l,person);

		/**
		 * In case of License Update, where there is multi-Tenant to multi-Tenant Update & the 
		 * Existing Company Quota values are not set, then default it to the License Max values.
		 * 
		 */
		adjustCompanyQuotas();
		return webLogin;

	}
	/**
	 * addLicense
	 * 
	 * @param plicenseText
	 * @param license
	 * @param person
	 * @throws TelviRoInvalidLicenseException
	 */
	private List<String> addLicense(final String plicenseText, final License license, final Person person)
	throws TelviRoInvalidLicenseException {

		// These totals are captured before any write, so the later checksum condition reflects
		// whether the checksum agreed with the licenses as they stood before this code was added.
		int totalCurrentIdentificationActive = this
		.getCurrentIdentificationTotal();
		int totalCurrentLicenses = this.getCurrentLicenseTotal();
		boolean identificationChecksumFlag = this.getIdentificationChecksumFlag();

		List<String> webLogin=null;
		// A code already stored is rejected before any change is made, including the account and
		// SSO changes below.
		if (getLicenseDAO().licenseExists(plicenseText)) {
			throw new TelviRoInvalidLicenseException(
					logString(LogMessages.INVALID_LIC_CODE, plicenseText));
		}

		final LicenseSecurity sec = new LicenseSecurity();
		// The current time in milliseconds is encoded and stored with the license as its install
		// date.
		String encodedLicenseInstallDate = sec.encodeInstall((new Date())
				.getTime());

		// A multi-company grant is a NUMBER_OF_ORGS license that is unexpired and either unlimited
		// or above one; for example a value of 5 enters this branch, while a value of 1 does not.
		if (license.getLicensedComponent().compareTo(LicensedComponent.NUMBER_OF_ORGS)==0
				&& !license.isExpired() 
				&& (license.isUnlimited() || license.getValue().intValue() > 1)) {

			// When the root account is merged, a separate super administrator is created and its
			// generated credentials become this method's return value.
			if (getPersonService().isMergedAccount()) 
				webLogin=unmergeRootAccount(person);

			getOrganizationDAO().disableSSOForAllCompanies();

		}

		// Version licenses take the replace path; any other code either overwrites a matching
		// active license or, when none matches, is saved as a new row.
		if (license.isVersion())
			processVersion(license, plicenseText, encodedLicenseInstallDate);
		else if (!this.updateLicense(license, plicenseText,
				encodedLicenseInstallDate)) {
			getLicenseDAO().saveNewLicense(plicenseText,
					encodedLicenseInstallDate);
		}

		// Java precedence makes this (total > 0 && total == count) || flag. For example, a
		// checksum decoding to ACTIVE 3 INACTIVE 1 with 4 stored licenses is rewritten; a missing
		// or unreadable checksum gives -1 and is only rewritten when the flag is set.
		if (totalCurrentIdentificationActive > 0
				&& totalCurrentIdentificationActive == totalCurrentLicenses
				|| identificationChecksumFlag) {

			LicenseIdentificationChecksum identificationChecksum = this
			.getLicenseIdentificationChecksum();
			// The message is recomputed from all stored licenses, so it now counts the license
			// just saved.
			identificationChecksum.setEncodedMessage(this
					.calcLicenseEncodedMessage());
			getLicenseDAO().updateIdentificationChecksum(
					identificationChecksum,
					(new LicenseSecurity()).encodeInstall(new Date().getTime()));
		}

		// Reloading the registry makes later limit queries see the new or replaced license.
		this.notifyLicenseRegistry();
		return webLogin;

	}

	/**
	 * uploadLicense
	 * 
	 * @param parrLicensesData
	 * @param person
	 */
	@Override
	public List<String> uploadLicense(final Map<String, License> parrLicensesData,final Person person) {

		List <String> webLogin=null;
		List <String> temp;

		// An empty map returns null without touching quotas.
		if (!parrLicensesData.isEmpty()) {
			for (String plicenseText : parrLicensesData.keySet()) {

				// Each code is validated and added on its own, so a failure part way leaves the
				// earlier codes stored, each with its own checksum refresh and registry reload.
				validateLicense(plicenseText);
				temp=addLicense(plicenseText, parrLicensesData.get(plicenseText),person);
				// When several codes trigger an unmerge, only the credentials from the last one
				// are returned.
				if(temp!=null)
					webLogin=temp;

			
			}
			
			// Quotas are adjusted once, after every code in the map has been added.
			adjustCompanyQuotas();
		}
		return webLogin;
	}
	/**
	 * validateLicense
	 * 
	 * @param String plicenseText
	 * @throws TelviRoInvalidLicenseException
	 */
	private void validateLicense(final String plicenseText)
	throws TelviRoInvalidLicenseException {

		// A code must be non-empty and exactly 40 characters long; anything else throws
		// INVALID_LIC_FILE_1 before decoding.
		if (StringUtility.isEmptyString(plicenseText)
				|| (plicenseText.length() != 40))
			throw new TelviRoInvalidLicenseException(logString(
					LogMessages.INVALID_LIC_FILE_1, plicenseText));

		final LicenseComponentDecoder decoder = new LicenseComponentDecoder();
		final License license = decoder.decode(plicenseText);

		// A code that decodes to no known component throws INVALID_LIC_FILE_2.
		if (license.getLicensedComponent() == null)
			throw new TelviRoInvalidLicenseException(logString(
					LogMessages.INVALID_LIC_FILE_2, plicenseText));

	}

	/**
	 * getAllLicenses
	 * 
	 * @return Collection<License
	 */
	@Override
	public Collection<License> getAllLicenses() {

		LicenseIdentificationChecksum identificationChecksum = getLicenseIdentificationChecksum();

		// With the flag set, the checksum is rebuilt from the stored licenses and saved with a
		// fresh encoded timestamp before the comparison below.
		if (getIdentificationChecksumFlag()) {
			identificationChecksum = this.getLicenseIdentificationChecksum();
			identificationChecksum
			.setEncodedMessage(this.calcLicenseEncodedMessage());

			String encodedLicenseInstallDate = (new LicenseSecurity())
			.encodeInstall((new Date().getTime()));

			getLicenseDAO().updateIdentificationChecksum(
					identificationChecksum, encodedLicenseInstallDate);
		}

		// All stored licenses are read, inactive ones included, because the checksum counts both
		// kinds.
		Collection<License> licenses = getLicenseDAO().getAllLicenses();
		// The checksum's active plus inactive total must equal the stored row count before its
		// full message is compared; for example ACTIVE 3 INACTIVE 1 against 5 rows marks licensing
		// invalid straight away.
		if (getCurrentIdentificationTotal(identificationChecksum) == this
				.getCurrentLicenseTotal())
			validateLicenses(licenses, identificationChecksum);
		else
			LicenseImpl.setLicensingValid(false);

		// Only active, unexpired licenses are returned, in a HashSet with no set order.
		return this.getAllActiveLicenses(licenses);

	}

	/**
	 * getAllLicenseIds
	 * 
	 * @return
	 */
	@Override
	public Collection<Integer> getAllLicenseIds() {
		// A set collapses duplicate ids; each call runs the whole getAllLicenses pass, including
		// any checksum write and validity update.
		Collection<Integer> ids = new HashSet<Integer>();
		for (final License l : this.getAllLicenses()) {
			ids.add(l.getLicenseComponentId());
		}
		return ids;
	}

	/**
	 * getAllLicensedComponents
	 * 
	 * @return
	 */
	@Override
	public Collection<LicensedComponent> getAllLicensedComponents() {
		Collection<LicensedComponent> licensedComponents = new HashSet<LicensedComponent>();
		// As with the ids, duplicates collapse, and the call has the same side effects as
		// getAllLicenses.
		for (final License l : this.getAllLicenses()) {
			licensedComponents.add(l.getLicensedComponent());
		}
		return licensedComponents;
	}
	/**
	 * getLicensedVersionComponent, if no version exists return null
	 * 
	 * @return LicensedComponent
	 */
	@Override
	public LicensedComponent getLicensedVersionComponent() {
		License currentVersion = this.getLicensedVersion();
		return currentVersion == null ? null : currentVersion
				.getLicensedComponent();
	}

	/**
	 * getLicensedVersion, if no version exists return null
	 * 
	 * @return License
	 */
	private License getLicensedVersion() {
		// Returns the first unexpired version license in HashSet iteration order, so if several
		// are present the one chosen is not fixed.
		for (final License l : this.getAllLicenses()) {
			if (l.isVersion() && !l.isExpired())
				return l;
		}
		return null;
	}

	/**
	 * isDELicensingExceeded
	 * 
	 * @param messageProtocol
	 * @return boolean
	 */
	@Override
	public boolean isDELicensingExceeded(MessageProtocol messageProtocol) {
		return this
		.isDELicensingExceeded(getDeviceEngineCategory(messageProtocol));
	}
	/**
	 * notifyLicenseRegistry
	 */
	@Override
	public void notifyLicenseRegistry() {
		// Any change to stored licenses should be followed by this call so the registry's cached
		// values match.
		this.getLicenseComponentRegistry().reload();
	}
	/**
	 * getLicenseComponentRegistry
	 * 
	 * @return
	 */
	@Override
	public LicenseComponentRegistry getLicenseComponentRegistry() {
		// The bean is fetched by name on every call, so setApplicationContext must have run first.
		return (LicenseComponentRegistry) this.getApplicationContext()
		.getBean("licenseComponentRegistry");
	}
	public LicenseDAO getLicenseDAO() {
		return licenseDAO;
	}

	public void setLicenseDAO(LicenseDAO licenseDAO) {
		this.licenseDAO = licenseDAO;
	}

	public ConfigurationDAO getConfigurationDAO() {
		return configurationDAO;
	}

	public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * getNumberOfSecondsPerEvent
	 * 
	 * @return Integer
	 */
	@Override
	public Integer getNumberOfSecondsPerEvent() {
		return this.getLicenseComponentRegistry().getIntegerValue(
				LicensedComponent.NUMBER_OF_SECONDS_PER_EVENT);
	}
	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService orgService) {
		this.organizationService = orgService;
	}

	@Override
	public Integer getMaxNumberOfJavaClients() {
		return this.getLicenseComponentRegistry().getIntegerValue(
				LicensedComponent.NUMBER_OF_JAVA_CLIENT_CONNECTIONS);
	}

	/**
	 * calcLicenseEncodedMessage:
	 * 
	 * @return
	 */
	private String calcLicenseEncodedMessage() {
		Collection<License> licenses = getLicenseDAO().getAllLicenses();
		return this.calcLicenseEncodedMessage(licenses);
	}

	/**
	 * calcLicenseEncodedMessage:
	 * 
	 * @param licenses
	 * @return
	 */
	private String calcLicenseEncodedMessage(Collection<License> licenses) {
		// Every license that is not active counts as inactive; for example 3 active and 2 inactive
		// rows produce ACTIVE 3 INACTIVE 2 before encoding.
		int totalCurrentActive = 0;
		int totalCurrentInactive = 0;

		for (final License l : licenses) {
			if (l.isActive())
				totalCurrentActive++;
			else
				totalCurrentInactive++;
		}
		// Create a string that looks something like: "ACTIVE 1 INACTIVE 2"
		StringBuilder strBuff = new StringBuilder();
		strBuff.append("ACTIVE ");
		strBuff.append(totalCurrentActive);
		strBuff.append(" INACTIVE ");
		strBuff.append(totalCurrentInactive);

		// Any failure while encoding returns null instead of throwing, and a null message never
		// equals a stored checksum in validateLicenses.
		try {
			return this.getMessageCipher().encode(strBuff.toString());
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * getLicenseIdentificationChecksum
	 * 
	 * @return
	 */
	private LicenseIdentificationChecksum getLicenseIdentificationChecksum() {
		Collection<LicenseIdentificationChecksum> col = getLicenseDAO()
		.getLicenseIdentificationChecksum();
		// A checksum is only used when exactly one row exists; zero or several rows give null,
		// which makes the totals -1 and licensing invalid.
		return (LicenseIdentificationChecksum) (col.size() == 1 ? col.toArray()[0]
		                                                                        : null);
	}

	/**
	 * getCurrentLicenseTotal
	 * 
	 * @return int
	 */
	protected int getCurrentLicenseTotal() {
		// Counts all stored licenses, active or not, matching the sum of both numbers in the
		// checksum.
		return getLicenseDAO().getAllLicensesCount();
	}

	/**
	 * getIdentificationChecksumFlag
	 * 
	 * @return boolean
	 */
	protected boolean getIdentificationChecksumFlag() {
		return getLicenseDAO().getIdentificationChecksumFlag();
	}

	/**
	 * getCurrentIdentificationTotal
	 * 
	 * @return int
	 */
	protected int getCurrentIdentificationTotal() {
		LicenseIdentificationChecksum identificationChecksum = this
		.getLicenseIdentificationChecksum();
		return getCurrentIdentificationTotal(identificationChecksum);
	}

	/**
	 * getCurrentIdentificationTotal
	 * 
	 * @param identificationChecksum
	 * @return int
	 */

	protected int getCurrentIdentificationTotal(
			final LicenseIdentificationChecksum identificationChecksum) {
		
		// -1 marks a missing checksum; since the license count is never negative it can never
		// match, so getAllLicenses sets licensing invalid.
		if (identificationChecksum == null) 
			return -1;
		
		try {
			// A decode failure, a message not matching the pattern, or digits too long for an int
			// all fall through to -1.
			String decodedString = this.getMessageCipher().decode(
					identificationChecksum.getEncodedMessage());
			// Look for a message with format ACTIVE x INACTIVE y
			Pattern p = Pattern.compile(STR_IDENTIFICATION_CHECKSUM_REGEX);
			Matcher m = p.matcher(decodedString);
			// If the string matches, it's valid...
			if (m.matches()) {
				// For a decoded ACTIVE 3 INACTIVE 2 this yields 3 and 2, returning 5.
				int totalActive = Integer.parseInt(m.group(1));
				int totalInactive = Integer.parseInt(m.group(2));
				return (totalActive + totalInactive);
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * getMaxDeviceEngineOfType
	 * 
	 * @param engineType
	 * @return Integer
	 */
	@Override
	public Integer getMaxDeviceEngineOfType(
			final DeviceEngineCategoryType engineType) {
		// The enum name is built from the category, for example VOICE gives
		// NUMBER_OF_VOICE_ENGINES.
		StringBuffer licenseName = new StringBuffer("NUMBER_OF_");
		licenseName.append(engineType.toString());
		licenseName.append("_ENGINES");

		// valueOf throws IllegalArgumentException when no constant has that name; unlike the node
		// lookups, it is not caught here.
		LicensedComponent license = LicensedComponent.valueOf(licenseName
				.toString());
		return this.getLicenseComponentRegistry().getIntegerValue(license);
	}

	/**
	 * getValidMaxDeviceEngineOfType
	 * 
	 * @param engineType
	 * @return Integer
	 */
	@Override
	public Integer getValidMaxDeviceEngineOfType(
			final DeviceEngineCategoryType engineType) {
		// Uses the same name rule as getMaxDeviceEngineOfType but asks the registry for the valid
		// value, which isDELicensingExceeded relies on.
		StringBuffer licenseName = new StringBuffer("NUMBER_OF_");
		licenseName.append(engineType.toString());
		licenseName.append("_ENGINES");

		LicensedComponent license = LicensedComponent.valueOf(licenseName
				.toString());
		return this.getLicenseComponentRegistry()
		.getIntegerValidValue(license);
	}

	/**
	 * validateLicenses
	 * 
	 * @param licenses
	 * @param identificationChecksum
	 */
	protected void validateLicenses(final Collection<License> licenses,
			final LicenseIdentificationChecksum identificationChecksum) {
		// Licensing stays invalid unless a checksum exists and its stored message equals the one
		// computed from the given licenses.
		boolean isLicensingValid = false;
		if (identificationChecksum != null) {
			String encodedMessage = this.calcLicenseEncodedMessage(licenses);
			isLicensingValid = identificationChecksum.getEncodedMessage()
			.equals(encodedMessage);
		}
		LicenseImpl.setLicensingValid(isLicensingValid);
	}

	/**
	 * getActiveNumberOfLicensedNodes
	 * 
	 * @param nodeType
	 * @return Integer
	 */
	private Integer getActiveNumberOfLicensedNodes(NodeType nodeType) {
		// The component name comes from the node type's short name, for example a short name X
		// gives NUMBER_OF_X_NODES; a name with no matching constant returns null instead of
		// throwing.
		String licenseComponetName = "NUMBER_OF_";
		licenseComponetName += nodeType.getShortName();
		licenseComponetName += "_NODES";
		LicensedComponent licensedComponent = null;

		try {
			licensedComponent = LicensedComponent.valueOf(licenseComponetName);
		} catch (Exception e) {
			return null;
		}

		return this.getLicenseComponentRegistry().getIntegerValue(
				licensedComponent);
	}

	/**
	 * getNumberOfLicensedNodes
	 * 
	 * @param nodeType
	 * @return Integer
	 */
	private Integer getNumberOfLicensedNodes(NodeType nodeType) {
		String licenseComponetName = "NUMBER_OF_";
		licenseComponetName += nodeType.getShortName();
		licenseComponetName += "_NODES";
		LicensedComponent licensedComponent = null;

		try {
			licensedComponent = LicensedComponent.valueOf(licenseComponetName);
		} catch (Exception e) {
			return null;
		}
		return this.getLicenseComponentRegistry().getIntegerValue(
				licensedComponent);
	}

	/**
	 * isActiveNodeLicensingExceeded
	 * 
	 * @param NodeType
	 *            nodeType
	 * @param long preferredProxyNodeID
	 * @return boolean
	 */
	@Override
	public boolean isActiveNodeLicensingExceeded(final NodeType nodeType,
			final long preferredProxyNodeID) {

		// Counts running nodes of the type as reported by the node DAO, passing the preferred
		// proxy node id through.
		Integer numberOfRunningNodes = nodeDAO.getSystemRunningNodeCount(
				nodeType, preferredProxyNodeID);
		// Get the number of active licensed nodes.
		Integer numberOfRunningLicense = getActiveNumberOfLicensedNodes(
				nodeType);

		if (numberOfRunningLicense == null)
			numberOfRunningLicense = this.getNumberOfLicensedNodes(nodeType);
		// -1 means unlimited
		if (numberOfRunningLicense.intValue() == -1)
			return false;

		// Reaching the limit already counts as exceeded, so with a limit of 4 and 4 running nodes
		// this returns true and no further node is allowed.
		if (numberOfRunningNodes >= numberOfRunningLicense)
			return true;
		else
			return false;

	}

	public NodeDAO getNodeDAO() {
		return nodeDAO;
	}

	public void setNodeDAO(NodeDAO nodeDAO) {
		this.nodeDAO = nodeDAO;
	}

	/**
	 * isDELicensingExceeded
	 * 
	 * @param DeviceEngineCategoryType
	 *            categoryType
	 * @return boolean
	 */
	@Override
	public boolean isDELicensingExceeded(
			DeviceEngineCategoryType categoryType) {
		// The category is turned into the component types counted together against that category's
		// engine limit.
		ComponentType[] componentTypeArray = getComponentTypeArray(categoryType);
		return isDELicensingExceeded(componentTypeArray, categoryType);
	}
	
	@Override
	public boolean isDELicensingExceeded(ComponentType componentType){
		// The same check keyed from one component type: its type set and its category are both
		// derived from it.
		return isDELicensingExceeded(getComponentTypeArray(componentType), getDeviceEngineCategoryType(componentType));
	}
	/**
	 * isDELicensingExceeded
	 * 
	 * @param ComponentType[]
	 *            componentTypeArray
	 * @param DeviceEngineCategoryType
	 *            deviceEngineCategoryType
	 * @return boolean
	 */
	private boolean isDELicensingExceeded(
			ComponentType[] componentTypeArray,
			DeviceEngineCategoryType deviceEngineCategoryType) {

		// With no component types to count, the limit is treated as exceeded.
		if (componentTypeArray == null)
			return true;

		Integer countOfrunningEngines = getNodeComponentDAO()
		.getSystemRunningComponentCount(componentTypeArray);
		Integer maxNumberOfEngines = getValidMaxDeviceEngineOfType(
				deviceEngineCategoryType);

		// An unknown limit or count does not block anything.
		if (maxNumberOfEngines == null || countOfrunningEngines == null)
			return false;

		// -1 means unlimited
		if (maxNumberOfEngines.intValue() == -1)
			return false;

		// Only a count strictly above the limit is exceeded, unlike the node check; with a limit
		// of 2, 2 running engines return false and 3 return true.
		if (countOfrunningEngines > maxNumberOfEngines) {
			return true;
		} else
			return false;
	}

	/**
	 * getComponentTypeArray
	 * 
	 * @param DeviceEngineCategoryType
	 * @return
	 */

	private ComponentType[] getComponentTypeArray(
			DeviceEngineCategoryType deviceEngineCategoryType) {
		// VOICE, SIP and BES map to their own engine type; any other category falls through to
		// SMTP_DEVICE_ENGINE, whose expansion is decided by the overload below.
		if (deviceEngineCategoryType == DeviceEngineCategoryType.VOICE)
			return this.getComponentTypeArray(ComponentType.PHONE_DEVICE_ENGINE);
		else if (deviceEngineCategoryType == DeviceEngineCategoryType.SIP)
			return this.getComponentTypeArray(ComponentType.SIP_DEVICE_ENGINE);
		else if (deviceEngineCategoryType == DeviceEngineCategoryType.BES)
			return this.getComponentTypeArray(ComponentType.BES_DEVICE_ENGINE);
		else
			return this.getComponentTypeArray(ComponentType.SMTP_DEVICE_ENGINE);

	}

	/***
	 * getDeviceEngineCategoryType
	 */

	private DeviceEngineCategoryType getDeviceEngineCategoryType(
			ComponentType componentType) {

		// Checked in order voice, SIP, BES; the first true test wins and anything else is treated
		// as TEXT.
		if (componentType.isVoiceEngine()) {
			return DeviceEngineCategoryType.VOICE;
		} else if (componentType.isSIPEngine()) {
			return DeviceEngineCategoryType.SIP;
		} else if (componentType.isBESEngine()) {
			return DeviceEngineCategoryType.BES;
		} else {
			return DeviceEngineCategoryType.TEXT;
		}
	}

	/**
	 * getComponentTypeArray
	 * 
	 * @return
	 */
	private ComponentType[] getComponentTypeArray(ComponentType componentType) {
		// Any text engine is expanded to the whole TEXT_DEVICE_ENGINES set so all text engines are
		// counted together against one limit; other types are counted alone.
		if (ComponentType.TEXT_DEVICE_ENGINES.contains(componentType))
			return ComponentType.TEXT_DEVICE_ENGINES
			.toArray(new ComponentType[ComponentType.TEXT_DEVICE_ENGINES
			                           .size()]);
		else
			return new ComponentType[] { componentType };
	}

	/**
	 * getDeviceEngineCategory
	 * 
	 * @param MessageProtocol
	 *            messageProtocol
	 * @return DeviceEngineCategoryType deviceEngineCategoryType
	 */
	private DeviceEngineCategoryType getDeviceEngineCategory(
			MessageProtocol messageProtocol) {
		// Checked in order voice, SIP, BES, and a protocol matching none of them is treated as
		// TEXT.
		if (messageProtocol.isVoice(messageProtocol)) {
			return DeviceEngineCategoryType.VOICE;
		} else if (messageProtocol.isSIP(messageProtocol)) {
			return DeviceEngineCategoryType.SIP;
		} else if (messageProtocol.isBES(messageProtocol)) {
			return DeviceEngineCategoryType.BES;
		} else {
			return DeviceEngineCategoryType.TEXT;
		}
	}

	/***
	 * getAllActiveLicenses
	 * 
	 * @param Collection
	 *            <License> licenses
	 * 
	 * @return Collection<License> licenses
	 */
	private Collection<License> getAllActiveLicenses(
			Collection<License> licenses) {
		// Keeps only licenses that are both active and unexpired; the set does not keep the input
		// order.
		Collection<License> licenseList = new HashSet<License>();
		for (License license : licenses) {
			if (license.isActive() && !license.isExpired())
				licenseList.add(license);
		}
		return licenseList;
	}

	public MessageCipher getMessageCipher() {
		return messageCipher;
	}

	public void setMessageCipher(MessageCipher cipher) {
		this.messageCipher = cipher;
	}

	/**
	 * decodeLicense: This method parses the licenses file and returns map of
	 * all valid licenses in the file
	 * 
	 * @param InputStream
	 *            (license file content)
	 * @return Map<String, License> (key = licenseCode, value = License object)
	 * @throws TelviRoInvalidLicenseException
	 */
	@Override
	public Map<String, License> decodeLicense(final InputStream inputStream) {
		// A null stream is rejected at once with INVALID_INPUT.
		if (inputStream == null)
			throw new TelviRoInvalidLicenseException(
					logString(LogMessages.INVALID_INPUT));

		// A LinkedHashMap keeps the file's line order, which uploadLicense then follows when
		// adding codes.
		final Map<String, License> results = new LinkedHashMap<String, License>();

		// Create a BufferedReader (we want each line from the stream).
		BufferedReader lineReader = new BufferedReader(new InputStreamReader(
				inputStream));

		String bufferString;
		try {
			while ((bufferString = lineReader.readLine()) != null) {

				// Trimming is only used to spot comment lines starting with # and blank lines,
				// which are skipped.
				String trimmedString = bufferString.trim();

				if (trimmedString.startsWith("#")
						|| "".equals(trimmedString)) {
					continue;
				}
			
				// Length and decoding use the raw line, so a code must stand on its line with no
				// surrounding whitespace to be exactly 40 characters.
				if (StringUtility.isEmptyString(bufferString)
						|| (bufferString.length() != 40))
					throw new TelviRoInvalidLicenseException(logString(
							LogMessages.INVALID_LIC_FILE_1, bufferString));

				final LicenseComponentDecoder decoder = new LicenseComponentDecoder();
				final License license = decoder.decode(bufferString);

				if (license.getLicensedComponent() == null) {
					throw new TelviRoInvalidLicenseException(logString(
							LogMessages.INVALID_LIC_FILE_2, bufferString));
				}
				// A code already stored aborts the whole file with INVALID_LIC_FILE, so one bad or
				// duplicate line means no codes are returned.
				if (getLicenseDAO().licenseExists(bufferString)) {
					throw new TelviRoInvalidLicenseException(
							logString(LogMessages.INVALID_LIC_FILE,
									bufferString));
				}
				// A code repeated within the file replaces the earlier entry under the same key
				// instead of causing an error.
				results.put(bufferString, license);

			}
		} catch (IOException e) {
			throw new TelviRoInvalidLicenseException(
					logString(LogMessages.INVALID_INPUT), e);
		}

		return results;
	}

	/**
	 * Overloaded method which checks if the License file has Multi-Company
	 * Licenses
	 * 
	 * @param Map
	 *            <String, License>
	 * @return boolean
	 */
	@Override
	public boolean requiresMultiCompanyCheck(final Map<String, License> parrLicensesData) {
		if (!parrLicensesData.isEmpty()) {
			for (String plicenseText : parrLicensesData.keySet()) {
				License l = parrLicensesData.get(plicenseText);

				// True on the first NUMBER_OF_ORGS license that is unlimited or above one; unlike
				// the check in addLicense, expiry is not considered here.
				if (l.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)
						&& ( l.isUnlimited() ||  l.getValue().intValue() > 1) ) {
						return true;
				}
			}

		}

		return false;
	}

	/**
	 * *No Need to Validate, already should have validated It is already
	 * validated. So no need to validate again for Component Type If the License
	 * file has Multi-Company Licenses
	 * 
	 * @param plicenseText
	 * @return
	 */
	@Override
	public boolean isMultiCompany(final String plicenseText) {
		
		// Decodes without the length and component checks that validateLicense performs.
		License license = (new LicenseComponentDecoder()).decode(plicenseText);

		if (license.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)
				&& ( license.isUnlimited() ||  license.getValue().intValue() > 1)) {
			return true;
		} else {
			return false;
		}
	}

	public Set<WebServiceRequest> getLicensedWebServices() {
		LicenseComponentRegistry licenseComponentRegistry = (LicenseComponentRegistry) this
		.getLicenseComponentRegistry();

		Set<WebServiceRequest> licensedWebServices = null;
		// The standard set is checked first, so when both components are licensed the standard set
		// is returned; with neither the result is null.
		if (licenseComponentRegistry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_STANDARD)) {
			licensedWebServices = WebServiceRequest.STANDARD_WEB_SERVICE_REQUEST;
		} else if (licenseComponentRegistry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_EXTENDED)) {
			licensedWebServices = WebServiceRequest.EXTENDED_WEB_SERVICE_REQUEST;
		}
		return licensedWebServices;
	}

	/**
	 * 
	 * In case of License Update, where there is 
	 * 1: multi-Tenant to multi-Tenant Update 
	 * Or 
	 * 2:Single Tenant To Multi-Tenant Update with no Other organization 
	 *   other than Default Company
	 * Then default the Company values to the License Max values.
	 * 
	 */
	private void adjustCompanyQuotas() {
		
		// Quotas are only seeded under a multi-tenant license when at most one organization
		// exists.
		if ( (!this.getLicenseComponentRegistry().isMultiTenantLicense()) 
				|| this.getOrganizationDAO().getNumberOfOrganizations() > 1 )
				return;
		
		// Takes the first organization returned, so at least one organization must exist at this
		// point.
		Organization companyAccnt=(Organization) this.getOrganizationDAO().getAllOrganizations().get(0);
		
		// Quotas that are already set are left untouched, so a repeated upload does not overwrite
		// them.
		if (companyAccnt.isSetQuotaValues())
			return;
		
		Set<OrgQuota> quotaCol= new HashSet<OrgQuota>();
		
		// Each maximum copies the licensed value, and a missing license gives 0; for example a
		// NUMBER_OF_USERS value of 50 sets MAX_USERS to 50.
		License val=this.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_USERS);
		quotaCol.add(new OrgQuota(companyAccnt,QuotaType.MAX_USERS.toString(),(val==null ? 0 : val.getValue().intValue())));
		val=this.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_GROUPS);
		quotaCol.add(new OrgQuota(companyAccnt,QuotaType.MAX_GROUPS.toString(), (val==null ? 0 : val.getValue().intValue())));
		val=this.getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
		quotaCol.add(new OrgQuota(companyAccnt,QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), (val==null ? 0 : val.getValue().intValue())));
		// Inbound and outbound voice line minimums always start at 0.
		quotaCol.add(new OrgQuota(companyAccnt,QuotaType.MIN_VOICE_LINES_INBOUND.toString(), 0));
		quotaCol.add(new OrgQuota(companyAccnt,QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), 0));

		// All five quotas are saved together through the organization service.
		this.getOrganizationService().saveOrUpdateOrgQuotas(companyAccnt,quotaCol);
		
		
	}


	public OrganizationDAO getOrganizationDAO() {
		return organizationDAO;
	}

	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}
	
	public AdministrativeGroupDAO getAdministrativeGroupJDBCDAO() {
		return administrativeGroupJDBCDAO;
	}
	
	public void setAdministrativeGroupJDBCDAO(AdministrativeGroupDAO administrativeGroupJDBCDAO) {
		this.administrativeGroupJDBCDAO = administrativeGroupJDBCDAO;
	}
	
	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	/**
	 * Creates a separate super administrator from the given person with a generated login and a
	 * random alphanumeric password whose length is the organization's minimum password size, saves
	 * it, and splits the merged accounts around its id. It returns the login at index 0 and the
	 * plain password at index 1 so the caller can pass them on.
	 */
	private List<String> unmergeRootAccount(Person p)
	{
		List <String> webLogin=new ArrayList<String>();
		String name;
		String pwd;
		
		Person newRoot=getPersonService().createSuperAdministrator(p);
		newRoot.initializeWebCredential();

		name=this.generateName(p);
		newRoot.setTargetName(name);
		newRoot.setWebLogin(name);

		Organization org=getOrganizationService().getOrganization(p.getOrganization().getId());
		// Alphanumeric password from a cryptographically strong source
		pwd=RandomStringUtils.random((int) org.getPasswordPolicy().getMinimumSize(), 0, 0, true, true, null, new SecureRandom());
		newRoot.setWebPassword(pwd,true);

		newRoot.setLastName("Administrator");
		// The login always starts with "root", so substring(4) is its numeric suffix; "root12"
		// gives "Super 12" and plain "root" gives "Super ".
		newRoot.setFirstName("Super " + name.substring(4));

		webLogin.add(0,name);
		webLogin.add(1,pwd);
		
		// The person is saved and persisted before merged accounts are split, since that last step
		// is keyed by the new administrator's id.
		getPersonService().saveOrUpdatePerson(newRoot);
		getPersonService().persistPerson(newRoot);
		getAdministrativeGroupJDBCDAO().disassembleMergedAccounts(newRoot.getId());
		
		return webLogin;
		
	}
	private String generateName(Person p) {
		
		String name="root";
		int i=1;
		
		// Each taken name gets the next counter appended to the already extended name, so the
		// tries run root, root1, root12, root123 and so on until one is free in the organization.
		while (getPersonService().checkIfWebLoginExistsForOrg(name,p.getOrganization().getId(),0L))
			name+= i++;
		
		return name;
	}

	/** This method returns the value of NUMBER_OF_ORGS 
	 * from the license
	 * 
	 * @param licenseCode
	 * @return Integer
	 * 
	 */
	@Override
	public Integer getValueOfNumberOfOrgsLicense(String licenseCode){
		License license = null;
		Integer result = null;
		
		
		// create a new instance of License Component Decoder
		LicenseComponentDecoder lcd = new LicenseComponentDecoder();
		// decode the licenseCode using the LicenseComponentDecoder class
		license = lcd.decode(licenseCode);
		
		//if the license is not null and is of component NUMBER_OF_ORGS,
		// get the value of the NUMBER_OF_ORGS license
		if(license != null && license.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)){
			// A code for any other component, or one that decodes to null, leaves the result null.
			result = new Integer(license.getValue().intValue());
		}
		
		// return the value of NUMBER_OF_ORGS
		return result;
	}


	@Override
	public Integer getValueOfNumberOfOrgsLicense(Map<String, License> parrLicensesData) {
		Integer result = null;
		if (!parrLicensesData.isEmpty()) {
			// The first NUMBER_OF_ORGS license in the map's iteration order wins; later ones are
			// not examined, and an empty map returns null.
			for (String plicenseText : parrLicensesData.keySet()) {
				License license = parrLicensesData.get(plicenseText);
				
				//if the license is not null and is of component NUMBER_OF_ORGS,
				// get the value of the NUMBER_OF_ORGS license
				if(license != null && license.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)){
					// get the value of the number of orgs license
					result = new Integer(license.getValue().intValue());
					// break when the number of orgs license is found
					break;
				}
				
			}

		}
		//return the value of the number of orgs license found, or null
		//if not found
		return result;
	}
}
