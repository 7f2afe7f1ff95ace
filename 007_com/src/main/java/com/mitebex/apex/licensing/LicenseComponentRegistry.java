/*
 * In-memory cache of License objects loaded from LicenseService that answers which component
 * grants are in force. initialize or reload must run after the service is set, and each run
 * replaces the whole collection. Until then getLicenses lazily supplies an empty set, so queries
 * find nothing. Each query scans the collection, filtering on status, expiry and component, and
 * either picks one license or sums values.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.view.LicenseService;

import java.util.Collection;
import java.util.HashSet;

public class LicenseComponentRegistry extends TelviRoObject {
	private LicenseService licenseService;
	private Collection<License> licenses;

	@SuppressWarnings("unused")
	private LicenseComponentRegistry() {
		super();
	}
	
	public void initialize() {
		reload();
	}

	public void reload() {
		setLicenses(getLicenseService().getAllLicenses());
	}

	/**
	 * Among active, unexpired licenses of the component that have an install date, keeps the one
	 * installed latest; on equal install dates the first one met wins, because after is strict.
	 * Returns null if none match.
	 */
	public License getLicense(LicensedComponent component) {
		License remLicense = null;

		for (License license : getLicenses()) {
			if (!license.isExpired() && license.isActive()
					&& license.getLicensedComponent().equals(component)&&
					license.getInstallDate()!=null) {
					if (remLicense == null)
						remLicense = license;
					else
						if (license.getInstallDate().after(remLicense.getInstallDate()))
							remLicense = license;
			}
		}

		return remLicense;
	}

	/**
	 * Sums the values of active licenses for the component, expired ones included; the first
	 * unlimited license met replaces the sum with its own value and ends the scan. Example: values
	 * 5 then 10 give 15; 5 then an unlimited license give the unlimited value. Returns null when
	 * nothing matches.
	 */
	public Integer getIntegerValue(LicensedComponent component) {
		Integer value = null;
		for (License license : getLicenses()) {
			if (license.isActive()
					&& license.getLicensedComponent().equals(component)) {
				Integer licenseValue = license.getValue();
				
				if (license.isUnlimited()) {
					value =  licenseValue;
					break;
				}
				
				if (value == null)
					value = new Integer(license.getValue());
				else
					value = new Integer(value + license.getValue());
			}
		}
		return value;
	}


	/**
	 * Same summing as getIntegerValue, but expired licenses are skipped.
	 */
	public Integer getIntegerValidValue(LicensedComponent component) {
		Integer value = null;
		for (License license : getLicenses()) {
			if (license.isActive()
					&& license.getLicensedComponent().equals(component) && ! license.isExpired()) {
				Integer licenseValue = license.getValue();
				
				if (license.isUnlimited()) {
					value =  licenseValue;
					break;
				}
				
				if (value == null)
					value = new Integer(license.getValue());
				else
					value = new Integer(value + license.getValue());
			}
		}
		return value;
	}
	
	/**
	 * get all unique ids installed licenses are for
	 */
	public Collection<Integer> getAllLicenseIds() {
		Collection<Integer> results = new HashSet<Integer>();
		for (License license : getLicenses()) {
			results.add(Integer.valueOf(license.getLicenseComponentId()));
		}
		return results;
	}
	/**
	 * Returns the component of the first unexpired version license in the collection's iteration
	 * order, or null; when several qualify, that order decides.
	 */
	public LicensedComponent getLicensedVersionComponent() {
		for (License license : getLicenses()) {
			LicensedComponent licensedComponent = license.getLicensedComponent();
			if (licensedComponent.isVersionComponent() && !license.isExpired()) {
				return licensedComponent;
			}
		}
		return null;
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

	/**
	 * Value of the first unexpired version license, found the same way as in
	 * getLicensedVersionComponent, or 0 if there is none.
	 */
	public int getLicenseSetVersion() {
		for (License license : getLicenses()) {
			LicensedComponent licensedComponent = license.getLicensedComponent();
			if (licensedComponent.isVersionComponent() && !license.isExpired()) {
				return license.getValue();
			}
		}
		return 0;
	}

	public Collection<License> getLicenses() {
		if (licenses == null) {
			setLicenses(new HashSet<License>()); 
		}
		return licenses;
	}

	public void setLicenses(Collection<License> licenses) {
		this.licenses = licenses;
	}

	public void addLicense(License license) {
		getLicenses().add(license);
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	/**
	 * True only when the unexpired, active licenses of the component sum to more than zero; a null
	 * component gives false.
	 */
	public boolean hasLicenseComponent(LicensedComponent component) {
		boolean result = false;
		
		// Validate that we have a licensed component
		if(component != null) {			
			Integer value = getIntegerValidValue(component);	
			result = value != null && value.intValue() > 0 ? true : false;
		}		
		
		return result;
	}
	
	/**
	 * Judged from the single newest qualifying NUMBER_OF_ORGS license: multi-tenant when it is
	 * unlimited or allows more than one.
	 */
	public boolean isMultiTenantLicense() {
		License license = getLicense(LicensedComponent.NUMBER_OF_ORGS);
		if (license!=null && (license.isUnlimited()|| (license.getValue()>1))){
			return true;
		} else 
			return false;
	}
}
