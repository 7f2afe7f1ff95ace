package com.mitebex.apex.audit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.epic.SynchronizationJobStatus;

import java.sql.Timestamp;

/**
 * All context lives in static fields shared across the whole JVM. Values stay until overwritten,
 * so one synchronization's setters change what every later call builds. Set the context before
 * calling a getter.
 */
public class SynchronizerAuditEventFactory extends TelviRoObject {

    private static String synchronizationName;
    private static Timestamp processDate;
    private static String organization;
    private static String tableName;
    private static String rowKey;
    private static String fieldName;
    private static String fieldValue;
    private static SynchronizerDirection direction;
    private static Long orgId;
    
    
    // suppress default constructor with private
    private SynchronizerAuditEventFactory() {
        
    }


    /**
     * The level decides which stored context values are copied: ORGANIZATION uses name, date and
     * organization. TABLE adds the table. ROW and JOINED_TABLE_ROW add the row key. FIELD adds
     * field name and value. A null syncLevel throws NullPointerException at the switch.
     */
    public static SynchronizerAuditEvent getAuditEvent(TelviRoSyncLevelType syncLevel, TelviRoSyncAuditEventType eventType) {
        SynchronizerAuditEvent sae = null;
        switch(syncLevel) {
            case ORGANIZATION: {
                sae = new SynchronizerOrganizationAuditEvent(getSynchronizationName(), getProcessDate(), eventType, getOrganization(), getOrgId());
            }
            break;
            case TABLE: {
                sae = new SynchronizerTableAuditEvent(getSynchronizationName(), getProcessDate(), eventType, getOrganization(), getTableName(), getOrgId());
            }
            break;
            case TABLE_SUMMARY: {
                // TABLE_SUMMARY ignores both eventType and the stored process date.
                sae = new SynchronizerTableSummaryAuditEvent(getSynchronizationName(), getTableName(), getOrganization(), getOrgId());
            }
            break;
            case ROW: {
                sae = new SynchronizerRowAuditEvent(getSynchronizationName(), getProcessDate(), eventType, getOrganization(), getTableName(), getRowKey(), getOrgId());
            }
            break;
            case JOINED_TABLE_ROW: {
                // re-use the ROW event for joined rows
                sae = new SynchronizerRowAuditEvent(getSynchronizationName(), getProcessDate(), eventType, getOrganization(), getTableName(), getRowKey(), getOrgId());
                
                // The row event is built first and then relabelled, so the event reports
                // JOINED_TABLE_ROW and not the row event's own level.
                sae.setSyncLevel(TelviRoSyncLevelType.JOINED_TABLE_ROW);
            }
            break;
            case FIELD: {
                sae = new SynchronizerFieldAuditEvent(getSynchronizationName(), getProcessDate(), eventType, getOrganization(), getTableName(), getRowKey(), getFieldName(), getFieldValue(), getOrgId());
            }
            break;
            default: {
                // use base class for any other types
                sae = new SynchronizerAuditEvent(getSynchronizationName(), eventType, getOrgId());
            }
            break;
        }// end switch
        // getDirection never returns null, so this call cannot fail. The stored value is the
        // display string "Import", "Export" or "Unknown".
        sae.setDirection(getDirection().toString());
        return sae;
    }


    /**
     * @param tbl
     * @return
     */
    public static SynchronizerTableSummaryAuditEvent getSyncTableSummaryEvent(
            String tbl) {
        // Uses the tbl argument, not the stored table name.
        SynchronizerTableSummaryAuditEvent  auditEvent = new SynchronizerTableSummaryAuditEvent(getSynchronizationName(), tbl, getOrganization(), getOrgId());
        auditEvent.setDirection(getDirection().toString());
        return auditEvent;
    }
    
    /**
     * @param jobStatus
     * @return
     */
    public static DatasyncJobDetailsAuditEvent getDatasyncJobDetailsAuditEvent(
            SynchronizationJobStatus jobStatus) {
        DatasyncJobDetailsAuditEvent  auditEvent = new DatasyncJobDetailsAuditEvent(getSynchronizationName(), jobStatus, getOrgId());
        auditEvent.setDirection(getDirection().toString());
        return auditEvent;
    }
    
    /**
     * Convenience method for getting a SynchronizerFieldAuditEvent object
     * @param eventType
     * @param fieldName
     * @param fieldValue
     * @return SynchronizerFieldAuditEvent with inherited values set
     */
    public static SynchronizerAuditEvent getFieldAuditEvent(TelviRoSyncAuditEventType eventType, String fieldName, String fieldValue) {
        // Field name and value come from the arguments, not from the stored fieldName and
        // fieldValue.
        SynchronizerAuditEvent sae = new SynchronizerFieldAuditEvent(getSynchronizationName(), getProcessDate(), eventType, 
                                                  getOrganization(), getTableName(), getRowKey(), fieldName, fieldValue, getOrgId());
        return setInheritedInfo(sae);
    }

    /**
     * Convenience method for getting a SynchronizerFieldAuditEvent object
     * @param eventType
     * @param fieldName
     * @param fieldValue
     * @param status
     * @return SynchronizerFieldAuditEvent with inherited values set
     */
    public static SynchronizerAuditEvent getFieldAuditEvent(TelviRoSyncAuditEventType eventType, String fieldName, String fieldValue, TelviRoSyncStatusType status) {
        SynchronizerAuditEvent auditEvent = getFieldAuditEvent(eventType, fieldName, fieldValue);
        // Status is applied after the field event is built. Null is allowed and makes toString
        // omit it.
        auditEvent.setStatus(status);
        return setInheritedInfo(auditEvent);
    }

    /**
     * Convenience method for getting a SynchronizerAuditEvent object for the given level
     * @param syncLevel
     * @param eventType
     * @param status
     * @return SynchronizerAuditEvent with inherited values set
     */
    public static SynchronizerAuditEvent getAuditEvent(TelviRoSyncLevelType syncLevel, TelviRoSyncAuditEventType eventType, TelviRoSyncStatusType status) {
        SynchronizerAuditEvent auditEvent = getAuditEvent(syncLevel, eventType);
        // Status is applied on top of the level-specific event built by the two-argument overload.
        auditEvent.setStatus(status);
        return setInheritedInfo(auditEvent);
    }


    /**
     * Sets the current direction on the given event.
     * @param sae
     * @return the given event
     */
    protected static SynchronizerAuditEvent setInheritedInfo(SynchronizerAuditEvent sae) {
        // Reads the direction at call time, so it reflects the latest setDirection, or UNKNOWN.
        sae.setDirection(getDirection().toString());
        return sae;
    }


    /**
     * Accessor for organization
     * @return  the organization value
     */
    public static String getOrganization() {
        return organization;
    }
    
    /** 
     * Accessor for org ID
     * @return  the org ID value
     */
    public static Long getOrgId() {
        return orgId;
    }


    /**
     * Set the organization and org ID values.
     * @param organization The organization to set.
     * @param orgId The org ID to set.
     */
    public static void setOrganization(String organization, Long orgId) {
        // Name and id are set together so the two stay in step. Setting one alone is not possible.
        SynchronizerAuditEventFactory.organization = organization;
        SynchronizerAuditEventFactory.orgId = orgId;
    }


    public static Timestamp getProcessDate() {
        return processDate;
    }

    /**
     * Used by the ORGANIZATION, TABLE, ROW, JOINED_TABLE_ROW and FIELD events. Table summary
     * events and the default case ignore it.
     */
    public static void setProcessDate(Timestamp processDate) {
        SynchronizerAuditEventFactory.processDate = processDate;
    }

    /**
     * Accessor for rowKey
     * @return  the rowKey value
     */
    public static String getRowKey() {
        return rowKey;
    }


    /**
     * Set the rowKey value.
     * @param rowKey The rowKey to set.
     */
    public static void setRowKey(String rowKey) {
        SynchronizerAuditEventFactory.rowKey = rowKey;
    }


    /**
     * Accessor for synchronizationName
     * @return  the synchronizationName value
     */
    public static String getSynchronizationName() {
        return synchronizationName;
    }


    /**
     * Set the synchronizationName value.
     * @param synchronizationName The synchronizationName to set.
     */
    public static void setSynchronizationName(String synchronizationName) {
        SynchronizerAuditEventFactory.synchronizationName = synchronizationName;
    }


    /**
     * Accessor for tableName
     * @return  the tableName value
     */
    public static String getTableName() {
        return tableName;
    }


    /**
     * Set the tableName value.
     * @param tableName The tableName to set.
     */
    public static void setTableName(String tableName) {
        SynchronizerAuditEventFactory.tableName = tableName;
    }


    /**
     * Accessor for fieldName
     * @return  the fieldName value
     */
    public static String getFieldName() {
        return fieldName;
    }


    /**
     * Set the fieldName value.
     * @param fieldName The fieldName to set.
     */
    public static void setFieldName(String fieldName) {
        SynchronizerAuditEventFactory.fieldName = fieldName;
    }


    /**
     * Accessor for fieldValue
     * @return  the fieldValue value
     */
    public static String getFieldValue() {
        return fieldValue;
    }


    /**
     * Set the fieldValue value.
     * @param fieldValue The fieldValue to set.
     */
    public static void setFieldValue(String fieldValue) {
        SynchronizerAuditEventFactory.fieldValue = fieldValue;
    }


    /**
     * Accessor for direction
     * @return  the direction value
     */
    public static SynchronizerDirection getDirection() {
        // default to unknown if a value was not set
        if( direction == null ) {
            // An unset direction is replaced by UNKNOWN and stored. After setDirection(null), the
            // next read therefore returns UNKNOWN.
            direction = SynchronizerDirection.UNKNOWN;
        }
        return direction;
    }


    /**
     * Set the direction value.
     * @param direction The direction to set.
     */
    public static void setDirection(SynchronizerDirection direction) {
        // Null is accepted and read back as UNKNOWN.
        SynchronizerAuditEventFactory.direction = direction;
    }


    /**
     * Direction of the synchronization process
     */
    public enum SynchronizerDirection {
        /**
         * The toString texts are what events store as their direction.
         * SynchronizerAuditEvent.toString compares against the UNKNOWN text ignoring case, so
         * changing these texts changes both the output and that check.
         */
        IMPORT() {
            @Override
            public String toString() {
                return "Import";
            }
        }, 
        EXPORT() {
            @Override
            public String toString() {
                return "Export";
            }
        },
        UNKNOWN() {
            @Override
            public String toString() {
                return "Unknown";
            }
        }

    }


}
