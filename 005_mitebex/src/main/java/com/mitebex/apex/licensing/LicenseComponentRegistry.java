package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.view.LicenseService;

import java.util.Collection;
import java.util.HashSet;

/**
 * Holds licenses in memory; nothing changes until reload replaces the whole collection.
 */
public class LicenseComponentRegistry extends TelviRoObject
{
  private Collection<License> licenses;
  private LicenseService licenseService;
	
  /**
   * Private, so other classes cannot create instances with new.
   */
  private LicenseComponentRegistry()
  {
		
  }
	
  /**
   * The license service must be set before this runs, since reload calls it straight away.
   */
  public void initialize()
  {
    reload();
  }
  
  /**
   * Replaces the collection outright, discarding any licenses added through addLicense.
   */
  public void reload()
  { setLicenses(getLicenseService().getAllLicenses()); }
  
  /**
   * Return the best choice among the potentially many matching licenses.
   * 
   * The most recently installed active, unexpired license for the component is chosen;
   * licenses without an install date are skipped.
   * 
   * @param licensedComponent
   */
  public License getLicense(LicensedComponent licensedComponent)
  {
    // Licenses without an install date are never chosen. When two install dates are equal, the one
    // met first is kept because the comparison is strictly after.
    License resultLicense = null;
    for (License license : getLicenses())
      if (!license.isExpired() && license.isActive() && license.getLicensedComponent().equals(licensedComponent))
        if (license.getInstallDate() != null) 
        {
         if (resultLicense != null)
         {
           if (resultLicense == null || license.getInstallDate().after(resultLicense.getInstallDate()))
             resultLicense = license;
         }
         else
           resultLicense = license;
        }
    return resultLicense;
  }
  
  /**
   * Unlike getIntegerValidValue, expired licenses count here. It returns null when no active
   * license matches.
   */
  public Integer getIntegerValue(LicensedComponent licensedComponent)
  {
    Integer value = null;

    // Can't use getLicense(), because we need may need to total more than one value for a single component.
    for (License license : getLicenses())
      if (license.isActive() && license.getLicensedComponent().equals(licensedComponent))
      {
        // Unlimited afterall, logic terminates here!
        Integer licenseValue = license.getValue();
        if (license.isUnlimited())
        {
          value = licenseValue;
          break;
        }
      
        // Values 5 and 10 total 15. If an unlimited license is then met, the result is -1 and the
        // running total is dropped.
        if (value == null) value = new Integer(license.getValue().intValue());
        else value = new Integer(value.intValue() + license.getValue().intValue());
      }

    return value;
  }

  /**
   * All existing valid licenses for the requested component, with multiple licenses totalled,
   * and expired licenses excluded.
   * WARNING: If used to calculate a limitation on number of resources purchased, may produce MISLEADING RESULTS.
   * If some resources are consumed from an expired license, subtracting "used" from this "total"
   * may result in a value that appears to indicate remaining quota, or a negative value (because not ALL
   * those licensed resources are valid anymore). Proceed with caution!
   */
  
  public Integer getIntegerValidValue(LicensedComponent licensedComponent)
  {
    // Since isExpired is true whenever licensing is flagged invalid, this returns null until that
    // flag is set.
    Integer value = null;

   // Can't use getLicense(), because we need may need to total more than one value for a single component.
   for (License license : getLicenses())
     if (license.isActive() && license.getLicensedComponent().equals(licensedComponent))
       if (!license.isExpired())
       {
         // Unlimited afterall, logic terminates here!
         Integer licenseValue = license.getValue();
         if (license.isUnlimited())
         {
           value = licenseValue;
           break;
         }
       
         if (value == null) value = new Integer(license.getValue().intValue());
         else value = new Integer(value.intValue() + license.getValue().intValue());
       }
   
   return value;
  }

  /**
   * One id per component; duplicates collapse because the result is a set.
   */
  public Collection<Integer> getAllLicenseIds()
  {
    Collection<Integer> licenseIds = new HashSet<Integer>();
    for (License license : getLicenses())
      licenseIds.add(license.getLicenseComponentId());
    
    return licenseIds;
  }

  /**
   * Returns the first unexpired version license found, in collection order, or null if none
   * exists.
   */
  public LicensedComponent getLicensedVersionComponent()
  {
	for (License license : getLicenses())
	{
	  if (license.getLicensedComponent().isVersionComponent() && !license.isExpired())
	    return license.getLicensedComponent();
	}      
	
	return null;
  }
  
  /**
   * Returns 0 when no unexpired version license exists.
   */
  public int getLicenseSetVersion()
  {
	for (License license : getLicenses())
	{
	  if (license.getLicensedComponent().isVersionComponent() && !license.isExpired())
	    return license.getValue();
	}
	
	return 0;
  }
  
  /**
   * Created lazily so callers never receive null from this getter.
   */
  public Collection<License> getLicenses() {
	if (licenses == null) {
	  setLicenses(new HashSet<License>());
	}
	return licenses;
  }

  public void setLicenses(Collection<License> licenses) {
	this.licenses = licenses;
  }
	
  /**
   * Only the in-memory collection changes; the next reload replaces it.
   */
  public void addLicense(License license) {
	getLicenses().add (license);
  }

  public LicenseService getLicenseService()
  { return licenseService; }
  
  public void setLicenseService(LicenseService licenseService)
  { this.licenseService = licenseService; }
  
  /**
   * True only for a non-null component whose active, unexpired licenses total more than zero.
   */
  public boolean hasLicenseComponent(LicensedComponent licensedComponent)
  {
    if (licensedComponent != null)
    {
      Integer value = getIntegerValidValue(licensedComponent);
      return (value != null && value.intValue() > 0);
    }
    
    return false;
  }
  
  /**
   * Uses the single best NUMBER_OF_ORGS license, not a total across licenses.
   */
  public boolean isMultiTenantLicense() {
	  License license = getLicense(LicensedComponent.NUMBER_OF_ORGS);
	  
	  if (license == null) {
		  return false;
	  }
	  
	  // A value of 1 gives false; 2 or more, or unlimited, gives true.
	  if (license.isUnlimited() || license.getValue().intValue() > 1) {
		  return true;
	  } else {
		  return false;
	  }
  }
 
}
