/*
 * Mutable License implementation. Expiry holds either an absolute date or, when its year is 1975
 * or earlier, a day count that getExpiry adds to the install date. isTemporary, isPermanent and
 * isExpired all read the resolved expiry. A static flag, false until setLicensingValid(true),
 * makes every license report expired.
 */
package com.mitebex.apex.licensing;

import com.mitebex.apex.TelviRoObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LicenseImpl extends TelviRoObject implements License
{  
	
  /**
   * Shared by all instances; while false, isExpired returns true regardless of dates.
   */
  private static boolean licensingValid = false;
  
  private long id;
  private LicensedComponent licensedComponent;
  private LicenseStatus status;
  private Integer value;
  private Date expiry;
  private Date installDate;
  
  public LicenseImpl() {}
  
  /**
   * Copies field references, so both objects share the same Date instances.
   */
  public LicenseImpl(LicenseImpl license)
  {
      id = license.id;
      licensedComponent = license.licensedComponent;
      status = license.status;
      value = license.value;
      expiry = license.expiry;
      installDate = license.installDate;
  }
  
  public long getId()
  { return id; }

  public void setId(long id)
  { this.id = id; }
  
  public LicensedComponent getLicensedComponent()
  { return licensedComponent; }
  
  public void setLicensedComponent(LicensedComponent licensedComponent)
  { this.licensedComponent = licensedComponent; }
  
  
  public int getLicenseComponentId()
  { return getLicensedComponent().getId(); }
  
  public boolean isOfComponent(final LicensedComponent component)
  { return getLicensedComponent().equals(component); }
  
  public Integer getValue()
  { return value; }

  public void setValue(Integer value)
  { this.value = value; }
  
  public boolean meetsOrExceedsValue(Integer value)
  {
    if (this.value == null || this.value.intValue() <= value.intValue())
      return true;
    
    return false;
  }
  
  /**
   * Returns false when no value is stored. An unlimited license allows any request. Otherwise a
   * request equal to UNLIMITED_VALUE or above the stored value is refused: stored 10 allows 10,
   * but not 11 or -1.
   */
  public boolean allowsValue(Integer value)
  {
	if (this.value == null) 
		return false;
	
	if (!isUnlimited() && (value.intValue() == License.UNLIMITED_VALUE || value.intValue() > this.value.intValue()))
		return false;
	
	return true;
  }
  
  public boolean isExpiryRelative()
  {
	// A null or epoch-zero expiry means no expiry, so it is never relative.
	if (expiry == null || expiry.getTime() == 0)
	  return false;
		
	// A relative expiry cannot be resolved without an install date, so the stored value is treated
	// as absolute.
	if (installDate == null) {
	  // Not yet installed.
	  return false;
	}
	
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(expiry);
	
	// Don't recalculate absolute dates - use them as is.
	return (calendar.get(Calendar.YEAR) <= 1975);
  }
  
  public Date getExpiry()
  {
	// This may be an absolute date, or the number of days to elapse after install.
	if (expiry == null || expiry.getTime() == 0)
	  return expiry;
	
	if (isExpiryRelative()) {
	  Calendar calendar = Calendar.getInstance();
		  
	  calendar.setTime(getInstallDate());
	  // The stored Date's millisecond count is used as a number of days; for example, a Date of 30
	  // ms resolves to 30 days after installation.
	  calendar.add(Calendar.DAY_OF_YEAR, (int) expiry.getTime());
		  
	  return calendar.getTime();
	}
	
	// Just an absolute date? All good then.
	return expiry;
  } 

  public void setExpiry(Date expiry)
  { this.expiry = expiry; }
  
  public Date getInstallDate()
  { return installDate; }
  
  public void setInstallDate(Date installDate)
  { this.installDate = installDate; }
  
  public boolean isTemporary()
  {
    // Temporary only when the resolved expiry lies after the epoch.
    if (getExpiry() != null && getExpiry().getTime() > 0)
      return true;
     
    return false;
  }
 
  public boolean isUnlimited()
  {
    if (getValue() != null && getValue().intValue() == UNLIMITED_VALUE)
      return true;
    
    return false;
  }
  
  public boolean isPermanent()
  {
    if (getExpiry() == null || getExpiry().getTime() == 0)
      return true;
    
    return false;
  }
  
  public LicenseStatus getStatus()
  { return status; }
  
  public void setStatus(LicenseStatus status)
  { this.status = status; }
  
  public boolean isExpired()
  {
    Date today = new Date();
    
    // Expired when licensing is globally invalid, or when a non-zero resolved expiry has passed or
    // the install date is still in the future.
    if (!isLicensingValid() 
    || getExpiry() != null && getExpiry().getTime() != 0 && (getExpiry().before(today) || getInstallDate().after(today)))
      return true;
    
    return false;
  }
  
  /**
   * Status is one of the fields listed in registerRequired.
   */
  public boolean isActive()
  { return getStatus().isActive(); }
  
  public boolean isVersion()
  { return getLicensedComponent().isVersionComponent(); }
  
  public boolean isValidator()
  { return getLicensedComponent().isVersionComponent(); }

  // ///////////////////////////////////////////////////
  // Done with simple getters and setters
  
  public List<Object> registerMyEquates()
  {
    // Uses the resolved expiry from getExpiry, not the stored raw value.
    return createEquatesList(new Object[] 
    {
      getLicensedComponent(), getStatus(), getValue(), getExpiry()
    });
  }
  
  /**
   * Component, value and status are required; the dates are optional.
   */
  public List<Object> registerRequired()
  {
    return createRequiredList(new Object[] 
    {
      getLicensedComponent(), getValue(), getStatus()
    });
  }

  /**
   * Static, so the setting affects every license in the process.
   */
  public static void setLicensingValid(boolean valid)
  { licensingValid = valid; }
  
  public static boolean isLicensingValid()
  { return licensingValid; }
}
