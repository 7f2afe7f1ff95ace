package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventImpl;
import com.mitebex.foundation.audit.AuditEventType;
import com.mitebex.foundation.utility.StringUtility;

/**
 * SynchronizerAuditEvent is used to denote information for all types of synchronizations Level of 
 * activity: SYNCHRONIZER, ORGANIZATION, TABLE, ROW or FIELD.
 */
public class SynchronizerAuditEvent extends AuditEventImpl 
{

    /**
     * The synchronization name of the event.
     */
    private String synchronizationName;
   
    /**
     * TelviRo Audit Event Type which handles the description of what type of event.
     */
    private TelviRoSyncAuditEventType syncAuditEventType;
    
    /**
     * Status of the synchronization.
     */
    private TelviRoSyncStatusType status;
    
    /**
     * Holds the configuration file name.
     */
    private String configFile;
    
    /**
     * Generalizes which level of synchronization has occurred. The values for this
     * property are as follows: SYNCHRONIZER, ORGANIZATION, TABLE, ROW or FIELD.
     */
    private TelviRoSyncLevelType syncLevel;
    
    
    /**
     * The synchronization audit event message.
     */
    private String auditMessage;
  
    /**
     * The direction of the synchronization audit event.
     */
    private String direction;
    
    /**
     * Protected constructor method to prevent base
     * object instantiations of this class.
     */
    protected SynchronizerAuditEvent() {
        // Every sync event has the SYNCHRONIZATION base type and starts at SYNCHRONIZER level;
        // only subclasses or same-package code can change the level, because its setter is
        // protected.
        super(AuditEventType.SYNCHRONIZATION);
        setSyncLevel(TelviRoSyncLevelType.SYNCHRONIZER);
    }
   
    
    /**
     * Constructor.
     * 
     * @param synchronizationName  The string name of the synchronizer.
     * @param syncAuditEventType   The synchronization audit event type.
     */
    public SynchronizerAuditEvent(String synchronizationName, TelviRoSyncAuditEventType syncAuditEventType) {
        // this() must run first so the base type and default level are in place before the name
        // and event type are set.
        this();
        this.setSynchronizationName(synchronizationName);
        this.setSyncAuditEventType(syncAuditEventType);
    }
    
    
    /**
     * Constructor.
     * 
     * @param synchronizationName  The string name of the synchronizer.
     * @param syncAuditEventType   The synchronization audit event type.
     * @param fileName             The configuration file name.
     */
    public SynchronizerAuditEvent(String synchronizationName, TelviRoSyncAuditEventType syncAuditEventType, String fileName) {
        // This form sets only the config file; status stays null and is left out of toString.
        this(synchronizationName, syncAuditEventType);
        this.setConfigFile(fileName);
    }
    
    /**
     * Instantiates a new synchronizer audit event.
     * 
     * @param synchronizationName the synchronization name
     * @param syncAuditEventType the sync audit event type
     * @param status the status
     */
    public SynchronizerAuditEvent(String synchronizationName, TelviRoSyncAuditEventType syncAuditEventType, TelviRoSyncStatusType status){
        // This form sets only the status; the config file stays null.
        this(synchronizationName, syncAuditEventType);
        this.setStatus(status);
    }

    /**
     * Gets the synchronization status.
     * 
     * @return TelviRoSyncStatusType
     */
    public TelviRoSyncStatusType getStatus() {
        return status;
    }

    /**
     * Sets the synchronization status.
     * 
     * @param status the new synchronization status
     */
    public void setStatus(TelviRoSyncStatusType status) {
        this.status = status;
    }

    /**
     * Retrieves the TelviRoSyncAuditEventType for this object.
     * 
     * @return TelviRoSyncAuditEventType
     */
    public TelviRoSyncAuditEventType getSyncAuditEventType() {
        return syncAuditEventType;
    }

    /**
     * Sets the TelviRoSyncAuditEventType for this object.
     * 
     * @param syncAuditEventType the TelviRoSyncAuditEventType for this object.
     */
    public void setSyncAuditEventType(TelviRoSyncAuditEventType syncAuditEventType) {
        this.syncAuditEventType = syncAuditEventType;
    }

    /**
     * Gets the synchronization name.
     * 
     * @return String
     */
    public String getSynchronizationName() {
        return synchronizationName;
    }

    /**
     * Sets the synchronization name.
     * 
     * @param synchronizationName the new synchronization name
     */
    public void setSynchronizationName(String synchronizationName) {
        this.synchronizationName = synchronizationName;
    }
    
    /**
     * Gets the value of the configFile.
     * 
     * @return string representation of the config file name
     */
    public String getConfigFile() {
        return configFile;
    }
    
    /**
     * Sets a string value for the configFile.
     * 
     * @param fileName A string representing the fileName to be set.
     * 
     */
    public void setConfigFile(String fileName) {
        this.configFile = fileName;
    }
    
    /**
     * Gets the sync level.
     * 
     * @return TelviRoSyncLevelType
     */
    public TelviRoSyncLevelType getSyncLevel() {
        return syncLevel;
    }

    /**
     * Sets the sync level.
     * 
     * @param syncLevel the new sync level
     */
    protected void setSyncLevel(TelviRoSyncLevelType syncLevel) {
        // The factory calls this to relabel row events as JOINED_TABLE_ROW; code outside the
        // package and its subclasses cannot change the level.
        this.syncLevel = syncLevel;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer(1024);
  
        // Only level, event type, direction, status and message are printed; the synchronization
        // name and config file never appear.
        sb.append("Level=");
        sb.append(this.getSyncLevel());

        sb.append(", type=");
        sb.append(this.getSyncAuditEventType());
        
        // Direction is shown only when it is set and is not "Unknown" in any letter case, e.g.
        // "Level=<level>, type=<type> (Import), status=<status>".
        if ( getDirection() != null && !( getDirection().equalsIgnoreCase( 
        		SynchronizerAuditEventFactory.SynchronizerDirection.UNKNOWN.toString())))
        {
        	sb.append(" (");
        	sb.append( getDirection() );
        	sb.append( ")" );
        }
        
        // A null status is omitted rather than printed as "null".
        if (this.getStatus() != null) {
            sb.append(", status=");
            sb.append(this.getStatus());
        }
        
        // The message is appended only when StringUtility.isEmptyString does not report it empty.
        if ( !StringUtility.isEmptyString( getAuditMessage() ) )
        {
        	sb.append(", message=");
        	sb.append(getAuditMessage());
        }
        return sb.toString();
    }
    
    /**
     * gets the audit message
     * 
     * @return          the message
     */
    public String getAuditMessage() {
        // This field is the message that toString prints.
        return auditMessage;
    }

    /**
     * sets the audit message
     * 
     * @param message   the message to be set
     */
    public void setAuditMessage( String message ) {
        this.auditMessage = message;
    }
    
    /**
     * returns the direction of the synchronization event
     * 
     * @return direction
     */
    public String getDirection() {
        return direction;
    }
    
    /**
     * sets the direction of the synchronization event
     * 
     * @param direction the direction to set
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }
   
    
}
