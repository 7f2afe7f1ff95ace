package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventImpl;
import com.mitebex.foundation.audit.AuditEventType;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Extends AuditEventImpl directly, not TelviRoAuditEvent. For that reason it keeps its own
 * auditMessage, direction and sync level fields.
 */
public class SynchronizerAuditEvent extends AuditEventImpl {

    /** What synchronizer the event is for. */
    private String synchronizationName;

    /** The type of event being audited */
    private TelviRoSyncAuditEventType syncAuditEventType;

    /** The status of the event */
    private TelviRoSyncStatusType status;

    private String configFile;
    
    /** The synchronization level this event is for */
    private TelviRoSyncLevelType syncLevel;
    
    
    /** message for audit */
    private String auditMessage;
    
    /** direction the sync is going (export vs. import) */
    private String direction;
    
    /**
     * Leaves syncLevel null, so toString prints "Level=null".
     */
    SynchronizerAuditEvent() {

    }

    /**
     * @param orgId
     */
    protected SynchronizerAuditEvent(Long orgId) {
        // Every other public constructor chains here. That way the SYNCHRONIZATION type and the
        // SYNCHRONIZER level are set before any other field. Subclasses may replace the level
        // afterwards.
        super(AuditEventType.SYNCHRONIZATION, orgId);
        setSyncLevel(TelviRoSyncLevelType.SYNCHRONIZER);
    }

    /**
     * @param synchronizationName
     * @param syncAuditEventType
     * @param orgId
     */
    public SynchronizerAuditEvent(String synchronizationName, TelviRoSyncAuditEventType syncAuditEventType, Long orgId) {
        // Chaining to this(orgId) first means the name and event type are set on top of the
        // defaults, not overwritten by them.
        this(orgId);
        setSynchronizationName(synchronizationName);
        setSyncAuditEventType(syncAuditEventType);
    }

    /**
     * The fileName argument is stored as configFile.
     */
    public SynchronizerAuditEvent(String synchronizationName, TelviRoSyncAuditEventType syncAuditEventType, String fileName, Long orgId) {
        this(synchronizationName, syncAuditEventType, orgId);
        setConfigFile(fileName);
    }

    public SynchronizerAuditEvent(String synchronizationName, TelviRoSyncAuditEventType syncAuditEventType, TelviRoSyncStatusType status, Long orgId) {
        this(synchronizationName, syncAuditEventType, orgId);
        setStatus(status);
    }


    /**
     * Accessor for status
     * @return status value
     */
    public TelviRoSyncStatusType getStatus() {
        return status;
    }


    /**
     * Accessor for status
     * @param status TelviRoSyncStatusType value
     */
    public void setStatus(TelviRoSyncStatusType status) {
        this.status = status;
    }


    public TelviRoSyncAuditEventType getSyncAuditEventType() {
        return syncAuditEventType;
    }

    public void setSyncAuditEventType(TelviRoSyncAuditEventType syncAuditEventType) {
        this.syncAuditEventType = syncAuditEventType;
    }


    /**
     * Accessor for synchronizationName
     * @return  the synchronizationName value
     */
    public String getSynchronizationName() {
        return synchronizationName;
    }


    /**
     * Set the synchronizationName value.
     * @param synchronizationName The synchronizationName to set.
     */
    public void setSynchronizationName(String synchronizationName) {
        this.synchronizationName = synchronizationName;
    }


    /**
     * Accessor for configFile
     * @return  the configFile value or null if not applicable
     */
    public String getConfigFile() {
        return configFile;
    }


    /**
     * Set the fileName value.
     * @param fileName The fileName to set.
     */
    public void setConfigFile(String fileName) {
        this.configFile = fileName;
    }


    /**
     * Accessor for syncLevel
     * @return  the syncLevel value
     */
    public TelviRoSyncLevelType getSyncLevel() {
        return syncLevel;
    }


    /**
     * Set the syncLevel value
     * @param syncLevel  The syncLevel to set.
     */
    protected void setSyncLevel(TelviRoSyncLevelType syncLevel) {
        // Protected so that only subclasses and classes in this package can change the level. The
        // factory relies on this to relabel row events as JOINED_TABLE_ROW.
        this.syncLevel = syncLevel;
    }

    
    @Override
    public String toString() {
      // Level and type are always printed, as "null" when unset. Direction, status and message are
      // appended only when present. For example: "Level=<level>, type=<type> (Import),
      // status=<status>".
      StringBuffer sb = new StringBuffer(1024);
      sb.append("Level=");
      sb.append(getSyncLevel());
      sb.append(", type=");
      sb.append(getSyncAuditEventType());
      // Direction is left out when null or when it equals "Unknown" ignoring case, so "unknown" is
      // also left out.
      if (getDirection() != null && !getDirection().equalsIgnoreCase(SynchronizerAuditEventFactory.SynchronizerDirection.UNKNOWN.toString())) {
          sb.append(" (");
          sb.append(getDirection());
          sb.append(")");
      }

      if(getStatus() != null){
          sb.append(", status=");
          sb.append(getStatus());
      }
      
      // Null and empty messages are both left out, as judged by StringUtility.isEmptyString.
      if(!StringUtility.isEmptyString(getAuditMessage())){
          sb.append(", message=");
          sb.append(getAuditMessage());
      }

      return sb.toString();
    }

    /**
     * @return the auditMessage
     */
    public String getAuditMessage() {
        return auditMessage;
    }

    /**
     * @param auditMessage the auditMessage to set
     */
    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }


    /**
     * Accessor for direction
     * @return  the direction value
     */
    public String getDirection() {
        return direction;
    }


    /**
     * Set the direction value.
     * @param direction The direction to set.
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }
    
    
}
