package com.mitebex.apex.audit;

/**
 * These are the different audit event types for synchronization. Objects can have different audit events associated with them.
 *
 */
public enum TelviRoSyncAuditEventType {

  /**
   * Declaration order fixes each constant's ordinal and compareTo order. Inserting a constant in
   * the middle shifts all later ordinals.
   */
  START,
  COMPLETE,
  SYSTEM_FAILED_TO_START,
  SYSTEM_START,
  SYSTEM_COMPLETE,
  TOO_MANY_ERRORS,

  // File events
  FILE,

  FAILED_TO_LOAD_CONFIG_FILE,
  FAILED_TO_BUILD_CONTEXT_FILE,
  EMPTY_CONFIG,
  INVALID_CONFIG,
  NO_SYNC_TABLES,
  FAIL_TO_LOAD_SYNC_USER,
  NO_EXTERNAL_KEY,
  NO_OWNER_KEY,
  BAD_ACTION,
  REMOVE_MISSING_RECORD,

  // Object events
  BAD_OBJECT_TYPE,
  SAVE_FAILED,
  CANNOT_REMOVE_OBJECT,

  // Field events
  NOT_FOUND,
  FIELD_ERROR,
  NO_PROPERTY,
  INVALID_VALUE,
  NO_IS_NEW,
  INACTIVE_PERSON,
  INSTANTIATE_COLLECTION_FIELD_FAILED,
  SPECIFIED_USER_HAS_NO_PERMISSION_TO_BE_SUPERVISOR,
  EMPTY_LIST_TOKEN_USED,
  MISSING_REQUIRED,

  STAGING_DB_DEFINED,

  /**
   * The trailing comma is legal, so new constants can be appended without editing this line.
   */
  TELVIRO_DB_DEFINED,

  /** An existing group was not updated because its type does not allow it (row level). */
  CANNOT_UPDATE_GROUP_INVALID_TYPE,

}
