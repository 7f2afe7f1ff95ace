/*
 * Marks staging rows through the parent marker's success and failure flow. It builds the update so
 * the WHERE clause matches the stage column of the "user_external_key" field synchronizer instead
 * of the external key. It adds no device-name condition.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;

public class RowStagingTableUserSupervisorMarker extends RowStagingTableMarker {

	@Override
	protected String makeStagingSQL(EnterpriseRowSynchronizer object) {
		String query = "UPDATE "+object.getTableName()+" SET telviro_action = ? "
				+ "," 
				+LAST_CHANGE_FIELD+" = ? "+
				" WHERE "+((FieldSynchronizer)object.getFieldSynchronizers().get("user_external_key")).getStageFieldName()+" = ?";	
		return query;
	}

}
