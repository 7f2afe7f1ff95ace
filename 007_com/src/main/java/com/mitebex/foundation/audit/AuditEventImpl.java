/*
 * Holds one audit event's id, type and timestamp, and supplies a comparator that sorts events by
 * timestamp and breaks ties by id.
 */
package com.mitebex.foundation.audit;

import com.mitebex.foundation.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.Date;

public class AuditEventImpl implements AuditEvent
{
	private long id;
	private Date timestamp;
	private AuditEventType type;

	/**
	 * This constructor populates type and timestamp
	 * @param type
	 */
	public AuditEventImpl(AuditEventType type)
	{
		// The timestamp is taken at construction, so an event carries its creation time unless
		// setTimestamp replaces it later.
		setType(type);
		setTimestamp(new Date());
	}

	@Override
	public AuditEventType getType()
	{
		return type;
	}

	public void setType(AuditEventType type)
	{
		this.type = type;
	}

	@Override
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public final Date getTimestamp()
	{
		return timestamp;
	}

	@Override
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Each call returns a new comparator instance; the comparator keeps no state.
	 */
	public static Comparator<AuditEvent> getDefaultComparator()
	{
		return new DefaultAuditEventComparator();
	}

	/**
	 * Orders audit events by timestamp, then by id.
	 */
	public static class DefaultAuditEventComparator implements Comparator<AuditEvent>
	{
		
		@Override
		public int compare(AuditEvent o1, AuditEvent o2)
		{
			if (o1 == null || o2 == null)
			{
				// A null argument is rejected with a ClassCastException whose message comes from
				// LogProxy.logString.
				throw new ClassCastException(new LogProxy(DefaultAuditEventComparator.class)
					.logString(LogMessages.INVALID_COMP_EVENT));
			}
			int value = o1.getTimestamp().compareTo(o2.getTimestamp());
			if(value == 0)
			{
				// Ids are compared explicitly rather than subtracted, so large longs cannot
				// overflow; for example ids 3 and 7 with equal timestamps give -1, and equal ids
				// give 0.
				if(o1.getId() < o2.getId())
					return -1;
				return o1.getId() > o2.getId() ? 1 : 0;
			} else
			{
				return value;
			}
		}
	}
}
