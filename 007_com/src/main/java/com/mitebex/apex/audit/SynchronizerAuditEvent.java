/*
 * Holds the details of one synchronization audit record and renders them as a single line of text.
 * Every constructor runs through the no-argument one, which registers the event under the
 * SYNCHRONIZATION audit type and sets the level to SYNCHRONIZER. The other constructors then fill
 * in the name, event type, configuration file, status or organization id. Direction and message
 * are set afterwards through setters, and toString includes direction, status and message only
 * when they are present.
 */
package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventImpl;
import com.mitebex.foundation.audit.AuditEventType;
import com.mitebex.foundation.utility.StringUtility;

public class SynchronizerAuditEvent extends AuditEventImpl
    {
	private String synchronizationName;
	private TelviRoSyncAuditEventType syncAuditEventType;
	private TelviRoSyncStatusType status;
	private String configFile;
	private TelviRoSyncLevelType syncLevel;
	private String auditMessage;
	private String direction;
	private Long orgId;

	// Separators placed between the parts of the text built by toString()
	private static final String[] strings = { "", "", "", "", "" };

	/**
	 * Protected, so plain events come from the public constructors or from subclasses, and the
	 * level can be changed later through setSyncLevel.
	 */
	protected SynchronizerAuditEvent()
        {
		super(AuditEventType.SYNCHRONIZATION);
		this.setSyncLevel(TelviRoSyncLevelType.SYNCHRONIZER);
	}

	/**
	 * Creates an event of the given organization; name, type and level are set by the caller.
	 */
	protected SynchronizerAuditEvent(Long orgId)
        {
		this();
		this.orgId = orgId;
	}

	/**
	 * @return the id of the organization the event belongs to, null when none was given
	 */
	public Long getOrgId()
        {
		return orgId;
	}

	public SynchronizerAuditEvent(String name, TelviRoSyncAuditEventType type)
        {
		this();
		this.setSynchronizationName(name);
		this.setSyncAuditEventType(type);
	}
	
	public SynchronizerAuditEvent(String name, TelviRoSyncAuditEventType type, String string)
        {
		this(name, type);
		this.setConfigFile(string);
	}
	
	public SynchronizerAuditEvent(String name, TelviRoSyncAuditEventType type, TelviRoSyncStatusType status)
        {
		this(name, type);
		this.setStatus(status);
	}

	/**
	 * @return the status
	 */
	public TelviRoSyncStatusType getStatus()
        {
		return status;
	}

	public void setStatus(TelviRoSyncStatusType status)
        {
		this.status = status;
	}

	/**
	 * @return the sync audit event type
	 */
	public TelviRoSyncAuditEventType getSyncAuditEventType()
        {
		return syncAuditEventType;
	}

	public void setSyncAuditEventType(TelviRoSyncAuditEventType type)
        {
		this.syncAuditEventType = type;
	}

	public String getSynchronizationName()
        {
		return synchronizationName;
	}

	public void setSynchronizationName(String synchronizationName)
        {
		this.synchronizationName = synchronizationName;
	}

	public String getConfigFile()
        {
		return configFile;
	}

	public void setConfigFile(String configFile)
        {
		this.configFile = configFile;
	}

	/**
	 * @return the syncLevel
	 */
	public TelviRoSyncLevelType getSyncLevel()
        {
		return syncLevel;
	}

	/**
	 * @param syncLevel the syncLevel to set
	 */
	protected void setSyncLevel(TelviRoSyncLevelType syncLevel)
        {
		this.syncLevel = syncLevel;
	}

	@Override
      public String toString()
	{
		StringBuffer retVal = new StringBuffer(1024);
		retVal.append(strings[0x00]);

		retVal.append(this.getSyncLevel());

		retVal.append(strings[0x01]);

		retVal.append(this.getSyncAuditEventType());

		// The direction is skipped when it is null or when it equals the name of UNKNOWN, ignoring
		// case; the factory stores UNKNOWN when no direction was set.
		if (this.getDirection() != null && !this.getDirection().equalsIgnoreCase(SynchronizerAuditEventFactory.SynchronizerDirection.UNKNOWN.toString()))
		{
			retVal.append(strings[0x04]);
			retVal.append(this.getDirection());
			retVal.append("");
		}

		if (this.getStatus() != null)
                  {
                  retVal.append(strings[0x03]);
                  retVal.append(this.getStatus());
                  }

		// The message comes last and only when StringUtility reports it as non-empty, while the
		// status before it only needs to be non-null.
		if (!StringUtility.isEmptyString(this.getAuditMessage()))
                  {
			retVal.append(strings[0x02]);
			retVal.append(this.getAuditMessage());
                  }
		return retVal.toString();
	}

	public String getAuditMessage()
        {
		return this.auditMessage;
	}

	public void setAuditMessage(String auditMessage)
        {
		this.auditMessage = auditMessage;
	}

	public String getDirection()
        {
		return direction;
	}

	public void setDirection(String direction)
        {
		this.direction = direction;
	}
    }
