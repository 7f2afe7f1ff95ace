package com.mitebex.apex.exceptions;

import com.mitebex.apex.licensing.LicensedComponent;

/**
 * @see Exception
 * The TelviRoLicenseViolatedException enables an exception for a violated license,
 * optionally naming the licensed component concerned.
 *
 */
public class TelviRoLicenseViolatedException 
  extends TelviRoRuntimeException {
  private static final long serialVersionUID = -6057210112700613760L;
  /**
   * Null unless set through the two-argument constructor or setComponent, so callers must allow
   * for a missing component.
   */
  private LicensedComponent component;

  public TelviRoLicenseViolatedException() {
    super();
  }

  public TelviRoLicenseViolatedException(String message) {
    super(message);
  }
  
  public TelviRoLicenseViolatedException(String message, 
    LicensedComponent component) {
      
    super(message);
    setComponent(component);
  }

  public LicensedComponent getComponent() {
    return component;
  }

  public void setComponent(LicensedComponent component) {
    this.component = component;
  }

  /** 
   * @see java.lang.Throwable#getMessage()
   */
  public String getMessage() {
    return super.getRawMessage();
  }
  
}
