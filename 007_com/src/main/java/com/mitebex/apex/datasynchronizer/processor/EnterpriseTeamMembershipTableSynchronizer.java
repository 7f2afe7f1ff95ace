package com.mitebex.apex.datasynchronizer.processor;

/**
 * Built for the express purpose of pulling a distinct list of team keys so that
 *    we can process actions on the stage team membership table for only
 *    the teams which have been modified. 
 *
 */
public class EnterpriseTeamMembershipTableSynchronizer extends
		EnterpriseTableSynchronizerImpl {
	/**
	 * These duplicate the parent's private constants and must stay equal to them, or the two
	 * queries will filter on different columns.
	 */
	private static final String ACTION_FIELD_NAME = "telviro_action";
	private static final String LAST_CHANGE_FIELD = "last_sync_date";

	// build this one time instead of on every invocation
	private static final StringBuffer QUERY_STAGING_TABLE_SELECT = new StringBuffer(100);
	/**
	 * The buffers are filled once during class initialization and afterwards only read through
	 * toString().
	 */
	private static final StringBuffer QUERY_STAGING_TABLE_WHERE = new StringBuffer(300);
	
	/**
	 * Build the select
	 */
	static {
		QUERY_STAGING_TABLE_SELECT.
			append(" SELECT DISTINCT team_key ").
			append("   FROM ");
		
		// Get all rows with an 'R' or 'Y' action that were not synchronized
		// since the process timestamp
		QUERY_STAGING_TABLE_WHERE.
			append("  WHERE ").
			append(ACTION_FIELD_NAME).
			append(" in ('R', 'Y') ").
			append("    AND ((").
			append(LAST_CHANGE_FIELD).
			append(" < ?) OR (").
			append(LAST_CHANGE_FIELD).
			append(" IS NULL))");
	}
	
	/**
	 * Returns one row per distinct team_key rather than member rows. The inherited process() still
	 * binds the process timestamp to the single "?".
	 */
	@Override
	protected String makeStagingSQL() {
		StringBuilder query = new StringBuilder(QUERY_STAGING_TABLE_SELECT.toString());
		
		query.append(getStagingTableName());
		query.append(QUERY_STAGING_TABLE_WHERE.toString());
		
		return query.toString();
	}
	
}
