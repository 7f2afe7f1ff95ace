/*
 * Unchecked exception for invalid licensing. Every constructor passes its arguments straight to
 * TelviRoRuntimeException.
 */
package com.mitebex.apex.exceptions;

/**
 * @see Exception
 * The TelviRoInvalidLicenseException enables an exception for invalid licensing.
 *
 */
public class TelviRoInvalidLicenseException 
  extends TelviRoRuntimeException {
  private static final long serialVersionUID = 1111760658532022261L;

  public TelviRoInvalidLicenseException() {
    super();
  }
  
  public TelviRoInvalidLicenseException(String msg) {
    super(msg);
  }
  
  public TelviRoInvalidLicenseException(Throwable wrappedException) {
    super(wrappedException);
  }
  
  public TelviRoInvalidLicenseException(String msg, 
    Throwable wrappedException) {
    super(msg, wrappedException);
  }
    
  /**
   * Returns getRawMessage from the superclass instead of the inherited getMessage.
   */
  public String getMessage() {
   return super.getRawMessage();
  }
}
