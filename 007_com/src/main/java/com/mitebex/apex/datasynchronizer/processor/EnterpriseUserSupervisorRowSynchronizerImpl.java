package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.ModelListTypeMapper;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Extends the standard Enterprise Row synchronizer to wrap the Remove 
 * action with results checking, process, and results throwing.
 */
public class EnterpriseUserSupervisorRowSynchronizerImpl 
		extends EnterpriseRowSynchronizerImpl {
	
	public static final String USER_EXTERNAL_KEY = "user_external_key";
	public static final String USER_SUPERVISOR_LIST = 
			"person_supervisor_list";
	
	/**
	 * Users are matched by user_external_key instead of the inherited external field.
	 */
	@Override
	protected FieldSynchronizer retrieveExternalField() {
		return getFieldSynchronizers()
			.get(USER_EXTERNAL_KEY);
	}
	
	/**
	 * Remove does not delete the user; it clears the user's supervisor list through an update. A
	 * user missing from the model only logs a warning and returns without an exception.
	 */
	@Override
	protected void processRemoveAction() {
		if (isNewObject()) {
			SynchronizerAuditEvent sae = SynchronizerAuditEventFactory
				.getAuditEvent(TelviRoSyncLevelType.ROW, 
						TelviRoSyncAuditEventType.REMOVE_MISSING_RECORD);
			sae.setAuditMessage("Could not clear Supervisor List for missing User " + 
					getExternalKey());
			getAuditSyncService().logWarnAuditEvent(sae);
			return;
		}
		
		// Check to see if the user can be deleted
		String failedToDeleteMessage = getDataSynchronizationService().
			getDeletableMessage(getPartner());
		// if the user can be deleted, clear its supervisor list
		if (StringUtility.isEmptyString(failedToDeleteMessage)) {
			FieldSynchronizer supervisorListSync = getFieldSynchronizers().
				get(USER_SUPERVISOR_LIST);
			// NONE_TOKEN makes the following update write an empty supervisor list.
			supervisorListSync.setStageFieldValue(ModelListTypeMapper.NONE_TOKEN);

			// Submit the user to update -- removing all supervisors.
			processUpdateAction();
		} else {
			// The user cannot be deleted: report the reason
			throw new TelviRoCouldNotRemoveException(
				failedToDeleteMessage);
		}
	}

}
