/*
 * Declares retention purges of live call routing calls and events, keyed by organization UUID.
 */
package com.mitebex.apex.dao;

import java.util.UUID;

public interface LiveCallRoutingDAO {

    long purgeLiveCallRoutingCalls(UUID orgUuid, int retentionPeriod);

    long purgeLiveCallRoutingEvents(UUID orgUuid, int retentionPeriod);
}
