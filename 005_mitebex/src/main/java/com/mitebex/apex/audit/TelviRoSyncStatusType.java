package com.mitebex.apex.audit;

/**
 * This enum holds the status types for the interface/synchronization/integration operations within Telviro.
 *
 */
public enum TelviRoSyncStatusType {
  SUCCESS,
  PARTIAL_FAILURE,
  FAILURE,
  WARNING,
  /**
   * The lone semicolon ends the constant list. The comma after WARNING is legal Java.
   */
  ;

}
