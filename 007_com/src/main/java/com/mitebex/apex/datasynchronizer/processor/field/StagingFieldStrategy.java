/*
 * Pluggable policy that a FieldSynchronizer delegates to. It reads the field's value from the
 * staging result set and decides whether that value is copied onto a model object. It also reports
 * whether the field has a column at all and whether it needs a uniqueness check.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Decides how a field synchronizer reads its staging value and when the value is copied to the
 * model object.
 */
public interface StagingFieldStrategy {

	public void extractStagingValue(ResultSet rs, FieldSynchronizer fs) throws SQLException;

	/**
	 * The target object is passed separately from the field synchronizer, so the copy may go to an
	 * object other than the synchronizer's own model object.
	 */
	public void copyStagingToModel(FieldSynchronizer fs, Object modelObject);

	/**
	 * @return true when the field has a column in the staging table
	 */
	public boolean hasDbColumn();

	/**
	 * @return true when the staged value must be checked for uniqueness before it is used
	 */
	public boolean shouldPerformUniqueCheck(FieldSynchronizer fs, SynchronizableModelObject modelObject);

	public AuditSyncService getAuditSyncService();

	public void setAuditSyncService(AuditSyncService auditSyncService);
}
