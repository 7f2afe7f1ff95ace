package com.mitebex.installer.support.jdbc.statementconditions;

import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLStatement;

import java.sql.ResultSet;

import org.jdom.Element;

/**
 * EXISTS_CONDITION Condition tag type.
 * 
 * 'exists' is true - if the statement returns results.
 *
 */
public class ExistsCondition extends StatementCondition {
	/**
	 * Internal storage for SELECT CLAUSE statement.
	 */
	private String selectStatement;

	/**
	 * Protected to prevent usage outside of buildCondition method.
	 * @param selectStatement SELECT Clause statement to evaluate.
	 */
	protected ExistsCondition(String selectStatement) {
		setSelectStatement(selectStatement);
		setDescription("Exists Condition");
	}


	/**
	 * Build a new ExistsCondition.
	 * @param conditionElm XML Element to parse for data.
	 * @return Instanced ExistsCondition.
	 */
	public static StatementCondition buildCondition(Element conditionElm) {
		// The element text is used as it stands and is not trimmed. Only an absent or empty body
		// returns null, and callers must handle that null.
		String select = conditionElm.getText();
		if ((select != null) && (select.length() > 0)) {
			StatementCondition ec = new ExistsCondition(select);
			StatementCondition.parseGenericAttributes(ec, conditionElm);
			return ec;
		}
		return null;
	}

	@Override
	public boolean evaluate(SQLConnection connection, SQLConnection.ConnectionType connectionType) throws Exception {
		// Reset first so no result from an earlier call survives. With no statement the result is
		// false, or true when inverse is set.
		setSatisfied(false);
		if (getSelectStatement() != null) {
			SQLStatement sqlStatement = new SQLStatement(selectStatement, false);
			ResultSet rs = connection.executeWithResults(sqlStatement, connectionType);
			// Only the first row is checked, and any row at all satisfies the condition. A query
			// exception propagates with satisfied left false.
			setSatisfied(rs.next());
		}

		if(this.isInverse()) {
			this.setSatisfied(!this.isSatisfied());
		}
		
		return this.isSatisfied();
	}

	/**
	 * Get the SELECT Clause statement.
	 * @return SELECT Clause statement.
	 */	
	public String getSelectStatement() {
		return selectStatement;
	}

	/**
	 * Set the SELECT Clause statement.
	 * @param selectStatement SELECT Clause statement.
	 */
	public void setSelectStatement(String selectStatement) {
		this.selectStatement = selectStatement;
	}

}
