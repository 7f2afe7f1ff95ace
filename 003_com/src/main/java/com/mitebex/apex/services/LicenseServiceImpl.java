package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.AlertDAO;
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
import com.mitebex.apex.model.devices.DeviceType;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implementation of the service interface for Licenses
 * 
 */
public class LicenseServiceImpl extends TelviRoObject implements LicenseService,
		ApplicationContextAware {
	private ApplicationContext applicationContext;
	
	private LicenseDAO licenseDAO;
	
	private AlertDAO alertDAO;
	
	private NodeComponentDAO nodeComponentDAO;
	
	private MessageCipher messageCipher; 
	
	private NodeDAO nodeDAO;
	
	private OrganizationDAO organizationDAO;
		
	private AdministrativeGroupDAO administrativeGroupJDBCDAO;
	
	private OrganizationService organizationService;
	
	private PersonService personService;

	/**
	 * Regular expression of the decoded identification checksum message
	 */
	private static final String STR_IDENTIFICATION_CHECKSUM_REGEX = "^[\\s]*ACTIVE[\\s]+([\\d]+)[\\s]+INACTIVE[\\s]+([\\d]+)[\\s]*$";
	
	
	public NodeComponentDAO getNodeComponentDAO() {
		return nodeComponentDAO;
	}

	
	public void setNodeComponentDAO(NodeComponentDAO nodeComponentDAO) {
		this.nodeComponentDAO = nodeComponentDAO;
	}


	/**
	 * Gives month name, two-digit day, year and 12-hour time with no AM/PM marker. It is used only
	 * to format the expiry shown in the expired-license message.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm");
	
	
	
	/**
	 * Update or delete the current version
	 * 
	 * @param encodedLicense
	 * @param encodedInstallDate
	 * @param isExistingLicense
	 */
	private void upgradeVersion( String encodedLicense, String encodedInstallDate, boolean isExistingLicense ){
	
		// Temporary active licenses are set inactive and then deleted before the new version is
		// stored.
		for( License item : getLicenseDAO().getAllActiveLicenses() ){
			if( item.isTemporary() ){
				item.setStatus( LicenseStatus.INACTIVE );
				getLicenseDAO().deleteLicense( item );
			}
		}
		
		// The current version row is deleted before the new one is persisted. This way only one
		// active version remains for getLicensedVersion to find.
		License currVersionLicense = getLicensedVersion();
		if( currVersionLicense != null )
			getLicenseDAO().deleteLicense( currVersionLicense );
		
		persistLicense( isExistingLicense, encodedLicense, encodedInstallDate );
		
	}
	
	/**
	 * If a license entry already exists for the license being uploaded,
	 * the upload of the new license keys will cause the old one to be
	 * deleted.
	 * 
	 * @param license
	 * @param encodedLicense
	 * @param encodedInstallDate
	 * @param isExistingLicense
	 * @return true if the new license is for a component already active
	 */
	private boolean updateLicense( License license, String encodedLicense, String encodedInstallDate, boolean isExistingLicense ){
		
		for( License item : getLicenseDAO().getAllActiveLicenses() ){
			
			// Only the first active license of the same component is handled. If its encoded
			// string is identical, nothing changes; otherwise it is deleted and the new code is
			// stored once.
			if( license.isOfComponent( item.getLicensedComponent() ) ){
			
				if( item.getEncodedLicense().equals( encodedLicense) )
					return true;
			
				getLicenseDAO().deleteLicense( item );
			
				persistLicense( isExistingLicense, encodedLicense, encodedInstallDate );
				
				return true;
			}
			
		}
		
		return false;
		
	}
	
	
	/**
	 * Add a license (or activate it if its already in the DB)
	 * @param encodedLicense
	 * @param license
	 * @param person
	 * @param encodedInstallDate
	 * @return A newly generated log on and password set; or null
	 */
	private List<String> addLicense( String encodedLicense, License license, Person person, String encodedInstallDate ) 
		throws TelviRoInvalidLicenseException {
		
		// Both totals are read before this upload writes anything. The check further down
		// therefore compares the stored checksum with the license count as it was before this
		// entry was added.
		int total = getCurrentIdentificationTotal();
		int expected = getCurrentLicenseTotal();
		
		// When this flag is set, the checksum is recalculated even if the stored totals did not
		// match the row count.
		boolean identChecksum = getIdentificationChecksumFlag();
		
		List<String> newRoot = null;
		boolean isExistingLicense = false;
		
		if (getLicenseDAO().licenseExists(encodedLicense)) {
			getLogger().debug(logString(LogMessages.EXISTING_LIC_CODE, new Object[] {encodedLicense}));
			isExistingLicense = true;
		}
		
		// A license already in the database keeps its original encoded install date; only new rows
		// get the date of this upload.
		encodedInstallDate = isExistingLicense ? getLicenseDAO().getEncodedInstallDate(encodedLicense ) : 
				encodedInstallDate;
		
		// Check if we are upgrading to a multi-company license
		// We will unmerge the root account and disable SSO for all companies
		if( license.getLicensedComponent().compareTo( LicensedComponent.NUMBER_OF_ORGS ) == 0 &&
			!license.isExpired() && (license.isUnlimited() || license.getValue().intValue() > 1 ) ){
			
			// The root account is only unmerged if it is currently merged. SSO is disabled for all
			// companies either way once a multi-company license is added.
			if( getPersonService().isMergedAccount() )
				newRoot = unmergeRootAccount( person );
			
			getOrganizationDAO().disableSSOForAllCompanies();
		}

		// If this is a version license file otherwise it is a regular license component file
		// Current version should never be null unless it is the very first license file
		if( license.isVersion() ){
			
			License currentVersion = getLicensedVersion();
		    
			// Check if the new version is less than 5 then we don't allow it 
			// for the upgrade since there is no upgrade from 3.x nor 4.x
			if( license.getValue().intValue() < 5 )
				throw new TelviRoInvalidLicenseException( logString(LogMessages.INVALID_LIC_FILE_OLDER_VERSION, new Object[] {currentVersion == null ? null : currentVersion.getValue()}));
			    		    
				
			// Make sure we are upgrading or then upgrading from NOTIFICATION to CORE
			if (currentVersion == null ||				
				currentVersion.getValue().intValue() < license.getValue().intValue() ||
				currentVersion.getLicensedComponent() != license.getLicensedComponent() ||				
				( currentVersion.getExpiry() != null && (license.getExpiry() == null || !currentVersion.getExpiry().equals(license.getExpiry()))) )
				
				
				upgradeVersion( encodedLicense, encodedInstallDate, isExistingLicense );
				
			
		} else{ 

			// Replaces the active license of the same component if there is one; otherwise the
			// entry is stored as an additional license.
			if( !updateLicense( license, encodedLicense, encodedInstallDate, isExistingLicense ) )
				persistLicense( isExistingLicense, encodedLicense, encodedInstallDate );
			
		}


		// Recalculates only when the stored checksum matched the count before this entry, or the
		// flag forces it. A mismatched checksum is otherwise left as it is.
		if ( total == expected || identChecksum ) {
		
			// Recalculate the identification checksum & update it
			// Update corresponding filed in alert generators and service endpoints
			LicenseIdentificationChecksum  identificationChecksum = getLicenseIdentificationChecksum();
			// The message is rebuilt from every license row, including the one just persisted.
			identificationChecksum.setEncodedMessage( calcLicenseEncodedMessage() );
			
			String newEncodedDate = new LicenseSecurity().encodeInstall( new Date().getTime() );
			
			getLicenseDAO().updateIdentificationChecksum( identificationChecksum, newEncodedDate );
			
			alertDAO.updateGeneratorLicenses(identificationChecksum, newEncodedDate);

		}
		
		// load licenses into the registry
		notifyLicenseRegistry();
		
		return newRoot;
	}
	
	/**
	 * @see com.mitebex.apex.services.view.LicenseService#uploadLicense(java.util.Map,
	 *      com.mitebex.apex.model.Person)
	 */
	public List<String> uploadLicense( Map<String, License> licenses, Person person ){
		
		List<String> newPerson = null;
		
		// The whole set is checked before anything is written, so an incomplete file changes
		// nothing.
		if( !isCompleteSet( licenses ) )
			throw new TelviRoInvalidLicenseException( logString( LogMessages.INVALID_LIC_FILE_INCOMPLETE, new Object[0]) );
		

		if (!licenses.isEmpty()) {
			Date installDate = new Date();
			String encodedInstallDate = new LicenseSecurity().encodeInstall(installDate.getTime());
			// Each entry is validated and then added before the next entry is looked at. An entry
			// that fails validation throws after the earlier entries in the map have been added.
			for (String key : licenses.keySet()) {
				validateLicense(key, licenses.get(key), installDate);
				
				List<String> p = addLicense(key, licenses.get(key), person, encodedInstallDate);
				
				// If several entries return credentials, the last non-null result is the one
				// returned.
				if( p != null )
					newPerson = p;
			}
			
			// set the initial company quotas if they are not set yet
			adjustCompanyQuotas();
			
			checkMobileGatewayUsers();
			
		}
		
		return newPerson;

	}

	/**
	 * True only if the map has at least one version entry and its other entries cover every member
	 * of licenseSet50 exactly once. The size check plus containsAll rejects a duplicate component
	 * standing in for a missing one. An empty map is therefore never complete.
	 */
	private boolean isCompleteSet( Map<String, License> decodedLicenses ){
		
		boolean isHasVersion = false;
		List<LicensedComponent> componentsInFile = new ArrayList<LicensedComponent>();
		
		for( License licenseInFile : decodedLicenses.values() ){
			
			if( licenseInFile.isVersion() )
				isHasVersion = true;
			else
				componentsInFile.add( licenseInFile.getLicensedComponent() );
			
		
		}
		
		if( isHasVersion && componentsInFile.size() == LicensedComponent.licenseSet50.size() && 
			componentsInFile.containsAll( LicensedComponent.licenseSet50 ))
			
				return true;
				
		return false;
		
	}
	
	private void validateLicense(String licenseCode, License decodedLicense, Date installDate) 
    throws TelviRoInvalidLicenseException {
        
        // License codes are exactly 40 characters; the same rule is applied in decodeLicense.
        if(StringUtility.isEmptyString(licenseCode) || licenseCode.length() != 40)
            throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LIC_FILE_1, new Object[] {licenseCode}));
        
        // The install date is set on a new LicenseImpl built from the decoded one, so isExpired is
        // judged against this upload's date. The cast requires the map values to be LicenseImpl.
        License license = new LicenseImpl((LicenseImpl)decodedLicense);
        license.setInstallDate(installDate);
        
        if (null == license.getLicensedComponent()) {
            throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LIC_FILE_2, new Object[] {licenseCode}));
        }
        if(license.isExpired())	{
        	Date expiry = license.getExpiry();
        	String date;
        	// A license can be expired with no expiry date; the message then receives null.
        	if (expiry == null) {
        		date = null;
        	} else {
        		date = dateFormat.format(expiry);
        	}
        	throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LIC_FILE_IS_EXPIRED, new Object[] {date}));
        }
	}
	
    /**
     * @see com.mitebex.apex.services.view.LicenseService#getAllLicenses()
     */
    public Collection<License> getAllLicenses() {
        // May rewrite the stored checksum first when the checksum flag is set.
        LicenseIdentificationChecksum identificationChecksum = updateChecksum();
        
        Collection<License> licenses = getLicenseDAO().getAllLicenses();

        // A missing or undecodable checksum gives -1, which never equals a row count, so licensing
        // is marked invalid.
        if ( getCurrentIdentificationTotal( identificationChecksum ) == getCurrentLicenseTotal() ) {
        	validateLicenses(licenses, identificationChecksum);
        } else {
            LicenseImpl.setLicensingValid( false );
        }
        
    	// Set the version internally, so that if they expired one of ours
    	// this call will inactivate it.
        setRightVersionLicense(licenses);
        
        return getAllActiveLicenses( licenses );
    }
    
    /**
     * Same checksum validation as getAllLicenses, but without the version correction. It returns
     * every row, including inactive, expired and disabled ones.
     */
    public Collection<License> getSystemLicenses() {
        LicenseIdentificationChecksum identificationChecksum = updateChecksum();
        
        Collection<License> licenses = getLicenseDAO().getAllLicenses();

        if ( getCurrentIdentificationTotal( identificationChecksum ) == getCurrentLicenseTotal() ) {
        	validateLicenses(licenses, identificationChecksum);
        } else {
            LicenseImpl.setLicensingValid( false );
        }
        
        return licenses;
    }

    /**
     * Returns the stored checksum, which is null unless exactly one checksum row exists. When the
     * flag is set, the message is re-encoded and stored with a new encoded date before returning.
     */
    private LicenseIdentificationChecksum updateChecksum() {
        LicenseIdentificationChecksum identificationChecksum = getLicenseIdentificationChecksum();

        if ( getIdentificationChecksumFlag() ) {
        	identificationChecksum = getLicenseIdentificationChecksum();
		    identificationChecksum.setEncodedMessage( calcLicenseEncodedMessage() );
		    
		    String installDate = new LicenseSecurity().encodeInstall(new Date().getTime());
		    getLicenseDAO().updateIdentificationChecksum( identificationChecksum, installDate );
			alertDAO.updateGeneratorLicenses(identificationChecksum, installDate);

        }
        return identificationChecksum;
    }
    
    @Override
    public Collection<Integer> getAllLicenseIds() {
    	Collection<Integer> licenseIds = new HashSet<Integer>();
    	
    	// Goes through getAllLicenses, so it carries the same checksum and version-status side
    	// effects.
    	for( License license : getAllLicenses() ) {
    		licenseIds.add( license.getLicenseComponentId() );
    	}
    	return licenseIds;

    }
    
    @Override
    public Collection<LicensedComponent> getAllLicensedComponents() {
    	Collection<LicensedComponent> licensedComponents = new HashSet<LicensedComponent>();
    	
    	// Also goes through getAllLicenses. Every caller of this method can rewrite the checksum
    	// and switch version licenses.
    	for ( License license : getAllLicenses() ) {
    		licensedComponents.add( license.getLicensedComponent() );
    	}
    	return licensedComponents;
    }
    
    public LicensedComponent getLicensedVersionComponent() {
    	License versionLicense = getLicensedVersion(); 
    	if (versionLicense == null) {
    		return null;
    	}
    	return versionLicense.getLicensedComponent();
    }
    
    public License setRightVersionLicense() {
    	return setRightVersionLicense(getLicenseDAO().getAllLicenses());
    }
    
    public SchedulableAPEJobs[] loadLicensedScheduledJobs() {
    	// A mutable copy is made so that jobs for unlicensed components can be removed.
    	List<SchedulableAPEJobs> jobs = new ArrayList<SchedulableAPEJobs>( Arrays.asList(SchedulableAPEJobs.getSchedulableAPEJobsValues()) );
		Collection<LicensedComponent> components = getAllLicensedComponents();
		if( !components.contains( LicensedComponent.HAS_EPIC ) ) {
			jobs.remove( SchedulableAPEJobs.PROCESS_EPIC_DATASYNC );
		}
		if( !components.contains( LicensedComponent.HAS_NOTIFICATION_BILLING ) ) {
			jobs.remove( SchedulableAPEJobs.PROCESS_BILLING );
		}
		if( !components.contains( LicensedComponent.HAS_REB ) ) {
			jobs.remove( SchedulableAPEJobs.REPORT_STATUS );
		}
		
		return jobs.toArray(new SchedulableAPEJobs[jobs.size()]);
    }
    
    public Set<WebServiceRequest> loadLicensedWebServices() {
    	Collection<LicensedComponent> allLicensedComponents = getAllLicensedComponents();
    	boolean hasWsStandardLicense = allLicensedComponents.contains( LicensedComponent.HAS_WEB_SERVICES_STANDARD );
		boolean hasWsExtendedLicense = allLicensedComponents.contains( LicensedComponent.HAS_WEB_SERVICES_EXTENDED );

		Set<WebServiceRequest> availableWS = new HashSet<WebServiceRequest>();
		// The standard set takes precedence. The extended set is used only when there is no
		// standard license.
		if( hasWsStandardLicense || (hasWsStandardLicense && hasWsExtendedLicense) ) {
			availableWS.addAll( WebServiceRequest.STANDARD_WEB_SERVICE_REQUEST ); 
		} else if( hasWsExtendedLicense ) {
			availableWS.addAll( WebServiceRequest.EXTENDED_WEB_SERVICE_REQUEST );
		}
		// The EPIC upload request is removed unless that component is licensed, whichever set was
		// chosen.
		if( !allLicensedComponents.contains( LicensedComponent.HAS_EPIC ) ) {
			availableWS.remove( WebServiceRequest.EPIC_FILE_UPLOAD );
		}
		
		return availableWS;
    }

	/**
	 * Internal use only
	 * 
	 * If one of the version licenses is active, not expired and not disabled,
	 * it is returned. Otherwise the version licenses are sorted and the first
	 * one that is neither expired nor active is activated; a currently active
	 * version license is then set to inactive.
	 * 
	 * @param licenses The list of licenses you want to check.
	 * @return License The one that should be active or null, if there isn't one.
	 */
	private License setRightVersionLicense(Collection<License> licenses) {
    	// If more than one version license qualifies, the last one in the collection is returned.
    	boolean findLicense = false;
    	License result = null;
    	
		List<License> versionLicenses = new ArrayList<License>();
		for(License license : licenses) {
			if(license.isVersion()) {
				versionLicenses.add(license);
				
				if (!license.isExpired() && license.isActive() && !license.isDisabled()) {
					findLicense = true;
					result = license;
				}
			}
		}
		
		if (!findLicense) {
			// Relies on the natural ordering of License. The first inactive, unexpired version in
			// that order becomes the candidate; the disabled flag is not checked here.
			Collections.sort(versionLicenses);
			License currentActiveLicense = null, candidateLicense = null;
			for (License license : versionLicenses) {
				if (license.isActive()) {
					currentActiveLicense = license;
				}
				if (candidateLicense == null && !license.isExpired() && !license.isActive()) {
					candidateLicense = license;
				}
			}
        
			// The reference comparison keeps a license from being deactivated and then reactivated
			// in the same pass.
			if (currentActiveLicense != null && 
				candidateLicense != null && 
				currentActiveLicense != candidateLicense) {
				// We've detected that a license was set to active when it shouldn't be.
				// So lets switch it so that a new License will be active.
				currentActiveLicense.setStatus(LicenseStatus.INACTIVE);
				getLicenseDAO().updateLicenseStatus(currentActiveLicense);
			}
			if (candidateLicense != null) {
				candidateLicense.setStatus(LicenseStatus.ACTIVE);
				getLicenseDAO().updateLicenseStatus(candidateLicense);
				result = candidateLicense;
			}
		}
		
		return result;
	}
	         
	/**
	 * Returns the version license that is active, not expired
	 * and not disabled.
	 * 
	 * @return the licensed version, or null if there is none
	 */
	private License getLicensedVersion(){
		
		// Returns the first qualifying version in DAO order, or null before any version has been
		// installed.
		for (License license : getLicenseDAO().getAllLicenses()) {
			if (license.isVersion() && !license.isExpired() && license.isActive() && !license.isDisabled())
		        return license;
		}
		
		return null;
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.LicenseService#isDELicensingExceeded(com.mitebex.apex.component.MessageProtocol)
	 */
	@Override
    public boolean isDELicensingExceeded(MessageProtocol messageProtocol) {
		return isDELicensingExceeded( getDeviceEngineCategory( messageProtocol ) );
	}


	public void notifyLicenseRegistry() {
		getLicenseComponentRegistry().reload();
	}
	
	public LicenseComponentRegistry getLicenseComponentRegistry() {
		// The registry is looked up by bean name on every call, so an application context must be
		// set before any licensing query.
		return (LicenseComponentRegistry) getApplicationContext().getBean("licenseComponentRegistry");
	}


	public LicenseDAO getLicenseDAO() {
		return licenseDAO;
	}


	public void setLicenseDAO(LicenseDAO licenseDAO) {
		this.licenseDAO = licenseDAO;
	}


	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}


	public void setApplicationContext(ApplicationContext applicationContext) {
		
		this.applicationContext = applicationContext;
	}


	public Integer getNumberOfSecondsPerEvent() {
		return getLicenseComponentRegistry().getIntegerValue(LicensedComponent.NUMBER_OF_SECONDS_PER_EVENT);
	}
    
    public OrganizationService getOrganizationService() {
        return organizationService;
    }

    public void setOrganizationService(OrganizationService orgService) {
    	this.organizationService = orgService;
    }

    
    /**
     * Calculate the license encoded message based on the total active or inactive license
     * 
     * @return String
     */
    private String calcLicenseEncodedMessage(){
    	
    	Collection<License> licenses = getLicenseDAO().getAllLicenses();
		
		return calcLicenseEncodedMessage( licenses );
    	
    	
    }
    
    /**
     * Only isActive decides the count; expired and disabled licenses still count as active if
     * their status is active. If encoding fails, null is returned and validateLicenses then
     * reports invalid.
     */
    private String calcLicenseEncodedMessage( Collection<License> licenses ){
    	
		int active = 0, inactive = 0;
		for ( License item : licenses ) {
			if( item.isActive() )
				active++;
			else
				inactive++;
		}
    	
    	try {
    		return getMessageCipher().encode("ACTIVE " + (active)
				+ " INACTIVE " + (inactive) );
    	
    	} catch (Exception e) {
			getLogger().error(e.toString(), e);					
		}
		return null;    	
    	
    }


    /**
     * @return LicenseIdentificationChecksum
     */
    private LicenseIdentificationChecksum getLicenseIdentificationChecksum() {
        // Anything other than exactly one checksum row is treated as no checksum.
        Collection<LicenseIdentificationChecksum> identChecksum = getLicenseDAO().getLicenseIdentificationChecksum();

        return (LicenseIdentificationChecksum) ( identChecksum.size() == 1 ? identChecksum.toArray()[0] :  null );
    }

    protected int getCurrentLicenseTotal() {
        return getLicenseDAO().getAllLicensesCount();
    }
	
	protected boolean getIdentificationChecksumFlag() {
		return getLicenseDAO().getIdentificationChecksumFlag();
	}
	
	protected int getCurrentIdentificationTotal() {
	    LicenseIdentificationChecksum identificationChecksum = getLicenseIdentificationChecksum();

	    return getCurrentIdentificationTotal( identificationChecksum );

	}
	
	protected int getCurrentIdentificationTotal( LicenseIdentificationChecksum identificationChecksum ) {

	    // A missing checksum, failed decoding or text that does not match the pattern all give -1.
	    if ( identificationChecksum == null ) {
	        return -1;
	    }
	    
		try {
			
			String msgResp = getMessageCipher().decode( identificationChecksum.getEncodedMessage() );
			
			Pattern pattern = Pattern.compile( STR_IDENTIFICATION_CHECKSUM_REGEX );
			Matcher matcher = pattern.matcher( msgResp );
			
			if ( matcher.matches() ) {
				String uniqueTokenA = matcher.group(1);
				String uniqueTokenI = matcher.group(2);
				
				return Integer.parseInt( uniqueTokenA ) + Integer.parseInt( uniqueTokenI );
			}
		}
		catch (Exception e) {
			getLogger().error(e.toString(), e);
		}    
	    
	    return -1;
	
	}


	@Override
	public Integer getMaxDeviceEngineOfType(
			DeviceEngineCategoryType engineType) {

		// The component name is derived from the category; for VOICE it is
		// NUMBER_OF_VOICE_ENGINES. valueOf throws IllegalArgumentException if no such constant
		// exists.
		StringBuilder licenseName = new StringBuilder( "NUMBER_OF_" );
		licenseName.append( engineType.toString() );
		licenseName.append( "_ENGINES" );
		LicensedComponent license = LicensedComponent.valueOf(licenseName.toString());
		
		return getLicenseComponentRegistry().getIntegerValue(license);
	}
	
	@Override
	public Integer getValidMaxDeviceEngineOfType(
			DeviceEngineCategoryType engineType) {

		StringBuilder licenseName = new StringBuilder( "NUMBER_OF_" );
		licenseName.append( engineType.toString() );
		licenseName.append( "_ENGINES" );
		LicensedComponent license = LicensedComponent.valueOf(licenseName.toString());
		
		// Same name derivation as above, but reads the registry's valid value, which is what the
		// exceeded checks use.
		return getLicenseComponentRegistry().getIntegerValidValue(license);
	}


	/**
	 * Marks the licensing as valid if the encoded message of the given licenses
	 * matches the identification checksum.
	 * 
	 * @param licenses
	 * @param identificationChecksum
	 */
	protected void validateLicenses(Collection<License> licenses, LicenseIdentificationChecksum identificationChecksum) {
		
		boolean valid = false;
		// Compares the encoded strings, not decoded counts. Licensing is invalid when there is no
		// checksum.
		if (identificationChecksum != null ) {
			String encodedMessage = calcLicenseEncodedMessage( licenses );
			valid = identificationChecksum.getEncodedMessage().equals( encodedMessage );
		}
		
		LicenseImpl.setLicensingValid( valid );
		
	}

	/**
	 * private method to get the licensed number of active nodes of a node type. 
	 *  Note: this implementation relies on the naming of the licensed component. 
	 *  
	 * @param nodeType
	 * @return licensed number of active nodes.
	 *         If there is no such licensed component for the NodeType, it will return null
	 * 
	 */
	private Integer getActiveNumberOfLicensedNodes(NodeType nodeType) {
		Integer result;

		// For example, a short name "X" gives NUMBER_OF_ACTIVE_X_NODES. Returns null when the enum
		// has no such constant.
		String licenseComponetName = "NUMBER_OF_ACTIVE_";
		licenseComponetName += nodeType.getShortName();
		licenseComponetName += "_NODES";

		LicensedComponent licensedComponent;
		try {
			licensedComponent = Enum.valueOf( LicensedComponent.class, licenseComponetName);
		}
		catch ( Exception e ) {

			return null;
		}

		result = getLicenseComponentRegistry().getIntegerValue(licensedComponent);

		return result;
	}

	/**
	 * private method to get the licensed number of nodes of a node type. 
	 *  Note: this implementation relies on the naming of the licensed component. 
	 *  
	 * @param nodeType
	 * @return licensed number of nodes.
	 *         If there is no such licensed component for the NodeType, it will return null
	 * 
	 */
	private Integer getNumberOfLicensedNodes(NodeType nodeType) {
		Integer result;

		// Falls back to NUMBER_OF_<short>_NODES; also null when the constant does not exist.
		String licenseComponetName = "NUMBER_OF_";
		licenseComponetName += nodeType.getShortName();
		licenseComponetName += "_NODES";

		LicensedComponent licensedComponent;
		try {
			licensedComponent = Enum.valueOf( LicensedComponent.class, licenseComponetName);
		}
		catch ( Exception e ) {

			return null;
		}

		result = getLicenseComponentRegistry().getIntegerValue(licensedComponent);

		return result;
	}

	

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.LicenseService#isActiveNodeLicensingExceeded(com.mitebex.apex.model.location.NodeType, long)
	 */
	public boolean isActiveNodeLicensingExceeded( NodeType nodeType, long nodeId ) {

		Integer numberOfRunningNodes = this.nodeDAO.getSystemRunningNodeCount( nodeType, nodeId );

		Integer activeNumber = this.getActiveNumberOfLicensedNodes( nodeType );
		// The active-node limit wins when defined; otherwise the plain node limit is used.
		Integer numberOfRunningLicense = activeNumber != null ? activeNumber : this.getNumberOfLicensedNodes( nodeType );

		if ( numberOfRunningLicense == null ) {
			return true; //applies on only invalid NodeType. No NodeType means no license exist. and shouldn't be run.
		}
		else if ( numberOfRunningLicense.intValue() == -1 ) {
			return false; // unlimited license
		}
		else {
			// Uses >=, so reaching the limit already counts as exceeded. With a limit of 3 and 3
			// running nodes, no further node may run.
			return numberOfRunningNodes.intValue() >= numberOfRunningLicense.intValue();
		}

	}



	public void setNodeDAO(NodeDAO nodeDAO) {
		this.nodeDAO = nodeDAO;
	}

	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.LicenseService#isDELicensingExceeded(com.mitebex.apex.component.DeviceEngineCategoryType)
	 */
	public boolean isDELicensingExceeded(DeviceEngineCategoryType category) {
		return isDELicensingExceeded( this.getComponentTypeArray(category), category );
	}
	

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.view.LicenseService#isDELicensingExceeded(com.mitebex.apex.component.ComponentType)
	 */
	public boolean isDELicensingExceeded(ComponentType type) {
		return isDELicensingExceeded( this.getComponentTypeArray(type), this.getDeviceEngineCategoryType(type) );
	}


	private boolean isDELicensingExceeded(ComponentType[] types, DeviceEngineCategoryType category) {
				
		if( types == null ) return true;
		
		Integer current = this.getNodeComponentDAO().getSystemRunningComponentCount( types );
		Integer max = this.getValidMaxDeviceEngineOfType(category);

		// Uses strict >, unlike the node check. A missing count or limit, or -1 (unlimited), never
		// counts as exceeded.
		return ( max != null && current != null && max != -1 && current > max );  
		
	}
	
	
	private ComponentType[] getComponentTypeArray( DeviceEngineCategoryType category ) {
		
		if( category == DeviceEngineCategoryType.VOICE) {
			return this.getComponentTypeArray( ComponentType.PHONE_DEVICE_ENGINE );
		}
		else if( category == DeviceEngineCategoryType.SIP) {
			return this.getComponentTypeArray( ComponentType.SIP_DEVICE_ENGINE );
		}
		else if( category == DeviceEngineCategoryType.BES) {
			return this.getComponentTypeArray( ComponentType.BES_DEVICE_ENGINE );
		}
		else {
			// Any category other than VOICE, SIP and BES is counted through the SMTP engine.
			return this.getComponentTypeArray( ComponentType.SMTP_DEVICE_ENGINE );
		}
		
	}
	
	private DeviceEngineCategoryType getDeviceEngineCategoryType(ComponentType type) {

		if( type.isVoiceEngine() ) {
			return DeviceEngineCategoryType.VOICE;
		}
		else if( type.isSIPEngine() ) {
			return DeviceEngineCategoryType.SIP;
		}
		else if( type.isBESEngine() ) {
			return DeviceEngineCategoryType.BES;
		}
		else {
			return DeviceEngineCategoryType.TEXT;
		}

	}
	
	private ComponentType[] getComponentTypeArray(ComponentType type) {
			
		// Text engines share one limit, so a text type expands to the whole text engine set for
		// counting.
		if( ComponentType.TEXT_DEVICE_ENGINES.contains(type) ) {
		
			return ComponentType.TEXT_DEVICE_ENGINES.toArray( new ComponentType[ComponentType.TEXT_DEVICE_ENGINES.size()] );
			
		}
		else {
			return new ComponentType[] { type };
		}
		
	}
	
	private DeviceEngineCategoryType getDeviceEngineCategory(
			MessageProtocol messageProtocol) {
		
		if( messageProtocol.isVoice( messageProtocol ) ) 	return DeviceEngineCategoryType.VOICE; 
		else if( messageProtocol.isSIP( messageProtocol ) )	return DeviceEngineCategoryType.SIP;
		else if( messageProtocol.isBES( messageProtocol ) )	return DeviceEngineCategoryType.BES;
		else 												return DeviceEngineCategoryType.TEXT;

	}
	
	
	/**
	 * Returns a collection of all the licenses that are active,
	 * not expired and not disabled from the full list provided.
	 * 
	 * @param licenses Collection<License> licenses
	 * @return Collection<License>
	 */
	private Collection<License> getAllActiveLicenses( Collection<License> licenses ) {
			// The set drops equal duplicates and keeps insertion order, and callers can iterate it
			// while it is modified.
			Collection<License> activeLicenses = new CopyOnWriteArraySet<License>();
			
			for (License license: licenses) {
				if ( license.isActive()
						&& !license.isExpired()
				        && !license.isDisabled()) {
					activeLicenses.add(license);
				}
			}
			
			return activeLicenses;
		}
	
	
	
	
	
	 public MessageCipher getMessageCipher() {
			return messageCipher;
		}

		public void setMessageCipher(MessageCipher messageCipher) {
			this.messageCipher = messageCipher;
		}


		/**
		 * Take an inputstream (containing a stream of license codes) and decodes it.
		 * 
		 * @param inputStream
		 * @return Map<String, License> where key is the encoded license and the value is the License entity
		 * @throws TelviRoInvalidLicenseException
		 */
		public Map<String, License> decodeLicense(InputStream inputStream) {
			if (inputStream == null) {
				throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_INPUT, new Object[] {}));
			}
			Map<String, License> results = new LinkedHashMap<String, License>();
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				while ((line = reader.readLine()) != null) {
				    
				    String trimmedLine = line.trim();
				    
				    // Comment lines starting with '#' and blank lines are skipped.
				    if(trimmedLine.startsWith("#") || "".equals(trimmedLine))
				        continue;
				    
				    // The length is checked on the untrimmed line, so a code with surrounding
				    // whitespace is rejected.
				    if (StringUtility.isEmptyString(line) || line.length() != 40) {
				        throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LIC_FILE_1, new Object[] {line}));
				    }
					
					License license = new LicenseComponentDecoder().decode(line);
					if (null == license.getLicensedComponent()) {
						throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_LIC_FILE_2, new Object[] {line}));
					}
					// The raw line is the key; a repeated code replaces the earlier value but
					// keeps its first position in the map.
					results.put(line, license);
				}								
			} catch (IOException ioe) {
				throw new TelviRoInvalidLicenseException(logString(LogMessages.INVALID_INPUT, new Object[] {}), ioe);
			}
			return results;
		}		
		
		/**
		 * Takes a set of licenses and figures out if it includes a multi-company license
		 * 
		 * @param licenses A Map of the decoded licenses
		 * @return boolean
		 */
		public boolean requiresMultiCompanyCheck( Map<String, License> licenses ){
			
			if( !licenses.isEmpty() ) {
				
				for (String key : licenses.keySet()) {

					License license = licenses.get(key);
					
					// Expiry is not considered here, unlike the multi-company check in addLicense.
					if( license.isOfComponent( LicensedComponent.NUMBER_OF_ORGS ) &&
						( license.isUnlimited() || license.getValue().intValue() > 1) )
						
						return true;
						

				}
			}
			
			return false;
			
		}
		
		/**
		 * Takes a set a license and figure whether it is a multi-company license
		 * 
		 * @param String licenseStr
		 * @return boolean
		 */
		public boolean isMultiCompany( String licenseStr ){
			
			License license = new LicenseComponentDecoder().decode( licenseStr );
			
			if( license.isOfComponent( LicensedComponent.NUMBER_OF_ORGS ) &&
				( license.isUnlimited() || license.getValue().intValue() > 1) )
	
				return true;
			
			else
				return false;	
			
		}

		
		/**
		 * Sets the initial quotas of the company from the licensed values
		 * when a multi-tenant license is used and the quotas are not set yet
		 */
		public void adjustCompanyQuotas() {
		    
		    // Only applies with a multi-tenant license and at most two organizations. The
		    // organization with id 2 is passed over in favour of the other one.
		    if(getLicenseComponentRegistry().isMultiTenantLicense() && getOrganizationDAO().getNumberOfOrganizations() <= 2) {
		        List<Organization> allOrganizations = getOrganizationDAO().getAllOrganizations();
		        Organization org;
                if (allOrganizations.get(0).getId() == 2L) {
                    org = allOrganizations.get(1);
                } else {
                    org = allOrganizations.get(0);
                }
                // Quotas that are already set are never overwritten.
                if(org.isSetQuotaValues()) {
                    return;
                }
		        Set<OrgQuota> quotas = new HashSet<OrgQuota>();
                License license = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_USERS);
		        // User, group and mobile gateway quotas take the licensed value, or 0 when that
		        // license is absent. Voice line minimums always start at 0.
		        quotas.add(new OrgQuota(org, QuotaType.MAX_USERS.toString(), (license == null ? 0 : license.getValue())));
                license = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_GROUPS);
                quotas.add(new OrgQuota(org, QuotaType.MAX_GROUPS.toString(), (license == null ? 0 : license.getValue())));
                license = getLicenseComponentRegistry().getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
                quotas.add(new OrgQuota(org, QuotaType.MAX_MOBILE_GATEWAY_USERS.toString(), (license == null ? 0 : license.getValue())));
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
		
		/**
		 * Unmerges the root account and generate a new root
		 * 
		 * @param Person p
		 * @return List<String> the new login name and password
		 */
		private List<String> unmergeRootAccount( Person p ){
			
			List<String> webLogin = new ArrayList<String>();
			
			Person newRoot = getPersonService().createSuperAdministrator( p );
			newRoot.initializeWebCredential();
			
	        // set a unique login name
	        String name = generateName( p );
	        
	        newRoot.setTargetName( name );
	        newRoot.setWebLogin( name );
	        
			Organization org1 = getOrganizationService().getOrganization( p.getOrganization().getId() );
			
			// The generated password length equals the minimum size of the organization's password
			// policy.
			String pwd = RandomStringUtils.randomAlphanumeric( (int)org1.getPasswordPolicy().getMinimumSize() );
			
			newRoot.setWebPassword( pwd, true );		
	
			newRoot.setLastName( "Administrator" );
	        // Strips the "root" prefix; "root1" gives "Super 1" and "root" gives "Super ".
	        newRoot.setFirstName( "Super " + name.substring( 4 ) );
	        
	        // Index 0 is the login name and index 1 is the plain password, as returned to the
	        // caller.
	        webLogin.add(0, name);
	        webLogin.add(1, pwd);
	        
			getPersonService().saveOrUpdatePerson( newRoot );
			getPersonService().persistPerson( newRoot );
					
			// Runs after the new root is persisted, because it needs the new id.
			getAdministrativeGroupJDBCDAO().disassembleMergedAccounts( newRoot.getId() );
			
			return webLogin;
			
		}
		
		/**
		 * Generate root name
		 * 
		 * @param Person p
		 * @return String
		 */
		private String generateName( Person p ){
			
	        String name = "root";
	        int i = 1;
	        
	        while( getPersonService().checkIfWebLoginExistsForOrg(name, p.getOrganization().getId(), 0L) == true) {
	            // The suffix accumulates on the name. If "root" and "root1" are both taken, the
	            // next try is "root12", then "root123".
	            name += i++;
	        }
	        
	        return name;
			
		}
		
		/**
		 * method to retrieve the value of the number of orgs license
		 * 
		 * @param String licenseCode
		 * @return Integer
		 */
		public Integer getValueOfNumberOfOrgsLicense(String licenseCode) {
				
			Integer result = null;
			
		    License license = new LicenseComponentDecoder().decode(licenseCode);
		    if ( license != null && license.isOfComponent(LicensedComponent.NUMBER_OF_ORGS)  ) {
		    	return license.getValue(); 
		    }
		    
		    return result;
		    
		}
		
		/**
		 * method to retrieve the value of the number of orgs license
		 * 
		 * @param Map<String, License> licenses
		 * @return Integer
		 */
		public Integer getValueOfNumberOfOrgsLicense( Map<String, License> licenses ) {
				
			Integer result = null;
			
		    if ( !licenses.isEmpty() ) {
				
				for (String key : licenses.keySet()) {

					License license = licenses.get(key);
					// Returns the first NUMBER_OF_ORGS entry in map order, or null when there is
					// none.
					if( license != null && license.isOfComponent( LicensedComponent.NUMBER_OF_ORGS) )
						return license.getValue();
				}
				
		    }
	    
		    return result;
		    
		}
		
		
		/** 
		 * Called after a complete license set has been uploaded.
		 * 
		 * It will disable mobile access for all users in the DB if there
		 * is no active and enabled HAS_MOBILE_GATEWAY license
		 * 
		 */
		private void checkMobileGatewayUsers() {
			
		 	Collection<License> licenses = getLicenseDAO().getAllLicenses();
		 	
		 	boolean disable = true;
		 	
		 	for ( License license : licenses ) {
				// Expiry is not checked; an active, enabled mobile gateway license is enough to
				// keep mobile access.
				if ( license.getLicensedComponent().compareTo( LicensedComponent.HAS_MOBILE_GATEWAY ) == 0 &&
					 license.isActive() && !license.isDisabled() ) {
					
					disable = false;
					
					break;
				}
		 	}
			
		 	if ( disable ) {
		 		
		 		getPersonService().disableMobileAccessForAllPersons();
		 		
		 	}
			
		}
		
		private void persistLicense( boolean isExistingLicense, String encodedLicense, String encodedInstallDate ){
			
			// An existing row is reactivated and keeps its stored data; otherwise a new row is
			// saved with the given install date.
			if (isExistingLicense) 
				getLicenseDAO().setLicenseToActive( encodedLicense );
			else
				getLicenseDAO().saveNewLicense( encodedLicense, encodedInstallDate );
		}


		@Override
		public Collection<MessageProtocol> getLicensedProtocols() {
			
			MessageProtocol[] protocols = MessageProtocol.DISPLAYABLE_PROTOCOLS;
			
			if ( !getAllLicensedComponents().contains( LicensedComponent.HAS_APPLE_PUSH )) {
				
				Collection<MessageProtocol> filteredProtocols = new ArrayList<MessageProtocol>();
				for ( MessageProtocol p : protocols ) {
					if ( p == MessageProtocol.APPLEPUSH) {
						continue;
					}
					filteredProtocols.add(p);
				}
				return filteredProtocols;
			}
			// The list returned here is a fixed-size view of the shared array.
			return Arrays.asList(protocols);
		}

		@Override
		public Collection<DeviceType> getLicensedDeviceTypesInOrg(Organization organization) {
			
			// Voice is licensed unless the active version component is an express version.
			boolean hasVoiceLicense = !this.getLicensedVersionComponent().isVersionExpress();
			boolean hasApplePush = getAllLicensedComponents().contains( LicensedComponent.HAS_APPLE_PUSH );
			
			if ( hasVoiceLicense && hasApplePush ) {
				// With both licenses, the organization's own collection is returned without
				// copying.
				return organization.getValidDeviceTypes();
			}
			
			// The sorted copy lets unlicensed types be removed without touching the organization's
			// collection.
			Set <DeviceType> deviceTypes = new TreeSet<DeviceType>(organization.getValidDeviceTypes());
			Iterator<DeviceType> iter = deviceTypes.iterator();
			while ( iter.hasNext() ) {
				DeviceType dt = iter.next();
				if ( !hasVoiceLicense && (dt == DeviceType.VOICE)) {
					iter.remove();
				}
				else if (!hasApplePush && ( dt == DeviceType.APPLE_PUSH)) {
					iter.remove();
				}
			}
			return deviceTypes;
		}

		@Override
		public Collection<DeviceType> getLicensedDeviceTypes(Collection<DeviceType> deviceTypes) {
			Collection<DeviceType> filteredTypes = new ArrayList<DeviceType>(deviceTypes);
			
			if ( !getAllLicensedComponents().contains( LicensedComponent.HAS_APPLE_PUSH )) {
				// remove on a list deletes only the first APPLE_PUSH entry.
				filteredTypes.remove(DeviceType.APPLE_PUSH);
			}
			
			return filteredTypes;
		}
		
		@Override
		public Collection<ComponentType> getLicensedNodeComponents(
				Collection<ComponentType> nodeComponents) {
			Collection<ComponentType> filteredComponents = new ArrayList<ComponentType>(nodeComponents);
			
			if ( !getAllLicensedComponents().contains( LicensedComponent.HAS_APPLE_PUSH )) {
				filteredComponents.remove(ComponentType.APPLE_PUSH_DEVICE_ENGINE);
			}
			
			return filteredComponents;
		}

        public void setAlertDAO(AlertDAO alertDAO) {
            this.alertDAO = alertDAO;
        }
        
        
	
}
