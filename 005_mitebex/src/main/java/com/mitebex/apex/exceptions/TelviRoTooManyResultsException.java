package com.mitebex.apex.exceptions;

/**
 * Extends RuntimeException directly, so handlers for TelviRoRuntimeException do not catch it.
 */
public class TelviRoTooManyResultsException
  extends RuntimeException
{
  public TelviRoTooManyResultsException(String message)
  { super(message); }
}
