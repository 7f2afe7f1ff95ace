package com.mitebex.apex.datasynchronizer.processor;

/**
 * Writes a team and all of its members out to the staging team membership table.
 */
public interface StagingTeamMembershipRowSynchronizer extends StagingRowSynchronizer {
}
