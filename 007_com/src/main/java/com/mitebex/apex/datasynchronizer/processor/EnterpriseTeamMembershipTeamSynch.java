/*
 * Declares, on top of EnterpriseRowSynchronizer, the operations an implementer supplies:
 * processing one ResultSet row, mapping staging field names, recording staging success or failure
 * over a given Connection, and cascading failure.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.dao.TelviRoDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface EnterpriseTeamMembershipTeamSynch extends EnterpriseRowSynchronizer {

    /**
     * Propagates SQLException, so callers iterating the ResultSet must handle it.
     */
    public abstract void processRow(ResultSet result) throws SQLException;

    public abstract String getStagingFieldName(String string);

    public abstract void markStagingTeamSuccess(Connection connection);

    public abstract void markStagingTeamFailure(Connection connection);

    /**
     * Re-declared from the parent interface without adding behaviour.
     */
    @Override
    public abstract TelviRoDataSource getStagingDataSource();

    @Override
    public abstract String getExternalKey();

    public abstract void cascadeFailureToMember();

}
