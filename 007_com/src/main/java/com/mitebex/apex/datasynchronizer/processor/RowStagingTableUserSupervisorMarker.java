package com.mitebex.apex.datasynchronizer.processor;


/**
 * Marker for Updating supervisor staging table rows.
 * 
 *  
 */
public class RowStagingTableUserSupervisorMarker extends RowStagingTableMarker {

	/**
	 * Creates the supervisor version of the update for the staging table.
	 */
	@Override
	protected String makeStagingSQL(EnterpriseRowSynchronizer synchronizer) {
		final StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");
		sb.append(synchronizer.getTableName());
		sb.append(" SET ");
		sb.append("telviro_action");
		sb.append(" = ? ,");
		sb.append(LAST_CHANGE_FIELD);
		sb.append(" = ? ");
		sb.append(" WHERE ");
		// Keys the update on the "user_external_key" stage field instead of "external_key".
		// Parameter order is the same as in the parent.
		sb.append(synchronizer.getFieldSynchronizers().get("user_external_key").getStageFieldName());
		sb.append(" = ?");
		return sb.toString();
	}
}
