/*
 * Unchecked exception that keeps the caller's message and the underlying cause, so callers need
 * not declare it.
 */
package com.quabelor.userupload;

/**
 * The upload directory of a customer id could not be created.
 */
public class CustomerIdDirectoryException extends RuntimeException {

  private static final long serialVersionUID = 2906339372633575862L;

  public CustomerIdDirectoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
