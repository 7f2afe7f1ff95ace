package com.mitebex.apex.audit;

import com.mitebex.apex.TelviRoObject;

import java.sql.Timestamp;

/**
 * SynchronizerAuditEventFactory is the main factory used for invoking Synchronizer
 * audit events as they are occurring.
 * 
 * All the methods are static and the constructor is private, so the class is not instantiated.
 * 
 * The audit-related fields are set as the synchronization process goes from Synchronizer,
 * Organization, Table, Row, down to Field-level. At lower levels of the synchronization 
 * hierarchy, some fields are retained from above levels, while additional fields are added.  
 * As the event happens, this factory will be used for generating the audit event.
 */
public class SynchronizerAuditEventFactory extends TelviRoObject 
{
    
    /**
     * Synchronization name.
     */
    private static String synchronizationName;
    
    /**
     *  Processing date.
     */
    private static Timestamp processDate;
    
    /**
     * Organization name in TelviRo.
     */
    private static String organization;
    
    /**
     * Table name in TelviRo.
     */
    private static String tableName;
    
    /**
     * Row key in TelviRo.
     */
    private static String rowKey;
    
    /**
     * Field name in TelviRo.
     */
    private static String fieldName;
    
    /**
     * Field value for the given field name in TelviRo.
     */
    private static String fieldValue;
    
    /**
     * Whether synchronization is import or export.
     */
    private static SynchronizerDirection direction;
    
    /**
     *  Direction constants
     */
    public enum SynchronizerDirection 
    {
    	/**
    	 * These toString values are what events store as their direction.
    	 * SynchronizerAuditEvent.toString hides a direction equal to "Unknown" ignoring case, so
    	 * changing this text changes both the output and that check.
    	 */
    	IMPORT
        {
          @Override
          public String toString()
          {
            return "Import";
          }
        },
        
        EXPORT
        {
          @Override
          public String toString()
          {
            return "Export";
          }
        },
        
        UNKNOWN
        {
          @Override
          public String toString()
          {
            return "Unknown";
          }
        }
    };
    
    /**
     * Enforcing private constructor to prevent instantiations.
     */
    private SynchronizerAuditEventFactory()
    {
        // Enforcing static class.
    }
    
    /**
     * Audit event for the given sync level.
     * 
     * @param syncLevel     the syncLevel type for this event.
     * @param eventType     the Synchronization Audit Event Type for this event.
     * @return              an SynchronizerAuditEvent object to be audited.
     */
    public static SynchronizerAuditEvent getAuditEvent( TelviRoSyncLevelType syncLevel, TelviRoSyncAuditEventType eventType )
    {
        SynchronizerAuditEvent sae = null;
          
        // Switching on a null syncLevel throws NullPointerException.
        switch (syncLevel)
        {
            // Each context value is read from the static fields at call time, so callers must set
            // them for the current level first; values from an earlier organization, table or row
            // carry over until replaced.
            case ORGANIZATION:
            	
                sae = new SynchronizerOrganizationAuditEvent( getSynchronizationName(), getProcessDate(),
                        eventType, getOrganization() );
                break;
                
            case TABLE:
            	
                sae = new SynchronizerTableAuditEvent( getSynchronizationName(), getProcessDate(),
                        eventType, getOrganization(), getTableName() );
                break;
                
            case ROW:
            	
                sae = new SynchronizerRowAuditEvent( getSynchronizationName(), getProcessDate(),
                        eventType, getOrganization(), getTableName(), getRowKey() );
                break;
                
            // Built exactly like ROW, then relabelled so the event reports JOINED_TABLE_ROW
            // whatever level the row constructor set.
            case JOINED_TABLE_ROW:
            	
                sae = new SynchronizerRowAuditEvent( getSynchronizationName(), getProcessDate(),
                        eventType, getOrganization(), getTableName(), getRowKey() );
                sae.setSyncLevel( TelviRoSyncLevelType.JOINED_TABLE_ROW );
                break;
                
            // This path reads the field name and value from the static fields, unlike
            // getFieldAuditEvent, which takes them as arguments.
            case FIELD:
            	
                sae = new SynchronizerFieldAuditEvent( getSynchronizationName(), getProcessDate(),
                        eventType, getOrganization(), getTableName(), getRowKey(), getFieldName(), getFieldValue() );
                break;
                
            // Any other level, SYNCHRONIZER included, gets a plain event with only the name and
            // type; process date and context are dropped, and the level reads SYNCHRONIZER.
            default:
            	
                sae = new SynchronizerAuditEvent( getSynchronizationName(), eventType );
        }
        
        // Set the sync direction 
        sae.setDirection( getDirection().toString() );
        
        return sae;
    }

    /**
     * Field-level audit event.
     * 
     * @param eventType    the Synchronization Audit Event Type for this event.
     * @param fieldName    the string name of the field.
     * @param fieldValue   the string value of the field.
     * @return             an SynchronizerFieldAuditEvent object for Field audit event.
     */
    public static SynchronizerAuditEvent getFieldAuditEvent( TelviRoSyncAuditEventType eventType, String fieldName, String fieldValue )
    {
        
        // The given field name and value are used; the static fieldName and fieldValue are left
        // untouched.
        SynchronizerAuditEvent sae = new SynchronizerFieldAuditEvent( getSynchronizationName(), getProcessDate(),
                        eventType, getOrganization(), getTableName(), getRowKey(), fieldName, fieldValue );
        
        //Set the sync direction
        return setInheritedInfo(sae);
        
    }
    
    /** 
     * Field-level audit event. 
     * 
     * @param eventType    the Synchronization Audit Event Type for this event.
     * @param fieldName    the string name of the field.
     * @param fieldValue   the string value of the field.
     * @param status       the sync status type for this event.
     * @return             an SynchronizerFieldAuditEvent object for Field audit event.
     */
    public static SynchronizerAuditEvent getFieldAuditEvent( TelviRoSyncAuditEventType eventType, String fieldName,
                                                            String fieldValue, TelviRoSyncStatusType status )
    {
        SynchronizerAuditEvent sae = getFieldAuditEvent(eventType, fieldName, fieldValue );
        // Status is applied after the field event is built; the overload has already set the
        // direction.
        sae.setStatus(status);
        
        //Set the sync direction
        return setInheritedInfo(sae);
    }
    
    /**
     * Audit event for the given sync level, with a status.
     * 
     * @param syncLevel     the syncLevel type for this event.
     * @param eventType     the Synchronization Audit Event Type for this event.
     * @param status        the sync status type for this event.
     * @return              an SynchronizerAuditEvent for corresponding syncLevel.
     */
    public static SynchronizerAuditEvent getAuditEvent( TelviRoSyncLevelType syncLevel, 
                                                        TelviRoSyncAuditEventType eventType, TelviRoSyncStatusType status) 
    {
       
        SynchronizerAuditEvent auditEvent = getAuditEvent ( syncLevel, eventType );
        // A null status is stored as given and simply omitted from toString.
        auditEvent.setStatus ( status );
        
        //Set the sync direction
        return setInheritedInfo(auditEvent);
    }
    
    /**
     * Sets info that is consistent across all events: the direction. 
     * 
     * @param sae   SynchronizerAuditEvent to paint.
     * @return      SynchronizerAuditEvent with the value of Direction set.
     */
    protected static SynchronizerAuditEvent setInheritedInfo(SynchronizerAuditEvent sae)
    {
        // getDirection never returns null, so this always stores "Import", "Export" or "Unknown".
        sae.setDirection( getDirection().toString() );
        return sae;
    }
    
    /**
     * Gets the organization.
     * 
     * @return String (static)
     */
    public static String getOrganization() {
        return organization;
    }

    /**
     * Sets the organization.
     * 
     * @param organization the new organization (static)
     */
    public static void setOrganization(String organization) {
        // All context lives in unsynchronized static fields, so every caller in the class loader
        // shares one set, and concurrent synchronizations overwrite each other's values.
        SynchronizerAuditEventFactory.organization = organization;
    }

    /**
     * Gets the processDate.
     * 
     * @return Timestamp (static)
     */
    public static Timestamp getProcessDate() {
        return processDate;
    }

    /**
     * Sets the processDate.
     * 
     * @param processDate the new processDate (static)
     */
    public static void setProcessDate(Timestamp processDate) {
        SynchronizerAuditEventFactory.processDate = processDate;
    }

    /**
     * Gets the rowKey.
     * 
     * @return String (static)
     */
    public static String getRowKey() {
        return rowKey;
    }

    /**
     * Sets the rowKey.
     * 
     * @param rowKey the new rowKey (static)
     */
    public static void setRowKey(String rowKey) {
        SynchronizerAuditEventFactory.rowKey = rowKey;
    }

    /**
     * Gets the synchronizationName.
     * 
     * @return String (static)
     */
    public static String getSynchronizationName() {
        return synchronizationName;
    }

    /**
     * Sets the synchronizationName.
     * 
     * @param synchronizationName the new synchronizationName (static)
     */
    public static void setSynchronizationName(String synchronizationName) {
        SynchronizerAuditEventFactory.synchronizationName = synchronizationName;
    }
    
    /**
     * Gets the tableName.
     * 
     * @return String (static)
     */
    public static String getTableName() {
        return tableName;
    }

    /**
     * Sets the tableName.
     * 
     * @param tableName the new tableName (static)
     */
    public static void setTableName(String tableName) {
        SynchronizerAuditEventFactory.tableName = tableName;
    }
    
    /**
     * Gets value of the fieldName.
     * 
     * @return String (static)
     */
    public static String getFieldName() {
    	return fieldName;
    }
    
    /**
     * sets fieldName.
     * 
     * @param name The fieldName to be set.
     */
    public static void setFieldName(String name) {
    	fieldName = name;
    }
    
    /**
     * Gets the value of the fieldValue.
     * 
     * @return String (static)
     */
    public static String getFieldValue() {
    	return fieldValue;
    }
    
    /**
     * Sets the fieldValue.
     * 
     * @param value the new fieldValue (static)
     */
    public static void setFieldValue(String value) {
    	fieldValue = value;
    }
    
    /**
     * Gets the direction, defaulting to UNKNOWN when none is set.
     * 
     * @return SynchronizerDirection (static)
     */
    public static SynchronizerDirection getDirection() 
    {
        // The default is written back, so after the first read the field holds UNKNOWN until
        // setDirection is called; setDirection(null) brings the default back on the next read.
        if( direction == null )
        {
        	direction = SynchronizerDirection.UNKNOWN;
        }
        return direction;
    }

    /** 
     * Sets the direction
     * @param dir the new direction (static)
     */
    public static void setDirection( SynchronizerDirection dir)
    {
    	direction = dir;
    }
}
