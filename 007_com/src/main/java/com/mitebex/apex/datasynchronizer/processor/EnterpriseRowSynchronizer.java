/*
 * Joins RowSynchronizer with Spring's RowCallbackHandler, so a JDBC query can hand each staging
 * row straight to the synchronizer. The Action enum reads the row's requested action and supplies
 * the marker written back afterwards: fromString picks the action, isAction does the matching, and
 * the marker getters record the outcome.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidActionException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Imports one row of an enterprise staging table into its TelviRo model object (the partner). The
 * row synchronizer is the row callback handler of the staging query.
 */
public interface EnterpriseRowSynchronizer extends RowSynchronizer, RowCallbackHandler {

	/**
	 * The actions a staging row asks for in its telviro_action column, with the markers written
	 * back to the column once the row is processed. A row is picked up when it holds 'Y' (insert
	 * or update) or 'R' (remove); a processed update becomes 'N', a processed removal 'X', and a
	 * failed row of either kind 'F'.
	 */
	public enum Action {
		/**
		 * A row holding Y is marked N on success, so it no longer holds a value that gets picked
		 * up.
		 */
		UPDATE_ACTION("Y", "N"),
		/**
		 * A row holding R is marked X once removed.
		 */
		REMOVE_ACTION("R", "X");

		/**
		 * Shared by both actions, which is why the getter is static rather than per constant.
		 */
		private static final String FAILURE_MARKER = "F";

		private final String action;
		private final String successMarker;

		Action(String action, String successMarker) {
			this.action = action;
			this.successMarker = successMarker;
		}

		/**
		 * @return true if the staging value names this action (ignoring case and surrounding blanks)
		 */
		public boolean isAction(String value) {
			// Because of trimming and case folding, ' y ' and 'Y' both match. Null never matches,
			// so fromString(null) throws.
			return value != null && value.trim().equalsIgnoreCase(action);
		}

		/**
		 * @return the marker written to a row whose action was carried out
		 */
		public String getSuccessMarker() {
			return successMarker;
		}

		/**
		 * @return the marker written to a row that failed
		 */
		public static String getFailureMarker() {
			return FAILURE_MARKER;
		}

		/**
		 * @return the action the staging value names
		 * @throws TelviRoInvalidActionException when the value names no action
		 */
		public static Action fromString(String value) {
			// Tried in declaration order; the action strings differ, so at most one candidate can
			// match.
			for (Action candidate : values()) {
				if (candidate.isAction(value)) {
					return candidate;
				}
			}
			// Any other value ends here, including null, blank, or an already processed marker
			// such as 'N' or 'F'.
			throw new TelviRoInvalidActionException("Unknown staging action '" + value + "'");
		}
	}

	/**
	 * Processes one staging row.
	 */
	public void processRow(ResultSet resultSet) throws SQLException;
}
