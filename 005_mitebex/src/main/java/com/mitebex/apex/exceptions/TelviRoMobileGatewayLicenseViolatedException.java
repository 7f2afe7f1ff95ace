package com.mitebex.apex.exceptions;

import com.mitebex.apex.licensing.LicensedComponent;

/**
 * This is not a subtype of TelviRoLicenseViolatedException; both extend
 * TelviRoRuntimeException, so a handler for one does not catch the other.
 */
public class TelviRoMobileGatewayLicenseViolatedException extends
		TelviRoRuntimeException {
	
	private static final long serialVersionUID = -4565611831118696702L;
	private LicensedComponent component;
	
	public TelviRoMobileGatewayLicenseViolatedException() {
	    super();
	  }

	  public TelviRoMobileGatewayLicenseViolatedException(String message) {
	    super(message);
	  }
	  
	  public TelviRoMobileGatewayLicenseViolatedException(String message, 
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
