/*
 * Builds synchronization audit events from a shared context held in static fields. Callers first
 * set the synchronization name, organization, process date, table, row key, field data and
 * direction through the static setters, then call getAuditEvent with a level. The level decides
 * which event class is built from that context. Every event returned by these factory methods gets
 * the current direction as text, with UNKNOWN as the fallback. Because the context is static, all
 * callers share it, and each value stays until it is overwritten.
 */
package com.mitebex.apex.audit;

import com.mitebex.apex.TelviRoObject;

import java.sql.Timestamp;

public class SynchronizerAuditEventFactory extends TelviRoObject
    {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SynchronizerAuditEventFactory()
    {
    }

	/**
	 * The context read by every factory method; each field stays null until its setter is called.
	 */
	private static String synchronizationName;
	private static String organization;
	private static Timestamp processDate;
	private static String rowKey;
	private static String tableName;
	private static String fieldName;
	private static String fieldValue;
	private static SynchronizerDirection direction;

	/**
	 * Each event is built from the static context as it is at the moment of the call, so table or
	 * row values left from an earlier call are reused unless they are reset. A null level makes
	 * the switch throw a NullPointerException.
	 */
	public static SynchronizerAuditEvent getAuditEvent(TelviRoSyncLevelType level, TelviRoSyncAuditEventType eventType)
        {
		SynchronizerAuditEvent retVal = null;
		switch (level)
                  {
		case ORGANIZATION:
			retVal = new SynchronizerOrganizationAuditEvent(
			      getSynchronizationName(), getProcessDate(),
			      eventType, getOrganization());
			break;
		case TABLE:
			retVal = new SynchronizerTableAuditEvent(getSynchronizationName(),
			      getProcessDate(), eventType, getOrganization(),
			      getTableName());
			break;
		case ROW:
			retVal = new SynchronizerRowAuditEvent(getSynchronizationName(),
			      getProcessDate(), eventType, getOrganization(),
			      getTableName(), getRowKey());
		    break;		      
		// Joined table rows use the row event class and only change its level afterwards, so they
		// carry the same table and row key as a ROW event.
		case JOINED_TABLE_ROW:
		        retVal = new SynchronizerRowAuditEvent(getSynchronizationName(),
		                getProcessDate(), eventType, getOrganization(),
		                getTableName(), getRowKey());
		        retVal.setSyncLevel(TelviRoSyncLevelType.JOINED_TABLE_ROW);
			 break;
		case FIELD:
			retVal = new SynchronizerFieldAuditEvent(getSynchronizationName(),
					getProcessDate(), eventType, getOrganization(),
					getTableName(), getRowKey(), getFieldName(), getFieldValue());
			break;
			// Any other level, such as SYNCHRONIZER, gets a plain event with only the name and
			// event type; the organization and process date are not passed on.
			default:
				retVal = new SynchronizerAuditEvent(
				      getSynchronizationName(), eventType);
				break;

		}

		// getDirection never returns null, so every event gets a direction string; when none was
		// set it is UNKNOWN, which the event's toString leaves out.
		retVal.setDirection(getDirection().toString());

		return retVal;
	}
	
	/**
	 * Unlike the FIELD level of getAuditEvent, the field name and value come from the arguments
	 * rather than from the static fieldName and fieldValue.
	 */
	public static SynchronizerAuditEvent getFieldAuditEvent(TelviRoSyncAuditEventType eventType, String fieldName, String fieldValue)
    {
	    SynchronizerFieldAuditEvent retVal = new SynchronizerFieldAuditEvent(getSynchronizationName(), getProcessDate(), 
	                    eventType, getOrganization(), getTableName(), getRowKey(), fieldName, fieldValue);
	    
	    return setInheritedInfo(retVal);
	}

	public static SynchronizerAuditEvent getFieldAuditEvent(TelviRoSyncAuditEventType eventType, String fieldName, String fieldValue, TelviRoSyncStatusType status)
	{
		// The returned event already has its direction set, and the status is added on top of it.
		SynchronizerAuditEvent theFieldAuditEvent = getFieldAuditEvent(eventType, fieldName, fieldValue);
		theFieldAuditEvent.setStatus(status);
		return setInheritedInfo(theFieldAuditEvent);
	}
	
	public static SynchronizerAuditEvent getAuditEvent(TelviRoSyncLevelType level, TelviRoSyncAuditEventType eventType, TelviRoSyncStatusType status)
	{
		SynchronizerAuditEvent theEvent = getAuditEvent(level, eventType);
		theEvent.setStatus(status);
		return setInheritedInfo(theEvent);
	}
	
	/**
	 * Copies only the current direction onto the event and returns the same object, so the call
	 * can be used inside a return statement.
	 */
	protected static SynchronizerAuditEvent setInheritedInfo(SynchronizerAuditEvent theEvent)
	{
		theEvent.setDirection(getDirection().toString());
		return theEvent;
	}

	/**
	 * @return the organization
	 */
	public static String getOrganization()
        {
		return organization;
	}

	/**
	 * @param organization the organization to set
	 */
	public static void setOrganization(String organization)
        {
		SynchronizerAuditEventFactory.organization = organization;
	}

	/**
	 * @return the processDate
	 */
	public static Timestamp getProcessDate()
        {
		return processDate;
	}

	/**
	 * @param processDate the processDate to set
	 */
	public static void setProcessDate(Timestamp processDate)
        {
		SynchronizerAuditEventFactory.processDate = processDate;
	}

	/**
	 * @return the rowKey
	 */
	public static String getRowKey()
        {
		return rowKey;
	}

	/**
	 * @param rowKey the rowKey to set
	 */
	public static void setRowKey(String rowKey)
        {
		SynchronizerAuditEventFactory.rowKey = rowKey;
	}

	/**
	 * @return the synchronizationName
	 */
	public static String getSynchronizationName()
        {
		return synchronizationName;
	}

	/**
	 * @param synchronizationName the synchronizationName to set
	 */
	public static void setSynchronizationName(String synchronizationName)
        {
		SynchronizerAuditEventFactory.synchronizationName = synchronizationName;
	}

	public static String getTableName()
        {
		return tableName;
	}

	public static void setTableName(String tableName)
        {
		SynchronizerAuditEventFactory.tableName = tableName;
	}

        public static String getFieldName()
    {
        return fieldName;
    }

    public static void setFieldName(String fieldName)
    {
        SynchronizerAuditEventFactory.fieldName = fieldName;
    }

    public static String getFieldValue()
    {
        return fieldValue;
    }

    public static void setFieldValue(String fieldValue)
    {
        SynchronizerAuditEventFactory.fieldValue = fieldValue;
    }

	
	/**
	 * @return the direction, UNKNOWN if none was set
	 */
	public static SynchronizerDirection getDirection()
        {
		// Stores UNKNOWN in the field on first read, so an unset direction stays UNKNOWN until
		// setDirection replaces it; setting null makes the next read store UNKNOWN again.
		if (direction == null)
                  {
			direction = SynchronizerDirection.UNKNOWN;
                  }
		return direction;
	}

	/**
	 * @param theDirection the direction to set
	 */
	public static void setDirection(SynchronizerDirection theDirection)
        {
		direction = theDirection;
	}
    }
