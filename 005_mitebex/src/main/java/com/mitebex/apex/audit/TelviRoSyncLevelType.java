package com.mitebex.apex.audit;

/**
 * The Synchronization Audit Level Type defines at which level the synchronization is being done
 * This can include the Synchronizer, an Organization, a Table, etc.
 *
 */
public enum TelviRoSyncLevelType {
  /**
   * Declaration order fixes the ordinal and compareTo order of these levels.
   */
  SYNCHRONIZER,
  ORGANIZATION,
  TABLE,
  ROW,
  JOINED_TABLE,
  JOINED_TABLE_ROW,
  FIELD,
  /** Details of one data-sync job (DatasyncJobDetailsAuditEvent); added last so the ordinals above stay. */
  JOB_DETAILS;
}
