/*
 * Per-field worker of a row synchronizer. extractStagingValue reads the stage field from the
 * result set, and copyStagingToModel hands the value to the staging field strategy, which decides
 * whether it reaches the model object. For the reverse direction, getModelPropertyValue turns the
 * property back into a string. Conversion goes through the model type mapper, empty values through
 * the field defaulter, and checks through the validators.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Moves the value of one staging column (the stage field) to one property of a model object and
 * back. The value is converted by the model type mapper, defaulted by the field defaulter and
 * checked by the validators.
 */
public interface FieldSynchronizer {

	/**
	 * Reads the stage field value from the current row of the result set.
	 */
	public void extractStagingValue(ResultSet rs) throws SQLException;

	/**
	 * @return true when the model object has not been saved yet
	 */
	public boolean isNew();

	/**
	 * Takes the string form; the model type mapper converts it to the property type before it is
	 * set.
	 */
	public void setModelPropertyValue(String value);

	/**
	 * Rejects a converted value by throwing TelviRoInvalidArgumentException rather than returning
	 * a flag.
	 */
	public void validateObjectValue(Object objValue) throws TelviRoInvalidArgumentException;

	/**
	 * @return the string form of the model property
	 */
	public String getModelPropertyValue();

	/**
	 * @return true when the field has a column in the staging table
	 */
	public boolean hasDbColumn();

	public void setStageFieldName(String stageFieldName);

	public String getStageFieldName();

	public void setModelPropertyName(String modelPropertyName);

	public String getModelPropertyName();

	/**
	 * The raw string read from the staging column, before defaulting and conversion.
	 */
	public void setStageFieldValue(String stageFieldValue);

	public String getStageFieldValue();

	/**
	 * The strategy decides when copyStagingToModel really writes to the model.
	 */
	public StagingFieldStrategy getStagingFieldStrategy();

	public void setStagingFieldStrategy(StagingFieldStrategy stagingFieldStrategy);

	/**
	 * Copies the stage field value to the model property, as the staging field strategy decides.
	 */
	public void copyStagingToModel();

	public ModelTypeMapper getModelTypeMapper();

	public void setModelTypeMapper(ModelTypeMapper modelTypeMapper);

	/**
	 * Passed down so that organization-dependent mappers and validators see the right
	 * organization.
	 */
	public void setOrgId(long orgId);

	public long getOrgId();

	public ReportKeeper getReportKeeper();

	public void setReportKeeper(ReportKeeper reportKeeper);

	public Object getModelObject();

	public void setModelObject(Object modelObject);

	public FieldDefaulter getFieldDefaulter();

	public void setFieldDefaulter(FieldDefaulter fieldDefaulter);

	public AuditSyncService getAuditSyncService();

	public void setAuditSyncService(AuditSyncService auditSyncService);

	/**
	 * A raw List: the compiler does not check the type of its elements.
	 */
	public List getValidators();

	public void setValidators(List validators);

	/**
	 * A disabled field is left out of the row's enabled map;
	 * RowSynchronizer.resetFieldSynchronizer turns every field on again.
	 */
	public boolean isEnabled();

	public void setEnabled(boolean enabled);
}
