package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidActionException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoNoExternalKeySpecifiedException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoProxyException;
import com.mitebex.apex.datasynchronizer.processor.field.EnterpriseCollectionFieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.ModelBooleanTypeMapper;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Synchronizes a staging table row with its model object.
 */
public class EnterpriseRowSynchronizerImpl extends AbstractRowSynchronizer implements EnterpriseRowSynchronizer { 
		
	/**
	 * These fields hold per-row state. processRow overwrites the external key, partner and
	 * new-object flag for each row, so an instance handles one row at a time.
	 */
	private Object partner;
	private String externalKey;
	private boolean newObject;

	/**
	 * Looks the partner up by the given key only. The orgId is not used and the new-object flag is
	 * left unchanged.
	 */
	public void findPartner(long orgId, String externalKey) {
		setPartner(getDataSynchronizationService().getModelObjectByReferenceKey(externalKey));
	}

	@SuppressExceptionLogging
	public void commitResults() {
		// The sync date and ownership flag are set before validation and saving. If
		// performRowValidation throws, nothing is saved.
		DataSynchronizationService syncService = getDataSynchronizationService();
		
		Object modelObject = getPartner();
		syncService.setLastSyncDate(modelObject ,getProcessTimestamp());
		syncService.setExternallyOwned(modelObject, getIsExternallyOwned());

		performRowValidation(modelObject);
		try {
			syncService.saveOrUpdate(modelObject);

		} catch (RuntimeException ex) {
			// Only TelviRoProxyException carries an audit event to log. Every runtime exception
			// is rethrown unchanged.
			if (ex instanceof TelviRoProxyException) {
				//
				// Log the audit event carried by the exception
				//
				TelviRoProxyException proxyEx = (TelviRoProxyException)ex;
				getAuditSyncService().logErrorAuditEvent(proxyEx.getAuditEvent());
			}
			
			throw ex;
		}

	}

    /**
     * @return externalKeyField to be used
     */
    protected FieldSynchronizer retrieveExternalField() {
        return getFieldSynchronizers().get("external_key");
    }
    
	/**
	 * Pull the external key out of the result set
	 * @param fs the external key field synchronizer
	 * @param rs the result set which contains the row
	 * @return the external key for this info
	 * @throws SQLException
	 */
	protected String retrieveExternalKey(FieldSynchronizer fs, ResultSet rs) throws SQLException{
		if (fs == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("No External Key field specified for table: ");
			sb.append(getTableName());
			getAuditSyncService().throwAndLogNoExternalKeySpecifiedException(sb.toString());
		}
		
		//
		// Fill in audit event data
		//
		SynchronizerAuditEventFactory.setFieldName(fs.getStageFieldName());
		// The value is stored on the synchronizer, like any other staged field value.
		String externalKey = rs.getString(fs.getStageFieldName());
		
		fs.setStageFieldValue(externalKey);
		
		// Null or empty keys are rejected. The audit event is logged with the row number before
		// the exception is thrown, e.g. "No external key specified for row # 5".
		if (StringUtility.isEmptyString(externalKey)) {
			StringBuilder sb = new StringBuilder();
			sb.append("No external key specified for row # ");
			sb.append(rs.getRow());
			logNoExternalKey(rs.getRow(), sb.toString());
			throw new TelviRoNoExternalKeySpecifiedException(sb.toString());
		}
		return externalKey;					
		
	}
	/**
	 * Processes one staging row
	 */
	public void processRow(ResultSet resultSet) throws SQLException {

		// The reset runs before anything is read from this row.
		resetFieldSynchronizer();

		//
		// Get external key
		//
		FieldSynchronizer externalKeyField = retrieveExternalField();
		// A row without a key must not keep the previous row's key, which the staging marker would
		// mark failed.
		setExternalKey(null);
		// The external key must be set before the row audit key and findPartner, since both read
		// getExternalKey().
		setExternalKey(retrieveExternalKey(externalKeyField, resultSet));

		SynchronizerAuditEventFactory.setRowKey(getExternalKey());
		//
		// Log start of row
		//
		getAuditSyncService().saveOrUpdateAuditEvent(
			SynchronizerAuditEventFactory.getAuditEvent(
				TelviRoSyncLevelType.ROW,
				TelviRoSyncAuditEventType.START)
			);
		
			
		//find the TelviRo object that corresponds to the external key
		findPartner();
		
		//
		// retrieve isExternallyOwned (optional)
		//
		String owned = resultSet.getString("is_externally_owned");
		
		// A null column value means externally owned. A non-null value that the mapper turns into
		// null also gives true.
		if(owned == null) {
			
			//
			// no value in the staging row, so treat it as externally owned
			//
			setIsExternallyOwned(true);
			
		} else {
			
			String value = resultSet.getString("is_externally_owned");
			
			
			SynchronizerAuditEventFactory.setFieldName("is_externally_owned");
			SynchronizerAuditEventFactory.setFieldValue(value);
			
			//convert the staging value to a boolean
			ModelBooleanTypeMapper mapper = new ModelBooleanTypeMapper();
			mapper.setAuditSyncService(this.getAuditSyncService());
		
			Boolean isExternal = (Boolean) mapper.toModelObject(value);
			
			//set to be true if there wasn't a value specified
			isExternal = isExternal == null ? true : isExternal.booleanValue();
			
			setIsExternallyOwned(isExternal);
		}
		
		
		
		//extract the staging values into each field synchronizer
		for (FieldSynchronizer fieldSynchronizer : getFieldSynchronizers().values()) {
			
			SynchronizerAuditEventFactory.setFieldName(fieldSynchronizer.getStageFieldName());

			// Each synchronizer is bound to this row's partner before its staging value is
			// extracted.
			fieldSynchronizer.setModelObject(getPartner());
			
			fieldSynchronizer.extractStagingValue(resultSet);
		}
		
		
		// The action is read only after all staging values are extracted, so an invalid action
		// fails after extraction but before any model change.
		String action = resultSet.getString("telviro_action");
		
		if (Action.UPDATE_ACTION.isAction(action)) {
			processUpdateAction();
		} else if (Action.REMOVE_ACTION.isAction(action)) {
			processRemoveAction();
		} else {
			getAuditSyncService().saveOrUpdateAuditEvent(
				SynchronizerAuditEventFactory.getAuditEvent(
					TelviRoSyncLevelType.ROW,
					TelviRoSyncAuditEventType.BAD_ACTION,
					TelviRoSyncStatusType.FAILURE
				)
			);
            throw new TelviRoInvalidActionException("The table "+getTableName()+" record with external key "+externalKey+" has an invalid action '"+action+"'");
		}
		
		
	}

	/**
	 * Exception occurred because cannot process a record without an external key. Create an audit event
	 * @param rowNumber the row without an external key
	 * @param message the audit message
	 */
	protected void logNoExternalKey(int rowNumber, String message) {
		// Without an external key the row is identified by its position, e.g. "Row # 5".
		StringBuilder rowKey = new StringBuilder();
		rowKey.append("Row # ");
		rowKey.append(rowNumber);
		SynchronizerAuditEventFactory.setRowKey(rowKey.toString());
		SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD, TelviRoSyncAuditEventType.NO_EXTERNAL_KEY, TelviRoSyncStatusType.FAILURE);
		sae.setAuditMessage(message);
		getAuditSyncService().logErrorAuditEvent(sae);
	}

	/**
	 * Processes the update action
	 */
	protected void processUpdateAction() {	
		
		// Fields are copied onto the partner first; commitResults then saves it.
		updateFields();
		commitResults();		
	}
	
	/**
	 * Updates the fields for this row
	 */
	protected void updateFields() {
		
		//standard field synchronization
		
		for (FieldSynchronizer fieldSynchronizer : getFieldSynchronizers().values()) {
			
			SynchronizerAuditEventFactory.setFieldName(fieldSynchronizer.getStageFieldName());
			SynchronizerAuditEventFactory.setFieldValue(fieldSynchronizer.getStageFieldValue());
			// Collection synchronizers are given the sync service again for every row, before
			// their copy.
			if (fieldSynchronizer instanceof EnterpriseCollectionFieldSynchronizer) {
				EnterpriseCollectionFieldSynchronizer cf = (EnterpriseCollectionFieldSynchronizer) fieldSynchronizer;
				cf.setDataSynchronizationService(getDataSynchronizationService());
			}
			fieldSynchronizer.copyStagingToModel();
		}
	}

	/**
	 * Processes the remove action
	 */
	@SuppressExceptionLogging
	protected void processRemoveAction() {
		
		//this is a record that's being filed with a remove, but has not been created in the TelviRo db
		// issue a warning
		
		if (isNewObject()) {
			
			// A new object means findPartner found nothing for the key. The row only logs a
			// warning, and nothing is saved or removed.
			SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.REMOVE_MISSING_RECORD);
			
			sae.setAuditMessage(new StringBuilder("Could not remove already missing record for ")
				.append(getExternalKey()).toString());
			getAuditSyncService().logWarnAuditEvent(sae);
			
			//
			// nothing to remove
			//
			return;
		}
		
		//
		// Make sure the partner can be deleted
		//
		final String failedToDeleteMessage = getDataSynchronizationService().getDeletableMessage(getPartner());
		// An empty message means the partner may be deleted. A non-empty message becomes the
		// exception message, with no audit event logged here, unlike a failed removal below.
		if (StringUtility.isEmptyString(failedToDeleteMessage)) {
			try {
				
				//
				// we are clear to remove - delete it
				getDataSynchronizationService().removeModelObject(getPartner());
				
			} catch (TelviRoCouldNotRemoveException ex) {
				//
				// log the failed removal and rethrow
				//
				final SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, 
					TelviRoSyncAuditEventType.CANNOT_REMOVE_OBJECT);
				
				sae.setAuditMessage(ex.getMessage());
				getAuditSyncService().logErrorAuditEvent(sae);
				throw ex;
			}
		} else {
			throw new TelviRoCouldNotRemoveException(failedToDeleteMessage);
		}
	}
	

	/**
	 * Action to find the partner. Sets the partner to the found Object or
	 * creates a new one if the Object cannot be found.
	 */
	private void findPartner() {
		
		// When no object matches the key, a new one is created and flagged as new; it is not saved
		// here.
		Object modelObject = getDataSynchronizationService().getModelObjectByReferenceKey(getExternalKey());
		
		if (modelObject == null) {
			modelObject = getDataSynchronizationService().getNewModelObject();
			setNewObject(true);
		}
		else {
			setNewObject(false);
		}
		
		setPartner(modelObject);
	}
	

	/**
	 * @return the external key
	 */
	public String getExternalKey() {
		return externalKey;
	}


	private void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}
	
	/**
	 * @return the partner
	 */
	public Object getPartner() {
		return partner;
	}

	/**
	 * @param partner the partner to set
	 */
	public void setPartner(Object partner) {
		this.partner = partner;
	}

	/**
	 * @return the newObject
	 */
	protected boolean isNewObject() {
		return newObject;
	}

	/**
	 * @param newObject the newObject to set
	 */
	protected void setNewObject(boolean newObject) {
		this.newObject = newObject;
	}
}
