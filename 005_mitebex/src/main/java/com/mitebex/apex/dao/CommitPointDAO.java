/*
 * Persistence of commit points keyed by event id, plus queries per organization for expired events
 * and commit points.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.CommitPoint;
import com.mitebex.apex.model.CommitPointType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.commitpoint.ExtractEventCallback;
import java.util.List;

public interface CommitPointDAO {

    int updateOrCreate(long eventId, long orgId, CommitPointType commitPointType);

    int updateCommitTimestamp(long eventId);

    int remove(long eventId);

    List<Event> getExpiredEvents(long orgId, List<CommitPointType> commitPointTypes, long expire, int limit);

    /**
     * Overload that returns nothing; it takes an ExtractEventCallback and a fetch size instead of
     * a limit, so results reach the caller only through the callback.
     */
    void getExpiredEvents(long orgId, List<CommitPointType> commitPointTypes, long expire, ExtractEventCallback callback, int fetchSize);

    List<CommitPoint> getExpiredCommitPoint(long orgId, long expire, int limit);
}
