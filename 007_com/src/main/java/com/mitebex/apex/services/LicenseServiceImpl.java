/*
 * Manages product licenses: it validates and decodes 40-character license codes, stores them, and
 * keeps an encoded checksum of active and inactive license counts in line with the stored rows.
 * Adding a license snapshots the checksum totals first, then stores the code, refreshes the
 * checksum if it was in step, reloads the component registry and, on the public path, resets
 * company quotas. Reads go through getAllLicenses, which compares the checksum total with the
 * stored row count and sets the shared validity flag on LicenseImpl before returning only active,
 * unexpired licenses. Limit checks for nodes, device engines and connections read integer values
 * from the registry bean, where -1 means unlimited.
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

public class LicenseServiceImpl extends TelviRoObject implements LicenseService, ApplicationContextAware {
	
	/**
	 * Injected by Spring through setApplicationContext; getLicenseComponentRegistry needs it for
	 * every bean lookup.
	 */
	private ApplicationContext applicationContext;
	private LicenseDAO licenseDAO;
	private ConfigurationDAO configurationDAO;
	private NodeComponentDAO nodeComponentDAO;
	
	private MessageCipher messageCipher;
	private NodeDAO nodeDAO;
	private OrganizationDAO organizationDAO;
	/**
	 * Only used by unmergeRootAccount to break up merged accounts once a multi-company license
	 * arrives.
	 */
	private AdministrativeGroupDAO administrativeGroupJDBCDAO;
	private OrganizationService organizationService;
	private PersonService personService;
	
	/**
	 * Regex applied to the decoded checksum message; getCurrentIdentificationTotal expects its
	 * groups 1 and 2 to hold the active and inactive counts. The STRINGS array below is indexed
	 * directly: 0, 1 and 5 build enum constant names, 2 and 3 name generated administrators, 4 is
	 * the registry bean name, 6 is the login base, and 7 and 8 frame the checksum message.
	 */
	private final static String IDENTIFICATION_CHECKSUM_REGEX = decode(toChars(""));
	
	// Encoded string constants, decoded at class load
	private final static String[] STRINGS = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};
	
	
	public NodeComponentDAO getNodeComponentDAO() {
		return nodeComponentDAO;
	}

	public void setNodeComponentDAO(NodeComponentDAO nodeComponentDAO) {
		this.nodeComponentDAO = nodeComponentDAO;
	}

	/**
	 * Replaces the version license: every active temporary license is marked inactive and deleted,
	 * then the current unexpired version license, if any, is deleted before the new code is saved.
	 * getLicensedVersion goes through getAllLicenses, so it can also refresh the checksum and
	 * reset the validity flag.
	 */
	private void processVersion(License _license, String _licenseCode, String install){
		for(License licID: getLicenseDAO().getAllActiveLicenses()){
			if(licID.isTemporary()){
				licID.setStatus(LicenseStatus.INACTIVE);//deactivate
				getLicenseDAO().deleteLicense(licID);
			}
		}
		License tmp = getLicensedVersion();
		if(tmp != null)
			getLicenseDAO().deleteLicense(tmp);
		getLicenseDAO().saveNewLicense(_licenseCode, install);
	}
	
	/**
	 * Overwrites the stored row for the first active license of the same component when both are
	 * permanent or both are temporary, and returns true. Returns false otherwise, so a temporary
	 * code never replaces a permanent one and the caller saves it as a new row instead.
	 */
	private boolean updateLicense(License _license, String _licenseCode, String install){
		//verify if component already exists and the license can be updated.
		for(License licID : getLicenseDAO().getAllActiveLicenses()){
			if(_license.isOfComponent(licID.getLicensedComponent())){
				//if license is temporary and existing license is also temporary
				//   or if license is not temporary and existing license is also not temporary
				// then proceed with replacement of the license.
				if((_license.isPermanent() && licID.isPermanent()) || 
						(_license.isTemporary() && licID.isTemporary())){
					getLicenseDAO().updateLicense(licID, _licenseCode, install);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Decodes the code only to ask whether it is a version license; the decoded object is
	 * discarded.
	 */
	private boolean isVersionLicense(String _licenseCode){
		LicenseComponentDecoder decoder = new LicenseComponentDecoder();
		License decodedLicense = decoder.decode(_licenseCode);
		return decodedLicense.isVersion();
	}

	/**
	 * Public single-code path: validation runs before decoding, so a malformed code throws before
	 * anything is stored. Quotas are adjusted after the add so the registry already reflects the
	 * new license.
	 */
	@Override
	public List<String> addLicense(String _licenseCode, Person currentPerson) throws TelviRoInvalidLicenseException {
		validateLicense(_licenseCode);
		LicenseComponentDecoder decoder = new LicenseComponentDecoder();
		License om = decoder.decode(_licenseCode);
		List<String> nList = addLicense(_licenseCode, om, currentPerson);
		adjustCompanyQuotas();
		return nList;
	}
	
	/**
	 * The two totals and the flag are read before saving, because saving changes the license count
	 * and would make the later comparison meaningless.
	 */
	private List<String> addLicense(String _licenseCode, License _license, Person currentPerson) throws TelviRoInvalidLicenseException{
		//track the custom stats for the license checksum before this upload
		int currentIdTotal = getCurrentIdentificationTotal();
		int currentLicTotal = getCurrentLicenseTotal();
		boolean fedChecksumFlag = getIdentificationChecksumFlag();
		
		List<String> nList = null;
		
		//verify the license does not already exist.
		if(getLicenseDAO().licenseExists(_licenseCode))
			throw new TelviRoInvalidLicenseException(logString(
					LogMessages.INVALID_LIC_CODE,
					new Object[]{_licenseCode}));
		
		//In all instances, an incrementing date value of the current server time is to be applied.
		LicenseSecurity licenseSecurity = new LicenseSecurity();
		// Each save is stamped with the encoded current server time.
		String install = licenseSecurity.encodeInstall(new Date().getTime());
		
		/*
		 * NOTE: NUMBER_OF_ORGS > 1 also includes 'Unlimited'
		 */
		if (_license.getLicensedComponent().compareTo(LicensedComponent.NUMBER_OF_ORGS) == 0) {
			// Expired NUMBER_OF_ORGS licenses never trigger the unmerge or the SSO shutdown. For
			// example, value 5 or unlimited qualifies, while value 1 leaves accounts and SSO
			// untouched.
			if (!_license.isExpired()){
				if (_license.isUnlimited() || _license.getValue() > 1) {
					if (getPersonService().isMergedAccount()) {
						// Only here can nList become non-null; it carries the generated login and
						// password back to the caller.
						nList = unmergeRootAccount(currentPerson);
					}
					getOrganizationDAO().disableSSOForAllCompanies();
				}
			}
		}

		// Version licenses replace the existing version outright; any other license first tries an
		// in-place update of a matching component before a new row is saved.
		if (_license.isVersion()){
			processVersion(_license, _licenseCode, install);
		}
		else{
			if(!updateLicense(_license,_licenseCode, install))
				getLicenseDAO().saveNewLicense(_licenseCode, install); //add the new license
		}
	
		//within this scope:
		//	the checksum has not been purposely invalidated 
		//		& a checksum already exists
		//		& the list of licenses has already been verified as correct
		if(currentIdTotal > 0 
				&& currentIdTotal == currentLicTotal 
				|| fedChecksumFlag){
			// && binds tighter than ||, so the checksum is refreshed either when one existed and
			// matched the pre-save row count, or whenever the flag is set. With a stored total of
			// 3 and 3 rows it is rebuilt; with no checksum (total -1) and no flag it is left
			// alone, and the next getAllLicenses finds a mismatch and marks licensing invalid.
			LicenseIdentificationChecksum fedIdChecksum = getLicenseIdentificationChecksum();
			fedIdChecksum.setEncodedMessage(calcLicenseEncodedMessage());
			getLicenseDAO().updateIdentificationChecksum(fedIdChecksum, new LicenseSecurity().encodeInstall(new Date().getTime())); 
		}
		
		//notify the license service that licenses have been modified/updated.
		notifyLicenseRegistry();
		
		// The registry reload above runs on every add, so limit lookups see the new license at
		// once.
		return nList;
	}
	
	@Override
	public List<String> uploadLicense(Map<String, License> _licenseMap, Person currentPerson) {
		List<String> nList = null;
		if (!_licenseMap.isEmpty()) {
			for (String l : _licenseMap.keySet()) {
				validateLicense(l);
				List<String> tmpList = addLicense(l, _licenseMap.get(l), currentPerson);
				if (tmpList != null) {
					nList = tmpList;
				}
			}
			adjustCompanyQuotas();
		}
		return nList;
	}
	
	/**
	 * A code is rejected when it is empty or not exactly 40 characters, and when it decodes
	 * without a licensed component. Only the first failure is reported.
	 */
	private void validateLicense(String _licenseCode) throws TelviRoInvalidLicenseException {
		//verify that the license has been entered.
		if (StringUtility.isEmptyString(_licenseCode)||_licenseCode.length() != 40) {
			throw new TelviRoInvalidLicenseException(
				logString(
					LogMessages.INVALID_LIC_FILE_1, 
					new Object[]{ _licenseCode}));
		}
		//verify that the license to add is well-formed
		LicenseComponentDecoder decoder = new LicenseComponentDecoder(); 
		License license = decoder.decode(_licenseCode);
		if (license.getLicensedComponent() == null) {
			throw new TelviRoInvalidLicenseException(
				logString(
					LogMessages.INVALID_LIC_FILE_2, 
					new Object[]{ _licenseCode}));
		}
	}
	
	@Override
	public Collection<License> getAllLicenses() {
		LicenseIdentificationChecksum fedChecksum = getLicenseIdentificationChecksum();
		if(getIdentificationChecksumFlag()){//the checksum is not incremental...
			// Fetched again so the rebuilt message is applied to a fresh object before it is
			// written.
			fedChecksum = getLicenseIdentificationChecksum();
			fedChecksum.setEncodedMessage(calcLicenseEncodedMessage());
			String iCode = new LicenseSecurity().encodeInstall(new Date().getTime());
			getLicenseDAO().updateIdentificationChecksum(fedChecksum, iCode);
		}
		Collection<License> res = getLicenseDAO().getAllLicenses();
		
		int idTotal = getCurrentIdentificationTotal(fedChecksum);
		int currentTotal = getCurrentLicenseTotal();
		if(idTotal == currentTotal){
			// Equal totals are not enough: validateLicenses also compares the full encoded
			// message, so the active/inactive split must match.
			validateLicenses(res,fedChecksum); //doesn't hurt to validate
		}
		else
			LicenseImpl.setLicensingValid(false);
		
		return getAllActiveLicenses(res);
	}
	
	@Override
	public Collection<Integer> getAllLicenseIds(){
		Collection<Integer> res = new HashSet<Integer>();
		
		for(License l:getAllLicenses()){
			res.add(l.getLicenseComponentId());
		}
		
		return res;
	}

	@Override
	public Collection<LicensedComponent> getAllLicensedComponents() {
		Collection<LicensedComponent> res = new HashSet<LicensedComponent>();
		
		for (License license : getAllLicenses()) {
			res.add(license.getLicensedComponent());
		}
		
		return res;
	}
	
	@Override
	public LicensedComponent getLicensedVersionComponent(){
		License l = getLicensedVersion();
		if(l == null) //there are no version licenses
			return null;
		return l.getLicensedComponent();
	}
	
	/**
	 * Returns the first unexpired version license in the collection's iteration order, or null.
	 * The collection is a HashSet, so if more than one qualifies the choice is not fixed.
	 */
	private License getLicensedVersion(){

		for (License l : getAllLicenses()) {
			if(l.isVersion()){
					if(l.isExpired())
						continue;
					return l;
			}
		}
		
		return null;
	}

	@Override
	public boolean isDELicensingExceeded(MessageProtocol protocol) {
		return isDELicensingExceeded(getDeviceEngineCategory(protocol));
	}
	
	@Override
	public void notifyLicenseRegistry(){
		this.getLicenseComponentRegistry().reload();
	}

	@Override
	public LicenseComponentRegistry getLicenseComponentRegistry() {
		// The bean is looked up by name on every call rather than cached, so callers always reach
		// the context's current registry instance.
		return (LicenseComponentRegistry)getApplicationContext().getBean(STRINGS[4]);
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

	@Override
	public Integer getNumberOfSecondsPerEvent() { 
		return this.getLicenseComponentRegistry().getIntegerValue(LicensedComponent.NUMBER_OF_SECONDS_PER_EVENT);
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	@Override
	public Integer getMaxNumberOfJavaClients() {
		return this.getLicenseComponentRegistry().getIntegerValue(LicensedComponent.NUMBER_OF_JAVA_CLIENT_CONNECTIONS);
	}
	
	private String calcLicenseEncodedMessage(){
		// Counts every stored row, not just the active ones returned by getAllLicenses.
		return calcLicenseEncodedMessage(getLicenseDAO().getAllLicenses());
	}
	
	/**
	 * Any license that is not active counts as inactive, whether or not it has expired. For
	 * example, 2 active and 1 inactive rows encode counts 2 and 1, which decode back to a total of
	 * 3. A cipher failure returns null, which never equals a stored message.
	 */
	private String calcLicenseEncodedMessage(Collection<License> licenseCol){
		String res = null;
		int activeLic = 0, expiredLic = 0;
		
		for(License inspect : licenseCol){
			if(inspect.isActive())
				activeLic++;
			else
				expiredLic++;
		}
		
		//encode the number of active and inactive licenses
		try{
			res = getMessageCipher().encode(STRINGS[8]+activeLic+STRINGS[7]+expiredLic);
		}catch(Exception e){
			// logged by the ExceptionLogging aspect
		}
		
		return res;
	}

	/**
	 * Returns null unless the DAO returns exactly one checksum row; zero or several rows are
	 * treated the same as no checksum.
	 */
	private LicenseIdentificationChecksum getLicenseIdentificationChecksum(){
		Collection<LicenseIdentificationChecksum> fedIdCol = getLicenseDAO().getLicenseIdentificationChecksum();
		LicenseIdentificationChecksum res = null;
		if(fedIdCol.size() == 1) //single element...
			res = (LicenseIdentificationChecksum) fedIdCol.toArray()[0]; 
			
		return res;
	}

	protected int getCurrentLicenseTotal(){
		return getLicenseDAO().getAllLicensesCount();
	}

	protected boolean getIdentificationChecksumFlag() {
		return getLicenseDAO().getIdentificationChecksumFlag();
	}

	/**
	 * @return -1 -- if the current total could not be calculated
	 */
	protected int getCurrentIdentificationTotal(){
		return getCurrentIdentificationTotal(getLicenseIdentificationChecksum());
	}
	
	/**
	 * @param fedIdChecksum - the checksum object that should contain the total we are after
	 * @return -1 -- if the current total could not be calculated
	 */
	protected int getCurrentIdentificationTotal(LicenseIdentificationChecksum fedIdChecksum){
		int idTotal = -1;
		if(fedIdChecksum == null)
			return -1;
		try{
			//	determine the total number of licenses from the encoded portion of the checksum.
			String res = getMessageCipher().decode(fedIdChecksum.getEncodedMessage());
			Pattern p = Pattern.compile(IDENTIFICATION_CHECKSUM_REGEX);
			Matcher m = p.matcher(res);
			if(m.matches()){
				int activeLic = Integer.parseInt(m.group(1));
				int expiredLic = Integer.parseInt(m.group(2));
				idTotal = activeLic + expiredLic;
			}
		}catch(Exception e){
			// logged by the ExceptionLogging aspect
		}

		return idTotal;
	}
	
	@Override
	public Integer getMaxDeviceEngineOfType(DeviceEngineCategoryType deviceCategoryType) {
		StringBuffer sb = new StringBuffer(STRINGS[1]);
		sb.append(deviceCategoryType.toString());
		sb.append(STRINGS[0]);
		LicensedComponent component = LicensedComponent.valueOf(sb.toString());
		return this.getLicenseComponentRegistry().getIntegerValue(component);
	}
    
	@Override
	public Integer getValidMaxDeviceEngineOfType(DeviceEngineCategoryType deviceCategoryType) {
		StringBuffer sb = new StringBuffer(STRINGS[1]);
		sb.append(deviceCategoryType.toString());
		sb.append(STRINGS[0]);
		LicensedComponent component = LicensedComponent.valueOf(sb.toString());
		return this.getLicenseComponentRegistry().getIntegerValidValue(component);
	}
	
	/**
	 * A null checksum always yields invalid. Otherwise the stored message must equal one freshly
	 * computed from the given licenses, and the result is written to the shared flag on
	 * LicenseImpl.
	 */
	protected void validateLicenses(Collection<License> res, LicenseIdentificationChecksum fedIdChecksum){
		boolean validFlag = false;
		if(fedIdChecksum != null){
			String calcMessage = calcLicenseEncodedMessage(res);
			validFlag = fedIdChecksum.getEncodedMessage().equals(calcMessage);
		}
		LicenseImpl.setLicensingValid(validFlag);
	}

	/**
	 * Look up the licensed number of active nodes for the given node type.
	 * @param nodeType
	 * @return null if there is no matching licensed component
	 */
	private Integer getActiveNumberOfLicensedNodes(NodeType nodeType) {
		String componentName = STRINGS[1] + nodeType.getShortName() + STRINGS[5];
		LicensedComponent component = null;
		try {
			component = LicensedComponent.valueOf(componentName);
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
			return null;
		}
		return this.getLicenseComponentRegistry().getIntegerValue(component);
	}
	
	/**
	 * Builds the same component name and lookup as getActiveNumberOfLicensedNodes.
	 */
	private Integer getNumberOfLicensedNodes(NodeType nodeType) {
		String componentName = STRINGS[1] + nodeType.getShortName() + STRINGS[5];
		LicensedComponent component = null;
		try {
			component = LicensedComponent.valueOf(componentName);
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
			return null;
		}
		return this.getLicenseComponentRegistry().getIntegerValue(component);
	}

	/**
	 * Compare the number of running nodes of the given type in the system against the licensed limit.
	 * A licensed limit of -1 means unlimited.
	 */
	@Override
	public boolean isActiveNodeLicensingExceeded(NodeType nodeType, long sys_id) {
		Integer count = nodeDAO.getSystemRunningNodeCount(nodeType, sys_id);
		Integer maxAllowed = getActiveNumberOfLicensedNodes(nodeType);
		if (maxAllowed == null) {
			maxAllowed = getNumberOfLicensedNodes(nodeType);
		}
		if (maxAllowed == -1) {
			return false;
		}
		else {
			if (count > maxAllowed) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	public NodeDAO getNodeDAO() {
		return nodeDAO;
	}

	public void setNodeDAO(NodeDAO nodeDAO) {
		this.nodeDAO = nodeDAO;
	}
	
	@Override
	public boolean isDELicensingExceeded(DeviceEngineCategoryType deviceCategoryType) {
		return isDELicensingExceeded(getComponentTypeArray(deviceCategoryType), deviceCategoryType);
	}
	
	@Override
	public boolean isDELicensingExceeded(ComponentType component) {
		return isDELicensingExceeded(getComponentTypeArray(component), getDeviceEngineCategoryType(component));
	}
	
	/**
	 * A null component array counts as exceeded. A null count, a null limit or -1 counts as not
	 * exceeded. With a limit of 2, three running engines exceed it.
	 */
	private boolean isDELicensingExceeded(ComponentType[] components,DeviceEngineCategoryType deviceCategoryType) {
		boolean isExceeded = false;
		
		if (components != null) {
			Integer count = getNodeComponentDAO().getSystemRunningComponentCount(components);
			Integer numCompLicenses = getValidMaxDeviceEngineOfType(deviceCategoryType);
			
			if (numCompLicenses != null && count != null && numCompLicenses != -1 && count > numCompLicenses) {
				isExceeded =  true;
			}
			
		} else {
			return isExceeded = true;
		}
		
		return isExceeded;
	}
	
	/**
	 * Voice, SIP and BES each map to their own engine type; every other category falls through to
	 * the SMTP engine.
	 */
	private ComponentType[] getComponentTypeArray(DeviceEngineCategoryType deviceCategoryType) {
		if (deviceCategoryType == DeviceEngineCategoryType.VOICE) {
			return getComponentTypeArray(ComponentType.PHONE_DEVICE_ENGINE);
		} else if (deviceCategoryType == DeviceEngineCategoryType.SIP ) {
			return getComponentTypeArray(ComponentType.SIP_DEVICE_ENGINE);
		} else if (deviceCategoryType == DeviceEngineCategoryType.BES ) {
			return getComponentTypeArray(ComponentType.BES_DEVICE_ENGINE);
		} else {
			return getComponentTypeArray(ComponentType.SMTP_DEVICE_ENGINE);
		}

	}
	
	/**
	 * Checked in the order voice, SIP, BES; a component that is none of these is treated as a text
	 * engine.
	 */
	private DeviceEngineCategoryType getDeviceEngineCategoryType(ComponentType component) {
		if (component.isVoiceEngine()) {
			return DeviceEngineCategoryType.VOICE;
		} else if (component.isSIPEngine()) {
			return DeviceEngineCategoryType.SIP;
		} else if (component.isBESEngine()) {
			return DeviceEngineCategoryType.BES;
		}
		return DeviceEngineCategoryType.TEXT;
	}
	
	/**
	 * A member of TEXT_DEVICE_ENGINES expands to the whole set, so all text engines are counted
	 * together against one text limit; any other type is counted alone.
	 */
	private ComponentType[] getComponentTypeArray(ComponentType component) {
		if (ComponentType.TEXT_DEVICE_ENGINES.contains(component)) {
			return ComponentType.TEXT_DEVICE_ENGINES.toArray(new ComponentType[ComponentType.TEXT_DEVICE_ENGINES.size()]);
		} else {
			return new ComponentType[] {component};
		}

	}
	
	private DeviceEngineCategoryType getDeviceEngineCategory(MessageProtocol protocol) {
		if (protocol.isVoice(protocol)) {
			return DeviceEngineCategoryType.VOICE;
		}
		else if (protocol.isSIP(protocol)) {
			return DeviceEngineCategoryType.SIP;
		}
		else if (protocol.isBES(protocol)) {
			return DeviceEngineCategoryType.BES;
		}
		else { 
			return DeviceEngineCategoryType.TEXT;
		}
	}
	
	/**
	 * Given a list of licenses, return those that are currently in an 'active' state.
	 * @param res The list of existing licenses.
	 */
	private Collection<License> getAllActiveLicenses(Collection<License> res){
		Collection<License> validLicenses = new HashSet<License>();
		
		for(License license : res){
			if(!license.isActive() || license.isExpired())
				continue;

			validLicenses.add(license);
		}
		
		return validLicenses;
	}
	
	public MessageCipher getMessageCipher() {
		return messageCipher;
	}

	public void setMessageCipher(MessageCipher messageCipher) {
		this.messageCipher = messageCipher;
	}
	
	@Override
	public Map<String, License> decodeLicense(InputStream is) {
		
		if (is == null) {
			throw new TelviRoInvalidLicenseException(
				logString(
						LogMessages.INVALID_INPUT,
						new Object[]{}));
		}
		
		Map<String, License> licMap = new LinkedHashMap<String, License>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		
		try {
			while ((line = br.readLine()) != null) {
				//skip commented or blank lines
				String trimmedLine = line.trim();
				if (trimmedLine.startsWith("") || "".equals(trimmedLine)) {
					continue; // commented/blank
				}
				// Applies the same length and decode checks as validateLicense.
				if (StringUtility.isEmptyString(line)||line.length() != 40) {
					throw new TelviRoInvalidLicenseException(
						logString(
							LogMessages.INVALID_LIC_FILE_1, 
							new Object[]{ line}));
				}
				LicenseComponentDecoder decoder = new LicenseComponentDecoder(); 
				License license = decoder.decode(line);
				if (license.getLicensedComponent() == null) {
					throw new TelviRoInvalidLicenseException(
						logString(
							LogMessages.INVALID_LIC_FILE_2, 
							new Object[]{ line}));
				}
				// Rejects codes already stored. A code repeated within the same file is not
				// rejected; it overwrites its earlier map entry.
				if(getLicenseDAO().licenseExists(line)) {
					throw new TelviRoInvalidLicenseException(
							logString(
								LogMessages.INVALID_LIC_FILE, 
								new Object[]{ line}));
				}
				licMap.put(line, license);
			}
		} catch (IOException e) {
			// logged by the ExceptionLogging aspect
			throw new TelviRoInvalidLicenseException(
					logString(
						LogMessages.INVALID_INPUT,
					new Object[]{}),e);
		}
		return licMap;
	}

	@Override
	public boolean requiresMultiCompanyCheck(Map<String, License> licenseMap) {
		for (String licString : ((!licenseMap.isEmpty()) ? licenseMap.keySet() : new HashSet<String>())) {
			License lic = licenseMap.get(licString);
			if (lic.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)) {
				if (lic.isUnlimited() || lic.getValue() > 1) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isMultiCompany(String licString) {
		LicenseComponentDecoder decoder = new LicenseComponentDecoder();
		License lic = decoder.decode(licString);
		if (lic.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)) {
			if (lic.isUnlimited() || lic.getValue() > 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The standard set is preferred when both components are licensed; null means no web services
	 * are licensed.
	 */
	public Set<WebServiceRequest> getLicensedWebServices() {
		Set<WebServiceRequest> licensedWebServices = null;
		LicenseComponentRegistry registry = this.getLicenseComponentRegistry();
		if (registry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_STANDARD)) {
			licensedWebServices = WebServiceRequest.STANDARD_WEB_SERVICE_REQUEST;
		}
		else if (registry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_EXTENDED)) {
			licensedWebServices = WebServiceRequest.EXTENDED_WEB_SERVICE_REQUEST;
		}
		return licensedWebServices;
	}
	
	/**
	 * Runs only under a multi-tenant license while at most one company exists, and skips a company
	 * whose quotas were set directly. It writes user, group and mobile gateway limits from the
	 * registry, with 0 for a missing license, and zero minimum inbound and outbound voice lines.
	 */
	private void adjustCompanyQuotas() {
		LicenseComponentRegistry registry = this.getLicenseComponentRegistry();
		if (registry.isMultiTenantLicense() && getOrganizationDAO().getNumberOfOrganizations() <= 1) {
			List<Organization> orgs = getOrganizationDAO().getAllOrganizations();
			Organization org = orgs.get(0);
			if (org.isSetQuotaValues()) {
				// No need to force reset quota - user already directly set values
				return;
			}
			
			Set<OrgQuota> quotas = new HashSet<OrgQuota>();
			License maxUsers = registry.getLicense(LicensedComponent.NUMBER_OF_USERS);
			quotas.add(new OrgQuota(org, QuotaType.MAX_USERS.toString(), (maxUsers == null) ? 0 : maxUsers.getValue()));
			License maxGroups = registry.getLicense(LicensedComponent.NUMBER_OF_GROUPS);
			quotas.add(new OrgQuota(org, QuotaType.MAX_GROUPS.toString(), (maxGroups == null) ? 0 : maxGroups.getValue()));
			License maxMobileGatewayUsers = registry.getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
			quotas.add(new OrgQuota(org, QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), (maxMobileGatewayUsers == null) ? 0 : maxMobileGatewayUsers.getValue()));
			quotas.add(new OrgQuota(org, QuotaType.MIN_VOICE_LINES_INBOUND.toString(), 0));
			quotas.add(new OrgQuota(org, QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), 0));
			
			getOrganizationService().saveOrUpdateOrgQuotas(org, quotas);
		}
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

	public void setAdministrativeGroupJDBCDAO(
			AdministrativeGroupDAO administrativeGroupJDBCDAO) {
		this.administrativeGroupJDBCDAO = administrativeGroupJDBCDAO;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}
	
	/** utility methods below **/
	private List<String> unmergeRootAccount(Person source) {
		List<String> nList = new ArrayList<String>(2);
		Person personDetail = getPersonService().createSuperAdministrator(source);
		personDetail.initializeWebCredential();
		String newWebLogin = generateName(source);
		personDetail.setTargetName(newWebLogin);
		personDetail.setWebLogin(newWebLogin);
		Organization o = getOrganizationService().getOrganization(source.getOrganization().getId());
		long minPassLength = o.getPasswordPolicy().getMinimumSize();
		String passwd = RandomStringUtils.random((int) minPassLength, 0, 0, true, true, null, new SecureRandom());
		personDetail.setWebPassword(passwd, true);
		personDetail.setLastName(STRINGS[2]);
		personDetail.setFirstName(STRINGS[3] + newWebLogin.substring(4));
		
		// returns the new login and password
		nList.add(0, newWebLogin);
		nList.add(1, passwd);
		getPersonService().saveOrUpdatePerson(personDetail);
		getPersonService().persistPerson(personDetail);
		getAdministrativeGroupJDBCDAO().disassembleMergedAccounts(personDetail.getId());
		
		return nList;
	}
	
	/**
	 * The counter is appended to the previous candidate rather than to the base, so if the base
	 * and base1 are taken the next try is base12, then base123.
	 */
	private String generateName(Person source) {
		String auto_str = STRINGS[6];
		String tmp = auto_str;
		int i = 1;
		while (getPersonService().checkIfWebLoginExistsForOrg(tmp, source.getOrganization().getId(), 0L)) {
			tmp = tmp + i++;
		}
		return tmp;
	}

	@Override
	public Integer getValueOfNumberOfOrgsLicense(String _licenseCode) {
		License lic = null;
		LicenseComponentDecoder decoder = new LicenseComponentDecoder();
		lic = decoder.decode(_licenseCode);
		Integer val = null;
		if (lic != null && (lic.isOfComponent(LicensedComponent.NUMBER_OF_ORGS))) {
				return (new Integer(lic.getValue()));
		}
		return val;
	}

	@Override
	public Integer getValueOfNumberOfOrgsLicense(Map<String, License> _licenseMap) {
		Integer val = null;
		for (String l : ((!_licenseMap.isEmpty()) ? _licenseMap.keySet() : new HashSet<String>())) {
			License lic = _licenseMap.get(l);
			if (lic != null && (lic.isOfComponent(LicensedComponent.NUMBER_OF_ORGS))) {
				return (new Integer(lic.getValue()));
			}
		}
		return val;
	}
	
	/**
	 * A one-character input has its single character XORed with a fixed value before decode runs;
	 * longer inputs pass through unchanged.
	 */
	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x61;
		}
		return chars;
	}
	
	// XOR each character with a repeating five-value key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 44;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
