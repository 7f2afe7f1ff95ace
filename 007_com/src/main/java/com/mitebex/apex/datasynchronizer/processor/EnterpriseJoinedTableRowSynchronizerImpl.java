package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.processor.field.EnterpriseJoinedTableFieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * Row synchronizer for a joined table. Staged values are copied onto the model object, but nothing
 * is checked against or committed to the database.
 */
public class EnterpriseJoinedTableRowSynchronizerImpl extends EnterpriseRowSynchronizerImpl implements EnterpriseJoinedTableRowSynchronizer {

    private Map<String, EnterpriseJoinedTableFieldSynchronizer> joinedTableFieldSynchronizers;
    private long orgId;

    public void processRow(ResultSet resultSet) throws SQLException {
        // Process the Joined Table.  It does not get persisted so no checks are made
        // Get staging values, but do not perform any DB Checks
        Iterator iterator = getJoinedTableFieldSynchronizers().values().iterator();
        while (iterator.hasNext()) {
             FieldSynchronizer fieldSynchronizer = (EnterpriseJoinedTableFieldSynchronizer) iterator.next();
             // The field name is set before extraction, so a failure in extractStagingValue is
             // audited under this field, still paired with the previous field's value.
             SynchronizerAuditEventFactory.setFieldName(fieldSynchronizer.getStageFieldName());
             fieldSynchronizer.extractStagingValue(resultSet);
             SynchronizerAuditEventFactory.setFieldValue(fieldSynchronizer.getStageFieldValue());
             fieldSynchronizer.copyStagingToModel();
        }
    }

    public long getOrgId() {
        return this.orgId;
    }

    /**
     * The field synchronizer map must be set before this is called. Every field synchronizer
     * receives the same org id.
     */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
        // Delegate the call to the nested fieldSynchronizers.
        Iterator iterator = getJoinedTableFieldSynchronizers().values().iterator();
        while (iterator.hasNext()) {
             FieldSynchronizer fieldSynchronizer = (EnterpriseJoinedTableFieldSynchronizer) iterator.next();
             fieldSynchronizer.setOrgId(orgId);
        }
    }

    /**
     * By default there is nothing to commit for a JoinedTableRowSynchronizer.
     */
    public void commitResults() {
        // Nothing to do here.
    }

    public Map<String, EnterpriseJoinedTableFieldSynchronizer> getJoinedTableFieldSynchronizers() {
		return joinedTableFieldSynchronizers;
	}

	public void setJoinedTableFieldSynchronizers(
			Map<String, EnterpriseJoinedTableFieldSynchronizer> joinedTableFieldSynchronizers) {
		this.joinedTableFieldSynchronizers = joinedTableFieldSynchronizers;
	}

	
}
