/*
 * Contract of a stored audit event: an id, a source type and a timestamp, where only the timestamp
 * can be changed.
 */
package com.mitebex.foundation.audit;

import java.util.Date;

/**
 * A recorded event of the system, ordered by its timestamp and then its id (see
 * {@link AuditEventImpl#getDefaultComparator()}).
 */
public interface AuditEvent {

    /**
     * @return the id of the stored event
     */
    long getId();

    /**
     * @return which part of the system the event comes from
     */
    AuditEventType getType();

    /**
     * @return when the event happened
     */
    Date getTimestamp();

    /**
     * Changing the timestamp also moves the event within the default ordering, which compares
     * timestamps before ids.
     */
    void setTimestamp(Date timestamp);
}
