package com.mitebex.apex.exceptions;

/**
 * The TelviRoNonUniqueException is used when a unique value
 * is expected but multiple results are found.  An alternate result
 * may be used (such as default criteria) if it is available.
 *
 */
public class TelviRoNonUniqueException 
  extends TelviRoRuntimeException {
  private static final long serialVersionUID = -597114933348024868L;

  /**
   * There is no no-argument constructor, so a message or a wrapped cause is always required.
   */
  public TelviRoNonUniqueException(String msg) {
    super(msg);
  }
  
  public TelviRoNonUniqueException(Throwable wrappedException) {
    super(wrappedException);
  }
  
  public TelviRoNonUniqueException(String msg, 
    Throwable wrappedException) {
    super(msg, wrappedException);
  }
    
  /**
   * Returns the raw message rather than the base class's getMessage result.
   */
  public String getMessage() {
   return super.getRawMessage();
  }
}
