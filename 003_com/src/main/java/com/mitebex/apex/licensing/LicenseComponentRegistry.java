/*
 * Holds the License objects fetched from a LicenseService and answers queries over them: the
 * newest usable license for a component, summed values, active component ids and the licensed
 * edition. reload replaces the whole collection, while addLicense and removeLicense edit whichever
 * collection is current. Every query iterates getLicenses, and the version component is cached on
 * first success and reload does not reset it.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.view.LicenseService;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

public class LicenseComponentRegistry extends TelviRoObject {

	private LicensedComponent licensedVersionComponentCached;
	private Collection<License> licenses;
	private LicenseService licenseService;
	
	public static final int PRODUCT_VERSION = 5;
	
	public void initialize() {
		reload();
	}
	
	public void reload() {
		// Requires setLicenseService to have run first; the returned collection is kept by
		// reference.
		setLicenses(getLicenseService().getAllLicenses());
	}
	
	
	public License getLicense(LicensedComponent licensedComponent) {
		License resultLicense = null;
		for (License license : getLicenses()) {
			// Keeps the qualifying license with the latest install date; only a strictly later
			// date replaces the current pick, so on equal dates the first one reached stays, and
			// null comes back when none qualify.
			if(!license.isExpired()
					&& license.isActive() && !license.isDisabled()
					&& license.getLicensedComponent().equals(licensedComponent)
					&& license.getInstallDate() != null) {
				if(resultLicense != null){
					if(license.getInstallDate().after(resultLicense.getInstallDate())){
						resultLicense = license;
					}
				}else{
					resultLicense = license;
				}
			}
		}
		
		return resultLicense;
	}
	public Integer getIntegerValue(LicensedComponent licensedComponent) {
		Integer value = null;
		for (License license : getLicenses()) {
			// Sums active licenses of the component regardless of expiry or disabled state: values
			// 5 and 10 give 15, an unlimited license returns its own value as soon as it is
			// reached, and no match gives null.
			if (license.isActive() && license.getLicensedComponent().equals(licensedComponent)) {
				Integer licenseValue = license.getValue();
				//return immediately for unlimited license value
				if(license.isUnlimited()){
					return licenseValue;
				}
				if(value == null){
					value = new Integer(license.getValue());
				}
				else{
					value = new Integer(value.intValue() + license.getValue().intValue());
				}
			}
		}
		return value;
	}
	
	public Integer getIntegerValidValue(LicensedComponent licensedComponent){
		Integer value = null;
		for (License license : getLicenses()) {
			// Same summation as getIntegerValue, but expired licenses are skipped.
			if (license.isActive() && license.getLicensedComponent().equals(licensedComponent) && !license.isExpired()) {
				Integer licenseValue = license.getValue();
				//return immediately for unlimited license value
				if(license.isUnlimited()){
					return licenseValue;
				}
				if(value == null){
					value = new Integer(license.getValue());
				}
				else{
					value = new Integer(value.intValue() + license.getValue().intValue());
				}
			}
		}
		return value;
	}
	
	public Collection<Integer> getAllLicenseIds() {
		// A HashSet, so several licenses of one component contribute a single id.
		Collection<Integer> licenseIds = new HashSet<Integer>();
		for (License license : getLicenses()) {
			if(license.isActive() && !license.isExpired() && !license.isDisabled()){
				licenseIds.add(license.getLicenseComponentId());
			}
		}
		return licenseIds;
	}

	public LicensedComponent getLicensedVersionComponent() {
		if (licensedVersionComponentCached != null) {
			return licensedVersionComponentCached;
		}
		
		// Only a non-null result is cached, so without an unexpired version license every call
		// rescans; with several, the last one the iteration reaches wins.
		for (License license : getLicenses()) {
			if(license.getLicensedComponent().isVersionComponent()){
				if(!license.isExpired()){
					licensedVersionComponentCached = license.getLicensedComponent();
				}
			}
		}
		
		return licensedVersionComponentCached;
	}
	
	public License getVersionLicense(){
		for (License license : getLicenses()) {
			// Takes the first version license reached, whether expired, inactive or not.
			if(license.isVersion()){
				return license;
			}
		}
		
		return null;
	}
	
	public int getLicenseSetVersion() {
		for (License currentLicense : getLicenses()) {
			if(!currentLicense.getLicensedComponent().isVersionComponent()){
				continue;
			}
			
			if (!currentLicense.isExpired()) {
				// Returns the first unexpired version license's value, whereas
				// getLicensedVersionComponent keeps the last one reached.
				return currentLicense.getValue().intValue();
			}
		}
		return 0;
	}

	//**************  get/set methods ****************

	public Collection<License> getLicenses() {
		if(licenses == null){
			// Creating the set lazily keeps queries from failing on a null collection;
			// CopyOnWriteArraySet lets callers add or remove while another thread iterates.
			setLicenses(new CopyOnWriteArraySet<License>());
		}
		return licenses;
	}
	public void setLicenses(Collection<License> licenses) {
		this.licenses = licenses;
	}
	public void removeLicense(License license){
		getLicenses().remove(license);
	}
	public void addLicense(License license){
		getLicenses().add(license);
	}
	public LicenseService getLicenseService() {
		return licenseService;
	}
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	public boolean hasLicenseComponent(LicensedComponent licensedComponent){
		if(licensedComponent != null){
			Integer value = getIntegerValidValue(licensedComponent);
			if(value != null && value > 0){
				return true;
			}
		}

		return false;
	}

	public boolean isMultiTenantLicense() {
		// Reads the newest qualifying NUMBER_OF_ORGS license rather than a sum: value 1 gives
		// false, 3 or an unlimited license gives true.
		License license = getLicense(LicensedComponent.NUMBER_OF_ORGS);
		return  license != null 
			  && (license.isUnlimited() || (((Integer) license.getValue()) > 1));
	}
	
	/**
	 * Edition checks based on the licensed version component.
	 */
	
	public boolean isVersionPaas() {
		LicensedComponent version = getLicensedVersionComponent();
		return version != null && version.isVersionPaas();
	}
	
	public boolean isVersionSaas() {
		LicensedComponent version = getLicensedVersionComponent();
		return version != null && version.isVersionSaas();
	}
	
	public boolean isVersionPremises() {
		LicensedComponent version = getLicensedVersionComponent();
		// Premises means any version component that is neither PaaS nor SaaS; with no version
		// component all three edition checks return false.
		return version != null && !version.isVersionPaas() && !version.isVersionSaas();
	}

}
