/*
 * Contract for a license record that ties a licensed component to an integer value, a status and
 * expiry and install dates. It offers predicates for the temporary, permanent, unlimited, expired,
 * active and version states, plus checks of a requested value against the licensed one.
 */
package com.mitebex.apex.licensing;

import java.util.Date;

public interface License
{
  /**
   * A value of -1 marks an unlimited quantity; LicenseImpl.isUnlimited compares against it.
   */
  public static final int UNLIMITED_VALUE = -1;
  public static final int ENCODED_CODE_LENGTH = 40;
  
  public long getId();
  public void setId(long newId);
  
  public LicensedComponent getLicensedComponent();
  public void setLicensedComponent(LicensedComponent licensedComponent);
  
  public int getLicenseComponentId();
  public boolean isOfComponent(final LicensedComponent component);

  /**
   * Declared to throw NumberFormatException.
   */
  public Integer getValue() throws NumberFormatException;
  public void setValue(Integer value);
  
  public Date getExpiry(); 
  public void setExpiry(Date expiry);
  
  public Date getInstallDate();
  public void setInstallDate(Date installDate);
  
  public boolean isTemporary();
  public boolean isPermanent();
  public boolean isUnlimited();
  
  public LicenseStatus getStatus();
  public void setStatus(LicenseStatus status);
  
  public boolean isExpired();
  public boolean isActive();
  public boolean isVersion();
  
  public boolean meetsOrExceedsValue(Integer value);
  public boolean allowsValue(Integer value);
}
