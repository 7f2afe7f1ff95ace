package com.mitebex.apex.exceptions;

/**
 * @see TelviRoRuntimeException
 * The TelviRoNotFoundException is used when an object is not found.
 * It can be used to distinguish between an error condition missing an object incorrectly
 * and a response to a specific set of criteria to find an object
 *
 */
public class TelviRoNotFoundException 
  extends TelviRoRuntimeException {
  private static final long serialVersionUID = 3544671776207288112L;
  
  /**
   * getMessage is not overridden here, unlike most sibling exceptions, so the base class's message
   * handling applies.
   */
  public TelviRoNotFoundException() {
    super();
  }
  
  public TelviRoNotFoundException(String msg) {
    super(msg);
  }
  
  public TelviRoNotFoundException(Throwable wrappedException) {
    super(wrappedException);
  }
  
  public TelviRoNotFoundException(String msg, 
    Throwable wrappedException) {
    super(msg, wrappedException);
  }
}
